/*
 * Turns presses on the four direction buttons into held keys: ACTION_DOWN sends the button's code
 * to the game view and ACTION_UP releases input. It returns false, so each button's own touch
 * handling still runs after this listener.
 */
package mk.mking;

import android.view.MotionEvent;
import android.view.View;

final class ButtonTouchListener implements View.OnTouchListener
{

	ButtonTouchListener(MainMdt activity)
    {
        owner = activity;
    }

	final MainMdt owner;
	
	@Override
	public final boolean onTouch(View v, MotionEvent event)
    {
        // A touch on any view other than the four direction buttons sends 0.
        int keyCode = 0;
        if (v == owner.btnLeft)
        {
            keyCode = -3;
        }
        else if (v == owner.btnRight)
        {
            keyCode = -4;
        }
        else if (v == owner.btnUp)
        {
            keyCode = -1;
        }
        else if (v == owner.btnDown)
        {
            keyCode = -2;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            	if (owner.gameView != null)
                {
                	owner.gameView.sendKey(keyCode);
                }
            	break;
            case MotionEvent.ACTION_UP:
            	if(owner.gameView != null){
            		owner.gameView.releaseInput();
            	}
            	break;
        }

        return false;
    }
    
}
