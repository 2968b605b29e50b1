/*
 * Holds one HTTP request for a Communicator to run: its URL, body, GET or POST method, headers and
 * the callback that gets the result. CMPointFeeManager builds one per request, passing itself as
 * the callback, and the response or error object later comes back through callBack.
 */
package melvaNia.cmgp.point;

import melvaNia.common.CallBack;

import java.util.Hashtable;

public class CommInfo {

    /**
     * 目标URL
     */
    private String m_url;

    /**
     * 请求方式，"GET"或"POST"
     */
    private String m_method = "GET";
    /**
     * 发送内容
     */
    private final String m_para;
    /**
     * HTTP头数据
     */
    private Hashtable m_head;
    /**
     * 其他HTTP头信息
     */
    private String m_heads;
    /**
     * 回调接口
     */
    private CallBack m_callback;

    /**
     * 构造函数
     *
     * @param url 目标URL
     * @param para 请求内容（URL中不包含这部分参数）
     * @param callback 回调接口
     * @param method 请求方式，0为GET，其他为POST
     */
    public CommInfo(String url, String para, CallBack callback, int method) {
        m_url = url;
        m_para = para;
        m_head = new Hashtable();
        m_callback = callback;
        if (method == 0) {
            m_method = "GET";
        } else {
            m_method = "POST";
        }
    }

    /**
     * 调用回调接口函数
     */
    synchronized void callBack(Object obj) {
        // Delivery is synchronized on this request. It is skipped when no callback was given.
        if (m_callback != null) {
            m_callback.callBack(obj);
        }
    }

    public void setHeaders(String head) {
        m_heads = head;
    }

    public String getHeaders() {
        return m_heads;
    }

    /**
     * 获取POST/GET体数据
     */
    String getPara() {
        // Callers pass "" rather than null for requests with no body, as the login request does.
        return m_para.toString();
    }

    /**
     * 设置HTTP头数据
     */
    public void addHeader(String key, String value) {
        m_head.put(key, value);
    }

    /**
     * 获取HTTP头数据
     */
    Hashtable getHead() {
        return m_head;
    }

    /**
     * 获取URL
     */
    String getUrl() {
        return m_url;
    }

    /**
     * 获取请求类型
     *
     * @return "GET"或"POST"
     */
    String getMethod() {
        return m_method;
    }
}
