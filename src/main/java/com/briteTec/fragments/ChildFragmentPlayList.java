/*
 * Shows the audio tracks of one book in a one-column list, with a download-all button that has
 * three looks. onCreateView first fills the list, the file count and the size and duration label
 * from tracks already on the device. It then asks the server for the book's file list; on success
 * the files are saved through CoreBookPlayManager in a background task and the list is reloaded.
 * Receivers registered in onResume and removed in onPause pass download progress, finished
 * downloads, refresh requests and loading-bar requests to the adapter and the button.
 * refreshDownloadState scans the book's parts off the main thread, and updateDownloadState turns
 * the two flags it sets into a button state.
 */
package com.briteTec.fragments;

import com.fennodor.neyestan.white.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briteTec.manager.DownloadAudioService;
import com.briteTec.phonemidea.PhoneMediaControl;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiMethods;
import unnamed.ApiRequest;
import unnamed.App;
import unnamed.AudioFileHelper;
import unnamed.AudiobookTrack;
import unnamed.CoreBookPlayManager;
import unnamed.DownloadQueueManager;
import unnamed.EventBus;
import unnamed.GridSpacingDecoration;
import unnamed.JsonResponseCallback;
import unnamed.MessageDialog;
import unnamed.PersianFormatter;
import unnamed.TrackAdapter;
import unnamed.UiTimeUtils;

/**
 * فرگمنت جمع آوری و نمایش فایل های صوتی
 */
public class ChildFragmentPlayList extends Fragment implements EventBus.EventListener {
    /**
     * Used as both extra key and value on the cancel broadcast, marking a cancel of every download
     * of the book named by the "ID" extra.
     */
    public static String allDownloadCancelAction = "allDownloadCancel";
    /**
     * Starts true, turns false in onPause and onDestroy and true again in onResume;
     * refreshDownloadState, setDownloadState and loadBook return early while it is false.
     */
    boolean isActive = true;
    /**
     * Read from the arguments in onCreate; it filters progress broadcasts and keys the part, size
     * and server queries.
     */
    String bookId;
    /**
     * Holds the path from the last progress broadcast; it is compared with a track's file key to
     * pick the row to update.
     */
    String filePath;
    TextView fileCountView;
    TextView totalSizeView;
    TextView downloadAllButton;
    ProgressBar loadingProgress;
    RelativeLayout downloadAllContainer;
    TrackAdapter adapter;
    boolean autoLoad = false;
    BroadcastReceiver showLoadingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The loading bar appears only when MainActivity.checkNetworkAvailable returns true.
            if (MainActivity.checkNetworkAvailable(getActivity(), true))
                showLoading();

        }

    };
    BroadcastReceiver hideLoadingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoading();
        }

    };

    /**
     * Written only by setDownloadState and read by the click listener, so while it is disable a
     * click does nothing.
     */
    AllDownloadState downloadState = AllDownloadState.disable;
    /**
     * The background scan sets it when any part of the book is not yet on disk; if no part is
     * queued, this makes the button ready.
     */
    boolean hasPendingDownloads = false;
    /**
     * Like hasPendingDownloads, this is reset before each scan, and the cancel click clears it at
     * once.
     */
    boolean hasActiveDownloads = false;
    /**
     * True when no local tracks were found at view creation; loadBook passes it on to ApiRequest.
     */
    boolean isEmptyList = false;
    /**
     * Reacts to the local TrackAdapter.REFRESH_ACTION broadcast by scanning the download state
     * again.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDownloadState();
        }
    };
    private ArrayList<AudiobookTrack> tracks = new ArrayList<>();
    /**
     * The rows are redrawn before the button state is scanned again, so both show the finished
     * download.
     */
    private BroadcastReceiver downloadFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null)
                adapter.refresh();
            refreshDownloadState();
        }
    };
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras carry the file path, a progress value, the book id and the part's unique id.
            Bundle extras = intent.getExtras();
            try {
                if (extras != null) {
                    filePath = extras.getString("filepath");
                    int result = extras.getInt("result");
                    String id = extras.getString("ID");
                    String uniqueId = extras.getString("UNIQUE_ID");

                    // Broadcasts for other books are dropped. The part is found by its unique id,
                    // and its row is updated only when its file key matches the reported path.
                    if (bookId.equals(id)) {
                        AudiobookTrack at = CoreBookPlayManager.getInstance(context).getByUniquePartId(uniqueId);
                        String fileKey = at.getFileKey();
                        if (fileKey.equals(filePath)) {
                            if (adapter != null) {
                                adapter.updateProgress(result, fileKey);
                                adapter.refresh();
                            }
                        }

                    }

                }
            } catch (Exception e) {
                // Any exception while reading the extras or finding the track is printed, and that
                // broadcast is dropped.
                e.printStackTrace();
            }
        }
    };

    /**
     * The book id and autoLoad are kept in the arguments, so a fragment recreated by the system
     * has them again.
     */
    public static ChildFragmentPlayList newInstance(Context context, String id, boolean autostart) {
        ChildFragmentPlayList f = new ChildFragmentPlayList();
        Bundle args = new Bundle();
        args.putString("bookId", id);
        args.putBoolean("autoLoad", autostart);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateView, so bookId is set when the list is loaded
        // and loadBook runs.
        bookId = getArguments().getString("bookId");
        autoLoad = getArguments().getBoolean("autoLoad");
    }

    /**
     * Puts the track in DownloadQueueManager first and then starts DownloadAudioService; the
     * intent itself carries no track.
     */
    public static void downloadTrack(Context context, AudiobookTrack at) {
        Intent notIntent = new Intent(context, DownloadAudioService.class);
        DownloadQueueManager.getInstance(context).add(at);
        context.startService(notIntent);
    }

    /**
     * Queues each track of the list that is not yet on disk, checking it under this fragment's
     * bookId; a failure on one track is printed and the loop goes on.
     */
    public void downloadTracks(ArrayList<AudiobookTrack> tracks) {
        for (AudiobookTrack at : tracks) {
            try {
                if (!AudioFileHelper.isDownloaded(bookId, at.getFileId())) {
                    downloadTrack(App.applicationContext, at);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the state and restyles the button. disable gives the disabled background, gray text
     * and the download label; ready gives white text and the download label; downloading gives
     * blue text and the cancel label. While paused nothing changes, and the stored state keeps its
     * last value.
     */
    private void setDownloadState(AllDownloadState state) {
        if (!isActive)
            return;
        this.downloadState = state;
        switch (state) {
            case disable:
                // setBackground only exists from JELLY_BEAN on; older devices take
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    downloadAllButton.setBackground(getResources().getDrawable(R.drawable.bg_of_all_download_disable_btn));
                } else {
                    downloadAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_of_all_download_disable_btn));
                }
                downloadAllButton.setTextColor(getResources().getColor(R.color.gray_v6));
                downloadAllButton.setText(getText(R.string.download_all_track));
                break;
            case ready:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    downloadAllButton.setBackground(getResources().getDrawable(R.drawable.bg_of_all_download_btn));
                } else {
                    downloadAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_of_all_download_btn));
                }
                downloadAllButton.setTextColor(getResources().getColor(R.color.white));
                downloadAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_of_all_download_fill_btn));
                downloadAllButton.setText(getText(R.string.download_all_track));
                break;
            case downloading:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    downloadAllButton.setBackground(getResources().getDrawable(R.drawable.bg_of_all_download_btn));
                } else {
                    downloadAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_of_all_download_btn));
                }
                downloadAllButton.setTextColor(getResources().getColor(R.color.blue_v6));
                downloadAllButton.setText(getText(R.string.download_all_cancel));
                break;
        }

    }

    /**
     * Clears both flags and reads the book's parts on the calling thread, then checks each part on
     * a pool thread. A part not on disk sets hasPendingDownloads; a part whose file key is in the
     * download queue sets hasActiveDownloads. Example: three parts, two on disk and one of those
     * two queued, gives pending true from the third and active true from the queued one, so the
     * button becomes downloading.
     */
    private void refreshDownloadState() {
        if (!isActive)
            return;

        hasPendingDownloads = false;
        hasActiveDownloads = false;
        final ArrayList<AudiobookTrack> parts = CoreBookPlayManager.getInstance(getActivity()).getPartsByBookId(bookId);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (AudiobookTrack at : parts) {
                    if (!AudioFileHelper.isDownloaded(at.getBookId(), at.getFileId())) {
                        hasPendingDownloads = true;
                    }
                    if (DownloadQueueManager.getInstance(getActivity()).exists(at.getFileKey())) {
                        hasActiveDownloads = true;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread, so the button can be restyled here.
                updateDownloadState();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Active downloads take priority over pending ones. Both flags true shows cancel; only pending
     * shows ready; neither means every part is on disk and none is queued, so the button is
     * disabled.
     */
    private void updateDownloadState() {
        if (hasActiveDownloads)
            setDownloadState(AllDownloadState.downloading);
        else if (hasPendingDownloads)
            setDownloadState(AllDownloadState.ready);
        else
            setDownloadState(AllDownloadState.disable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one fixed string entry before the superclass writes its own state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters are not resolved against
        // container.
        View content = inflater.inflate(R.layout.fragmentchild_mostplay, null);

        RecyclerView recyclerView = (RecyclerView) content.findViewById(R.id.recycler_allSongs);
        downloadAllContainer = (RelativeLayout) content.findViewById(R.id.container_download_all);
        fileCountView = (TextView) content.findViewById(R.id.allFileCount);
        downloadAllButton = (TextView) content.findViewById(R.id.downloadAllStateView);
        fileCountView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        downloadAllButton.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

        totalSizeView = (TextView) content.findViewById(R.id.txt_total_size);
        totalSizeView.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

        // Tracks already known on the device are shown at once; the server reply from
        // loadBookIfValid later replaces them.
        tracks = PhoneMediaControl.getInstance().loadSongs(getActivity(),
                PhoneMediaControl.SonLoadFor.Files, bookId);

        if (tracks.isEmpty()) {
            isEmptyList = true;
        }
        // A grid with span count 1 lays the tracks out as a single column.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);

        recyclerView.addItemDecoration(new GridSpacingDecoration(1, (int) getResources().getDimension(R.dimen.text_padding_in_ov), true, ConfigClass.isTablet(getActivity())));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(mLayoutManager);


        adapter = new TrackAdapter(getActivity(), tracks);
        recyclerView.setAdapter(adapter);
        // Count and totals come from local data here; loadBook sets them again after the server
        // list is saved.
        setFileCount(tracks.size());
        setTotalSize(AudioFileHelper.getSizeAndDuration(App.applicationContext, bookId));
        loadBookIfValid(bookId);


        downloadAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In ready, every missing track is queued and the button switches to downloading
                // at once, without a scan. In downloading, a local cancel broadcast with the
                // all-download marker and the book id is sent and the button shows ready; the rows
                // are redrawn in both cases.
                switch (downloadState) {
                    case ready:
                        downloadTracks(tracks);
                        setDownloadState(AllDownloadState.downloading);
                        adapter.notifyDataSetChanged();
                        break;
                    case downloading:
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(DownloadAudioService.CANCEL_DOWNLOAD_ACTION)
                                .putExtra(allDownloadCancelAction, allDownloadCancelAction)
                                .putExtra("ID", bookId)
                        );
                        setDownloadState(AllDownloadState.ready);
                        // Cleared at once; refreshDownloadState sets it again while a track is queued.
                        hasActiveDownloads = false;
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });

        // Found after the listener is set; showLoading and hideLoading check it for null, so calls
        // made before this point do nothing.
        loadingProgress = (ProgressBar) content.findViewById(R.id.progressLoadingC);
        // Tints the spinning drawable with a fixed ARGB colour in MULTIPLY mode.
        loadingProgress.getIndeterminateDrawable().setColorFilter(0xff02b5d1, PorterDuff.Mode.MULTIPLY);


        return content;
    }

    public void showLoading() {
        if (loadingProgress != null)
            loadingProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (loadingProgress != null)
            loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with registerReceivers(false) in onPause, so the receivers are registered only
        // while the fragment is resumed; the rows and button state are then refreshed to catch
        // changes made while paused.
        registerReceivers(true);
        isActive = true;
        if (adapter != null)
            adapter.refresh();
        refreshDownloadState();
    }


    @Override
    public void onPause() {
        super.onPause();

        registerReceivers(false);
        isActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;

    }

    /**
     * Builds an encrypted AUDIO_FILE_LIST request carrying the session and book id, then sends it.
     * On error the callback shows a message; on success it saves the returned files and reloads
     * the list, count, size and button state.
     */
    public void loadBook(String bookId) {
        if (!isActive)
            return;
        String url = "";
        try {
            url = ConfigClass.buildRequestUrl(ConfigClass.createRequest(getActivity(), ApiMethods.AUDIO_FILE_LIST, true)
                    .addParam("session", ConfigClass.getSession(getActivity()))
                    .addParam("book_id", bookId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiRequest req = new ApiRequest(getActivity(), url, "nokey", "nocache", isEmptyList);
        req.encrypted = true;
        req.callback = new JsonResponseCallback() {
            @Override
            public void onError() {
                // The message depends on a network check: no network gives the offline message,
                // otherwise the open-book error. The message is skipped while paused.
                if (isActive)
                    if (!MainActivity.checkNetworkAvailable(getActivity(), false)) {
                        MessageDialog.showMessage(getActivity(), getActivity().getResources().getString(R.string.no_internet), R.color.offline_message, 0, R.drawable.offline);
                    } else {
                        MessageDialog.showMessage(getActivity(), getString(R.string.errorInOpenBook), R.color.sync_fail_message, 0, R.drawable.fail);
                    }
                loadingProgress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccessJSONObject(final JSONObject json) {
                // Parsing and saving run on a pool thread. Each entry of output.files is joined
                // with output.book into an AudiobookTrack and saved with its index, so the third
                // file is saved with 2.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        JSONObject bookObject;
                        try {
                            bookObject = json.getJSONObject("output").getJSONObject("book");
                            JSONArray files = json.getJSONObject("output").getJSONArray("files");

                            for (int j = 0; j < files.length(); j++) {
                                JSONObject file = files.getJSONObject(j);
                                AudiobookTrack at = new AudiobookTrack(bookObject, file);
                                CoreBookPlayManager.getInstance(App.applicationContext).save(at, j);


                            }

                        } catch (JSONException e) {
                            // A missing output, book or files key, or a bad entry, ends the loop
                            // there; tracks saved before it stay saved.
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // The list is read back from the device after saving, so the rows show
                        // what was stored, not the raw reply.
                        tracks = PhoneMediaControl.getInstance().loadSongs(getActivity(),
                                PhoneMediaControl.SonLoadFor.Files, bookId);

                        if (adapter != null && tracks != null) {
                            adapter.setTracks(tracks);
                            adapter.refresh();
                        }

                        setFileCount(tracks.size());
                        setTotalSize(AudioFileHelper.getSizeAndDuration(App.applicationContext, bookId));
                        refreshDownloadState();
                        loadingProgress.setVisibility(View.GONE);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        };
        req.send(false, false);

    }

    /**
     * Skips the server request for a null or empty book id.
     */
    public void loadBookIfValid(String bookId) {
        if (bookId != null && !bookId.equals(""))
            loadBook(bookId);
    }

    /**
     * Shows the count in Persian digits, followed by the fixed label in the format string.
     */
    private void setFileCount(int count) {
        if (fileCountView != null)
            fileCountView.setText(String.format("%s فصل ", PersianFormatter.toPersianDigits(count)));
    }

    /**
     * Takes a list from AudioFileHelper.getSizeAndDuration, with the byte total at index 0 and the
     * duration at index 1. Both are rounded (1536.4 becomes 1536) and formatted, then shown in
     * Persian digits as "(duration - size)".
     */
    private void setTotalSize(ArrayList<Double> size) {
        if (totalSizeView != null) {
            final String totalSize = PersianFormatter.convertDigitsToPersian(AudiobookTrack.formatBytes(Math.round(size.get(0)), true));
            final String duration = UiTimeUtils.formatDuration(Math.round(size.get(1)));
            totalSizeView.setText("(" + PersianFormatter.convertDigitsToPersian(duration) + " - " + totalSize + ")");
        }
    }

    /**
     * true registers four receivers on the activity, one on LocalBroadcastManager, and this
     * fragment on EventBus for download and player events; false removes every one of them. Calls
     * must alternate, as onResume and onPause make them.
     */
    public void registerReceivers(boolean register) {

        if (register) {
            getActivity().registerReceiver(downloadProgressReceiver, new IntentFilter("progress.com.audio.downloadmanager"));
            getActivity().registerReceiver(downloadFinishedReceiver, new IntentFilter(DownloadAudioService.BOOK_DOWNLOADED_ACTION));
            getActivity().registerReceiver(showLoadingReceiver, new IntentFilter("SHOW_LOADING_CIR"));
            getActivity().registerReceiver(hideLoadingReceiver, new IntentFilter("HIDE_LOADING"));
            EventBus.getInstance().addListener(this, EventBus.DOWNLOAD_EVENTS);
            EventBus.getInstance().addListener(this, EventBus.PLAYER_EVENTS);
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(refreshReceiver, new IntentFilter(TrackAdapter.REFRESH_ACTION));
        } else {
            getActivity().unregisterReceiver(showLoadingReceiver);
            getActivity().unregisterReceiver(hideLoadingReceiver);
            getActivity().unregisterReceiver(downloadProgressReceiver);
            getActivity().unregisterReceiver(downloadFinishedReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            EventBus.getInstance().removeListener(this, EventBus.PLAYER_EVENTS);
            EventBus.getInstance().removeListener(this, EventBus.DOWNLOAD_EVENTS);
        }
    }

    /**
     * Any download or player event only redraws the rows; the event code and track are not looked
     * at.
     */
    @Override
    public void onEvent(int event, AudiobookTrack at) {
        adapter.refresh();
    }

    @Override
    public void onTrackChanged(AudiobookTrack at) {

    }

    /**
     * disable: every part is on disk and none is queued; ready: some part is missing and none is
     * queued; downloading: at least one part is queued.
     */
    enum AllDownloadState {
        disable, ready, downloading
    }
}
