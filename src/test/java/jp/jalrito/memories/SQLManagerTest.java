/*
 * Exercises SQLManager's handle-based access to an encrypted file in the app's files folder.
 * LoadSql returns an id that execSQL and Prepare act on; Step advances the prepared query and the
 * Get calls read the current row's column. Closed or unknown ids are answered with zeros or an
 * empty string, and Term closes every open database.
 */
package jp.jalrito.memories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLManagerTest {
	private final String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.db").getPath();
	private final SQLManager sql = new SQLManager();

	private int openWithRows() {
		// The same file and key are used every time, so rows written in one open are read in the
		// next.
		int id = sql.LoadSql(file, "key");
		sql.execSQL(id, "CREATE TABLE t (i INTEGER, f REAL, s TEXT)");
		sql.execSQL(id, "INSERT INTO t VALUES (1, 1.5, 'one')");
		sql.execSQL(id, "INSERT INTO t VALUES (2, 2.5, 'two')");
		return id;
	}

	@Test
	public void rowsAreReadBackOneByOneAndAfterReopening() {
		int id = openWithRows();
		sql.Prepare(id, "SELECT i FROM t ORDER BY i");
		// Step answers 100 while a row is ready and 0 after the last; GetInt reads the first
		// column of that row.
		assertEquals(100, sql.Step(id)[0]);
		assertEquals(1, sql.GetInt(id)[0]);
		assertEquals(100, sql.Step(id)[0]);
		assertEquals(2, sql.GetInt(id)[0]);
		assertEquals(0, sql.Step(id)[0]);

		sql.Prepare(id, "SELECT f FROM t ORDER BY i");
		sql.Step(id);
		// Compared exactly because 1.5 is exactly representable as a float.
		assertEquals(1.5f, sql.GetFloat(id)[0], 0f);

		sql.CloseDB(id);
		int again = sql.LoadSql(file, "key");
		// Reopening gives a new id rather than reusing the closed one.
		assertNotEquals(id, again);
		sql.Prepare(again, "SELECT s FROM t ORDER BY i DESC");
		sql.Step(again);
		assertEquals("two", sql.GetString(again));
	}

	@Test
	public void unknownOrClosedHandlesAnswerNothingAndChangeNothing() {
		int id = openWithRows();
		sql.CloseDB(id);
		// The DROP on a closed id must do nothing; the count of 2 below proves the table survived.
		sql.execSQL(id, "DROP TABLE t");
		sql.Prepare(id, "SELECT i FROM t");
		assertEquals(0, sql.Step(id)[0]);
		// 99 was never issued, so it is an unknown id.
		assertEquals(0, sql.GetInt(99)[0]);
		assertEquals(0f, sql.GetFloat(id)[0], 0f);
		assertEquals("", sql.GetString(id));

		int again = sql.LoadSql(file, "key");
		sql.Prepare(again, "SELECT COUNT(*) FROM t");
		sql.Step(again);
		assertEquals(2, sql.GetInt(again)[0]);
	}

	@Test
	public void termClosesEveryDatabase() {
		openWithRows();
		sql.LoadSql(file, "key");
		// sql_list keeps one entry per LoadSql call, in order, even when both opens use the same
		// file.
		net.sqlcipher.database.SQLiteDatabase first = sql.sql_list.get(0).db, second = sql.sql_list.get(1).db;
		sql.Term();
		assertEquals(0, sql.sql_list.size());
		for (net.sqlcipher.database.SQLiteDatabase db : new net.sqlcipher.database.SQLiteDatabase[] { first, second }) {
			try {
				// Using a closed database throws IllegalStateException, which shows that Term
				// closed it.
				db.execSQL("SELECT 1");
				fail("still open");
			} catch (IllegalStateException expected) {
			}
		}
	}
}
