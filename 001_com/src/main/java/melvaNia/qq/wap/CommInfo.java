/*
 * Holds one HTTP request for Communicator: the URL, the parameter string, extra headers, GET or
 * POST, and the callback that receives the result; the response headers are stored back into it
 * after the request runs.
 */
package melvaNia.qq.wap;

import melvaNia.common.CallBack;

import java.util.Hashtable;

public class CommInfo {
	private String 		m_url;
	private final String m_para;
	private Hashtable  	m_headTable;
	private String    m_heads;
	private	CallBack    m_callback;
	private String      m_method="GET";
	
	
	public CommInfo(String _url, String _para, CallBack _callback, int _method) {
		m_url = _url;
		m_para = _para;
		m_headTable = new Hashtable();
		m_callback = _callback;
		// Method code 0 means GET; any other value, such as 1, means POST.
		if (_method == 0) {
			m_method = "GET";
		}else {
			m_method = "POST";
		}
	}

	
	/**
	 * Synchronized and null-checked, so Communicator can report data or an exception even when no
	 * callback was given.
	 */
	synchronized void callBack(Object obj) {
		if (m_callback != null) {
			m_callback.callBack(obj);
		}
	}
	
	/**
	 * Receives the response headers as key:value lines joined by newlines.
	 */
	public void   setHeaders(String headers){
		this.m_heads=headers;
	}

	public String  getHeaders(){
		return  m_heads;
	}
	public String getPara() {
		return m_para.toString();
	}
	
	public void addHeader(String key, String value) {
		m_headTable.put(key, value);
	}
	
	public Hashtable getHead() {
		return m_headTable;
	}

	public void setUrl(String _url) {
		m_url = _url;
	}
	
	public String getUrl() {
		return m_url;
	}

	public void setMethod(int _method) {
		if (_method == 0) {
			m_method = "GET";
		}else {
			m_method = "POST";
		}
	}

	public String getMethod() {
		return m_method;
	}
}
