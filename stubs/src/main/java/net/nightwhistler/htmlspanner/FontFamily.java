// Replacement for the HtmlSpanner library (not served): a named family of typefaces.
package net.nightwhistler.htmlspanner;

public class FontFamily {

    private final String name;

    public FontFamily(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
