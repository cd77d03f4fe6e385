package cloud.ixvoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.mobile.SessionPolicy.Action;
import cloud.ixvoro.mobile.SessionPolicy.Record;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** SessionPolicy's rules: sign-out wins, newest wins, expired is not live, the account path. */
public class SessionPolicyTest {
  private static final long NOW = 5_000L;

  @Test
  public void signOutWins() {
    Record x = session(100, "X", "S");
    Record out = Record.signedOut("X", "S", 100);
    Record tie = session(100, "Y", "S");
    Record later = session(200, "X", "S"); // a newer token of the ended sid
    // At the same time the tombstone beats another sid, and it beats its own sid at any time.
    assertSame(out, SessionPolicy.newest(list(tie, null, out), NOW));
    assertSame(out, SessionPolicy.newest(list(later, out), NOW));
    assertTrue(SessionPolicy.ended("X", list(null, out)));
    assertFalse(SessionPolicy.capture(out, later));
    // A jar still holding the sid is signed out; with an empty jar the tombstone is only stored.
    assertEquals(Action.SIGN_OUT, SessionPolicy.decide(x, out, later, NOW));
    assertEquals(Action.ADOPT, SessionPolicy.decide(x, out, null, NOW));
    assertEquals(Action.NONE, SessionPolicy.decide(out, out, null, NOW));
    // A new sign-in after the sign-out is kept and captured.
    Record fresh = session(300, "Z", "S");
    assertEquals(Action.CAPTURE, SessionPolicy.decide(out, out, fresh, NOW));
  }

  @Test
  public void newestWins() {
    Record a = session(100, "A", "S");
    Record b = session(200, "B", "S");
    Record a2 = session(300, "A", "S"); // a newer token of A
    assertSame(b, SessionPolicy.newest(list(a, null, b), NOW));
    assertTrue(SessionPolicy.capture(a, b));
    assertFalse(SessionPolicy.capture(b, a));
    // A newer target replaces the jar: other sid cleared first, same sid overwritten, empty filled.
    assertEquals(Action.SWITCH, SessionPolicy.decide(a, b, a, NOW));
    assertEquals(Action.INJECT, SessionPolicy.decide(a, a2, a, NOW));
    assertEquals(Action.INJECT, SessionPolicy.decide(null, b, null, NOW));
    // A jar at least as new as the target stays, and is captured only if the store is older.
    assertEquals(Action.CAPTURE, SessionPolicy.decide(a, b, a2, NOW));
    assertEquals(Action.NONE, SessionPolicy.decide(b, b, b, NOW));
    assertEquals(Action.CAPTURE, SessionPolicy.decide(null, null, a, NOW));
  }

  @Test
  public void expiredIsNotLive() {
    Record old = new Record(100, "A", "S", NOW, false, cookie("A"));
    Record live = session(50, "B", "S");
    assertFalse(old.live(NOW));
    assertTrue(old.live(NOW - 1));
    assertSame(live, SessionPolicy.newest(list(old, live), NOW));
    assertNull(SessionPolicy.newest(list(old), NOW));
    // An expired target is no target, and an expired jar is neither kept nor captured.
    assertEquals(Action.NONE, SessionPolicy.decide(null, old, null, NOW));
    assertEquals(Action.NONE, SessionPolicy.decide(null, null, old, NOW));
    assertEquals(Action.SWITCH, SessionPolicy.decide(old, live, old, NOW));
  }

  @Test
  public void accountPath() {
    Record account = session(100, "X", "S");
    Record refreshed = session(150, "X", "S");
    Record other = session(300, "W", "T");
    List<Record> peers = list(null, refreshed, other);
    // A newer token of the account's sid wins; another subject's newer session does not count.
    Record target = SessionPolicy.accountTarget(account, peers, NOW);
    assertSame(refreshed, target);
    assertEquals(Action.SWITCH, SessionPolicy.decideWithAccount(null, target, other, peers, NOW));
    assertEquals(Action.INJECT, SessionPolicy.decideWithAccount(other, target, null, peers, NOW));
    // The same subject's newer web sign-in is kept; a jar session that was signed out is not.
    Record again = session(400, "Y", "S");
    assertEquals(Action.CAPTURE, SessionPolicy.decideWithAccount(null, target, again, peers, NOW));
    List<Record> ended = list(refreshed, Record.signedOut("Y", "S", 10));
    assertEquals(Action.SWITCH, SessionPolicy.decideWithAccount(null, target, again, ended, NOW));
    // The subject's later sign-out beats the account's session.
    Record out = Record.signedOut("Z", "S", 200);
    assertSame(out, SessionPolicy.accountTarget(account, list(out), NOW));
    assertEquals(Action.SIGN_OUT, SessionPolicy.decideWithAccount(account, out, account, list(out), NOW));

    // The account app's sign-out is stamped after every record of its sid, jar included.
    Record tomb = SessionPolicy.accountSignOut("X", list(null, account), refreshed);
    assertTrue(tomb.out && "X".equals(tomb.sid) && "S".equals(tomb.sub) && tomb.at == 151
        && tomb.cookies.isEmpty());
    assertNull(SessionPolicy.accountSignOut("Q", list(account), refreshed));
    assertNull(SessionPolicy.accountSignOut("X", list(tomb), refreshed));
    assertNull(SessionPolicy.accountSignOut(null, list(account), refreshed));
  }

  /** A session live until 10000. */
  private static Record session(long at, String sid, String sub) {
    return new Record(at, sid, sub, 10_000L, false, cookie(sid));
  }

  private static java.util.Map<String, String> cookie(String sid) {
    return Collections.singletonMap("KEYCLOAK_IDENTITY", "tok-" + sid);
  }

  private static List<Record> list(Record... records) {
    return Arrays.asList(records);
  }
}
