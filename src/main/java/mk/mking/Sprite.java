/*
 * Each draw call paints the current frame's parts and, at most once every more than 10 ms, moves
 * toward the current path target and advances the frame. The frame index and the path index both
 * wrap to 0, so animation and path loop forever.
 */
package mk.mking;

import android.graphics.Canvas;

/**
 * Draws the parts of the current SpriteFrame and walks a looping path of targets.
 */
public final class Sprite
{
  public byte pathCount;
  public byte pathIndex;
  public int[] targetX;
  public int[] targetY;
  public int[] speeds;
  public byte frameIndex;
  public int x;
  public int y;
  public byte frameCount;
  private long lastUpdate;
  public SpriteFrame[] frames;
  public TileMap screen;

  public Sprite(TileMap screen)
  {
    this.screen = screen;
  }

  public final SpriteFrame currentFrame()
  {
    return this.frames[this.frameIndex];
  }

  public final void draw(Canvas g, int offsetX, int offsetY, boolean paused) {
    SpriteFrame frame = this.frames[this.frameIndex];
    int drawX = this.x + offsetX;
    int drawY = this.y + offsetY;
    for (int i = 0; i < frame.count; i++)
    {
      // A part is skipped when it lies fully outside the 240 by 320 area.
      if ((frame.xs[i] + drawX + frame.bitmaps[i].getWidth() >= 0) && (frame.xs[i] + drawX <= 240) && 
        (frame.ys[i] + drawY + frame.bitmaps[i].getHeight() >= 0) && (frame.ys[i] + drawY <= 320))
        Painter.drawBitmap(g, frame.bitmaps[i], frame.xs[i] + drawX, frame.ys[i] + drawY);
    }
    if (System.currentTimeMillis() - this.lastUpdate > 10L)
    {
      this.lastUpdate = System.currentTimeMillis();
      if ((!paused) && (this.pathCount > 0))
      {
        // Each axis steps speeds/4 + 1 px and is clamped so it never passes the target: speed 6
        // steps 2 px, and speed 0 still steps 1 px.
        if (this.x > this.targetX[this.pathIndex]) {
          this.x -= this.speeds[this.pathIndex] / 4 + 1;
          if (this.x < this.targetX[this.pathIndex])
            this.x = this.targetX[this.pathIndex];
        } else if (this.x < this.targetX[this.pathIndex]) {
          this.x += this.speeds[this.pathIndex] / 4 + 1;
          if (this.x > this.targetX[this.pathIndex]) {
            this.x = this.targetX[this.pathIndex];
          }
        }
        if (this.y > this.targetY[this.pathIndex]) {
          this.y -= this.speeds[this.pathIndex] / 4 + 1;
          if (this.y < this.targetY[this.pathIndex])
            this.y = this.targetY[this.pathIndex];
        } else if (this.y < this.targetY[this.pathIndex]) {
          this.y += this.speeds[this.pathIndex] / 4 + 1;
          if (this.y > this.targetY[this.pathIndex]) {
            this.y = this.targetY[this.pathIndex];
          }
        }
        // Only when both axes reach the target does the path move on to the next point.
        if ((this.x == this.targetX[this.pathIndex]) && (this.y == this.targetY[this.pathIndex])) {
          this.pathIndex = (byte)(this.pathIndex + 1);
          if (this.pathIndex >= this.pathCount)
            this.pathIndex = 0;
        }
      }
      // Frames keep advancing even while paused; only path movement stops.
      this.frameIndex = (byte)(this.frameIndex + 1);
      if (this.frameIndex >= this.frameCount)
        this.frameIndex = 0;
    }
  }
}
