/*
 * start registers the task with Downloader and runs download on a new thread, which appends to
 * whatever the file already holds by asking the server for the remaining byte range. Each stage
 * goes through post, which runs on the main thread, removes the task from Downloader on
 * completion, pause or error, and then calls the listener. setPath must come before start, because
 * download reads the path on its own thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file on its own thread, resuming a partial file; pausing stops it and
 * keeps what was written.
 */
public class DownloadTask {

    private final String url;
    private String path;
    private DownloadListener listener;
    /**
     * pause writes this on the caller's thread, and the download thread reads it after every
     * chunk.
     */
    private volatile boolean paused;
    private final Handler main = new Handler(Looper.getMainLooper());

    DownloadTask(String url) {
        this.url = url;
    }

    public DownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    public DownloadTask setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        Downloader.getInstance().add(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    void pause() {
        paused = true;
    }

    private void download() {
        int soFar = 0, total = 0;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            soFar = (int) file.length();
            post(Event.PENDING, soFar, total, null);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (soFar > 0)
                connection.setRequestProperty("Range", "bytes=" + soFar + "-");
            // A server that ignores Range answers 200 instead of 206. The download then starts
            // over, and setLength below truncates the file to zero.
            boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!resumed)
                soFar = 0;
            // For example, 1000 bytes on disk and a 206 reply with 4000 bytes left give a total of
            // 5000. An unknown length of -1 makes total one less than soFar.
            total = soFar + connection.getContentLength();
            post(Event.CONNECTED, soFar, total, null);
            InputStream in = connection.getInputStream();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.setLength(soFar);
            out.seek(soFar);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // This is checked only after a read returns, so the bytes of that read are dropped
                // unwritten. The file then ends at soFar, which is where the next start resumes.
                if (paused) {
                    out.close();
                    in.close();
                    post(Event.PAUSED, soFar, total, null);
                    return;
                }
                out.write(buffer, 0, count);
                soFar += count;
                post(Event.PROGRESS, soFar, total, null);
            }
            out.close();
            in.close();
            post(Event.BLOCK_COMPLETE, soFar, total, null);
            post(Event.COMPLETED, soFar, total, null);
        } catch (Exception e) {
            post(Event.ERROR, soFar, total, e);
        }
    }

    private enum Event {PENDING, CONNECTED, PROGRESS, BLOCK_COMPLETE, COMPLETED, PAUSED, ERROR}

    private void post(final Event event, final int soFar, final int total, final Throwable error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // This runs before the listener check, so a finished task leaves Downloader even
                // when it has no listener.
                if (event == Event.COMPLETED || event == Event.PAUSED || event == Event.ERROR)
                    Downloader.getInstance().remove(DownloadTask.this);
                if (listener == null)
                    return;
                switch (event) {
                    case PENDING:
                        listener.onPending(DownloadTask.this, soFar, total);
                        break;
                    case CONNECTED:
                        // No ETag is read, so null is passed. isContinue is true only when the
                        // download resumes a non-empty file.
                        listener.onConnected(DownloadTask.this, null, soFar > 0, soFar, total);
                        break;
                    case PROGRESS:
                        listener.onProgress(DownloadTask.this, soFar, total);
                        break;
                    case BLOCK_COMPLETE:
                        listener.onBlockComplete(DownloadTask.this);
                        break;
                    case COMPLETED:
                        listener.onCompleted(DownloadTask.this);
                        break;
                    case PAUSED:
                        listener.onPaused(DownloadTask.this, soFar, total);
                        break;
                    default:
                        listener.onError(DownloadTask.this, error);
                }
            }
        });
    }
}
