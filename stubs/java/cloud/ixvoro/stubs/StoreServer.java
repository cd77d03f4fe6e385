package cloud.ixvoro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's server: the update check at home_url's origin
 * ({@code POST /api/store/updates}), answered from the catalogue that a run gives it compared
 * with the packages that the phone sends, and the APK files at
 * {@code https://dl.ixvoro.cloud/apk/<package>-<versionCode>.apk}, the ones that the build makes
 * ({@code target/apks}, see android.sh), with their real SHA-256 and size.
 */
public final class StoreServer {

  /** The build's APKs, beside the stand-in server's key store in target/. */
  private static final File APKS =
      new File(new File(System.getProperty("stubs.keystore")).getParentFile(), "apks");

  /** The catalogue's apps, by package. */
  private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
  private static boolean held;

  private StoreServer() {
  }

  /** Serves the update check and the APK files, with an empty catalogue. */
  public static synchronized void serve() {
    catalogue.clear();
    held = false;
    StubServer.route("/api/store/updates", StoreServer::updates);
    StubServer.route("/apk/", StoreServer::apk);
  }

  /**
   * Puts apps in the catalogue, e.g. {"items":[{"package":"org.example.notes","title":"Notes",
   * "version_code":2}]}, each served from the APK that the build made for that version.
   */
  public static synchronized void catalogue(String json) {
    try {
      JSONArray items = new JSONObject(json).getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        catalogue.put(item.getString("package"), item);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }

  /** Where the APK of {@code pkg} at {@code versionCode} is downloaded from. */
  public static String url(String pkg, long versionCode) {
    return "https://dl.ixvoro.cloud/apk/" + pkg + "-" + versionCode + ".apk";
  }

  /** The SHA-256 of that APK, in hex. */
  public static String sha256(String pkg, long versionCode) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(
          Files.readAllBytes(new File(APKS, pkg + "-" + versionCode + ".apk").toPath()))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Holds the downloads before they answer (true), as a slow network does, or lets them go. */
  public static synchronized void hold(boolean on) {
    held = on;
    StoreServer.class.notifyAll();
  }

  /**
   * Answers {"platform","abis","sdk","stores","packages":[{"id","version_code"}]} with an item
   * for each catalogue app that the phone has: an update when the catalogue's version is newer.
   */
  private static void updates(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      StubServer.reply(exchange, 405, "{}");
      return;
    }
    JSONArray items = new JSONArray();
    try {
      JSONArray phone = new JSONObject(StubServer.body(exchange)).getJSONArray("packages");
      Map<String, Long> has = new HashMap<>();
      for (int i = 0; i < phone.length(); i++) {
        has.put(phone.getJSONObject(i).getString("id"),
            phone.getJSONObject(i).getLong("version_code"));
      }
      synchronized (StoreServer.class) {
        for (JSONObject app : catalogue.values()) {
          String pkg = app.getString("package");
          long code = app.getLong("version_code");
          if (!has.containsKey(pkg)) {
            continue;
          }
          long size = new File(APKS, pkg + "-" + code + ".apk").length();
          items.put(new JSONObject().put("package", pkg).put("title", app.optString("title"))
              .put("update", code > has.get(pkg))
              .put("method", new JSONObject().put("action", "install").put("url", url(pkg, code))
                  .put("sha256", sha256(pkg, code)).put("size", size).put("version_code", code)));
        }
      }
      StubServer.reply(exchange, 200, new JSONObject().put("items", items).toString());
    } catch (JSONException e) {
      StubServer.reply(exchange, 400, "{}");
    }
  }

  /** Sends an APK file, once the downloads are not held. */
  private static void apk(HttpExchange exchange) throws IOException {
    synchronized (StoreServer.class) {
      long until = System.currentTimeMillis() + 30_000;
      while (held && System.currentTimeMillis() < until) {
        try {
          StoreServer.class.wait(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    String path = exchange.getRequestURI().getPath();
    File file = new File(APKS, path.substring(path.lastIndexOf('/') + 1));
    if (!file.isFile()) {
      StubServer.reply(exchange, 404, "{}");
      return;
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
