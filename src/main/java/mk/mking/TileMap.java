/*
 * Draws a tile grid of 16-pixel cells, each holding a 1-based index into actors, with 0 meaning
 * empty, shifted by the camera and GameScreen.flickerOffset. drawVisible computes a clipped window
 * around the camera, clears the drawn flags and draws layerBack. drawAll then draws every
 * layerPrev cell over the whole map, and layerFront inside that same window. drawAll keeps the
 * window and flags from the last drawVisible, so it must be called after it.
 */
package mk.mking;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class TileMap {
    
    public int cameraX = -40;  //camera coordinate 
    public int cameraY;

    public int startCol;   //start ,end map point , only the visible part of the map is drawn -- for optimize fps
    public int startRow;
    public int endCol;
    public int endRow;

    public Sprite[] actors;
    public SpriteData[] sprites;

    public byte [][]layerBack;//背景层
    public byte [][]layerFront;//前景层
    public byte [][]layerExtra;//额外数层
    public byte [][]layerPrev;

    public boolean []drawn;

    public byte mapWidth;
    public byte mapHeight;

    public Bitmap []images;
    public String []imageNames;
    public int spriteCount = 0;


    public final void drawVisible(Canvas cs)
    {
        // The window starts 4 tiles before the camera edge and spans 20 columns and 25 rows. With
        // cameraX -200, startCol is 200/16 - 4 = 8 and endCol 28; the default -40 gives 2 - 4,
        // clamped to 0.
        startCol = -cameraX / 16;
        startCol -= 4;
        if(startCol < 0)
            startCol = 0;

        startRow = -cameraY / 16;
        startRow -= 4;
        if(startRow < 0)
            startRow = 0;

        endCol = startCol + 20;
        if(endCol > mapWidth) endCol = mapWidth;

        endRow = startRow + 25;
        if(endRow > mapHeight) endRow = mapHeight;

        //clear flags

        for(int i = 0; i < drawn.length; i++){
            drawn[i] = false;
        }

        try{
            for(int i = startRow; i < endRow; i++){
                for(int j = startCol; j < endCol; j++){
                    if(layerBack[i][j] != 0)
                    {
                        // A cell whose back tile equals its layerPrev tile is skipped here,
                        // because drawAll draws layerPrev for every cell.
                        if(layerPrev[i][j] == layerBack[i][j]) continue;

                        // drawn tells the actor whether its index was already drawn in this pass;
                        // the flag is then set for later cells.
                        actors[layerBack[i][j] - 1].draw(cs,(j * 16 + cameraX),
                        (i*16 + cameraY) + GameScreen.flickerOffset,drawn[layerBack[i][j] - 1]);
                        if(!drawn[layerBack[i][j] - 1]) drawn[layerBack[i][j] - 1] = true;
                    }
                }
            }
        }
        catch(Exception e){
        	e.printStackTrace();
            System.out.println("error in drawMap0" + e);
        }
    }

    public final void drawAll(Canvas cs)
    {
        for(int i = 0; i < mapHeight; i++) {
            for(int j = 0; j < mapWidth; j++){
                if(layerPrev[i][j] > 0){
                    int x = j * 16 + cameraX;
                    int y = i * 16 + cameraY;

                    actors[layerPrev[i][j] - 1].draw(cs,x,y + GameScreen.flickerOffset,drawn[layerPrev[i][j] - 1]);
                    if(!drawn[layerPrev[i][j] - 1]) drawn[layerPrev[i][j] - 1] = true;
                }
            }
        }

        /*draw layerFront*/
        try{
        for(int i = startRow; i < endRow; i++){
            for(int j = startCol; j < endCol; j++){
                if(layerFront[i][j] != 0){

                    if(layerPrev[i][j] == layerFront[i][j]) continue;
                    //draw obstacles
                    int x = j * 16 + cameraX;
                    int y = i * 16 + cameraY;
					
                    actors[layerFront[i][j] - 1].draw(cs,x,y + GameScreen.flickerOffset,drawn[layerFront[i][j] - 1]);
                    if(!drawn[layerFront[i][j] - 1]) drawn[layerFront[i][j] - 1] = true;
                }
            }
        }
		
        }
        catch(Exception e){
            System.out.println("error in drawMap1" + e);
        }
    }
}
