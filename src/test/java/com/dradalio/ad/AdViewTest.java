/*
 * Runs the game's main activity under Robolectric with every HTTP request sent through a local
 * test server. Each test waits in real time for the banner's background work and counts the ad
 * views stored in LocalStore. The tests cover refreshing the banner, opening an ad on tap, drawing
 * from the picture cache, resuming partial downloads and uploading stored views at the next start.
 * tearDown must stop the countdown loops before the server goes away.
 */
package com.dradalio.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.dradalio.main.AdScheduler;
import com.dradalio.main.AdSdk;
import com.dradalio.stats.AdManager;
import com.dradalio.tool.AdDetailDb;
import com.dradalio.tool.LocalStore;
import com.dradalio.tool.ResponseAdDb;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import mk.mking.MainMdt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.AdServer;

/** The banner as the game's layout (main.xml) places it: MainMdt inflates AdView, which starts AdSdk. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest {
  @Before
  public void setUp() {
    // The server starts on a free port, and naming it as the HTTP proxy routes the SDK's requests
    // to it whatever host they name.
    int port = AdServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    AdManager.pvCount = 0; // a static of the app's process; each test is a fresh install
  }

  @After
  public void tearDown() throws InterruptedException {
    AdManager.enabled = false; // ends this test's CountdownTask loops, which check it each second
    // 1100 ms is just over the loops' one-second check, so they see enabled=false and end before
    // the next test starts.
    Thread.sleep(1100);
    // Restored to 30 because the first test shortens it to 3, and the value is static.
    AdSdk.refreshInterval = 30;
    AdServer.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Runs the main looper in real time until cond holds (10 s at most). */
  private static void waitFor(BooleanSupplier cond) throws InterruptedException {
    // Each round sleeps in real time so background threads progress, then advances the main
    // looper's clock by the same 50 ms so that posted UI work and delayed messages run as well.
    for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }
    assertTrue(cond.getAsBoolean());
  }

  private static int shown(MainMdt game) {
    // Counts the stored views by splitting on the key. n occurrences give n+1 pieces, so two
    // stored views give 3 - 1 = 2.
    return LocalStore.read(game).split("\"ad_id\"").length - 1;
  }

  @Test
  public void layoutShowsCountsRefreshesAndATapOpensTheAd() throws Exception {
    // A 3-second refresh lets the first ad expire, and the second arrive, well within waitFor's
    // limit.
    AdSdk.refreshInterval = 3;
    MainMdt game = Robolectric.buildActivity(MainMdt.class).setup().get();
    waitFor(() -> shown(game) >= 2); // the first ad's time ran out and the next one came
    String views = LocalStore.read(game);
    assertTrue(views.startsWith("[{\"ad_id\":\"101\"") && views.contains("\"ad_id\":\"102\""));
    // The +9 skips the nine characters of "ad_id":" and the 3 keeps the id itself, so this relies
    // on three-digit ids such as 102.
    String last = views.substring(views.lastIndexOf("\"ad_id\":\"") + 9).substring(0, 3);
    long t = SystemClock.uptimeMillis();
    // A single ACTION_DOWN at (10,10) is enough for the banner to start the ad's page.
    Banner.instance.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    Intent web = shadowOf(game).getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
    // The page address ends with the id of the ad shown last, so the tap opens the ad on screen
    // and not the first one.
    assertTrue(web.getStringExtra("responseURL").endsWith("/page/ad" + last + ".html"));
    WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
    assertNull(shadowOf(page.webView).getJavascriptInterface("juziwall")); // target 10: all its public methods would be open
  }

  @Test
  public void secondShowingDrawsTheImageFromTheCache() throws Exception {
    MainMdt game = Robolectric.buildActivity(MainMdt.class).setup().get();
    // A width above zero means the banner has been laid out, so a drawn bitmap exists to compare
    // against later.
    waitFor(() -> shown(game) == 1 && Banner.instance.getWidth() > 0);
    AdServer.reset(); // the stand-in deals ad 101 again
    // Refreshing right away, instead of waiting for the countdown, makes the second showing follow
    // the first while ad 101's picture is still in the database.
    AdScheduler.refreshAd(); // as CountdownTask does when an ad's time is up
    waitFor(() -> shown(game) == 2);
    AdDetailDb db = new AdDetailDb(game);
    byte[] cached = db.getPicture("101");
    db.close();
    // background is a private static field, so reflection is used and f.get(null) reads it without
    // an instance.
    Field f = Banner.class.getDeclaredField("background");
    f.setAccessible(true);
    Bitmap drawn = (Bitmap) f.get(null);
    // The drawn banner's pixel at (25,25) must equal the top-left pixel of the cached bytes, which
    // ties what is drawn to the database copy.
    assertEquals(BitmapFactory.decodeByteArray(cached, 0, cached.length).getPixel(0, 0),
        drawn.getPixel(25, 25));
  }

  @Test
  public void resumedImagesAreWholeWhenTheServerIgnoresRange() throws Exception {
    MainMdt game = Robolectric.buildActivity(MainMdt.class).setup().get();
    waitFor(() -> shown(game) == 1);
    // The complete banner image and full picture are fetched directly, to serve as the expected
    // final contents.
    byte[] image = new URL(AdManager.baseUrl + "/img/ad102.png").openStream().readAllBytes();
    byte[] full = new URL(AdManager.baseUrl + "/img/ad102_full.png").openStream().readAllBytes();
    AdDetailDb banners = new AdDetailDb(game); // both halves left by an interrupted download
    // Each row records half the file's length and holds its first half. For example, a 1000-byte
    // image leaves 500 bytes stored, as an interrupted download would.
    banners.insertAd("102", image.length / 2, Arrays.copyOf(image, image.length / 2), 0);
    ResponseAdDb pages = new ResponseAdDb(game);
    pages.insertAd("102", full.length / 2, Arrays.copyOf(full, full.length / 2), 0);
    // With this flag the server answers a Range request with the whole file. The assertions then
    // require that a full body replaces the stored half instead of being appended to it.
    AdServer.ignoreRange = true;
    AdScheduler.refreshAd(); // ad 102 (type 3) resumes its image and its full picture
    waitFor(() -> shown(game) == 2);
    assertArrayEquals(image, banners.getPicture("102"));
    assertArrayEquals(full, pages.getPicture("102"));
  }

  @Test
  public void nextStartUploadsAndClearsTheStoredViews() throws Exception {
    MainMdt game = Robolectric.buildActivity(MainMdt.class).setup().get();
    waitFor(() -> shown(game) == 1);
    // The first start has no views stored from an earlier run, so nothing has been uploaded yet.
    assertTrue(AdServer.received(AdServer.PV).isEmpty());
    // Building a second activity is the next start, which uploads the views the first start
    // stored.
    Robolectric.buildActivity(MainMdt.class).setup();
    waitFor(() -> AdServer.received(AdServer.PV).size() == 1);
    assertTrue(AdServer.received(AdServer.PV).get(0).contains("\"ad_id\":\"101\""));
    // The store is then cleared and refilled by the new showing: ad 102 appears and ad 101 is
    // gone.
    waitFor(() -> LocalStore.read(game).contains("\"ad_id\":\"102\""));
    assertFalse(LocalStore.read(game).contains("\"ad_id\":\"101\""));
  }
}
