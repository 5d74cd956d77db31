/*
 * Persists per-part playback records for audiobooks in the SQLite table CoreBookPlay and turns
 * rows back into AudiobookTrack objects. save upserts a row keyed on the pair of part id and book
 * id, using exists to choose between update and insert. The readers query by unique part id, by
 * book with isFavorite set, or by book ordered by indexKey, and each maps rows through
 * fillFromCursor. Every method reopens the writable database from one DatabaseHelper into the
 * shared database field, and getInstance hands out one shared manager.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class CoreBookPlayManager {


    /**
     * Kept only as given; the database helper is built from App.applicationContext, not from this
     * value.
     */
    public Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper = null;
    /**
     * Created lazily by getInstance, so the first caller's context is the one stored and later
     * contexts are ignored.
     */
    private static CoreBookPlayManager instance;

    /**
     * Public, so constructing directly gives a manager with its own DatabaseHelper, separate from
     * the shared instance.
     */
    public CoreBookPlayManager(Context context) {

        this.context = context;
        helper = new DatabaseHelper(App.applicationContext);
    }

    public static synchronized CoreBookPlayManager getInstance(Context c) {
        if (instance == null) {
            instance = new CoreBookPlayManager(c);
        }

        return instance;
    }

    // Intentionally empty hook called after database operations.
    private void refresh() {

    }

    /**
     * Matches on both partID and bookId, so the same part id under two books counts as two
     * separate records. Returns false only when the query yields zero rows.
     */
    public Boolean exists(final AudiobookTrack audioPart) {

        database = helper.getWritableDatabase();
        final Cursor cursor = database.rawQuery("SELECT * FROM CoreBookPlay  where partID = ? AND bookId = ?",
                new String[]{String.valueOf(audioPart.getFileId()), String.valueOf(audioPart.getBookId())});
        if (cursor != null && cursor.getCount() == 0) {
            closeCursor(cursor);
            return false;
        } else {
            closeCursor(cursor);
            return true;
        }
    }

    public void clearAll() {
        try {
            database = helper.getWritableDatabase();
            database.execSQL("delete from CoreBookPlay");
            refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * index is stored as indexKey, the sort key getPartsByBookId orders by. Failures are printed
     * and swallowed, so the caller gets no sign that nothing was written.
     */
    public void save(final AudiobookTrack audioPart, int index) {

        try {
            database = helper.getWritableDatabase();

            if (audioPart != null) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("bookId", audioPart.getBookId());
                    cv.put("indexKey", index);
                    cv.put("bookName", audioPart.getBookTitle());
                    cv.put("bookImage", audioPart.getDescription());
                    cv.put("track_size", audioPart.getFileSize());
                    cv.put("partName", audioPart.getFileTitle());
                    cv.put("fileUrl", audioPart.getFileUrl());
                    cv.put("partID", audioPart.getFileId());
                    cv.put("uniquePartId", audioPart.getFileKey());
                    cv.put("uniquePartName", audioPart.getSearchKey());
                    cv.put("note", audioPart.getFileHash());
                    cv.put("crc", audioPart.getCrc());
                    cv.put("duration", audioPart.getDuration());
                    cv.put("sectionNumber", audioPart.getSectionNo());
                    cv.put("path", AudioFileHelper.buildFilePath(audioPart.getBookId(), audioPart.getFileId()));
                    // Position and rating are written as text by string concatenation, e.g. 12.5f
                    // becomes "12.5"; fillFromCursor reads them back with getFloat and getInt.
                    cv.put("audioProgress", audioPart.getPosition() + "");
                    cv.put("audioProgressSec", audioPart.getRating() + "");
                    // Stamped with the current wall-clock millis on every save; fillFromCursor
                    // does not read it back.
                    cv.put("lastPlayTime", System.currentTimeMillis() + "");
                    // Booleans are stored as 1 or 0 and restored by comparing the column with 1.
                    cv.put("isFavorite", audioPart.isFavorite() ? 1 : 0);
                    cv.put("isReading", audioPart.isCurrent() ? 1 : 0);
                    cv.put("isSample", audioPart.isSample() ? 1 : 0);

                    // The update uses the same partID and bookId pair that exists checked, so it
                    // rewrites the row(s) exists found instead of adding another.
                    if (exists(audioPart)) {
                        database.update("CoreBookPlay", cv, "  partID = ? AND bookId=  ?",
                                new String[]{String.valueOf(audioPart.getFileId()), String.valueOf(audioPart.getBookId())});
                    } else {
                        database.insert("CoreBookPlay", null, cv);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        refresh();
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
        refresh();
    }

    /**
     * Returns true only when at least one row with this uniquePartId received the new crc; an
     * empty id skips the database and returns false.
     */
    public boolean updateCrc(String uniquePartId, String crc) {

        boolean state = false;

        int rowUpdated = 0;
        if (!uniquePartId.equals("") && !uniquePartId.isEmpty() && uniquePartId != null) {
            database = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("crc", crc);
            rowUpdated = database.update("CoreBookPlay", cv, "uniquePartId = ?", new String[]{uniquePartId});
            refresh();
        }

        if (rowUpdated > 0)
            state = true;

        return state;
    }

    /**
     * Always returns a track object; with no matching row its fields stay at AudiobookTrack
     * defaults. If several rows match, each overwrites the same object, so the last row read wins.
     */
    public AudiobookTrack getByUniquePartId(String uniqueId) {

        final AudiobookTrack audio = new AudiobookTrack();
        database = helper.getWritableDatabase();
        final Cursor cursor = database.rawQuery("SELECT * FROM CoreBookPlay  where uniquePartId = ?",
                new String[]{String.valueOf(uniqueId)});
        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                fillFromCursor(cursor, audio);
            }
        }
        closeCursor(cursor);
        return audio;
    }

    /**
     * Rows come back in whatever order SQLite yields, as the query has no ORDER BY. The cursor is
     * closed on both the normal and the exception path.
     */
    public ArrayList<AudiobookTrack> getFavorites(String book_id) {
        Cursor cursor = null;
        ArrayList<AudiobookTrack> tracks = new ArrayList<>();
        try {
            String query = "Select * from CoreBookPlay where bookId = ? AND isFavorite=1";
            database = helper.getWritableDatabase();
            cursor = database.rawQuery(query, new String[]{String.valueOf(book_id)});
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    AudiobookTrack audioPart = new AudiobookTrack();
                    fillFromCursor(cursor, audioPart);
                    tracks.add(audioPart);
                }
            }
            closeCursor(cursor);
        } catch (Exception e) {
            closeCursor(cursor);
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Sorted by the index passed to save, e.g. rows saved with indexes 2, 0, 1 come back as 0, 1,
     * 2. On an exception the list holds whatever rows were read before it.
     */
    public ArrayList<AudiobookTrack> getPartsByBookId(String book_id) {
        Cursor cursor = null;
        ArrayList<AudiobookTrack> tracks = new ArrayList<>();
        try {
            String query = "Select * from CoreBookPlay where bookId = ? order by indexKey ASC";
            database = helper.getWritableDatabase();
            cursor = database.rawQuery(query, new String[]{String.valueOf(book_id)});
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    AudiobookTrack audioPart = new AudiobookTrack();
                    fillFromCursor(cursor, audioPart);
                    tracks.add(audioPart);
                }
            }
            closeCursor(cursor);
        } catch (Exception e) {
            closeCursor(cursor);
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Column names differ from setter names: path fills sectionName, bookImage fills description,
     * audioProgressSec fills rating and indexKey fills progress, mirroring how save wrote them,
     * and _id becomes fileIndex. getColumnIndex returns -1 for an absent column, so every listed
     * column must exist in the table.
     */
    private AudiobookTrack fillFromCursor(Cursor cursor, AudiobookTrack audioPart) {
        audioPart.setFileIndex(cursor.getInt(cursor.getColumnIndex("_id")));
        audioPart.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
        audioPart.setBookTitle(cursor.getString(cursor.getColumnIndex("bookName")));
        audioPart.setFileTitle(cursor.getString(cursor.getColumnIndex("partName")));
        audioPart.setFileId(cursor.getString(cursor.getColumnIndex("partID")));
        audioPart.setFileKey(cursor.getString(cursor.getColumnIndex("uniquePartId")));
        audioPart.setSearchKey(cursor.getString(cursor.getColumnIndex("uniquePartName")));
        audioPart.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
        audioPart.setFileHash(cursor.getString(cursor.getColumnIndex("note")));
        audioPart.setSectionName(cursor.getString(cursor.getColumnIndex("path")));
        audioPart.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
        audioPart.setFavorite(cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1);
        audioPart.setCurrent(cursor.getInt(cursor.getColumnIndex("isReading")) == 1);
        audioPart.setSample(cursor.getInt(cursor.getColumnIndex("isSample")) == 1);
        audioPart.setPosition(cursor.getFloat(cursor.getColumnIndex("audioProgress")));
        audioPart.setRating(cursor.getInt(cursor.getColumnIndex("audioProgressSec")));
        audioPart.setCrc(Long.valueOf(cursor.getLong(cursor.getColumnIndex("crc"))));
        audioPart.setSectionNo(cursor.getString(cursor.getColumnIndex("sectionNumber")));
        audioPart.setDescription(cursor.getString(cursor.getColumnIndex("bookImage")));
        audioPart.setFileSize(cursor.getLong(cursor.getColumnIndex("track_size")));
        audioPart.setProgress(cursor.getInt(cursor.getColumnIndex("indexKey")));
        return audioPart;
    }
}
