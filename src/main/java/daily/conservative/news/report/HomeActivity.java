/*
 * Hosts the drawer and navigation graph. onCreate applies the saved night mode and inflates the
 * layout. It then wires the toolbar and NavigationView to a NavController and AppBarConfiguration,
 * which are created lazily. It trims drawer entries to the saved feed choice. A preference
 * listener, registered in onCreate and removed in onDestroy, recreates the activity when "nm"
 * flips the mode and trims the drawer again when "feed_choice" changes. On the first launch it
 * opens the drawer once. Until "gcm_ok" is stored true, it fetches a Firebase instance token on a
 * one-thread executor and registers it. The options menu launches share, feedback, store and
 * upgrade intents.
 */
package daily.conservative.news.report;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.ActivityKt;
import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavControllerKt;
import androidx.navigation.ui.NavigationViewKt;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import daily.conservative.news.report.firebase.RegistrationService;
import daily.conservative.news.report.premium.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.AppResources;
import unnamed.AppVersion;
import unnamed.ArraysKt;
import unnamed.Callable;
import unnamed.Flags;
import unnamed.Lazy;
import unnamed.NavigateUpListener;
import unnamed.PropertyReference1Impl;
import unnamed.Reflection;
import unnamed.ResultProvider;
import unnamed.SynchronizedLazy;

public final class HomeActivity extends AppCompatActivity implements DrawerLayout.DrawerListener {
    /**
     * Default preferences, created on the first getValue; onCreate reads them right after
     * super.onCreate, before the layout exists.
     */
    private final Lazy<SharedPreferences> mPrefs$delegate = new SynchronizedLazy<>(new ResultProvider() {
        public final Object invoke() {
            return PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        }
    }, (byte) 0);
    /**
     * Found through the nav host fragment in R.layout.activity_main, so the first read must come
     * after setContentView; onCreate first reads it in setupActionBarWithNavController.
     */
    private final Lazy<NavController> navController$delegate = new SynchronizedLazy<>(new ResultProvider() {
        public final Object invoke() {
            return ActivityKt.findNavController(HomeActivity.this, R.id.my_nav_host_fragment);
        }
    }, (byte) 0);
    /**
     * The ids listed here are top-level destinations, so the toolbar shows the drawer toggle on
     * them and no up arrow. Building this also looks up drawer_layout, so it too must not be read
     * before setContentView.
     */
    private final Lazy<AppBarConfiguration> appConfiguration$delegate = new SynchronizedLazy<>(new ResultProvider() {
        public final Object invoke() {
            Set destinations = ArraysKt.toCollection(new Integer[]{R.id.drFragment,
                                                                     R.id.ldFragment,
                                                                     R.id.gpFragment,
                                                                     R.id.brFragment,
                                                                     R.id.foxFragment,
                                                                     R.id.nlFragment,
                                                                     R.id.oaFragment,
                                                                     R.id.dwFragment,
                                                                     R.id.favouriteFragment,
                                                                     R.id.settingFragment,
                                                                     R.id.arFragment}, new LinkedHashSet(14));
            final DrawerLayout drawerLayout = HomeActivity.this.findViewById(R.id.drawer_layout);
            // When navigateUp cannot pop or open the drawer, this fallback answers false, so
            // onSupportNavigateUp falls through to super.
            ResultProvider fallbackOnNavigateUpListener = FalseInitializer.INSTANCE;
            return new AppBarConfiguration.Builder(destinations)
            .setDrawerLayout(drawerLayout)
            .setFallbackOnNavigateUpListener(new NavigateUpListener(fallbackOnNavigateUpListener))
            .build();
        }
    }, (byte) 0);
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; onDestroy
     * also needs this same instance to unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Views by id, filled by findCachedViewById on first lookup.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * Reflective descriptors of the three lazy properties, in declaration order: mPrefs,
     * navController, appConfiguration.
     */
    static final Callable[] propertyRefs = new Callable[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HomeActivity.class), "mPrefs", "getMPrefs()Landroid/content/SharedPreferences;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HomeActivity.class), "navController", "getNavController()Landroidx/navigation/NavController;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HomeActivity.class), "appConfiguration", "getAppConfiguration()Landroidx/navigation/ui/AppBarConfiguration;"))};

    // Removes the drawer entries of feeds that are not in the user's feed choice.
    private final void applyFeedChoice() {
        // With no stored choice the default is null, and then no entry is removed at all.
        Set feedChoices = this.mPrefs$delegate.getValue().getStringSet("feed_choice", null);
        // A stored Set of any other class is treated like a missing one.
        if (!(feedChoices instanceof HashSet)) {
            feedChoices = null;
        }

        HashSet favorites = (HashSet)feedChoices;
        if (favorites != null) {
            // Only these five feeds can be hidden; drFragment, nlFragment, dwFragment, arFragment,
            // favourites and settings always stay. For example, {"foxFragment","gpFragment"}
            // removes ld, br and oa. Items are only removed here and never added back, so a feed
            // re-enabled later reappears only once the menu is inflated anew.
            if (!favorites.contains("foxFragment")) {
                NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
                navView.getMenu().removeItem(R.id.foxFragment);
            }

            if (!favorites.contains("ldFragment")) {
                NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
                navView.getMenu().removeItem(R.id.ldFragment);
            }

            if (!favorites.contains("brFragment")) {
                NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
                navView.getMenu().removeItem(R.id.brFragment);
            }

            if (!favorites.contains("gpFragment")) {
                NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
                navView.getMenu().removeItem(R.id.gpFragment);
            }

            if (!favorites.contains("oaFragment")) {
                NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
                navView.getMenu().removeItem(R.id.oaFragment);
            }

            NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
            // Redraws the drawer after the removals.
            navView.invalidate();
        }

    }

    /**
     * Static entry point that the preference listener uses to trim the drawer again after a
     * "feed_choice" change.
     */
    public static final void onFeedChoiceChanged(HomeActivity activity) {
        activity.applyFeedChoice();
    }

    /**
     * Static accessor used by the token listener, which runs on the executor's thread rather than
     * the main thread.
     */
    public static final SharedPreferences getPrefs(HomeActivity activity) {
        return activity.mPrefs$delegate.getValue();
    }

    public HomeActivity() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the first inflation already uses the chosen mode. A
        // true "nm" selects night mode; otherwise day mode.
        if (this.mPrefs$delegate.getValue().getBoolean("nm", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Everything below that looks up views or the lazy navController and appConfiguration
        // depends on this inflation.
        this.setContentView(R.layout.activity_main);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, because it configures that action bar; the title
        // follows the destination and the drawer toggle appears on top-level ones.
        androidx.navigation.ui.ActivityKt.setupActionBarWithNavController(this, this.navController$delegate.getValue(), this.appConfiguration$delegate.getValue());
        NavigationView navView = this.findViewById(R.id.nav_view);
        // Makes drawer item taps navigate and keeps the checked item in step with the current
        // destination; onBackPressed relies on that checked item.
        NavigationViewKt.setupWithNavController(navView, this.navController$delegate.getValue());
        ((DrawerLayout)this.findCachedViewById(AppResources.IdRes.drawer_layout)).addDrawerListener(this);
        // Trims the drawer once at start; later changes come through the listener below.
        this.applyFeedChoice();
        this.prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("nm".equals(key)) {
                    // Recreates only when the stored value differs from the current default mode,
                    // so rewriting the same value causes no recreate. Any default other than
                    // MODE_NIGHT_YES counts as day, so nm=true with MODE_NIGHT_NO switches to
                    // night.
                    if (sharedPreferences.getBoolean("nm", false) && AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        HomeActivity.this.recreate();
                    } else if (!sharedPreferences.getBoolean("nm", false) && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        HomeActivity.this.recreate();
                    }
                } else {
                    if ("feed_choice".equals(key)) {
                        HomeActivity.onFeedChoiceChanged(HomeActivity.this);
                    }

                }
            }
        };
        SharedPreferences prefs = this.mPrefs$delegate.getValue();
        // Registered after the first trim, so that initial state is not applied twice.
        prefs.registerOnSharedPreferenceChangeListener(this.prefListener);
        Intent intent = this.getIntent();
        // An intent carrying this action opens straight into favourites, on top of the start
        // destination.
        if ("android.intent.action.Favourites".equals(intent.getAction())) {
            this.navController$delegate.getValue().navigate(R.id.favouriteFragment);
        }

        // "init" defaults to true, so only the first launch opens the drawer; storing false
        // prevents it on later launches.
        if (this.mPrefs$delegate.getValue().getBoolean("init", true)) {
            ((DrawerLayout)this.findCachedViewById(AppResources.IdRes.drawer_layout)).openDrawer(GravityCompat.START, true);
            this.mPrefs$delegate.getValue().edit().putBoolean("init", false).apply();
        }

        // "gcm_ok" stays false until a registration succeeds, so every onCreate, including those
        // after recreate, tries again until one does.
        if (!this.mPrefs$delegate.getValue().getBoolean("gcm_ok", false)) {
            // One thread and an unbounded queue, so token callbacks run one at a time in arrival
            // order.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            // The thread ends after 60 idle seconds, so pools of earlier starts do not pile up.
            executor.allowCoreThreadTimeOut(true);
            OnSuccessListener successListener = new OnSuccessListener() {
                public final void onSuccess(Object response) {
                    // A null result is ignored and leaves "gcm_ok" unchanged.
                    InstanceIdResult it = (InstanceIdResult)response;
                    if (it != null) {
                        Log.d("REPORT", "GCM token received");
                        String token = it.getToken();
                        // Runs on the executor's thread, because the listener was added with that
                        // executor. The label is the fixed prefix plus the app version code; for
                        // example, version code 42 gives "daily.cnews.report:42".
                        boolean registered = RegistrationService.Companion.registerToken(token, "daily.cnews.report:" + AppVersion.getVersionCode(HomeActivity.this));
                        // Stores the outcome; a false result keeps the retry in place for the next
                        // onCreate.
                        HomeActivity.getPrefs(HomeActivity.this).edit().putBoolean("gcm_ok", registered).apply();
                    }

                }
            };
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            // The success listener runs on the executor; nothing is added for failures, so a
            // failed fetch just leaves "gcm_ok" false.
            instanceId.getInstanceId().addOnSuccessListener(executor, successListener);
        }
    }

    @Override
    public final void onDestroy() {
        // A destroyed activity's listener would otherwise still recreate it or change its drawer.
        this.mPrefs$delegate.getValue().unregisterOnSharedPreferenceChangeListener(this.prefListener);
        // The listener is removed before super.onDestroy, while mPrefs is still reachable.
        super.onDestroy();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        // The header title grows and fades in with the drawer. slideOffset runs from 0 (closed) to
        // 1 (open), so text size goes from 0 to 22 sp and alpha from 0 to 1. Half open gives 11 sp
        // at alpha 0.5. This needs a header view at index 0.
        NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
        View headerView = navView.getHeaderView(0);
        TextView titleDrawer = headerView.findViewById(R.id.drawer_title);
        titleDrawer.setTextSize(slideOffset * 22.0F);
        titleDrawer.setAlpha(slideOffset);
    }

    /**
     * These three DrawerListener callbacks are required by the interface but have nothing to do.
     */
    @Override
    public final void onDrawerOpened(View drawerView) {
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
    }

    /**
     * Opens the system notification settings for this package's "headline" channel; per-channel
     * settings exist only from API 26.
     */
    @TargetApi(26)
    public final void btnShowNotificationSettings(View view) {
        Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.CHANNEL_ID", "headline");
        intent.putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
        this.startActivity(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // One ACTION_VIEW intent serves every case; the share and feedback cases switch its action
        // to ACTION_SEND.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (item.getItemId()) {
            case R.id.ios_app:
                intent.setData(Uri.parse("http://short.example/ios-app"));
                startActivity(intent);
                return true;
            case R.id.share_friends:
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Recommendation for Drudge Report App");
                intent.putExtra(Intent.EXTRA_TEXT, "Let me recommend you this App for Drudge Report: http://short.example/android-app\n");
                // The chooser lets the user pick the sending app each time.
                startActivity(Intent.createChooser(intent, "Send App Recommendation"));
                return true;
            case R.id.menu_search:
                onSearchRequested();
                return true;
            case R.id.feedback:
                String addr = "apps@newsapp.example";
                String[] addressees = new String[]{addr};
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, addressees);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Drudge Report");
                startActivity(Intent.createChooser(intent, "Send Email"));
                return true;
            case R.id.breaking_app:
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=daily.news.breaking"));
                startActivity(intent);
                return true;
            case R.id.rate:
                // Uses this build's own package name, so the store page matches whichever build is
                // running.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
                return true;
            case R.id.upgrade:
                // The positive button opens the upgrade web page. The negative button opens the
                // store page of the premium package.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.purchase);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://newsapp.example/upgrade.html"));

                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=daily.conservative.news.report.premium"));

                        startActivity(intent1);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            default:
                // Unhandled ids, including any the menu adds later, go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // NavigationUI first tries to pop the back stack, or open the drawer on a top-level
        // destination. When it cannot, the fallback returns false and the activity's default up
        // handling runs.
        return NavControllerKt.navigateUp(this.navController$delegate.getValue(), this.appConfiguration$delegate.getValue()) || super.onSupportNavigateUp();
    }

    @Override
    public final void onBackPressed() {
        // An open drawer takes the back press and only closes.
        if (((DrawerLayout)this.findCachedViewById(AppResources.IdRes.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            ((DrawerLayout)this.findCachedViewById(AppResources.IdRes.drawer_layout)).closeDrawer(GravityCompat.START);
        } else {
            NavigationView navView = (NavigationView)this.findCachedViewById(AppResources.IdRes.nav_view);
            MenuItem checkedItem = navView.getCheckedItem();
            // Back leaves the activity only from drFragment; from any other checked item, or when
            // none is checked, it navigates to drFragment instead.
            if (checkedItem != null && checkedItem.getItemId() == R.id.drFragment) {
                super.onBackPressed();
            } else {
                this.navController$delegate.getValue().navigate(R.id.drFragment);
            }
        }

    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.upgrade);
            if (item != null) {
                // The upgrade item is hidden only while Flags reports SECOND; in every other mode
                // it shows.
                item.setVisible(Flags.getCurrentMode() != Flags.FlagValues.SECOND);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Caches views by id for the activity's lifetime; the cache is built on the first call and
     * never cleared.
     */
    public final View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if (view == null) {
            // A missing view is stored as null, which the next call treats as a miss and looks up
            // again.
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
