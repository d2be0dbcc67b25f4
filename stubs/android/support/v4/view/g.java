/*
 * Stand-in for the support library's menu-item helper that the screens call as g: it starts (b)
 * and stops (a) the refresh item's progress by giving the item an indeterminate ProgressBar as its
 * action view, and taking it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public final class g {

    private g() {
    }

    /**
     * A MenuItem hands out no Context, so the item first inflates a framework layout as its
     * action view; that view carries the menu's themed context, which the ProgressBar then uses.
     */
    public static MenuItem b(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        View placeholder = item.getActionView();
        ProgressBar progressBar = new ProgressBar(placeholder.getContext());
        progressBar.setIndeterminate(true);
        return item.setActionView(progressBar);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
