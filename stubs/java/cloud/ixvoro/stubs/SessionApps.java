package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part for web session sharing: the account app and a sibling app installed with this
 * app's signature, each with its session provider stand-in (no session and no record yet), and
 * the {@code WEB_SESSION} permission that a signed sibling holds when it calls this app.
 */
public final class SessionApps {

  /** The signing key that this app, the account app and the sibling share. */
  private static final Signature KEY = new Signature("1c5e55");

  private SessionApps() {}

  /** Installs both apps and their providers, and grants the permission. */
  public static void install(Context context) {
    ShadowPackageManager packages = shadowOf(context.getPackageManager());
    packages.getInternalMutablePackageInfo(context.getPackageName()).signatures =
        new Signature[] {KEY};
    install(packages, AccountSessionProvider.PACKAGE, AccountSessionProvider.AUTHORITY,
        AccountSessionProvider.class.getName());
    install(packages, SiblingSessionProvider.PACKAGE, SiblingSessionProvider.AUTHORITY,
        SiblingSessionProvider.class.getName());
    AccountSessionProvider.signIn(null, null, 0);
    SiblingSessionProvider.record = null;
    Robolectric.setupContentProvider(AccountSessionProvider.class, AccountSessionProvider.AUTHORITY);
    Robolectric.setupContentProvider(SiblingSessionProvider.class, SiblingSessionProvider.AUTHORITY);
    shadowOf((Application) context).grantPermissions("com.ixvoro.permission.WEB_SESSION");
  }

  private static void install(
      ShadowPackageManager packages, String name, String authority, String provider) {
    PackageInfo app = new PackageInfo();
    app.packageName = name;
    app.applicationInfo = new ApplicationInfo();
    app.applicationInfo.packageName = name;
    ProviderInfo info = new ProviderInfo();
    info.packageName = name;
    info.name = provider;
    info.authority = authority;
    info.exported = true;
    info.applicationInfo = app.applicationInfo;
    app.providers = new ProviderInfo[] {info};
    app.signatures = new Signature[] {KEY};
    packages.installPackage(app);
  }
}
