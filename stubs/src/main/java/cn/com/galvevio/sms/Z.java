/*
 * Stand-in for the Sina SMS billing SDK's status callback cn.com.galvevio.sms.Z, which the
 * project lacks and no package registry serves. C gets the outcome: 0 sent, 10 bad
 * parameters, any other value a failed send.
 */
package cn.com.galvevio.sms;

public interface Z {
    void C(int status);
}
