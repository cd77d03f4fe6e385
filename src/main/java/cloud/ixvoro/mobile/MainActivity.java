package cloud.ixvoro.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import cloud.ixvoro.mobile.notify.NotifyPlugin;
import cloud.ixvoro.mobile.notify.NotifyWorker;
import cloud.ixvoro.mobile.notify.Notifier;
import cloud.ixvoro.mobile.phone.PhonePlugin;
import cloud.ixvoro.mobile.ring.RingPlugin;
import cloud.ixvoro.mobile.sms.SmsPlugin;
import cloud.ixvoro.mobile.store.StorePlugin;
import cloud.ixvoro.mobile.store.StoreUpdates;
import cloud.ixvoro.mobile.wallet.WalletImports;
import cloud.ixvoro.mobile.wallet.WalletPlugin;

import java.util.concurrent.Future;

/** The shell: the web app at {@code home_url} with the app's plugins. */
public class MainActivity extends BridgeActivity {

  /** True while the activity is in the foreground; read from worker threads. */
  private static volatile boolean visible;

  private SharedSession session;

  /** Whether the app is in front, so that alerts for what the page shows are left out. */
  public static boolean visible() {
    return visible;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(NotifyPlugin.class);
    registerPlugin(WalletPlugin.class);
    registerPlugin(SmsPlugin.class);
    registerPlugin(RingPlugin.class);
    registerPlugin(StorePlugin.class);
    registerPlugin(PhonePlugin.class);
    super.onCreate(savedInstanceState);

    Uri home = Uri.parse(getString(R.string.home_url));
    WebBridge.inject(bridge, new String[] {home.getScheme() + "://" + home.getAuthority()});
    session = new SharedSession(this);
    session.ready();
    // A sign-in or sign-out ends in a page load, so each load may have changed the session.
    bridge.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        session.capture();
      }
    });
    NotifyWorker.schedule(this);
    StoreUpdates.schedule(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The plugins take the SMS and phone launch intents from here; BridgeActivity hands the
    // launch intent here too.
    super.onNewIntent(intent);
    open(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    visible = true;
    sync();
  }

  @Override
  public void onPause() {
    visible = false;
    super.onPause();
  }

  /** Opens what a notification or a share asks for. */
  private void open(Intent intent) {
    String url = intent.getStringExtra(Notifier.EXTRA_URL);
    if (url != null) {
      bridge.getWebView().loadUrl(url);
    }
    long event = intent.getLongExtra(Notifier.EXTRA_EVENT, 0);
    if (event > 0) {
      NotifyWorker.read(this, event);
    }
    WalletImports.accept(this, intent);
  }

  /** Syncs the web session off the main thread; reloads the shown page when the jar changed. */
  private void sync() {
    Future<SessionPolicy.Action> done = session.sync();
    new Thread(() -> {
      try {
        SessionPolicy.Action act = done.get();
        if (act == SessionPolicy.Action.INJECT || act == SessionPolicy.Action.SWITCH
            || act == SessionPolicy.Action.SIGN_OUT) {
          runOnUiThread(bridge.getWebView()::reload);
        }
      } catch (Exception failed) {
        // SharedSession logs the failure; the page keeps its session.
      }
    }).start();
  }
}
