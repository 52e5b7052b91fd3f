/*
 * Drives the three generator jobs and checks the exact bytes that reach the Generator: a wave
 * upload by Messenger that Lua then loads by name, an FPGA update fetched as a zip from
 * FirmwareServer and checked against its sum file, and testBT sending a buffer in pages. Each
 * check compares the tail of Generator.all() or the last bursts, so whatever the connection sent
 * earlier does not matter.
 */
package com.dalteto.f175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dalteto.f175.standin.FirmwareServer;
import com.dalteto.f175.standin.Generator;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeneratorJobsTest extends AppTestBase {

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with n gives the same bytes for a given size on every run.
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void waveUploadThenLoadByName() throws Exception {
        byte[] wave = bytes(1024);
        File f = tmp.newFile("Ramp.wav");
        ARUtil.writeFileBytes(f.getPath(), wave);
        Bundle b = new Bundle();
        b.putStringArray("filePaths", new String[]{f.getPath()});
        send(F175Data.MSG_UPLOAD_WAVE, b, null);
        // The status keeps the file name without .wav, while the name sent to the generator is
        // lowercased.
        await("the upload", () -> fdata.statusMsg.equals("Done uploading waveform:Ramp") && fdata.state == F175Data.STATE_IDLE);
        byte[] name = Arrays.copyOf("ramp".getBytes(), 30);
        // The expected bytes are 'W', the name zero-padded to 30 bytes, then the 1024 wave bytes:
        // 1055 bytes in all.
        byte[] expected = new byte[1 + 30 + 1024];
        expected[0] = 'W';
        System.arraycopy(name, 0, expected, 1, 30);
        System.arraycopy(wave, 0, expected, 31, 1024);
        byte[] all = Generator.current.all();
        assertTrue(Arrays.equals(expected, Arrays.copyOfRange(all, all.length - expected.length, all.length)));

        runToEnd("wave(%22ramp%22)");
        assertEquals("", fdata.errMsg);
        assertEquals("ramp", fdata.wave);
        // The Generator answers 'n' for a name that was never uploaded, and the run ends with this
        // error.
        runToEnd("wave(%22nope%22)");
        assertEquals("Syntax:wave file does not exist", fdata.errMsg);
    }

    private void zip(File dir, byte[] bin, String sum) throws Exception {
        dir.mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "fpga.zip")))) {
            z.putNextEntry(new ZipEntry("fpga.bin"));
            z.write(bin);
            z.putNextEntry(new ZipEntry("fpga.sum"));
            z.write(sum.getBytes());
        }
    }

    private void update() throws Exception {
        // The placeholder status stops a Done from the previous update from ending the wait; a
        // failed update ends with an empty status and its reason in errMsg.
        fdata.statusMsg = "x";
        send(F175Data.MSG_UPDATE_FPGA, null, null);
        await("the update", () -> fdata.state == F175Data.STATE_IDLE && (fdata.statusMsg.startsWith("Done") || fdata.statusMsg.isEmpty()));
    }

    @Test
    public void fpgaUpdateFromFirmwareServer() throws Exception {
        File root = tmp.newFolder("updates");
        HttpServer server = FirmwareServer.start(root);
        try {
            byte[] bin = bytes(1100);
            // The sum file holds the checksum of fpga.bin, a bar and 7, and FirmwareServer serves
            // the zip at /sw/f175b/fpga.zip.
            zip(new File(root, "sw/f175b"), bin, ARUtil.checksum(bin) + "|7");
            update();
            assertEquals("Done updating firmware!", fdata.statusMsg);
            byte[] all = Generator.current.all();
            // These 1102 bytes are 'F', 1, then the 1100 bin bytes.
            byte[] sent = Arrays.copyOfRange(all, all.length - 1102, all.length);
            assertEquals('F', sent[0]);
            assertEquals(1, sent[1]);
            assertTrue(Arrays.equals(bin, Arrays.copyOfRange(sent, 2, sent.length)));
            // Sent in 128-byte pages, 1100 bytes leave 1100 - 8 * 128 = 76 for the last burst.
            assertEquals(76, Generator.current.received.get(Generator.current.received.size() - 1).length);

            zip(new File(root, "sw/f175b"), bin, (ARUtil.checksum(bin) + 1) + "|7");
            update();
            assertEquals("Incorrect firmware checksum!: 2", fdata.errMsg);

            new File(root, "sw/f175b/fpga.zip").delete();
            // With the zip deleted, FirmwareServer answers 404.
            update();
            assertEquals("Error downloading firmware:20: 4", fdata.errMsg);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void testBTSendsItsBufferIn128BytePages() throws Exception {
        // testBT writes through dIO, so the connection must be opened first.
        fdata.dIO.connect();
        testBT t = new testBT();
        t.fdata = fdata;
        t.data = bytes(300);
        t.start();
        t.join(10000);
        int n = Generator.current.received.size();
        // The 300 bytes go out as 'F' with the first 128, then 128, then the last 44.
        assertEquals(129, Generator.current.received.get(n - 3).length);
        assertEquals('F', Generator.current.received.get(n - 3)[0]);
        assertEquals(128, Generator.current.received.get(n - 2).length);
        assertEquals(44, Generator.current.received.get(n - 1).length);
        byte[] all = Generator.current.all();
        assertTrue(Arrays.equals(t.data, Arrays.copyOfRange(all, all.length - 300, all.length)));
    }
}
