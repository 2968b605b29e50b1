/*
 * Stand-in for the SMS billing SDK class cn.com.galvevio.sms.ChargeInfo, which no package
 * registry serves. Billing is not rebuilt: it knows no charge codes, so billing answers unpaid.
 */
package cn.com.galvevio.sms;

import javax.microedition.midlet.MIDlet;

public class ChargeInfo {

    public ChargeInfo(MIDlet midlet) {
    }

    /** [0] the destination number, [1] the gateway: both unknown here. */
    public String[] getCodes(int chargeCode) {
        return new String[2];
    }

    public String getChannel() {
        return "";
    }

    public String getPrice() {
        return "";
    }

    public String getOrderId() {
        return "";
    }

    public String getFeeMode() {
        return "";
    }
}
