/*
 * Exercises the exchange button's dialogs end to end. setUp starts AdServer and routes the JVM's
 * HTTP traffic to its port as a proxy. Each test then drives MainMdt through GameDriver and reads
 * the dialogs through Robolectric's ShadowDialog. One test follows the two page entries into
 * WebActivity and fetches the page it loaded. The others set a balance on the server, buy items,
 * and check hp, lives, stage, the server's balance and its log of charge requests.
 */
package mk.mking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.dradalio.ad.WebActivity;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.AdServer;

/** The exchange button's dialogs, through MainMdt's own listeners, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeTest {
  static final String START = "w2 fire w2 fire w20"; // logo -> title menu -> stage 1-1
  GameDriver game;

  @Before
  public void setUp() {
    // The port AdServer.start returns becomes the http.proxyHost and http.proxyPort pair, so the
    // SDK's requests to any host reach it.
    int port = AdServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  @After
  public void tearDown() {
    game.controller.pause().stop().destroy(); // its view stops asking for frames
    AdServer.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void wallAndFeatureEntriesOpenTheirPagesAndBackLeaves() throws Exception {
    game = new GameDriver();
    String[] titles = {"Offer wall", "Featured apps"};
    for (int entry = 0; entry < 2; entry++) {
      game.run("exchange item:" + entry);
      // The entry's click starts WebActivity. Its intent is taken from the shadow and built into a
      // real activity, so its WebView can be inspected.
      Intent started = shadowOf(game.activity).getNextStartedActivity();
      WebActivity page = Robolectric.buildActivity(WebActivity.class, started).setup().get();
      // The content root holds one layout, whose first child is the WebView.
      ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
      String url = shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
      assertEquals(started.getStringExtra("responseURL"), url);
      // Fetching the URL directly also goes through the proxy, which shows what the server sent
      // back for this phone's id.
      String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(html, html.contains(titles[entry]) && html.contains("Balance: 0 points")); // the server knew the phone
      // Back is sent as a down and then an up, and the page must finish on it.
      page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertTrue(page.isFinishing());
    }
  }

  @Test
  public void balanceShowsAndPaidItemsGiveHpLifeAndSkipUntilRefused() {
    AdServer.setBalance(GameDriver.IMEI, 80);
    game = new GameDriver();
    // Outside a stage the first item is refused before any request is made, which the charge count
    // at the end relies on.
    game.run("exchange item:2 item:0"); // not in a battle
    assertEquals("只有在战斗闯关过程中才能兑换", message());
    game.run(START);
    GameScreen engine = game.activity.gameView.engine;
    GameScreen.hp = 40; // hurt
    game.run("exchange item:2");
    assertEquals("你有80个积分", String.valueOf(shadowOf(showing()).getTitle()));
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      assertTrue("the fetching spinner stays up", !(d instanceof ProgressDialog) || !d.isShowing());
    }
    game.run("item:0");
    assertEquals("兑换成功 ", message());
    assertEquals(100, GameScreen.hp);
    int lives = GameScreen.lives;
    game.run("back exchange item:2 item:1");
    assertEquals(lives + 1, GameScreen.lives);
    // Three skips are bought in a row. Each one closes the last dialog with back, buys the third
    // item, and closes again; then the next stage must load.
    for (int stage = 2; stage <= 4; stage++) { // 1-4 is a boss stage
      game.run("back exchange item:2 item:2 back");
      for (int i = 0; i < 200 && GameScreen.scene != 3; i++) game.frames(1); // the next stage loads
      assertEquals(stage, engine.stage);
    }
    // The balance goes from 80 to 5: the hp refill, the life and the three skips cost 75 points
    // together.
    assertEquals(5, AdServer.balance(GameDriver.IMEI));
    game.run("exchange item:2 item:2");
    assertEquals("boss战无法跳过", message());
    // With 5 points the server refuses the life. The request still counts as a charge, which makes
    // six in all, but neither lives nor balance change.
    game.run("back exchange item:2 item:1");
    assertEquals("余额不足", message());
    assertEquals(lives + 1, GameScreen.lives);
    assertEquals(5, AdServer.balance(GameDriver.IMEI));
    assertEquals(6, AdServer.received(AdServer.CHARGE).size()); // the refusals outside battle and in the boss fight ask nothing
  }

  @Test
  public void negativeBalanceAndUnreachableServerGiveTheirMessagesAndNothingElse() {
    // A balance of -1 makes the server report a negative balance.
    AdServer.setBalance(GameDriver.IMEI, -1);
    game = new GameDriver();
    game.run(START);
    GameScreen.hp = 40;
    game.run("exchange item:2 item:0");
    assertEquals("余额小于0", message());
    // The proxy properties still point at the stopped server's port, so the next request cannot
    // connect.
    AdServer.stop();
    game.run("back exchange item:2 item:0");
    assertEquals("连接失败", message());
    // Neither failure gave hp back.
    assertEquals(40, GameScreen.hp);
  }

  /** The latest dialog showing, less the SDK's spinners. */
  static AlertDialog showing() {
    // Later entries of getShownDialogs are newer, so the last AlertDialog still showing wins.
    // ProgressDialogs are passed over, because the SDK's spinner can open after the answer dialog.
    AlertDialog last = null;
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && !(d instanceof ProgressDialog)) last = (AlertDialog) d;
    }
    return last;
  }

  static String message() {
    // The message is turned into a String so assertions compare text whatever CharSequence type it
    // is.
    return String.valueOf(shadowOf(showing()).getMessage());
  }
}
