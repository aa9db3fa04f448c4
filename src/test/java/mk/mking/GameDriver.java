/*
 * Wraps one MainMdt activity for the tests. The constructor gives Robolectric's TelephonyManager a
 * device id, then builds and starts the activity. Time advances only through frames: it sleeps
 * real time, idles the main looper by the same span and draws the decor view. Every press, back
 * and item call therefore ends with at least one frame. run parses a key script into these calls,
 * and save writes a numbered PNG after each token when frameDir is set.
 */
package mk.mking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts MainMdt as Android would, presses its real on-screen buttons and Back, and
 * draws the window a frame at a time (the game advances at most once per 50 ms of real time, on a MyView draw), optionally writing
 * each step's frame as a PNG.
 */
final class GameDriver {
  static final String QUALIFIERS = "w640dp-h360dp-land-mdpi";
  /** The phone's IMEI, which the ad SDK sends to its server (Robolectric's phone has none). */
  static final String IMEI = "860000000000001";

  final ActivityController<MainMdt> controller;
  final MainMdt activity;
  final View window;
  File frameDir;
  /**
   * Counter for save's file names, so the frames sort in the order they were written.
   */
  int step;

  GameDriver() {
    // The device id is set before the activity is built, so it is in place whenever MainMdt or the
    // SDK reads it.
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
        .setDeviceId(IMEI);
    controller = Robolectric.buildActivity(MainMdt.class).setup();
    activity = controller.get();
    window = activity.getWindow().getDecorView();
  }

  /** Draws n frames, about 55 ms apart in real time, as the game's own timers expect. */
  GameDriver frames(int n) {
    for (int i = 0; i < n; i++) {
      // Both steps are needed. The game steps on real elapsed time, and 55 ms is more than its 50
      // ms step. Posted callbacks and redraws run only when Robolectric's paused main looper is
      // idled.
      sleep(55);
      shadowOf(Looper.getMainLooper()).idleFor(55, TimeUnit.MILLISECONDS);
      draw();
    }
    return this;
  }

  Bitmap draw() {
    // A showing dialog has its own window, which is not part of the activity's decor view. It is
    // painted on top of the decor view afterwards.
    View v = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null;
    Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    window.draw(c);
    if (v != null) {
      // Centres the dialog; e.g. a 300x200 dialog over the 640x360 window is shifted by 170 and
      // 80.
      c.translate((window.getWidth() - v.getWidth()) / 2f, (window.getHeight() - v.getHeight()) / 2f);
      v.draw(c);
    }
    return b;
  }

  /** The game's own 240x320 buffer as MyView last drew it. */
  Bitmap screen() {
    return activity.gameView.buffer;
  }

  Button button(String name) {
    switch (name) {
      case "left": return activity.btnLeft;
      case "right": return activity.btnRight;
      case "up": return activity.btnUp;
      case "down": return activity.btnDown;
      case "soft1": return activity.btnSoft1;
      case "soft2": return activity.btnSoft2;
      case "fire": return activity.btnFire;
      case "1": return activity.btn1;
      case "3": return activity.btn3;
      case "7": return activity.btn7;
      case "9": return activity.btn9;
      case "0": return activity.btn0;
      case "exchange": return activity.btnExchange;
      case "help": return activity.btnHelp;
      default: throw new IllegalArgumentException("no button " + name);
    }
  }

  /** A direction button held for the given frames, through its touch listener; others clicked. */
  GameDriver press(String name, int holdFrames) {
    Button b = button(name);
    // Direction buttons are driven through their touch listener: a down, then the hold frames,
    // then an up. The other buttons take a click.
    if (b == activity.btnLeft || b == activity.btnRight || b == activity.btnUp || b == activity.btnDown) {
      touch(b, MotionEvent.ACTION_DOWN);
      // Math.max keeps at least one frame, so a hold of 0 still lets the game see the press.
      frames(Math.max(1, holdFrames));
      touch(b, MotionEvent.ACTION_UP);
    } else {
      b.performClick();
      frames(Math.max(1, holdFrames));
    }
    return this;
  }

  GameDriver press(String name) {
    return press(name, 1);
  }

  GameDriver back() {
    // Calls MainMdt's own key handlers directly, a down then an up.
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    return frames(1);
  }

  /** Picks entry n of the latest list dialog that is showing (the SDK's spinners may come later). */
  GameDriver item(int n) {
    ListView list = null;
    // The last showing AlertDialog that has a ListView wins. A spinner shown later has no list and
    // is passed over.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
        list = ((AlertDialog) d).getListView();
      }
    }
    // The adapter supplies the row's view, and performItemClick runs the list's item listener with
    // both position and id set to n.
    list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
    return frames(1);
  }

  private void touch(View v, int action) {
    long t = SystemClock.uptimeMillis();
    // Touches the centre of the view in the view's own coordinates, with no meta state.
    MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  /**
   * Runs a key sequence: tokens separated by spaces or commas. A button name (left right up down
   * soft1 soft2 fire 1 3 7 9 0 exchange help) presses it, "name:N" holds it or waits N frames
   * after it, "back" presses Back, "item:N" picks dialog entry N, "wN" waits N frames, and
   * "[keys]*N" runs the bracketed keys N times, "boss:N" fights the boss for up to N presses.
   */
  void run(String keys) {
    // The pattern excludes brackets inside the group, so the innermost group is expanded first,
    // again until none are left; e.g. "[left w2]*2 fire" becomes "left w2 left w2 fire".
    for (java.util.regex.Matcher m; (m = java.util.regex.Pattern.compile("\\[([^\\[\\]]*)\\]\\*(\\d+)").matcher(keys)).find(); ) {
      keys = keys.substring(0, m.start()) + (m.group(1) + " ").repeat(Integer.parseInt(m.group(2))) + keys.substring(m.end());
    }
    for (String token : keys.trim().split("[\\s,]+")) {
      // An empty script or a leading comma gives an empty token, which is skipped.
      if (token.isEmpty()) continue;
      String[] p = token.split(":");
      // n defaults to 1, so "fire" is pressed for one frame and "fire:3" for three. For item and
      // boss, n is the entry index or the press limit.
      int n = p.length > 1 ? Integer.parseInt(p[1]) : 1;
      if (p[0].equals("back")) back();
      else if (p[0].equals("item")) item(n);
      else if (p[0].equals("boss")) fightBoss(n);
      else if (p[0].matches("w\\d+")) frames(Integer.parseInt(p[0].substring(1)));
      else press(p[0], n);
      // Every token, waits included, writes a frame named after itself when frameDir is set.
      save(token);
    }
  }

  /**
   * Fights the boss as a player would, for up to n presses or until it falls: fire through its
   * talks, walk to it and face it, then attack; writes a frame every 10 presses.
   */
  void fightBoss(int n) {
    GameScreen engine = activity.gameView.engine;
    // Stops as soon as there is no boss or its hp is 0 or less, so n is only an upper bound.
    for (int i = 0; i < n && engine.boss != null && engine.boss.hp > 0; i++) {
      int dx = engine.boss.x - GameScreen.player.x;
      // Any subState other than 1 means no play yet, so fire is pressed to move the talk on.
      if (GameScreen.subState != 1) press("fire", 3);
      else if (Math.abs(dx) > 40 || dx > 0 != (GameScreen.player.facing == 0)) press(dx > 0 ? "right" : "left");
      else press("fire", 2);
      if (i % 10 == 9) save("boss");
    }
  }

  void save(String name) {
    if (frameDir == null) return;
    frameDir.mkdirs();
    // E.g. step 7 with token "item:2" in scene 3 gives 007-item_2-scene3.png. The colon is
    // replaced for file names.
    String file = String.format("%03d-%s-scene%d.png", step++, name.replace(':', '_'), GameScreen.scene);
    try (FileOutputStream out = new FileOutputStream(new File(frameDir, file))) {
      // Saves the composed window, dialog included, rather than the game's own buffer.
      draw().compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Sets the interrupt flag again so callers can still see it.
      Thread.currentThread().interrupt();
    }
  }
}
