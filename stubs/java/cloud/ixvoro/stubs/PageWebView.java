package cloud.ixvoro.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView as far as the page's part needs it: Robolectric's, which keeps only the
 * last script the app evaluates, handing every script to {@link Page}, and which finishes each
 * load and reload as a device's WebView does: its progress reaches 100, then the client hears
 * {@code onPageFinished}.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

  private int progress;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    Page.evaluated(script);
  }

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    finish(url);
  }

  @Implementation
  @Override
  protected void reload() {
    super.reload();
    finish(getUrl());
  }

  private void finish(String url) {
    progress = 0;
    new Handler(Looper.getMainLooper()).post(() -> {
      progress = 100;
      if (getWebChromeClient() != null) {
        getWebChromeClient().onProgressChanged((WebView) realView, progress);
      }
      if (getWebViewClient() != null) {
        getWebViewClient().onPageFinished((WebView) realView, url);
      }
    });
  }

  @Implementation
  protected int getProgress() {
    return progress;
  }
}
