/*
 * Builds signed requests for the comment operations on one book (listing, adding, editing,
 * deleting, liking, disliking and reporting) and sends each one as an encrypted ApiRequest. Each
 * method fills a SignedRequest from ConfigClass.createRequest plus the current session, turns it
 * into a url with ConfigClass.buildRequestUrl, and attaches a callback that reads the "output"
 * object of the reply. Results and error messages go to the static onCommentLoaded listener, which
 * every instance shares, so the listener set last receives replies from all of them. Like and
 * dislike report nothing back, and failed loads and reports stay silent.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dorririx.ConfigClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActions {
    Context context;
    String bookId;
    ApiRequest request;

    /**
     * Static and nullable; every callback checks it, so replies that arrive while it is null are
     * dropped.
     */
    public static CommentCallback onCommentLoaded;

    public CommentActions(Context context, String bookId) {
        this.context = context;
        this.bookId = bookId;
    }

    /**
     * isPagination becomes the request's showLoading. page is captured by the callback and
     * returned with the results, so the listener can match a reply to its page.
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
            // If building throws, url stays empty and the request is still created and sent with
            // it.
            url = ConfigClass.buildRequestUrl(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each call replaces request, so only the newest request stays reachable through this field.
        request = new ApiRequest(context, url, "nokey", "nocache", isPagination);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            public void onSuccessJSONObject(JSONObject contentJSONObject) {
                JSONArray jsonContent;
                int outlineCommentCount;
                try {
                    // count is the total reported by the server and is passed on beside the
                    // caller's filter mode; for example, mode 2 with parentHash "h" asks for
                    // replies to h and returns the server count together with mode 2.
                    outlineCommentCount = contentJSONObject.getJSONObject("output").getInt("count");
                    jsonContent = contentJSONObject.getJSONObject("output").getJSONArray("comments");

                    if (onCommentLoaded != null) {
                        onCommentLoaded.onCommentsLoaded(jsonContent, outlineCommentCount, oulinedCommentCount, page);
                    }
                } catch (JSONException e) {
                    // A reply missing output, count or comments is only logged, and the listener
                    // is not called.
                    e.printStackTrace();
                }
            }

            // Empty, so a failed load leaves the listener unaware.
            @Override
            public void onError() {

            }
        };
        request.send(false, true);
    }

    /**
     * parent_id is sent as reply_to with whatever type the caller passes.
     */
    public void addComment(String message, Object parent_id) {
        String url = "";

        try {
            SignedRequest m = ConfigClass.createRequest(context, ApiMethods.COMMENT_ADD, true)
                    .addParam("session", ConfigClass.getSession(context));

            m.addParam("book_id", bookId).addParam("comment", message).addParam("reply_to", parent_id);
            url = ConfigClass.buildRequestUrl(m);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("comment.read", "catch");
            Log.d("comment.read", e.getMessage());
        }

        // true shows the loading indicator while the comment is posted.
        request = new ApiRequest(context, url, "nokey", "nocache", true);


        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject contentJSONObject) {
                try {
                    String result;

                    // Only the exact string "true" counts as success. Any other value gets the
                    // failure message, and the raw result is passed on as well.
                    result = contentJSONObject.getJSONObject("output").getString("result");
                    String message = result.equals("true") ? "نظر شما با موفقیت ثبت شد" : "اشکال در ثبت نظر !";
                    if (onCommentLoaded != null) {
                        onCommentLoaded.onAddResult(bookId, message, result);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("comment.read", "2 " + e.getMessage());
                }
            }

            // Network failures, exhausted session retries and exceptions inside ApiRequest all
            // land here.
            @Override
            public void onError() {
                if (onCommentLoaded != null) {
                    onCommentLoaded.showError("اشکال در ثبت نظر !");
                }
            }

        };

        request.send(false, true);
    }

    /**
     * isChild is not sent; it is handed back to onDeleteResult unchanged.
     */
    public void deleteComment(String commentID, final boolean isChild) {
        String url = "";
        try {
            // The method name is a string literal here and in editComment, where the other methods
            // use ApiMethods constants.
            SignedRequest m = ConfigClass.createRequest(context, "comment.delete", true).addParam("session", ConfigClass.getSession(context));
            m.addParam("comment_id", commentID);
            url = ConfigClass.buildRequestUrl(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request = new ApiRequest(context, url, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject contentJSONObject) {
                try {
                    String result;
                    result = contentJSONObject.getJSONObject("output").getString("result");
                    String message = result.equals("true") ? "نظر شما با موفقیت حذف شد" : "اشکال در حذف نظر";
                    if (onCommentLoaded != null) {
                        onCommentLoaded.onDeleteResult(bookId, message, result, isChild);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                if (onCommentLoaded != null) {
                    onCommentLoaded.showError("اشکال در حذف نظر !");
                }
            }

        };
        request.send(false, true);
    }

    /**
     * Sent without a loading indicator, and both callback methods are empty, so the server's
     * answer is neither read nor reported.
     */
    public void likeComment(boolean like, String comment_id) {

        String url = "";
        try {
            SignedRequest m = ConfigClass.createRequest(context, ApiMethods.COMMENT_LIKE, true)
                    .addParam("session", ConfigClass.getSession(context));

            m.addParam("book_id", bookId).addParam("comment_id", comment_id).addParam("like", like);
            url = ConfigClass.buildRequestUrl(m);

        } catch (Exception e) {
            e.printStackTrace();
        }

        request = new ApiRequest(context, url, "nokey", "nocache", false);


        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject contentJSONObject) {

            }

            @Override
            public void onError() {
            }

        };

        request.send(false, true);
    }

    /**
     * Mirrors likeComment, with the dislike method and flag.
     */
    public void dislikeComment(boolean dislike, String comment_id) {
        String url = "";
        try {
            SignedRequest m = ConfigClass.createRequest(context, ApiMethods.COMMENT_DISLIKE, true)
                    .addParam("session", ConfigClass.getSession(context));

            m.addParam("book_id", bookId).addParam("comment_id", comment_id).addParam("dislike", dislike);
            url = ConfigClass.buildRequestUrl(m);

        } catch (Exception e) {
            e.printStackTrace();
        }

        request = new ApiRequest(context, url, "nokey", "nocache", false);


        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject contentJSONObject) {

            }

            @Override
            public void onError() {
            }

        };

        request.send(false, true);
    }

    /**
     * The server's own message from output is passed on instead of a fixed text; a missing field
     * is only logged.
     */
    public void reportComment(String comment_id) {
        String url = "";
        try {
            SignedRequest m = ConfigClass.createRequest(context, ApiMethods.COMMENT_REPORT, true)
                    .addParam("session", ConfigClass.getSession(context));
            m.addParam("comment_id", comment_id);
            url = ConfigClass.buildRequestUrl(m);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("comment.report", e.getMessage());
        }

        request = new ApiRequest(context, url, "nokey", "nocache", false);


        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject contentJSONObject) {
                try {
                    String result;

                    result = contentJSONObject.getJSONObject("output").getString("result");
                    String message = contentJSONObject.getJSONObject("output").getString("message");
                    if (onCommentLoaded != null) {
                        onCommentLoaded.onReportResult(bookId, message, result);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Empty, so a failed report is not shown to the user.
            @Override
            public void onError() {
            }

        };

        request.send(false, true);
    }

    /**
     * The red first button only closes the dialog; the second sends the report.
     */
    public void confirmReport(String message, String comment_id) {
        final TwoButtonDialog dialog = new TwoButtonDialog(context, true, "",
                message, "خیر", R.color.red, " بله", R.color.green_v6);
        dialog.listener = new TwoButtonDialog.ClickListener() {
            @Override
            public void onOneClick() {
                dialog.closeDialog();
            }

            @Override
            public void onTwoClick() {
                reportComment(comment_id);
                Runnable closeDialog = new Runnable() {
                    @Override
                    public void run() {
                        dialog.closeDialog();
                    }
                };
                // Closes the dialog after 500 ms. The Handler binds to the looper of the thread
                // handling the click, and the report request runs on independently of the dialog.
                new Handler().postDelayed(closeDialog, 500);
            }
        };

        dialog.showDialog();
    }

    /**
     * message is the new text. It is echoed to onEditResult beside the server result, so the
     * listener can apply it.
     */
    public void editComment(final String message, String comment_id, final boolean isChild) {

        String url = "";
        try {
            SignedRequest m = ConfigClass.createRequest(context, "comment.edit", true).addParam("session", ConfigClass.getSession(context));

            m.addParam("comment_id", comment_id).addParam("comment", message);
            url = ConfigClass.buildRequestUrl(m);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("comment.read", e.getMessage());
        }

        request = new ApiRequest(context, url, "nokey", "nocache", false);


        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject contentJSONObject) {
                // Both start empty, so a reply without output.result still reaches onEditResult,
                // with an empty result and serverResult.
                String result = "";
                String serverResult = "";
                try {
                    result = contentJSONObject.getJSONObject("output").getString("result");
                    if (result.equals("true")) {
                        serverResult = "نظر شما با موفقیت ثبت شد";
                    } else
                        serverResult = "اشکال در ثبت نظر !";

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (onCommentLoaded != null) {
                    onCommentLoaded.onEditResult(bookId, serverResult, message, result, isChild);
                }
            }

            @Override
            public void onError() {
                if (onCommentLoaded != null) {
                    onCommentLoaded.showError("اشکال در ویرایش نظر !");
                }
            }

        };

        request.send(false, true);
    }

    /**
     * All methods are called from the JsonResponseCallback implementations above, once the
     * ApiRequest delivers a reply or an error.
     */
    public interface CommentCallback {
        void onAddResult(String bookId, String message, String result);

        void showError(String message);

        void onEditResult(String bookId, String serverResult, String message, String result, boolean isChild);

        public void onReportResult(String bookId, String message, String result);

        void onDeleteResult(String bookId, String message, String result, boolean isChild);

        public void onCommentsLoaded(JSONArray comment, int count, int oulinedCommentCount, int page);
    }

}
