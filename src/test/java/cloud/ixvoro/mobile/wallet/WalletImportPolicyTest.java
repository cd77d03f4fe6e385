package cloud.ixvoro.mobile.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Which files count as wallet files, and the names the page gets for them. */
public class WalletImportPolicyTest {
  private static final String PASS = "application/vnd.apple.pkpass";

  @Test
  public void typeTakesPassesByTypeOrExtensionAndConcreteImagesOnly() {
    assertEquals(PASS, WalletImportPolicy.type(" Application/VND.apple.pkpass ", null));
    assertEquals(PASS, WalletImportPolicy.type("application/octet-stream", "Trip.PKPASS"));
    assertEquals(PASS, WalletImportPolicy.type("image/png", "trip.pkpass"));
    assertEquals("application/vnd.apple.pkpasses", WalletImportPolicy.type(null, "all.pkpasses"));
    assertEquals("image/jpeg", WalletImportPolicy.type("IMAGE/JPEG", "photo"));
    assertNull(WalletImportPolicy.type("image/svg+xml", "logo.svg"));
    assertNull(WalletImportPolicy.type("image/", "x.png"));
    assertNull(WalletImportPolicy.type("application/pdf", "ticket.pdf"));
    assertNull(WalletImportPolicy.type(null, null));
  }

  @Test
  public void nameDropsPathsAndControlsKeepsTheEndAndFallsBackByType() {
    assertEquals("trip.pkpass", WalletImportPolicy.name("../a\\b/trip.pkpass", PASS));
    assertEquals("ti ck.png", WalletImportPolicy.name(" ti\u0000 ck.png\n", "image/png"));
    String longName = "x".repeat(200) + ".pkpass";
    assertEquals(120, WalletImportPolicy.name(longName, PASS).length());
    assertEquals(longName.substring(longName.length() - 120), WalletImportPolicy.name(longName, PASS));
    assertEquals("pass.pkpass", WalletImportPolicy.name("dir/", PASS));
    assertEquals("passes.pkpasses", WalletImportPolicy.name(null, "application/vnd.apple.pkpasses"));
    assertEquals("image", WalletImportPolicy.name("\u0007", "image/png"));
  }
}
