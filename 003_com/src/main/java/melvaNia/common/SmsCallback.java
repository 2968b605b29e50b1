package melvaNia.common;

/**
 * Receives the outcome of an SMS request; both methods must be implemented.
 */
public interface SmsCallback {

    /**
     * 短信下行成功时会回调此方法。
     * @param cmd 发送短信最后返回的结果编号
     * @param msg 返回结果码
     */
    public void onSuccess(int cmd, String msg);

    /**
     * 短信下行失败回调。
     * @param cmd 短信下行错误的编号
     * @param msg 错误的消息
     */
    public void onFailure(int cmd, String msg);
}
