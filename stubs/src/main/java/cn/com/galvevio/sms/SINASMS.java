/*
 * Stand-in for the Sina SMS billing SDK's channel class cn.com.galvevio.sms.SINASMS, which the
 * project lacks and no package registry serves. Billing is not rebuilt: it knows no command or
 * number for any price and no channel, so a fee through it is never sent and answers unpaid.
 */
package cn.com.galvevio.sms;

import javax.microedition.midlet.MIDlet;

public class SINASMS {

    public SINASMS(MIDlet main) {
    }

    /** [0] the command, [1] the number: both unknown here. */
    public String[] requestSMS(int price) {
        return new String[2];
    }

    public String[] getFreeCode() {
        return new String[2];
    }

    public String getChannelFirst() {
        return "";
    }

    public String getChannelSecond() {
        return "";
    }

    public String getInterChannel() {
        return "";
    }

    public String getSINA() {
        return "";
    }
}
