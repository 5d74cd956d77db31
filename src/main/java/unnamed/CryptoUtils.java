/*
 * Turns a string and a password into one token and back. encrypt draws a fresh 16-byte IV on every
 * call, so equal inputs give different tokens. decrypt splits that IV off the front and decrypts
 * the rest with the same password-derived key.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC keyed by the SHA-256 of the password; the random IV leads the cipher text, and the whole
 * is URL-safe Base64 so that it can travel in a query string.
 */
public class CryptoUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String text, String password) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(text.getBytes(UTF8));
            // For example, 5 bytes of text pad to one 16-byte block, so out is 32 bytes and
            // encodes to 43 characters without padding.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            // Unlike decrypt, a failure here surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** A wrong password or damaged data gives "". */
    public static String decrypt(String data, String password) {
        try {
            byte[] in = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The first 16 decoded bytes are the IV. A token that decodes to fewer bytes makes
            // this throw, and decrypt returns "".
            IvParameterSpec iv = new IvParameterSpec(in, 0, 16);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, iv.getIV()).doFinal(in, 16, in.length - 16);
            return new String(plain, UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
