/*
 * Tests the web interface the way a browser uses it: serving pages from www, runs with setup.lua
 * and the paired-device list in place, pause, continue, hold, skip and stop, the status text,
 * saving, listing, opening and uploading program files, wave uploads and disconnect. Most checks
 * pair an HTTP request with an await on F175Data, and the file tests also check that a name
 * containing .. never leaves its folder.
 */
package com.dalteto.f175;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WebTest extends AppTestBase {

    @Test
    public void servesWwwFilesAndNothingOutside() throws Exception {
        // www is the document root, and / serves its index.html.
        ARUtil.writeFile(f175 + "/www/index.html", "<p>page</p>");
        ARUtil.writeFile(f175 + "/secret.txt", "SECRET");
        assertEquals("<p>page</p>", http("/", null, null));
        assertFalse(http("/../secret.txt", null, null).contains("SECRET"));
    }

    @Test
    public void runRunsSetupThenSendsFreqCommand() throws Exception {
        // a paired device whose name is not known yet comes first
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        Set<BluetoothDevice> paired = new LinkedHashSet<>(List.of(nameless));
        // The devices that were already bonded follow it, since the LinkedHashSet keeps insertion
        // order.
        paired.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        ARUtil.writeFile(f175 + "/data/setup.lua", "awgcal(2)");
        runToEnd("dwell(0.01)%20freq(1000)");
        assertEquals("stopped", fdata.statusMsg);
        assertEquals("", fdata.errMsg);
        // awgcal(2) in setup.lua doubled freqFactor[0] before the program ran
        long n = Math.round(1000 * 458.1298449066667 * 2);
        // n is 916260 = 0x0DFB24, so the expected command is 70 06 01 followed by 24 fb 0d 00 00,
        // low byte first.
        String cmd = String.format("700601%02x%02x%02x%02x%02x", n & 0xff, (n >> 8) & 0xff, (n >> 16) & 0xff, 0, 0);
        assertTrue(bursts(), bursts().contains(cmd));
    }

    @Test
    public void pauseContinueHoldSkipAndStop() throws Exception {
        // The status reads "skipped" only once skip has cut the first sleep short.
        start("sleep(30)%20status(%22skipped%22)%20sleep(30)");
        post("/cgi/pause", "");
        await("paused", () -> fdata.statusMsg.equals("paused") && fdata.state == F175Data.STATE_PAUSE);
        post("/cgi/continue", "");
        await("running", () -> fdata.statusMsg.equals("running...") && fdata.state == F175Data.STATE_RUNNING);
        post("/cgi/hold", "");
        await("hold", () -> fdata.statusMsg.equals("hold") && fdata.state == F175Data.STATE_HOLD);
        post("/cgi/continue", "");
        await("running", () -> fdata.statusMsg.equals("running..."));
        post("/cgi/skip", "");
        await("the first sleep to end", () -> fdata.statusMsg.equals("skipped"));
        post("/cgi/stop", "");
        await("stopped", () -> fdata.state == F175Data.STATE_IDLE && fdata.statusMsg.equals("stopped"));
        assertEquals(0, fdata.error);

        // paused late in the program, the dwell keeps the part of it that was left
        start("sleep(1)%20sleep(1)");
        // startTime is in System.nanoTime units; at 1.4 s the run is 0.4 s into the second sleep,
        // with about 0.6 s left.
        await("the second sleep", () -> System.nanoTime() - fdata.startTime > 1400000000L);
        post("/cgi/pause", "");
        await("paused", () -> fdata.state == F175Data.STATE_PAUSE);
        post("/cgi/continue", "");
        long resumed = System.nanoTime();
        await("the run to end", () -> fdata.state == F175Data.STATE_IDLE);
        // Taking more than 0.3 s after continue shows that the rest of the sleep was kept and not
        // dropped.
        assertTrue(System.nanoTime() - resumed > 300000000L);
    }

    @Test
    public void statusFollowsTheRun() throws Exception {
        start("gate(1,500,25)%20dwell(30)%20freq(1234)");
        await("the frequency", () -> fdata.freq[0] == 1234);
        String status = post("/cgi/status", "");
        // With no error, errmsg is one space; afreq comes from freq, bfreq and bduty come from
        // gate, and wave is square because no wave was chosen.
        assertTrue(status, status.contains("errmsg:' '") && status.contains("statusmsg:'running...'")
                && status.contains("wave:'square'") && status.contains("afreq:1234.0")
                && status.contains("bfreq:500.0") && status.contains("bduty:25.0"));
        post("/cgi/stop", "");
        await("stopped", () -> fdata.state == F175Data.STATE_IDLE);
        runToEnd("freq(%22x%22)");
        status = post("/cgi/status", "");
        // After a failed run, the status shows the message with an Error: prefix.
        assertTrue(status, status.contains("errmsg:'Error: Syntax:freq: argument must be a number'"));
    }

    @Test
    public void programFilesStayInData() throws Exception {
        // as a browser form encodes it, with a field after the program
        assertEquals("ok", post("/cgi/save", "fname=demo&progtext=x+%3D+1%2B2%2C+%22a%2Fb%26%22%0D%0Afreq(100,%20200)&go=Save"));
        // The form's + becomes a space, %0D%0A is saved as a bare newline, .lua is added to fname,
        // and the go field after the program is not saved.
        assertEquals("x = 1+2, \"a/b&\"\nfreq(100, 200)", ARUtil.readFile(f175 + "/data/demo.lua"));
        assertEquals("{ filelist:[{name:'demo.lua'}, ] }", post("/cgi/filelist", ""));
        assertEquals("x = 1+2, \"a/b&\"\nfreq(100, 200)", post("/cgi/openfile", "fname=demo.lua"));
        assertEquals("ok", upload("/cgi/upload", "up.lua", "sleep(1)\n".getBytes()));
        assertEquals("sleep(1)\n", ARUtil.readFile(f175 + "/data/up.lua"));
        upload("/cgi/upload", "set.zip", "PK".getBytes());
        // A .zip upload is not stored as a file in data.
        assertFalse(new File(f175, "data/set.zip").exists());
        post("/cgi/save", "fname=../evil&progtext=x");
        upload("/cgi/upload", "../evil2.lua", "x".getBytes());
        // Neither a saved name nor an uploaded filename containing .. may land outside data.
        assertFalse(new File(f175, "evil.lua").exists() || new File(f175, "evil2.lua").exists());
        // Opening a name outside data returns an empty body.
        assertEquals("", post("/cgi/openfile", "fname=../log/server.txt"));
    }

    @Test
    public void waveFileUploadLandsInWaves() throws Exception {
        // more than a megabyte, holding a "%C3x" that is no url escape
        byte[] wave = new byte[1200000];
        for (int i = 0; i < wave.length; i++) {
            wave[i] = (byte) i;
        }
        // The bytes repeat 0 to 255, except that the first four spell %C3x, which must be stored
        // as sent and not url-decoded.
        System.arraycopy("%C3x".getBytes(), 0, wave, 0, 4);
        assertEquals("ok", upload("/cgi/uploadWave", "ramp.wav", wave));
        assertArrayEquals(wave, Files.readAllBytes(new File(f175, "waves/ramp.wav").toPath()));
    }

    @Test
    public void disconnectStopsRunAndClosesBluetooth() throws Exception {
        start("sleep(30)");
        assertEquals("ok", post("/cgi/disconnect", ""));
        await("the run to stop", () -> fdata.state == F175Data.STATE_IDLE);
        assertFalse(fdata.dIO.connected);
    }
}
