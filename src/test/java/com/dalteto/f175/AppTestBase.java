/*
 * Gives each test a freshly booted f175Server under a temporary folder and three ways to drive it:
 * HTTP to its web server on port 8085, Messenger messages to the binder from onBind, and direct
 * reads of the shared F175Data fields. Bluetooth writes reach Generator.current through the
 * GeneratorSocket shadow, so bursts() shows what the app sent. The service's handler only runs
 * while the Robolectric main looper is idled, which is why send and await idle it.
 */
package com.dalteto.f175;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dalteto.f175.standin.Generator;
import com.dalteto.f175.standin.GeneratorSocket;
import com.dalteto.f175.standin.Tablet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

// Boots the app on the stand-in tablet for each test and talks to it as its users do.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeneratorSocket.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    f175Server service;
    F175Data fdata;
    File f175;
    /**
     * Holds startTime as it was before a program was posted, so start and runToEnd can tell the
     * new run from the last one.
     */
    long runStart;

    @Before
    public void bootApp() {
        service = Tablet.boot(tmp.getRoot());
        fdata = service.fdata;
        f175 = new File(tmp.getRoot(), "f175");
    }

    @After
    public void stopApp() throws Exception {
        // Sets the stop action directly on F175Data and waits for idle, so no run carries on once
        // the test is over.
        if (fdata.state != F175Data.STATE_IDLE) {
            fdata.action = F175Data.ACTION_STOP;
            await("run to stop", () -> fdata.state == F175Data.STATE_IDLE);
        }
        service.webServer.stop();
    }

    /**
     * Sends a POST with the given content type when body is not null and a plain GET otherwise;
     * any status other than 200 comes back as the string "HTTP <code>", so tests can assert on it.
     */
    static String http(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8085" + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        if (c.getResponseCode() != 200) {
            return "HTTP " + c.getResponseCode();
        }
        // ISO-8859-1 turns each byte into one character, so any response decodes without
        // replacement.
        return new String(c.getInputStream().readAllBytes(), "ISO-8859-1").trim();
    }

    static String post(String path, String body) throws Exception {
        // Callers pass the body already url-encoded, with %20 for spaces and %22 for quotes.
        return http(path, "application/x-www-form-urlencoded", body.getBytes());
    }

    static String upload(String path, String name, byte[] data) throws Exception {
        // Builds one multipart part named file with the given filename and the raw bytes as its
        // content, followed by the closing --XyZ-- delimiter.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
        b.write(data);
        b.write("\r\n--XyZ--\r\n".getBytes());
        return http(path, "multipart/form-data; boundary=XyZ", b.toByteArray());
    }

    // runs the main looper, where the service's Messenger handler lives, until the condition holds
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails after 15 seconds and quotes statusMsg and errMsg to show where the service
        // stopped.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; status: " + fdata.statusMsg + " error: " + fdata.errMsg);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void send(int what, Bundle data, Messenger replyTo) throws Exception {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        msg.replyTo = replyTo;
        // Each call wraps the binder from onBind in a new Messenger; the looper is idled before
        // returning, so the handler has already run and a test can assert right after send.
        new Messenger(service.onBind(null)).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // posts a program to /cgi/run and waits until the Lua thread has started it
    void start(String prog) throws Exception {
        runStart = fdata.startTime;
        post("/cgi/run", "progtext=" + prog);
        // Requiring a changed startTime stops a state left over from the previous run from ending
        // the wait.
        await("the run to start", () -> fdata.startTime != runStart && fdata.state != F175Data.STATE_IDLE);
    }

    // posts a program and waits until its run has ended
    void runToEnd(String prog) throws Exception {
        runStart = fdata.startTime;
        post("/cgi/run", "progtext=" + prog);
        await("the run to end", () -> fdata.startTime != runStart && fdata.state == F175Data.STATE_IDLE);
    }

    static String bursts() {
        StringBuilder s = new StringBuilder();
        // Generator.receive is synchronized and appends to received, so reading the list under the
        // same monitor never sees it half-updated.
        synchronized (Generator.current) {
            for (byte[] b : Generator.current.received) {
                s.append(ARUtil.byteArrayToHex(b)).append(' ');
            }
        }
        return s.toString();
    }
}
