/*
 * Hands the navigation library's navigate-up decision to a ResultProvider, and returns that
 * provider's result each time onNavigateUp is called.
 */
package unnamed;

import androidx.navigation.ui.AppBarConfiguration;

public final class NavigateUpListener implements AppBarConfiguration.OnNavigateUpListener {
    private final ResultProvider<Boolean> callback;

    public NavigateUpListener(ResultProvider<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    public boolean onNavigateUp() {
        return callback.invoke();
    }
}
