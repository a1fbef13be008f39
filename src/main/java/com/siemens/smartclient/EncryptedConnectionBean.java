/*
 * Stores one saved connection as a database record whose values sit in the DBRecord value map.
 * Address, port, password, picture path, certificate and the three flags are kept encrypted, while
 * nickname, colour model and orientation stay plain. Setters encrypt with EncodeDecodeAES using
 * the static ENCRYPTION_KEY and the record's own IV, and getters decrypt with the same pair, so
 * the IV must be set before any encrypted field is written or read. Every constructor assigns the
 * static key, so the most recently built bean decides the key all instances use.
 */
package com.siemens.smartclient;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.siemens.db.DBRecord;
import com.siemens.db.EncodeDecodeAES;

import java.util.List;

public class EncryptedConnectionBean extends DBRecord {
	public static final String TABLE_NAME = "CONNECTION";

	public static final String COLUMN_ID = "_ID";
	public static final String COLUMN_NICKNAME = "NICKNAME";
	public static final String COLUMN_ADDRESS = "ADDRESS";
	public static final String COLUMN_PORT = "PORT";
	public static final String COLUMN_PASSWORD = "PASSWORD";
	public static final String COLUMN_COLORMODEL = "COLORMODEL";
	public static final String COLUMN_ORIENTATIONPREFERENCES = "ORIENTATION";
	public static final String COLUMN_PICTUREPATH = "PICTUREPATH";
	public static final String COLUMN_DEVICELAYOUT = "DEVICELAYOUT";
	public static final String COLUMN_VIEWONLY = "VIEWONLY";
	public static final String COLUMN_ENFORCE_ENCRYPTION = "ENFORCE_ENCRYPTION";
	public static final String COLUMN_CERTIFICATE = "CERTIFICATE";
	public static final String COLUMN_IV = "IV";

	/**
	 * Creates the table with every column, including the BLOB columns for certificate and IV, so a
	 * newly created table needs none of the ALTER statements below.
	 */
	public static final String SQL_ONCREATE = "CREATE TABLE " + TABLE_NAME + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NICKNAME + " TEXT," + COLUMN_ADDRESS
			+ " TEXT," + COLUMN_PORT + " INTEGER," + COLUMN_PASSWORD + " TEXT," + COLUMN_COLORMODEL + " TEXT,"
			+ COLUMN_ORIENTATIONPREFERENCES + " INTEGER," + COLUMN_PICTUREPATH + " TEXT," + COLUMN_DEVICELAYOUT
			+ " INTEGER," + COLUMN_VIEWONLY + " INTEGER," + COLUMN_ENFORCE_ENCRYPTION + " INTEGER," + COLUMN_CERTIFICATE + " BLOB," 
			+ COLUMN_IV + " BLOB)";
 
	/**
	 * Drops the whole table, discarding every stored connection.
	 */
	public static final String SQL_ONUPDATE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Adds the IV column to an existing table that lacks it.
	 */
	public static final String SQL_SP1_1_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_IV + " BLOB";

	/**
	 * Adds the enforce flag to an existing table; DEFAULT 0 gives rows already present a value
	 * instead of NULL.
	 */
	public static final String SQL_UPDATE_05_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ENFORCE_ENCRYPTION
			+ " INTEGER DEFAULT 0";
	public static final String SQL_UPDATE_05_2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CERTIFICATE
			+ " BLOB";

	/**
	 * Shared by every instance and overwritten by each constructor, including the ones fillList
	 * and both converters call; all getters and setters read it at call time.
	 */
	public static byte[] ENCRYPTION_KEY = null;

	/**
	 * Puts plain, unencrypted defaults straight into the value map; fillList uses this form and
	 * then overwrites every column from the cursor row. With a null key nothing is put, but the
	 * shared key is still set to null for all instances.
	 */
	public EncryptedConnectionBean(byte[] encryptionKey) {
		ENCRYPTION_KEY = encryptionKey;
		if(ENCRYPTION_KEY != null){
			getValues().put(COLUMN_ID, 0);
			getValues().put(COLUMN_IV, 0);
			getValues().put(COLUMN_NICKNAME, "");
			getValues().put(COLUMN_ADDRESS, "");
			getValues().put(COLUMN_PORT, 5900);
			getValues().put(COLUMN_PASSWORD, "");
			getValues().put(COLUMN_COLORMODEL, COLORMODEL.C24bit.nameString());
			getValues().put(COLUMN_ORIENTATIONPREFERENCES, 0);
			getValues().put(COLUMN_PICTUREPATH, "");
			getValues().put(COLUMN_DEVICELAYOUT, false);
			getValues().put(COLUMN_VIEWONLY, false);
			getValues().put(COLUMN_ENFORCE_ENCRYPTION, false);
		}
	}
	
	/**
	 * Goes through the setters, so with a non-null key the address, port, password, picture path
	 * and flags are stored encrypted under the given IV; setIV has to run first because each of
	 * those setters reads it.
	 */
	public EncryptedConnectionBean(byte[] encryptionKey, byte[] iv) {
		ENCRYPTION_KEY = encryptionKey;
		if(ENCRYPTION_KEY != null){
			setIV(iv);
			set_Id(0);
			setNickname("");
			setAddress("");
			setPort(5900);
			setPassword("");
			setColorModel(COLORMODEL.C24bit.nameString());
			setOrientationPreferences(0);
			setPicturePath("");
			setDeviceLayout(false);
			setViewOnly(false);
			setEnforceEncryption(false);
		}
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getIndex() {
		return COLUMN_ID;
	}

	public long get_Id() {
		return getValues().getAsLong(COLUMN_ID);
	}

	public void set_Id(long val) {
		getValues().put(COLUMN_ID, val);
	}

	public String getNickname() {
		return getValues().getAsString(COLUMN_NICKNAME);
	}

	public void setNickname(String val) {
		getValues().put(COLUMN_NICKNAME, val);
	}

	/**
	 * A null or empty stored value gives "" without calling decrypt, and a failed decrypt also
	 * gives "", so callers see an unreadable address as an empty one.
	 */
	public String getAddress() {
		
		String result = "";
		
		if((getValues().getAsString(COLUMN_ADDRESS)!= null) && (getValues().getAsString(COLUMN_ADDRESS).compareTo("") != 0)) {
			try {
				result = EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_ADDRESS), getIV());
			} catch (Exception e) {
				result = "";
				e.printStackTrace();
			}
		}
		
		return result;
		
	}

	/**
	 * Null and empty are both stored as a plain "", which getAddress reads back as empty without
	 * decrypting. If encryption throws, the previously stored value stays in place.
	 */
	public void setAddress(String val) {
		
		if(val == null) { getValues().put(COLUMN_ADDRESS, ""); }
		else if(val.compareTo("") == 0) { getValues().put(COLUMN_ADDRESS, ""); }
		else {
			try {
				getValues().put(COLUMN_ADDRESS, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, val, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives 5900 when nothing is stored, but 0 when the stored text fails to decrypt or to parse
	 * as an int.
	 */
	public int getPort() {
		
		int val = 0;
		
		if((getValues().getAsString(COLUMN_PORT)!= null) && (getValues().getAsString(COLUMN_PORT).compareTo("") != 0)) {
			try {
				val = Integer.parseInt(EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_PORT), getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			val = 5900;
		}
		return val;
	}

	public void setPort(int val) {
		
		// 0 selects the default port 5900, stored encrypted like any other port.
		if(val == 0) { 
			setPort(5900);
		}
		else {
			String valStr = Integer.toString(val);
			try {
				getValues().put(COLUMN_PORT, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, valStr, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Same rules as getAddress: null or empty stored text, or a failed decrypt, all give "".
	 */
	public String getPassword() {
		String result = "";
		
		if((getValues().getAsString(COLUMN_PASSWORD)!= null) && (getValues().getAsString(COLUMN_PASSWORD).compareTo("") != 0)) {
			try {
				result = EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_PASSWORD), getIV());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Null and empty are stored as a plain ""; an encryption failure keeps the old stored value.
	 */
	public void setPassword(String val) {
		if(val == null) { getValues().put(COLUMN_PASSWORD, ""); }
		else if(val.compareTo("") == 0) { getValues().put(COLUMN_PASSWORD, ""); }
		else {
			try {
				getValues().put(COLUMN_PASSWORD, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, val, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getColorModel() {
		return getValues().getAsString(COLUMN_COLORMODEL);
	}

	public void setColorModel(String val) {
		getValues().put(COLUMN_COLORMODEL, val);
	}

	public long getOrientationPreferences() {
		return getValues().getAsLong(COLUMN_ORIENTATIONPREFERENCES);
	}

	public void setOrientationPreferences(long val) {
		getValues().put(COLUMN_ORIENTATIONPREFERENCES, val);
	}

	/**
	 * Null or empty stored text, or a failed decrypt, gives "".
	 */
	public String getPicturePath() {
		String result = "";
		
		if((getValues().getAsString(COLUMN_PICTUREPATH)!= null) && (getValues().getAsString(COLUMN_PICTUREPATH).compareTo("") != 0)) {
			try {
				result = EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_PICTUREPATH), getIV());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public void setPicturePath(String val) {
		
		if(val == null) { getValues().put(COLUMN_PICTUREPATH, ""); }
		else if(val.compareTo("") == 0) { getValues().put(COLUMN_PICTUREPATH, ""); }
		else {
			try {
				getValues().put(COLUMN_PICTUREPATH, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, val, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Decrypts without a null check, so a missing value ends in the catch and reads as false, as
	 * does any decrypted text other than "true" in any letter case.
	 */
	public boolean getDeviceLayout() {
		boolean val = false;
		
			try {
				val = Boolean.parseBoolean(EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_DEVICELAYOUT), getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
		
		return val;
	}

	/**
	 * The flag is stored as the encrypted text "true" or "false"; on an encryption failure the old
	 * value stays.
	 */
	public void setDeviceLayout(boolean val) {
		
		String valStr = Boolean.toString(val);
		
		try {
			getValues().put(COLUMN_DEVICELAYOUT, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, valStr, getIV()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Missing or undecryptable values read as false.
	 */
	public boolean getViewOnly() {
		boolean val = false;
		
		try {
			val = Boolean.parseBoolean(EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_VIEWONLY), getIV()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return val;
	}

	public void setViewOnly(boolean val) {
		
		String valStr = Boolean.toString(val);
		
		try {
			getValues().put(COLUMN_VIEWONLY, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, valStr, getIV()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Missing or undecryptable values read as false.
	 */
	public boolean getEnforceEncryption() {
		boolean val = false;
		
		try {
			val = Boolean.parseBoolean(EncodeDecodeAES.decrypt(ENCRYPTION_KEY, getValues().getAsString(COLUMN_ENFORCE_ENCRYPTION), getIV()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return val;
	}

	public void setEnforceEncryption(boolean val) {
		
		String valStr = Boolean.toString(val);
		
		try {
			getValues().put(COLUMN_ENFORCE_ENCRYPTION, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, valStr, getIV()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * A null stored value gives an empty array rather than null; null comes back only when reading
	 * or decrypting throws.
	 */
	public byte[] getCertificate() {
		
		byte[] val = null;
		
		try {
			String cert  = getValues().getAsString(COLUMN_CERTIFICATE);
			byte[] data  = getValues().getAsByteArray(COLUMN_CERTIFICATE);
		
			if(cert == null) {
				val = "".getBytes();
			}
			else {
				val = EncodeDecodeAES.decrypt(ENCRYPTION_KEY, data, getIV());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return val;
	}

	/**
	 * A null certificate is stored as an empty string, not SQL NULL; resetCertificate is the
	 * method that writes NULL to the table.
	 */
	public void setCertificate(byte[] certificate) {
		
		if(certificate == null) {
			getValues().put(COLUMN_CERTIFICATE, "");
		}
		else {
			try {
				getValues().put(COLUMN_CERTIFICATE, EncodeDecodeAES.encrypt(ENCRYPTION_KEY, certificate, getIV()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Every encrypted getter and setter passes this value to EncodeDecodeAES, so fields have to be
	 * read with the IV they were written with.
	 */
	public byte[] getIV(){
		return getValues().getAsByteArray(COLUMN_IV);
	}
	
	public void setIV(byte[] iv){
		getValues().put(COLUMN_IV, iv);
	}
	
	/**
	 * Writes SQL NULL into the certificate column of the row whose index column equals this
	 * record's id, leaving the in-memory value untouched. Returns true only when at least one row
	 * changed, and false when none matched or an SQLiteException occurred.
	 */
	public boolean resetCertificate(SQLiteDatabase database) {
		
		ContentValues	valueList = new ContentValues();
		
		valueList.putNull(COLUMN_CERTIFICATE);
		
		
		boolean result = false;

		try {
			if (database.update(getTableName(), valueList, getIndex() + " = "
					+ mValueList.getAsString(getIndex()), null) > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (SQLiteException e) {
			result = false;
		}

		return result;
		
	}
	
	/**
	 * Clears dbList first, then adds one bean per row in query order; the sort compares stored
	 * column values, which for address and port are the encrypted strings. Returns false only on
	 * SQLiteException, by which point the list may already hold some rows.
	 */
	public boolean fillList(SQLiteDatabase database,
			List<EncryptedConnectionBean> dbList) {

		boolean result = false;

		try {
			result = true;
			dbList.clear();

			Cursor cursor = database.query(EncryptedConnectionBean.TABLE_NAME, null, null,
					null, null, null, EncryptedConnectionBean.COLUMN_NICKNAME + ","
							+ EncryptedConnectionBean.COLUMN_ADDRESS + ","
							+ EncryptedConnectionBean.COLUMN_PORT);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Each new bean reassigns the static key to its current value; the cursor row then
				// replaces the plain defaults.
				EncryptedConnectionBean dbRecord = new EncryptedConnectionBean(ENCRYPTION_KEY);
				DatabaseUtils.cursorRowToContentValues(cursor,
						dbRecord.getValues());
				dbList.add(dbRecord);
				cursor.moveToNext();
			}
			cursor.close();

		} catch (SQLiteException e) {
			result = false;
		}

		return result;

	}
	
	/**
	 * Decrypts each field from cv with the old key and cv's IV, then writes it into a new bean
	 * under the new key and a fresh IV. Building that bean sets the static key to newEncryptionKey
	 * for every instance, so later reads by other beans use the new key as well. Id and nickname
	 * are copied unchanged.
	 */
	public EncryptedConnectionBean reEncryptConnectionBean(ContentValues cv, 
									byte[] newEncryptionKey, byte[] oldEncryptionKey){
		EncryptedConnectionBean dbRecordEncrypted = new EncryptedConnectionBean(newEncryptionKey, EncodeDecodeAES.generateIV());
		String address = null, colorModel = null, deviceLayout = null, enforceEncryption = null, 
				password = null, picturePath = null, port = null, viewOnly = null;
		long orientationPref = 0;
		byte[] certificate = null, oldIV = cv.getAsByteArray(COLUMN_IV);
		// The first failing decrypt stops reading. Fields not yet read stay null; a null port
		// becomes 0, the default port.
		try {
			//read old values from the given ContentValues
			address = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(COLUMN_ADDRESS), oldIV);
			if(cv.getAsByteArray(COLUMN_CERTIFICATE) == null){
				certificate = "".getBytes();
			}else
				certificate = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsByteArray(COLUMN_CERTIFICATE), oldIV);
			colorModel = cv.getAsString(COLUMN_COLORMODEL);
			deviceLayout = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(COLUMN_DEVICELAYOUT), oldIV);
			enforceEncryption = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(COLUMN_ENFORCE_ENCRYPTION), oldIV);
			orientationPref = cv.getAsLong(COLUMN_ORIENTATIONPREFERENCES);
			// Only an empty password skips decryption; a missing one throws here and ends the
			// reading just like a failed decrypt.
			if(cv.getAsString(COLUMN_PASSWORD).isEmpty()){
				password = "";
			}else
				password = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(COLUMN_PASSWORD), oldIV);
			// A null or empty picture path becomes "" without decrypting.
			if(cv.getAsString(COLUMN_PICTUREPATH) == null){
				picturePath = "";
			}else if(!cv.getAsString(COLUMN_PICTUREPATH).isEmpty()){
					picturePath = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(COLUMN_PICTUREPATH), oldIV);
			}else
				picturePath = "";
			port = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(COLUMN_PORT), oldIV);
			viewOnly = EncodeDecodeAES.decrypt(oldEncryptionKey, cv.getAsString(COLUMN_VIEWONLY), oldIV);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbRecordEncrypted.set_Id(cv.getAsLong(COLUMN_ID));
		dbRecordEncrypted.setNickname(cv.getAsString(COLUMN_NICKNAME));
		dbRecordEncrypted.setAddress(address);
		dbRecordEncrypted.setCertificate(certificate);
		//no encryption necessary: String colorModel
		dbRecordEncrypted.setColorModel(colorModel);
		dbRecordEncrypted.setDeviceLayout(Boolean.parseBoolean(deviceLayout));
		dbRecordEncrypted.setEnforceEncryption(Boolean.parseBoolean(enforceEncryption));
		//no encryption necessary: long orientationPreferences
		dbRecordEncrypted.setOrientationPreferences(orientationPref);
		dbRecordEncrypted.setPassword(password);
		dbRecordEncrypted.setPicturePath(picturePath);
		dbRecordEncrypted.setPort(port == null ? 0 : Integer.parseInt(port));
		dbRecordEncrypted.setViewOnly(Boolean.parseBoolean(viewOnly));
		return dbRecordEncrypted;
	}
	
	/**
	 * Takes plain values from cv and stores them encrypted under the current static key and a
	 * fresh IV; id, nickname, colour model and orientation are copied unchanged. The port goes
	 * through setPort, so 0 is stored as 5900.
	 */
	public EncryptedConnectionBean encryptConnectionBean(ContentValues cv){
		EncryptedConnectionBean dbRecordEncrypted = new EncryptedConnectionBean(ENCRYPTION_KEY, EncodeDecodeAES.generateIV());
		dbRecordEncrypted.set_Id(cv.getAsLong(COLUMN_ID));
		dbRecordEncrypted.setNickname(cv.getAsString(COLUMN_NICKNAME));
		dbRecordEncrypted.setAddress(cv.getAsString(COLUMN_ADDRESS));
		dbRecordEncrypted.setCertificate(cv.getAsByteArray(COLUMN_CERTIFICATE));
		//no encryption necessary: String colorModel
		dbRecordEncrypted.setColorModel(cv.getAsString(COLUMN_COLORMODEL));
		dbRecordEncrypted.setDeviceLayout(cv.getAsBoolean(COLUMN_DEVICELAYOUT));
		dbRecordEncrypted.setEnforceEncryption(cv.getAsBoolean(COLUMN_ENFORCE_ENCRYPTION));
		//no encryption necessary: long orientationPreferences
		dbRecordEncrypted.setOrientationPreferences(cv.getAsLong(COLUMN_ORIENTATIONPREFERENCES));
		dbRecordEncrypted.setPassword(cv.getAsString(COLUMN_PASSWORD));
		dbRecordEncrypted.setPicturePath(cv.getAsString(COLUMN_PICTUREPATH));
		dbRecordEncrypted.setPort(cv.getAsInteger(COLUMN_PORT));
		dbRecordEncrypted.setViewOnly(cv.getAsBoolean(COLUMN_VIEWONLY));
		return dbRecordEncrypted;
	}
}
