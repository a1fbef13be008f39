/*
 * Generates a random AES key, stores it under a PIN in a keystore file in the app's private
 * storage, and reads it back as raw key bytes. initializeEncryptionSeed must run before
 * getEncryptionKey can find the file. The reader needs the same PIN, because the PIN guards both
 * the file and the key entry. Checked exceptions end each method quietly: storing leaves no file,
 * and reading returns null.
 */
package com.siemens.db;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptionSeed {
	private static String FILENAME = "keystore.p12";
	private static String ALGORITHM = "AES";

	/**
	 * Each run makes a new random key and replaces the file, so bytes read before a re-run will
	 * not match later reads.
	 */
	private static void storeEncryptionFile(final String pin, Context ctx) {
		KeyGenerator kgen;
/**
 * Encryption key
 */
		try {
			kgen = KeyGenerator.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e1) {
			return;
		}

		SecureRandom sr = new SecureRandom();

		try {
			// Falls back from 256 to 192 to 128 bits when the provider rejects a size; a 256-bit
			// key later reads back as 32 bytes.
			kgen.init(256,sr);
		} catch(Exception e){
			try {
				kgen.init(192,sr);
			} catch(Exception e2) {
				kgen.init(128,sr);
			}
		}

		SecretKey key = kgen.generateKey();

/**
 * Storing the key in the p12 file
 */
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			return;
		}
		try {
			// Loading from null creates an empty keystore, because setKeyEntry throws on a
			// keystore that was never loaded.
			keyStore.load(null, null);
		} catch (NoSuchAlgorithmException | CertificateException
				| IOException e) {
			return;
		}
		try {
			// The alias "Key" must match the one getKey uses in getEncryptionKey.
			keyStore.setKeyEntry("Key", key, pin.toCharArray(), null);
		} catch (KeyStoreException e) {
			return;
		}
		OutputStream oStream;
		try {
			// Mode 0 is Context.MODE_PRIVATE, which overwrites any existing file.
			oStream = ctx.openFileOutput(FILENAME, 0);
		} catch (FileNotFoundException e1) {
			return;
		}
		try {
			keyStore.store(oStream, pin.toCharArray());
		} catch (KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			return;
		}
		try {
			oStream.close();
		} catch (IOException e) {
			//do nothing
		}
	}

	public static byte[] getEncryptionKey(final String pin, Context ctx) {

		byte[] encodedKey = null;
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			return encodedKey;
		}

		InputStream iStream;
		try {
			iStream = ctx.openFileInput(FILENAME);
		} catch (FileNotFoundException e1) {
			return encodedKey;
		}
		try {
			keyStore.load(iStream, pin.toCharArray());
		} catch (NoSuchAlgorithmException | CertificateException
				| IOException e) {
			return encodedKey;
		}

		try {
			iStream.close();
		} catch (IOException e) {
			return encodedKey;
		}

		Key key;
		try {
			// A wrong PIN fails here or at load, and either way the caller gets null.
			key = keyStore.getKey("Key", pin.toCharArray());
			if (key == null)
				return encodedKey;
		} catch (UnrecoverableKeyException | KeyStoreException
				| NoSuchAlgorithmException e) {

			return encodedKey;
		}

		encodedKey = key.getEncoded();
		return encodedKey;
	}
	
	public static void initializeEncryptionSeed(String pin, Context ctx){
		storeEncryptionFile(pin, ctx);
	}

}
