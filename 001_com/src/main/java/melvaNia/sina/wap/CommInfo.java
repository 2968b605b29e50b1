/*
 * Holds one HTTP request for Communicator: its URL, parameter string, method, request headers and
 * callback, plus the response header text filled in afterwards. Communicator reads these from its
 * worker thread and passes either the response bytes or an exception to callBack.
 */
package melvaNia.sina.wap;

import melvaNia.common.CallBack;

import java.util.Hashtable;

public class CommInfo
{
	public CommInfo(String url, String para, CallBack callback, int nMethod)
	{ 
		m_url = url;
		m_para = para;
		m_headTable = new Hashtable();
		m_callback = callback;

		// Any nMethod other than 0 selects POST.
		if (nMethod == 0)
		{
			m_method = "GET";
		}
		else
		{
			m_method = "POST";
		}
	}
	
	/**
	 * Synchronized, so callbacks on one request run one at a time; does nothing when no callback
	 * was given.
	 */
	synchronized void callBack(Object obj)
    {
    	if (m_callback != null)
    	{
            m_callback.callBack(obj);
    	}
    }
	
	/**
	 * 设置请求返回的头信息
	 *
	 *@param header
	 */
	public void setHeaders(String header)
	{
		m_heads = header;
	}

	/**
	 * 获得接口返回的头信息
	 *
	 */
	public String getHeaders()
	{
		return m_heads;
	}

	/**
	 * 获得请求参数
	 *
	 */
	public String getPara()
	{
		// Communicator calls this for both GET and POST, so a null para would throw here.
		return m_para.toString();
	}

	/**
	 * 添加一个请求的Header
	 * setRequestProperty(String key, String value)
	 */
	public void addHeader(String key, String value)
	{
		// Hashtable.put replaces any earlier value stored under the same key and rejects a null
		// key or value.
		m_headTable.put(key, value);
	}

	/**
	 * 返回请求头
	 *
	 */
	public Hashtable getHead()
	{
		return m_headTable;
	}

	/**
	 * 设置请求的URL
	 * @param url
	 */
	public void setUrl(String url)
	{
		m_url = url;
	}

	/**
	 * 获得请求的URL
	 */
	public String getUrl()
	{
		return m_url;
	}

	/**
	 * 设置请求方式
	 * @param method 0 为 GET，其他为 POST
	 */
	public void setMethod(int method)
	{
		if (method == 0)
		{
			m_method = "GET";
		}
		else
		{
			m_method = "POST";
		}
	}

	/**
	 * 获得请求方式
	 */
	public String getMethod()
	{
		return m_method;
	}

	/**
	 * The constructor always overwrites this initial value.
	 */
	private String m_method = "GET";
	private final String m_para;
	private Hashtable m_headTable;
	private String m_heads;
	private CallBack m_callback;
	private String m_url;
}
