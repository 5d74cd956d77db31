package net.nightwhistler.pageturner.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.fennodor.neyestan.white.R;

/**
 * The EPUB reader. Its intent's data is the book file's path; the extras RTL, bookId and isSample
 * tell the direction, the book and whether the file is a sample.
 */
public class ReadingActivity extends FragmentActivity {

    private ReadingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);
        // Only on first creation. After a restore the fragment manager has already re-added the
        // saved fragment, and adding another would stack two readers.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.readingContainer, new ReadingFragment()).commitNow();
        // commitNow has run the transaction, so the fragment can be found here on the first pass
        // too.
        fragment = (ReadingFragment) getSupportFragmentManager().findFragmentById(R.id.readingContainer);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the fragment does not take go to the system, so volume keys still change the volume
        // while page turning by volume is off.
        return fragment.onVolumeKey(keyCode) || super.onKeyDown(keyCode, event);
    }
}
