/*
 * Runs one background thread that takes queued CommInfo requests in order and performs each as an
 * HTTP GET or POST. addRequest and abort signal that thread through the object's monitor. run
 * waits while the queue is empty, then handles each request outside the lock, so new requests can
 * be queued during network I/O. Each URL is rewritten to go through a WAP proxy, with the real
 * host in X-Online-Host, and the reply (at most 5000 body bytes) or the exception goes back
 * through CommInfo.callBack.
 */
package melvaNia.cmgp.once;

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

/**
 * 网络连接。
 */

public class Communicator implements Runnable {
	/**
	 * Decodes byte pairs as big-endian 16-bit chars: {0x00, 0x41} gives "A", and an odd trailing
	 * byte is ignored.
	 */
	public static String utf16beDecode(byte[] strCode) {
		StringBuffer sBuffer = new StringBuffer();
		for (int i = 0, j = 1; j < strCode.length; j = j + 2) {
			sBuffer.append((char) (((strCode[i] & 0xff) << 8) | (strCode[j] & 0xff)));
			i = i + 2;
		}
		return sBuffer.toString();
	}

	/**
	 * 构造一个网络连接对象，并启动网络连接线程。
	 */
	public Communicator() {
		// m_requests is set by its field initializer before this body runs, so the new thread sees
		// a ready queue.
		new Thread(this).start();
	}

	/**
	 * 关闭网络。
	 */
	public synchronized void abort() {
		m_abort = true;
		notify();
	}

	/**
	 * 联网线程执行函数。
	 */
	public void run() {
		while (true) {
			if (m_abort) {
				break;
			}

			// 取一个联网请求
			CommInfo request;
			synchronized (this) {
				// Waiting in a loop sends a wakeup with an empty queue and no abort straight back
				// to waiting.
				while (m_requests.size() == 0 && !m_abort) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				if (m_abort) {
					break;
				}

				// Requests are served first in, first out.
				request = (CommInfo) m_requests.elementAt(0);
				m_requests.removeElementAt(0);
			}

			// 联网
			try {
				// Exceptions from closing streams in openRequest's finally land here and do not
				// stop the loop.
				openRequest(request);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加联网请求并唤醒联网线程。
	 * 
	 * @param request
	 *            联网请求
	 * @param addHeader
	 *            添加http头
	 */
	public synchronized void addRequest(CommInfo request, boolean addHeader) {
		// The four headers are added to the request before it is queued.
		if (addHeader) {
			request.addHeader("accept",
					"application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, "
							+ "application/xhtml+xml, text/html, multipart/mixed, */*, text/x-vcard, text/x-vcalendar, image/gif, image/vnd.wap.wbmp");
			request.addHeader("accept-encoding", "gzip, deflate");
			request.addHeader("accept-charset",
					"ISO-8859-1, US-ASCII, UTF-8; Q=0.8, ISO-10646-UCS-2; Q=0.6");
			request.addHeader("accept-language", "zh-CN");
		}

		m_requests.addElement(request);
		// Wakes the worker if it is waiting for work.
		notify();
	}

	/**
	 * 打开联网请求。
	 * 
	 * @param request
	 *            联网请求
	 * @throws IOException
	 */
	private void openRequest(CommInfo request) throws IOException {
		HttpConnection http = null;
		OutputStream os = null;
		InputStream is = null;

		String url = request.getUrl();
		String method = request.getMethod();
		Hashtable head = request.getHead();
		String onlineHost = null;
		int start = -1, end = -1;
		// 经 CMWAP 网关代理访问，原主机放入 X-Online-Host
		if ((start = url.indexOf("//")) != -1) {
			start += 2;
			if ((end = url.indexOf('/', start)) != -1) {
				onlineHost = url.substring(start, end);
				url = "http://" + Utils.wapProxy + ":80" + url.substring(end);
			} else {
				onlineHost = url.substring(start);
				url = "http://" + Utils.wapProxy + ":80";
			}
		}
		try {
			if (method.equals("GET")) {
				if (request.getPara().length() > 0) {
					url = new StringBuffer(url).append('?')
							.append(request.getPara()).toString();
				}
				http = (HttpConnection) Connector.open(url);
				if (onlineHost != null) {
					http.setRequestProperty("X-Online-Host", onlineHost);
				}
				http.setRequestMethod(method);
				
				Enumeration enu = head.keys();
				while (enu.hasMoreElements()) {
					String key = (String) enu.nextElement();
					String value = (String) head.get(key);
					http.setRequestProperty(key, value);
				}
			} else if (method.equals("POST")) {
				String strPara = request.getPara();
				int len = strPara.length();
				http = (HttpConnection) Connector.open(url);
				if (onlineHost != null) {
					http.setRequestProperty("X-Online-Host", onlineHost);
				}
				http.setRequestMethod(method);
				Enumeration enu = head.keys();
				while (enu.hasMoreElements()) {
					String key = (String) enu.nextElement();
					String value = (String) head.get(key);
					http.setRequestProperty(key, value);
				}
				// Each char is written as one byte, since OutputStream.write keeps the low eight
				// bits, so the char count matches the bytes sent.
				http.setRequestProperty("Content-Length", Integer.toString(len));
				os = http.openOutputStream();
				int i = 0;
				while (i < len) {
					os.write(strPara.charAt(i));
					i++;
				}
			} else {
				// Any other method returns without calling the callback.
				return;
			}

			// 取http头信息
			is = http.openInputStream();
			
			byte[] data = null;
			String key = null;
			String heads = "";
			
			int i = 0;
			// Header indexes start at 0 and stop at the first null key.
			while ((key = http.getHeaderFieldKey(i++)) != null) {
				heads += key + ":" + http.getHeaderField(key) + "\n";
			}

			request.setHeaders(heads);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				// 取内容，最多保留 5000 字节
				int c;
				int count = 0;
				// The body is read to its end even past the limit, so a 6000-byte reply is drained
				// but only 5000 bytes are delivered.
				while ((c = is.read()) != -1) {
					if (count++ < 5000) {
						dos.writeByte((byte) c);
					}
				}
				data = baos.toByteArray();
			} catch (IOException e) {
				data = null;

				request.callBack(e);
				// After this return the finally blocks still close the buffers, streams and
				// connection.
				return;
			} finally {
				try {
					if (dos != null) {
						dos.close();
					}
				} catch (IOException e) {
				}
				try {
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
				}
			}

			// A reply that arrives after abort is dropped without a callback.
			if (!m_abort) {
				request.callBack( data);
			}
		} catch (Exception e) {
			// Failures while connecting or writing reach the callback as the exception object.
			request.callBack( e);
		} finally {
			if (is != null) {
				is.close();
			}

			if (os != null) {
				os.close();
			}

			if (http != null) {
				http.close();
			}
		}
	}

	/**
	 * 线程中止标识。
	 */
	private boolean m_abort = false;

	/**
	 * 请求链表。
	 */
	private Vector/* <CommInfo> */m_requests = new Vector(5, 1);
}
