package com.iqiyi.openqiju.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Md5UtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The downloaded APK's digest is compared with the server's 32-digit one, leading zero included. */
    @Test
    public void fileMd5KeepsLeadingZeros() throws Exception {
        File apk = dir.newFile("update.apk");
        Files.write(apk.toPath(), "27".getBytes(StandardCharsets.US_ASCII));
        // The expected digest begins with 0; dropping leading zeros would give 31 digits and never
        // equal the server's 32.
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", Md5Utils.fileMd5(apk));
    }
}
