/*
 * Makes a WebView act as a nested-scrolling child. Each NestedScrollingChild method forwards to
 * one NestedScrollingChildHelper. onTouchEvent turns vertical finger movement into a pre-scroll
 * offer to the parent, then a scroll report, before the WebView sees the move. Coordinates are
 * corrected by nestedOffsetY, so the view moving within its parent does not read as finger
 * movement. While the parent takes the scroll, the WebView's own gesture is cancelled once, and a
 * synthetic down restarts it when the parent stops taking scroll.
 */
package daily.conservative.news.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class ScrollWebView extends WebView implements NestedScrollingChild {
    /**
     * Index 1 receives how far the helper reports this view moved in its window during the last
     * dispatch.
     */
    private final int[] windowOffset = new int[2];
    /**
     * Index 1 receives how much of the last pre-scroll the parent consumed.
     */
    private final int[] consumedScroll = new int[2];
    private NestedScrollingChildHelper nestedScrollHelper;
    /**
     * Last finger y, in the frame corrected for the view's own movement.
     */
    private int lastTouchY;
    /**
     * True while the parent is taking the scroll and the WebView's gesture has been cancelled.
     */
    private boolean isDragging;
    /**
     * Total window shift of this view since the last ACTION_DOWN.
     */
    private int nestedOffsetY;

    public ScrollWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The helper is created before nested scrolling is enabled, since
        // setNestedScrollingEnabled forwards to it.
        if (this.nestedScrollHelper == null) {
            this.nestedScrollHelper = new NestedScrollingChildHelper(this);
            this.setNestedScrollingEnabled(true);
        }
    }

    /**
     * This and the following overrides forward to the helper, which tracks the current
     * nested-scrolling parent.
     */
    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
        return this.nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return this.nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
        return this.nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
        return this.nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.nestedScrollHelper.isNestedScrollingEnabled();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Works on a copy so the offsets never alter the caller's event; every exit path recycles
        // it.
        final MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedOffsetY = 0;
        }
        // Raw y of the real event, before any offset correction.
        final int eventY = (int)ev.getY();
        // Shifts the copy by how far the parent has moved this view, keeping its coordinates in a
        // stable frame.
        event.offsetLocation(0, this.nestedOffsetY);
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastTouchY 500 and eventY 470
                // give 30.
                int deltaY = this.lastTouchY - eventY;
                // The helper leaves both arrays as they were when no parent takes part.
                this.consumedScroll[1] = 0;
                this.windowOffset[1] = 0;
                if (this.dispatchNestedPreScroll(0, deltaY, this.consumedScroll, this.windowOffset)) {
                    // The parent's share is subtracted. For example, if it consumes 20 of 30 and
                    // moves the view up by 20 (offset -20), deltaY becomes 10 and lastTouchY
                    // becomes 470 - (-20) = 490.
                    deltaY -= this.consumedScroll[1];
                    event.offsetLocation(0, this.windowOffset[1]);
                    this.nestedOffsetY += this.windowOffset[1];
                }
                this.lastTouchY = eventY - this.windowOffset[1];
                final int oldY = this.getScrollY();
                // Only the top edge is clamped. For example, scrollY 5 and deltaY -20 give newY 0,
                // dyConsumed -5 and dyUnconsumed -15, which is offered to the parent. A downward
                // content scroll is always reported as fully consumed.
                final int newY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;
                if (this.dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.windowOffset)) {
                    this.lastTouchY -= this.windowOffset[1];
                    event.offsetLocation(0, this.windowOffset[1]);
                    this.nestedOffsetY += this.windowOffset[1];
                }

                // windowOffset now holds the shift from the scroll dispatch, since that call
                // reused the array.
                if (this.consumedScroll[1] != 0 || this.windowOffset[1] != 0) {
                    // The parent took the scroll: cancel the WebView's own gesture once.
                    if (!this.isDragging) {
                        this.isDragging = true;
                        final MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // Breaks to the common exit, which recycles the copy and returns false.
                    break;
                } else if (this.isDragging) {
                    this.isDragging = false;
                    // The parent has stopped taking scroll, so the WebView restarts its gesture
                    // from this point as if it were a fresh down.
                    event.setAction(MotionEvent.ACTION_DOWN);
                    super.onTouchEvent(event);
                } else {
                    result = super.onTouchEvent(event);
                }
                event.recycle();
                return result;
            // A new gesture clears the drag state and asks for a vertical nested-scrolling parent.
            case MotionEvent.ACTION_DOWN:
                this.isDragging = false;
                this.lastTouchY = eventY;
                this.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release, cancel and multi-touch changes all end the nested scroll before the
                // WebView handles the event.
                this.stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            // Any other action is dropped without reaching the WebView, and false is returned.
            default:
                break;
        }
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        this.nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return this.nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.nestedScrollHelper.stopNestedScroll();
    }
}
