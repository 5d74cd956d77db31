/*
 * Looks up the book that HoldBook.getWidgetBook names through BookDatabaseHelper, builds one
 * RemoteViews from it and applies it to every widget id passed in.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.model.HoldBook;
import com.soldaria.MainActivity;

/**
 * The home-screen widget of the book last opened (HoldBook.updateWidget names it); a tap opens
 * that book.
 */
public class BookWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        HoldBook book = new BookDatabaseHelper(context).getBookByFileName(HoldBook.getWidgetBook(context));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.book_widget);
        // An empty title stands for no recorded book, and the no_current_book string shows
        // instead.
        views.setTextViewText(R.id.wBookTitle, book.bookTitle.isEmpty() ? context.getString(R.string.no_current_book) : book.bookTitle);
        Intent intent = new Intent(context, MainActivity.class);
        if (!book.bookId.isEmpty())
            intent.putExtra("book_id", book.bookId);
        // With a fixed request code and FLAG_UPDATE_CURRENT, each update replaces the extras of
        // the same PendingIntent, so a tap carries the latest book_id or none.
        views.setOnClickPendingIntent(R.id.wBookTitle, PendingIntent.getActivity(context, -2, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
