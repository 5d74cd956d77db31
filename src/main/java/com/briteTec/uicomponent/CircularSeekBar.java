/*
 * Draws a full grey ring with a blue arc over it whose sweep is progress/max of a turn; either
 * setter stores its value and invalidates to redraw.
 */
package com.briteTec.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with progress out of max.
 */
public class CircularSeekBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100, progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(6);
        track.setColor(0xFFE0E0E0);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(6);
        fill.setColor(0xFF1E88E5);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 3-pixel inset is half the 6-pixel stroke, so the stroke stays inside the view's
        // bounds.
        RectF ring = new RectF(3, 3, getWidth() - 3, getHeight() - 3);
        canvas.drawArc(ring, 0, 360, false, track);
        // The arc starts at -90 degrees, the top, and sweeps clockwise: progress 25 of 100 gives
        // 90 degrees. With max of 0 or less only the track is drawn, which avoids dividing by
        // zero.
        if (max > 0)
            canvas.drawArc(ring, -90, 360f * progress / max, false, fill);
    }
}
