/*
 * Runs one worker thread that takes queued CommInfo requests in first-in order and performs each
 * as an HTTP GET or POST through the WAP proxy. The response bytes, or an exception, are handed to
 * the request's callback. The constructor starts the thread, addRequest queues a request and wakes
 * the thread, and abort makes it stop. The queue and the abort flag are shared between callers and
 * the worker, and the queue is only touched under this object's lock.
 */
package melvaNia.sina.wap;

import melvaNia.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Communicator implements Runnable
{
	private boolean m_abort = false;
	private Vector m_requests;

	public Communicator()
	{
		// Initial capacity of 5, growing by 1 each time it fills.
		m_requests = new Vector(5, 1);
		// The worker starts right away and waits until the first addRequest.
		new Thread(this).start();
	}

	/*
	 * 内部编码转换
	 */
	public static String utf16beDecode(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		// Joins each pair of bytes big-endian into one char, so {0x00,0x41} gives 'A'; an odd last
		// byte is ignored.
		for (int i = 0, j = 1; j < b.length; i += 2, j += 2)
		{
			sb
					.append((char) (((b[i] & 0xff) << 8) | (b[j] & 0xff)));
		}
		return sb.toString();
	}

	/**
	 * 终止线程
	 */
	public synchronized void abort()
	{
		// Wakes a waiting worker, which then returns and leaves any queued requests unhandled. A
		// request already running still finishes, but its data callback is skipped.
		m_abort = true;
		notify();
	}

	/**
	 * 没有请求时一直等待，否则取出队首的请求并执行
	 */
	public void run()
	{
		CommInfo commInfo;

		while (!m_abort)
		{
			synchronized (this)
			{
				// The loop re-checks the condition after every wake-up or interruption.
				while (m_requests.size() == 0 && !m_abort)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}

				if (m_abort)
				{
					return;
				}

				// The head is taken under the lock, but the network work runs outside it, so
				// addRequest is not blocked during I/O.
				commInfo = (CommInfo) m_requests.elementAt(0);
				m_requests.removeElementAt(0);
			}

			try
			{
				openRequest(commInfo);
			}
			catch (IOException e)
			{
				// Only the stream and connection closes in openRequest's finally block can throw
				// here; other errors go to the callback.
				e.printStackTrace();
			}
		}
	}

	public synchronized void addRequest(CommInfo commInfo, boolean bAddHeader)
	{
		// With true, four default accept headers are added, replacing any the caller set under the
		// same keys.
		if (bAddHeader)
		{
			commInfo
					.addHeader(
							"accept",
							"application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml,"
									+ " text/html, multipart/mixed, */*, text/x-vcard, text/x-vcalendar, image/gif, image/vnd.wap.wbmp");
			commInfo.addHeader("accept-encoding", "gzip, deflate");
			commInfo
					.addHeader(
							"accept-charset",
							"ISO-8859-1, US-ASCII, UTF-8; Q=0.8, ISO-10646-UCS-2; Q=0.6");
			commInfo.addHeader("accept-language", "zh-CN");
		}

		// 请求排队，由工作线程逐个处理
		m_requests.addElement(commInfo);
		notify();
	}

	/**
	 * @param commInfo
	 * @throws IOException
	 */
	private void openRequest(CommInfo commInfo) throws IOException
	{
		HttpConnection http = null;
		InputStream is = null;
		OutputStream os = null;

		// 获取参数
		String url = commInfo.getUrl();
		String method = commInfo.getMethod();
		Hashtable head = commInfo.getHead();
		String strPara = "";
		String onlineHost = null;
		// 通过 WAP 网关代理访问，原主机放入 X-Online-Host
		int start = -1;
		int end = -1;
		if ((start = url.indexOf("//")) != -1)
		{
			start += 2;
			if ((end = url.indexOf('/', start)) != -1)
			{
				onlineHost = url.substring(start, end);
				url = "http://" + Utils.wapProxy + ":80" + url.substring(end);
			} 
			else
			{
				onlineHost = url.substring(start);
				url = "http://" + Utils.wapProxy + ":80";   								//(联网模式：直接连接代理时的地址)
			}
		}

		try
		{
			// Any method string other than GET or POST returns with no callback.
			if (method.equals("GET"))
			{
				// 准备url
				strPara = commInfo.getPara();

				// Parameters are appended after '?' exactly as given.
				if (strPara.length() > 0)
				{
					url = new StringBuffer(url).append('?').append(strPara)
							.toString();
				}
				
				http = (HttpConnection) Connector.open(url);
				if (onlineHost != null)
				    http.setRequestProperty("X-Online-Host", onlineHost);
				
				//设置请求方式
				http.setRequestMethod(method);

				// 准备请求到服务器
				for (Enumeration enu = head.keys(); enu.hasMoreElements();)
				{
					String key = (String) enu.nextElement();
					String value = (String) head.get(key);
					http.setRequestProperty(key, value);
				}
			}
			else if (method.equals("POST"))
			{
				strPara = commInfo.getPara();
				// Each char is written with write(int), which keeps its low 8 bits, so exactly len
				// bytes are sent, matching Content-Length.
				int len = strPara.length();
				
				http = (HttpConnection) Connector.open(url);
				if (onlineHost != null)
				    http.setRequestProperty("X-Online-Host", onlineHost);
				
				//设置请求方式
				http.setRequestMethod(method);
				
				// 准备请求到服务器
				for (Enumeration enu = head.keys(); enu.hasMoreElements();)
				{
					String key = (String) enu.nextElement();
					String value = (String) head.get(key);
					http.setRequestProperty(key, value);
				}
				
				http
						.setRequestProperty("Content-Length", Integer
								.toString(len));

				os = http.openOutputStream();
				for (int i = 0; i < len; i++)
				{
					os.write(strPara.charAt(i));
				}
			}
			else
			{
				return;
			}

			is = http.openInputStream();
			
			byte[] data = null;
			// 取返回头信息
			String key = null;
			String heads = "";
			// Header indexes count up from 0 until a null key appears; each header becomes one
			// "key:value\n" line.
			for (int i = 0; (key = http.getHeaderFieldKey(i++)) != null;)
			{
				heads += key + ":" + http.getHeaderField(key) + "\n";
			}
			commInfo.setHeaders(heads);

			// 读取服务器返回内容，最多保留 5000 字节
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try
			{
				int ch = 0;
				int count = 0;
				// The whole body is read byte by byte, but only the first 5000 bytes are kept, so
				// a 6000-byte body yields 5000 bytes of data.
				while ((ch = is.read()) != -1)
				{
					if(count++ < 5000)
                        dos.writeByte((byte) ch);
				}
				data = baos.toByteArray();
			}
			catch (IOException e)
			{
				// The return still runs both finally blocks, so the streams and the connection get
				// closed.
				data = null;
				// The callback receives only the error; the data callback below is skipped.
				commInfo.callBack(e);// 返回错误信息
				return;
			}
			finally
			{
				try
				{
					if (dos != null)
					{
						dos.close();
					}
				}
				catch (IOException e)
				{
				}

				try
				{
					if (baos != null)
					{
						baos.close();
					}
				}
				catch (IOException e)
				{
				}
			}

			// After abort the data callback is skipped, though the connection is still closed.
			if (!m_abort)
			{
				commInfo.callBack(data);
			}
		}
		catch (Exception e)
		{
			// Errors from opening, sending or reading headers all reach the callback here.
			commInfo.callBack(e);// 返回错误信息
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}

			if (os != null)
			{
				os.close();
			}

			if (http != null)
			{
				http.close();
			}
		}
	}

}
