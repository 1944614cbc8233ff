/*
 * Stand-in for SQLCipher's SQLiteDatabase: SQLCipher's native library is built for Android
 * devices only. The database is Android's own SQLite file; the key is taken and NOT applied, so
 * the file is not encrypted.
 */
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Nothing needs loading first here; real SQLCipher needs SQLiteDatabase.loadLibs(context)
	 * before a database is opened.
	 */
	public static SQLiteDatabase openOrCreateDatabase(String path, String key,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new Cursor(db.rawQuery(sql, selectionArgs));
	}

	public void close() {
		db.close();
	}
}
