// Replacement for the HtmlSpanner library (not served): how a tag's text is shown.
package net.nightwhistler.htmlspanner.style;

public class Style {

    public enum TextAlignment {LEFT, CENTER, RIGHT}

    public enum FontWeight {NORMAL, BOLD}

    public enum DisplayStyle {BLOCK, INLINE}

    private TextAlignment textAlignment;
    private FontWeight fontWeight;
    private DisplayStyle displayStyle;
    private StyleValue fontSize;
    private Integer color;

    public Style setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Style setFontWeight(FontWeight fontWeight) {
        this.fontWeight = fontWeight;
        return this;
    }

    public Style setDisplayStyle(DisplayStyle displayStyle) {
        this.displayStyle = displayStyle;
        return this;
    }

    public Style setFontSize(StyleValue fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Style setColor(int color) {
        this.color = color;
        return this;
    }
}
