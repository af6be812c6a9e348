package com.torrotix.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with zero padding, keyed by a 16-character key that also serves as the IV.
 * Cipher text travels as lower-case hex.
 */
public class MCrypt {
	/** Marks the private key appended to a Base64 text before it is encrypted. */
	public static final String PRIVATE_KEY_PART = "#PK#";
	/** Letters that stand for the hex digits 0..9 in an encoded message (none of a-f, s, t, v). */
	public static final String[] REPLACE_KEY_ALPHA = { "g", "h", "i", "j", "k", "l", "m", "n", "o", "p" };

	private final SecretKeySpec keyspec;
	private final IvParameterSpec ivspec;

	public MCrypt(String key) {
		byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		keyspec = new SecretKeySpec(k, "AES");
		ivspec = new IvParameterSpec(k);
	}

	public byte[] encrypt(String text) throws Exception {
		if (text == null || text.length() == 0) {
			throw new Exception("Empty string");
		}
		return encrypt(text.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
	}

	public byte[] decrypt(String hex) throws Exception {
		if (hex == null || hex.length() == 0) {
			throw new Exception("Empty string");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		byte[] plain = cipher.doFinal(hexToBytes(hex));
		int end = plain.length;
		while (end > 0 && plain[end - 1] == 0) {
			end--;
		}
		return Arrays.copyOf(plain, end);
	}

	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		if (hex == null || hex.length() < 2) {
			return null;
		}
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return buffer;
	}

	/** A 16-character key made from a key number: the same number gives the same key on every device. */
	public static String getNewKey(long keyNumber) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return bytesToHex(md.digest(String.valueOf(keyNumber).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
		} catch (Exception e) {
			return String.format("%016d", keyNumber);
		}
	}
}
