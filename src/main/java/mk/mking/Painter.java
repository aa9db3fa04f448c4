/*
 * Static drawing helpers that all share the one paint in MyView, so the colour and style set by
 * one call stay in force for every later draw.
 */
package mk.mking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Painter
{
  public static void resetPaint()
  {
    MyView.paint.setColor(Color.BLACK);
  }

  public static void setPaintRgb(int red, int green, int blue)
  {
    // The alpha bits are forced on, so colours are always opaque.
    MyView.paint.setColor(Color.rgb(red, green, blue) | 0xFF000000);
  }

  public static void drawLine(Canvas c, int x1, int y1, int x2, int y2)
  {
    c.drawLine(x1, y1, x2, y2, MyView.paint);
  }

  public static void drawBitmap(Canvas c, Bitmap bmp, int x, int y)
  {
    c.drawBitmap(bmp, x, y, MyView.paint);
  }

  public static void drawBitmapRegion(Canvas c, Bitmap bmp, int sx, int sy, int w, int h, int dx, int dy)
  {
    // A start outside the bitmap falls back to 0, and the width and height are cut at the bitmap's
    // edge. For example, width 100 with sx 80 and w 40 gives w 20. The destination has the same
    // size, so nothing is scaled.
    if (bmp != null) {
      if ((sx < 0) || (sx > bmp.getWidth()))
        sx = 0;
      if ((sy < 0) || (sy > bmp.getHeight()))
        sy = 0;
      if (w + sx > bmp.getWidth())
        w = bmp.getWidth() - sx;
      if (h + sy > bmp.getHeight())
        h = bmp.getHeight() - sy;
      Rect srcRect = new Rect(sx, sy, sx + w, sy + h);
      Rect dstRect = new Rect(dx, dy, dx + w, dy + h);
      c.drawBitmap(bmp, srcRect, dstRect, MyView.paint);
    }
  }

  public static void drawText(Canvas c, String text, int x, int y)
  {
    // y is shifted down 20 px before it is used as the text baseline.
    c.drawText(text, x, y + 20, MyView.paint);
  }

  public static void fillRect(Canvas c, int x, int y, int w, int h)
  {
    // The FILL style stays set on the shared paint after this call.
    MyView.paint.setStyle(Paint.Style.FILL);
    c.drawRect(x, y, x + w, y + h, MyView.paint);
  }
}
