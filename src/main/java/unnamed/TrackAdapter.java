/*
 * Feeds a RecyclerView of audiobook tracks, binding each row's title, duration and file size in
 * Persian digits. Each row has one action icon whose role depends on state: play or pause when
 * AudioFileHelper matches the track and it has a search key, stop when DownloadQueueManager holds
 * its file key, and download otherwise. A row click follows the same cases: it asks
 * PlayerController to play, cancels a queued download by local broadcast and queue removal, or
 * starts a download through ChildFragmentPlayList. updateProgress stores one percentage and one
 * file key for the whole adapter and rebinds every row. The overflow menu deletes a track's local
 * file, asking first when the player's current track is that one.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.briteTec.fragments.ChildFragmentPlayList;
import com.briteTec.manager.DownloadAudioService;
import com.briteTec.uicomponent.CircularSeekBar;
import com.briteTec.uicomponent.PlayPauseView;
import com.soldaria.MainActivity;

import java.io.File;
import java.util.ArrayList;

public class TrackAdapter extends RecyclerView.Adapter{
    /**
     * The list is held by reference, and setTracks swaps in the caller's list and rebinds every
     * row.
     */
    ArrayList<AudiobookTrack> songs = new ArrayList<AudiobookTrack>();
    private LayoutInflater inflater; 
    private Context context=null;
    /**
     * These two fields are shared by every row. Only the row whose file key equals playingUniqueId
     * draws this value, and the starting "0" stays until updateProgress is called.
     */
    private int progress=0;
    private String playingUniqueId = "0";
    /**
     * Action of the local broadcast that deleteTrack sends after it removes an existing file.
     */
    public static String REFRESH_ACTION="file_deleted";

    public TrackAdapter(Context context, ArrayList<AudiobookTrack> songs) {
        this.context = context;
        inflater =  LayoutInflater.from(context);
        this.songs = songs;
        refresh();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindRow((AllSongsViewHolder) holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent,viewType);
    }
    public AllSongsViewHolder inflateRow(ViewGroup parent,int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inflate_allsongsitem, parent, false);

        AllSongsViewHolder holder = new AllSongsViewHolder(layoutView);
        return holder;
    }
    @Override
    public int getItemCount() {
        return songs.size();
    }
    @Override
    public long getItemId(int position) {
        return songs.get(position).getProgress();
    }
    public  void setTracks(ArrayList<AudiobookTrack> songs){
        this.songs = songs;
       notifyDataSetChanged();
    }

    public void bindRow(final AllSongsViewHolder holder,final int position) {

        // The track is read at the holder's current adapter position, not at the position
        // argument.
        final int adapterPosition = holder.getAdapterPosition();
        final AudiobookTrack track = songs.get(adapterPosition);
        String duration="";
        // If the stored duration is not a number, the exception is printed and duration stays
        // empty, so the row shows only the size part.
        try {
             duration = UiTimeUtils.formatDuration(Long.parseLong(track.getDuration()));
        }catch (NumberFormatException e){
            e.printStackTrace();
        }

//check if the item is in player
        if(matchesTrack(track.getBookId(),track.getFileId())&&!track.getSearchKey().equals("")) {
            // Shows the pause icon when the player reports this track as playing, and the play
            // icon otherwise. The ring and percentage are hidden.
            if (PlayerController.getInstance().isPlaying(track)) {
                holder.downloadIcon.setImageResource(R.drawable.ic_action_pausen);
            } else {
                holder.downloadIcon.setImageResource(R.drawable.ic_action_playn);
            }
            holder.progressBar.setVisibility(View.GONE);
            holder.percentText.setVisibility(View.GONE);
            holder.moreIcon.setVisibility(View.VISIBLE);
        }
        else{
            holder.moreIcon.setVisibility(View.GONE);
            if(DownloadQueueManager.getInstance(context).exists(track.getFileKey())){
                holder.downloadIcon.setImageResource(R.drawable.stopdownload);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.percentText.setVisibility(View.VISIBLE);
            }else{
                holder.downloadIcon.setImageResource(R.drawable.download_audio_icon);
                // INVISIBLE keeps the space of the ring and percentage in the layout, unlike GONE.
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.percentText.setVisibility(View.INVISIBLE);
            }
        }
        // Rows are recycled, so only the row whose file key equals playingUniqueId shows live
        // progress. For example, updateProgress(42, key) shows "42%" in Persian digits there, and
        // every other row resets.
        if(track.getFileKey().equals(playingUniqueId)){
            holder.progressBar.setProgress(progress);
            holder.percentText.setText(String.format("%s%%", PersianFormatter.toPersianDigits(progress)));
        }else {
            holder.progressBar.setProgress(0);
            // This overrides the VISIBLE set above for queued downloads. A queued row therefore
            // shows its percentage only while its key is the one last given to updateProgress.
            holder.percentText.setVisibility(View.GONE);
        }

        // The size is formatted by formatBytes with its second argument set to true, then its
        // digits are converted to Persian like the duration.
        String formatedSize = PersianFormatter.convertDigitsToPersian(AudiobookTrack.formatBytes(track.getFileSize(),true));

        holder.durationText.setText( "(" + PersianFormatter.convertDigitsToPersian(duration)+" - "+formatedSize+")");
        holder.nameText.setText(PersianFormatter.convertDigitsToPersian( track.getFileTitle()));
        
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike binding, this check ignores the search key. Both inner branches mark the
                // activity's player as playing, but only a track that is not playing, or is
                // paused, gets play with PLAY_REQUEST and the pause icon.
                if(matchesTrack(track.getBookId(), track.getFileId())) {
                    if (PlayerController.getInstance().isPlaying(track)&& !PlayerController.getInstance().isPaused()) {
                        ((MainActivity)context).setAudioPlayerPlaying(true);
                    } else {
                        ((MainActivity)context).setAudioPlayerPlaying(true);
                        PlayerController.getInstance().play(track, EventBus.PLAY_REQUEST);
                        holder.downloadIcon.setImageResource(R.drawable.ic_action_pausen);
                        
                    }
                }else if(DownloadQueueManager.getInstance(context).exists(track.getFileKey())){
                    // Cancel path: the icon and ring are reset at once. The download service is
                    // then told through a local broadcast that carries the file key as UNIQUE_ID,
                    // and only after that is the entry removed from the queue.
                    holder.downloadIcon.setImageResource(R.drawable.download_audio_icon);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent(DownloadAudioService.CANCEL_DOWNLOAD_ACTION).putExtra("UNIQUE_ID",track.getFileKey()));
                    DownloadQueueManager.getInstance(context).removeByUniquePartId(track.getFileKey());
                }
                else {
                    try {
                        // The stop icon and ring are shown before downloadTrack runs. If it
                        // throws, the exception is printed and the row keeps that state until it
                        // is rebound.
                        holder.downloadIcon.setImageResource(R.drawable.stopdownload);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        ChildFragmentPlayList.downloadTrack(context,track);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }
            }
        });
        // setImageAlpha is used from API 16 on and setAlpha below that; 255 is fully opaque.
        if (Build.VERSION.SDK_INT > 15)
            holder.moreIcon.setImageAlpha(255);
        else
            holder.moreIcon.setAlpha(255);

        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu has one entry, so position 0 is the only one acted on.
                final String[] items ={ "حذف"};
                final ListPopupWindow window =new ListPopupWindow(context);
                window.setAdapter(new SortListAdapter(context,items, R.layout.adapter_list_sorting));
                window.setAnchorView(v);
                window.setModal(true);
                window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch(position){
                    case 0:
                        // Deleting the player's current track goes through a confirmation dialog;
                        // any other track is deleted at once.
                        if(PlayerController.getInstance().getCurrentTrack() !=null && PlayerController.getInstance().getCurrentTrack().getFileKey().equals(track.getFileKey()))
                            showDeleteDialog( track);
                        else
                            deleteTrack(track.getBookId(),track.getFileId());
                        // This rebind runs right away, even while the confirmation dialog is still
                        // open. The popup is dismissed for every position.
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                    }window.dismiss();
                    }
                });
                // The popup width comes from a dimension resource, truncated to whole pixels.
                window.setWidth((int)context.getResources().getDimension(R.dimen.widthOfOverFlow));
                window.show();
            }
        });
    }
    /**
     * The constructor calls this, and a null list skips the rebind.
     */
    public void refresh(){

        if(songs != null)
            notifyDataSetChanged();
    }

    /**
     * Views are looked up once per inflated row. The three text views take the bold title typeface
     * through the adapter's context.
     */
    class AllSongsViewHolder extends RecyclerView.ViewHolder{

        LinearLayout rowLayout;
        TextView nameText,durationText,percentText;
        ImageView moreIcon,downloadIcon;
        PlayPauseView playPauseView;
        CircularSeekBar progressBar;

        AllSongsViewHolder(View itemView){
            super(itemView);

            rowLayout = (LinearLayout) itemView.findViewById(R.id.inflate_allsong_row);
            nameText = (TextView) itemView.findViewById(R.id.inflate_allsong_textsongname);
            percentText = (TextView) itemView.findViewById(R.id.percentTextView);
            durationText = (TextView) itemView.findViewById(R.id.inflate_allsong_textsongArtisName_duration);
            nameText.setTypeface(MainActivity.getIrSansBoldTitle(context));
            percentText.setTypeface(MainActivity.getIrSansBoldTitle(context));
            durationText.setTypeface(MainActivity.getIrSansBoldTitle(context));
            moreIcon = (ImageView) itemView.findViewById(R.id.img_moreicon);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_audio);
            progressBar = (CircularSeekBar) itemView.findViewById(R.id.seekAudio);
            playPauseView = (PlayPauseView) itemView.findViewById(R.id.smalplayer_play_pause);
        }

    }

    /**
     * The first button only closes the dialog. The second deletes the track and then closes it.
     */
    private void showDeleteDialog(final AudiobookTrack track){

        final TwoButtonDialog dialog = new TwoButtonDialog(context, true,context.getString(R.string.logout)
                ,context.getString(R.string.delete_audio_is_playing),context.getString(R.string.no), R.color.red_v6
                ,context.getString(R.string.yes), R.color.green_v6);
        dialog.showDialog();
        dialog.listener = new TwoButtonDialog.ClickListener() {
            @Override
            public void onOneClick() {
                dialog.closeDialog();
            }

            @Override
            public void onTwoClick() {
                deleteTrack(track.getBookId(),track.getFileId());
                dialog.closeDialog();
            }
        };
    }
    /**
     * Each call rebinds every row, so a key that no row has leaves every ring at zero.
     */
    public void updateProgress(int currentProgress,String uniqueId) {

        this.progress = currentProgress;
        this.playingUniqueId =uniqueId;
        notifyDataSetChanged();
    }

    /**
     * Play state is decided by AudioFileHelper from the book and file ids alone.
     */
    private boolean matchesTrack(final String bookId, final String fileId) {

        return AudioFileHelper.matches(bookId, fileId);
    }

    private void deleteTrack(final String bookId, final String fileId) {

        // If the player is on this same book and file, a system-wide broadcast with the close
        // action is sent before the file is removed.
        AudiobookTrack track = PlayerController.getInstance().getCurrentTrack();
        if(track != null && track.getBookId().equals(bookId) && track.getFileId().equals(fileId)){
            context.sendBroadcast(new Intent("musicplayer.close.fennodor"));
        }
        // The path is rebuilt from the two ids, not taken from a track object.
        String filePath = AudioFileHelper.buildFilePath(bookId, fileId);
        File file=new File(filePath);
        // The message and the REFRESH_ACTION broadcast happen only when the file existed.
        if (file.exists()){
            file.delete();
            MessageDialog.showMessage(context,context.getString(R.string.removeAudioTrack),
                    R.color.sync_complete_message, 0, R.drawable.success);
            Intent intent = new Intent(REFRESH_ACTION);
            // Sent through LocalBroadcastManager on the application context, so only receivers
            // registered in this process get REFRESH_ACTION.
            LocalBroadcastManager.getInstance(App.applicationContext).sendBroadcast(intent);
        }
    }

}
