/*
 * Hosts the game. On creation it records the screen size and itself in static fields, inflates the
 * layout holding the game view and on-screen buttons, and wires them up. Direction buttons go
 * through ButtonTouchListener so they act while held. The other buttons arrive here as clicks and
 * become one code passed to the game view's sendKey. The exchange button opens the earn menu,
 * whose handlers in OptionClickListener and ExchangeClickListener read this activity's gameView
 * and progressDialog.
 */
package mk.mking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class MainMdt extends Activity implements View.OnClickListener{
	MyView gameView;
	public static MainMdt instance;
	public static Context context;
    DisplayMetrics metrics;
	Button btnLeft,btnRight,btnUp,btnDown,
	btnSoft1,btnSoft2,btnFire,btn1,btn3,btn7,btn9,
	btn0,btnExchange,btnHelp;
    boolean flagUnused = false;
    private View.OnTouchListener touchListener = new ButtonTouchListener(this);

    @Override
    public void onClick(final View v)
    {
		// Exchange and help clicks leave this at 0, and 0 is still sent to the game view below.
		int keyCode = 0;
		
		if (v == btnFire)
		{
			keyCode = -5;
		}
		else if (v == btnSoft1)
		{
			keyCode = -6;
		}
		else if (v == btnSoft2)
		{
			keyCode = -7;
		}
		else if (v == btn1) 
		{
			keyCode = 49;
		}
		else if (v == btn3)
		{
			keyCode = 51;
		}
		else if (v == btn7)
		{
			keyCode = 55;
		}
		else if (v == btn9)
		{
			keyCode = 57;
		}
		else if (v == btn0)
		{
			keyCode = 48;
		}
		else if (v == btnExchange)
		{
			if(gameView != null && gameView.engine != null){
				// From scene 3 the engine moves to scene 14 before the menu opens; isInBattle
				// accepts both, so exchanges stay allowed.
				if(GameScreen.scene == 3){
					gameView.engine.setScene(14);
				}
			}
			
			// Positions 0 to 2 of earnOptions are the cases OptionClickListener switches on.
			new AlertDialog.Builder(context)
            .setItems(earnOptions, new OptionClickListener(this))
            .setNegativeButton("返回", null)
            .show();
		}	
		else if(v == btnHelp){
			if(!helpVisible){
				helpVisible = true;
				helpText1.setVisibility(View.VISIBLE);
				helpText2.setVisibility(View.VISIBLE);
				helpText3.setVisibility(View.VISIBLE);
				helpText4.setVisibility(View.VISIBLE);
			}
			else{
				helpVisible = false;
				helpText1.setVisibility(View.INVISIBLE);
				helpText2.setVisibility(View.INVISIBLE);
				helpText3.setVisibility(View.INVISIBLE);
				helpText4.setVisibility(View.INVISIBLE);
			}
		}
		
		if (gameView != null)
        {
            gameView.sendKey(keyCode);
        }
    }

    ProgressDialog progressDialog;
    /**
     * The order of exchangeOptions matches ExchangeClickListener, which charges 5, 10 and 20
     * points for positions 0, 1 and 2, and MyView.sendCommand, which applies the item.
     */
    static String[] earnOptions = {
            "通过广告墙免费获取积分",
            "通过专题广告免费获取积分",
            "兑换游戏道具"
    },
    exchangeOptions = {
            "5个积分兑换满血",
            "10个积分兑换一条生命",
            "20积分跳过本小关"
    };
    /**
     * Holds the balance string filled in by OptionClickListener; ProgressRunnable compares it with
     * "" (the fetch has not returned yet).
     */
    static String points = "";
    
    TextView helpText1,helpText2,helpText3,helpText4;
    boolean helpVisible;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    	if (newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO)
        {
            int keyCode = newConfig.hardKeyboardHidden;
        }
    }
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // instance and the screen sizes must be set before setContentView, because inflating the
        // layout builds MyView, whose constructor reads MainMdt.instance and derives its scale
        // from the screen size.
        instance = this;
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        MyView.screenWidth = (short)metrics.widthPixels;
        MyView.screenHeight = (short)metrics.heightPixels;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        com.dradalio.main.AdHelper.initAdSettings(this);
        setContentView(R.layout.main);
        // The dialog listeners build their dialogs on this static context rather than on their
        // owner reference.
        context = this;
        gameView = (MyView)findViewById(R.id.view1);

        btnLeft = (Button)findViewById(R.id.button_left);
        btnRight = (Button)findViewById(R.id.button_Right);
        btnUp = (Button)findViewById(R.id.button_Up);
        btnDown = (Button)findViewById(R.id.button_keyDown);
        btnSoft1 = (Button)findViewById(R.id.button_Soft1);
        btnSoft2 = (Button)findViewById(R.id.button_Soft2);
        btnFire = (Button)findViewById(R.id.button_Fire);
        
        btn1 = (Button)findViewById(R.id.button_1);
        btn3 = (Button)findViewById(R.id.button_3);
        btn7 = (Button)findViewById(R.id.button_7);
        btn9 = (Button)findViewById(R.id.button_9);
        btn0 = (Button)findViewById(R.id.button_0);
        
        btnExchange = (Button)findViewById(R.id.button_duihuan);
        btnHelp = (Button)findViewById(R.id.button_helps);
        helpText1 = (TextView)findViewById(R.id.textView_h_1t);
        helpText2 = (TextView)findViewById(R.id.textView_h_2t);
        helpText3 = (TextView)findViewById(R.id.textView_h_3t);
        helpText4 = (TextView)findViewById(R.id.textView_h_4t);
        helpText1.setVisibility(View.INVISIBLE);
        helpText2.setVisibility(View.INVISIBLE);
        helpText3.setVisibility(View.INVISIBLE);
        helpText4.setVisibility(View.INVISIBLE);
        
        // Touch listeners report both press and release, so a direction keeps acting until the
        // finger lifts; the remaining buttons use click listeners and send one code per click.
        btnLeft.setOnTouchListener(touchListener);
        btnRight.setOnTouchListener(touchListener);
        btnUp.setOnTouchListener(touchListener);
        btnDown.setOnTouchListener(touchListener);

        btnSoft1.setOnClickListener(this);
        
        btn1.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btn0.setOnClickListener(this);

        btnSoft2.setOnClickListener(this);
        btnFire.setOnClickListener(this);
        
        btnExchange.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
  
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
    	// Returns true for every press, so presses do nothing and keys act only on release in
    	// onKeyUp.
    	return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            	if(helpVisible){
            		helpVisible = false;
            		helpText1.setVisibility(View.INVISIBLE);
            		helpText2.setVisibility(View.INVISIBLE);
            		helpText3.setVisibility(View.INVISIBLE);
            		helpText4.setVisibility(View.INVISIBLE);
            	}
                else if (gameView != null)
                {
                    // -6 is also the code btnSoft1 sends.
                    gameView.sendKey(-6);
                }
                return true;
            default:
                return super.onKeyUp(keyCode, msg);
        }
    }

}
