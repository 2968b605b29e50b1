/*
 * Starts a charging SMS for a charge code. It reads the GameID and Term application properties and
 * asks a ChargeInfo for that code's destination number and gateway. It then passes these, with the
 * channel, price, order id, fee mode, url and mode, to an SmsRequest that reports back to the
 * given callback. It returns false without sending when the codes are missing or empty.
 */
package melvaNia.sina.sms.v20;

import javax.microedition.midlet.MIDlet;

import cn.com.galvevio.sms.ChargeInfo;
import melvaNia.common.AppProps;
import melvaNia.common.SmsCallback;

public final class SmsSender {

    public static final boolean sendSms(MIDlet midlet,
                                        int chargecode,
                                        String url,
                                        String mode,
                                        SmsCallback callback) {
        String sCPID = AppProps.readAppProperty(midlet, "GameID");
        String sTerm = AppProps.readAppProperty(midlet, "Term");
        ChargeInfo sina = new ChargeInfo(midlet);
        String[] code = sina.getCodes(chargecode);

        // code[0] becomes the destination number and code[1] the gateway, so both must be
        // non-empty before a request is built.
        if (code.length > 0 && code[0] != null & code[1] != null
            && code[0].length() > 0 && code[1].length() > 0) {
            String smsGW = code[1];
            String dstno = code[0];
            String sCPMobile = null;

            String sChannel = sina.getChannel();
            String sPrice = sina.getPrice();
            String sOrderid = sina.getOrderId();
            String sFeeMode = sina.getFeeMode();

            SmsRequest smsreq = new SmsRequest(smsGW, dstno, sCPMobile, callback);
            smsreq.setParams(sCPID,
                     "Z600",
                     sChannel,
                     sPrice,
                     sOrderid,
                     sTerm,
                     sFeeMode,
                     url,
                     mode);
            smsreq.send();

            return true;
        } else {
            System.out.println("错误：MENIFEST文件参数错误！！");

            return false;
        }
    }

    private SmsSender() {}
}
