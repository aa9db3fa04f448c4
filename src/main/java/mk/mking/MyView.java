/*
 * The constructor creates the GameScreen engine and starts a thread that requests a redraw about
 * every 10 ms. Each onDraw has the engine render into a fixed 240 by 320 bitmap, then stretches it
 * to the full screen height and centres it horizontally. Taps are forwarded as touch down and
 * touch up events. Buttons reach the engine through sendKey, and sendCommand applies items bought
 * with points.
 */
package mk.mking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyView extends View implements Runnable{
    public static MainMdt activity;

    protected Thread thread;
    private boolean running = false;
    Bitmap buffer;
    Canvas bufferCanvas;
    public static Paint paint;
    GameScreen engine;
    ResultReceiver receiver;
    double scaleX = 1;
    double scaleY = 1;
    public static double screenWidth,screenHeight;
    public MyView(Context context,AttributeSet attrs) {
    	super(context,attrs);
        activity = MainMdt.instance;
        engine = new GameScreen(activity,this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Both values are replaced on the first onDraw, where each becomes screenHeight / 320.
        scaleX = screenHeight / 240;
        scaleY = screenWidth / 320;
        receiver = new ResultReceiver(new ViewHandler(this));
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // applies a bought item: 0 full HP, 1 extra life, 2 skip the stage
    public final void sendCommand(int index) {
        switch (index) {
        case 0:
        	GameScreen.hp = 100;
        	break;
        case 1:
        	GameScreen.lives++;
        	break;
    	case 2:
    		if(engine != null){
    			engine.skipStage();
    		}
    		break;
        }
	}
    
    public final boolean isInBattle(){
    	// Scenes 3 and 14 count as battle; ExchangeClickListener refuses exchanges in any other
    	// scene.
    	return engine != null && (GameScreen.scene == 3 || GameScreen.scene == 14);
    }
    
    public final void releaseInput(){
    	GameScreen.onKeysReleased();
    }
    
    public final void sendKey(int keycode){
    	engine.onKey(keycode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // paint is static and rebuilt before engine.render, so Frame's mirrored drawing, which
        // uses it, finds it set.
        paint = new Paint();
        paint.setTextSize(20);
        if(buffer == null){
        	buffer = Bitmap.createBitmap(240,320,Bitmap.Config.ARGB_8888);
        	bufferCanvas = new Canvas();
        	bufferCanvas.setBitmap(buffer);
        	// One factor for both axes keeps the aspect ratio. On a 1280 by 800 screen the scale
        	// is 2.5, lcdWidth is 600 and marginHor is 340, so the image spans x 340 to 940.
        	scaleX = scaleY = screenHeight / 320;
        }
        engine.render(bufferCanvas);
        Rect srcRect = new Rect(0,0,240,320);
        int lcdWidth = (int)(240 * scaleX);
        int marginHor = (int)(screenWidth - lcdWidth) >> 1;
        Rect dstRect = new Rect(marginHor,0,marginHor + lcdWidth ,(int)screenHeight);

        canvas.drawBitmap(buffer,srcRect,dstRect,null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int x = (int)event.getX();
        int y = (int)event.getY();
        double scaleX = this.scaleX;
        double scaleY = this.scaleY;
        switch(event.getAction()){
        	case MotionEvent.ACTION_DOWN:
        		GameScreen.onTouchDown();
        		break;
        	case MotionEvent.ACTION_UP:
        		GameScreen.onTouchUp();
        		break;
        }
        return true;
    }

    @Override
    public void run() {
    	try {
	    	// An interrupt leaves the loop through the catch, after which redraws stop.
	    	while (running) {
	    		Thread.sleep(10);
	    		this.postInvalidate();
	    	}
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    }
}
