/*
 * Converts dp values to whole device pixels using a context's display metrics. At class load it
 * also fills a 64-character base64 alphabet and a 128-entry table that maps character codes back
 * to their positions.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

public class DensityUtil {

	public static boolean debugMode = false;
	
	private static boolean initialized = false;

	private static Map<String, Long> timestampCache = new HashMap<String, Long>();

	private static final char[] base64Chars = new char[64];

	private static final byte[] base64Values = new byte[128];

	// base64 alphabet and its reverse lookup table
	static {
		int index = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			base64Chars[index++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			base64Chars[index++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			base64Chars[index++] = c;
		}
		base64Chars[index++] = '+';
		base64Chars[index++] = '/';
		// Every code starts at -1, so any character outside the alphabet looks up as -1.
		for (int i = 0; i < base64Values.length; i++) {
			base64Values[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			base64Values[base64Chars[i]] = (byte) i;
		}
	}


	public static int dpToPx(final Context context, final float dps) {
		final Resources resources = context.getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dps, metrics);
		// The cast truncates: 3 dp at density 1.5 is 4.5 px and returns 4.
		return (int) (px);
	}

}
