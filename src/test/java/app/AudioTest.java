/*
 * Drives the audio-book screens of MainActivity against StoreServer: playing a sample, listing and
 * downloading chapters, resuming a paused place, the sleep timer, download-all and favourites
 * skipping. The helpers build on one another. openChapterList buys book 105 on the server, signs
 * in, opens its page, taps its button and slides the panel until three chapter rows show.
 * downloadChapter taps a row and runs the DownloadAudioService that the tap asked for until an
 * all-finished broadcast arrives. playFirstChapter combines the two and taps the row again to
 * play. Before each test ShadowMediaPlayer gives every source a length, which a test may replace
 * in its body, and the player is stopped after each test.
 */
package app;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListPopupWindow;

import com.briteTec.manager.BroadcastService;
import com.briteTec.manager.DownloadAudioService;
import com.fennodor.neyestan.white.R;
import com.model.HoldBook;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import unnamed.ApiMethods;
import unnamed.AudioFileHelper;
import unnamed.BookDatabaseHelper;
import unnamed.BookWidgetProvider;
import unnamed.CoreBookPlayManager;
import unnamed.DownloadQueueManager;
import unnamed.PlayerController;
import unnamed.RecentPlayManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on a 900dp-high screen, while slidePanel draws its frames into a bitmap 900 pixels high.
 */
@Config(qualifiers = "h900dp")
public class AudioTest extends AppTest {

    @Before
    public void everyChapterPlaysForAMinute() {
        // MediaInfo(60000, 0) gives every source a 60-second duration and no preparation delay. A
        // test that sets its own provider replaces this one, because this method runs first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopThePlayer() {
        // The player is reached through getInstance rather than through the activity, so it is
        // stopped here so that a later test does not find it still playing.
        PlayerController.getInstance().stop();
    }

    private RecyclerView chapters() {
        // Returns null while no chapter list is on screen, which is how the tests tell the list
        // apart from the player.
        return (RecyclerView) activity.findViewById(R.id.recycler_allSongs);
    }

    /** Opens the chapter list of the audio book the reader bought, from its page. */
    private void openChapterList() throws Exception {
        // The purchase must be on the server before the page loads. Then the page's button opens
        // the chapter list instead of playing the sample, as it does for a book that was not
        // bought.
        server.buy("reader@example.com", "105");
        signedIn();
        openBookPage("105", "شازده کوچولو");
        top().findViewById(R.id.sample_buy_btn_OV).performClick();
        // The tap starts the panel opening, and the drawn frames let it finish sliding before the
        // rows can be checked.
        slidePanel();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires both the three rows and the panel's time-and-size text, so the list is
                // fully filled before the caller goes on.
                return chapters() != null && chapters().getChildCount() == 3
                        && texts(activity.findViewById(R.id.audioPanel)).contains("(۰۰:۰۹ - ۷۲.۱ kB)");
            }
        });
    }

    private void tapChapter(int index) {
        // The index counts the RecyclerView's current child views, not adapter positions, so it
        // holds only while all rows are laid out.
        chapters().getChildAt(index).findViewById(R.id.inflate_allsong_row).performClick();
    }

    /** Downloads the chapter as its row asks, with the service the system would start. */
    private void downloadChapter(int index) throws Exception {
        // The broadcast list keeps all-finished broadcasts from earlier downloads in the same
        // test, so the wait below needs one more than this count.
        final int before = broadcasts(DownloadAudioService.ALL_DOWNLOAD_FINISHED_KEY);
        tapChapter(index);
        // The row tap only records a service start, so the service is built from that intent. Only
        // create() is called on it, and the wait below relies on that being enough for the
        // download to run.
        ServiceController<DownloadAudioService> service = Robolectric.buildService(DownloadAudioService.class,
                shadowOf(activity).getNextStartedService()).create();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts(DownloadAudioService.ALL_DOWNLOAD_FINISHED_KEY) > before;
            }
        });
        // Ends the service once its broadcast is in, so it does not keep running into later steps.
        service.destroy();
    }

    private File chapterFile(String fileId) {
        // The path comes from the app's own builder, from the book id and the chapter's file id;
        // for example, book 105 with file 10501.
        return new File(AudioFileHelper.buildFilePath("105", fileId));
    }

    /** Plays the downloaded first chapter from its row and waits for the player. */
    private void playFirstChapter() throws Exception {
        openChapterList();
        downloadChapter(0);
        // The first tap downloaded the chapter; this second tap, with the file on disk, plays it
        // and replaces the list with the player, whose play button is waited for.
        tapChapter(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btn_play) != null;
            }
        });
        assertTrue(PlayerController.getInstance().isPlaying());
    }

    /** Draws two seconds of frames: the panel slides as frames are drawn, as on a device. */
    private void slidePanel() {
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 900, android.graphics.Bitmap.Config.ARGB_8888));
        // 120 frames of 16 ms each advance the main looper by 1920 ms, with a draw after each
        // step.
        for (int i = 0; i < 120; i++) {
            play(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(frame);
        }
    }

    private void play(Duration time) {
        // Moves the main looper's clock forward and runs what falls due. The shadow player's
        // position follows this clock; for example, 12 seconds of a 60-second chapter gives a
        // position above 0.15.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(time);
    }

    private void pickSleepItem(int item) {
        activity.findViewById(R.id.sleeptime).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        // Idling lets the popup show its list before an item is clicked by its position in the
        // menu.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        menu.performItemClick(item);
    }

    /** What a device's player learns of a WAV it reads from its source: 8000 bytes a second. */
    private static ShadowMediaPlayer.MediaInfo read(DataSource source) {
        try {
            // DataSource keeps its source string in a private field, so it is read by reflection.
            java.lang.reflect.Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL((String) name.get(source)).openConnection();
            // A reply other than 200 fails the test at once, since the player's URL must reach the
            // server.
            assertEquals(200, http.getResponseCode());
            // Subtracts the 44-byte WAV header and divides the rest by 8, turning bytes at 8000 a
            // second into milliseconds. For example, an 8044-byte reply gives 1000 ms.
            return new ShadowMediaPlayer.MediaInfo((http.getContentLength() - 44) / 8, 0);
        } catch (Exception e) {
            // Wrapped as unchecked because the provider cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aBookNotBoughtPlaysItsSampleFromItsPage() throws Exception {
        // Replaces the one-minute default, so the sample's length comes from the bytes the server
        // serves.
        ShadowMediaPlayer.setMediaInfoProvider(AudioTest::read);
        openBookPage("105", "شازده کوچولو");
        top().findViewById(R.id.sample_buy_btn_OV).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PlayerController.getInstance().isPlaying();
            }
        });
        // By read's reckoning the server's sample lasts one second.
        assertEquals(1000, PlayerController.getInstance().mediaPlayer.getDuration());
        final android.widget.TextView preview = (android.widget.TextView) top().findViewById(R.id.sample_buy_btn_OV);
        assertEquals(activity.getString(R.string.sample_playing), preview.getText().toString());
        // the player shows the sample, with its buy button
        slidePanel();
        // Sliding the panel takes about 1.9 seconds of looper time, which is longer than the
        // one-second sample. That is why the label checked after this wait has changed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View buy = activity.findViewById(R.id.buySampleBook);
                return buy != null && buy.isShown() && texts(activity.findViewById(R.id.audioPanel)).contains("شازده کوچولو");
            }
        });
        // the one-second sample has ended as the panel slid
        assertEquals(activity.getString(R.string.sample_listening), preview.getText().toString());
    }

    @Test
    public void theChapterListShowsTheServersChaptersAndTotals() throws Exception {
        openChapterList();
        // Opening the list from the book page leaves the sliding panel fully expanded.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, activity.slidingPanel.getPanelState());
        // The chapter count, the titles and a chapter's time and size all come from the server's
        // replies.
        assertTrue(texts(activity.findViewById(R.id.audioPanel)).containsAll(java.util.Arrays.asList(
                "۳ فصل ", "فصل اول", "(۰۰:۰۳ - ۲۴.۰ kB)", "فصل دوم", "فصل سوم")));
    }

    @Test
    public void aDownloadedChapterMatchesTheServersCrcAndABadCrcIsRefused() throws Exception {
        openChapterList();
        // the current-book widget's tap keeps its book through the download's notification
        HoldBook.updateWidget(activity, new BookDatabaseHelper(activity).getBookById("105").fileName);
        // The widget is added through the shadow manager after updateWidget has stored the book,
        // and its view is then tapped like a home-screen widget.
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        int currentBook = shadowOf(widgets).createWidget(BookWidgetProvider.class, R.layout.book_widget);
        downloadChapter(0);
        shadowOf(widgets).getViewFor(currentBook).findViewById(R.id.wBookTitle).performClick();
        // The widget's tap intent must still name book 105 after the download, and it must not ask
        // for the player list.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("105", tap.getStringExtra("book_id"));
        assertFalse(tap.hasExtra(ApiMethods.SHOW_PLAYER_LIST_KEY));
        assertTrue(chapterFile("10501").exists());
        // The saved file's CRC32 must equal the crc that the server sent for this chapter, found
        // by its unique part id.
        assertEquals(CoreBookPlayManager.getInstance(activity).getByUniquePartId("10510501").getCrc().longValue(),
                DownloadAudioService.calculateCrc32(chapterFile("10501").getPath()));

        // With a wrong crc from the server, the second chapter fails the check: its file is not
        // kept and the download queue ends empty.
        server.wrongCrc = true;
        downloadChapter(1);
        assertFalse(chapterFile("10502").exists());
        assertTrue(DownloadQueueManager.getInstance(activity).getAll().isEmpty());
    }

    @Test
    public void aPausedChapterKeepsItsPlaceOnTheServerAndTheNextPlayResumesThere() throws Exception {
        playFirstChapter();
        // Twelve seconds into the 60-second chapter is a position of about 0.2, which is above the
        // 0.15 checked below.
        play(Duration.ofSeconds(12));
        activity.findViewById(R.id.btn_play).performClick();
        assertFalse(PlayerController.getInstance().isPlaying());
        final float paused = PlayerController.getInstance().getCurrentTrack().getPosition();
        assertTrue(paused > 0.15);
        // Pausing sends the place to the server. The wait passes once the server's stored position
        // matches the local one within 0.001.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.account("reader@example.com").audio.containsKey("105")
                        && Math.abs(server.account("reader@example.com").audio.get("105").getDouble("position") - paused) < 0.001;
            }
        });

        activity.findViewById(R.id.closeAudioPlayerQuick).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // As on another device: no place kept here, so the chapter list brings the server's.
        CoreBookPlayManager.getInstance(activity).clearAll();
        // With both local stores cleared, the server's stored position is the only record of the
        // place.
        RecentPlayManager.getInstance(activity).clearAll();
        openChapterList();
        tapChapter(0);
        // The tapped chapter takes back the server's position within 0.02.
        assertEquals(paused, PlayerController.getInstance().getCurrentTrack().getPosition(), 0.02);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After idling, the player has sought to that place: 0.15 of 60000 ms is 9000 ms.
        assertTrue(PlayerController.getInstance().mediaPlayer.getCurrentPosition() >= 9000);
    }

    @Test
    public void theEndOfChapterChoiceStaysShownAndTheSleepTimerPausesPlayback() throws Exception {
        // With an hour-long chapter, playback stopping before the hour can only come from the
        // sleep timer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        playFirstChapter();
        // Menu item 3 is the end-of-chapter choice, and its countdown must still be visible three
        // seconds later.
        pickSleepItem(3);
        play(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_countdown).getVisibility());
        activity.findViewById(R.id.countdownclose).performClick();

        pickSleepItem(0);
        // Item 0 starts BroadcastService instead. Robolectric only records that start, so the
        // service is built and given startCommand by hand.
        Intent timer = shadowOf(activity).getNextStartedService();
        assertEquals(BroadcastService.class.getName(), timer.getComponent().getClassName());
        Robolectric.buildService(BroadcastService.class, timer).create().startCommand(0, 1);
        play(Duration.ofMinutes(14));
        assertTrue(PlayerController.getInstance().isPlaying());
        // Still playing at 14 minutes but stopped at 15 minutes 2 seconds, so the timer's pause
        // falls between the two.
        play(Duration.ofMinutes(1).plusSeconds(2));
        assertFalse(PlayerController.getInstance().isPlaying());
    }

    /** Taps download-all on the chapter list, and runs the service it asks for. */
    private ServiceController<DownloadAudioService> downloadAll() throws Exception {
        openChapterList();
        // The button is tapped only once it is enabled and offers to download all, because before
        // that the chapter data may still be loading.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.downloadAllStateView).isEnabled()
                        && texts(activity.findViewById(R.id.container_download_all)).contains("دریافت همه");
            }
        });
        activity.findViewById(R.id.downloadAllStateView).performClick();
        // The service is created but not destroyed here; callers destroy it when they are done.
        return Robolectric.buildService(DownloadAudioService.class, shadowOf(activity).getNextStartedService()).create();
    }

    @Test
    public void cancellingDownloadAllTellsTheListsTheDownloadsEnded() throws Exception {
        // Slows the server's downloads, so a progress broadcast arrives while chapters remain and
        // the second tap can cancel them.
        server.downloadPause = 100;
        ServiceController<DownloadAudioService> service = downloadAll();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts("progress.com.audio.downloadmanager") > 0;
            }
        });
        // The same button, tapped while downloads run, cancels them. The lists learn of this
        // through the book-downloaded broadcast waited for below.
        activity.findViewById(R.id.downloadAllStateView).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts(DownloadAudioService.BOOK_DOWNLOADED_ACTION) > 0;
            }
        });
        service.destroy();
    }

    @Test
    public void afterDownloadingAllWithTheFavouritesToggleNextSkipsToTheNextFavourite() throws Exception {
        final int before = broadcasts(DownloadAudioService.ALL_DOWNLOAD_FINISHED_KEY);
        server.downloadPause = 20;
        ServiceController<DownloadAudioService> service = downloadAll();
        // the app is left and opened again while chapters are still queued
        waitFor(() -> broadcasts("progress.com.audio.downloadmanager") > 0);
        // Pausing and resuming mid-download must not stop the queue, and all three chapter files
        // must still arrive.
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts(DownloadAudioService.ALL_DOWNLOAD_FINISHED_KEY) > before && chapterFile("10501").exists() && chapterFile("10502").exists() && chapterFile("10503").exists();
            }
        });
        service.destroy();
        // nothing is left in the queue: the button no longer offers to cancel
        waitFor(() -> texts(activity.findViewById(R.id.container_download_all)).contains("دریافت همه"));

        tapChapter(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.bottombar_img_Favorite) != null;
            }
        });
        // Two forward taps from the first of the three chapters reach the last, and later two
        // backward taps return to the first.
        activity.findViewById(R.id.bottombar_img_Favorite).performClick();
        activity.findViewById(R.id.btn_forward).performClick();
        activity.findViewById(R.id.btn_forward).performClick();
        assertEquals("10503", PlayerController.getInstance().getCurrentTrack().getFileId());
        activity.findViewById(R.id.bottombar_img_Favorite).performClick();
        activity.findViewById(R.id.btn_backward).performClick();
        activity.findViewById(R.id.btn_backward).performClick();
        assertEquals("10501", PlayerController.getInstance().getCurrentTrack().getFileId());
        // After btn_toggle, one forward tap from 10501 lands on 10503 and skips 10502.
        activity.findViewById(R.id.btn_toggle).performClick();
        activity.findViewById(R.id.btn_forward).performClick();
        assertEquals("10503", PlayerController.getInstance().getCurrentTrack().getFileId());
        // favoritesOnly is a static flag, reset here so it does not carry over into later tests.
        PlayerController.favoritesOnly = false;
        top().findViewById(R.id.sample_buy_btn_OV).performClick();
        // Tapping the page's button for the book already playing must not show the change-track
        // dialog.
        assertEquals(null, dialogShowing(activity.getString(R.string.change_play_track)));
    }

    @Test
    public void theBookOfThePlayingChapterKeepsItsPlayerOpen() throws Exception {
        playFirstChapter();
        // Tapping the page's button for the playing book keeps the player open, and no chapter
        // list appears.
        top().findViewById(R.id.sample_buy_btn_OV).performClick();
        play(Duration.ofMillis(500));
        assertTrue(PlayerController.getInstance().isPlaying());
        assertTrue(activity.findViewById(R.id.btn_play) != null && chapters() == null);
    }

    @Test
    public void thePlayersContentsButtonShowsTheChapterListWhileAChapterPlays() throws Exception {
        playFirstChapter();
        // The contents button swaps the player for the chapter list while playback goes on.
        activity.findViewById(R.id.toc).performClick();
        play(Duration.ofMillis(500));
        assertTrue(PlayerController.getInstance().isPlaying());
        assertTrue(chapters() != null && activity.findViewById(R.id.btn_play) == null);
    }

    @Test
    public void theChapterListOpenAcrossARotationKeepsTheBookPage() throws Exception {
        openChapterList();
        // recreate rebuilds the activity as a rotation would, so the field is taken again from the
        // controller.
        activity = controller.recreate().get();
        waitForBookPage("شازده کوچولو");
    }

    @Test
    public void aChapterTheServerRefusesLeavesTheQueue() throws Exception {
        openChapterList();
        // the service's request is refused: its reply carries no file and no crc
        server.forgetSessions();
        downloadChapter(0);
        // The refused chapter leaves no file on disk.
        assertFalse(chapterFile("10501").exists());
    }

    @Test
    public void closingThePlayerStopsIt() throws Exception {
        playFirstChapter();
        activity.findViewById(R.id.closeAudioPlayerQuick).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(PlayerController.getInstance().isPlaying());
        // Closing the player stops playback and clears its current track.
        assertEquals(null, PlayerController.getInstance().getCurrentTrack());
    }
}
