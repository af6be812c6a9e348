/*
 * Provides AES helpers. generateKey turns a seed string into a 128-bit key by seeding a "SHA1PRNG"
 * SecureRandom from the "Crypto" provider with the seed's UTF-8 bytes. encodeFile and decodeFile
 * pass the whole array through a single Cipher doFinal call.
 */
package com.torrotix.network;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    public static byte[] generateKey(String seed) throws Exception {
        byte[] seedArray = seed.getBytes("UTF-8");
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(seedArray);
        // 128 bits yields a 16-byte key, and decodeFile recovers data only when generateKey
        // returns the same bytes it returned at encryption.
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }

    public static byte[] encodeFile(byte[] key, byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");        
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    public static byte[] decodeFile(byte[] key, byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");        
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }
}
