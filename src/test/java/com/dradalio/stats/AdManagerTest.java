package com.dradalio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import com.dradalio.tool.DownloadDb;
import com.dradalio.tool.LocalStore;
import com.dradalio.tool.NetUtil;
import java.io.File;
import java.util.List;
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
import org.robolectric.shadows.ShadowEnvironment;
import stubs.AdServer;

/** What MainMdt's start (AdHelper.initAdSettings) reports to the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdManagerTest {
  @Before
  public void setUp() {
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
  public void startSendsInitWithPhoneAndManifestDataAndTheStoredPvAndActionReports() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000002");
    LocalStore.save("[{\"ad_id\":\"101\",\"ad_type\":\"3\"}]", app); // a banner view kept from the last run
    ActivityController<MainMdt> first = Robolectric.buildActivity(MainMdt.class).setup();
    // an install of ad 102's app, recorded as AddPackage records it, goes out on the next start
    DownloadDb db = new DownloadDb(new File(NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db"));
    db.insertAd("act", 0, null, null, "102", null);
    db.close();
    ActivityController<MainMdt> next = Robolectric.buildActivity(MainMdt.class).setup();
    for (int i = 0; i < 200 && (AdServer.received(AdServer.ACTION).isEmpty() || AdServer.received(AdServer.INIT).size() < 2); i++) {
      SystemClock.sleep(50);
    }
    first.pause().stop().destroy(); // their views stop asking for frames
    next.pause().stop().destroy();

    List<String> init = AdServer.received(AdServer.INIT);
    assertEquals("{\"data\":{\"app_list_id\":\"mking01\",\"market_list_id\":\"juzi\",\"imei\":\"860000000000002\","
        + "\"sdk\":\"35\",\"release\":\"15\",\"brand\":\"robolectric\",\"model\":\"robolectric\",\"stropt\":\"\","
        + "\"nettype\":\"\"}}", init.get(0));
    assertEquals(2, init.size());
    assertEquals("{\"data\":[{\"ad_id\":\"101\",\"ad_type\":\"3\"}]}", AdServer.received(AdServer.PV).get(0));
    String action = AdServer.received(AdServer.ACTION).get(0);
    assertTrue(action, action.contains("\"app_list_id\":\"102\"") && action.contains("\"imei\":\"860000000000002\""));
  }
}
