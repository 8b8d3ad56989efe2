/*
 * After the list's own children are drawn, draws across the top a copy of the nearest section row
 * at or above the first visible row, built with the adapter's getView. Sections are found by
 * asking an adapter that implements PinnedSectionCallback, after unwrapping a header adapter;
 * other adapters get no pinned row. The copy is rebuilt only when the section changes, and it is
 * pushed up as the next section row reaches it.
 */
package com.iqiyi.openqiju.ui.widget.swipelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * SwipeListView that keeps the section row above the first visible row pinned at its top; the
 * adapter tells which view types are sections.
 */
public class PinnedSectionSwipeListView extends SwipeListView {

    public interface PinnedSectionCallback {
        boolean isPinnedSection(int viewType);
    }

    private View mPinnedView;
    private int mPinnedPosition = -1;

    public PinnedSectionSwipeListView(Context context) {
        super(context);
    }

    public PinnedSectionSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            // Positions below are counted in the wrapped adapter, which is why the header count is
            // subtracted from the first visible position.
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof PinnedSectionCallback) || getChildCount() == 0) {
            return;
        }
        PinnedSectionCallback callback = (PinnedSectionCallback) adapter;
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        int section = -1;
        // Walks back from the first visible row. While headers are still visible, first is
        // negative and the loop does not run.
        for (int i = Math.min(first, adapter.getCount() - 1); i >= 0; i--) {
            if (adapter.getItemViewType(i) != Adapter.IGNORE_ITEM_VIEW_TYPE
                    && callback.isPinnedSection(adapter.getItemViewType(i))) {
                section = i;
                break;
            }
        }
        // No pin is drawn when there is no section, or when the section row itself is fully on
        // screen at the top.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= 0)) {
            return;
        }
        if (section != mPinnedPosition || mPinnedView == null) {
            // Once a pinned view exists, it is reused as the convertView.
            mPinnedView = adapter.getView(section, mPinnedPosition >= 0 ? mPinnedView : null, this);
            mPinnedPosition = section;
            // Measured to the list's inner width, with whatever height the row wants.
            mPinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
        }
        // the next section pushes the pinned one up
        int offset = 0;
        View next = getChildAt(1);
        int nextPos = first + 1;
        if (next != null && nextPos < adapter.getCount() && callback.isPinnedSection(adapter.getItemViewType(nextPos))) {
            // The offset turns negative once the next section row's top rises above the pinned
            // view's bottom: height 40 and next top 25 give -15.
            offset = Math.min(0, next.getTop() - mPinnedView.getMeasuredHeight());
        }
        canvas.save();
        // Drawn inside the padding and shifted up by the push offset.
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mPinnedView.draw(canvas);
        canvas.restore();
    }
}
