package com.selbenor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that reports a tap on one of its compound drawables to its DrawableClickListener.
 */
public class EditTextClickable extends EditText {

    private DrawableClickListener clickListener;

    public EditTextClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = getCompoundDrawables();
            int x = (int) event.getX(), y = (int) event.getY();
            if (drawables[0] != null && x <= getPaddingLeft() + drawables[0].getBounds().width()) {
                clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.LEFT);
                return true;
            }
            if (drawables[2] != null && x >= getWidth() - getPaddingRight() - drawables[2].getBounds().width()) {
                clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.RIGHT);
                return true;
            }
            if (drawables[1] != null && y <= getPaddingTop() + drawables[1].getBounds().height()) {
                clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.TOP);
                return true;
            }
            if (drawables[3] != null && y >= getHeight() - getPaddingBottom() - drawables[3].getBounds().height()) {
                clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.BOTTOM);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
