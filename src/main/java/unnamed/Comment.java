/*
 * Holds one comment parsed from a JSON object. The id is required, so the constructor throws
 * JSONException without it, while the other fields fall back to "", 0 or false. A top-level
 * comment may carry one reply, which is parsed as a reply, so nesting stops one level down. The
 * like and dislike counts are kept locally and are set from a count the caller passes in.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment or reply from comment.get. The count updates take the count shown now and step it by
 * one: increase/set add, decrease/reset/restore take away.
 */
public class Comment {

    public String body = "";
    private String id = "", title = "", date = "";
    private int likeCount, dislikeCount, replyCount, editable;
    private boolean liked, disliked;
    private Comment reply;

    private Comment() {
    }

    public Comment(JSONObject json, boolean isReply) throws JSONException {
        id = json.getString("id");
        title = json.optString("title");
        body = json.optString("body");
        date = json.optString("date");
        likeCount = json.optInt("like_count");
        dislikeCount = json.optInt("dislike_count");
        liked = json.optBoolean("liked");
        disliked = json.optBoolean("disliked");
        replyCount = json.optInt("reply_count");
        // The boolean is kept as 1 or 0, and getEditable, isEditable and getEditFlag all return
        // this same number.
        editable = json.optBoolean("editable") ? 1 : 0;
        if (!isReply && json.optJSONObject("reply") != null)
            reply = new Comment(json.getJSONObject("reply"), true);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public int getReplyCount() {
        return replyCount;
    }

    /** The newest reply; an empty one when there is none. */
    public Comment getReply() {
        // With no reply, each call builds a new empty Comment with id "" and zero counts, so
        // callers need no null check.
        return reply != null ? reply : new Comment();
    }

    public Comment getFirstReply() {
        return getReply();
    }

    public int getEditable() {
        return editable;
    }

    public int isEditable() {
        return editable;
    }

    public int getEditFlag() {
        return editable;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isDisliked() {
        return disliked;
    }

    public void setDisliked(boolean disliked) {
        this.disliked = disliked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }

    /**
     * The stored count plays no part in the result: passing 5 gives 6 even if likeCount was
     * already 6.
     */
    public void increaseLikeCount(int count) {
        likeCount = count + 1;
    }

    public void setLikeCount(int count) {
        increaseLikeCount(count);
    }

    public void decreaseLikeCount(int count) {
        // Passing 5 gives 4, and passing 0 gives -1.
        likeCount = count - 1;
    }

    public void resetLikeCount(int count) {
        decreaseLikeCount(count);
    }

    public void restoreLikeCount(int count) {
        decreaseLikeCount(count);
    }

    public void increaseDislikeCount(int count) {
        dislikeCount = count + 1;
    }

    public void setDislikeCount(int count) {
        increaseDislikeCount(count);
    }

    public void decreaseDislikeCount(int count) {
        dislikeCount = count - 1;
    }

    public void resetDislikeCount(int count) {
        decreaseDislikeCount(count);
    }

    public void restoreDislikeCount(int count) {
        decreaseDislikeCount(count);
    }
}
