/*
 * Robolectric tests of the upgrade of an older database. A version 1 or version 2 CONNECTION table
 * is written with passwords encrypted in the old scheme, keyed from the Wi-Fi seed. A first start
 * must then list those profiles after the demo, readable under the new key. The last test checks
 * that a bean read with a different static key returns empty values.
 */
package com.siemens.smartclient;

import static com.siemens.smartclient.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

	/** A password as the app stored it before the key store: AES under a key from the seed. */
	private static String oldEncrypt(String seed, String clear) throws Exception {
		// The first 16 bytes of the seed's SHA-256 become an AES-128 key. The encryption uses ECB
		// with PKCS5 padding, and the result is Base64 with no line wraps.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return Base64.encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/** A database of an older version with one profile per nickname; version 2 added the last two columns. */
	private static void oldDatabase(int version, String... nicknames) throws Exception {
		// Writes the file under the name the app opens, before the app starts.
		File path = app().getDatabasePath("smartclient.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// Only version 2 has the ENFORCE_ENCRYPTION and CERTIFICATE columns.
		old.execSQL("CREATE TABLE CONNECTION (_ID INTEGER PRIMARY KEY AUTOINCREMENT,NICKNAME TEXT,ADDRESS TEXT,PORT INTEGER,"
				+ "PASSWORD TEXT,COLORMODEL TEXT,ORIENTATION INTEGER,PICTUREPATH TEXT,DEVICELAYOUT INTEGER,VIEWONLY INTEGER"
				+ (version == 2 ? ",ENFORCE_ENCRYPTION INTEGER DEFAULT 0,CERTIFICATE BLOB)" : ")"));
		for (String nickname : nicknames) {
			ContentValues row = new ContentValues();
			row.put("NICKNAME", nickname);
			row.put("ADDRESS", "127.0.0.1");
			row.put("PORT", 5907);
			// The seed comes from the same Utils.getMacSeed that the app uses, so migration can
			// derive the same old key.
			row.put("PASSWORD", oldEncrypt(Utils.getMacSeed(), "secret"));
			row.put("COLORMODEL", "C24bit");
			row.put("ORIENTATION", 2);
			row.put("PICTUREPATH", "");
			row.put("DEVICELAYOUT", 1);
			row.put("VIEWONLY", 0);
			old.insert("CONNECTION", null, row);
		}
		// The stored version tells the app's database code which upgrade steps to run.
		old.setVersion(version);
		old.close();
	}

	@Test
	public void versionTwoDatabaseIsUpgradedAndItsPasswordsReEncrypted() throws Exception {
		oldDatabase(2, "Old panel");
		SmartClient activity = firstStart("pw").get();
		ArrayList<EncryptedConnectionBean> list = profiles(activity.getEncryptionKey());
		// Index 0 is the demo profile from the first start; the migrated profile follows it.
		assertEquals(2, list.size());
		EncryptedConnectionBean migrated = list.get(1);
		assertEquals("Old panel", migrated.getNickname());
		// Migration gives the profile a 16-byte IV of its own.
		assertEquals(16, migrated.getIV().length);
		assertEquals("secret", migrated.getPassword());
		assertEquals("127.0.0.1", migrated.getAddress());
		// The getter decrypts to the address, while the raw ADDRESS column no longer holds it in
		// plain text.
		assertNotEquals("127.0.0.1", migrated.getValues().getAsString("ADDRESS"));
		assertEquals(5907, migrated.getPort());
		assertTrue(migrated.getDeviceLayout());
		assertEquals(2, migrated.getOrientationPreferences());
	}

	@Test
	public void versionOneDatabaseKeepsItsProfiles() throws Exception {
		oldDatabase(1, "First", "Second");
		SmartClient activity = firstStart("pw").get();
		ArrayList<EncryptedConnectionBean> list = profiles(activity.getEncryptionKey());
		// Both old rows follow the demo, in insertion order.
		assertEquals(3, list.size());
		assertEquals("First", list.get(1).getNickname());
		assertEquals("Second", list.get(2).getNickname());
		assertEquals("secret", list.get(2).getPassword());
		assertEquals(5907, list.get(2).getPort());
		// A version 1 table had no ENFORCE_ENCRYPTION column, so the upgraded profile reads false.
		assertFalse(list.get(2).getEnforceEncryption());
	}

	@Test
	public void aWrongKeyReadsNothing() throws Exception {
		byte[] iv = new byte[16];
		byte[] key = new byte[32], other = new byte[32];
		other[0] = 1;
		EncryptedConnectionBean bean = new EncryptedConnectionBean(key, iv);
		bean.setAddress("127.0.0.1");
		bean.setPassword("secret");
		bean.setPort(5907);
		assertEquals("secret", bean.getPassword());
		// Replaces the static key that later reads use. All three getters then return empty values
		// instead of the written ones.
		EncryptedConnectionBean.ENCRYPTION_KEY = other;
		assertEquals("", bean.getAddress());
		assertEquals("", bean.getPassword());
		assertEquals(0, bean.getPort());
	}
}
