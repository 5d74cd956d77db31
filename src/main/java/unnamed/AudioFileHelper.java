package unnamed;

import android.content.Context;

import com.soldaria.MainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Where an audio book's chapters live on disk (one folder per book in the data folder) and what is
 * known of them.
 */
public class AudioFileHelper {

    /**
     * One folder per book under MainActivity.dataDir, named by the book id, e.g. <dataDir>/42 for
     * book 42.
     */
    public static String getBookFolder(String bookId) {
        return MainActivity.dataDir + "/" + bookId;
    }

    public static String buildFilePath(String bookId, String fileId) {
        // Each chapter is one mp3 named by its file id: book 42 and file 7 give
        // <dataDir>/42/7.mp3.
        return getBookFolder(bookId) + "/" + fileId + ".mp3";
    }

    public static String getLocalFilePath(String bookId, String fileId) {
        return buildFilePath(bookId, fileId);
    }

    public static void ensureBookDir(String bookId) {
        // The mkdirs result is ignored, so a folder that already exists is fine.
        new File(getBookFolder(bookId)).mkdirs();
    }

    public static void prepareBookFiles(Context context, String bookId) {
        MainActivity.ensureStorageDirs();
        ensureBookDir(bookId);
    }

    public static boolean isDownloaded(String bookId, String fileId) {
        // Only the file's existence is checked, not its size or content.
        return new File(buildFilePath(bookId, fileId)).exists();
    }

    /** Whether the chapter can be played from its file. */
    public static boolean matches(String bookId, String fileId) {
        return isDownloaded(bookId, fileId);
    }

    /** The chapter last played of the book; an empty track when none was. */
    public static AudiobookTrack getTrack(Context context, String bookId) {
        return RecentPlayManager.getInstance(context).getByBookId(bookId);
    }

    public static ArrayList<AudiobookTrack> getTracks(Context context, String bookId) {
        return CoreBookPlayManager.getInstance(context).getPartsByBookId(bookId);
    }

    /** [total bytes, total seconds] of the book's chapters. */
    public static ArrayList<Double> getSizeAndDuration(Context context, String bookId) {
        double bytes = 0, seconds = 0;
        for (AudiobookTrack track : getTracks(context, bookId)) {
            bytes += track.getFileSize();
            try {
                // A duration that is not a number is logged and skipped. The total seconds then
                // leave out that chapter, while its bytes still count.
                seconds += Double.parseDouble(track.getDuration());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        ArrayList<Double> result = new ArrayList<>();
        result.add(bytes);
        result.add(seconds);
        return result;
    }

    public static void onBookOpened(Context context, String bookId) {
        // Stored in whole seconds: 5500 ms gives 5.
        new BookDatabaseHelper(context).updateLastModify(bookId, System.currentTimeMillis() / 1000);
    }

    public static boolean isNightMode(Context context) {
        // Mode 0 is private. Night mode is off until it is first set.
        return context.getSharedPreferences("fennodor", 0).getBoolean("audioNightMode", false);
    }

    public static void setNightMode(Context context, boolean nightMode) {
        context.getSharedPreferences("fennodor", 0).edit().putBoolean("audioNightMode", nightMode).apply();
    }
}
