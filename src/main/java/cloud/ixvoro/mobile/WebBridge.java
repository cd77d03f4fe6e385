package cloud.ixvoro.mobile;

import android.util.Log;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

/** Injects the Capacitor bridge script into further origins of the WebView. */
final class WebBridge {

  private WebBridge() {
  }

  /**
   * Adds Capacitor's bridge script as a document-start script for the origin
   * rules in {@code origins}, taken from {@code Bridge}'s private JS injector.
   * Does nothing when the list is empty or the WebView lacks document-start scripts.
   */
  static void inject(Bridge bridge, String[] origins) {
    // Without document-start script support, those origins get no bridge at all.
    if (origins.length == 0 || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      return;
    }
    try {
      // The injector is private to Bridge. Any reflection failure is logged, and those origins are
      // left without the bridge.
      Method get = Bridge.class.getDeclaredMethod("getJSInjector");
      get.setAccessible(true);
      Object injector = get.invoke(bridge);
      if (injector != null) {
        Method js = injector.getClass().getMethod("getScriptString");
        js.setAccessible(true);
        WebViewCompat.addDocumentStartJavaScript(
            bridge.getWebView(),
            (String) js.invoke(injector),
            new HashSet<>(Arrays.asList(origins)));
      }
    } catch (Exception e) {
      Log.w("IxvoroBridge", "Capacitor bridge not injected into " + Arrays.toString(origins), e);
    }
  }
}
