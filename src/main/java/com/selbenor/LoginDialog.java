/*
 * Shows a modal login form that can switch in place to a sign-up form, and sends the credentials
 * to the server. The public constructor builds a second, themed instance held in dialog. That
 * inner instance is the window actually shown, while the outer one keeps the view references, the
 * mode and the pending request. A button tap first switches layouts and, once the matching mode is
 * active, runs submitForm, which validates the input, sends a signed ApiRequest and handles the
 * JSON reply. On success it records the user, broadcasts, saves the credentials, notifies both
 * listeners and dismisses the window.
 */
package com.selbenor;

import com.fennodor.neyestan.white.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import io.branch.referral.Branch;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityHelper;
import unnamed.ApiKey;
import unnamed.ApiMethods;
import unnamed.ApiRequest;
import unnamed.Analytics;
import unnamed.JsonResponseCallback;
import unnamed.MessageDialog;
import unnamed.SignedRequest;

public class LoginDialog extends Dialog{

    /**
     * Static, so it is told of a successful login from any instance, in addition to the
     * per-instance listener.
     */
    public static LoginDialog.OnLoginListener globalListener;
    TextView errorText;
    EditText emailField;
    EditTextClickable passwordField;
    EditTextClickable verifyPasswordField;
    CheckBox acceptTerms;
    ProgressBar progressBar;
    Context context;
    public OnLoginListener listener;


    enum Mode {login, register;}
    /**
     * Decides whether a button tap switches layouts or submits the form.
     */
    Mode mode;
    /**
     * Copies of the field text taken at submit time; the validators read these rather than the
     * views.
     */
    String email, password;
    TextView registerButton;
    TextView loginButton;
    /**
     * Most recent request, kept so it can be cancelled when the window is dismissed.
     */
    ApiRequest request;
    /**
     * The window that is shown; it is null inside that window itself.
     */
    LoginDialog dialog;




    public LoginDialog(Context context) {

        super(context);
        this.context = context;
        // Every view lookup, content change and dismiss below goes through this inner instance,
        // not through this one.
        dialog = new LoginDialog(context, R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setCancelable(true);

        mode = Mode.login;
        // In login mode, verifyPasswordField and acceptTerms are not looked up; they are read only
        // after the sign-up layout has set them.
        inflateLayout(R.layout.layout_quick_login_dialog, false);


    }

    /**
     * Leaves dialog null, which setOnDismissListener uses to recognise the inner window.
     */
    private  LoginDialog(Context context, int theme) {
        super(context, theme);

    }

    private void inflateLayout(int layoutId,boolean registering) {
        View dialogLayout = getLayoutInflater().inflate(layoutId, null);
        // Replacing the content detaches the previous layout, so every view field below is fetched
        // again from the new one.
        dialog.setContentView(dialogLayout);


        passwordField = (EditTextClickable) dialog.findViewById(R.id.passValue);
        passwordField.setTypeface(MainActivity.getIrSansBoldTitle(context));
        ImageView eye = (ImageView) dialog.findViewById(R.id.eye);
        if (eye != null) {
            eye.setOnClickListener(new View.OnClickListener() {
                // Each inflate creates a new listener, so the toggle starts from hidden after
                // every layout switch.
                boolean visible = false;

                @Override
                public void onClick(View v) {
                    if (visible) {
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        visible = false;
                    } else {
                        visible = true;
                        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                }
            });
        }

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView userAcceptTextView = (TextView) dialog.findViewById(R.id.userAcceptLink);
        errorText = (TextView) dialog.findViewById(R.id.errorText);
        emailField = (EditText) dialog.findViewById(R.id.emailValue);
        registerButton = (TextView) dialog.findViewById(R.id.registerBtn);
        loginButton = (TextView) dialog.findViewById(R.id.loginBtn);
        title.setTypeface(MainActivity.getIrSansBoldTitle(context));
        if (userAcceptTextView != null) {
            userAcceptTextView.setTypeface(MainActivity.getIrSansBoldTitle(context));
            userAcceptTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the terms-of-use page on ConfigClass.webHost in an in-app web view.
                    ActivityHelper.openWebView(context, "http://" + ConfigClass.webHost + "/terms_of_use?view=inapp",
                            "\u0634\u0631\u0627\u06cc\u0637 \u0627\u0633\u062a\u0641\u0627\u062f\u0647");
                }
            });
        }
        errorText.setTypeface(MainActivity.getIrSansBoldTitle(context));
        emailField.setTypeface(MainActivity.getIrSansBoldTitle(context));
        // Puts the cursor after any text already in the field.
        emailField.setSelection(emailField.getText().length());
        registerButton.setTypeface(MainActivity.getIrSansBoldTitle(context));
        loginButton.setTypeface(MainActivity.getIrSansBoldTitle(context));
        // Both buttons share one listener, which tells them apart by view id.
        loginButton.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);

        progressBar = (ProgressBar) dialog.findViewById(R.id.progressLoading);

        if (registering) {
            verifyPasswordField = (EditTextClickable) dialog.findViewById(R.id.passValueVerification);
            verifyPasswordField.setTypeface(MainActivity.getIrSansBoldTitle(context));
            TextView userAccept = (TextView) dialog.findViewById(R.id.userAccept);
            acceptTerms = (CheckBox) dialog.findViewById(R.id.checkBox);
            // The terms box starts checked on every switch to sign-up.
            acceptTerms.setChecked(true);
            RelativeLayout userAcceptArea = (RelativeLayout) dialog.findViewById(R.id.userAcceptArea);
            userAccept.setTypeface(MainActivity.getIrSansBoldTitle(context));
            // Tapping anywhere in the area flips the checkbox, not only the box itself.
            userAcceptArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (acceptTerms.isChecked()) {
                        acceptTerms.setChecked(false);
                    } else {
                        acceptTerms.setChecked(true);
                    }
                }
            });
        } else {
            //login mode
            TextView forgetPass = (TextView) dialog.findViewById(R.id.forgetPass);
            forgetPass.setTypeface(MainActivity.getIrSansBoldTitle(context));

            forgetPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.openUrl(context, "http://" + ConfigClass.webHost + "/forgot_pass");
                }
            });

        }


    }

    /**
     * A tap on the other mode's button switches the layout; a second tap on the same button
     * submits. For example, from login, register switches to sign-up and register then submits.
     */
    View.OnClickListener clickListener =  new View.OnClickListener() {
        public void onClick(View v) {

            // A visible progress bar means a request is in flight, so taps are ignored to prevent
            // duplicate submits or a layout swap mid-request.
            if (progressBar.isShown())
                return;

            try {
                if (v.getId() == R.id.loginBtn) {
                    if (mode == Mode.login) {
                        //In Login Mode
                        submitForm(false);
                    } else {
                        //In Register Mode
                        mode = Mode.login;
                        inflateLayout(R.layout.layout_quick_login_dialog, false);
                    }
                } else {
                    //registerButton
                    if (mode == Mode.register) {
                        //In Register Mode
                        submitForm(true);
                    } else{
                        //In login Mode
                        mode = Mode.register;
                        inflateLayout(R.layout.layout_quick_signup_dialog, true);
                    }
                }
            } catch (Exception e) {
                // Encoding or JSON failures from submitForm are printed and swallowed, and the
                // dialog stays open.
                e.printStackTrace();
            }
        }
    };

    private void setLoading(boolean loading) {
        if (loading)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }


    private void showError(String error) {
        // An empty string clears and hides the error line; a null here would throw.
        if (error.equals("")) {
            errorText.setText("");
            errorText.setVisibility(View.GONE);
        } else {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        }
    }


    private void submitForm(final boolean isRegister) throws UnsupportedEncodingException, JSONException {

        // Without a network, nothing is cleared or validated.
        if (!MainActivity.checkNetworkAvailable(context, true))
            return;

        emailField.setError(null);
        passwordField.setError(null);

        showError("");

        // Must run before the validators, which read these fields.
        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        if (isRegister) {
            // For sign-up, the agreement and matching passwords are checked before the shared
            // checks, so only the first failure is shown.
            if (!acceptTerms.isChecked()) {
                showError(context.getString(R.string.please_check_agreement));
                return;
            }

            if (!verifyPasswordField.getText().toString().equals(password)) {
                showError(context.getString(R.string.password_mismatch));
                return;
            }
        }

        //check email and password
        if (!validatePassword())
            return;
        else if (!validateEmail())
            return;


        hideKeyboard();
        // The visible progress bar is also what blocks further button taps until a reply arrives.
        setLoading(true);
        //show loading

        String method = ApiMethods.USER_LOGIN;
        if (isRegister)
            method = ApiMethods.USER_REGISTER;


        SignedRequest signedRequest = ConfigClass.createRequest(context, method, false);


        signedRequest
                .addParam("username", email)
                .addParam("password", password)
                .addParam("session", ConfigClass.getSession(context));

        String url = ConfigClass.buildRequestUrl(signedRequest);


        request = new ApiRequest(context, url, "nokey", "nocache", false);
        request.encrypted = true;

        JsonResponseCallback requestCallback = new JsonResponseCallback() {

            @Override
            public void onError() {

                // Network failure shows the offline-style message and clears loading so the form
                // can be used again.
                if (context != null)
                    MessageDialog.showMessage(context, "\u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a", R.color.offline_message, 0, R.drawable.offline);

                setLoading(false);

            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {

                try {
                    // Loading is cleared first, so the form is usable again even if parsing below
                    // throws.
                    setLoading(false);

                    // A reply without "output" or "result" throws, and the catch below leaves the
                    // dialog open with no message.
                    JSONObject info = response.getJSONObject("output");

                    if (response.getJSONObject("output").has("books")) {
                        response.getJSONObject("output").getJSONArray("books");
                    }

                    if (response.getJSONObject("output").has("fav_books")) {
                        // The favourites count is the length of the fav_books array.
                        int length = response.getJSONObject("output").getJSONArray("fav_books").length();

                        ConfigClass.setFavCount(context, length);


                    }

                    if (response.getJSONObject("output").has("userInfo")) {


                        ConfigClass.saveUserInfo(context, response.getJSONObject("output").getJSONObject("userInfo"));


                    }

                    if (response.getJSONObject("output").has("user_credit")) {
                        ConfigClass.userCredit = response.getJSONObject("output").getString("user_credit");
                    }


                    boolean result = info.getBoolean("result");

                    //clear cache
                    ApiRequest.cache.clear();

                    // A failed sign-up shows the server's top-level message and returns. A
                    // successful one broadcasts the sign-up and then falls through to the
                    // login-success block, so a new account is also logged in.
                    if (isRegister) {

                        //check result
                        if (!result) {

                            String message = response.getString("message");
                            showError(message);

                            return;
                        } else {

                            //emitBroadCast register user


                            Intent intent = new Intent("RECEIVER_SIGN_UP");
                            // The new user id is read from the output object.
                            intent.putExtra("uId", info.getInt("user_id"));
                            context.sendBroadcast(intent);


                            Analytics.track(new ApiKey("qigno0"));


                        }
                    }


                    // Reached in login mode either way; in register mode only with result true.
                    if (result) {

                        // Stored before the broadcast and the saved credentials, which both read
                        // it.
                        ConfigClass.currentUserId = info.getInt("user_id");

                        //emitBroadCastLoggedIn

                        Intent intent = new Intent("RECEIVER_SIGN_IN");
                        intent.putExtra("uId", ConfigClass.currentUserId);
                        context.sendBroadcast(intent);

                        Analytics.track(new ApiKey("m80bts"));


                        //finally save credentials
                        ConfigClass.saveUserCredentials(context, emailField.getText().toString(), passwordField.getText().toString(), ConfigClass.currentUserId);


                        // Branch enter
                        Branch.getInstance().setIdentity(String.valueOf(ConfigClass.currentUserId));

                        //showBox
                        if (context != null)
                            MessageDialog.showMessage(context, context.getResources().getString(R.string.login_welcome), R.color.sync_complete_message, 0, R.drawable.ic_launcher);

                        // The per-instance listener runs before the global one, and both run
                        // before the window closes.
                        if (listener != null)
                            listener.onLoggedIn();
                        if (globalListener != null)
                            globalListener.onLoggedIn();
                        // Dismissing the inner window runs the wrapper set up in
                        // setOnDismissListener, if one was registered.
                        dialog.dismiss();

                    } else
                        showError(context.getString(R.string.invalid_login));

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        };
        request.callback = requestCallback;
        // The callback must be attached before sending.
        request.send(false, false);
    }

    private boolean validatePassword() {
        boolean result = false;

        // An empty password gets the required error, anything under 4 characters gets the invalid
        // one; for example, "abcd" passes.
        if (TextUtils.isEmpty(password))
            passwordField.setError(context.getString(R.string.error_field_required));
        else if (password.length() < 4)
            passwordField.setError(context.getString(R.string.error_invalid_password));

        else
            result = true;

        return result;


    }

    private boolean validateEmail() {
        boolean result = false;

        // The only format check is for an "@"; for example, "a@" passes.
        if (TextUtils.isEmpty(email))
            emailField.setError(context.getString(R.string.error_field_required));

        else if (!email.contains("@"))
            emailField.setError(context.getString(R.string.error_invalid_email));

        else
            result = true;

        return result;


    }

    /** The listener hears the shown dialog close; the request is cancelled and the keyboard hidden then. */
    @Override
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        if (dialog == null) {
            // this is the shown dialog itself
            super.setOnDismissListener(listener);
            return;
        }
        // The caller's listener is wrapped so that closing the window also cancels any request and
        // hides the keyboard before the caller is told.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface shown) {
                // Null when nothing was ever submitted.
                if (request != null)
                    request.cancel();

                hideKeyboard();
                if (listener != null)
                    listener.onDismiss(shown);
            }
        });
    }

    private void hideKeyboard() {

        // Posting defers the hide until the current work on this thread's looper finishes; it uses
        // the current password field's window token.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            }
        });


    }

    public void showDialog() {
        if (dialog != null) {
            double ratio = 0.85;
            // For example, a 1080-pixel-wide screen gives a 918-pixel dialog; the layout is set
            // before show.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * ratio);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }


    }

    public void hideDialog() {
        // Does nothing if there is no inner window.
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Called after a successful login, including the one that follows a successful sign-up.
     */
    public interface OnLoginListener {
        void onLoggedIn();
    }

}
