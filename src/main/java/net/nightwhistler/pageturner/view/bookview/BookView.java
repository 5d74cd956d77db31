/*
 * Lays out a book's chapters page by page in a single selectable TextView. repaginate measures
 * each chapter with a StaticLayout at the view's inner size and records the character offset where
 * each page begins. Navigation changes only the chapter index and offset, then show finds the page
 * holding that offset, displays that slice of text and tells the listener. Because pages are
 * derived from the offset, a change of size, font or text size re-cuts the pages and keeps the
 * reader in the same place. Taps and horizontal flings turn pages, with the meaning of left and
 * right flipped for right-to-left books.
 */
package net.nightwhistler.pageturner.view.bookview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;

import net.nightwhistler.pageturner.Configuration;
import net.nightwhistler.pageturner.dto.HighLight;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a book one page at a time. The book is its chapters' text; a position is a chapter index
 * and a character offset in that chapter, and pages are cut from the chapters at line ends to fit
 * the view.
 */
public class BookView extends FrameLayout {

    /**
     * onPageChanged fires after every show; onTapCenter fires for taps in the middle third of the
     * width.
     */
    public interface Listener {
        void onPageChanged();

        void onTapCenter();
    }

    public Listener listener;
    private final TextView pageView;
    private final List<Spannable> chapters = new ArrayList<>();
    /**
     * For each chapter, the offsets where its pages begin, parallel to chapters. The first entry
     * is always 0.
     */
    private final List<List<Integer>> pageStarts = new ArrayList<>();
    /**
     * offset may be any character in the chapter, not only a page start; pageOf maps it to a page.
     */
    private int index, offset;
    private boolean rightToLeft;
    private Configuration.AnimationStyle animation = Configuration.AnimationStyle.NONE;

    public BookView(Context context) {
        super(context);
        pageView = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pageView.setPadding(padding, padding, padding, padding);
        // Selectable so the reader can mark text for highlights.
        pageView.setTextIsSelectable(true);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The left third turns towards the left, the right third towards the right, and
                // the middle toggles the reader's bars.
                if (e.getX() < getWidth() / 3f)
                    turn(true);
                else if (e.getX() > getWidth() * 2 / 3f)
                    turn(false);
                else if (listener != null)
                    listener.onTapCenter();
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Acts only when the fling is mostly horizontal. A rightward fling (velocityX > 0)
                // acts like a tap on the left.
                if (Math.abs(velocityX) > Math.abs(velocityY))
                    turn(velocityX > 0);
                return false;
            }
        });
        pageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestures.onTouchEvent(event);
                // Returning false leaves the touch to the TextView, so text selection still works.
                return false;
            }
        });
    }

    /** The typeface of the font the configuration names for this direction. */
    public static Typeface GetFontFromConfing(Context context, boolean rightToLeft, Configuration configuration) {
        // Any name not matched below, including the default "sansserif", falls back to the
        // sans-serif typeface.
        String name = configuration.getDefaultFontFamily(rightToLeft).getName();
        if (name.equals("iran"))
            return MainActivity.getTypeface(context);
        if (name.equals("nazanin"))
            return MainActivity.getIrSansBoldTitle(context);
        if (name.equals("irserif") || name.equals("serif"))
            return Typeface.SERIF;
        return Typeface.SANS_SERIF;
    }

    public void setChapters(List<Spannable> book, boolean rightToLeft) {
        chapters.clear();
        chapters.addAll(book);
        this.rightToLeft = rightToLeft;
        pageView.setGravity(rightToLeft ? Gravity.RIGHT : Gravity.LEFT);
        pageView.setTextDirection(rightToLeft ? TEXT_DIRECTION_RTL : TEXT_DIRECTION_LTR);
        repaginate();
    }

    public void applyConfiguration(Configuration configuration) {
        pageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, configuration.getTextSize());
        // The spacing is extra pixels per line.
        pageView.setLineSpacing(configuration.getLineSpacing(), 1);
        pageView.setTypeface(GetFontFromConfing(getContext(), rightToLeft, configuration));
        switch (configuration.getColourProfile()) {
            case NIGHT:
                setColours(Color.BLACK, Color.LTGRAY);
                break;
            case SEPIA:
                setColours(0xFFF4ECD8, 0xFF5B4636);
                break;
            default:
                setColours(Color.WHITE, Color.BLACK);
        }
        // Only the horizontal style is used; any style except NONE slides.
        animation = configuration.getHorizontalAnim();
        // Size, spacing and font all move line breaks, so the page starts must be measured again.
        repaginate();
    }

    private void setColours(int background, int text) {
        setBackgroundColor(background);
        pageView.setTextColor(text);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that repagination measures the text view after it has been laid out at the new
        // size.
        post(new Runnable() {
            @Override
            public void run() {
                repaginate();
            }
        });
    }

    /** Cuts every chapter into pages of the view's size; before the view has a size a chapter is one page. */
    private void repaginate() {
        pageStarts.clear();
        int width = pageView.getWidth() - pageView.getTotalPaddingLeft() - pageView.getTotalPaddingRight();
        int height = pageView.getHeight() - pageView.getCompoundPaddingTop() - pageView.getCompoundPaddingBottom();
        for (Spannable chapter : chapters) {
            List<Integer> starts = new ArrayList<>();
            starts.add(0);
            if (width > 0 && height > 0) {
                StaticLayout layout = new StaticLayout(chapter, pageView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                        pageView.getLineSpacingMultiplier(), pageView.getLineSpacingExtra(), false);
                int top = 0;
                for (int line = 0; line < layout.getLineCount(); line++)
                    if (layout.getLineBottom(line) - top > height && layout.getLineTop(line) > top) {
                        top = layout.getLineTop(line);
                        starts.add(layout.getLineStart(line));
                    }
            }
            pageStarts.add(starts);
        }
        show(0);
    }

    private List<Integer> startsOf(int chapter) {
        return pageStarts.get(chapter);
    }

    /**
     * Returns the last page whose start is at or before position. With starts [0, 500, 1100],
     * position 700 gives 1, and the chapter's length gives the last page.
     */
    private int pageOf(int chapter, int position) {
        List<Integer> starts = startsOf(chapter);
        int page = 0;
        while (page + 1 < starts.size() && starts.get(page + 1) <= position)
            page++;
        return page;
    }

    /**
     * Shows the page holding the position, sliding in from the side it comes from (direction -1, 0,
     * 1); the position itself stays, so that it holds when the pages are cut again.
     */
    private void show(int direction) {
        if (chapters.isEmpty())
            return;
        List<Integer> starts = startsOf(index);
        int page = pageOf(index, offset);
        // A page runs to the next page's start, or to the chapter's end if it is the last page.
        int end = page + 1 < starts.size() ? starts.get(page + 1) : chapters.get(index).length();
        pageView.setText(chapters.get(index).subSequence(starts.get(page), end));
        if (direction != 0 && animation != Configuration.AnimationStyle.NONE) {
            // Forward moves in a left-to-right book start one width to the right and slide to 0;
            // the sign flips for right-to-left books.
            pageView.setTranslationX((rightToLeft ? -direction : direction) * getWidth());
            pageView.animate().translationX(0).setDuration(200).start();
        }
        if (listener != null)
            listener.onPageChanged();
    }

    /** A tap or swipe towards one side: in a right-to-left book the left side leads on. */
    private void turn(boolean left) {
        // In a left-to-right book the left side goes back; in a right-to-left book the left side
        // goes forward.
        if (left == rightToLeft)
            pageDown();
        else
            pageUp();
    }

    /**
     * Moves to the next page, or to the start of the next chapter. At the book's end it returns
     * without calling show, so the listener is not told.
     */
    public void pageDown() {
        List<Integer> starts = startsOf(index);
        int page = pageOf(index, offset);
        if (page + 1 < starts.size())
            offset = starts.get(page + 1);
        else if (index + 1 < chapters.size()) {
            index++;
            offset = 0;
        } else
            return;
        show(1);
    }

    public void pageUp() {
        int page = pageOf(index, offset);
        if (page > 0)
            offset = startsOf(index).get(page - 1);
        else if (index > 0) {
            index--;
            // The chapter's length falls on the last page, so stepping back from a chapter's first
            // page lands on the previous chapter's final page.
            offset = chapters.get(index).length();
        } else
            return;
        show(-1);
    }

    public void nextChapter() {
        if (index + 1 < chapters.size())
            navigateTo(index + 1, 0);
    }

    public void previousChapter() {
        if (index > 0)
            navigateTo(index - 1, 0);
    }

    /**
     * An out-of-range index is ignored. position is rounded down to its page's start by show.
     */
    public void navigateTo(int index, int position) {
        if (index < 0 || index >= chapters.size())
            return;
        this.index = index;
        this.offset = position;
        show(0);
    }

    /** Goes to a page counted from 0 over the whole book. */
    public void navigateToPage(int number) {
        for (int chapter = 0; chapter < chapters.size(); chapter++) {
            if (number < startsOf(chapter).size()) {
                navigateTo(chapter, startsOf(chapter).get(number));
                return;
            }
            number -= startsOf(chapter).size();
        }
    }

    public int getIndex() {
        return index;
    }

    /** The offset in the chapter where the shown page starts. */
    public int getProgressPosition() {
        // The start of the shown page, not the raw offset, so a saved position reopens on the same
        // page as long as the pages are cut the same way.
        return startsOf(index).get(pageOf(index, offset));
    }

    /** From 1, over the whole book; -1 before there is a book. */
    public int getPageNumberFor(int index, int position) {
        if (index < 0 || index >= chapters.size())
            return -1;
        // Pages of earlier chapters are added to the 1-based page within this chapter. Page index
        // 1 in chapter 1, after a 3-page chapter 0, gives 2 + 3 = 5.
        int number = pageOf(index, position) + 1;
        for (int chapter = 0; chapter < index; chapter++)
            number += startsOf(chapter).size();
        return number;
    }

    public int getTotalNumberOfPages() {
        int total = 0;
        for (List<Integer> starts : pageStarts)
            total += starts.size();
        return total;
    }

    public double getPercentageFor(int index, int position) {
        int total = getTotalNumberOfPages();
        // Page 5 of 20 gives 25.0, and an empty book gives 0 instead of dividing by zero.
        return total == 0 ? 0 : getPageNumberFor(index, position) * 100.0 / total;
    }

    /** The text view of the page, whose selection is in the page's own offsets. */
    public TextView getPageView() {
        return pageView;
    }

    public void highlight(HighLight highLight) {
        // A highlight whose chapter or end offset lies outside the loaded text is skipped.
        if (highLight.getIndex() >= chapters.size() || highLight.getEnd() > chapters.get(highLight.getIndex()).length())
            return;
        // The span goes on the chapter text itself, so it survives repagination and shows on
        // whichever page contains it.
        chapters.get(highLight.getIndex()).setSpan(new BackgroundColorSpan(highLight.getColor()), highLight.getStart(),
                highLight.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (highLight.getIndex() == index)
            show(0);
    }
}
