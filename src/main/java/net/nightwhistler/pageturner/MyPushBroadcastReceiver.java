/*
 * Handles Parse pushes: onPushReceive reads the payload from the com.parse.Data extra, may trigger
 * a sync, and either posts a system notification or, for view "notification", only broadcasts an
 * update. Tapping that notification broadcasts com.parse.push.intent.OPEN, which the Parse base
 * receiver routes to onPushOpen. onPushOpen parses the same payload again and starts an activity
 * chosen by its view and target values. Both methods store payload values in the shared string
 * fields, and the later checks read those fields.
 */
package net.nightwhistler.pageturner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.fennodor.neyestan.white.R;
import com.soldaria.MainActivity;
import com.soldaria.UpdateActivity;
import com.soldaria.WebViewActivity;
import com.dorririx.ConfigClass;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiMethods;

public class MyPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Each field starts as an empty string and takes a payload key's value; a missing key leaves
     * the field as it was.
     */
    String alert = "";
    String title = "";
    String message="";
    String book_item="";
    String book_img="";
    String version = "";
    String audience="";
    String target = "";
    String view = "";
    String banner = "";

    /**
     * Both are set in onPushReceive.
     */
    NotificationManager myNotificationManager;
    Context context;

    /**
     * Records the app open with ParseAnalytics, then routes on view; any exception, including a
     * missing or malformed payload, is printed and no activity starts.
     */
    @Override
    public void onPushOpen(Context context, Intent intent) {

        ParseAnalytics.trackAppOpenedInBackground(intent);

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

            MainActivity.sendScreenView(context,"FromPush");

            if (json.has("view")) {
                view = json.getString("view");
            }

            if (json.has("target")) {
                target = json.getString("target");
            }

            if (json.has("message")) {
                message = json.getString("message");
            }

            if (json.has("version")) {
                version = json.getString("version");
            }
            if (json.has("alert")) {
                alert = json.getString("alert");
            }

            // view is never null here, because it starts empty and getString returns a value; a
            // missing or unlisted view falls to the home case. Example: view "author" with target
            // "42" opens MainActivity with method author.books, which author_id, whichId 42 and
            // the alert as title.
            switch (view){
                case "book":
                    Intent bookIntent = new Intent(context, MainActivity.class);
                    bookIntent.putExtras(intent.getExtras());
                    // book_id is added after the push extras, so target wins over any book_id key
                    // in the payload extras.
                    bookIntent.putExtra("book_id",target);
                    bookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(bookIntent);
                    break;

                case "author":
                    Intent authorIntent = new Intent(context, MainActivity.class);
                    authorIntent.putExtra("showSpecialListBooks", "author");
                    authorIntent.putExtra("method","author.books");
                    authorIntent.putExtra("which","author_id");
                    authorIntent.putExtra("whichId", target);
                    authorIntent.putExtra("title",alert);
                    authorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(authorIntent);
                    break;

                case "publisher":
                    Intent publisherIntent = new Intent(context, MainActivity.class);
                    publisherIntent.putExtra("showSpecialListBooks", "publisher");
                    publisherIntent.putExtra("method", "publisher.books");
                    publisherIntent.putExtra("which", "publisher_id");
                    publisherIntent.putExtra("whichId", target);
                    publisherIntent.putExtra("title",alert);
                    publisherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(publisherIntent);
                    break;

                case "vitrin":
                    Intent vitrinIntent = new Intent(context, MainActivity.class);
                    vitrinIntent.putExtra("showVitrin", target);
                    vitrinIntent.putExtra("fromIntro", "fromIntro");
                    // putExtras runs after showVitrin and merges the push extras in, so a
                    // same-named key from the push replaces the one put above; library, profile,
                    // category and update follow the same order.
                    vitrinIntent.putExtras(intent.getExtras());
                    vitrinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(vitrinIntent);
                    break;

                case "library":
                    Intent libraryIntent = new Intent(context, MainActivity.class);
                    libraryIntent.putExtra("showDashboardLibrary", target);
                    libraryIntent.putExtras(intent.getExtras());
                    libraryIntent.putExtra("fromIntro", "fromIntro");
                    libraryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(libraryIntent);
                    break;

                case "profile":
                    Intent profileIntent = new Intent(context, MainActivity.class);
                    profileIntent.putExtra("profile", target);
                    profileIntent.putExtras(intent.getExtras());
                    profileIntent.putExtra("fromIntro", "fromIntro");
                    profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(profileIntent);
                    break;

                case "category":
                    Intent categoryIntent = new Intent(context, MainActivity.class);
                    categoryIntent.putExtra("showStore", target);
                    categoryIntent.putExtras(intent.getExtras());
                    categoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(categoryIntent);
                    break;

                case "url":
                    // Opens target in whatever app handles it; if none can, startActivity throws
                    // and the catch below prints it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                    break;

                case "inAppUrl":
                    Intent webViewIntent = new Intent(context, WebViewActivity.class);
                    webViewIntent.putExtra("link",target);
                    webViewIntent.putExtra("title","Bookwave");
                    webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(webViewIntent);
                    break;

                // proCredit is added after the push extras, so the target value overrides them.
                case "proCredit":
                    Intent creditIntent = new Intent(context, MainActivity.class);
                    creditIntent.putExtras(intent.getExtras());
                    creditIntent.putExtra("proCredit", target);
                    creditIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(creditIntent);
                    break;
                case "update":
                    Intent updateIntent = new Intent(context, UpdateActivity.class);
                    updateIntent.putExtra("linkOfLastVersion", target);
                    // message and version come from this payload, read above; when a key is
                    // absent, the field keeps its earlier value.
                    updateIntent.putExtra("updateDetails", message);
                    updateIntent.putExtra("lastVersion", version);
                    updateIntent.putExtras(intent.getExtras());
                    updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(updateIntent);
                    break;
                default:
                    Intent homeIntent = new Intent(context, MainActivity.class);
                    homeIntent.putExtras(intent.getExtras());
                    homeIntent.putExtra("fromIntro", "fromIntro");
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(homeIntent);
                    break;
            }
        } // try
        catch (Exception e) {
            e.printStackTrace();
        }
    } // method onPushOpen.


    /**
     * Reads the payload into the fields, then shows a notification only when alert is non-empty
     * and view is not "notification".
     */
    @Override
    public void onPushReceive(Context context, Intent intent) {

        this.context=context;

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

            if (json.has("audience")) {
                audience = json.getString("audience");
            }

            if (json.has("alert")) {
                alert = json.getString("alert");
            }

            if (json.has("title")) {
                title = json.getString("title");
            }

            if (json.has("view")) {
                view = json.getString("view");
            }

            if (json.has("banner")) {
                banner = json.getString("banner");
            }


            // Only the presence of forceSync matters, not its value: the sync flag is set and
            // FORCE_SYNC_FROM_PUSH is broadcast.
            if (json.has("forceSync")) {
                ConfigClass.setShouldSync(context,true);
                context.sendBroadcast(new Intent("FORCE_SYNC_FROM_PUSH"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (alert != null && !alert.equals("")  && !view.equals("notification")) {

                // setPackage keeps the OPEN broadcast inside this app. With request code 0 and
                // FLAG_UPDATE_CURRENT, each push replaces the extras of the one pending intent.
                Intent openIntent = new Intent("com.parse.push.intent.OPEN");
                openIntent.putExtras(intent.getExtras());

                openIntent.setPackage(context.getPackageName());

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);

                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(alert)
                        .setContentText(title)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setAutoCancel(true);

                // Replaces the small icon set above: API 21 and later get the ic_launcher_trans
                // drawable, older versions the usual icon.
                if (Build.VERSION.SDK_INT >= 21) builder.setSmallIcon(R.drawable.ic_launcher_trans);
                else builder.setSmallIcon(R.drawable.ic_launcher);

                Notification notification = builder.build();

                // Set directly on the built notification; the builder has already been consumed by
                // build.
                notification.contentIntent = pendingIntent;

                // The banner view is used only when a banner URL came in and the device runs Jelly
                // Bean or later, where bigContentView and priority exist.
                if (!banner.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    // The id 1 passed to Picasso matches the notify id below, so the loaded image
                    // updates the same notification.
                    Picasso.with(context).load(banner).noFade().into(expandedView, R.id.banner, 1, notification);

                    notification.bigContentView = expandedView;
                    notification.priority = Notification.PRIORITY_MAX;
                    builder.setContent(expandedView);

                }

                myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id of 1 means each new push replaces the notification already shown.
                myNotificationManager.notify(1, notification);


        }

        // Pushes with view "notification" post no system notification; they only broadcast
        // NOTIFICATION_UPDATE_KEY.
        if(view.equals("notification")){
            context.sendBroadcast(new Intent(ApiMethods.NOTIFICATION_UPDATE_KEY));
        }

    }
}
