/*
 * A SeekBar that can run right to left. While isReversed is true, drawing is mirrored horizontally
 * and each touch's x is mirrored to match, so the drawn thumb and the touched spot agree.
 */
package net.nightwhistler.pageturner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ReversedSeekBar extends SeekBar {

    public boolean isReversed = true;

    public ReversedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas)
    {
        if (isReversed) {
            final float px = getWidth() / 2.0f;
            final float py = getHeight() / 2.0f;
            // Flips the canvas across the vertical center line before the normal drawing runs.
            canvas.scale(-1.0f, 1.0f, px, py);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isReversed) {
            final float width = getWidth();
            final float x = event.getX();
            final float y = event.getY();

            // Mirrors x across the width. With a width of 200, a touch at 50 is passed on as 150.
            final float newX = width - x;
            event.setLocation(newX, y);
        }
        return super.onTouchEvent(event);
    }
}
