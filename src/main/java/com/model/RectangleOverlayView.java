/*
 * Dims this LinearLayout by covering its children with a translucent black layer that has a
 * transparent rectangle cut out of it. dispatchDraw first draws the children and then a cached
 * full-size overlay bitmap, which createOverlay builds whenever the cache is null. onLayout drops
 * the cache on every layout pass. The rectangle's bounds are read only while the bitmap is being
 * rebuilt, so the setters take effect after the next layout.
 */
package com.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RectangleOverlayView extends LinearLayout {

    public RectangleOverlayView(Context context) {
        super(context);
    }

    public RectangleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public float getOverlayLeft() {
        return overlayLeft;
    }

    /**
     * Left and top take and store ints, while bottom is a float. Setters only store values and
     * neither clear the bitmap nor redraw.
     */
    public void setOverlayLeft(int x) {
        overlayLeft=x;
    }
    public float getBoxWidth() {

        return boxWidth;
    }

    public void setBoxWidth(float x) {
        boxWidth=x;
    }

    public float getOverlayBottom() {

        return overlayBottom;
    }

    public void setOverlayBottom(float x) {
        overlayBottom=x;
    }

    public float getOverlayTop() {
        return overlayTop;
    }

    public void setOverlayTop(int y) {
        overlayTop=y;
    }

    public RectangleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RectangleOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The overlay at the view's size. Null means the next dispatchDraw must rebuild it through
     * createOverlay.
     */
    private Bitmap overlayBitmap;
    @Override
    protected void dispatchDraw(Canvas canvas) {        // drawn after the children so the overlay covers them
        super.dispatchDraw(canvas);
        // nothing to cover before the view has a size
        if (getWidth() == 0 || getHeight() == 0)
            return;
        if (overlayBitmap == null) {
            createOverlay();
        }
        canvas.drawBitmap(overlayBitmap, 0, 0, null);

    }
    private float overlayBottom;
    private int  overlayTop,overlayLeft;
    private float boxWidth;
    protected void createOverlay() {

        // Unlike the circle version there is no try/catch; dispatchDraw comes here only once the
        // view has a width and a height, which createBitmap needs.
        overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas overlayCanvas = new Canvas(overlayBitmap);
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(android.R.color.black));
        // An alpha of 170 out of 255 leaves the dimming layer about two-thirds opaque.
        paint.setAlpha(170);
        overlayCanvas.drawRect(outerRectangle, paint);


        paint.setColor(0x00);
        // With SRC_OUT and a fully transparent source, every pixel under the next shape becomes
        // clear, which cuts a hole in the dark layer.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // The hole always reaches the view's right edge. For example, on a view 1080 pixels wide
        // with left 100, top 200 and bottom 500, it clears x from 100 to 1080 and y from 200 to
        // 500.
        overlayCanvas.drawRect(new RectF(overlayLeft,overlayTop,getWidth(),overlayBottom), paint);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This runs on every layout pass, whether or not changed is true, so the next dispatchDraw
        // rebuilds the overlay with the current size and bounds.
        overlayBitmap = null;
    }
}
