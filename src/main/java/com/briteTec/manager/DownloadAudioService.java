/*
 * Downloads audiobook track files in a background service, one at a time, from a queue held by
 * DownloadQueueManager. DownloadTask keeps a local snapshot of that queue. It takes the last
 * entry, resumes any partial temp file with an HTTP Range request, and checks the server's crc
 * header against the CRC stored in CoreBookPlayManager. It then streams bytes into the temp file
 * and copies the file to its final path once the CRC matches. A local broadcast receiver and the
 * static isServiceRunning flag share state with the worker thread to cancel one part, a whole
 * book, or a queued entry. Progress, errors and completion go out as broadcasts and notifications.
 */
package com.briteTec.manager;

import com.fennodor.neyestan.white.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import unnamed.ApiMethods;
import unnamed.AudioFileHelper;
import unnamed.AudiobookTrack;
import unnamed.CoreBookPlayManager;
import unnamed.DownloadQueueManager;
import unnamed.FileUtils;
import unnamed.SignedRequest;

/**
 * Started service with no binding. Its lifetime is tied to the single DownloadTask created in
 * onCreate, which stops the service once the shared queue is empty.
 */
public class DownloadAudioService extends Service {
    /**
     * Chunk size in bytes (320 KiB), used both for network reads and for CRC computation.
     */
    public static int BUFFER_SIZE = 1024 * 320;
    public static String ALL_DOWNLOAD_CANCEL_KEY = "allDownloadCancel";
    public static ArrayList<String> bookIdList = new ArrayList<String>();
    public static String BOOK_DOWNLOADED_ACTION = "bookIsDownloaded";
    public static String ON_CLICK_INTENT_KEY = "onClickIntentKey";
    public static int RESULT_FAILED = -2;
    public static int RESULT_ERROR = -3;
    public static String CANCEL_DOWNLOAD_ACTION = "CANCEL_AUDIO_DOWNLOAD_BOOK";
    public static String ALL_DOWNLOAD_FINISHED_KEY = "finishedAllDownloadKey";
    public static String ALL_DOWNLOAD_CANCELED_KEY = "ALL_DOWNLOAD_IS_CANCELED";
    /**
     * Static, so it outlives any one instance. onCreate returns early while it is true. cancelBook
     * and onDestroy clear it, and the read loop stops the current transfer when it sees false.
     */
    protected static boolean isServiceRunning = false;
    protected static boolean isDownloading = false;
    static int ERROR_NOTIFICATION_ID = 1010;
    /**
     * File key of the part being downloaded. The receiver and every broadcast use it to identify
     * that part.
     */
    String currentUniqueId = "";
    String bookName = "";
    boolean isStopRequested = false;
    /**
     * Holds the book id of the current track, not a file id. It is parsed with Integer.parseInt
     * for notification ids and request codes, so it must be a numeric string.
     */
    String currentTrackId = "0";
    /**
     * Set to currentUniqueId to ask the worker thread to abandon the current part. It is reset to
     * empty at the start of each queue iteration.
     */
    String cancelledUniqueId = "";
    /**
     * Online failures each take a new id from this counter, so separate failures stay as separate
     * notifications.
     */
    int errorNotificationId = 99;
    private NotificationManager notificationManager;
    private Handler mainHandler;
    private String currentFolder;
    public Context appContext;
    public NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationView;
    private int progressState = 0;
    private DownloadTask downloadTask = null;
    /**
     * Registered with LocalBroadcastManager for CANCEL_DOWNLOAD_ACTION, so onReceive runs on the
     * main thread while the download runs on a pool thread.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling the part currently downloading only flags it. The read loop notices the
            // flag after its next chunk, closes the file and removes the entry.
            if (intent.hasExtra("UNIQUE_ID") && intent.getStringExtra("UNIQUE_ID").equals(currentUniqueId)) {
                cancelledUniqueId = currentUniqueId;
            } else if (intent.hasExtra(ALL_DOWNLOAD_CANCEL_KEY) && intent.hasExtra(ALL_DOWNLOAD_CANCEL_KEY) && intent.hasExtra("ID")) {
                // A request carrying the all-cancel key and a book ID drops every queued part of
                // that book.
                cancelBook(intent.getStringExtra("ID"));
            } else if (intent.hasExtra("UNIQUE_ID")) {
                // A unique id that is not the current part belongs to a waiting entry, so removing
                // it from the queue is enough.
                removeFromQueue(intent.getStringExtra("UNIQUE_ID"));
            }
        }
    };

    /**
     * Returns the CRC32 of the file's contents, or -1 if the file cannot be opened or read. The
     * caller compares the result with the value from the server's crc header.
     */
    public static long calculateCrc32(String filePath) {
        long crc = -1L;
        try {
            InputStream inputStream;
            inputStream = new BufferedInputStream(new FileInputStream(filePath));
            CRC32 crc32 = new CRC32();
            int cnt;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Reads chunk by chunk and stops after the first read that returns fewer than
            // BUFFER_SIZE bytes.
            do {
                cnt = inputStream.read(buffer);
                crc32.update(buffer, 0, cnt);
            } while (cnt == BUFFER_SIZE);

            crc = crc32.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            crc = -1L;
        }
        return crc;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away clears every notification this service posted, including the
        // progress one.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate. The task is cancelled so the worker
        // loop does not keep writing after the service is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        if (downloadTask != null && !downloadTask.isCancelled())
            downloadTask.cancel(true);
        isServiceRunning = false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        // The static flag makes onCreate a no-op if a previous instance is still marked as
        // running, so two download tasks are not started.
        if (isServiceRunning) {
            return;
        }
        isServiceRunning = true;
        appContext = getApplicationContext();
        mainHandler = new Handler();

        // The receiver must be registered before the task starts, so cancel requests are seen from
        // the first transfer onward.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter(CANCEL_DOWNLOAD_ACTION));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationView = new RemoteViews(getPackageName(), R.layout.layout_of_custom_notification_book_download);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The thread pool executor lets this task run even when other AsyncTasks occupy the serial
        // executor. onPreExecute runs synchronously here and loads the queue before doInBackground
        // begins.
        downloadTask = new DownloadTask();
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        super.onCreate();
    }

    /**
     * Builds a signed AUDIO_FILE_GET request URL carrying the session, book_id and file_id. It
     * returns an empty string on any exception, which then makes new URL throw inside
     * doInBackground and sends that part down the generic failure path.
     */
    private String getDownloadUrl(String book_id, String file_id) {
        String url = "";
        try {
            SignedRequest df = ConfigClass.createRequest(appContext, ApiMethods.AUDIO_FILE_GET, true);
            df.addParam("session", ConfigClass.getSession(appContext)).addParam("book_id", book_id).addParam("file_id", file_id);
            url = ConfigClass.buildRequestUrl(df);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then
     * starts a fresh task from whatever the queue manager holds.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Posts a fixed-id error notification. The click intent it prepares carries the track id and
     * the temp file name under reload_book.
     */
    private void showConnectionErrorNotification(String reloadBookName, boolean isDelete) {
        PendingIntent contentIntent;
        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext());

        b.setContentText(getResources().getString(R.string.error_in_download)).setSmallIcon(R.drawable.download_audio_icon);

        Notification notification = b.build();
        Intent onClickIntent = new Intent(this, SyviLix.class);

        onClickIntent.putExtra("track_id", currentTrackId);
        onClickIntent.putExtra("reload_book", reloadBookName);
        onClickIntent.setFlags(0);
        contentIntent = PendingIntent.getActivity(this, Integer.parseInt(currentTrackId), onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(404, notification);
    }

    /**
     * Called from the worker thread. The handler was created on the main thread in onCreate, so
     * the message broadcast is sent from the main thread.
     */
    private void postErrorMessage(String message) {
        MessageRunnable finishRunnable = new MessageRunnable(message, false);
        mainHandler.post(finishRunnable);
    }

    /**
     * Broadcasts a failure for the current part, with the book name and the cancel flag, and also
     * posts a user-visible error notification.
     */
    private void sendErrorBroadcast(boolean isCanceled) {
        Intent intent = new Intent("com.audio.downloadmanager.error");
        intent.putExtra("NAME", bookName);
        // The unique id is stored under a key equal to itself, so a receiver can test for a
        // specific part with hasExtra.
        intent.putExtra(currentUniqueId, currentUniqueId);
        intent.putExtra("isCanceled", isCanceled);
        intent.setFlags(0);
        sendBroadcast(intent);
        showDownloadErrorNotification();
    }

    /**
     * Picks the text by whether the network is available, then posts a notification titled with
     * the current book name.
     */
    private void showDownloadErrorNotification() {
        String showText;
        if (!MainActivity.checkNetworkAvailable(getApplicationContext(), false)) {
            showText = appContext.getString(R.string.showErrorOnAudioLoadingNoInternet);
        } else {
            showText = appContext.getString(R.string.showErrorOnAudioLoading);
        }

        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);
        mBuilder.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(bitmap)
                .setContentTitle(bookName)
                .setContentText(showText)
                .setAutoCancel(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.fail);
        } else {
            mBuilder.setSmallIcon(R.drawable.fail);
        }

        Notification notification = mBuilder.build();
        notification.contentIntent = contentIntent;
        NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // While offline, every failure reuses ERROR_NOTIFICATION_ID, so repeated failures replace
        // one notification instead of stacking.
        if (!MainActivity.checkNetworkAvailable(getApplicationContext(), false)) {
            mNotificationManager.notify(ERROR_NOTIFICATION_ID, notification);
        } else {
            mNotificationManager.notify(errorNotificationId++, notification);
        }
    }

    private void sendMessageBroadcast(String filepath, int result, String Message) {
        Intent intent = new Intent("NewMessage");
        intent.putExtra("TEST", Message);
        intent.setFlags(0);
        sendBroadcast(intent);
    }

    /**
     * Receivers get the progress percentage (0 to 100) along with the part's unique id and book
     * id.
     */
    private void sendProgressBroadcast(String filepath, int result) {
        Intent intent = new Intent("progress.com.audio.downloadmanager");
        intent.putExtra("filepath", filepath);
        intent.putExtra("result", result);
        intent.putExtra("UNIQUE_ID", currentUniqueId);
        intent.putExtra("ID", currentTrackId);
        intent.setFlags(0);
        sendBroadcast(intent);
    }

    /**
     * Entries are keyed by file key. Removing the current part also stops the read loop, whose
     * condition checks that the entry still exists.
     */
    private void removeFromQueue(String fileKey) {
        DownloadQueueManager.getInstance(appContext).removeByUniquePartId(fileKey);
    }

    /**
     * Removes every queued part of the book. If nothing is left, it cancels the task, stops the
     * service and announces completion. Otherwise it reloads the task's queue snapshot by calling
     * onPreExecute directly.
     */
    public void cancelBook(String bookId) {
        DownloadQueueManager queueMap = DownloadQueueManager.getInstance(appContext);
        queueMap.removeByBookId(bookId);

        // The count is re-read after the removal, so the check reflects the queue as it is now.
        if (DownloadQueueManager.getInstance(appContext).getAll().size() == 0) {
            isServiceRunning = false;
            downloadTask.cancel(true);
            this.stopSelf();
            Intent finishIntent = new Intent(BOOK_DOWNLOADED_ACTION);
            sendBroadcast(finishIntent);
        } else {
            isServiceRunning = true;
            // onPreExecute only refreshes the queue here; it does not restart the task.
            downloadTask.onPreExecute();
        }
    }

    /**
     * Deletes the temp file. A missing file is not an error, because File.delete just returns
     * false.
     */
    private void deleteTempFile(String fileName) {
        File file = new File(fileName);
        file.delete();
    }

    private void logDebug(String text) {
        Log.d("audioDownloadService", text + " : " + currentUniqueId);

    }

    /**
     * Posted to the main handler. With isNewMessage true it sends a bare NewMessage broadcast.
     * Otherwise it forwards the text through sendMessageBroadcast under the TEST extra.
     */
    class MessageRunnable implements Runnable {
        String message;
        boolean isNewMessage;

        public MessageRunnable(String message, boolean isNewMessage) {
            this.message = message;
            this.isNewMessage = isNewMessage;
        }

        public void run() {
            if (isNewMessage) {
                sendBroadcast(new Intent("NewMessage"));
            } else {
                sendMessageBroadcast("", RESULT_ERROR, message);
            }
        }
    }

    /**
     * Posted to the main handler. With isAllFinished true it announces that downloads are done;
     * otherwise it reports an error for the current part.
     */
    class FinishedRunnable implements Runnable {
        String message;
        boolean isFinished;

        public FinishedRunnable(String message, boolean isAllFinished) {
            this.message = message;
            this.isFinished = isAllFinished;
        }

        public void run() {
            if (isFinished) {
                sendBroadcast(new Intent(BOOK_DOWNLOADED_ACTION));
            } else {
                sendErrorBroadcast(false);
            }
        }
    }

    /**
     * Worker that drains the queue on a pool thread and posts the final notification from
     * onPostExecute on the main thread.
     */
    class DownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Local snapshot of the manager's entries. refreshQueue replaces it after every part,
         * whether that part succeeded, failed or was skipped.
         */
        List<AudiobookTrack> queue = new ArrayList<AudiobookTrack>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshQueue();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected Void doInBackground(Void... deliver) {
            // Each pass handles the last entry of the snapshot. The loop ends only when a refresh
            // returns an empty list.
            while ((!queue.isEmpty())) {
                int count;
                InputStream input = null;

                RandomAccessFile output = null;

                long total = 0;
                boolean ok = false;
                // Clears any cancel request left over from the previous part, so it cannot abort
                // this one.
                cancelledUniqueId = "";
                String currentFilePath = "";
                String currentFilePathMain = "";
                Long serverCrc = 0L;

                try {
                    // The newest entry is always taken. If a part stays in the manager after an
                    // iteration, the same part is tried again on the next pass.
                    AudiobookTrack targetBook = queue.get(queue.size() - 1);
                    MainActivity.ensureStorageDirs();
                    AudioFileHelper.ensureBookDir(targetBook.getBookId());
                    // The temp file is named by the file key and lives in the shared temp dir. The
                    // final file path is derived from the book id and file id.
                    currentFilePath = MainActivity.getTempDir() + "/" + targetBook.getFileKey();
                    currentFilePathMain = AudioFileHelper.getLocalFilePath(targetBook.getBookId(), targetBook.getFileId());
                    bookName = targetBook.getBookTitle();
                    currentTrackId = targetBook.getBookId();
                    currentUniqueId = targetBook.getFileKey();
                    currentFolder = targetBook.findLocalPath(appContext, targetBook.getBookId());
                    String reloadBookName = new File(currentFilePath).getName();
                    String downloadUrl = getDownloadUrl(currentTrackId, targetBook.getFileId());

                    URL url = new URL(downloadUrl);
                    URLConnection conexion = url.openConnection();
                    String rangeStr;
                    File checkExisted = new File(currentFilePath);

                    // An existing temp file means a partial download. Requesting bytes from its
                    // current length onward resumes it, so a 1000-byte temp file sends Range:
                    // bytes=1000-.
                    if (checkExisted.exists()) {
                        conexion.setAllowUserInteraction(true);
                        conexion.setRequestProperty("Range", "bytes=" + checkExisted.length() + "-");
                    } else {
                        // A fresh download resets the stored CRC to 0, so the mismatch test below
                        // cannot reject it against a CRC from an earlier attempt.
                        CoreBookPlayManager.getInstance(appContext).updateCrc(currentUniqueId, "0");
                    }
                    conexion.connect();
                    // The Content-Range header is present only when the server honoured the Range
                    // request. Reading a header field makes the connection send the request and
                    // wait for the response.
                    rangeStr = conexion.getHeaderField("content-range");

                    conexion.getHeaderField("password");
                    notificationView.setProgressBar(R.id.progressLoading, 100, 0, false);
                    notificationView.setTextViewText(R.id.txt_book_name, targetBook.getBookTitle());
                    notificationView.setTextViewText(R.id.txt_titel, targetBook.getFileTitle());
                    notificationView.setTextViewText(R.id.txt_percent, String.valueOf(0) + "%");

                    String fileCrc32 = "404";

                    // An empty or missing crc header leaves the value at 404, which the check
                    // below treats as a failure. A non-numeric header makes Long.valueOf throw and
                    // fails the part through the catch block.
                    if (conexion.getHeaderField("crc") != null && !conexion.getHeaderField("crc").equals("")) {
                        fileCrc32 = conexion.getHeaderField("crc");
                    }
                    serverCrc = Long.valueOf(fileCrc32);
                    String connectionError = conexion.getHeaderField("error");
                    String errorMessage = conexion.getHeaderField("message");

                    int statusCode = ((HttpURLConnection) conexion).getResponseCode();

                    // A message header reports a server-side problem. Only the 204 status ends the
                    // part; with other codes the download carries on.
                    if (errorMessage != null && !errorMessage.equals("")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // HttpURLConnection decodes header bytes as ISO-8859-1. Re-encoding
                            // with that charset and then decoding with the platform default
                            // recovers multi-byte text such as UTF-8.
                            String s = new String(errorMessage.getBytes("ISO-8859-1"));
                            postErrorMessage(s);
                        }
                        // Drops the part from the queue without deleting its temp file, then moves
                        // on to whatever is left.
                        if (statusCode == 204) {
                            showConnectionErrorNotification(reloadBookName, false);
                            ok = false;
                            cancelledUniqueId = currentUniqueId;
                            sendErrorBroadcast(false);
                            logDebug("statusCode == 204");
                            removeFromQueue(currentUniqueId);
                            refreshQueue();
                            continue;
                        }
                    }

                    // An error header skips this part after removing it, without sending the error
                    // broadcast that the other failure paths send.
                    if (connectionError != null && !connectionError.equals("")) {
                        showConnectionErrorNotification(reloadBookName, true);
                        ok = false;
                        cancelledUniqueId = currentUniqueId;
                        removeFromQueue(currentUniqueId);
                        logDebug("connectionErr : " + connectionError);

                        refreshQueue();
                        continue;
                    }

                    Long currentCrc = CoreBookPlayManager.getInstance(appContext).getByUniquePartId(currentUniqueId).getCrc();

                    // True when the crc header was missing or empty, because fileCrc32 then kept
                    // its 404 default.
                    boolean connectionCRC = serverCrc.equals(Long.valueOf("404"));
                    // Besides a missing crc, this rejects a resumed file whose stored CRC belongs
                    // to a different server file. For example, stored 123 against server 456
                    // deletes the temp file and fails the part, while stored 0 always passes.
                    if (connectionCRC || (serverCrc != 0 && (!currentCrc.equals(serverCrc) && currentCrc != 0))) {
                        showConnectionErrorNotification(reloadBookName, true);
                        ok = false;
                        if (checkExisted.exists()) {
                            checkExisted.delete();
                        }
                        cancelledUniqueId = currentUniqueId;
                        removeFromQueue(currentUniqueId);
                        sendErrorBroadcast(false);
                        logDebug("connectionCRC : " + serverCrc);
                        refreshQueue();
                        continue;
                    }

                    // Records the server CRC, so a later resume of this temp file can be checked
                    // against it.
                    CoreBookPlayManager.getInstance(appContext).updateCrc(currentUniqueId, String.valueOf(serverCrc));

                    long lastByte = 0;

                    // Takes the start offset from the header. For example, "bytes=1000-2999/3000"
                    // drops its first six characters, splits on the dash and yields 1000.
                    if (rangeStr != null) {
                        String[] matches = rangeStr.substring("bytes=".length()).split("-");
                        lastByte = Long.valueOf(matches[0]);
                    }
                    // Without Content-Range the server is sending the whole file from byte 0.
                    // Deleting the stale temp file stops old bytes past the new end from remaining
                    // in the file.
                    if (rangeStr == null) {
                        if (checkExisted.exists()) {
                            checkExisted.delete();
                        }
                    }
                    total = lastByte;

                    // Content length counts only the bytes still to come, so the resume offset is
                    // added. For example, 1000 bytes on disk plus 2000 remaining gives 3000.
                    long length = conexion.getContentLength() + lastByte;

                    // getContentLength returns -1 when the length is unknown, so a fresh download
                    // with no length lands here and is abandoned.
                    if (length <= 0) {
                        ok = false;
                        cancelledUniqueId = currentUniqueId;
                        stopForeground(true);
                        deleteTempFile(currentFilePath);
                        notificationManager.cancel(Integer.parseInt(currentTrackId));
                        sendErrorBroadcast(false);
                        removeFromQueue(currentUniqueId);
                        logDebug("contentLength <= 0");

                        refreshQueue();
                        continue;
                    }

                    input = new BufferedInputStream(conexion.getInputStream());
                    output = new RandomAccessFile(currentFilePath, "rw");
                    // Writing starts at the resume offset, so new bytes are appended right after
                    // the partial data already on disk.
                    output.seek(total);

                    byte data[] = new byte[BUFFER_SIZE];
                    int progressCheck = -1;
                    int progress = 0;
                    // The loop stops at end of stream, when progress reaches 100, or when the
                    // entry has been removed from the queue by a cancel or removal request.
                    while ((count = input.read(data)) != -1 && progress != 100 && DownloadQueueManager.getInstance(appContext).exists(currentUniqueId)) {

                        total += count;
                        output.write(data, 0, count);

                        // Integer percentage of the whole file, for example 1500 * 100 / 3000 =
                        // 50. The multiplication is done in long to avoid overflow on large files.
                        progress = (int) (total * 100 / length);


                        // The notification is rebuilt and the progress broadcast sent only when
                        // the percentage changes, so there are at most about 101 updates per file
                        // instead of one per chunk.
                        if (progress != progressCheck) {
                            Intent onClickIntent = new Intent(DownloadAudioService.this, MainActivity.class);
                            onClickIntent.putExtra(ApiMethods.SHOW_PLAYER_LIST_KEY, currentTrackId);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(DownloadAudioService.this, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification notification = notificationBuilder.setSmallIcon(R.drawable.download_audio_icon)
                                    .setContentIntent(resultPendingIntent)
                                    .build();

                            // From API 16 the custom RemoteViews layout is used as the expanded
                            // view. Older versions fall back to the builder's standard progress
                            // bar.
                            if (Build.VERSION.SDK_INT >= 16) {
                                notification.bigContentView = notificationView;
                                notification.priority = NotificationCompat.PRIORITY_MAX;
                                notificationBuilder.setContent(notificationView);
                            } else {
                                notification = notificationBuilder.setProgress(100, progress, false).build();
                            }

                            notificationView.setProgressBar(R.id.progressLoading, 100, progress, false);
                            notificationView.setTextViewText(R.id.txt_percent, String.valueOf(progress) + "%");
                            notification.flags |= Notification.FLAG_NO_CLEAR;

                            try {
                                // Calling startForeground on every update keeps the service in the
                                // foreground with the latest progress notification under the same
                                // id.
                                startForeground(100, notification);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }


                            sendProgressBroadcast(currentUniqueId, progress);
                        }
                        // Checked after each chunk. A cancel of this part, or a cleared running
                        // flag, stops the transfer. Only an explicit cancel of this part also
                        // drops it from the queue, and the temp file is kept on disk in both
                        // cases.
                        if (!isServiceRunning || cancelledUniqueId.equals(currentUniqueId)) {
                            stopForeground(true);
                            notificationManager.cancel(Integer.parseInt(currentTrackId));
                            output.close();
                            logDebug(":::!!! !isRunning || downloadIsCancel");
                            if (cancelledUniqueId.equals(currentUniqueId)) {
                                removeFromQueue(currentUniqueId);
                            }
                            break;
                        }
                        progressCheck = progress;
                    }

                    // A finished transfer counts as ok unless this part was cancelled. A loop that
                    // stopped because the entry left the queue still counts as ok and goes through
                    // the CRC check.
                    ok = !cancelledUniqueId.equals(currentUniqueId);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                    removeFromQueue(currentUniqueId);
                    sendErrorBroadcast(false);
                    deleteTempFile(currentFilePath);
                    logDebug("firstCatch : " + e.toString());
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ok = false;
                            removeFromQueue(currentUniqueId);
                            deleteTempFile(currentFilePath);
                            sendErrorBroadcast(false);
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ok = false;
                            removeFromQueue(currentUniqueId);
                            deleteTempFile(currentFilePath);
                            sendErrorBroadcast(false);
                        }
                    }
                }
                // Verification runs only for completed transfers: the whole temp file is hashed
                // and compared with the server's CRC.
                if (ok) {
                    File file = new File(currentFilePath);
                    File mediaFile = new File(currentFilePathMain);
                    try {
                        Long currentCrc = calculateCrc32(file.getAbsolutePath());

                        // If the service was destroyed meanwhile, the task returns without moving
                        // the file. onPostExecute is then skipped, because AsyncTask calls
                        // onCancelled instead.
                        if (downloadTask.isCancelled()) {
                            return null;
                        } else if (serverCrc == 0 || currentCrc.equals(serverCrc)) {
                            FileUtils.copyFile(file, mediaFile);
                            file.delete();
                            HoldBook.saveLastOpenTime(appContext, currentTrackId);
                            removeFromQueue(currentUniqueId);
                        } else {
                            // A mismatch is reported only if the part is still queued. A part
                            // removed mid-transfer keeps its temp file for a later resume.
                            if (DownloadQueueManager.getInstance(appContext).exists(currentUniqueId)) {
                                file.delete();
                                ok = false;
                                removeFromQueue(currentUniqueId);
                                sendErrorBroadcast(false);
                                logDebug("crcNotMatch");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ok = false;
                        removeFromQueue(currentUniqueId);
                        deleteTempFile(currentFilePath);
                        sendErrorBroadcast(false);
                        logDebug("catch2 : " + e.toString());
                    }
                }
                if (!ok) {
                    logDebug("ok ====== false !!!!");
                }
                // Reloads the snapshot from the manager, so parts added or removed by other code
                // are picked up before the next pass.
                refreshQueue();
            }

            return null;
        }

        /**
         * Runs on the main thread after the loop ends. It does nothing unless the shared queue is
         * truly empty, which can differ from the snapshot if entries were added meanwhile.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Replaces the progress notification with a dismissable completion notice under the
            // book's id, then stops the service.
            if (DownloadQueueManager.getInstance(appContext).getAll().isEmpty()) {
                DownloadAudioService.this.stopForeground(true);
                notificationManager.cancel(Integer.parseInt(currentTrackId));
                progressState = -1;
                String downloadFinishedMessage = getResources().getString(R.string.download_all_finished);
                notificationBuilder = new NotificationCompat.Builder(DownloadAudioService.this);
                // The completion icon depends on the configured store id.
                if (ConfigClass.storeId.equals("1")) {
                    notificationBuilder.setContentText(downloadFinishedMessage).setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.checkmark_done);
                } else {
                    notificationBuilder.setContentText(downloadFinishedMessage).setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.download_done);
                }

                Intent onClickIntent = new Intent(DownloadAudioService.this, MainActivity.class);
                onClickIntent.putExtra("showDashboardLibrary", currentTrackId);
                onClickIntent.setFlags(0);
                // The book id is used as the request code, so completion intents for different
                // books do not overwrite each other's extras.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(DownloadAudioService.this, Integer.parseInt(currentTrackId), onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = notificationBuilder.build();
                notification.contentIntent = resultPendingIntent;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(Integer.parseInt(currentTrackId), notification);
                FinishedRunnable finishRunnable = new FinishedRunnable(downloadFinishedMessage, true);
                // Posted rather than sent directly, so the book-downloaded broadcast goes out
                // after this method returns.
                mainHandler.post(finishRunnable);
                DownloadAudioService.this.stopSelf();

                Intent sendFinishIntent = new Intent(ALL_DOWNLOAD_FINISHED_KEY);
                DownloadAudioService.this.sendBroadcast(sendFinishIntent);
            }
        }

        /**
         * Swaps the snapshot for the manager's current list. The null check matters because
         * cancelBook can call this through onPreExecute from outside the task's lifecycle.
         */
        private void refreshQueue() {
            if (queue != null) {
                queue.clear();
                queue = DownloadQueueManager.getInstance(appContext).getAll();
            }
        }
    }


}
