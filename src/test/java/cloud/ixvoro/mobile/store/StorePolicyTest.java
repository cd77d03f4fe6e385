/*
 * Pins StorePolicy's three checks with sets of accepted and refused cases, using only the
 * PackageInstaller status constants from Android.
 */
package cloud.ixvoro.mobile.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInstaller;

import org.junit.Test;

/** StorePolicy's rules: the download sources, package ids, and install failures as words. */
public class StorePolicyTest {

  @Test
  public void allowedUrlTakesHttpsOnTheStoreHostsAndDefaultPortOnly() {
    // Only https on the listed hosts passes, with the host compared regardless of case and an
    // explicit port 443 accepted.
    assertTrue(StorePolicy.allowedUrl("https://dl.ixvoro.cloud/apk/a.apk"));
    assertTrue(StorePolicy.allowedUrl("https://DL.Ixvoro.Cloud:443/a.apk"));
    assertTrue(StorePolicy.allowedUrl("https://f-droid.org/repo/a.apk"));
    assertFalse(StorePolicy.allowedUrl("http://dl.ixvoro.cloud/a.apk"));
    // A parent domain, a look-alike, a subdomain of a listed host, user info, another port, a
    // 2000-character path and null are all refused.
    assertFalse(StorePolicy.allowedUrl("https://ixvoro.cloud/a.apk"));
    assertFalse(StorePolicy.allowedUrl("https://evilixvoro.cloud/a.apk"));
    assertFalse(StorePolicy.allowedUrl("https://mirror.f-droid.org/a.apk"));
    assertFalse(StorePolicy.allowedUrl("https://me@dl.ixvoro.cloud/a.apk"));
    assertFalse(StorePolicy.allowedUrl("https://dl.ixvoro.cloud:8443/a.apk"));
    assertFalse(StorePolicy.allowedUrl("https://dl.ixvoro.cloud/" + "a".repeat(2000)));
    assertFalse(StorePolicy.allowedUrl(null));
  }

  @Test
  public void validPackageWantsTwoOrMoreSegmentsEachStartingWithALetter() {
    assertTrue(StorePolicy.validPackage("org.example.notes"));
    assertFalse(StorePolicy.validPackage("notes"));
    assertFalse(StorePolicy.validPackage("org.1notes"));
    assertFalse(StorePolicy.validPackage("org..notes"));
    // Well formed but 201 characters long, so it is refused on length alone.
    assertFalse(StorePolicy.validPackage("a." + "b".repeat(199)));
    assertFalse(StorePolicy.validPackage(null));
  }

  @Test
  public void failureNamesEachInstallStatusAndFailedForTheRest() {
    assertEquals("blocked", StorePolicy.failure(PackageInstaller.STATUS_FAILURE_BLOCKED));
    assertEquals("aborted", StorePolicy.failure(PackageInstaller.STATUS_FAILURE_ABORTED));
    assertEquals("invalid", StorePolicy.failure(PackageInstaller.STATUS_FAILURE_INVALID));
    assertEquals("conflict", StorePolicy.failure(PackageInstaller.STATUS_FAILURE_CONFLICT));
    assertEquals("storage", StorePolicy.failure(PackageInstaller.STATUS_FAILURE_STORAGE));
    assertEquals("incompatible", StorePolicy.failure(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE));
    // Codes without a word of their own, the generic STATUS_FAILURE and an unknown 99 among them,
    // read as failed.
    assertEquals("failed", StorePolicy.failure(PackageInstaller.STATUS_FAILURE));
    assertEquals("failed", StorePolicy.failure(99));
  }
}
