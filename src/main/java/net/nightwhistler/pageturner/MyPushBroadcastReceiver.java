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

/**
 * Fields keep values from earlier pushes, because keys missing from a new payload leave the old
 * value in place.
 */
public class MyPushBroadcastReceiver extends ParsePushBroadcastReceiver {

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

    NotificationManager myNotificationManager;
    Context context;

    @Override
    public void onPushOpen(Context paramContext, Intent intent) {

        // Records the open in analytics before parsing, so it is counted even when the payload
        // fails to parse.
        ParseAnalytics.trackAppOpenedInBackground(intent);

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));

            MainActivity.sendScreenView(paramContext,"FromPush");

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

            // The view value chooses the screen and target becomes its argument. An unknown or
            // empty view opens the home screen.
            switch (view){
                case "book":
                    Intent i2 = new Intent(paramContext, MainActivity.class);
                    // Copying the push extras across passes the raw com.parse.Data payload on to
                    // the opened activity as well.
                    i2.putExtras(intent.getExtras());
                    i2.putExtra("book_id",target);
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver context has no
                    // activity task to start from.
                    i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i2);
                    break;

                case "author":
                    Intent i5 = new Intent(paramContext, MainActivity.class);
                    i5.putExtra("showSpecialListBooks", "author");
                    i5.putExtra("method","author.books");
                    i5.putExtra("which","author_id");
                    i5.putExtra("whichId", target);
                    i5.putExtra("title",alert);
                    i5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i5);
                    break;

                case "publisher":
                    Intent i6 = new Intent(paramContext, MainActivity.class);
                    i6.putExtra("showSpecialListBooks", "publisher");
                    i6.putExtra("method", "publisher.books");
                    i6.putExtra("which", "publisher_id");
                    i6.putExtra("whichId", target);
                    i6.putExtra("title",alert);
                    i6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i6);
                    break;

                case "vitrin":
                    Intent i7 = new Intent(paramContext, MainActivity.class);
                    i7.putExtra("showVitrin", target);
                    i7.putExtra("fromIntro", "fromIntro");
                    i7.putExtras(intent.getExtras());
                    i7.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i7);
                    break;

                case "library":
                    Intent i8 = new Intent(paramContext, MainActivity.class);
                    i8.putExtra("showDashboardLibrary", target);
                    i8.putExtras(intent.getExtras());
                    i8.putExtra("fromIntro", "fromIntro");
                    i8.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i8);
                    break;

                case "profile":
                    Intent i9 = new Intent(paramContext, MainActivity.class);
                    i9.putExtra("profile", target);
                    i9.putExtras(intent.getExtras());
                    i9.putExtra("fromIntro", "fromIntro");
                    i9.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i9);
                    break;

                case "category":
                    Intent i10 = new Intent(paramContext, MainActivity.class);
                    i10.putExtra("showStore", target);
                    i10.putExtras(intent.getExtras());
                    i10.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i10);
                    break;

                case "url":
                    // Uri.parse takes target as it comes; an empty or unusable value throws when
                    // the activity starts, and the catch below logs it.
                    Intent dialogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(dialogIntent);
                    break;

                case "inAppUrl":
                    Intent i11 = new Intent(paramContext, WebViewActivity.class);
                    i11.putExtra("link",target);
                    i11.putExtra("title","Bookwave");
                    i11.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i11);
                    break;

                case "proCredit":
                    Intent i13 = new Intent(paramContext, MainActivity.class);
                    i13.putExtras(intent.getExtras());
                    i13.putExtra("proCredit", target);
                    i13.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i13);
                    break;
                case "update":
                    Intent i12 = new Intent(paramContext, UpdateActivity.class);
                    i12.putExtra("linkOfLastVersion", target);
                    i12.putExtra("updateDetails", message);
                    i12.putExtra("lastVersion", version);
                    i12.putExtras(intent.getExtras());
                    i12.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(i12);
                    break;
                default:
                    Intent homeIntent = new Intent(paramContext, MainActivity.class);
                    homeIntent.putExtras(intent.getExtras());
                    homeIntent.putExtra("fromIntro", "fromIntro");
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    paramContext.startActivity(homeIntent);
                    break;
            }
        } // try
        catch (Exception e) {
            e.printStackTrace();
        }
    } // method onPushOpen.


    /**
     * Builds a custom notification in place of the default display. Notification-type pushes only
     * send a refresh broadcast.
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


            // Only the presence of the forceSync key matters; its value is ignored.
            if (json.has("forceSync")) {
                ConfigClass.setShouldSync(context,true);
                context.sendBroadcast(new Intent("FORCE_SYNC_FROM_PUSH"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A notification is shown only for a non-empty alert, and never for the "notification"
        // view, which refreshes silently instead.
        if (alert != null && !alert.equals("")  && !view.equals("notification")) {

                // The pending broadcast goes back to this app's package through the standard open
                // action, so onPushOpen handles the tap.
                Intent mIntent = new Intent("com.parse.push.intent.OPEN");
                mIntent.putExtras(intent.getExtras());

                mIntent.setPackage(context.getPackageName());

                // Request code 0 with FLAG_UPDATE_CURRENT means every push replaces the extras of
                // one shared PendingIntent.
                PendingIntent pIntent = PendingIntent.getBroadcast(context,
                        0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);

                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(bm)
                        .setContentTitle(alert)
                        .setContentText(title)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setAutoCancel(true);

                // From API 21 the small icon uses a transparent drawable, which replaces the icon
                // set in the builder chain above.
                if (Build.VERSION.SDK_INT >= 21) mBuilder.setSmallIcon(R.drawable.ic_launcher_trans);
                else mBuilder.setSmallIcon(R.drawable.ic_launcher);

                Notification notification = mBuilder.build();

                // The intent is set on the built Notification directly, after build(), so the
                // builder never carries a content intent.
                notification.contentIntent = pIntent;

                if (!banner.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    // The banner loads asynchronously into the expanded view and reposts
                    // notification id 1 once the image arrives.
                    Picasso.with(context).load(banner).noFade().into(expandedView, R.id.banner, 1, notification);

                    notification.bigContentView = expandedView;
                    notification.priority = Notification.PRIORITY_MAX;
                    mBuilder.setContent(expandedView);

                }

                myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id of 1 means each new push replaces the previous notification instead
                // of adding another.
                myNotificationManager.notify(1, notification);


        }

        if(view.equals("notification")){
            context.sendBroadcast(new Intent(ApiMethods.NOTIFICATION_UPDATE_KEY));
        }

    }
}
