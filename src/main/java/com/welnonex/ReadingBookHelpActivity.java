/*
 * Shows a help screen whose rectangular overlay is placed from the intent extras x and y (ints)
 * and h (float), or from saved state after re-creation. Tapping the OK image only finishes the
 * screen. Touching the overlay first sets result code 333, so the caller can tell the two exits
 * apart. onSaveInstanceState copies the same three extras into the saved Bundle, and the restore
 * branches in onCreate read them back.
 */
package com.welnonex;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.MainActivity;
import com.model.RectangleOverlayView;


public class ReadingBookHelpActivity extends Activity{
    private RectangleOverlayView overlayView;
    TextView helpText;
    ImageView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_readingbook);
        float mScreenWidth=getWindowManager().getDefaultDisplay().getWidth();
        overlayView = (RectangleOverlayView)findViewById(R.id.Overlay_readingbook);

        helpText=(TextView)findViewById(R.id.txt_help_readingbook);
        helpText.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        okButton=(ImageView)findViewById(R.id.btn_ok_readingbook);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReadingBookHelpActivity.this.finish();
            }
        });

        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Result 333 is set before finish so it reaches the caller; the false return comes
                // after the screen is already finishing.
                ReadingBookHelpActivity.this.setResult(333);
                ReadingBookHelpActivity.this.finish();
                return false;
            }
        });

        // Each of the three blocks reads its value from one of three sources. With no saved state
        // it reads the intent extras, or uses 0 when there are none; after re-creation it reads
        // the saved value.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                int x = 0;
                overlayView.setOverlayLeft(x);
            } else {
                int x = extras.getInt("x");
                overlayView.setOverlayLeft(x);
            }
        } else {
            // The cast needs an Integer stored under "x", which onSaveInstanceState provides by
            // autoboxing getInt; a missing entry would fail on unboxing.
            int x = (Integer) savedInstanceState.getSerializable("x");
            overlayView.setOverlayLeft(x);
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                int y = 0;
                overlayView.setOverlayTop(y);
            } else {
                int y = extras.getInt("y");
                overlayView.setOverlayTop(y);
            }
        } else {
            int y = (Integer) savedInstanceState.getSerializable("y");
            overlayView.setOverlayTop(y);
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                float h = 0;
                overlayView.setOverlayBottom(h);
            } else {
                float h = extras.getFloat("h");
                overlayView.setOverlayBottom(h);
            }
        } else {
            // Casting the Object to float unboxes a Float, matching the Float boxed from getFloat
            // when the state was saved.
            float h = (float) savedInstanceState.getSerializable("h");
            overlayView.setOverlayBottom(h);

        }
    }

    /** Keeps where the mark points, which the re-created screen reads back. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to an empty Bundle, so missing extras are saved as 0 and 0.0f instead of
        // failing on null.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        outState.putSerializable("x", extras.getInt("x"));
        outState.putSerializable("y", extras.getInt("y"));
        outState.putSerializable("h", extras.getFloat("h"));
    }
}
