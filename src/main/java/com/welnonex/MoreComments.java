/*
 * Shows one book's comments in a paged, scrolling list and lets the user edit, delete or report
 * them through a dialog. The book id from the launching intent is passed to a CommentActions
 * helper, which loads pages, and to the adapter. Loaded pages come back through the static
 * CommentActions.onCommentLoaded callback assigned in onResume and are appended to the shared
 * comments list. The scroll listener asks for page currentPage + 1 while totalItems exceeds what
 * is shown. Broadcast receivers registered between onResume and onPause let other code show or
 * hide the two progress bars.
 */
package com.welnonex;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.CommentActions;
import unnamed.CommentAdapter;
import unnamed.Comment;
import unnamed.GridSpacingDecoration;
import unnamed.LibraryBooksFragment;
import unnamed.MessageDialog;

public class MoreComments extends Activity {
    /**
     * Set to true after a successful edit; nothing in this class reads it or resets it.
     */
    public static boolean dataChanged = false;
    /**
     * Prefetch distances for the scroll listener: a page is requested once fewer than this many
     * unseen items lie past the first visible one (10 on tablets, 5 otherwise).
     */
    static int pageSizeSmall = 5, pageSizeLarge = 10;
    public String currentText = "";
    CommentAdapter commentsAdapter;
    /**
     * The single list that is shared with the adapter; pages are appended to it, and it is cleared
     * in place on reload.
     */
    List<Comment> comments = new ArrayList<>();
    /**
     * selectedPosition is the adapter position of the comment whose dialog was opened last, and
     * the edit and delete results act on it. totalItems is the server's total count and caps
     * paging.
     */
    int selectedPosition, totalItems = 0;
    ProgressBar circularProgressBar, horizontalProgressBar;
    ProgressBar dialogProgressBar;
    Button submitButton, deleteButton;
    RecyclerView recyclerView;
    CommentActions commentService;
    LayoutInflater inflater;
    GridLayoutManager layoutManager;
    AlertDialog commentDialog;
    /**
     * True from onResume until onPause; result messages are only shown while it is set.
     */
    boolean isVisible = true;
    private FrameLayout listContainer;
    private ApiRequest syncTimer;
    private String bookId;
    private int currentPage;

    BroadcastReceiver hideLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoading();
        }
    };
    BroadcastReceiver showHorizontalLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLoading("hor");
        }
    };
    BroadcastReceiver showCircularLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The circular spinner is only shown when a network check passes; the horizontal one
            // is shown unconditionally.
            if (MainActivity.checkNetworkAvailable(MoreComments.this, false)) {
                showLoading("cir");
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_more_comment_in_bo);

        // The book id scopes every request made by the helper and the adapter, so it must be read
        // before they are built below.
        bookId = getIntent().getStringExtra("book_id");
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -120.0f, Animation.ABSOLUTE, 0.0f);
        animation.setDuration(600);
        set.addAnimation(animation);

        new LayoutAnimationController(set, 0.3f);

        commentService = new CommentActions(MoreComments.this, bookId);
        commentsAdapter = new CommentAdapter(MoreComments.this, comments, bookId);
        // The adapter reports taps here. The position is stored before the dialog opens so that
        // later result callbacks know which row to update.
        commentsAdapter.listener = new CommentAdapter.CommentActionListener() {
            @Override
            public void onCommentAction(String commentText, boolean canDelete, String commentId, boolean isReply, int position) {
                selectedPosition = position;
                showCommentDialog(commentText, canDelete, commentId, isReply);
            }

            @Override
            public void onReportComment(Context context, String message, String commentBookId, String commentId) {
                commentService.confirmReport(message, commentId);
            }
        };


        listContainer = (FrameLayout) findViewById(R.id.listOfCommentsInBo);

        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The RecyclerView is inflated with no parent and added to the FrameLayout by hand; a
        // GridLayoutManager with span 1 lays it out as a single column.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.layout_of_recycle_view_helper, null);
        layoutManager = new GridLayoutManager(getApplicationContext(), 1);
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, (int) getResources().getDimension(R.dimen.padding_in_recyclerview), true, false));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(commentsAdapter);

        recyclerView.addOnScrollListener(scrollListener);

        listContainer.addView(recyclerView);


        horizontalProgressBar = (ProgressBar) findViewById(R.id.progressLoading);
        circularProgressBar = (ProgressBar) findViewById(R.id.progressLoadingC);
        // Both indeterminate drawables get the same fixed color using MULTIPLY mode.
        horizontalProgressBar.getIndeterminateDrawable().setColorFilter(0xFF02B5D1, PorterDuff.Mode.MULTIPLY);
        circularProgressBar.getIndeterminateDrawable().setColorFilter(0xFF02B5D1, PorterDuff.Mode.MULTIPLY);


        ImageView titlePageImage = (ImageView) findViewById(R.id.closePage);
        titlePageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreComments.this.finish();
                // Passing 0, 0 suppresses the exit transition animation.
                MoreComments.this.overridePendingTransition(0, 0);
            }
        });


        // Requests page 1. Its results reach the list only through the callback that onResume
        // assigns.
        commentService.loadComments(LibraryBooksFragment.pageSize, 1, 0, "0", true);


    }

    /**
     * Builds a new dialog on every call and overwrites commentDialog and the button and progress
     * fields, so the result callbacks always act on the most recently opened dialog. The rating
     * section is hidden because the dialog is used only to edit existing text.
     */
    public void showCommentDialog(final String commentText, final boolean canDelete, final String commentId, final boolean isReply) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.add_comment_dialog, null);
        builder.setCancelable(true);
        commentDialog = builder.create();
        commentDialog.setCanceledOnTouchOutside(true);

        dialogProgressBar = (ProgressBar) view.findViewById(R.id.progressLoadingC);
        dialogProgressBar.getIndeterminateDrawable().setColorFilter(0xFF02B5D1, PorterDuff.Mode.MULTIPLY);

        RelativeLayout ratingLayout = (RelativeLayout) view.findViewById(R.id.rating_layout_in_dialog);
        ratingLayout.setVisibility(View.GONE);
        final EditText commentEditText = (EditText) view.findViewById(R.id.userCommentDialog);
        commentEditText.setText(commentText);
        commentEditText.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        TextView commentLabel = (TextView) view.findViewById(R.id.commentItLbl);

        submitButton = (Button) view.findViewById(R.id.submitBTNComment);
        submitButton.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));

        commentLabel.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        deleteButton = (Button) view.findViewById(R.id.deleteBTNcomment);
        deleteButton.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        // The delete button is only offered when the adapter says the comment can be deleted.
        if (canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding both buttons and showing the spinner keeps the user from sending a second
                // request while this one is pending. The dialog is dismissed only by a successful
                // result.
                dialogProgressBar.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                commentService.editComment(commentEditText.getText().toString(), commentId, isReply);

            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Delete first checks the network; if the check fails, nothing changes and the
                // buttons stay visible.
                if (MainActivity.checkNetworkAvailable(getApplication(), true)) {
                    dialogProgressBar.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                    if (canDelete) {
                        commentService.deleteComment(commentId, isReply);
                    }
                }
            }
        });

        // The negative bottom spacing trims the gap under the custom view.
        commentDialog.setView(view, 0, 0, 0, -10);
        commentDialog.show();
    }

    /**
     * Appends every parsable object in the array as a Comment. An entry that throws JSONException
     * is logged and skipped, and the rest are still added. The adapter is then handed the whole
     * list again, not just the new page.
     */
    public void addCommentsFromJson(JSONArray response) {
        Comment comment;
        for (int j = 0; j < response.length(); j++) {
            try {
                JSONObject currentJS = response.getJSONObject(j);

                comment = new Comment(currentJS, false);
                comments.add(comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        commentsAdapter.setComments(comments);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered here and unregistered in onPause. The two calls must stay
        // paired, because unregisterReceiver throws for a receiver that is not registered.
        setReceiversRegistered(true);
        isVisible = true;
        // CommentActions.onCommentLoaded is a single static slot. Assigning it on every resume makes the
        // screen in front receive the results. Results from requests made earlier arrive here too.
        CommentActions.onCommentLoaded = new CommentActions.CommentCallback() {
            @Override
            public void onCommentsLoaded(JSONArray array, int totalCount, int pageSize, int cp) {
                // Stores the page number that came back, so the scroll listener can ask for cp +
                // 1. totalCount is stored in totalItems and later compared with the adapter's item
                // count.
                currentPage = cp;
                totalItems = totalCount;
                addCommentsFromJson(array);
                hideLoading();

            }

            @Override
            public void showError(String error) {

            }

            @Override
            public void onAddResult(String bookId, String message, String result) {

            }

            @Override
            public void onEditResult(String bookId, String message, String editedText, String result, boolean isReply) {

                // Only the exact string "true" counts as success; any other value takes the
                // failure branch and leaves the dialog open with its buttons hidden.
                if (result.equals("true")) {

                    commentDialog.dismiss();
                    if (isReply) {
                        // The new text is written into the row saved in selectedPosition when the
                        // dialog was opened.
                        commentsAdapter.updateCommentText(editedText, selectedPosition, true);
                    } else {
                        commentsAdapter.updateCommentText(editedText, selectedPosition, false);
                    }

                    commentsAdapter.notifyDataSetChanged();

                    MoreComments.dataChanged = true;
                    if (isVisible) {

                        MessageDialog.showMessage(MoreComments.this, message, R.color.sync_complete_message, 0, R.drawable.success);


                    }

                } else {
                    if (isVisible) {

                        MessageDialog.showMessage(MoreComments.this, message, R.color.sync_fail_message, 0, R.drawable.ic_launcher);

                    }
                }

            }

            @Override
            public void onDeleteResult(String bookId, String message, String result, boolean isReply) {

                if (result.equals("true")) {

                    commentDialog.dismiss();
                    // Deleting a reply reloads the list from page 1, while a top-level comment is
                    // removed at selectedPosition directly.
                    if (isReply) {
                        reloadComments();
                    } else {
                        commentsAdapter.removeComment(selectedPosition, false);
                    }

                    commentsAdapter.notifyDataSetChanged();
                    if (isVisible) {

                        // Success and failure of a delete show fixed texts rather than the server
                        // message used by edit and report.
                        MessageDialog.showMessage(MoreComments.this, "نظر شما با موفقیت حذف شد", R.color.sync_complete_message, 0, R.drawable.success);

                    }
                } else {

                    if (isVisible) {

                        MessageDialog.showMessage(MoreComments.this, "اشکال در حذف نظر", R.color.sync_fail_message, 0, R.drawable.fail);

                    }
                }
            }

            @Override
            public void onReportResult(String bookId, String message, String result) {
                if (result.equals("true")) {
                    if (isVisible) {

                        MessageDialog.showMessage(MoreComments.this, message, R.color.sync_complete_message, 0, R.drawable.success);


                    }

                } else {
                    if (isVisible) {

                        MessageDialog.showMessage(MoreComments.this, message, R.color.sync_fail_message, 0, R.drawable.fail);

                    }
                }

            }
        };


    }

    @Override
    public void onPause() {
        super.onPause();


        // syncTimer is never assigned in this class, so the null check makes this step a no-op
        // here.
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        isVisible = false;

        setReceiversRegistered(false);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning from a stopped state discards the list and loads page 1 again.
        reloadComments();
    }

    /**
     * Clearing the shared list and handing it to the adapter empties the view first. The drop in
     * item count then makes the scroll listener reset its state, so paging starts over with the
     * new page 1.
     */
    private void reloadComments() {
        comments.clear();
        commentsAdapter.setComments(comments);
        commentService.loadComments(LibraryBooksFragment.pageSize, 1, 0, "0", true);
    }

    /**
     * Null checks allow the receivers to call this method safely before onCreate has found the
     * views.
     */
    public void hideLoading() {
        if (circularProgressBar != null) {
            circularProgressBar.setVisibility(View.GONE);
        }
        if (horizontalProgressBar != null) {
            horizontalProgressBar.setVisibility(View.GONE);
        }
    }

    public void showLoading(String loadingType) {
        // Any value other than "hor" selects the circular bar.
        if (loadingType.equals("hor")) {
            if (horizontalProgressBar != null) {
                horizontalProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (circularProgressBar != null) {
                circularProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setReceiversRegistered(boolean state) {
        if (state) {
            registerReceiver(showHorizontalLoadingReceiver, new IntentFilter("SHOW_LOADING_HOR"));
            registerReceiver(showCircularLoadingReceiver, new IntentFilter("SHOW_LOADING_CIR"));
            registerReceiver(hideLoadingReceiver, new IntentFilter("HIDE_LOADING"));
        } else {
            unregisterReceiver(showHorizontalLoadingReceiver);
            unregisterReceiver(showCircularLoadingReceiver);
            unregisterReceiver(hideLoadingReceiver);
        }

    }


    /**
     * In the listener below, true means a page request is pending or the list is waiting for its
     * first items, and false means new items have arrived and another request may be sent.
     */
    private boolean canLoadMore = true;


    // Requests the next page of comments when the list is scrolled near its end.
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int threshold;
        int itemCount = 0, childCount = 0, firstVisiblePosition = 0;
        private int previousItemCount = 0, loadCount = 0, lastLoadCount = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The threshold is recomputed on every scroll event: pageSizeLarge on tablets,
            // pageSizeSmall otherwise.
            threshold = ConfigClass.isTablet(getApplicationContext()) ? pageSizeLarge : pageSizeSmall;


            itemCount = layoutManager.getItemCount();
            childCount = layoutManager.getChildCount();

            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();


            // A shrinking count means the list was cleared or had items removed. The baseline is
            // lowered so the next growth is detected, and an empty list re-arms loading.
            if (itemCount < previousItemCount) {
                loadCount = lastLoadCount;
                previousItemCount = itemCount;
                if (itemCount == 0) {
                    canLoadMore = true;
                }

            }

            // Growth past the baseline means the pending page has arrived. For example, with 0
            // items and a new count of 10, canLoadMore becomes false and previousItemCount becomes
            // 10.
            if (canLoadMore) {
                if (itemCount > previousItemCount) {
                    canLoadMore = false;
                    previousItemCount = itemCount;
                    loadCount++;
                }

            }


            if (!canLoadMore) {

                // Trace on a phone: 10 items, 6 on screen, first visible at 0, threshold 5. 10 - 6
                // = 4, which is less than 0 + 5, so the next page is requested if totalItems is,
                // say, 25.
                if ((itemCount - childCount) < (firstVisiblePosition + threshold)) {


                    if (totalItems > itemCount) {


                        commentService.loadComments(LibraryBooksFragment.pageSize, currentPage + 1, 0, "0", true);
                        // Setting this back to true blocks more requests until the item count
                        // grows past previousItemCount, so scrolling while a page loads does not
                        // send duplicates.
                        canLoadMore = true;

                    }
                }
            }

        }
    };

}
