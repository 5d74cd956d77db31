/*
 * Binds a list of Comment objects into RecyclerView rows, each showing a comment, its vote counts
 * and, when present, its first reply. inflateHolder builds the rows and bindComment fills them.
 * bindComment also attaches click listeners for report, like, dislike, edit, reply-edit and the
 * all-replies link. Votes go to the server through CommentActions, while the adapter updates the
 * row and the shared Comment in place. Edits and reports are handed to the CommentActionListener,
 * whose owner can apply the outcome with updateCommentText or removeComment. After each vote
 * animation the whole list is redrawn from the model.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnonex.AllReplyToComment;
import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.dorririx.ExpandableTextViewNew;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    private int lastPosition = -1;
    /**
     * Backing list, read by index in every bind and click. Votes, edits and removals change it in
     * place, and setComments replaces it.
     */
    List<Comment> comments;
    String bookId;
    Context context;
    /**
     * Holds only the most recently inflated row view; each inflateHolder call overwrites it.
     */
    View itemView;
    /**
     * Sends like and dislike requests for this adapter's book; created once in the constructor
     * with the same context and bookId.
     */
    CommentActions voteManager;
    /**
     * Receives report and edit requests. The report click calls it without a null check, so it has
     * to be set before a logged-in user taps report; the edit clicks skip the call when it is
     * null.
     */
    public CommentActionListener listener;

    public interface CommentActionListener {
        public void onReportComment(Context context,String title,String bookId,String commentId);
        /**
         * From this adapter isEdit is always true. isReply tells whether commentID belongs to the
         * first reply, and position is the row index that updateCommentText or removeComment
         * expects back.
         */
        public void onCommentAction(String commentBody, boolean isEdit, String commentID, boolean isReply, int position);
    }

    public CommentAdapter(Context context, List<Comment> comments, String bookId) {
        this.comments = comments;
        this.context = context;
        this.bookId = bookId;
        voteManager = new CommentActions(context, bookId);
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The int here is the view type, not a position; there is a single row layout, so
        // inflateHolder ignores it.
        return inflateHolder(viewGroup, position);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder commentViewHolder, int position) {
        bindComment(commentViewHolder, position);
    }

    public CommentViewHolder inflateHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the root's layout params are resolved.
        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_item_pre_bo, viewGroup, false);
        CommentViewHolder commentViewHolder = new CommentViewHolder(itemView);
        return commentViewHolder;
    }

    /**
     * Replaces the text of the comment at position, or of its first reply when isReply is true,
     * then redraws every row. For example, updateCommentText("new", 2, true) changes
     * comments.get(2).getFirstReply().body and leaves the comment's own body as it was.
     */
    public void updateCommentText(String body, int position, boolean isReply) {
        if (isReply)
            comments.get(position).getFirstReply().body = body;
        else
            comments.get(position).body = body;
        notifyDataSetChanged();
    }

    /**
     * Only a top-level comment is removed from the list; with isReply true nothing is removed and
     * the call just triggers a full redraw. Later rows shift down one index, so the full refresh
     * keeps every row matched to its comment.
     */
    public void removeComment(int position, boolean isReply) {
        if (!isReply)
            comments.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show
     * after the next refresh.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    public void bindComment(final CommentViewHolder holder, int position) {

        // The position argument, not the holder's adapter position, which is NO_POSITION (-1)
        // while a layout change is pending.
        final int adapterPosition = position;
        final Comment comment;

        // Captured once per bind. The click listeners below read flags from this object while
        // writing through comments.get(adapterPosition), which is the same object until the list
        // is changed.
        comment = comments.get(adapterPosition);

        holder.titleText.setText(comment.getTitle());
        final String commentBody = comment.getBody();
        holder.commentBody.setText(commentBody);
        final String commentId = comment.getId();

        // All eleven text views, the hidden reply ones included, get this typeface on every bind,
        // loaded with the context given to the adapter.
        holder.titleText.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.dateText.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.likeCount.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.dislikeCount.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.editButton.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.allRepliesText.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.replyTitle.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.replyDate.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.replyEdit.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.commentBody.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.replyBody.setTypeface(MainActivity.getIrSansBoldTitle(context));

        // Counts become strings and then pass through convertDigitsToPersian. The date is wrapped
        // in parentheses, so a date string d is shown as "(d)" after digit conversion.
        holder.dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
        holder.likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
        holder.dateText.setText(String.format("(%s)", PersianFormatter.convertDigitsToPersian(comment.getDate())));

        boolean[] dislikeActivated = new boolean[comments.size()];
        boolean[] likeActivated = new boolean[comments.size()];

        dislikeActivated[adapterPosition] = comment.isDisliked();
        likeActivated[adapterPosition] = comment.isLiked();

        // The icon is set on both branches so a recycled holder never keeps the filled icon of the
        // row it last showed.
        if (comment.isDisliked())
            holder.dislikeButton.setBackgroundResource(R.drawable.dislike);
        else holder.dislikeButton.setBackgroundResource(R.drawable.dislikebw);

        if (comment.isLiked())
            holder.likeButton.setBackgroundResource(R.drawable.like);
        else
            holder.likeButton.setBackgroundResource(R.drawable.likebw);


        holder.reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onReportComment(context,context.getResources().getString(R.string.reportConfirm), bookId, comment.getId());

            }
        });

        // Reporting needs the network check and a login; without a login a login dialog is shown
        // and the listener is not called.
        holder.reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.checkNetworkAvailable(context,true)) {
                    if (!ConfigClass.isLoggedIn(context)) {
                        SyviLix.showLoginDialog(context);
                    } else {
                        listener.onReportComment(context,context.getResources().getString(R.string.reportConfirm), bookId, comment.getId());
                    }
                }
            }
        });

        // Dislike toggles, so a second tap undoes it. Network and login checks come first, and
        // nothing changes locally unless both pass.
        holder.dislikeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.checkNetworkAvailable(context,true)) {

                    if (!ConfigClass.isLoggedIn(context)) {
                        SyviLix.showLoginDialog(context);
                    } else {
                        // The branch follows the disliked flag at the time of the tap, which the
                        // previous tap updated through setDisliked, so repeated taps alternate
                        // between dislike and un-dislike.
                        if (comment.isDisliked()) {
                            //un-dislike

                            voteManager.dislikeComment(false, commentId);
                            holder.dislikeButton.setBackgroundResource(R.drawable.dislikebw);

                            // The count is adjusted through the Comment before the text is
                            // refreshed, so the label shows the model's value.
                            comments.get(adapterPosition).restoreDislikeCount(comment.getDislikeCount());
                            holder.dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comments.get(adapterPosition).getDislikeCount())));
                            comments.get(adapterPosition).setDisliked(false);
                        } else {

                            //dislike

                            voteManager.dislikeComment(true, commentId);

                            holder.dislikeButton.setBackgroundResource(R.drawable.dislike);

                            comments.get(adapterPosition).setDislikeCount(comment.getDislikeCount());
                            holder.dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comments.get(adapterPosition).getDislikeCount())));

                            holder.dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));

                            // A dislike clears an active like, so at most one of the two votes is
                            // set; the like icon, count and flag are reverted in the same step.
                            if (comment.isLiked()) {
                                holder.likeButton.setBackgroundResource(R.drawable.likebw);
                                comments.get(adapterPosition).restoreLikeCount(comment.getLikeCount());
                                holder.likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comments.get(adapterPosition).getLikeCount())));
                                comments.get(adapterPosition).setLiked(false);
                            }
                            comments.get(adapterPosition).setDisliked(true);
                        }
                        // The bounce runs only on the logged-in path, and its end triggers a full
                        // redraw.
                        playBounce(holder.dislikeButton);
                    }
                }
            }
        });

        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.checkNetworkAvailable(context,true)) {

                    if (!ConfigClass.isLoggedIn(context)) {
                        SyviLix.showLoginDialog(context);
                    } else {
                        // Mirrors the dislike handler: tapping an active like removes it,
                        // otherwise a like is sent and any active dislike on the same comment is
                        // cleared.
                        if (comment.isLiked()) {
                            //un-like
                            voteManager.likeComment(false, commentId);
                            holder.likeButton.setBackgroundResource(R.drawable.likebw);

                            comments.get(adapterPosition).restoreLikeCount(comment.getLikeCount());
                            holder.likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comments.get(adapterPosition).getLikeCount())));
                            comments.get(adapterPosition).setLiked(false);
                        } else {
                            //like
                            voteManager.likeComment(true, commentId);
                            holder.likeButton.setBackgroundResource(R.drawable.like);

                            holder.likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(Integer.valueOf(holder.likeCount.getText().toString()) + 1)));
                            comments.get(adapterPosition).setLikeCount(comment.getLikeCount());
                            holder.likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comments.get(adapterPosition).getLikeCount())));

                            if (comment.isDisliked()) {
                                holder.dislikeButton.setBackgroundResource(R.drawable.dislikebw);
                                comments.get(adapterPosition).restoreDislikeCount(comment.getDislikeCount());
                                holder.dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comments.get(adapterPosition).getDislikeCount())));
                                comments.get(adapterPosition).setDisliked(false);
                            }

                            comments.get(adapterPosition).setLiked(true);
                        }
                        playBounce(holder.likeButton);
                    }
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Edit goes through the listener with the body captured at bind time; when offline
                // a message dialog is shown instead and the listener is not called.
                if (MainActivity.checkNetworkAvailable(context,false)) {
                    if (listener != null) {
                        listener.onCommentAction(commentBody, true, comment.getId(), false, adapterPosition);
                    }
                    Log.d("commentID", comment.getId() + "");

                } else
                    MessageDialog.showMessage(context, "\u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a", R.color.offline_message, 0, R.drawable.ic_launcher);
            }
        });

        // The label is the reply count followed directly by the reply_comment string with no
        // separator, so 3 replies gives the digit 3, in converted form, joined to that string.
        int replySize = comment.getReplyCount();
        holder.allRepliesText.setText(String.format("%s%s", PersianFormatter.convertDigitsToPersian(String.valueOf(replySize)), context.getResources().getString(R.string.reply_comment)));

        // Opens AllReplyToComment for this comment, passing the ids as the book_id and comment_id
        // extras; this tap makes no network or login check.
        holder.allRepliesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i;
                if (ConfigClass.isTablet(context))
                    i = new Intent(context, AllReplyToComment.class);
                else
                    i = new Intent(context, AllReplyToComment.class);
                i.putExtra("book_id", bookId);
                i.putExtra("comment_id", commentId);
                context.startActivity(i);
            }
        });


        // getFirstReply is dereferenced here, before the replySize check below, so every Comment
        // must return a non-null first reply even when it has no replies.
        final String replyBodyText = comment.getFirstReply().getBody();
        holder.replyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.checkNetworkAvailable(context,false)) {
                    if (listener != null) {
                        // Passes the reply's own id with isReply true but the parent row's
                        // position, so updateCommentText can reach the reply through
                        // getFirstReply.
                        listener.onCommentAction(replyBodyText, true, comment.getFirstReply().getId(), true, adapterPosition);
                    }
                    Log.d("commentID", comment.getId() + "");
                } else
                    MessageDialog.showMessage(context, "\u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a", R.color.offline_message, 0, R.drawable.ic_launcher);
            }
        });

        // The reply block shows only when there is at least one reply and the first reply's body
        // is non-empty. Otherwise it is hidden, so a recycled row does not keep an earlier reply
        // visible.
        if (replySize > 0 && !comment.getFirstReply().getBody().isEmpty()) {
            holder.replyLayout.setVisibility(View.VISIBLE);

            holder.replyBody.setText(comment.getFirstReply().getBody());
            holder.replyTitle.setText(comment.getFirstReply().getTitle());
            holder.replyDate.setText(String.format("(%s)", PersianFormatter.convertDigitsToPersian(comment.getFirstReply().getDate())));
            // An edit flag of 1 shows the reply's edit button; any other value hides it.
            if (comment.getFirstReply().getEditFlag() == 1)
                holder.replyEdit.setVisibility(View.VISIBLE);
            else
                holder.replyEdit.setVisibility(View.GONE);
        } else
            holder.replyLayout.setVisibility(View.GONE);

        // isEditable returns an int, and only 1 shows the edit button.
        if (comment.isEditable() == 1)
            holder.editButton.setVisibility(View.VISIBLE);
        else
            holder.editButton.setVisibility(View.GONE);
    }


    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Loads the bounce animation, gives it a BounceInterpolator built from the fixed amplitude and
     * frequency, and starts it on the tapped button.
     */
    private void playBounce(View view) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bounce);
        double amplitude = 0.20;
        double frequency = 20.0;
        BounceInterpolator interpolator = new BounceInterpolator(amplitude, frequency);
        animation.setInterpolator(interpolator);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Redrawing every row makes each one re-read its Comment, so labels and icons
                // match the model after the vote.
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Looks up each child view once per holder so binds reuse the references; the casts must match
     * the view classes in the row layout, or construction throws ClassCastException.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView editButton;
        TextView titleText;
        TextView dateText;
        RelativeLayout dislikeLayout;
        RelativeLayout likeLayout;
        RelativeLayout reportLayout;
        TextView likeCount;
        TextView dislikeCount;
        ImageButton dislikeButton;
        ImageButton likeButton;
        TextView allRepliesText;
        RelativeLayout replyLayout;
        TextView replyTitle;
        TextView replyDate;
        TextView replyEdit;
        ExpandableTextViewNew commentBody;
        ExpandableTextViewNew replyBody;

        public CommentViewHolder(View view) {
            super(view);

            container = (LinearLayout) view.findViewById(R.id.container);
            editButton = (TextView) view.findViewById(R.id.editBTNComment);
            titleText = (TextView) view.findViewById(R.id.titleOfCommentPre);
            dateText = (TextView) view.findViewById(R.id.dateOfCommentPre);
            dislikeLayout = (RelativeLayout) view.findViewById(R.id.layout_dislike_comment);
            likeLayout = (RelativeLayout) view.findViewById(R.id.layout_like_comment);
            reportLayout = (RelativeLayout) view.findViewById(R.id.layout_report_comment);
            likeCount = (TextView) view.findViewById(R.id.like_comment_count);
            dislikeCount = (TextView) view.findViewById(R.id.dislike_comment_count);
            dislikeButton = (ImageButton) view.findViewById(R.id.btn_dislike_comment);
            likeButton = (ImageButton) view.findViewById(R.id.btn_like_comment);
            allRepliesText = (TextView) view.findViewById(R.id.allReply);
            replyLayout = (RelativeLayout) view.findViewById(R.id.reply_layout);
            replyTitle = (TextView) view.findViewById(R.id.reply_titleOfComment);
            replyDate = (TextView) view.findViewById(R.id.reply_dateOfCommentPre);
            replyEdit = (TextView) view.findViewById(R.id.reply_editBTNComment);
            commentBody = (ExpandableTextViewNew) view.findViewById(R.id.lorem_ipsum);
            replyBody = (ExpandableTextViewNew) view.findViewById(R.id.reply_lorem_ipsum);
        }
    }

}
