/*
 * Starts the app under Robolectric and steps its paused main looper for the UI tests. start
 * prepares FeedServer and the content providers; launch and open bring up screens. The waiting
 * helpers advance the main looper in small steps and sleep briefly in real time between steps, so
 * background threads can post their results back. Every wait fails with an AssertionError after 15
 * seconds of wall-clock time.
 */
package daily.conservative.news.report;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import daily.conservative.news.report.premium.R;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.FeedServer;

/**
 * The host's part of a start, which Robolectric leaves out: Android creates the manifest's content
 * providers before the first activity. The stand-in feed server is started too.
 */
public final class AppHost {
    public static final String PACKAGE = "daily.conservative.news.report.premium";

    private AppHost() {
    }

    public static Context start() {
        FeedServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The Firebase provider is set up only while no FirebaseApp exists for the context, so a
        // second start in the same process skips it; the Picasso provider is set up on every call.
        if (FirebaseApp.getApps(context).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
        }
        Robolectric.setupContentProvider(PicassoProvider.class, PACKAGE + ".com.squareup.picasso");
        return context;
    }

    /** Starts the app as the launcher does, with the package's launch intent. */
    public static ActivityController<HomeActivity> launch() {
        Context context = start();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // The condition is already true, so only waitFor's closing one-second idle runs, which
        // lets posts made during startup settle.
        waitFor(() -> true);
        return controller;
    }

    /** Opens a destination of the navigation graph, as the drawer does. */
    public static void open(HomeActivity activity, int destination) {
        Navigation.findNavController(activity, R.id.my_nav_host_fragment).navigate(destination);
        waitFor(() -> true);
    }

    /** The fragment the navigation host shows. */
    public static androidx.fragment.app.Fragment currentFragment(HomeActivity activity) {
        // The nav host fragment's child manager holds the destination fragments; its primary
        // navigation fragment is the one on screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The list with that id once it shows rows. */
    public static RecyclerView loadedList(android.app.Activity activity, int id) {
        // Waits until the list exists, has an adapter and reports at least one row.
        waitFor(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = activity.findViewById(id);
        // Measuring and laying out at a fixed 1080 by 1920 px creates view holders for the rows
        // that fit in that area, which row() then looks up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The row at position, laid out. */
    public static View row(RecyclerView list, int position) {
        // Only laid-out rows have holders; a position outside the laid-out area yields null here,
        // and so a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The activity the app started last. */
    public static Intent nextStarted() {
        // getNextStartedActivity also removes the intent from Robolectric's record, so each call
        // returns the next intent, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets time pass until a snackbar shows text. */
    public static void snackbarShows(android.app.Activity activity, String text) {
        // Each turn moves the main looper's clock forward 100 ms and sleeps 10 ms of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!hasSnackbar(activity.getWindow().getDecorView(), text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no snackbar: " + text);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Depth-first search for the snackbar text view whose text equals the given text exactly.
     */
    private static boolean hasSnackbar(View view, String text) {
        if (view.getId() == R.id.snackbar_text && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasSnackbar(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Robolectric draws no frames, so this runs those that a drawer's slide needs. */
    public static void slide(androidx.drawerlayout.widget.DrawerLayout drawer) {
        // 60 frames of 16 ms each, about 960 ms in all; computeScroll advances the drawer's
        // scroller by one frame each time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Runs the main looper, letting its time pass, until condition holds while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before the first turn. Each turn idles the main looper for 50
        // ms and sleeps 20 ms, so background threads can finish and post to it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Lets animations such as the drawer's finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
