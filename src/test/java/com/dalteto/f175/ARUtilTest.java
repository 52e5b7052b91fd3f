/*
 * Checks three ARUtil helpers against fixed inputs: the 16-bit rotate-and-add checksum, a
 * byte-array search that starts from a given index, and unzipping every entry of a zip into a
 * folder, including refusing a missing archive and an entry name that climbs out of the target.
 */
package com.dalteto.f175;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ARUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checksumRotatesRightAndAdds() {
        // 1 -> 0x8000 + 2 -> 0x4001 + 3
        assertEquals(0x4004, ARUtil.checksum(new byte[]{1, 2, 3}));
        // bytes count unsigned and the sum wraps at 16 bits
        byte[] ff = new byte[40];
        java.util.Arrays.fill(ff, (byte) 0xFF);
        // Forty 0xFF bytes must add 255 each, not -1, and every step is kept to 16 bits.
        assertEquals(0xFFFB, ARUtil.checksum(ff));
    }

    @Test
    public void byteIndexOfFindsWholeMatchesFromAnIndex() {
        byte[] data = "boundary=abcabd".getBytes();
        // "boundary=" is nine bytes long, so the first match sits at 9.
        assertEquals(9, ARUtil.byteIndexOf(data, "abc".getBytes(), 0));
        assertEquals(12, ARUtil.byteIndexOf(data, "abd".getBytes(), 10));
        // Starting at 10 skips the only "abc", which begins at 9.
        assertEquals(-1, ARUtil.byteIndexOf(data, "abc".getBytes(), 10));
        // "bd" matches at 13, but the x would fall past the end, and that must give -1 rather than
        // a partial match.
        assertEquals(-1, ARUtil.byteIndexOf(data, "bdx".getBytes(), 0));
    }

    @Test
    public void unzipFileWritesEachEntry() throws Exception {
        File zip = tmp.newFile("f.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("a.bin"));
            z.write(new byte[]{1, 2, 3});
            z.putNextEntry(new ZipEntry("b.sum"));
            z.write("9|1".getBytes());
        }
        String out = tmp.newFolder("out").getPath() + "/";
        // The folder string ends in a slash because the expected paths below are built by plain
        // concatenation.
        assertTrue(ARUtil.unzipFile(zip.getPath(), out));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out + "a.bin").toPath()));
        assertEquals("9|1", ARUtil.readFile(out + "b.sum"));
        assertFalse(ARUtil.unzipFile(out + "missing.zip", out));

        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("../evil.bin"));
            z.write(1);
        }
        // An entry whose name starts with ".." must fail the unzip and leave nothing in the folder
        // above out.
        assertFalse(ARUtil.unzipFile(zip.getPath(), out));
        assertFalse(new File(tmp.getRoot(), "evil.bin").exists());
    }
}
