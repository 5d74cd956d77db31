/*
 * Shows page items as thumbnails, rendering each page image off the UI thread and caching a JPEG
 * copy on disk. getView fills a recycled row, sizes its image view from the first page's
 * proportions and calls loadThumbnail. loadThumbnail ties a ThumbnailLoadTask to the ImageView
 * through an AsyncDrawable. When a row is bound again, cancelPotentialWork reads that drawable and
 * either cancels a task for a different page or skips starting a duplicate. A finished task draws
 * only if it is still the one attached to its view, and reverseOrder equal to 1 counts item pages
 * from the end of the document for both the label and the rendered page.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import android.os.AsyncTask;
import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DocumentThumbnailAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PageItem> items;
    private Drawable placeholderDrawable;
    private Bitmap placeholder;
    private String thumbDir = "";
    private MuPDFCore document;
    /**
     * A value of 1 selects reversed numbering; any other value keeps item pages in document order.
     */
    int reverseOrder = 1;

    public DocumentThumbnailAdapter(Context context, MuPDFCore document, ArrayList<PageItem> items, int reverseOrder) {
        super();
        this.context = context;
        this.items = items;
        this.document = document;
        this.reverseOrder = reverseOrder;
        // Thumbnails of every document share this one folder; getThumbnailFile tells them apart by
        // a prefix derived from the file path and by page index.
        thumbDir =  StorageUtils.getAppDir(this.context) + "/thumbnail";
        File thumbDirPath = new File(thumbDir);
        if (!thumbDirPath.exists())
            thumbDirPath.mkdirs();
        placeholder = null;
        // The placeholder bitmap is null, so the AsyncDrawable set on a view draws nothing until
        // its task delivers a page image.
        placeholderDrawable = new BitmapDrawable(this.context.getResources(), placeholder);
        // Only page 0's size is read, and getView scales every row's image height from this one
        // ratio.
        PointF pageWitAndHeight = this.document.getSinglePageSize(0);
        this.pageWidth = pageWitAndHeight.x;
        this.pageHeight = pageWitAndHeight.y;
    }


    /**
     * Measured height of a thumbnail ImageView; it stays 0 until a measurement returns a non-zero
     * value.
     */
    private float thumbHeight;
    private float pageWidth;
    private float pageHeight;
    private float scaledHeight;
    private int scaledHeightPx = 0;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.thumbnail_item, parent, false);
        } else {
            view = convertView;
        }
        ViewHelper views = new ViewHelper(view);
        int pageNum;
        // With 10 pages, item page 0 is labelled 10 when reversed and 1 otherwise;
        // ThumbnailLoadTask maps the same item to document index 9 or 0, so label and image agree.
        if (reverseOrder == 1)
            pageNum = this.document.countDocumentPages() - items.get(position).page;
        else
            pageNum = items.get(position).page + 1;
        views.find(R.id.ThumbnailNumber).text(PersianDigits.toPersianDigits("" + (pageNum)));
        views.find(R.id.thumbImg).visibility(View.VISIBLE);
        views.find(R.id.ThumbnailNumber).textColor(context.getResources().getColor(android.R.color.black));
        // The row is tagged with the item's own page, not the reversed number shown.
        view.setTag(items.get(position).page);
        // If the view has not been measured yet this stays 0 and is retried on later calls.
        if (thumbHeight == 0) {
            thumbHeight = views.find(R.id.ThumbnailPageImageView).getImageView().getMeasuredHeight();
        }
        // Example: a 600×800 first page with thumbHeight 200 gives 0.75 × 200 = 150.
        scaledHeight = (pageWidth / pageHeight) * thumbHeight;


        // Truncates to whole pixels, so 150.6 becomes 150; while thumbHeight is 0 the result is 0
        // and the view height is left alone.
        if (scaledHeight != scaledHeightPx) {
            scaledHeightPx =  (int) scaledHeight;
        }
        if (scaledHeightPx != 0)
            views.find(R.id.ThumbnailPageImageView).height(scaledHeightPx, false);
        loadThumbnail(views.find(R.id.ThumbnailPageImageView).getImageView(), items.get(position).page);
        return view;
    }

    /**
     * Runs on the UI thread, and the AsyncDrawable must be set before execute so that a rebind of
     * the same view can find and cancel this task.
     */
    private void loadThumbnail(ImageView thumbView, int page) {
        if (cancelPotentialWork(thumbView, page)) {
            final ThumbnailLoadTask thumbTask = new ThumbnailLoadTask(thumbView, page);
            final AsyncDrawable timeDrawable =
                    new AsyncDrawable(context.getResources(), placeholder, thumbTask);
            thumbView.setImageDrawable(timeDrawable);
            thumbTask.execute();
        }
    }

    //  Checks if another running task is already associated with the ImageView.
    public static boolean cancelPotentialWork(ImageView thumbView, int position) {
        // True tells the caller to start a new task; it is false only when the view already has a
        // live task for the same item page.
        boolean result = true;
        final ThumbnailLoadTask currentTask = getLoadTask(thumbView);
        if (currentTask != null) {
            // If the running task renders another page,
            // cancel it so a new task can be set
            if (currentTask.itemPage != position) {
                // cancel(true) may interrupt doInBackground, and showThumbnail then discards the
                // result through isCancelled.
                currentTask.cancel(true);
            } else {
                // The same page is already loading,
                // we do not need another task
                result = false;
            }
        }
        return result;
    }

//    Retrieves the task associated with a ImageView

    private static ThumbnailLoadTask getLoadTask(ImageView thumbView) {
        // Returns null for a null view, for a view showing any other drawable, or when the task
        // has already been garbage collected.
        if (thumbView != null) {
            Drawable drawable = thumbView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable timeDrawable = (AsyncDrawable) drawable;
                return timeDrawable.getTask();
            }
        }
        return null;
    }

    // A custom Drawable that will be attached to the imageView

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable held by the view does not keep a finished or abandoned task alive.
         */
        private final WeakReference<ThumbnailLoadTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ThumbnailLoadTask currentTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(
                    currentTask);
        }

        //        Gets the task associated with this drawable.
        public ThumbnailLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Renders one page on a background thread and hands the bitmap to its ImageView on the UI
     * thread.
     */
    class ThumbnailLoadTask extends AsyncTask<Integer, Void, File> {
        private final WeakReference<ImageView> imageRef;
        private ImageView imageView;
        private ViewHelper viewHelper;
        private Bitmap pageBitmap = null;
        private Drawable drawable = null;
        private int pageIndex;
        // the item's page, as loadThumbnail is given it
        private final int itemPage;

        public ThumbnailLoadTask(ImageView imageView, int pageIndex) {
            this.imageRef = new WeakReference<>(imageView);
            this.itemPage = pageIndex;
            // Converts the item page to a document index: with 10 pages, item 2 reversed renders
            // index 7.
            if (reverseOrder == 1)
                this.pageIndex = (document.countDocumentPages() - pageIndex) - 1;
            else
                this.pageIndex = pageIndex;
            this.imageView = imageView;
            viewHelper = new ViewHelper(context);
        }

        @Override
        protected File doInBackground(Integer... params) {
            // Writes or reuses the cached JPEG first, then renders a separate bitmap, which is
            // what gets displayed; the File only signals success to showThumbnail.
            File thumbNailFile = getThumbnailFile(pageIndex);
            pageBitmap = renderPageBitmap(pageIndex);
            return thumbNailFile;

        }

        @Override
        protected void onPostExecute(File imgFile) {
            showThumbnail(imgFile);
        }

        protected void showThumbnail(File imgFile) {
            if (isCancelled()) {
                imgFile = null;
            }
            // getThumbnailFile returns a non-null File on every shown path, so display depends on
            // cancellation, on the view still existing and on the identity check below.
            if (imageRef != null && imgFile != null) {
                ImageView referencedView = imageRef.get();
                ThumbnailLoadTask currentTask = getLoadTask(referencedView);
                // A recycled view may have been bound to another page since; only the task whose
                // drawable is still on the view shows its bitmap, so an older result never
                // replaces a newer one.
                if (this == currentTask) {
                    if (referencedView != null) {
                        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
                        viewHelper.wrap(referencedView).image(pageBitmap).animate(fadeIn);
                    }
                }
            }
        }
    }

    /**
     * Renders 130 dp tall with width from the page's aspect ratio: at 320 dpi the height is 260
     * px, and a 600×800 page gives 195 px wide.
     */
    public Bitmap renderPageBitmap(int pageIndex) {
        PointF pageSize = document.getPageSize(pageIndex);
        int rdHeight = (int) dpToPx(130.0F, this.context);
        // A zero height arises when densityDpi is 0; 120 px keeps createBitmap, which rejects zero
        // dimensions, from failing.
        if (rdHeight == 0) {
            rdHeight = 120;
        }
        int rdWidth = (int) ((pageSize.x / pageSize.y) * rdHeight);
        Point thumbSize = new Point(rdWidth, rdHeight);
        Bitmap b = Bitmap.createBitmap(thumbSize.x, thumbSize.y, Bitmap.Config.ARGB_8888);
        document.drawThumbnailPage(b, pageIndex, thumbSize.x, thumbSize.y, 0, 0, thumbSize.x, thumbSize.y);
        return b;
    }

    public File getThumbnailFile(int pageIndex) {
        // The cache name joins the document's path-derived prefix with the document page index,
        // giving one JPEG per page per document.
        String thumb = thumbDir + "/" + document.getFilePathReplace() + "_" +  pageIndex;
        File fileThumb = new File(thumb);
        try {
            // A readable existing file is returned without rendering; if the check throws, the
            // file is deleted and regenerated.
            if ((fileThumb.exists() && fileThumb.canRead())) {
                return fileThumb;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileThumb.delete();
        }
        // The aspect ratio here comes from getSinglePageSize, while renderPageBitmap uses
        // getPageSize.
        PointF pageSize = this.document.getSinglePageSize(pageIndex);
        int rdHeight = (int) dpToPx(130.0F, this.context);
        if (rdHeight == 0) {
            rdHeight = 120;
        }
        int rdWidth = (int) ((pageSize.x / pageSize.y) * rdHeight);
        Point thumbSize = new Point(rdWidth, rdHeight);
        Bitmap b = Bitmap.createBitmap(thumbSize.x, thumbSize.y, Bitmap.Config.ARGB_8888);
        document.drawThumbnailPage(b, pageIndex, thumbSize.x, thumbSize.y, 0, 0, thumbSize.x, thumbSize.y);
        FileOutputStream out;
        try {
            // If the file cannot be opened it is deleted and the unwritten File is still returned,
            // so the caller sees a non-null result.
            out = new FileOutputStream(fileThumb);
        } catch (FileNotFoundException e) {
            fileThumb.delete();
            e.printStackTrace();
            return fileThumb;
        }
        // Saves as JPEG at quality 75 into the open stream, which is then closed regardless of
        // what compress returned.
        b.compress(Bitmap.CompressFormat.JPEG, 75, out);
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileThumb;
    }

    /**
     * Same conversion as UiUtils.dpToPx: dp × densityDpi / 160.
     */
    private static float dpToPx(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160);
    }
}
