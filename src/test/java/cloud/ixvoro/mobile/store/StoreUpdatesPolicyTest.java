/*
 * Checks StoreUpdatesPolicy against fixed inputs. plan splits updates into silent and manual lists
 * by SDK level and by which app installed each one. installable accepts or refuses one update
 * against its local record. titles shortens a list of names to a line. The helpers build updates
 * that pass every check but the version, so each case varies one field.
 */
package cloud.ixvoro.mobile.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.mobile.store.StoreUpdatesPolicy.Local;
import cloud.ixvoro.mobile.store.StoreUpdatesPolicy.Plan;
import cloud.ixvoro.mobile.store.StoreUpdatesPolicy.Update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** StoreUpdatesPolicy's rules: silent or manual, what may be installed, the titles line. */
public class StoreUpdatesPolicyTest {

  private static final String SELF = "cloud.ixvoro.mobile";
  /**
   * 64 characters, the length of a hex SHA-256 digest; the case with "abc" shows that a shorter
   * digest is refused.
   */
  private static final String SHA = "a".repeat(64);

  @Test
  public void planMakesSilentOnlyWhatThisAppInstalledOrItselfLastAndFromSdk31() {
    List<Update> updates = List.of(update(SELF, 2), update("org.mine", 2),
        update("org.other", 2), update("org.absent", 2));
    // org.absent has no local entry, so it is in neither list; SELF has a null installer yet still
    // goes silent at SDK 31.
    Map<String, Local> local = Map.of(SELF, new Local(1, null), "org.mine", new Local(1, SELF),
        "org.other", new Local(1, "org.fdroid.fdroid"));
    Plan plan = StoreUpdatesPolicy.plan(updates, local, SELF, 31);
    // The app itself comes after the other silent update even though it is first in the input.
    assertEquals(List.of("org.mine", SELF), ids(plan.silent));
    assertEquals(List.of("org.other"), ids(plan.manual));
    // At SDK 30 nothing is silent, and the manual list keeps input order, still without the absent
    // app.
    Plan old = StoreUpdatesPolicy.plan(updates, local, SELF, 30);
    assertEquals(List.of(), ids(old.silent));
    assertEquals(List.of(SELF, "org.mine", "org.other"), ids(old.manual));
  }

  @Test
  public void installableWantsAnInstalledAppANewerVersionAndAValidMethod() {
    Local installed = new Local(5, null);
    assertTrue(StoreUpdatesPolicy.installable(update("org.a", 6), installed));
    // A version code of 0 still passes against installed 5, so 0 is not treated as older.
    assertTrue(StoreUpdatesPolicy.installable(update("org.a", 0), installed));
    assertFalse(StoreUpdatesPolicy.installable(update("org.a", 5), installed));
    assertFalse(StoreUpdatesPolicy.installable(update("org.a", 6), null));
    // The third argument false fails on its own, as do method "open" and a plain http URL in the
    // next cases.
    assertFalse(StoreUpdatesPolicy.installable(
        new Update("org.a", "A", false, "install", url(), SHA, 1, 6), installed));
    assertFalse(StoreUpdatesPolicy.installable(
        new Update("org.a", "A", true, "open", url(), SHA, 1, 6), installed));
    assertFalse(StoreUpdatesPolicy.installable(
        new Update("org.a", "A", true, "install", "http://dl.ixvoro.cloud/a.apk", SHA, 1, 6),
        installed));
    assertFalse(StoreUpdatesPolicy.installable(
        new Update("org.a", "A", true, "install", url(), "abc", 1, 6), installed));
    // 2L << 30 is 2,147,483,648 bytes; that size passes and one byte more fails, so the limit is
    // inclusive.
    assertTrue(StoreUpdatesPolicy.installable(
        new Update("org.a", "A", true, "install", url(), SHA, 2L << 30, 6), installed));
    assertFalse(StoreUpdatesPolicy.installable(
        new Update("org.a", "A", true, "install", url(), SHA, (2L << 30) + 1, 6), installed));
  }

  @Test
  public void titlesJoinsUpToMaxThenCountsTheRest() {
    // Two names under the limit of 4 are joined with ", " and get no suffix; six names give four
    // names plus the format filled with 6 - 4 = 2.
    assertEquals("A, B", StoreUpdatesPolicy.titles(List.of("A", "B"), 4, "and %1$d more"));
    assertEquals("A, B, C, D and 2 more",
        StoreUpdatesPolicy.titles(List.of("A", "B", "C", "D", "E", "F"), 4, "and %1$d more"));
  }

  /**
   * Uses the id as the title, a size of 1, an https URL and a full-length digest, so only
   * versionCode decides installable.
   */
  private static Update update(String id, long versionCode) {
    return new Update(id, id, true, "install", url(), SHA, 1, versionCode);
  }

  private static String url() {
    return "https://dl.ixvoro.cloud/a.apk";
  }

  /**
   * Keeps only pkg so that assertions compare order and membership.
   */
  private static List<String> ids(List<Update> updates) {
    List<String> ids = new ArrayList<>();
    for (Update update : updates) {
      ids.add(update.pkg);
    }
    return ids;
  }
}
