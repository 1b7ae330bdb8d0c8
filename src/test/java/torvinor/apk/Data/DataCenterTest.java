/*
 * Runs the storage layer under Robolectric against byte records built the way the meter sends
 * them. Each record goes through Table_AVE1100.PackData into InsertData. It is then read back
 * through counts by user, time code and day, a cursor, an existence check, soft deletion, and a
 * dump file that RestoreData reads back together with the shared preferences. The second test
 * covers a time past the signed int range and a dump path whose folder does not exist.
 */
package torvinor.apk.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torvinor.apk.BP01System;

@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {

	/** 16-byte meter record: user, flag, SYS, DIA (LE), pulse, AVI, API (LE), seconds since 2000 (LE), temperature. */
	static byte[] record(int user, int sys, int dia, int pulse, int avi, int api, long secs) {
		// Multi-byte fields go low byte first: sys 132 gives bytes 132, 0 and api 280 gives 24, 1.
		// The last byte is the fixed temperature 25.
		return new byte[] { (byte) user, 0, (byte) sys, (byte) (sys >> 8), (byte) dia, (byte) (dia >> 8), (byte) pulse,
				(byte) avi, (byte) (avi >> 8), (byte) api, (byte) (api >> 8),
				(byte) secs, (byte) (secs >> 8), (byte) (secs >> 16), (byte) (secs >> 24), 25 };
	}

	/**
	 * The same four little-endian time bytes as in record, in the form IsDeleteData takes as its
	 * key.
	 */
	static byte[] timeBytes(long secs) {
		return new byte[] { (byte) secs, (byte) (secs >> 8), (byte) (secs >> 16), (byte) (secs >> 24) };
	}

	@Test
	public void recordIsStoredQueriedSoftDeletedAndRestored() throws Exception {
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		Table_AVE1100 table = new Table_AVE1100();
		// Views for the time codes that the counts below filter by: -1 for all, 0 for morning and
		// 2 for evening.
		db.CreateView(-1);
		db.CreateView(0);
		db.CreateView(2);
		long morning = 10 * 86400 + 8 * 3600;		// 2000-01-11 08:00, time code 0
		// 936000 s against morning's 892800 s. The third record sits 60 s after morning but
		// belongs to user 2, so the user 1 counts see only two rows.
		long evening = 10 * 86400 + 20 * 3600;		// 20:00, time code 2
		db.InsertData(table.GetTableName(), table.PackData(record(1, 132, 85, 71, 73, 280, morning)));
		db.InsertData(table.GetTableName(), table.PackData(record(1, 140, 90, 66, 80, 300, evening)));
		db.InsertData(table.GetTableName(), table.PackData(record(2, 120, 70, 60, 50, 200, morning + 60)));

		// Arguments are user, time code and day start, with -1 meaning no filter. User 1 has two
		// rows: one in code 0, and one in code 2 on day 10, with none on day 11.
		assertEquals(2, db.GetDataCount(1, -1, -1));
		assertEquals(1, db.GetDataCount(1, 0, -1));
		assertEquals(1, db.GetDataCount(1, 2, 10 * 86400));
		assertEquals(0, db.GetDataCount(1, 2, 11 * 86400));
		Cursor c = db.GetDataSets(1, 0, -1);
		assertTrue(c.moveToFirst());
		assertEquals(132, c.getInt(c.getColumnIndex("SYS")));
		assertEquals(85, c.getInt(c.getColumnIndex("DIA")));
		assertEquals(71, c.getInt(c.getColumnIndex("PULSE")));
		assertEquals(280, c.getInt(c.getColumnIndex("API")));
		assertEquals(morning, c.getLong(c.getColumnIndex("DATE_TIME")));
		c.close();
		assertTrue(db.IsExistbyValue(evening));

		// Deletion is soft: the row leaves the counts, but IsDeleteData still finds it by its time
		// bytes.
		db.DeleteData(evening);
		assertEquals(1, db.GetDataCount(1, -1, -1));
		assertEquals(0, db.GetDataCount(1, 2, -1));
		assertTrue(db.IsDeleteData(timeBytes(evening)));

		// Preferences written before the dump must come back after they are cleared, so the dump
		// has to carry them with the rows.
		BP01System.GetInstance().getSharedPreferences("[BP01]", 0).edit().putString("USER2_NAME", "Ann")
				.putString("USER2_HEIGHT", "170").putInt("USER2_GENDER", 1).commit();
		File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dump.csv");
		db.DumpData(dump.getPath());
		BP01System.GetInstance().getSharedPreferences("[BP01]", 0).edit().clear().commit();
		// Clears the rows so that every count after RestoreData comes only from the dump file.
		db.ExecSQL(table.CMD_Remove(-1));
		assertEquals(0, db.GetDataCount(1, -1, -1));

		db.RestoreData(dump.getPath());
		// Restore brings back user 1's morning row and user 2's row, and the evening row returns
		// still marked deleted.
		assertEquals(1, db.GetDataCount(1, -1, -1));
		assertEquals(1, db.GetDataCount(2, -1, -1));
		assertTrue(db.IsDeleteData(timeBytes(evening)));
		assertEquals("Ann", BP01System.GetInstance().getSharedPreferences("[BP01]", 0).getString("USER2_NAME", ""));
		assertEquals(1, BP01System.GetInstance().getSharedPreferences("[BP01]", 0).getInt("USER2_GENDER", 0));
	}

	@Test
	public void recordPastTheIntRangeIsRestoredAndADumpThatCannotOpenWritesNothing() {
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		Table_AVE1100 table = new Table_AVE1100();
		db.CreateView(-1);
		db.InsertData(table.GetTableName(), table.PackData(record(0, 132, 85, 71, 73, 280, 10 * 86400)));
		// This overload takes the fields directly. 0x90000000 is 2415919104 s, above
		// Integer.MAX_VALUE 2147483647, so dump and restore must keep the time as a long.
		db.InsertData(table.GetTableName(), table.PackData(0, 0, 66, 25, 140, 90, 80, 300, 0x90000000L, 0));	// 2076, past the int range
		File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dump.csv");
		db.DumpData(dump.getPath());
		db.RestoreData(dump.getPath());
		// Restoring over the same rows leaves two, not four, and the large time is still found.
		assertEquals(2, db.GetDataCount(-1, -1, -1));
		assertTrue(db.IsExistbyValue(0x90000000L));

		File nowhere = new File(RuntimeEnvironment.getApplication().getFilesDir(), "no/folder/dump.csv");
		// The missing folder is not created: the call returns without an exception and leaves no
		// file.
		db.DumpData(nowhere.getPath());
		assertFalse(nowhere.exists());
	}
}
