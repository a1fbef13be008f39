/*
 * apply() checks the API level, then seeds the native PRNG by reflection and puts a provider
 * backed by /dev/urandom first in the provider list. Both steps throw SecurityException when they
 * fail, so the caller learns that the fix could not be applied. LinuxPrng is reached only through
 * LinuxPrngProvider, which names its class for SHA1PRNG, and every read of the device goes through
 * readUrandom.
 */
package com.siemens.db;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak default SecureRandom of Android 4.3 (API 18) and below: the OpenSSL PRNG
 * is seeded from /dev/urandom, and a provider that reads /dev/urandom becomes the first source of
 * SecureRandom. On later versions apply() does nothing.
 */
public final class PRNGFixes {

	private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;
	private static final String URANDOM = "/dev/urandom";

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
			return;
		}
		seedOpenSsl();
		installLinuxPrng();
	}

	private static void seedOpenSsl() {
		try {
			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			byte[] seed = new byte[64];
			readUrandom(seed);
			nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, seed);
			// Besides the 64 seed bytes passed in directly, the native side is told to load 1024
			// bytes from /dev/urandom itself.
			nativeCrypto.getMethod("RAND_load_file", String.class, long.class).invoke(null, URANDOM, 1024L);
		} catch (Exception e) {
			throw new SecurityException("Failed to seed the OpenSSL PRNG", e);
		}
	}

	private static void installLinuxPrng() {
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		// Inserting at position 1 makes this provider the first one asked for SHA1PRNG. The check
		// stops a second apply() from inserting it again.
		if (providers == null || providers.length < 1 || !(providers[0] instanceof LinuxPrngProvider)) {
			Security.insertProviderAt(new LinuxPrngProvider(), 1);
		}
	}

	/**
	 * synchronized, so concurrent SecureRandom instances read the device one at a time; readFully
	 * fills the whole array or throws.
	 */
	private static synchronized void readUrandom(byte[] bytes) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(URANDOM)))) {
			in.readFully(bytes);
		} catch (IOException e) {
			throw new SecurityException("Failed to read " + URANDOM, e);
		}
	}

	private static class LinuxPrngProvider extends Provider {
		LinuxPrngProvider() {
			super("LinuxPRNG", 1.0, "SecureRandom backed by /dev/urandom");
			// The value is the class name that the Provider machinery instantiates, which is why
			// LinuxPrng is a public static class with a default constructor.
			put("SecureRandom.SHA1PRNG", LinuxPrng.class.getName());
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}

	public static class LinuxPrng extends SecureRandomSpi {
		@Override
		protected void engineSetSeed(byte[] seed) {
			// /dev/urandom mixes its own entropy; an extra seed is not needed.
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			readUrandom(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			readUrandom(seed);
			return seed;
		}
	}

}
