/*
 * Remembers the last played part of each audiobook in the SQLite table RecentPlay, keyed on book
 * id. save overwrites that book's row, or inserts one when exists finds none, so the row reflects
 * the latest save; getByBookId reads it back through fillFromCursor. Every method reopens the
 * writable database into the shared database field, and getInstance returns one shared manager.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class RecentPlayManager {


    public Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper = null;
    /**
     * Lazily created by getInstance; the first caller's context is stored and later ones ignored.
     */
    private static RecentPlayManager instance;

    public RecentPlayManager(Context context) {

        this.context = context;
        helper = new DatabaseHelper(App.applicationContext);
    }


    public static synchronized RecentPlayManager getInstance(Context c) {
        if (instance == null) {
            instance = new RecentPlayManager(c);
        }

        return instance;
    }

    /**
     * Matches on bookId alone, unlike the per-part check in CoreBookPlayManager, so any part saved
     * for the book makes this true.
     */
    public Boolean exists(final AudiobookTrack audiobookTrack) {

        database = helper.getWritableDatabase();
        final Cursor cursor = database.rawQuery("SELECT * FROM RecentPlay  where bookId= ?",
                new String[]{String.valueOf(audiobookTrack.getBookId())});
        if (cursor != null && cursor.getCount() == 0) {
            closeCursor(cursor);
            return false;
        } else {
            closeCursor(cursor);
            return true;
        }
    }

    /**
     * A null where clause deletes every row.
     */
    public void clearAll() {
        try {
            database = helper.getWritableDatabase();
            database.delete("RecentPlay", null, null);
            refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * index goes to indexKey and comes back as progress. Failures are printed and swallowed.
     * Unlike CoreBookPlayManager.save, no track_size is written, so a read-back track keeps its
     * default file size.
     */
    public void save(final AudiobookTrack audioPart, int index) {

        try {
            database = helper.getWritableDatabase();

            if (audioPart != null) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("indexKey", index);
                    cv.put("bookId", audioPart.getBookId());
                    cv.put("bookName", audioPart.getBookTitle());
                    cv.put("partName", audioPart.getFileTitle());
                    cv.put("bookImage", audioPart.getDescription());
                    cv.put("fileUrl", audioPart.getFileUrl());
                    cv.put("partID", audioPart.getFileId());
                    cv.put("note", audioPart.getFileHash());
                    cv.put("crc", audioPart.getCrc());
                    cv.put("uniquePartId", audioPart.getFileKey());
                    cv.put("uniquePartName", audioPart.getSearchKey());
                    cv.put("duration", audioPart.getDuration());
                    cv.put("sectionNumber", audioPart.getSectionNo());
                    cv.put("path", AudioFileHelper.buildFilePath(audioPart.getBookId(), audioPart.getFileId()));
                    cv.put("audioProgress", audioPart.getPosition() + "");
                    cv.put("audioProgressSec", audioPart.getRating() + "");
                    // Updated on every save, so it holds the time of the latest save for the book;
                    // fillFromCursor does not read it.
                    cv.put("lastPlayTime", System.currentTimeMillis() + "");
                    cv.put("isFavorite", audioPart.isFavorite() ? 1 : 0);
                    cv.put("isReading", audioPart.isCurrent() ? 1 : 0);
                    cv.put("isSample", audioPart.isSample() ? 1 : 0);

                    // Saving part B of a book whose row holds part A replaces A's values, such as
                    // partID and audioProgress, with B's in the same row.
                    if (exists(audioPart)) {
                        database.update("RecentPlay", cv, "bookId= ?", new String[]{String.valueOf(audioPart.getBookId())});
                    } else {
                        database.insert("RecentPlay", null, cv);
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

    // Intentionally empty hook called after database operations.
    private void refresh() {

    }

    /**
     * Returns an empty AudiobookTrack when no row exists for the book; if several rows match, each
     * overwrites the same object and the last read wins.
     */
    public AudiobookTrack getByBookId(String bookId) {

        final AudiobookTrack audio = new AudiobookTrack();
        database = helper.getWritableDatabase();
        final Cursor cursor = database.rawQuery("SELECT * FROM RecentPlay  where bookId = ?",
                new String[]{String.valueOf(bookId)});
        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                fillFromCursor(cursor, audio);
            }
        }
        closeCursor(cursor);
        return audio;
    }

    /**
     * Same column-to-setter mapping as CoreBookPlayManager's reader, minus track_size: path fills
     * sectionName, audioProgressSec fills rating and indexKey fills progress.
     */
    private AudiobookTrack fillFromCursor(Cursor cursor, AudiobookTrack audioPart) {
        audioPart.setFileIndex(cursor.getInt(cursor.getColumnIndex("_id")));
        audioPart.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
        audioPart.setBookTitle(cursor.getString(cursor.getColumnIndex("bookName")));
        audioPart.setFileTitle(cursor.getString(cursor.getColumnIndex("partName")));
        audioPart.setFileId(cursor.getString(cursor.getColumnIndex("partID")));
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
        audioPart.setFileKey(cursor.getString(cursor.getColumnIndex("uniquePartId")));
        audioPart.setSearchKey(cursor.getString(cursor.getColumnIndex("uniquePartName")));
        audioPart.setSectionNo(cursor.getString(cursor.getColumnIndex("sectionNumber")));
        audioPart.setDescription(cursor.getString(cursor.getColumnIndex("bookImage")));
        audioPart.setProgress(cursor.getInt(cursor.getColumnIndex("indexKey")));
        return audioPart;
    }
}
