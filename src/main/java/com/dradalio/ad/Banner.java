/*
 * SurfaceView that shows one ad at a time. renderBanner composes the ad into static fields, and a
 * thread started in surfaceCreated repaints that bitmap onto the surface every 100 ms until
 * surfaceDestroyed clears running. All content state is static and shared, so the last Banner
 * constructed (instance) sets the size renderBanner uses, and renderBanner needs a Banner to exist
 * first. Touching the view opens WebActivity with the current clickUrl.
 */
package com.dradalio.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradalio.tool.AssetImage;

import java.io.IOException;

/**
 * Banner — SurfaceView-based ad banner renderer.
 *
 * Draws background tiles from an asset image, logo, title and subtitle onto a Canvas.
 * Handles click → opens WebActivity with the ad's clickUrl.
 *
 * State shared across instances:
 * - visible: global banner visibility flag
 * - instance: active Banner
 */
public class Banner extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	// --- Rendered banner bitmap and ad logo ---
	private static Bitmap background;
	private static Bitmap logo;

	// --- Static asset loaders (lazy init) ---
	private static AssetImage backgroundLoader;
	/**
	 * Both loaders are filled once per process, on the first construction. A loader stays null if
	 * its asset fails to load, and drawing then skips it.
	 */
	private static AssetImage logoLoader;

	// --- Static content state ---
	private static String title;
	private static String subtitle;

	/** Banner canvas dimensions. */
	private static int width;
	private static int height;

	/** Click target URL. */
	private static String clickUrl;

	// --- Instance state ---
	private SurfaceHolder holder = null;
	/**
	 * Volatile so the render thread sees the write from surfaceDestroyed and leaves its loop.
	 */
	private volatile boolean running = false;
	private Paint paint;
	private Matrix matrix;
	private Context context;

	// --- Public static state ---
	public static boolean visible = false;
	public static Banner instance = null;

   /**
    * Constructor.
    * Creates the SurfaceView and loads the background and logo assets.
    */
   public Banner(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.getHolder().setFormat(PixelFormat.TRANSPARENT);
      this.context = context;

      this.matrix = new Matrix();
      this.paint = new Paint();
      this.paint.setAntiAlias(true);

      this.holder = this.getHolder();
      this.holder.addCallback(this);

      System.out.println("sw = " + this.getMeasuredHeight() + "xxx sh = " + this.getMeasuredWidth());

      instance = this;
      this.matrix.postScale(0.5F, 0.5F);
      this.setFocusable(true);

      running = true;
      visible = true;

      // Lazy-load background asset
      if (backgroundLoader == null) {
         try {
            backgroundLoader = AssetImage.load("adimage/beijing.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Lazy-load logo asset
      if (logoLoader == null) {
         try {
            logoLoader = AssetImage.load("adimage/log.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
	 * Renders the banner content (background tiles + logo + title + subtitle) onto
	 * a 50px high bitmap, then scales it to the banner size. While the banner has
	 * no width yet, only records the AdView width and a 50px height.
	 */
	public static void renderBanner(Bitmap logoBitmap, String titleStr, String subtitleStr, String clickString) {
      clickUrl = clickString;

      logo = logoBitmap;
      title = titleStr;
      subtitle = subtitleStr;

      Paint p = new Paint();
      // Reads the static instance, so a Banner must have been constructed before this is called.
      width = instance.getWidth();
      height = instance.getHeight();

      p.setAntiAlias(true);

      // A width of 0 means the view has not been laid out yet; then only a fallback size is
      // recorded and nothing is drawn.
      if (width != 0) {
         Bitmap photo = Bitmap.createBitmap(width, 50, Bitmap.Config.ARGB_8888);
         Canvas c = new Canvas(photo);

         // Draw tiled background (100px wide slices)
         for (int i = 0; backgroundLoader != null && i <= width / 100; ++i) {
            Bitmap pic = Bitmap.createBitmap(backgroundLoader.getBitmap(), 100, 0, 100, 50);
            c.drawBitmap(pic, i * 100, 0, p);
            if (i == width / 100) {
               Bitmap endPiece = Bitmap.createBitmap(backgroundLoader.getBitmap(), 100, 0, 220, 50);
               c.drawBitmap(endPiece, width - 220, 0.0F, p);
            }
         }

         // Draw logo (left, scaled to 50x50) with the logo overlay on top
         if (logo != null) {
            // The ad logo fills the left 50x50 square; the text starts at x 54 so it clears the
            // logo.
            Bitmap pic = Bitmap.createScaledBitmap(logo, 50, 50, true);
            c.drawBitmap(pic, 0, 0, p);
            Bitmap img = logoLoader != null ? logoLoader.getBitmap() : null;
            if (img != null)
               c.drawBitmap(img, 0, 0, p);
         }
         // Draw title text (15px, black)
         if (title != null) {
            p.setColor(Color.BLACK);
            p.setTextSize(15);
            c.drawText(title, 54, 20, p);
         }
         // Draw subtitle text (12px, black, truncated to 20 chars)
         if (subtitle != null) {
            p.setColor(Color.BLACK);
            p.setTextSize(12);
            // Longer subtitles are cut to their first 20 chars, with no ellipsis added.
            if (subtitle.length() > 20) {
               c.drawText(subtitle.substring(0, 20), 54, 41, p);
            } else {
               c.drawText(subtitle, 54, 41, p);
            }
         }
         if (height == 0 & width == 0) {
            return;
         }

         // Stretches the 50px-high strip to the view's actual height.
         background = Bitmap.createScaledBitmap(photo, width, height, true);
      } else {
         // Falls back to the host AdView's width and a 50px height.
         width = AdView.instance.getWidth();
         height = 50;
      }
   }

	/**
	 * Click handler: opens the ad's clickUrl in WebActivity.
	 */
	public boolean onTouchEvent(MotionEvent e) {
      // Without a clickUrl, a touch gets only the normal view handling.
      if (clickUrl != null) {
         Intent it = new Intent();
         it.setPackage(null);
         it.setClass(context, WebActivity.class);
         Bundle b = new Bundle();
         // WebActivity reads the target page from this responseURL extra.
         b.putString("responseURL", clickUrl);

         it.putExtras(b);
         try {
            context.startActivity(it);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      return super.onTouchEvent(e);
   }

	/** Render loop — draws the banner bitmap onto the surface canvas every 100 ms. */
	public void run() {
		while (running) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			// Locks on the holder so this drawing does not overlap other code synchronized on it.
			synchronized (holder) {
				Canvas c = holder.lockCanvas();
				if (holder != null && c != null) {
					// Clears to transparent first; with the TRANSPARENT surface format, uncovered
					// areas show what lies beneath.
					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					paint = new Paint();
					// Until renderBanner has produced a bitmap, the surface stays cleared.
					if (background != null) {
						c.drawBitmap(background, 0, 0, paint);
					}

					holder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		// A size change re-renders the last ad at the new dimensions. Before any ad arrives, title
		// is null and nothing happens.
		if (title != null) {
			renderBanner(logo, title, subtitle, clickUrl);
		}
	}

   public void surfaceCreated(SurfaceHolder arg0) {
      running = true;
      // Each surface creation starts a new render thread. The previous thread ends after
      // surfaceDestroyed clears running and that thread next wakes.
      new Thread(this).start();
      System.out.println("surfaceCreated");
   }

   public void surfaceDestroyed(SurfaceHolder arg0) {
      // The render thread notices within about 100 ms and stops drawing.
      running = false;
      System.out.println("surfaceDestroyed");
   }

}
