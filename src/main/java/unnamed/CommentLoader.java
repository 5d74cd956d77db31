/*
 * Loads one page of a book's comments as an encrypted ApiRequest and passes the list, the server
 * count, the caller's filter mode and the page number to its listener. It builds the same request
 * as CommentActions.loadComments, but the listener is an instance field, so each loader reports
 * only to the listener set on it.
 */
package unnamed;

import android.content.Context;

import com.dorririx.ConfigClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentLoader {
    Context context;
    String bookId;
    ApiRequest request;

    /**
     * Null is allowed, and replies then go nowhere.
     */
    public CommentsListener listener;
    public interface CommentsListener {
        public void onCommentsLoaded(JSONArray comment, int count, int oulinedCommentCount, int page);
    }

    public CommentLoader(Context context, String bookId) {
        this.context = context;
        this.bookId = bookId;
    }


    /**
     * isPagination decides whether the loading indicator is shown, and page is returned with the
     * results.
     */
    public void loadComments(int size, int page, final int oulinedCommentCount, String parentHash, boolean isPagination) {
        String url = "";
        try {
            SignedRequest m = ConfigClass.createRequest(context, ApiMethods.COMMENT_GET, true).addParam("session", ConfigClass.getSession(context));
            // 1: filter by comment id, 2: filter by the replied comment, otherwise all comments of the book
            if (oulinedCommentCount == 1)
                m.addParam("size", size).addParam("page", page).addParam("book_id", bookId).addParam("comment_id", parentHash);
            else if (oulinedCommentCount == 2)
                m.addParam("size", size).addParam("page", page).addParam("book_id", bookId).addParam("reply_to", parentHash);
            else
                m.addParam("size", size).addParam("page", page).addParam("book_id", bookId);
            url = ConfigClass.buildRequestUrl(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replacing request drops the reference to any earlier request, which keeps running.
        request = new ApiRequest(context, url, "nokey", "nocache", isPagination);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            public void onSuccessJSONObject(JSONObject contentJSONObject) {
                JSONArray jsonContent;
                int outlineCommentCount;
                try {
                    // A reply without output.count or output.comments is only logged, and the
                    // listener is skipped.
                    outlineCommentCount = contentJSONObject.getJSONObject("output").getInt("count");
                    jsonContent = contentJSONObject.getJSONObject("output").getJSONArray("comments");

                    if(listener != null) {
                        listener.onCommentsLoaded(jsonContent, outlineCommentCount, oulinedCommentCount, page);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Empty, so a failed load is not reported.
            @Override
            public void onError() {

            }
        };
        request.send(false, true);
    }
}
