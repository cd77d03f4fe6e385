package cloud.ixvoro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SMS link server, {@code /sms/v1/link/} on {@link StubServer} (reached as
 * {@code https://homeserver.example}). It knows one account ({@link #USER} with {@link #TOKEN})
 * and refuses any other with 401. It keeps a queue of requests per device, which a run gives it
 * ({@link #request}); it holds a device's {@code phone} poll until its queue has requests (or
 * {@link #HOLD_MS}) and hands them all over; it collects the {@code phone/reply}s by id, and
 * records each {@code phone/event} and {@code phone/bye}. A bye also ends that device's held poll.
 */
public final class LinkServer {

  /** The account whose access token the server issued. */
  public static final String USER = "@ada:homeserver.example";
  public static final String TOKEN = "syt_ada_link_token";

  /** How long a poll is held without requests: under the app's 40 s read timeout. */
  private static final long HOLD_MS = 30_000;

  private static final Object lock = new Object();
  private static final Map<String, List<JSONObject>> queues = new HashMap<>();
  private static final Map<String, JSONObject> replies = new LinkedHashMap<>();
  private static final List<JSONObject> events = new ArrayList<>();
  private static final List<String> byes = new ArrayList<>();
  private static final Set<String> gone = new HashSet<>();
  /** The device that polled last. */
  private static String last;

  private LinkServer() {
  }

  /** Serves {@code /sms/v1/link/} on the stand-in server. */
  public static void serve() {
    StubServer.route("/sms/v1/link/", LinkServer::handle);
  }

  /**
   * A run gives the server a request ({@code {"id":..., "method":..., "params":{...}}}) for the
   * device named by its {@code device} key, or else for the device that polled last, waiting up
   * to 20 s for one to poll. Returns the request's id.
   */
  public static String request(String json) {
    try {
      JSONObject request = new JSONObject(json);
      String device = (String) request.remove("device");
      synchronized (lock) {
        await(() -> device != null || last != null, 20_000);
        if (device == null && last == null) {
          throw new IllegalStateException("no device polled");
        }
        queues.computeIfAbsent(device == null ? last : device, d -> new ArrayList<>())
            .add(request);
        lock.notifyAll();
      }
      return request.optString("id");
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }

  /** The reply with this id, waiting up to 20 s for it; null if none came. */
  public static JSONObject reply(String id) {
    synchronized (lock) {
      await(() -> replies.containsKey(id), 20_000);
      return replies.get(id);
    }
  }

  /** The events that the devices posted, oldest first. */
  public static List<JSONObject> events() {
    synchronized (lock) {
      return new ArrayList<>(events);
    }
  }

  /** The devices that said bye, oldest first. */
  public static List<String> byes() {
    synchronized (lock) {
      return new ArrayList<>(byes);
    }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/sms/v1/link/".length());
    boolean post = exchange.getRequestMethod().equals("POST");
    if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))
        || !USER.equals(exchange.getRequestHeaders().getFirst("X-Ixvoro-Link"))) {
      StubServer.reply(exchange, 401, "{\"error\":\"unknown token\"}");
    } else if (path.equals("phone") && exchange.getRequestMethod().equals("GET")) {
      String device = query(exchange.getRequestURI().getRawQuery(), "device");
      if (device == null) {
        StubServer.reply(exchange, 400, "{\"error\":\"no device\"}");
      } else {
        StubServer.reply(exchange, 200, poll(device));
      }
    } else if (post && (path.equals("phone/reply") || path.equals("phone/event")
        || path.equals("phone/bye"))) {
      JSONObject body;
      try {
        body = new JSONObject(StubServer.body(exchange));
      } catch (JSONException e) {
        StubServer.reply(exchange, 400, "{\"error\":\"bad body\"}");
        return;
      }
      synchronized (lock) {
        if (path.equals("phone/reply")) {
          replies.put(body.optString("id"), body);
        } else if (path.equals("phone/event")) {
          events.add(body);
        } else {
          byes.add(body.optString("device"));
          gone.add(body.optString("device"));
        }
        lock.notifyAll();
      }
      StubServer.reply(exchange, 200, "{}");
    } else {
      StubServer.reply(exchange, 404, "{\"error\":\"not found\"}");
    }
  }

  /** Waits on the lock, which the caller holds, until {@code done} holds or {@code ms} pass. */
  private static void await(BooleanSupplier done, long ms) {
    long until = System.currentTimeMillis() + ms;
    for (long left = ms; !done.getAsBoolean() && left > 0;
        left = until - System.currentTimeMillis()) {
      try {
        lock.wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** The device's queued requests once there are any, or none after the hold or a bye. */
  private static String poll(String device) {
    JSONArray requests = new JSONArray();
    synchronized (lock) {
      last = device;
      gone.remove(device);
      lock.notifyAll();
      List<JSONObject> queue = queues.computeIfAbsent(device, d -> new ArrayList<>());
      await(() -> !queue.isEmpty() || gone.contains(device), HOLD_MS);
      for (JSONObject request : queue) {
        requests.put(request);
      }
      queue.clear();
    }
    try {
      return new JSONObject().put("requests", requests).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String query(String query, String name) {
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith(name + "=")) {
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }
}
