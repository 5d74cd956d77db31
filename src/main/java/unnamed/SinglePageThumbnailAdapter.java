/*
 * Lists every single page of a document as a thumbnail, rendering page bitmaps off the UI thread
 * with no disk cache. Positions are single-page indices. getView labels each row position + 1,
 * highlights the row matching the hosting MainPDFActivity's current page and starts a load through
 * loadThumbnail. Each ImageView carries an AsyncDrawable that weakly points to its
 * ThumbnailLoadTask. A rebind can therefore cancel a task for another page, and a finished task
 * draws only if it is still attached.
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
import com.artifex.mupdfdemo.MainPDFActivity;
import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.lang.ref.WeakReference;

public class SinglePageThumbnailAdapter extends BaseAdapter {
    private Context context;
    private Drawable placeholderDrawable;
    private Bitmap placeholder;
    private String thumbDir;
    private MuPDFCore document;
    /**
     * A value of 1 means the activity's display pages run backward, which changes how the current
     * page is found for highlighting.
     */
    int reverseOrder = 1;

    public SinglePageThumbnailAdapter(Context context, MuPDFCore document, int reverseOrder) {
        super();
        this.context = context;
        this.document = document;
        this.reverseOrder = reverseOrder;
        // With no file path, thumbDir stays null and no directory is made.
        if(this.document.getFilePath() != null) {
            // Each document gets its own folder under Thumbnail, named from its file path by
            // StorageUtils.toFolderName.
            thumbDir = StorageUtils.getAppDir(this.context) + "/Thumbnail/" + StorageUtils.toFolderName(this.document.getFilePath());

            File file = new File(thumbDir);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }

        }


        placeholder = null;
        placeholderDrawable = new BitmapDrawable(this.context.getResources(), placeholder);
        // Only page 0's proportions drive every row's image height in getView.
        PointF pageWitAndHeight = this.document.getSinglePageSize(0);
        this.pageWidth = pageWitAndHeight.x;
        this.pageHeight = pageWitAndHeight.y;
    }


    private float thumbHeight;
    private float pageWidth;
    private float pageHeight;
    private float scaledHeight;
    private int scaledHeightPx = 0;

    @Override
    public int getCount() {
        // Counts single pages, so position runs from 0 to countSinglePages() − 1 and is used
        // directly as the render index.
        return document.countSinglePages();
    }

    @Override
    public Object getItem(int position) {
        // The item is its own position, boxed as an Integer.
        return position;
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
        int bookPageNum;
        // The context must be a MainPDFActivity or the cast throws. Reversed example: with 20
        // display pages and mCurrentPage 0, display page 19 is looked up.
        if (reverseOrder == 1)
            bookPageNum = document.getDocumentPage(((MainPDFActivity) context).core.countDisplayPage() - ((MainPDFActivity) context).mCurrentPage - 1);
        else
            bookPageNum = document.getDocumentPage(((MainPDFActivity) context).mCurrentPage);
        ViewHelper views = new ViewHelper(view);
        // Labels are not reversed here, so position 0 is always labelled 1.
        views.find(R.id.ThumbnailNumber).text(PersianDigits.toPersianDigits("" + (position + 1)));
        // Set on every bind because rows are recycled from the same layout.
        views.find(R.id.thumbImg).visibility(View.GONE);
        // The current page gets the navy background and the others get the button drawable; both
        // branches set the text black.
        if (bookPageNum == position) {
            views.find(R.id.ThumbnailLayoutView).background(R.color.fennodor_navy_blue_new);
            views.find(R.id.ThumbnailNumber).textColor(context.getResources().getColor(android.R.color.black));
        } else {
            views.find(R.id.ThumbnailLayoutView).background(R.drawable.button);
            views.find(R.id.ThumbnailNumber).textColor(context.getResources().getColor(android.R.color.black));
        }
        // The tag is the single-page position.
        view.setTag(position);
        // Stays 0 and is retried on later binds while the view is unmeasured.
        if (thumbHeight == 0) {
            thumbHeight = views.find(R.id.ThumbnailPageImageView).getImageView().getMeasuredHeight();
        }
        // A 600×800 first page with thumbHeight 200 gives 150; the height is applied only once
        // that value is non-zero.
        scaledHeight = (pageWidth / pageHeight) * thumbHeight;


        if (scaledHeight != scaledHeightPx) {
            scaledHeightPx =  (int) scaledHeight;
        }
        if (scaledHeightPx != 0)
            views.find(R.id.ThumbnailPageImageView).height(scaledHeightPx, false);
        loadThumbnail(views.find(R.id.ThumbnailPageImageView).getImageView(), position);
        return view;
    }

    /**
     * The AsyncDrawable is attached before execute so that cancelPotentialWork on a rebind can
     * find this task.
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
    public static boolean cancelPotentialWork(ImageView thumbView, int pageNum) {
        // Returns false only when the view's live task already renders pageNum; a task for another
        // page is cancelled and true is returned.
        boolean result = true;
        final ThumbnailLoadTask currentTask = getLoadTask(thumbView);
        if (currentTask != null) {
            // If the running task renders another page,
            // cancel it so a new task can be set
            if (currentTask.pageIndex != pageNum) {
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
         * Weak, so the drawable does not keep the task alive and getTask may return null after
         * collection.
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

    class ThumbnailLoadTask extends AsyncTask<Integer, Void, File> {
        private final WeakReference<ImageView> imageRef;
        private ImageView imageView;
        private ViewHelper viewHelper;
        private Bitmap pageBitmap = null;
        private Drawable drawable = null;
        private int pageIndex;

        /**
         * pageIndex is the position unchanged; rendering applies no reverse mapping.
         */
        public ThumbnailLoadTask(ImageView imageView, int pageIndex) {
            this.imageRef = new WeakReference<>(imageView);
            this.pageIndex = pageIndex;
            this.imageView = imageView;
            viewHelper = new ViewHelper(context);
        }

        @Override
        protected File doInBackground(Integer... params) {
            // Only renders; the File result is null and showThumbnail checks pageBitmap instead.
            pageBitmap = renderPageBitmap(pageIndex);
            return null;

        }

        @Override
        protected void onPostExecute(File imgFile) {
            showThumbnail(imgFile);
        }

        protected void showThumbnail(File imgFile) {
            // A cancelled task drops its bitmap so it is never shown.
            if (isCancelled()) {
                pageBitmap = null;
            }
            if (imageRef != null && pageBitmap != null) {
                ImageView referencedView = imageRef.get();
                ThumbnailLoadTask currentTask = getLoadTask(referencedView);
                // Skips the result if the view has since been bound to a newer task.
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
     * 130 dp tall with width from the aspect ratio: at 480 dpi the height is 390 px, and a 600×800
     * page gives 292 px wide.
     */
    public Bitmap renderPageBitmap(int pageIndex) {
        PointF pageSize = document.getPageSize(pageIndex);
        int rdHeight = (int) UiUtils.dpToPx(130.0F, this.context);
        // A densityDpi of 0 would give 0; 120 px avoids a zero-height bitmap.
        if (rdHeight == 0) {
            rdHeight = 120;
        }
        int rdWidth = (int) ((pageSize.x / pageSize.y) * rdHeight);
        Point thumbSize = new Point(rdWidth, rdHeight);
        Bitmap b = Bitmap.createBitmap(thumbSize.x, thumbSize.y, Bitmap.Config.ARGB_8888);
        document.drawThumbnailPage(b, pageIndex, thumbSize.x, thumbSize.y, 0, 0, thumbSize.x, thumbSize.y);
        return b;
    }
}
