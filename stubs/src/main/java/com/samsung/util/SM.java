/*
 * Stand-in for the Samsung SDK class com.samsung.util.SM (one short message), which no package
 * registry serves. It holds the destination address and the text that SMS.send is given.
 */
package com.samsung.util;

public class SM {
    private String destAddress;
    private String data;

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public void setData(String data) {
        this.data = data;
    }
}
