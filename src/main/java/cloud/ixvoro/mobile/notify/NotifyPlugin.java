/*
 * Gives the web layer three calls. refresh asks NotifyWorker to run now, status reports whether
 * notifications may be posted, and openSettings opens this app's system notification settings.
 */
package cloud.ixvoro.mobile.notify;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Exposes narrow notification operations to the web layer, not arbitrary Android intents. */
@CapacitorPlugin(name = "IxvoroNotify")
public class NotifyPlugin extends Plugin {
    @PluginMethod
    public void refresh(PluginCall call) {
        NotifyWorker.now(getContext());
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", Notifier.allowed(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // From Android O the per-app notification screen opens directly; older releases fall back
        // to the general app details page.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (RuntimeException e) {
            // A runtime failure to start the screen is reported to the web layer as UNAVAILABLE
            // instead of propagating.
            call.reject("Cannot open the settings", "UNAVAILABLE");
        }
    }
}
