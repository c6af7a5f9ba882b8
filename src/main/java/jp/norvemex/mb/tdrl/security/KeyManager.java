package jp.norvemex.mb.tdrl.security;

/**
 * The DESede key and IV shared with the sender of the remote lock SMS (DESede/CBC/PKCS5, Base64).
 * The same pair also encrypts the password kept in SecureLockPrefs.
 */
public class KeyManager {

    private static final byte[] KEY = {
            (byte) 0x55, (byte) 0xa7, (byte) 0xb9, (byte) 0x40, (byte) 0x4f, (byte) 0x5f, (byte) 0xfc, (byte) 0x67,
            (byte) 0x98, (byte) 0x0b, (byte) 0x22, (byte) 0x8f, (byte) 0x7b, (byte) 0xda, (byte) 0xfa, (byte) 0x84,
            (byte) 0x72, (byte) 0x90, (byte) 0x86, (byte) 0xce, (byte) 0xad, (byte) 0x81, (byte) 0x70, (byte) 0xf2
    };

    private static final byte[] IV = {
            (byte) 0xfc, (byte) 0xc7, (byte) 0x19, (byte) 0x8e, (byte) 0xb6, (byte) 0x1c, (byte) 0x82, (byte) 0xc2
    };

    /** 24-byte DESede key */
    public static byte[] readKey() {
        return KEY.clone();
    }

    /** 8-byte CBC IV */
    public static byte[] readIv() {
        return IV.clone();
    }
}
