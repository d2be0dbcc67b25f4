package com.dorreto.shvets;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the screen's {@link #setContentView()},
 * hands the screen its toolbar colours and its delayed ad load, and keeps the retained-instance hook.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * This handler is bound to the main looper, so onDelayedAdLoad always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent activity can be reached, that is whether one of the classes
     * named by {@link AndromoActivity#getParentClassNamesArray()} is an activity declared by the app.
     */
    public static class ParentChecker {

        /**
         * @param navigationStyle the app's navigation style (the screens pass "material"); the
         *                        declared parents alone decide the answer
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // This call throws NameNotFoundException unless the app declares the activity.
                    // The first declared name found settles the answer.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared; try the next name
                }
            }

            // An empty parent list, or one with no declared activity, gives false.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the no-argument abstract overload, so each screen picks its own layout here.
        setContentView();
    }

    /**
     * The screen's onCreate has finished building its views by now, so the controls it colours
     * exist. No swatch is extracted here, so both colours are -1 ("none supplied").
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The colours are handed over before the ad load is posted, so onToolbarSwatchReady always
        // runs first.
        onToolbarSwatchReady(-1, -1);

        // The ad load is posted rather than called, so it runs on a later turn of the main looper,
        // after onPostCreate returns.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // The pending post is removed before destruction, so onDelayedAdLoad never runs for a
        // destroyed screen.
        handler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    /**
     * This method is final, so screens keep state through onRetainCustomNonConfigurationInstance
     * instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * The object to keep across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Called from the main looper once the screen has been created (posted from onPostCreate);
     * screens load their content ad here after calling super.
     */
    public void onDelayedAdLoad() {
        // the base shows no ad of its own
    }

    /**
     * The screen's menu has been inflated into menu; the base adds no items of its own.
     *
     * @param addCommonItems whether items shared by every screen are wanted; the app has none
     * @return true so that the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Shows the string resource as the title in the action bar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * The toolbar colours are known: the toolbar background and the colour for its selected
     * controls, each -1 when none is supplied.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int selectedColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the activities that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
