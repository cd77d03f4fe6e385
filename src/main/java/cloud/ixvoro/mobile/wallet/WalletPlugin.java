package cloud.ixvoro.mobile.wallet;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import cloud.ixvoro.mobile.TrustedPage;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Companion plugin for the wallet tab: raises screen brightness and keeps the
 * screen on while a code is presented, and hands staged imports to the page.
 *
 * <p>Both methods are accepted only after TrustedPage.check. Staged imports are
 * announced with an "imports" event and fetched by the page via takeImports.
 */
@CapacitorPlugin(name = "IxvoroWallet")
public class WalletPlugin extends Plugin {

    @Override
    public void load() {
        // The static listener outlives this instance, so it is cleared in handleOnDestroy. Events
        // are retained until the page attaches a listener.
        WalletImports.listen(() -> notifyListeners("imports", new JSObject(), true));
        // Files staged before the plugin loaded.
        if (WalletImports.waiting()) {
            // If the reader stages between listen and this check, the page gets two events; the
            // second take then returns an empty batch.
            notifyListeners("imports", new JSObject(), true);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Files keep staging with no listener; the next load announces them through waiting().
        WalletImports.listen(null);
    }

    @PluginMethod
    public void presentCode(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window attributes must change on the UI thread; the call resolves only after they are
        // applied.
        getActivity().runOnUiThread(() -> {
            present(getActivity(), on);
            call.resolve();
        });
    }

    public static void present(Activity activity, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
        float brightness = on ? 1.0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        if (params.screenBrightness != brightness) {
            params.screenBrightness = brightness;
            window.setAttributes(params);
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @PluginMethod
    public void takeImports(PluginCall call) {
        if (!TrustedPage.check(this, call)) return;
        WalletImports.Batch batch = WalletImports.take();
        JSArray files = new JSArray();
        for (WalletImports.File file : batch.files) {
            JSObject entry = new JSObject();
            entry.put("name", file.name);
            entry.put("type", file.type);
            entry.put("data", file.data);
            files.put(entry);
        }
        JSObject result = new JSObject();
        result.put("files", files);
        // Counts over-cap and unreadable files, so it can be nonzero with an empty files array.
        result.put("skipped", batch.skipped);
        call.resolve(result);
    }
}
