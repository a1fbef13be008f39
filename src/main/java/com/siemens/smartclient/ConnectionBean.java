/*
 * Loads every row of the table that EncryptedConnectionBean names, ordered by its id column, into
 * ConnectionBean records that keep each column exactly as it was stored.
 */
package com.siemens.smartclient;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.siemens.db.DBRecord;

import java.util.List;

/**
 * Row of the CONNECTION table as stored before the profiles were encrypted: plain values, and the
 * password in the old encryption (EncodeDecodeAES.decryptOldData).
 */
public class ConnectionBean extends DBRecord {

	@Override
	public String getTableName() {
		return EncryptedConnectionBean.TABLE_NAME;
	}

	@Override
	public String getIndex() {
		return EncryptedConnectionBean.COLUMN_ID;
	}

	public static boolean fillList(SQLiteDatabase database, List<ConnectionBean> dbList) {
		// The list is cleared first, so after a failure the caller may get back a partly filled
		// list together with false.
		dbList.clear();
		try {
			Cursor cursor = database.query(EncryptedConnectionBean.TABLE_NAME, null, null, null, null, null,
					EncryptedConnectionBean.COLUMN_ID);
			while (cursor.moveToNext()) {
				ConnectionBean record = new ConnectionBean();
				// Every column of the row is copied by name into the record's values.
				DatabaseUtils.cursorRowToContentValues(cursor, record.getValues());
				dbList.add(record);
			}
			cursor.close();
		} catch (SQLiteException e) {
			return false;
		}
		return true;
	}
}
