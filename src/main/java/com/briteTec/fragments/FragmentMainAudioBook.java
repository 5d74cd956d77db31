/*
 * Hosts the audio book area inside MainActivity's sliding panel and decides, when a book is
 * picked, whether to show the player or the book's track list. showFragment records which of the
 * two is shown in the static playerState, sets panel touch to match, posts the fragment swap to a
 * Handler and after 120 ms expands or collapses the panel. playBook compares the picked book's
 * track with the player's current track and playing state. From that it picks one of five actions:
 * only expand, open the player, ask before switching, play and open the player, or show the list.
 */
package com.briteTec.fragments;

import com.fennodor.neyestan.white.R;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.soldaria.MainActivity;
import com.model.HoldBook;

import unnamed.AudioFileHelper;
import unnamed.AudioPlayerFragment;
import unnamed.AudiobookTrack;
import unnamed.EventBus;
import unnamed.ParentPlayListFragment;
import unnamed.PlayerController;
import unnamed.TwoButtonDialog;

/**
 * This class manage swapping, and choosing the best fragment
 */
public class FragmentMainAudioBook extends Fragment {
    /**
     * Static, so every instance and every caller of showFragment share it. It stays none until a
     * player or list fragment is shown; other fragment types leave it unchanged.
     */
    public static FragmentState playerState = FragmentState.none;
    boolean isResumed = false;

    /**
     * Shows the given fragment in MainActivity's container element mainFragmentAudioBook
     * and expands or collapses the sliding panel.
     */
    public static void showFragment(final Context context, final Fragment fragment, final boolean showPlayer) {
        // Panel touch is turned on for the player and off for the list.
        if (fragment instanceof AudioPlayerFragment) {
            playerState = FragmentState.player;
            ((MainActivity) context).slidingPanel.setTouchEnabled(true);
        } else if (fragment instanceof ParentPlayListFragment) {
            ((MainActivity) context).slidingPanel.setTouchEnabled(false);
            playerState = FragmentState.listPlay;
        }

        // The swap is posted instead of done inline, and commitAllowingStateLoss lets it run even
        // after the activity has saved its state. Errors, such as a context that is not a
        // FragmentActivity, are printed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentActivity act = (FragmentActivity) context;
                    String fragmentTag = fragment.getClass().getSimpleName();
                    FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.mainFragmentAudioBook, fragment);
                    ft.commitAllowingStateLoss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Both branches wait 120 ms, so the posted zero-delay swap is committed before the panel
        // moves.
        if (showPlayer) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }, 120);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }, 120);
        }
    }

    public static FragmentMainAudioBook newInstance() {
        FragmentMainAudioBook f = new FragmentMainAudioBook();
        return f;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Gets the track AudioFileHelper holds for the book.
     */
    private AudiobookTrack findTrack(String bookId) {
        return AudioFileHelper.getTrack(getActivity(), bookId);
    }

    public void playBook(final HoldBook hb) {
        final AudiobookTrack currentPlayTrack = findTrack(hb.bookId);
        final boolean playing = PlayerController.getInstance().isPlaying();
        final AudiobookTrack playTrack = PlayerController.getInstance().getCurrentTrack();
        // we are clicked on the holder with same trackID as player
        if (playTrack != null && playerState == FragmentState.player && !currentPlayTrack.getBookId().isEmpty() && currentPlayTrack.getFileKey().equals(playTrack.getFileKey())) {
            // simple show the player .
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

                    // Runs after 120 ms. If playback is stopped and the file is on disk, the same
                    // track plays again; if stopped and not on disk, the list opens; if still
                    // playing, the panel only expands.
                    if (!playing && AudioFileHelper.isDownloaded(currentPlayTrack.getBookId(), currentPlayTrack.getFileId())) {
                        PlayerController.getInstance().play(currentPlayTrack, EventBus.PLAYER_EVENTS);
                    } else if (!playing) {
                        showListPlay(hb);
                    }
                }
            }, 120);
        } else if (playTrack != null && playing && playerState != FragmentState.player && !currentPlayTrack.getBookId().isEmpty() && currentPlayTrack.getFileKey().equals(playTrack.getFileKey())) {

            // Same track already playing while the list is shown: open the player without
            // restarting playback.
            showFragment(getActivity(), AudioPlayerFragment.newInstance(hb), true);

        } else if ( !currentPlayTrack.getBookId().isEmpty() ) {
            // if the file is downloaded play it, otherwise show the list
            if (AudioFileHelper.isDownloaded(currentPlayTrack.getBookId(), currentPlayTrack.getFileId())) {

                // A different track is playing, so the user is asked before it is replaced.
                if (playTrack != null && playing && !currentPlayTrack.getFileKey().equals(playTrack.getFileKey())) {
                    confirmChangeTrack(hb);
                } else {
                    // Nothing else is playing, so play starts and the panel expands on the player.
                    PlayerController.getInstance().play(currentPlayTrack, EventBus.PLAYER_EVENTS);
                    showFragment(getActivity(), AudioPlayerFragment.newInstance(hb), true);
                }

            } else {
                try {
                    showListPlay(hb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The book's track has an empty book id, so only the list can be offered.
            showListPlay(hb);
        }
    }

    /**
     * "no" shows the list. "yes" looks up the book's track again when clicked, plays it and opens
     * the player. Both close the dialog.
     */
    private void confirmChangeTrack(final HoldBook hb) {

        final TwoButtonDialog dialog = new TwoButtonDialog(getActivity(), true, getResources().getString(R.string.change_play_track), "", getResources().getString(R.string.no), R.color.gray_v6, getResources().getString(R.string.yes), R.color.green_v6);
        dialog.listener = new TwoButtonDialog.ClickListener() {
            @Override
            public void onOneClick() {
                showListPlay(hb);
                dialog.closeDialog();
            }

            @Override
            public void onTwoClick() {
                AudiobookTrack currentPlayTrack = findTrack(hb.bookId);
                PlayerController.getInstance().play(currentPlayTrack, EventBus.PLAYER_EVENTS);
                showFragment(getActivity(), AudioPlayerFragment.newInstance(hb), true);
                dialog.closeDialog();
            }
        };
        dialog.showDialog();
    }

    /**
     * autoClose is passed as showPlayer, so true expands the panel and false collapses it.
     */
    public void showPlayer(boolean autoClose) {
        showFragment(getActivity(), AudioPlayerFragment.newInstance(), autoClose);
    }

    /**
     * The list always opens with the panel expanded, and playerState becomes listPlay.
     */
    public void showListPlay(HoldBook hb) {
        showFragment(getActivity(), ParentPlayListFragment.newInstance(hb), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isResumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_main_audio_book, null);
        return content;
    }

    /**
     * none before the first swap; then player or listPlay, whichever showFragment showed last.
     */
    public enum FragmentState {
        player, listPlay, none
    }

}
