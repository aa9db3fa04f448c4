/*
 * Background job that uploads pending action data. It opens the download database on external
 * storage and reads the value stored under act. If that value is present and not 0, it sends it
 * Base64-encoded in the URL path to baseUrl/id/action/. The stored row is deleted only when the
 * server answers exactly 000. It writes actionData and actionDb on its owning AdManager.
 */
package com.dradalio.stats;

import com.dradalio.main.AdScheduler;
import com.dradalio.ad.Base64Codec;
import com.dradalio.tool.DownloadDb;
import com.dradalio.tool.NetUtil;

import java.io.File;

/** ActionTask — uploads cached action data to server. */
final class ActionTask implements Runnable {
   private AdManager owner;
   ActionTask(AdManager o) { this.owner = o; }

   public final void run() {
      try {
         if (NetUtil.isNetworkAvailable(AdManager.appContext)) {
            String dbPath = NetUtil.getSdCardPath() + "/JuZiAD/JuZiDown.db";
            File f = new File(dbPath);
            this.owner.actionDb = new DownloadDb(f);
            this.owner.actionData = this.owner.actionDb.getFileLength("act");
            String ap = "actdata ======" + this.owner.actionData + "=";
            if (this.owner.actionData != null && !this.owner.actionData.equals("0")) {
               // The payload JSON is turned into bytes in the platform default charset,
               // Base64-encoded and appended as a path segment.
               String url = AdManager.baseUrl + "/id/action/"
                     + Base64Codec.encode(AdManager.buildActionParams(this.owner.actionData).toString().getBytes());
               String response = AdScheduler.getInstance().fetchText(url);
               String ar = "ActionRequest = " + response;
               // Any other reply keeps the row, so it is sent again on the next run.
               if (response.equals("000")) {
                  this.owner.actionDb.deleteAd("act");
               }
               ap = "josn = " + url;
            }
            this.owner.actionDb.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
