/*
 * Robolectric tests for WidgetProvider and RegistrationService: a placed widget fetches and shows
 * a headline, a broadcast or pushed message replaces it, and a new token is registered with
 * FeedServer. Each test resets the stub and keeps the app context and the AppWidgetManager shadow
 * in fields. placedWidget creates a widget and waits for its first headline, so later steps start
 * from a known text that headline reads back.
 */
package daily.conservative.news.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import daily.conservative.news.report.firebase.RegistrationService;
import daily.conservative.news.report.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetPushTest {
    /**
     * The link of the stub's first headline, used by both the widget click and the pushed message.
     */
    private static final String ARTICLE = "https://news.example/story/senate-budget-vote";

    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void start() {
        FeedServer.reset();
        context = AppHost.start();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    private String headline(int widgetId) {
        // Reads the view the shadow holds for that widget now, so it sees each update.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.txt_headline)).getText().toString();
    }

    /** A widget placed on the home screen, once its first fetch has shown the headline. */
    private int placedWidget() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        AppHost.waitFor(() -> headline(id).equals("Senate passes budget after all-night session"));
        return id;
    }

    /** A data message as the messaging host hands it to the service, fields URL-encoded. */
    private static void push(boolean withPicture) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("headline")
                .addData("t", Uri.encode("Breaking: budget passes"))
                .addData("u", Uri.encode(ARTICLE));
        if (withPicture) {
            message.addData("i", Uri.encode("https://news.example/img/flag.png"));
        }
        // Called directly on a service set up by Robolectric, so it runs on the test thread
        // without a messaging host.
        Robolectric.setupService(RegistrationService.class).onMessageReceived(message.build());
    }

    /** J14: a placed widget fetches the headline and opens it over the home screen; the broadcast updates it. */
    @Test
    public void j14Widget() {
        int id = placedWidget();
        // Clicking the widget's root view must open ActivityDetail with the article link.
        widgets.getViewFor(id).performClick();
        Intent article = AppHost.nextStarted();
        assertEquals(ActivityDetail.class.getName(), article.getComponent().getClassName());
        assertEquals(ARTICLE, article.getStringExtra("news_url"));

        // setClass makes the broadcast explicit so it reaches WidgetProvider; title and url are
        // what the widget shows next.
        context.sendBroadcast(new Intent("daily.cnews.report").setClass(context, WidgetProvider.class)
                .putExtra("title", "Another headline").putExtra("url", ARTICLE));
        AppHost.waitFor(() -> headline(id).equals("Another headline"));
    }

    /** A failed fetch puts every widget back to its bare layout. */
    @Test
    public void failedWidgetFetchResetsWidget() {
        int id = placedWidget();
        FeedServer.failHost("news-feed.example", true);
        // The views the widget host keeps are what it shows after its next inflation.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Calls onUpdate directly for this one id while the host is failing.
        new WidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {id});
        // The loading text belongs to the bare layout, so seeing it means the widget was reset
        // rather than left on the old headline.
        AppHost.waitFor(() -> headline(id).equals(context.getString(R.string.widget_loading)));
    }

    /** J15: a pushed headline updates the widget and posts notification 1 with its picture. */
    @Test
    public void j15PushHeadline() {
        int id = placedWidget();
        push(true);
        // The title was sent URL-encoded, so matching the plain text shows the service decoded it.
        AppHost.waitFor(() -> headline(id).equals("Breaking: budget passes"));
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("headline", notification.getChannelId());
        assertEquals("Breaking: budget passes", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // The content intent carries a stack, HomeActivity below and the article on top, so Back
        // from the article lands on the home screen.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ARTICLE, stack[1].getStringExtra("news_url"));
    }

    /** With "m_notify" off the widget still updates, but nothing is posted. */
    @Test
    public void pushWithNotificationsOffOnlyUpdatesWidget() {
        // Written before the widget exists, so the push already sees notifications off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("m_notify", false).commit();
        int id = placedWidget();
        push(false);
        AppHost.waitFor(() -> headline(id).equals("Breaking: budget passes"));
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1));
    }

    /** J16: a new token creates the channel and is registered with app_id 3; "gcm_ok" keeps the result. */
    @Test
    public void j16TokenRegistration() {
        RegistrationService service = Robolectric.setupService(RegistrationService.class);
        service.onNewToken("token-1");
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("headline"));
        // The first recorded body is form-encoded, with app_id 3 and the token under "r".
        assertEquals("app_id=3&r=token-1", FeedServer.recorded("news-feed.example/c2dmregister").get(0));
        // Default false, so only a written true passes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gcm_ok", false));

        FeedServer.failHost("news-feed.example", true);
        // With the host down this registration fails, and the default true below means only a
        // written false passes.
        service.onNewToken("token-2");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gcm_ok", true));
    }
}
