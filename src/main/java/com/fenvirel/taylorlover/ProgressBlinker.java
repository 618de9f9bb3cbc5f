package com.fenvirel.taylorlover;

import android.os.Handler;

/**
 * Runs an action every intervalMs on the main thread while scheduled. The screen posts task and
 * sets scheduled itself; clearing scheduled (or removing task) ends the chain.
 */
public class ProgressBlinker {
  public final Handler handler = new Handler();
  public final long intervalMs = 500L;
  public boolean scheduled;
  public final Runnable task;

  public ProgressBlinker(final Runnable action) {
    task = new Runnable() {
      @Override
      public void run() {
        action.run();
        if (scheduled) handler.postDelayed(this, intervalMs);
      }
    };
  }
}
