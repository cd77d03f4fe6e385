package cloud.ixvoro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the notice server at {@code notify_url}: keeps each device's notices and read
 * marks as one log, and answers the device's pull ({@code GET /api/devices/<id>/notifications})
 * from it with a cursor into that log, the notices added and the ones read since, paged, and its
 * mark-read ({@code POST .../notifications/<n>/read}). A key other than the device's gets 401.
 */
public final class NoticeServer {

  /** Log entries that one answer covers. */
  static final int PAGE = 10;

  private static final Map<String, Device> devices = new HashMap<>();
  private static long lastId;

  private NoticeServer() {
  }

  /** One device: its key, and its log of notices added (id > 0) and read (id < 0). */
  private static final class Device {
    String key;
    final List<Long> log = new ArrayList<>();
    final Map<Long, JSONObject> notices = new HashMap<>();
    final Set<Long> read = new LinkedHashSet<>();
  }

  /** Serves {@code /api/devices/} on the stand-in server, with no devices yet. */
  public static synchronized void serve() {
    devices.clear();
    lastId = 0;
    StubServer.route("/api/devices/", NoticeServer::handle);
  }

  /**
   * Gives the device {@code device} (with the key {@code key}) a notice, the other fields of
   * {@code json} ({@code title}, {@code body}, {@code level}, {@code url}, ...), and returns its id.
   */
  public static synchronized long add(String json) {
    try {
      JSONObject notice = new JSONObject(json);
      Device device = devices.computeIfAbsent(
          ((String) notice.remove("device")).toLowerCase(), id -> new Device());
      device.key = (String) notice.remove("key");
      long id = ++lastId;
      device.notices.put(id, notice.put("id", id));
      device.log.add(id);
      return id;
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }

  /** Marks a notice read, as the device or another of the owner's apps does. */
  public static synchronized boolean read(String device, long id) {
    Device known = devices.get(device.toLowerCase());
    if (known == null || !known.notices.containsKey(id)) {
      return false;
    }
    if (known.read.add(id)) {
      known.log.add(-id);
    }
    return true;
  }

  /** The notices of {@code device} marked read, in order. */
  public static synchronized List<Long> reads(String device) {
    return new ArrayList<>(devices.get(device.toLowerCase()).read);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    // /api/devices/<id>/notifications[/<n>/read]
    String[] path = exchange.getRequestURI().getPath().split("/");
    String query = exchange.getRequestURI().getRawQuery();
    int status;
    String body = "{}";
    synchronized (NoticeServer.class) {
      Device device = path.length > 4 ? devices.get(path[3]) : null;
      if (device == null || !"notifications".equals(path[4])) {
        status = 404;
      } else if (!("Device " + device.key).equals(
          exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
      } else if ("GET".equals(exchange.getRequestMethod()) && path.length == 5) {
        status = 200;
        body = pull(device, query == null ? "" : query).toString();
      } else if ("POST".equals(exchange.getRequestMethod()) && path.length == 7
          && "read".equals(path[6])) {
        status = read(path[3], Long.parseLong(path[5])) ? 200 : 404;
      } else {
        status = 404;
      }
    }
    StubServer.reply(exchange, status, body);
  }

  /**
   * A first pull (no {@code since}) gets the log's end and the unread notices; a later one the
   * next page of the log after {@code since}: the notices added there and still unread, and those
   * read there or read among {@code shown}.
   */
  private static JSONObject pull(Device device, String query) {
    Map<String, String> params = new HashMap<>();
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    String since = params.get("since");
    int end = device.log.size();
    int from = since == null ? 0 : Math.min(Integer.parseInt(since), end);
    if (since != null) {
      end = Math.min(from + PAGE, end);
    }
    JSONArray items = new JSONArray();
    Set<Long> cleared = new LinkedHashSet<>();
    for (long id : device.log.subList(from, end)) {
      if (id > 0 && !device.read.contains(id)) {
        items.put(device.notices.get(id));
      } else if (id < 0 && since != null) {
        cleared.add(-id);
      }
    }
    for (String id : params.getOrDefault("shown", "").split(",")) {
      if (!id.isEmpty() && device.read.contains(Long.parseLong(id))) {
        cleared.add(Long.parseLong(id));
      }
    }
    try {
      return new JSONObject().put("cursor", end).put("items", items)
          .put("cleared", new JSONArray(cleared)).put("more", end < device.log.size());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
