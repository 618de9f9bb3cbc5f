package com.fenvirel.taylorlover;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds a screen among R.array.activity_000_classes, its name, and its theme.
 */
public final class ActivityThemeResolver {

    private ActivityThemeResolver() {
    }

    /** The index of the context's screen in R.array.activity_000_classes; -1 when not listed. */
    public static int getActivityIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        return java.util.Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    /** The label of the screen at that index, or the app's label when there is none. */
    public static String resolveLabel(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's label below
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /** The theme resource of the context's screen (or of the app); 0 when it has none. */
    public static int resolve(Context context) {
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, context.getClass()), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getApplicationInfo().theme;
        }
    }
}
