/*
 * Runs the app's single activity: a top bar, section fragments placed in frame_container through
 * ConfigClass.showFragment, a sliding panel holding FragmentMainAudioBook, and a bottom tab bar.
 * Tabs, intent extras and activity results all lead to showSection or the open methods, which set
 * the title and choose which top-bar buttons show. A back-stack listener keeps parallel lists of
 * titles and fragments, so Back restores each entry's title. Broadcast receivers show and hide the
 * loading bar and the badge, start a library sync or close the player. syncLibrary pulls the
 * user's books when a sync is flagged.
 */
package com.soldaria;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.briteTec.fragments.FragmentMainAudioBook;
import com.dorririx.ConfigClass;
import com.model.HoldBook;
import com.prireTra.SyviLix;
import com.selbenor.LoginDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.welnonex.SearchHelpActivity;
import com.welnonex.StoreHelpActivity;
import com.welnonex.libraryHelpActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import unnamed.ApiMethods;
import unnamed.ApiRequest;
import unnamed.BasketFragment;
import unnamed.BookDatabaseHelper;
import unnamed.BookListFragment;
import unnamed.BookStoreFragment;
import unnamed.JsonResponseCallback;
import unnamed.LibraryDashboardFragment;
import unnamed.MessageDialog;
import unnamed.PersianFormatter;
import unnamed.PlayerController;
import unnamed.ProfileFragment;
import unnamed.SearchFragment;
import unnamed.StoreCategoryFragment;
import unnamed.TwoButtonDialog;
import unnamed.VitrinFragment;

/**
 * The app's one screen: a top bar (back, section title, basket with its badge), the fragments of
 * each section in frame_container, the sliding audio panel, and the bottom bar of sections.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Request codes checked in onActivityResult; REQUEST_HELP comes from coach marks and is not
     * handled there.
     */
    public static final int REQUEST_CREDIT = 120, REQUEST_READER = 110, REQUEST_HELP = 333;

    public enum PageMode {
        store, syviLix, readingBooks, downloadBooks, readBooks, wishListBooks, allAudioBooks, allBooks
    }

    public interface SyncCallback {
        void onSyncComplete();

        void onSyncFailed();
    }

    /**
     * Not assigned in this class. If it is unset when getTempDir runs, string concatenation gives
     * "null/tmp".
     */
    public static String dataDir;
    /**
     * Loaded from assets on the first request and kept for the rest of the process.
     */
    public static Typeface typeface;
    private static Typeface boldTypeface;

    public SlidingUpPanelLayout slidingPanel;
    public TextView sectionTitle, basketCountText, notifyBadge;
    public ToggleButton currencyModeToggle;
    /**
     * The category last opened through openStoreCategory; "0" until then.
     */
    public String storeCategory = "0";
    /**
     * openStore sets store and a book_id intent sets syviLix; no other code shown here changes it.
     */
    public PageMode pageMode = PageMode.store;
    /**
     * Called by syncLibrary's result and by any return from REQUEST_READER; null means nobody is
     * told.
     */
    public SyncCallback syncCallback;
    /**
     * True from onResume to onPause.
     */
    public boolean active;
    private View backButton, basketButton, bottomBar;
    private ProgressBar loadingBar;
    private FragmentMainAudioBook audioFragment;
    /**
     * Runs parallel to the fragment back stack: index i holds the title and the fragment that were
     * current when entry i was added.
     */
    private final ArrayList<CharSequence> titles = new ArrayList<>();
    private final ArrayList<android.support.v4.app.Fragment> screens = new ArrayList<>();

    private final BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SHOW_LOADING_CIR and SHOW_LOADING_HOR both show the same bar; only HIDE_LOADING
            // hides it.
            loadingBar.setVisibility("HIDE_LOADING".equals(intent.getAction()) ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * A push says there are new notifications or that the library must be synced; or the player
     * is to close (its close button, a logout, a deleted playing book).
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds three actions, so the final else handles the notification-update
            // key and shows the badge.
            if ("FORCE_SYNC_FROM_PUSH".equals(intent.getAction()))
                syncLibrary();
            else if ("musicplayer.close.fennodor".equals(intent.getAction())) {
                // Stops playback, then hides the panel and moves the bottom bar back.
                PlayerController.getInstance().stop();
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                hideAudioPlayer();
            } else
                notifyBadge.setVisibility(View.VISIBLE);
        }
    };

    /**
     * getFont and getDefaultTypeface return this same cached instance.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/irsans.ttf");
        return typeface;
    }

    /**
     * getIrSansBoldBody shares this bold instance.
     */
    public static Typeface getIrSansBoldTitle(Context context) {
        if (boldTypeface == null)
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/irsans_bold.ttf");
        return boldTypeface;
    }

    public static Typeface getIrSansBoldBody(Context context) {
        return getIrSansBoldTitle(context);
    }

    public static Typeface getFont(Context context) {
        return getTypeface(context);
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getTypeface(context);
    }

    /** Whether a network is connected; when it is not and showMessage is set, says so. */
    public static boolean checkNetworkAvailable(Context context, boolean showMessage) {
        // getActiveNetworkInfo returns null when there is no network at all, hence the check
        // before isConnected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        if (!available && showMessage)
            MessageDialog.showMessage(context, context.getString(R.string.no_internet), R.color.offline_message, 0, R.drawable.offline);
        return available;
    }

    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        return checkNetworkAvailable(context, showMessage);
    }

    /**
     * Needs dataDir to be set first.
     */
    public static String getTempDir() {
        return dataDir + "/tmp";
    }

    public static void ensureStorageDirs() {
        // mkdirs also creates missing parents; it returns false when the directory already exists,
        // and the result is ignored.
        new File(getTempDir()).mkdirs();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets any Context start the viewer, not only an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendScreenView(Context context, String screenName) {
        // Only logs the screen name under the tag "screen".
        Log.d("screen", screenName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ensureStorageDirs();

        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingPanel);
        sectionTitle = (TextView) findViewById(R.id.sectionTitle);
        basketCountText = (TextView) findViewById(R.id.basketCount);
        notifyBadge = (TextView) findViewById(R.id.notifyBadge);
        currencyModeToggle = (ToggleButton) findViewById(R.id.currencyModeToggle);
        backButton = findViewById(R.id.backButton);
        basketButton = findViewById(R.id.basketButton);
        bottomBar = findViewById(R.id.bottomBar);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        sectionTitle.setTypeface(getIrSansBoldTitle(this));
        // Shows the count ConfigClass holds now; the startup listener below writes it again when
        // it fires.
        basketCountText.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(ConfigClass.basketSize)));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBasket();
            }
        });
        findViewById(R.id.tabStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        findViewById(R.id.tabCategories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(StoreCategoryFragment.newInstance(), R.string.categories);
            }
        });
        findViewById(R.id.tabSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(SearchFragment.newInstance(false), R.string.search);
                // pointAt centres the coach mark on the tapped tab's position in the window.
                showCoachMarkOnce(MainActivity.this, pointAt(SearchHelpActivity.class, v));
            }
        });
        findViewById(R.id.tabLibrary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLibrary(true);
                showCoachMarkOnce(MainActivity.this, pointAt(libraryHelpActivity.class, v));
            }
        });
        findViewById(R.id.tabProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(ProfileFragment.newInstance(), R.string.profile);
            }
        });

        // Each screen added keeps the title it was opened with, or its own from setTitleOf; Back
        // shows the one now on top.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // When an entry is added, the title already on screen is recorded, so showSection
                // sets the title before showing the fragment. Example: a pop from 3 entries to 2
                // trims both lists to 2 and shows titles[1].
                int count = getSupportFragmentManager().getBackStackEntryCount();
                // A single pop can remove several entries, so the lists are trimmed in a loop.
                while (titles.size() > count) {
                    titles.remove(titles.size() - 1);
                    screens.remove(screens.size() - 1);
                }
                // One entry is appended per change; when nothing was added and entries remain, the
                // top entry's title is restored.
                if (titles.size() < count) {
                    titles.add(sectionTitle.getText());
                    // The fragment now in the container, stored so setTitleOf can find this entry
                    // again.
                    screens.add(getSupportFragmentManager().findFragmentById(R.id.frame_container));
                } else if (count > 0)
                    sectionTitle.setText(titles.get(count - 1));
            }
        });
        audioFragment = FragmentMainAudioBook.newInstance();
        // The panel fragment replaces whatever was there without joining the back stack, so Back
        // never removes it.
        getSupportFragmentManager().beginTransaction().replace(R.id.audioPanel, audioFragment).commit();

        IntentFilter push = new IntentFilter(ApiMethods.NOTIFICATION_UPDATE_KEY);
        push.addAction("FORCE_SYNC_FROM_PUSH");
        push.addAction("musicplayer.close.fennodor");
        // Registered here and unregistered in onDestroy, so these broadcasts are received while
        // the activity is paused too.
        registerReceiver(pushReceiver, push);
        LoginDialog.globalListener = new LoginDialog.OnLoginListener() {
            @Override
            public void onLoggedIn() {
                // After any login, flags a sync and runs it at once.
                ConfigClass.setShouldSync(MainActivity.this, true);
                syncLibrary();
            }
        };
        // When startup answers, refreshes the basket count and offers an update if a message came
        // with it.
        ConfigClass.requestStartupWithListener(this, new ConfigClass.SimpleEventListener() {
            @Override
            public void DoSimpleEvent(boolean sessionChanged) {
                basketCountText.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(ConfigClass.basketSize)));
                offerUpdate();
            }
        });
        ConfigClass.fetchMainConfig(this);
        // The store is shown first; intent extras may then open another screen on top of it.
        openStore();
        handleIntent(getIntent());
        // post waits until the button is laid out, so pointAt reads its real position and size.
        if (ConfigClass.isFirstUse(this))
            basketButton.post(new Runnable() {
                @Override
                public void run() {
                    showCoachMarkOnce(MainActivity.this, pointAt(StoreHelpActivity.class, basketButton));
                }
            });
    }

    /** When the startup handshake names a newer version, offers it; the update screen fetches it. */
    private void offerUpdate() {
        // An empty alertMessage means no update was announced.
        if (ConfigClass.alertMessage.isEmpty())
            return;
        final TwoButtonDialog dialog = new TwoButtonDialog(this, true, "", ConfigClass.alertMessage, getString(R.string.update_now),
                R.color.green_v6, getString(R.string.later), R.color.gray_v6);
        dialog.listener = new TwoButtonDialog.ClickListener() {
            @Override
            public void onOneClick() {
                dialog.closeDialog();
                // Hands UpdateActivity the download link, the update notes and the version from
                // the main config.
                startActivity(new Intent(MainActivity.this, UpdateActivity.class).putExtra("linkOfLastVersion", ConfigClass.updateUrl)
                        .putExtra("updateDetails", ConfigClass.alertMessage).putExtra("lastVersion", ConfigClass.loadMainConfig(MainActivity.this).version));
            }

            @Override
            public void onTwoClick() {
                dialog.closeDialog();
            }
        };
        dialog.showDialog();
    }

    /** Starts a coach mark the first time only; its extras say what it points at. */
    public static void showCoachMarkOnce(Activity activity, Intent help) {
        // Each coach-mark class shows once until app data is cleared: the flag is keyed by class
        // name and set before the screen opens, so even a dismissed one does not return.
        SharedPreferences pref = activity.getSharedPreferences("fennodor", 0);
        String key = "coachMark:" + help.getComponent().getClassName();
        if (pref.getBoolean(key, false))
            return;
        pref.edit().putBoolean(key, true).apply();
        activity.startActivityForResult(help, REQUEST_HELP);
    }

    /** A coach mark whose circle surrounds the view. */
    private Intent pointAt(Class<?> help, View spot) {
        int[] at = new int[2];
        spot.getLocationInWindow(at);
        // Example: a 100x60 view at (20, 500) gives centre (70, 530) and radius 50.
        return new Intent(this, help).putExtra("x", at[0] + spot.getWidth() / 2f).putExtra("y", at[1] + spot.getHeight() / 2f)
                .putExtra("r", Math.max(spot.getWidth(), spot.getHeight()) / 2f);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Opens what a notification, widget, web page or push names in its extras. */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        // Only the first matching key is used, in this order, so an intent carrying several keys
        // opens one screen.
        if (extras.containsKey("book_id")) {
            ConfigClass.showFragment(this, SyviLix.newInstanceForBookId(extras.getString("book_id"), false));
            pageMode = PageMode.syviLix;
        } else if (extras.containsKey("profile")) {
            showSection(ProfileFragment.newInstance(), R.string.profile);
        } else if (extras.containsKey("showBasket")) {
            openBasket();
        } else if (extras.containsKey("showDashboardLibrary")) {
            openLibrary(true);
        } else if (extras.containsKey("showStore")) {
            openStoreCategory(extras.getString("showStore"));
        } else if (extras.containsKey("showVitrin")) {
            openStore();
        } else if (extras.containsKey("proCredit")) {
            openCredit();
        } else if (extras.containsKey("showSpecialListBooks")) {
            sectionTitle.setText(extras.getString("title", ""));
            ConfigClass.showFragment(this, BookStoreFragment.newInstance(true, extras.getString("method"),
                    extras.getString("which"), extras.getString("whichId")));
        } else if (extras.containsKey(ApiMethods.SHOW_PLAYER_LIST_KEY)) {
            playBook(new BookDatabaseHelper(this).getBookById(extras.getString(ApiMethods.SHOW_PLAYER_LIST_KEY)));
        } else if (extras.containsKey(ApiMethods.SHOW_PLAYER_KEY) || extras.containsKey(ApiMethods.SHOW_PLAYER_FROM_HOME_KEY)) {
            // SHOW_PLAYER_KEY wins when both keys are present; the home key's value is only the
            // fallback.
            String bookId = extras.getString(ApiMethods.SHOW_PLAYER_KEY, extras.getString(ApiMethods.SHOW_PLAYER_FROM_HOME_KEY));
            openAudioPlayer(new BookDatabaseHelper(this).getBookById(bookId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        IntentFilter loading = new IntentFilter("SHOW_LOADING_CIR");
        loading.addAction("SHOW_LOADING_HOR");
        loading.addAction("HIDE_LOADING");
        // Paired with the unregister in onPause, so loading broadcasts sent while paused are not
        // received.
        registerReceiver(loadingReceiver, loading);
        // Runs on every resume; syncLibrary itself returns at once unless the user is logged in
        // and a sync is flagged.
        syncLibrary();
    }

    /** Brings the user's books from the server into the library when a sync is due. */
    public void syncLibrary() {
        // Both ConfigClass.setShouldSync(true) after a login and a push-driven sync go through
        // this check.
        if (!ConfigClass.isLoggedIn(this) || !ConfigClass.shouldSync(this))
            return;
        try {
            // Asks for the user's books with the session, and the request is sent encrypted.
            ApiRequest request = new ApiRequest(this, ConfigClass.buildRequestUrl(ConfigClass.createRequest(this, ApiMethods.USER_BOOKS, true)
                    .addParam("session", ConfigClass.getSession(this))), "nokey", "nocache", false);
            request.encrypted = true;
            request.callback = new JsonResponseCallback() {
                @Override
                public void onSuccessJSONObject(JSONObject json) {
                    try {
                        JSONArray books = json.getJSONObject("output").getJSONArray("books");
                        // Each book object is saved through HoldBook. The sync flag is cleared
                        // only after all are saved, so a JSON error leaves it set and the next
                        // resume tries again.
                        for (int i = 0; i < books.length(); i++)
                            new HoldBook(MainActivity.this, books.getJSONObject(i)).saveFromJson(books.getJSONObject(i), false);
                        ConfigClass.setShouldSync(MainActivity.this, false);
                        if (syncCallback != null)
                            syncCallback.onSyncComplete();
                    } catch (JSONException e) {
                        onError();
                    }
                }

                @Override
                public void onError() {
                    if (syncCallback != null)
                        syncCallback.onSyncFailed();
                }
            };
            request.send(false, false);
        } catch (Exception e) {
            // Errors building or sending the request are only printed; syncCallback is not called
            // for them.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        unregisterReceiver(loadingReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(pushReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful credit top-up returns to the basket. Any return from the reader, whatever
        // its result, is reported to syncCallback as a completed sync.
        if (requestCode == REQUEST_CREDIT && resultCode == RESULT_OK)
            openBasket();
        else if (requestCode == REQUEST_READER && syncCallback != null)
            syncCallback.onSyncComplete();
    }

    @Override
    public void onBackPressed() {
        // An expanded panel collapses first. With one back-stack entry or fewer the activity
        // finishes instead of popping.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            super.onBackPressed();
        else
            finish();
    }

    /** Gives a screen its own title: kept for its back-stack entry, shown while it is on top. */
    public void setTitleOf(android.support.v4.app.Fragment screen, CharSequence title) {
        // indexOf compares with equals; a screen not in the list still gets its title shown if it
        // is the one in the container.
        int entry = screens.indexOf(screen);
        if (entry >= 0)
            titles.set(entry, title);
        if (getSupportFragmentManager().findFragmentById(R.id.frame_container) == screen)
            sectionTitle.setText(title);
    }

    private void showSection(android.support.v4.app.Fragment fragment, int titleId) {
        sectionTitle.setText(titleId);
        // Top-level sections hide Back, show the basket and hide the currency toggle; openBasket
        // turns the toggle back on afterwards.
        backButton.setVisibility(View.GONE);
        basketButton.setVisibility(View.VISIBLE);
        currencyModeToggle.setVisibility(View.GONE);
        ConfigClass.showFragment(this, fragment);
    }

    public void openStore() {
        pageMode = PageMode.store;
        showSection(VitrinFragment.newInstance(), R.string.store);
    }

    public void openStoreCategory(String categoryId) {
        storeCategory = categoryId;
        // Unlike showSection, this leaves the title and top-bar buttons unchanged.
        ConfigClass.showFragment(this, BookListFragment.newInstance(categoryId, 0));
    }

    public void openLibrary(boolean openedFromMenu) {
        showSection(LibraryDashboardFragment.newInstance(openedFromMenu), R.string.library);
    }

    public void openBasket() {
        showSection(BasketFragment.newInstance(), R.string.basket);
        currencyModeToggle.setVisibility(View.VISIBLE);
    }

    public void openCredit() {
        startActivityForResult(new Intent(this, IncreaseCashActivity.class), REQUEST_CREDIT);
    }

    /** Plays the audio book in the panel, or shows its chapters when nothing is ready to play. */
    public void openAudioPlayer(HoldBook book) {
        playBook(book);
    }

    public void playBook(HoldBook book) {
        // A hidden panel comes up collapsed before the fragment starts the book.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        audioFragment.playBook(book);
    }

    /** Sets the panel's state once a slide under way has ended: mid-slide the panel ignores it. */
    public void setPanelState(final SlidingUpPanelLayout.PanelState state) {
        // While the panel is DRAGGING, tries again every 50 ms until the drag ends.
        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING)
            slidingPanel.setPanelState(state);
        else
            slidingPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setPanelState(state);
                }
            }, 50);
    }

    /** The panel's player; expanded when asked to. */
    public void setAudioPlayerPlaying(boolean expand) {
        audioFragment.showPlayer(expand);
    }

    /** Moves the bottom bar out of the way as the panel opens (0 closed, 1 open). */
    public void setPanelOffset(float offset) {
        // Example: a 56-pixel bar at offset 0.5 moves down 28 pixels; at 1 it sits fully below its
        // place.
        bottomBar.setTranslationY(bottomBar.getHeight() * offset);
    }

    public void hideAudioPlayer() {
        // Only moves the bottom bar back; the panel's state is left to the caller.
        setPanelOffset(0);
    }

    public void showBackButtonOnly() {
        // Inner screens show Back in place of the basket; the next showSection reverses this.
        backButton.setVisibility(View.VISIBLE);
        basketButton.setVisibility(View.GONE);
    }
}
