/*
 * Turns text and numbers into Persian-script digits. formatToman maps each decimal digit through a
 * ten-entry table and appends a currency word. The other two methods swap ASCII 0–9 for
 * U+06F0–U+06F9 by chained String.replace, one on any string and one on an int. The two string
 * arrays are public, static and not final, so any class can read or replace them.
 */
package unnamed;

public class PersianFormatter {
    public static String formatToman(String s){
        // Indexed by digit value 0–9. Character.digit(ch, 10) returns a value in that range for
        // any char that Character.isDigit accepts, so the lookup stays in bounds.
        char [] persianNumbers = new char[]{
                '\u0660','\u0661','\u0662','\u0663','\u06F4',
                '\u06F5','\u06F6','\u0667','\u0668','\u0669'};
        // A null s throws NullPointerException at s.length(); an empty s yields only the suffix.
        StringBuilder price = new StringBuilder();
        for(int i = 0; i < s.length(); i++){
            // Character.isDigit also accepts non-ASCII digits, such as Persian ones; each is
            // mapped by its value.
            if(Character.isDigit(s.charAt(i)))
                price.append(persianNumbers[Character.digit(s.charAt(i), 10)]);
            else price.append(s.charAt(i));
        }
        // Non-digits pass through, so "12,500" keeps its comma and then gets a space, the currency
        // word and a trailing space.
        return price.toString() + " " +"تومان"+" ";
    }
    public static String convertDigitsToPersian(String input){
        // Chaining is order-independent because each replacement is not an ASCII digit and cannot
        // be matched by a later step. Characters that are not ASCII digits, including other digit
        // scripts, stay unchanged.
        return input.replace("0","\u06f0")
                .replace("1","\u06f1")
                .replace("2","\u06f2")
                .replace("3","\u06f3")
                .replace("4","\u06f4")
                .replace("5","\u06f5")
                .replace("6","\u06f6")
                .replace("7","\u06f7")
                .replace("8","\u06f8")
                .replace("9","\u06f9");
    }
    public static String toPersianDigits(int numbers){
        // The int is first turned into decimal text, so -42 keeps its minus sign and becomes "-"
        // followed by U+06F4 and U+06F2.
        return String.valueOf(numbers)
                .replace("0","\u06f0")
                .replace("1","\u06f1")
                .replace("2","\u06f2")
                .replace("3","\u06f3")
                .replace("4","\u06f4")
                .replace("5","\u06f5")
                .replace("6","\u06f6")
                .replace("7","\u06f7")
                .replace("8","\u06f8")
                .replace("9","\u06f9");
    }
    /**
     * Twelve entries, read by index wherever used.
     */
    public static String[] encodedStringsPrimary = {
            "\u0178\u00c5\u00ff\u00b1\u0178\u00e0\u00ff\u00b1\u00ff\u00d8\u0178\u00e4\u0178\u00dc",
            "\u00ff\u00df\u00ff\u00b1\u00ff\u00d8\u0178\u00e4\u00ff\u00ae\u0178\u00e1\u00ff\u00a5\u00ff\u2122",
            "\u00ff\u00c6\u00ff\u00b1\u00ff\u00d8\u00ff\u00df\u00ff\u00d8",
            "\u00ff\u2122\u0178\u00e4\u00ff\u00b1",
            "\u0178\u00d6\u00ff\u00b1\u00ff\u00d8\u00ff\u00df\u00ff\u00d8",
            "\u00ff\u00a5\u0178\u00e1\u00ff\u00b1\u0178\u00e4\u0178\u00e0\u00ff\u00b1",
            "\u0178\u00d6\u0178\u00e1\u00ff\u00b1",
            "\u00ff\u00a2\u00ff\u00ae\u00ff\u00df\u0178\u00dc",
            "\u00ff\u00a2\u00ff\u221e\u00ff\u00b1",
            "\u00ff\u00d8\u0178\u00e4",
            "\u00ff\u00ae\u0178\u00e1\u0178\u00d6\u0178\u00dc",
            "\u00ff\u00df\u00ff\u2265\u0178\u00c5\u0178\u00dc\u00ff\u00d8"
    };
    /**
     * Also twelve entries, so a shared index can address both arrays.
     */
    public static String[] encodedStringsSecondary = {
            "\u221a\u00d8\u00ac\u00aa\u201a\u00c4\u00fa\u221a\u00d8\u00ac\u222b\u00ac\u00c6\u221a\u00d8\u00ac\u00aa\u00ac\u2260\u221a\u00d8\u00ac\u222b\u00ac\u2260\u221a\u00d8\u00ac\u222b\u00ac\u00a9\u221a\u00d8\u00ac\u00aa\u00ac\u2265\u221a\u00d8\u00ac\u00aa\u00ac\u00b6",
            "\u221a\u00f2\u00ac\u00df\u221a\u00d8\u00ac\u222b\u00ac\u2260\u221a\u00d8\u00ac\u222b\u00ac\u00a9\u221a\u00d8\u00ac\u00aa\u00ac\u2265\u221a\u00d8\u00ac\u222b\u201a\u00c4\u00f4\u221a\u00d8\u00ac\u00aa\u00ac\u00a8\u221a\u00d8\u00ac\u222b\u00ac\u220f\u221a\u00d8\u00ac\u222b\u201a\u00c4\u00ec",
            "\u221a\u00d8\u00ac\u222b\u00ac\u00df\u221a\u00d8\u00ac\u222b\u00ac\u00c6\u221a\u00d8\u00ac\u222b\u00ac\u00a9\u221a\u00f2\u00ac\u00df\u221a\u00d8\u00ac\u222b\u00ac\u00a9",
            "\u221a\u00d8\u00ac\u222b\u201a\u00c4\u00ee\u221a\u00d8\u00ac\u00aa\u00ac\u00a5\u221a\u00d8\u00ac\u222b\u00ac\u00c6",
            "\u221a\u00d8\u00ac\u00aa\u00ac\u00a3\u221a\u00d8\u00ac\u222b\u00ac\u00c6\u221a\u00d8\u00ac\u222b\u00ac\u00a9\u221a\u00f2\u00ac\u00df\u221a\u00d8\u00ac\u222b\u00ac\u00a9",
            "\u221a\u00d8\u00ac\u222b\u00ac\u2211\u221a\u00d8\u00ac\u00aa\u00ac\u00a8\u221a\u00d8\u00ac\u222b\u00ac\u00c6\u221a\u00d8\u00ac\u00aa\u00ac\u2265\u221a\u00d8\u00ac\u00aa\u00ac\u00c6\u221a\u00d8\u00ac\u222b\u00ac\u2260",
            "\u221a\u00d8\u00ac\u00aa\u00ac\u00a3\u221a\u00d8\u00ac\u00aa\u00ac\u00a8\u221a\u00d8\u00ac\u222b\u00ac\u00c6",
            "\u221a\u00f2\u00ac\u00a2\u221a\u00d8\u00ac\u222b\u201a\u00c4\u00f2\u221a\u00d8\u00ac\u222b\u2248\u03a9\u221a\u00d8\u00ac\u00aa\u00ac\u2022",
            "\u221a\u00f2\u00ac\u00a2\u221a\u00d8\u00ac\u222b\u00ac\u00b4\u221a\u00d8\u00ac\u222b\u00ac\u2260",
            "\u221a\u00d8\u00ac\u222b\u00ac\u00a9\u221a\u00d8\u00ac\u00aa\u00ac\u00b1",
            "\u221a\u00d8\u00ac\u222b\u201a\u00c4\u00f2\u221a\u00d8\u00ac\u00aa\u00ac\u00a8\u221a\u00d8\u00ac\u00aa\u00ac\u00a7\u221a\u00d8\u00ac\u00aa\u00ac\u00b6",
            "\u221a\u00f2\u00ac\u00df\u221a\u00d8\u00ac\u222b\u00ac\u2265\u221a\u00d8\u00ac\u00aa\u201a\u00c4\u00f9\u221a\u00d8\u00ac\u00aa\u00ac\u00ae\u221a\u00d8\u00ac\u222b\u00ac\u2122"
    };
}
