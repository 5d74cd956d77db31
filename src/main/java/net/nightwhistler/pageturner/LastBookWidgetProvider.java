/*
 * Fills a home-screen widget with the first book that the server's books.recent call returns.
 * onUpdate builds a RemoteViews and a MainActivity intent for every instance of this provider and
 * calls readShelve, which sends a signed request for that book. The response callback writes the
 * title, author, publisher, translator and cover into the views, swaps the spinner for the
 * content, makes a tap open the book, and pushes the views to all instances. The callback reads
 * the context, views, intent and widget ids from fields set in onUpdate, not from copies of its
 * own.
 */
package net.nightwhistler.pageturner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.fennodor.neyestan.white.R;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.JsonResponseCallback;
import unnamed.SignedRequest;

public class LastBookWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_CLICK = "ACTION_CLICK";

    JSONArray results = null;

    /**
     * Built in onUpdate; the response callback adds book_id to it and wraps it in the tap
     * PendingIntent.
     */
    Intent intent;

    /**
     * Set in onUpdate and read later by the response callback, so it sees whatever values the
     * fields hold when the response is handled.
     */
    int[] allWidgetIds;
    Context context;
    RemoteViews remoteViews;
    ComponentName thisWidget;
    ProgressBar progressLoadingC;

    /**
     * Holds the id of the book last loaded, which becomes the book_id extra of the tap intent.
     */
    String book_id = "";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Ignores the appWidgetIds argument and refreshes every instance of this provider returned by
     * getAppWidgetIds.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        this.context = context;

        thisWidget = new ComponentName(context, LastBookWidgetProvider.class);

        allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {

            // A fresh RemoteViews on each pass replaces the field that the callback fills.
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            // The callback puts book_id into the intent field when the response is handled, not
            // when this call is made.
            readShelve();

            intent = new Intent(context, MainActivity.class);


            // Pushes the layout to this instance as it is, with no book data in it yet.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    /**
     * Requests one book (size 1, page 1) with the stored session added, and leaves all view
     * changes to the response callback.
     */
    private void readShelve(){

        try {

            SignedRequest request;

            request= ConfigClass.createRequest(context,"books.recent",true);
            request.addParam("size",1)
                    .addParam("page",1);


                request.addParam("session", ConfigClass.getSession(context));
                String url = ConfigClass.buildRequestUrl(request);

                ApiRequest apiRequest = new ApiRequest(context,url,"nokey","nocache",true);
                apiRequest.encrypted=true;
                apiRequest.callback = new JsonResponseCallback(){


                    @Override
                    public void onSuccessJSONObject(JSONObject response){
                        try {
                            // With no network the response is dropped, but HIDE_LOADING is still
                            // broadcast below.
                            if (!MainActivity.checkNetworkAvailable(context,false)){
                            }else {
                                JSONObject data;
                                try {
                                    JSONObject output = response.getJSONObject("output");
                                    JSONArray books = output.getJSONArray("books");
                                    // An empty books array makes getJSONObject(0) throw a
                                    // JSONException, which is logged, and the widget keeps its
                                    // spinner.
                                    data = books.getJSONObject(0);

                                    HoldBook loadbook = new HoldBook(context,data);
                                    book_id = loadbook.bookId;

                                    remoteViews.setTextViewText(R.id.wBookTitle,loadbook.bookTitle);
                                    remoteViews.setTextViewText(R.id.wBookAuther,loadbook.author);
                                    if (data.has("publisher_title"))
                                        remoteViews.setTextViewText(R.id.wBookPublisher,loadbook.publisherTitle);
                                    // The translator row is hidden when the key is missing, the
                                    // value is null, or it holds the literal text "null";
                                    // otherwise it shows the name.
                                    if (!data.has("translator") ||  loadbook.translator == null ||  loadbook.translator.equals("null"))
                                        remoteViews.setViewVisibility(R.id.wBookTranslator, View.GONE);
                                    else
                                        remoteViews.setTextViewText(R.id.wBookTranslator,loadbook.translator);

                                    // The cover URL is cdnUrl followed by book_image, and Picasso
                                    // draws it into the image view of every id in allWidgetIds.
                                    Picasso.with(context).load(ConfigClass.cdnUrl + data.getString("book_image")).noFade().into(remoteViews, R.id.wBookImage, allWidgetIds);

                                    // Shows the book layout and hides the spinner that was visible
                                    // until now.
                                    remoteViews.setViewVisibility(R.id.layout, View.VISIBLE);
                                    remoteViews.setViewVisibility(R.id.progressLoadingC, View.GONE);

                                    intent.putExtra("book_id", book_id);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // A request code of its own (-1: download notifications use
                                    // book and chapter ids and 0, the current-book widget -2)
                                    // keeps it apart from the other MainActivity intents; it is
                                    // updated with the book now shown.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    remoteViews.setOnClickPendingIntent(R.id.layout, pendingIntent);

                                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);


                                    // Updating by ComponentName applies these same views, with the
                                    // tap intent, to every instance at once.
                                    appWidgetManager.updateAppWidget(thisWidget, remoteViews);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("widget", e.getMessage());
                                }

                            }
                            // Sent after the network check whichever way it went; any exception
                            // from this handler is caught and printed.
                            context.sendBroadcast(new Intent("HIDE_LOADING"));
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(){
                    }

                };
                apiRequest.send(false,true);



        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
