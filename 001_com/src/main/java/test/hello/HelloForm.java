package test.hello;

import melvaNia.cmgp.once.CMOnceFeeManager;
import melvaNia.cmgp.point.CMPointFeeListener;
import melvaNia.cmgp.point.CMPointFeeManager;
import melvaNia.cmgp.sms.CMSmsFeeManager;
import melvaNia.cmgp.sms.samsung.SamCMSmsFeeManager;
import melvaNia.common.FeeListener;
import melvaNia.qq.sms.QQSmsFeeManager;
import melvaNia.qq.wap.QQWapFeeManager;
import melvaNia.sina.leveldownload.SinaLevelDownloadFeeManager;
import melvaNia.sina.sms.v10.SinaSmsFeeManagerV10;
import melvaNia.sina.sms.v12.SinaSMSFeeListenerV12;
import melvaNia.sina.sms.v12.SinaSmsFeeManagerV12;
import melvaNia.sina.sms.v20.SinaSmsFeeManagerV20;
import melvaNia.sina.wap.SinaWapFeeManager;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Test screen with one ITEM command per fee library. Each command retitles the form and starts
 * that library. Results arrive through the listener methods below, which append text to the form.
 */
public class HelloForm extends Form implements CommandListener,
                                               FeeListener,
                                               CMPointFeeListener,
                                               SinaSMSFeeListenerV12
{
    // Command交互
    protected Command _sinasmsv10, _sinasmsv12, _sinasmsv20, _sinawap, _sinalvd,  
                      _cmgponce, _cmgpsms, _cmgppointcharge, _cmgppointquery, _cmgppointbuy, 
                      _cmgppointchargedetail, _cmgppointboughtdetail,
                      _qqsms, _qqwap,
                      _samsms,
                      _back, _exit;
    protected StringBuffer _infomation;
    
    /**
     * SINA
     */
    private static final String SINA_SMS_V10 = "SINA_SMS_V10";
    private static final String SINA_SMS_V12 = "SINA_SMS_V12";
    private static final String SINA_SMS_V20 = "SINA_SMS_V20";
    private static final String SINA_WAP = "SINA_WAP";
    private static final String SINA_LVD = "SINA_LVD";
    
    /**
     * CM
     */
    private static final String CMGP_ONCE = "CMGP_ONCE";
    private static final String CMGP_SMS = "CMGP_SMS";
    private static final String CMGP_POINT_CHARGE = "CMGP_POINT_CHARGE";
    private static final String CMGP_POINT_QUERY = "CMGP_POINT_QUERY";
    private static final String CMGP_POINT_BUY = "CMGP_POINT_BUY";
    private static final String CMGP_POINT_CHARGE_DETAIL = "CMGP_POINT_CHARGE_DETAIL";
    private static final String CMGP_POINT_BOUGHT_DETAIL = "CMGP_POINT_BOUGHT_DETAIL";
    
    private static final String QQ_SMS = "QQ_SMS";
    private static final String QQ_WAP = "QQ_WAP";
    
    /**
     * SAMSUNG
     */
    private static final String SAM_SMS = "SAM_SMS";
    
    private CMPointFeeManager _pointFeeManager;
    
    public HelloForm()
    {
    	super("Test Form");
    	try
    	{
    	        // Every library command shares type ITEM and priority 2, so commandAction sends
    	        // them all to parseItem, which tells them apart by identity.
    	        _sinasmsv10 = new Command(SINA_SMS_V10, Command.ITEM, 2);
    	        _sinasmsv12 = new Command(SINA_SMS_V12, Command.ITEM, 2);
    	        _sinasmsv20 = new Command(SINA_SMS_V20, Command.ITEM, 2);
    	        _sinawap = new Command(SINA_WAP, Command.ITEM, 2);
    	        _sinalvd = new Command(SINA_LVD, Command.ITEM, 2);
                
    	        _cmgponce = new Command(CMGP_ONCE, Command.ITEM, 2);
                _cmgpsms = new Command(CMGP_SMS, Command.ITEM, 2);
                _cmgppointcharge = new Command(CMGP_POINT_CHARGE, Command.ITEM, 2);
                _cmgppointquery = new Command(CMGP_POINT_QUERY, Command.ITEM, 2);
                _cmgppointbuy = new Command(CMGP_POINT_BUY, Command.ITEM, 2);
                _cmgppointchargedetail = new Command(CMGP_POINT_CHARGE_DETAIL, Command.ITEM, 2);
                _cmgppointboughtdetail = new Command(CMGP_POINT_BOUGHT_DETAIL, Command.ITEM, 2);
                
                _qqsms = new Command(QQ_SMS, Command.ITEM, 2);
                _qqwap = new Command(QQ_WAP, Command.ITEM, 2);
                
                _samsms = new Command(SAM_SMS, Command.ITEM, 2);
                
    	        // Back only sets this same form as current again, so the screen does not change.
    	        _back = new Command("Back", Command.BACK, 2);
                _exit = new Command("Exit", Command.EXIT, 1);
    	        this.addCommand(_sinasmsv10);
                this.addCommand(_sinasmsv12);
                this.addCommand(_sinasmsv20);
                this.addCommand(_sinawap);
                this.addCommand(_sinalvd);
                this.addCommand(_cmgponce);
                this.addCommand(_cmgpsms);
                this.addCommand(_cmgppointcharge);
                this.addCommand(_cmgppointquery);
                this.addCommand(_cmgppointbuy);
                this.addCommand(_cmgppointchargedetail);
                this.addCommand(_cmgppointboughtdetail);
                this.addCommand(_qqsms);
                this.addCommand(_qqwap);
                this.addCommand(_samsms);
    	        this.addCommand(_back);
    	        this.addCommand(_exit);

    	        _infomation = new StringBuffer();
    	        
    	        this.setCommandListener(this);    		
    	}
    	catch ( Exception e )
    	{
    		// An exception here leaves later commands unadded and no command listener set.
    		e.printStackTrace();
    	}
    }

    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public void commandAction( Command command, Displayable displayable )
    {
        // Dispatch is by command type, not identity. Any BACK, EXIT or ITEM command added to this
        // form takes these paths.
        int commandType = command.getCommandType();

        switch ( commandType )
        {
            case Command.BACK:
                HelloMidlet.switchDisplayable( this );
                break;

            case Command.EXIT:
                HelloMidlet.exitMIDlet();
                break;

            case Command.ITEM:
            	parseItem( command );
                break;
            default:
            	break;
        }

    }

    /**
     * Compares by reference against the fields built in the constructor. A command not listed
     * falls through and does nothing. All arguments are literal test values passed as they are.
     */
    private void parseItem( Command command )
    {
        if ( command == _sinasmsv10 )
        {
        	this.setTitle(SINA_SMS_V10);
        	SinaSmsFeeManagerV10.openSMSFee(HelloMidlet.getMIDlet(), 
        			"1066536678", "MFABC", "1", "0091", "", "50", this);
        }
        else if ( command == _sinasmsv12 )
        {
        	this.setTitle(SINA_SMS_V12);
        	SinaSmsFeeManagerV12.openSMSFee(HelloMidlet.getMIDlet(), 1, 1, 99, this);
        }
        else if ( command == _sinasmsv20 )
        {
        	this.setTitle(SINA_SMS_V20);
        	SinaSmsFeeManagerV20.openSMSFee(HelloMidlet.getMIDlet(), 1, "01", "01", this);
        }
        else if ( command == _sinawap )
        {
        	this.setTitle(SINA_WAP);
            SinaWapFeeManager.openWAPFee(HelloMidlet.getMIDlet(), 1, this);
        }
        else if ( command == _sinalvd )
        {
        	this.setTitle(SINA_LVD);
            SinaLevelDownloadFeeManager.openLevelDownloadFee(HelloMidlet.getMIDlet(), this, 56, 102073, 5);
        }
        else if ( command == _cmgponce )
        {
        	this.setTitle(CMGP_ONCE);
        	CMOnceFeeManager.openCMPFFee(HelloMidlet.getMIDlet(),this);
        }
        else if ( command == _cmgpsms )
        {
            this.setTitle(CMGP_SMS);
            CMSmsFeeManager.openSMSFee(HelloMidlet.getMIDlet(),"Command1",this);
        } 
        else if ( command == _cmgppointcharge )
        {
        	this.setTitle(CMGP_POINT_CHARGE);
        	// Each point command creates a new manager and overwrites _pointFeeManager before
        	// sending its single request.
        	_pointFeeManager = CMPointFeeManager.openPointFeeManager(HelloMidlet.getMIDlet(), this);
        	_pointFeeManager.openChargeComm(5);
        } 
        else if ( command == _cmgppointquery )
        {
        	this.setTitle(CMGP_POINT_QUERY);
        	_pointFeeManager = CMPointFeeManager.openPointFeeManager(HelloMidlet.getMIDlet(), this);
        	_pointFeeManager.openQueryComm();
        } 
        else if ( command == _cmgppointbuy )
        {
        	this.setTitle(CMGP_POINT_BUY);
        	_pointFeeManager = CMPointFeeManager.openPointFeeManager(HelloMidlet.getMIDlet(), this);
        	_pointFeeManager.openBuyComm("120121970001");
        } 
        else if ( command == _cmgppointchargedetail )
        {
        	this.setTitle(CMGP_POINT_CHARGE_DETAIL);
        	_pointFeeManager = CMPointFeeManager.openPointFeeManager(HelloMidlet.getMIDlet(), this);
        	_pointFeeManager.openDetailChargeComm("3", "7", "");
        } 
        else if ( command == _cmgppointboughtdetail )
        {
        	this.setTitle(CMGP_POINT_BOUGHT_DETAIL);
        	_pointFeeManager = CMPointFeeManager.openPointFeeManager(HelloMidlet.getMIDlet(), this);
        	_pointFeeManager.openDetailConsumeComm("3", "13", "");
        } 
        else if ( command == _qqsms )
        {
        	this.setTitle(QQ_SMS);
        	QQSmsFeeManager.openSMSFee(HelloMidlet.getMIDlet(), 
        			1, "01", "01", this);
        }
        else if ( command == _qqwap )
        {
        	this.setTitle(QQ_WAP);
        	QQWapFeeManager.openWAPFee(HelloMidlet.getMIDlet(), this);
        }
        else if ( command == _samsms )
        {
        	this.setTitle(SAM_SMS);
        	// The SAM_SMS command uses SamCMSmsFeeManager, not the yc Samsung manager.
        	SamCMSmsFeeManager.openSMSFee(HelloMidlet.getMIDlet(),"Command1",this);
        }
    }
	
    /**
     * _infomation is not reset here, so each result repeats all earlier success and failure text.
     * After two failures, the second append shows both entries. Only receivedContent and C clear
     * it.
     */
    public void feeSuccessed(int flag, String info)
    {
    	_infomation.append("\n\nFee Successed!");
    	_infomation.append(" flag = ");
    	_infomation.append(flag);
    	_infomation.append(" info = ");
    	_infomation.append(info);
    	this.append(_infomation.toString());
    }

    public void feeFailed(int errId, String info)
    {
    	_infomation.append("\n\nFee Failed!");
    	_infomation.append(" errId = ");
    	_infomation.append(errId);
    	_infomation.append(" info = ");
    	_infomation.append(info);
    	this.append(_infomation.toString());
    }
    
    public void receivedContent(int status,String content)
    {
    	// Clears earlier text first, so this item shows only the received content.
    	_infomation.setLength(0);
    	_infomation.append("\n\nReveived Content:");
    	_infomation.append(" status ");
    	_infomation.append(status);
    	_infomation.append(" content ");
    	_infomation.append(content);
    	this.append(_infomation.toString());
    }

	/**
	 * Point callbacks append fixed labels and ignore pointNumber. They never touch _infomation.
	 */
	public void pointFeeChargeSuccessed(int pointNumber) {
		this.append("pointFeeChargeSucess");
	}

	public void pointFeeChargeFailed(int status, String info) {
		this.append("pointFeeChargeFailed");
		this.append("status = " + status + " info = " + info);
	}

	public void pointFeeQueryDetailChargeFailed(int status, String _info) {
		this.append("pointFeeQueryDetailChargeFailed");
	}

	/**
	 * Shows the count, then each element. Every element must be a String, or the cast throws
	 * ClassCastException.
	 */
	public void pointFeeQueryDetailChargeSuccessed(Vector list) {
		this.append("pointFeeQueryDetailChargeSuccess");
		this.append(String.valueOf(list.size()));
		for(int j = 0; j < list.size(); j++){
			this.append((String)list.elementAt(j));
		}
	}

	public void pointFeeQueryDetailConsumeFailed(int status, String _info) {
		this.append("pointFeeQueryDetailConsumeFailed");
	}

	public void pointFeeQueryDetailConsumeSuccessed(Vector list) {
		this.append("pointFeeQueryDetailConsumeSuccess");
		this.append(String.valueOf(list.size()));
		for(int j = 0; j < list.size(); j++){
			this.append((String)list.elementAt(j));
		}
	}

	public void pointFeeQuerySuccessed(int pointNumber) {
		this.append("pointFeeQuerySucess");
	}

	public void pointFeeQueryFailed(int status, String info) {
		this.append("pointFeeQueryFailed");
		this.append("status = " + status + " info = " + info);
	}

	public void pointFeeBuySuccessed(int pointNumber) {
		this.append("pointFeeBuySucess");
	}

	public void pointFeeBuyFailed(int status, String info) {
		this.append("pointFeeBuyFailed");
		this.append("status = " + status + " info = " + info);
	}

	public void pointFeeReceiveContent(int status, String content) {
		this.append("--pointFeeReceiveContent--");
		this.append(content);
		this.append("-----end------");
	}

	/**
	 * Clears _infomation, so later feeSuccessed or feeFailed text builds on this status and not on
	 * older entries.
	 */
	public void C(int status) {
		_infomation.setLength(0);
		
		// Codes 0, 10 and 20 each have their own message. Any other value falls to the default
		// text.
		switch(status){
	  		case 0: _infomation.append("\u77ed\u4fe1\u53d1\u9001\u6210\u529f");
	  		break;
	  		case 10: _infomation.append("\u8f93\u5165\u7684\u53c2\u6570\u9519\u8bef");
	  		break;
	  		case 20: _infomation.append("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25,\u8bf7\u786e\u8ba4\u77ed\u4fe1\u53d1\u9001\u786e\u8ba4\u9875\u4e2d\u662f\u5426\u9009\u62e9\u4e86\u540c\u610f.");
	  		break;
	  		default: _infomation.append("\u8fd4\u56de\u72b6\u6001\u4e0d\u6b63\u786e!");
	  		break;
    	}
    	this.append(_infomation.toString());
	}

}
