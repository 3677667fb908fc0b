/*
 * Lays the adapter's rows out left to right and scrolls them sideways. loadRows asks the adapter
 * for one view per position and keeps them in rows. onMeasure sizes each row at its natural width,
 * and onLayout attaches only the rows that reach into the view, each shifted left by offsetX. The
 * touch methods turn a horizontal drag past the touch slop into changes of offsetX followed by a
 * new layout. A tap becomes an item click on the row under the finger.
 */
package com.altalix.smartlock.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows an adapter's rows side by side in one line, each at its own measured width. When the rows
 * are wider than the view, a horizontal drag scrolls them; a tap on a row calls the item click
 * listener. The rows are asked from the adapter again whenever its data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Index in this list equals adapter position; it holds every row, while only the visible ones
     * are children.
     */
    private final ArrayList<View> rows = new ArrayList<View>();
    // How far the rows are scrolled to the left, in pixels.
    private int offsetX;
    /**
     * Sum of the rows' measured widths, recomputed on every layout.
     */
    private int contentWidth;

    /**
     * How far the finger must move from downX before the gesture counts as a drag rather than a
     * tap.
     */
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    /**
     * Registered on the adapter only while it is the current one, so its changes reload the rows.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            loadRows();
        }

        @Override
        public void onInvalidated() {
            // Unlike onChanged, an invalidation scrolls back to the start; onChanged keeps offsetX
            // and lets the next layout clamp it.
            offsetX = 0;
            loadRows();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregisters the previous adapter so its later changes no longer reload this view.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        offsetX = 0;
        loadRows();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the row at the position starts at the left edge.
     */
    @Override
    public void setSelection(int position) {
        int x = 0;
        // Sums the widths of the rows before position, e.g. widths 100, 80, 120 and position 2
        // give 180; a position past the end sums all rows, and onLayout then clamps the offset.
        for (int i = 0; i < position && i < rows.size(); i++) {
            x += rows.get(i).getMeasuredWidth();
        }
        offsetX = x;
        requestLayout();
    }

    private void loadRows() {
        ArrayList<View> old = new ArrayList<View>(rows);
        rows.clear();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // The old row at the same position is offered as convertView so the adapter can
                // reuse it; old rows beyond the new count are dropped.
                View convertView = i < old.size() ? old.get(i) : null;
                rows.add(adapter.getView(i, convertView, this));
            }
        }
        // Detaches every child; the next onLayout attaches again the rows that are in view.
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Rows may be as tall as the height inside the padding, unless the parent leaves height
        // unspecified.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - getPaddingTop() - getPaddingBottom()), MeasureSpec.AT_MOST);
        int tallest = 0;
        for (View row : rows) {
            // Rows from the adapter may come without params, and addViewInLayout in onLayout needs
            // them.
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // Width is unspecified, so each row takes its natural width however wide the view is.
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            tallest = Math.max(tallest, row.getMeasuredHeight());
        }
        // E.g. tallest row 40 and padding 8 + 8 give 56; under AT_MOST 50 the height becomes 50.
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : tallest + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        removeAllViewsInLayout();
        int width = right - left;
        contentWidth = 0;
        for (View row : rows) {
            contentWidth += row.getMeasuredWidth();
        }
        // E.g. contentWidth 500, width 300, padding 10 + 10: inner width 280, so offsetX may reach
        // 220; rows that fit give 0.
        int maxOffset = Math.max(0, contentWidth - (width - getPaddingLeft() - getPaddingRight()));
        offsetX = Math.max(0, Math.min(offsetX, maxOffset));

        int x = getPaddingLeft() - offsetX;
        int y = getPaddingTop();
        for (View row : rows) {
            int w = row.getMeasuredWidth();
            // Only rows that reach into the view are attached.
            if (x + w > 0 && x < width) {
                addViewInLayout(row, -1, row.getLayoutParams(), true);
                row.layout(x, y, x + w, y + row.getMeasuredHeight());
            }
            // Advances for every row, attached or not, so later rows keep their places.
            x += w;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                lastX = downX;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once past the slop the gesture is taken from the child rows; lastX is set here
                // so scrolling continues from this point in onTouchEvent.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                lastX = downX;
                dragging = false;
                // Claiming the down event makes the rest of the gesture arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Moving the finger left raises offsetX, e.g. lastX 200 and x 170 add 30;
                    // requestLayout clamps it in onLayout.
                    offsetX += (int) (lastX - ev.getX());
                    lastX = ev.getX();
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // An up without a drag is a tap.
                if (!dragging) {
                    clickRowAt((int) ev.getX());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return true;
    }

    private void clickRowAt(int x) {
        // Only attached rows are children, so a tap can only hit a visible row; x is in this
        // view's coordinates, as are child bounds.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                // loadRows adds one row per position in order, so the row's index is its adapter
                // position.
                int position = rows.indexOf(child);
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
