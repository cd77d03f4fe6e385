package cloud.ixvoro.mobile.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;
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

import cloud.ixvoro.mobile.R;

/** The in-call screen for the primary call, shown over the lock screen. */
public class CallActivity extends Activity {

  /** Answers the ringing call at once, audio only. */
  static final String ACTION_ANSWER = "cloud.ixvoro.mobile.phone.ANSWER";

  private static final int RED = 0xffef4444;
  private static final int GREEN = 0xff1fbf5a;
  private static final int IDLE = 0x33ffffff;

  /** Rebuilds the screen on every call or audio change. */
  private final CallState.Listener listener = this::render;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);

    // From API 27 the activity-level calls replace the deprecated window flags.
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

    // The window draws behind the system bars; the insets listener in build() pads the content
    // clear of them.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);

    CallState.listen(listener);
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so that later getIntent() calls return it instead of the first one.
    setIntent(intent);
    handle(intent);
  }

  @Override
  protected void onDestroy() {
    CallState.unlisten(listener);
    super.onDestroy();
  }

  private void handle(Intent intent) {
    if (ACTION_ANSWER.equals(intent.getAction())) answer();
    render();
  }

  /** Shows the primary call, or finishes when no live call is left. */
  private void render() {
    Call call = CallState.primary();
    if (call == null || !CallState.live(CallState.state(call))) {
      finish();
      return;
    }
    View root = build(call);
    setContentView(root);
    // A replaced content view gets the insets again only when asked.
    ViewCompat.requestApplyInsets(root);
  }

  private void answer() {
    // Only a ringing primary is answered; a late tap after the call ended does nothing.
    if (CallState.ringing()) CallState.primary().answer(VideoProfile.STATE_AUDIO_ONLY);
  }

  private int dp(float value) {
    return Math.round(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  private View build(Call call) {
    CallInfo info = CallInfo.of(this, call);

    FrameLayout root = new FrameLayout(this);
    root.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {getColor(R.color.accent_deep), 0xff000000}));

    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in these layout parameters.
    root.addView(column, new FrameLayout.LayoutParams(-1, -1));

    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (view, insets) -> {
          Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          column.setPadding(dp(24), bars.top + dp(72), dp(24), bars.bottom + dp(56));
          return insets;
        });

    int state = CallState.state(call);
    column.addView(text(getString(stateText(state)), 15, 0xccffffff, false));

    // The SIM chip appears only when CallInfo names a SIM, that is with two or more active.
    if (info.sim != null) {
      TextView sim = text(info.sim, 13, 0xffffffff, true);
      sim.setPadding(dp(10), dp(2), dp(10), dp(2));
      GradientDrawable chip = new GradientDrawable();
      chip.setCornerRadius(dp(12));
      chip.setColor(info.simColor);
      sim.setBackground(chip);
      add(column, sim, -2, -2, 8);
    }

    add(column, avatar(info), dp(112), dp(112), 40);

    TextView name = text(info.title(this), 30, 0xffffffff, true);
    name.setMaxLines(2);
    add(column, name, -1, -2, 24);

    Call held = CallState.other(call);
    if (held != null) {
      String line = CallInfo.of(this, held).title(this) + " · " + getString(R.string.call_on_hold);
      add(column, text(line, 15, 0xccffffff, false), -1, -2, 16);
    }

    // Pushes the button row to the bottom.
    column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    // The screen is rebuilt on every change, so the buttons act on the current primary call.
    if (state == Call.STATE_RINGING) {
      // false with null text rejects without sending a text reply.
      button(row, R.drawable.ic_call_end, RED, getString(R.string.call_decline),
          v -> call.reject(false, null));
      button(row, R.drawable.ic_call_answer, GREEN, getString(R.string.call_answer), v -> answer());
    } else {
      // The toggles read the state back from CallState.audio, which the service updates.
      CallAudioState audio = CallState.audio;
      boolean muted = audio != null && audio.isMuted();
      boolean speaker = audio != null && audio.getRoute() == CallAudioState.ROUTE_SPEAKER;
      button(row, android.R.drawable.ic_btn_speak_now, muted ? getColor(R.color.accent) : IDLE,
          getString(R.string.call_mute), v -> CallState.setMuted(!muted));
      button(row, R.drawable.ic_call_end, RED, getString(R.string.call_hang_up),
          v -> call.disconnect());
      button(row, android.R.drawable.ic_lock_silent_mode_off,
          speaker ? getColor(R.color.accent) : IDLE, getString(R.string.call_speaker),
          v -> CallState.setRoute(speaker
              ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER));
    }
    column.addView(row, new LinearLayout.LayoutParams(-1, -2));

    return root;
  }

  private static int stateText(int state) {
    if (state == Call.STATE_RINGING) return R.string.call_incoming;
    if (state == Call.STATE_ACTIVE) return R.string.call_ongoing;
    if (state == Call.STATE_HOLDING) return R.string.call_on_hold;
    return R.string.call_calling;
  }

  /** The contact photo, else the initials on an accent disc (empty for a conference). */
  private View avatar(CallInfo info) {
    GradientDrawable disc = new GradientDrawable();
    disc.setShape(GradientDrawable.OVAL);
    disc.setColor(getColor(R.color.accent));
    if (info.photo != null && !info.conference) {
      ImageView photo = new ImageView(this);
      photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
      photo.setImageURI(info.photo);
      photo.setBackground(disc);
      // Clips the square photo to the oval background.
      photo.setClipToOutline(true);
      return photo;
    }
    TextView initials = text(info.initials(), 44, 0xffffffff, true);
    initials.setGravity(Gravity.CENTER);
    initials.setBackground(disc);
    return initials;
  }

  /** Adds {@code view} to {@code parent} with the given layout size and a top margin in dp. */
  private void add(LinearLayout parent, View view, int width, int height, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.topMargin = dp(top);
    parent.addView(view, params);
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

  /** Adds a round icon button with its caption to the row. */
  private void button(
      LinearLayout row, int icon, int color, String label, View.OnClickListener onClick) {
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
    // The label also serves as the image's accessibility description.
    disc.setContentDescription(label);
    disc.setOnClickListener(onClick);
    holder.addView(disc, new LinearLayout.LayoutParams(dp(72), dp(72)));

    add(holder, text(label, 14, 0xffffffff, false), -2, -2, 10);
    // Zero width with weight 1 makes the buttons share the row equally.
    row.addView(holder, new LinearLayout.LayoutParams(0, -2, 1));
  }
}
