// Replacement for the HtmlSpanner library (not served): the spans collected while a document is
// walked, set on the text once the walk ends.
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

public class SpanStack {

    private final List<Object[]> spans = new ArrayList<>();

    public void pushSpan(Object span, int start, int end) {
        if (end > start)
            spans.add(new Object[]{span, start, end});
    }

    /** The style of a node: the handler's own style (inline CSS is not read). */
    public Style getStyle(TagNode node, Style baseStyle) {
        return baseStyle;
    }

    void applySpans(SpannableStringBuilder builder) {
        for (Object[] span : spans)
            builder.setSpan(span[0], (Integer) span[1], (Integer) span[2], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
