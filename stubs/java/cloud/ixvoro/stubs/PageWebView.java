package cloud.ixvoro.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView as far as the page's part needs it: Robolectric's, which keeps only the
 * last script the app evaluates, handing every script to {@link Page}.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    Page.evaluated(script);
  }
}
