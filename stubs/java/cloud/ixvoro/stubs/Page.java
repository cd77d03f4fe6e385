package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.BlockedNumberContract;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import cloud.ixvoro.mobile.MainActivity;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part, and the host's, under Robolectric: boots {@code MainActivity} as
 * Android launches it, passes calls into Capacitor's bridge as the page's JavaScript does, and
 * collects the answers and events that the bridge sends back to the page.
 */
public final class Page {

  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  /** Everything the bridge sent to the page, oldest first. */
  private static final List<JSONObject> sent = new ArrayList<>();
  /** The services that the host runs, by class name. */
  private static final Map<String, ServiceController<? extends Service>> services =
      new LinkedHashMap<>();
  private static int startId;

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private final MessageHandler bridge;
  private int next;
  private int read;

  private Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
  }

  /** The host's part: a current WebView and a WorkManager whose work the host runs. */
  public static Context host() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "131.0.6778.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context context = RuntimeEnvironment.getApplication();
    AndroidKeyStoreProvider.register();
    SessionApps.install(context);
    Robolectric.setupContentProvider(TelephonyProvider.class, TelephonyProvider.AUTHORITIES);
    SmsRadio.install();
    Robolectric.setupContentProvider(BlockedNumberProvider.class, BlockedNumberContract.AUTHORITY);
    Robolectric.setupContentProvider(SharedFiles.class, SharedFiles.AUTHORITY);
    shadowOf(context.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
    WorkManagerTestInitHelper.initializeTestWorkManager(context,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    PhoneHost.install(context);
    NoticeServer.serve();
    RingGateway.serve();
    StoreServer.serve();
    LinkServer.serve();
    synchronized (sent) {
      sent.clear();
    }
    for (ServiceController<? extends Service> left : services.values()) {
      left.destroy(); // a new run starts with none of the last run's services
    }
    services.clear();
    return context;
  }

  /** Launches MainActivity with {@code intent}, or as the launcher does when it is null. */
  public static Page start(Intent intent) {
    host();
    Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    page.idle();
    return page;
  }

  static void evaluated(String script) {
    if (script.startsWith(FROM_NATIVE)) {
      try {
        JSONObject message = new JSONObject(
            script.substring(FROM_NATIVE.length(), script.length() - 1));
        synchronized (sent) {
          sent.add(message);
        }
      } catch (JSONException e) {
        throw new IllegalStateException(script, e);
      }
    }
  }

  /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
  public JSONObject call(String plugin, String method, String options) {
    return answer(post(plugin, method, options));
  }

  /** The data of a resolved answer (empty when it has none); a rejection fails the run. */
  public static JSONObject data(JSONObject answer) {
    if (!answer.optBoolean("success")) {
      throw new AssertionError(answer.toString());
    }
    JSONObject data = answer.optJSONObject("data");
    return data == null ? new JSONObject() : data;
  }

  /** Waits for the answer, or the next event, with this callback id, and takes it. */
  public JSONObject answer(String id) {
    JSONObject answer = answer(id, 30_000);
    if (answer == null) {
      throw new AssertionError("no answer for " + id);
    }
    return answer;
  }

  /** Waits as {@link #answer(String)} does, up to {@code ms}; null when none came. */
  public JSONObject answer(String id, long ms) {
    long until = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < until) {
      idle();
      synchronized (sent) {
        for (JSONObject message : sent) {
          if (id.equals(message.optString("callbackId"))) {
            sent.remove(message);
            idle(); // the answer may come after this round's work: run what the call enqueued
            return message;
          }
        }
      }
      pause();
    }
    return null;
  }

  /**
   * Registers a listener, as the page's addListener does, and returns the callback id that its
   * events carry in {@link #events}.
   */
  public String listen(String plugin, String event) {
    String id = post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    // The bridge runs plugin calls in order on its own thread: once a later task has run, the
    // listener is in place.
    CountDownLatch added = new CountDownLatch(1);
    activity.getBridge().execute(added::countDown);
    try {
      added.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return id;
  }

  /** The events and late answers sent since the last read. */
  public List<JSONObject> events() {
    idle();
    synchronized (sent) {
      List<JSONObject> out = new ArrayList<>(sent);
      sent.clear();
      return out;
    }
  }

  /**
   * Calls a plugin method without waiting, for a call that the host must answer first (a system
   * dialog): its answer comes later in {@link #events}, with the callback id returned here.
   */
  public String post(String plugin, String method, String options) {
    String id = "page-" + (++next);
    try {
      bridge.postMessage(new JSONObject()
          .put("callbackId", id).put("pluginId", plugin).put("methodName", method)
          .put("options", new JSONObject(options == null || options.isEmpty() ? "{}" : options))
          .toString());
    } catch (JSONException e) {
      throw new IllegalArgumentException(options, e);
    }
    return id;
  }

  /** Runs what the main thread has queued, and the work that is due, as the host would. */
  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    runWork(activity);
    runServices(activity);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the services that the app started, stopped or that stopped themselves since the last
   * look, as Android does: one instance each, created on its first start, destroyed on its stop.
   */
  public static void runServices(Context context) {
    ShadowApplication app = shadowOf((Application) context.getApplicationContext());
    for (Iterator<ServiceController<? extends Service>> it = services.values().iterator();
        it.hasNext(); ) {
      ServiceController<? extends Service> held = it.next();
      if (shadowOf(held.get()).isStoppedBySelf()) {
        it.remove();
        held.destroy();
      }
    }
    for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> held = services.get(name);
      if (held == null) {
        try {
          held = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(name, e);
        }
        services.put(name, held.create());
      }
      held.withIntent(intent).startCommand(0, ++startId);
    }
    for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> held =
          services.remove(intent.getComponent().getClassName());
      if (held != null) {
        held.destroy();
      }
    }
  }

  /** Runs the enqueued work whose start the host controls: it is online, and delays are over. */
  public static void runWork(Context context) {
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
    try {
      for (WorkInfo work : WorkManager.getInstance(context)
          .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
        driver.setAllConstraintsMet(work.getId());
        driver.setInitialDelayMet(work.getId());
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The host's clock passes a period of the periodic work, which then runs again. */
  public static void periodPassed(Context context) {
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
    try {
      for (WorkInfo work : WorkManager.getInstance(context)
          .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
        if (work.getPeriodicityInfo() != null) {
          driver.setPeriodDelayMet(work.getId());
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The notifications on show, by tag and id, as "title: text". */
  public static Map<String, String> notifications(Context context) {
    Map<String, String> shown = new LinkedHashMap<>();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification status : manager.getActiveNotifications()) {
      Notification n = status.getNotification();
      shown.put((status.getTag() == null ? "" : status.getTag() + "/") + status.getId(),
          n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
              + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    return shown;
  }

  static void pause() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
