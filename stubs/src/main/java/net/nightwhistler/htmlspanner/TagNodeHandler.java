// Replacement for the HtmlSpanner library (not served): turns one tag's text into spans.
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

public abstract class TagNodeHandler {

    /** Called after the node's children were appended to builder, between start and end. */
    public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, Style style, SpanStack spanStack);
}
