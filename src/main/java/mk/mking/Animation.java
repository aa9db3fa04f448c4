package mk.mking;

import android.graphics.Canvas;

/**
 * Frame sequence advanced by wall-clock time, at most one step per 60 ms, however often it is
 * drawn.
 */
public final class Animation {
    public Frame[] frames;
    public byte frameCount;

    public int currentFrame = 0;
    long lastFrameTime = 0;
    boolean playing = true;

    public final void reset()
    {
        currentFrame = 0;
        playing = true;
    }

    // animType: 0 loops, 1 plays once and rests on the first frame,
    // 2 plays once and holds the last frame, 3 draws frameIdx only
    public final void draw(Canvas cs,int x,int y,int animType,int frameIdx,int flip){
        if(animType == 3){
            frames[frameIdx].drawPart(cs,x,y,flip);
            return;
        }

        // The current frame is drawn before advancing, so a step shows up on the next draw.
        frames[currentFrame].drawPart(cs,x,y,flip);
        if(System.currentTimeMillis() - lastFrameTime > 60){
            lastFrameTime = System.currentTimeMillis();
            switch(animType){
                case 0:
                    currentFrame++;
                    if(currentFrame >= frameCount){
                        currentFrame = 0;
                    }
                    break;
                case 1:
                    // After one full pass playing stays false until reset(), so the animation
                    // rests on frame 0.
                    if(playing){
                        currentFrame++;
                    }
                    if(currentFrame >= frameCount){
                        currentFrame = 0;
                        playing = false; //动作结束
                    }
                    break;
                case 2:
                    if(currentFrame < frameCount - 1){
                        ++currentFrame;
                    }
                    else{
                        playing = false; //动作结束
                    }
                    break;
            }
        }
    }

    /**
     * Returns x, y, width and height of the current frame, or null when either width or height is
     * 0.
     */
    public final int[] getFrameBounds()
    {
        Frame f = frames[currentFrame];
        if(f.width != 0 && f.height != 0){
            return new int[]{f.x,f.y,f.width,f.height};
        }else{
            return null;
        }
    }
}
