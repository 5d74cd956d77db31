package net.nightwhistler.pageturner.sync;

import java.util.Date;

/** A position in a book saved on some device: chapter index and the offset in it. */
public class BookProgress {

    private final String deviceName;
    /**
     * The same pair as BookView's chapter index and page start offset.
     */
    private final int index, progress;
    private final Date timeStamp;

    public BookProgress(String deviceName, int index, int progress, Date timeStamp) {
        this.deviceName = deviceName;
        this.index = index;
        this.progress = progress;
        this.timeStamp = timeStamp;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getIndex() {
        return index;
    }

    public int getProgress() {
        return progress;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
