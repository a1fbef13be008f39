/*
 * Wraps javax.crypto AES for stored values. The string methods encode UTF-8 text, run the
 * byte-array methods and Base64 the result without line breaks; decrypt undoes the same steps in
 * reverse order. Each call builds a new Cipher through cipher(), so calls share no state, and
 * decrypt needs the same key and IV that encrypt was given. decryptOldData reads the older format,
 * which has no IV.
 */
package com.siemens.db;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of the profiles' values with the key from EncryptionSeed and each row's own
 * 16-byte IV. Strings are stored as Base64 text, byte arrays as they are.
 */
public class EncodeDecodeAES {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String OLD_TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * A new random IV on every call; the caller keeps it beside the ciphertext, since decrypt
	 * needs it again.
	 */
	public static byte[] generateIV() {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	public static String encrypt(byte[] key, String clearText, byte[] iv) throws Exception {
		byte[] result = encrypt(key, clearText.getBytes(StandardCharsets.UTF_8), iv);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(byte[] key, String encrypted, byte[] iv) throws Exception {
		byte[] result = decrypt(key, Base64.decode(encrypted, Base64.NO_WRAP), iv);
		return new String(result, StandardCharsets.UTF_8);
	}

	public static byte[] encrypt(byte[] key, byte[] clear, byte[] iv) throws Exception {
		// With PKCS5 padding the output is the input rounded up to the next multiple of 16 bytes:
		// 5 bytes give 16, and 16 bytes give 32.
		return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clear);
	}

	public static byte[] decrypt(byte[] key, byte[] encrypted, byte[] iv) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encrypted);
	}

	/**
	 * Passwords stored before the key store existed: AES under the first 128 bits of the SHA-256
	 * hash of the seed, as Base64 text.
	 */
	public static String decryptOldData(String seed, String encrypted) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(OLD_TRANSFORMATION);
		// Arrays.copyOf keeps the first 16 of the 32 hash bytes, which gives an AES-128 key.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
