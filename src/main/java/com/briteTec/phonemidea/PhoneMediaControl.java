/*
 * A lazily created singleton that returns a book's tracks from CoreBookPlayManager; the result
 * depends only on bookId.
 */
package com.briteTec.phonemidea;

import android.content.Context;

import java.util.ArrayList;

import unnamed.AudiobookTrack;
import unnamed.CoreBookPlayManager;

/**
 * Loads the chapters the phone knows of a book, in the server's order.
 */
public class PhoneMediaControl {

    /**
     * Files is the only source; loadSongs does not branch on it.
     */
    public enum SonLoadFor {Files}

    private static PhoneMediaControl instance;

    /**
     * synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized PhoneMediaControl getInstance() {
        if (instance == null)
            instance = new PhoneMediaControl();
        return instance;
    }

    public ArrayList<AudiobookTrack> loadSongs(Context context, SonLoadFor source, String bookId) {
        return CoreBookPlayManager.getInstance(context).getPartsByBookId(bookId);
    }
}
