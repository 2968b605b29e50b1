/*
 * Stand-in for the Sina SMS billing SDK's Samsung status callback
 * cn.com.galvevio.sms.samsung.Z, which the project lacks and no package registry serves.
 * C gets the outcome: 0 sent, 10 bad parameters, any other value a failed send.
 */
package cn.com.galvevio.sms.samsung;

public interface Z {
    void C(int status);
}
