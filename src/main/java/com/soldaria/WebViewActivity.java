/*
 * Shows the page named by the link extra in a WebView, with JavaScript on, the title extra in the
 * header, and a progress bar while pages load. The page client sends custom-scheme links ending in
 * profile, basket or library back to MainActivity with a matching extra and closes this screen.
 * tel links open the dialer, other URLs stay in the WebView, and downloads go to an external
 * ACTION_VIEW intent. paymentResult closes the screen when its message is "1".
 */
package com.soldaria;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


public class WebViewActivity extends Activity {

	WebView webView;
	ProgressBar progressBar;
	 String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);


		if (getActionBar() != null)
			getActionBar().hide();
		progressBar = (ProgressBar) this.findViewById(R.id.loading);
		Intent intent = getIntent();

		ImageView back = (ImageView) this.findViewById(R.id.backIconBO);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebViewClient(new PageWebViewClient());
		// Passing true also clears cached files on disk, so the page is fetched fresh.
		webView.clearCache(true);
		// Downloads are not handled here; the URL is handed to whatever app handles ACTION_VIEW
		// for it.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		TextView titleView = (TextView) findViewById(R.id.lbl_page_name);
		titleView.setTypeface(MainActivity.getIrSansBoldTitle(getApplicationContext()));
		titleView.setText(intent.getStringExtra("title"));
		// enable Javascript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		link = intent.getStringExtra("link");
		webView.loadUrl(link);
	}

	@JavascriptInterface
	public void paymentResult(String state, String message) {
		// Only message is compared and state is not read: ("ok", "1") closes the screen, while
		// ("1", "0") does not.
		if (message.equals("1"))
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	class PageWebViewClient extends WebViewClient {

		public PageWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("fennodor") && url.endsWith("/profile"))
				openProfile();
			else if (url.startsWith("fennodor") && url.endsWith("/basket"))
				openBasket();
			else if (url.startsWith("fennodor") && url.endsWith("/library"))
				openLibrary();
            else if(url.startsWith("tel"))
            {
                try {

                    Uri number = Uri.parse("tel:" + url.substring(url.indexOf(':') + 1).replace("/", ""));
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(callIntent);   // opens the dialer with the number
                }catch (Exception e){
                    // A failure here is swallowed, and the method still returns true, so the
                    // WebView does not try to load the tel URL.
                    e.toString();
                }
            }

			else {
				// Every other URL is loaded in this WebView rather than in an external browser.
				view.loadUrl(url);
				return false;
			}
			// true tells the WebView the app handled the URL itself.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown at the start of each page load, including redirects and in-page navigations,
			// and hidden again in onPageFinished.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private void openProfile() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("profile", "profile");
		// Each open method starts MainActivity as a new task with its own extra key and then
		// finishes, so this page is not left on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
	}

	private void openBasket() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("showBasket", "showBasket");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
	}

	private void openLibrary() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("showDashboardLibrary", "showDashboardLibrary");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
	}
}
