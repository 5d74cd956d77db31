/*
 * Opens the SQLite database AudioPlayer.db at schema version 1 through SQLiteOpenHelper and, when
 * the database is first created, builds three tables. RecentPlay and CoreBookPlay hold nearly the
 * same per-part playback columns: names, ids, file URL, path, crc, progress, and the favorite and
 * sample flags. DownloadQueueTable lists queued parts by book and part ids. The SQL is assembled
 * by three static builders, and onCreate runs them in that order. close releases the separately
 * opened database field before the helper's own connection.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper receives this name and version. It calls onCreate when no database of this
	 * name exists, and onUpgrade when the stored version is lower than this value.
	 */
	private static String databaseName = "AudioPlayer.db";
	private static int databaseVersion = 1;
	private SQLiteDatabase database;
	private String databasePath = "";

	public DatabaseHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The three statements run in sequence inside one try. An SQLException on one table
			// skips the tables after it and is only printed, so onCreate still returns normally.
			db.execSQL(createRecentPlayTable());
			db.execSQL(createCoreBookPlayTable());
			db.execSQL(createDownloadQueueTable());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Every column except the key is NOT NULL, so inserts must supply a value for each one. Flags
	 * such as isReading and isFavorite are stored as INTEGER, and progress is kept both as text
	 * and as whole seconds.
	 */
	private static String createRecentPlayTable() {
		StringBuilder sb = new StringBuilder();
		sb.append(
				"CREATE TABLE RecentPlay (")
				.append("_id INTEGER NOT NULL PRIMARY KEY,")
				.append("bookName TEXT NOT NULL,")
				.append("bookId TEXT NOT NULL,")
				.append("partName TEXT NOT NULL,")
				.append("partID TEXT NOT NULL,")
				.append("fileUrl TEXT NOT NULL,")
				.append("note TEXT NOT NULL,")
				.append("duration TEXT NOT NULL,")
				.append("path TEXT NOT NULL,")
				.append("crc TEXT NOT NULL,")
				.append("uniquePartId TEXT NOT NULL,")
				.append("uniquePartName TEXT NOT NULL,")
				.append("audioProgress TEXT NOT NULL,")
				.append("audioProgressSec INTEGER NOT NULL,")
				.append("lastPlayTime TEXT NOT NULL,")
				.append("sectionNumber TEXT NOT NULL,")
				.append("isReading INTEGER NOT NULL,")
				.append("indexKey INTEGER NOT NULL,")
				.append("isSample INTEGER NOT NULL,")
				.append("bookImage TEXT NOT NULL,")
				.append("isFavorite INTEGER NOT NULL")
				.append(");");
		return sb.toString();
	}
	/**
	 * This table adds track_size. Its declared type is LONG, which SQLite gives NUMERIC affinity
	 * because the name matches none of the INTEGER, TEXT, BLOB or REAL patterns.
	 */
	private static String createCoreBookPlayTable() {
		StringBuilder sb = new StringBuilder();
		sb.append(
				"CREATE TABLE CoreBookPlay (")
		.append("_id INTEGER NOT NULL PRIMARY KEY,")
				.append("bookName TEXT NOT NULL,")
				.append("indexKey INTEGER NOT NULL,")
				.append("bookId TEXT NOT NULL,")
				.append("partName TEXT NOT NULL,")
				.append("partID TEXT NOT NULL,")
				.append("uniquePartId TEXT NOT NULL,")
				.append("track_size LONG NOT NULL,")
				.append("uniquePartName TEXT NOT NULL,")
				.append("fileUrl TEXT NOT NULL,")
				.append("note TEXT NOT NULL,")
				.append("duration TEXT NOT NULL,")
				.append("path TEXT NOT NULL,")
				.append("crc TEXT NOT NULL,")
				.append("audioProgress TEXT NOT NULL,")
				.append("audioProgressSec INTEGER NOT NULL,")
				.append("lastPlayTime TEXT NOT NULL,")
				.append("sectionNumber TEXT NOT NULL,")
				.append("isReading INTEGER NOT NULL,")
				.append("isSample INTEGER NOT NULL,")
				.append("bookImage TEXT NOT NULL,")
				.append("isFavorite INTEGER NOT NULL")
				.append(");");
		return sb.toString();
	}
	private static String createDownloadQueueTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE DownloadQueueTable (")
				.append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
				.append("bookName TEXT NOT NULL,")
				.append("bookId TEXT NOT NULL,")
				.append("partName TEXT NOT NULL,")
				.append("uniquePartId TEXT NOT NULL,")
				.append("uniquePartName TEXT NOT NULL,")
				.append("partID TEXT NOT NULL")
				.append(");");
		return sb.toString();
	}

	@Override
	public synchronized void close() {
		if (database != null)
			database.close();
		super.close();
	}

	public void openDatabase() {
		try {
			database = SQLiteDatabase.openDatabase(databasePath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
