/*
 * Keeps a row's column values in one ContentValues map that subclasses fill and name through
 * getTableName and getIndex. Update and delete both find the row by the index column, so that
 * column must hold a value before they can match anything: insertDatabase puts it there, or
 * copyFrom brings it in with values read from the table.
 */
package com.siemens.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row of a table, held as column values. The index column identifies the row in updates and
 * deletes; SQLite assigns it on insert.
 */
public abstract class DBRecord {

	protected ContentValues mValueList = new ContentValues();

	public abstract String getTableName();

	public abstract String getIndex();

	public ContentValues getValues() {
		return mValueList;
	}

	public void copyFrom(DBRecord other) {
		copyFrom(other.getValues());
	}

	/**
	 * Values of cv replace the ones of the same columns; other columns keep theirs.
	 */
	public void copyFrom(ContentValues cv) {
		mValueList.putAll(cv);
	}

	/**
	 * Inserts the row without its index column and keeps the id SQLite gives it. Returns false
	 * when the insert fails.
	 */
	public boolean insertDatabase(SQLiteDatabase database) {
		ContentValues values = new ContentValues(mValueList);
		values.remove(getIndex());
		long id = database.insert(getTableName(), null, values);
		if (id == -1) {
			return false;
		}
		// Stored as a long; update and delete read it back with getAsString, so the same id
		// becomes their where argument.
		mValueList.put(getIndex(), id);
		return true;
	}

	public boolean updateDatabase(SQLiteDatabase database) {
		// Writes every held column, the index column included, to the row whose index matches;
		// false when no row matched.
		return database.update(getTableName(), mValueList, getIndex() + " = ?",
				new String[] { mValueList.getAsString(getIndex()) }) > 0;
	}

	public boolean deleteDatabase(SQLiteDatabase database) {
		return database.delete(getTableName(), getIndex() + " = ?",
				new String[] { mValueList.getAsString(getIndex()) }) > 0;
	}
}
