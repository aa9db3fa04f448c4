/*
 * Starts the game's main activity with the phone's device id set and all HTTP routed to a local
 * test server. It then compares the init report the server received, word for word. The report
 * combines the ids declared in the manifest with the platform, brand and model values of the
 * Robolectric device. The last check confirms that fetchText returns a page's text unchanged.
 */
package com.dradalio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import com.dradalio.main.AdScheduler;
import mk.mking.MainMdt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.AdServer;

/**
 * What MainMdt's start (AdHelper.initAdSettings) reports to the stand-in ad server. The stored PV
 * and action reports of the next start: AdViewTest and DownloadTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdManagerTest {
  @Before
  public void setUp() {
    // The test server takes a free port, and naming it as the HTTP proxy sends the SDK's requests
    // there whatever host they name.
    int port = AdServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  @After
  public void tearDown() {
    AdServer.stop();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  @Test
  public void startSendsInitWithThePhonesDataAndTheManifestsIds() {
    TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    // The device id appears as imei in the expected report, so it has to be set before the
    // activity starts.
    shadowOf(phone).setDeviceId("860000000000002");
    ActivityController<MainMdt> game = Robolectric.buildActivity(MainMdt.class).setup();
    // Polls for the init request for up to 200 rounds of 50 ms, because the report is sent off the
    // main thread.
    for (int i = 0; i < 200 && AdServer.received(AdServer.INIT).isEmpty(); i++) SystemClock.sleep(50);
    game.pause().stop().destroy(); // its view stops asking for frames
    // sdk and release come from the emulated platform, brand and model from Robolectric's build
    // values, and the two list ids from the manifest. stropt and nettype are sent empty here.
    assertEquals("[{\"data\":{\"app_list_id\":\"mking01\",\"market_list_id\":\"juzi\",\"imei\":\"860000000000002\","
        + "\"sdk\":\"35\",\"release\":\"15\",\"brand\":\"robolectric\",\"model\":\"robolectric\",\"stropt\":\"\","
        + "\"nettype\":\"\"}}]", AdServer.received(AdServer.INIT).toString());
    // fetchText answers with this request's text (ActionTask drops a stored action report on "000")
    assertTrue(AdScheduler.getInstance().fetchText(AdManager.baseUrl + "/page/ad101.html").contains("<h1>ad101</h1>"));
  }
}
