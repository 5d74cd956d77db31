package com.soldaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.AppResources2;

public class bookDescriptionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(getActionBar()!= null)
            getActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(AppResources2.layout.layout_of_syvilix_readmore_popup);
        Intent it = getIntent();
        String bookDesc = it.getStringExtra("book_desc");
        TextView tv = ((TextView) findViewById(AppResources2.id.txt_book_desc));
        tv.setText(bookDesc);
        tv.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));

        ((ImageView) findViewById(AppResources2.id.closePage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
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
