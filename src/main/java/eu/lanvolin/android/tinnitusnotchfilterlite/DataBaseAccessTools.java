package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The play-time database: one row per date ("yyyy-MM-dd") with the seconds played on that day.
 * Every call opens the database and closes it again.
 */
public class DataBaseAccessTools extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "play_time.db";
	private static final String TABLE = "play_time";
	private static final String DATE = "date";
	private static final String SECONDS = "seconds";

	public DataBaseAccessTools(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + DATE + " TEXT PRIMARY KEY, " + SECONDS + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * True once dates have been generated; the empty table that any access creates does not count.
	 */
	public boolean databaseExists() {
		try {
			return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE) > 0;
		} finally {
			close();
		}
	}

	/**
	 * Writes n consecutive dates from start_date with 0 s played. Dates already present are kept
	 * unless overwrite is set. Returns how many dates were written.
	 */
	public long generateNewDatabase(int n, String start_date, boolean overwrite) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(format.parse(start_date));
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		int conflict = overwrite ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
		long written = 0;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int ii = 0; ii < n; ii++) {
				ContentValues values = new ContentValues();
				values.put(DATE, format.format(calendar.getTime()));
				values.put(SECONDS, 0);
				if (db.insertWithOnConflict(TABLE, null, values, conflict) != -1) written++;
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
		return written;
	}

	public void updatePlayTime(String date, int seconds) {
		ContentValues values = new ContentValues();
		values.put(DATE, date);
		values.put(SECONDS, seconds);
		try {
			getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			close();
		}
	}

	/**
	 * Seconds played on date; -1 when the date has no row.
	 */
	public int getPlayTime(String date) {
		try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{SECONDS}, DATE + " = ?",
				new String[]{date}, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			close();
		}
	}

	/**
	 * Seconds played on each date; null for null.
	 */
	public int[] getPlayTime(String[] dates) {
		if (dates == null) return null;
		int[] play_times = new int[dates.length];
		for (int ii = 0; ii < dates.length; ii++) {
			play_times[ii] = getPlayTime(dates[ii]);
		}
		return play_times;
	}

	/**
	 * The n latest dates up to date, oldest first; null when there are none.
	 */
	public String[] getLastNDates(String date, int n) {
		try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{DATE}, DATE + " <= ?",
				new String[]{date}, null, null, DATE + " DESC", Integer.toString(n))) {
			if (cursor.getCount() == 0) return null;
			String[] dates = new String[cursor.getCount()];
			for (int ii = dates.length - 1; cursor.moveToNext(); ii--) {
				dates[ii] = cursor.getString(0);
			}
			return dates;
		} finally {
			close();
		}
	}

}
