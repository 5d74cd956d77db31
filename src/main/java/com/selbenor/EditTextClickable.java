package com.selbenor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The EditText of the login and sign-up password fields.
 */
public class EditTextClickable extends EditText {

    /**
     * Only the XML-inflation constructor exists, so the view can come from a layout but not from
     * code with a context alone.
     */
    public EditTextClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
