/*
 * Manages the one Bluetooth serial link to the paired unit. connect() closes any old link, finds a
 * bonded device named F100 or F175, opens an RFCOMM socket with one retry and drains stale input.
 * After that, the other methods write raw command bytes and poll for single reply bytes on the
 * shared socket streams. They only check whether a stream is null, so they must follow connect(),
 * and close() resets everything.
 */
package com.dalteto.f175;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

// This class handles input/output sending
// and receiving data on the Bluetooth connection
public class DevIO {
    // returns
    public static final int RET_OK = 0;
    /**
     * Negative codes returned by connect() and findBT(). RET_NO_F100 means no bonded device has a
     * matching name.
     */
    public static final int RET_NO_BT = -1;
    public static final int RET_BT_DISABLED = -2;
    public static final int RET_NO_F100 = -3;
    public static final int RET_ERR_CONNECT = -4;

    // Class Variables
    public BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothSocket mmSocket = null;
    public BluetoothDevice mmDevice = null;
    public OutputStream mmOutputStream = null;
    public InputStream mmInputStream = null;
    /**
     * Set only by openBT when both streams were obtained, and cleared by close(). connect()
     * decides success from this flag.
     */
    public boolean connected = false;

    DevIO() {
        mBluetoothAdapter = null;
        mmDevice = null;
        mmOutputStream = null;
        mmInputStream = null;
        mmSocket = null;
        connected = false;
    }

    // Open a connection
    public int connect() {
        int ret;

        // Closing first drops any earlier socket, so a reconnect never leaves two links open to
        // the device.
        this.close();

        ret = this.findBT();
        if (ret == RET_OK) {
            // The retry's return value is ignored; only the connected flag decides the result.
            // Example: the first openBT throws, close runs, the second openBT gets both streams,
            // connected becomes true and RET_OK is returned.
            if (!this.openBT()) {
                // first attempt failed, retry once
                Log.i("F100", "First Bluetooth connect attempt failed, trying again...");
                ARUtil.ServerLog("First Bluetooth connect attempt failed, trying again... ");
                this.close();
                this.openBT();
                Log.i("F100", "First Bluetooth connect attempt failed, done trying.");
            }

            if (connected) {

                // Bytes left over from an earlier session are discarded, so the first reply read
                // after connecting belongs to the first command.
                emptyReadBuffer();
                ret = RET_OK;
            } else
                ret = RET_ERR_CONNECT;
        }
        return ret;
    }

    // Find the paired F100/F175 Bluetooth device
    public int findBT() {
        int ret;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.i("F100", "No bluetooth adapter available");
            ret = RET_NO_BT;
        } else if (!mBluetoothAdapter.isEnabled()) {
            Log.i("F100", "BT not enabled");
            ret = RET_BT_DISABLED;
        } else {
            mBluetoothAdapter.cancelDiscovery();
            ret = RET_NO_F100;
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.i("F175", "BT name:" + device.getName());
                    // The first bonded device named exactly F100 or F175 is chosen. If several
                    // match, the set's iteration order decides which one.
                    if ("F100".equals(device.getName())
                            || "F175".equals(device.getName())) {
                        mBluetoothAdapter.cancelDiscovery();
                        mmDevice = device;
                        ret = RET_OK;
                        Log.i("F100", "Bluetooth Device Found");
                        break;
                    }
                }
            }
        }
        return ret;
    }

    // Opens Bluetooth and forms a socket, input and output streams for communication
    boolean openBT() {
        // Returns false if no device was found or connecting throws. It can return true while
        // connected stays false if a stream came back null, which is why connect() tests connected
        // instead.
        boolean ret = false;
        // Serial Port Profile UUID, so the socket talks to the device's serial service.
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // Standard SerialPortService ID
        connected = false;

        if (mmDevice != null) {
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                if (mmSocket == null) {
                    return false;
                }
                Log.i("F100", "openBT: BT Socket created");
                if (!mmSocket.isConnected()) {
                    mmSocket.connect();
                }
                Log.i("F100", "BT Socket connected");
                mmOutputStream = null;
                mmInputStream = null;
                mmOutputStream = mmSocket.getOutputStream();
                mmInputStream = mmSocket.getInputStream();
                Log.i("F100", "BT Socket got streams");

            } catch (Exception e) {
                Log.i("F100", "openBT: Error connecting to BT: " + e.getMessage());
                ARUtil.ServerLog("openBT: Error connecting to BT: " + e.getMessage());
                connected = false;
                return false;
            }

            if (mmInputStream == null || mmOutputStream == null)
                connected = false;
            else connected = true;
            ret = true;
        }

        return ret;
    }

    // Write data to the output stream, returns false on error
    boolean write(byte[] data) {
        // Writes and flushes the whole array. Returns false when not connected or when the write
        // throws; the error is only logged.
        boolean ret;

        if (mmOutputStream == null) {
            Log.i("F175", "BT not connected");
            ret = false;
        } else {
            try {
                mmOutputStream.write(data);
                mmOutputStream.flush();
                ret = true;
            } catch (Exception e) {
                Log.i("F175", "Write BT error: " + e.getMessage());
                ret = false;
            }
        }
        return ret;
    }

    boolean writePart(byte[] data, int ix, int count) {
        // Like write, but sends count bytes starting at index ix. This lets a caller send one
        // command in steps and read a reply between them.
        boolean ret;

        if (mmOutputStream == null) {
            Log.i("F175", "BT not connected");
            ret = false;
        } else {
            try {
                mmOutputStream.write(data, ix, count);
                mmOutputStream.flush();
                ret = true;
            } catch (Exception e) {
                Log.i("F175", "Write BT error: " + e.getMessage());
                ret = false;
            }
        }
        return ret;
    }

    // Reads one character from the device.
    // Blocking; wait delay ms and timeout on character response
    int readc(int delay) {
        // Busy-polls available() until a byte arrives or delay ms pass, then reads one byte. The
        // byte is returned sign-extended, so 'K' gives 75 and bytes 0x80 and above come back
        // negative. Returns -2 on an I/O error, -3 on timeout and -1 when not connected.
        byte[] buf = new byte[1];
        int c;

        if (mmInputStream != null) {
            long t = System.currentTimeMillis();
            long dt = t + delay;
            while (t < dt) {
                try {
                    int bytesAvailable = mmInputStream.available();
                    if (bytesAvailable == 0) {
                        // Only the clock is refreshed while nothing is waiting, so the loop spins
                        // without sleeping for up to delay ms.
                        t = System.currentTimeMillis();
                    } else {
                        mmInputStream.read(buf, 0, 1); // get a character
                        c = buf[0]; // return the character
                        return c;
                    }
                } catch (Exception e) { // I/O error
                    Log.i("F100", "Read BT error: " + e.getMessage());
                    return -2;
                }
            }
            return -3; // Timeout
        } else {
            Log.i("F100", "BT not connected");
            return -1;
        }
    }

    // Closes the connection and resets variables to NULL
    void close() {
        // Output, input and socket are closed in that order. An exception skips the remaining
        // closes, but the fields below are still cleared, so the object always ends disconnected.
        try {
            if (mmOutputStream != null) {
                mmOutputStream.close();
            }
            if (mmInputStream != null) {
                mmInputStream.close();
            }
            if (mmSocket != null) {
                mmSocket.close();
                Thread.sleep(200); //give time to close BT
            }
        } catch (Exception e) {
            Log.i("F100", e.toString());
        }
        mmOutputStream = null;
        mmInputStream = null;
        mmSocket = null;
        connected = false;
        Log.i("F100", "closed dIO");
        ARUtil.ServerLog("F100 Server closed dIO");
    }

    /**
     * Reads no input level: returns -1 when not connected and 0 otherwise.
     */
    int readDigInput() {
        if (mmInputStream == null)
            return -1;
        else
            return 0;
    }

    // Empties the input buffer in case of unexpected characters
    void emptyReadBuffer() {
        // Polls available() exactly 1000 times and reads one byte whenever any is waiting. At most
        // 1000 bytes are discarded, and bytes arriving after the loop are kept.
        byte[] buf = new byte[1];
        int bytes = 0;
        int n = 0;

        if (mmInputStream != null) {
            try {
                while (n < 1000) {
                    bytes = mmInputStream.available();
                    n++;
                    if (bytes != 0)
                        mmInputStream.read(buf, 0, 1); // get a character
                }
            } catch (Exception e) { // I/O error
                Log.i("F100", "Read BT error: " + e.getMessage());
            }
        }
    }

    // Returns 0 if the connection is present, otherwise a negative error code
    int checkConnect() {
        // Sends 'k' and waits 1000 ms for 'K'. Returns 0 on that reply, -2 on any other reply or a
        // timeout, -5 if the write throws and -1 when either stream is null.
        int ret = 0;

        if (mmInputStream != null && mmOutputStream != null) {
            try {
                mmOutputStream.write('k');  // server returns 'K' on success
                mmOutputStream.flush();
                int c = this.readc(1000);
                if (c != 'K')
                    ret = -2;
            } catch (Exception e) {
                Log.i("F100", "DevIO.checkconnect error: " + e.getMessage());
                ARUtil.ServerLog("Server says: DevIO.checkconnect: " + e.getMessage());
                ret = -5;
            }
        } else {
            Log.i("F100", "DevIO.checkconnect:streams are null");
            ARUtil.ServerLog("Server says: DevIO.checkconnect: streams are null");
            ret = -1;
        }
        return ret;
    }
}
