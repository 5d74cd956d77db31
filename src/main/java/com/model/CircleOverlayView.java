/*
 * Dims this LinearLayout by covering its children with a translucent black layer that has a
 * transparent circle at centerX, centerY with the set radius. dispatchDraw first draws the
 * children and then a cached full-size overlay bitmap, which createOverlay builds whenever the
 * cache is null. onLayout drops the cache on every layout pass, so the bitmap follows the view's
 * current size. The centre and radius are read only while the bitmap is being rebuilt.
 */
package com.model;

import com.fennodor.neyestan.white.R;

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


public class CircleOverlayView extends LinearLayout {

    public CircleOverlayView(Context context) {
        super(context);
    }

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getCenterX() {
        return centerX;
    }

    /**
     * The setters only store values. They neither clear the cached bitmap nor request a redraw, so
     * a new centre or radius appears only after a later layout pass rebuilds the overlay.
     */
    public void setCenterX(float x) {
        centerX=x;
    }

    public float getSizeW() {

        return sizeW;
    }

    public void setSizeW(float x) {
        sizeW=x;
    }

    public float getOverlayHeight() {

        return overlayHeight;
    }

    public void setOverlayHeight(float x) {
        overlayHeight=x;
    }

    public void setRadius(float radius){
        this.radius = radius;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float y) {
        centerY=y;
    }
    public int getShape(){
        return  shape;
    }
    public void setShape(int sh){
        shape = sh;
    }



    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The overlay at the view's size. Null means the next dispatchDraw must rebuild it through
     * createOverlay.
     */
    private Bitmap overlayBitmap;
    private int shape=0;
    private float centerY,radius,centerX,sizeW,overlayHeight;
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
    protected void createOverlay() {
        try {
            // dispatchDraw comes here only once the view has a width and a height, which
            // createBitmap needs.
            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas overlayCanvas = new Canvas(overlayBitmap);
            RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(android.R.color.black));
            // An alpha of 170 out of 255 leaves the dimming layer about two-thirds opaque.
            paint.setAlpha(170);
            overlayCanvas.drawRect(outerRectangle, paint);


            paint.setColor(0x00);
            // SRC_OUT keeps the source times one minus the destination alpha. The source colour
            // here is fully transparent, so every pixel the circle covers becomes clear, which
            // punches a hole through the dark layer.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            float x = (getWidth()/2);
            float y = (getHeight()/2);
            float defaultRadius = getResources().getDimensionPixelSize(R.dimen.radius);

            // The centre-of-view values and defaultRadius above are overwritten or unused;
            // only the set centre and radius decide where the circle goes.
            x = centerX;y=centerY;
            overlayCanvas.drawCircle(x, y, radius, paint);
        }
        catch (Exception e){
            // Failures are only printed; nothing is rethrown to the caller.
            e.printStackTrace();
        }


    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This runs on every layout pass, whether or not changed is true. The next dispatchDraw
        // therefore rebuilds the overlay with the current size, centre and radius.
        overlayBitmap = null;
    }
}
