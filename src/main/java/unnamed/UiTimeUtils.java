/*
 * Formats second counts as clock-style text and passes runnables to App.applicationHandler, either
 * at once or after a delay. The static initializer runs once per class load and builds a shared
 * StringBuilder, a Formatter that writes into it, and three reusable interpolators.
 */
package unnamed;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.Formatter;
import java.util.Locale;

public class UiTimeUtils {
	private static StringBuilder sFormatBuilder;
	private static Formatter sFormatter;
	private static final Object[] sObjectPool;
	private static final long[] sEmptyLongArray;
	private static final DecelerateInterpolator sDecelerateInterpolator;
	private static final AccelerateInterpolator sAccelerateInterpolator;
	private static final OvershootInterpolator sOvershootInterpolator;
	
	static {
		UiTimeUtils.sFormatBuilder = new StringBuilder();
		// The Formatter appends into sFormatBuilder and keeps the default locale read at class
		// load, so later locale changes do not reach it.
		UiTimeUtils.sFormatter = new Formatter(UiTimeUtils.sFormatBuilder, Locale.getDefault());
		sObjectPool = new Object[5];
		sEmptyLongArray = new long[0];
		sDecelerateInterpolator = new DecelerateInterpolator();
		sAccelerateInterpolator = new AccelerateInterpolator();
		sOvershootInterpolator = new OvershootInterpolator(4.0f);
	}
	
	/**
	 * Splits the count into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as
	 * "01:02:05". Under an hour the hour field is dropped, so 125 gives "02:05".
	 */
	public static String formatDuration(final long seconds) {
		final long hours = seconds / 3600L;
		final long minutes = seconds % 3600L / 60L;
		final long remSeconds = seconds % 60L;
		if (hours != 0L) {
			return String.format("%02d:%02d:%02d", hours, minutes, remSeconds);
		}
		return String.format("%02d:%02d", minutes, remSeconds);
	}
	
	public static void postToUi(final Runnable runnable) {
		postToUiDelayed(runnable, 0L);
	}

	/**
	 * A delay of 0 posts straight away through App.applicationHandler, and any other delay goes to
	 * postDelayed.
	 */
	public static void postToUiDelayed(final Runnable runnable, final long delayMillis) {
		if (delayMillis == 0L) {
			App.applicationHandler.post(runnable);
			return;
		}
		App.applicationHandler.postDelayed(runnable, delayMillis);
	}
}
