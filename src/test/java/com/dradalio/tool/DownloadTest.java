/*
 * Drives a download started from the points wall. The game opens the wall, the test finds the
 * page's first APK link and hands it to the WebView's download listener. It then checks the
 * install intent, the DownLing list reached from the notification, pause and resume, a failed
 * download and a nameless row. Static DownloadManager state is reset around each test because it
 * outlives a single activity.
 */
package com.dradalio.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.dradalio.ad.WebActivity;
import com.dradalio.main.AdHelper;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mk.mking.MainMdt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import stubs.AdServer;

/** A download that the points wall starts: fetched with resume, listed in DownLing, installed and reported. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
  /**
   * Set by openWallAndDownload to the APK address from the page. The tests fetch it again to
   * compare against the installed file.
   */
  String link;

  @Before
  public void setUp() {
    int port = AdServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    // Downloads go under the SD card path, so external storage must read as mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // running and receiver are static and persist between tests in one process, so they are
    // cleared before each test.
    DownloadManager.running = false;
    DownloadManager.receiver = null;
  }

  @After
  public void tearDown() {
    DownloadManager.running = false;
    AdServer.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void wallDownloadIsInstalledListedAndReportedAtTheNextStart() throws Exception {
    WebActivity web = openWallAndDownload();
    // Waits until the finished download starts the installer, then checks that the installed file
    // is byte for byte the file at link.
    Intent install = waitForStart(web);
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertArrayEquals(fetch(link), Files.readAllBytes(new File(install.getData().getPath()).toPath()));

    // The download's first notification carries the intent that opens DownLing, so the list is
    // opened just as a tap on the notification would open it.
    Notification note = shadowOf((NotificationManager) web.getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    DownLing ling = Robolectric.buildActivity(DownLing.class, shadowOf(note.contentIntent).getSavedIntent()).setup().get();
    // The third text of the first row is the status, which must show the finished text.
    assertEquals("已完成", ((TextView) rowTexts(ling).getChildAt(2)).getText().toString());
    // No action report is sent when the download ends. It waits for the install and for the next
    // start.
    assertTrue(AdServer.received(AdServer.ACTION).isEmpty());

    // The package-added broadcast stands for the APK's installation. Its handler writes an "act"
    // row into the download database.
    web.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app101")));
    waitFor(() -> {
      DownloadDb db = new DownloadDb(new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db"));
      try { return db.getFileLength("act") != null; } finally { db.close(); }
    });
    // A second start of the game uploads the stored action, carrying the app's list id.
    Robolectric.buildActivity(MainMdt.class).setup();
    waitFor(() -> !AdServer.received(AdServer.ACTION).isEmpty());
    assertTrue(AdServer.received(AdServer.ACTION).get(0).contains("\"app_list_id\":\"mking01\""));
  }

  @Test
  public void downLingPausesAndResumesFromWhereItStopped() throws Exception {
    // The latch makes the server stop after sending half of the APK, until it is counted down.
    AdServer.hold = new CountDownLatch(1);
    openWallAndDownload();
    File temp = new File(NetUtil.getSdCardPath() + "/JuZiAD/app101.apk.temp");
    // The temp file reaching exactly half the size shows that the download is parked on the latch.
    waitFor(() -> temp.length() == AdServer.APK_SIZE / 2);
    DownLing ling = Robolectric.buildActivity(DownLing.class).setup().get();
    assertEquals("app101.apk", ((TextView) rowTexts(ling).getChildAt(1)).getText().toString());

    // Once the pause tap has stopped the download, this thread releases the held half. Any bytes
    // that arrive are then sent after the connection has closed and must not reach the file.
    new Thread(() -> { // the rest of the file arrives while the tap disconnects
      while (DownloadManager.running) sleep(10);
      AdServer.hold.countDown();
    }).start();
    tap(ling.button);
    idle(300);
    // After the pause, the download is stopped, the button shows the paused text and the temp file
    // is still exactly half.
    assertFalse(DownloadManager.running);
    assertEquals(ling.pauseText, ling.button.getText().toString());
    assertEquals(AdServer.APK_SIZE / 2, temp.length());

    // The second tap resumes. The installed file must equal the whole download, which proves the
    // second half was appended to the kept first half.
    tap(ling.button);
    Intent install = waitForStart(ling);
    assertArrayEquals(fetch(link), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
  }

  @Test
  public void aFailedDownloadStopsAndShowsPaused() throws Exception {
    MainMdt main = Robolectric.buildActivity(MainMdt.class).setup().get();
    // The address is answered with 404, so the download fails on its first request.
    new DownloadManager().start(main, "http://api.example/files/none", "none.apk", 100, "mking01", false); // answered 404
    NotificationManager notes = (NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE);
    // After the failure, nothing is running and the notification's text ends with the paused
    // marker.
    waitFor(() -> !DownloadManager.running // and then shown paused
        && shadowOf(notes).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("(暂停中)"));
  }

  @Test
  public void tappingARowWithNoNameStartsNoDownload() throws Exception {
    Robolectric.buildActivity(MainMdt.class).setup();
    DownloadDb db = new DownloadDb(new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db"));
    // Two rows pointing to two files, where record 2 has no file name.
    db.insertAd("1", 100, "a.apk", "http://api.example/files/a.apk", "0KB/0KB", "mking01");
    db.insertAd("2", 100, null, "http://api.example/files/b.apk", "0KB/0KB", "mking01");
    db.close();
    // downloadId 1 makes the named row the current one, so DownLing lists the nameless row first.
    DownloadManager.downloadId = 1; // the named row (the second) is the current one
    DownLing ling = Robolectric.buildActivity(DownLing.class).setup().get();
    // The tap goes to the row's view two levels above its texts, the view that takes the touch.
    tap((View) rowTexts(ling).getParent().getParent()); // the first row: record 2, no name
    // Tapping a row without a name must leave no download running.
    assertFalse(DownloadManager.running);
  }

  /** Starts the game, opens the points wall as its menu does, and follows the page's first download link. */
  WebActivity openWallAndDownload() throws Exception {
    MainMdt main = Robolectric.buildActivity(MainMdt.class).setup().get();
    // initVirtualGoods starts WebActivity on the wall. The intent it left is then used to build
    // that activity.
    AdHelper.initVirtualGoods(main);
    WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    // The WebView is the first child of the first child of the content view.
    WebView page = (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    // The page is fetched again over HTTP, because the WebView shadow keeps only the loaded
    // address. The pattern takes the first href that ends in .apk.
    Matcher m = Pattern.compile("href=\"([^\"]+\\.apk)\"").matcher(new String(fetch(shadowOf(page).getLastLoadedUrl()), "UTF-8"));
    assertTrue(m.find());
    link = m.group(1);
    // Calls the page's download listener as WebView would, with the APK MIME type and the server's
    // APK size as the length.
    shadowOf(page).getDownloadListener().onDownloadStart(link, "", null, "application/vnd.android.package-archive", AdServer.APK_SIZE);
    return web;
  }

  /** The texts (task, name, status) of DownLing's first row. */
  static ViewGroup rowTexts(DownLing ling) {
    // The second child of the layout is the list. In its first row, the second child of the first
    // child holds the three texts.
    ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) ling.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    return (ViewGroup) ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(1);
  }

  static void tap(View v) {
    // A DOWN and UP pair at (0,0) is enough for the touch listeners, which act on ACTION_UP.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
  }

  static byte[] fetch(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
  }

  static Intent waitForStart(Activity activity) throws Exception {
    Intent[] started = new Intent[1];
    // A one-element array lets the lambda hand the found intent out. getNextStartedActivity
    // removes the intent it returns, so it is stored on first sight.
    waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return started[0];
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    boolean met = false;
    // Up to 100 rounds of 100 ms, about 10 s. met keeps the last result, so a condition that
    // mutates state runs only once per round.
    for (int i = 0; i < 100 && !(met = condition.getAsBoolean()); i++) idle(100);
    assertTrue(met);
  }

  static void sleep(int ms) {
    // Rethrown unchecked, so that lambdas and Runnables can call it.
    try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  static void idle(int ms) {
    sleep(ms);
    // Sleeps in real time for background threads, then advances the main looper by the same amount
    // so posted and delayed UI work runs.
    shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
  }
}
