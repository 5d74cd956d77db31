/*
 * Checks that push payloads sent as broadcasts become notifications, and that following them opens
 * the right screen. Each test launches the main activity, pushes a JSON payload, then either fires
 * the notification's content intent or goes through the profile's notification list. The main
 * looper is idled after every broadcast, because the receiver and anything it posts run there.
 */
package app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fennodor.neyestan.white.R;

import net.nightwhistler.pageturner.MyPushBroadcastReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {

    /**
     * Scopes the broadcast to the app's own package, so only its manifest receiver gets the
     * payload.
     */
    private void push(String data) {
        activity.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("com.parse.Data", data));
        // Without this idle, the notification or badge would not exist yet when the test checks
        // for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushWithABookTargetOpensThatBooksPage() throws Exception {
        launch();
        push("{\"alert\":\"کتاب تازه\",\"title\":\"بیچارگان رسید\",\"view\":\"book\",\"target\":\"107\"}");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The payload's notification is expected under id 1, and its content title comes from
        // "alert", not from "title".
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("کتاب تازه", shadowOf(notification).getContentTitle());

        // Firing the pending intent and idling lets the app start an activity; that started intent
        // is then launched as the main screen.
        notification.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        launch(open);
        // The page is reached through the payload's "target" id 107.
        waitForBookPage("بیچارگان");
    }

    @Test
    public void aPushForAnAuthorOpensTheirBooksUnderItsAlert() throws Exception {
        launch();
        push("{\"alert\":\"آثار داستایفسکی\",\"view\":\"author\",\"target\":\"11\",\"banner\":\"" + server.url() + "/covers/107.png\"}");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android hands each broadcast to a new instance of a manifest receiver.
        new MyPushBroadcastReceiver().onReceive(activity, shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent());
        // The activity the receiver starts for the saved intent is relaunched as the main screen.
        launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitForTop("بیچارگان");
        // The section heading over the author's books is the push's alert text.
        assertEquals("آثار داستایفسکی", activity.sectionTitle.getText().toString());
    }

    @Test
    public void theProfileListsNotificationsThatOpenTheirTargetAndAPushRaisesTheBadge() throws Exception {
        launch();
        // The badge starts hidden, and a payload whose view is "notification" raises it.
        assertEquals(View.INVISIBLE, activity.notifyBadge.getVisibility());
        push("{\"view\":\"notification\"}");
        assertEquals(View.VISIBLE, activity.notifyBadge.getVisibility());

        activity.findViewById(R.id.tabProfile).performClick();
        waitForTop("شب‌های روشن رسید");
        assertEquals(View.VISIBLE, activity.notifyBadge.getVisibility());
        // Tapping the first listed notification starts an activity for its target, book 101.
        top().findViewById(R.id.notificationFrame).findViewById(R.id.contentArea).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("101", open.getStringExtra("book_id"));
    }
}
