// Stand-in for the RFCOMM socket to the F175: a Robolectric shadow whose output stream hands each
// flushed burst to the Generator stand-in and whose input stream reads its replies.
package com.dalteto.f175.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class GeneratorSocket extends ShadowBluetoothSocket {
    private final Generator gen = Generator.current;
    private volatile boolean open;

    private final OutputStream out = new OutputStream() {
        private final ByteArrayOutputStream burst = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            burst.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            burst.write(b, off, len);
        }

        // Hands the held bytes to the Generator as one burst; the real socket's stream sends on
        // every write, and its flush does nothing.
        @Override
        public synchronized void flush() {
            if (burst.size() > 0) {
                gen.receive(burst.toByteArray());
                burst.reset();
            }
        }
    };

    private final InputStream in = new InputStream() {
        @Override
        public int available() {
            return gen.replies.size();
        }

        @Override
        public int read() throws IOException {
            try {
                return gen.replies.take();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    };

    /**
     * Only sets the flag, whereas the real connect blocks and can throw IOException.
     */
    @Implementation
    protected void connect() {
        open = true;
    }

    @Implementation
    protected boolean isConnected() {
        return open;
    }

    @Implementation
    protected void close() {
        open = false;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    protected InputStream getInputStream() {
        return in;
    }
}
