/*
 * Holds the WebView it is given and declares no methods for the page to call.
 */
package com.dradalio.ad;

import android.webkit.WebView;

/** JS bridge object exposed to the WebView as "juziwall". */
public final class WallJsBridge {
   private WebView webView;
   public WallJsBridge(WebView wv) { this.webView = wv; }
}
