/*
 * Stand-in under an obfuscated support-library name that no registry serves: c.a is an alert-dialog
 * builder handing on to the real android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

    private c() {
    }

    /** What the builder holds that callers reach directly: the context and the title. */
    public static final class Params {
        public final Context a;
        public CharSequence f;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
            a = new Params(builder.getContext());
        }

        /** Title. */
        public a a(CharSequence title) {
            a.f = title;
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** Negative button. */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            if (a.f != null) {
                builder.setTitle(a.f);
            }
            return builder.create();
        }
    }
}
