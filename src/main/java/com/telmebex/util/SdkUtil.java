/*
 * Collects stateless static helpers: hex formatting, a blocking JSON POST, YUV frame padding, MD5
 * digests as lower-case hex, device ID lookup, writing bytes to a file, and two methods that do
 * nothing.
 */
package com.telmebex.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SdkUtil {
    public static String toHexString(byte[] buffer, int offset, int count) {
        return toHexString(buffer, offset, count, 16);
    }

    /**
     * Writes each byte as two upper-case hex digits, with a space after every fourth byte and a
     * newline after every length-th; bytes 0A 0B 0C 0D 0E give "0A0B0C0D 0E".
     */
    public static String toHexString(byte[] buffer, int offset, int count, int length) {
        String str = "";
        for (int i = offset, j = 0; i < offset + count; i++, j++) {
            str += String.format("%02X", buffer[i]);
            if (j % 4 == 3) {
                str += " ";
            }
            if (j % length == length - 1) {
                str += "\n";
            }
        }
        return str;
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread. A null json sends no body
     * and the connection stays a GET. Both request and response use the platform default charset.
     */
    public static String postJson(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = json.getBytes();
                connection.setFixedLengthStreamingMode(bytes.length);

                OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                outputStream.write(bytes);
                outputStream.close();
            }

            // getInputStream throws IOException for status 400 or above, so an error response
            // reaches the caller as an exception, not as a string.
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // The bytes are decoded once, at the end, so a character split between reads stays
            // whole.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            return data.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Inserts stride zero bytes after each width-byte row; with width 4, height 2 and stride 2, 12
     * bytes become 18, with gaps at 4-5, 10-11 and 16-17. data must not exceed width*height*3/2
     * bytes.
     */
    public static byte[] padFrameStride(byte[] data, int width, int height, int stride) {
        int newLen = (width + stride) * height * 3 / 2;
        byte padded[] = new byte[newLen];
        int dstOff = 0;
        for (int i = 0; i < data.length; i++) {
            padded[dstOff + i] = data[i];
            if (i % width == width - 1) {
                dstOff += stride;
            }
        }
        return padded;
    }

    /**
     * Treats the first two thirds as the Y plane and moves the UV plane to the next multiple of
     * 2048; for 1500 bytes, 1048 zeros follow Y and the 500 UV bytes start at 2048, giving 2548.
     */
    public static byte[] padToBlock(byte[] data) {
        int uv_offset = data.length / 3 * 2;
        if (uv_offset % 2048 == 0) {
            return data;
        }
        int pad_len = 2048 - uv_offset % 2048;
        byte[] padded = new byte[data.length + pad_len];

        System.arraycopy(data, 0, padded, 0, uv_offset); // Y分量
        for (int i = 0; i < pad_len; i++) {
            padded[uv_offset + i] = 0;
        }
        System.arraycopy(data, uv_offset, padded, uv_offset + pad_len, uv_offset / 2); // UV分量

        return padded;
    }

    /**
     * Returns 32 lower-case hex digits of the digest of the input, which is encoded with the
     * platform default charset before hashing.
     */
    public static String md5Hex(String input) throws NoSuchAlgorithmException {
        final char[] hexes = {
                '0','1','2','3','4','5','6','7',
                '8','9','a','b','c','d','e','f',
        };

        byte[] bytes = input.getBytes();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);
        byte[] digest = md.digest();

        int nBytes = digest.length;
        char[] hex = new char[2 * nBytes];
        int idx = 0;
        for (int i = 0; i < nBytes; i++) {
            // The & 0xf undoes sign extension: byte 0xAB is -85, shifting gives -6, and masking
            // leaves 0xA.
            int one = (digest[i] >> 4) & 0xf;
            hex[idx++] = hexes[one];
            int two = digest[i] & 0xf;
            hex[idx++] = hexes[two];
        }

        return new String(hex);
    }

    /**
     * Returns an empty string instead of throwing when MD5 is unavailable or bs is null, since
     * bs.length is evaluated inside the catch-all try.
     */
    public static String md5Hex(byte[] bs) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(bs, 0, bs.length);
        } catch (Exception e) {
            return "";
        }
        bs = digest.digest();
        StringBuffer hexstring = new StringBuffer();
        for (byte b : bs) {
            hexstring.append(String.format("%02x",b & 0xff));
        }
        return hexstring.toString();
    }

    /**
     * Returns null for a path that is not a regular file and an empty string if reading fails,
     * closing the stream before returning.
     */
    public static String md5Hex(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in .read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in .close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            return "";
        }
        byte[] bs = digest.digest();
        StringBuffer hexstring = new StringBuffer();

        for (byte b :bs) {
            hexstring.append(String.format("%02x", b & 0xff));
        }
        return hexstring.toString();
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }

        // Concatenating with "" turns a null ID into the text "null" rather than returning null.
        return "" + tm.getDeviceId();
    }

    /**
     * Creates or overwrites the file; failures are printed and swallowed, and closing the buffered
     * stream in finally flushes its contents.
     */
    public static void writeBytesToFile(byte[] bytes, String path) {
        BufferedOutputStream bos = null;
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static void noOp(String str) {
    }

    public static void noOpWithTag(String tag, String str) {
    }
}
