// Replacement for the HtmlSpanner library (not served): a CSS length such as "32dp" or "1.5em".
package net.nightwhistler.htmlspanner.style;

public class StyleValue {

    public enum Unit {PX, DP, EM}

    private final float value;
    private final Unit unit;

    public StyleValue(float value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static StyleValue parse(String text) {
        String t = text.trim().toLowerCase();
        for (Unit unit : Unit.values())
            if (t.endsWith(unit.name().toLowerCase()))
                return new StyleValue(Float.parseFloat(t.substring(0, t.length() - 2)), unit);
        return new StyleValue(Float.parseFloat(t), Unit.PX);
    }
}
