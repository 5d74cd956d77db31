/*
 * Drives the audiobook player screen inside the activity's sliding panel, binding its views to the
 * shared PlayerController and keeping them in step as playback changes. onCreateView reads the
 * current track and book and wires every control in bindViews; onResume and onPause then attach
 * and detach the fragment from the EventBus and from two countdown broadcasts, so onEvent and the
 * receivers update views only while the fragment is resumed. Before most actions, hasCurrentTrack
 * re-reads the controller's current track into the track field. Progress moves as a 0..1 fraction
 * scaled by seekMax, and the sleep timer runs in BroadcastService, whose broadcasts drive the
 * countdown banner.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.ResizableImageView;
import jp.wasabeef.blurry.Blurry;
import com.briteTec.fragments.FragmentMainAudioBook;
import com.briteTec.manager.BroadcastService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.briteTec.uicomponent.CircularSeekBar;
import com.briteTec.uicomponent.PlayPauseView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.prireTra.SyviLix;
import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * One instance is both the click listener for most player buttons, dispatched by view id in
 * onClick, and the EventBus listener whose onEvent refreshes the views.
 */
public class AudioPlayerFragment extends Fragment implements View.OnClickListener, EventBus.EventListener {

	/**
	 * Resolution of both progress bars: a playback fraction of 0.25 becomes progress 250, and a
	 * bar at 500 seeks to 0.5.
	 */
	private static int seekMax = 1000;
	public LinearLayout halfTopLayout;
	public RelativeLayout toolbarLayout;
	CircularSeekBar circularSeekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageView albumBgImage;
	TextView trackNameText;
	TextView headTitleText;
	TextView narratorText;
	TextView writerText;
	AudiobookTrack track;
	private ImageView next15Button;
	private ImageView pre15Button;
	private ImageView backwardButton;
	private ImageView forwardButton;
	private ImageView toggleButton;
	private ImageView shuffleButton;
	private ImageView nightModeButton;
	private ImageView speedButton;
	ResizableImageView centerImage;
	LinearLayout bottomLayout;
	private ImageView sleepButton;
	TextView countdownText;
	private ImageView countdownImage;
	RelativeLayout countdownLayout;
	private ImageView countdownCloseButton;
    private ImageView favoriteButton;
	ImageView buySampleBookButton;
	ImageView minimizeButton;
	ImageView tocButton;
	ImageView closeQuickButton;
	private PlayPauseView playButton;
	private PlayPauseView bottomBarPlayButton;
	private TextView playingSongNameText;
	private TextView bookNameQuickText;
	/**
	 * Book metadata shown in the header; when no book is passed in, onCreateView looks it up by
	 * the current track's book id before bindViews reads it.
	 */
	public HoldBook holdBook = null;
	/**
	 * Row of the speed menu to highlight, as returned by getSpeedIndex (0 for normal speed).
	 */
	int speedIndex = 0;
	boolean speedChanged = true;
	private SeekBar progressBar;

	/**
	 * Cleared in onPause and set in onResume; delayed runnables and panel callbacks check it so
	 * they leave the views alone once the fragment is paused.
	 */
	boolean active = true;
	public static AudioPlayerFragment newInstance(HoldBook holdBook) {
		AudioPlayerFragment audioPlayerFragment = new AudioPlayerFragment();
		// This is only an initial value, because hasCurrentTrack overwrites the field with the
		// controller's current track whenever it finds one.
		audioPlayerFragment.track = PlayerController.getInstance().getCurrentTrack();
		audioPlayerFragment.holdBook = holdBook;
		Bundle args = new Bundle();
		audioPlayerFragment.setArguments(args);
		return audioPlayerFragment;
	}

	public static AudioPlayerFragment newInstance() {
		AudioPlayerFragment audioPlayerFragment = new AudioPlayerFragment();
		audioPlayerFragment.track = PlayerController.getInstance().getCurrentTrack();
		Bundle args = new Bundle();
		audioPlayerFragment.setArguments(args);
		return audioPlayerFragment;
	}

	public static AudioPlayerFragment newInstanceWithTrack(AudiobookTrack audiobookTrack) {
		AudioPlayerFragment audioPlayerFragment = new AudioPlayerFragment();
		// The passed track is used only until hasCurrentTrack finds a current track in the
		// controller, which then takes its place.
		audioPlayerFragment.track = audiobookTrack;
		Bundle args = new Bundle();
		audioPlayerFragment.setArguments(args);
		return audioPlayerFragment;
	}
	/**
	 * Adds or removes the fragment as a listener for five EventBus events and registers or
	 * unregisters the two countdown receivers. Calls must alternate, starting with true, because
	 * unregistering a receiver that was never registered throws IllegalArgumentException; onResume
	 * and onPause keep that order.
	 */
	private void setListening(boolean listening) {
		active = listening;
		if (listening) {
			EventBus.getInstance().addListener(AudioPlayerFragment.this, EventBus.PLAY);
			EventBus.getInstance().addListener(AudioPlayerFragment.this, EventBus.PAUSE);
			EventBus.getInstance().addListener(AudioPlayerFragment.this, EventBus.TRACK_CHANGED);
			EventBus.getInstance().addListener(AudioPlayerFragment.this, EventBus.SEEK);
			EventBus.getInstance().addListener(AudioPlayerFragment.this, EventBus.PROGRESS);

			getActivity().registerReceiver(countdownReceiver,
					new IntentFilter("audio.countdown_br"));
			getActivity().registerReceiver(countdownFinishReceiver,
					new IntentFilter("audio.countdown_finish"));
		} else {
			EventBus.getInstance().removeListener(AudioPlayerFragment.this, EventBus.PLAY);
			EventBus.getInstance().removeListener(AudioPlayerFragment.this, EventBus.PAUSE);
			EventBus.getInstance().removeListener(AudioPlayerFragment.this, EventBus.TRACK_CHANGED);
			EventBus.getInstance().removeListener(AudioPlayerFragment.this, EventBus.SEEK);
			EventBus.getInstance().removeListener(AudioPlayerFragment.this, EventBus.PROGRESS);

			getActivity().unregisterReceiver(countdownReceiver);
			getActivity().unregisterReceiver(countdownFinishReceiver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_player, null);
		// hasCurrentTrack runs first here, so the lookup uses the controller's current track, not
		// the one captured in newInstance.
		if (holdBook == null && hasCurrentTrack(track))
			holdBook = new BookDatabaseHelper(App.applicationContext).getBookById(track.getBookId());
        // Must follow the holdBook lookup, because bindViews fills the narrator, author, title and
        // cover only when holdBook is set.
        bindViews(v);
        if (hasCurrentTrack(track)) {
			updatePlayState(track);
			AudioFileHelper.onBookOpened(App.applicationContext, track.getBookId());
			// The speed icon is blue for any non-default speed and gray at index 0, and the same
			// rule is applied again on each click and on menu dismissal.
			speedIndex = getSpeedIndex();
			if (speedIndex == 0)
				tintIcon(speedButton,R.color.gray_v6);
			else
				tintIcon(speedButton,R.color.blue_v6);
		}
        // Samples cannot skip chapters or open the chapter list, so those controls are disabled
        // and the buy button appears instead; full books get the reverse.
        if (hasCurrentTrack(track) && track.isSample()) {
			disableSeekControls();
		} else {
			enableSeekControls();
		}
		return  v;
	}

	private void disableSeekControls() {
		forwardButton.setEnabled(false);
		backwardButton.setEnabled(false);
		tocButton.setEnabled(false);
		tocButton.setVisibility(View.GONE);
		buySampleBookButton.setVisibility(View.VISIBLE);
	}

	private void enableSeekControls() {
		forwardButton.setEnabled(true);
		backwardButton.setEnabled(true);
		tocButton.setEnabled(true);
		tocButton.setVisibility(View.VISIBLE);
		buySampleBookButton.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		setListening(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		setListening(false);
	}

	/**
	 * Looks up every view, applies the bold typeface, fills the book and track texts, and attaches
	 * every listener. It reads holdBook and the track, so those must be set first. It also
	 * replaces the activity's panel slide listener with one tied to this fragment.
	 */
	private void bindViews(View v) {
		buySampleBookButton = (ImageView) v.findViewById(R.id.buySampleBook);
		albumBgImage = (ImageView) v.findViewById(R.id.image_songAlbumbg_mid);
		centerImage = (ResizableImageView) v.findViewById(R.id.center_img);
		bottomLayout = (LinearLayout) v.findViewById(R.id.main_layout_bottom);
        currentTimeText = (TextView) v.findViewById(R.id.currentTime);
		totalTimeText = (TextView) v.findViewById(R.id.totalTime);
		totalTimeText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
		currentTimeText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        next15Button = (ImageView) v.findViewById(R.id.btn_next15);
        pre15Button = (ImageView) v.findViewById(R.id.btn_pre15);
        backwardButton = (ImageView) v.findViewById(R.id.btn_backward);
        forwardButton = (ImageView) v.findViewById(R.id.btn_forward);
        toggleButton = (ImageView) v.findViewById(R.id.btn_toggle);
        shuffleButton = (ImageView) v.findViewById(R.id.btn_suffel);
        playButton = (PlayPauseView) v.findViewById(R.id.btn_play);
        bottomBarPlayButton = (PlayPauseView) v.findViewById(R.id.bottombar_play);
        favoriteButton = (ImageView) v.findViewById(R.id.bottombar_img_Favorite);
        nightModeButton = (ImageView) v.findViewById(R.id.nightmode);
        speedButton = (ImageView) v.findViewById(R.id.morespeede);
		sleepButton = (ImageView) v.findViewById(R.id.sleeptime);
		countdownCloseButton = (ImageView) v.findViewById(R.id.countdownclose);
		trackNameText = (TextView) v.findViewById(R.id.track_name);
		narratorText = (TextView) v.findViewById(R.id.narrator);
		writerText = (TextView) v.findViewById(R.id.writer);
		headTitleText = (TextView) v.findViewById(R.id.head_title);
		minimizeButton = (ImageView) v.findViewById(R.id.minimize);
		tocButton = (ImageView) v.findViewById(R.id.toc);
		closeQuickButton = (ImageView) v.findViewById(R.id.closeAudioPlayerQuick);
        countdownImage = (ImageView) v.findViewById(R.id.img_countdown);
		countdownText = (TextView) v.findViewById(R.id.txt_countdown);
		countdownLayout = (RelativeLayout) v.findViewById(R.id.layout_countdown);
		countdownText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
		trackNameText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
		narratorText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
		writerText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
		headTitleText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

		circularSeekBar = (CircularSeekBar) v.findViewById(R.id.seekAudio);
		circularSeekBar.setMax(seekMax);

		progressBar = (SeekBar) v.findViewById(R.id.progressBar);
		progressBar.setMax(seekMax);
		progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.blue_v6),
				PorterDuff.Mode.SRC_IN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			progressBar.getThumb().setColorFilter(getResources().getColor(R.color.blue_v6),
					PorterDuff.Mode.SRC_IN);
		}
		// Seeking happens only when the finger is lifted, so dragging sends one seek; the other
		// two callbacks are empty on purpose.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar aSeekBar) {
				PlayerController.getInstance().seekTo((float) aSeekBar.getProgress() / seekMax);
			}
			public void onStartTrackingTouch(SeekBar aSeekBar) { }
			public void onProgressChanged(SeekBar aSeekBar, int progress, boolean aFromUser) { }
		});
		if (holdBook != null && hasCurrentTrack(track)) {
			// A sample takes its narrator, author, title and cover from the track; a full book
			// takes them from holdBook. A narrator stored as the literal text "null" is shown as
			// empty.
			narratorText.setText(String.format("راوی: %s",
					track.isSample() ?
                            track.getNarrator().equals("null") ? "" :
                            track.getNarrator() : holdBook.narrator.equals("null") ? "" : holdBook.narrator));
			writerText.setText(track.isSample() ? track.getAuthor() : holdBook.author);
			headTitleText.setText(track.isSample() ? track.getBookTitle() : holdBook.bookTitle);
			// Load the album cover
			Glide.with(getActivity())
					.load(ConfigClass.cdnUrl
							+ (track.isSample() ? track.getDescription() : holdBook.bookImage))
					.asBitmap().priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(albumArtCallback);
		}

		playingSongNameText = (TextView) v.findViewById(R.id.txt_playesongname);
		bookNameQuickText = (TextView) v.findViewById(R.id.bookNameQuick);
		bookNameQuickText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
		playingSongNameText.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));

		// The small previous and next buttons in the collapsed bar step within the track through
		// seekBackward and seekForward, the same calls as the 15-second buttons, rather than
		// changing chapters.
		ImageView prevButtonSmall = (ImageView) v.findViewById(R.id.player_previous_smallplayer);
		ImageView nextButtonSmall = (ImageView) v.findViewById(R.id.player_next_smallplayer);

		if (hasCurrentTrack(track)) {
			playingSongNameText.setText(PersianFormatter.convertDigitsToPersian(track.getFileTitle()));
			bookNameQuickText.setText(PersianFormatter.convertDigitsToPersian(track.getBookTitle()));
			trackNameText.setText(PersianFormatter.convertDigitsToPersian(track.getFileTitle()));
		}

		prevButtonSmall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PlayerController.getInstance().seekBackward();
			}
		});
		nextButtonSmall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PlayerController.getInstance().seekForward();
			}
		});

		halfTopLayout = (LinearLayout) v.findViewById(R.id.layout_of_half_top_player);
		toolbarLayout = (RelativeLayout) v.findViewById(R.id.layoutOfAudioPlayerToolbar);

        // The first layout follows the panel's current state, so a fragment created while the
        // panel is already expanded opens with the toolbar visible.
        if(((MainActivity)getActivity()).slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            showExpandedPlayer();
        }
        else{
            showCollapsedPlayer();
        }
		// Tapping the collapsed strip expands the panel, and tapping the toolbar collapses it,
		// with each handler swapping the two layouts itself.
		halfTopLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MainActivity) getActivity()).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
				halfTopLayout.setVisibility(View.INVISIBLE);
				toolbarLayout.setVisibility(View.VISIBLE);
			}
		});
		toolbarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MainActivity) getActivity()).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				halfTopLayout.setVisibility(View.VISIBLE);
				toolbarLayout.setVisibility(View.INVISIBLE);
			}
		});
		// The speed controls are shown only on API 23 and later, the level that getSpeedIndex also
		// needs to read playback parameters.
		if (Build.VERSION.SDK_INT >= 23) {
			RelativeLayout layoutSpeed = (RelativeLayout) v.findViewById(R.id.layout_speed);
			layoutSpeed.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout layoutSpeed = (RelativeLayout) v.findViewById(R.id.layout_speed);
			layoutSpeed.setVisibility(View.GONE);
		}
		// The stored night-mode flag is read here but applied only near the end of this method,
		// once bottomLayout and nightModeButton are bound; the button then flips the stored value
		// and recolors.
		nightMode = AudioFileHelper.isNightMode(getActivity());
		nightModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AudioFileHelper.isNightMode(getActivity())) {
					AudioFileHelper.setNightMode(getActivity(), false);
					setNightModeOff();
				} else {
					AudioFileHelper.setNightMode(getActivity(), true);
					setNightModeOn();
				}
			}
		});

        next15Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                PlayerController.getInstance().seekForward();
			}
		});
        pre15Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                PlayerController.getInstance().seekBackward();
			}
		});
        speedButton.setOnClickListener(this);
        centerImage.setOnClickListener(this);
        sleepButton.setOnClickListener(this);
        countdownCloseButton.setOnClickListener(this);
		backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
		toggleButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		minimizeButton.setOnClickListener(this);
		tocButton.setOnClickListener(this);
		buySampleBookButton.setOnClickListener(this);
		closeQuickButton.setOnClickListener(this);

		// Both play buttons start paused; onCreateView then calls updatePlayState to match the
		// controller when there is a current track.
		bottomBarPlayButton.setPaused();
		playButton.setPaused();

		v.findViewById(R.id.bottombar_play).setOnClickListener(this);
		v.findViewById(R.id.btn_play).setOnClickListener(this);
		((MainActivity) getActivity()).slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Offsets strictly between 0 and 1 mean the panel is moving: the collapsed strip
				// fades out as it opens, so at offset 0.3 its alpha is 0.7, and the same offset is
				// passed to the activity.
				if (active && (slideOffset > 0) && (slideOffset < 1)) {
					toolbarLayout.setVisibility(View.INVISIBLE);
					halfTopLayout.setVisibility(View.VISIBLE);
					halfTopLayout.setAlpha(1 - slideOffset);
					((MainActivity)getActivity()).setPanelOffset(slideOffset);
				}
			}

			@Override
			public void onPanelExpanded(View panel) {
                ((MainActivity) getActivity()).setPanelOffset(1);
                showExpandedPlayer();
			}

			@Override
			public void onPanelCollapsed(View panel) {
				// A collapsed panel with no media player means nothing is playing, so the activity
				// hides the whole player instead of showing the strip.
				if (PlayerController.getInstance().mediaPlayer != null){
                    showCollapsedPlayer();
                }else{
					((MainActivity)getActivity()).hideAudioPlayer();
				}
			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});

		if (nightMode) setNightModeOn();
		else setNightModeOff();

		// Restores the chapter-end banner when that option is still on from an earlier choice in
		// the sleep menu.
		if (PlayerController.stopAtChapterEnd) {
			showLastChapterCountdown();
		}
	}
    /**
     * Shows the collapsed strip and hides the toolbar, but only while the fragment is resumed.
     */
    public void showCollapsedPlayer(){
		if (active) {
			halfTopLayout.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.INVISIBLE);
		}
    }
    public void showExpandedPlayer(){
		if (active) {
			halfTopLayout.setVisibility(View.INVISIBLE);
			toolbarLayout.setVisibility(View.VISIBLE);
		}
    }
	private void setNightModeOff() {
		bottomLayout.setBackgroundColor(getResources().getColor(R.color.very_light_gray_v6));
		tintIcon(nightModeButton,R.color.gray_v6);
	}

	private void setNightModeOn() {
		bottomLayout.setBackgroundColor(getResources().getColor(R.color.dark_gray_v6));
		tintIcon(nightModeButton,R.color.blue_v6);
	}

	/**
	 * Toggles playback based on the controller's state, not on the button's own look. Only the
	 * tapped view is redrawn here; the other play button is updated by updatePlayState when the
	 * matching event reaches onEvent.
	 */
	private void onPlayPauseClicked(View view) {
		if (hasCurrentTrack(track)) {
			if (PlayerController.getInstance().isPaused())
			{
				PlayerController.getInstance().play(track, EventBus.PLAY);
				((PlayPauseView) view).setPlaying();
			} else {
				PlayerController.getInstance().pause(track);
				((PlayPauseView) view).setPaused();
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bottombar_play || id == R.id.btn_play) {
			onPlayPauseClicked(view);
		} else if (id == R.id.btn_forward) {
			PlayerController.getInstance().playNext();
		} else if (id == R.id.btn_backward) {
			PlayerController.getInstance().playPrevious();
		} else if (id == R.id.minimize) {
			((MainActivity) getActivity()).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		} else if (id == R.id.toc) {
			// The icon turns blue first and the work runs 100 ms later through a Handler, so the
			// tint is visible before the screen changes. The active check protects the case where
			// the fragment paused during that delay.
			if (holdBook != null) {
				tintIcon(tocButton, R.color.blue_v6);
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (active) {
							// While a chapter plays, its book's chapter list takes the player's place.
							if (PlayerController.getInstance().isPlaying())
								FragmentMainAudioBook.showFragment(getActivity(), ParentPlayListFragment.newInstance(holdBook), true);
							else
								((MainActivity) getActivity()).playBook(holdBook);
							tintIcon(tocButton, R.color.gray_v6);
						}
					}
				}, 100L);
			}
		} else if (id == R.id.morespeede) {
			// The tint is set from the actual player speed, not from speedIndex, so the icon
			// reflects what is playing.
			if (getSpeedIndex() == 0)
				tintIcon(speedButton,R.color.gray_v6);
			else
				tintIcon(speedButton,R.color.blue_v6);
			showSpeedMenu(view);
		} else if (id == R.id.sleeptime) {
            // Samples cannot use the sleep timer; a toast explains this instead of opening the
            // menu.
            if (hasCurrentTrack(track) && track.isSample() && active){
				Toast.makeText(getActivity(), getString(R.string.useSampleBook), Toast.LENGTH_SHORT).show();
            } else {
				try {
					showSleepMenu(view);
				} catch (NullPointerException e) {
					throw new IllegalStateException("", e);
				}
			}
        } else if (id == R.id.countdownclose) {
            // Closing the banner cancels both kinds of sleep timer: it clears the chapter-end flag
            // and stops the countdown service when it is running, then restores the sleep button.
            if (PlayerController.stopAtChapterEnd)
            	PlayerController.stopAtChapterEnd = false;
            if (isServiceRunning(BroadcastService.class))
            	getActivity().stopService(new Intent(getActivity(), BroadcastService.class));

            sleepButton.setEnabled(true);
            countdownLayout.setVisibility(View.GONE);
            tintIcon(sleepButton,R.color.gray_v6);

        } else if (id == R.id.buySampleBook) {
			if (hasCurrentTrack(track)) {
				try {
					SyviLix.addBookToCart(getActivity(), track.getBookId(), active);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        } else if (id == R.id.bottombar_img_Favorite) {
			if (hasCurrentTrack(track)) {
				// The flag is flipped on the track and saved together with its current progress,
				// and the icon is blue when favorite.
				track.setFavorite(!track.isFavorite());
				CoreBookPlayManager.getInstance(getActivity()).save(track, track.getProgress());
				tintIcon(favoriteButton, track.isFavorite() ? R.color.blue_v6 : R.color.gray_v6);
			}
		} else if (id == R.id.btn_toggle) {
			// favoritesOnly and shuffle are static fields on PlayerController, so these toggles
			// affect playback everywhere, not only this screen.
			PlayerController.favoritesOnly = !PlayerController.favoritesOnly;
			tintIcon(toggleButton, PlayerController.favoritesOnly ? R.color.blue_v6 : R.color.gray_v6);
		} else if (id == R.id.btn_suffel) {
			PlayerController.shuffle = !PlayerController.shuffle;
			tintIcon(shuffleButton, PlayerController.shuffle ? R.color.blue_v6 : R.color.gray_v6);
        } else if (id == R.id.closeAudioPlayerQuick) {
			getActivity().sendBroadcast(new Intent("musicplayer.close.fennodor"));
		} else if (id == R.id.center_img) {
			if (hasCurrentTrack(track)) {
				ConfigClass.showFragment(getActivity(), SyviLix.newInstanceForBookId(track.getBookId(), false));
				// After opening the book page, the panel is collapsed so that page can be seen.
				if (((MainActivity) getActivity()).slidingPanel != null)
					((MainActivity) getActivity()).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			}
		}
	}
	/**
	 * The result depends only on PlayerController's current track, not on the argument: when one
	 * exists it is stored in this.track and true is returned, otherwise the field is left as is.
	 * Callers rely on this side effect to read the track afterwards.
	 */
	private boolean hasCurrentTrack(AudiobookTrack track) {
		AudiobookTrack t = PlayerController.getInstance().getCurrentTrack();
		if (t != null) {
			this.track = t;
			return true;
		}
		return false;
	}
	/**
	 * Receives the countdown ticks sent while the sleep timer runs; registered only between
	 * onResume and onPause.
	 */
	private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCountdown(intent);
		}
	};

	/**
	 * Receives the broadcast sent when the sleep timer runs out and pauses playback.
	 */
	private BroadcastReceiver countdownFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onCountdownFinished();
		}
	};
	/**
	 * Ticks with no extras are ignored. The remaining time is shown as minutes and leftover
	 * seconds, with no zero padding: 90500 ms gives 1 minute and 90 - 60 = 30 seconds, "1 : 30 ",
	 * while 65000 ms gives "1 : 5 ". The sleep button stays disabled while the banner shows.
	 */
	private void updateCountdown(Intent intent) {
        if (intent.getExtras() != null) {
        	long millis = intent.getLongExtra("countdown", 0);

            tintIcon(countdownImage,R.color.white);
            countdownLayout.setVisibility(View.VISIBLE);
            tintIcon(sleepButton,R.color.blue_v6);
            sleepButton.setEnabled(false);
            countdownText.setText(PersianFormatter.convertDigitsToPersian(" " + String.format("%d : %d ",
            		TimeUnit.MILLISECONDS.toMinutes(millis),
            		TimeUnit.MILLISECONDS.toSeconds(millis) -
            		TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))));
        }
    }

    /**
     * Pauses the track and resets both play buttons and the sleep controls to their idle look.
     */
    private void onCountdownFinished() {
		PlayerController.getInstance().pause(track);
		bottomBarPlayButton.setPaused();
		playButton.setPaused();
        tintIcon(sleepButton,R.color.gray_v6);
        countdownLayout.setVisibility(View.GONE);
        sleepButton.setEnabled(true);
    }

    /**
     * Checks whether a service of the given class is running by matching its class name against
     * every running service that ActivityManager reports.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Colors come from the application context's resources, so the call works even when the
	 * fragment has no attached activity.
	 */
	private void tintIcon(ImageView imageView, int colorId) {
		imageView.setColorFilter(App.applicationContext.getResources().getColor(colorId));
	}


	public void showSleepMenu(View anchor) {
		// Each row's position is passed directly to setSleepTimer, so the order of this string
		// array must match the cases there.
		final String[] sleep_item = getResources().getStringArray(R.array.sleep_item);

		final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());

		SortListAdapter sortAdapter = new SortListAdapter(getActivity(), sleep_item, R.layout.adapter_list_sorting);
		popupWindow.setAdapter(sortAdapter);
		popupWindow.setAnchorView(anchor);
		popupWindow.setModal(true);

		// -1 leaves no row highlighted, because a timer choice is not stored here.
		int selected = -1;

		sortAdapter.setSelectedPosition(selected);

		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSleepTimer(position);
				popupWindow.dismiss();
			}
		});

		popupWindow.setWidth((int) getActivity().getResources().getDimension(R.dimen.widthOfOverFlow2));
		popupWindow.show();
	}

	boolean nightMode = false;
	/**
	 * timerEnabled and sleepDurationMillis are written only by setSleepTimer; sleepDurationMillis
	 * keeps its last value between choices.
	 */
	boolean timerEnabled = true;
	int sleepDurationMillis = 0;
	/**
	 * Resets the sleep UI the same way closing the banner does, but without touching the timer
	 * service or the chapter-end flag.
	 */
	private void hideCountdown() {
		tintIcon(sleepButton,R.color.gray_v6);
		countdownLayout.setVisibility(View.GONE);
		sleepButton.setEnabled(true);
	}
	private void showLastChapterCountdown() {
        tintIcon(countdownImage,R.color.white);
		countdownLayout.setVisibility(View.VISIBLE);
		// onEvent compares the banner text with this exact string to know that the chapter-end
		// banner, not a countdown, is showing.
		countdownText.setText("پایان این فصل");
		tintIcon(sleepButton,R.color.blue_v6);
		sleepButton.setEnabled(false);
	}
	/**
	 * Positions 0 to 2 start BroadcastService with 15, 30 or 60 minutes, for example 30 * 60 *
	 * 1000 = 1800000 ms. Position 3 only sets the chapter-end flag and shows its banner, without a
	 * service. Any other position starts the service with whatever duration the field last held, 0
	 * at first.
	 */
	private void setSleepTimer(int selected) {
		switch (selected) {
			case 0:
				timerEnabled = true;
				sleepDurationMillis = 15 * 60 * 1000; // 15 mins
				break;
			case 1:
				timerEnabled = true;
				sleepDurationMillis = 30 * 60 * 1000; // 30 mins
				break;
			case 2:
				timerEnabled = true;
				sleepDurationMillis = 60 * 60 * 1000; // 60 mins
				break;

			case 3:
				PlayerController.stopAtChapterEnd = true;
				showLastChapterCountdown();
				break;
		}
		if (selected != 3) {
			Intent timerService = new Intent(getActivity(), BroadcastService.class);
			timerService.putExtra("sleepTime", sleepDurationMillis);
			getActivity().startService(timerService);
		}
	}
	public void showSpeedMenu(View anchor) {
		final String[] speeds_items = getResources().getStringArray(R.array.speed_item);

		final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());

		SortListAdapter sortAdapter = new SortListAdapter(getActivity(), speeds_items, R.layout.adapter_list_sorting);
		popupWindow.setAdapter(sortAdapter);
		popupWindow.setAnchorView(anchor);
		popupWindow.setModal(true);

		// Highlights the speed chosen in this fragment; after a restart that is the value read by
		// getSpeedIndex in onCreateView.
		sortAdapter.setSelectedPosition(speedIndex);
		// On dismissal, by selection or by tapping outside, the icon is recolored from the
		// player's real speed.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (getSpeedIndex() == 0)
					tintIcon(speedButton,R.color.gray_v6);
				else
					tintIcon(speedButton,R.color.blue_v6);
			}
		});
		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				speedIndex = position;
				speedChanged = speedIndex > 0;

					try {
						// The row position is passed to the controller as the speed index; an
						// IOException is only printed, and the menu still closes.
						PlayerController.getInstance().setSpeed(PlayerController.getInstance().getCurrentTrack(), position);
					} catch (IOException e) {
						e.printStackTrace();
					}

				popupWindow.dismiss();
			}
		});

		popupWindow.setWidth((int) getActivity().getResources().getDimension(R.dimen.widthOfOverFlow2));
		popupWindow.show();
	}
	/**
	 * Maps the player's current speed to a menu row: 1 gives 0, 1.2 gives 1 and 1.4 gives 2. Any
	 * other speed, a missing player, an API level below 23 or an exception while reading the
	 * parameters all give 0.
	 */
	private int getSpeedIndex() {
		if (Build.VERSION.SDK_INT >= 23 && PlayerController.getInstance().mediaPlayer != null) {
			try {
				float speed = PlayerController.getInstance().mediaPlayer.getPlaybackParams().getSpeed();
				// TODO: use array of params
				if (speed == 1) {
					return 0;
				} else if (speed == 1.2f) {
					return 1;
				} else if (speed == 1.4f) {
					return 2;
				}
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	/**
	 * Glide delivers the cover bitmap here. A blurred, darkened copy fills the background and the
	 * sharp original goes to the center image; each view is null-checked first.
	 */
	private SimpleTarget<Bitmap> albumArtCallback = new SimpleTarget<Bitmap>() {
		@Override
		public void onResourceReady(Bitmap source, GlideAnimation<? super Bitmap> error) {
			if (albumBgImage != null) {
                Blurry.with(App.applicationContext).radius(5).sampling(8).color(Color.argb(120, 0, 0, 0)).async().animate(500).from(source).into(albumBgImage);
			}
			if (centerImage != null) {
				centerImage.setImageBitmap(source);
			}
		}
	};

	/**
	 * Runs the update right away on the calling thread. The track's position fraction is scaled by
	 * seekMax and sent to both bars, so position 0.42 gives progress 420.
	 */
	private void updateProgress(final AudiobookTrack track) {
		Runnable updateProgress = new Runnable() {
			@Override
			public void run() {
				if (track != null) {
					if (progressBar != null) {
						int seed = (int) (track.getPosition() * seekMax);
						progressBar.setProgress(seed);
						circularSeekBar.setProgress(seed);
						String totalTimeStr = String.format("%d:%02d", track.getRating() / 60, track.getRating() % 60);
						currentTimeText.setText(PersianFormatter.convertDigitsToPersian(totalTimeStr));
					}
				}
			}
		};
		updateProgress.run();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// workaround for bug #19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// The extra entry is added before the superclass call, so it ends up in the same saved
		// bundle.
		super.onSaveInstanceState(outState);
	}
	/**
	 * A sample's total time comes from the media player in milliseconds, so 125000 becomes 125 s
	 * and shows as "2:05". Other tracks parse their stored duration as seconds, so "3725" shows as
	 * "62:05". A total of 0 shows "-:--", an empty duration leaves the text unchanged, and a
	 * non-numeric duration makes Long.valueOf throw NumberFormatException.
	 */
	public void updateTrackInfo(AudiobookTrack track) {
		if (track != null) {
			playingSongNameText.setText(PersianFormatter.convertDigitsToPersian(track.getFileTitle()));
			headTitleText.setText(track.getBookTitle());
			if (totalTimeText != null) {
				if (track.isSample()) {
					int totalLength = PlayerController.getInstance().mediaPlayer != null ? PlayerController.getInstance().mediaPlayer.getDuration() : 0;
					totalLength /= 1000;
					String totalTimeStr = totalLength != 0 ? String.format("%d:%02d", totalLength / 60, totalLength % 60) : "-:--";
					totalTimeText.setText(PersianFormatter.convertDigitsToPersian(totalTimeStr));
				}
				else if (!track.getDuration().isEmpty() && !track.getDuration().equals("")) {
					long totalLength = Long.valueOf(track.getDuration());
					String totalTimeStr = totalLength != 0 ? String.format("%d:%02d", totalLength / 60, totalLength % 60) : "-:--";
					totalTimeText.setText(PersianFormatter.convertDigitsToPersian(totalTimeStr));
				}
			}
			trackNameText.setText(PersianFormatter.convertDigitsToPersian(track.getFileTitle()));
		}
	}
	/**
	 * Sets both play buttons from the controller's paused state, then refreshes the text fields; a
	 * null track changes nothing.
	 */
	private void updatePlayState(AudiobookTrack track) {
		if (track == null) return;

		if (PlayerController.getInstance().isPaused())
		{
			bottomBarPlayButton.setPaused();
			playButton.setPaused();
		} else {
			bottomBarPlayButton.setPlaying();
			playButton.setPlaying();
		}
		updateTrackInfo(track);
	}
	@Override
	public void onEvent(int event, AudiobookTrack track) {
		if (hasCurrentTrack(track)) {
			if (event == EventBus.PROGRESS) {
				// The chapter-end banner stays while that option holds, and goes once it was used.
				if (!PlayerController.stopAtChapterEnd && countdownText.getText().toString().equals("پایان این فصل")) {
					hideCountdown();
				}
				updateProgress(track);
			} else if (event == EventBus.SEEK) {
				updateProgress(track);
			} else {
				updatePlayState(track);
			}
		}
	}

	@Override
	public void onTrackChanged(AudiobookTrack track) {

	}
}
