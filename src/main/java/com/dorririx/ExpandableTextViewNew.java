package com.dorririx;

import com.fennodor.neyestan.white.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;


/**
 * Shows a trimmed text with a suffix and switches to the full text on click. The trim length comes
 * from the trimLength attribute and defaults to 150.
 */
public class ExpandableTextViewNew extends TextView {

    // ==========================================================================
    // Constants
    // ==========================================================================

    /**
     * Suffix appended to the trimmed text.
     */
    private static final String EXPAND_SUFFIX = " .... " + System.getProperty("line.separator") + "بیشتر ...";


    // ==========================================================================
    // Fields
    // ==========================================================================

    /**
     * The original text (with formatting)
     */
    private CharSequence originalText;

    /**
     * The trimmed text (with formatting)
     */
    private CharSequence trimmedText;

    /**
     * The buffer type (normal, spannable, etc)
     */
    private BufferType bufferType;

    /**
     * When true the trimmed text is shown, otherwise the original text; toggled on click.
     */
    public boolean trimmed = true;

    /**
     * The number of characters kept in the trimmed text.
     */
    private int trimLength;

    // ==========================================================================
    // Constructors
    // ==========================================================================
    public ExpandableTextViewNew(final Context context) {
        this(context, null);
    }

    public ExpandableTextViewNew(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        this.trimLength = ta.getInt(R.styleable.ExpandableTextView_trimLength, 150);
        ta.recycle();
        // the base constructor set the attributes' text before trimLength was known
        this.trimmedText = buildTrimmedText(originalText);
        refreshText();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click switches between trimmed and full text, then requests focus from
                // touch.
                trimmed = !trimmed;
                refreshText();
                requestFocusFromTouch();
            }
        });
    }

    private void refreshText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        // trimmed true selects the trimmed text, false the full text.
        return trimmed ? trimmedText : originalText;
    }

    // ==========================================================================
    // Business Methods
    // ==========================================================================
    @Override
    public void setText(final CharSequence text, final BufferType type) {

        // Both versions are kept so toggling needs no recomputation; the stored buffer type is
        // reused on every refresh.
        this.originalText = text;
        this.trimmedText = buildTrimmedText(text);
        this.bufferType = type;

        refreshText();


    }

    private CharSequence buildTrimmedText(CharSequence originalText) {

        // Text no longer than trimLength is returned as is, without the suffix. Longer text keeps
        // trimLength characters, e.g. 150 for the default, followed by the suffix; spans in that
        // range are preserved.
        if (originalText != null && originalText.length() > trimLength) {
            return new SpannableStringBuilder(originalText, 0, trimLength).append(EXPAND_SUFFIX);
        }

        return originalText;
    }

    // ==========================================================================
    // Getters / Setters
    // ==========================================================================

    /**
     * Get the full, untrimmed text
     *
     * @return the original text
     */
    public CharSequence getOriginalText() {
        return originalText;
    }

    /**
     * Get the trimmed text
     *
     * @return the trimmed text
     */
    public CharSequence getTrimText() {
        return trimmedText;
    }

    /**
     * Set the number of characters kept in the trimmed text.
     */
    public void setTrimLength(int trimLength) {

        // Rebuilds the trimmed text from the stored original so the new length shows at once.
        this.trimLength = trimLength;
        this.trimmedText = buildTrimmedText(originalText);

        refreshText();
    }

    /**
     * Get the number of characters kept in the trimmed text.
     *
     * @return number of characters in trimmed mode.
     */
    public int getTrimLength() {
        return trimLength;
    }
}
