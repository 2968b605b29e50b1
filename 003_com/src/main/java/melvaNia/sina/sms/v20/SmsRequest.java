package melvaNia.sina.sms.v20;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import melvaNia.common.SmsCallback;

/**
 * Sends one charge SMS through WMA on its own thread and reports the outcome to the callback.
 */
final class SmsRequest implements Runnable {

    private final String gateway;
    private final String destination;
    private final String cpMobile;
    private final SmsCallback callback;
    private String text;

    SmsRequest(String gateway, String destination, String cpMobile, SmsCallback callback) {
        this.gateway = gateway;
        this.destination = destination;
        this.cpMobile = cpMobile;
        this.callback = callback;
    }

    /** The message body: the nine values joined by '#', after the gateway. */
    void setParams(String cpId, String model, String channel, String price, String orderId,
                   String term, String feeMode, String url, String mode) {
        // cpMobile goes last. A null value becomes an empty field, so each value keeps its
        // position; with gateway "G" and all values null, the text is "G" followed by ten '#'.
        String[] params = { cpId, model, channel, price, orderId, term, feeMode, url, mode,
                            cpMobile };
        StringBuffer sb = new StringBuffer(gateway);
        for (int i = 0; i < params.length; i++) {
            sb.append('#').append(params[i] == null ? "" : params[i]);
        }
        text = sb.toString();
    }

    void send() {
        new Thread(this).start();
    }

    public void run() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + destination);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            callback.onSuccess(0, destination);
        } catch (Throwable e) {
            callback.onFailure(1, e.toString());
        } finally {
            // A failure on close is dropped, so the outcome already reported stands.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
