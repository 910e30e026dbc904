/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package jp.evnevio.android.sdk.igeneration.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5ハッシュ クラス **/
public class MD5 {

    /**
     * 文字列をMD5でハッシュ化
     * @param str 文字列
     * @return String 小文字16進数32桁
     * @throws NoSuchAlgorithmException
     */
    public static String crypt(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x pads each byte to two digits and formats a negative byte as unsigned, so -1
            // becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
