/*
 * Stand-in for SQLCipher's Cursor: SQLCipher's native library is built for Android devices only.
 * It hands every call on to the Android cursor that it wraps.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {
	public Cursor(android.database.Cursor cursor) {
		super(cursor);
	}
}
