package com.siemens.smartclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Provides the CONNECTION table with one row per connection.
 *  The DB version is only increased when the structure of the DB-table is altered.
 */
public class VncDatabase extends SQLiteOpenHelper {

	/**
	 * The helper opens at DBV_1_1_0. A new column needs a new constant, an onUpgrade branch and
	 * matching onCreate SQL.
	 */
	final static int DBV_1_0_0 = 1;
	final static int DBV_1_0_5 = 2;
	final static int DBV_1_1_0 = 3;

	public VncDatabase(Context context) {
		super(context, "smartclient.db", null, DBV_1_1_0);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Must produce the latest schema, including every column onUpgrade adds.
		db.execSQL(EncryptedConnectionBean.SQL_ONCREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps run in order, so a DBV_1_0_0 database goes through DBV_1_0_5 to DBV_1_1_0.
		if(oldVersion == DBV_1_0_0 && newVersion >= DBV_1_0_5){
			// One row still yields the column list on an empty table. Index -1 means absent, so
			// existing columns are never added twice.
			Cursor c = db.rawQuery("SELECT * FROM CONNECTION LIMIT 0,1", null);
			int columnEnforceEncryptionIndex = c.getColumnIndex(EncryptedConnectionBean.COLUMN_ENFORCE_ENCRYPTION);
			int columnCertificateIndex = c.getColumnIndex(EncryptedConnectionBean.COLUMN_CERTIFICATE);
			if(columnEnforceEncryptionIndex == -1){
				db.execSQL(EncryptedConnectionBean.SQL_UPDATE_05_1);
			}
			if(columnCertificateIndex == -1){
				db.execSQL(EncryptedConnectionBean.SQL_UPDATE_05_2);
			}
			c.close();
			oldVersion = DBV_1_0_5;
		}
		if (oldVersion == DBV_1_0_5 && newVersion == DBV_1_1_0) {
			Cursor c = db.rawQuery("SELECT * FROM CONNECTION LIMIT 0,1", null);
			int columnIV = c.getColumnIndex(EncryptedConnectionBean.COLUMN_IV);
			if(columnIV == -1){
				db.execSQL(EncryptedConnectionBean.SQL_SP1_1_1);
			}
			c.close();
		} else if (oldVersion != newVersion) {
			// Any other version pair drops all saved connections and recreates the table.
			db.execSQL(EncryptedConnectionBean.SQL_ONUPDATE);
			db.execSQL(EncryptedConnectionBean.SQL_ONCREATE);
		}
	}

}
