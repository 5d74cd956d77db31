/*
 * Reports a tap on a drawable and which of four sides it sits on.
 */
package com.selbenor;

interface DrawableClickListener {
    public static enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT};
    public void onDrawableClick(DrawablePosition target);
}
