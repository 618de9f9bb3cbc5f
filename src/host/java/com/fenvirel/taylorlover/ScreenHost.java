package com.fenvirel.taylorlover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part under Robolectric (not app code): what Android does for the app and Robolectric
 * does not. Intents given to startService/startForegroundService are delivered to the real service
 * classes, bindService hands out the real service's binder, one running instance per service class
 * serves both, background work is waited for and the loopers are idled.
 *
 * <p>Binding uses Robolectric's own real binding (robolectric.bindRealServices); started services
 * join the same service records, and a started service stays until it stops (stopSelf with its
 * last start id, or stopService) and nothing is bound to it, as on a device.
 *
 * <p>Start command (see README): {@code mvn -q test -Dtest=ScreenHost -Dscreen=Audio573379}
 * writes target/screens/&lt;Screen&gt;.png and prints the texts on the screen and the URL a
 * WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public final class ScreenHost {
  /** Holds a started service alive in Robolectric's service record, as the started state does. */
  private static final ServiceConnection STARTED = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  private static Application app;
  private static StartedList started;
  private static final Map<Service, Integer> lastStartId = new IdentityHashMap<Service, Integer>();
  private static Set<Thread> hostThreads = Collections.emptySet();
  private static AtomicInteger asyncTasks = new AtomicInteger();

  /** Robolectric records bindService intents among the started ones; this list tells them apart. */
  private static final class StartedList extends ArrayList<Intent.FilterComparison> {
    final Set<Intent.FilterComparison> bound =
        Collections.newSetFromMap(new IdentityHashMap<Intent.FilterComparison, Boolean>());

    @Override
    public boolean add(Intent.FilterComparison fc) {
      for (StackTraceElement e : new Throwable().getStackTrace()) {
        if (e.getClassName().endsWith("ShadowInstrumentation")) {
          if (e.getMethodName().contains("bindService")) bound.add(fc);
          break;
        }
      }
      return super.add(fc);
    }
  }

  public static void install() {
    app = RuntimeEnvironment.getApplication();
    System.setProperty("robolectric.bindRealServices", "true");
    Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
    started = new StartedList();
    started.addAll(ReflectionHelpers.<java.util.List<Intent.FilterComparison>>getField(instrumentation, "startedServices"));
    ReflectionHelpers.setField(instrumentation, "startedServices", started);
    lastStartId.clear();
    hostThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    // Counts each AsyncTask until its run, which posts its result to the main looper, has ended.
    final AtomicInteger count = asyncTasks = new AtomicInteger();
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(final Runnable command) {
        count.incrementAndGet();
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
            try {
              command.run();
            } finally {
              count.decrementAndGet();
            }
          }
        });
      }
    });
    HostMedia.install(app);
  }

  private static void ensureInstalled() {
    if (app != RuntimeEnvironment.getApplication()) install();
  }

  private static Map<ComponentName, Object> records() {
    Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
    return ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"), "records");
  }

  private static ComponentName component(Intent intent) {
    ComponentName cn = intent.getComponent();
    if (cn == null) {
      android.content.pm.ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
      if (ri == null) return null;
      cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
    }
    return new ComponentName(app.getPackageName(), cn.getClassName());
  }

  /** Android's part for one startService intent: create the service once, then onStartCommand. */
  private static void deliver(Intent intent) {
    ComponentName cn = component(intent);
    if (cn == null) return;
    Map<ComponentName, Object> records = records();
    Object record = records.get(cn);
    if (record == null) {
      try {
        Class<?> type = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor(ComponentName.class);
        c.setAccessible(true);
        record = c.newInstance(cn);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      records.put(cn, record);
      ReflectionHelpers.callInstanceMethod(record, "create");
    }
    ReflectionHelpers.<Set<ServiceConnection>>getField(record, "connections").add(STARTED);
    Service service = ReflectionHelpers.getField(record, "service");
    Integer last = lastStartId.get(service);
    int startId = last == null ? 1 : last + 1;
    lastStartId.put(service, startId);
    service.onStartCommand(intent, 0, startId);
  }

  /** Ends the started state of a service; with nothing bound, Android destroys it. */
  private static void stop(ComponentName cn) {
    Map<ComponentName, Object> records = records();
    Object record = records.get(cn);
    if (record == null) return;
    Set<ServiceConnection> connections = ReflectionHelpers.getField(record, "connections");
    connections.remove(STARTED);
    Service service = ReflectionHelpers.getField(record, "service");
    lastStartId.remove(service);
    if (connections.isEmpty()) {
      records.remove(cn);
      service.onDestroy();
    }
  }

  /** Services that called stopSelf() or stopSelf(id)/stopSelfResult(id) with their last start id. */
  private static boolean selfStops() {
    boolean any = false;
    for (Map.Entry<ComponentName, Object> e : new ArrayList<Map.Entry<ComponentName, Object>>(records().entrySet())) {
      Service service = ReflectionHelpers.getField(e.getValue(), "service");
      if (service == null) continue;
      ShadowService shadow = Shadow.extract(service);
      if (!shadow.isStoppedBySelf()) continue;
      Integer last = lastStartId.get(service);
      int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
      ReflectionHelpers.setField(shadow, "selfStopped", false);
      ReflectionHelpers.setField(shadow, "stopSelfId", 0);
      ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
      if (id == 0 || last == null || id == last) {
        stop(e.getKey());
        any = true;
      }
    }
    return any;
  }

  /** True while background work runs: IntentService loopers, AsyncTask threads, app threads. */
  private static boolean background() {
    boolean busy = false;
    for (Object record : new ArrayList<Object>(records().values())) {
      Service service = ReflectionHelpers.getField(record, "service");
      if (!(service instanceof IntentService)) continue;
      Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
      try {
        if (looper != null && !shadowOf(looper).isIdle()) {
          shadowOf(looper).idle();
          busy = true;
        }
      } catch (RuntimeException quit) {
        // the looper has quit: the service is gone
      }
    }
    if (asyncTasks.get() > 0) busy = true;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (hostThreads.contains(t) || t == Thread.currentThread()) continue;
      Thread.State s = t.getState();
      if (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED) {
        if (!isRobolectricThread(t)) busy = true;
      }
    }
    return busy;
  }

  private static boolean isRobolectricThread(Thread t) {
    // Robolectric's and the JVM's own helper threads (its looper idling, a child process's
    // "process reaper", all daemons) are no app work.
    String name = t.getName();
    return t.isDaemon() || name.startsWith("Robolectric") || name.startsWith("process reaper");
  }

  /** Does the host's part until nothing is left to do or timeoutMs has passed. */
  public static void settle(long timeoutMs) {
    ensureInstalled();
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      boolean work = false;
      shadowOf(Looper.getMainLooper()).idle();
      while (!started.isEmpty()) {
        Intent.FilterComparison fc = started.remove(0);
        if (started.bound.remove(fc)) continue;
        deliver(fc.getIntent());
        work = true;
      }
      Intent stopped;
      while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
        ComponentName cn = component(stopped);
        if (cn != null) stop(cn);
        work = true;
      }
      shadowOf(Looper.getMainLooper()).idle();
      boolean busy = background();
      work |= selfStops();
      if (!work && !busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
      if (System.currentTimeMillis() > end) return;
      if (!work) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /** Creates, starts, resumes and shows the screen as the launcher would, then settles. */
  public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
    install();
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    settle(5000);
    return controller;
  }

  /** The running instance of a service class that the host keeps, or null. */
  public static <T extends Service> T service(Class<T> cls) {
    ensureInstalled();
    Object record = records().get(new ComponentName(app.getPackageName(), cls.getName()));
    return record == null ? null : cls.cast(ReflectionHelpers.getField(record, "service"));
  }

  /** The start command: -Dscreen=&lt;Screen&gt; (e.g. Audio573379 or Html152140). */
  @Test
  public void start() throws Exception {
    String name = System.getProperty("screen");
    if (name == null) throw new IllegalArgumentException("give the screen: -Dscreen=Audio573379 or -Dscreen=Html152140");
    Application context = RuntimeEnvironment.getApplication();
    Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, cls);
    Activity activity = start(cls, intent).get();

    View decor = activity.getWindow().getDecorView();
    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
    Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File dir = new File("target", "screens");
    dir.mkdirs();
    File png = new File(dir, name + ".png");
    OutputStream out = new FileOutputStream(png);
    try {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } finally {
      out.close();
    }
    StringBuilder texts = new StringBuilder();
    texts(decor, texts);
    System.out.println("== " + name + ": " + png.getAbsolutePath() + "\n" + texts);
  }

  private static void texts(View view, StringBuilder out) {
    if (!view.isShown()) return;
    if (view instanceof WebView) {
      out.append("WebView URL: ").append(((WebView) view).getUrl()).append('\n');
    } else if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) out.append(text).append('\n');
    } else if (view instanceof ImageView && view.getContentDescription() != null) {
      out.append('[').append(view.getContentDescription()).append("]\n");
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }
  }
}
