/*
 * Shows one comment with its paged replies for a book, taken from the "book_id" and "comment_id"
 * intent extras, and lets the user post, edit, delete, like, dislike and report. onCreate binds
 * the views and starts two requests: one fetches the parent comment for the header through
 * showParentComment, the other fetches replies with reply_to set to that comment and feeds them
 * through addReplies into ReplyAdapter. A scroll listener asks for the next page while the
 * server's reply count exceeds the loaded rows, and reload restarts from page 1 after posts and
 * deletes. Every request goes into one field, which onPause cancels. Broadcast receivers, active
 * between onResume and onPause, toggle two progress bars.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbenor.LoginDialog;
import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.dorririx.ExpandableTextViewNew;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiMethods;
import unnamed.ApiRequest;
import unnamed.BounceInterpolator;
import unnamed.Comment;
import unnamed.CommentActions;
import unnamed.JsonResponseCallback;
import unnamed.LibraryBooksFragment;
import unnamed.MessageDialog;
import unnamed.PersianFormatter;
import unnamed.SignedRequest;

/**
 * Holds the activity's state. The comments list and ReplyAdapter.items are one list instance, so
 * changes made through either are seen by both.
 */
public class AllReplyToComment extends Activity {
    /**
     * Static, so it outlives this activity instance and stays readable after the screen closes. It
     * is set true after a successful edit, and nothing here sets it back to false.
     */
    public static boolean commentChanged = false;
    /**
     * Each request method overwrites this field. onPause can therefore cancel only the most
     * recently started request.
     */
    private ApiRequest request;
    /**
     * Records the page most recently passed to loadReplies. It always holds the same value as
     * currentPage.
     */
    public int pageNumber = 0;
    ReplyAdapter replyAdapter;
    /**
     * Passed to ReplyAdapter by reference. Its size also decides which second flag
     * loadCommentDetail and loadReplies pass to send.
     */
    List<Comment> comments = new ArrayList<Comment>();
    /**
     * Starts true so messages can show before the first onResume. It is false between onPause and
     * the next onResume, and most message dialogs check it before appearing.
     */
    boolean resumed = true;
    boolean busy = false;
    ListView replyList;
    EditText replyText;
    Button submitButton;
    String bookId;
    String commentId;
    /**
     * Total number of replies, taken from the server's "count" field on each page. The scroll
     * listener stops paging once the loaded row count reaches this value.
     */
    int commentCount = 0;
    CommentActions commentActions;
    ProgressBar loadingHor;
    ProgressBar loadingCir;
    AlertDialog editDialog;
    Button dialogSubmitButton;
    Button dialogDeleteButton;
    /**
     * Index into replyAdapter.items of the row whose edit button was last tapped. The edit and
     * delete callbacks read it, so it must still point at the same row when those responses
     * arrive.
     */
    int selectedPosition;
    ProgressBar dialogProgress;
    /**
     * Hides both progress bars when a "HIDE_LOADING" broadcast arrives.
     */
    BroadcastReceiver hideLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoading();
        }
    };
    /**
     * Shows the horizontal bar when a "SHOW_LOADING_HOR" broadcast arrives.
     */
    BroadcastReceiver showHorLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLoading("hor");
        }
    };
    /**
     * Shows the circular bar only when the network check passes. This check passes false as its
     * second argument, unlike the checks made before user actions.
     */
    BroadcastReceiver showCirLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(MainActivity.checkNetworkAvailable(AllReplyToComment.this,false))
                showLoading("cir");
        }
    };



    /**
     * The null checks let a broadcast arrive before onCreate has bound the bars without throwing.
     */
    public void hideLoading(){
        if(loadingCir != null)
            loadingCir.setVisibility(View.GONE);
        if(loadingHor != null)
            loadingHor.setVisibility(View.GONE);
    }



    /**
     * Only the exact string "hor" selects the horizontal bar. Any other value, such as "cir",
     * shows the circular bar. A null type throws, because equals is called on it.
     */
    public void showLoading(String type){
        if(type.equals("hor") ){
            if(loadingHor != null)
                loadingHor.setVisibility(View.VISIBLE);
        }
        else {
            if (loadingCir != null)
                loadingCir.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Calls with true and false must alternate. Android's unregisterReceiver throws if a receiver
     * is not currently registered, so unregistering twice in a row fails. onResume and onPause
     * keep this pairing.
     */
    public void registerLoadingReceivers(boolean register){
        if(register){
            registerReceiver(showHorLoadingReceiver,new IntentFilter("SHOW_LOADING_HOR"));
            registerReceiver(showCirLoadingReceiver, new IntentFilter("SHOW_LOADING_CIR"));
            registerReceiver(hideLoadingReceiver, new IntentFilter("HIDE_LOADING"));
        } else {
            unregisterReceiver(showHorLoadingReceiver);
            unregisterReceiver(showCirLoadingReceiver);
            unregisterReceiver(hideLoadingReceiver);
        }
    }


    /**
     * When login succeeds, the listener only closes the dialog. The action that required login is
     * not retried, so the user has to tap again.
     */
    private void showLoginDialog(final Context c){
        final LoginDialog loginDialog = new LoginDialog(c);
        loginDialog.showDialog();
        loginDialog.listener = new LoginDialog.OnLoginListener() {
            @Override
            public void onLoggedIn() {
                loginDialog.hideDialog();
            }
        };
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is hidden before super.onCreate and before the content view is set.
        if(getActionBar() != null)
            getActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_reply_comment);

        // Both extras are passed unchanged into every request and into CommentActions. Nothing
        // here checks whether they are missing.
        bookId = getIntent().getStringExtra("book_id");
        commentId = getIntent().getStringExtra("comment_id");
        commentActions = new CommentActions(this, bookId);
        // Assigns a callback through the class name, so any CommentActions result is delivered to
        // whichever screen assigned it last. Here, the report action on the parent comment
        // delivers its outcome through onReportResult.
        CommentActions.onCommentLoaded = new CommentActions.CommentCallback() {
            @Override
            public void onAddResult(String bookId, String msg, String result) {}
            @Override
            public void onEditResult(String bookId, String msg, String newCommentBody, String result, boolean isReply) {
                // The result arrives as a string and only "true" counts as success. On success the
                // dialog is closed and the new body is written into the row at selectedPosition.
                if(result.equals("true")){
                    editDialog.dismiss();
                    if(isReply)
                        replyAdapter.items.get(selectedPosition).body = newCommentBody;
                    else
                        replyAdapter.items.get(selectedPosition).body = newCommentBody;
                    replyAdapter.notifyDataSetChanged();
                    commentChanged = true;
                    if(resumed)
                        MessageDialog.showMessage(AllReplyToComment.this,msg,R.color.sync_complete_message,0,R.drawable.success);
                } else {
                    if(resumed)
                        MessageDialog.showMessage(AllReplyToComment.this,msg,R.color.sync_fail_message,0,R.drawable.ic_launcher);
                }

            }
            @Override
            public void onDeleteResult(String bookId, String msg, String result, boolean isReply) {
                // On success the row is removed and reload then clears the whole list and fetches
                // page 1 again. The list is shown empty until the fresh page arrives.
                if(result.equals("true")){
                    editDialog.dismiss();
                    replyAdapter.items.remove(selectedPosition);
                    reload();
                    replyAdapter.notifyDataSetChanged();
                    if(resumed)
                        MessageDialog.showMessage(AllReplyToComment.this,"نظر شما با موفقیت حذف شد",R.color.sync_complete_message,0,R.drawable.success);
                } else {
                    if(resumed)
                        MessageDialog.showMessage(AllReplyToComment.this,"اشکال در حذف نظر",R.color.sync_fail_message,0,R.drawable.fail);
                }
            }
            @Override
            public void onReportResult(String bookId, String msg, String result) {
                // Shows the server's message with success or failure styling, and only while
                // resumed.
                if(result.equals("true")){
                    if(resumed)
                        MessageDialog.showMessage(AllReplyToComment.this,msg,R.color.sync_complete_message,0,R.drawable.success);
                } else {
                    if(resumed)
                        MessageDialog.showMessage(AllReplyToComment.this,msg,R.color.sync_fail_message,0,R.drawable.fail);
                }
            }
            @Override
            public void onCommentsLoaded(JSONArray commentsArray, int count, int page, int size) {}
            @Override
            public void showError(String type) {}
        };
        // The adapter is attached before any data arrives. Rows appear when addReplies fills the
        // shared list and notifies the adapter.
        replyList = (ListView) findViewById(R.id.listOfReplyComment);
        replyAdapter = new ReplyAdapter(comments);
        replyList.setAdapter(replyAdapter);
        replyText = (EditText) findViewById(R.id.txt_reply_to);
        replyText.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        submitButton = (Button) findViewById(R.id.submitBTNComment);
        submitButton.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        // The checks run in order: empty text, then network, then login. Posting happens only when
        // all three pass. commentId is sent as reply_to, which attaches the new post under the
        // parent comment.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(replyText.getText().toString().isEmpty())
                    return;
                if(!MainActivity.checkNetworkAvailable(getApplicationContext(),true))
                    return;
                if(!ConfigClass.isLoggedIn(getApplicationContext())){
                    showLoginDialog(AllReplyToComment.this);
                } else {
                    // Disabling the button blocks a second post while the first is in flight. Both
                    // addComment callbacks enable it again.
                    submitButton.setEnabled(false);
                    addComment(replyText.getText().toString(), commentId, bookId);
                }
            }
        });
        // Paging is driven by scrolling. See scrollListener for how the next page is triggered.
        replyList.setOnScrollListener(scrollListener);
        loadingHor = (ProgressBar) findViewById(R.id.progressLoading);
        loadingCir = (ProgressBar) findViewById(R.id.progressLoadingC);

        // The same color value is applied, in MULTIPLY mode, to both bars here and to the dialog's
        // bar in showEditDialog.
        loadingHor.getIndeterminateDrawable().setColorFilter(
                -16599599, PorterDuff.Mode.MULTIPLY);
        loadingCir.getIndeterminateDrawable().setColorFilter(
                -16599599, PorterDuff.Mode.MULTIPLY);

        // Each row fades in over 1000 ms while sliding from 120 px above into place over 600 ms.
        // An AnimationSet's duration is that of its longest child, so a 0.3 delay staggers rows by
        // 300 ms. For example, the third row starts 600 ms after the first.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -120.0f, Animation.ABSOLUTE, 0.0f
        );
        animation.setDuration(600);
        set.addAnimation(animation);

        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.3f);
        replyList.setLayoutAnimation(controller);
        // Both requests ask for page 1 and both assign the request field. After these two calls
        // the field holds the replies request.
        loadCommentDetail(1,bookId,LibraryBooksFragment.pageSize,commentId);
        loadReplies(1,LibraryBooksFragment.pageSize,bookId,commentId);
    }


    /**
     * Builds a signed "comment.add" call carrying the session, book_id, comment text and reply_to.
     * If building the URL throws, the error is only logged and the request is still created and
     * sent.
     */
    public void addComment(final String commentText, String replyTo,String bookId) {
        String url = "";
        try {
            SignedRequest req = ConfigClass.createRequest(getApplicationContext(), "comment.add", true)
                    .addParam("session", ConfigClass.getSession(getApplicationContext()));
            req.addParam("book_id", bookId).addParam("comment", commentText).addParam("reply_to", replyTo);
            url = ConfigClass.buildRequestUrl(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("comment.read","catch");
            Log.d("comment.read",e.getMessage());
        }
        // The request is marked encrypted before its callback is set and before it is sent.
        request = new ApiRequest(getApplicationContext(), url, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                submitButton.setEnabled(true);
                MessageDialog.showMessage(AllReplyToComment.this,"اشکال در ثبت نظر !", R.color.sync_fail_message,0,R.drawable.fail);
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    JSONObject output = response.getJSONObject("output");
                    if(output.getString("result").equals("true")){
                        MessageDialog.showMessage(AllReplyToComment.this, "نظر شما با موفقیت ثبت شد", R.color.sync_complete_message, 0, R.drawable.success);
                        replyText.setText("");
                        reload();
                    } else {
                        MessageDialog.showMessage(AllReplyToComment.this,"اشکال در ثبت نظر !", R.color.sync_fail_message,0,R.drawable.fail);
                    }
                    // The button is enabled again on both the success and failure branches.
                    submitButton.setEnabled(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("comment.read","2 "+e.getMessage());
                }
            }
        };
        request.send(false, true);
    }



    /**
     * Sends "comment.get" with comment_id and the paging parameters. The parent comment is the
     * first element of output.comments.
     */
    public void loadCommentDetail(int pageNumber,String bookId,int pageSize,String commentId){
        String url = "";
        try {
            SignedRequest req = ConfigClass.createRequest(getApplicationContext(), "comment.get", true)
                    .addParam("session", ConfigClass.getSession(getApplicationContext()));
            req.addParam("size", pageSize).addParam("page", pageNumber).addParam("book_id", bookId).addParam("comment_id", commentId);
            url = ConfigClass.buildRequestUrl(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("comment.read","catch");
            Log.d("comment.read",e.getMessage());
        }
        request = new ApiRequest(this, url, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                // Only network errors produce a message here, and only while resumed.
                if(resumed)
                    MessageDialog.showMessage(AllReplyToComment.this,"اشکال در شبکه اینترنت. دوباره امتحان کنید",R.color.offline_message,1,R.drawable.ic_launcher);
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    JSONObject output = response.getJSONObject("output");
                    JSONArray data = output.getJSONArray("comments");
                    // If the comments array is empty, getJSONObject(0) throws. The JSONException
                    // is caught and the header stays hidden.
                    JSONObject commentItem = data.getJSONObject(0);
                    Comment commentData = new Comment(commentItem,true);
                    LinearLayout layout = (LinearLayout)findViewById(R.id.reply_inclued_layout);
                    showParentComment(commentData);
                    TextView allReply = (TextView) findViewById(R.id.allReply);
                    allReply.setVisibility(View.INVISIBLE);
                    // The header layout becomes visible only after showParentComment has filled
                    // it. showParentComment also sets it visible.
                    layout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The second flag depends on whether replies have been loaded. During onCreate the list is
        // still empty, so false is passed.
        if(comments.size() == 0)
            request.send(false,false);
        else
            request.send(false,true);
    }


    /**
     * Records the requested page in both pageNumber and currentPage before sending, so the scroll
     * listener's next request asks for currentPage + 1. It fetches replies whose reply_to is the
     * parent comment.
     */
    public void loadReplies(int pageNumber,int pageSize,String bookId,String replyTo){
        this.pageNumber = pageNumber;
        this.currentPage = pageNumber;
        String url = "";
        try {
            SignedRequest req = ConfigClass.createRequest(getApplicationContext(), ApiMethods.COMMENT_GET, true)
                    .addParam("session", ConfigClass.getSession(getApplicationContext()));
            req.addParam("size", pageSize).addParam("page", pageNumber).addParam("book_id", bookId).addParam("reply_to", replyTo);
            url = ConfigClass.buildRequestUrl(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request = new ApiRequest(this, url, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {}

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    // commentCount is refreshed from every page. If the server's total changes,
                    // the next scroll check uses the new value.
                    commentCount = response.getJSONObject("output").getInt("count");
                    addReplies(response.getJSONObject("output").getJSONArray("comments"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        if(comments.size() == 0)
            request.send(false,false);
        else
            request.send(false,true);
    }

    /**
     * Appends to the existing rows and never replaces them. reload is what empties the list.
     */
    public void addReplies(JSONArray replies){
        // A malformed element is skipped on its own and the remaining elements are still added.
        // The adapter is notified once, after the loop ends.
        for(int i=0;i<replies.length();i++){
            try{
                JSONObject commentItem = replies.getJSONObject(i);
                Comment commentData = new Comment(commentItem,true);
                replyAdapter.items.add(commentData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        replyAdapter.notifyDataSetChanged();
    }




    /**
     * Adapter over the shared reply list. It reads items directly, and callers add, remove and
     * edit entries through items.
     */
    class ReplyAdapter extends BaseAdapter{
        List<Comment> items;
        ReplyAdapter(List<Comment> items){
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row view from R.layout.item_of_list_reply.
            convertView = getLayoutInflater().inflate(R.layout.item_of_list_reply, parent, false);
            final Comment comment = items.get(position);
            TextView edit = (TextView) convertView.findViewById(R.id.reply_edit);

            TextView replyTitleOfReply = (TextView) convertView.findViewById(R.id.reply_title_of_reply);
            replyTitleOfReply.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
            replyTitleOfReply.setText(comment.getTitle());
            ExpandableTextViewNew replyLoremIpsum = (ExpandableTextViewNew) convertView.findViewById(R.id.reply_lorem_ipsum);
            replyLoremIpsum.setTypeface(MainActivity.getIrSansBoldTitle(AllReplyToComment.this));
            // The body is captured when the row is bound, so the edit dialog opens with the text
            // shown in the row.
            final String body = comment.getBody();
            replyLoremIpsum.setText(comment.getBody());
            TextView replyDateOfReply = (TextView) convertView.findViewById(R.id.reply_date_of_reply);
            replyDateOfReply.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
            replyDateOfReply.setText(String.format("(%s)", PersianFormatter.convertDigitsToPersian(comment.getDate())));
            final String commentId = comment.getId();
            edit.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
            // Opens the edit dialog with the delete button visible and marks the reply as a reply.
            // selectedPosition is set right after the dialog is shown, before any submit can
            // happen. Without network, only an offline message appears, and only while resumed.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(MainActivity.checkNetworkAvailable(getApplicationContext(),false)){
                        showEditDialog(body,true,commentId,true);
                        selectedPosition = position;
                        Log.d("commentID",""+comment.getId());
                    } else if(resumed) {
                        MessageDialog.showMessage(AllReplyToComment.this,"عدم اتصال به شبکه اینترنت", R.color.offline_message,0,R.drawable.ic_launcher);
                    }
                }
            });
            // The edit control is visible only when getEditable() returns exactly 1.
            if(comment.getEditable() == 1){
                edit.setVisibility(View.VISIBLE);
            } else {
                edit.setVisibility(View.GONE);
            }
            return convertView;
        }
    }






    @Override
    public void onResume(){
        super.onResume();
        // Receivers are registered before resumed becomes true. onPause undoes both steps.
        registerLoadingReceivers(true);
        resumed = true;
    }


    @Override
    public void onPause(){
        super.onPause();
        // Cancels only the request held in the field, which is the one started most recently.
        if(request != null){
            request.cancel();
        }
        resumed = false;
        // Unregistering here matches the registration in onResume, keeping the calls paired as
        // registerLoadingReceivers requires.
        registerLoadingReceivers(false);

    }
    /**
     * The page last requested by loadReplies. The scroll listener asks for the page after this
     * one.
     */
    private int currentPage;
    /**
     * True means the listener is waiting to see the row count grow. False means the growth has
     * been seen and the next page may be requested.
     */
    private boolean loadMoreEnabled = true;
    /**
     * For example, with threshold 5 and commentCount 25: page 1 arrives with 10 rows while 6 are
     * visible. The count grows from 0, so paging is disarmed and lastItemCount becomes 10. Then 10
     * − 6 = 4 < 5 + 0 and 25 > 10, so page 2 is requested and paging is re-armed. When 20 rows are
     * present, 20 − 6 = 14 is not below 5 until the first visible index exceeds 9.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        private int lastItemCount = 0;
        private int scrollCount = 0;
        private int baseline = 0;
        private int threshold = 5;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // A shrinking count, such as reload clearing the list, resets the recorded total. When
            // the count drops to 0, paging is re-armed so page 1's arrival registers as growth.
            if (totalItemCount < lastItemCount) {
                this.scrollCount = this.baseline;
                this.lastItemCount = totalItemCount;
                if (totalItemCount == 0)
                    loadMoreEnabled = true;
            }
            // Fires once for each increase in the row count, recording the new total and disarming
            // until a request is made.
            if (loadMoreEnabled && totalItemCount > lastItemCount) {
                loadMoreEnabled = false;
                lastItemCount = totalItemCount;
                scrollCount++;
            }
            // Three conditions must hold: the growth has been recorded, fewer than threshold rows
            // lie below the visible window, and the server reports more replies than are loaded.
            if (!loadMoreEnabled
                    && (totalItemCount - visibleItemCount) < (threshold + firstVisibleItem)
                    && commentCount > totalItemCount) {
                loadReplies(currentPage + 1,
                        LibraryBooksFragment.pageSize,
                        bookId,commentId
                );
                // Re-arming here means the next onScroll calls do nothing until the row count
                // grows again, which stops the same page from being requested repeatedly.
                loadMoreEnabled = true;
            }
        }
    };



    /**
     * Clears the shared list before requesting page 1, so the scroll listener sees the count fall
     * and resets itself.
     */
    private void reload(){
        replyAdapter.items.clear();
        loadReplies(1,LibraryBooksFragment.pageSize,bookId,commentId);
    }

    /**
     * Builds a new dialog on each call and replaces editDialog, which the edit and delete
     * callbacks dismiss. The rating section is hidden, and the input is pre-filled with the
     * current body.
     */
    public void showEditDialog(String txtBody,final boolean showDelete,final String commentId, final boolean isReply){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(AllReplyToComment.this);
        final LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textEntryView = factory.inflate(R.layout.add_comment_dialog, null);
        dialog.setCancelable(true);
        // The dialog is created here and its view is attached just before show, at the end of the
        // method.
        editDialog = dialog.create();
        editDialog.setCanceledOnTouchOutside(true);
        dialogProgress = (ProgressBar) textEntryView.findViewById(R.id.progressLoadingC);
        dialogProgress.getIndeterminateDrawable().setColorFilter(
                -16599599, PorterDuff.Mode.MULTIPLY);
        RelativeLayout ratingLayout = (RelativeLayout)textEntryView.findViewById(R.id.rating_layout_in_dialog);
        ratingLayout.setVisibility(View.GONE);
        final EditText input = (EditText) textEntryView.findViewById(R.id.userCommentDialog);
        input.setText(txtBody);
        input.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        TextView commentItlbl = (TextView) textEntryView.findViewById(R.id.commentItLbl);
        dialogSubmitButton = (Button) textEntryView.findViewById(R.id.submitBTNComment);
        dialogSubmitButton.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        commentItlbl.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        dialogDeleteButton = (Button) textEntryView.findViewById(R.id.deleteBTNcomment);
        dialogDeleteButton.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        if(showDelete)
            dialogDeleteButton.setVisibility(View.VISIBLE);
        else
            dialogDeleteButton.setVisibility(View.GONE);
        // Submit hides both buttons and shows the progress bar, then sends the edit with isReply
        // set to true. No network check is made first, unlike the delete button.
        dialogSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogProgress.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                dialogDeleteButton.setVisibility(View.GONE);
                editComment(input.getText().toString(),commentId,true);
            }
        });
        // Delete checks the network before hiding the buttons. deleteComment is called only when
        // showDelete is true.
        dialogDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.checkNetworkAvailable(getApplication(),true)){
                    dialogProgress.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                    dialogSubmitButton.setVisibility(View.GONE);
                    if(showDelete)
                        deleteComment(commentId);
                }
            }
        });
        // Sets the view with zero spacing on the left, top and right, and -10 at the bottom.
        editDialog.setView(textEntryView, 0, 0, 0, -10);
        editDialog.show();
    }
    /**
     * Sends "comment.delete" with only comment_id. Success is handled in this callback. The
     * CommentCallback's onDeleteResult is not involved here.
     */
    public void deleteComment(String commentID){
        String url = "";
        try {
            SignedRequest req = ConfigClass.createRequest(getApplicationContext(), "comment.delete", true)
                    .addParam("session", ConfigClass.getSession(getApplicationContext()));
            req.addParam("comment_id", commentID);
            url = ConfigClass.buildRequestUrl(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request = new ApiRequest(getApplicationContext(), url, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                // Shows the failure message and brings back the submit button, both only while
                // resumed.
                if(resumed) {
                    MessageDialog.showMessage(AllReplyToComment.this, "اشکال در حذف نظر !", R.color.sync_fail_message, 0, R.drawable.fail);
                    dialogSubmitButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    JSONObject output = response.getJSONObject("output");
                    // On success the dialog closes, the selected row is removed, and reload
                    // fetches page 1 again.
                    if(output.getString("result").equals("true")){
                        editDialog.dismiss();
                        replyAdapter.items.remove(selectedPosition);
                        reload();
                        replyAdapter.notifyDataSetChanged();
                        if(resumed)
                            MessageDialog.showMessage(AllReplyToComment.this, "نظر شما با موفقیت حذف شد", R.color.sync_complete_message, 0, R.drawable.success);
                    } else {
                        if(resumed)
                            MessageDialog.showMessage(AllReplyToComment.this,"اشکال در حذف نظر", R.color.sync_fail_message, 0, R.drawable.fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("comment.read","2 "+e.getMessage());
                }
            }
        };
        request.send(false, true);
    }


    /**
     * Fills the header with the parent comment's title, date, body and like and dislike counts,
     * then wires the report, like and dislike controls. Digits are converted for display with
     * PersianFormatter.
     */
    private void showParentComment(final Comment comment){
        LinearLayout includeLayout = (LinearLayout)findViewById(R.id.reply_inclued_layout);
        TextView titleOfCommentPre = (TextView) findViewById(R.id.titleOfCommentPre);
        titleOfCommentPre.setText(comment.getTitle());
        titleOfCommentPre.setTypeface(MainActivity.getIrSansBoldTitle(getApplication()));
        TextView dateOfCommentPre = (TextView) findViewById(R.id.dateOfCommentPre);
        dateOfCommentPre.setText(String.format("(%s)", PersianFormatter.convertDigitsToPersian(comment.getDate())));
        dateOfCommentPre.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        TextView allReply = (TextView) findViewById(R.id.allReply);
        allReply.setVisibility(View.INVISIBLE);
        ExpandableTextViewNew loremIpsum = (ExpandableTextViewNew) findViewById(R.id.lorem_ipsum);
        loremIpsum.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        loremIpsum.setText(comment.getBody());
        final TextView likeCount = (TextView) findViewById(R.id.like_comment_count);
        final TextView dislikeCount = (TextView) findViewById(R.id.dislike_comment_count);
        likeCount.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        dislikeCount.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
        likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
        final ImageButton dislikeButton = (ImageButton)findViewById(R.id.btn_dislike_comment);
        final ImageButton likeButton = (ImageButton)findViewById(R.id.btn_like_comment);
        RelativeLayout dislikeOverlay = (RelativeLayout)findViewById(R.id.layout_dislike_comment);
        RelativeLayout likeOverlay = (RelativeLayout)findViewById(R.id.layout_like_comment);
        RelativeLayout reportLayout = (RelativeLayout)findViewById(R.id.layout_report_comment);
        // The icons reflect the comment's stored liked and disliked state when the header is
        // drawn.
        if(comment.isDisliked())
            dislikeButton.setBackgroundResource(R.drawable.dislike);
        else
            dislikeButton.setBackgroundResource(R.drawable.dislikebw);
        if(comment.isLiked())
            likeButton.setBackgroundResource(R.drawable.like);
        else
            likeButton.setBackgroundResource(R.drawable.likebw);
        // Report requires network and login. The outcome arrives through the onReportResult
        // callback set in onCreate.
        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.checkNetworkAvailable(AllReplyToComment.this,true))
                    return;
                if(!ConfigClass.isLoggedIn(AllReplyToComment.this)){
                    showLoginDialog(AllReplyToComment.this);
                } else {
                    commentActions.confirmReport(getResources().getString(R.string.reportConfirm),comment.getId());
                }
            }
        });
        // Updates the UI before any response arrives. The server call uses the commentId field
        // taken from the intent. Disliking a liked comment also clears the like, so the two states
        // never hold together after a tap.
        dislikeOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.checkNetworkAvailable(AllReplyToComment.this,true))
                    return;
                if(!ConfigClass.isLoggedIn(AllReplyToComment.this)){
                    SyviLix.showLoginDialog(AllReplyToComment.this);
                } else {
                    if(comment.isDisliked()){
                        commentActions.dislikeComment(false, commentId);
                        dislikeButton.setBackgroundResource(R.drawable.dislikebw);
                        comment.resetDislikeCount(comment.getDislikeCount());
                        dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
                        comment.setDisliked(false);
                    } else {
                        commentActions.dislikeComment(true, commentId);
                        dislikeButton.setBackgroundResource(R.drawable.dislike);
                        comment.setDislikeCount(comment.getDislikeCount());
                        dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
                        dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
                        // Clearing the like here keeps like and dislike mutually exclusive.
                        if(comment.isLiked()){
                            likeButton.setBackgroundResource(R.drawable.likebw);
                            comment.resetLikeCount(comment.getLikeCount());
                            likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
                            comment.setLiked(false);
                        }
                        comment.setDisliked(true);
                    }
                    // The bounce plays for both directions of the toggle.
                    animateBounce(dislikeButton);
                }
            }
        });
        // Mirrors the dislike handler: toggles the like state, and liking a disliked comment
        // clears the dislike. The counts shown are read back from the Comment after its setters
        // run.
        likeOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.checkNetworkAvailable(AllReplyToComment.this,true))
                    return;
                if(!ConfigClass.isLoggedIn(AllReplyToComment.this)){
                    SyviLix.showLoginDialog(AllReplyToComment.this);
                } else {
                    if(comment.isLiked()){
                        commentActions.likeComment(false, commentId);
                        likeButton.setBackgroundResource(R.drawable.likebw);
                        comment.resetLikeCount(comment.getLikeCount());
                        likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
                        comment.setLiked(false);
                    } else {
                        commentActions.likeComment(true, commentId);
                        likeButton.setBackgroundResource(R.drawable.like);
                        likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(Integer.valueOf(likeCount.getText().toString()) + 1)));
                        comment.setLikeCount(comment.getLikeCount());
                        likeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getLikeCount())));
                        // Clearing the dislike here keeps the two states mutually exclusive.
                        if(comment.isDisliked()){
                            dislikeButton.setBackgroundResource(R.drawable.dislikebw);
                            comment.resetDislikeCount(comment.getDislikeCount());
                            dislikeCount.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(comment.getDislikeCount())));
                            comment.setDisliked(false);
                        }
                        comment.setLiked(true);
                    }
                    animateBounce(likeButton);
                }
            }
        });
        // Makes the header visible once it has been filled.
        includeLayout.setVisibility(View.VISIBLE);
    }


    /**
     * bounce button
     */
    private void animateBounce(View likeButton) {

        // Loads R.anim.bounce and gives it a BounceInterpolator built with 0.2 and 20. The
        // listener's methods are all empty.
        final Animation animationScale = AnimationUtils.loadAnimation(this,
                R.anim.bounce);

        // Use custom animation interpolator to achieve the bounce effect
        animationScale
                .setInterpolator(new BounceInterpolator(0.2, 20));

        animationScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation unused) {

            }

            @Override
            public void onAnimationEnd(Animation unused) {
            }

            @Override
            public void onAnimationRepeat(Animation unused) {
            }
        });
        likeButton.startAnimation(animationScale);
    }

    /**
     * Sends "comment.edit" with comment_id and the new text. On success it writes txtBody into the
     * row at selectedPosition and sets commentChanged. On error it hides the dialog's progress bar
     * and restores the submit button.
     */
    public void editComment(final String txtBody,String commentId,final boolean isReply){
        String url = "";
        try {
            SignedRequest req = ConfigClass.createRequest(getApplicationContext(), "comment.edit", true)
                    .addParam("session", ConfigClass.getSession(getApplicationContext()));
            req.addParam("comment_id", commentId).addParam("comment",txtBody);
            url = ConfigClass.buildRequestUrl(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("comment.read",e.getMessage());
        }
        request = new ApiRequest(this, url, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                if(resumed)
                    MessageDialog.showMessage(AllReplyToComment.this,"اشکال در ویرایش نظر !", R.color.sync_fail_message,0,R.drawable.ic_launcher);
                dialogProgress.setVisibility(View.GONE);
                dialogSubmitButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    JSONObject output = response.getJSONObject("output");
                    if(output.getString("result").equals("true")){
                        editDialog.dismiss();
                        if(isReply){
                            replyAdapter.items.get(selectedPosition).body = txtBody;
                        } else {
                            replyAdapter.items.get(selectedPosition).body = txtBody;
                        }
                        replyAdapter.notifyDataSetChanged();
                        AllReplyToComment.commentChanged = true;
                        if(resumed)
                            MessageDialog.showMessage(AllReplyToComment.this,"نظر شما با موفقیت ثبت شد",R.color.sync_complete_message,0,R.drawable.success);
                    } else {
                        if(resumed)
                            MessageDialog.showMessage(AllReplyToComment.this,"اشکال در ثبت نظر !", R.color.sync_fail_message,0,R.drawable.ic_launcher);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("comment.read","2 "+e.getMessage());
                }
            }
        };
        // The second flag is false here, while deleteComment passes true.
        request.send(false, false);
    }
}
