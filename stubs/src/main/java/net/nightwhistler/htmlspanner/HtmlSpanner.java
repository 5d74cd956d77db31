// Replacement for the HtmlSpanner library (not served): turns HTML into styled text, with
// htmlcleaner parsing the markup and a handler per tag.
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.util.HashMap;
import java.util.Map;

import net.nightwhistler.htmlspanner.handlers.HeaderHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class HtmlSpanner {

    private final Map<String, TagNodeHandler> handlers = new HashMap<>();

    public HtmlSpanner() {
        for (int i = 1; i <= 6; i++)
            registerHandler("h" + i, new HeaderHandler(1.6f - i * 0.1f, 0));
        TagNodeHandler bold = new StyleHandler(Typeface.BOLD), italic = new StyleHandler(Typeface.ITALIC);
        registerHandler("b", bold);
        registerHandler("strong", bold);
        registerHandler("i", italic);
        registerHandler("em", italic);
    }

    public void registerHandler(String tagName, TagNodeHandler handler) {
        handlers.put(tagName, handler);
    }

    public Spannable fromHtml(String html) {
        TagNode root = new HtmlCleaner().clean(html == null ? "" : html);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpanStack spanStack = new SpanStack();
        walk(root, builder, spanStack);
        spanStack.applySpans(builder);
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n')
            builder.delete(builder.length() - 1, builder.length());
        return builder;
    }

    private void walk(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
        String name = node.getName();
        if (name.equals("head") || name.equals("script") || name.equals("style"))
            return;
        int start = builder.length();
        for (Object child : node.getAllChildren()) {
            if (child instanceof ContentNode)
                builder.append(((ContentNode) child).getContent().replaceAll("\\s+", " "));
            else if (child instanceof TagNode)
                walk((TagNode) child, builder, spanStack);
        }
        TagNodeHandler handler = handlers.get(name);
        if (handler != null)
            handler.handleTagNode(node, builder, start, builder.length(), new Style(), spanStack);
        else if (name.equals("p") || name.equals("div") || name.equals("br") || name.equals("li"))
            builder.append("\n");
    }

    private static class StyleHandler extends TagNodeHandler {
        private final int typeface;

        StyleHandler(int typeface) {
            this.typeface = typeface;
        }

        @Override
        public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, Style style, SpanStack spanStack) {
            spanStack.pushSpan(new StyleSpan(typeface), start, end);
        }
    }
}
