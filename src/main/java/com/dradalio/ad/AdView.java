/*
 * Layout container that creates the Banner surface and publishes itself in a static field. The
 * static refresh and dismiss helpers use that field to post work onto its UI thread. Only the most
 * recently constructed AdView is reachable through instance.
 */
package com.dradalio.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradalio.main.AdSdk;

/**
 * AdView — container view that hosts the Banner surface.
 * Banner content is set via the static Banner.renderBanner() call.
 */
public class AdView extends RelativeLayout {

   public static AdView instance;
   static Banner banner;

   public AdView(Context context, AttributeSet attrs) {
      super(context, attrs);
      instance = this;
      Banner.visible = true;

      // A new AdSdk is built on every inflation of this view, and the reference is not kept.
      new AdSdk(context);

      banner = new Banner(context, attrs);
      // The banner starts at zero size, which renderBanner treats as not yet laid out.
      banner.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
      addView(banner);
   }

   /** Posts a banner size update with View.post. */
   public static void refresh() {
      if (instance != null) {
         View v = instance;
         v.post(new BannerSizeUpdater()); // queued until attached: the first ad may come before
      }
   }

   /** Posts a banner removal to the view's handler. */
   public static void dismiss() {
      if (instance != null) {
         View v = instance;
         // getHandler is null while the view is detached, so the removal is dropped rather than
         // queued, unlike refresh.
         if (v.getHandler() != null) {
            v.getHandler().post(new BannerRemover());
         }
      }
   }
}
