/*
 * Draws one sprite frame as a list of parts. Each part is a rectangle cut from the image array on
 * GameScreen and placed relative to the anchor plus the frame's offset. An image is loaded on
 * first use by its name minus the last four characters, then cached in GameScreen.guaiImages. The
 * mirrored path builds a horizontally flipped bitmap for each part on every call and draws it with
 * MyView.paint, which MyView.onDraw sets before rendering. An exception while drawing is printed
 * and ends the frame.
 */
package mk.mking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public final class Frame{
	public int offsetX;
	public int offsetY;
	public byte partCount;
	public byte[] imageIndices;
	public int[] partX;
	public int[] partY;
	public int[] srcX;
	public int[] srcY;
	public int[] srcWidth;
	public int[] srcHeight;
	public int x;
	public int y;
	public int width;
	public int height;
	public int hitBoxX,hitBoxY,hitBoxHeight,hitBoxWidth;

    public final void drawPart(Canvas cs,int offsetX,int offsetY,int mirror)
    {
        try{
        if(mirror == 0){
            for(int i = 0; i < partCount; i++){
                int x = this.offsetX + offsetX + partX[i];
                int y = this.offsetY + offsetY + partY[i];

                // The same imageIndices entry picks both the cached bitmap and its name, so
                // guaiImages and imageNames must share positions.
                if(GameScreen.guaiImages[imageIndices[i]] == null)
                {
                    String text = GameScreen.imageNames[imageIndices[i]];
                    text = text.substring(0,text.length() - 4);
                    GameScreen.guaiImages[imageIndices[i]] = GameScreen.loadImage(text); //加载图片对于怪物模子
                }
                Painter.drawBitmapRegion(cs,GameScreen.guaiImages[imageIndices[i]],srcX[i],srcY[i],
                srcWidth[i],srcHeight[i],x,y);
            }

        }
        else{
            for(int i = 0; i < partCount; i++){
                // Reflects the part and offsetX about the anchor, as hit boxes are. With offsetX
                // 10, partX 4 and width 6, the part is drawn from 20 left of the anchor.
                int mirrorX = -(partX[i] + srcWidth[i]);
                int x = offsetX - this.offsetX + mirrorX;
                int y = this.offsetY + offsetY + partY[i];

                if(GameScreen.guaiImages[imageIndices[i]] == null){
                    String text = GameScreen.imageNames[imageIndices[i]];
                    text = text.substring(0,text.length() - 4);
                	// Only in the mirrored path, an unloaded image named 7, 8 or 9 ends the whole
                	// call, so later parts of this frame are not drawn either.
                	if(text.equals("8") || text.equals("9") || text.equals("7")) return;
                    GameScreen.guaiImages[imageIndices[i]] = GameScreen.loadImage(text); //加载图片对于怪物模子
                }
                Bitmap srcBmp = GameScreen.guaiImages[imageIndices[i]];

                Bitmap mirroredImage;
    	        // Setup the matrix for doing the mirror reflect
    	        Matrix matrix = new Matrix();
    	        matrix.setScale(-1.0f, 1.0f);
    	        // Create a new mirror bitmap from the original
    	        mirroredImage = Bitmap.createBitmap(srcBmp, srcX[i],srcY[i],srcWidth[i],srcHeight[i], matrix, true);
    	        cs.drawBitmap(mirroredImage, x,y, MyView.paint);
            }
        }

        }
        catch(Exception e){

            System.out.println(e + "drawFrame = ");

            }
    }
}
