package cloud.ixvoro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the account app's session provider ({@code content://com.ixvoro.account.session},
 * method {@code web-session}). The account app is a sign-in service, so this only plays it: it
 * answers from the sid, subject and expiry it is given, with the SSO cookies around a JWT that it
 * builds, or {@code sign_in_required} while it has none, with the sid it last signed out of
 * ({@code ended_sid}) after a sign-out.
 */
public final class AccountSessionProvider extends ContentProvider {

  static final String PACKAGE = "com.ixvoro.account";
  static final String AUTHORITY = "com.ixvoro.account.session";

  private static String sid;
  private static String subject;
  private static long issued;
  private static long expires;
  /** The session that a sign-out ended, until the next sign-in. */
  private static String ended;

  /**
   * Signs the account app in: session {@code sid} of {@code subject}, issued now and expiring at
   * {@code expiresSeconds}; a null sid leaves it signed out.
   */
  public static synchronized void signIn(String sid, String subject, long expiresSeconds) {
    AccountSessionProvider.sid = sid;
    AccountSessionProvider.subject = subject;
    AccountSessionProvider.issued = System.currentTimeMillis() / 1000;
    AccountSessionProvider.expires = expiresSeconds;
    AccountSessionProvider.ended = null;
  }

  /** Signs the account app out of the session it holds, which it then names as ended. */
  public static synchronized void signOut() {
    if (sid != null) {
      ended = sid;
      sid = null;
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"web-session".equals(method)) {
      throw new IllegalArgumentException("Unsupported method");
    }
    synchronized (AccountSessionProvider.class) {
      Bundle answer = new Bundle();
      if (sid == null) {
        answer.putString("error", "sign_in_required");
        answer.putString("ended_sid", ended);
        return answer;
      }
      Bundle cookies = new Bundle();
      cookies.putString("KEYCLOAK_IDENTITY", token());
      cookies.putString("KEYCLOAK_SESSION", sid);
      answer.putString("sid", sid);
      answer.putString("subject", subject);
      answer.putBundle("cookies", cookies);
      return answer;
    }
  }

  /** An HS256 JWT of the session's claims, signed with the stand-in's own key. */
  private static String token() {
    try {
      Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
      String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
          + "." + b64.encodeToString(new JSONObject().put("sub", subject).put("sid", sid)
              .put("iat", issued).put("exp", expires).toString().getBytes(StandardCharsets.UTF_8));
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec("account stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return body + "." + b64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
