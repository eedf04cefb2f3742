/*
 * Robolectric tests for the headline tabs, feed, link and archive screens, each launching
 * HomeActivity through AppHost against the FeedServer stub. Tests steer the stub with failHost and
 * replace, then read rows, and the intents that clicks start, through AppHost.loadedList, row and
 * nextStarted. A failHost or replace call only affects fetches made after it, so its place
 * relative to launch or refresh decides what a test sees.
 */
package daily.conservative.news.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import daily.conservative.news.report.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.FeedServer;
import unnamed.DrudgeConfig;
import unnamed.NewsAdapter;

@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {
    @Before
    public void resetServer() {
        // FeedServer's host failures, replaced bodies and recorded requests are static, so without
        // this reset one test's failHost would leak into the next.
        FeedServer.reset();
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** J4: the start screen loads the headlines; the fifth tab shows all, the first only its slot. */
    @Test
    public void j4HeadlinesInFiveTabs() {
        HomeActivity activity = AppHost.launch().get();
        RecyclerView list = AppHost.loadedList(activity, R.id.list_view);
        // The fifth tab shows every headline, so 11 is the full set the stub serves; the first tab
        // below shows 3 of them.
        assertEquals(11, list.getAdapter().getItemCount());
        // These static DrudgeConfig fields are filled from the loaded document, so they are
        // checked only after loadedList has returned.
        assertEquals("https://news.example/article/", DrudgeConfig.articleBaseUrl);
        assertEquals("UA-STUB-1", DrudgeConfig.primarySiteId);
        assertTrue(DrudgeConfig.enabled);
        assertEquals("SENATE PASSES BUDGET AFTER ALL-NIGHT SESSION", text(AppHost.row(list, 0), R.id.textView));

        AppHost.row(list, 2).performClick();
        Intent detail = AppHost.nextStarted();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://news.example/story/border-funding", detail.getStringExtra("news_url"));
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        // Handing the adapter its own list must keep all 11 rows, so setItems has to work when its
        // argument is the list it already holds.
        adapter.setItems(adapter.items);
        assertEquals(11, adapter.getItemCount());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        // The same list reference now reports 3 rows: choosing tab 0 narrows the shown headlines
        // to its slot.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** Read headlines stay read when a refresh brings the same links. */
    @Test
    public void headlinesKeepReadAcrossRefresh() {
        HomeActivity activity = AppHost.launch().get();
        NewsAdapter adapter = (NewsAdapter) AppHost.loadedList(activity, R.id.list_view).getAdapter();
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_read);
        // Keeps the old object so the wait below can tell, by identity, when the refresh has
        // swapped in freshly parsed items.
        DrudgeConfig.Article before = adapter.items.get(0);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id._refresh);
        AppHost.waitFor(() -> adapter.items.get(0) != before);
        // The new item is a different object, so its highlighted flag can only be true if the read
        // state was carried over by its link.
        assertTrue(adapter.items.get(0).highlighted);
        // Looked up in the decor view because the snackbar sits outside the list's view tree.
        assertEquals(activity.getString(R.string.refresh_done), text(activity.getWindow().getDecorView(), R.id.snackbar_text));
    }

    /** "column" picks the start tab, and a start shows the feed's cached headlines before any fetch. */
    @Test
    public void headlinesStartOnChosenTabFromCache() {
        ActivityController<HomeActivity> first = AppHost.launch();
        // This first launch fetches once, which fills the cache the second launch must read.
        AppHost.loadedList(first.get(), R.id.list_view);
        first.pause().stop();
        // commit, unlike apply, has written the value before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(first.get()).edit().putString("column", "1").commit();
        // With both hosts failing, any rows in the second launch can only come from the cache.
        FeedServer.failHost("newsfeed.example", true);
        FeedServer.failHost("backup.newsmirror.example", true);
        HomeActivity activity = AppHost.launch().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter().getItemCount());
    }

    /** Headlines or links that do not parse leave the shown lists; the fetch runs here, where a throw would end the app. */
    @Test
    public void unparsedDocumentsKeepShownLists() {
        HomeActivity activity = AppHost.launch().get();
        RecyclerView list = AppHost.loadedList(activity, R.id.list_view);
        FeedServer.replace("newsfeed.example/today/direct", "<html>");
        FeedServer.replace("newsfeed.example/link", "<html>");
        // Runs AsyncTask work at once on the test thread, so the refresh is done when
        // clickMenuItem returns and a parse exception would surface in this test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity).clickMenuItem(R.id._refresh);
        // Still 11: the unparsable answer leaves the earlier rows in place.
        assertEquals(11, list.getAdapter().getItemCount());
        AppHost.open(activity, R.id.nlFragment);
        // The link screen opens only after its source was replaced, so it has nothing to keep and
        // stays empty instead of failing.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    /** When both hosts fail, a snackbar offers a retry, which loads once a host answers. */
    @Test
    public void headlinesLoadFailureOffersRetry() {
        FeedServer.failHost("newsfeed.example", true);
        FeedServer.failHost("backup.newsmirror.example", true);
        HomeActivity activity = AppHost.launch().get();
        AppHost.snackbarShows(activity, activity.getString(R.string.refresh_load_failure));
        // Only the primary is restored; the backup stays failed, so the 11 rows below come from
        // the primary after the retry.
        FeedServer.failHost("newsfeed.example", false);
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(11, AppHost.loadedList(activity, R.id.list_view).getAdapter().getItemCount());
    }

    /** With "F" set, links to drudge open outside the app; other links still open the article view. */
    @Test
    public void verboseFeedOpensDrudgeLinksOutside() {
        HomeActivity activity = AppHost.launch().get();
        // Waits for the home list first, so the next loadedList call meets the new screen's list,
        // which uses the same view id.
        AppHost.loadedList(activity, R.id.list_view);
        AppHost.open(activity, R.id.ldFragment);
        RecyclerView list = AppHost.loadedList(activity, R.id.list_view);
        assertTrue(DrudgeConfig.verbose);
        // Row 0's link holds the matched substring and leaves the app as ACTION_VIEW; row 1's does
        // not and opens ActivityDetail.
        AppHost.row(list, 0).performClick();
        Intent outside = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.getDataString().contains("drudge"));
        AppHost.row(list, 1).performClick();
        assertEquals(ActivityDetail.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /** When the primary host fails, the backup is shown and the failure is reported. */
    @Test
    public void headlinesFallBackToBackup() {
        FeedServer.failHost("newsfeed.example", true);
        HomeActivity activity = AppHost.launch().get();
        RecyclerView list = AppHost.loadedList(activity, R.id.list_view);
        // 4 rows, not the primary's 11, shows the backup answer is the one displayed.
        assertEquals(4, list.getAdapter().getItemCount());
        // Awaited rather than checked at once, since the report may be sent after the list is
        // shown; exactly one is expected.
        AppHost.waitFor(() -> FeedServer.recorded("backup.headlines.example/error").size() == 1);
    }

    /** J5: a feed screen lists the feed's items and opens one in the article view. */
    @Test
    public void j5FeedList() {
        HomeActivity activity = AppHost.launch().get();
        AppHost.open(activity, R.id.foxFragment);
        RecyclerView list = AppHost.loadedList(activity, R.id.recycleView);
        View row = AppHost.row(list, 0);
        assertEquals("Senate passes budget after all-night session", text(row, R.id.title));
        assertEquals("Summary of: Senate passes budget after all-night session", text(row, R.id.desc));
        assertEquals("Fox Desk", text(row, R.id.author));
        // Read before the click, while the row is still unread.
        int unread = ((TextView) row.findViewById(R.id.title)).getCurrentTextColor();
        row.performClick();
        assertEquals("https://news.example/story/senate-budget-vote", AppHost.nextStarted().getStringExtra("news_url"));
        // Rebinding row 0 applies the read colour; loadedList then lets the list lay out again
        // before the row is read.
        list.getAdapter().notifyItemChanged(0);
        AppHost.loadedList(activity, R.id.recycleView);
        int read = ((TextView) AppHost.row(list, 0).findViewById(R.id.title)).getCurrentTextColor();
        assertEquals(activity.getColor(R.color.colorReadText), read);
        assertEquals(activity.getColor(R.color.colorUnReadText), unread);
    }

    /** A feed whose primary fails shows the backup and reports the failure. */
    @Test
    public void feedFallsBackToBackup() {
        FeedServer.failHost("newsfeed.example", true);
        HomeActivity activity = AppHost.launch().get();
        AppHost.open(activity, R.id.foxFragment);
        RecyclerView list = AppHost.loadedList(activity, R.id.recycleView);
        // Only backup titles start with "Mirror:", which tells them apart from the primary's.
        assertTrue(text(AppHost.row(list, 0), R.id.title).startsWith("Mirror:"));
        AppHost.waitFor(() -> FeedServer.recorded("backup.feedhost.example/error").size() == 1);
    }

    /** A malformed feed entry ends the list there, keeping the items before it. */
    @Test
    public void feedKeepsItemsBeforeMalformedEntry() {
        // Three entries: the first has id and title and is kept; the second lacks an id, so
        // parsing stops there; the third is never reached, giving 1 row.
        FeedServer.replace("newsfeed.example/feed", "[{\"id\":1,\"title\":\"kept\"},{\"title\":\"no id\"},{\"id\":3}]");
        HomeActivity activity = AppHost.launch().get();
        AppHost.open(activity, R.id.brFragment);
        RecyclerView list = AppHost.loadedList(activity, R.id.recycleView);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** J6: the link list shows sites then authors; a click opens the link outside the app. */
    @Test
    public void j6LinkList() {
        HomeActivity activity = AppHost.launch().get();
        AppHost.open(activity, R.id.nlFragment);
        RecyclerView list = AppHost.loadedList(activity, R.id.recycleView);
        // 5 rows in all; row 3 is an author, so the sites fill the earlier rows.
        assertEquals(5, list.getAdapter().getItemCount());
        View row = AppHost.row(list, 3);
        assertEquals("Jane Roe", text(row, R.id.title));
        row.performClick();
        Intent view = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://newsdesk.example/author/jane-roe", view.getDataString());
    }

    /** J7: the archive shows title and host without "www."; a click opens the article view. */
    @Test
    public void j7Archive() {
        HomeActivity activity = AppHost.launch().get();
        AppHost.open(activity, R.id.arFragment);
        RecyclerView list = AppHost.loadedList(activity, R.id.recycleView);
        View row = AppHost.row(list, 2);
        assertEquals("New poll shows shift in swing states", text(row, R.id.title));
        assertEquals("newsdesk.example", text(row, R.id.url));
        row.performClick();
        assertEquals("https://www.newsdesk.example/politics/poll-shift", AppHost.nextStarted().getStringExtra("news_url"));
    }

    /** An archive answer that does not parse leaves the shown list as it was. */
    @Test
    public void archiveParseFailureKeepsList() {
        HomeActivity activity = AppHost.launch().get();
        AppHost.open(activity, R.id.arFragment);
        RecyclerView list = AppHost.loadedList(activity, R.id.recycleView);
        // A truncated JSON array, which cannot parse.
        FeedServer.replace("newsfeed.example/archive", "[{\"t\":");
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id._refresh);
        // The snackbar marks the failed refresh as finished; only then is the count read, still
        // the 4 rows from before.
        AppHost.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
