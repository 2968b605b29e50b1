/*
 * Holds one HTTP request for Communicator: the URL, method, body text, request headers and the
 * CallBack to notify. Communicator reads the request fields, stores the reply's header lines with
 * setHeaders, and delivers the body or an exception through callBack.
 */
package melvaNia.cmgp.once;

import melvaNia.common.CallBack;

import java.util.Hashtable;

/**
 * 为联网请求中的information要求。
 */

public class CommInfo {
	/**
	 * 联网地址。
	 */
	private String m_url;

	/**
	 * Holds the reply's header lines once Communicator sets them, as key:value pairs each ending
	 * in a newline; it is null until then.
	 */
	private String m_heads;

	/**
	 * 联网参数。
	 */
	private final String m_para;

	/**
	 * Request headers; Communicator sends each pair as a request property.
	 */
	private Hashtable m_headTable;

	/**
	 * 构造一个联网请求信息。
	 * 
	 * @param url
	 *            联网地址。
	 * @param para
	 *            联网参数。
	 * @param callBack
	 *            联网回调。
	 * @param method
	 *            0 为 GET，其他为 POST。
	 */
	public CommInfo(final String url, final String para,
			final CallBack callBack, int method) {
		m_url = url;
		m_para = para;
		m_headTable = new Hashtable();
		m_callback = callBack;
		// The choice made here replaces the field default of GET, because field initializers run
		// before the constructor body.
		if (method == 0)
			m_method = "GET";
		else
			m_method = "POST";
	}

	/**
	 * 调用联网回调函数。
	 * 
	 * @param obj
	 *            给回调类的参数。
	 */
	synchronized void callBack(final Object obj) {
		// Runs on the Communicator thread and is synchronized, so callbacks on the same request
		// never overlap; with a null callback the result is dropped.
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

	public String getPara() {
		return m_para.toString();
	}

	/**
	 * 联网请求上添加http head
	 * 
	 * @param key
	 *            head关键字
	 * @param value
	 *            head值
	 */
	public void addHeader(String key, String value) {
		m_headTable.put(key, value);
	}

	public Hashtable getHead() {
		return m_headTable;
	}

	public void setUrl(final String url) {
		m_url = url;
	}

	public String getUrl() {
		return m_url;
	}

	public void setMethod(int method) {
		if (method == 0)
			m_method = "GET";
		else
			m_method = "POST";
	}

	public String getMethod() {
		return m_method;
	}

	private String m_method = "GET";

	/**
	 * 联网回调接口。
	 */
	private CallBack m_callback;

}
