/*
 * Shows the user's shopping basket: it loads the items and totals from the server, lets the user
 * remove items, apply a discount code and choose whether to spend stored credit, and then sends
 * them to a web payment page. syncBasket and removeBook send encrypted API requests, and their
 * success callbacks feed the shared JSON shape (output.items, output.item_count, output.basket)
 * into loadBasketItems and updateTotals. updateTotals stores totalCost, userCredit and
 * payableTotal, and updateFinalPrice and checkout read those fields later. The MainActivity
 * currency toggle picks toman or dollar for every request and label, and changing it re-syncs the
 * basket. The isResumed flag, set in onResume and cleared in onPause, stops late callbacks from
 * showing message dialogs while the fragment is not in the foreground.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selbenor.LoginDialog;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold both the inflated views and the basket state that the asynchronous request
 * callbacks write and the click handlers read, so they are only valid after onCreateView has run.
 */
public class BasketFragment extends Fragment {

    LayoutInflater inflater;
    ListView bookListView;
    BasketAdapter basketAdapter;

    ToggleButton currencyToggle;
    TextView totalPriceView, creditView, totalPriceWithFidiView;
    TextView basketEmptyView, useFidiBonView, totalLabelView, userEmailView;
    private TextView selectBookButton;
    CheckBox creditCheckBox;
    RelativeLayout creditLayout;

    TextView increaseCashButton;
    private TextView discountCodeView;
    View totalInBasketView;

    LinearLayout checkBoxArea;
    FrameLayout totalInBasketLayout;

    /**
     * Item count as reported by the server's item_count, not the adapter size; checkout and the
     * broadcast read it, and the discount-dialog path does not update it.
     */
    public int itemCount = 0;
    List<HoldBook> basketBooks = new ArrayList<HoldBook>();
    String placeholder = "";
    /**
     * totalCost and userCredit come straight from the last basket JSON, and payableTotal is what
     * updateFinalPrice shows after any credit is taken off; all three are 0 until the first
     * response arrives.
     */
    float totalCost, userCredit, payableTotal;
    boolean isResumed = false;
    /**
     * Holds whichever request syncBasket or removeBook started last, so that onPause and
     * onDestroyView can cancel it.
     */
    ApiRequest apiRequest;
    /**
     * Discount state is taken from each basket response and handed to DiscountCodeDialog, so the
     * dialog opens with the server's latest values.
     */
    boolean hasDiscount = true;
    String discountCode = "";

    /**
     * Attaches an empty arguments Bundle; the fragment reads no arguments.
     */
    public static BasketFragment newInstance() {
        BasketFragment fragment = new BasketFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_basket, container, false);
        basketEmptyView = (TextView) rootView.findViewById(R.id.basIsEmpty);
        selectBookButton = (TextView) rootView.findViewById(R.id.selectBookBtn);
        // ORing in the underline flag keeps the paint flags the view already has.
        selectBookButton.setPaintFlags(selectBookButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        userEmailView = (TextView) rootView.findViewById(R.id.userEmail);

        ((TextView) rootView.findViewById(R.id.basketTitle)).setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        ((TextView) rootView.findViewById(R.id.addB)).setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

        // The toggle belongs to MainActivity. Its checked state means toman and unchecked means
        // dollar everywhere in this class, and the listener set below replaces any listener the
        // toggle already had.
        currencyToggle = ((MainActivity) getActivity()).currencyModeToggle;

        bookListView = (ListView) rootView.findViewById(R.id.listOfBooksInBasket);
        // The adapter starts in the toggle's current currency mode. basketBooks is also read by
        // the item-click handler at the end of onCreateView.
        basketAdapter = new BasketAdapter(getActivity(), basketBooks, currencyToggle.isChecked());

        basketAdapter.removeListener = new BasketAdapter.BasketItemListener() {
            @Override
            public void onRemoveClick(String itemId, int position) {
                // Removal needs a server round trip, so it is only attempted when the network
                // check passes; otherwise an offline message is shown, and only while resumed.
                if (MainActivity.checkNetworkAvailable(getActivity(), false))
                    removeBook(itemId, position);
                else {
                    if (isResumed)
                        MessageDialog.showMessage(getActivity(), "عدم اتصال به شبکه اینترنت", R.color.offline_message, 0, R.drawable.fail);
                }
            }
        };

        currencyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Prices depend on currency, so the adapter's mode is switched and the basket is
                // fetched again with the new currency parameter before the list is redrawn and
                // re-bound.
                basketAdapter.setToman(b);
                syncBasket(true);
                basketAdapter.notifyDataSetChanged();
                bookListView.setAdapter(basketAdapter);
            }
        });

        totalInBasketLayout = (FrameLayout) rootView.findViewById(R.id.total_in_basket_layout);

        this.inflater = getActivity().getLayoutInflater();
        // The totals panel is inflated once, with no parent. updateTotals detaches it and attaches
        // it again to totalInBasketLayout on every response.
        totalInBasketView = this.inflater.inflate(R.layout.total_in_basket, null);

        discountCodeView = (TextView) totalInBasketView.findViewById(R.id.btn_discountCode);
        totalPriceView = (TextView) totalInBasketView.findViewById(R.id.totalPriceBasket);
        totalLabelView = (TextView) totalInBasketView.findViewById(R.id.totalLabel);
        creditView = (TextView) totalInBasketView.findViewById(R.id.myCredit);
        totalPriceWithFidiView = (TextView) totalInBasketView.findViewById(R.id.totalPriceWithFidi);
        increaseCashButton = (TextView) totalInBasketView.findViewById(R.id.increaseCashBtn);
        useFidiBonView = (TextView) totalInBasketView.findViewById(R.id.useFidiBon);
        creditCheckBox = (CheckBox) totalInBasketView.findViewById(R.id.checkBox);
        creditLayout = (RelativeLayout) totalInBasketView.findViewById(R.id.creditLayout);

        // The listener is set before the setChecked(true) call below, so that call already runs
        // updateFinalPrice once during view creation, while the totals are still 0.
        creditCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateFinalPrice();
            }
        });
        checkBoxArea = (LinearLayout) totalInBasketView.findViewById(R.id.checkBoxAreaBasket);

        // When shouldCheckBazaar is true, the credit checkbox is hidden and forced on.
        // updateFinalPrice then always subtracts credit, and openPaymentPage always sends
        // use_credit=1.
        if (ConfigClass.shouldCheckBazaar(getActivity())) {
            creditCheckBox.setVisibility(View.GONE);
            useFidiBonView.setText(" اعتبار شما ");
            creditCheckBox.setChecked(true);
        } else {
            creditCheckBox.setVisibility(View.VISIBLE);
            useFidiBonView.setText(getActivity().getResources().getString(R.string.fidiBonTxt));
        }

        // The tap area flips the checkbox only when the checkbox is visible. Each flip fires the
        // listener above, which recomputes the final price.
        if (!ConfigClass.shouldCheckBazaar(getActivity()))
            checkBoxArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (creditCheckBox.isChecked())
                        creditCheckBox.setChecked(false);
                    else
                        creditCheckBox.setChecked(true);
                }
            });

        discountCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A discount code needs a logged-in user. After login the basket is re-synced and
                // the user and credit views are shown, the same as the logged-in branch of
                // refreshCreditViews.
                if (!ConfigClass.isLoggedIn(getActivity())) {
                    LoginDialog loginDialog = new LoginDialog(getActivity());
                    loginDialog.showDialog();
                    loginDialog.listener = new LoginDialog.OnLoginListener() {
                        @Override
                        public void onLoggedIn() {
                            syncBasket(true);
                            userEmailView.setText(ConfigClass.getUsername(getActivity()));
                            userEmailView.setVisibility(View.VISIBLE);
                            creditLayout.setVisibility(View.VISIBLE);
                            checkBoxArea.setVisibility(View.VISIBLE);
                        }
                    };

                } else {
                    DiscountCodeDialog discountDialog = new DiscountCodeDialog(getActivity(), hasDiscount, discountCode);
                    discountDialog.listener = new DiscountCodeDialog.DiscountListener() {
                        @Override
                        public void onResult(JSONObject jsonObject, boolean result, String message) {
                            // A successful discount response has the same output.items and
                            // output.basket shape as a sync. Here the count passed to updateTotals
                            // is the length of the items array, and the itemCount field is left
                            // unchanged.
                            if (isResumed) {
                                if (result) {
                                    MessageDialog.showMessage(getActivity(), message, R.color.sync_complete_message, 1, R.drawable.success);
                                    try {
                                        JSONArray jsonArray = jsonObject.getJSONObject("output").getJSONArray("items");
                                        hasDiscount = jsonObject.getJSONObject("output").getJSONObject("basket").getBoolean("discount");
                                        discountCode = jsonObject.getJSONObject("output").getJSONObject("basket").getString("discountCode");
                                        discountCodeView.setText(jsonObject.getJSONObject("output").getJSONObject("basket").getString("discountCaption"));

                                        loadBasketItems(jsonArray);
                                        updateTotals(jsonObject.getJSONObject("output").getJSONObject("basket"), jsonArray.length());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    MessageDialog.showMessage(getActivity(), message, R.color.sync_fail_message, 1, R.drawable.fail);
                                }
                            }
                        }
                    };
                    discountDialog.showDialog();
                }
            }
        });

        LinearLayout addBookArea = (LinearLayout) rootView.findViewById(R.id.addBookArea);
        addBookArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        basketEmptyView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        selectBookButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        selectBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openStore();
            }
        });

        totalPriceView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        totalLabelView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        useFidiBonView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        creditView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        totalPriceWithFidiView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        increaseCashButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        discountCodeView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

        // The pay button requires login. After a login the basket and credit views are refreshed,
        // but checkout does not start until the user taps again.
        totalPriceWithFidiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ConfigClass.isLoggedIn(getActivity())) {
                    LoginDialog loginDialog = new LoginDialog(getActivity());
                    loginDialog.showDialog();
                    loginDialog.listener = new LoginDialog.OnLoginListener() {
                        @Override
                        public void onLoggedIn() {
                            syncBasket(true);
                            refreshCreditViews();
                        }
                    };

                } else {
                    checkout(getActivity());
                }
            }
        });

        increaseCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The credit screen only opens if the network check passes.
                if (MainActivity.checkNetworkAvailable(getActivity(), true)) {
                    ((MainActivity) getActivity()).openCredit();
                }
            }
        });

        bookListView.setAdapter(basketAdapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position from the ListView indexes basketBooks directly and is passed to
                // ConfigClass.showSyviLix.
                ConfigClass.showSyviLix(getActivity(), basketBooks.get(i));
            }
        });
        return rootView;
    }

    /**
     * Shows the email, credit row and credit checkbox area only for a logged-in user. When logged
     * out, the checkbox area is made INVISIBLE rather than GONE, so it still takes up its space in
     * the layout.
     */
    private void refreshCreditViews() {
        if (!ConfigClass.isLoggedIn(getActivity())) {
            userEmailView.setVisibility(View.GONE);
            creditLayout.setVisibility(View.GONE);
            checkBoxArea.setVisibility(View.INVISIBLE);
        } else {
            userEmailView.setText(ConfigClass.getUsername(getActivity()));
            userEmailView.setVisibility(View.VISIBLE);
            creditLayout.setVisibility(View.VISIBLE);
            checkBoxArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the purchase-confirmation layout as a two-button prompt. The cash line is hidden, one
     * button only dismisses the dialog, and the other dismisses it and opens MainActivity's credit
     * screen.
     */
    public void showIncreaseCreditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.buy_confirm_dialog_layout, null);

        builder.setView(dialogLayout);
        builder.setCancelable(true);
        final Dialog dialog = builder.create();

        TextView title = (TextView) dialogLayout.findViewById(R.id.titleOfDialog);
        TextView cash = (TextView) dialogLayout.findViewById(R.id.cashOfDialog);
        title.setText("اعتبار شما کافی نمی باشد. آیا مایل به افزایش اعتبار هستید؟");
        Button btnAdd = (Button) dialogLayout.findViewById(R.id.add_btn_Bas);
        Button btnBuy = (Button) dialogLayout.findViewById(R.id.buy_btn_Bas);
        title.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        cash.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        cash.setVisibility(View.GONE);
        btnAdd.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        btnBuy.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        btnBuy.setText("افزایش اعتبار");
        btnAdd.setText("بی\u200cخیال");
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ((MainActivity) getActivity()).openCredit();
            }
        });
        // Touching outside the dialog also dismisses it, like the Back button does because
        // setCancelable(true) was set on the builder.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The branches are tried in order: an empty basket (totalCost and itemCount both 0) shows a
     * message and hides the totals panel; with shouldCheckBazaar true and cost above credit, the
     * increase-credit prompt opens; otherwise the payment page opens. For example, cost 50 and
     * credit 30 give the prompt when shouldCheckBazaar is true and the payment page when it is
     * false. With cost 20 and credit 30 the payment page opens and a revenue event for totalCost
     * is also tracked.
     */
    public void checkout(Context context) {
        if (totalCost == 0 && itemCount == 0) {
            MessageDialog.showMessage(getActivity(), "سبد خرید شما خالی است!", R.color.offline_message, 0, R.drawable.ic_launcher);
            totalInBasketLayout.setVisibility(View.INVISIBLE);
        } else if (ConfigClass.shouldCheckBazaar(getActivity()) && totalCost > userCredit) {
            showIncreaseCreditDialog();
        } else if (totalCost <= userCredit) {
            openPaymentPage(getActivity());
            ApiKey apiKey = new ApiKey("EVENT_TOKEN");
            apiKey.setRevenue(totalCost, "IRR");
            Analytics.trackEvent(apiKey);
        } else {
            openPaymentPage(getActivity());
        }
    }

    /**
     * Broadcasts the checkout details: total, currency code (IRR for toman, USD for dollar), item
     * count and user id. It is sent only from openPaymentPage, just before the browser is
     * launched.
     */
    void sendReceiverBroadcast(Context context) {
        Intent i = new Intent("RECEIVER_CHECK");
        i.putExtra("total", totalCost);
        i.putExtra("curr", currencyToggle.isChecked() ? "IRR" : "USD");
        i.putExtra("count", itemCount);
        i.putExtra("uId", ConfigClass.getUserId(getActivity()));
        context.sendBroadcast(i);
    }

    /**
     * Packs the username, password and a local timestamp into JSON, encrypts it, and opens the
     * pay_basket URL on ConfigClass.webHost in an external viewer, with the currency unit and the
     * credit choice as query parameters.
     */
    public void openPaymentPage(Context context) {
        JSONObject object = new JSONObject();
        try {
            object.put("username", ConfigClass.getUsername(context));
            object.put("password", ConfigClass.getPassword(context));
            object.put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime()));
            // The credentials are encrypted and handed to the payment page in the query string
            String encrypted = CryptoUtils.encrypt(object.toString(), "YOUR_ENCRYPT_KEY");
            // This uses the same TOMAN/DOLLAR wording as syncBasket, so the payment page gets the
            // currency the basket was priced in.
            String cur = currencyToggle.isChecked() ? "TOMAN" : "DOLLAR";
            // The inner catch covers both URLEncoder.encode, which declares
            // UnsupportedEncodingException, and a failure of startActivity. In either case nothing
            // is opened and only the stack trace is printed.
            try {
                Intent intent;
                // use_credit reflects the checkbox here. In the other branch the checkbox is
                // hidden and forced on, so the value is fixed at 1.
                if (!ConfigClass.shouldCheckBazaar(getActivity()))
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + ConfigClass.webHost + "/app/pay_basket?d=" + URLEncoder.encode(encrypted, "UTF-8") + "&unit=" + cur + "&use_credit=" + (creditCheckBox.isChecked() ? "1" : "0")));
                else
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + ConfigClass.webHost + "/app/pay_basket?d=" + URLEncoder.encode(encrypted, "UTF-8") + "&unit=" + cur + "&use_credit=1"));
                // The broadcast is only sent while the fragment is resumed.
                if (isResumed)
                    sendReceiverBroadcast(getActivity());
                // NEW_TASK lets startActivity launch the viewer even when the context passed in is
                // not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When logged out, this shows payableTotal as updateTotals last stored it (equal to
     * totalCost), with no credit taken off. When logged in, it recomputes payableTotal from the
     * checkbox and shows a plain pay label once the amount drops to 0 or below.
     */
    public void updateFinalPrice() {
        if (!ConfigClass.isLoggedIn(getActivity())) {
            String price = String.valueOf(payableTotal).replace(".0", "");
            totalPriceWithFidiView.setText(String.format("پرداخت نهایی : %s", currencyToggle.isChecked() ? PersianFormatter.formatToman(price) : (payableTotal + " $")));
        } else {
            if (creditCheckBox.isChecked())
                payableTotal = totalCost - userCredit;
            else
                payableTotal = totalCost;
            if (payableTotal > 0) {
                // Float subtraction can leave tails. For example, 25.7 - 10.2 may give a float
                // that prints as 15.499999. Going through Float.toString into BigDecimal and
                // rounding HALF_UP to 2 places turns that into 15.50, which is stored back as
                // 15.5.
                payableTotal = new BigDecimal(Float.toString(payableTotal)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                String price = String.valueOf(payableTotal).replace(".0", "");
                totalPriceWithFidiView.setText(String.format("پرداخت نهایی : %s", currencyToggle.isChecked() ? PersianFormatter.formatToman(price) : (payableTotal + " $")));
            } else
                totalPriceWithFidiView.setText(" پرداخت  ");
        }
    }

    /**
     * Re-syncing on every resume, with the loading indicator, shows basket changes made elsewhere.
     * isResumed is set before the request so that its error callback is allowed to show a message.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.isResumed = true;
        syncBasket(true);
        refreshCreditViews();
    }

    /**
     * Clearing isResumed first silences any callback that still arrives. Cancelling stops the last
     * request started.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.isResumed = false;
        if (apiRequest != null)
            apiRequest.cancel();
    }

    /**
     * The last request is cancelled here too, so no callback updates the views after they are
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (apiRequest != null)
            apiRequest.cancel();
    }

    /**
     * Replaces the adapter's contents with one HoldBook per JSON entry. An entry that fails to
     * parse is skipped and the rest are still loaded. HIDE_LOADING is broadcast even when the
     * array is empty.
     */
    public void loadBasketItems(JSONArray basket) {
        basketAdapter.items.clear();
        for (int i = 0; i < basket.length(); i++) {
            try {
                JSONObject object = basket.getJSONObject(i);
                HoldBook b = new HoldBook(getActivity(), object);
                basketAdapter.items.add(b);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        basketAdapter.notifyDataSetChanged();
        getActivity().sendBroadcast(new Intent("HIDE_LOADING"));
    }

    /**
     * Fetches the whole basket for the current session, currency and credentials. On success it
     * refreshes the list, the discount state, the basket badge in MainActivity, the empty-basket
     * views and the totals, and shows any non-empty server message in a one-button dialog.
     */
    public void syncBasket(boolean showLoading) {
        String link = "";
        try {
            link = ConfigClass.buildRequestUrl(ConfigClass.createRequest(getActivity(), ApiMethods.BASKET_GET, true)
                    .addParam("session", ConfigClass.getSession(getActivity()))
                    .addParam("currency", currencyToggle.isChecked() ? "TOMAN" : "DOLLAR")
                    .addParam("username", ConfigClass.getUsername(getActivity()))
                    .addParam("password", ConfigClass.getPassword(getActivity())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The "nokey" and "nocache" arguments and encrypted=true are set the same way as in
        // removeBook. showLoading is passed through to ApiRequest.
        apiRequest = new ApiRequest(getActivity(), link, "nokey", "nocache", showLoading);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                if (isResumed)
                    MessageDialog.showMessage(getActivity(), "اشکال در دریافت اطلاعات !", R.color.sync_fail_message, 0, R.drawable.fail);
            }

            @Override
            public void onSuccessJSONObject(JSONObject jsonObject) {
                try {
                    JSONArray basket = jsonObject.getJSONObject("output")
                            .getJSONArray("items");
                    loadBasketItems(basket);
                    // item_count is read after loadBasketItems, so the badge,
                    // ConfigClass.basketSize and the empty-state views follow the server count,
                    // not the array length.
                    itemCount = jsonObject.getJSONObject("output").getInt("item_count");

                    hasDiscount = jsonObject.getJSONObject("output").getJSONObject("basket").getBoolean("discount");
                    discountCode = jsonObject.getJSONObject("output").getJSONObject("basket").getString("discountCode");
                    discountCodeView.setText(jsonObject.getJSONObject("output").getJSONObject("basket").getString("discountCaption"));

                    ConfigClass.basketSize = itemCount;
                    ((MainActivity) getActivity()).basketCountText.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(itemCount)));

                    // With 0 items, the empty-basket text and the shop link replace the list area;
                    // otherwise both are hidden.
                    if (itemCount == 0) {
                        basketEmptyView.setVisibility(View.VISIBLE);
                        selectBookButton.setVisibility(View.VISIBLE);
                    } else {
                        basketEmptyView.setVisibility(View.GONE);
                        selectBookButton.setVisibility(View.GONE);
                    }
                    updateTotals(jsonObject.getJSONObject("output").getJSONObject("basket"), itemCount);
                    // The top-level message key is required: if it is missing, getString throws
                    // and the catch below swallows it, after the list and totals have already been
                    // updated.
                    if (!jsonObject.getString("message").equals("")) {
                        final TwoButtonDialog messageDialog = new TwoButtonDialog(getActivity(), true, "", jsonObject.getString("message"), getString(R.string.ok), R.color.green_v6, "", R.color.white);
                        messageDialog.listener = new TwoButtonDialog.ClickListener() {
                            @Override
                            public void onOneClick() {
                                messageDialog.closeDialog();
                            }

                            @Override
                            public void onTwoClick() {
                            }
                        };
                        messageDialog.showDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        apiRequest.send(false, false);
    }

    /**
     * Parses the basket's cost fields into the float state and fills the totals panel. It then
     * calls updateFinalPrice, so the final-price label always reflects the newly stored values.
     * itemCount is a parameter here, so callers decide whether the server count or the array
     * length is used for the empty check.
     */
    public void updateTotals(JSONObject jsonObject, int itemCount) {
        try {
            // totalInBasketView is added back at the end of this method. Removing all children
            // first avoids adding a view that already has a parent, which Android rejects with an
            // IllegalStateException.
            totalInBasketLayout.removeAllViews();
            String total = jsonObject.getString("totalCost");
            String basket = jsonObject.getString("basketCost");
            String credit = jsonObject.getString("userCredit");
            String actual = jsonObject.getString("totalCost");
            totalCost = Float.valueOf(total);
            userCredit = Float.valueOf(credit);
            payableTotal = Float.valueOf(actual);

            // In toman mode the headline amount comes from basketCost; in dollar mode it comes
            // from the totalCost string with a " $" suffix.
            totalPriceView.setText(currencyToggle.isChecked() ? PersianFormatter.formatToman(String.valueOf(basket)) : (total + " $"));
            creditView.setText("(" + (currencyToggle.isChecked() ? PersianFormatter.formatToman(String.valueOf(credit)) : (credit + " $")) + ")");

            // This uses the same empty test as checkout. An empty basket gets a gray pay button
            // and an invisible panel, and anything else gets the green button and a visible panel.
            if (totalCost == 0 && itemCount == 0) {
                totalPriceWithFidiView.setBackgroundColor(getResources().getColor(R.color.gray));
                totalInBasketLayout.setVisibility(View.INVISIBLE);
            } else {
                totalPriceWithFidiView.setBackgroundColor(getResources().getColor(R.color.green_v6));
                totalInBasketLayout.setVisibility(View.VISIBLE);
            }
            totalInBasketLayout.addView(totalInBasketView);
            updateFinalPrice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to remove one item by id and shows a progress HUD until the answer arrives.
     * A response only counts as success when output.result is present and true. position is not
     * used by this method.
     */
    public void removeBook(String itemId, final int position) {
        // The HUD's cancel listener does nothing. The HUD is closed by the dismiss calls in the
        // callbacks below.
        final ProgressHudDialog progress = ProgressHudDialog.showProgressHud(getActivity(), "", true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        String link = "";
        try {
            link = ConfigClass.buildRequestUrl(ConfigClass.createRequest(getActivity(), ApiMethods.BASKET_REMOVE, true)
                    .addParam("session", ConfigClass.getSession(getActivity()))
                    .addParam("username", ConfigClass.getUsername(getActivity()))
                    .addParam("password", ConfigClass.getPassword(getActivity()))
                    .addParam("item_id", itemId)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // showLoading is false because the progress HUD above already covers this request.
        apiRequest = new ApiRequest(getActivity(), link, "nokey", "nocache", false);
        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                progress.dismiss();
                if (isResumed)
                    MessageDialog.showMessage(getActivity(), "اشکال در حذف کتاب !", R.color.sync_fail_message, 0, R.drawable.fail);
            }

            @Override
            public void onSuccessJSONObject(JSONObject jsonObject) {
                try {
                    JSONObject out = jsonObject.getJSONObject("output");
                    if (out.has("result") && out.getBoolean("result")) {

                        // On success the badge and counts come from the server's item_count, the
                        // totals are updated before the list is reloaded, and the empty-state
                        // views are set last.
                        itemCount = out.getInt("item_count");
                        ConfigClass.basketSize = itemCount;
                        ((MainActivity) getActivity()).basketCountText.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(itemCount)));
                        hasDiscount = jsonObject.getJSONObject("output").getJSONObject("basket").getBoolean("discount");
                        discountCode = jsonObject.getJSONObject("output").getJSONObject("basket").getString("discountCode");
                        discountCodeView.setText(jsonObject.getJSONObject("output").getJSONObject("basket").getString("discountCaption"));
                        updateTotals(out.getJSONObject("basket"), itemCount);

                        JSONArray basket = out.getJSONArray("items");

                        loadBasketItems(basket);

                        if (!jsonObject.getString("message").equals("")) {
                            final TwoButtonDialog messageDialog = new TwoButtonDialog(getActivity(), true, "", jsonObject.getString("message"), getString(R.string.ok), R.color.green_v6, "", R.color.white);
                            messageDialog.listener = new TwoButtonDialog.ClickListener() {
                                @Override
                                public void onOneClick() {
                                    messageDialog.closeDialog();
                                }

                                @Override
                                public void onTwoClick() {
                                }
                            };
                            messageDialog.showDialog();
                        }
                        progress.dismiss();

                        if (itemCount == 0) {
                            basketEmptyView.setVisibility(View.VISIBLE);
                            selectBookButton.setVisibility(View.VISIBLE);
                        } else {
                            basketEmptyView.setVisibility(View.GONE);
                            selectBookButton.setVisibility(View.GONE);
                        }
                    } else {
                        // A result of false, or a missing result, is treated the same as a network
                        // error: the HUD is closed and the removal-failed message is shown if the
                        // fragment is resumed.
                        progress.dismiss();
                        if (isResumed)
                            MessageDialog.showMessage(getActivity(), "اشکال در حذف کتاب !", R.color.sync_fail_message, 0, R.drawable.fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        apiRequest.send(false, false);
    }

}
