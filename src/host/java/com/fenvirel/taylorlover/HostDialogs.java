package com.fenvirel.taylorlover;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part (not app code): the platform's managed dialogs as a device runs them. Robolectric's
 * ShadowActivity keeps its own map instead: it prepares a dialog only when it first creates it and
 * removeDialog never dismisses. These run Activity's real code (onCreateDialog once,
 * onPrepareDialog on every showDialog, dismiss on removeDialog). Registered for every test in
 * src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class HostDialogs extends ShadowActivity {
  @RealObject
  private Activity real;

  @Implementation
  protected void showDialog(int id) {
    reflector(Real.class, real).showDialog(id);
  }

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    return reflector(Real.class, real).showDialog(id, args);
  }

  @Implementation
  protected void dismissDialog(int id) {
    reflector(Real.class, real).dismissDialog(id);
  }

  @Implementation
  protected void removeDialog(int id) {
    reflector(Real.class, real).removeDialog(id);
  }

  @ForType(Activity.class)
  interface Real {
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
