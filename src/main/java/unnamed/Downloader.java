/*
 * Keeps one shared downloader: create makes a DownloadTask for a URL, and a list of running tasks,
 * changed by add and remove from within the package, is what pauseAll walks to pause each one; all
 * list access holds the instance lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's file downloader (the update screen's): creates tasks and pauses all that run.
 */
public class Downloader {

    private static Downloader instance;
    private final List<DownloadTask> running = new ArrayList<>();

    public static synchronized Downloader getInstance() {
        if (instance == null)
            instance = new Downloader();
        return instance;
    }

    public DownloadTask create(String url) {
        return new DownloadTask(url);
    }

    synchronized void add(DownloadTask task) {
        running.add(task);
    }

    synchronized void remove(DownloadTask task) {
        running.remove(task);
    }

    public synchronized void pauseAll() {
        for (DownloadTask task : running)
            task.pause();
    }
}
