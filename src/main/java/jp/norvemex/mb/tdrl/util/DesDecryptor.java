/*
 * Decodes a Base64 payload and decrypts it with Triple DES in CBC mode with PKCS5 padding,
 * returning the plaintext as a string, or null when any step throws.
 */
package jp.norvemex.mb.tdrl.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesDecryptor{

    public static String decrypt(byte[] key, byte[] iv, byte[] encJsonData) {
        try {
            final byte[] decodedJsonData = Base64.decode(encJsonData, Base64.DEFAULT);

            // DESedeKeySpec needs at least 24 key bytes and uses the first 24, and the IV must be
            // 8 bytes, the DES block size.
            final DESedeKeySpec keySpec = new DESedeKeySpec(key);
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            final SecretKey  secretKeyEnc = keyFactory.generateSecret(keySpec);

            final String algorithm = "DESede/CBC/PKCS5Padding";
            final Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyEnc, new IvParameterSpec(iv));
            final byte[] decryptedData = cipher.doFinal(decodedJsonData);
            return new String(decryptedData);
        } catch (Exception e) {
            return null;
        }
    }

}
