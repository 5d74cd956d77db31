/*
 * Shows a book's description, taken from the book_desc extra, as a full-screen text page that the
 * closePage button dismisses with no transition animation.
 */
package com.soldaria;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


public class bookDescriptionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(getActionBar()!= null)
            getActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_of_syvilix_readmore_popup);
        Intent it = getIntent();
        String bookDesc = it.getStringExtra("book_desc");
        TextView tv = ((TextView) findViewById(R.id.txt_book_desc));
        tv.setText(bookDesc);
        tv.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));

        findViewById(R.id.closePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Zero animations right after finish remove the exit transition; onResume does the
                // same for the entering one.
                overridePendingTransition(0, 0);
            }
        });


    }
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
    }
}
