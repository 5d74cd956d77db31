/*
 * Robolectric tests that drive the book page against the scripted server the tests share through
 * AppTest. They cover opening a book from a home card, free and bought states, the description and
 * contents tabs, favourites, the basket, sharing, gifts and the comment features (posting,
 * editing, liking, replying, reporting). Each test first reaches a book page, either by launch and
 * a card click or by openBookPage, then clicks views found by id. It then either polls with
 * waitFor until the views or the server's account and comment records show the result, or reads
 * the next intent the activity started. The page, cardOf and comments helpers look views up again
 * from top() on every call, so they still find the right views after a screen is rebuilt or
 * replaced.
 */
package app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennodor.neyestan.white.R;
import com.model.HoldBook;
import com.soldaria.WebViewActivity;
import com.soldaria.bookDescriptionActivity;
import com.syviLix.syviLixFragments.TableOfContentsActivity;
import com.welnonex.AllReplyToComment;
import com.welnonex.MoreComments;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import unnamed.CommentDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookPageTest extends AppTest {

    /**
     * Read fresh on each call, so an assertion sees whatever screen is topmost at that moment,
     * never a view kept from an earlier screen.
     */
    private View page() {
        return top();
    }

    /** The first book card under the view that shows this title. */
    private View cardOf(String title, View view) {
        // A view matches only when its id is contentArea and the texts of its whole subtree
        // include the title; a matching parent is returned before its children are searched, so
        // the outermost card wins.
        if (view.getId() == R.id.contentArea && texts(view).contains(title))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched depth-first in index order, and the first non-null hit
                // ends the search; when nothing matches the result is null, and a caller's
                // performClick then throws NullPointerException.
                View card = cardOf(title, ((ViewGroup) view).getChildAt(i));
                if (card != null)
                    return card;
            }
        return null;
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call yields the next started activity, and a second call for one click gets a later
        // intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aCardOpensTheServersBookWithItsRelatedShelves() throws Exception {
        launch();
        // The card search needs the home shelf to be on screen, because cardOf returns null until
        // the card has been inflated.
        waitForTop("رمان");
        cardOf("شب‌های روشن", top()).performClick();
        waitForBookPage("شب‌های روشن");
        waitForTop("کتاب‌های دیگر نویسنده");
        // Exactly one child is required, so a header added twice to the container fails here even
        // if its texts are right.
        assertEquals(1, ((ViewGroup) page().findViewById(R.id.containerHeaderBO)).getChildCount());
        // containsAll compares whole strings, so each expected header text, including the trailing
        // space after the price, must match a text view exactly.
        assertTrue(texts(page().findViewById(R.id.containerHeaderBO)).containsAll(java.util.Arrays.asList(
                "فئودور داستایفسکی", "مترجم:سروش حبیبی", "نشر ماه", "١٢٠٠٠ تومان ")));
        assertTrue(texts(page().findViewById(R.id.serverText)).contains("نظر ناشر: شب‌های روشن"));
        assertTrue(texts(page().findViewById(R.id.userWhoBuy)).contains("بوف کور"));
        assertTrue(texts(page().findViewById(R.id.publisherBooks)).contains("بیچارگان"));
        assertTrue(texts(page().findViewById(R.id.authorBooks)).contains("بیچارگان"));

        // The author link replaces the page with a listing, and back restores the book page, so
        // the publisher shelf can be found again at the next step.
        page().findViewById(R.id.author_OV).performClick();
        waitForTop("بیچارگان");
        assertEquals("آثار فئودور داستایفسکی", activity.sectionTitle.getText().toString());
        activity.onBackPressed();
        // The title is asserted straight after the click with no wait, so the publisher listing
        // must set sectionTitle synchronously.
        page().findViewById(R.id.publisherBooks).findViewById(R.id.div).performClick();
        assertEquals("آثار نشر ماه", activity.sectionTitle.getText().toString());
    }

    @Test
    public void aFreeBookSaysSo() throws Exception {
        openBookPage("102", "بوف کور");
        // For the free book the header shows the free label and the buy button is GONE, not just
        // INVISIBLE.
        assertTrue(texts(page().findViewById(R.id.containerHeaderBO)).contains("رایگان"));
        assertEquals(View.GONE, page().findViewById(R.id.buy_btn_OV).getVisibility());
    }

    @Test
    public void theTabsShowTheContentsAndReadMoreOpensThem() throws Exception {
        openBookPage("101", "شب‌های روشن");
        // On the default about tab, read-more starts bookDescriptionActivity, and the whole
        // description travels in the book_desc extra.
        page().findViewById(R.id.btn_read_more).performClick();
        Intent about = nextStarted();
        assertEquals(bookDescriptionActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("داستان چهار شب و یک صبح در سن‌پترزبورگ.", about.getStringExtra("book_desc"));

        page().findViewById(R.id.bookTocBtn).performClick();
        waitForTop("شب سوم");
        // Switching from contents to about and back to contents must not add the entries again;
        // the exact-list assertion below fails if the three chapter titles are repeated.
        page().findViewById(R.id.aboutBookBtn).performClick();
        page().findViewById(R.id.bookTocBtn).performClick();
        waitForTop("شب سوم");
        assertEquals(java.util.Arrays.asList("شب اول", "شب دوم", "شب سوم"), texts(page().findViewById(R.id.tocFrame)));
        // The same read-more button on the contents tab starts TableOfContentsActivity instead,
        // and passes the three titles in the tocTitel list extra.
        page().findViewById(R.id.btn_read_more).performClick();
        Intent contents = nextStarted();
        assertEquals(TableOfContentsActivity.class.getName(), contents.getComponent().getClassName());
        assertEquals(3, contents.getStringArrayListExtra("tocTitel").size());
    }

    @Test
    public void favouriteNeedsLoginAndThenSticksOnTheServer() throws Exception {
        openBookPage("101", "شب‌های روشن");
        // Signed out, the favourite button asks for login first.
        page().findViewById(R.id.wishListBO).performClick();
        fillLogin("reader@example.com", "secret12").findViewById(R.id.loginBtn).performClick();
        // The wait ends when either the login completes or a favourite appears, so the following
        // empty-list assertion proves that logging in did not also add the book.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.account("reader@example.com").favorites.isEmpty() || com.dorririx.ConfigClass.isLoggedIn(activity);
            }
        });
        assertTrue(server.account("reader@example.com").favorites.isEmpty());

        // Once signed in, the button toggles: the first click adds book 101 on the server and the
        // next click removes it again.
        page().findViewById(R.id.wishListBO).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.account("reader@example.com").favorites.contains("101");
            }
        });
        page().findViewById(R.id.wishListBO).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.account("reader@example.com").favorites.isEmpty();
            }
        });
    }

    @Test
    public void addingToTheBasketRaisesTheBadgeAndASecondAddSaysItIsThere() throws Exception {
        // The helper adds the book and checks that the basket badge shows the given digit; the
        // confirmation text is then read from the dialog on screen.
        addToBasketFromBookPage("107", "بیچارگان", "۱");
        assertTrue(dialogTexts().contains("کتاب به سبد خرید اضافه شد"));
        // A second press of the buy button for the same book gets the already-in-basket message
        // with a cancel option instead of adding the book again.
        page().findViewById(R.id.buy_btn_OV).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains("این کتاب در سبد خرید شماست");
            }
        });
        assertTrue(dialogTexts().contains("لغو"));
    }

    @Test
    public void aBoughtBookSaysSo() throws Exception {
        // The purchase is recorded on the server before sign-in, so the page must learn of it
        // while loading rather than from a later refresh.
        server.buy("reader@example.com", "101");
        signedIn();
        openBookPage("101", "شب‌های روشن");
        assertTrue(texts(page().findViewById(R.id.btnRow)).contains("این کتاب را خریده‌اید"));
    }

    @Test
    public void shareOffersTheBooksLinkAndGiftOpensTheGiftPage() throws Exception {
        signedIn();
        openBookPage("101", "شب‌های روشن");
        page().findViewById(R.id.shareBookBO).performClick();
        Intent chooser = nextStarted();
        // The share intent is wrapped in a chooser, so the real ACTION_SEND intent is read from
        // the chooser's EXTRA_INTENT, and its text must contain the book's path.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/book/view/101"));

        page().findViewById(R.id.giftBookBO).performClick();
        Intent gift = nextStarted();
        assertEquals(WebViewActivity.class.getName(), gift.getComponent().getClassName());
        // The gift link must point at the server's addgift page for this book; only the start of
        // the d parameter is checked, not its value.
        assertTrue(gift.getStringExtra("link").contains(server.host() + "/addgift/101?view=inapp&d="));
    }

    /**
     * The comment list is looked up again on each call, because posting or editing a comment may
     * rebuild it.
     */
    private View comments() {
        return page().findViewById(R.id.commentListPreBO);
    }

    /** The signed-in reader on a book page once its seeded comment is shown. */
    private void openCommentedPage() throws Exception {
        signedIn();
        openBookPage("101", "شب‌های روشن");
        // Waiting for the seeded comment's text makes sure the list is filled before a test clicks
        // like, reply or edit buttons inside it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(comments()).contains("کتاب زیبایی بود");
            }
        });
    }

    @Test
    public void aPostedCommentShowsOnThePageAndInAllCommentsAndCanBeEdited() throws Exception {
        openCommentedPage();
        page().findViewById(R.id.rateIt).performClick();
        // dialogWith finds the showing dialog that contains the comment field; the text is typed
        // there and sent with the submit button.
        Dialog commentDialog = dialogWith(R.id.userCommentDialog);
        ((EditText) commentDialog.findViewById(R.id.userCommentDialog)).setText("روایتی دلنشین");
        commentDialog.findViewById(R.id.submitBTNComment).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(comments()).contains("روایتی دلنشین");
            }
        });

        // Reopening the dialog after a post must show it idle, with its loading indicator GONE; it
        // is dismissed so that the edit dialog opened later is the only one dialogWith can find.
        page().findViewById(R.id.rateIt).performClick();
        assertEquals(View.GONE, dialogWith(R.id.userCommentDialog).findViewById(R.id.progressLoadingC).getVisibility());
        dialogWith(R.id.userCommentDialog).dismiss();

        View own = null;
        // The rows are the children of the list's first child; the loop keeps the last row holding
        // the new text, and if none holds it own stays null and the edit click throws.
        ViewGroup rows = (ViewGroup) ((ViewGroup) comments()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains("روایتی دلنشین"))
                own = rows.getChildAt(i);
        own.findViewById(R.id.editBTNComment).performClick();
        Dialog editDialog = dialogWith(R.id.userCommentDialog);
        ((EditText) editDialog.findViewById(R.id.userCommentDialog)).setText("روایتی بسیار دلنشین");
        editDialog.findViewById(R.id.submitBTNComment).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(comments()).contains("روایتی بسیار دلنشین");
            }
        });

        page().findViewById(R.id.userCommentsContinue).performClick();
        Intent all = nextStarted();
        assertEquals(MoreComments.class.getName(), all.getComponent().getClassName());
        // Robolectric only records started activities, so MoreComments is built here from the
        // recorded intent and set up so that it loads its list.
        final MoreComments more = Robolectric.buildActivity(MoreComments.class, all).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The full list must hold both the edited comment and the seeded one, which shows
                // that the edit replaced the old text rather than adding a comment.
                return texts(more.findViewById(R.id.listOfCommentsInBo)).containsAll(java.util.Arrays.asList("روایتی بسیار دلنشین", "کتاب زیبایی بود"));
            }
        });
    }

    @Test
    public void theCommentDialogsDismissListenerHearsItClose() throws Exception {
        launch();
        // A one-element array lets the lambda change the flag, since a captured local must be
        // effectively final.
        final boolean[] heard = {false};
        // The dialog is built directly on an empty HoldBook, outside any book page, and the
        // listener is set before showComment opens it.
        CommentDialog comment = new CommentDialog(activity, new HoldBook());
        comment.setOnDismissListener(dialog -> heard[0] = true);
        comment.showComment("", false, "0", false);
        dialogWith(R.id.userCommentDialog).dismiss();
        // The flag is polled, not asserted at once, so a listener that runs on a later looper turn
        // still passes.
        waitFor(() -> heard[0]);
    }

    @Test
    public void aLikeThenADislikeLeavesOnlyTheDislike() throws Exception {
        openCommentedPage();
        // Liking the seeded comment 501 must give exactly one like on the server before the
        // dislike is sent.
        comments().findViewById(R.id.layout_like_comment).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.comment("501").getJSONArray("likes").length() == 1;
            }
        });
        // A dislike from the same reader must remove that like: the server ends with one dislike
        // and no likes, and the counters show zero and one in Persian digits.
        comments().findViewById(R.id.layout_dislike_comment).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.comment("501").getJSONArray("dislikes").length() == 1;
            }
        });
        assertEquals(0, server.comment("501").getJSONArray("likes").length());
        assertEquals("۰", ((android.widget.TextView) comments().findViewById(R.id.like_comment_count)).getText().toString());
        assertEquals("۱", ((android.widget.TextView) comments().findViewById(R.id.dislike_comment_count)).getText().toString());
    }

    @Test
    public void aReplyShowsUnderItsCommentAndAReportGetsTheServersMessage() throws Exception {
        openCommentedPage();
        // The reply button starts AllReplyToComment, which is built by hand from the recorded
        // intent and must first show the seeded reply.
        comments().findViewById(R.id.allReply).performClick();
        Intent replies = nextStarted();
        assertEquals(AllReplyToComment.class.getName(), replies.getComponent().getClassName());
        final AllReplyToComment screen = Robolectric.buildActivity(AllReplyToComment.class, replies).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(screen.findViewById(R.id.listOfReplyComment)).contains("با شما موافقم");
            }
        });
        ((EditText) screen.findViewById(R.id.txt_reply_to)).setText("من هم همین‌طور");
        // The typed reply must appear in the reply list after submit, without reopening the
        // screen.
        screen.findViewById(R.id.submitBTNComment).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(screen.findViewById(R.id.listOfReplyComment)).contains("من هم همین‌طور");
            }
        });

        screen.findViewById(R.id.layout_report_comment).performClick();
        // Reporting asks for confirmation in a two-button dialog; after the confirm click the
        // server's reply text must appear in a dialog.
        dialogWith(R.id.twoBtn).findViewById(R.id.twoBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains("گزارش شما ثبت شد و بررسی می‌شود");
            }
        });
    }
}
