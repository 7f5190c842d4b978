/*
 * Computes SHA-1 digests of UTF-8 text as uppercase hex strings, returning an empty string if the
 * digest or the encoding is unavailable.
 */
package app.helpers;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtils {
    private static void appendHexByte(StringBuffer buffer, byte b) {
        // The high nibble is written first, and masking keeps negative bytes inside index 0 to 15;
        // for example, byte -1 (0xFF) becomes "FF".
        buffer.append("0123456789ABCDEF".charAt((b >> 4) & 0x0F));
        buffer.append("0123456789ABCDEF".charAt(b & 0x0F));
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) return "";

        int size = bytes.length;
        StringBuffer buffer = new StringBuffer(size * 2);

        for (byte b : bytes)
            appendHexByte(buffer, b);

        return buffer.toString();
    }

    public static String sha1(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = input.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
