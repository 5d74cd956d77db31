/*
 * Lets the user apply or remove a basket discount code through one signed, encrypted API call, and
 * hands the server's reply to a DiscountListener. The public constructor builds a themed inner
 * DiscountCodeDialog and puts the views in it. showDialog sizes and shows that inner window, and a
 * successful reply dismisses it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountCodeDialog extends Dialog implements DialogInterface.OnCancelListener{
    Context context;

    DiscountCodeDialog dialog;
    EditText codeEdit;
    TextView addButton ,removeButton , errorText ;
    ProgressBar progressBar;
    /**
     * Latest request, kept so that onCancel can stop it.
     */
    ApiRequest request;
    boolean showRemove = true;
    public DiscountListener listener;
    private String code;
    String initialCode = "";
    private DiscountCodeDialog(Context context, int theme) {
        super(context, theme);
    }
    public DiscountCodeDialog(Context c,boolean showRemove,String initialCode) {
        super(c);
        this.context = c;
        dialog = new DiscountCodeDialog(context,R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        this.showRemove = showRemove;
        this.initialCode = initialCode;
        // initViews reads showRemove and initialCode, so it must come after both are stored.
        initViews(R.layout.layout_discount_code_dialog);
    }

    private void initViews(int res) {
        View view = getLayoutInflater().inflate(res, null);
        dialog.setContentView(view);
        errorText = (TextView) dialog.findViewById(R.id.errorText);
        codeEdit = (EditText) dialog.findViewById(R.id.discountValue);
        addButton = (TextView) dialog.findViewById(R.id.btn_add_discount);
        removeButton = (TextView) dialog.findViewById(R.id.btn_remove_discount);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressLoading);
        addButton.setTypeface(MainActivity.getTypeface(context));
        removeButton.setTypeface(MainActivity.getTypeface(context));
        codeEdit.setTypeface(MainActivity.getTypeface(context));
        // Hides the keyboard whenever the inner dialog closes, whether from a reply, the back key
        // or a touch outside.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
            }
        });
        codeEdit.setText(initialCode);
        if (showRemove)
            removeButton.setVisibility(View.VISIBLE);
        else
            removeButton.setVisibility(View.GONE);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Remove sends no code, so it works with an empty box.
                    submitCode(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty box makes the add tap do nothing, but a code made only of spaces is
                    // still sent.
                    if (!codeEdit.getText().toString().equals(""))
                        submitCode(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    private void showProgress(boolean show){
        if (show)
        {
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
        }
    }
    private void submitCode(boolean remove) throws UnsupportedEncodingException, JSONException {
        if (MainActivity.checkNetworkAvailable(context,true))
        {
            // The typed code is captured once here, so later edits do not change the pending
            // request.
            this.code = codeEdit.getText().toString();
            ActivityHelper.hideKeyboard(context,codeEdit);
            showProgress(true);
            String api = ApiMethods.BASKET_SET_DISCOUNT;
            if (remove)
                api = ApiMethods.BASKET_REMOVE_DISCOUNT;

                SignedRequest req = ConfigClass.createRequest(context,api,false);
                req.addParam("session", ConfigClass.getSession(context));

            // Both calls carry the session, but only the set call carries the code.
            if (!remove)
                req.addParam("code",code);

            String url = ConfigClass.buildRequestUrl(req);

            request = new ApiRequest(context ,url,"nokey","nocache",false);
            request.encrypted = true;
            request.callback = new JsonResponseCallback() {
                @Override
                public void onError() {
                    // Errors show the failure message and stop the spinner, but leave the dialog
                    // open for another try.
                    MessageDialog.showMessage(context,"\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u0627\u0631\u0633\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a" , R.color.sync_fail_message,0,R.drawable.fail);
                    showProgress(false);
                }

                @Override
                public void onSuccessJSONObject(JSONObject input) {
                    try {
                        showProgress(false);
                        // The reply must hold output.result and a top-level message. If either is
                        // missing or listener is null, the exception is only printed and the
                        // dialog stays open with the spinner already hidden.
                        boolean result = input.getJSONObject("output").getBoolean("result");
                        String message = input.getString("message");
                        listener.onResult(input,result,message);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            request.send(false,false);

        }
    }
    public void showDialog() {
        if (dialog != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            double percent = 0.85;
            // Uses 85% of the screen width; on a screen 1000 pixels wide that gives 850.
            int width = (int)(metrics.widthPixels * percent);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }
    public interface DiscountListener{
        public void onResult(JSONObject json,boolean result,String message);
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        if (request != null)
            request.cancel();
    }
}
