package cloud.ixvoro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ring gateway, {@code /ring/v1/} on {@link StubServer} (reached as
 * {@code https://ring.ixvoro.cloud}). It knows one registration ({@link #USER} with {@link #KEY})
 * and refuses any other with 401. It numbers the events that a run gives it ({@link #event}),
 * answers a {@code wait} without {@code since} at once with the latest {@code seq}, holds a
 * {@code wait?since=N} until there are events after N (or {@link #HOLD_MS}), and records each
 * {@code cancel} that the device posts.
 */
public final class RingGateway {

  /** The account whose ring key the gateway issued. */
  public static final String USER = "@ada:ixvoro.cloud";
  public static final String KEY = "ring1.ada-device-key";

  /** How long a wait is held without events: under the app's 150 s read timeout. */
  private static final long HOLD_MS = 140_000;

  /** Every event given, in order; the event at index i has seq i + 1. */
  private static final List<JSONObject> events = new ArrayList<>();
  private static final List<JSONObject> cancels = new ArrayList<>();

  private RingGateway() {
  }

  /** Serves {@code /ring/v1/} on the stand-in server. */
  public static void serve() {
    StubServer.route("/ring/v1/", RingGateway::handle);
  }

  /** A run gives the gateway an event (a {@code ring} or {@code cancel}); it gets the next seq. */
  public static void event(String json) {
    try {
      JSONObject event = new JSONObject(json);
      synchronized (events) {
        events.add(event);
        events.notifyAll();
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(json, e);
    }
  }

  /** The cancels that the device posted, oldest first. */
  public static List<JSONObject> cancels() {
    synchronized (cancels) {
      return new ArrayList<>(cancels);
    }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/ring/v1/".length());
    if (!("Bearer " + KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))
        || !USER.equals(exchange.getRequestHeaders().getFirst("X-Ixvoro-Ring"))) {
      StubServer.reply(exchange, 401, "{\"error\":\"unknown key\"}");
    } else if (path.equals("wait") && exchange.getRequestMethod().equals("GET")) {
      StubServer.reply(exchange, 200, waitFor(exchange.getRequestURI().getQuery()));
    } else if (path.equals("cancel") && exchange.getRequestMethod().equals("POST")) {
      try {
        JSONObject cancel = new JSONObject(StubServer.body(exchange));
        synchronized (cancels) {
          cancels.add(cancel);
        }
        StubServer.reply(exchange, 200, "{}");
      } catch (JSONException e) {
        StubServer.reply(exchange, 400, "{\"error\":\"bad body\"}");
      }
    } else {
      StubServer.reply(exchange, 404, "{\"error\":\"not found\"}");
    }
  }

  /** The events after {@code since=N} once there are any, or none after the hold. */
  private static String waitFor(String query) {
    synchronized (events) {
      if (query == null || !query.startsWith("since=")) {
        return batch(events.size(), new JSONArray());
      }
      int since = Integer.parseInt(query.substring("since=".length()));
      long until = System.currentTimeMillis() + HOLD_MS;
      for (long left = HOLD_MS; events.size() <= since && left > 0;
          left = until - System.currentTimeMillis()) {
        try {
          events.wait(left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      JSONArray after = new JSONArray();
      for (int i = Math.max(0, since); i < events.size(); i++) {
        after.put(events.get(i));
      }
      return batch(Math.max(since, events.size()), after);
    }
  }

  private static String batch(int seq, JSONArray list) {
    try {
      return new JSONObject().put("seq", seq).put("events", list).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
