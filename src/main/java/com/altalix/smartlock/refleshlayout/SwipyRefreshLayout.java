/*
 * Touches first pass through onInterceptTouchEvent. It takes the gesture only once
 * findPullDirection finds a pull away from an edge the list cannot scroll past; onTouchEvent then
 * moves the list and decides on release. pullDirection is shared by both paths and by
 * setRefreshing, which reads it to place the spinner, so setRefreshing(true) runs before
 * pullDirection is cleared. The spinner is made on the first setRefreshing call, and getTarget
 * skips it.
 */
package com.altalix.smartlock.refleshlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.altalix.smartlock.R;

/**
 * Wraps one scrolling child (a list). Pulling the child down while it is at its top, or up while
 * it is at its bottom, by more than PULL_DISTANCE_DP calls the listener with that edge. Which
 * edges react is set by the srl_direction attribute (top by default). While refreshing, a spinner
 * shows at that edge until setRefreshing(false).
 */
public class SwipyRefreshLayout extends FrameLayout {

    /**
     * Converted to pixels once in the constructor; at density 2, for example, 64 dp is 128 px.
     */
    private static final int PULL_DISTANCE_DP = 64;

    private SwipyRefreshLayoutDirection direction;
    private OnRefreshListener listener;
    private boolean refreshing;
    private ProgressBar progressView;

    private final int touchSlop;
    private final float pullDistance;
    private float initialY;
    // The edge the current gesture pulls from, or null while no pull is under way.
    private SwipyRefreshLayoutDirection pullDirection;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipyRefreshLayout);
        // 0 (top) is used when the attribute is unset; a value that matches no edge becomes BOTH
        // through getFromInt.
        direction = SwipyRefreshLayoutDirection.getFromInt(a.getInt(R.styleable.SwipyRefreshLayout_srl_direction, 0));
        a.recycle();
        // A move must pass the system touch slop before it counts as a pull, so taps and small
        // jitters are not taken.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (progressView == null) {
            // Added last, so it is drawn over the list.
            progressView = new ProgressBar(getContext());
            progressView.setIndeterminate(true);
            addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        LayoutParams params = (LayoutParams) progressView.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL
                | (pullDirection == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP);
        progressView.setLayoutParams(params);
        progressView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, no gesture is taken, so a second pull cannot start another refresh.
        if (!isEnabled() || refreshing || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                pullDirection = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a direction is found, true is returned; the child then gets a cancel, and
                // later moves come to onTouchEvent.
                findPullDirection(ev.getY() - initialY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullDirection = null;
                break;
        }
        // Returning false leaves the gesture to the list for its own scrolling.
        return pullDirection != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View target = getTarget();
        if (!isEnabled() || refreshing || target == null) {
            return false;
        }
        // dy is worked out before the switch; on ACTION_DOWN it is stale but unused.
        float dy = ev.getY() - initialY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                pullDirection = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The direction may still be unset when events come straight here, for example
                // when the child did not take the down event.
                if (pullDirection == null) {
                    findPullDirection(dy);
                }
                if (pullDirection != null) {
                    // The list follows the finger at half speed, and only away from the edge.
                    target.setTranslationY(pullDirection == SwipyRefreshLayoutDirection.TOP
                            ? Math.max(0, dy / 2) : Math.min(0, dy / 2));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The list snaps back on every release or cancel, whether or not a refresh starts.
                target.setTranslationY(0);
                SwipyRefreshLayoutDirection pulled = pullDirection;
                // Only ACTION_UP can refresh. The distance is measured away from the edge: with
                // pullDistance 128 px, a top pull released at dy 150 refreshes, and one at dy 100
                // does not. A bottom pull uses -dy, so dy -150 counts as 150.
                if (pulled != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (pulled == SwipyRefreshLayoutDirection.TOP ? dy : -dy) > pullDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh(pulled);
                    }
                }
                pullDirection = null;
                return true;
        }
        return true;
    }

    private void findPullDirection(float dy) {
        View target = getTarget();
        // A top pull needs a move down by more than the slop, a direction setting other than
        // BOTTOM, and a list that cannot scroll further up, meaning it is at its top. The bottom
        // branch mirrors this.
        if (dy > touchSlop && direction != SwipyRefreshLayoutDirection.BOTTOM
                && !target.canScrollVertically(-1)) {
            pullDirection = SwipyRefreshLayoutDirection.TOP;
        } else if (dy < -touchSlop && direction != SwipyRefreshLayoutDirection.TOP
                && !target.canScrollVertically(1)) {
            pullDirection = SwipyRefreshLayoutDirection.BOTTOM;
        }
    }

    // The wrapped child: the first one that is not the spinner.
    private View getTarget() {
        // Child order decides the target; the spinner is added last, so the list is normally child
        // 0.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != progressView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }
}
