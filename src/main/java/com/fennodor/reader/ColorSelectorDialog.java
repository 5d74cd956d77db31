/*
 * Shows a four-button colour picker with the action bar hidden; any button ends the activity with
 * its tag, read as an integer, as the result code.
 */
package com.fennodor.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fennodor.neyestan.white.R;

public class ColorSelectorDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_selector_activity);

		if (getActionBar() != null) {
			getActionBar().hide();
		}

		Button button_1 = (Button) findViewById(R.id.btn_color_1);
		Button button_2 = (Button) findViewById(R.id.btn_color_2);
		Button button_3 = (Button) findViewById(R.id.btn_color_3);
		Button button_4 = (Button) findViewById(R.id.btn_color_4);

		// each button's tag holds the result code for its colour
		View.OnClickListener colorButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each button needs a tag that is a decimal integer, such as "3"; a missing tag or
				// other text throws here instead of returning a result.
				String tag = ((Button) v).getTag().toString();
				setResult(Integer.parseInt(tag));
				finish();

			}

		};

		// All four buttons share one listener, since the tag alone tells them apart.
		button_1.setOnClickListener(colorButtonListener);
		button_2.setOnClickListener(colorButtonListener);
		button_3.setOnClickListener(colorButtonListener);
		button_4.setOnClickListener(colorButtonListener);
	}
}
