/*
 * A header tag handler for the HTML-to-spannable renderer. It bolds the tag's text, enlarges it
 * and centres it. getStyle layers bold, block display and a 32dp size on the base header style.
 * handleTagNode asks the span stack for the node's style with that style as the default, sets
 * centre alignment, and pushes size and bold spans over the node's text range.
 */
package unnamed;

import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.handlers.HeaderHandler;
import net.nightwhistler.htmlspanner.style.Style;
import net.nightwhistler.htmlspanner.style.StyleValue;

import org.htmlcleaner.TagNode;

/**
 * Renders header tags as centered, bold, enlarged text.
 */
public class HeadingHandler extends HeaderHandler {
	@Override
	public void handleTagNode(TagNode node, SpannableStringBuilder builder,
							  int start, int end, Style originalStyle, SpanStack spanStack) {
		// Resolves the style for this node, falling back to getStyle(); the centre alignment set
		// below is applied to that object.
		Style nodeStyle = spanStack.getStyle(node, getStyle());
		Style imgStyle = new Style();
		imgStyle.setTextAlignment(Style.TextAlignment.CENTER);
		imgStyle.setFontWeight(Style.FontWeight.BOLD);
		imgStyle.setDisplayStyle(Style.DisplayStyle.BLOCK);
		imgStyle.setFontSize(StyleValue.parse("64dp"));
		imgStyle.setColor(0x00FF0000);
		nodeStyle.setTextAlignment(Style.TextAlignment.CENTER);

		// A factor of 1.2 draws the text 20% larger than the surrounding size.
		RelativeSizeSpan largeText = new RelativeSizeSpan(1.2f);
		StyleSpan boldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
		spanStack.pushSpan(largeText, start, end);
		spanStack.pushSpan(boldStyle, start, end);
		// Adds a line break after the heading so the text that follows starts on a new line.
		builder.append("\n");
	}

	@Override
	public Style getStyle() {
		// Modifies the style from the superclass and returns it; the setters chain, so each one
		// returns the style.
		return super.getStyle().setFontWeight(Style.FontWeight.BOLD)
				.setDisplayStyle(Style.DisplayStyle.BLOCK)
				.setFontSize(StyleValue.parse("32dp"));
	}

	protected HeadingHandler() {
		super(0.0f, 0.0f);
	}
}
