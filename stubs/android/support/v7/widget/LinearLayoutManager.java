/*
 * Stand-in for the support library's LinearLayoutManager: scrolling and the first fully visible
 * row, worked out on the RecyclerView stand-in (a ListView) it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    /** Set by RecyclerView.setLayoutManager. */
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Throws when the manager is not yet set on a view, unlike the support library.
        recyclerView.setSelection(position);
    }

    /**
     * The adapter position of the first row whose whole height lies inside the list's padded
     * area, or RecyclerView.NO_POSITION when no row is fully shown.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }

        return RecyclerView.NO_POSITION;
    }
}
