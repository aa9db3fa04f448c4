package mk.mking;

import android.graphics.Bitmap;

/**
 * One animation frame made of count bitmaps, each drawn at its own xs and ys offset.
 */
public final class Frame2
{
  public byte count;
  public Bitmap[] bitmaps;
  public int[] xs;
  public int[] ys;
  public byte mode;
  public int delay;
  public int baseWidth;
  public int baseHeight;
  public int step;
  TileMap scene;

  public Frame2(TileMap scene)
  {
    this.scene = scene;
  }
}
