/*
 * Drives a profile screen whose cards switch between a logged-in and a logged-out set, chosen from
 * ConfigClass.isLoggedIn when the view is created and again after login or logout. Once logged in,
 * the screen paints cached user info at once, then sends encrypted ApiRequest calls for the basket
 * credit and the profile, whose callbacks store results in ConfigClass and repaint through
 * refreshUserInfoViews. Notifications are fetched on every resume into a container of rows. The
 * isResumed flag, set in onResume and cleared in onPause, keeps most callbacks from touching views
 * or showing messages while paused, and one shared click listener routes every button by view id.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.AdapterRecycleTypeForNotification;
import com.selbenor.LoginDialog;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen: account info, credit, notifications, gift/off codes,
 * about, contact and sharing.
 */
public class ProfileFragment extends Fragment {

    /**
     * True only between onResume and onPause; network callbacks check it before updating views or
     * showing dialogs, so a response that arrives while paused leaves the screen alone.
     */
    private boolean isResumed;

    ProgressBar progressBar;

    /**
     * Looked up once in onCreateView; every clickable one shares clickListener, which tells them
     * apart by view id.
     */
    TextView emailText, creditText, increaseCashButton, nameText,
            editInfoButton, rateButton, aboutButton, contactButton,
            questionButton, helpButton, signOutButton, enterEmailLabel,
            loginButton, shareButton, offCodeButton, giftCodeButton;

    /**
     * Toggled as a set by showLoggedInState and showLoggedOutState: the login card is visible when
     * the increase-credit and logout cards are hidden, and the reverse.
     */
    RelativeLayout loginCard, increaseCashCard, logoutCard;
    LinearLayout giftCard;

    /**
     * Holds one row view per parsed notification; hidden when no item parsed.
     */
    LinearLayout notificationContainer;

    /**
     * Holds only the notification request, so onPause and onDestroyView can cancel it; the credit,
     * profile and save requests live in locals and are not cancelled here.
     */
    ApiRequest apiRequest;

    /**
     * The edit-profile dialog built by showEditProfileDialog; saveProfile dismisses it on success,
     * so saveProfile relies on this being set first.
     */
    Dialog dialog;

    /**
     * Editable profile values: filled from stored user info by refreshUserInfoViews, with a stored
     * "null" turned into empty, overwritten by the save button and then sent by saveProfile.
     * gender holds "male", "female" or empty.
     */
    String name = "", family = "", mobile = "", gender = "";
    /**
     * Discount state from the basket response, refreshed by loadCredit and by the discount-code
     * dialog's result, and passed into the next DiscountCodeDialog.
     */
    boolean discount = true;
    String discountCode = "";

    /**
     * Items currently shown; cleared and rebuilt by each showNotifications call, and whether it is
     * empty decides the container's visibility.
     */
    ArrayList<NotificationItem> notifications = new ArrayList<>();

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Animates alpha to 0 over 400 ms and only sets GONE when the animation ends. Alpha is left at
     * 0, so a later show() makes the view VISIBLE but still fully transparent unless alpha is
     * reset.
     */
    public static void fadeOut(final View view) {
        view.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
    }

    public static void hide(final View view) {
        view.setVisibility(View.GONE);
    }

    public static void show(final View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.waiting);
        // Tints the indeterminate spinner by multiplying its drawable with an opaque color.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF02B5D1, PorterDuff.Mode.MULTIPLY);

        emailText = (TextView) view.findViewById(R.id.myEmail);
        loginButton = (TextView) view.findViewById(R.id.loginBtn);
        enterEmailLabel = (TextView) view.findViewById(R.id.enterEmailLabel);
        creditText = (TextView) view.findViewById(R.id.myCredit);
        increaseCashButton = (TextView) view.findViewById(R.id.increaseCashBtn);
        nameText = (TextView) view.findViewById(R.id.myName);
        editInfoButton = (TextView) view.findViewById(R.id.editInfo);
        rateButton = (TextView) view.findViewById(R.id.action_rate_fennodor);
        aboutButton = (TextView) view.findViewById(R.id.action_about_fennodor);
        contactButton = (TextView) view.findViewById(R.id.action_contact_us);
        questionButton = (TextView) view.findViewById(R.id.action_question);
        helpButton = (TextView) view.findViewById(R.id.action_help);
        signOutButton = (TextView) view.findViewById(R.id.signOutBtn);
        shareButton = (TextView) view.findViewById(R.id.action_share_fennodor);
        giftCodeButton = (TextView) view.findViewById(R.id.action_gift_code);
        offCodeButton = (TextView) view.findViewById(R.id.action_off_code);

        loginCard = (RelativeLayout) view.findViewById(R.id.loginCard);
        giftCard = (LinearLayout) view.findViewById(R.id.giftCard);
        increaseCashCard = (RelativeLayout) view.findViewById(R.id.increaseCashCard);
        logoutCard = (RelativeLayout) view.findViewById(R.id.logoutCard);

        notificationContainer = (LinearLayout) view.findViewById(R.id.notificationFrame);

        // Every label gets the same bold title typeface, fetched from MainActivity once per view.
        emailText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        loginButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        enterEmailLabel.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        creditText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        increaseCashButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        nameText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        editInfoButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        rateButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        aboutButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        contactButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        questionButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        helpButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        signOutButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        shareButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        offCodeButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        giftCodeButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

        // All buttons share one listener; dispatch happens on the view id inside clickListener.
        loginButton.setOnClickListener(clickListener);
        increaseCashButton.setOnClickListener(clickListener);
        editInfoButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        aboutButton.setOnClickListener(clickListener);
        contactButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        questionButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        offCodeButton.setOnClickListener(clickListener);
        giftCodeButton.setOnClickListener(clickListener);
        signOutButton.setOnClickListener(clickListener);

        // Picks the initial card set; the logged-in branch also starts the credit and profile
        // requests.
        if (ConfigClass.isLoggedIn(getActivity())) {
            showLoggedInState();
        } else {
            showLoggedOutState();
        }
        // Rate and share entries appear only when ConfigClass.storeId equals "1"; any other value
        // hides both.
        if (ConfigClass.storeId.equals("1")) {
            rateButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        } else {
            rateButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Rebuilds the list from scratch: old rows and items are dropped, then each array element
     * becomes a NotificationItem bound to a new row view. The try/catch is the whole loop body, so
     * an element that fails to parse is skipped and the loop goes on; with three elements where
     * the second is bad, two rows are added.
     */
    public void showNotifications(JSONArray list){
        notifications.clear();
        notificationContainer.removeAllViews();

        for (int i = 0; i < list.length(); i++)
           try {
               JSONObject jsonObject = list.getJSONObject(i);
               NotificationItem notificationModel = new NotificationItem(jsonObject);

               AdapterRecycleTypeForNotification row = new AdapterRecycleTypeForNotification(getActivity());
               row.bindItem(notificationModel);
               notificationContainer.addView(row);

               notifications.add(notificationModel);
           }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // An empty array, or one where no element parsed, hides the container.
        if (!notifications.isEmpty()) {
            notificationContainer.setVisibility(View.VISIBLE);
        } else {
            notificationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the notification list for the current session and, from the same response, sets
     * MainActivity's notification badge.
     */
    public void loadNotifications() {
        String url = "";
        try {
            url = ConfigClass.buildRequestUrl(
                    ConfigClass.createRequest(
                            getActivity(), ApiMethods.NOTIFICATION_GET_LIST,
                            true
                            ).addParam("session", ConfigClass.getSession(getActivity()))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned to the apiRequest field as well as the local, so the lifecycle methods can
        // cancel this request.
        ApiRequest request = apiRequest = new ApiRequest(getActivity(), url, "nokey", "nocache", false);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                // While resumed, a failure hides both the spinner and the list and shows a
                // connection-error message.
                if (isResumed) {
                    progressBar.setVisibility(View.GONE);
                    notificationContainer.setVisibility(View.GONE);
                    MessageDialog.showMessage(getActivity(), "خطا در ارتباط", R.color.sync_fail_message, 0, R.drawable.fail).show();
                }
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    if (isResumed) {
                        JSONObject output = response.getJSONObject("output");
                        // Nothing changes unless output.status is true; the spinner is hidden only
                        // together with showing a list.
                        if (output.getBoolean("status")) {
                            if (output.has("list")) {
                                showNotifications(output.getJSONArray("list"));
                                progressBar.setVisibility(View.GONE);
                            }
                            if (output.has("notify")) {
                                // notify equal to 1 shows the badge; any other number makes it
                                // INVISIBLE, which keeps its layout space.
                                if (output.getInt("notify") == 1) {
                                        ((MainActivity)getActivity()).notifyBadge.setVisibility(View.VISIBLE);
                                } else {
                                    ((MainActivity)getActivity()).notifyBadge.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        request.send(false, false);
    }

    /**
     * Fetches the basket without its items (no_item true) only to read the user's credit and
     * discount state. When output.result is true it stores the credit as text in
     * ConfigClass.userCredit, so 25000 becomes "25000", stores discount and discountCode, and
     * repaints the user views; a failed request does nothing.
     */
    public void loadCredit() {
        String url = "";
        try {
            url = ConfigClass.buildRequestUrl(
                    ConfigClass.createRequest(getActivity(), ApiMethods.BASKET_GET, true)
                            .addParam("session", ConfigClass.getSession(getActivity()))
                            .addParam("no_item", true)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(getActivity(), url, "nokey", "nocache", false);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    if (response.getJSONObject("output").getBoolean("result")) {
                        ConfigClass.userCredit = String.valueOf(response.getJSONObject("output").getJSONObject("basket").getInt("userCredit"));
                        discount = response.getJSONObject("output").getJSONObject("basket").getBoolean("discount");
                        discountCode = response.getJSONObject("output").getJSONObject("basket").getString("discountCode");
                        refreshUserInfoViews();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        request.send(false, false);
    }

    /**
     * Sends the session plus the name, family, mobile and gender fields as they stand, so the
     * caller sets those fields first, as the save button does.
     */
    public void saveProfile() {
        String url = "";
        try {
            url = ConfigClass.buildRequestUrl(
                    ConfigClass.createRequest(getActivity(), ApiMethods.PROFILE_SET, true).addParam("session", ConfigClass.getSession(getActivity())).addParam("gender", gender).addParam("family", family).addParam("name", name).addParam("mobile", mobile)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(getActivity(), url, "nokey", "nocache", true);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                if (isResumed) {
                    MessageDialog.showMessage(getActivity(), "اشکال در ثبت اطلاعات !", R.color.sync_fail_message, 0, R.drawable.fail);
                }
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    // On status true: shows the server's message when resumed, closes the edit
                    // dialog, caches any returned userInfo, then repaints from that cache.
                    if (response.getJSONObject("output").getBoolean("status")) {
                        if (isResumed) {
                            MessageDialog.showMessage(getActivity(), response.getString("message"), R.color.sync_complete_message, 0, R.drawable.success);
                        }
                        // Dismisses the field dialog whether or not the fragment is resumed.
                        dialog.dismiss();
                        if (response.getJSONObject("output").has("userInfo")) {
                            ConfigClass.saveUserInfo(getActivity(), response.getJSONObject("output").getJSONObject("userInfo"));
                        }
                        refreshUserInfoViews();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        request.send(false, false);
    }

    /**
     * Fetches the profile for the session; a successful response carrying userInfo replaces the
     * cached copy before refreshUserInfoViews reads it back.
     */
    public void loadUserInfo () {
        String url = "";
        try {
            url = ConfigClass.buildRequestUrl(
                    ConfigClass.createRequest(getActivity(), ApiMethods.PROFILE_GET, true).addParam("session", ConfigClass.getSession(getActivity()))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(getActivity(), url, "nokey", "nocache", false);
        request.encrypted = true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                if (isResumed) {
                    MessageDialog.showMessage(getActivity(), "اشکال در دریافت اطلاعات !", R.color.sync_fail_message, 0, R.drawable.fail);
                }
            }

            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    if (response.getJSONObject("output").getBoolean("status")) {
                        if (response.getJSONObject("output").has("userInfo")) {
                            ConfigClass.saveUserInfo(getActivity(), response.getJSONObject("output").getJSONObject("userInfo"));
                        }
                        refreshUserInfoViews();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        request.send(false, false);
    }

    /**
     * Posts the dialog creation to a Handler on the current thread, so it runs after the click
     * that triggered it returns. On login the listener switches to the logged-in cards, which also
     * starts the credit and profile loads.
     */
    private void showLoginDialog() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                LoginDialog loginDialog = new LoginDialog(getActivity());
                loginDialog.showDialog();
                loginDialog.listener = new LoginDialog.OnLoginListener() {
                    @Override
                    public void onLoggedIn() {
                        showLoggedInState();
                    }
                };
            }
        });
    }

    /**
     * Parses the cached user info string from ConfigClass; throws JSONException if the text is not
     * a JSON object, which refreshUserInfoViews catches.
     */
    private JSONObject getStoredUserInfo() throws JSONException {
        return new JSONObject(ConfigClass.getUserInfo(getActivity()));
    }

    private void refreshUserInfoViews() {
        // Account and credit text are set before the JSON parse, so they still show when the
        // cached info cannot be read.
        emailText.setText(String.format(" حساب کاربری : %s", ConfigClass.getUsername(getActivity())));
        creditText.setText(String.format(getResources().getString(R.string.fidibonProfile), PersianFormatter.formatToman(ConfigClass.userCredit)));

        try {
            JSONObject userInfo = getStoredUserInfo();

            // org.json returns the text "null" for a JSON null, so that text becomes an empty
            // string; a missing key throws and skips the remaining assignments and the name label
            // update.
            name = userInfo.getString("name").equals("null") ? "" : userInfo.getString("name");
            family = userInfo.getString("family").equals("null") ? "" : userInfo.getString("family");
            mobile = userInfo.getString("mobile").equals("null") ? "" : userInfo.getString("mobile");
            gender = userInfo.getString("gender").equals("null") ? "" : userInfo.getString("gender");

            // An empty name shows the not-set placeholder string instead.
            if (name.equals("null") || name.equals("")) {
                nameText.setText(getString(R.string.notSetName));
            } else {
                nameText.setText(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the edit form in a TwoButtonDialog used as a plain Dialog with a custom layout,
     * prefills it from the current fields, adds one radio button per gender label, and wires save
     * to copy the inputs back into the fields and call saveProfile. The dialog goes into the
     * dialog field so saveProfile can dismiss it.
     */
    private void showEditProfileDialog() {
        dialog = new TwoButtonDialog(getActivity(), R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R.layout.layout_of_edit_user_info);
        final EditText nameInput = (EditText) dialog.findViewById(R.id.nameValue);
        final EditText familyInput = (EditText) dialog.findViewById(R.id.familyValue);
        final EditText mobileInput = (EditText) dialog.findViewById(R.id.mobileValue);
        TextView genderTitle = (TextView) dialog.findViewById(R.id.genderTitle);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.gender);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancelBtn);
        TextView saveBtn = (TextView) dialog.findViewById(R.id.saveBtn);

        nameInput.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        familyInput.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        mobileInput.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        genderTitle.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        cancelBtn.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        saveBtn.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

        nameInput.setText(name);
        familyInput.setText(family);
        mobileInput.setText(mobile);

        // Places the cursor after the existing name text.
        nameInput.setSelection(nameInput.getText().length()); // text cursor

        String[] genderLabels = {
                "مرد",
                "زن"
        };
        // Radio ids are the label index, 0 for the first and 1 for the second; the change listener
        // and the save button both rely on id 0 meaning male.
        for (int i = 0; i < genderLabels.length; i++) {
            RadioButton rb = new RadioButton(getActivity());
            // Hides the default radio circle and draws the selector drawable on the right instead.
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.radio_selector), null);
            rb.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.icon_padding_in_ov));
            rb.setText(genderLabels[i]);

            rb.setTextColor(getResources().getColor(R.color.gray_v6));
            rb.setId(i);
            rb.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
            rb.setPadding((int) getResources().getDimension(R.dimen.icon_padding_in_ov), (int) getResources().getDimension(R.dimen.icon_padding_in_ov), (int) getResources().getDimension(R.dimen.icon_padding_in_ov), (int) getResources().getDimension(R.dimen.icon_padding_in_ov));
            radioGroup.addView(rb);

            // Checks the button whose index matches the stored gender; with an empty gender
            // neither is checked.
            rb.setChecked(gender.equals(i == 0 ? "male" : "female"));

            // thin separator line after each option
            FrameLayout fl = new FrameLayout(getActivity());
            // Each separator is a full-width view 2 pixels high with vertical margins, so the
            // group's children alternate radio, separator, radio, separator, and the radio buttons
            // sit at child indexes 0 and 2.
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            flParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.icon_padding_in_ov), 0, getResources().getDimensionPixelSize(R.dimen.icon_padding_in_ov));
            fl.setLayoutParams(flParams);
            fl.setBackgroundColor(0xe8e8e8);
            radioGroup.addView(fl);
        }

        // Keeps the gender field in step with the selection: id 0 gives male, any other id female.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                switch (id) {
                    case 0:
                        gender = "male";
                        break;
                    default:
                        gender = "female";
                        break;
                }
            }
        });
        // Checks the first child, the male button, through the group as well when the stored
        // gender is male.
        if (gender.equals("male")) {
            radioGroup.check(radioGroup.getChildAt(0).getId());
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                name = nameInput.getText().toString();
                family = familyInput.getText().toString();
                mobile = mobileInput.getText().toString();
                // Reads the gender again at save time, with the same mapping as the change
                // listener.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case 0:
                        gender = "male";
                        break;
                    default:
                        gender = "female";
                        break;
                }
                saveProfile();
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Width is 80% of the screen width, truncated to int; a 1080 px screen gives 864 px, while
        // height wraps the content.
        int width = (int) (getActivity().getResources().getDisplayMetrics().widthPixels * 0.8);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    /**
     * Asks for confirmation; the second button clears stored user data, switches to the logged-out
     * cards and reloads notifications so they follow the cleared session. This local dialog
     * shadows the dialog field.
     */
    private void showLogoutDialog() {
        final TwoButtonDialog dialog = new TwoButtonDialog(getActivity(), true, getString(R.string.logout), getString(R.string.logout_will_clear_data), getString(R.string.no), R.color.red_v6, getString(R.string.yes), R.color.green_v6);
        dialog.showDialog();
        dialog.listener = new TwoButtonDialog.ClickListener() {
            @Override
            public void onOneClick() {
                dialog.closeDialog();
            }

            @Override
            public void onTwoClick() {
                ConfigClass.clearUserData(getActivity());
                showLoggedOutState();
                loadNotifications();
                dialog.closeDialog();
            }
        };
    }

    /**
     * Dispatches all clicks by view id. Increase-credit and sign-out are handled in a first chain:
     * increase-credit checks the network itself and sign-out needs no check. The remaining actions
     * run only when checkNetworkAvailable returns true.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.increaseCashBtn) {
                if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                    ((MainActivity) getActivity()).openCredit();
                    ConfigClass.sendEvent(getActivity(), "increaseCashProfile");
                }
            } else if (id == R.id.signOutBtn) {
                showLogoutDialog();
            }
            if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                if (id == R.id.editInfo) {
                    showEditProfileDialog();
                    ConfigClass.sendEvent(getActivity(), "editProfile");
                } else if (id == R.id.action_rate_fennodor) {
                    rateApp();
                } else if (id == R.id.action_about_fennodor) {
                    showAbout();
                } else if (id == R.id.action_contact_us) {
                    contactUs();
                } else if (id == R.id.action_question) {

                } else if (id == R.id.action_help) {
                    openHelp();
                } else if (id == R.id.action_off_code) {
                    // Off-code and gift-code both show the login dialog instead when no one is
                    // logged in.
                    if (!ConfigClass.isLoggedIn(getActivity())) {
                        LoginDialog loginDialog = new LoginDialog(getActivity());
                        loginDialog.showDialog();
                    } else {
                        // Opens with the current discount state; the result callback copies the
                        // new state from the response's basket before showing success or failure,
                        // and a parse failure there still lets the message show.
                        DiscountCodeDialog discountCodeDialog = new DiscountCodeDialog(getActivity(), discount, discountCode);
                        discountCodeDialog.listener = new DiscountCodeDialog.DiscountListener() {
                            @Override
                            public void onResult(JSONObject response, boolean result, String message) {
                                if (isResumed) {
                                    try {
                                        discount = response.getJSONObject("output").getJSONObject("basket").getBoolean("discount");
                                        discountCode = response.getJSONObject("output").getJSONObject("basket").getString("discountCode");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (result) {
                                        MessageDialog.showMessage(getActivity(), message, R.color.sync_complete_message, 1, R.drawable.success);
                                    } else {
                                        MessageDialog.showMessage(getActivity(), message, R.color.sync_fail_message, 1, R.drawable.fail);
                                    }
                                }
                            }
                        };
                        discountCodeDialog.showDialog();
                    }
                } else if (id == R.id.action_gift_code) {
                    if (!ConfigClass.isLoggedIn(getActivity())) {
                        LoginDialog loginDialog = new LoginDialog(getActivity());
                        loginDialog.showDialog();
                    } else {
                        // Packs the stored username and password into JSON, encrypts the text with
                        // CryptoUtils, and URL-encodes the result as the d query parameter so it
                        // can travel in the query string.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("username", ConfigClass.getUsername(getActivity()));
                            jsonObject.put("password", ConfigClass.getPassword(getActivity()));
                            String data = CryptoUtils.encrypt(jsonObject.toString(), "ENCRYPTION_KEY_PLACEHOLDER");
                            ActivityHelper.openWebView(
                                    getActivity(),
                                    "https://" + ConfigClass.webHost + "/gift?view=inapp&d=" + URLEncoder.encode(data, "UTF-8"), "کد هدیه"
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (id == R.id.action_share_fennodor) {
                    // Shares through the static helper, then logs the share event.
                    shareApp(getActivity());
                    ConfigClass.sendEvent(getActivity(), "shareFennodor");
                } else if (id == R.id.loginBtn) {
                    showLoginDialog();
                }
            }
        }
    };

    /**
     * Shows only the login card; stored data is not touched here.
     */
    private void showLoggedOutState() {
        ProfileFragment.show(loginCard);
        ProfileFragment.hide(increaseCashCard);
        ProfileFragment.hide(logoutCard);
    }

    /**
     * Paints cached info at once, then starts the credit and profile requests, whose callbacks
     * repaint again when they succeed.
     */
    private void showLoggedInState() {
        refreshUserInfoViews();
        loadCredit();
        loadUserInfo();
        ProfileFragment.hide(loginCard);
        ProfileFragment.show(increaseCashCard);
        ProfileFragment.show(logoutCard);
    }

    /**
     * Opens the store app's details page when that app is installed and ConfigClass.isCafe() is
     * true; otherwise opens the web store listing through MainActivity.openUrl.
     */
    private void rateApp() {
        if (ConfigClass.isBazaarInstalled(getActivity()) && ConfigClass.isCafe()) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse("bazaar://details?id=com.fennodor.reader"));
            intent.setPackage("com.farsitel.bazaar");
            startActivity(intent);
        } else {
            MainActivity.openUrl(getActivity(), "https://play.google.com/store/apps/details?id=com.fennodor.reader");
        }
    }

    /**
     * Opens the about page in the in-app web view, titled with a fixed prefix plus the app version
     * name in Persian digits; a NameNotFoundException while reading the version is thrown before
     * the call, so nothing opens.
     */
    private void showAbout() {
        try {
            ActivityHelper.openWebView(
                    getActivity(),
                    "http://" + ConfigClass.webHost + "/staticpages/about?view=inapp",
                    "\u0646\u0633\u062e\u0647\u200c\u06cc " + PersianFormatter.convertDigitsToPersian(ConfigClass.getAppVersionName(getActivity()))
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the contact page over plain http in the in-app web view, titled from a string
     * resource.
     */
    private void contactUs() {
        ActivityHelper.openWebView(
                getActivity(),
                "http://" + ConfigClass.webHost + "/app/contact?view=inapp",
                getResources().getString(R.string.contactUs)
        );
    }

    /**
     * Same pattern for the help page, with a fixed title.
     */
    private void openHelp() {
        ActivityHelper.openWebView(
                getActivity(),
                "http://" + ConfigClass.webHost + "/app/help_android?view=inapp",
                "راهنما"
        );
    }

    /**
     * Sets the flag before loading, so the response passes the isResumed checks; notifications are
     * fetched again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        loadNotifications();

    }

    @Override
    public void onPause() {
        // Clearing the flag first makes pending callbacks skip their UI work; then the
        // notification request is cancelled.
        super.onPause();
        isResumed = false;
        if (apiRequest != null) {
            apiRequest.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the notification request again when the view is torn down, since its callback
        // touches views from this layout.
        if (apiRequest != null) {
            apiRequest.cancel();
        }
    }

    /**
     * Static so it works from any Context: sends plain text made of the share string and an invite
     * link on the next line, through a chooser titled from a string resource.
     */
    public static void shareApp(Context context) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "دعوت از دوستان");
        share.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", context.getResources().getString(R.string.shareFennodor), "https://invite.example/app"));
        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_fennodor_with_friends)));
    }

}
