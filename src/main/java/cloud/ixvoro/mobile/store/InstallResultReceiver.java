/*
 * Takes PackageInstaller session result broadcasts carrying this app's action and an install id,
 * and passes the id, requested action, status, optional prompt intent and background flag to the
 * shared StoreInstaller.
 */
package cloud.ixvoro.mobile.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Receives the results of install sessions and hands them to {@link StoreInstaller}.
 */
public class InstallResultReceiver extends BroadcastReceiver {
    static final String ACTION = "cloud.ixvoro.mobile.store.RESULT";
    static final String EXTRA_ID = "ixvoro.store.id";
    static final String EXTRA_ACTION = "ixvoro.store.action";
    static final String EXTRA_BACKGROUND = "ixvoro.store.background";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!ACTION.equals(intent.getAction())) return;
        String id = intent.getStringExtra(EXTRA_ID);
        if (id == null) return;

        // A missing status is treated as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        Intent prompt;
        // From API 33 the typed getParcelableExtra is used; older releases need the deprecated
        // form.
        if (Build.VERSION.SDK_INT >= 33) {
            prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        } else {
            @SuppressWarnings("deprecation")
            Intent legacy = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            prompt = legacy;
        }
        // The prompt is null unless the installer attached an intent, as for a status that needs
        // user action.
        StoreInstaller.get(context).result(id, intent.getStringExtra(EXTRA_ACTION), status, prompt,
                intent.getBooleanExtra(EXTRA_BACKGROUND, false));
    }
}
