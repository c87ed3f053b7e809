/*
 * Unit tests for SdkUtil's hex dump, MD5 helpers, JSON POST body decoding, frame padding and file
 * writing, mostly checked against worked byte values. The POST test starts the stub SdkApiServer
 * and stops it in a finally block, so a failed assertion does not leave it running.
 */
package com.telmebex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.SdkApiServer;

public class SdkUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hexDumpGroupsFourBytesAndBreaksLines() {
        byte[] bytes = {0x01, (byte) 0xAB, 0x02, 0x03, 0x04};
        // With no line width the bytes print as uppercase hex pairs, with a space after every four
        // bytes: "01AB0203" then "04".
        assertEquals("01AB0203 04", SdkUtil.toHexString(bytes, 0, 5));
        // A width of 2 ends a line after every two bytes. The space that closes a four-byte group
        // still comes before that break, which gives "0203 \n".
        assertEquals("01AB\n0203 \n", SdkUtil.toHexString(bytes, 0, 4, 2));
    }

    @Test
    public void md5OfTextBytesAndFileAgree() throws Exception {
        String expected = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(expected, SdkUtil.md5Hex("abc"));
        assertEquals(expected, SdkUtil.md5Hex("abc".getBytes(StandardCharsets.UTF_8)));
        File file = tmp.newFile("abc.txt");
        SdkUtil.writeBytesToFile("abc".getBytes(StandardCharsets.UTF_8), file.getPath());
        assertEquals(expected, SdkUtil.md5Hex(file));
        // The two failure cases differ: a directory gives null, while a null byte array gives an
        // empty string.
        assertNull(SdkUtil.md5Hex(tmp.getRoot()));
        assertEquals("", SdkUtil.md5Hex((byte[]) null));
    }

    @Test
    public void postJsonDecodesTheWholeBodyAtOnce() throws Exception {
        byte[] body = ("a" + "\u00e9".repeat(1000)).getBytes(StandardCharsets.UTF_8);
        SdkApiServer server = new SdkApiServer("k", "s");
        server.start();
        try {
            // The play URL is the API host with its "/sdk/v1/" segment replaced by "/play/",
            // followed by the id that addVideo returned.
            String url = server.apiHost().replace("/sdk/v1/", "/play/") + server.addVideo(body);
            assertEquals(new String(body), SdkUtil.postJson(url, null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void padToBlockAlignsTheLumaPlaneOnly() {
        // The 3000 bytes are 2000 luma bytes (value 1) followed by 1000 chroma bytes (value 2),
        // half the luma size as in a 4:2:0 frame.
        byte[] frame = new byte[3000];
        Arrays.fill(frame, 0, 2000, (byte) 1);
        Arrays.fill(frame, 2000, 3000, (byte) 2);
        byte[] padded = SdkUtil.padToBlock(frame);
        // The result is 48 bytes longer. Luma stays at 0..1999, zeros fill up to index 2047, and
        // the chroma bytes move unchanged to 2048..3047.
        assertEquals(3048, padded.length);
        assertEquals(1, padded[1999]);
        assertEquals(0, padded[2047]);
        assertEquals(2, padded[2048]);
        assertEquals(2, padded[3047]);

        byte[] aligned = new byte[640 * 480 * 3 / 2];
        // A 640x480 frame (460800 bytes) comes back as the very same array, so a frame that needs
        // no padding is not copied.
        assertSame(aligned, SdkUtil.padToBlock(aligned));
    }

    @Test
    public void padFrameStrideFollowsEachRowWithPadding() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // The 12 bytes form three rows of 4 bytes. Each row is followed by 2 zero bytes, so the
        // result is 3 × 6 = 18 bytes.
        byte[] padded = SdkUtil.padFrameStride(data, 4, 2, 2);
        assertEquals(18, padded.length);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0, 9, 10, 11, 12, 0, 0},
                padded);
    }

    @Test
    public void writeBytesToFileOverwrites() throws Exception {
        File file = tmp.newFile("out.bin");
        SdkUtil.writeBytesToFile(new byte[]{1, 2, 3}, file.getPath());
        // The second write leaves only the single byte 9, so writeBytesToFile truncates an
        // existing file rather than appending to it.
        SdkUtil.writeBytesToFile(new byte[]{9}, file.getPath());
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(file.toPath()));
    }
}
