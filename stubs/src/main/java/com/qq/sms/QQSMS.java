/*
 * Stand-in for the QQ SMS billing SDK's channel class com.qq.sms.QQSMS, which the project
 * lacks and no package registry serves. Billing is not rebuilt: it knows no command or number
 * for any price and no channel, so a fee falls back to the caller's own numbers, whose send
 * the host refuses: unpaid.
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {

    public QQSMS(MIDlet main) {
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

    public String getTerm() {
        return "";
    }

    public String getQQ() {
        return "";
    }
}
