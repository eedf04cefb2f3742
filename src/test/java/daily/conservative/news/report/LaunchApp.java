/*
 * Renders the start screen to a PNG once HomeActivity's headline list has rows, for looking at
 * rather than for asserting.
 */
package daily.conservative.news.report;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import daily.conservative.news.report.premium.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: HomeActivity as the launcher starts it, then a picture of the screen once
 * the start screen's headlines have loaded, written to the path in -Dscreen (default
 * target/screen.png). Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {
    @Test
    public void start() throws Exception {
        HomeActivity activity = AppHost.launch().get();
        // list_view is checked for null first, so the cast and getAdapter run only once the list
        // exists.
        AppHost.waitFor(() -> activity.findViewById(R.id.list_view) != null
                && ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.list_view)).getAdapter().getItemCount() > 0);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xxhdpi, 3 px per dp, a 411dp-wide
        // screen is 1233 px wide.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
