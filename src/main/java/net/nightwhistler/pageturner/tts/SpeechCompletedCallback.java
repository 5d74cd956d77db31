/*
 * Callback handed a TTSPlaybackItem and its MediaPlayer once speech completes.
 */
package net.nightwhistler.pageturner.tts;

import android.media.MediaPlayer;

public interface SpeechCompletedCallback {
    void speechCompleted(TTSPlaybackItem item, MediaPlayer player);
}
