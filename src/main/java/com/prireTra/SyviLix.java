/*
 * Shows one book's store page, either as an embedded fragment or as a dialog. The page has a
 * header with cover, prices, buy and preview or download controls, then about and contents tabs,
 * recent comments and related-book shelves. onCreateView posts a load that fetches the book by id.
 * On success setHeaderLayout, bindBook and setupTabs build the UI from selectedBook, which
 * loadBook also stores as holdBook. Download progress and player state reach the page through
 * broadcast receivers and an EventBus listener; registerReceivers attaches them in onResume,
 * detaches them in onPause and mirrors that in isActive, which asynchronous callbacks check before
 * showing dialogs. Network calls go through signed, encrypted ApiRequest objects whose callbacks
 * write shared fields such as tocTitles and request.
 */
package com.prireTra;

import com.fennodor.neyestan.white.R;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.welnonex.AllReplyToComment;
import com.welnonex.MoreComments;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.syviLix.syviLixFragments.TableOfContentsActivity;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.selbenor.LoginDialog;
import com.soldaria.MainActivity;
import com.soldaria.WebViewActivity;
import com.soldaria.bookDescriptionActivity;
import com.dorririx.BookShelve;
import com.dorririx.CommentAndReplyRow;
import com.dorririx.ConfigClass;
import com.dorririx.DownloadService;
import com.model.HoldBook;
import com.squareup.picasso.Picasso;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.nightwhistler.htmlspanner.HtmlSpanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionMessageDialog;
import unnamed.AudiobookTrack;
import unnamed.BasketFragment;
import unnamed.BookDatabaseHelper;
import unnamed.BookStoreFragment;
import io.branch.referral.BranchError;
import unnamed.CommentActions;
import unnamed.CommentDialog;
import unnamed.CommentLoader;
import unnamed.Comment;
import unnamed.CryptoUtils;
import unnamed.DeviceIdProvider;
import unnamed.EpubHelper;
import unnamed.EventBus;
import unnamed.JsonResponseCallback;
import unnamed.MessageDialog;
import unnamed.PersianFormatter;
import unnamed.PlayerController;
import unnamed.ProfileFragment;
import unnamed.SignedRequest;
import unnamed.TwoButtonDialog;
import unnamed.UiTimeUtils;
import unnamed.ApiMethods;
import unnamed.ApiRequest;

/**
 * The factories set fields directly and leave the argument bundle empty. isDialog removes the
 * window title in onCreateView and sizes the window in onResume.
 */
public class SyviLix extends android.support.v4.app.DialogFragment {

    /**
     * Starts from a known book, so the posted load in onCreateView draws the header at once and
     * then refreshes everything from the server.
     */
    public static SyviLix newInstanceForBook(HoldBook holdBook, boolean isDialog) {
        SyviLix fragment = new SyviLix();
        fragment.holdBook = holdBook;
        fragment.isDialog = isDialog;

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts from an id only, so nothing is drawn until the book.get response arrives and loadBook
     * builds the header.
     */
    public static SyviLix newInstanceForBookId(String bookId,boolean isDialog) {
        SyviLix fragment = new SyviLix();
        fragment.isDialog = isDialog;
        fragment.bookId = bookId;

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The book shown on the page. It is set by newInstanceForBook or replaced by the parsed server
     * book in loadBook, and the refresh methods read it without a null check unless one is
     * written.
     */
    public HoldBook holdBook;
    /**
     * Mirrors the heart icon. setupTabs seeds it from selectedBook.favorite and toggleWishList
     * flips it.
     */
    boolean isWishListed = false;
    /**
     * Book parsed from the latest book.get response; after a successful load it is the same object
     * as holdBook.
     */
    HoldBook selectedBook;
    boolean isDialog = false;
    /**
     * Id actually loaded: holdBook's id when a book was given, otherwise bookId. The CommentLoader
     * is created with this value.
     */
    String currentBookId = "";
    /**
     * Short Branch link, stored by shareBranchLink only when link creation reports no error.
     */
    String sharingLink = "";
    /**
     * Switches between the about tab (tabIndex 1) and the contents tab (tabIndex 2) by swapping
     * background and text color on the two labels and showing the matching area. The close icon
     * fades the description area out instead. readMoreButton later reads tabIndex to decide which
     * full-screen activity to open.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.aboutBookBtn ) {
                tabIndex = 1;
                aboutButton.setBackgroundResource(R.drawable.bg_of_button);
                tocButton.setBackgroundResource(R.drawable.bg_of_button_w);
                aboutButton.setTextColor(getResources().getColor(R.color.green_v6));
                tocButton.setTextColor(getResources().getColor(R.color.light_gray_v6));
                bookDescriptionArea.setVisibility(View.VISIBLE);
                contentsLayout.setVisibility(View.GONE);
            } else if (id == R.id.bookTocBtn) {
                tabIndex = 2;
                aboutButton.setBackgroundResource(R.drawable.bg_of_button_w);
                tocButton.setBackgroundResource(R.drawable.bg_of_button);
                aboutButton.setTextColor(getResources().getColor(R.color.light_gray_v6));
                tocButton.setTextColor(getResources().getColor(R.color.green_v6));
                // Audio books show the tocTitles already filled with durations by
                // loadTocWithDuration; other formats fetch the contents list again on each tap of
                // the tab.
                if (holdBook.isAudio()) {
                    showToc();
                } else {
                    fetchToc(selectedBook.bookId);
                }
                bookDescriptionArea.setVisibility(View.GONE);
                contentsLayout.setVisibility(View.VISIBLE);
            }else if(id == R.id.closeBookInfo){
                ProfileFragment.fadeOut(bookDescriptionArea);
            }

        }


    };
    /**
     * Shared by all five star buttons. A logged-out user gets the login dialog; a logged-in user
     * with network gets the rating and comment dialog.
     */
    View.OnClickListener ratingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ConfigClass.isLoggedIn(getActivity())) {
                showLoginDialog(getActivity());
            } else {
                if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                    ratingDialog.showComment("", false, "0", false);
                }
            }
        }
    };
    /**
     * Counts unlock-and-retry rounds in openBook. At 2, the next openBook call resets it to 0 and
     * returns without opening anything.
     */
    int downloadRetryCount = 0;
    /**
     * Last state chosen by updatePreviewButton for the sample/preview button.
     */
    StateOfBtnPreview previewState = StateOfBtnPreview.readyToListen;
    /**
     * On a PAUSE_DOWNLOAD broadcast, marks as cancelled the file name last reported by
     * downloadProgressReceiver and redraws the buttons. It then relays CANCEL_DOWNLOAD_BOOK
     * through LocalBroadcastManager while still attached to an activity.
     */
    BroadcastReceiver cancelDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // filePath holds whichever file sent the most recent progress broadcast, which may
            // belong to another book, and is null if no progress has arrived yet.
            DownloadService.cancelledBook = filePath;
            refreshButtons();
            if (getActivity() != null)
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("CANCEL_DOWNLOAD_BOOK"));
        }
    };
    /**
     * Handles the download manager's result broadcast. It first restores the buy and preview
     * buttons and hides the progress row, then picks a refresh by result code.
     */
    private BroadcastReceiver downloadResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                bundle.getString("NAME");

                int result = bundle.getInt("result");

                // Buy stays hidden for free books, matching the rule in bindBook.
                if (holdBook != null && (!holdBook.free) && buyButton != null) {
                    buyButton.setVisibility(View.VISIBLE);
                }
                if (sampleBuyButton != null) {
                    sampleBuyButton.setVisibility(View.VISIBLE);
                }
                if (downloadingRow != null) {
                    downloadingRow.setVisibility(View.GONE);
                }

                // Codes -1 and 0 both go through refreshButtons, which shows the ready state if
                // the final file now exists.
                if (result == -1) {

                    refreshButtons();

                } else if (result == 0) {

                    refreshButtons();

                } else if (result == DownloadService.RESULT_FAILED && isActive) {

                    MessageDialog.showMessage(getActivity(), getResources().getString(R.string.error_in_download), R.color.sync_fail_message, 0, R.drawable.fail).show();
                    refreshButtons();

                } else {
                    refreshDownloadState();
                }
            }
        }
    };
    TextView narratorText, publisherText, authorText, translatorText;
    ApiRequest request;
    private TextView titleText;
    ImageView thumbnailView;
    LayoutInflater inflater;
    ImageView cancelProgressView;
    ImageView wishListButton;
    TextView serverText;
    RatingBar rateBar;
    TextView priceText;
    TextView priceDollarText;
    TextView paperPriceText;
    NumberProgressBar downloadProgress;
    String filePath;
    protected int rating;
    /**
     * Receives progress for every download. The page switches to its progress row only when the
     * reported path equals this book's fileName; for example, a result of 45 moves the bar to 45.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Stored even for other books, so cancelDownloadReceiver knows which file was last
                // in progress.
                filePath = bundle.getString("filepath");
                int progress = bundle.getInt("result");

                if (holdBook != null && holdBook.fileName.equals(filePath)) {
                    showDownloadingState();
                    downloadProgress.setProgress(progress);
                }
            }
        }
    };
    BroadcastReceiver bookDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /** The preview button follows the player: playing this book's sample, paused or ended. */
    private final EventBus.EventListener playerListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int event, AudiobookTrack track) {
            if (event == EventBus.PLAY || event == EventBus.PAUSE)
                updatePreviewButton(holdBook);
        }

        @Override
        public void onTrackChanged(AudiobookTrack track) {
        }
    };

    /**
     * Shows the text carried under the TEST extra of a NewMessage broadcast in a two-button
     * dialog; the second button closes it and the first does nothing.
     */
    BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String message = bundle.getString("TEST");
                // The dialog gets no title and an empty first label; only the second, green button
                // is meant to be used.
                final TwoButtonDialog dialog = new TwoButtonDialog(context, true, "", message, "", R.color.white, " باشه", R.color.green_v6);
                dialog.listener = new TwoButtonDialog.ClickListener() {
                    @Override
                    public void onOneClick() {

                    }

                    @Override
                    public void onTwoClick() {
                        dialog.closeDialog();
                    }
                };
                dialog.showDialog();
            }
        }
    };
    View headerView;
    FrameLayout headerContainer;
    View contentView;
    boolean isRtl = true;
    FrameLayout actionBarContainer;
    LinearLayout otherContent;
    FrameLayout commentListContainer;
    RelativeLayout bookDescriptionArea;
    TextView bookDescriptionText, readMoreButton, notFoundText;
    RelativeLayout contentsLayout;
    ListView tocList;
    ProgressBar loadingProgress;
    ScrollView mainScrollView;

    TocAdapter tocAdapter;
    Comment comment;
    /**
     * Instance state captured in onCreateView and passed on to setupTabs, which runs from a
     * network callback later.
     */
    Bundle savedState;
    /**
     * Created inside the posted load in onCreateView, so it is null until that runs. setupTabs,
     * onResume and onSyncResult reload the first comments through it.
     */
    CommentLoader bookLoader;
    TableRow buttonRow;

    TextView noCommentsText, moreCommentsText;
    /**
     * Created in setupTabs. The stars, the rate layout, the rate button and the no-comments text
     * all open it, and onSyncResult dismisses it after a successful sync.
     */
    CommentDialog ratingDialog;
    TableRow downloadingRow;

    TextView aboutButton, tocButton;
    RelativeLayout paperPriceArea;
    RelativeLayout rateLayout;
    private Button buyButton, sampleBuyButton;
    RelativeLayout itemCountArea;
    TextView itemCountText;
    private Handler handler;
    /**
     * 1 for the about tab and 2 for contents; tabClickListener sets it and readMoreButton reads
     * it.
     */
    int tabIndex = 1;
    /**
     * Track built for a sample play so the shared player gets the selected book's title, id, URL,
     * author and narrator.
     */
    AudiobookTrack sampleBook;
    /**
     * Contents labels shared by the list adapter and the full contents activity.
     * loadTocWithDuration appends to it, while fetchToc clears it and then refills it.
     */
    ArrayList<String> tocTitles = new ArrayList<>();
    private ImageButton rateStar1Button;
    private ImageButton rateStar2Button;
    private ImageButton rateStar3Button;
    private ImageButton rateStar4Button;
    private ImageButton rateStar5Button;
    /**
     * Id used when no HoldBook was passed; it is also sent with commentId to the reply screen.
     */
    public String bookId = "";
    /**
     * When not empty, loadBook opens the reply screen for this comment once the book has loaded.
     */
    public String commentId = "";
    /**
     * True between registerReceivers(true) and registerReceivers(false), that is between onResume
     * and onPause. Callbacks check it before showing dialogs or sending broadcasts.
     */
    boolean isActive = false;

    /**
     * Shown after a book is added to the basket. The first button only closes; the second opens
     * BasketFragment and collapses the main sliding panel if it is expanded. The context must be a
     * MainActivity because of the casts.
     */
    public static void showContinueDialog(final Context context, String messageText) {
        TwoButtonDialog firstDialog = new TwoButtonDialog(context, true, "", messageText, "ادامه", R.color.blue_v6, "سبد خرید", R.color.green_v6);
        firstDialog.listener = new TwoButtonDialog.ClickListener() {
            @Override
            public void onOneClick() {
                firstDialog.closeDialog();
            }

            @Override
            public void onTwoClick() {
                firstDialog.closeDialog();
                ConfigClass.showFragment(context, BasketFragment.newInstance());

                // The panel is collapsed only from the EXPANDED state; any other state is left
                // alone.
                if (((MainActivity) context).slidingPanel != null && ((MainActivity) context).slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    ((MainActivity) context).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        };
        firstDialog.showDialog();
    }

    /**
     * Same flow as showContinueDialog with a different first label. addBookToCart uses it when the
     * server reports the book is already in the basket.
     */
    public static void showCancelDialog(final Context context, String messageText) {
        TwoButtonDialog firstDialog = new TwoButtonDialog(context, true, "", messageText, "لغو", R.color.blue_v6, "سبد خرید", R.color.green_v6);
        firstDialog.listener = new TwoButtonDialog.ClickListener() {
            @Override
            public void onOneClick() {
                firstDialog.closeDialog();
            }

            @Override
            public void onTwoClick() {
                firstDialog.closeDialog();
                ConfigClass.showFragment(context, BasketFragment.newInstance());

                if (((MainActivity) context).slidingPanel != null && ((MainActivity) context).slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    ((MainActivity) context).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        };
        firstDialog.showDialog();
    }

    /**
     * Sends favorite.set with "true" or "false". On success it stores the server's favorite count,
     * writes the flag into the local book database and broadcasts RELOAD_FAV so other screens
     * reload.
     */
    public static void setFavorite(final Context context, final HoldBook book, final boolean favorite) {
        String signedUrl = "";
        try {
            // Building and signing the call can throw; the exception is only logged and the
            // request is still sent below.
            SignedRequest request = ConfigClass.createRequest(context, "favorite.set", true);
            request.addParam("session", ConfigClass.getSession(context)).addParam("book_id", book.bookId).addParam("fav", favorite ? "true" : "false");
            signedUrl = ConfigClass.buildRequestUrl(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(context, signedUrl, "result", "nocache", false);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject output) {
                try {
                    // A missing count only skips the count update; the local write and the
                    // broadcast below still run.
                    int total = output.getJSONObject("output").getInt("count");

                    ConfigClass.setFavCount(context, total);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateFavoriteOnServer(context, book, favorite);
                context.sendBroadcast(new Intent("RELOAD_FAV"));
            }

            // Errors are ignored, so the local database row and the stored count keep their
            // previous values.
            @Override
            public void onError() {

            }
        };

        apiRequest.send(false, false);


    }

    /**
     * Writes the favorite flag for the book into the local BookDatabaseHelper row.
     */
    private static void updateFavoriteOnServer(Context context, HoldBook book, boolean favorite) {
        BookDatabaseHelper helper = new BookDatabaseHelper(context);
        helper.setFavorite(book.bookId, favorite);
    }

    /**
     * The listener is attached after showDialog and only hides the dialog once login succeeds.
     */
    public static void showLoginDialog(final Context context) {
        final LoginDialog loginDialog = new LoginDialog(context);
        loginDialog.showDialog();
        loginDialog.listener = new LoginDialog.OnLoginListener() {
            @Override
            public void onLoggedIn() {
                loginDialog.hideDialog();
            }
        };
    }

    /**
     * Sends the basket-add call with the session and stored credentials. showResult gates every
     * dialog, but the basket badge is updated on success either way.
     */
    public static void addBookToCart(final Context context, String bookId, final boolean showResult) {
        String signedUrl = "";
        try {
            SignedRequest request = ConfigClass.createRequest(context, ApiMethods.BASKET_ADD, true).addParam("session", ConfigClass.getSession(context))
                    .addParam("username", ConfigClass.getUsername(context))
                    .addParam("password", ConfigClass.getPassword(context));
            request.addParam("book_id", bookId);
            signedUrl = ConfigClass.buildRequestUrl(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(context, signedUrl, "nokey", "nocache", true);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                if (showResult) {
                    MessageDialog.showMessage(context, "اشکال در اضافه شدن کتاب  !", R.color.sync_fail_message, 0, R.drawable.fail);
                }
            }

            @Override
            public void onSuccessJSONObject(JSONObject output) {
                try {
                    String messageText = output.getString("message");
                    // output.result true means the book was added. False with exist true means it
                    // is already in the basket, and any other false is a failure.
                    if (output.getJSONObject("output").getBoolean("result")) {
                        if (showResult) {
                            showContinueDialog(context, messageText);
                        }
                        // Stores the server's item_count in the shared ConfigClass.basketSize and
                        // shows it on the MainActivity badge through PersianFormatter.
                        ConfigClass.basketSize = output.getJSONObject("output").getInt("item_count");
                        ((MainActivity) context).basketCountText.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(ConfigClass.basketSize)));
                    } else {
                        if (output.getJSONObject("output").has("exist") && output.getJSONObject("output").getBoolean("exist")) {
                            if (showResult) {
                                showCancelDialog(context, messageText);
                            }
                        } else {
                            if (showResult) {
                                MessageDialog.showMessage(context, "اشکال در افزودن کتاب به سبد خرید !", R.color.sync_fail_message, 0, R.drawable.fail);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        apiRequest.send(false, false);
    }


    /**
     * Shares plain text through the system chooser. The five format slots make four lines: store
     * text, title, the web page URL ending in the book id (bookId 123 gives a URL ending in
     * /book/view/123), and the description.
     */
    public void shareBook() {
        ConfigClass.sendEvent(getActivity(), "shareBook");
        String shareMessage = String.format("%s\n%s\n%s%s\n%s", getResources().getString(R.string.visitFennodorStore)
                , holdBook.bookTitle,
                "http://www."+ConfigClass.webHost+"/book/view/", holdBook.bookId,
                holdBook.description
        );

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, holdBook.bookTitle);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with_friends)));
    }

    /**
     * Only looks up views and wires read-more here. The book load is posted to run later on the
     * main looper, after this method has returned the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_book_over_view, container, false);
        this.inflater = inflater;
        // Kept for setupTabs, which runs from a network callback long after this method returns.
        savedState = savedInstanceState;
        MainActivity.sendScreenView(getActivity(), "SyviLix");
        mainScrollView = (ScrollView) view.findViewById(R.id.mainScrollBarBO);
        loadingProgress = (ProgressBar) view.findViewById(R.id.progressLoading);
        headerContainer = (FrameLayout) view.findViewById(R.id.containerHeaderBO);

        tocList = (ListView) view.findViewById(R.id.tocFrame);

        commentListContainer = (FrameLayout) view.findViewById(R.id.commentListPreBO);

        actionBarContainer = (FrameLayout) view.findViewById(R.id.containerActionBarBO);
        otherContent = (LinearLayout) view.findViewById(R.id.otherBOContent);

        readMoreButton = (TextView) view.findViewById(R.id.btn_read_more);
        readMoreButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        notFoundText = (TextView) view.findViewById(R.id.txt_notFound);
        notFoundText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        contentsLayout = (RelativeLayout) view.findViewById(R.id.layout_Contents);
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tabIndex 1 opens the full description; tabIndex 2 passes tocTitles, the id and
                // the text direction to the contents activity.
                if (tabIndex == 1) {
                    Intent intent = new Intent(getActivity(), bookDescriptionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("book_desc", selectedBook.description);
                    getActivity().startActivity(intent);
                } else if (tabIndex == 2) {
                    Intent intent = new Intent(getActivity(), TableOfContentsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putStringArrayListExtra("tocTitel", tocTitles);
                    intent.putExtra("book_id", selectedBook.bookId);
                    intent.putExtra("RTL", selectedBook.rtl);
                    getActivity().startActivity(intent);
                }
            }
        });

        // Posting defers the load until after onCreateView returns. The load proceeds only if
        // isActive is already true when the runnable runs; otherwise no book is loaded, but the
        // comment loader is still created.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (isActive) {
                    if (holdBook == null) {
                        currentBookId = bookId;
                        loadBook(currentBookId, view, false);
                    } else {
                        // With a known book, the header is drawn from it straight away, and
                        // loadBook then refreshes the whole page when the server answers.
                        currentBookId = holdBook.bookId;
                        setHeaderLayout(view, R.layout.head_bo_full);
                        bindBook(holdBook);
                        loadBook(currentBookId, view, true);

                    }
                }


                // Comments arrive through this listener. Loading itself is started from setupTabs,
                // onResume and onSyncResult.
                bookLoader = new CommentLoader(getActivity(), currentBookId);
                bookLoader.listener = new CommentLoader.CommentsListener() {
                    @Override
                    public void onCommentsLoaded(JSONArray comments, int totalCount, int currentPage, int pageCount) {
                        showComments(comments, totalCount);
                    }
                };
            }
        });


        // requestFeature must run before the dialog window gets its content, which is why it is
        // done here and not in onResume.
        if (isDialog) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }


        return view;
    }


    /**
     * Installs this page as the static CommentActions callback on every resume, so whichever page
     * resumed last receives comment results.
     */
    private void registerCommentCallbacks() {
        CommentActions.onCommentLoaded = new CommentActions.CommentCallback() {
            @Override
            public void onAddResult(String commentId, String messageId, String text) {
                onSyncResult(messageId, text);
            }

            @Override
            public void onEditResult(String commentId, String place, String caption, String messageId, boolean subscribe) {
                onSyncResult(place, messageId);
            }

            @Override
            public void onDeleteResult(String commentId, String place, String message, boolean subscribe) {

                onSyncResult(place, message);
            }

            // Reports do not reload comments; while active, they only show a success or failure
            // message.
            @Override
            public void onReportResult(String comment_id, String messageId, String text) {
                if (text.equals("true")) {
                    if (isActive)
                        MessageDialog.showMessage(getActivity(), messageId, R.color.sync_complete_message, 0, R.drawable.success);
                } else {
                    if (isActive)
                        MessageDialog.showMessage(getActivity(), messageId, R.color.sync_fail_message, 0, R.drawable.fail);
                }
            }

            @Override
            public void onCommentsLoaded(JSONArray comments, int totalCount, int currentPage, int pageCount) {

            }

            @Override
            public void showError(String text) {
                if (isActive) {
                    MessageDialog.showMessage(getActivity(), text, R.color.sync_fail_message, 0, R.drawable.fail);
                }
            }
        };


    }

    /**
     * Replaces the header with a freshly inflated layout and rebinds every header field to it, so
     * references to the old header are dropped. holdBook must already be set because the audio
     * check at the end reads it.
     */
    public void setHeaderLayout(View view, int header) {
        headerContainer.removeAllViews();
        headerView = inflater.inflate(header, null);

        downloadProgress = (NumberProgressBar) headerView.findViewById(R.id.progressRow);
        rateBar = (RatingBar) headerView.findViewById(R.id.rateBar_OV);
        wishListButton = (ImageView) headerView.findViewById(R.id.wishListBO);
        downloadingRow = (TableRow) headerView.findViewById(R.id.downloadingRow);
        buttonRow = (TableRow) headerView.findViewById(R.id.btnRow);
        thumbnailView = (ImageView) headerView.findViewById(R.id.thumbnailBO);
        cancelProgressView = (ImageView) headerView.findViewById(R.id.cancelProgress);
        titleText = (TextView) headerView.findViewById(R.id.book_title_OV);
        publisherText = (TextView) headerView.findViewById(R.id.publisher_OV);
        narratorText = (TextView) headerView.findViewById(R.id.narrator_OV);
        translatorText = (TextView) headerView.findViewById(R.id.translator_OV);
        authorText = (TextView) headerView.findViewById(R.id.author_OV);
        // serverText and the star buttons live in the fragment view, not the header, so they are
        // looked up in view.
        serverText = (TextView) view.findViewById(R.id.serverText);
        buyButton = (Button) headerView.findViewById(R.id.buy_btn_OV);
        sampleBuyButton = (Button) headerView.findViewById(R.id.sample_buy_btn_OV);
        paperPriceArea = (RelativeLayout) headerView.findViewById(R.id.paper_price_area);
        paperPriceText = (TextView) headerView.findViewById(R.id.paper_price);
        priceText = (TextView) headerView.findViewById(R.id.price_OV);
        priceDollarText = (TextView) headerView.findViewById(R.id.price_dollar_OV);
        rateStar1Button = (ImageButton) view.findViewById(R.id.btn_rate_1_star);
        rateStar2Button = (ImageButton) view.findViewById(R.id.btn_rate_2_star);
        rateStar3Button = (ImageButton) view.findViewById(R.id.btn_rate_3_star);
        rateStar4Button = (ImageButton) view.findViewById(R.id.btn_rate_4_star);
        rateStar5Button = (ImageButton) view.findViewById(R.id.btn_rate_5_star);

        ImageView audioFormatView = (ImageView) headerView.findViewById(R.id.audioFormatView);

        serverText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        priceText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        priceDollarText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        titleText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        sampleBuyButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        buyButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        publisherText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        narratorText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        translatorText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        authorText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        paperPriceText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        // All five stars share one listener; which star was tapped does not matter, as the dialog
        // collects the rating.
        rateStar1Button.setOnClickListener(ratingClickListener);
        rateStar2Button.setOnClickListener(ratingClickListener);
        rateStar3Button.setOnClickListener(ratingClickListener);
        rateStar4Button.setOnClickListener(ratingClickListener);
        rateStar5Button.setOnClickListener(ratingClickListener);
        headerView.findViewById(R.id.shareBookBO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBook();
            }
        });
        headerView.findViewById(R.id.giftBookBO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giftBook(getActivity());
            }
        });

        // Only audio books get the format badge and the audio buy label here; bindBook labels the
        // other formats.
        if (holdBook.isAudio()) {
            updatePurchaseButton();
            audioFormatView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Audio-only label: the purchased text when bought, the audio buy text otherwise, and Buy is
     * hidden for free books.
     */
    private void updatePurchaseButton() {

        if (holdBook.isAudio()) {
            if (holdBook.bought) {
                buyButton.setText(getResources().getString(R.string.you_have_purchased_book));
            } else {
                buyButton.setText(getResources().getString(R.string.buy_audio_boobuy_audio_book));
            }
            if (holdBook.free) {
                buyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the header from the given book and wires its buttons. It expects setHeaderLayout to
     * have just run, since it ends by adding headerView to headerContainer.
     */
    public void bindBook(final HoldBook holdBook) {

        wishListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                    if (!ConfigClass.isLoggedIn(getActivity())) {
                        showLoginDialog(getActivity());
                    } else {
                        toggleWishList();
                    }
                }
            }
        });
        titleText.setText(holdBook.bookTitle);
        cancelProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // by name, so that a queued book is cancelled when its turn comes and the running
                // one is left alone
                DownloadService.cancelledBook = holdBook.fileName;
                refreshButtons();
            }
        });

        publisherText.setText(holdBook.publisherTitle);
        narratorText.setText(String.format("راوی: %s", holdBook.narrator));
        // The comment field is HTML rendered through HtmlSpanner; an empty string leaves the text
        // as inflated.
        if (!holdBook.comment.equals("")) {
            serverText.setText(new HtmlSpanner().fromHtml(holdBook.comment));
        }

        rateBar.setRating((float) holdBook.rate);
        rating = holdBook.myRate;
        // Null, empty or the literal string "null" all count as missing and hide the line.
        if (holdBook.publisherTitle == null || holdBook.publisherTitle.length() == 0 || holdBook.publisherTitle.equals("null")) {
            publisherText.setVisibility(View.GONE);
        } else {
            publisherText.setText(holdBook.publisherTitle);
        }
        if (holdBook.narrator == null || holdBook.narrator.length() == 0 || holdBook.narrator.equals("null")) {
            narratorText.setVisibility(View.GONE);
        }

        if (holdBook.translator == null || holdBook.translator.length() == 0 || holdBook.translator.equals("null")) {
            translatorText.setVisibility(View.GONE);
        } else {
            translatorText.setText(String.format("%s:%s", getString(R.string.translator), holdBook.translator));
        }
        if (holdBook.author == null || holdBook.author.length() == 0 || holdBook.author.equals("null")) {
            authorText.setVisibility(View.GONE);
        } else {
            authorText.setText(holdBook.author);
        }
        // The dollar label is filled first and replaced below for free books.
        priceDollarText.setText(String.format("%s دلار ", holdBook.price2));
        priceText.setText(holdBook.getPriceText(getActivity()));

        // An empty price is treated like a free book: both price labels show the free text and Buy
        // is hidden.
        if (holdBook.price.length() == 0 || holdBook.free) {
            priceText.setText(getResources().getString(R.string.free));
            priceDollarText.setText(getResources().getString(R.string.freeEn));
            buyButton.setVisibility(View.GONE);
        } else {
            if (holdBook.bought) {
                buyButton.setText(getResources().getString(R.string.you_have_purchased_book));
            }
        }
        if (holdBook.free) {
            buyButton.setVisibility(View.GONE);
        }
        // A paper price of exactly "0" hides the paper price row; any other value shows it.
        paperPriceText.setText(PersianFormatter.formatToman(holdBook.paperPrice));
        if (holdBook.paperPrice.equals("0")) {
            paperPriceArea.setVisibility(View.GONE);
        } else {
            paperPriceArea.setVisibility(View.VISIBLE);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.checkNetworkAvailable(getActivity(), true)) {

                    // The button label doubles as state: when it already reads the purchased text,
                    // taps do nothing.
                    if (!buyButton.getText().toString().equals(getResources().getString(R.string.you_have_purchased_book))) {
                        addBookToCart(getActivity(), holdBook.bookId, isActive);
                    }
                }
            }
        });


        handler = new Handler();

        // An existing final file means the book is downloaded, so the preview label and buy state
        // are refreshed now.
        File book = new File(holdBook.getFilePath());
        if (book.exists()) {

            refreshBookState();
        }
        // For audio books the button plays a sample or the full book; for other formats it opens
        // or downloads the file through openBook.
        sampleBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SyviLix.this.holdBook.isAudio()) {
                    // isPaid() is the same flag passed as isSample to the readers. When it is
                    // true, a sample track is built from selectedBook.path and played in the
                    // shared player.
                    if (selectedBook.isPaid()) {
                        setPreviewButtonText(getString(R.string.sample_waiting));

                        String filePath = selectedBook.path;
                        sampleBook = new AudiobookTrack();
                        sampleBook.setBookTitle(selectedBook.bookTitle);
                        sampleBook.setFileTitle(getResources().getString(R.string.sample_buy_OV));
                        sampleBook.setBookId(selectedBook.bookId);
                        sampleBook.setFileUrl(filePath);
                        sampleBook.setSample(true);
                        sampleBook.setAuthor(selectedBook.author);
                        sampleBook.setNarrator(selectedBook.narrator);
                        sampleBook.setDescription(selectedBook.bookImage);
                        PlayerController.getInstance().play(sampleBook);
                        ((MainActivity) getActivity()).setAudioPlayerPlaying(true);
                    } else {
                        // Full audio: if the book is already downloaded, the button turns gray and
                        // shows the playing text; in both branches playSample opens the player
                        // with the book.
                        if (holdBook.hasDownloadedBook()) {
                            setPreviewButtonText(getString(R.string.sample_playing));
                            setSamplePreviewEnabled(false);
                            playSample();
                        } else {
                            playSample();
                        }
                    }
                } else {

                    openBook();

                }
            }


        });


        // The cover comes from the CDN base URL plus the book's image path, with a placeholder
        // shown while it loads.
        String imageUrl = ConfigClass.cdnUrl + holdBook.bookImage;
        Picasso.with(getActivity()).load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .noFade()
                .into(thumbnailView);

        checkDownloadService();

        // Added last, so the header appears only after it is fully bound.
        headerContainer.addView(headerView);

    }

    /**
     * Chooses the preview button text and previewState from format, ownership, player state and
     * files on disk. A null book does nothing.
     */
    public void updatePreviewButton(HoldBook holdBook) {
        if (holdBook == null) {
            return;
        }
        if (holdBook.isAudio()) {
            if (holdBook.isPaid()) {
                // Audio with isPaid() true: playing and disabled if the player's current track is
                // this book and is playing, otherwise ready to listen.
                if (PlayerController.getInstance().getCurrentTrack() != null && holdBook.bookId.equals(PlayerController.getInstance().getCurrentTrack().getBookId()) && PlayerController.getInstance().isPlaying()) {
                    setSamplePreviewEnabled(false);
                    setPreviewButtonText(getResources().getString(R.string.sample_playing));
                    previewState = StateOfBtnPreview.plying;
                } else {
                    setPreviewButtonText(getResources().getString(R.string.sample_listening));
                    setSamplePreviewEnabled(true);
                    previewState = StateOfBtnPreview.readyToListen;
                }
            } else {
                // Full audio: the same playing check; otherwise listen when downloaded, or
                // download when not.
                if (PlayerController.getInstance().getCurrentTrack() != null && holdBook.bookId.equals(PlayerController.getInstance().getCurrentTrack().getBookId()) && PlayerController.getInstance().isPlaying()) {
                    setSamplePreviewEnabled(false);
                    setPreviewButtonText(getResources().getString(R.string.sample_playing));
                    previewState = StateOfBtnPreview.plying;
                } else {
                    if (holdBook.hasDownloadedBook()) {
                        setSamplePreviewEnabled(true);
                        setPreviewButtonText(getResources().getString(R.string.listening));
                        previewState = StateOfBtnPreview.readyToListen;
                    } else {
                        setPreviewButtonText(getResources().getString(R.string.download_audio));
                        setSamplePreviewEnabled(true);
                        previewState = StateOfBtnPreview.download;
                    }
                }
            }
        }
        else {
            // For file books: a finished file reads, an active download shows progress, and
            // otherwise the label offers a fresh download or a paused one when a temp file exists.
            File book = new File(holdBook.getFilePath());

            if (book.exists()) {
                if (holdBook.isPaid()) {
                    setPreviewButtonText(getResources().getString(R.string.reading_sample_book));
                } else {
                    setPreviewButtonText(getResources().getString(R.string.reading_the_book));
                }
                previewState = StateOfBtnPreview.reading;
            } else if (DownloadService.isDownloading(holdBook.fileName)) {

                setPreviewButtonText(getResources().getString(R.string.download_in_progress));
            } else {

                // Full and sample downloads use different labels but both set downloadResuming.
                if (!holdBook.isPaid()) {

                    if (hasTempFile(holdBook.fileName)) {
                        setPreviewButtonText(getResources().getString(R.string.paused_download_this));
                    } else {
                        setPreviewButtonText(getResources().getString(R.string.download_this));
                    }
                    previewState = StateOfBtnPreview.downloadResuming;
                } else {
                    if (hasTempFile(holdBook.fileName)) {
                        setPreviewButtonText(getResources().getString(R.string.paused_download_sample_this));
                    } else {
                        setPreviewButtonText(getResources().getString(R.string.preview));
                    }
                    previewState = StateOfBtnPreview.downloadResuming;
                }
            }
        }
    }

    /**
     * Builds the tab area, comment links and related shelves once the book is known. It is called
     * from loadBook's success, so bookLoader is expected to exist by then.
     */
    private void setupTabs(Bundle savedInstanceState, View view) {

        // Either missing input leaves the tab area hidden.
        if (view == null) return;
        if (selectedBook == null) return;

        // Only true is applied; a false favorite leaves the icon as inflated.
        if (selectedBook.favorite) {
            isWishListed = true;
            wishListButton.setImageResource(R.drawable.wishlist_fill);
        }

        contentView = view;
        otherContent.setVisibility(View.VISIBLE);
        noCommentsText = (TextView) view.findViewById(R.id.notFindComment);
        moreCommentsText = (TextView) view.findViewById(R.id.userCommentsContinue);
        // Author and publisher names open the store listing for that id and set the main section
        // title.
        authorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).sectionTitle.setText(String.format("آثار %s", selectedBook.author));
                ConfigClass.showFragment(getActivity(), BookStoreFragment.newInstance(true, "author.books", "author_id", selectedBook.authorId));
            }
        });
        publisherText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).sectionTitle.setText(String.format("آثار %s", selectedBook.publisherTitle));
                ConfigClass.showFragment(getActivity(), BookStoreFragment.newInstance(true, "publisher.books", "publisher_id", selectedBook.publisherId));
            }
        });

        aboutButton = (TextView) view.findViewById(R.id.aboutBookBtn);
        aboutButton.setBackgroundResource(R.drawable.bg_of_button);
        tocButton = (TextView) view.findViewById(R.id.bookTocBtn);
        TextView bookInfo_tv = (TextView) view.findViewById(R.id.bookInfo);
        bookDescriptionText = (TextView) view.findViewById(R.id.bookDescription);
        TextView rateItBtn = (TextView) view.findViewById(R.id.rateIt);
        TextView ratedLbl = (TextView) view.findViewById(R.id.ratedLbl);
        rateLayout = (RelativeLayout) view.findViewById(R.id.rate_layout);
        ImageView closeBookInfo = (ImageView) view.findViewById(R.id.closeBookInfo);
        bookDescriptionArea = (RelativeLayout) view.findViewById(R.id.bookDescriptionArea);

        aboutButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        tocButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        bookInfo_tv.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        bookDescriptionText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        rateItBtn.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        ratedLbl.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        moreCommentsText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));


        // Built on each load with holdBook; its onRated callback repaints the stars.
        ratingDialog = new CommentDialog(getActivity(), holdBook);
        ratingDialog.ratingListener = new CommentDialog.RatingListener() {
            @Override
            public void onRated(int rating) {
                setRating(rating);
            }
        };
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ConfigClass.isLoggedIn(getActivity())) {
                    showLoginDialog(getActivity());
                } else {
                    if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                        ratingDialog.showComment("", false, "0", false);
                    }
                }
            }
        });
        bookDescriptionText.setText(selectedBook.description);

        // A saved rating of 0 leaves the stars as inflated.
        if (selectedBook.myRate != 0) {
            rating = selectedBook.myRate;
            setRating(selectedBook.myRate);

        }
        aboutButton.setOnClickListener(tabClickListener);
        tocButton.setOnClickListener(tabClickListener);
        closeBookInfo.setOnClickListener(tabClickListener);
        rateItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ConfigClass.isLoggedIn(getActivity())) {
                    showLoginDialog(getActivity());
                } else {
                    if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                        ratingDialog.showComment("", false, "0", false);
                    }

                }
            }
        });
        moreCommentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tablets get the comments screen as a dialog.
                boolean dialog = ConfigClass.isTablet(getActivity());
                Intent commentsIntent = new Intent(getActivity(), MoreComments.class);
                commentsIntent.putExtra("book_id", selectedBook.bookId);
                commentsIntent.putExtra("showWithDialog", dialog);

                getActivity().startActivity(commentsIntent);
            }
        });
        // Loads comments, then redraws buttons and shelves, and finally sets the preview label;
        // refreshButtons relies on the header built by bindBook.
        bookLoader.loadComments(2, 1, 0, "0", false);
        refreshButtons();
        loadRelatedBooks();
        updatePreviewButton(holdBook);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // request holds only the most recently started ApiRequest, whether book, contents or
        // shelf, so that one is the one cancelled here.
        if (request != null) request.cancel();
        super.onDestroyView();


    }

    /**
     * Fetches book.get for the id and, on success, rebuilds the whole page from the first book in
     * output.books.
     */
    public void loadBook(String bookId, final View view, final boolean isHeaderShown) {

        String signedUrl = "";
        try {

            SignedRequest request = ConfigClass.createRequest(getActivity(), "book.get", true);
            request.addParam("session", ConfigClass.getSession(getActivity())).addParam("book_id", bookId);

            signedUrl = ConfigClass.buildRequestUrl(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored in the field so onDestroyView can cancel it and the error dialog can resend it.
        request = new ApiRequest(getActivity(), signedUrl, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject output) {
                try {
                    JSONArray output_books = output.getJSONObject("output").getJSONArray("books");


                    // Only the first element is used. An empty array throws JSONException, which
                    // is logged and leaves the page as it was.
                    selectedBook = new HoldBook(getActivity(), output_books.getJSONObject(0));
                    holdBook = selectedBook;
                    setHeaderLayout(view, isRtl ? R.layout.head_bo_full : R.layout.head_bo_full);
                    bindBook(selectedBook);
                    setupTabs(savedState, view);
                    buttonRow.setVisibility(View.VISIBLE);
                    // Starts a delayed analytics broadcast and Branch link creation.
                    broadcastBookInfo(selectedBook);
                    refreshButtons();
                    // Audio contents are preloaded with durations so the contents tab can show
                    // them without another call.
                    if (isActive && holdBook.isAudio()) {
                        loadTocWithDuration(holdBook.bookId);
                    }

                    // A link to a comment jumps to its replies once the book is loaded, sending
                    // HIDE_LOADING to the host first.
                    if (!commentId.equals("")) {
                        Intent reply = new Intent(getActivity(), AllReplyToComment.class);
                        reply.putExtra("book_id", SyviLix.this.bookId);
                        reply.putExtra("comment_id", commentId);
                        getActivity().sendBroadcast(new Intent("HIDE_LOADING"));
                        getActivity().startActivity(reply);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                // The retry button resends the same request with the same callback, so a later
                // success rebuilds the page as usual.
                if (isActive) {
                    final ActionMessageDialog networkErrorDialog = new ActionMessageDialog(getActivity(), getResources().getString(R.string.error_while_fetching_book), true, R.color.messageview_gray);
                    networkErrorDialog.showDialog();
                    networkErrorDialog.listener = new ActionMessageDialog.ActionListener() {
                        @Override
                        public void onSyncClick() {
                            request.send(false, true);
                            networkErrorDialog.closeDialog();
                        }

                        @Override
                        public void onCancelClick() {
                            networkErrorDialog.closeDialog();
                        }
                    };
                }
            }
        };

        // The response is handled in the callback above; until it arrives, only the views found in
        // onCreateView exist.
        request.send(false, true);


    }

    /**
     * Builds a Branch object with the book id, title, description, cover and the user's id and
     * name, then asks Branch for a short link. Exceptions are only logged.
     */
    private void shareBranchLink(final HoldBook holdBook) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                            .setCanonicalIdentifier(holdBook.bookId)
                            .setTitle(holdBook.bookTitle)
                            .setContentDescription(holdBook.description)
                            .setContentImageUrl(ConfigClass.cdnUrl + holdBook.bookImage)
                            .addContentMetadata("userId", String.valueOf(ConfigClass.getUserId(getActivity())))
                            .addContentMetadata("userName", ConfigClass.getUsername(getActivity()));
                    LinkProperties linkProperties = new LinkProperties()
                            .setFeature("bookSharing")
                            .addControlParameter("book_id", holdBook.bookId)
                            .setChannel("none")
                            .addTag("syviLixSharing");


                    branchUniversalObject.generateShortUrl(getActivity(), linkProperties,
                            new Branch.BranchLinkCreateListener() {
                                @Override
                                public void onLinkCreate(String url, BranchError error) {
                                    // The link is kept only when Branch reports no error.
                                    if (error == null) {
                                        sharingLink = url;
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * After 200 ms, sends RECEIVER_CONTENT with the id, title, format and user id, but only if the
     * page is still active at that moment.
     */
    private void broadcastBookInfo(final HoldBook holdBook) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("RECEIVER_CONTENT");
                intent.putExtra("id", holdBook.bookId);
                intent.putExtra("name", holdBook.bookTitle);
                intent.putExtra("type", holdBook.format);
                if (isActive) {
                    try {
                        intent.putExtra("uId", String.valueOf(ConfigClass.getUserId(getActivity())));
                        getActivity().sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 200);
        shareBranchLink(holdBook);
    }

    /**
     * Reloads comments, registers receivers and comment callbacks, and sizes dialog mode. If the
     * final file appeared while the page was paused, it switches to the ready state.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped on the first resume, before loadBook has filled selectedBook.
        if (selectedBook != null && bookLoader != null) {
            bookLoader.loadComments(2, 1, 0, "0", false);
        }
        registerReceivers(true);
        registerCommentCallbacks();
        // The dataChanged flag is cleared after one reload, so the comments are fetched once per
        // change.
        if (MoreComments.dataChanged && holdBook != null) {
            bookLoader.loadComments(2, 1, 0, "0", false);
            MoreComments.dataChanged = false;
        }
        if (isDialog) {
            // Dialog mode takes 90% of screen width and 65% of height; for example, 1080x1920
            // gives 972x1248.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.65);
            getDialog().getWindow().setLayout(width, height);
        }
        if (selectedBook != null && hasFinalFile(selectedBook.fileName)) {
            showReadyState();
            refreshBookState();
        }
    }

    /**
     * Redraws the download area: the ready state when the final file exists, otherwise the
     * download-state refresh.
     */
    protected void refreshButtons() {

        // The basket badge is hidden at 0 and shown for any other count.
        if (itemCountText != null) {

            itemCountText.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(holdBook.basketSize)));
            if (holdBook.basketSize == 0) {
                itemCountArea.setVisibility(View.GONE);
            } else {
                itemCountArea.setVisibility(View.VISIBLE);
            }

        }


        if (holdBook != null) {
            if (hasFinalFile(holdBook.fileName)) {
                refreshBookState();
                showReadyState();
            } else {
                refreshDownloadState();
            }
        }

    }

    /**
     * Detaching here sets isActive to false, so late network callbacks skip their dialogs.
     */
    @Override
    public void onPause() {
        super.onPause();
        registerReceivers(false);

    }

    /**
     * A disabled button also turns gray, so a playing sample looks inactive.
     */
    public void setSamplePreviewEnabled(boolean enabled) {
        sampleBuyButton.setEnabled(enabled);
        if (enabled) {
            sampleBuyButton.setTextColor(getResources().getColor(R.color.green_v6));
            sampleBuyButton.setBackgroundResource(R.drawable.sample_buy_btn_ov);
        } else {
            sampleBuyButton.setTextColor(getResources().getColor(R.color.light_gray_v6));
            sampleBuyButton.setBackgroundResource(R.drawable.sample_buy_btn_ov_gray);
        }
    }

    /**
     * Opens the gift page in the in-app web view with an encrypted payload of username, password
     * and the current local time, URL-encoded into the d parameter. Logged-out users get the login
     * dialog instead.
     */
    public void giftBook(Context context) {

        MainActivity.sendScreenView(getActivity(), "giftBook");
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("username", ConfigClass.getUsername(context));
            jsonObject.put("password", ConfigClass.getPassword(context));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            jsonObject.put("time", formatter.format(Calendar.getInstance().getTime()));

            String crypto = CryptoUtils.encrypt(jsonObject.toString(), "ENCRYPTION_KEY_1");
            try {
                if (ConfigClass.isLoggedIn(context)) {
                    String addToBasket = "https://" + ConfigClass.webHost + "/addgift/" + holdBook.bookId + "?view=inapp&d=" + URLEncoder.encode(crypto, "UTF-8");
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("link", addToBasket);
                    intent.putExtra("title", "ارسال هدیه");
                    startActivity(intent);
                    ConfigClass.sendEvent(getActivity(), "giftBook");
                } else
                    showLoginDialog(getActivity());
            } catch (Exception e) {

                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the PDF in a reader activity of this package by explicit component. It passes a
     * per-device password derived from the book's stored tag, the direction, the id and the sample
     * flag; request code 110 is shared with the EPUB reader.
     */
    private void openPdfReader(HoldBook book) {
        MainActivity.sendScreenView(getActivity(), "startPDF");
        Intent openPDF = new Intent(Intent.ACTION_VIEW);
        final DeviceIdProvider deviceIdProvider=new DeviceIdProvider(getActivity());
        BookDatabaseHelper databaseHelper=new BookDatabaseHelper(getActivity());
        openPDF.setComponent(new ComponentName(ConfigClass.packageName, "com.artifex.mupdfdemo.MainPDFActivity"));
        openPDF.setData(Uri.parse(book.getFilePath()));
        // The book must already be in the local database, because its tag is read directly.
        String pass= databaseHelper.getBookById(book.bookId).tag;
        openPDF.putExtra("pass", deviceIdProvider.getPdfPassword(pass));
        openPDF.putExtra("rtl", book.rtl);
        openPDF.putExtra("bookId", book.bookId);
        openPDF.putExtra("isSample",book.isPaid());
        getActivity().startActivityForResult(openPDF, 110);
    }

    /**
     * Calls must come in matching pairs, since unregistering a receiver that is not registered
     * throws IllegalArgumentException. In this class only onResume and onPause call it.
     */
    public void registerReceivers(boolean register) {


        if (register) {
            getActivity().registerReceiver(bookDownloadedReceiver, new IntentFilter("BOOK_DOWNLOADED"));
            getActivity().registerReceiver(cancelDownloadReceiver, new IntentFilter("PAUSE_DOWNLOAD"));
            getActivity().registerReceiver(downloadResultReceiver, new IntentFilter("com.altezo.downloadmanager"));
            getActivity().registerReceiver(downloadProgressReceiver, new IntentFilter("progress.com.altezo.downloadmanager"));
            getActivity().registerReceiver(newMessageReceiver, new IntentFilter("NewMessage"));
            EventBus.getInstance().addListener(playerListener, EventBus.PLAYER_EVENTS);
        } else {
            EventBus.getInstance().removeListener(playerListener, EventBus.PLAYER_EVENTS);
            getActivity().unregisterReceiver(bookDownloadedReceiver);
            getActivity().unregisterReceiver(cancelDownloadReceiver);
            getActivity().unregisterReceiver(downloadResultReceiver);
            getActivity().unregisterReceiver(downloadProgressReceiver);
            getActivity().unregisterReceiver(newMessageReceiver);
        }
        // isActive mirrors registration, so it is true exactly while the receivers are attached.
        isActive = register;
    }

    /**
     * Loads up to three shelves: buyers of this book, the publisher's books only when storeId is
     * "1", and the author's books.
     */
    public void loadRelatedBooks() {
        final Runnable buyersBooksRunnable = new Runnable() {
            @Override
            public void run() {
                loadBookShelf("books.userwhobuy", "book_id", selectedBook.bookId, getResources().getString(R.string.userwhobuy));
            }
        };
        // run() executes the runnable directly on the calling thread, so the shelf requests start
        // one after another here.
        new Thread(buyersBooksRunnable).run();
        if (ConfigClass.storeId.equals("1")) {
            final Runnable publisherBooksRunnable = new Runnable() {
                @Override
                public void run() {
                    loadBookShelf("publisher.books", "publisher_id", selectedBook.publisherId, getResources().getString(R.string.publisherBooks));
                }
            };
            new Thread(publisherBooksRunnable).run();
        }
        final Runnable authorBooksRunnable = new Runnable() {
            @Override
            public void run() {
                loadBookShelf("author.books", "author_id", selectedBook.authorId, getResources().getString(R.string.authorBooks));
            }
        };
        new Thread(authorBooksRunnable).run();

    }
    /**
     * Saves the book data first, then hands the book to the main activity's audio player.
     */
    private void playSample() {
        selectedBook.saveFromJson(selectedBook.json, true);
        ((MainActivity) getActivity()).openAudioPlayer(selectedBook);
    }

    /**
     * Opens a downloaded book in the EPUB or PDF reader, unlocking EPUBs first when needed, or
     * starts a download when no file exists.
     */
    private void openBook() {

        // Worked case: the first call unlocks and success sets the count to 1 and retries. If the
        // book is still locked it unlocks again and success sets 2; the third call then resets to
        // 0 and returns.
        if (downloadRetryCount >= 2) {
            downloadRetryCount = 0;
            return;
        }

        MainActivity.ensureStorageDirs();
        String bookPath = selectedBook.getFilePath();
        selectedBook.saveFromJson(selectedBook.json, true);


        final File book = new File(bookPath);
        if (book.exists()) {
            if (selectedBook.isEpub()) {
                // Samples and EPUBs already reported ready open directly; any other EPUB goes
                // through EpubHelper.unlockBook.
                if (selectedBook.isPaid() || EpubHelper.isBookReady(getActivity(), selectedBook)) {

                    ConfigClass.pendingIds.add("7:bookId "+selectedBook.bookId);

                    Intent openBook = new Intent(Intent.ACTION_VIEW);
                    openBook.setComponent(new ComponentName(ConfigClass.packageName, "net.nightwhistler.pageturner.activity.ReadingActivity"));
                    openBook.putExtra("RTL", selectedBook.rtl);
                    openBook.putExtra("bookId", selectedBook.bookId);
                    openBook.putExtra("isSample",selectedBook.isPaid());

                    openBook.setData(Uri.parse(bookPath));
                    getActivity().startActivityForResult(openBook, 110);
                } else {
                    // The listener is static, so the last caller to set it receives the unlock
                    // result.
                    EpubHelper.listener = new EpubHelper.PasswordCallback() {
                        @Override
                        public void onSuccess() {
                            downloadRetryCount++;
                            openBook();
                        }

                        @Override
                        public void onResult(boolean result) {
                            // false means the password could not be fetched and is shown as a
                            // single-button dialog. true at this point means the file cannot be
                            // opened, so it is deleted and the page returns to download state.
                            if (!result) {
                                final TwoButtonDialog dialog = new TwoButtonDialog(getActivity(), true, "", getResources().getString(R.string.networkForeBookPass), getResources().getString(R.string.Ok), R.color.green_v6, "", R.color.white);
                                dialog.listener = new TwoButtonDialog.ClickListener() {
                                    @Override
                                    public void onOneClick() {
                                        dialog.closeDialog();
                                    }

                                    @Override
                                    public void onTwoClick() {

                                    }
                                };
                                dialog.showDialog();

                            } else {
                                if (book.exists()) {
                                    book.delete();
                                    refreshDownloadState();
                                    if (isActive)
                                        MessageDialog.showMessage(getActivity(), getString(R.string.errorInOpenBook), R.color.sync_fail_message, 0, R.drawable.fail);
                                }
                            }
                        }
                    };
                    EpubHelper.unlockBook(getActivity(), selectedBook.bookId);
                    return;

                }
            } else {
                openPdfReader(selectedBook);
            }
            // Widget and last-read time are updated only after a reader was started, for PDF or a
            // ready EPUB.
            if (isActive) {
                HoldBook.updateWidget(getActivity(), selectedBook.fileName);
                selectedBook.updateLastRead(getActivity(), selectedBook.bookId);
            }
        } else {

            // No download is started when offline.
            if (!MainActivity.checkNetworkAvailable(getActivity(), false)) {
                return;
            }

            showDownloadingState();

            // A blank id finishes the host activity instead of downloading.
            if (selectedBook != null && !selectedBook.bookId.trim().equals("")) {

                Integer.parseInt(selectedBook.bookId);

                try {
                    SignedRequest request = ConfigClass.createRequest(getActivity(), "books.download", true);
                    request.addParam("session", ConfigClass.getSession(getActivity())).addParam("book_id", selectedBook.bookId);

                    String downloadUrl = ConfigClass.buildRequestUrl(request);
                    if (!selectedBook.free && !selectedBook.bought) {
                    }

                    String fileName = selectedBook.fileName;
                    Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
                    // The same fileName is used under the temp and data directories, the two
                    // places hasTempFile and hasFinalFile check.
                    downloadIntent.putExtra("TEMP_PATH", MainActivity.getTempDir() + "/" + fileName);
                    downloadIntent.putExtra("FINAL_PATH", MainActivity.dataDir + "/" + fileName);

                    downloadIntent.putExtra("URL", downloadUrl);
                    downloadIntent.putExtra("NAME", selectedBook.bookTitle);
                    downloadIntent.putExtra("image", selectedBook.bookImage);
                    // Dividing by density turns the pixel dimension back into a dp number; for
                    // example, 96 px at density 2 gives 48.
                    int imageSize = (int) (getResources().getDimension(R.dimen.notif_image_size) / getResources().getDisplayMetrics().density);
                    // scale the cover down to the notification icon size
                    Bitmap originalBitmap = ((BitmapDrawable) thumbnailView.getDrawable()).getBitmap();
                    // If the cover is not a BitmapDrawable, the cast above throws and the catch
                    // below skips starting the service.
                    int width = originalBitmap.getWidth();
                    int height = originalBitmap.getHeight();

                    Matrix matrix = new Matrix();
                    RectF src = new RectF(0, 0, width, height);
                    RectF dst = new RectF(0, 0, imageSize, imageSize);

                    // CENTER keeps the aspect ratio. A 300x450 cover fitted into 48x48 scales by
                    // 48/450, about 0.107, giving roughly 32x48.
                    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

                    Bitmap scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
                    downloadIntent.putExtra("icon", scaledBitmap);

                    downloadIntent.putExtra("ID", selectedBook.bookId);
                    downloadIntent.putExtra("fileName", fileName);
                    // The file name is added to the shared downloadingBooks list before the
                    // service is started.
                    DownloadService.downloadingBooks.add(fileName);
                    getActivity().startService(downloadIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Hides both action buttons while the progress row is visible.
     */
    private void showDownloadingState() {
        sampleBuyButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        downloadingRow.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the preview button, restores Buy unless the book is free, and hides the progress
     * row.
     */
    private void showReadyState() {
        sampleBuyButton.setVisibility(View.VISIBLE);
        if (!holdBook.free)
            buyButton.setVisibility(View.VISIBLE);
        downloadingRow.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Used once the final file exists: it sets the preview label, enables the button, shows the
     * purchased label if bought and hides Buy for free books.
     */
    void refreshBookState() {
        updatePreviewButton(holdBook);
        sampleBuyButton.setEnabled(true);

        if (holdBook.bought) {
            buyButton.setText(getResources().getString(R.string.you_have_purchased_book));
        }
        if (holdBook.free) {
            buyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the temp directory for a partial download under this file name.
     */
    boolean hasTempFile(String bookName) {
        if (!holdBook.free && !holdBook.bought) {
        }
        return new File(MainActivity.getTempDir() + "/" + bookName).exists();
    }

    /**
     * Checks the data directory for the finished file under this file name.
     */
    boolean hasFinalFile(String bookName) {
        if (!holdBook.free && !holdBook.bought) {
        }
        return new File(MainActivity.dataDir + "/" + bookName).exists();
    }

    /**
     * Does nothing while inactive or before a book is set. Otherwise it re-enables both buttons
     * and reapplies the free and purchased state.
     */
    void refreshDownloadState() {
        if (isActive && holdBook != null) {
            updatePreviewButton(holdBook);
            if (sampleBuyButton != null) {
                sampleBuyButton.setEnabled(true);
            }

            if (buyButton != null) {

                buyButton.setEnabled(true);

            }
            if (holdBook != null && (holdBook.free) && buyButton != null) {
                buyButton.setVisibility(View.GONE);
            } else if (holdBook != null && (holdBook.bought)) {
                buyButton.setText(getResources().getString(R.string.you_have_purchased_book));

            }
        }
    }

    /**
     * Scans running services for one whose class name is com.altezo.downloadmanager and logs its
     * client package.
     */
    private void checkDownloadService() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> service = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : service) {
            if ("com.altezo.downloadmanager".equals(runningServiceInfo.service.getClassName())) {
                Log.d("BookReader", runningServiceInfo.clientPackage);
            }
        }
    }

    /**
     * Rebuilds the comment preview. With a nonzero total it inflates one row per comment in the
     * array and shows the all-comments link with the total; with 0 it shows the prompt to write
     * one.
     */
    private void showComments(JSONArray commentsData, int commentCount) {

        LinearLayout commentsContainer = new LinearLayout(getActivity());
        commentsContainer.setOrientation(LinearLayout.VERTICAL);
        commentsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        noCommentsText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        // The empty-state text opens the comment dialog for logged-in users with network.
        noCommentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ConfigClass.isLoggedIn(getActivity())) {
                    showLoginDialog(getActivity());
                } else {
                    if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                        ratingDialog.showComment("", false, "0", false);
                    }
                }
            }
        });

        if (commentCount != 0) {
            View separator;

            noCommentsText.setVisibility(View.GONE);
            moreCommentsText.setVisibility(View.VISIBLE);
            // The link shows the total count, not the number of rows in this page.
            moreCommentsText.setText("همه " + PersianFormatter.convertDigitsToPersian(String.valueOf(commentCount)) + " نظر");
            int i = 0;
            while (commentsData.length() > i) {


                View layout = inflater.inflate(R.layout.comment_item_pre_bo, null);

                try {
                    JSONObject commentJson = commentsData.getJSONObject(i);
                    comment = new Comment(commentJson, false);
                    CommentAndReplyRow row = new CommentAndReplyRow(getActivity(), selectedBook);
                    row.bindComment(comment, layout, false);
                    View line = layout.findViewById(R.id.line_view);
                    line.setVisibility(View.VISIBLE);
                    commentsContainer.addView(layout);

                    // i counts rows in the page and commentCount is the total. For example, with 2
                    // rows and a total of 7 both rows pass, so each row gets a spacer after it.
                    if (i < commentCount) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.close_padding_in_ov));
                        params.setMargins(50, 0, 50, 0);
                        separator = new FrameLayout(getActivity());
                        separator.setLayoutParams(params);
                        separator.setBackgroundColor(getResources().getColor(R.color.transparent));
                        commentsContainer.addView(separator);
                    }
                    // Resetting the container on each pass leaves commentsContainer as its single
                    // child.
                    commentListContainer.removeAllViews();
                    commentListContainer.addView(commentsContainer);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i++;

            }

        } else {
            commentListContainer.removeAllViews();
            moreCommentsText.setVisibility(View.GONE);
            noCommentsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads up to five books for the shelf named by method and adds them to that shelf's frame. It
     * does nothing before setupTabs sets contentView.
     */
    public void loadBookShelf(String method, String key, String value, final String title) {
        if (contentView != null) {
            try {
                FrameLayout relatedBooksContainer = null;
                int tabIndex = -1;
                String commentTitle="";
                // Maps the API method to a shelf; the publisher and author shelves also get a
                // title for the more-screen header.
                switch (method) {
                    case "books.userwhobuy":
                        tabIndex = 0;
                        break;
                    case "publisher.books":
                        tabIndex = 1;
                        commentTitle = "آثار " + selectedBook.publisherTitle;
                        break;
                    case "author.books":
                        tabIndex = 2;
                        commentTitle = "آثار " + selectedBook.author;
                        break;
                }
                switch (tabIndex) {
                    case 0:
                        relatedBooksContainer = (FrameLayout) contentView.findViewById(R.id.userWhoBuy);
                        break;

                    case 1:
                        relatedBooksContainer = (FrameLayout) contentView.findViewById(R.id.publisherBooks);
                        break;
                    case 2:
                        relatedBooksContainer = (FrameLayout) contentView.findViewById(R.id.authorBooks);
                        break;
                    // An unknown method falls back to the buyers shelf container.
                    default:
                        relatedBooksContainer = (FrameLayout) contentView.findViewById(R.id.userWhoBuy);
                        break;
                }
                SignedRequest signedRequest = ConfigClass.createRequest(getActivity(), method, true);
                signedRequest.addParam("size", 5).addParam("page", 1).addParam(key, value);
                signedRequest.addParam("session", ConfigClass.getSession(getActivity()));
                String signedUrl = ConfigClass.buildRequestUrl(signedRequest);
                // Overwrites the shared request field, so onDestroyView cancels only the last
                // request started.
                request = new ApiRequest(getActivity(), signedUrl, "nokey", "nocache", false);

                request.encrypted = true;
                final FrameLayout finalRelatedBooksContainer = relatedBooksContainer;
                // listTitle sets the section title when More is tapped; the shelf itself is
                // captioned with title.
                final String listTitle = commentTitle.isEmpty() ? title : commentTitle;
                request.callback = new JsonResponseCallback() {
                    @Override
                    public void onSuccessJSONObject(JSONObject output) {

                        try {
                            JSONArray bookData = output.getJSONObject("output").getJSONArray("books");
                            int bookCount = output.getJSONObject("output").getInt("count");

                            // A shelf of 0 or 1 book is hidden.
                            if (bookCount == 0 || bookCount == 1) {

                                finalRelatedBooksContainer.setVisibility(View.GONE);
                            } else {
                                View sourceView = inflater.inflate(R.layout.layout_twowayview, null, false);
                                BookShelve relatedBooksShelveView = new BookShelve(getActivity(), sourceView, true);

                                relatedBooksShelveView.setShelf(bookData, title);
                                relatedBooksShelveView.listener = new BookShelve.OnMoreClickListener() {
                                    @Override
                                    public void onMoreClick() {
                                        ((MainActivity) getActivity()).sectionTitle.setText(listTitle);
                                        // More opens the full store listing with the same method,
                                        // key and value.
                                        ConfigClass.showFragment(getActivity(), BookStoreFragment.newInstance(true, method, key, value));
                                    }
                                };
                                finalRelatedBooksContainer.addView(relatedBooksShelveView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError() {

                    }


                };
                request.send(false, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void toggleWishList() {
        setWishList(!isWishListed);
    }

    /**
     * The icon changes at once; the server call runs only while the page is active.
     */
    public void setWishList(boolean wishListState) {
        isWishListed = wishListState;
        if (isWishListed) {
            wishListButton.setImageResource(R.drawable.wishlist_fill);
        } else {
            wishListButton.setImageResource(R.drawable.wishlist);
        }
        if (isActive) setFavorite(getActivity(), selectedBook, isWishListed);
    }


    /**
     * Fills the first numStars stars: 3 fills stars 1 to 3 and empties 4 and 5, 0 empties all, and
     * values above 5 fill all.
     */
    protected void setRating(int numStars) {
        ImageButton[] rateStars = new ImageButton[]{rateStar1Button, rateStar2Button, rateStar3Button, rateStar4Button, rateStar5Button};
        try {
            for (int i = 0; i < rateStars.length; i++) {


                if (i + 1 <= numStars) {
                    rateStars[i].setImageResource(R.drawable.rate_star_fill);
                } else {
                    rateStars[i].setImageResource(R.drawable.rate_star);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A text of "true" dismisses the rating dialog, reloads the first comments and shows messageId
     * as a success; anything else shows it as a failure.
     */
    private void onSyncResult(String messageId, String text) {

        if (text.equals("true")) {
            if (ratingDialog != null) {
                ratingDialog.dismiss();
            }
            if (bookLoader != null) {
                bookLoader.loadComments(2, 1, 0, "0", false);
            }
            if (isActive)
                MessageDialog.showMessage(getActivity(), messageId, R.color.sync_complete_message, 0, R.drawable.success);

        } else {
            if (isActive)
                MessageDialog.showMessage(getActivity(), messageId, R.color.sync_fail_message, 0, R.drawable.fail);
        }
    }

    /**
     * Appends each entry as its label followed by the formatted duration in parentheses, through
     * PersianFormatter. It does not clear tocTitles first, so repeated loads add more entries.
     */
    public void loadTocWithDuration(String bookId) {

        String signedUrl = "";

        try {
            SignedRequest request = ConfigClass.createRequest(getActivity(), "toc.get", true);
            request.addParam("session", ConfigClass.getSession(getActivity())).addParam("book_id", bookId);
            signedUrl = ConfigClass.buildRequestUrl(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(getActivity(), signedUrl, "nokey", "nocache", false);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {
            @Override
            public void onError() {

            }

            @Override
            public void onSuccessJSONObject(JSONObject output) {

                try {
                    JSONArray jsonArray = output.getJSONObject("output").getJSONArray("toc");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // duration must parse as a long; a bad value throws, stops the loop and
                        // keeps the entries added so far.
                        tocTitles.add(object.getString("label") + " (" + PersianFormatter.convertDigitsToPersian(UiTimeUtils.formatDuration(Long.parseLong(object.getString("duration"))))+ ") ");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        apiRequest.send(false, false);
    }

    /**
     * Shows tocTitles as they are at this moment; if loadTocWithDuration has not finished, the
     * not-found text appears instead.
     */
    public void showToc() {
        if (tocTitles.size() == 0) {
            notFoundText.setVisibility(View.VISIBLE);
            notFoundText.setText(getString(R.string.notFind));
            tocList.setVisibility(View.GONE);
        } else {
            tocList.setVisibility(View.VISIBLE);
            notFoundText.setVisibility(View.GONE);
            tocAdapter = new TocAdapter(tocTitles, R.color.black);
            tocList.setAdapter(tocAdapter);
            tocAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the contents list for non-audio books, clearing and refilling tocTitles.
     */
    public void fetchToc(String bookId) {
        String signedUrl = "";

        try {
            SignedRequest request = ConfigClass.createRequest(getActivity(), "toc.get", true);
            request.addParam("session", ConfigClass.getSession(getActivity())).addParam("book_id", bookId);
            signedUrl = ConfigClass.buildRequestUrl(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

        request = new ApiRequest(getActivity(), signedUrl, "nokey", "nocache", false);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            // Errors show the not-found text in place of the list.
            @Override
            public void onError() {
                try {
                    notFoundText.setVisibility(View.VISIBLE);
                    notFoundText.setText(getString(R.string.notFind));
                    tocList.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccessJSONObject(JSONObject output) {
                try {
                    JSONArray jsonArray = output.getJSONObject("output").getJSONArray("toc");
                    tocTitles.clear();
                    // Starts at index 1, so the first entry is skipped: a 4-entry array yields 3
                    // titles and a 1-entry array shows not-found.
                    for (int i = 1; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        tocTitles.add(object.getString("label"));
                    }
                    if (tocTitles.size() == 0) {
                        notFoundText.setVisibility(View.VISIBLE);
                        notFoundText.setText(getString(R.string.notFind));
                        tocList.setVisibility(View.GONE);
                    } else {
                        tocList.setVisibility(View.VISIBLE);
                        notFoundText.setVisibility(View.GONE);
                        tocAdapter = new TocAdapter(tocTitles, R.color.black);
                        tocList.setAdapter(tocAdapter);
                        tocAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        };
        request.send(false, false);
    }

    /**
     * Checks for null because the button exists only after setHeaderLayout has run.
     */
    public void setPreviewButtonText(String text) {
        if (sampleBuyButton != null) {
            sampleBuyButton.setText(text);
        }
    }

    /**
     * updatePreviewButton sets plying, readyToListen, download, reading and downloadResuming.
     */
    public enum StateOfBtnPreview {

        plying, loading, readyToListen, audioDownload, reading, download, downloadResuming
    }
    /**
     * Keeps the list reference it is given, so changes to tocTitles appear on the next
     * notifyDataSetChanged.
     */
    class TocAdapter extends BaseAdapter {

        ArrayList<String> titles;
        int textColor;

        TocAdapter(ArrayList<String> titles, int textColor) {
            this.titles = titles;
            this.textColor = textColor;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on each call from the RTL or LTR layout, then sets the shared bold
         * font and the title at that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (isRtl) {
                v = inflater.inflate(R.layout.item_of_list_toc_bo, parent, false);
            } else {

                v = inflater.inflate(R.layout.item_of_list_toc_bo_ltr, parent, false);
            }
            TextView title = (TextView) v.findViewById(R.id.titleOfToc);
            title.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
            title.setText(titles.get(position));
            return v;
        }
    }


}
