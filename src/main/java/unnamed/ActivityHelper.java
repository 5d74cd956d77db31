/*
 * Static helpers for UI tasks: hiding the soft keyboard for a view, and opening WebViewActivity
 * with a link and title once MainActivity.checkNetworkAvailable returns true.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.soldaria.MainActivity;
import com.soldaria.WebViewActivity;

public class ActivityHelper {

    public static void hideKeyboard(Context context,View view) {
        // new Handler() binds to the calling thread's Looper. Posting runs the hide after the
        // current message, not at once.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    public static void openWebView(Context from,String link,String title){
        if(MainActivity.checkNetworkAvailable(from,true)) {
            Intent i = new Intent(from, WebViewActivity.class);
            // WebViewActivity must read these same "link" and "title" keys.
            i.putExtra("link", link);
            i.putExtra("title", title);
            from.startActivity(i);
        }
    }
}
