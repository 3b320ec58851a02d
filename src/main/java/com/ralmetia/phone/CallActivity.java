/*
 * Runs the full-screen in-call screen: it builds every view once, then redraws from the current
 * primary call each time the call manager reports a change, on a new intent, and through a
 * one-second status tick. Button, touch and hardware-key handlers act on CallManager.primary() at
 * the moment of the event, not on the call last drawn. A main-thread handler carries the tick, the
 * short-DTMF stop and the delayed close, and onDestroy clears all three. The proximity wake lock
 * is taken and dropped by refresh, depending on the audio route, the call state and a preference.
 */
package com.ralmetia.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Full-screen in-call screen: header, ringing actions, active call grid, DTMF pad. */
public class CallActivity extends Activity implements CallManager.Listener {

  /**
   * View references are filled once by build(); refresh() and the action methods only update them,
   * so they must not be used before build() has run.
   */
  TextView avatar, nameT, numT, statusT, simT, dtmfT;
  ImageView bAnswer, bDecline, bEnd, bSilence, bSms;
  LinearLayout bSpeaker, bBt, bMute, bHold, bPad, bSwap, bScreen, ringingBox, activeBox, padBox, starPound, swapRow, silenceCol;
  /**
   * Created lazily by acquireProx() and stays null if the device does not support the proximity
   * level; it is released by refresh() and onDestroy().
   */
  PowerManager.WakeLock prox;
  Ui.Pal p;
  /**
   * The tick, stopTone and the delayed finish check are all posted here, so the single
   * removeCallbacksAndMessages(null) in onDestroy cancels every one of them.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Compared by identity in refresh() to detect that the primary call changed, for example after a
   * swap, so per-call state can be reset.
   */
  Call shown;
  String shownNum, shownName;
  /**
   * lastRinging makes focus move only on a ringing transition; endingScheduled lets only one close
   * timer be pending; selectShown keeps the SIM chooser from opening twice for the same call.
   */
  boolean lastRinging = false, silenced = false, padOn = false, endingScheduled = false, selectShown = false;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Ui.setup(this);
    p = Ui.pal(this);
    // From API 27 the activity methods replace the window flags used on older releases; both paths
    // show the screen over the lock screen and wake the display.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    // build() must run before the listener is registered and before refresh(), because changed()
    // calls refresh() and refresh() reads the views.
    build();
    CallManager.add(this);
    refresh();
    // Starts the self-rescheduling status tick; nothing stops it except the handler clear in
    // onDestroy.
    handler.postDelayed(tick, 1000);
  }

  // Bubble needs to know when we're not visible (e.g. screen off, home pressed).
  @Override protected void onStart() { super.onStart(); CallManager.uiVisible = true; updateBubble(); }
  @Override protected void onStop() { super.onStop(); CallManager.uiVisible = false; updateBubble(); }
  private void updateBubble() { CallBubble.update(this); }

  /**
   * A relaunch reuses this activity, so the screen is redrawn from whatever call is primary now.
   */
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); refresh(); }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters before the handler is cleared so no later change callback can reach views of a
    // destroyed activity.
    CallManager.remove(this);
    handler.removeCallbacksAndMessages(null);
    releaseProx();
  }

  // ---------------- building the screen ----------------

  // Equal-weight column in a horizontal row.
  private LinearLayout.LayoutParams weightedParams(float w) {
    // Zero width plus a weight makes the row split its width among children in proportion to their
    // weights.
    return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w);
  }
  // Weighted grid cell with a small margin around it.
  private LinearLayout.LayoutParams tileLp() {
    LinearLayout.LayoutParams q = weightedParams(1);
    int m = Ui.dp(this, 4);
    q.setMargins(m, m, m, m);
    return q;
  }
  private LinearLayout row() {
    LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); return r;
  }
  private LinearLayout tile(int icon, String label) {
    // The chip helper is shared with setOn(), Ui.chipSet and Ui.chipText, which recolour and
    // relabel these tiles later.
    return Ui.chip(this, icon, label, true, p.surface, p.text, 12);
  }
  // in-call action button with the caption underneath
  private LinearLayout captioned(ImageView btn, String caption) {
    // Child 0 is the button and child 1 is the caption; setSilenceCaption depends on this order.
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
    int sz = Ui.dp(this, 78);
    col.addView(btn, new LinearLayout.LayoutParams(sz, sz));
    TextView t = Ui.tv(this, caption, 14, p.sub, true); t.setGravity(Gravity.CENTER);
    t.setPadding(0, Ui.dp(this, 6), 0, 0); col.addView(t); return col;
  }

  void build() {
    FrameLayout frame = new FrameLayout(this);
    GradientDrawable bg = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Ui.mix(p.accent, p.bg, 0.22f), p.bg });
    frame.setBackground(bg);

    // fillViewport lets short content still fill the screen, while a tall layout with the DTMF pad
    // open can scroll.
    ScrollView sv = new ScrollView(this);
    sv.setFillViewport(true);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    int pd = Ui.dp(this, 14);
    root.setPadding(pd, Ui.dp(this, 20), pd, pd);
    sv.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // avatar with soft rings
    FrameLayout ring = new FrameLayout(this);
    ring.setBackground(Ui.oval(Ui.mix(p.accent, p.bg, 0.22f)));
    avatar = Ui.tv(this, "?", 34, 0xFFFFFFFF, true);
    avatar.setGravity(Gravity.CENTER);
    avatar.setBackground(Ui.oval(p.accent));
    int inner = Ui.dp(this, 88);
    int outer = Ui.dp(this, 112);
    FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER);
    ring.addView(avatar, ip);
    root.addView(ring, new LinearLayout.LayoutParams(outer, outer));

    nameT = Ui.tv(this, "", 28, p.text, true); nameT.setGravity(Gravity.CENTER);
    nameT.setPadding(0, Ui.dp(this, 12), 0, 0); root.addView(nameT);
    numT = Ui.tv(this, "", 16, p.sub, false); numT.setGravity(Gravity.CENTER);
    numT.setTextDirection(View.TEXT_DIRECTION_LTR);   // phone numbers read left-to-right
    root.addView(numT);
    statusT = Ui.tv(this, "", 17, p.accent, true); statusT.setGravity(Gravity.CENTER);
    statusT.setPadding(Ui.dp(this, 16), Ui.dp(this, 5), Ui.dp(this, 16), Ui.dp(this, 5));
    statusT.setBackground(Ui.round(this, Ui.mix(p.accent, p.bg, 0.18f), 20));
    LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    stp.topMargin = Ui.dp(this, 10); root.addView(statusT, stp);
    simT = Ui.tv(this, "", 12, p.sub, false); simT.setGravity(Gravity.CENTER);
    simT.setPadding(0, Ui.dp(this, 4), 0, 0); root.addView(simT);
    dtmfT = Ui.tv(this, "", 14, p.sub, false); dtmfT.setGravity(Gravity.CENTER);
    dtmfT.setTextDirection(View.TEXT_DIRECTION_LTR);   // DTMF digits are LTR
    root.addView(dtmfT);

    // ---- ringing actions (each big button captioned underneath) ----
    ringingBox = new LinearLayout(this); ringingBox.setOrientation(LinearLayout.VERTICAL);
    LinearLayout r1 = row(); r1.setGravity(Gravity.CENTER);
    bAnswer = Ui.circle(this, R.drawable.ic_call, p.green, 0xFFFFFFFF, 78);
    bDecline = Ui.circle(this, R.drawable.ic_call_end, p.red, 0xFFFFFFFF, 78);
    r1.addView(captioned(bAnswer, "ענה"), weightedParams(1));
    r1.addView(captioned(bDecline, "דחה"), weightedParams(1));
    ringingBox.addView(r1);
    bSilence = Ui.circle(this, R.drawable.ic_volume_off, p.amber, 0xFF1A1200, 78);
    bSms = Ui.circle(this, R.drawable.ic_message, p.accent, p.onAccent, 78);
    LinearLayout r2 = row(); r2.setGravity(Gravity.CENTER);
    silenceCol = captioned(bSilence, "השתק צלצול");
    r2.addView(silenceCol, weightedParams(1));
    r2.addView(captioned(bSms, "דחה עם הודעה"), weightedParams(1));
    LinearLayout.LayoutParams r2p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    r2p.topMargin = Ui.dp(this, 18); ringingBox.addView(r2, r2p);
    LinearLayout.LayoutParams rb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    rb.topMargin = Ui.dp(this, 22); root.addView(ringingBox, rb);

    // ---- active: a 3-row control grid ----
    activeBox = new LinearLayout(this); activeBox.setOrientation(LinearLayout.VERTICAL);
    bSpeaker = tile(R.drawable.ic_volume_up, "רמקול");
    bBt = tile(R.drawable.ic_bluetooth, "בלוטות'");
    bMute = tile(R.drawable.ic_mic_off, "השתק");
    bHold = tile(R.drawable.ic_pause, "המתנה");
    bPad = tile(R.drawable.ic_dialpad, "מקשים");
    bSwap = tile(R.drawable.ic_swap, "החלף שיחה");
    bScreen = tile(R.drawable.ic_screen_off, "כבה מסך");
    LinearLayout a1 = row(); LinearLayout a2 = row(); swapRow = row();
    a1.addView(bSpeaker, tileLp()); a1.addView(bBt, tileLp()); a1.addView(bMute, tileLp());
    a2.addView(bHold, tileLp()); a2.addView(bPad, tileLp()); a2.addView(bScreen, tileLp());
    // Two empty views fill the other grid cells so the swap tile keeps the same one-third width as
    // the tiles above.
    swapRow.addView(bSwap, tileLp()); swapRow.addView(new View(this), tileLp()); swapRow.addView(new View(this), tileLp());
    activeBox.addView(a1); activeBox.addView(a2); activeBox.addView(swapRow);
    // optional * and # keys in the call, so the DTMF pad doesn't have to be opened
    starPound = row();
    // With only two weighted cells here, each of these keys takes half the row.
    starPound.addView(keyBtn("*"), tileLp()); starPound.addView(keyBtn("#"), tileLp());
    activeBox.addView(starPound);
    // DTMF pad (hidden until "keys" is pressed)
    padBox = new LinearLayout(this); padBox.setOrientation(LinearLayout.VERTICAL);
    String[][] keys = { {"1","2","3"},{"4","5","6"},{"7","8","9"},{"*","0","#"} };
    for (String[] kr : keys) { LinearLayout rr = row(); for (String k : kr) rr.addView(keyBtn(k), tileLp()); padBox.addView(rr); }
    padBox.setVisibility(View.GONE);
    activeBox.addView(padBox);
    bEnd = Ui.circle(this, R.drawable.ic_call_end, p.red, 0xFFFFFFFF, 78);
    LinearLayout endCol = captioned(bEnd, "סיים שיחה");
    LinearLayout.LayoutParams eb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    eb.gravity = Gravity.CENTER_HORIZONTAL; eb.topMargin = Ui.dp(this, 16); activeBox.addView(endCol, eb);
    LinearLayout.LayoutParams ab = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    ab.topMargin = Ui.dp(this, 18); root.addView(activeBox, ab);

    // wiring
    bScreen.setOnClickListener(v -> screenOff());
    // Each handler looks up the primary call when tapped and does nothing if there is none, so a
    // tap after the call ends is harmless.
    bAnswer.setOnClickListener(v -> { Call c = CallManager.primary(); if (c != null) c.answer(VideoProfile.STATE_AUDIO_ONLY); });
    bDecline.setOnClickListener(v -> { Call c = CallManager.primary(); if (c != null) c.reject(false, null); });
    bEnd.setOnClickListener(v -> { Call c = CallManager.primary(); if (c != null) c.disconnect(); });
    bSilence.setOnClickListener(v -> silence());
    bSms.setOnClickListener(v -> rejectWithMessage());
    bSpeaker.setOnClickListener(v -> toggleSpeaker());
    bBt.setOnClickListener(v -> toggleBt());
    // If no audio state is known yet, the tap mutes; otherwise it flips the current mute state.
    bMute.setOnClickListener(v -> { CallAudioState as = audioState(); if (CallManager.service != null) CallManager.service.setMuted(as == null || !as.isMuted()); });
    bHold.setOnClickListener(v -> { Call c = CallManager.primary(); if (c == null) return; if (c.getState() == Call.STATE_HOLDING) c.unhold(); else c.hold(); });
    bPad.setOnClickListener(v -> { padOn = !padOn; refresh(); });
    // Swapping holds the current primary call and resumes the other one; with only one call
    // nothing happens.
    bSwap.setOnClickListener(v -> { Call c = CallManager.primary(), o = c == null ? null : CallManager.other(c); if (c != null && o != null) { c.hold(); o.unhold(); } });

    frame.addView(sv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(frame);
  }

  TextView keyBtn(String k) {
    TextView t = Ui.btn(this, k, p.surface, p.text, 20);
    // Returning false leaves the view's normal press handling running; down starts a tone and
    // records the digit, and up or cancel stops the tone.
    t.setOnTouchListener((v, ev) -> {
      Call c = CallManager.primary(); if (c == null) return false;
      if (ev.getAction() == MotionEvent.ACTION_DOWN) { tone(c, k.charAt(0)); dtmf.append(k); dtmfT.setText(dtmf.toString()); }
      else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) c.stopDtmfTone();
      return false; });
    t.setBackground(Ui.stateBg(this, p.surface, 18)); return t;
  }

  // ---- actions ----
  void screenOff() {
    // If locking throws, a toast is shown; without the admin permission the user is first asked to
    // enable it.
    if (LockAdmin.active(this)) { try { LockAdmin.lock(this); } catch (Exception e) { Ui.toast(this, "כיבוי המסך נכשל"); } }
    else LockAdmin.confirmEnable(this); // ask for the lock permission first
  }
  /**
   * Changes the caption under the silence button, which captioned() puts at child index 1.
   */
  void setSilenceCaption(String t) { ((TextView) silenceCol.getChildAt(1)).setText(t); }
  /**
   * Digits sent during the current call, shown in dtmfT; cleared when the shown call changes.
   */
  StringBuilder dtmf = new StringBuilder();
  /**
   * Looks up the primary call when it runs, so a call that ended in the meantime is skipped.
   */
  final Runnable stopTone = () -> { Call c = CallManager.primary(); if (c != null) c.stopDtmfTone(); };
  void tone(Call c, char ch) {
    c.playDtmfTone(ch);
    // With short tones enabled, which is the default, every press cancels the previous stop timer
    // and schedules a new one, so each tone lasts about 120 ms after its own press; otherwise the
    // tone lasts until key up or touch up.
    if (Prefs.b(this, "dtmf_short", true)) { handler.removeCallbacks(stopTone); handler.postDelayed(stopTone, 120); }
  }
  void silence() {
    // A failed silence is ignored, but the flag and caption are still set, so status text and key
    // handling treat the ringer as silenced.
    try { ((TelecomManager) getSystemService(TELECOM_SERVICE)).silenceRinger(); } catch (Exception ignored) {}
    silenced = true; setSilenceCaption("הצלצול הושתק");
    Ui.toast(this, "הצלצול הושתק");
  }

  void rejectWithMessage() {
    String def = "אני לא יכול/ה לדבר כרגע, אחזור אליך בהקדם.\nאני בפגישה, אחזור אליך.\nאפשר לשלוח הודעה במקום?";
    // Replies are stored as newline-separated text; for example "Busy\n  \nLater " gives the two
    // choices "Busy" and "Later", because blank lines are dropped and each entry is trimmed.
    String[] msgs = Prefs.s(this, "quick_replies", def).split("\n");
    ArrayList<String> l = new ArrayList<>();
    for (String m : msgs) if (!m.trim().isEmpty()) l.add(m.trim());
    // With no usable replies no sheet opens, and the call keeps ringing.
    if (l.isEmpty()) return;
    String[] arr = l.toArray(new String[0]);
    Ui.sheet(this, "דחייה עם הודעה", null, arr, i -> {
      Call c = CallManager.primary(); if (c != null) c.reject(true, arr[i]); });
  }

  // ---- audio ----
  CallAudioState audioState() {
    // A cached audio state from the call manager wins; the service is asked only when there is
    // none, and null means no state is available.
    if (CallManager.audio != null) return CallManager.audio;
    return CallManager.service != null ? CallManager.service.getCallAudioState() : null;
  }
  void toggleSpeaker() {
    CallAudioState as = audioState(); if (CallManager.service == null) return;
    // An unknown state counts as not on speaker, so the first tap switches to speaker.
    boolean on = as != null && as.getRoute() == CallAudioState.ROUTE_SPEAKER;
    CallManager.service.setAudioRoute(on ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER);
  }
  void toggleBt() {
    CallAudioState as = audioState(); if (CallManager.service == null || as == null) return;
    // Bluetooth is offered only when the supported-route mask includes it; turning it off returns
    // audio to the wired headset or earpiece route.
    if ((as.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) == 0) { Ui.toast(this, "אין התקן בלוטות' מחובר"); return; }
    boolean on = as.getRoute() == CallAudioState.ROUTE_BLUETOOTH;
    CallManager.service.setAudioRoute(on ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_BLUETOOTH);
  }

  // ---- state ----
  String statusFor(Call c) {
    switch (c.getState()) {
      case Call.STATE_DIALING: return "מחייג…";
      case Call.STATE_RINGING: return silenced ? "שיחה נכנסת (הושתק)" : "שיחה נכנסת";
      case Call.STATE_HOLDING: return "בהמתנה";
      case Call.STATE_ACTIVE: {
        // Elapsed time comes from the connect timestamp; for example, a call connected 75,000 ms
        // ago gives 75 seconds, and a missing timestamp of zero or less gives 0.
        long ct = c.getDetails().getConnectTimeMillis();
        long sec = ct > 0 ? (System.currentTimeMillis() - ct) / 1000 : 0;
        return CallLogRepo.dur(sec);
      }
      case Call.STATE_DISCONNECTED: return "השיחה הסתיימה";
      case Call.STATE_SELECT_PHONE_ACCOUNT: return "בחירת סים…";
      case Call.STATE_CONNECTING: return "מתחבר…";
      case Call.STATE_DISCONNECTING: return "מסיים…";
      default: return "";
    }
  }
  void setOn(LinearLayout t, boolean on) {
    // A tile that is on uses the accent colours, and one that is off uses the surface colours.
    Ui.chipSet(this, t, on ? p.accent : p.surface, on ? p.onAccent : p.text);
  }

  final Runnable tick = new Runnable() { @Override public void run() {
    // Only the status line is updated each second, which keeps the active-call timer running
    // between change callbacks.
    Call c = CallManager.primary(); if (c != null) statusT.setText(statusFor(c));
    handler.postDelayed(this, 1000); } };

  /**
   * Every change reported by the call manager redraws the whole screen.
   */
  @Override public void changed() { refresh(); }

  void refresh() {
    Call c = CallManager.primary();
    // With no primary call the screen closes after 900 ms, but only if there is still no call
    // then; otherwise the flag is cleared and the screen stays.
    if (c == null) {
      statusT.setText("השיחה הסתיימה"); releaseProx();
      // Close shortly after (but only once!) — so an unexpected brief dip doesn't
      // close the screen while the second call is still alive.
      if (!endingScheduled) {
        endingScheduled = true;
        handler.postDelayed(() -> {
          if (CallManager.primary() == null) finish();
          else endingScheduled = false;             // a call came back — keep the screen open
        }, 900);
      }
      return;
    }
    // A live call cancels the pending close state, so a later drop can schedule a fresh timer.
    endingScheduled = false;
    if (c != shown) {                       // shown call changed (e.g. after a swap)
      shown = c; shownNum = CallManager.numberOf(c); shownName = CallManager.nameOf(this, c);
      // Per-call state, namely the digits, the silence flag and caption, and the SIM chooser
      // guard, is reset only when a different call becomes the one shown.
      dtmf.setLength(0); dtmfT.setText(""); silenced = false; selectShown = false;
      setSilenceCaption("השתק צלצול");
    }
    boolean hasNum = shownNum != null && !shownNum.isEmpty();
    // When a name is known it is shown large with the number below; a number alone goes in the
    // name slot and the number line is hidden; with neither, a hidden-number label is shown.
    nameT.setText(shownName != null ? shownName : (hasNum ? shownNum : "מספר חסוי"));
    numT.setText(shownName != null && hasNum ? shownNum : "");
    numT.setVisibility(shownName != null && hasNum ? View.VISIBLE : View.GONE);
    // The avatar shows the first UTF-16 unit of the name, or "?" when there is no name.
    avatar.setText(shownName != null && !shownName.isEmpty() ? shownName.substring(0, 1) : "?");

    int st = c.getState();
    statusT.setText(statusFor(c));

    boolean ringing = st == Call.STATE_RINGING;
    ringingBox.setVisibility(ringing ? View.VISIBLE : View.GONE);
    activeBox.setVisibility(ringing ? View.GONE : View.VISIBLE);
    // when ringing, shift the focus so the DPAD doesn't wander to "end call"
    if (ringing != lastRinging) { lastRinging = ringing; (ringing ? bAnswer : bEnd).requestFocus(); }

    PhoneAccountHandle ah = null;
    // A failure reading the account handle leaves it null, and null is passed to the SIM name
    // lookup.
    try { ah = c.getDetails().getAccountHandle(); } catch (Exception ignored) {}
    simT.setText(SimManager.nameOfHandle(ah));

    CallAudioState as = audioState();
    boolean spk = as != null && as.getRoute() == CallAudioState.ROUTE_SPEAKER;
    boolean bt = as != null && as.getRoute() == CallAudioState.ROUTE_BLUETOOTH;
    boolean muted = as != null && as.isMuted();
    boolean btOk = as != null && (as.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0;
    // The Bluetooth tile is dimmed to half opacity when no Bluetooth route is supported, but it
    // stays tappable and toggleBt() then shows a toast.
    setOn(bSpeaker, spk); setOn(bBt, bt); bBt.setAlpha(btOk ? 1f : 0.5f); setOn(bMute, muted);
    boolean held = st == Call.STATE_HOLDING;
    // A held call turns the hold tile into a highlighted resume tile with a play icon and a
    // different label.
    Ui.chipSet(this, bHold, held ? R.drawable.ic_play : R.drawable.ic_pause, held ? p.accent : p.surface, held ? p.onAccent : p.text);
    Ui.chipText(bHold, held ? "חזרה לשיחה" : "המתנה");
    setOn(bPad, padOn);
    // The swap row appears only when the call manager reports a second call beside the primary
    // one.
    swapRow.setVisibility(CallManager.other(c) != null ? View.VISIBLE : View.GONE);
    padBox.setVisibility(padOn ? View.VISIBLE : View.GONE);
    // * and # instead of DPAD when the pad is closed and the option is on
    starPound.setVisibility(!padOn && Prefs.b(this, "incall_keys", false) ? View.VISIBLE : View.GONE);

    // The chooser opens once per shown call; selectShown is cleared only when the shown call
    // changes.
    if (st == Call.STATE_SELECT_PHONE_ACCOUNT && !selectShown) { selectShown = true; chooseAccount(c); }

    // Proximity lock turns the screen off at the ear so the cheek doesn't press buttons
    boolean want = Prefs.b(this, "proximity", true) && !spk && !bt && (st == Call.STATE_ACTIVE || st == Call.STATE_DIALING);
    if (want) acquireProx(); else releaseProx();
  }

  void chooseAccount(Call c) {
    List<SimManager.Sim> sims = SimManager.sims(this);
    // With no SIM to choose, the call that is waiting for an account is disconnected.
    if (sims.isEmpty()) { c.disconnect(); return; }
    String[] l = new String[sims.size()];
    for (int i = 0; i < l.length; i++) l[i] = sims.get(i).name;
    AlertDialog d = Ui.sheet(this, "חיוג באמצעות איזה סים?", null, l, i -> {
      // The false argument selects the account for this call only, without making it the default.
      c.phoneAccountSelected(sims.get(i).handle, false); });
    // Dismissing the chooser disconnects the call, since it cannot go ahead without an account.
    d.setOnCancelListener(dd -> c.disconnect());
  }

  void acquireProx() {
    try {
      if (prox == null) { PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
          prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ralmetia:prox"); }
      // The lock is acquired only if it is not already held, so repeated refreshes do not stack
      // acquisitions; any failure is ignored.
      if (prox != null && !prox.isHeld()) prox.acquire();
    } catch (Exception ignored) {}
  }
  void releaseProx() { try { if (prox != null && prox.isHeld()) prox.release(); } catch (Exception ignored) {} }

  // ---- configurable keys during the call ----
  // key codes that act as * and # when soft keys are enabled (defaults: left and right soft key)
  static int starKey(Context c) { return Prefs.i(c, "key_star", 1); }
  static int poundKey(Context c) { return Prefs.i(c, "key_pound", 2); }
  char keyChar(int k) {
    // Digit codes are consecutive, so for example KEYCODE_0 + 7 maps to '7'. Digits, star and
    // pound are checked before the configured soft keys, so a soft-key setting cannot override
    // them.
    if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) return (char) ('0' + (k - KeyEvent.KEYCODE_0));
    if (k == KeyEvent.KEYCODE_STAR) return '*';
    if (k == KeyEvent.KEYCODE_POUND) return '#';
    if (Prefs.b(this, "softkeys", false)) {       // by default left SoftKey = *, right = #
      if (k == starKey(this)) return '*'; if (k == poundKey(this)) return '#';
    }
    // Zero means the key has no DTMF meaning; onKeyDown and onKeyUp then pass it to the default
    // handling.
    return 0;
  }

  @Override public boolean onKeyDown(int k, KeyEvent e) {
    Call c = CallManager.primary();
    if (c != null) {
      int st = c.getState();
      // The call key answers a ringing call as audio only.
      if (k == KeyEvent.KEYCODE_CALL && st == Call.STATE_RINGING) { c.answer(VideoProfile.STATE_AUDIO_ONLY); return true; }
      // While ringing + "any key silences", any key silences (except call/end call/power)
      if (st == Call.STATE_RINGING && Prefs.b(this, "key_silence", false)
          && k != KeyEvent.KEYCODE_CALL && k != KeyEvent.KEYCODE_ENDCALL && k != KeyEvent.KEYCODE_POWER) {
        // Only the first press of an unsilenced ringer calls silence(); repeats and later presses
        // are still consumed so they reach nothing else.
        if (!silenced && e.getRepeatCount() == 0) silence();
        return true;
      }
      char ch = keyChar(k);
      // Mapped keys are always consumed, but they send a tone and record the digit only on the
      // first press and only when the call is not ringing.
      if (ch != 0) { if (st != Call.STATE_RINGING && e.getRepeatCount() == 0) { tone(c, ch); dtmf.append(ch); dtmfT.setText(dtmf.toString()); } return true; }
    }
    return super.onKeyDown(k, e);
  }
  @Override public boolean onKeyUp(int k, KeyEvent e) {
    // Every mapped key stops the primary call's tone on release, even if no tone was started, and
    // the release is consumed.
    if (keyChar(k) != 0) { Call c = CallManager.primary(); if (c != null) c.stopDtmfTone(); return true; }
    return super.onKeyUp(k, e);
  }
}
