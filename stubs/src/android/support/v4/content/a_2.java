/*
 * Stand-in under an obfuscated support-library name that no registry serves: hands on to the real
 * ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
