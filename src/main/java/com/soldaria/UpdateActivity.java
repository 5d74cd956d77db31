/*
 * Downloads a newer APK named in the launching intent and hands it to the system installer.
 * onCreate reads the version, link and details extras. When linkOfLastVersion is present it shows
 * the update layout and starts downloading to a file in the external Download folder; otherwise it
 * shows the no-update layout. downloadListener drives the progress views and calls installApk on
 * completion, which opens the installer only when the file's package name and signatures match the
 * installed app and deletes the file otherwise.
 */
package com.soldaria;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import unnamed.DownloadListener;
import unnamed.DownloadTask;
import unnamed.Downloader;
import unnamed.PersianFormatter;

public class UpdateActivity extends Activity
{

  TextView detailsText, versionText, updatedText, cancelText, percentText;
  ProgressBar progressBar, loadingBar;
  LinearLayout updateAvailableLayout;
  RelativeLayout updateUnavailableLayout;
  PackageInfo packageInfo;
  String currentVersion, lastVersion = "", downloadLink = "", apkPath;


  /**
   * Starts true because onCreate may begin a download at once; each tap on the cancel text flips
   * it.
   */
  boolean isDownloading = true;

  final DownloadListener downloadListener = new DownloadListener()
      {
        @Override
        protected void onProgress(DownloadTask task, int soFarBytes, int totalBytes)
        {
          // totalBytes of zero throws ArithmeticException. The product is taken in long, so files
          // of any size fit. For example, 5,000,000 of 10,000,000 bytes gives 50.
          progressBar.setProgress((int) (soFarBytes * 100L / totalBytes));
          // Shows the same percentage as the bar, prefixed with % and converted to Persian digits.
          percentText.setText(PersianFormatter.convertDigitsToPersian("%" + soFarBytes * 100L / totalBytes));
          // The spinner is hidden at the first progress event that finds the progress bar on
          // screen.
          if(progressBar.isShown())
            loadingBar.setVisibility(View.GONE);
        }

        @Override
        protected void onBlockComplete(DownloadTask task)
        {
        }

        @Override
        protected void onConnected(DownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes)
        {
          // The percent label stays hidden until the connection is made.
          percentText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPending(DownloadTask task, int soFarBytes, int totalBytes)
        {
        }

        @Override
        protected void onPaused(DownloadTask task, int soFarBytes, int totalBytes)
        {
        }

        @Override
        protected void onCompleted(DownloadTask task)
        {
          // installApk checks the signature before any install is offered.
          installApk();
        }

        @Override
        protected void onWarn(DownloadTask task)
        {

        }

        @Override
        protected void onError(DownloadTask task, Throwable e)
        {
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update_layout);

    updateAvailableLayout = (LinearLayout) findViewById(R.id.updateAvailable);
    updateUnavailableLayout = (RelativeLayout) findViewById(R.id.updateUnAvailable);
    detailsText = (TextView) findViewById(R.id.updateDetails);
    cancelText = (TextView) findViewById(R.id.cancelProgress);
    versionText = (TextView) findViewById(R.id.updateVersion);
    updatedText = (TextView) findViewById(R.id.updated);
    percentText = (TextView) findViewById(R.id.percent);

    percentText.setTypeface(MainActivity.getIrSansBoldTitle(this));
    updatedText.setTypeface(MainActivity.getIrSansBoldTitle(this));
    cancelText.setTypeface(MainActivity.getIrSansBoldTitle(this));
    detailsText.setTypeface(MainActivity.getIrSansBoldTitle(this));
    versionText.setTypeface(MainActivity.getIrSansBoldTitle(this));

    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    loadingBar = (ProgressBar) findViewById(R.id.progressLoading);

    loadingBar.getIndeterminateDrawable().setColorFilter(0xff02b5d1,
        PorterDuff.Mode.MULTIPLY);

    cancelText.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (isDownloading)
        {
          cancelText.setText("ادامه");
          // Pausing stops every task in the shared Downloader, not only this one.
          Downloader.getInstance().pauseAll();
          isDownloading = false;

        }
        else
        {
          cancelText.setText("متوقف");
          isDownloading = true;
          // Resuming starts a new task for the same link and path saved by onCreate.
          startDownload(downloadLink, apkPath);
        }


      }
    });

    PackageManager pm = getPackageManager();
    try
    {
      packageInfo = pm.getPackageInfo(getPackageName(), 0);
      currentVersion = packageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }

    if (getIntent() != null && getIntent().hasExtra("linkOfLastVersion"))
    {
      lastVersion = getIntent().getStringExtra("lastVersion");
      versionText.setText(String.format(" نسخه %s", PersianFormatter.convertDigitsToPersian(lastVersion)));
      downloadLink = getIntent().getStringExtra("linkOfLastVersion");
      detailsText.setText(getIntent().getStringExtra("updateDetails"));
      updateAvailableLayout.setVisibility(View.VISIBLE);
      // getName keeps only the last path segment of the version, so a version such as a/2.1 still
      // yields .../Download/readerapp2.1.apk.
      apkPath = Environment.getExternalStorageDirectory().getPath() + "/Download/readerapp" + new File(String.valueOf(lastVersion)).getName() + ".apk";
      startDownload(downloadLink, apkPath);
    }
    else
    {
      updateUnavailableLayout.setVisibility(View.VISIBLE);
    }

  }

  public void startDownload(String URL, String apkPath)
  {
    Downloader.getInstance().create(URL).setPath(apkPath).setListener(downloadListener).start();
  }


  private void installApk()
  {
    progressBar.setVisibility(View.GONE);
    cancelText.setVisibility(View.GONE);
    percentText.setVisibility(View.GONE);
    // A file that fails the check is deleted and no installer opens; the progress views are
    // already hidden at this point.
    if (!hasInstalledAppSignature(apkPath))
    {
      new File(apkPath).delete();
      return;
    }
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
    startActivity(intent);
  }

  /**
   * Returns true only when the archive parses, declares this app's package, carries at least one
   * signature, and its signature array equals the installed app's element by element and in the
   * same order; a lookup failure also returns false.
   */
  private boolean hasInstalledAppSignature(String path)
  {
    PackageManager pm = getPackageManager();
    PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
    if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
        || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
      return false;
    try
    {
      PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }

}
