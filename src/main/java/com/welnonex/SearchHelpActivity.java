/*
 * Shows a search help screen with a circular overlay whose centre and radius come from the float
 * extras x, y and r, or from saved state after re-creation. Both tapping the OK image and touching
 * the overlay finish without setting a result. onSaveInstanceState writes the same three keys, so
 * the restore branches in onCreate always find Floats there.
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
import com.model.CircleOverlayView;


public class SearchHelpActivity extends Activity {
    private CircleOverlayView overlayView;
    TextView helpText;
    ImageView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_search);
        float mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        overlayView = (CircleOverlayView) findViewById(R.id.cicleOverlay_search);

        helpText = (TextView) findViewById(R.id.txt_help_search);
        helpText.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        okButton = (ImageView) findViewById(R.id.btn_ok_search);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchHelpActivity.this.finish();
            }
        });

        // Unlike the reading-book help, touching the overlay here sets no result before finishing.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                SearchHelpActivity.this.finish();
                return false;
            }
        });


        // With no saved state the value comes from the extras, or is 0 with no extras. If an extra
        // was put as an int rather than a float, getFloat returns 0.0f.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                float x = 0;
                overlayView.setCenterX(x);
            } else {
                float x = extras.getFloat("x");
                overlayView.setCenterX(x);
            }
        } else {
            // Expects a Float under "x"; the save loop below stores one for every key.
            float x = (float) savedInstanceState.getSerializable("x");
            overlayView.setCenterX(x);
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                float y = 0;
                overlayView.setCenterY(y);
            } else {
                float y = extras.getFloat("y");
                overlayView.setCenterY(y);
            }
        } else {
            float y = (float) savedInstanceState.getSerializable("y");
            overlayView.setCenterY(y);
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                float r = 0;
                overlayView.setRadius(r);
            } else {
                float r = extras.getFloat("r");
                overlayView.setRadius(r);
            }
        } else {
            float r = (float) savedInstanceState.getSerializable("r");
            overlayView.setRadius(r);
        }

    }

    /** Keeps where the mark points, which the re-created screen reads back. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // Saves all three keys even when absent, as 0.0f, so each restore cast has a value to
        // unbox.
        for (String key : new String[]{"x", "y", "r"})
            outState.putSerializable(key, extras.getFloat(key));
    }
}
