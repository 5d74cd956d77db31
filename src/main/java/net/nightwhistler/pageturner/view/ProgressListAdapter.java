/*
 * Lists BookProgress entries, one row per device, showing the position as a page number and
 * percentage plus a timestamp. It also acts as the dialog click listener, so picking an entry
 * moves the BookView to that entry's index and progress. All page figures are asked of the same
 * BookView.
 */
package net.nightwhistler.pageturner.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennodor.neyestan.white.R;

import java.text.SimpleDateFormat;
import java.util.List;

import net.nightwhistler.pageturner.PlatformUtil;
import net.nightwhistler.pageturner.sync.BookProgress;
import net.nightwhistler.pageturner.view.bookview.BookView;

public class ProgressListAdapter extends ArrayAdapter<BookProgress> implements DialogInterface.OnClickListener {

	private List<BookProgress> books;
	private BookView bookView;
	
	public ProgressListAdapter( Context context, BookView bookView, List<BookProgress> books ) {
		super( context, R.id.deviceName, books );
		this.books = books;
		this.bookView = bookView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog's which is used as a list position, so the dialog items must be in the same
		// order as books.
		BookProgress progress = books.get(which);
        bookView.navigateTo(progress.getIndex(), progress.getProgress());
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		View v = convertView;
		
		if ( v == null ) {
			v = PlatformUtil.getLayoutInflater(getContext())
					.inflate( R.layout.progress_row, parent, false);
		}
		
		
		TextView deviceNameView = (TextView) v.findViewById(R.id.deviceName);
		TextView timeStampView = (TextView) v.findViewById(R.id.timeStamp);
		
		// Before API level 11, both text views are forced to black.
		if ( Build.VERSION.SDK_INT < 11 ) {
			deviceNameView.setTextColor( Color.BLACK );
			timeStampView.setTextColor( Color.BLACK );
		}
		
		BookProgress progress = books.get(position);		
		
		// The percentage is truncated by the int cast, so 42.9 shows as 42.
		int percentage = (int) bookView.getPercentageFor(progress.getIndex(), progress.getProgress());
		int currentPageNumber = bookView.getPageNumberFor(progress.getIndex(), progress.getProgress());
		int nrOfPages = bookView.getTotalNumberOfPages();
		
		String pageStatus = percentage + "%";
		
		// A page number of -1 means none is known, and only the percentage is shown, e.g. "42%".
		// Otherwise the page_number_of string is filled with the current and total page counts,
		// and " (42%)" is appended.
		if ( currentPageNumber != -1 ) {
			String pageNumberOf = String.format(
					getContext().getString(R.string.page_number_of),
					currentPageNumber, nrOfPages);
			
			pageStatus = pageNumberOf + " (" + percentage + "%)";
		}
		
		deviceNameView.setText( progress.getDeviceName() + " - " + pageStatus );
		
		// The timestamp uses the default locale's date-time format.
		timeStampView.setText(SimpleDateFormat.getDateTimeInstance().format(progress.getTimeStamp()));
				
		return v;
	}

}
