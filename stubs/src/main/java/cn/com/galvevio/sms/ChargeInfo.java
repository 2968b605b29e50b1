/*
 * Stand-in for the SMS billing SDK class cn.com.galvevio.sms.ChargeInfo, which no package
 * registry serves. It reads the charge settings from the MIDlet's JAD attributes; with none set
 * it gives no codes, so billing answers unpaid.
 */
package cn.com.galvevio.sms;

import javax.microedition.midlet.MIDlet;

public class ChargeInfo {
    private final MIDlet midlet;

    public ChargeInfo(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** The destination number and the gateway for a charge point. */
    public String[] getCodes(int chargeCode) {
        return new String[] { property("Charge-Dst-" + chargeCode), property("Charge-Gateway") };
    }

    public String getChannel() {
        return property("Charge-Channel");
    }

    public String getPrice() {
        return property("Charge-Price");
    }

    public String getOrderId() {
        return Long.toString(System.currentTimeMillis());
    }

    public String getFeeMode() {
        return property("Charge-FeeMode");
    }

    private String property(String name) {
        return midlet.getAppProperty(name);
    }
}
