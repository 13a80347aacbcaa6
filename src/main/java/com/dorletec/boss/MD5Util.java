/*
 * Hashes text or bytes with MD5 and returns the digest as 32 lowercase hex characters, or an empty
 * string for null or empty text.
 */
package com.dorletec.boss;

import java.security.MessageDigest;

public class MD5Util {

    public static String Md5(String plainText) {
        if (plainText == null || plainText.length() == 0) {
            return "";
        } else {
            return getMD5OfBytes(plainText.getBytes());
        }
    }

    public static String getMD5OfBytes(byte[] bytesOfMessage) {
        MessageDigest md = null;
        String outstr = "";
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(bytesOfMessage);
            for (int i = 0; i < thedigest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // byte 0x0a gives "10a" then "0a", keeping the leading zero.
                outstr += Integer.toString((thedigest[i] & 0xff) + 0x100, 16)
                        .substring(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outstr;
    }
}
