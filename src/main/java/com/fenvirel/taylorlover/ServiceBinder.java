package com.fenvirel.taylorlover;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to the screens that bind it. It holds the service only
 * weakly, so a binder the system keeps does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
