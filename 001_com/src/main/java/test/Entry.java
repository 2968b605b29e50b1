package test;

import cn.com.galvevio.sms.samsung.Agent;
import cn.com.galvevio.sms.samsung.Z;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Test MIDlet. Each send press starts a new Agent, and C reports the result by replacing the first
 * form item.
 */
public class Entry extends MIDlet implements CommandListener,Z{
	
	private Form _form = null;
    private Displayable _displayable = null;
    public static Entry _instance;
	
    protected void startApp() throws MIDletStateChangeException {
    		// Builds the form only on the first start. After pauseApp has saved the current
    		// screen, a restart shows that screen instead.
    		if(_displayable == null){
    			 
                _instance = this;
                _form = new Form("测试");
                
                Command cmd_send = new Command("发送", Command.SCREEN, 1);
                _form.addCommand(cmd_send);
                Command cmd_quit = new Command("退出", Command.EXIT, 1);
                _form.addCommand(cmd_quit);
                _form.setCommandListener(this);
                Display.getDisplay(this).setCurrent(_form);
    		}
    		else{
    			 Display.getDisplay(this).setCurrent(_displayable);
    		}
        }
       
	  public void commandAction(Command cmd, Displayable display) {
	    	// Any command that is not SCREEN type quits, not only the EXIT one.
	    	if(cmd.getCommandType() == Command.SCREEN){
	    		_form.append("发送中...");
	    		Agent ag = new Agent(this,this,1,14,102364,369,1,0,0,91);
	    	    ag.start();
	    	}else{
	    		quitApp();
	    	}
	    }
	  
	  public void C(int value){
	  		
		  // Removes item 0, the first "sending" line. An empty form throws
		  // IndexOutOfBoundsException. After several presses, the other sending lines stay.
		  _form.delete(0);
		  // 0 means success and 10 means bad parameters. Every other value gets the failure text.
		  if(value == 0){
      		_form.append("短信发送成功");
	      }else if(value == 10){
      		_form.append("输入的参数错误");
	      }else{
	      		_form.append("短信发送失败,请确认短信发送确认页中是否选择了同意.");
	      }
	  }
	  
	  protected void pauseApp() {
	        _displayable = Display.getDisplay(this).getCurrent();
	  }

	  protected void destroyApp(boolean unconditional) {
	    		
	  }

	  /**
	   * Clears _instance, so a second call throws NullPointerException.
	   */
	  public static void quitApp() {
	        _instance.destroyApp(true);
	        _instance.notifyDestroyed();
	        _instance = null;
	  }
}
