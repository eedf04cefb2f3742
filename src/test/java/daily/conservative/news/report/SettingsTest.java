/*
 * Robolectric tests for FragmentSetting as opened from HomeActivity, driving preferences through
 * performClick, callChangeListener and the preference dialog. openSettings navigates to the
 * settings destination and returns the fragment shown, and findButton searches a view tree for a
 * Button. FeedServer is reset before each test, and the process-wide night mode is set back to day
 * after it.
 */
package daily.conservative.news.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import daily.conservative.news.report.premium.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void resetServer() {
        FeedServer.reset();
    }

    @After
    public void dayMode() {
        // AppCompatDelegate's default night mode is static and outlives the activity, so the night
        // test would otherwise leave later tests in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static FragmentSetting openSettings(HomeActivity activity) {
        AppHost.open(activity, R.id.settingFragment);
        return (FragmentSetting) AppHost.currentFragment(activity);
    }

    /**
     * Depth-first search returning the first Button in child order, or null when the tree holds
     * none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** J11: summaries follow the values; the sound plays; terms, version and notification button work. */
    @Test
    public void j11Settings() {
        HomeActivity activity = AppHost.launch().get();
        FragmentSetting settings = openSettings(activity);
        assertEquals("Medium", settings.findPreference("txtSize").getSummary());
        ListPreference column = (ListPreference) settings.findPreference("column");
        assertEquals("All", column.getSummary());
        // callChangeListener only runs the listener, so the summary turning to "Top" shows the
        // listener itself updates it for "0".
        column.callChangeListener("0");
        assertEquals("Top", column.getSummary());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports 400 ms with no preparation delay, so players can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Collects each created player's shadow so the newest can be checked after the sound is
        // chosen.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ListPreference sound = (ListPreference) settings.findPreference("s_sound");
        sound.callChangeListener("gl");
        assertEquals("Bell", sound.getSummary());
        // The last created player is the one the "gl" choice started.
        AppHost.waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("1.0", settings.findPreference("app_version").getSummary());

        settings.findPreference("terms_launch").performClick();
        assertEquals("https://news-app.example/privacy_policy.html", AppHost.nextStarted().getDataString());

        RecyclerView list = settings.getListView();
        // RecyclerView binds only rows near what is shown, so scrolling to the last item makes the
        // row with the notification button exist.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.waitFor(() -> findButton(list) != null);
        findButton(list).performClick();
        Intent channel = AppHost.nextStarted();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.getAction());
        // The intent names the "headline" channel, so its own settings page opens.
        assertEquals("headline", channel.getStringExtra("android.provider.extra.CHANNEL_ID"));
    }

    /** The name is cut to 12 chars, or to 11 where the 12th would split a surrogate pair; the dialog stores the cut name. */
    @Test
    public void pnameCutAtTwelveKeepingSurrogatePairs() {
        FragmentSetting settings = openSettings(AppHost.launch().get());
        EditTextPreference pname = (EditTextPreference) settings.findPreference("pname");
        pname.performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("mnopqrstuvwxyz");
        // Confirms the 14 typed letters, which the stored value below shows cut to 12.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !dialog.isShowing());
        assertEquals("mnopqrstuvwx", PreferenceManager.getDefaultSharedPreferences(settings.getContext()).getString("pname", null));
        pname.callChangeListener("abcdefghijklmn");
        // getText changes although callChangeListener does not store, so the listener writes the
        // cut text itself.
        assertEquals("abcdefghijkl", pname.getText());
        // Index 11 holds the pair's high surrogate, so a cut at 12 would keep half of the pair;
        // the cut falls at 11 instead.
        pname.callChangeListener("abcdefghijk\uD83D\uDE00xyz");
        assertEquals("abcdefghijk", pname.getText());
        assertEquals("abcdefghijk", pname.getSummary());
    }

    /** The feed summary lists the chosen feeds' names in the order of the chosen set. */
    @Test
    public void feedSummaryFollowsChosenOrder() {
        FragmentSetting settings = openSettings(AppHost.launch().get());
        MultiSelectListPreference feeds = (MultiSelectListPreference) settings.findPreference("feed_choice");
        // LinkedHashSet keeps insertion order, oaFragment then foxFragment, which the summary must
        // follow; a HashSet would give no fixed order.
        feeds.callChangeListener(new LinkedHashSet<>(Arrays.asList("oaFragment", "foxFragment")));
        assertEquals("OANN, Fox News", feeds.getSummary().toString());
    }

    /** "nm" switches night mode and recreates the home screen; a later start is night from the first inflation. */
    @Test
    public void nightModeRecreatesHome() {
        HomeActivity activity = AppHost.launch().get();
        ((CheckBoxPreference) openSettings(activity).findPreference("nm")).performClick();
        // Toggling "nm" recreates the home screen, so the first activity ends destroyed.
        AppHost.waitFor(() -> activity.isDestroyed());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("nm", false));
        HomeActivity night = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from the rest of the
        // mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
