/*
 * Tests that walk through the article screen, favourites and comments as a user would, against
 * FeedServer's responses. Each test starts at HomeActivity or builds a screen directly. It follows
 * each started intent by building the next activity from AppHost.nextStarted(), because
 * Robolectric records started activities instead of launching them. Effects on the server are
 * checked through FeedServer's record of requests; what appears on screen is checked through
 * snackbars, toasts and adapter contents.
 */
package daily.conservative.news.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import daily.conservative.news.report.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedServer;
import unnamed.CommentAdapter;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * The first headline's link; the tests compare loaded, shared and mailed URLs against it.
     */
    private static final String ARTICLE = "https://news.example/story/senate-budget-vote";

    /**
     * Runs before every test, because some tests change what FeedServer answers, for example
     * through failHost and replace.
     */
    @Before
    public void resetServer() {
        FeedServer.reset();
    }

    /** The article view as a click on the first headline starts it. */
    private static ActivityDetail openFirstHeadline() {
        // launch waits for startup; loadedList waits until the headline list has rows and lays
        // them out, so row 0 can be clicked.
        HomeActivity home = AppHost.launch().get();
        AppHost.row(AppHost.loadedList(home, R.id.list_view), 0).performClick();
        return Robolectric.buildActivity(ActivityDetail.class, AppHost.nextStarted()).setup().get();
    }

    /** The comments screen as the article view's button starts it. */
    private static ActivityComment openComments() {
        // fab on the article view starts the comments screen; loadedList then waits until its
        // first comments arrive.
        openFirstHeadline().findViewById(R.id.fab).performClick();
        ActivityComment comments = Robolectric.buildActivity(ActivityComment.class, AppHost.nextStarted()).setup().get();
        AppHost.loadedList(comments, R.id.recyclerView);
        return comments;
    }

    private static void post(ActivityComment comments, String text) {
        EditText input = comments.findViewById(R.id.editText);
        input.setText(text);
        // The touch is lifted one pixel inside the field's right edge, at y 1; ActivityComment
        // posts on that gesture, not through a separate button.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, input.getRight() - 1, 1, 0));
    }

    /** J9: the optimised view loads with no insecure scripts; share offers the short link, or ends its wait when the shortener fails. */
    @Test
    public void j9ArticleView() {
        ActivityDetail detail = openFirstHeadline();
        WebView webView = detail.findViewById(R.id.webView);
        // The optimised view is on by default, so the article URL is encoded into the query of the
        // optimised page.
        assertEquals("https://news.example/article/?u=" + Uri.encode(ARTICLE) + "&n=0&s=2&c=1&pn=Anonymous",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fab).getVisibility());
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.flash).isVisible());
        // Mixed content runs in compatibility mode, not in always-allow mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());

        shadowOf(detail).clickMenuItem(R.id.sh);
        // The share waits first for the shortener request to be recorded, then for the chooser to
        // start; the short code is the first space-separated token of that record.
        AppHost.waitFor(() -> !FeedServer.recorded("links.example/_s").isEmpty());
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        String code = FeedServer.recorded("links.example/_s").get(0).split(" ")[0];
        // The share intent is wrapped in a chooser, so the real intent is the chooser's
        // EXTRA_INTENT.
        Intent share = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://links.example/" + code));

        // With the shortener's host failing, the second share must still close its dialog, or
        // waitFor fails after 15 s.
        FeedServer.failHost("links.example", true);
        shadowOf(detail).clickMenuItem(R.id.sh);
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A drag that the page's scrolling parent follows leaves the caller's event as it was. */
    @Test
    public void pageDragKeepsCallersEvent() {
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        NestedScrollView parent = new NestedScrollView(window);
        FrameLayout content = new FrameLayout(window);
        ScrollWebView page = new ScrollWebView(window, null);
        content.addView(page, new FrameLayout.LayoutParams(1000, 3000));
        parent.addView(content);
        window.setContentView(parent);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 1000);
        // Content 3000 px tall sits in a 1000 px parent scrolled to 500, so the parent can scroll
        // in either direction.
        parent.scrollTo(0, 500);
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The finger moves 20 px down, from y 100 to y 120, so the parent scrolls up 20 px, from
        // 500 to 480.
        page.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
        assertEquals(480, parent.getScrollY());
        // A fresh move at the same y carries no new distance; its y must still read 120 after the
        // page handles it.
        MotionEvent move = MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 120, 0);
        page.onTouchEvent(move);
        assertEquals(120f, move.getY(), 0f);
    }

    /** A URL opened from outside loads as it is when the optimised view is off; zoom follows its settings. */
    @Test
    public void articleFromViewIntentWithoutOptimisedView() {
        // The preferences are committed synchronously before the activity is built, so its setup
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(AppHost.start()).edit().putBoolean("aopt", false)
                .putBoolean("opt_zoom", true).putBoolean("opt_zoom_control", true).commit();
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, new Intent(Intent.ACTION_VIEW, Uri.parse(ARTICLE))).setup().get();
        WebView webView = detail.findViewById(R.id.webView);
        // Loaded exactly as given, without the optimised-page wrapper.
        assertEquals(ARTICLE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertTrue(webView.getSettings().getDisplayZoomControls());
        // flash is shown here, while j9ArticleView finds it hidden when the optimised view is on.
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.flash).isVisible());
    }

    /** "br" opens the original link outside and "broken" mails the page's address to support. */
    @Test
    public void articleMenuOpensBrowserAndMail() {
        ActivityDetail detail = openFirstHeadline();
        shadowOf(detail).clickMenuItem(R.id.br);
        // br sends the article link as the data of the started intent.
        assertEquals(ARTICLE, AppHost.nextStarted().getDataString());
        shadowOf(detail).clickMenuItem(R.id.broken);
        // Mail also goes through a chooser; the test checks the first address and the page link in
        // the body.
        Intent mail = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("u=" + ARTICLE));
    }

    /** A page error shows a snackbar whose action reloads; Back walks the page history first. */
    @Test
    public void articleErrorReloadsAndBackWalksHistory() {
        ActivityDetail detail = openFirstHeadline();
        WebView webView = detail.findViewById(R.id.webView);
        // The error is triggered by calling the WebViewClient directly with a description, and the
        // snackbar must show that description.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed", ARTICLE);
        AppHost.snackbarShows(detail, "host lookup failed");
        // The snackbar's action reloads the page exactly once.
        detail.findViewById(R.id.snackbar_action).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(webView).pushEntryToHistory(ARTICLE);
        shadowOf(webView).pushEntryToHistory("https://news.example/story/market-rally");
        // With two history entries the WebView can go back, so Back calls goBack once and the
        // activity stays open.
        detail.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(detail.isFinishing());
    }

    /** J8: an article added twice is stored once; the list opens it and a long press deletes it. */
    @Test
    public void j8Favourites() {
        ActivityDetail detail = openFirstHeadline();
        // Adding the same article a second time is refused with a different toast, so it is stored
        // only once.
        shadowOf(detail).clickMenuItem(R.id.add_fav);
        assertEquals("Added to Favourites 🖤", ShadowToast.getTextOfLatestToast());
        shadowOf(detail).clickMenuItem(R.id.add_fav);
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());

        // A new HomeActivity is built directly, and the favourites destination is opened so the
        // list is read afresh.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppHost.open(home, R.id.favouriteFragment);
        ListView list = home.findViewById(R.id.list_fav);
        // populateItems makes the ListView create its rows, which getChildAt needs.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("SENATE PASSES BUDGET AFTER ALL-NIGHT SESSION", ((TextView) row.findViewById(R.id.title)).getText().toString());
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(ARTICLE, AppHost.nextStarted().getStringExtra("news_url"));
        // The long-press listener is called directly; the adapter count falling to 0 shows that
        // the entry was deleted.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0));
        assertEquals(0, list.getAdapter().getCount());
    }

    /** J10: comments load with their replies; a comment and a reply are posted and shown. Without an article the screen still opens. */
    @Test
    public void j10Comments() {
        // This screen is built without an intent first, only to show that setup succeeds when no
        // article is given.
        Robolectric.buildActivity(ActivityComment.class).setup();
        ActivityComment comments = openComments();
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        CommentAdapter adapter = (CommentAdapter) list.getAdapter();
        // The served thread has three top-level comments, and the second of them has two replies.
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, adapter.comments.get(1).children.size());

        post(comments, "A new comment of some length");
        AppHost.snackbarShows(comments, comments.getString(R.string.comment_success));
        // A new comment appears at the top of the list, at index 0.
        assertEquals("A new comment of some length", adapter.comments.get(0).content);

        // Long-pressing row 2 selects it; the reply menu item then makes the next post a reply to
        // that comment.
        comments.onItemLongClick(2, AppHost.row(list, 2));
        comments.onMenuItemClick(new RoboMenuItem(R.id.menu_reply));
        post(comments, "A reply to the fine print");
        // The reply is checked by the count first, then as the first of the row's replies, so new
        // replies are listed first.
        AppHost.waitFor(() -> adapter.comments.get(2).children.size() == 3);
        assertEquals("A reply to the fine print", adapter.comments.get(2).children.get(0).content);
    }

    /** An article without comments invites the first one. */
    @Test
    public void emptyCommentsInviteFirst() {
        AppHost.start();
        ActivityComment comments = Robolectric.buildActivity(ActivityComment.class,
                new Intent().putExtra("news_url", "https://news.example/story/market-rally")).setup().get();
        AppHost.snackbarShows(comments, comments.getString(R.string.comment_first));
    }

    /** Input under 10 characters shows the error and an empty one is ignored; neither is posted. */
    @Test
    public void shortCommentsAreNotPosted() {
        ActivityComment comments = openComments();
        post(comments, "   ");
        // "too short" has 9 characters, one under the 10-character limit; the blank input is
        // ignored without showing the error.
        post(comments, "too short");
        AppHost.snackbarShows(comments, comments.getString(R.string.comment_error));
        // Neither input reached the comment endpoint.
        assertTrue(FeedServer.recorded("newsfeed.example/v2/comment").isEmpty());
    }

    /** A 400 answer shows its reason; an upvote is sent and confirmed. */
    @Test
    public void commentAnswersAreShown() {
        ActivityComment comments = openComments();
        // 1001 'x' characters, made by replacing the NULs of a new char array; the server rejects
        // the post with 400 and the screen shows the reason.
        post(comments, new String(new char[1001]).replace('\0', 'x'));
        AppHost.snackbarShows(comments, "Bad Request");

        comments.onItemLongClick(0, AppHost.row((RecyclerView) comments.findViewById(R.id.recyclerView), 0));
        comments.onMenuItemClick(new RoboMenuItem(R.id.menu_upvote));
        AppHost.snackbarShows(comments, comments.getString(R.string.comment_like));
        // The first recorded action must be the upvote, in the form FeedServer logs it.
        assertEquals("upvote 105", FeedServer.recorded("newsdesk.example/comment/action").get(0));
    }

    /** Once 20 or more comments are listed, scrolling asks for the next page. */
    @Test
    public void commentsPageOnScrollOnceTwenty() {
        StringBuilder page = new StringBuilder("{\"comments\":[");
        for (int i = 0; i < 25; i++) {
            // Builds 25 comments with ids 0 to 24, text "comment i" and timestamp 0.
            page.append(i == 0 ? "" : ",").append("{\"ci\":").append(i).append(",\"c\":\"comment ").append(i).append("\",\"ts\":0}");
        }
        FeedServer.replace("newsfeed.example/commentreplies", page.append("]}").toString());
        ActivityComment comments = openComments();
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        assertEquals(25, list.getAdapter().getItemCount());
        // With 20 or more rows listed, a 10 px scroll is enough to request the next page; the same
        // 25 comments are served again, making 50.
        list.scrollBy(0, 10);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 50);
    }
}
