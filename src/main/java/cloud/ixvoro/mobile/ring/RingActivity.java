/*
 * Shows a full-screen incoming ring over the lock screen, built in code, for the call named by the
 * room and call extras. Each intent, whether from onCreate or onNewIntent, goes through handle.
 * handle either answers at once for the answer action, finishes when extras are missing or the
 * call is no longer in the book, or records this activity in the static weak reference and builds
 * the view. Answering reports to RingAlerts, dismisses the keyguard if it is locked, then opens
 * MainActivity at the answer URL, while declining reports and finishes. close lets other code
 * retract the screen when its ring ends.
 */
package cloud.ixvoro.mobile.ring;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import cloud.ixvoro.mobile.MainActivity;
import cloud.ixvoro.mobile.R;
import cloud.ixvoro.mobile.notify.Notifier;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** The full-screen ring, shown over the lock screen. */
public class RingActivity extends Activity {

  /** Answers the ring and opens the app at the answer URL. */
  static final String ACTION_ANSWER = "cloud.ixvoro.mobile.ring.ANSWER";

  /** The ring currently on screen, if any. */
  private static WeakReference<RingActivity> shown = new WeakReference<>(null);

  /** Retracts the screen for that ring if it is still up. */
  static void close(String key) {
    // Reads the weak reference once into a strong local, so the activity cannot be collected
    // between the check and its use; a finishing activity is already going away and is left alone.
    RingActivity open = shown.get();
    if (open == null || open.isFinishing()) {
      return;
    }
    // Matches against the key built from the ids handle last stored, so closing a different ring
    // leaves this screen up; key must be non-null because equals is called on it.
    if (key.equals(RingBook.key(open.roomId, open.callId))) {
      open.finish();
    }
  }

  private static final int RED = 0xffef4444;
  private static final int GREEN = 0xff1fbf5a;

  /**
   * Both ids are overwritten by every intent handle receives, so close and the two buttons always
   * act on the latest ring.
   */
  private String roomId;
  private String callId;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);

    // From API 27 the activity has its own lock-screen setters; older releases use the equivalent
    // window flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      //noinspection deprecation
      getWindow()
          .addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Draws edge to edge behind transparent bars; the insets listener in build pads the column so
    // the content clears them.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);

    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the ring now being handled.
    setIntent(intent);
    handle(intent);
  }

  @Override
  protected void onDestroy() {
    // Clears the reference only if it still points here, so a later instance that took over stays
    // registered.
    if (shown.get() == this) {
      shown = new WeakReference<>(null);
    }
    super.onDestroy();
  }

  private void handle(Intent intent) {
    roomId = intent.getStringExtra(RingAlerts.EXTRA_ROOM);
    callId = intent.getStringExtra(RingAlerts.EXTRA_CALL);
    if (roomId == null || callId == null) {
      finish();
      return;
    }
    if (ACTION_ANSWER.equals(intent.getAction())) {
      answer();
      return;
    }
    RingBook.Call call = RingAlerts.BOOK.get(roomId, callId);
    if (call == null) {
      // The ring is no longer pending.
      finish();
      return;
    }
    // The screen is registered only after a pending call is found, so close never targets a ring
    // that is not shown.
    shown = new WeakReference<>(this);
    setContentView(build(call));
  }

  private void answer() {
    // The answer is reported before the keyguard step, so it stands even if dismissal is cancelled
    // and the screen simply finishes.
    RingAlerts.answered(this, roomId, callId);
    String url = RingBook.answerUrl(getString(R.string.home_url), roomId, callId);

    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    // requestDismissKeyguard needs API 26; the app is opened only on success, and cancel or error
    // just finishes without opening it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && keyguard != null
        && keyguard.isKeyguardLocked()) {
      keyguard.requestDismissKeyguard(
          this,
          new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
              open(url);
            }

            @Override
            public void onDismissCancelled() {
              finish();
            }

            @Override
            public void onDismissError() {
              finish();
            }
          });
      return;
    }

    // Below API 26 the dismiss flag is added and the app opens straight away; on newer releases an
    // unlocked device needs nothing more.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      //noinspection deprecation
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
    open(url);
  }

  private void open(String url) {
    // SINGLE_TOP lets a MainActivity already on top receive the URL as a new intent instead of
    // being recreated.
    startActivity(
        new Intent(this, MainActivity.class)
            .putExtra(Notifier.EXTRA_URL, url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }

  private void decline() {
    RingAlerts.declined(this, roomId, callId);
    finish();
  }

  /**
   * Converts density-independent pixels to whole pixels, e.g. 72 on a screen of density 2.0 gives
   * 144.
   */
  private int dp(float value) {
    return Math.round(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  private View build(RingBook.Call call) {
    FrameLayout root = new FrameLayout(this);
    root.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {getColor(R.color.accent_deep), 0xff000000}));

    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    root.addView(column, new FrameLayout.LayoutParams(-1, -1));

    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (view, insets) -> {
          // Runs on each insets dispatch: top padding is the status bar height plus 72dp and
          // bottom padding the navigation bar plus 56dp.
          Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          column.setPadding(dp(24), bars.top + dp(72), dp(24), bars.bottom + dp(56));
          return insets;
        });

    column.addView(text(subtitle(call), 15, 0xccffffff, false));

    // The avatar is the title's first character, uppercased, centred in a 112dp accent-coloured
    // circle.
    TextView avatar = text(initial(RingAlerts.title(this, call)), 44, 0xffffffff, true);
    avatar.setGravity(Gravity.CENTER);
    GradientDrawable disc = new GradientDrawable();
    disc.setShape(GradientDrawable.OVAL);
    disc.setColor(getColor(R.color.accent));
    avatar.setBackground(disc);
    LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(112), dp(112));
    avatarParams.topMargin = dp(40);
    column.addView(avatar, avatarParams);

    TextView name = text(RingAlerts.title(this, call), 30, 0xffffffff, true);
    name.setGravity(Gravity.CENTER);
    name.setMaxLines(2);
    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
    nameParams.topMargin = dp(24);
    column.addView(name, nameParams);

    // Pushes the button row to the bottom.
    column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    row.addView(
        button(R.drawable.ic_call_end, RED, getString(R.string.call_decline), v -> decline()),
        weight());
    row.addView(
        button(R.drawable.ic_call_answer, GREEN, getString(R.string.call_answer), v -> answer()),
        weight());
    column.addView(row, new LinearLayout.LayoutParams(-1, -2));

    return root;
  }

  private String subtitle(RingBook.Call call) {
    return RingAlerts.subtitle(this, call);
  }

  private static String initial(String name) {
    String trimmed = name == null ? "" : name.trim();
    if (trimmed.isEmpty()) {
      return "?";
    }
    // offsetByCodePoints keeps a surrogate pair such as an emoji whole; a blank or null name gives
    // "?", and "  anna " gives "A".
    return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
  }

  private LinearLayout.LayoutParams weight() {
    // Zero width with weight 1 gives each of the two buttons half the row.
    return new LinearLayout.LayoutParams(0, -2, 1);
  }

  private TextView text(String value, float sp, int color, boolean medium) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER_HORIZONTAL);
    if (medium) {
      view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
    return view;
  }

  /**
   * Builds a 72dp coloured circle with the white-tinted icon centred and a caption below; only the
   * circle takes clicks, and the label doubles as its content description.
   */
  private View button(int icon, int color, String label, View.OnClickListener onClick) {
    LinearLayout holder = new LinearLayout(this);
    holder.setOrientation(LinearLayout.VERTICAL);
    holder.setGravity(Gravity.CENTER_HORIZONTAL);

    ImageView disc = new ImageView(this);
    disc.setImageResource(icon);
    disc.setImageTintList(ColorStateList.valueOf(0xffffffff));
    disc.setScaleType(ImageView.ScaleType.CENTER);
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.OVAL);
    background.setColor(color);
    disc.setBackground(background);
    disc.setContentDescription(label);
    disc.setOnClickListener(onClick);
    holder.addView(disc, new LinearLayout.LayoutParams(dp(72), dp(72)));

    TextView caption = text(label, 14, 0xffffffff, false);
    LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-2, -2);
    captionParams.topMargin = dp(10);
    holder.addView(caption, captionParams);
    return holder;
  }
}
