/*
 * Handles a choice from the exchange list. It refuses outside battle, and refuses the stage skip
 * (position 2) when the engine is missing or in boss mode. Otherwise it asks AdHelper to deduct 5,
 * 10 or 20 points for position 0, 1 or 2. It applies the item through sendCommand only when the
 * result is "Success", then shows a dialog with a message matched to the result string.
 */
package mk.mking;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ExchangeClickListener implements DialogInterface.OnClickListener
{

	ExchangeClickListener(MainMdt activity)
    {
        owner = activity;
    }

    final MainMdt owner;
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
        {
            if(owner.gameView == null || !owner.gameView.isInBattle()){
                new AlertDialog.Builder(MainMdt.context).setMessage("只有在战斗闯关过程中才能兑换")
                .setNegativeButton("返回", null).show();

                return;
            }
            if(which == 2 && (owner.gameView.engine == null || owner.gameView.engine.bossMode)){
                new AlertDialog.Builder(MainMdt.context).setMessage("boss战无法跳过")
                .setNegativeButton("返回", null).show();

                return;
            }
            String s = "";
            int reduced = 0;

            switch(which){
                case 0:
                    reduced = 5;
                    break;
                case 1:
                    reduced = 10;
                    break;
                case 2:
                    reduced = 20;
                    break;
            }

            //扣除积分，返回结果代码
            s = com.dradalio.main.AdHelper.queryVirtualGoods(MainMdt.context , reduced ,"");
            if(s.equals("Success")){
                s = "兑换成功 ";
                // which is passed on unchanged, so MyView.sendCommand's cases must follow the
                // order of MainMdt.exchangeOptions.
                owner.gameView.sendCommand(which);
            }
            else if (s.equals("BeControlForJuzi"))
	         {
	           	s = "当前为虚拟货币接受托管不能使用";
	         }
	          else if (s.equals("BalanceLessZero"))
	         {
	             s = "余额小于0";
	         }
	          else if(s.equals("ParameError")){
	        	  s = "参数错误";
	          }
	           else if(s.equals("Lackofbalance")){
	        	  s = "余额不足";
	           }
	           else if(s.equals("linkexceptional")){
	        	  s = "连接失败";
	           }
	           else {
	        	   s = "兑换失败了";
	           }
            
            new AlertDialog.Builder(MainMdt.context).setMessage(s)
            .setNegativeButton("返回", null).show();

        }
}
