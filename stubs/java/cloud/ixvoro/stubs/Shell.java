package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: boots the app under Robolectric, then reads calls from standard input, one
 * a line, as {@code Plugin.method {json}}, and prints each answer, plugin event, and notification
 * posted or cancelled, one line each; a call with no answer within 10 s prints {@code !! no answer}
 * and its answer once it comes. A line {@code @stand-in.verb {json}} gives a stand-in what a run
 * gives it (see README). After each line the host's clock moves on by the time that passed.
 */
@RunWith(RobolectricTestRunner.class)
public class Shell {

  /** The events that the page listens for, by plugin. */
  private static final String[][] EVENTS = {
      {"IxvoroWallet", "imports"}, {"IxvoroSms", "open"}, {"IxvoroSms", "changed"},
      {"IxvoroStore", "state"}, {"IxvoroStore", "changed"}, {"IxvoroPhone", "changed"},
      {"IxvoroPhone", "sims"}, {"IxvoroPhone", "open"}};

  /** What the stand-ins take from a run, by "stand-in.verb". */
  static final Map<String, Consumer<String>> STANDINS = new LinkedHashMap<>();

  static {
    STANDINS.put("calllog.add", CallLogProvider::add);
    STANDINS.put("contacts.add", ContactsProvider::add);
    STANDINS.put("phone.sim", PhoneHost::addSim);
    STANDINS.put("phone.role", options -> PhoneHost.grant());
    STANDINS.put("notices.add", json -> NoticeServer.add(json));
    STANDINS.put("ring.event", RingGateway::event);
    STANDINS.put("sms.add", options -> TelephonyProvider.add(options));
    STANDINS.put("store.app", PackageHost::add);
    STANDINS.put("store.catalogue", StoreServer::catalogue);
    STANDINS.put("sms.role",
        options -> TelephonyProvider.appoint(org.robolectric.RuntimeEnvironment.getApplication()));
    STANDINS.put("radio.deliver", SmsRadio::deliver);
    STANDINS.put("radio.push", SmsRadio::push);
    STANDINS.put("radio.carry", SmsRadio::carry);
    STANDINS.put("radio.report", SmsRadio::report);
  }

  /** The stand-ins' verbs that answer, by "stand-in.verb": what their line prints after it. */
  static final Map<String, Function<String, String>> ANSWERS = new LinkedHashMap<>();

  static {
    ANSWERS.put("link.request", options -> {
      JSONObject reply = LinkServer.reply(LinkServer.request(options));
      return reply == null ? "!! no reply" : "-> " + reply;
    });
    ANSWERS.put("store.confirm", options -> PackageHost.confirm(options) ? "ok" : "!! no prompt");
  }

  private static PrintStream out;

  public static void main(String[] args) {
    System.setProperty("ixvoro.shell", "on");
    System.setOut(System.err); // the app's and Robolectric's own output stays off the answers
    Result result = new JUnitCore().run(Shell.class);
    result.getFailures().forEach(failure -> System.err.print(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    if (System.getProperty("ixvoro.shell") == null) {
      return; // only the start command drives it
    }
    // Robolectric loads this class anew, so the answers go to the process's own standard output.
    out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    Page page = Page.start(null);
    // The person allows notifications, or leaves the app for the home screen.
    STANDINS.put("notices.allow", options -> shadowOf(page.activity.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS));
    STANDINS.put("app.leave", options -> page.controller.pause().stop());
    STANDINS.put("work.period", options -> Page.periodPassed(page.activity));
    STANDINS.put("store.allow", options -> PackageHost.allow(page.activity));
    Map<String, String> shown = new LinkedHashMap<>();
    Map<String, String> listeners = new LinkedHashMap<>();
    Map<String, String> unanswered = new LinkedHashMap<>(); // calls by callback id
    for (String[] event : EVENTS) {
      listeners.put(page.listen(event[0], event[1]), event[0] + "." + event[1]);
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    long clock = System.currentTimeMillis();
    for (String line = ""; line != null; line = in.readLine()) {
      line = line.trim();
      int dot = line.indexOf('.');
      int space = line.indexOf(' ');
      String name = space < 0 ? line : line.substring(0, space);
      String options = space < 0 ? "{}" : line.substring(space + 1).trim();
      if (line.startsWith("@") && ANSWERS.containsKey(name.substring(1))) {
        out.println(name + " " + ANSWERS.get(name.substring(1)).apply(options));
      } else if (line.startsWith("@")) {
        Consumer<String> standIn = STANDINS.get(name.substring(1));
        out.println(standIn == null ? "no stand-in " + name : name + " ok");
        if (standIn != null) {
          standIn.accept(options);
        }
      } else if (dot > 0) {
        String id = page.post(line.substring(0, dot), name.substring(dot + 1), options);
        JSONObject answer = page.answer(id, 10_000);
        if (answer == null) {
          out.println(name + " !! no answer"); // it may come later
          unanswered.put(id, name);
        } else {
          print(name, answer);
        }
      }
      // The host's clock moves on by the time that passed, and what is due by then runs.
      long passed = System.currentTimeMillis() - clock;
      clock += passed;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
      for (JSONObject event : page.events()) {
        String listener = listeners.get(event.optString("callbackId"));
        if (listener != null) {
          out.println("event " + listener + " " + event.opt("data"));
        } else if (unanswered.containsKey(event.optString("callbackId"))) {
          print(unanswered.remove(event.optString("callbackId")), event);
        }
      }
      Map<String, String> now = Page.notifications(page.activity);
      for (Map.Entry<String, String> posted : now.entrySet()) {
        if (!posted.getValue().equals(shown.get(posted.getKey()))) {
          out.println("notification posted " + posted.getKey() + " " + posted.getValue());
        }
      }
      for (String gone : shown.keySet()) {
        if (!now.containsKey(gone)) {
          out.println("notification cancelled " + gone);
        }
      }
      shown = now;
    }
  }

  private static void print(String name, JSONObject answer) {
    out.println(answer.optBoolean("success")
        ? name + " -> " + answer.opt("data")
        : name + " !! " + answer.optJSONObject("error"));
  }
}
