/*
 * Fills one comment row with the comment's title, body, counts and date in Persian digits, and
 * wires its like, dislike, report, edit, reply-list and reply-edit controls. The book constructor
 * creates a CommentDialog for editing and a CommentActions client for votes and reports. The
 * context-only constructor leaves both unset. Vote handlers send the request, update the Comment
 * object and labels at once, keep like and dislike from both being active, and play a bounce on
 * the pressed icon. A reply preview appears only when the caller asks for it and the comment has a
 * non-empty reply.
 */
package com.dorririx;

import com.fennodor.neyestan.white.R;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonex.AllReplyToComment;
import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.model.HoldBook;

import unnamed.BounceInterpolator;
import unnamed.Comment;
import unnamed.CommentActions;
import unnamed.CommentDialog;
import unnamed.MessageDialog;
import unnamed.PersianFormatter;

public class CommentAndReplyRow extends LinearLayout {

    Context context;
    String bookId;
    HoldBook book;
    /**
     * Opens the edit form for the comment or its reply; created only by the book constructor.
     */
    CommentDialog cd;
    /**
     * Sends like, dislike and report requests scoped to bookId.
     */
    CommentActions voteClient;

    public CommentAndReplyRow(Context context, HoldBook book) {
        super(context);
        this.context = context;

        bookId = book.bookId;
        this.book = book;
        cd = new CommentDialog(context, book);
        voteClient = new CommentActions(context, bookId);
    }

    /**
     * Leaves bookId, book, cd and voteClient unset, so rows whose vote, report or edit buttons
     * will be used need the book constructor.
     */
    public CommentAndReplyRow(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * view must contain every id looked up below, since none is null-checked; isTwoText decides
     * whether the reply preview may be shown at all.
     */
    public void bindComment(final Comment comment, View view, boolean isTwoText) {
        LinearLayout main_comment = (LinearLayout) view.findViewById(R.id.container);
        final TextView edit = (TextView) view.findViewById(R.id.editBTNComment);
        final TextView title = (TextView) view.findViewById(R.id.titleOfCommentPre);
        final ExpandableTextViewNew body = (ExpandableTextViewNew) view.findViewById(R.id.lorem_ipsum);
        final ExpandableTextViewNew reply_body = (ExpandableTextViewNew) view.findViewById(R.id.reply_lorem_ipsum);
        final TextView date = (TextView) view.findViewById(R.id.dateOfCommentPre);
        final RelativeLayout btn_dislike = (RelativeLayout) view.findViewById(R.id.layout_dislike_comment);
        final RelativeLayout btn_like = (RelativeLayout) view.findViewById(R.id.layout_like_comment);
        final RelativeLayout btn_report = (RelativeLayout) view.findViewById(R.id.layout_report_comment);
        final TextView txt_like_count = (TextView) view.findViewById(R.id.like_comment_count);
        final TextView txt_dislike_count = (TextView) view.findViewById(R.id.dislike_comment_count);
        final ImageButton dislike = (ImageButton) view.findViewById(R.id.btn_dislike_comment);
        final ImageButton like = (ImageButton) view.findViewById(R.id.btn_like_comment);
        final TextView all_replies = (TextView) view.findViewById(R.id.allReply);
        final RelativeLayout reply_layout = (RelativeLayout) view.findViewById(R.id.reply_layout);
        final TextView reply_title_comment = (TextView) view.findViewById(R.id.reply_titleOfComment);
        final TextView reply_date = (TextView) view.findViewById(R.id.reply_dateOfCommentPre);
        final TextView reply_edit = (TextView) view.findViewById(R.id.reply_editBTNComment);

        title.setText(comment.getTitle());
        final String txt_body = comment.getBody();
        body.setText(txt_body);
        // Captured once as final so the vote and reply-list handlers below can use it after this
        // method returns.
        final String comment_level_id = comment.getId();

        title.setTypeface(MainActivity.getIrSansBoldTitle(context));
        date.setTypeface(MainActivity.getIrSansBoldTitle(context));
        body.setTypeface(MainActivity.getIrSansBoldTitle(context));
        reply_body.setTypeface(MainActivity.getIrSansBoldTitle(context));
        txt_like_count.setTypeface(MainActivity.getIrSansBoldTitle(context));
        txt_dislike_count.setTypeface(MainActivity.getIrSansBoldTitle(context));
        edit.setTypeface(MainActivity.getIrSansBoldTitle(context));
        all_replies.setTypeface(MainActivity.getIrSansBoldTitle(context));
        reply_title_comment.setTypeface(MainActivity.getIrSansBoldTitle(context));
        reply_date.setTypeface(MainActivity.getIrSansBoldTitle(context));
        reply_edit.setTypeface(MainActivity.getIrSansBoldTitle(context));

        // Counts are turned into strings and then into Persian digits, so 12 is shown as ۱۲.
        txt_dislike_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
        txt_like_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
        date.setText(String.format("(%s)",PersianFormatter.convertDigitsToPersian(comment.getDate())));

        // Initial icons mirror the stored vote state: the coloured drawable when voted, the bw one
        // otherwise.
        if (comment.isDisliked()) {
            dislike.setBackgroundResource(R.drawable.dislike);
        } else
            dislike.setBackgroundResource(R.drawable.dislikebw);
        if (comment.isLiked()) {
            like.setBackgroundResource(R.drawable.like);
        } else
            like.setBackgroundResource(R.drawable.likebw);


        btn_report.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network first and login second; a logged-out user only gets the login
                // dialog and no request is sent.
                if (MainActivity.checkNetworkAvailable(context, true)) {
                    if (!ConfigClass.isLoggedIn(context)) {
                        SyviLix.showLoginDialog(context);
                    } else {
                        String message = context.getResources().getString(R.string.reportConfirm);
                        // The report request is routed through confirmReport together with the
                        // localized confirmation text and the comment id.
                        voteClient.confirmReport(message, comment.getId());
                    }
                }
            }
        });

        btn_dislike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.checkNetworkAvailable(context, true)) {
                    if (!ConfigClass.isLoggedIn(context)) {
                        SyviLix.showLoginDialog(context);
                    } else {
                        // A second tap on an active dislike withdraws it; the label is re-read
                        // from comment after the change, so it shows whatever count Comment now
                        // holds.
                        if (comment.isDisliked()) {
                            voteClient.dislikeComment(false, comment_level_id);
                            dislike.setBackgroundResource(R.drawable.dislikebw);
                            comment.decreaseDislikeCount(comment.getDislikeCount());
                            txt_dislike_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
                            comment.setDisliked(false);
                        } else {
                            voteClient.dislikeComment(true, comment_level_id);
                            dislike.setBackgroundResource(R.drawable.dislike);
                            comment.increaseDislikeCount(comment.getDislikeCount());
                            txt_dislike_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));

                            txt_dislike_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));

                            // A new dislike also clears an active like, in both the model and the
                            // icon and label, so the two votes are never both set after this
                            // handler.
                            if (comment.isLiked()) {
                                like.setBackgroundResource(R.drawable.likebw);
                                comment.decreaseLikeCount(comment.getLikeCount());
                                txt_like_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
                                comment.setLiked(false);
                            }
                            // The flag is set last, after the like check above has read the old
                            // like state.
                            comment.setDisliked(true);
                        }
                        playBounceAnimation(dislike);
                    }
                }
            }
        });
        btn_like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.checkNetworkAvailable(context, true)) {
                    if (!ConfigClass.isLoggedIn(context)) {
                        SyviLix.showLoginDialog(context);
                    } else {
                        // Mirrors the dislike handler: a tap on an active like withdraws it,
                        // otherwise it adds a like and clears any active dislike.
                        if (comment.isLiked()) {
                            voteClient.likeComment(false, comment_level_id);
                            like.setBackgroundResource(R.drawable.likebw);
                            comment.decreaseLikeCount(comment.getLikeCount());
                            txt_like_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
                            comment.setLiked(false);
                        } else {
                            voteClient.likeComment(true, comment_level_id);
                            like.setBackgroundResource(R.drawable.like);
                            int countLike = Integer.valueOf(txt_like_count.getText().toString()) + 1;
                            txt_like_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(countLike)));
                            comment.increaseLikeCount(comment.getLikeCount());
                            txt_like_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
                            // A new like also clears an active dislike, keeping the two votes
                            // exclusive.
                            if (comment.isDisliked()) {
                                dislike.setBackgroundResource(R.drawable.dislikebw);
                                comment.decreaseDislikeCount(comment.getDislikeCount());
                                txt_dislike_count.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
                                comment.setDisliked(false);
                            }
                            comment.setLiked(true);
                        }
                        // The bounce plays both when a vote is added and when it is withdrawn.
                        playBounceAnimation(like);
                    }
                }
            }
        });
        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, a fixed message dialog is shown instead of the editor.
                if (MainActivity.checkNetworkAvailable(context, false)) {
                    // Passes the comment's own id and false as the last argument; the reply edit
                    // passes the reply's id and true.
                    cd.showComment(txt_body, true, comment.getId(), false);
                    Log.d("commentID", "" + comment.getId());
                } else {
                    MessageDialog.showMessage(context, "عدم اتصال به شبکه اینترنت", R.color.offline_message, 0, R.drawable.ic_launcher);
                }
            }
        });

        // Read once at bind time; the label is the Persian count followed by the reply_comment
        // string, so 3 replies show ۳ and then that text.
        final int comment_count = comment.getReplyCount();
        all_replies.setText(String.format("%s%s",PersianFormatter.convertDigitsToPersian(String.valueOf(comment_count)),context.getResources().getString(R.string.reply_comment)));
        all_replies.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigClass.isTablet(context);
                // AllReplyToComment receives the book and comment ids under the extras book_id and
                // comment_id.
                Intent all = new Intent(context, AllReplyToComment.class);
                all.putExtra("book_id", bookId);
                all.putExtra("comment_id", comment_level_id);
                context.startActivity(all);
            }
        });

        reply_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the reply when clicked rather than at bind time, so the reply's current
                // body and id are used.
                final String txt_body = comment.getReply().getBody();
                if (MainActivity.checkNetworkAvailable(context, false)) {
                    cd.showComment(txt_body, true, comment.getReply().getId(), true);
                    Log.d("commentID", "" + comment.getId());
                } else {
                    MessageDialog.showMessage(context, "عدم اتصال به شبکه اینترنت", R.color.offline_message, 0, R.drawable.ic_launcher);
                }
            }
        });


        if (isTwoText) {
            // Both conditions must hold: a count of 2 with an empty reply body still hides the
            // preview. getReply() must be non-null whenever the count is positive.
            if (comment_count > 0 && !comment.getReply().getBody().isEmpty()) {
                reply_layout.setVisibility(View.VISIBLE);
                reply_body.setText(comment.getReply().getBody());
                reply_title_comment.setText(comment.getReply().getTitle());
                reply_date.setText(String.format("(%s)",PersianFormatter.convertDigitsToPersian(comment.getReply().getDate())));

                // Editable is an int flag and only the value 1 shows the edit button; any other
                // value hides it.
                if (comment.getReply().getEditable() == 1) {
                    reply_edit.setVisibility(View.VISIBLE);
                } else
                    reply_edit.setVisibility(View.GONE);
            } else {
                reply_layout.setVisibility(View.GONE);
            }
        } else {
            reply_layout.setVisibility(View.GONE);

        }

        // The same rule as for the reply: the edit control appears only when the flag equals 1.
        if (comment.getEditable() == 1) {
            edit.setVisibility(View.VISIBLE);
        } else
            edit.setVisibility(View.GONE);
    }


    /**
     * Loads a fresh bounce animation on each call with a custom interpolator and starts it on the
     * given view, so rapid taps restart it; the listener callbacks do nothing.
     */
    private void playBounceAnimation(View view) {

        // loading animation
        final Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.bounce);

        BounceInterpolator interpolator = new BounceInterpolator(0.2, 20);
        myAnim.setInterpolator(interpolator);

        myAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

        });

        // start animation
        view.startAnimation(myAnim);


    }
}
