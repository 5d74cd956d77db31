/*
 * Shows a book's playlist screen inside MainActivity's sliding panel: a title, a back button that
 * collapses the panel, and a child playlist fragment swapped into frameChildPlayList. The book id,
 * title and image come from arguments set by newInstance and are read in onCreate, before
 * onCreateView uses them. The isVisible flag, true from onResume until onPause or onDestroy, gates
 * both the child fragment transaction and the panel callbacks that reach into MainActivity.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briteTec.fragments.ChildFragmentPlayList;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.soldaria.MainActivity;
import com.model.HoldBook;

public class ParentPlayListFragment extends Fragment {

    private final String[] tabTitles = new String[]{"بوکمارک", "فهرست"};

    /**
     * The book's id, title and image are kept in the arguments, so a fragment recreated by the
     * system has them again.
     */
    public static ParentPlayListFragment newInstance(HoldBook holdBook) {

        ParentPlayListFragment parentPlayListFragment = new ParentPlayListFragment();
        Bundle args = new Bundle();
        args.putString("bookId", holdBook.bookId);
        args.putString("bookName", holdBook.bookTitle);
        args.putString("imageUrl", holdBook.bookImage);
        parentPlayListFragment.setArguments(args);


        return parentPlayListFragment;
    }

    public String bookId = "";
    String bookName = "";
    String imageUrl = "";
    /**
     * Starts true, so a child transaction posted during the first onCreateView, before onResume
     * has run, is not skipped.
     */
    boolean isVisible = true;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a constant entry ahead of the superclass's own state; nothing in this class reads
        // it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are only filled when the fragment came from newInstance; created any other
        // way, getArguments has nothing to read here.
        bookId = getArguments().getString("bookId");
        bookName = getArguments().getString("bookName");
        imageUrl = getArguments().getString("imageUrl");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent the returned view is not attached here and its root gets no layout
        // params from a container; the fragment manager adds it.
        View rootView = inflater.inflate(R.layout.fragment_parent_play_list, null);

        // Called with the application context and this book's id before the views are bound.
        AudioFileHelper.prepareBookFiles(App.applicationContext, bookId);
        bindViews(rootView);
        return rootView;
    }

    /**
     * The transaction is posted through a Handler on the calling thread's looper, so it runs after
     * the current callback returns. commitAllowingStateLoss lets it commit even after state was
     * saved, at the cost of that change not being restored.
     */
    public void showChildFragment(final Fragment childFragment) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (isVisible) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
                        fragTransaction.replace(R.id.frameChildPlayList, childFragment);

                        fragTransaction.commitAllowingStateLoss();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    private void bindViews(View rootView) {


        ImageView imgBack = (ImageView) rootView.findViewById(R.id.back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        TextView textBookName = (TextView) rootView.findViewById(R.id.book_name);
        textBookName.setTypeface(MainActivity.getIrSansBoldTitle(getActivity()));
        textBookName.setText(bookName);

        // The child is not added right away but through the posted transaction in
        // showChildFragment.
        showChildFragment(ChildFragmentPlayList.newInstance(getActivity(), bookId, false));

        ((MainActivity) getActivity()).slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {

                // Only offsets strictly between 0 and 1 are forwarded, e.g. 0.4 reaches
                // setPanelOffset while 0 and 1 do not; the fully open end is reported by
                // onPanelExpanded with 1.
                if (isVisible && v > 0 && v < 1) {
                    if (v > 0 && v < 1) {
                        ((MainActivity) getActivity()).setPanelOffset(v);
                    }
                }

            }

            @Override
            public void onPanelExpanded(View view) {
                if (isVisible) {
                    ((MainActivity) getActivity()).setPanelOffset(1);
                }

            }

            @Override
            public void onPanelCollapsed(View view) {

                if (isVisible) {
                    // If PlayerController still holds a mediaPlayer, MainActivity is told playing
                    // is false; otherwise its audio player is hidden.
                    if (PlayerController.getInstance().mediaPlayer != null) {
                        ((MainActivity) getActivity()).setAudioPlayerPlaying(false);
                    } else {
                        ((MainActivity) getActivity()).hideAudioPlayer();
                    }
                }

            }

            // Anchored and hidden states need no handling in this fragment.
            @Override
            public void onPanelAnchored(View view) {

            }

            @Override
            public void onPanelHidden(View view) {

            }
        });

    }


}
