/*
 * Downloads one book per queued intent over HTTP on the IntentService worker thread, resuming a
 * partial temp file with a Range request and writing new bytes after the part already on disk.
 * onHandleIntent checks server headers and the CRC stored in BookDatabaseHelper, copies the stream
 * while refreshing a custom progress notification and sending progress broadcasts, then checks the
 * CRC and epub structure before copying the file to its final path. Cancellation arrives through
 * either the local-broadcast flag cancelRequested or the static cancelledBook name. Results go out
 * as global broadcasts, some of them posted to the main thread through handler.
 */
package com.dorririx;

import com.fennodor.neyestan.white.R;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.altezo.CancelDownloadReceiver;
import com.soldaria.MainActivity;
import com.model.HoldBook;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.BookDatabaseHelper;
import unnamed.FileUtils;

public class DownloadService extends IntentService {

    /**
     * Process-wide list of temp-file names; isDownloading scans it with equals, and
     * removeDownloading drops the entry when a download ends, fails or is cancelled.
     */
    public static ArrayList<String> downloadingBooks = new ArrayList<>();
    /**
     * When this equals the temp file's name, the copy loop stops after the current chunk; the loop
     * resets it to an empty string.
     */
    public static String cancelledBook;
    public static String BOOK_DOWNLOADED_ACTION = "bookIsDownloaded";
    public static String ON_CLICK_INTENT_KEY = "onClickIntentKey";
    public Context appContext;
    /**
     * Set by cancelReceiver, read after each chunk and reset when the loop honours it, so one
     * cancel stops only the download in progress.
     */
    boolean cancelRequested = false;
    String bookName = "";
    /**
     * Sent through DownloadDoneTask as the result of a failed download, with an empty file path.
     */
    public static int RESULT_FAILED = -2;
    public static int RESULT_MESSAGE = -3;
    boolean isSample = false;
    String fileName;
    String bookId = "";
    /**
     * Starts at 0 and becomes -1 once a file passes every check; onHandleIntent sends it in the
     * final result broadcast.
     */
    private int downloadResult = 0;
    private NotificationManager notificationManager;
    /**
     * Created in onCreate, so it is bound to the main thread's looper and the posted tasks run
     * there, not on the worker thread.
     */
    private Handler handler;
    public NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationView;
    private Bitmap coverIcon;

    /**
     * The system instantiates services through a public no-argument constructor; the worker thread
     * name is empty.
     */
    public DownloadService() {
        super("");

    }

    public DownloadService(String name) {
        super(name);
    }

    /**
     * Reads the file in 32768-byte blocks into a CRC32. The loop goes on only while a read fills
     * the whole buffer, and any exception, such as a missing file, returns -1.
     */
    public static long computeCrc(String path) {
        CRC32 crc = null;
        long computedCrc = -1;
        try {
            InputStream stream = new BufferedInputStream(new FileInputStream(path));
            crc = new CRC32();
            int bytesRead;
            byte[] buffer = new byte[32768];
            do {
                int offset = 0;

                bytesRead = stream.read(buffer);
                if (bytesRead > 0)
                    crc.update(buffer, offset, bytesRead);
            } while (bytesRead == 32768);
            stream.close();

            computedCrc = crc.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return computedCrc;
    }

    /**
     * Linear scan by equals; a null link returns false, because it is only the argument.
     */
    public static boolean isDownloading(String link) {
        boolean isDownloadng = false;
        for (int i = 0; i < downloadingBooks.size(); i++) {
            if (downloadingBooks.get(i).equals(link)) {
                isDownloadng = true;
                break;
            }
        }
        return isDownloadng;
    }

    /**
     * Registered in onCreate for the local action CANCEL_DOWNLOAD_BOOK and removed in onDestroy.
     * It only raises the flag, so any such intent stops whichever download is running.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            cancelRequested = true;

        }
    };

    @Override
    public void onCreate() {
        handler = new Handler();
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver,
                new IntentFilter("CANCEL_DOWNLOAD_BOOK"));
        super.onCreate();
    }

    /**
     * Opens the file as a zip and reads each entry whose name contains ".opf" as text until one
     * counts as non-empty. Each line adds a '\n', so one empty line gives length 1 and is
     * rejected, while "a" gives "a\n" and passes. A non-zip file throws an IOException and yields
     * false.
     */
    private boolean isValidEpub(File destFile) {
        boolean isValid = false;
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(destFile);

            // Look for the .opf package file and make sure it isn't empty
            Enumeration<? extends ZipEntry> e = zipFile.entries();

            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().contains(".opf")) {
                    InputStream zipStream = zipFile.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zipStream));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line + '\n');
                    }

                    if (stringBuilder.toString().length() > 1) {
                        isValid = true;
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return isValid;
    }

    /**
     * notificationManager is first set in onHandleIntent, hence the null check; when the task is
     * swiped away, all of the app's notifications are cleared.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        appContext = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        // The ID extra must parse as an int, because it serves as the notification id and the
        // PendingIntent request code throughout.
        String urlToDownload = intent.getStringExtra("URL");
        String filePath = intent.getStringExtra("TEMP_PATH");
        String finalPath = intent.getStringExtra("FINAL_PATH");

        bookName = intent.getStringExtra("NAME");
        fileName = intent.getStringExtra("fileName");
        bookId = intent.getStringExtra("ID");
        coverIcon = intent.getParcelableExtra("icon");
        notificationView = new RemoteViews(getPackageName(), R.layout.layout_of_custom_notification_book_download);

        Long crc = 0L;
        // The temp file's name is the key used for downloadingBooks, cancelledBook, progress
        // broadcasts and the reload_book extras.
        String cancelName = new File(filePath).getName();

        BookDatabaseHelper db = new BookDatabaseHelper(appContext);
        // The book must exist in the database; its isPaid and isPdf flags choose the titles, the
        // messages and the epub check.
        HoldBook book = db.getBookById(bookId);
        if (book.isPaid()) {
            notificationBuilder.setContentTitle(getResources().getString(R.string.downloading_sample_book))
                    .setContentText(getResources().getString(R.string.download_in_progress) + " " + bookName)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            notificationView.setTextViewText(R.id.txt_titel, getResources().getString(R.string.downloading_sample_book));
            isSample = true;

        } else {

            notificationBuilder.setContentTitle(getResources().getString(R.string.downloading_book))
                    .setContentText(getResources().getString(R.string.download_in_progress) + " " + bookName)
                    .setSmallIcon(android.R.drawable.stat_sys_download);

            notificationView.setTextViewText(R.id.txt_titel, getResources().getString(R.string.downloading_book));


        }
        BufferedInputStream buff = null;
        RandomAccessFile fil = null;
        boolean fileOk = false;
        try {


            URL u = new URL(urlToDownload);

            URLConnection conn = u.openConnection();
            File file = new File(filePath);
            // A temp file left by an earlier attempt is resumed: with 5000 bytes on disk the
            // request carries "Range: bytes=5000-".
            if (file.exists()) {
                // resume a partial download
                conn.setAllowUserInteraction(true);
                conn.setRequestProperty("Range", "bytes=" + file.length() + "-");


            } else {
                // For a fresh download the stored CRC is reset to "0", which disables the
                // server-change check below.
                db.setCrc(bookId, "0");
            }
            conn.connect();

            String rangeHeader = conn.getHeaderField("content-range");
            String bid = conn.getHeaderField("password");
            // The crc header must parse as a long, or Long.valueOf throws and the catch ends the
            // download as failed; a missing or empty header falls back to 404.
            String sortKey = conn.getHeaderField("crc");
            if (sortKey != null && !sortKey.equals(""))
                crc = Long.valueOf(sortKey);
            else
                crc = Long.valueOf("404");

            String downloadError = conn.getHeaderField("error");
            String downloadMessage = conn.getHeaderField("message");
            // The cast requires an http or https URL; any other connection type throws into the
            // catch.
            int responseCode = ((HttpURLConnection) conn).getResponseCode();
            if (downloadMessage != null && !downloadMessage.equals("")) {
                // The header text is re-decoded from its ISO-8859-1 bytes with the platform
                // charset. A 204 response that carries a message ends the download with no
                // RESULT_FAILED broadcast, while other codes go on.
                postMessage(new String(downloadMessage.getBytes("ISO-8859-1")));
                if (responseCode == 204) {
                    showErrorNotification(cancelName, false);

                    return;
                }
            }
            // A non-empty error header fails the download and posts RESULT_FAILED.
            if (downloadError != null && !downloadError.equals("")) {

                showErrorNotification(cancelName, true);

                return;
            }
            // the file on the server changed since the partial download was started
            HoldBook bookCheck = db.getBookById(bookId);
            Long dbCrc = bookCheck.sortKey;
            // A failure needs both values non-zero and different: stored 123 against server 456
            // fails, while stored 0 after a fresh start goes on.
            if (((crc != 0) && ((!dbCrc.equals(crc)) && (dbCrc != 0)))) {
                showErrorNotification(cancelName, true);
                return;
            }
            ConfigClass.pendingIds.add("1: " + bid + "::" + bookId);
            ConfigClass.pendingIds.add("4: " + HoldBook.encryptBookId(appContext, bid, false));
            // Stores the value that HoldBook.encryptBookId derives from the password header, then
            // the server CRC, so a later resume is compared against it.
            db.setPk(bookId, HoldBook.encryptBookId(appContext, bid, false));
            db.setCrc(bookId, String.valueOf(crc));
            Long startingPoint = 0L;
            if (rangeHeader != null) {
                // "bytes=" has the same length as "bytes ", so "bytes 5000-9999/10000" yields
                // "5000" as the offset.
                startingPoint = Long.valueOf(rangeHeader.substring("bytes=".length()).split("-")[0]);
            } else if (file.exists()) {
                // The server sent no content-range, so it ignored the range; the partial file is
                // dropped and writing restarts at offset 0.
                file.delete();
            }

            // With 5000 bytes resumed and 5000 left this is 10000. getContentLength gives -1 when
            // the length is unknown, so a fresh download of unknown size ends here with result 0.
            long fullFileSize = conn.getContentLength() + startingPoint;
            if (fullFileSize <= 0) {

                cancelledBook = "";
                removeDownloading(cancelName);
                notificationManager.cancel(Integer.parseInt(bookId));
                sendResultBroadcast(filePath, 0);
                return;

            }


            buff = new BufferedInputStream(conn.getInputStream());
            fil = new RandomAccessFile(filePath, "rw");
            // Seeking to the resume offset puts new bytes directly after those already on disk.
            fil.seek(startingPoint);
            byte[] data = new byte[32768];
            int count = 0;
            int x = -1;
            Intent cancelDownloadIntent = new Intent(this, CancelDownloadReceiver.class);
            cancelDownloadIntent.putExtra("reload_book", cancelName);
            cancelDownloadIntent.putExtra("cancel", true);
            cancelDownloadIntent.setFlags(0);
            // FLAG_CANCEL_CURRENT replaces an earlier cancel intent for the same book id, so the
            // button carries this download's extras.
            PendingIntent pendingCancelDownload = PendingIntent.getBroadcast(this, Integer.parseInt(bookId), cancelDownloadIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("book_id", bookId);
            resultIntent.putExtra("reload_book", cancelName);
            resultIntent.setFlags(0);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(bookId), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // x holds the last percent shown, so the loop ends on end of stream or after a chunk
            // that reached 100 percent; either way the file goes on to verification.
            while (true) {
                count = buff.read(data);
                if (count == -1 || x == 100) {

                    removeDownloading(cancelName);
                    fileOk = true;
                    break;
                }
                startingPoint += count;


                fil.write(data, 0, count);


                // The long product avoids int overflow: 7500 of 10000 bytes gives 750000 / 10000 =
                // 75. The notification is rebuilt only when the percent changes.
                int current = (int) ((startingPoint * 100) / fullFileSize);
                if (current != x) {
                    notificationView.setImageViewBitmap(R.id.book_img, coverIcon);
                    notificationView.setProgressBar(R.id.progressLoading, 100, current, false);
                    notificationView.setTextViewText(R.id.txt_book_name, bookName);
                    notificationView.setTextViewText(R.id.txt_percent, String.valueOf(current) + "%");
                    notificationView.setOnClickPendingIntent(R.id.btn_download_cancle, pendingCancelDownload);
                    Notification notification = notificationBuilder.setProgress(100, current, false)
                            .build();
                    notification.contentIntent = pendingIntent;

                    // bigContentView and priority exist from API 16, so older devices show only
                    // the builder's standard progress notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification.bigContentView = notificationView;
                        notification.priority = Notification.PRIORITY_MAX;
                        notificationBuilder.setContent(notificationView);
                    }

                    notificationManager.notify(Integer.parseInt(bookId), notification);
                    sendProgressBroadcast(cancelName, current);
                }
                // On cancel the temp file is closed but kept, so the next request for the book
                // resumes it through the Range header. The result is 0, and the CRC and epub
                // checks are skipped.
                if ((cancelledBook != null && cancelledBook.equals(cancelName)) || (cancelRequested)) {
                    cancelledBook = "";
                    cancelRequested = false;
                    removeDownloading(cancelName);
                    notificationManager.cancel(Integer.parseInt(bookId));
                    fil.close();
                    sendResultBroadcast(filePath, 0);
                    return;
                }
                x = current;


            }


        } catch (Exception e) {
            // Network, parse and cast failures all land here and lead to the error notification
            // below.
            e.printStackTrace();
            fileOk = false;
        } finally {

            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fil != null) {
                try {
                    fil.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        if (fileOk) {
            File file = new File(filePath);
            if (file.exists())
                Log.d("fennodor", "checking crc: " + file.getName());
            File nonExtractedFile = new File(finalPath);
            try {
                long fileCrc = computeCrc(file.getAbsolutePath());
                Log.d("fennodor", "file crc: " + String.valueOf(fileCrc));
                // A non-zero server CRC must match the file; on a match, or when the CRC is 0, the
                // temp file is copied to finalPath and deleted.
                if (crc != 0 && (!(fileCrc == crc))) {
                    fileOk = false;
                    Log.d("fennodor", "CRC failed : " + file.getName());
                    file.delete();
                } else {
                    FileUtils.copyFile(file, nonExtractedFile);
                    fileOk = true;
                    file.delete();
                    HoldBook.saveLastOpenTime(appContext, bookId);
                }
                // Books that are not PDFs must also pass isValidEpub, or the copied file is
                // deleted and the download counts as failed.
                if (!book.isPdf()) {
                    if (!isValidEpub(nonExtractedFile)) {
                        fileOk = false;
                        nonExtractedFile.delete();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                fileOk = false;

            }

        }
        if (fileOk) {

            notificationManager.cancel(Integer.parseInt(bookId));
            downloadResult = -1;
            String finishedDownload = "";
            if (book.isPaid())
                finishedDownload = String.format(getResources().getString(R.string.download_sample_book_finished), bookName);
            else
                finishedDownload = String.format(getResources().getString(R.string.download_book_finished), bookName);

            // A fresh builder drops the progress bar and custom view from the progress
            // notification; the done icon depends on ConfigClass.storeId.
            notificationBuilder = new NotificationCompat.Builder(DownloadService.this);
            if (ConfigClass.storeId.equals("1")) {
                notificationBuilder.setContentText(finishedDownload)
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.checkmark_done);
            } else {
                notificationBuilder.setContentText(finishedDownload)
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.download_done);
            }
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("book_id", bookId);
            resultIntent.putExtra("reload_book", cancelName);
            resultIntent.setFlags(0);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(bookId), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification doneNotification = notificationBuilder.build();
            doneNotification.contentIntent = pendingIntent;
            doneNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(Integer.parseInt(bookId), doneNotification);
            // Posted so BOOK_DOWNLOADED_ACTION is sent from the main thread.
            handler.post(new DownloadDoneTask(finishedDownload, true));

        } else {
            showErrorNotification(cancelName, true);

        }

        // Reached after success or failure; the early returns above send their own result
        // broadcast or none.
        sendResultBroadcast(filePath, downloadResult);


    }

    /**
     * delete decides whether a RESULT_FAILED broadcast is posted as well; the fail notification
     * replaces the progress one under the same id and opens the book's page when tapped.
     */
    private void showErrorNotification(String cancelName, boolean delete) {
        // Frees the book's name in downloadingBooks before the failure is reported.
        removeDownloading(cancelName);
        notificationManager.cancel(Integer.parseInt(bookId));
        if (delete)
            handler.post(new DownloadDoneTask(getResources().getString(R.string.error_in_download), false));
        // Reuses the current builder, so any title set earlier stays on the fail notification.
        notificationBuilder.setContentText(getResources().getString(R.string.error_in_download))
                .setProgress(0, 0, false)
                .setSmallIcon(R.drawable.fail);
        Intent failIntent = new Intent(this, MainActivity.class);
        failIntent.putExtra("book_id", bookId);
        failIntent.putExtra("reload_book", cancelName);
        failIntent.setFlags(0);
        PendingIntent failedDownloadIntent = PendingIntent.getActivity(this, Integer.parseInt(bookId), failIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification failedDownload = notificationBuilder.build();
        failedDownload.flags = Notification.FLAG_AUTO_CANCEL;
        failedDownload.contentIntent = failedDownloadIntent;
        failedDownload.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(Integer.parseInt(bookId), failedDownload);


    }

    /**
     * success false routes MessageTask to sendNewMessageBroadcast, which carries the text.
     */
    private void postMessage(String downloadMessage) {
        handler.post(new MessageTask(downloadMessage, false));
    }

    /**
     * Removes only the first equal entry.
     */
    private void removeDownloading(String filePath) {
        for (int i = 0; i < downloadingBooks.size(); i++) {
            if (downloadingBooks.get(i).equals(filePath)) {
                downloadingBooks.remove(i);
                break;
            }
        }
    }

    /**
     * A global broadcast; result is -1 on success, 0 on cancel or empty content, or RESULT_FAILED
     * (with an empty path).
     */
    private void sendResultBroadcast(String filePath, int result) {
        Intent intent = new Intent("com.altezo.downloadmanager");
        intent.putExtra("filepath", filePath);
        intent.putExtra("result", result);
        intent.putExtra("NAME", bookName);
        intent.setFlags(0);
        sendBroadcast(intent);
    }

    /**
     * Sends msg under the extra TEST with the action NewMessage.
     */
    private void sendNewMessageBroadcast(String filePath, int code, String msg) {
        Intent intent = new Intent("NewMessage");
        intent.putExtra("TEST", msg);
        intent.setFlags(0);
        sendBroadcast(intent);
    }

    /**
     * Carries a percent from 0 to 100 under "result"; its action differs from the one for the
     * final result.
     */
    private void sendProgressBroadcast(String filePath, int progress) {
        Intent intent = new Intent("progress.com.altezo.downloadmanager");
        intent.putExtra("filepath", filePath);
        intent.putExtra("result", progress);
        intent.setFlags(0);
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread through handler: success sends BOOK_DOWNLOADED_ACTION, and failure
     * sends RESULT_FAILED.
     */
    class DownloadDoneTask implements Runnable {

        String message = "";
        boolean success = true;

        public DownloadDoneTask(String msg, boolean success) {
            this.message = msg;
            this.success = success;

        }

        @Override
        public void run() {

            if (success) {
                sendBroadcast(new Intent(BOOK_DOWNLOADED_ACTION));
            } else {

                sendResultBroadcast("", RESULT_FAILED);


            }


        }
    }

    /**
     * Runs on the main thread; with success false it forwards message through
     * sendNewMessageBroadcast.
     */
    class MessageTask implements Runnable {

        String message = "";
        boolean success = true;

        public MessageTask(String msg, boolean success) {
            this.message = msg;
            this.success = success;

        }

        @Override
        public void run() {

            if (success) {
                sendBroadcast(new Intent("NewMessage"));
            } else {

                sendNewMessageBroadcast("", RESULT_MESSAGE, message);


            }


        }
    }

}
