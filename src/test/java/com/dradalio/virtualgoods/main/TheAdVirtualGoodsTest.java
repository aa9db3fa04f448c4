/*
 * Opens the goods store with an appid extra, after the SDK has been initialised as the host app
 * does, against a local test server that holds balances and owned goods per device id. The tests
 * cover the list and its cached icons, buying with and without enough points, the counts returned
 * on leaving, and an icon that cannot be fetched. They wait in real time for the store's
 * background threads while idling the main looper in between, and read the screen by walking the
 * view tree.
 */
package com.dradalio.virtualgoods.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.dradalio.ad.WebActivity;
import com.dradalio.main.AdHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.AdServer;

/** The goods store as a host starts it (Intent with "appid"), against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class TheAdVirtualGoodsTest {
  /**
   * The server keeps balances and owned goods under this device id, so every test sets up its data
   * with it.
   */
  static final String IMEI = "860000000000001";
  TheAdVirtualGoods store;

  @Before
  public void setUp() {
    int port = AdServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    Application app = RuntimeEnvironment.getApplication();
    // The permission lets the shadowed TelephonyManager return the device id set on the next line.
    shadowOf(app).grantPermissions("android.permission.READ_PRIVILEGED_PHONE_STATE");
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    AdHelper.initAdSettings(app); // as the host does in onCreate
  }

  @After
  public void tearDown() {
    AdServer.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void listShowsGoodsBalanceAndCachedIconsAndWinOpensTheWall() throws Exception {
    AdServer.setBalance(IMEI, 12);
    open();
    // Backing out with nothing owned finishes the store immediately and returns an empty set of
    // extras.
    back(); // nothing owned: leaves at once, with no counts
    assertTrue(store.isFinishing());
    assertEquals(GoodsResult.resultCode, shadowOf(store).getResultCode());
    assertTrue(shadowOf(store).getResultIntent().getExtras().isEmpty());
    // The second open reads the icons from the cache filled by the first open.
    ListView list = open(); // the first visit cached the icons
    // The texts come in tree order: the balance line, the two tab titles, the column headings,
    // each good's name and price, and the win button.
    assertEquals("[你拥有points：12, 所有物品, 物品, points, Potion, 5, Shield, 10, Skip, 20, 赢取points]", texts().toString());
    for (int i = 0; i < 3; i++) {
      ImageView icon = all((ViewGroup) list.getChildAt(i), ImageView.class).get(0);
      assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // error.png is 48 wide
    }
    // The win button is found by its text and must start WebActivity on a wall address.
    tap(view("赢取points"));
    assertWallOpened();
  }

  @Test
  public void paidPurchaseIsOwnedAndBackHandsTheCountsBack() throws Exception {
    AdServer.setBalance(IMEI, 12);
    // Good 0 is Potion at 5 points, so a balance of 12 drops to 7 after buying it.
    buy(0);
    waitUntil(() -> { idle(); return texts().contains("你拥有points：7"); });
    assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
    assertFalse(ShadowDialog.getLatestDialog().isShowing()); // charge's spinner is closed
    back(); // detail -> list
    // The second ImageButton in the tree is the right tab, which shows the owned goods.
    tap(all(store.getWindow().getDecorView(), ImageButton.class).get(1)); // right tab: my goods
    idle();
    assertTrue(texts().contains("Potion x1"));
    back();
    waitUntil(() -> store.isFinishing());
    // The result extra maps good id "1" to its owned count "1", as SyncRunnable builds it.
    assertEquals("1", shadowOf(store).getResultIntent().getStringExtra("1"));
    // The server's record of owned goods must match what the store submitted when it finished.
    assertEquals(Map.of("1", 1), AdServer.owned(IMEI));
  }

  @Test
  public void unpaidPurchaseIsRefusedAndOpensTheWall() throws Exception {
    // No balance is set, so Shield's price of 10 exceeds the balance of 0. The purchase is
    // refused, and the wall opens instead.
    buy(1);
    assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
    waitUntil(() -> shadowOf(store).peekNextStartedActivity() != null);
    assertWallOpened();
    idle();
    assertTrue(texts().contains("你拥有points：0"));
    back();
    tap(all(store.getWindow().getDecorView(), ImageButton.class).get(1)); // my goods: none
    idle();
    // With nothing bought, the owned list has zero rows.
    assertEquals(0, all(store.getWindow().getDecorView(), ListView.class).get(0).getAdapter().getCount());
  }

  @Test
  public void anIconThatCannotBeFetchedGivesNoBitmap() {
    AdServer.stop(); // the network is down
    // With the server stopped, the fetch fails and getBitmap returns null.
    assertNull(new GoodsImageLoader().getBitmap("http://api.example/img/vg1.png", "mking011", RuntimeEnvironment.getApplication()));
  }

  ListView open() throws InterruptedException {
    // The appid extra is the host's id that the store sends with its requests.
    store = Robolectric.buildActivity(TheAdVirtualGoods.class, new Intent(RuntimeEnvironment.getApplication(),
        TheAdVirtualGoods.class).putExtra("appid", "mking01")).setup().get();
    // Idling inside the wait lets the posted state changes run while loadGoods works on its own
    // thread.
    waitUntil(() -> { idle(); return !all(store.getWindow().getDecorView(), ListView.class).isEmpty(); });
    return all(store.getWindow().getDecorView(), ListView.class).get(0);
  }

  /**
   * Opens good n's detail, presses buy, confirms, and waits for charge's answer. The main looper
   * stays still meanwhile: Robolectric's window manager is not safe to use from two threads at once,
   * and charge shows its spinner on a thread of its own.
   */
  void buy(int n) throws InterruptedException {
    // Tapping row n queues state 3, and the following idle builds the detail screen.
    tap(open().getChildAt(n));
    idle();
    tap(view("购买物品"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(); // the dialog hands the click over through the main looper
    // The purchase ends in a toast whether it succeeds or is refused, so any toast marks charge's
    // answer.
    waitUntil(() -> ShadowToast.shownToastCount() > 0);
  }

  void assertWallOpened() {
    Intent started = shadowOf(store).getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getStringExtra("responseURL").contains("/ad/wallva/"));
  }

  void back() {
    // Both key events are sent, because the back action is taken on the release.
    store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
  }

  static void idle() {
    // Runs every task that is due on the main looper without moving its clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitUntil(BooleanSupplier done) throws InterruptedException {
    // 1200 rounds of 50 ms allow up to 60 s of real time.
    for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) Thread.sleep(50); // real time: a loaded machine is slow
    assertTrue(done.getAsBoolean());
  }

  List<String> texts() {
    List<String> out = new ArrayList<>();
    for (TextView t : all(store.getWindow().getDecorView(), TextView.class)) out.add(t.getText().toString());
    return out;
  }

  View view(String text) {
    // texts and all walk the tree in the same order, so the index of a text is also the index of
    // its view. A text that is absent gives -1, and get then throws.
    return all(store.getWindow().getDecorView(), TextView.class).get(texts().indexOf(text));
  }

  /**
   * Depth-first, parent before children, so a ViewGroup that matches the type comes before its
   * descendants.
   */
  static <T extends View> List<T> all(View v, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
    return out;
  }

  static void tap(View v) {
    long t = SystemClock.uptimeMillis();
    // Both events reuse one timestamp and touch (1,1), just inside the view. The listeners act on
    // ACTION_UP.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
  }
}
