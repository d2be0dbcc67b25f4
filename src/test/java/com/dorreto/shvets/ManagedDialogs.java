package com.dorreto.shvets;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Gives an Activity's managed dialogs back to the platform's own code. Robolectric's ShadowActivity
 * keeps them in a map of its own, so removeDialog leaves the dialog on screen and a recreated
 * activity gets none of them back; the platform dismisses, saves and restores them.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected void showDialog(int id) {
        // @Direct calls Activity's own method rather than this shadow, so the call does not come
        // back here.
        reflector(Platform.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Returns the platform's answer, which is false when onCreateDialog gives no dialog.
        return reflector(Platform.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Platform.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Platform.class, realActivity).removeDialog(id);
    }

    /**
     * Each method must match an Activity method in name and parameter types exactly, or the
     * reflector cannot bind it.
     */
    @ForType(Activity.class)
    interface Platform {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
