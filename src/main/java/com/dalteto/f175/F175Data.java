/*
 * Holds the run state shared between the engine and the UI: per-channel frequency and duty values,
 * timing, error and battery status, and the offset pot settings. Its command methods send short
 * byte frames to the unit through dIO and count a 'K' reply within 700 ms as success. dIO must be
 * assigned before any of them is called, including windDown and reInit. sendMessageToUI and
 * sendTimerToUI copy current fields into a Bundle and post it to the registered UI Messenger.
 */
package com.dalteto.f175;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Core class for the data variables and device command methods used to operate the app.
 */
public class F175Data {
    public final static boolean TRUERIFE = false;
    public final static int NUMCHANNELS = 2;
    public final static int MAXCHANNELS = 2;

    // STATE values
    public final static int STATE_STOPPED = 0;
    public final static int STATE_START = 1;
    public final static int STATE_RUNNING = 2;
    public final static int STATE_IDLE = 3;
    public final static int STATE_STOP = 4;
    public static final int STATE_PAUSE = 6;
    public static final int STATE_HOLD = 7;
    public static final int STATE_CONTINUE = 8;
    public static final int STATE_UPDATEFPGA = 9;
    public static final int STATE_SWPAUSE = 10;
    public final static int STATE_UPLOAD_WAVE = 11;
    public final static int STATE_RUNNING_LUA = 10;

    // ACTION values
    static final public int ACTION_NONE = 0;
    static final public int ACTION_PAUSE = 1;
    static final public int ACTION_HOLD = 2;
    static final public int ACTION_RUN = 3;
    static final public int ACTION_SKIP = 4;
    static final public int ACTION_STOP = 5;
    static final public int ACTION_START_LUA = 6;

    //error values
    public final static int ERROR_STOP = 1;
    public final static int ERROR_SYNTAX = 3;
    public final static int ERROR_BATTERY = 4;
    public final static int ERROR_INIT = 5;

    // license values
    static final int LIC_F101 = 0;
    static final int LIC_F130 = 1;
    static final int LIC_F135 = 2;
    static final int LIC_F137 = 3;
    static final int LIC_F175 = 4;

    /**
     * Sub-command codes sent as the third byte of a 'p' frame, after the length byte.
     */
    public final static byte PIC_LOAD_DACN = 1;
    public final static byte PIC_LOAD_WAVE = 2;
    public final static byte PIC_LOAD_CTRL2 = 3;
    public final static byte PIC_DAC_IDLE = 4;
    public final static byte PIC_DAC_RUN = 5;
    public static final byte PIC_LOAD_SQUARE = 6;

    Context appContext;

    // class variables
    double freq[] = new double[MAXCHANNELS];     // frequency in Hz
    public double dwell;    // current dwell time in ms
    public double duty[] = new double[NUMCHANNELS];    // duty cycle in 0-100 scale
    int repeatStkPtr;       // repeat stack pointer
    public long startTime;    // starting time for exec()
    public double totalTime;
    public long elapsedTime;    // clicks so far
    public long sumTime;    // clicks from pgm beginning to prev command
    public int msg;                // current message                      //status
    public String prog = "";        // program string
    public String tmpProg = "";
    /**
     * state holds one of the STATE_ values and action one of the ACTION_ values. windDown sets
     * them to STATE_IDLE and ACTION_NONE; reInit resets only action.
     */
    public int state, action;            //status
    public int lc, lines;        // last completed line and lines in batch file
    public String errMsg = "";    // error message
    public String statusMsg = "stopped";    //status
    public String wave;            //status
    public int error;            //status
    public int errorLine = -1;//status
    public int batCharge;    //status
    public int batVolts;    //status
    public float batTemp;    //status
    public int digInput;    //status
    public String batStatus = "unknown";    //status
    public String batHealth = "unknown";    //status
    public boolean skip, hold;        // skip or hold bit is set
    public boolean estimateTime = true;
    public boolean testMode, DACRun, waveLoaded;
    public boolean lowBat;

    public int progChan;
    /**
     * Mirrors the last value sent by f175setCtrlReg2. reInit sends the default 2 again.
     */
    public int ctrlReg2 = 2;
    public int features = 4;                // feature field from unit
    public int calGate;  //gate counter results from calibration or loadStatus
    double[] freqFactor = new double[NUMCHANNELS];
    double[] maxFreq = new double[NUMCHANNELS];
    double[] minStep = new double[NUMCHANNELS];
    double vDutyM = 0;
    double vDutyB = 0;
    double vGateM[] = new double[NUMCHANNELS];
    double vGateB[] = new double[NUMCHANNELS];
    double vGateDuty[] = new double[NUMCHANNELS]; //duty cycle for gcal freq < maxFreq
    public final static String[] F100COMMANDS = {
            "dwell(", "freq(", "gate(", "offset(", "offsetb(", "prog(",
            "sleep(", "square(", "status(", "wave(", "awgcal("
    };

    /**
     * Not set by the constructor, yet every command method dereferences it.
     */
    DevIO dIO = null;
    /**
     * Null when no UI is registered. The send methods then do nothing, and a RemoteException also
     * clears it.
     */
    Messenger UIMessenger = null;

    void setXtal() {
    }

    /**
     * Sets channel limits, the square wave and default pot offsets. It sends nothing to the
     * device, so it works before dIO exists.
     */
    F175Data() {
        setXtal();
        maxFreq[0] = 20.0E6;
        maxFreq[1] = 2.0E6;
        freqFactor[0] = 458.1298449066667;
        freqFactor[1] = 2748.77906944;
        elapsedTime = 0;
        wave = "square";
        waveLoaded = false;
        msg = 0;

        // default offset pot settings
        offset[2] = 955;
        // offset already holds an int[3] here, although it is declared further down, because field
        // initialisers run before the constructor body. offset[1] is the setting windDown and
        // reInit send to the pot.
        offset[1] = 588;
        offset[0] = 240;

        state = STATE_STOPPED;
    }

    /**
     * Returns the unit to idle output after a run, clears per-run values and then updates the UI.
     * Device replies are not checked, so this completes even when the link is gone.
     */
    public void windDown() {

        setPot(offset[1]);
        DACIdle();
        chanCtrl = 0;

        freq[0] = 0.0;
        freq[1] = 0.0;
        duty[0] = 50.0;
        duty[1] = 50.0;
        totalTime = 0.0;
        lc = 0;
        digInput = 0;
        statusMsg = "stopped";
        // An error or low-battery message is kept so the UI can still show why the run ended. On
        // low battery the link is also closed.
        if (error == 0 && !lowBat) errMsg = "";
        if (lowBat) dIO.close();
        state = STATE_IDLE;
        action = ACTION_NONE;
        sendMessageToUI();
    }

    //this is used to reInit when stop is hit
    public void reInit() {
        // Restores defaults before a new program and sends control register 2 and the pot offset
        // to the unit. startTime comes from System.nanoTime, so it is meaningful only as a base
        // for differences.
        freqFactor[0] = 458.1298449066667;
        freqFactor[1] = 2748.77906944;
        dwell = 180;
        vDutyM = 0;
        vDutyB = 0;
        freq[0] = 0.0;
        freq[1] = 0.0;
        duty[0] = 50.0;
        duty[1] = 50.0;
        errMsg = "";
        statusMsg = "";
        lc = 0;
        error = 0;
        msg = 0;
        repeatStkPtr = -1;
        progChan = 0;
        elapsedTime = 0;
        sumTime = 0;
        ctrlReg2 = 2;
        f175setCtrlReg2(ctrlReg2);
        setPot(offset[1]);
        DACRun = false;
        waveLoaded = false;
        wave = "square";
        lc = 0;
        hold = false;
        startTime = System.nanoTime();
        action = ACTION_NONE;
    }

    // offset pot settings
    int offset[] = new int[3];

    int DACIdle() {
        // Frame layout: 'p', a length byte counting the sub-command and payload (2 here),
        // PIC_LOAD_CTRL2 and the value 2. These are the same bytes f175setCtrlReg2(2) sends, but
        // ctrlReg2 is left unchanged.
        byte[] cmd = {'p', 2, PIC_LOAD_CTRL2, 2};
        dIO.write(cmd);
        int c = dIO.readc(700);
        if (c != 'K')        // Not connected
            return -1;
        return 0;
    }

    int f175setCtrlReg2(int n) {
        // ctrlReg2 is updated before the device answers, so it holds n even when -1 is returned.
        // Only the low 8 bits of n are sent.
        ctrlReg2 = n;
        byte[] cmd = {'p', 2, PIC_LOAD_CTRL2, (byte) n};
        dIO.write(cmd);
        int c = dIO.readc(700);
        if (c != 'K')        // Not connected
            return -1;
        return 0;
    }


    byte chanCtrl;        // channel's control bits

    /**
     * Posts a full status snapshot as MSG_UPDATEUI. Only duty[1] is included, under the key bDuty,
     * while freq goes as the whole array.
     */
    public void sendMessageToUI() {
        Message msg;
        Bundle b;
        try {
            if (UIMessenger != null) {    //null check, read msg in UI when back in front
                b = new Bundle();
                b.putInt("batCharge", batCharge);
                b.putInt("batVolts", batVolts);
                b.putString("batStatus", batStatus);
                b.putString("errMsg", errMsg);
                b.putString("msg", statusMsg);
                b.putInt("error", error);
                b.putInt("errorLine", errorLine);
                b.putDoubleArray("freq", freq);
                b.putDouble("bDuty", duty[1]);
                b.putString("wave", wave);
                b.putDouble("totalTime", totalTime);
                b.putLong("elapsedTime", elapsedTime);
                b.putInt("digInput", digInput);

                msg = Message.obtain(null, F175Data.MSG_UPDATEUI);
                msg.setData(b);
                UIMessenger.send(msg);
            }
        } catch (RemoteException e) {
            // After a failed send the messenger is dropped, so later updates are skipped until it
            // is set again.
            UIMessenger = null;
        }
    }

    /**
     * Lighter update carrying only totalTime and elapsedTime, sent as MSG_GET_TIMER.
     */
    public void sendTimerToUI() {
        Message msg;
        Bundle b;
        try {
            if (UIMessenger != null) {    //null check, read msg in UI when back in front
                b = new Bundle();
                b.putDouble("totalTime", totalTime);
                b.putLong("elapsedTime", elapsedTime);
                msg = Message.obtain(null, F175Data.MSG_GET_TIMER);
                msg.setData(b);
                UIMessenger.send(msg);
            }
        } catch (RemoteException e) {
            UIMessenger = null;
        }
    }

    int setPot(int val)    //this can set each individually
    {
        // val is clamped to 0..1023. 'P' is sent alone, then, after its 'K', the high and low
        // bytes. Example 955 (0x3BB): 'P', then 0x03, 0xBB; b[3] is never sent. Returns -1 if
        // either acknowledgment is missing.
        if (val < 0) val = 0;
        if (val > 1023) val = 1023;
        byte[] b = new byte[4];
        b[0] = 'P';
        b[2] = (byte) (val & 0xff);
        b[1] = (byte) ((val >> 8) & 0xff);
        dIO.writePart(b, 0, 1);
        int c = dIO.readc(700);
        if (c != 'K') {
            return -1;
        }
        dIO.writePart(b, 1, 2);
        c = dIO.readc(700);
        if (c != 'K') {
            return -1;
        }
        return 0;
    }

    int loadSquare(double duty) {
        byte[] cmd = new byte[6];
        cmd[0] = 'p';
        cmd[1] = 4;
        cmd[2] = PIC_LOAD_SQUARE;
        // Duty in percent becomes an 18-bit fraction of 0x40000, rounded and clamped to
        // 1..0x3FFFF, and is sent low byte first in three bytes. Example: 50% gives 0x20000, sent
        // as 00 00 02; 100% gives 0x40000, clamped to 0x3FFFF and sent as FF FF 03; 0% becomes 1.
        int D = (int) (0.5 + (0x40000 * duty / 100.0));
        if (D < 1) D = 1;
        if (D > 0x3FFFF) D = 0x3FFFF;
        cmd[3] = (byte) (D & 0xff);
        D = D >> 8;
        cmd[4] = (byte) (D & 0xff);
        cmd[5] = (byte) ((D >> 8) & 0xff);
        dIO.write(cmd);
        int c = dIO.readc(700);
        if (c != 'K')        // Not connected
        {
            return -1;
        }
        // wave is switched to square only after the unit acknowledges.
        wave = "square";
        return 0;
    }

    int loadWave(String file) {
        // The name must be shorter than 30 characters. Longer names return 1 without contacting
        // the unit.
        if (file.length() >= 30) {
            return 1;
        }
        byte[] cmd = new byte[31];
        cmd[0] = 'w';
        byte[] b = file.getBytes();
        int i;
        for (i = 0; i < 30; i++) {
            if (i < file.length()) {
                cmd[i + 1] = b[i];
            } else {
                cmd[i + 1] = 0;
            }
        }
        // 'w' goes alone first. The zero-padded 30-byte name follows only after the unit answers
        // 'K'.
        dIO.writePart(cmd, 0, 1);
        int c = dIO.readc(700);
        if (c != 'K') {
            return -1;
        }
        Log.i("F175", "K sending name");
        dIO.writePart(cmd, 1, 30);
        int cnt = 0;
        // Waits up to 60 polls of 250 ms, about 15 s, for the load to finish. Each timeout raises
        // the shown progress by 2, so progress is a time estimate, not a figure from the unit. 'K'
        // returns 0, 'n' returns 3, 'r' returns 4, and any other reply, including read errors,
        // returns 2.
        for (i = 0; i < 60; i++) {
            statusMsg = "loading wave: " + String.valueOf(cnt) + "%";
            sendMessageToUI();
            c = dIO.readc(250);
            if (c == 'K') {
                statusMsg = "wave loaded 100%";
                sendMessageToUI();
                return 0;
            } else if (c == -3) {
                cnt += 2;
            } else if (c == 'n') {
                errMsg = "wave file does not exist";
                sendMessageToUI();
                return 3;
            } else if (c == 'r') {
                errMsg = "I/O error reading wave file";
                sendMessageToUI();
                return 4;
            } else {
                errMsg = "Unknown error reading wave file";
                sendMessageToUI();
                return 2;
            }
        }
        // Running out of polls returns 3, the same code as a missing file.
        Log.i("F175", "Timeout");
        return 3;
    }

    // Messages accepted by service
    // engine commands
    static final int MSG_RUN = 1;            //engine message
    static final int MSG_STOP = 2;            //engine message
    static final int MSG_DISCONNECT = 3;    //engine message
    // UI calls to register/unregister UI Messenger
    static final int MSG_REGISTER_UI = 4;    //UI message
    static final int MSG_UNREGISTER_UI = 5;    //UI message
    static final int MSG_UPDATEUI = 6;    //engine message    used to update UI from engine
    // UI commands
    static final int MSG_SKIP = 7;            //UI message
    static final int MSG_HOLD = 8;            //UI message
    static final int MSG_PAUSE = 9;            //UI message
    static final int MSG_GET_TIMER = 10;    //UI message
    static final int MSG_UPDATE_FPGA = 11;    //UI message
    static final int MSG_TEST_BT = 12;        //UI message
    static final int MSG_UPLOAD_WAVE = 13;    //engine message
    static final int MSG_TIMER = 14;        //engine message
}
