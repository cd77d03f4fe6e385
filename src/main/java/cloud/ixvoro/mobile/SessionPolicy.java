package cloud.ixvoro.mobile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Decides which web session this app keeps: the one in its cookie jar, its stored record, a
 * peer's record, or the account app's session.
 *
 * <p>The rules, weighed in this order:</p>
 * <ul>
 *   <li>A signed-out sid never comes back: a tombstone wins over every session of its own sid,
 *   whatever their times.</li>
 *   <li>Otherwise the newest record ({@code at}) wins, and a tombstone at least as new as a
 *   session wins over it.</li>
 *   <li>An expired session is not live and is never a target; a tombstone does not expire.</li>
 *   <li>On the account path only records of the account's session (its sid, or its subject) count,
 *   and a live session of anyone else in the jar is replaced.</li>
 * </ul>
 *
 * <p>Lists of records may hold nulls, which are skipped.</p>
 */
final class SessionPolicy {

  /** What {@link SharedSession} does with the jar and the stored record. */
  enum Action {
    /** Nothing changes. */
    NONE,
    /** Stores the jar's session. */
    CAPTURE,
    /** Stores the target without touching the jar. */
    ADOPT,
    /** Clears the jar, then injects and stores the target. */
    SWITCH,
    /** Injects the target over the jar's cookies of the same names and stores it. */
    INJECT,
    /** Clears the jar and stores the target tombstone. */
    SIGN_OUT
  }

  /** A web session, or its tombstone ({@code out}), as stored and shared between apps. */
  static final class Record {
    /** When the session was issued (the token's {@code iat}), or the sign-out time; ms. */
    final long at;
    final String sid;
    final String sub;
    /** When the session expires (the token's {@code exp}), ms; 0 for a tombstone. */
    final long exp;
    /** True for a tombstone: the session {@code sid} was signed out. */
    final boolean out;
    /** Cookie name to value; empty for a tombstone. */
    final Map<String, String> cookies;

    Record(long at, String sid, String sub, long exp, boolean out, Map<String, String> cookies) {
      this.at = at;
      this.sid = sid;
      this.sub = sub;
      this.exp = exp;
      this.out = out;
      this.cookies = cookies;
    }

    /** A tombstone of {@code sid}, with no cookies. */
    static Record signedOut(String sid, String sub, long at) {
      return new Record(at, sid, sub, 0L, true, Collections.emptyMap());
    }

    /** True for a session that is not signed out and not yet expired at {@code now}. */
    boolean live(long now) {
      return !out && now < exp;
    }

    /** True when every field equals {@code other}'s; false for null. */
    boolean same(Record other) {
      return other != null
          && at == other.at
          && exp == other.exp
          && out == other.out
          && Objects.equals(sid, other.sid)
          && Objects.equals(sub, other.sub)
          && Objects.equals(cookies, other.cookies);
    }
  }

  /**
   * True when the jar's session {@code live} should replace the stored {@code own}: nothing is
   * stored, or {@code live} wins over it. A tombstone of the same sid keeps it out.
   */
  static boolean capture(Record own, Record live) {
    return own == null || wins(live, own);
  }

  /** True when some record in {@code records} is a tombstone of {@code sid}. */
  static boolean ended(String sid, List<Record> records) {
    if (sid == null) {
      return false;
    }
    for (Record r : records) {
      if (r != null && r.out && sid.equals(r.sid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The newest tombstone or live session among {@code candidates}, or null when there is none.
   * Sessions whose sid a candidate tombstone ended are left out.
   */
  static Record newest(List<Record> candidates, long now) {
    Record best = null;
    for (Record r : candidates) {
      if (counts(r, candidates, now) && (best == null || newer(r, best))) {
        best = r;
      }
    }
    return best;
  }

  /**
   * What to do with the jar and the stored record {@code own} given the {@code target} that
   * {@link #newest} picked. The jar's live session is kept (and captured if new) unless the target
   * wins over it; then a tombstone signs the jar out, and a live session goes in, replacing the
   * jar's cookies first when they hold another sid. With an empty jar a tombstone is only stored.
   */
  static Action decide(Record own, Record target, Record jar, long now) {
    if (target != null && !target.out && !target.live(now)) {
      target = null; // an expired session is no target
    }
    boolean held = jar != null && jar.live(now);
    if (target == null || (held && !wins(target, jar))) {
      return held && capture(own, jar) ? Action.CAPTURE : Action.NONE;
    }
    if (target.out) {
      if (jar != null) {
        return Action.SIGN_OUT;
      }
      return own == null || wins(target, own) ? Action.ADOPT : Action.NONE;
    }
    // Here the jar holds no session that wins: none, an expired one, or an older one.
    return jar != null && !Objects.equals(jar.sid, target.sid) ? Action.SWITCH : Action.INJECT;
  }

  /**
   * The target on the account path: the newest of the account's live {@code account} session and
   * the candidates of its sid or subject, tombstones included. Never null for a non-null account.
   */
  static Record accountTarget(Record account, List<Record> candidates, long now) {
    // An ended account session drops out; its tombstone is then among the candidates.
    Record best = ended(account.sid, candidates) ? null : account;
    for (Record r : candidates) {
      if (ours(r, account) && counts(r, candidates, now) && (best == null || newer(r, best))) {
        best = r;
      }
    }
    return best;
  }

  /**
   * {@link #decide} on the account path: a live jar session of another sid and subject than
   * {@code target}, or one whose sid a candidate ended, is replaced even when it is newer, and a
   * stored record like that counts as none.
   */
  static Action decideWithAccount(
      Record own, Record target, Record jar, List<Record> candidates, long now) {
    if (target != null && (target.out || target.live(now))
        && jar != null && jar.live(now)
        && (!ours(jar, target) || ended(jar.sid, candidates))) {
      return target.out ? Action.SIGN_OUT : Action.SWITCH;
    }
    boolean keep = target != null && ours(own, target) && (own.out || !ended(own.sid, candidates));
    return decide(keep ? own : null, target, jar, now);
  }

  /**
   * A tombstone of the sid the account app ended, stamped 1 ms after every record of it in
   * {@code candidates} and {@code jar}; null when the sid is null, already ended, or unknown here.
   */
  static Record accountSignOut(String endedSid, List<Record> candidates, Record jar) {
    if (endedSid == null || ended(endedSid, candidates)) {
      return null;
    }
    Record last = jar != null && endedSid.equals(jar.sid) ? jar : null;
    for (Record r : candidates) {
      if (r != null && endedSid.equals(r.sid) && (last == null || r.at > last.at)) {
        last = r;
      }
    }
    return last == null ? null : Record.signedOut(endedSid, last.sub, last.at + 1L);
  }

  /**
   * Whether {@code a} wins over {@code b}: a tombstone over a session of its own sid, otherwise
   * the newer record.
   */
  private static boolean wins(Record a, Record b) {
    if (a.out != b.out && Objects.equals(a.sid, b.sid)) {
      return a.out;
    }
    return newer(a, b);
  }

  /** Whether {@code a} is newer than {@code b}; at the same time a tombstone beats a session. */
  private static boolean newer(Record a, Record b) {
    return a.at > b.at || (a.at == b.at && a.out && !b.out);
  }

  /** A tombstone, or a live session whose sid no candidate ended. */
  private static boolean counts(Record r, List<Record> candidates, long now) {
    return r != null && (r.out || (r.live(now) && !ended(r.sid, candidates)));
  }

  /** Whether {@code r} is {@code ref}'s session: the same sid, or the same non-null subject. */
  private static boolean ours(Record r, Record ref) {
    return r != null
        && (Objects.equals(r.sid, ref.sid) || (ref.sub != null && ref.sub.equals(r.sub)));
  }
}
