/*
 * Encrypts text with AES under a fixed built-in 16-byte key and encodes the cipher bytes as
 * uppercase hex. Decryption reverses this: hex to bytes, decrypt, then build a String. Both
 * directions ask for plain "AES", so the provider's default mode and padding apply on each side.
 */
package com.evlemex.festyvent.tools;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    /**
     * 16 bytes is a length AES accepts. A key of any length other than 16, 24 or 32 bytes makes
     * Cipher.init throw InvalidKeyException.
     */
    private static final byte[] keyValue = new byte[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_'};

    public static String encrypt(String value) throws Exception {
        byte[] rawKey = getRawKey();
        // getBytes() uses the platform default charset, and decrypt rebuilds text with new
        // String(), which uses the same default, so a round trip only matches when both sides
        // share that charset.
        byte[] result = encrypt(rawKey, value.getBytes());

        return toHex(result);
    }

    public static String decrypt(String encrypted) throws Exception {
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(enc);
        return new String(result);
    }

    private static byte[] getRawKey() throws Exception {
        SecretKey key = new SecretKeySpec(keyValue, "AES");
        // Returns the same bytes as keyValue, so the public encrypt path and the private decrypt
        // path end up with an identical key.
        return key.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyValue, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    public static byte[] toByte(String hexString) {
        // Reads two hex digits per byte, and an odd trailing character is dropped: "0A1" gives one
        // byte, 0x0A. "FF" parses to 255, and byteValue() wraps it to -1. A non-hex pair throws
        // NumberFormatException.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        // Null gives an empty string, and toByte turns that back into an empty array.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Writes the high nibble, then the low one. The mask strips sign extension: byte -1
        // shifted right by 4 is still -1, and & 0x0f makes it 15, so the output is "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
