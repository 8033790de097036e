// Stand-in for the ad SDK's string cipher: encrypts and decrypts nothing (always answers null).
package net.youmi.android.core.crypto;

public class SecretCodec {
    public static String encrypt(String text, String key) {
        return null;
    }

    public static String decrypt(String text, String key) {
        return null;
    }
}
