package com.torrotix.network;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    public static byte[] generateKey(String seed) throws Exception {
        byte[] rawKey;
        byte[] seedArray = seed.getBytes("UTF-8");
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(seedArray);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        rawKey = skey.getEncoded();
        return rawKey;
    }

    public static byte[] encodeFile(byte[] key, byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");        
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] enc = cipher.doFinal(data);
        return enc;
    }

    public static byte[] decodeFile(byte[] key, byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");        
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] dec = cipher.doFinal(data);
        return dec;
    }
}
