/*
 * Inflates one notification row per bindItem call and appends it to this LinearLayout, styling the
 * title, subtitle and count from the item's text and colour strings. Tapping a row's content area
 * passes the item's action type and value to handleAction. handleAction turns the type into one of
 * three things: an Intent for MainActivity carrying a type-specific extra, a system view Intent,
 * or a web view URL that carries an encrypted JSON of the stored username, password and current
 * time. The context captured by each constructor is shared by inflation, typeface lookup and every
 * startActivity call. setData only stores the list, and bindItem does not read it.
 */
package com.adapter;

import com.fennodor.neyestan.white.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.ActivityHelper;
import unnamed.CryptoUtils;
import unnamed.NotificationItem;

public class AdapterRecycleTypeForNotification extends LinearLayout {
    /**
     * Used both to build Intents and to start them; it may not be an Activity, which is why every
     * Intent in handleAction sets FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    LayoutInflater inflater;
    private List<NotificationItem> notifications;

    /**
     * All three view constructors do the same setup, so inflation works whether the layout
     * inflater or code builds this view.
     */
    public AdapterRecycleTypeForNotification(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public AdapterRecycleTypeForNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public AdapterRecycleTypeForNotification(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Each call adds one more row and nothing removes earlier ones, so binding the same item twice
     * shows it twice; the row is inflated without a parent and gets its layout params only from
     * addView.
     */
    public void bindItem(final NotificationItem item) {
        View row = inflater.inflate(R.layout.item_of_notification_profile, null);
        final NotificationHolder holder = new NotificationHolder(row);
        holder.titleView.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.subTitleView.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.countView.setTypeface(MainActivity.getIrSansBoldTitle(context));

        holder.titleView.setText(item.getTitle());
        holder.subTitleView.setText(item.getSubTitle());
        holder.countView.setText(item.getCount());

        // GONE takes the count badge out of the layout entirely, so the row is laid out as if it
        // had no badge.
        if (item.isCountVisible())
            holder.notificationCountArea.setVisibility(VISIBLE);
        else
            holder.notificationCountArea.setVisibility(GONE);

        // Every colour string must be in a form Color.parseColor accepts, such as "#RRGGBB"; an
        // unparsable one throws here, and because addView comes last the row is then never added.
        holder.titleView.setTextColor(Color.parseColor(item.getTitleColor()));
        holder.subTitleView.setTextColor(Color.parseColor(item.getSubTitleColor()));
        holder.countView.setTextColor(Color.parseColor(item.getCountColor()));
        // ADD mode adds the badge colour onto the background drawable's own pixels rather than
        // replacing them.
        holder.notificationCountArea.getBackground().setColorFilter(Color.parseColor(item.getCountBackgroundColor()), PorterDuff.Mode.ADD);

        holder.contentArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty type, or a "url" type with an empty value, does nothing; any other type
                // with an empty value is still dispatched.
                if (item.getActionType().equals("") || (item.getActionType().equals("url") && item.getActionValue().equals("")))
                    return;
                handleAction(item.getActionType(), item.getActionValue());
            }
        });

        // Added last, so a row appears only once all of its text, colours and the click listener
        // are set.
        addView(row);
    }

    /**
     * The String switch is case-sensitive, so "Book" falls to the default branch; a null type
     * would throw NullPointerException.
     */
    public void handleAction(String type, String value) {
        switch (type) {
            case "book":
                // i is declared in the first case and reused by later cases, because all cases of
                // a switch share one scope.
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("book_id", value);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "profile":
                i = new Intent(context, MainActivity.class);
                i.putExtra("profile", value);
                // The "fromIntro" extra is added for profile, library, vitrin and the default
                // branch, but not for book, category, credit, author or publisher.
                i.putExtra("fromIntro", "fromIntro");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "library":
                i = new Intent(context, MainActivity.class);
                i.putExtra("showDashboardLibrary", value);
                i.putExtra("fromIntro", "fromIntro");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "vitrin":
                i = new Intent(context, MainActivity.class);
                i.putExtra("showVitrin", value);
                i.putExtra("fromIntro", "fromIntro");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "category":
                i = new Intent(context, MainActivity.class);
                i.putExtra("showStore", value);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "url":
                // opens the url with the encrypted credentials appended as the "d" parameter
                JSONObject jsonObject = new JSONObject();
                // Any exception from reading credentials, encrypting, decoding or encoding is
                // printed, and no web view is opened.
                try {
                    String username = ConfigClass.getUsername(context);
                    String password = ConfigClass.getPassword(context);
                    jsonObject.put("username", username);
                    jsonObject.put("password", password);
                    // The pattern gives year/month/day hour:minute:second in 24-hour form,
                    // formatted with the device's default locale.
                    jsonObject.put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime()));
                    String d = CryptoUtils.encrypt(jsonObject.toString(), "PLACEHOLDER_KEY1");
                    String url = value;
                    // The decoded value is checked, so an escaped question mark ("%3F") also
                    // counts. For example, "page?a=1" gets "&d=…" while "page" gets "?d=…". A
                    // malformed % escape throws here and is caught below.
                    if (URLDecoder.decode(value, "UTF-8").contains("?"))
                        url += "&d=" + URLEncoder.encode(d, "UTF-8");
                    else
                        url += "?d=" + URLEncoder.encode(d, "UTF-8");
                    ActivityHelper.openWebView(context, url, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "credit":
                i = new Intent(context, MainActivity.class);
                i.putExtra("proCredit", value);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "author":
                i = new Intent(context, MainActivity.class);
                // The author and publisher branches send the same four extras and differ only in
                // their values; the title is left empty.
                i.putExtra("showSpecialListBooks", "author");
                i.putExtra("method", "author.books");
                i.putExtra("which", "author_id");
                i.putExtra("whichId", value);
                i.putExtra("title", "");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "publisher":
                i = new Intent(context, MainActivity.class);
                i.putExtra("showSpecialListBooks", "publisher");
                i.putExtra("method", "publisher.books");
                i.putExtra("which", "publisher_id");
                i.putExtra("whichId", value);
                i.putExtra("title", "");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "browse":
                i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(value));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            // Any unrecognised type opens MainActivity with only the "fromIntro" extra.
            default:
                i = new Intent(context, MainActivity.class);
                i.putExtra("fromIntro", "fromIntro");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
        }
    }

    /**
     * Only keeps the reference; no rows are built from it.
     */
    public void setData(List<NotificationItem> notifications) {
        this.notifications = notifications;
    }

    /**
     * Looks up a row's views once so bindItem can style them; it is an inner class of this view.
     */
    class NotificationHolder {
        private TextView titleView;
        private TextView subTitleView;
        private TextView countView;
        RelativeLayout contentArea, notificationCountArea;

        NotificationHolder(View v) {
            // The inflated layout must hold these ids with these exact view types, or the casts
            // fail.
            titleView = (TextView) v.findViewById(R.id.title);
            subTitleView = (TextView) v.findViewById(R.id.subTitle);
            countView = (TextView) v.findViewById(R.id.notificationCount);

            contentArea = (RelativeLayout) v.findViewById(R.id.contentArea);
            notificationCountArea = (RelativeLayout) v.findViewById(R.id.notificationCountArea);
        }
    }

}
