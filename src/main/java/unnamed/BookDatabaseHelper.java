/*
 * Keeps a local SQLite table of book records and converts them to and from HoldBook objects. Each
 * public method opens the database through the SQLiteOpenHelper getters, stores it in the shared
 * database field, runs one insert, update, delete or query, and closes it before returning. Every
 * read turns rows into objects through fillBook, which finds columns by name. Rows are matched
 * either by the bookId text or by the fileName text, and neither column has a uniqueness
 * constraint. onCreate builds the version 5 table, and onUpgrade appends the columns an older file
 * lacks.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.model.HoldBook;

import java.io.File;
import java.util.ArrayList;

public class BookDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Reassigned by every public method and closed at its end, so it refers to a live connection
	 * only during a call on this instance.
	 */
	SQLiteDatabase database;
	/**
	 * The column-name constants feed both the DDL in onCreate and every query and ContentValues
	 * key. Changing one of these strings does not rename the column in a database file that
	 * already exists.
	 */
	static String tableName = "myBooks";
	static String bookName = "name";
	static String author = "author";
	static String narrator = "narrator";
	static String image = "image";
	static String publisher = "publisher";
	static String price = "price";
	static String bookId = "bookId";
	static String path = "path";
	static String fileName = "fileName";
	static String rtl = "RTL";
	static String format = "format";
	static String pk = "pk";
	static String raps = "raps";
	static String bought = "bought";
	static String sampleCrc = "sampleCrc";
	static String crc = "crc";
	static String lastModify = "lastModify";
	static String readPercentage = "readPercentage";
	static String readPosition = "readPosition";
	static String lastIndex = "lastIndex";
	static String favorites = "favorites";
	static String reading = "reading";
	static String hasRead = "hasRead";
	static String isDeliveredToServer = "isDeliveredToServer";
	static String free = "free";
	static String isUserBook = "isUserBook";
	static String audioTotalPercent = "audioTotalPercent";
	Context context;

	/**
	 * Uses the file name "bks.db" and schema version 5, with the default cursor factory. An
	 * existing file at a lower version is passed to onUpgrade the first time a connection is
	 * opened.
	 */
	public BookDatabaseHelper(Context context) {
		super(context, "bks.db", null, 5);
		this.context = context;
	}

	/**
	 * Removes only the main file that getDatabasePath reports. Returns true whenever that file
	 * existed before delete was called, and false when there was nothing to remove.
	 */
	public static boolean deleteDatabase(Context mContext) {
		File file = mContext.getDatabasePath("bks.db");
		if (file.exists()) {
			file.delete();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes this a no-op on a table that is already there. narrator, pk and raps
		// default to '0' and audioTotalPercent defaults to 0, so inserts that omit them still
		// satisfy NOT NULL.
		String createDatabaseQuery = "CREATE TABLE IF NOT EXISTS " + tableName
				+ "("
				+ "ID INTEGER PRIMARY KEY AUTOINCREMENT," // Column 0
				+ bookId + " TEXT," // Column 1
				+ fileName + " TEXT," // Column 2
				+ image + " TEXT," // Column 3
				+ price + " TEXT," // Column 4
				+ audioTotalPercent + " INTEGER NOT NULL DEFAULT 0," // Column5
				+ bookName + " TEXT," // Column 6
				+ author + " TEXT," // Column 7
				+ narrator + " TEXT NOT NULL DEFAULT '0'," // Column 8
				+ publisher + " TEXT," // Column 9
				+ path + " TEXT," // Column 10
				+ lastModify + " TEXT," // Column 11
				+ pk + " TEXT NOT NULL DEFAULT '0'," // Column 12
				+ format + " TEXT," // Column 13
				+ rtl + " INTEGER," // Column 14
				+ favorites + " INTEGER," // Column 15
				+ reading + " INTEGER," // Column 16
				+ hasRead + " INTEGER," // Column 17
				+ readPercentage + " INTEGER," // Column 18
				+ raps + " TEXT NOT NULL DEFAULT '0'," // Column 19
				+ sampleCrc + " TEXT," // Column 20
				+ crc + " TEXT," // Column 21
				+ isDeliveredToServer + " INTEGER," // Column 22
				+ free + " INTEGER," // Column 23
				+ isUserBook + " INTEGER," // Column 24
				+ bought + " INTEGER, " // Column 25
				+ readPosition + " REAL," // Column 26
				+ lastIndex + " INTEGER  " // Column 27
				+ ");";
		db.execSQL(createDatabaseQuery);

	}

	/**
	 * Copies each field into its column and stores booleans as 1 or 0. isUser comes from the
	 * caller rather than the book, and pk and raps are left to their '0' defaults. The row id
	 * returned by insert is not examined, so true means only that no exception was thrown. Nothing
	 * stops a second row with the same bookId.
	 */
	public boolean insertBook(HoldBook book, int isUser) {
		try {
			database = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(bookName, book.bookTitle);
			values.put(author, book.author);
			values.put(narrator, book.narrator);
			values.put(image, book.bookImage);
			values.put(publisher, book.publisherTitle);
			values.put(price, book.price);
			values.put(bookId, book.bookId);
			values.put(path, book.path);
			values.put(fileName, book.fileName);
			values.put(rtl, book.rtl ? 1 : 0);
			values.put(favorites, book.favorite ? 1 : 0);
			values.put(reading, book.reading ? 1 : 0);
			values.put(hasRead, book.hadRead ? 1 : 0);
			values.put(isDeliveredToServer, book.available ? 1 : 0);
			values.put(bought, book.bought ? 1 : 0);
			values.put(free, book.free ? 1 : 0);
			values.put(isUserBook, isUser);
			values.put(format, book.format);
			values.put(lastModify, book.lastUpdate);
			values.put(readPercentage, book.percentage);
			values.put(readPosition, book.positionTmp);
			values.put(lastIndex, book.lastIndex);
			// The crc column holds sortKey as decimal text, and fillBook later reads it back into
			// sortKey with getLong.
			values.put(crc, String.valueOf(book.sortKey));
			values.put(sampleCrc, String.valueOf(book.sampleCrc));
			values.put(audioTotalPercent, String.valueOf(book.getProgress()));
			database.insert(tableName, null, values);
			return true;
		} catch (Exception e) {
			database.close();
			return false;
		} finally {
			database.close();
		}
	}

	/**
	 * Turns a value into a single-quoted SQL literal by doubling embedded quote characters. For
	 * example, O'Neil becomes 'O''Neil'. A null argument throws NullPointerException at replace.
	 */
	private String quote(String s) {
		s = s.replace("'", "''");
		s = s.replace("\"", "\"\"");
		return "'" + s + "'";
	}

	/**
	 * Rewrites the descriptive and status columns of every row whose bookId matches, and always
	 * sets isUserBook to 1. lastModify, crc, sampleCrc, pk and raps are left as they were, so
	 * those columns need their own setters. Returns true when at least one row changed.
	 */
	public boolean updateBook(HoldBook book) {
		database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(bookName, book.bookTitle);
		values.put(author, book.author);
		values.put(narrator, book.narrator);
		values.put(image, book.bookImage);
		values.put(publisher, book.publisherTitle);
		values.put(price, book.price);
		values.put(bookId, book.bookId);
		values.put(path, book.path);
		values.put(fileName, book.fileName);
		values.put(rtl, book.rtl ? 1 : 0);
		values.put(favorites, book.favorite ? 1 : 0);
		values.put(reading, book.reading ? 1 : 0);
		values.put(hasRead, book.hadRead ? 1 : 0);
		values.put(isDeliveredToServer, book.available ? 1 : 0);
		values.put(bought, book.bought ? 1 : 0);
		values.put(free, book.free ? 1 : 0);
		values.put(isUserBook, 1);
		values.put(format, book.format);
		values.put(audioTotalPercent, String.valueOf(book.getProgress()));
		values.put(readPercentage, book.percentage);
		values.put(readPosition, book.positionTmp);
		values.put(lastIndex, book.lastIndex);
		if (database.update(tableName, values,
				bookId + "= ?", new String[] { String.valueOf(book.bookId) }) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * Compares the argument with the bookId column through a bound parameter. Returns true when at
	 * least one row matches, and also when the cursor is null, because that path falls through to
	 * true.
	 */
	public Boolean hasBook(String whereTitle) {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ "  where " + bookId + " = ?", new String[] { String.valueOf(whereTitle) });
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				database.close();
				return false;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return true;
	}

	/**
	 * Embeds the id as a quoted literal rather than a bound argument. True only when some row with
	 * that bookId also has reading = 1.
	 */
	public Boolean isReading(String whereTitle) {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ "  where " + bookId + " = " + quote(whereTitle) + " AND "
				+ reading + " = 1 ", null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				database.close();
				return false;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return true;
	}

	/**
	 * Same shape as isReading, except that it tests the hasRead flag instead.
	 */
	public Boolean isRead(String whereTitle) {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ "  where " + bookId + " = " + quote(whereTitle) + " AND "
				+ hasRead + " = 1", null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				database.close();
				return false;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return true;
	}

	/**
	 * Always returns a new HoldBook, so a missing file name yields an object left at HoldBook's
	 * own defaults rather than null. When several rows share the file name, each pass overwrites
	 * the same object and the last row read wins.
	 */
	public HoldBook getBookByFileName(String whereFileName) {
		HoldBook book = new HoldBook();
		database = this.getReadableDatabase();
		String query = "SELECT * FROM " + tableName + "  where " + fileName
				+ "=" + quote(whereFileName);
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					fillBook(cursor, book);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return book;
	}

	/**
	 * Same contract as getBookByFileName, but it matches bookId through a bound argument.
	 */
	public HoldBook getBookById(String whereBookId) {
		HoldBook book = new HoldBook();
		database = this.getReadableDatabase();
		String query = "SELECT * FROM " + tableName + "  where " + bookId
				+ " = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(whereBookId) });
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					fillBook(cursor, book);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return book;
	}

	/**
	 * Removes every row with that bookId and reports whether any were removed.
	 */
	public boolean deleteBook(String whereTitle) {
		database = this.getWritableDatabase();
		int delete = database.delete(tableName, bookId + "="
				+ quote(whereTitle), null);
		if (delete > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * Stores the time as decimal text in a TEXT column. Because getReadingBooks sorts that column
	 * as text, the order matches numeric order only while values have the same number of digits:
	 * "999" sorts after "1000".
	 */
	public boolean updateLastModify(String bId, Long time) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(lastModify, String.valueOf(time));
		if ((int) database.update(tableName, value, bookId + " = ?",
				new String[] { String.valueOf(bId) }) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * The path argument is written to the fileName column, not to the path column. isUserBook is
	 * also set to 1 in the same update.
	 */
	public boolean updateFileName(String bId, String path) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(fileName, path);
		value.put(isUserBook, 1);
		if ((int) database.update(tableName, value, bookId + " = ?",
				new String[] { String.valueOf(bId) }) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * bId is bound without String.valueOf, unlike updateLastModify. True when any row with that
	 * bookId was changed.
	 */
	public boolean setFavorite(String bId, boolean isFavorite) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(favorites, isFavorite ? 1 : 0);
		if ((int) database
				.update(tableName, value, bookId + " =? ", new String[] { bId }) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}
	
	/**
	 * Writes the caller's isUser value unchanged. getUserBooks and getAudioBooks select only rows
	 * where it equals 1.
	 */
	public boolean setUserBook(String bId, int isUser) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(isUserBook, isUser);
		if ((int) database
				.update(tableName, value, bookId + " =? ", new String[] { bId }) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * Both flags are written in one update, so the reading state and the read state of a row are
	 * always set together.
	 */
	public boolean setReadStatus(String bId, boolean isReading, boolean hasRead) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(reading, isReading ? 1 : 0);
		value.put(BookDatabaseHelper.hasRead, hasRead ? 1 : 0);
		if ((int) database
				.update(tableName, value, bookId + " =? ", new String[] { bId }) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	public boolean setDeliveredToServer(String bId,
			boolean isDeliveredToServer) {
		// An empty id is replaced by "-1", so the update matches only a row whose bookId is "-1"
		// and otherwise returns false. A null id throws at equals.
		if (bId.equals("")) {
			bId = "-1";
		}
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(BookDatabaseHelper.isDeliveredToServer,
				isDeliveredToServer ? 1 : 0);
		if ((int) database
				.update(tableName, value, bookId + " =? ", new String[] { bId }) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * Looks up each column by name, because onUpgrade appends columns at the end. An upgraded
	 * file's column order therefore differs from the numbering in onCreate. getInt and getLong
	 * return 0 for NULL cells, so unset flags read as false. Several columns load into differently
	 * named fields: pk into tag, raps into localFile, crc into sortKey, isDeliveredToServer into
	 * available, and isUserBook into counter. The passed object is mutated and also returned.
	 */
	private HoldBook fillBook(Cursor cursor, HoldBook book) {
		book.bookId = cursor.getString(cursor.getColumnIndex(bookId));
		book.bookTitle = cursor.getString(cursor.getColumnIndex(bookName));
		book.fileName = cursor.getString(cursor.getColumnIndex(fileName));
		book.path = cursor.getString(cursor.getColumnIndex(path));
		book.bookImage = cursor.getString(cursor.getColumnIndex(image));
		book.author = cursor.getString(cursor.getColumnIndex(author));
		book.narrator = cursor.getString(cursor.getColumnIndex(narrator));
		book.publisherTitle = cursor
				.getString(cursor.getColumnIndex(publisher));
		book.price = cursor.getString(cursor.getColumnIndex(price));
		book.rtl = cursor.getInt(cursor.getColumnIndex(rtl)) == 1;
		book.favorite = cursor.getInt(cursor.getColumnIndex(favorites)) == 1;
		book.reading = cursor.getInt(cursor.getColumnIndex(reading)) == 1;
		book.hadRead = cursor.getInt(cursor.getColumnIndex(hasRead)) == 1;
		book.available = cursor.getInt(cursor
				.getColumnIndex(isDeliveredToServer)) == 1;
		book.bought = cursor.getInt(cursor.getColumnIndex(bought)) == 1;
		book.free = cursor.getInt(cursor.getColumnIndex(free)) == 1;
		// lastModify is a TEXT column, and getLong parses its decimal text into the long
		// lastUpdate.
		book.lastUpdate = cursor.getLong(cursor.getColumnIndex(lastModify));
		book.format = cursor.getString(cursor.getColumnIndex(format));
		book.tag = cursor.getString(cursor.getColumnIndex(pk));
		book.localFile = cursor.getString(cursor.getColumnIndex(raps));
		book.sortKey = cursor.getLong(cursor.getColumnIndex(crc));
		book.sampleCrc = cursor.getLong(cursor.getColumnIndex(sampleCrc));
		book.setProgress(cursor.getInt(cursor.getColumnIndex(audioTotalPercent)));
		book.percentage = cursor.getInt(cursor.getColumnIndex(readPercentage));
		book.positionTmp = cursor.getFloat(cursor.getColumnIndex(readPosition));
		book.lastIndex = cursor.getInt(cursor.getColumnIndex(lastIndex));
		book.counter = cursor.getInt(cursor.getColumnIndex(isUserBook));
		return book;
	}

	/**
	 * Creates a fresh HoldBook for each row, so list entries never share state. Returns an empty
	 * list when no row is flagged.
	 */
	public ArrayList<HoldBook> getFavorites() {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ " WHERE " + favorites + " = 1 ", null);
		ArrayList<HoldBook> wishLists = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					wishLists.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return wishLists;
	}

	/**
	 * Returns every row with hasRead = 1, in no particular order, or an empty list.
	 */
	public ArrayList<HoldBook> getReadBooks() {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ " WHERE " + hasRead + " = 1", null);
		ArrayList<HoldBook> wishLists = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					wishLists.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return wishLists;
	}

	/**
	 * Newest first by lastModify, subject to the text ordering described at updateLastModify.
	 */
	public ArrayList<HoldBook> getReadingBooks() {
		database = this.getReadableDatabase();

		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ " WHERE " + reading + " = 1 ORDER BY " + lastModify + " DESC",
						null);

		ArrayList<HoldBook> wishLists = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					wishLists.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return wishLists;
	}

	/**
	 * Matches a format containing "audio" anywhere; SQLite LIKE ignores ASCII case, so "Audio/MP3"
	 * qualifies. A row must also be bought or free, and must have isUserBook = 1. Rows that came
	 * through an upgrade keep isUserBook 0 until one of the setters marks them.
	 */
	public ArrayList<HoldBook> getAudioBooks() {
		database = this.getReadableDatabase();

		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ " WHERE " + format + " like '%audio%' and (" + bought + " = 1 or  "
				+ free + "= 1 ) and " + isUserBook + " = 1 "
				+ " ORDER BY " + lastModify + " DESC",
						null);

		ArrayList<HoldBook> wishLists = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					wishLists.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return wishLists;
	}

	/**
	 * Only rows holding exactly 0 match; a NULL in isDeliveredToServer satisfies neither = 0 nor =
	 * 1.
	 */
	public ArrayList<HoldBook> getNotDeliveredBooks() {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ " WHERE " + isDeliveredToServer + " = 0", null);
		ArrayList<HoldBook> wishLists = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					wishLists.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return wishLists;
	}

	/**
	 * Rows with isUserBook = 1, whether set by insertBook, updateBook, updateFileName or
	 * setUserBook.
	 */
	public ArrayList<HoldBook> getUserBooks() {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
				+ " WHERE " + isUserBook + " = 1 ",
						null);
		ArrayList<HoldBook> wishLists = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					wishLists.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return wishLists;
	}

	/**
	 * Returns every row as a new HoldBook, in the order SQLite yields them.
	 */
	public ArrayList<HoldBook> getAllBooks() {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName
						, null);
		ArrayList<HoldBook> wishLists = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					wishLists.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return wishLists;
	}

	/**
	 * Runs the same unfiltered query as getAllBooks and builds the same kind of list.
	 */
	public ArrayList<HoldBook> getBookList() {
		database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName, null);
		ArrayList<HoldBook> books = new ArrayList<HoldBook>();
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					HoldBook book = new HoldBook();
					books.add(fillBook(cursor, book));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return books;
	}

	/**
	 * Matches by bookId through quote. The percent is stored without any range check.
	 */
	public boolean setAudioTotalPercent(String bId, int percent) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(audioTotalPercent, percent);
		if ((int) database.update(tableName, value,
				bookId + " = " + quote(bId), null) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}
	
	/**
	 * Sets pk, which fillBook loads into tag, replacing the '0' default.
	 */
	public boolean setPk(String bId, String pkString) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(pk, pkString);
		if ((int) database.update(tableName, value,
				bookId + " = " + quote(bId), null) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}
	
	/**
	 * Keyed by fileName rather than bookId, as are setReadPosition and setLastIndex, so every row
	 * sharing the file name is updated.
	 */
	public boolean setReadPercentage(String bFileName, int percent) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(readPercentage, percent);
		if ((int) database.update(tableName, value,
				fileName + " = " + quote(bFileName), null) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * The float goes into a REAL column and is read back with getFloat into positionTmp.
	 */
	public boolean setReadPosition(String bFileName, float position) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(readPosition, position);
		if ((int) database.update(tableName, value,
				fileName + " = " + quote(bFileName), null) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	/**
	 * Writes the lastIndex column for every row sharing the file name; fillBook reads it back with
	 * getInt.
	 */
	public boolean setLastIndex(String bFileName, int lastIndexInt) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(lastIndex, lastIndexInt);
		if ((int) database.update(tableName, value,
				fileName + " = " + quote(bFileName), null) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}
	
	/**
	 * Sets raps, which fillBook loads into localFile.
	 */
	public boolean setRaps(String bId, String rapsString) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(raps, rapsString);
		if ((int) database.update(tableName, value,
				bookId + " = " + quote(bId), null) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}
	
	/**
	 * Writes crc as given; fillBook parses it with getLong into sortKey, and text that is not a
	 * number reads back as 0.
	 */
	public boolean setCrc(String bId, String crcString) {
		database = this.getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put(crc, crcString);
		if ((int) database.update(tableName, value,
				bookId + " = " + quote(bId), null) > 0) {
			database.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The branches are exclusive, so each one lists every column its old version lacks and
		// reaches version 5 in a single step. For example, a version 2 file gains free, narrator,
		// audioTotalPercent, isUserBook, readPosition and lastIndex. An old version outside 1 to 4
		// gets no changes.
		if (newVersion > oldVersion) {
			if (oldVersion == 4) {
				// Version 4 files already have every column except these three. Their defaults
				// give existing rows isUserBook 0, lastIndex 0 and readPosition 0.
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ isUserBook + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ lastIndex + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ readPosition + " REAL DEFAULT 0");
			} else if (oldVersion == 3) {
				// narrator can be added as NOT NULL only because it carries a default, which
				// SQLite needs in order to fill the rows that already exist.
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ narrator + " TEXT NOT NULL DEFAULT '0'");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+  audioTotalPercent + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ isUserBook + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ readPosition + " REAL DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ lastIndex + " INTEGER DEFAULT 0");
			} else if (oldVersion == 2) {
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + free
						+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ narrator + " TEXT NOT NULL DEFAULT '0'");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+  audioTotalPercent + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ isUserBook + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ readPosition + " REAL DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ lastIndex + " INTEGER DEFAULT 0");
			} else if (oldVersion == 1) {
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + favorites
						+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + free
						+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + reading
						+ " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + hasRead
						+ " INTEGER DEFAULT 0");
				// This default of 1 counts existing rows as delivered, so they stay out of
				// getNotDeliveredBooks. Every other flag added here defaults to 0.
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ isDeliveredToServer + " INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ narrator + " TEXT NOT NULL DEFAULT '0'");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+  audioTotalPercent + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
						+ isUserBook + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ readPosition + " REAL DEFAULT 0");
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "+ lastIndex + " INTEGER DEFAULT 0");
			}
		}

	}

}
