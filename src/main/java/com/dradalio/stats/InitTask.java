/*
 * Background job run once per AdManager construction. It clears the pending ad id, resets
 * AdRequester.playCount and re-enables the SDK. Then, when a network is available, it sends the
 * Base64-encoded init payload to baseUrl/id/init/ and ignores the reply.
 */
package com.dradalio.stats;

import com.dradalio.main.AdRequester;
import com.dradalio.main.AdScheduler;
import com.dradalio.ad.Base64Codec;
import com.dradalio.tool.NetUtil;

/**
 * InitTask — background thread that resets SDK state and,
 * when the network is available, sends the init request.
 */
final class InitTask implements Runnable {
   private AdManager owner;
   InitTask(AdManager o) { this.owner = o; }

   public final void run() {
      try {
         // The reset runs even without a network, so this state is cleared on every start.
         AdManager.pendingAdId = null;
         AdRequester.playCount = 0;
         AdManager.enabled = true;

         if (NetUtil.isNetworkAvailable(AdManager.appContext)) {
            String url = AdManager.baseUrl + "/id/init/"
                  + Base64Codec.encode(AdManager.buildInitParams().toString().getBytes());
            AdScheduler.getInstance().fetchText(url);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
