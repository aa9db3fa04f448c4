/*
 * count, bitmaps, xs and ys run in parallel: index i gives a bitmap and the offset it is drawn at.
 * mode and the box fields are plain values, and scene is fixed when the frame is built.
 */
package mk.mking;

import android.graphics.Bitmap;

/**
 * One animation frame made of count bitmaps, each drawn at its own xs and ys offset.
 */
public final class SpriteFrame
{
  public byte count;
  public Bitmap[] bitmaps;
  public int[] xs;
  public int[] ys;
  public byte mode;
  public int boxWidth;
  public int boxX;
  public int boxY;
  public int boxHeight;
  TileMap scene;

  public SpriteFrame(TileMap scene)
  {
    this.scene = scene;
  }
}
