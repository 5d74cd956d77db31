/*
 * Callbacks that a DownloadTask posts to the main thread. The order is onPending, then
 * onConnected, then onProgress after each written chunk, ending with onBlockComplete and
 * onCompleted or with onPaused. onError may come at any stage instead.
 */
package unnamed;

/**
 * What a DownloadTask reports, on the main thread.
 */
public abstract class DownloadListener {

    protected abstract void onPending(DownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void onConnected(DownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

    protected abstract void onProgress(DownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void onBlockComplete(DownloadTask task);

    protected abstract void onCompleted(DownloadTask task);

    protected abstract void onPaused(DownloadTask task, int soFarBytes, int totalBytes);

    protected abstract void onWarn(DownloadTask task);

    protected abstract void onError(DownloadTask task, Throwable e);
}
