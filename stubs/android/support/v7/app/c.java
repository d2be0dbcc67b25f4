/*
 * Stand-in for the support library's AlertDialog that the screens call as c: its nested builder
 * a_2 hands every chained call on to the framework AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    private c() {
    }

    /**
     * The builder as the screens chain it: b(message), a(positive listener), b(negative listener),
     * a(cancel listener), a() cancelable, a(view), and b() creates the dialog. The buttons carry
     * the framework's OK and Cancel labels.
     */
    public static class a_2 {

        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The dialog's message. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive (OK) button; its listener sees DialogInterface.BUTTON_POSITIVE. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button; its listener sees DialogInterface.BUTTON_NEGATIVE. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Lets back and outside touches cancel the dialog, which then calls the cancel listener. */
        public a_2 a() {
            builder.setCancelable(true);
            return this;
        }

        /** The dialog's content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** Creates the dialog; callers show it or hand it to the Activity's dialog management. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
