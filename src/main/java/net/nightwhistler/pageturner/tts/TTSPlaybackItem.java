package net.nightwhistler.pageturner.tts;

/**
 * One spoken piece of text, as handed to SpeechCompletedCallback.
 */
public class TTSPlaybackItem {
}
