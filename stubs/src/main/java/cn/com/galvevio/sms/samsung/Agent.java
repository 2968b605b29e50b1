/*
 * Stand-in for the Sina SMS billing SDK's Samsung sender cn.com.galvevio.sms.samsung.Agent,
 * which the project lacks and no package registry serves. Billing is not rebuilt: the thread
 * reports a failed send (20) to its Z, so the fee answers unpaid.
 */
package cn.com.galvevio.sms.samsung;

import javax.microedition.midlet.MIDlet;

public class Agent extends Thread {
    private final Z listener;

    public Agent(MIDlet main, Z listener, int money, int company, int appId, int fid,
            int feePoint, int score, int point, int content) {
        this.listener = listener;
    }

    public void run() {
        listener.C(20);
    }
}
