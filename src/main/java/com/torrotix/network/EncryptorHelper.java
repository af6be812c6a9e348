/*
 * Encrypts a string or a Bitmap with Encryptor and turns the ciphertext back into bytes, a Bitmap
 * or a drawable. Each call derives the key anew with Encryptor.generateKey from the given key
 * string, so decryption must be given the same string that was used to encrypt. Inputs are first
 * copied byte by byte into a ByteArrayBuffer, which starts at capacity 50 and grows as needed.
 */
package com.torrotix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.Charsets;
import org.apache.http.util.ByteArrayBuffer;

public class EncryptorHelper {

	@SuppressLint("NewApi")
	public static byte[] encrypt(Context context, String str, String key) throws Exception{
		// The string is encoded as UTF-8, so decoding the decrypted bytes as UTF-8 restores it.
		InputStream fin = new ByteArrayInputStream(str.getBytes(Charsets.UTF_8));
		BufferedInputStream bin = new BufferedInputStream(fin);
		ByteArrayBuffer baf = new ByteArrayBuffer(50);

		int read;
		try {
	        while ((read = bin.read()) != -1) {
	            baf.append((byte) read);
	        }
        } catch (IOException e1) {
	        e1.printStackTrace();
        }

		byte[] imgData = baf.toByteArray();
		return Encryptor.encodeFile(Encryptor.generateKey(key), imgData);
	}
	
	public static byte[] encrypt(Context context, Bitmap bm, String key) throws Exception{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// Compressing at JPEG quality 100 makes the plaintext JPEG data, so bitmapDecrypt gets
		// back a re-encoded image rather than the original pixels.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bs);
		InputStream fin = new ByteArrayInputStream(bs.toByteArray());
		BufferedInputStream bin = new BufferedInputStream(fin);
		ByteArrayBuffer baf = new ByteArrayBuffer(50);

		int read;
		try {
	        while ((read = bin.read()) != -1) {
	            baf.append((byte) read);
	        }
        } catch (IOException e1) {
	        e1.printStackTrace();
        }

		byte[] imgData = baf.toByteArray();
		return Encryptor.encodeFile(Encryptor.generateKey(key), imgData);
	}

    public static byte[] decrypt(Context context, byte[] byteImage, String key) throws Exception{
		InputStream in = new ByteArrayInputStream(byteImage);

		ByteArrayBuffer baf = new ByteArrayBuffer(50);

		int read = 0;
		while ((read = in.read()) != -1) {
			baf.append((byte) read);
		}

		byte[] imgData = baf.toByteArray();
		// decrypt returns the raw plaintext, and bitmapDecrypt and drawableDecrypt build on it.
		return Encryptor.decodeFile(Encryptor.generateKey(key), imgData);
	}


	public static Bitmap bitmapDecrypt(Context context, byte[] byteImage, String key) throws Exception{
		return getBitmap(decrypt(context, byteImage, key));
	}

	public static BitmapDrawable drawableDecrypt(Context context, byte[] byteImage, String key, Resources res) throws Exception{
		return new BitmapDrawable(res, bitmapDecrypt(context, byteImage, key));
	}

	public static Bitmap getBitmap(byte[] byteArr) {
		// BitmapFactory returns null when the bytes are not a decodable image, for example after
		// decrypting a string instead of a picture.
		return BitmapFactory.decodeByteArray( byteArr, 0, byteArr.length );
	}
}
