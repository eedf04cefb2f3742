/*
 * Supplies one shared no-argument provider whose invoke returns Boolean.FALSE; HomeActivity wraps
 * INSTANCE as the fallback navigate-up listener of its AppBarConfiguration.
 */
package daily.conservative.news.report;

import unnamed.Lambda;
import unnamed.ResultProvider;

// Fallback for navigating up: never handles the event.
public final class FalseInitializer extends Lambda implements ResultProvider {
    public static final FalseInitializer INSTANCE = new FalseInitializer();

    @Override
    public final Object invoke() {
        return Boolean.FALSE;
    }

    public FalseInitializer() {
        super(0);
    }
}
