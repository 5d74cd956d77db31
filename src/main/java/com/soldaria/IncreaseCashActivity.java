/*
 * Lets the user buy account credit, either through an in-app billing helper or, when
 * ConfigClass.shouldCheckBazaar is false, by opening a web credit page in the browser. onCreate
 * binds the views and picks a path. The billing path fetches a public key, builds BillingHelper
 * with it, loads the SKU list and queries the inventory. The credit path loads a credit list
 * straight away. Either list becomes radio buttons whose selection sets selectedSku and
 * selectedPrice, which the pay button uses. A finished purchase whose payload matches is sent to
 * the server by processPurchase, and only a positive server result leads to consuming it, while
 * each resume reloads the basket totals shown on screen.
 */
package com.soldaria;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorririx.ConfigClass;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionMessageDialog;
import unnamed.ApiMethods;
import unnamed.ApiRequest;
import unnamed.App;
import unnamed.BillingHelper;
import unnamed.BillingResult;
import unnamed.Inventory;
import unnamed.JsonResponseCallback;
import unnamed.MessageDialog;
import unnamed.PersianFormatter;
import unnamed.Purchase;
import unnamed.SignedRequest;

public class IncreaseCashActivity extends Activity
{

  /**
   * Filled from the basket in updateBasket; userCredit is also overwritten with the server's new
   * balance after a saved purchase.
   */
  int totalCost, userCredit;

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.fragment_increase_cash);

    bindViews();

    // The billing list cannot be loaded until the key is known, so loadSkuList(false) is reached
    // only through fetchPublicKey and setupBilling; the credit path loads its list at once.
    if (ConfigClass.shouldCheckBazaar(this))
      fetchPublicKey();
    else
      loadSkuList(true);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Nulling the field after dispose makes any later onActivityResult skip the billing helper and
    // go only to the super call.
    if (billingHelper != null)
      billingHelper.dispose();
    billingHelper = null;
  }

  private void consumePurchase(Purchase purchase)
  {
    // Called only after the server has accepted the purchase, so a purchase is consumed after its
    // credit is stored; the consume outcome is only logged by consumeListener.
    billingHelper.consumeAsync(purchase, consumeListener);
  }

  /**
   * Content container that showLoading toggles against loadingBar; it is a different view from the
   * thin FrameLayout separators built in populateSkus.
   */
  RelativeLayout frameLayout;

  /**
   * The only shown call, from fetchPublicKey, passes retry false, so a successful setup goes on to
   * load the billing SKU list.
   */
  private void setupBilling(final boolean retry)
  {
    billingHelper = new BillingHelper(App.applicationContext, publicKey);

    Log.d("IAP", "Starting setup.");

    billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener()
    {
      @Override public void onSetupFinished(BillingResult result)
      {
        Log.d("IAP", "Setup finished.");

        if (!result.isSuccess() && isResumed)
        {
          MessageDialog.showMessage(IncreaseCashActivity.this, "اشکال در اتصال به سرور کافه بازار !", R.color.sync_fail_message, 0, R.drawable.fail);
          Log.d("IAP", "Problem setting up In-app Billing: " + result);
        }
        else if (!retry) loadSkuList(false);
      }
    });

  }

  /**
   * Shared by every server call in this activity; each call replaces it, so the field only holds
   * the most recent request.
   */
  ApiRequest request;

  /**
   * Reports a billing purchase to the server so the credit is added. A result of true consumes the
   * purchase and shows the returned user_credit, while a result of false shows the fetch error
   * dialog while resumed. Network errors resend the same purchase up to three times before it is
   * parked in pendingPurchase for the dialog's retry button.
   */
  public void processPurchase(final Purchase purchase)
  {
    String URL = "";
    try
    {
      SignedRequest serverRequest = ConfigClass.createRequest(this, ApiMethods.BAZAAR_SAVE_PAYMENT, true)
          .addParam("session", ConfigClass.getSession(this))
          .addParam("sku", purchase.getSku())
          .addParam("purchase_token", purchase.getToken())
          .addParam("order_id", purchase.getOrderId());
      URL = ConfigClass.buildRequestUrl(serverRequest);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    request = new ApiRequest(this, URL, "nokey", "nocache", false);
    request.encrypted = true;
    request.callback = new JsonResponseCallback()
    {
      @Override public void onSuccessJSONObject(JSONObject jsonObject)
      {
        try
        {
          boolean result = jsonObject.getJSONObject("output").getBoolean("result");

          if (result)
          {
            consumePurchase(purchase);
            // user_credit arrives as a string and is parsed; the balance then reaches formatToman
            // as a decimal string, e.g. 50000 becomes 50000 formatted as toman.
            userCredit = Integer.valueOf(jsonObject.getJSONObject("output").getString("user_credit"));
            Log.d("IAP", userCredit + "");
            showSuccessDialog("اعتبار جدید شما: " + PersianFormatter.formatToman(String.valueOf(userCredit)));
          }
          else
          {
            if (isResumed) showFetchError(IncreaseCashActivity.this);
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }

      @Override public void onError()
      {
        Log.d("IAP", "error" + retryCount);
        // retryCount is only ever increased in the shown code, so the three retries are shared by
        // every purchase processed in this activity. Example: the first error finds 0, sets 1 and
        // resends; the fourth error finds 3 and parks the purchase instead.
        if (retryCount < 3)
        {
          retryCount++;
          processPurchase(purchase);
          Log.d("IAP", retryCount + "");
        }
        else
        {
          // Stored so the retry button in showFetchError can resend the same purchase later.
          pendingPurchase = purchase;
          if (isResumed) showFetchError(IncreaseCashActivity.this);
        }
      }

    };
    request.send(false, false);
  }


  /**
   * The retry button resends whatever pendingPurchase holds, which is assigned only in the onError
   * branch of processPurchase; cancel just closes the dialog.
   */
  public void showFetchError(Context context)
  {
    final ActionMessageDialog dialog = new ActionMessageDialog(context,
        getResources().getString(R.string.error_while_fetching_IAP), true, R.color.messageview_gray);
    dialog.showDialog();
    dialog.listener = new ActionMessageDialog.ActionListener()
    {
      @Override
      public void onSyncClick()
      {
        processPurchase(pendingPurchase);
        dialog.closeDialog();
      }

      @Override
      public void onCancelClick()
      {
        dialog.closeDialog();
      }
    };
  }

  private void queryInventory()
  {
    // Runs only while resumed; queryListener then resubmits any owned purchase for the listed
    // SKUs.
    if (isResumed) billingHelper.queryInventoryAsync(queryListener);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    isPaused = true;
    // isResumed gates the error dialogs and the inventory query, so callbacks that arrive while
    // the activity is paused show nothing.
    isResumed = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    isResumed = true;
    // The basket is refetched on every resume, so the totals are current after returning from the
    // browser credit page or the purchase flow.
    fetchBasket();
  }

  private void openCreditPage(String sku)
  {
    // The user id and the selected package are appended as query parameters; e.g. user 42 with
    // package 3 ends in ?user=42&package=3.
    final String URL = "http://" + ConfigClass.webHost + "/user/increase_credit.php?user=";
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL + ConfigClass.getUserId(this) + "&package=" + sku));
    startActivity(intent);
    isPaused = true;
  }

  private void bindViews()
  {

    loadingBar = (ProgressBar) findViewById(R.id.progressLoading);
    frameLayout = (RelativeLayout) findViewById(R.id.frameLayout);
    creditText = (TextView) findViewById(R.id.myFidiBon);
    creditText.setTypeface(MainActivity.getIrSansBoldTitle(this));
    priceText = (TextView) findViewById(R.id.totalPrice);
    priceText.setTypeface(MainActivity.getIrSansBoldTitle(this));
    payButton = (Button) findViewById(R.id.payBtnBon);
    payButton.setTypeface(MainActivity.getIrSansBoldBody(this));
    payButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The same check as in onCreate picks the flow, so the button acts on the kind of list
        // that was loaded: a billing SKU name or a credit package id.
        if (ConfigClass.shouldCheckBazaar(getApplicationContext()))
          startPurchase(selectedSku);
        else
          try {
            openCreditPage(selectedSku);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
      }
    });
    radioGroup = (RadioGroup) findViewById(R.id.radios);
  }

  /**
   * Only logs the outcome; by the time this runs the server has already stored the credit in
   * processPurchase.
   */
  BillingHelper.OnConsumeFinishedListener consumeListener = new BillingHelper.OnConsumeFinishedListener()
  {
    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result)
    {

      if (result.isFailure())
      {
        Log.d("IAP", "consume fail");
      }
      else
      {
        Log.d("IAP", "consume used");
      }
    }
  };


  private void startPurchase(String sku)
  {
    billingHelper.endAsyncOperation();
    // A fresh random payload is generated for each launch and stored in payload, which
    // purchaseListener compares with the returned purchase.
    billingHelper.launchPurchaseFlow(this, sku, requestCode, purchaseListener, generatePayload());
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // billingHelper is null on the credit path and after onDestroy, so results then go only to the
    // super call above.
    if (billingHelper != null)
    {
      if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
      {
        // The billing helper did not handle this result.
        super.onActivityResult(requestCode, resultCode, data);
      }
      else
        Log.d("IAP", "onActivityResult handled by IABUtil.");
    }
  }

  public String generatePayload()
  {
    // A 130-bit random number written in base 32 takes at most 26 characters, since each base-32
    // digit carries 5 bits.
    payload = new BigInteger(130, random).toString(32);
    return payload;
  }


  public void fetchPublicKey()
  {
    String URL = "";
    try
    {
      String method = "iap.get_key";

      SignedRequest serverRequest = ConfigClass.createRequest(this, method, true)
          .addParam("session", ConfigClass.getSession(this));
      URL = ConfigClass.buildRequestUrl(serverRequest);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    request = new ApiRequest(this, URL, "nokey", "nocache", false);
    request.encrypted = true;
    request.callback = new JsonResponseCallback()
    {
      @Override public void onSuccessJSONObject(JSONObject jsonObject)
      {
        try
        {
          // BillingHelper needs this key at construction, so setupBilling runs only once the key
          // has arrived.
          publicKey = jsonObject.getJSONObject("output").getString("key");
          setupBilling(false);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }

      @Override public void onError()
      {
        if (isResumed) MessageDialog.showMessage(IncreaseCashActivity.this, "اشکال در دریافت اطلاعات !", R.color.sync_fail_message, 0, R.drawable.fail);
      }

    };
    request.send(false, false);
  }


  public void loadSkuList(final boolean use_credit)
  {
    String URL = "";
    String api;

    // use_credit picks the endpoint and is passed on to populateSkus, which reads each item
    // differently for the two lists.
    api = use_credit ? "credit.list" : "bazaar.sku_list";

    try
    {
      SignedRequest serverRequest = ConfigClass.createRequest(this, api, true)
          .addParam("session", ConfigClass.getSession(this));
      URL = ConfigClass.buildRequestUrl(serverRequest);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    request = new ApiRequest(this, URL, "nokey", "nocache", true);
    request.encrypted = true;
    request.callback = new JsonResponseCallback()
    {
      @Override public void onSuccessJSONObject(JSONObject jsonObject)
      {
        try
        {

          populateSkus(jsonObject.getJSONObject("output").getJSONArray("list"), use_credit);
          // The info dialog appears only when dialogTitle has at least two characters.
          if(dialogTitle.length() > 1){
            showInfoDialog();
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          Log.d("credit", "2 " + e.getMessage());
        }
      }

      @Override public void onError()
      {
        if (isResumed) MessageDialog.showMessage(IncreaseCashActivity.this, "اشکال در دریافت اطلاعات !", R.color.sync_fail_message, 0, R.drawable.fail);
      }

    };
    request.send(false, false);
  }

  private void showLoading(boolean bool)
  {

    // true means the list is ready: the content shows and the spinner hides; false reverses both.
    if (bool)
    {
      frameLayout.setVisibility(View.VISIBLE);
      loadingBar.setVisibility(View.GONE);
    }
    else
    {
      frameLayout.setVisibility(View.INVISIBLE);
      loadingBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reuses the purchase-confirm layout with the buy button hidden, leaving one button that only
   * dismisses the dialog.
   */
  public void showInfoDialog()
  {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(IncreaseCashActivity.this);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.buy_confirm_dialog_layout, null);
    alertDialog.setView(view);
    alertDialog.setCancelable(true);
    final Dialog dialog = alertDialog.create();
    TextView txtTitle = (TextView) view.findViewById(R.id.titleOfDialog);
    txtTitle.setText(dialogTitle);
    Button add_btn = (Button) view.findViewById(R.id.add_btn_Bas);
    Button buy_btn = (Button) view.findViewById(R.id.buy_btn_Bas);
    buy_btn.setVisibility(View.GONE);

    txtTitle.setTypeface(MainActivity.getIrSansBoldTitle(IncreaseCashActivity.this));
    add_btn.setTypeface(MainActivity.getIrSansBoldTitle(IncreaseCashActivity.this));
    add_btn.setText("باشه");

    add_btn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.dismiss();

      }
    });


    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

  }

  /**
   * Both buttons close the activity, but only the basket button sets RESULT_OK, which lets the
   * caller tell the two choices apart.
   */
  public void showSuccessDialog(String creditText)
  {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(IncreaseCashActivity.this);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.buy_confirm_dialog_layout, null);
    alertDialog.setView(view);
    alertDialog.setCancelable(true);
    final Dialog dialog = alertDialog.create();
    TextView txtTitle = (TextView) view.findViewById(R.id.titleOfDialog);
    TextView txtCash = (TextView) view.findViewById(R.id.cashOfDialog);
    txtTitle.setText("افزایش اعتبار حساب شما با موفقیت انجام شد.");
    txtCash.setText(creditText);
    Button add_btn = (Button) view.findViewById(R.id.add_btn_Bas);
    Button buy_btn = (Button) view.findViewById(R.id.buy_btn_Bas);

    txtTitle.setTypeface(MainActivity.getIrSansBoldTitle(IncreaseCashActivity.this));
    txtCash.setTypeface(MainActivity.getIrSansBoldTitle(IncreaseCashActivity.this));
    txtCash.setVisibility(View.VISIBLE);
    add_btn.setTypeface(MainActivity.getIrSansBoldTitle(IncreaseCashActivity.this));
    buy_btn.setTypeface(MainActivity.getIrSansBoldTitle(IncreaseCashActivity.this));

    buy_btn.setText("سبد خرید");
    add_btn.setText("بی\u200cخیال");

    add_btn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.dismiss();
        IncreaseCashActivity.this.finish();
      }
    });

    buy_btn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.dismiss();
        setResult(RESULT_OK);
        IncreaseCashActivity.this.finish();
      }
    });

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

  }

  /**
   * Builds one radio button followed by a thin separator for each list item. With isNew (the
   * credit list), the item id becomes the view id and maps to pay_amount. Otherwise the index is
   * the id, and name fills both the prices map and skuList. Example: billing item 0 named gold
   * yields view id 0, prices {0: gold} and skuList[0] = gold.
   */
  public void populateSkus(final JSONArray list, final boolean isNew)
  {

    final HashMap<Integer, String> prices = new HashMap<Integer, String>();

    for (int i = 0; i < list.length(); i++)
    {
      try
      {
        JSONObject object = list.getJSONObject(i);
        RadioButton radioButton = new RadioButton(this);
        if (isNew)
          radioButton.setId(object.getInt("id"));
        else
          radioButton.setId(i);
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
            getResources().getDrawable(R.drawable.radio_selector), null);
        radioButton.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.icon_padding_in_ov));
        radioButton.setTextSize(14);
        radioButton.setText(object.getString("title"));
        if (isNew)
        {
          if (object.has("pay_amount"))
            prices.put(object.getInt("id"), object.getString("pay_amount"));
        }
        else
        {
          if (object.has("name"))
          {
            prices.put(i, object.getString("name"));
            // Inserting at index i keeps skuList aligned with item positions, which queryListener
            // walks by index.
            skuList.add(i, object.getString("name"));
          }
        }

        radioButton.setTypeface(MainActivity.getIrSansBoldTitle(this));
        radioButton.setPadding((int) getResources().getDimension(R.dimen.icon_padding_in_ov),
            (int) getResources().getDimension(R.dimen.icon_padding_in_ov),
            (int) getResources().getDimension(R.dimen.icon_padding_in_ov),
            (int) getResources().getDimension(R.dimen.icon_padding_in_ov));
        radioGroup.addView(radioButton);
        // The listener is set again on each pass with the same behaviour; it captures the prices
        // map being filled, so it sees every item added by the end of the loop.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId)
          {
            if (isNew)
            {
              // On the credit list the checked view id is the package, e.g. view id 7 gives
              // selectedSku 7 and the pay_amount stored for id 7.
              selectedSku = "" + group.getCheckedRadioButtonId();
              selectedPrice = prices.get(group.getCheckedRadioButtonId());
            }
            else
            {
              // On the billing list the item name serves as both the SKU for the purchase flow and
              // selectedPrice.
              selectedSku = prices.get(group.getCheckedRadioButtonId());
              selectedPrice = prices.get(group.getCheckedRadioButtonId());
            }
          }
        });
        final FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, 2);
        lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.icon_padding_in_ov), 0, getResources().getDimensionPixelSize(R.dimen.icon_padding_in_ov));
        frameLayout.setLayoutParams(lp);
        frameLayout.setBackgroundColor(0xe8e8e8);
        radioGroup.addView(frameLayout);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    // Checking the first child, which is always a radio button, fires the change listener, so a
    // selection exists without user input; with an empty list selectedSku keeps its default.
    if (radioGroup.getChildCount() > 0)
      radioGroup.check(radioGroup.getChildAt(0).getId());

    // The inventory is queried only for billing SKUs, and only after skuList is filled, so owned
    // purchases can be matched by name.
    if (!isNew)
      queryInventory();

    showLoading(true);
  }

  public void fetchBasket()
  {
    String URL = "";
    try
    {
      SignedRequest serverRequest = ConfigClass.createRequest(this, ApiMethods.BASKET_GET, true)
          .addParam("session", ConfigClass.getSession(this)).addParam("no_item", true);
      URL = ConfigClass.buildRequestUrl(serverRequest);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.d(ApiMethods.COMMENT_READ, e.getMessage());
    }

    request = new ApiRequest(this, URL, "nokey", "nocache", false);
    request.encrypted = true;
    request.callback = new JsonResponseCallback()
    {
      @Override public void onSuccessJSONObject(JSONObject jsonObject)
      {
        try
        {
          boolean result = jsonObject.getJSONObject("output").getBoolean("result");

          if (result)
          {
            // Only a true result updates the labels; a false result leaves the previous totals on
            // screen.
            updateBasket(jsonObject.getJSONObject("output").getJSONObject("basket"));
            isPaused = false;
          }

        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }

      @Override public void onError()
      {
        if (isResumed) MessageDialog.showMessage(IncreaseCashActivity.this, "اشکال در دریافت اطلاعات !", R.color.sync_fail_message, 0, R.drawable.fail);
      }

    };
    request.send(false, false);
  }

  public void updateBasket(JSONObject basket)
  {
    try
    {
      totalCost = basket.getInt("totalCost");
      userCredit = basket.getInt("userCredit");
      priceText.setText(PersianFormatter.formatToman(" مبلغ فاکتور: " + String.valueOf(totalCost)));
      creditText.setText(PersianFormatter.formatToman(" اعتبار شما: " + String.valueOf(userCredit)));
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Updated by the radio listener; the pay button sends it either as a billing SKU or as the web
   * page's package parameter.
   */
  String selectedSku = "1";
  boolean isPaused = false;
  String dialogTitle = "";
  /**
   * Passed to launchPurchaseFlow, and the purchase screen's result comes back through
   * onActivityResult.
   */
  private int requestCode = 112233;

  RadioGroup radioGroup;
  Button payButton;
  TextView priceText;
  TextView creditText;
  String publicKey = "";
  /**
   * Billing SKU names by list index, filled by populateSkus and read by queryListener.
   */
  ArrayList<String> skuList = new ArrayList<>();
  BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener()
  {
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase)
    {
      // The failure dialog needs both a failed result and a resumed activity; a failure while
      // paused falls to the else branch, where only a purchase with a matching payload is
      // processed.
      if (result.isFailure() && isResumed)
      {
        Log.d("IAP", "Error purchasing: " + result);
        MessageDialog.showMessage(IncreaseCashActivity.this, "خرید با شکست مواجه شد !", R.color.red, 0, R.drawable.fail);
        return;
      }
      else
      {
        // Only a purchase carrying the payload from the latest generatePayload call is sent to the
        // server.
        if (purchase != null && purchase.getDeveloperPayload().equals(payload))
        {
          processPurchase(purchase);
          Log.d("IAP", "success purchasing: " + result);
        }
      }
    }
  };
  Purchase pendingPurchase = null;
  int retryCount = 0;
  BillingHelper billingHelper;
  ProgressBar loadingBar;
  /**
   * Stays false until the first onResume and false again after each onPause.
   */
  boolean isResumed = false;

  BillingHelper.OnQueryInventoryFinishedListener queryListener = new BillingHelper.OnQueryInventoryFinishedListener()
  {
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
    {

      if (result.isFailure())
      {
        Log.e("IAP", result.getMessage());
      }
      else
      {
        // Each listed SKU still owned in the inventory is sent to processPurchase again, so a
        // purchase whose earlier save or consume did not finish gets another attempt.
        for (int i = 0; i < skuList.size(); i++)
        {
          Purchase purchase = inventory.getPurchase(skuList.get(i));
          if (purchase != null)
          {
            processPurchase(purchase);
          }
        }
      }
    }
  };
  String selectedPrice = "";
  private SecureRandom random = new SecureRandom();
  /**
   * Empty until generatePayload runs for the first purchase launch.
   */
  private String payload = "";
}
