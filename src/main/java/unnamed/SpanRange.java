/*
 * Remembers one span object, its two offsets and, when given one, the Spannable it belongs to. The
 * span can then be applied or removed later without passing those again.
 */
package unnamed;

import android.text.Spannable;
import android.text.Spanned;

/**
 * Holds a span object with its range and applies it to a Spannable.
 */
public class SpanRange {
    private Object tag;
    private Spannable spannable;
    private int start;
    private int end;

    public SpanRange() {
        reset();
    }

    /**
     * Fields start null, so a non-Spannable text leaves spannable null and the no-argument apply
     * and remove calls do nothing.
     */
    public SpanRange(CharSequence charSequence, Object span, int start, int end) {
        attach(charSequence, span, start, end);
    }

    public void applySpan() {
        applySpan(spannable);
    }

    public void applySpan(Spannable span) {
        if (span == null)
            return;
        span.removeSpan(tag); // in case it is already attached
        // Offsets may come in either order, so start 8 and end 3 span 3 to 8. INCLUSIVE_INCLUSIVE
        // lets the span grow when text is inserted at either edge.
        span.setSpan(tag, Math.min(start, end), Math.max(start, end), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public void removeSpan() {
        removeSpan(spannable);
    }

    public void removeSpan(Spannable span) {
        if (span == null)
            return;
        span.removeSpan(tag);
    }

    public void reset() {
        tag = null;
        spannable = null;
        start = 0;
        end = 0;
    }

    public void setSpan(Object tag, int start, int end) {
        this.tag = tag;
        this.start = start;
        this.end = end;
    }

    /**
     * A non-Spannable sequence keeps any earlier spannable.
     */
    public void attach(CharSequence charSequence, Object span, int start, int end) {
        if (charSequence instanceof Spannable)
            this.spannable = (Spannable) charSequence;
        setSpan(span, start, end);
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        // Checked only when assertions are enabled; otherwise a negative value is stored as is.
        assert start >= 0;
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        assert end >= 0;
        this.end = end;
    }
}
