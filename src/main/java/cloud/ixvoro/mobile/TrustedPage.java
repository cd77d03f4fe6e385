package cloud.ixvoro.mobile;

import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Call-time guard for plugin methods: only the page served from
 * {@code localhost} or from the host of {@code home_url} may use them.
 */
public final class TrustedPage {

  private TrustedPage() {
  }

  /**
   * Rejects the call with {@code FORBIDDEN} and returns {@code false} unless the
   * current page's host is {@code localhost} or the host of {@code home_url}.
   * An unreadable page URL is rejected too.
   */
  public static boolean check(Plugin plugin, PluginCall call) {
    String page = null;
    try {
      // getUrl must run on the UI thread; the caller waits up to two seconds for it.
      FutureTask<String> url = new FutureTask<>(() -> plugin.getBridge().getWebView().getUrl());
      plugin.getActivity().runOnUiThread(url);
      page = url.get(2, TimeUnit.SECONDS);
    } catch (Exception unreadable) {
      page = null; // fail closed below
    }
    String host = hostOf(page);
    // An exact host match. Scheme and port are not compared, and subdomains fail.
    if (host != null
        && (host.equals("localhost") || host.equals(hostOf(plugin.getContext().getString(R.string.home_url))))) {
      return true;
    }
    call.reject("Not available on this page", "FORBIDDEN");
    return false;
  }

  private static String hostOf(String url) {
    if (url == null) {
      return null;
    }
    return Uri.parse(url).getHost();
  }
}
