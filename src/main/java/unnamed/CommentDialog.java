/*
 * Lets a signed-in user rate a book with five star buttons or a rating bar, and add, edit or
 * delete a comment on it. The public constructor builds a second, themed CommentDialog held in
 * dialog and inflates the layout into it. That inner instance is what gets shown, while the outer
 * object keeps the context, book, views and listeners. Star taps and user moves of the rating bar
 * send a rate request at once. showComment must be called to wire the comment buttons and show the
 * window, and the comment calls go through a CommentActions made for the book.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbenor.LoginDialog;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentDialog extends Dialog {
    /**
     * Left null in the inner instance, along with every view and the book; only the outer object
     * fills them.
     */
    Context context;
    CommentDialog dialog;
    EditText commentEdit;
    Button submitButton , deleteButton;
    TextView commentLabel;
    HoldBook book;
    ProgressBar progressBar;
    CommentActions commentSubmitter;
    RatingBar ratingBar;
    /**
     * Current star count, starting from book.myRate. It is changed by each star tap and reported
     * to ratingListener on dismiss.
     */
    int rating;
    RelativeLayout ratingLayout;
    private ImageButton star1,star2,star3,star4,star5;
    private void initViews(int resLayout) {
        // Runs from the public constructor after book and dialog are set, since it reads
        // book.myRate and puts the inflated view into the inner dialog.
        rating = book.myRate;
        View view = getLayoutInflater().inflate(resLayout, null);
        dialog.setContentView(view);
        ratingBar = (RatingBar) dialog.findViewById(R.id.rateBarUserDialog_OV);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // b is true only for changes made by the user, so the setRating call in
                // showComment sends nothing. The float is cut to an int, so 3.5 is sent as 3.
                if (b) {
                    sendRating(book.bookId, (int) v);
                }
            }
        });
        star1 = (ImageButton) dialog.findViewById(R.id.btn_rate_1_star);
        star2 = (ImageButton) dialog.findViewById(R.id.btn_rate_2_star);
        star3 = (ImageButton) dialog.findViewById(R.id.btn_rate_3_star);
        star4 = (ImageButton) dialog.findViewById(R.id.btn_rate_4_star);
        star5 = (ImageButton) dialog.findViewById(R.id.btn_rate_5_star);
        View.OnClickListener starClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens without a network. Without a session the login dialog opens
                // instead and the rating stays as it was.
                if (MainActivity.checkNetworkAvailable(context,true))
                {
                    if (!ConfigClass.isLoggedIn(context)){
                        showLogin(context);
                    }else{
                        // Each star's tag must parse as an integer, and that number becomes the
                        // rating; a star tagged 3 fills stars one to three.
                        rating = Integer.parseInt(view.getTag().toString());
                        updateStars(rating, R.drawable.rate_star_fill);
                        if (ratingListener != null)
                            ratingListener.onRated(rating);
                        sendRating(book.bookId,rating);
                    }
                }
            }
        };
        star1.setOnClickListener(starClick);
        star2.setOnClickListener(starClick);

        star3.setOnClickListener(starClick);

        star4.setOnClickListener(starClick);

        star5.setOnClickListener(starClick);
        // Paints the stars for the starting rating; a myRate of 0 leaves all five empty.
        updateStars(rating, R.drawable.rate_star_fill);

        ratingLayout = (RelativeLayout) dialog.findViewById(R.id.rating_layout_in_dialog);
        commentEdit = (EditText) dialog.findViewById(R.id.userCommentDialog);
        commentEdit.setTypeface(MainActivity.getTypeface(context));

        progressBar = (ProgressBar) dialog.findViewById(R.id.progressLoadingC);
        progressBar.getIndeterminateDrawable().setColorFilter(-16599599, PorterDuff.Mode.MULTIPLY );

        commentLabel = (TextView) dialog.findViewById(R.id.commentItLbl);
        submitButton = (Button) dialog.findViewById(R.id.submitBTNComment);
        deleteButton = (Button) dialog.findViewById(R.id.deleteBTNcomment);
        deleteButton.setTypeface(MainActivity.getTypeface(context));
        submitButton.setTypeface(MainActivity.getTypeface(context));
        commentLabel.setTypeface(MainActivity.getTypeface(context));

        commentSubmitter = new CommentActions(context,book.bookId);
    }

    /**
     * Used only for the inner instance, whose own fields all stay unset.
     */
    private CommentDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The listener hears the shown dialog close; the rating request is cancelled, the keyboard
     * hidden and the rating reported then.
     */
    @Override
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        if (dialog == null) {
            // this is the shown dialog itself
            super.setOnDismissListener(listener);
            return;
        }
        // Wraps the caller's listener on the inner dialog. Setting one through the outer object is
        // what brings the cancel, keyboard hide and rating report; without it the inner dialog
        // does none of them.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface shown) {
                if (rateRequest != null)
                    rateRequest.cancel();
                hideKeyboard();
                // rating here is the last tapped star count, or book.myRate if no star was tapped.
                if (ratingListener != null)
                    ratingListener.onRated(rating);
                if (listener != null)
                    listener.onDismiss(shown);
            }
        });
    }

    public CommentDialog(Context context, HoldBook book) {
        super(context);
        this.context = context;
        this.book = book;
        // Its dialog field stays null, which is how setOnDismissListener tells the two instances
        // apart.
        dialog = new CommentDialog(context,R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        initViews(R.layout.add_comment_dialog);
    }

    private void showLogin(Context c){
        // This local shadows the dialog field. The login dialog hides itself once login succeeds,
        // but the tapped star is not applied, so the user must tap again.
        final LoginDialog dialog = new LoginDialog(c);
        dialog.showDialog();
        dialog.listener = new LoginDialog.OnLoginListener() {
            @Override
            public void onLoggedIn() {
                dialog.hideDialog();
            }
        };
    }


    private void hideKeyboard() {
        // The Handler is bound to the calling thread's looper, so the hide runs on a later pass of
        // that loop rather than inside the calling callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
            }
        });
    }

    /**
     * isEditable picks between editing an existing comment (delete shown, rating hidden) and
     * adding a new one (rating shown, delete hidden); commentId is used only for edit and delete.
     * Must follow construction, since it uses the views set up by initViews.
     */
    public void showComment(final String commentStr , final boolean isEditable , final String commentId, final boolean fromMessageDialog){
        submitButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (isEditable){
            ratingLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }else{
            ratingLayout.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
        commentEdit.setText(commentStr);
        // A zero myRate counts as not yet rated, so the bar and the label are left as the layout
        // sets them.
        if (book.myRate != 0) {
            ratingBar.setRating(book.myRate);
            commentLabel.setVisibility(View.GONE);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.checkNetworkAvailable(context,true))
                {
                    progressBar.setVisibility(View.VISIBLE);
                    // Both buttons are hidden and the spinner is shown while the call goes out.
                    // The dialog closes right after the call without waiting for its result.
                    v.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                    if (isEditable){
                        commentSubmitter.deleteComment(commentId,false);
                        closeDialog();
                    }
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text closes the dialog without any request, in edit mode too.
                if (commentEdit.getText().toString().isEmpty())
                {
                    closeDialog();
                }else{
                    if (MainActivity.checkNetworkAvailable(context,true))
                    {
                        progressBar.setVisibility(View.VISIBLE);
                        v.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        if (isEditable){
                            commentSubmitter.editComment(commentEdit.getText().toString(),commentId,false);
                            closeDialog();
                        }else{
                            commentSubmitter.addComment(commentEdit.getText().toString(),null);
                            closeDialog();
                        }
                    }
                }
            }
        });
        if (dialog != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // On a screen 1080 pixels wide, (int)(1080 * .7) gives a window 756 pixels wide, with
            // the height fitting the content.
            double percent = .7;
            int width = (int)(metrics.widthPixels * percent);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }

    public void closeDialog(){
        if (dialog != null)
            dialog.dismiss();
    }
    /**
     * Holds the latest rate request so that dismiss can cancel it. Each sendRating replaces it, so
     * only the newest one can be cancelled.
     */
    ApiRequest rateRequest;
    private void sendRating(final String bookId ,int rate){
        // Without a session nothing is sent. The star tap checks this first, but the rating bar
        // path relies on this check alone.
        if (ConfigClass.isLoggedIn(context))
        {
            String url = "";
            try {
                SignedRequest request = ConfigClass.createRequest(context,"rate.set",true);
                request.addParam("session",ConfigClass.getSession(context)).addParam("book_id",bookId).addParam("rate",rate);
                url = ConfigClass.buildRequestUrl(request);
            } catch (Exception e) {
                e.printStackTrace();
            }

            rateRequest = new ApiRequest(context,url,"nokey","nocache" , false);
            rateRequest.encrypted = true;
            rateRequest.callback = new JsonResponseCallback() {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccessJSONObject(JSONObject input) {
                    try {
                        // output.result is compared as text, so only the exact string "true"
                        // counts as success and anything else shows the failure message. A missing
                        // key raises JSONException, which is only printed.
                        String result = input.getJSONObject("output").getString("result");
                        if (!result.equals("true")) {
                            if (context != null)
                                MessageDialog.showMessage(context,"\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u062b\u0628\u062a \u0627\u0645\u062a\u06cc\u0627\u0632 !",R.color.sync_fail_message,0 , R.drawable.fail);
                        }else{
                            if (context != null)
                                ConfigClass.sendEvent(context,"setBookRating");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            rateRequest.send(false,false);

        }
    }
    private void updateStars(int rRate , int icon){
        try {
            // The star at index i is filled when i + 1 is at most rRate. With rRate 2, stars one
            // and two are filled and three to five are empty; a value above 5 fills all of them
            // and 0 or less fills none.
            ImageButton[] stars = {star1,star2,star3,star4,star5};
            for (int i=0 ; i<stars.length ; i++){
                if (i+1 <= rRate ){
                    stars[i].setImageResource(R.drawable.rate_star_fill);
                }else{
                    stars[i].setImageResource(R.drawable.rate_star);
                }
            }
            if (icon == R.drawable.rate_star_fill) {
                String aveString = context.getResources().getString(R.string.average_rating_is);
                String.format(aveString,book.rate);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Called with the new count on each star tap and again with the final count on dismiss, so a
     * listener can hear the same value twice.
     */
    public RatingListener ratingListener ;
    public interface RatingListener{
        public void onRated(int rate);
    }
}
