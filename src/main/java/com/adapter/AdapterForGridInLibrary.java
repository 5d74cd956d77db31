/*
 * Backs a RecyclerView grid of library books held as HoldBook objects. Each row shows a cover,
 * title, author, badges and reading progress, and its overflow icon opens a popup menu whose items
 * depend on the list type and on the book's state. Tapping a cover goes through the static
 * openBook, which starts a reader activity, opens the audio player or shows book info, with an
 * unlock round trip for EPUBs that are not ready. Menu actions change the books list in place and
 * then call notifyDataSetChanged, delete local files, add or remove launcher shortcuts, and send
 * signed API requests for the cart and for server-side deletion. BookFilter replaces books with
 * title or author matches taken from allBooks, and many actions end with a NEED_UPDATE_UI_KEY
 * broadcast so that other screens refresh.
 */
package com.adapter;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.dorririx.DownloadService;
import com.model.HoldBook;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiMethods;
import unnamed.ApiRequest;
import unnamed.AudioFileHelper;
import unnamed.AudiobookTrack;
import unnamed.BookDatabaseHelper;
import unnamed.SortListAdapter;
import unnamed.DeviceIdProvider;
import unnamed.EpubHelper;
import unnamed.JsonResponseCallback;
import unnamed.MessageDialog;
import unnamed.PersianFormatter;
import unnamed.PlayerController;
import unnamed.SignedRequest;
import unnamed.TwoButtonDialog;
import unnamed.TwoButtonDialog.ClickListener;

public class AdapterForGridInLibrary
        extends RecyclerView.Adapter
        implements Filterable
{
    /**
     * Set once in the constructor. It decides which popup menu a row gets, and whether markAsRead,
     * removeBook and the audio delete action also drop the row from books.
     */
    public AdapterForGridInLibrary.Type listType;
    /**
     * Overwritten on every bind with the kind of the row just bound. It therefore describes only
     * the most recently bound book, not any particular row.
     */
    public AdapterForGridInLibrary.TypeOfBook bookType;
    public boolean    multiSelect     = false;
    boolean isFiltered = false;
    Drawable placeholderDrawable = null;
    private int[] location = new int[2];
    Context    context;
    /**
     * Static, so the EPUB unlock retry count is shared by every adapter instance and every
     * openBook call. openBook sets it back to zero when it gives up and when it launches the
     * reader.
     */
    static int retryCount = 0;
    /**
     * The list the grid actually shows. Every adapter position, including those passed to the menu
     * handlers, indexes into this list.
     */
    private ArrayList<HoldBook> books;
    /**
     * Source list for BookFilter. An empty or null query republishes this exact object as books.
     */
    private ArrayList<HoldBook> allBooks;
    private LayoutInflater inflater;
    /**
     * Created lazily by getFilter and then reused, so every search goes through the same filter
     * instance.
     */
    private BookFilter filter;

    /**
     * books and allBooks start as the same list object. Removals through books therefore also
     * shrink allBooks until a filter publishes a different list. The context is later cast to
     * MainActivity and to Activity, so it has to be that activity.
     */
    public AdapterForGridInLibrary(Context context, ArrayList<HoldBook> books, AdapterForGridInLibrary.Type listType)
    {
        this.context = context;
        this.listType = listType;
        this.books = books;
        this.allBooks = books;
        this.inflater = LayoutInflater.from(context);
    }

    private static void openInMainActivity(Context context, HoldBook book)
    {
        // Does nothing unless MainActivity reports itself active. openBook uses this for audio
        // books whose isPaid() is false.
        if (((MainActivity) context).active)
        { ((MainActivity) context).openAudioPlayer(book); }
    }

    private static void closeInMainActivity(Context context, HoldBook book)
    {
        // Calls playBook, not openAudioPlayer, and again only while MainActivity is active. The
        // audio and has-read menus call it.
        if (((MainActivity) context).active)
        { ((MainActivity) context).playBook(book); }
    }

    private static Intent createViewIntent(String bookId)
    {
        // Builds the intent that brings MainActivity up with the player for bookId, passed under
        // SHOW_PLAYER_FROM_HOME_KEY. createOpenBookIntent uses it as the launch intent for audio
        // book shortcuts.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.putExtra(ApiMethods.SHOW_PLAYER_FROM_HOME_KEY, bookId);
        intent.setComponent(
                new ComponentName(ConfigClass.packageName, "com.soldaria.MainActivity"));

        return intent;
    }

    /**
     * Entry point for a cover tap. Audio books go to the player or to book info. Non-audio books
     * need a local file under MainActivity.dataDir; EPUBs that are not ready are unlocked first
     * and reopened through a callback, and other files go to the PDF activity.
     */
    public static void openBook(final Context context, final HoldBook book)
    {
        // Both audio branches refresh the widget and record the last-read book, even when only
        // book info is shown.
        if (book.isAudio())
        {
            if (!book.isPaid())
            {
                openInMainActivity(context, book);
            }
            else
            {
                showBookInfo(context, book);
            }

            HoldBook.updateWidget(context, book.fileName);
            book.updateLastRead(context, book.bookId);
        }
        else
        {
            // Created before the branch so that the Handler runnable below can capture it to
            // derive the PDF password.
            final DeviceIdProvider deviceIdProvider = new DeviceIdProvider(context);

            // A non-audio book with an empty fileName falls through every branch. Nothing opens
            // and no book info is shown.
            if (book.fileName.length() != 0)
            {
                final File   bookFile = new File(MainActivity.dataDir + "/" + book.fileName);

                // When the name is set but the file is absent (not downloaded yet, or deleted
                // after a failed unlock), the user gets book info instead of a reader.
                if ((book.fileName.length() > 0) && bookFile.exists())
                {
                    final String filePath = MainActivity.dataDir + "/" + book.fileName;

                    if (book.isEpub())
                    {
                        // Only EPUBs whose isPaid() is false go through the readiness check. The
                        // others open directly with isSample set to true.
                        if (!book.isPaid())
                        {
                            // give up after two password retries
                            if (retryCount >= 2){
                                retryCount = 0;
                                return;
                            }

                            // When the book is not ready, the callback is installed before
                            // unlockBook so the unlock result reaches it, and this call returns.
                            // Any reopening happens from the callback.
                            if (!EpubHelper.isBookReady(context, book))
                            {
                                // Assigned through the class, so it replaces whatever callback an
                                // earlier openBook installed. Only the latest book's unlock result
                                // is handled.
                                EpubHelper.listener = new EpubHelper.PasswordCallback()
                                {
                                    @Override public void onSuccess()
                                    {
                                        // Counted before the recursive openBook so the guard above
                                        // can stop the loop once two unlocks have succeeded
                                        // without the book becoming ready.
                                        retryCount++;
                                        openBook(context, book);
                                    }

                                    @Override public void onResult(boolean result)
                                    {
                                        // A false result only shows a one-button dialog that
                                        // closes itself. The book stays on disk and nothing is
                                        // retried.
                                        if (!result)
                                        {
                                            final TwoButtonDialog twoButtonDialog = new TwoButtonDialog(context, true, "", context.getResources().getString(R.string.networkForeBookPass), context.getResources().getString(R.string.ok), R.color.green_v6, "", R.color.white);
                                            twoButtonDialog.listener = new ClickListener()
                                            {
                                                @Override public void onOneClick()
                                                {
                                                    twoButtonDialog.closeDialog();
                                                }

                                                @Override public void onTwoClick()
                                                {

                                                }
                                            };
                                            twoButtonDialog.showDialog();
                                        }
                                        else
                                        {
                                            // A true result deletes the local file and reports an
                                            // error. The next tap then hits the missing-file
                                            // branch and shows book info.
                                            if (bookFile.exists())
                                            {
                                                bookFile.delete();
                                                MessageDialog.showMessage(context, context.getString(R.string.errorInOpenBook), R.color.sync_fail_message, 0, R.drawable.fail);
                                            }
                                        }
                                    }
                                };
                                EpubHelper.unlockBook(context, book.bookId);

                                return;
                            }
                        }

                        // Reached only when the EPUB is ready or the unlock check was skipped, so
                        // the retry counter starts fresh for the next book.
                        retryCount = 0;
                        final    Intent intent = new Intent(Intent.ACTION_VIEW);

                        // The reader is chosen by an explicit component in this app's package. Its
                        // extras must match what that activity reads: RTL, bookId and isSample.
                        intent.setComponent(new ComponentName(ConfigClass.packageName, "net.nightwhistler.pageturner.activity.ReadingActivity"));
                        intent.putExtra("RTL", book.rtl);
                        intent.putExtra("bookId", book.bookId);
                        intent.putExtra("isSample", book.isPaid());
                        // The data URI is the plain local file path built from dataDir and
                        // fileName.
                        intent.setData(Uri.parse(filePath));
                        ((Activity) context).startActivityForResult(intent, 110);
                    }
                    else
                    {
                        // Logged before the PDF activity is started. The launch itself is deferred
                        // below.
                        MainActivity.sendScreenView(context, "startPDF");
                        final Intent intent = new Intent(Intent.ACTION_VIEW);

                        // Posting defers the launch until after the current message finishes. The
                        // widget and last-read updates after this branch therefore run before the
                        // PDF activity starts.
                        new Handler().post(new Runnable()
                        {
                            @Override public void run()
                            {
                                intent.setComponent(new ComponentName(ConfigClass.packageName, "com.artifex.mupdfdemo.MainPDFActivity"));
                                intent.setData(Uri.parse(filePath));
                                // The password is derived from book.tag by DeviceIdProvider, and
                                // the PDF activity receives it under the extra name pass.
                                intent.putExtra("pass", deviceIdProvider.getPdfPassword(book.tag));
                                intent.putExtra("rtl", book.rtl);
                                intent.putExtra("bookId", book.bookId);
                                intent.putExtra("isSample", book.isPaid());
                                ((Activity) context).startActivityForResult(intent, 110);
                            }
                        });
                    }

                    // Runs for every file that was actually opened, whether EPUB or PDF. It does
                    // not run for the unlock path, which returns earlier.
                    HoldBook.updateWidget(context, book.fileName);
                    book.updateLastRead(context, book.bookId);
                }
                else
                {
                    showBookInfo(context, book);
                }
            }
        }
    }

    private static void showBookInfo(Context context, HoldBook book)
    {
        // Every book-info action in this adapter goes through this one delegate.
        ConfigClass.showSyviLix(context, book);
    }

    /**
     * Builds the same launch intents as openBook, but without the file-exists check, the unlock
     * step, the retry counter or the Handler. Shortcuts use it because they need an intent that
     * can be stored and fired later.
     */
    private static Intent createOpenBookIntent(Context context, HoldBook book)
    {
        Intent intent;

        if (book.isAudio())
        {
            intent = createViewIntent(book.bookId);
        }
        else
        {
            final DeviceIdProvider deviceIdProvider = new DeviceIdProvider(context);
            final String           filePath         = MainActivity.dataDir + "/" + book.fileName;

            if (book.isEpub())
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName(ConfigClass.packageName, "net.nightwhistler.pageturner.activity.ReadingActivity"));
                intent.putExtra("RTL", book.rtl);
                intent.putExtra("bookId", book.bookId);
                intent.putExtra("isSample", book.isPaid());
                intent.setData(Uri.parse(filePath));
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName(ConfigClass.packageName, "com.artifex.mupdfdemo.MainPDFActivity"));
                intent.setData(Uri.parse(filePath));
                intent.putExtra("pass", deviceIdProvider.getPdfPassword(book.tag));
                intent.putExtra("rtl", book.rtl);
                intent.putExtra("bookId", book.bookId);
                intent.putExtra("isSample", book.isPaid());
            }
        }

        return intent;
    }

    public static void removeShortcut(Context context, HoldBook book)
    {
        // The uninstall broadcast carries the same intent and title that addShortcutToHome
        // installed, so the launcher can match the shortcut to remove.
        final Intent intent         = createOpenBookIntent(context, book);
        Intent       removeIntent   = new Intent();
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, book.bookTitle);
        removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(removeIntent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever returns BookViewHolder.
        bindBookView((BookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createBookViewHolder(parent, viewType);
    }

    /**
     * Fills a recycled row from books.get(position). Every visibility is set in both directions
     * because a recycled holder keeps whatever the previous book left on it.
     */
    public void bindBookView(final BookViewHolder holder, int position)
    {
        final HoldBook book = books.get(position);

        if (book.isAudio())
        {
            bookType = TypeOfBook.audio;
            holder.audioIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            bookType = TypeOfBook.epub;
            holder.audioIcon.setVisibility(View.GONE);
        }

        holder.titleView.setText(book.bookTitle);
        // Tags record the position at bind time. The menu listener does not use them; it asks the
        // holder for its current position when clicked.
        holder.titleView.setTag(position);
        holder.titleView.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.sampleLabel.setTypeface(MainActivity.getIrSansBoldTitle(context));
        // A missing author can arrive as null or as the literal text null. Both show as an empty
        // author line.
        holder.authorView.setText(book.author != null && !book.author.equals("null") ? book.author : "");
        holder.authorView.setTag(position);
        holder.menuIcon.setTag(position);
        holder.readingProgress.setTag(position);
        holder.cloudIcon.setTag(position);
        holder.authorView.setTypeface(MainActivity.getIrSansBoldTitle(context));
        holder.titleView.setFocusable(false);
        // Menus are chosen in a fixed order: the list type first, then audio, then isPaid, then
        // downloaded, then bought. Example: in allMyBooks, a non-audio book that is not paid, not
        // downloaded and not bought reaches the final else and gets the favorite menu.
        holder.menuIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {

                // getAdapterPosition is read at click time, so rows that moved after binding still
                // pass their current index to the menu.
                if (listType == Type.allFavBooks)
                { showFavoriteMenu(book, v, holder.getAdapterPosition()); }
                else if (listType == Type.allReadingBooks)
                { showReadingMenu(book, v, holder.getAdapterPosition()); }
                else if ((listType == Type.allHasReadBooks))
                { showRemoveMenu(book, v, holder.getAdapterPosition()); }
                else if (listType == Type.allAudioBooks)
                {
                    // In the audio list a downloaded book gets the audio menu with its
                    // delete-download item; otherwise it gets the has-read menu, which has no such
                    // item.
                    if (book.isDownloaded())
                    { showAudioMenu(book, v, holder.getAdapterPosition()); }
                    else
                    { showHasReadMenu(book, v, holder.getAdapterPosition()); }
                }
                else if (book.isAudio())
                {
                    if (book.isDownloaded())
                    { showAudioMenu(book, v, holder.getAdapterPosition()); }
                    else
                    { showHasReadMenu(book, v, holder.getAdapterPosition()); }
                }
                else if (book.isPaid())
                { showStoreBookMenu(book, v, holder.getAdapterPosition()); }
                else if ((book.isDownloaded()) && !(book.isPaid()))
                { showMainBookMenu(book, v, holder.getAdapterPosition()); }
                else if (!(book.isDownloaded()) && book.bought)
                { showDownloadMenu(book, v, holder.getAdapterPosition()); }
                else
                { showFavoriteMenu(book, v, holder.getAdapterPosition()); }
            }
        });
        // The cover tap is the only place in this adapter that opens a book. Title and author
        // carry no click listener here.
        holder.thumbnail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openBook(context, book);
            }
        });

        // The cloud icon and the progress bar are shown only for downloaded books; INVISIBLE keeps
        // their layout space so rows line up.
        if (book.isDownloaded())
        {
            holder.cloudIcon.setVisibility(View.VISIBLE);
            holder.readingProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.cloudIcon.setVisibility(View.INVISIBLE);
            holder.readingProgress.setVisibility(View.INVISIBLE);
        }

        // The sample label shows only for non-audio books whose isPaid() is true, and never in the
        // favorites list.
        if (book.isPaid() && listType != Type.allFavBooks && !book.isAudio())
        { holder.sampleLabel.setVisibility(View.VISIBLE); }
        else
        { holder.sampleLabel.setVisibility(View.GONE); }

        // Covers load from ConfigClass.cdnUrl plus the book's image path. RESULT disk caching
        // stores the resized image, and low priority lets other loads go first.
        Glide
                .with(context)
                .load(ConfigClass.cdnUrl + book.bookImage)
                .placeholder(R.drawable.placeholder)
                .crossFade()
                .priority(Priority.LOW)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.thumbnail);

        // The cast truncates. For example, a progress value of 42.7 becomes 42.
        holder.readingProgress.setProgress((int) book.getProgressFraction(context));
    }

    public BookViewHolder createBookViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        View view = inflater.inflate(R.layout.adapter_layout_lib_grid, parent, false);
        BookViewHolder holder = new BookViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount()
    {
        // Counts the current list, which is the filtered one after a search.
        return books.size();
    }

    public void cancelImageRequests()
    {
        // Glide.get returns the shared instance, so this clears Glide's whole memory cache, not
        // only the covers requested by this adapter.
        Glide.get(context).clearMemory();
    }

    @Override
    public Filter getFilter()
    {
        // A single filter is reused for every search.
        if (filter == null)
        {
            filter = new BookFilter();
        }

        return filter;
    }

    /**
     * Removes a book from the grid and from local storage. deleteServer also deletes the database
     * row and always drops the row from the list. Otherwise the row is dropped only in the
     * has-read, downloads and reading lists, so it is never removed twice.
     */
    private void removeBook(HoldBook book, int position, boolean deleteServer)
    {
        final BookDatabaseHelper databaseHelper = new BookDatabaseHelper(context);

        // Set by callers after a confirmed server delete, by the store menu, by unfavoriting a
        // book that was not bought, and by the main menu when the user is not logged in.
        if (deleteServer)
        {
            databaseHelper.deleteBook(book.bookId);
            this.books.remove(position);
        }

        // The has-read, downloads and reading lists only show books that exist locally, so the row
        // goes even when nothing is deleted on the server.
        if (listType == Type.allHasReadBooks || listType == Type.allMyDownloadBooks || listType == Type.allReadingBooks)
        {
            if (!deleteServer)
            { this.books.remove(position); }
        }

        MessageDialog.showMessage(context, "کتاب با موفقیت حذف شد", R.color.sync_complete_message, 0, R.drawable.success);

        // Non-audio books and audio books that are not downloaded have at most one file under
        // dataDir/fileName. Downloaded audio books go through deleteBook, which removes their
        // downloads.
        if (!book.isAudio() || ((book.isAudio()) && !(book.isDownloaded())))
        {
            final File file = new File(MainActivity.dataDir + "/" + book.fileName);

            if (file.exists()) { file.delete(); }
        }
        else
        {
            deleteBook(book);

            // When the player's current track is one of this book's tracks, the close broadcast
            // stops the player after its files are gone.
            if (PlayerController.getInstance().getCurrentTrack() != null)
            {
                if (containsTrack(
                                   AudioFileHelper.getTracks(context, book.bookId),PlayerController.getInstance().getCurrentTrack()))
                { context.sendBroadcast(new Intent("musicplayer.close.fennodor")); }
            }
        }

        // The refresh, shortcut removal and UI broadcast run after the list and file changes so
        // the grid and the launcher reflect the deletion.
        notifyDataSetChanged();
        removeShortcut(context, book);
        context.sendBroadcast(new Intent(ApiMethods.NEED_UPDATE_UI_KEY));
    }

    /**
     * Matches tracks by file key and stops at the first hit. It returns false for an empty track
     * list.
     */
    private boolean containsTrack(ArrayList<AudiobookTrack> tracks, AudiobookTrack track)
    {
        boolean exist = false;

        for (int i = 0; i < tracks.size(); i++)
        {
            if (tracks.get(i).getFileKey().equals(track.getFileKey()))
            {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * Shown when the book being deleted is playing. The first button only closes the dialog; the
     * second deletes the downloads and tells the player to close.
     */
    private void confirmDeleteAudio(final HoldBook book)
    {
        final TwoButtonDialog dialog = new TwoButtonDialog(context, true, context.getString(R.string.logout), context.getString(R.string.delete_audio_book_is_playing), context.getString(R.string.no), R.color.red_v6, context.getString(R.string.yes), R.color.green_v6);
        dialog.showDialog();
        // Set right after showDialog. That works because the buttons can only be pressed later.
        dialog.listener = new TwoButtonDialog.ClickListener()
        {
            @Override
            public void onOneClick()
            {
                dialog.closeDialog();
            }

            @Override
            public void onTwoClick()
            {
                deleteBook(book);
                context.sendBroadcast(new Intent("musicplayer.close.fennodor"));
                dialog.closeDialog();
            }
        };
    }

    /**
     * Deletes an audio book's downloaded files and refreshes. An exception from deleteDownloads is
     * only printed, and the success message still follows.
     */
    private void deleteBook(HoldBook book)
    {
        try
        {
            book.deleteDownloads();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        MessageDialog.showMessage(context, "کتاب با موفقیت حذف شد", R.color.sync_complete_message, 0, R.drawable.success);

        notifyDataSetChanged();
        removeShortcut(context, book);
        context.sendBroadcast(new Intent(ApiMethods.NEED_UPDATE_UI_KEY));
    }

    private Bitmap roundBitmapCorners(Bitmap source, int pixels)
    {
        // ARGB_8888 is needed so that the cut-off corners can stay fully transparent.
        final Bitmap output = Bitmap.createBitmap(source.getWidth(),
                                                  source.getHeight(),
                                                  Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint  paint = new Paint();
        final Rect   rect  = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF  rectF = new RectF(rect);
        final float  roundPx = pixels;
        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent so that everything outside the rounded rectangle
        // stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The paint's colour does not matter. Only the opaque area of the rounded rectangle
        // counts, because it becomes the mask.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps source pixels only where the mask is opaque, which trims the cover to the
        // rounded shape. With pixels 15, each corner is cut to a 15 px radius.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        return output;
    }

    /**
     * Installs a launcher shortcut that opens the book, with its cover as the icon. The broadcast
     * is sent from the Picasso target once the cover bitmap is available.
     */
    private void addShortcutToHome(final HoldBook book)
    {

        final Intent shortcutIntent = createOpenBookIntent(context, book);
        final Target target   = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {

                // Fits the cover inside 250 by 250 while keeping its aspect ratio. Example: a 500
                // by 750 cover scales by the smaller ratio 250/750 to about 167 by 250.
                Matrix m = new Matrix();
                m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                new RectF(0, 0, 250, 250),
                                Matrix.ScaleToFit.CENTER);
                Bitmap scaledBitmap = Bitmap.createBitmap(
                                                          bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                Intent i             = new Intent();
                i.putExtra(
                           Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                i.putExtra(Intent.EXTRA_SHORTCUT_NAME, book.bookTitle);
                // The icon is the scaled cover with 15 px rounded corners.
                i.putExtra(Intent.EXTRA_SHORTCUT_ICON, roundBitmapCorners(scaledBitmap, 15));
                // The legacy launcher install action is sent as a plain broadcast. removeShortcut
                // sends the matching uninstall action.
                i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(i);
                ConfigClass.sendEvent(context, "addShortcutToHome");
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // The shortcut is only sent after the cover loads; if loading fails, onBitmapFailed does
        // nothing and no shortcut is created.
        Picasso.with(context).load(ConfigClass.cdnUrl + book.bookImage).placeholder(R.drawable.placeholder).into(target);
    }

    /**
     * Menu for a downloaded book whose isPaid() is false. The order of the items array must match
     * the switch indexes: shortcut, mark as read, remove from list, delete from library, info.
     */
    private void showMainBookMenu(final HoldBook book, View v, final int position)
    {
        final String[] items = new String[]{"افزودن به صفحه اصلی", "اضافه به خوانده شده", "حذف از فهرست", "حذف از کتابخانه", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                        // Only offered for books already on disk, since the shortcut launches the
                        // local file.
                        if (book.isDownloaded())
                        { addShortcutToHome(book); }
                        break;
                    case 1:
                        markAsRead(book, position);
                        break;
                    case 2:
                        // When logged in, this only drops the row from list types that hold local
                        // books. When logged out, it also deletes the database row.
                        removeBook(book, position, ConfigClass.isLoggedIn(context) ? false : true);
                        break;
                    case 3:
                        // Asks for confirmation before deleteBookFromServer, which on success
                        // calls removeBook with deleteServer true.
                        showDeleteDialog(book,context,position,true);
                        break;
                    case 4:
                        showBookInfo(context, book);
                        break;
                    default:
                        break;
                }

                // Dismissed after any choice, including indexes outside the array.
                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Menu for books that are not downloaded, including audio books in the audio lists. Items in
     * switch order: shortcut, mark as read, delete from library, play, info.
     */
    private void showHasReadMenu(final HoldBook book, View v, final int position)
    {
        final String[]               items   = new String[]{"افزودن به صفحه اصلی", "اضافه به خوانده شده", "حذف از کتابخانه", "مشاهده فهرست", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter          adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                        // Unlike the main and store menus, this adds the shortcut without checking
                        // isDownloaded.
                        addShortcutToHome(book);
                        break;
                    case 1:
                        markAsRead(book, position);
                        break;
                    case 2:
                        showDeleteDialog(book, context, position, false);
                        break;
                    case 3:
                        // Starts playback in MainActivity, which only happens while that activity
                        // is active.
                        closeInMainActivity(context, book);
                        break;
                    case 4:
                        showBookInfo(context, book);
                        break;
                    default:
                        break;
                }

                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Menu for downloaded audio books. Items in switch order: shortcut, mark as read, delete
     * downloads, delete from library, play, info.
     */
    private void showAudioMenu(final HoldBook book, View v, final int position)
    {

        final String[]               items   = new String[]{"افزودن به صفحه اصلی", "اضافه به خوانده شده", "حذف از فهرست", "حذف از کتابخانه", "مشاهده فهرست", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter          adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                        addShortcutToHome(book);
                        break;
                    case 1:
                        markAsRead(book, position);
                        break;
                    case 2:
                        // Asks for confirmation only when the playing track belongs to this book;
                        // any other case deletes the downloads at once.
                        if (PlayerController.getInstance().getCurrentTrack() != null)
                        {
                            if (containsTrack(
                                          AudioFileHelper.getTracks(context, book.bookId),
                                          PlayerController.getInstance().getCurrentTrack()))
                            { confirmDeleteAudio(book); }
                            else
                            { deleteBook(book); }
                        }
                        else
                        {
                            deleteBook(book);
                        }

                        // The row is dropped straight away in these list types, even while the
                        // confirmation dialog is still open.
                        if ((listType == Type.allHasReadBooks) || (listType == Type.allMyDownloadBooks) || (listType == Type.allReadingBooks))
                        {
                            books.remove(position);
                            notifyDataSetChanged();
                        }

                        break;
                    case 3:
                        showDeleteDialog(book, context, position, true);
                        break;
                    case 4:
                        closeInMainActivity(context, book);
                        break;
                    case 5:
                        showBookInfo(context, book);
                        break;
                    default:
                        break;
                }

                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Menu for a book that is bought but not downloaded. Items in switch order: download, mark as
     * read, delete from library, info.
     */
    private void showDownloadMenu(final HoldBook book, View v, final int position)
    {
        final String[]               items   = new String[]{"دانلود کتاب", "اضافه به خوانده شده", "حذف از کتابخانه", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter          adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                        // Nothing starts until the cover bitmap has loaded; see downloadBook.
                        downloadBook(book);
                        break;
                    case 1:
                        markAsRead(book, position);
                        break;
                    case 2:
                        showDeleteDialog(book, context, position, false);
                        break;
                    case 3:
                        showBookInfo(context, book);
                        break;
                    default:
                        break;
                }

                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Menu for the favorites list and the fallback case. Items: unfavorite, then info.
     */
    private void showFavoriteMenu(final HoldBook book, View v, final int position)
    {
        final String[]               items   = new String[]{"حذف از فهرست", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter          adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                    {
                        // Unfavoriting happens first, then the row is handled according to whether
                        // the book was bought.
                        SyviLix.setFavorite(context, book, false);

                        // A book that was not bought only belonged in the library as a favorite,
                        // so it is removed with deleteServer true and its database row goes too. A
                        // bought book only leaves this list.
                        if (!book.bought)
                        {
                            removeBook(book, position, true);
                        }
                        else
                        {
                            books.remove(position);
                            notifyDataSetChanged();
                        }

                        // Clears the shared API response cache, when one exists, so later requests
                        // do not get stale lists back from it.
                        if (ApiRequest.cache != null)
                        {
                            ApiRequest.cache.clear();
                        }
                    }
                    break;
                    case 1:
                        showBookInfo(context, book);
                        break;
                    default:
                        break;
                }

                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Menu for the reading list. Items in switch order: shortcut, mark as read, remove from list,
     * info.
     */
    private void showReadingMenu(final HoldBook book, View v, final int position)
    {
        final String[]               items   = new String[]{"افزودن به صفحه اصلی", "افزودن به خوانده شده", "حذف از فهرست", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter          adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                        if (book.isDownloaded())
                        { addShortcutToHome(book); }
                        break;

                    case 1:
                        markAsRead(book, position);
                        break;

                    case 2:
                        // Saves the reading state with both flags false. markAsRead passes true as
                        // the second flag. The row then leaves the list.
                        HoldBook.saveBookReading(context, book.bookId, false, false, book.isPaid());
                        books.remove(position);
                        notifyDataSetChanged();
                        context.sendBroadcast(new Intent(ApiMethods.NEED_UPDATE_UI_KEY));
                        break;

                    case 3:
                        showBookInfo(context, book);
                        break;

                    default:
                        break;
                }

                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Menu for the has-read list. Items: remove from list, info.
     */
    private void showRemoveMenu(final HoldBook book, View v, final int position)
    {
        final String[]               items   = new String[]{"حذف از فهرست", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter          adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                    {
                        // Uses the same state update as the reading menu's remove item, so the
                        // book leaves the has-read list as well.
                        HoldBook.saveBookReading(context, book.bookId, false, false, book.isPaid());
                        books.remove(position);
                        notifyDataSetChanged();
                        context.sendBroadcast(new Intent(ApiMethods.NEED_UPDATE_UI_KEY));
                    }
                    break;

                    case 1:
                        showBookInfo(context, book);
                        break;

                    default:
                        break;
                }

                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Menu for books whose isPaid() is true. Items in switch order: shortcut, add to cart, remove,
     * info.
     */
    private void showStoreBookMenu(final HoldBook book, View v, final int position)
    {
        final String[]               items   = new String[]{"افزودن به صفحه اصلی", "خرید کتاب", "حذف از فهرست", "درباره کتاب"};
        final ListPopupWindow list  = new ListPopupWindow(context);
        final SortListAdapter          adapter = new SortListAdapter(context, items, R.layout.adapter_list_sorting);
        list.setAdapter(adapter);
        list.setAnchorView(v);
        list.setModal(true);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                switch (index)
                {
                    case 0:
                        if (book.isDownloaded())
                        { addShortcutToHome(book); }
                        break;
                    case 1:
                        // Checks the network first and then sends the cart request.
                        addToCart(book);
                        break;
                    case 2:
                        // Always deletes the database row and the local file. No server request is
                        // made.
                        removeBook(book, position, true);
                        break;
                    case 3:
                        showBookInfo(context, book);
                        break;
                    default:
                        break;
                }

                list.dismiss();
            }
        });
        list.setWidth((int) context.getResources().getDimension(R.dimen.widthOfOverFlow));
        list.show();
    }

    /**
     * Records the book as read, logs the event and broadcasts a UI update.
     */
    private void markAsRead(HoldBook book, int position)
    {
        HoldBook.saveBookReading(context, book.bookId, false, true, book.isPaid());
        ConfigClass.sendEvent(context,"setAsHasRead");
        context.sendBroadcast(new Intent(ApiMethods.NEED_UPDATE_UI_KEY));

        // The full library, audio and downloads lists keep the row. Every other list type drops
        // it, since the book no longer belongs there.
        if (!(listType == Type.allMyBooks) && !(listType == Type.allAudioBooks) && !(listType == Type.allMyDownloadBooks))
        {
            books.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Confirms a server-side deletion in a custom dialog. Only the confirm button triggers
     * deleteBookFromServer; the other button and a touch outside just cancel.
     */
    private void showDeleteDialog(final HoldBook book, final Context context, final int position, final boolean isDigital)
    {
        final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
        View                      view                        = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.buy_confirm_dialog_layout, null);
        alertDialogBuilderUserInput.setView(view);
        alertDialogBuilderUserInput.setCancelable(true);
        final Dialog dialog;
        dialog = alertDialogBuilderUserInput.create();
        final TextView title       = ((TextView) view.findViewById(R.id.titleOfDialog));
        String         bookTitle   = book.bookTitle;
        String         deletMsg;

        // Long titles are cut to 12 characters plus an ellipsis. Example: a 16-character title
        // keeps its first 12 characters and gains three dots.
        if (bookTitle.length() > 12)
        { bookTitle = bookTitle.substring(0, 12) + "..."; }

        deletMsg = "آیا می خواهید کتاب '" + bookTitle + "' را حذف نمایید؟" +
                   "\nبرای بازگرداندن کتاب حذف شده از طریق سایت اقدام نمایید";

        title.setText(deletMsg);
        final Button delete_bookBtn = ((Button) view.findViewById(R.id.add_btn_Bas));
        final Button confirmBtn     = (Button) view.findViewById(R.id.buy_btn_Bas);
        title.setTypeface(MainActivity.getIrSansBoldTitle(context));
        delete_bookBtn.setText("بی خیال");
        confirmBtn.setText("حذف کتاب");
        delete_bookBtn.setTypeface(MainActivity.getIrSansBoldTitle(context));
        confirmBtn.setTypeface(MainActivity.getIrSansBoldTitle(context));
        // The button held in confirmBtn performs the deletion and closes the dialog.
        confirmBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteBookFromServer(book, position);

                dialog.dismiss();
            }
        });
        // The button held in delete_bookBtn only cancels the dialog.
        delete_bookBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Adds the book to the server-side basket. It returns early without a request when the network
     * check fails.
     */
    private void addToCart(final HoldBook book)
    {
        if (!(MainActivity.checkNetworkAvailable(context, true)))
        { return; }

        String url = "";

        try
        {
            // The request carries session, username, password and book_id. If building it throws,
            // url stays empty and the request below is still created.
            SignedRequest request = ConfigClass.createRequest(context, ApiMethods.BASKET_ADD, true)
                    .addParam(
                              "session", ConfigClass.getSession(context))
                    .addParam("username", ConfigClass.getUsername(context))
                    .addParam("password", ConfigClass.getPassword(context));
            request.addParam("book_id", book.bookId);
            url = ConfigClass.buildRequestUrl(request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(ApiMethods.COMMENT_READ, e.getMessage());
        }

        ApiRequest apiRequest = new ApiRequest(context, url, "nokey", "nocache", true);

        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback()
        {
            @Override
            public void onSuccessJSONObject(JSONObject object)
            {
                try
                {
                    String message = object.getString("message");

                    // On success a continue dialog appears and the basket count is stored in
                    // ConfigClass and shown in Persian digits on MainActivity's counter.
                    if (object.getJSONObject("output").getBoolean("result"))
                    {
                        SyviLix.showContinueDialog(context, message);
                        int basketSize = object.getJSONObject("output").getInt("item_count");

                        ConfigClass.basketSize = basketSize;
                        ((MainActivity) context).basketCountText.setText(PersianFormatter.convertDigitsToPersian(String.valueOf(basketSize)));
                    }
                    else
                    {
                        // A failed result with exist true means a cancel dialog; any other failure
                        // shows a generic error message.
                        if (object.getJSONObject("output").getBoolean("exist"))
                        { SyviLix.showCancelDialog(context, message); }
                        else
                        { MessageDialog.showMessage(context, "اشکال در افزودن کتاب به سبد خرید !", R.color.sync_fail_message, 0, R.drawable.fail); }
                    }

                    // Any non-empty server message is also shown in its own one-button dialog, on
                    // top of whichever dialog the branches above opened.
                    if (!(message.equals("")))
                    {
                        final TwoButtonDialog alert = new TwoButtonDialog(context, true, "", message, context.getString(R.string.ok), R.color.green_v6, "", R.color.white);
                        alert.listener = new ClickListener()
                        {
                            @Override
                            public void onOneClick()
                            {
                                alert.closeDialog();
                            }

                            @Override
                            public void onTwoClick()
                            {

                            }
                        };
                        alert.showDialog();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // A network or request error is ignored. The user gets no feedback.
            @Override
            public void onError()
            {

            }
        };

        apiRequest.send(false, false);
    }

    /**
     * Starts DownloadService for the book. The work runs inside the Picasso target, so the
     * download starts only after the cover loads; if the cover fails, onBitmapFailed does nothing
     * and no download starts.
     */
    private void downloadBook(final HoldBook book)
    {
        book.isAudio();

        final Target target = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {

                try
                {
                    SignedRequest request = ConfigClass.createRequest(context, ApiMethods.BOOKS_DOWNLOAD, true);
                     request.addParam("session", ConfigClass.getSession(context))
                             .addParam("book_id", book.bookId);
                    final String url = ConfigClass.buildRequestUrl(request);

                    // A sample file is downloaded when the book is not free and isPaid() is true.
                    // It gets its own file name so it does not overwrite the full book's file.
                    boolean downloadSample = (!book.free && book.isPaid());
                    String fileName = book.fileName;

                    if (downloadSample){
                        if(book.isEpub()){
                            // Example: abc.epub becomes sample_abc_nemune.epub, and a PDF name is
                            // rewritten the same way with .pdf.
                            fileName = "sample_" + book.fileName.replace(".epub", "_nemune.epub");
                        }else{
                            fileName = "sample_" + book.fileName.replace(".pdf", "_nemune.pdf");
                        }

                    }

                    // The service downloads to the temp path and moves the result to the final
                    // path in dataDir. That is where openBook and removeBook look for the file.
                    final Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra("TEMP_PATH", MainActivity.getTempDir() + "/" + fileName);
                    intent.putExtra("FINAL_PATH", MainActivity.dataDir + "/" + fileName);
                    intent.putExtra("URL", url);
                    intent.putExtra("NAME", book.bookTitle);
                    intent.putExtra("ID", book.bookId);
                    intent.putExtra("fileName", fileName);
                    Matrix m = new Matrix();
                    m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                    new RectF(0, 0, 250, 250),
                                    Matrix.ScaleToFit.CENTER);
                    Bitmap scaledBitmap = Bitmap.createBitmap(
                                                              bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                    // The cover is scaled to fit 250 by 250, as for shortcuts, before it is put in
                    // the intent as the icon.
                    intent.putExtra("icon", scaledBitmap);
                    // The file name is registered in the shared downloadingBooks set before the
                    // service starts.
                    DownloadService.downloadingBooks.add(fileName);
                    context.startService(intent);
                    ConfigClass.sendEvent(context, "downloadBookFromGrid");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

         // noFade has no visible effect here, because the bitmap goes to a Target, not an
         // ImageView.
         Picasso.with(context)
                 .load(ConfigClass.cdnUrl + book.bookImage)
                 .placeholder(R.drawable.placeholder)
                 .noFade()
                 .into(target);
    }

    /**
     * Sends the server delete request. Only a true output.result removes the book locally, through
     * removeBook with deleteServer true.
     */
    private void deleteBookFromServer(final HoldBook book, final int position)
    {
        String url = "";

        try
        {
            SignedRequest request = ConfigClass.createRequest(context, ApiMethods.BOOK_DELETE, true).addParam("session", ConfigClass.getSession(context))
                    .addParam("book_id", book.bookId);
            url = ConfigClass.buildRequestUrl(request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ApiRequest apiRequest = new ApiRequest(context, url, "nokey", "nocache", true);

        apiRequest.encrypted = true;
        apiRequest.callback = new JsonResponseCallback()
        {
            @Override
            public void onSuccessJSONObject(JSONObject object)
            {
                try
                {
                    object.getString("message");

                    // A false result and a request error both show the same failure message and
                    // leave the list unchanged.
                    if (object.getJSONObject("output").getBoolean("result"))
                    { removeBook(book, position, true); }
                    else
                    { MessageDialog.showMessage(context, "اشکال در حذف کتاب !", R.color.sync_fail_message, 0, R.drawable.fail); }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError()
            {
                MessageDialog.showMessage(context, "اشکال در حذف کتاب !", R.color.sync_fail_message, 0, R.drawable.fail);
            }
        };
        apiRequest.send(false, false);
    }

    /**
     * Sorts the list currently shown in place. When no filter has run, that is the same object as
     * allBooks, so the unfiltered order changes too.
     */
    public void sortBooks()
    {
        Collections.sort(books, new Comparator()
        {
            @Override
            public int compare(Object first, Object second)
            {
                return (compareBooks((HoldBook) first, (HoldBook) second));
            }

            public int compareBooks(final HoldBook first, final HoldBook second)
            {
                // The arguments are swapped, so the book with the larger lastUpdate comes first.
                // If first has the larger value, second.compareTo(first) is negative and first
                // sorts earlier.
                return second.lastUpdate.compareTo(first.lastUpdate);
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once per inflated layout so that bindBookView does not look them up
     * again on every bind.
     */
    class BookViewHolder
            extends RecyclerView.ViewHolder
    {
        ResizableImageView thumbnail;
        ImageView cloudIcon;
        ImageView menuIcon;
        TextView  titleView;
        TextView  authorView;
        TextView  sampleLabel;
        ProgressBar loadingProgress;
        ProgressBar readingProgress;
        ImageView audioIcon;

        BookViewHolder(View view)
        {
            super(view);
            thumbnail = (ResizableImageView) view.findViewById(R.id.thumbnail);
            cloudIcon = (ImageView) view.findViewById(R.id.img_cloud);
            menuIcon = (ImageView) view.findViewById(R.id.menu);
            titleView = (TextView) view.findViewById(R.id.lbl_title);
            authorView = (TextView) view.findViewById(R.id.lbl_author);
            sampleLabel = (TextView) view.findViewById(R.id.thumbnailSample);
            loadingProgress = (ProgressBar) view.findViewById(R.id.progressLoading);
            readingProgress = (ProgressBar) view.findViewById(R.id.reading_progress);
            audioIcon = (ImageView) view.findViewById(R.id.audioFormatView);
        }
    }

    /**
     * Filters allBooks by a case-insensitive substring match on title or author. Filter runs
     * performFiltering on a worker thread and publishResults on the main thread.
     */
    class BookFilter
            extends Filter
    {
        private BookFilter()
        {
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint)
        {
            final FilterResults results = new FilterResults();

            // A null or empty query skips matching and republishes allBooks itself, which restores
            // the full list.
            if (constraint != null && (constraint.length() > 0))
            {
                final ArrayList<HoldBook> filtered = new ArrayList<HoldBook>();

                for (int i = 0; i < allBooks.size(); i++)
                {
                    // Both sides are upper-cased, so searching for abc matches a title containing
                    // ABC. A book is kept if either its title or its author matches.
                    if (allBooks.get(i).bookTitle.toUpperCase().contains(constraint.toString().toUpperCase()) || allBooks.get(i).author.toUpperCase().contains(constraint.toString().toUpperCase()))
                    { filtered.add(allBooks.get(i)); }
                }

                results.count = filtered.size();
                results.values = filtered;
            }
            else
            {
                results.count = allBooks.size();
                results.values = allBooks;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Replaces the reference rather than copying into the old list. Later removals through
            // books then change only the filtered list, and allBooks is no longer touched.
            books = (ArrayList<HoldBook>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * bindBookView only ever assigns these two values, and it uses epub for every book that is not
     * audio.
     */
    public enum TypeOfBook
    {
        audio,
        epub
    }

    /**
     * The kinds of list this adapter can show. listType picks the menus and decides which actions
     * drop a row from books.
     */
    public enum Type
    {
        allMyBooks, allFavBooks, allReadingBooks, allHasReadBooks, allMyDownloadBooks,
        allAudioBooks
    }
}
