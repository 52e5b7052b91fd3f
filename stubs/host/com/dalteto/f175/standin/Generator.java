// Stand-in for the F175 generator, a Bluetooth SPP device that can't be had here. It answers each
// burst the app writes and flushes with 'K', or with 'n' for a wave name that follows a 'w' and was
// never uploaded after a 'W' in this run; it prints every burst (hex) with its reply.
package com.dalteto.f175.standin;

import com.dalteto.f175.ARUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class Generator {
    public static Generator current = new Generator();

    public final LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    public final List<byte[]> received = new ArrayList<>();
    private final Set<String> waves = new HashSet<>();
    private int command = -1;    // the previous burst, when it was a single command byte

    public synchronized void receive(byte[] burst) {
        int reply = 'K';
        if (command == 'W') {
            waves.add(name(burst));
        } else if (command == 'w' && !waves.contains(name(burst))) {
            reply = 'n';
        }
        command = burst.length == 1 ? burst[0] : -1;
        received.add(burst);
        System.out.println("generator got " + ARUtil.byteArrayToHex(burst) + " -> " + (char) reply);
        send((byte) reply);
    }

    // queues bytes for the app to read, as the device sends them
    public void send(byte... bytes) {
        for (byte b : bytes) {
            replies.add(b & 0xff);
        }
    }

    // all bytes received so far, in order
    public synchronized byte[] all() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] burst : received) {
            out.write(burst, 0, burst.length);
        }
        return out.toByteArray();
    }

    private static String name(byte[] burst) {
        int n = 0;
        while (n < burst.length && burst[n] != 0) {
            n++;
        }
        return new String(burst, 0, n);
    }
}
