/*
 * Wraps a single MediaPlayer and the track it plays. play builds a new player only when the file
 * key or book differs, prepares it synchronously, seeks to the kept fraction and starts it; a
 * one-second ticker on the main looper then refreshes the track's position and posts PROGRESS
 * while playback lasts. Pause, stop, completion and chapter changes call savePosition, which
 * stores the position in two local managers and, when online, sends it to the server. The static
 * flags steer what completion and playNext do.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.dorririx.ConfigClass;
import com.soldaria.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The one audio player: plays a downloaded chapter from its file or a sample from its address,
 * keeps the position (a fraction of the chapter and its seconds) and tells the screens through
 * EventBus.
 */
public class PlayerController implements MediaPlayer.OnCompletionListener {

    /** When set, playback stops at the end of the chapter instead of going on. */
    public static boolean stopAtChapterEnd = false;
    /** The next chapter is one of the favourites only, or any downloaded one at random. */
    public static boolean favoritesOnly = false, shuffle = false;
    /**
     * Playback rates picked by setSpeed's index, so valid indexes are 0 to 2.
     */
    private static final float[] SPEEDS = {1f, 1.2f, 1.4f};
    private static final int SEEK_STEP_MS = 15000;
    private static PlayerController instance;

    public MediaPlayer mediaPlayer;
    private AudiobookTrack currentTrack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while playing, so it dies out on pause or completion and play has to
     * post it again.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                updatePosition();
                EventBus.getInstance().post(EventBus.PROGRESS, currentTrack);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static synchronized PlayerController getInstance() {
        if (instance == null)
            instance = new PlayerController();
        return instance;
    }

    public AudiobookTrack getCurrentTrack() {
        return currentTrack;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPlaying(AudiobookTrack track) {
        return isPlaying() && currentTrack.getFileKey().equals(track.getFileKey());
    }

    public boolean isPaused() {
        return !isPlaying();
    }

    public void play(AudiobookTrack track) {
        play(track, EventBus.PLAY_REQUEST);
    }

    /** Plays the track, resuming at its kept position; the same track only resumes. */
    public void play(AudiobookTrack track, int event) {
        // A new player is built when there is none or the file key or book id differs; otherwise
        // the existing player just resumes. The null check comes first so currentTrack is not read
        // before any track is set.
        if (mediaPlayer == null || !currentTrack.getFileKey().equals(track.getFileKey()) || !currentTrack.getBookId().equals(track.getBookId())) {
            // The old player is released before preparing the new one, so if prepare fails nothing
            // plays and no event is posted.
            release();
            MediaPlayer player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(track.isSample() ? track.getFileUrl() : AudioFileHelper.buildFilePath(track.getBookId(), track.getFileId()));
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                return;
            }
            // Only a kept fraction strictly between 0 and 1 seeks: 0.25 of a 200000 ms chapter
            // starts at 50000 ms, while 0 or a finished 1 starts from the beginning.
            if (track.getPosition() > 0 && track.getPosition() < 1)
                player.seekTo((int) (track.getPosition() * player.getDuration()));
            mediaPlayer = player;
            currentTrack = track;
            // the book's last played chapter, which its contents button looks for
            if (!track.isSample())
                RecentPlayManager.getInstance(App.applicationContext).save(track, track.getProgress());
            EventBus.getInstance().post(EventBus.TRACK_CHANGED, track);
        }
        mediaPlayer.start();
        // Removing the ticker before posting keeps a single ticker, so a resume does not produce
        // two PROGRESS posts per second.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        EventBus.getInstance().post(EventBus.PLAY, currentTrack);
    }

    public void pause(AudiobookTrack track) {
        if (isPlaying())
            mediaPlayer.pause();
        savePosition();
        EventBus.getInstance().post(EventBus.PAUSE, currentTrack);
    }

    /** Stops and forgets the track, as closing the player does. */
    public void stop() {
        // Saving comes before release because updatePosition reads the position from the player,
        // which release discards.
        savePosition();
        release();
        currentTrack = null;
        stopAtChapterEnd = false;
    }

    public void seekTo(float fraction) {
        if (mediaPlayer == null)
            return;
        // Example: 0.5 on a 300000 ms chapter seeks to 150000 ms; the track's fraction is
        // refreshed before SEEK is posted.
        mediaPlayer.seekTo((int) (fraction * mediaPlayer.getDuration()));
        updatePosition();
        EventBus.getInstance().post(EventBus.SEEK, currentTrack);
    }

    public void seekForward() {
        seekBy(SEEK_STEP_MS);
    }

    public void seekBackward() {
        seekBy(-SEEK_STEP_MS);
    }

    private void seekBy(int millis) {
        if (mediaPlayer != null && mediaPlayer.getDuration() > 0) {
            // Clamped to the chapter: at 5000 ms a backward step of 15000 lands on 0, and near the
            // end a forward step stops at the duration. A zero duration skips the seek.
            int target = Math.max(0, Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + millis));
            seekTo((float) target / mediaPlayer.getDuration());
        }
    }

    public void playNext() {
        playAt(1);
    }

    public void playPrevious() {
        playAt(-1);
    }

    /**
     * Plays the downloaded chapter step places away from the current one in the book's order (or
     * among the favourites), or a random other one when shuffling.
     */
    private void playAt(int step) {
        if (currentTrack == null)
            return;
        ArrayList<AudiobookTrack> tracks = favoritesOnly ? CoreBookPlayManager.getInstance(App.applicationContext).getFavorites(currentTrack.getBookId())
                : AudioFileHelper.getTracks(App.applicationContext, currentTrack.getBookId());
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i).getFileKey().equals(currentTrack.getFileKey())) {
                // Shuffle picks one of the other indexes at random: with 4 tracks and i = 2,
                // offsets 1 to 3 give 3, 0 or 1, never 2. Without shuffle, or with one track, the
                // target is i + step.
                int next = shuffle && tracks.size() > 1 ? (i + 1 + new java.util.Random().nextInt(tracks.size() - 1)) % tracks.size() : i + step;
                // Nothing plays when the target is outside the list or not downloaded; the search
                // does not move on to a further chapter.
                if (next >= 0 && next < tracks.size() && AudioFileHelper.isDownloaded(tracks.get(next).getBookId(), tracks.get(next).getFileId())) {
                    savePosition();
                    // The old chapter is saved first, and the new one is reset to 0 so it starts
                    // from its beginning rather than its kept position.
                    tracks.get(next).setPosition(0);
                    play(tracks.get(next), EventBus.PLAY);
                }
                return;
            }
    }

    public void setSpeed(AudiobookTrack track, int index) throws IOException {
        if (mediaPlayer != null)
            mediaPlayer.setPlaybackParams(new android.media.PlaybackParams().setSpeed(SPEEDS[index]));
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        savePosition();
        // The flag acts once: it stops this completion and is then cleared.
        if (stopAtChapterEnd)
            stopAtChapterEnd = false;
        else
            playNext();
        // stopped at the chapter's end, or no next chapter (as after a sample)
        if (!isPlaying())
            EventBus.getInstance().post(EventBus.PAUSE, currentTrack);
    }

    private void release() {
        handler.removeCallbacks(ticker);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void updatePosition() {
        // Stores the position twice: as a fraction of the duration and, through setRating, as
        // whole seconds; 95500 ms of 191000 ms gives 0.5 and 95. A zero duration leaves both
        // unchanged.
        if (mediaPlayer != null && currentTrack != null && mediaPlayer.getDuration() > 0) {
            currentTrack.setPosition((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
            currentTrack.setRating(mediaPlayer.getCurrentPosition() / 1000);
        }
    }

    /** Keeps where the chapter stands, here and on the server; samples are not kept. */
    private void savePosition() {
        if (currentTrack == null || currentTrack.isSample())
            return;
        // Refreshing first makes both local saves and the server request carry the player's
        // current position.
        updatePosition();
        RecentPlayManager.getInstance(App.applicationContext).save(currentTrack, currentTrack.getProgress());
        CoreBookPlayManager.getInstance(App.applicationContext).save(currentTrack, currentTrack.getProgress());
        // Local saves happen before the network check, so offline the position is still kept on
        // the device.
        if (!MainActivity.checkNetworkAvailable(App.applicationContext, false))
            return;
        try {
            String url = ConfigClass.buildRequestUrl(ConfigClass.createRequest(App.applicationContext, ApiMethods.AUDIO_SYNC_SET, true)
                    .addParam("session", ConfigClass.getSession(App.applicationContext))
                    .addParam("book_id", currentTrack.getBookId()).addParam("file_id", currentTrack.getFileId())
                    .addParam("position", currentTrack.getPosition()).addParam("position_sec", currentTrack.getRating()));
            ApiRequest request = new ApiRequest(App.applicationContext, url, "nokey", "nocache", false);
            request.encrypted = true;
            request.callback = new JsonResponseCallback() {
                @Override
                public void onSuccessJSONObject(JSONObject response) {
                }

                @Override
                public void onError() {
                }
            };
            request.send(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
