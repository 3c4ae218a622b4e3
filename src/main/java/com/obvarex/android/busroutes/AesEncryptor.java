/*
 * Derives a 256-bit AES key from a password with PBKDF2 and returns the encrypted message as an
 * uppercase hex string. Because the salt and iteration count are fixed, the same password and
 * message always give the same output, so results can be compared as strings.
 */
package com.obvarex.android.busroutes;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final public class AesEncryptor {

    public static String encrypt(final String password, final String message) throws 
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, 
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            
                char[] pwd = password.toCharArray();
                byte[] salt = "OliverK".getBytes();
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                // PBKDF2 with HMAC-SHA1 and a 256-bit key length yields 32 key bytes, which
                // getEncoded returns raw for use as the AES key below.
                SecretKey tmp = factory.generateSecret(new PBEKeySpec(pwd, salt, 1027, 256));
                byte[] aesKey = tmp.getEncoded();
                
                // getBytes uses the platform default charset, so both sides must agree on the
                // encoding.
                byte[] clearText = message.getBytes();
                final SecretKeySpec keyspec = new SecretKeySpec(aesKey, "AES");
                Cipher aes = Cipher.getInstance("AES");
                aes.init(Cipher.ENCRYPT_MODE, keyspec);
                byte[] ciper = aes.doFinal(clearText);
                return toHex(ciper);
            }

    private static String toHex(final byte[] buf) {
        // A null buffer gives an empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // The shift keeps the sign, but masking with 0x0f drops it: for byte -1, (b >> 4) & 0x0f
        // is 15 and b & 0x0f is 15, so "FF" is appended.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
    

}
