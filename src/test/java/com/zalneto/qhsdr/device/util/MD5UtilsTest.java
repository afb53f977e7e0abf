/*
 * Writes three UTF-8 bytes to a file in a per-test temporary folder and compares MD5Utils.md5 with
 * a fixed lowercase hex digest. The second call names a path in that folder that was never
 * created.
 */
package com.zalneto.qhsdr.device.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The firmware check hashes a file; a file that can't be read gives "". */
public class MD5UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hashesFileOrGivesEmptyWhenMissing() throws Exception {
        File file = tmp.newFile("fw.bin");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.INSTANCE.md5(file));
        assertEquals("", MD5Utils.INSTANCE.md5(new File(tmp.getRoot(), "missing.bin")));
    }
}
