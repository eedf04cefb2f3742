/*
 * Robolectric tests for HomeActivity's drawer, navigation and toolbar menu, each launched through
 * AppHost against a freshly reset FeedServer stub. The nav helper finds the NavController of the
 * host fragment, whose current destination id is what most tests assert after a drawer or menu
 * action. Preferences such as "init" and "feed_choice" shape what the activity shows, both when
 * written before launch and while it runs.
 */
package daily.conservative.news.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import daily.conservative.news.report.premium.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedServer;
import unnamed.FeedUrls;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void resetServer() {
        FeedServer.reset();
    }

    /**
     * Searches the activity's view tree, so it only works once the host fragment is attached.
     */
    private static NavController nav(HomeActivity activity) {
        return Navigation.findNavController(activity, R.id.my_nav_host_fragment);
    }

    /** J1: a first launch shows drFragment with the drawer opened once; its title follows the slide; Up opens it. */
    @Test
    public void j1HomeScreen() {
        HomeActivity activity = AppHost.launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // A condition true at once, used so waitFor lets queued drawer work run before the check.
        AppHost.waitFor(() -> true);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(R.id.drFragment, nav(activity).getCurrentDestination().getId());
        // The default true means this passes only if the launch actually wrote false, marking the
        // first start done.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("init", true));
        activity.onDrawerSlide(activity.findViewById(R.id.nav_view), 0.5f);
        TextView title = activity.findViewById(R.id.drawer_title);
        assertEquals(0.5f, title.getAlpha(), 0f);
        // The expected size is 11 sp in pixels, 11 times scaledDensity, with 0.01 allowed for
        // float rounding.
        assertEquals(11f * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);

        // A second build in the same test sees "init" already false, so its drawer stays closed.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerLayout closed = again.findViewById(R.id.drawer_layout);
        assertFalse(closed.isDrawerOpen(Gravity.START));
        // Up is what opens the drawer here; slide lets it settle before the check.
        again.onSupportNavigateUp();
        AppHost.slide(closed);
        assertTrue(closed.isDrawerOpen(Gravity.START));
    }

    /** Back closes the drawer, leads from another screen to drFragment, and leaves from there. */
    @Test
    public void backClosesDrawerThenGoesHomeThenLeaves() {
        HomeActivity activity = AppHost.launch().get();
        AppHost.waitFor(() -> true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The first Back only closes the open drawer; the destination does not change.
        activity.onBackPressed();
        AppHost.slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.arFragment, 0);
        AppHost.waitFor(() -> true);
        // Back from arFragment returns to drFragment rather than finishing.
        activity.onBackPressed();
        AppHost.waitFor(() -> true);
        assertEquals(R.id.drFragment, nav(activity).getCurrentDestination().getId());
        // Back on drFragment with the drawer closed finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** J2: each drawer entry opens its destination with its feed. */
    @Test
    public void j2DrawerNavigation() {
        HomeActivity activity = AppHost.launch().get();
        Menu menu = activity.<NavigationView>findViewById(R.id.nav_view).getMenu();
        // drFragment comes last, so the loop also proves a return to the start destination from
        // another screen.
        int[] ids = {R.id.ldFragment, R.id.foxFragment, R.id.brFragment, R.id.gpFragment, R.id.oaFragment, R.id.dwFragment,
                R.id.nlFragment, R.id.arFragment, R.id.favouriteFragment, R.id.settingFragment, R.id.drFragment};
        for (int id : ids) {
            menu.performIdentifierAction(id, 0);
            AppHost.waitFor(() -> true);
            assertEquals(id, nav(activity).getCurrentDestination().getId());
        }
        menu.performIdentifierAction(R.id.gpFragment, 0);
        AppHost.waitFor(() -> true);
        // The fragment receives its feed as the enum constant's name under "feed", a plain string
        // argument.
        assertEquals(FeedUrls.FeedSource.GATEWAYPUNDIT.name(), AppHost.currentFragment(activity).getArguments().getString("feed"));
    }

    /** J3: feeds left out of "feed_choice" leave the drawer at start and when the choice changes. */
    @Test
    public void j3FeedChoice() {
        // start gives a context before any activity exists, so the choice is stored before the
        // first menu build.
        PreferenceManager.getDefaultSharedPreferences(AppHost.start()).edit()
                .putStringSet("feed_choice", new HashSet<>(Arrays.asList("foxFragment", "ldFragment"))).commit();
        HomeActivity activity = AppHost.launch().get();
        Menu menu = activity.<NavigationView>findViewById(R.id.nav_view).getMenu();
        assertNull(menu.findItem(R.id.brFragment));
        assertNull(menu.findItem(R.id.gpFragment));
        assertNull(menu.findItem(R.id.oaFragment));
        assertNotNull(menu.findItem(R.id.ldFragment));
        // dwFragment stays although it is not in the set, so only some drawer entries follow the
        // choice.
        assertNotNull(menu.findItem(R.id.dwFragment));
        // Written while the activity runs: the same Menu object must drop ldFragment, so the
        // activity has to react to the change.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putStringSet("feed_choice", new HashSet<>(Arrays.asList("foxFragment"))).commit();
        assertNull(menu.findItem(R.id.ldFragment));
        assertNotNull(menu.findItem(R.id.foxFragment));
    }

    /** J12: the home menu's entries start what they name; "upgrade" stays hidden in mode SECOND. */
    @Test
    public void j12HomeMenu() {
        HomeActivity activity = AppHost.launch().get();
        assertFalse(activity.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.upgrade).isVisible());
        shadowOf(activity).clickMenuItem(R.id.ios_app);
        assertEquals("http://short.example/ios-app", AppHost.nextStarted().getDataString());
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("https://play.google.com/store/apps/details?id=" + AppHost.PACKAGE, AppHost.nextStarted().getDataString());
        shadowOf(activity).clickMenuItem(R.id.feedback);
        // Feedback and share start a chooser whose real intent sits in EXTRA_INTENT.
        Intent mail = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("apps@newsapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(activity).clickMenuItem(R.id.share_friends);
        Intent share = AppHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://short.example/android-app"));
    }

    /** J13: the Favourites shortcut opens favouriteFragment. */
    @Test
    public void j13FavouritesShortcut() {
        AppHost.start();
        // The shortcut's custom action, with an explicit class, makes favouriteFragment the first
        // destination instead of drFragment.
        Intent shortcut = new Intent("android.intent.action.Favourites").setClassName(AppHost.PACKAGE, HomeActivity.class.getName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, shortcut).setup().get();
        assertEquals(R.id.favouriteFragment, nav(activity).getCurrentDestination().getId());
    }
}
