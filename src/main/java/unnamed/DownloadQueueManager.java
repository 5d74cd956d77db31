/*
 * Keeps a download queue of audiobook parts in the SQLite table DownloadQueueTable, one row per
 * unique part id. add upserts a track's book id, titles and part ids, choosing update or insert
 * through exists; removal works by unique part id or for a whole book, and readers return tracks
 * newest first by _id. Only those six columns round-trip through fillFromCursor, so other
 * AudiobookTrack fields of a read track stay at their defaults. Each call reopens the writable
 * database into the shared database field.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

public class DownloadQueueManager {


    public Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper = null;
    /**
     * Lazily created by getInstance; contexts passed on later calls are ignored.
     */
    private static DownloadQueueManager instance;

    public DownloadQueueManager(Context context) {

        this.context = context;
        helper = new DatabaseHelper(App.applicationContext);
    }

    public static synchronized DownloadQueueManager getInstance(Context c) {
        if (instance == null) {
            instance = new DownloadQueueManager(c);
        }

        return instance;
    }

    /**
     * Removes every queued row in one statement; errors are printed and swallowed.
     */
    public void clearAll() {
        try {
            database = helper.getWritableDatabase();
            database.execSQL("delete from DownloadQueueTable");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a book's rows by two routes: a background task lists them and removes each by unique
     * part id, while the calling thread deletes the same rows at once through the _id IN subquery.
     * The two can run in either order, and whichever runs second finds fewer or no rows left.
     */
    public void removeByBookId(final String book_id) {
        try {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    try {

                        ArrayList<AudiobookTrack> queuedTracks = getByBookId(book_id);
                        for (AudiobookTrack track : queuedTracks) {
                            track.getFileKey();
                            removeByUniquePartId(track.getFileKey());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            database = helper.getWritableDatabase();
            database.delete("DownloadQueueTable", "_id IN (SELECT _id FROM DownloadQueueTable  where bookId = ?)",
                    new String[]{String.valueOf(book_id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The row is keyed on the file key (uniquePartId), so adding the same part twice rewrites one
     * row instead of adding a second. A null track writes nothing.
     */
    public void add(final AudiobookTrack audioPart) {

        try {
            database = helper.getWritableDatabase();

            if (audioPart != null) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("bookId", audioPart.getBookId());
                    cv.put("bookName", audioPart.getBookTitle());
                    cv.put("partName", audioPart.getFileTitle());
                    cv.put("partID", audioPart.getFileId());
                    cv.put("uniquePartId", audioPart.getFileKey());
                    cv.put("uniquePartName", audioPart.getSearchKey());

                    if (exists(audioPart.getFileKey())) {
                        database.update("DownloadQueueTable", cv, "uniquePartId = ?",
                                new String[]{String.valueOf(audioPart.getFileKey())});
                    } else {
                        database.insert("DownloadQueueTable", null, cv);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * A null or empty id skips the database; returns true when at least one row was deleted.
     */
    public boolean removeByUniquePartId(String uniquePartId) {
        int rowDeleted = 0;
        boolean state = false;
        if (uniquePartId != null && !uniquePartId.equals("") && !uniquePartId.isEmpty()) {
            database = helper.getWritableDatabase();
            rowDeleted = database.delete("DownloadQueueTable", "uniquePartId=?", new String[]{uniquePartId});
        }

        if (rowDeleted > 0)
            state = true;

        return state;
    }

    /**
     * Takes the unique part id, not partID; an empty string returns false without querying.
     */
    public Boolean exists(final String partId) {

        if (partId.isEmpty())
            return false;
        database = helper.getWritableDatabase();
        final Cursor cursor = database.rawQuery("SELECT * FROM DownloadQueueTable  where uniquePartId = ?",
                new String[]{partId});
        if (cursor != null && cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            if (cursor != null)
                cursor.close();
            return true;
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Ordered by _id descending, so the most recently inserted row comes first; an update keeps
     * its row's original _id and therefore its place.
     */
    public ArrayList<AudiobookTrack> getAll() {
        Cursor cursor = null;
        final ArrayList<AudiobookTrack> tracks = new ArrayList<>();
        try {
            database = helper.getWritableDatabase();
            cursor = database.rawQuery("Select * from DownloadQueueTable order by _id DESC", null);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    final AudiobookTrack audioPart = new AudiobookTrack();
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
     * Same newest-first ordering as getAll, limited to one book; the cursor is closed on both
     * paths.
     */
    public ArrayList<AudiobookTrack> getByBookId(String book_id) {
        Cursor cursor = null;
        final ArrayList<AudiobookTrack> tracks = new ArrayList<>();
        try {
            String query = "Select * from DownloadQueueTable where bookId = ? order by _id DESC";
            database = helper.getWritableDatabase();
            cursor = database.rawQuery(query, new String[]{String.valueOf(book_id)});
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    final AudiobookTrack audioPart = new AudiobookTrack();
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
     * Reads _id as fileIndex plus exactly the six columns add writes.
     */
    private AudiobookTrack fillFromCursor(Cursor cursor, AudiobookTrack audioPart) {
        audioPart.setFileIndex(cursor.getInt(cursor.getColumnIndex("_id")));
        audioPart.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
        audioPart.setBookTitle(cursor.getString(cursor.getColumnIndex("bookName")));
        audioPart.setFileTitle(cursor.getString(cursor.getColumnIndex("partName")));
        audioPart.setFileId(cursor.getString(cursor.getColumnIndex("partID")));
        audioPart.setFileKey(cursor.getString(cursor.getColumnIndex("uniquePartId")));
        audioPart.setSearchKey(cursor.getString(cursor.getColumnIndex("uniquePartName")));
        return audioPart;
    }
}
