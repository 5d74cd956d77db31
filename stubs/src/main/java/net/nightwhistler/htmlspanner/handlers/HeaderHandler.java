// Replacement for the HtmlSpanner library (not served): h1..h6 as a bold block of larger text.
package net.nightwhistler.htmlspanner.handlers;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

public class HeaderHandler extends TagNodeHandler {

    private final float size;

    /** size: the text's scale (1.5 when 0); margin is not drawn. */
    public HeaderHandler(float size, float margin) {
        this.size = size;
    }

    public Style getStyle() {
        return new Style().setFontWeight(Style.FontWeight.BOLD).setDisplayStyle(Style.DisplayStyle.BLOCK);
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, Style style, SpanStack spanStack) {
        spanStack.pushSpan(new RelativeSizeSpan(size > 0 ? size : 1.5f), start, end);
        spanStack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
        builder.append("\n");
    }
}
