package daily.conservative.news.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import daily.conservative.news.report.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** J1: a first launch shows drFragment with the drawer opened once. */
    @Test
    public void j1HomeScreen() {
        HomeActivity activity = AppHost.launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        AppHost.waitFor(() -> true);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(R.id.drFragment, Navigation.findNavController(activity, R.id.my_nav_host_fragment).getCurrentDestination().getId());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("init", true));
    }
}
