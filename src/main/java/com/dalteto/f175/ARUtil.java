/*
 * Static helpers used across the app: whole-file text and byte reads and writes, timestamped
 * appends to three log files under external storage, a byte-pattern search, zip extraction into a
 * folder, a 16-bit rotating checksum and hex formatting. Nothing here keeps state, and each call
 * opens and closes its own streams. Failures come back as return values (empty string, null,
 * nonzero codes or false) rather than exceptions.
 */
package com.dalteto.f175;

import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * utility functions for file I/O, logging and byte handling
 */
public class ARUtil {

    // read in a string file, return the string
    public static String readFile(String fileName) {
        // The whole file is read with one call into a char buffer sized from the file's length. On
        // any IOException the empty string it started with is returned.
        File theFile = new File(fileName);
        String line = "";
        try {
            FileReader fr = new FileReader(theFile);
            char[] chars = new char[(int) theFile.length()];
            fr.read(chars);
            line = new String(chars);
            fr.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    // read in a byte file, return the bytes
    public static byte[] readByteFile(String fileName) {
        File file = new File(fileName);
        // The buffer is sized from the file length before the file is opened. If it cannot be
        // opened or fully read, null is returned instead of a partial buffer.
        byte[] tmpBuf = new byte[(int) file.length()];

        try {
            DataInputStream rd = new DataInputStream(new FileInputStream(file));
            // read in the file
            rd.readFully(tmpBuf);
            rd.close();
        } catch (Exception e) {
            tmpBuf = null;
        }
        return tmpBuf;
    }

    // Simple function to write out the UI.txt log
    public static int UILog(String text) {
        // Appends one line prefixed with the local date and time, and returns 0 on success or 1 if
        // the log could not be opened or written. FileWriter does not create folders, so /f175/log
        // must already exist on external storage.
        int ret = 0;

        File f = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/f175/log/UI.txt");
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        try {
            FileWriter fw = new FileWriter(f, true);
            fw.append(now.format("%D:%k:%M:%S") + ":" + text + "\n");
            fw.close();
        } catch (IOException e) {
            Log.i("F175", e.getMessage());
            ret = 1;
        }

        return ret;
    }

    // Simple function to write out the f175.txt log file
    public static int f100Log(String text) {
        // Same append-and-timestamp logic as UILog, writing to f175.txt and returning 0 or 1 the
        // same way.
        int ret = 0;

        File f = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/f175/log/f175.txt");
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        try {
            FileWriter fw = new FileWriter(f, true);
            fw.append(now.format("%D:%k:%M:%S") + ":" + text + "\n");
            fw.close();
        } catch (IOException e) {
            Log.i("F175", e.getMessage());
            ret = 1;
        }

        return ret;
    }

    // Simple function to write out the server.txt log file
    public static int ServerLog(String text) {
        // Same as UILog but for server.txt. DevIO writes its connection events here.
        int ret = 0;

        File f = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/f175/log/server.txt");
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        try {
            FileWriter fw = new FileWriter(f, true);
            fw.append(now.format("%D:%k:%M:%S") + ":" + text + "\n");
            fw.close();
        } catch (IOException e) {
            Log.i("F175", e.getMessage());
            ret = 1;
        }

        return ret;
    }

    // Write out a string to a file
    public static int writeFile(String fileName, String data) {
        File f = new File(fileName);
        int ret = 0;

        try {
            // FileWriter is opened without the append flag, so an existing file is replaced.
            // Returns 0 on success and 1 on IOException.
            FileWriter fw = new FileWriter(f);
            fw.write(data);
            fw.close();
        } catch (IOException e) {
            Log.i("F175", e.getMessage());
            ret = 1;
        }

        return ret;
    }

    // Write out a file of bytes
    public static int writeFileBytes(String fileName, byte[] data) {
        // Return codes are 0 when written, 1 when the file could not be opened and 2 when the
        // write failed. The stream is closed in finally either way, and a close error is ignored.
        int ret = 0;
        File theFile = new File(fileName);
        FileOutputStream fileOS = null;
        try {
            fileOS = new FileOutputStream(theFile);
            fileOS.write(data);
        } catch (FileNotFoundException e) {
            ret = 1;
        } catch (IOException e) {
            ret = 2;
        } finally {
            if (fileOS != null) {
                try {
                    fileOS.close();
                } catch (IOException ex) {
                }
            }
        }
        return ret;
    }

    /**
     * Simple search for the pattern string in data, starting at index ix. It returns the start
     * index of the first full match, or -1. Example: data "abcabd", pattern "abd", ix 0: the
     * attempt at 0 stops at the third byte, and the attempt at 3 matches, so 3 is returned.
     */
    public static int byteIndexOf(byte[] data, byte[] string, int ix) {

        for (int i = ix; i < data.length; i++) {
            int j = i;
            int k = 0;
            // A partial match that reaches the end of data leaves the inner loop without
            // returning, and the next start index is tried.
            do {
                if (data[j] != string[k])
                    break;
                k++;
                j++;
                if (k >= string.length)
                    return i;
            } while (j < data.length);
        }

        return -1;
    }

    /**
     * Extracts every entry of the zip at filePath under unzipPath and returns true only if all
     * entries were written. Entry names are appended directly to unzipPath, so it must end with a
     * separator. Otherwise the containment check below rejects the first entry and false is
     * returned.
     */
    public static boolean unzipFile(String filePath, String unzipPath) {

        try {
            FileInputStream fis = new FileInputStream(filePath);
            ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(
                    fis));
            ZipEntry zEntry = null;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                FileOutputStream fos = null;
                try {
                    byte[] tmp = new byte[4 * 1024];
                    String opFilePath = unzipPath + zEntry.getName();
                    // an entry may not lead outside the folder it is unzipped into
                    File opFile = new File(opFilePath);
                    // Both paths are canonicalised, so names containing ".." or symlinks are
                    // judged by where they actually resolve. An entry outside unzipPath aborts the
                    // whole extraction.
                    if (!opFile.getCanonicalPath().startsWith(new File(unzipPath).getCanonicalPath() + File.separator))
                        throw new IOException("zip entry outside " + unzipPath + ": " + zEntry.getName());
                    if (zEntry.isDirectory()) {
                        opFile.mkdirs();
                        continue;
                    }
                    // Parent folders are created first because a zip need not list a directory
                    // entry before the files inside it.
                    opFile.getParentFile().mkdirs();
                    fos = new FileOutputStream(opFilePath);
                    int size = 0;
                    while ((size = zipIs.read(tmp)) != -1) {
                        fos.write(tmp, 0, size);
                    }
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    if (fos != null)
                        fos.close();
                    if (fis != null)
                        fis.close();
                    if (zipIs != null)
                        zipIs.close();
                    // Files extracted before the failing entry are left on disk.
                    return false;
                }
            }
            zipIs.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // The checksum over a buffer
    public static int checksum(byte[] data) {
        // Before each byte, the running sum is rotated right by one bit, so the low bit moves to
        // bit 15. The byte is then added as unsigned and the sum masked to 16 bits. Example {1,
        // 2}: 0 rotates to 0, plus 1 gives 1; then 1 rotates to 0x8000, plus 2 gives 0x8002.
        int csum = 0;
        for (int x = 0; x < data.length; x++) {
            if ((csum & 0x01) != 0)
                csum = 0x8000 + (csum >> 1);
            else
                csum = csum >> 1;
            csum = (csum + (data[x] & 0xFF)) & 0xFFFF;
        }
        return csum;
    }

    public static String byteArrayToHex(byte[] a) {
        // Each byte becomes two lowercase hex digits after masking to unsigned, so {0x0A, (byte)
        // 0xFF} gives "0aff". An empty array gives an empty string.
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
