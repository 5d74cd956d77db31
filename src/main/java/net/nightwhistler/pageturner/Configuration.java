/*
 * Stores the reader's settings in the app's default SharedPreferences. Each getter reads one key
 * with a fixed default, and each setter writes that key back through apply. The class holds
 * nothing but the preferences object, so a new instance sees whatever an earlier one wrote.
 * ReadingFragment relies on this by building a fresh instance after the settings screen returns.
 * Enum settings are stored by constant name and rebuilt with valueOf.
 */
package net.nightwhistler.pageturner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.nightwhistler.htmlspanner.FontFamily;

/**
 * The reader's settings, kept in the default preferences; KoboReadingSettings edits them and the
 * reader applies them.
 */
public class Configuration {

    /**
     * Stored by name, so renaming or removing a constant makes reading a value saved under the old
     * name fail.
     */
    public enum ColourProfile {DAY, NIGHT, SEPIA}

    public enum AnimationStyle {NONE, SLIDE, CURL}

    private final SharedPreferences prefs;

    public Configuration(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getTextSize() {
        return prefs.getInt("text_size", 18);
    }

    public void setTextSize(int size) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // straight after already sees the new value.
        prefs.edit().putInt("text_size", size).apply();
    }

    public int getLineSpacing() {
        // BookView passes this to setLineSpacing as extra pixels between lines, with a multiplier
        // of 1.
        return prefs.getInt("line_spacing", 8);
    }

    public void setLineSpace(int spacing) {
        prefs.edit().putInt("line_spacing", spacing).apply();
    }

    public FontFamily getDefaultFontFamily(boolean rightToLeft) {
        // Both the key and the default follow the direction. Right-to-left books default to
        // "iran"; others default to "sansserif", which BookView turns into the sans-serif typeface
        // through its fallback branch.
        return new FontFamily(prefs.getString(rightToLeft ? "font_rtl" : "font_ltr", rightToLeft ? "iran" : "sansserif"));
    }

    public void putFontFace(boolean rightToLeft, String name) {
        prefs.edit().putString(rightToLeft ? "font_rtl" : "font_ltr", name).apply();
    }

    public ColourProfile getColourProfile() {
        // valueOf throws IllegalArgumentException if the stored string is not one of the constant
        // names.
        return ColourProfile.valueOf(prefs.getString("colour_profile", ColourProfile.DAY.name()));
    }

    public void setColourProfile(ColourProfile profile) {
        prefs.edit().putString("colour_profile", profile.name()).apply();
    }

    public boolean isBrightnessAuto() {
        return prefs.getBoolean("brightness_auto", true);
    }

    public void setBrightnessAutoControl(boolean auto) {
        prefs.edit().putBoolean("brightness_auto", auto).apply();
    }

    /** 0 to 100. */
    public int getBrightNess() {
        // The reader ignores this while isBrightnessAuto is true. Otherwise it raises 0 to 1 and
        // divides by 100, so 50 becomes a window brightness of 0.5.
        return prefs.getInt("brightness", 50);
    }

    public void setBrightness(int brightness) {
        prefs.edit().putInt("brightness", brightness).apply();
    }

    public boolean isShowPageNumbers() {
        return prefs.getBoolean("page_numbers", true);
    }

    public void setShowPageNumbers(boolean show) {
        prefs.edit().putBoolean("page_numbers", show).apply();
    }

    public boolean isVolumeKeyNavEnabled() {
        return prefs.getBoolean("volume_keys", false);
    }

    public void setVolumeKeyNavEnabled(boolean enabled) {
        prefs.edit().putBoolean("volume_keys", enabled).apply();
    }

    /** Seconds per page when scrolling by itself. */
    public int getScrollSpeed() {
        // The reader multiplies this by 1000 to get a delay in milliseconds, so the default 20
        // turns a page every 20 seconds.
        return prefs.getInt("scroll_speed", 20);
    }

    public void putScrollSpeed(int seconds) {
        prefs.edit().putInt("scroll_speed", seconds).apply();
    }

    public AnimationStyle getHorizontalAnim() {
        return AnimationStyle.valueOf(prefs.getString("h_animation", AnimationStyle.SLIDE.name()));
    }

    public void setHorizontalAnimation(AnimationStyle style) {
        prefs.edit().putString("h_animation", style.name()).apply();
    }

    public void setVerticalAnimation(AnimationStyle style) {
        prefs.edit().putString("v_animation", style.name()).apply();
    }

    /** 0 never, 1 on Wi-Fi, 2 on every network. */
    public int getPublicNotesDownload() {
        return prefs.getInt("public_notes", 1);
    }

    public void setPublicNotesDownload(int when) {
        prefs.edit().putInt("public_notes", when).apply();
    }
}
