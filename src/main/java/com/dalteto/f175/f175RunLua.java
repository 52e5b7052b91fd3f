/*
 * Runs Lua scripts on a background thread that drive a signal generator through the shared
 * F175Data object. run polls fdata every 150 ms. On ACTION_START_LUA it resets fdata, builds a
 * fresh interpreter in setupLua with Java functions registered as Lua globals, and holds a partial
 * wake lock. It then runs an optional setup.lua and then fdata.prog through evalLua, and finally
 * calls windDown. Script functions write packets to fdata.dIO and wait in runSleep, which obeys
 * pause, hold, skip and stop requests. Errors are reported by setting fdata.action, fdata.error
 * and fdata.errMsg and throwing ScriptInterruptException, which ends the run in the catch block of
 * run.
 */
package com.dalteto.f175;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * fdata must be assigned before start(), because run dereferences it on its first statement;
 * setting quit ends the loop.
 */
public class f175RunLua extends Thread {
    /**
     * Rebuilt by setupLua for every run and closed at the end of that run; evalLua and every
     * registered function use it.
     */
    public LuaState L;

    public f175RunLua() {
	super();
        android.util.Log.i("F175", "Run Lua constructor");
    }

    static final int MSG_RUN = 1;

    // variables to deal with wake locks
    PowerManager pm;
    /**
     * Created and acquired per run just before the scripts execute, and released after the catch
     * block, so it is held for both scripts.
     */
    PowerManager.WakeLock wl;

    /**
     * Collects text from the Lua print function; evalLua returns it and empties it after a
     * successful call.
     */
    final StringBuilder output = new StringBuilder();

    // get a reference to the data area
    public F175Data fdata;

    // set when the service is destroyed; the thread then ends at its next idle turn
    volatile boolean quit = false;

    // set up the Lua interpreter
    private void setupLua() {
	// Each run gets a new state with the standard libraries, so globals from a previous program do
	// not carry over.
	L = LuaStateFactory.newLuaState();
	L.openLibs();
        try {
	    // Exposes this thread object to scripts as the global activity.
	    L.pushJavaObject(this);
	    L.setGlobal("activity");

	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    // Every function here skips stack index 1 and reads its arguments from index 2, so
		    // getTop() < 2 means no argument was passed. Each value is followed by a tab and the
		    // line by a newline, so print(1, true) appends "1\ttrue\t\n".
		    for (int i=2;i<=L.getTop();i++) {
			String val = null;
			int type = L.type(i);
			String stype = L.typeName(type);

			if (stype.equals("userdata")) {
			    Object obj = L.toJavaObject(i);
			    if (obj != null) val = obj.toString();
			} else if (stype.equals("boolean")) {
			    val = L.toBoolean(i) ? "true" : "false";
			} else {
			    val = L.toString(i);
			}
			// Where conversion gives null, the Lua type name is written instead.
			if (val==null) val = stype;
			output.append(val);
			output.append("\t");
		    }

		    output.append("\n");
		    return 0;
		}
	    }.register("print");

	    // called with one argument, a calibration factor applied to the
	    // waveform frequency factor
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			// Same failure pattern as every function below: record the message, request a stop,
			// mark a syntax error and throw, so run reports "Syntax:" plus this text.
			fdata.errMsg = "awgcal: usage: awgcal(value)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }
		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "awgcal: argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    double d = L.toNumber(2);

                    android.util.Log.i("F175", Double.toString(d));
		    // Zero passes this check; a factor of 0 makes runSingle compute N = 0 for any
		    // frequency.
		    if (d < 0.0) {
			fdata.errMsg = "awgcal: value must be positive";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

                    android.util.Log.i("F175", String.valueOf(fdata.freqFactor[0]));
		    // The factor is multiplied, not replaced, so two calls of awgcal(1.01) scale it by
		    // 1.0201.
		    fdata.freqFactor[0] = fdata.freqFactor[0] * d;
                    android.util.Log.i("F175", String.valueOf(fdata.freqFactor[0]));
		    return 0;
		}
	    }.register("awgcal");

	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			fdata.errMsg = "wave: usage: wave(name)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("string")) {
			fdata.errMsg = "wave needs a file name";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    String fileName = L.toString(2);
		    // The lowered name is both passed to loadWave and stored in fdata.wave.
		    fileName = fileName.toLowerCase();

		    // stop any DAC activity
		    fdata.DACIdle();
		    // The DAC is stopped and waveLoaded cleared before loading, so a failed load leaves no
		    // wave flagged as loaded and a later freq call will load a square wave.
		    fdata.DACRun = false;
		    fdata.waveLoaded = false;

		    // and load the file

                    android.util.Log.i("F175", "loading " + fileName);

		    // A nonzero result counts as failure; errMsg is not set here, so it keeps whatever
		    // value it already holds.
		    if (fdata.loadWave(fileName) != 0) {
		  	fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			fdata.waveLoaded = false;
			throw new ScriptInterruptException();
		    }

                    android.util.Log.i("F175", "fdata.loadWave returned ok");
		    fdata.statusMsg = "running...";
		    fdata.sendMessageToUI();
		    // Set only after a successful load.
		    fdata.waveLoaded = true;
		    fdata.wave = fileName;

		    return 0;
		}
	    }.register("wave");

	    // called with one argument, a time dwell
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			fdata.errMsg = "dwell: usage: dwell(t)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }
		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "dwell: argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    double d = L.toNumber(2);
		    // Only values below 0.001 are rejected; there is no upper bound.
		    if (d < 0.001) {
			fdata.errMsg = "dwell: argument too large or too small";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // Stored for later use: freq waits this many seconds after setting each frequency.
		    fdata.dwell = d;
		    return 0;
		}
	    }.register("dwell");

	    // called with as many frequencies as you like. will dwell on each
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    // Arguments are handled one at a time, so freq(100, 200) plays 100 for a dwell before
		    // 200 is checked. A bad later argument stops the run after the earlier ones have
		    // already played.
		    for (int i=2;i<=L.getTop();i++) {
			int type = L.type(i);
			if (!L.typeName(type).contentEquals("number")) {
			    fdata.errMsg = "freq: argument must be a number";
			    fdata.action = F175Data.ACTION_STOP;
			    fdata.error = F175Data.ERROR_SYNTAX;
			    throw new ScriptInterruptException();
			}

			double d = L.toNumber(i);

			// make sure we are running
			if (!fdata.waveLoaded) {
			    // No wave is loaded yet, so a 50% square wave is loaded and given 200 ms to settle
			    // before the frequency is set.
			    fdata.DACIdle();
			    fdata.DACRun = false;
			    fdata.waveLoaded = false;
			    // load a 50% square wave (do some sleeping to make
			    // make sure that the un-gating of the SPI bus doesn't
			    // terminate in the middle of a square
			    fdata.loadSquare(50.0);
			    try {
				Thread.sleep(200);
			    } catch (Exception e) { }
			    fdata.waveLoaded = true;
			}

			// The range check comes after that load, so an out-of-range value still leaves the
			// square wave loaded.
			if ( (d>fdata.maxFreq[0]) || (d< 0.0)) {
			    fdata.errMsg = "freq: frequency out of range";
			    fdata.action = F175Data.ACTION_STOP;
			    fdata.error = F175Data.ERROR_SYNTAX;
			    throw new ScriptInterruptException();
			}

			// Values below 0.0001 count as zero and idle the DAC. Otherwise the frequency is sent
			// and bit 0 of ctrlReg2 is set so the DAC output runs.
			if (d < 0.0001) {
			    fdata.DACIdle();
			    fdata.DACRun = false;
			} else {
			    runSingle(d);
			    // make sure DAC is running
			    fdata.f175setCtrlReg2(fdata.ctrlReg2 | 1);
			    fdata.DACRun = true;
			}

			// The value is recorded for the program channel and shown in the UI before the dwell,
			// which may be paused, skipped or stopped.
			fdata.freq[fdata.progChan] = d;
			fdata.sendMessageToUI();
			runSleep(fdata.dwell);
		    }
		    return 0;
		}
	    }.register("freq");

	    // called with three arguments, the channel, the
	    // frequency, and the duty cycle.
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    // Needs all three arguments, at stack indices 2 to 4.
		    if (L.getTop() < 4) {
			fdata.errMsg = "gate: usage: gate(c,f,d)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // make sure channel is one
		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "gate: first argument must be 1";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    if (L.toInteger(2)!=1) {
			fdata.errMsg = "gate: first argument must be 1";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // check that 2nd and 3rd args are numbers
		    type = L.type(3);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "gate: 2nd argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    double f = L.toNumber(3);
		    // Checked against the second channel's limit, maxFreq[1], unlike freq, which uses
		    // maxFreq[0].
		    if ( (f<0.0) || (f>fdata.maxFreq[1])) {
			fdata.errMsg = "gate: frequency out of range";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    type = L.type(4);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "gate: 3rd argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    double duty = L.toNumber(4);
		    if ( (duty<0.0) || (duty>99.0)) {
			fdata.errMsg = "gate: duty out of range";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // Bits 1 and 2 of ctrlReg2 are exclusive here; the masks also clear any bits above 7.
		    // With ctrlReg2 = 0x07, a zero frequency gives 0x03 and a nonzero one gives 0x05. Only
		    // the stored value changes; f175setCtrlReg2 is not called.
		    if (f < 0.0001) {
			fdata.ctrlReg2 = fdata.ctrlReg2 & 0xfb;
			fdata.ctrlReg2 = fdata.ctrlReg2 | 2;

		    } else {
			constFreq(1, f, duty);
			fdata.ctrlReg2 = fdata.ctrlReg2 & 0xfd;
			fdata.ctrlReg2 = fdata.ctrlReg2 | 4;
		    }

		    return 0;
		}
	    }.register("gate");

	    // called with one argument, the offset in percent (0-100)
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			fdata.errMsg = "offset: missing argument: offset(o)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "offset: argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    double od = L.toNumber(2);
		    if ( (od<0.0) || (od>100.0)) {
			fdata.errMsg = "offset: argument out of range";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    android.util.Log.i("F175", "Requested offset: " + String.valueOf(od));

		    int noffset = 0;

		    // use the actual positions of the pots, as found in our fdata store
		    if ((od>=49.9) && (od<=50.1)) {
			// A request within 0.1 of 0, 50 or 100 uses the stored pot position for that point
			// directly.
			noffset=fdata.offset[1];
		    } else if (od<=0.1) {
			noffset=fdata.offset[0];
		    } else if (od>=99.9) {
			noffset=fdata.offset[2];
		    } else {
			// Other values are interpolated between offset[0] and offset[2], ignoring offset[1].
			// With offset[0] = 100, offset[2] = 900 and od = 25: (800 * 25 / 100) + 100 = 300.
			noffset = (int)((fdata.offset[2]-fdata.offset[0])*od/100.0)+fdata.offset[0];
		    }
		    android.util.Log.i("F175", "Setting offset to: " + String.valueOf(noffset));

		    fdata.setPot(noffset);
		    return 0;
		}
	    }.register("offset");

	    // called with one argument, the offset in DAC (0-1020) values
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			fdata.errMsg = "offsetb: missing argument: offsetb(o)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "offsetb: argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // toInteger is used, so the raw value, not a percentage, is passed to setPot.
		    int o = L.toInteger(2);
		    if ( (o<0) || (o>1020)) {
			fdata.errMsg = "offsetb: argument must be between 0 and 1020";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }
		    if (o<0) o = 0;
		    // Values 1016 to 1020 pass the range check above and are lowered to 1015 here.
		    if (o>1015) o=1015;

		    fdata.setPot(o);
		    return 0;
		}
	    }.register("offsetb");

	    // just a sleep for a fixed amount of time
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			fdata.errMsg = "sleep: missing argument: sleep(t)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "sleep: argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    double t = L.toNumber(2);
		    if (t<0.0) {
			fdata.errMsg = "sleep: argument out of range";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // sleep(0) still calls runSleep, which returns at once unless paused or held but still
		    // throws if a stop is pending.
		    runSleep(t);
		    return 0;
		}
	    }.register("sleep");

	    // called with one argument, the duty cycle in percent (0-100)
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			fdata.errMsg = "square: missing argument: square(d)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("number")) {
			fdata.errMsg = "square: argument must be a number";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    double d = L.toNumber(2);
		    // Accepts 0 to 100 inclusive and passes the value to loadSquare unchanged.
		    if ( (d<0.0) || (d>100.0)) {
			fdata.errMsg = "square: argument must be between 0.1 and 99.5";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // stop any DAC activity
		    fdata.DACIdle();
		    // Same sequence as wave: idle the DAC, clear the flag, load, wait 200 ms and then mark
		    // the wave loaded. DACRun is left false.
		    fdata.DACRun = false;
		    fdata.waveLoaded = false;

		    fdata.loadSquare(d);

		    // do some sleeping to make
		    // make sure that the un-gating of the SPI bus doesn't
		    // terminate in the middle of a square
		    try {
			Thread.sleep(200);
		    } catch (Exception e) { }
		    fdata.waveLoaded = true;

		    return 0;
		}
	    }.register("square");

	    // print status stuff on screen
	    new JavaFunction(L) {
		@Override
		public int execute() throws LuaException {
		    int argCnt = L.getTop();
		    if (argCnt < 2) {
			fdata.errMsg = "status: usage: status(message)";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    // make sure second argument is a string
		    int type = L.type(2);
		    if (!L.typeName(type).contentEquals("string")) {
			fdata.errMsg = "status needs a text message";
			fdata.action = F175Data.ACTION_STOP;
			fdata.error = F175Data.ERROR_SYNTAX;
			throw new ScriptInterruptException();
		    }

		    String val = L.toString(2);
		    // Sets the status text shown in the UI and pushes it immediately.
		    fdata.statusMsg = val;
		    fdata.sendMessageToUI();
		    return 0;
		}
	    }.register("status");
        } catch (Exception e) {
            // A failure here is only logged. run goes on with whatever functions were registered
            // before the exception.
            android.util.Log.i("F175","Cannot setup Lua");
        }
    }

    /**
     * Only records the message; it does not request a stop or throw.
     */
    void progError(String msg) {
	fdata.errMsg=msg;
    }

    // set a single frequency on the analog out. this doubles up on the
    // DACActivity method, but is faster...
    boolean runSingle(double inFreq) {
	boolean ret = true;

	// Sending a frequency clears any pending skip and hold flags in fdata.
	fdata.skip = false;
	fdata.hold = false;

	// Out-of-range values return false without sending anything.
	if (inFreq<0.0 || inFreq>fdata.maxFreq[0]) {
	    return false;
	}

	// Rounds to the nearest integer step. For example, with freqFactor[0] = 1000 and 12.3456 Hz:
	// 12345.6 + 0.5 gives N = 12346.
	long N = (long)(inFreq*fdata.freqFactor[0]+0.5);
	if (N<0) N=0;

	byte[] cmd = new byte[8];
	cmd[0] = 'p';

	cmd[1] = 6;
	cmd[2] = F175Data.PIC_LOAD_DACN;
	// N goes out as five bytes, low byte first; N = 0x01020304 is sent as 04 03 02 01 00.
	cmd[3] = (byte)(N & 0xFF);
	N>>=8;
	cmd[4] = (byte)(N & 0xFF);
	N>>=8;
	cmd[5] = (byte)(N & 0xFF);
	N>>=8;
	cmd[6] = (byte)(N & 0xFF);
	N>>=8;
	cmd[7] = (byte)(N & 0xFF);
	fdata.dIO.write(cmd);

	// wait for a reply (which should be 'K')
	if (fdata.dIO.readc(700)!='K') {
	    ret = false;
	}

	// all done
	return ret;
    }

    // shared code for setting oscillator parameters
    boolean constFreq(int chan, double freq, double duty) {
	// Frequency and duty are stored for the UI before anything is sent.
	fdata.freq[chan]=freq;
	fdata.duty[chan]=duty;
	// and now calculate (compensating for actual frequency
	// of gate signal)
	int D1 = (int)(0.5+256.0*duty/100.0);
	if (D1<1) D1=1;
	if (D1>255) D1=255;

	// Only an exact zero idles the DAC; gate calls this only for frequencies of at least 0.0001.
	if (freq==0.0) {
	    fdata.DACIdle();
	} else {
	    long N = (long)(freq*fdata.freqFactor[1]+0.5);
	    // calGate is added after rounding, as a fixed step correction.
	    N += fdata.calGate;

	    byte[] cmd = new byte[9];
	    cmd[0] = 'p';
	    cmd[1] = 7;
	    cmd[2] = 7;

	    cmd[3] = (byte)(N & 0xFF);
	    N>>=8;
	    cmd[4] = (byte)(N & 0xFF);
	    N>>=8;
	    cmd[5] = (byte)(N & 0xFF);
	    N>>=8;
	    cmd[6] = (byte)(N & 0xFF);
	    N>>=8;
	    cmd[7] = (byte)(N & 0xFF);
	    cmd[8] = (byte)D1;

	    fdata.dIO.write(cmd);
	    // wait for a reply (which should be 'K')
	    fdata.dIO.readc(700);
	}

	fdata.sendMessageToUI();
	return true;
    }

    // we have a 'sleep', which doesn't count as a real
    // pause, but might be aborted during, and have similar handling to pause
    // that, ie needs a Go to restart, and can be aborted
    void runSleep(double inDwell) {
	// our aim will be to wake up and check if the DwellTime
	// has been reached no more than 200ms or so after
	// the actual value.
	// so if we have a wait of more than 0.2s, then check every 150ms.
	// otherwise, wake up just in time to check

	// calculate start time in nanoseconds, could be a while
	long curTime = System.nanoTime();
	// The deadline is in nanoseconds; a dwell of 2.5 s adds 2,500,000,000.
	long wakeTime = curTime + ((long)(1e9*inDwell));

	// keep a local copy of control register that might change
	int saveChanCtrl = fdata.ctrlReg2;

	// keep running until time exceeded or stop command received.
	// always exit if stopping, and cycle around if paused
	while ( ((curTime<wakeTime) || (fdata.state==F175Data.STATE_HOLD) || (fdata.state==F175Data.STATE_PAUSE)) && (fdata.action!=F175Data.ACTION_STOP) && !((fdata.action == F175Data.ACTION_SKIP) && (fdata.state != F175Data.STATE_PAUSE))) {
	    long ns = wakeTime-curTime;
	    try {
		// Long waits and holds poll every 150 ms. Shorter waits sleep only the remaining
		// milliseconds; for example, 120 ms left gives one 120 ms sleep. Under 1 ms the loop spins
		// without sleeping.
		if ( ns>200000000 || fdata.state==F175Data.STATE_HOLD) {
		    Thread.sleep(150);
		} else {
		    long ms = (wakeTime-curTime)/1000000;
		    if (ms>0) {
			Thread.sleep(ms);
		    }
		}
	    } catch (Exception e) { }

	    // Is Pause of no display
	    if (fdata.action==F175Data.ACTION_PAUSE) {
		// A second pause request while already paused is simply cleared. A first one saves the
		// control register, idles the DAC, banks the elapsed time and enters PAUSE.
		if (fdata.state == F175Data.STATE_PAUSE) {
		    fdata.action=F175Data.ACTION_NONE;
		} else {
		    saveChanCtrl = fdata.ctrlReg2;
		    fdata.DACIdle();
		    // get elapsed time up to this point
		    fdata.sumTime += System.nanoTime() - fdata.startTime;
		    fdata.action=F175Data.ACTION_NONE;
		    fdata.statusMsg = "paused";
		    fdata.state = F175Data.STATE_PAUSE;
		    fdata.sendMessageToUI();
		}
	    }

	    // is Hold 
	    if (fdata.action==F175Data.ACTION_HOLD) {
		// HOLD keeps the loop alive regardless of the deadline. wakeTime is not moved, so if the
		// deadline passed during the hold, a later run request ends the wait on the next pass.
		fdata.action=F175Data.ACTION_NONE;
		// disable any UI timer updates
		fdata.totalTime = 0.0;
		fdata.estimateTime = false;
		fdata.statusMsg = "hold";
		fdata.state = F175Data.STATE_HOLD;
		fdata.sendMessageToUI();
	    }

	    // if run from paused state, we can just pick up where we
	    // left off, so re-instate the control state, and note the
	    // start time. the dwell then runs for the part of it
	    // that was left when it was paused
	    if (fdata.action==F175Data.ACTION_RUN) {
		android.util.Log.i("F175","action run inside sleep");

		if (fdata.state == F175Data.STATE_PAUSE) {
		    // continue only if last pause type wasn't full
		    // hold
		    fdata.f175setCtrlReg2(saveChanCtrl);
		    fdata.startTime = System.nanoTime();
		    // curTime stopped advancing while paused, so wakeTime - curTime is the time that was
		    // left. If 1.2 s remained at the pause, the dwell resumes for another 1.2 s from the
		    // new startTime.
		    wakeTime = fdata.startTime + (wakeTime - curTime);
		}
		fdata.action = F175Data.ACTION_NONE;
		fdata.state = F175Data.STATE_RUNNING;
		fdata.statusMsg = "running...";
		fdata.sendMessageToUI();
	    }

	    // could have been paused, so don't worry that wakeTime
	    // could get extended when paused, each time around the
	    // loop.
	    if (!(fdata.state==F175Data.STATE_PAUSE)) {
		// Skipped while paused so that the remaining time stays frozen.
		curTime = System.nanoTime();
		// provide a more accurate elapsed time for display
		fdata.elapsedTime = fdata.sumTime+(curTime -  fdata.startTime);
	    }
	}

	// all done...perhaps better to raise a stopped exception
	// otherwise we proceed as if run to completion.

	// check if it is a stop
	if (fdata.action==F175Data.ACTION_SKIP) {
	    // A skip is consumed here, and the wait returns as if it had completed.
	    fdata.action=F175Data.ACTION_NONE;
	    fdata.totalTime = 0.0;
	    fdata.estimateTime = false;
	}

	// if still in the start-up state, then change it to standard run
	// when we finish sleeping
	if (fdata.state == F175Data.STATE_RUNNING_LUA) {
	    // The first completed wait moves the state from the start-up state to normal running.
	    fdata.state = F175Data.STATE_RUNNING;
	}

	// exception it an abort error
	if (fdata.action==F175Data.ACTION_STOP) {
	    // Marked as a stop rather than a syntax error, so run clears it without reporting an
	    // error.
	    fdata.error = F175Data.ERROR_STOP;
	    throw new ScriptInterruptException();
	}
    }

    // code to read a whole file
    private static byte[] readAll(InputStream input) throws Exception {
	// Reads in 10000-byte chunks until end of stream and returns every byte. Closing the stream is
	// left to the caller.
	ByteArrayOutputStream output = new ByteArrayOutputStream(10000);
	byte[] buffer = new byte[10000];

	while (true) {
	    int n = input.read(buffer);
	    if (-1 == n) break;
	    output.write(buffer, 0, n);
	}

	return output.toByteArray();
    }

    @Override
    public void run() {
        android.util.Log.i("F175", "Run Lua running");
	int ticks = 0;

	// State and action are reset once before polling, so a start request made before this thread
	// began is discarded.
	fdata.state = F175Data.STATE_IDLE;
	fdata.action = F175Data.ACTION_NONE;

	while(!quit) {
	    // The state returns to IDLE on every pass, including right after a run ends.
	    fdata.state = F175Data.STATE_IDLE;

	    // after a while we will need to sleep
	    try {
		// Start requests are polled every 150 ms. An interrupt is only logged and does not end the
		// loop; only quit does.
		Thread.sleep(150);
		ticks+=1;
	    } catch (Exception e) {
                android.util.Log.i("F175", "Run Lua interrupted");
	    }

	    // only interested in a run request
	    if (fdata.action == F175Data.ACTION_START_LUA) {
		// The request is consumed before anything else, so a run starts once per request.
		fdata.action = F175Data.ACTION_NONE;

		// quick check that we have a program
		if (fdata.prog.length()<1) {
		    // An empty program is ignored; the loop goes back to idle without starting Lua.
		    fdata.state = F175Data.STATE_IDLE;
		    continue;
		}

		// we know we are running
		fdata.state = F175Data.STATE_RUNNING_LUA;

		// prepare for new run
		fdata.reInit();

		// define functions for Lua interpreter
	        setupLua();

	        fdata.statusMsg = "running...";
	        fdata.sendMessageToUI();

		// lock the CPU against sleeping
		pm = (PowerManager) fdata.appContext.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "F175 wakelock");
		wl.acquire();

		try {
		    // see if there is an initialisation file to run
		    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/f175/data/setup.lua");
		    if (f.exists() && !f.isDirectory()) {
			// ERROR_INIT marks any failure from here on as coming from setup.lua, until it is
			// cleared before the main program runs.
			fdata.error = F175Data.ERROR_INIT;
			FileInputStream fis = new FileInputStream(f);
			byte[] bytes=readAll(fis);
			fis.close();
			// The bytes are decoded with the platform default charset.
			evalLua(new String(bytes));
		    }
		    fdata.error = 0;
		    evalLua(fdata.prog);

		    // close down Lua
		    L.close();
		} catch (Exception e) {
		    // close down Lua
		    if (L!=null) L.close();

		    // if there was a stop error, ignore
		    if (fdata.error==F175Data.ERROR_STOP) {
			// we were stopped
			fdata.error = 0;
                        // A stop request is not an error, so the code is cleared and nothing
                        // further is reported.
                        android.util.Log.i("F175", "we were stopped");
		    } else if (fdata.error==F175Data.ERROR_SYNTAX) {
			// we tried to leave now, so handle this
			// as a syntax error.
			fdata.errMsg = "Syntax:"+fdata.errMsg;
		    } else if (fdata.error==F175Data.ERROR_INIT) {
			// Error text is cleaned by replacing quotes, newlines and carriage returns with
			// spaces, so the message stays on one line without quote characters.
			fdata.error = F175Data.ERROR_SYNTAX;
			fdata.errMsg = "Syntax in setup.lua: "+e.getMessage();
			fdata.errMsg = fdata.errMsg.replace('\'', ' ');
			fdata.errMsg = fdata.errMsg.replace('\"', ' ');
			fdata.errMsg = fdata.errMsg.replace('\n', ' ');
			fdata.errMsg = fdata.errMsg.replace('\r', ' ');
		    } else {
			fdata.error = F175Data.ERROR_SYNTAX;
			// Any other exception is reported as a syntax error using the exception's own message,
			// such as the Lua error text from evalLua.
			fdata.errMsg = e.getMessage();
			fdata.errMsg = fdata.errMsg.replace('\'', ' ');
			fdata.errMsg = fdata.errMsg.replace('\"', ' ');
			fdata.errMsg = fdata.errMsg.replace('\n', ' ');
			fdata.errMsg = fdata.errMsg.replace('\r', ' ');
		    }
		    if (fdata.error!=0) {
			// there was an (undeclared) error
                        android.util.Log.i("F175", "Lua error:"+String.valueOf(fdata.error)+":"+fdata.errMsg);
		    }
		}

		// unlock the CPU
		wl.release();

		// now ready for the return
		fdata.windDown();
	        // windDown runs after every run, whether it completed, stopped or failed.
	        fdata.statusMsg = "stopped";
	        fdata.sendMessageToUI();
	    }
	}
    }

    /**
     * Unchecked, so registered functions and runSleep can throw it without declaring it. It
     * carries no text; the message is kept in fdata.errMsg.
     */
    public static class ScriptInterruptException extends RuntimeException {
	public ScriptInterruptException() {
	}
    }

    private String errorReason(int error) {
	// The codes are the Lua 5.1 status values returned by loading and pcall.
	switch(error) {
	case 4:
	    return "Out of memory";
	case 3:
	    return "Syntax error";
	case 2:
	    return "Runtime error";
	case 1:
	    return "Yield error";
	}
	return "Unknown error " + error;
    }

    String evalLua(String src) throws LuaException {
	// The stack is cleared so that the relative indices below refer only to the chunk just loaded.
	L.setTop(0);
	int ok = L.LloadString(src);

	if (ok == 0) {
	    // debug.traceback is moved below the loaded chunk so that pcall uses it as the error
	    // handler. On failure, the top of the stack then holds the message with a traceback.
	    L.getGlobal("debug");
	    L.getField(-1, "traceback");
	    L.remove(-2);
	    L.insert(-2);
	    // Calls the chunk with no arguments and no results; index -2 is the traceback function.
	    ok = L.pcall(0, 0, -2);
	    if (ok == 0) {
		String res = output.toString();
		// The print output is cleared here, so each successful call returns only its own output.
		output.setLength(0);
		return res;
	    }
	}
	// Reached on either a load failure or a runtime failure; in both cases the message is on top
	// of the stack.
	throw new LuaException(errorReason(ok) + ": " + L.toString(-1));
    }
}
