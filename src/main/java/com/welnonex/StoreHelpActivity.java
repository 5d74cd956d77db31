/*
 * Runs a two-step help screen over two circular overlays. The first circle is placed from the
 * float extras x, y and r, or from saved state; the second is always computed from the display
 * size. A first OK tap or a touch on the first circle hides it, shows the second and swaps the
 * help text. A second OK tap or a touch on the second circle finishes with result code 333. The
 * isFirstStep flag ties the OK button's behaviour to which step is showing.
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


public class StoreHelpActivity extends Activity {
    private CircleOverlayView overlayView;
    private CircleOverlayView overlayView2;
    private TextView helpText;
    ImageView okButton;

    /**
     * Shared by the OK handler and the first circle's touch handler; it is not saved, so it is
     * true again after re-creation.
     */
    boolean isFirstStep = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_store);
        overlayView = (CircleOverlayView) findViewById(R.id.cicleOverlay);
        overlayView2 = (CircleOverlayView) findViewById(R.id.cicleOverlay2);

        helpText = (TextView) findViewById(R.id.txt_help);
        helpText.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
        okButton = (ImageView) findViewById(R.id.btn_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first press this advances to the second step; on any later press it
                // finishes with 333.
                if (isFirstStep) {
                    overlayView.setVisibility(View.INVISIBLE);
                    overlayView2.setVisibility(View.VISIBLE);
                    helpText.setText(getResources().getString(R.string.help_bottombar));
                    isFirstStep = false;
                } else {

                    StoreHelpActivity.this.setResult(333);
                    StoreHelpActivity.this.finish();
                }
            }
        });

        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Performs the same switch as the first OK press and clears the flag, so the next
                // OK press finishes instead of repeating the switch.
                overlayView.setVisibility(View.INVISIBLE);
                overlayView2.setVisibility(View.VISIBLE);
                helpText.setText(getResources().getString(R.string.help_bottombar));
                isFirstStep = false;
                return false;
            }
        });

        overlayView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                StoreHelpActivity.this.setResult(333);
                StoreHelpActivity.this.finish();
                return false;
            }
        });

        // Each of the three blocks places the first circle from the extras (0 if there are none)
        // or from the saved Floats after re-creation.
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

        // set overlayView2: circle centred at the bottom middle of the screen
        float mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        float mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
        float x2 = mScreenWidth / 2;
        float y2 = mScreenHeight;
        // For a 1080×1920 display, the centre is (540, 1920) with radius 540, so only the upper
        // half of the circle lies on screen.
        float r2 = mScreenWidth / 2;

        overlayView2.setCenterX(x2);
        overlayView2.setCenterY(y2);
        overlayView2.setRadius(r2);
    }

    /** Keeps where the mark points, which the re-created screen reads back. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the first circle's values are saved, because the second is recomputed from the
        // display on every onCreate.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        for (String key : new String[]{"x", "y", "r"})
            outState.putSerializable(key, extras.getFloat(key));
    }
}
