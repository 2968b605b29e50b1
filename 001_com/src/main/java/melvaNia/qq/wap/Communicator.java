/*
 * Runs a single worker thread that takes queued CommInfo requests in order and performs each over
 * HttpConnection through a WAP proxy. addRequest appends to the vector and notifies. run waits
 * while the queue is empty, removes the head under the lock, then calls openRequest outside the
 * lock so new requests can be queued during network I/O. openRequest sends the request to the
 * proxy with an X-Online-Host header, sends GET or POST, records the response headers, keeps up to
 * 5000 bytes and hands the bytes or an exception to the request's callback. abort sets a flag and
 * wakes the thread so the loop exits at its next check.
 */
package melvaNia.qq.wap;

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

public class Communicator implements Runnable {
	private boolean m_abort = false;
	private Vector m_requests;	

	/**
	 * Each pair of bytes forms one big-endian UTF-16 char, so 0x4E then 0x2D gives U+4E2D; a
	 * trailing odd byte is ignored.
	 */
	public static String utf16beDecode(byte[] p) {
		StringBuffer strbuf = new StringBuffer();
		int c, c1, c2;
		for (c = 0; c < p.length - 1; c += 2) {
			c1 = p[c];
			c2 = p[c + 1];
			strbuf.append((char) (((c1 & 0xff) << 8) | (c2 & 0xff)));
		}
		return strbuf.toString();
	}
	
	public Communicator() {
		// The queue starts with room for 5 requests and grows by 1.
		m_requests = new Vector(5,1);
		// The worker thread starts in the constructor, so each Communicator owns one thread until
		// abort.
		new Thread(this).start();
	}
	
	public synchronized void abort() {
			m_abort = true;
			// Wakes the worker if it is waiting on an empty queue.
			notify();
	}
	
	public void run() {
		while (m_abort == false) {
			CommInfo commInfo = null;
			//等待
			synchronized (this) {
				// The loop rechecks after each wake, since a notify may come from abort and an
				// interrupt can end wait early.
				while (m_requests.size() == 0 && m_abort == false) {
					try{
						wait();
					}catch (InterruptedException ie){
					}
				}

				if (m_abort == true) {
					break;
				}

				// Oldest request first.
				commInfo = (CommInfo) m_requests.elementAt(0);
				m_requests.removeElementAt(0);
			}
			
			try {
				// Runs outside the lock; an IOException from closing streams is only printed, and
				// the loop goes on to the next request.
				openRequest(commInfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * When isGenoaPhone is true, browser-like accept headers are added to the request's header
	 * table before it is queued.
	 */
	synchronized public void addRequest(CommInfo info,boolean isGenoaPhone) {
		if(isGenoaPhone){
				info.addHeader("accept",
						"application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/html, multipart/mixed, */*, text/x-vcard, text/x-vcalendar, image/gif, image/vnd.wap.wbmp");
				info.addHeader("accept-encoding", "gzip, deflate");
				info.addHeader("accept-charset",
						"ISO-8859-1, US-ASCII, UTF-8; Q=0.8, ISO-10646-UCS-2; Q=0.6");
				info.addHeader("accept-language", "zh-CN");
		}
		m_requests.addElement(info);
		notify();
	}

	private void openRequest(CommInfo commInfo) throws IOException {
		HttpConnection http = null;
		OutputStream os = null;
		InputStream is = null;

		String url = commInfo.getUrl();
		String method = commInfo.getMethod();
		Hashtable head = commInfo.getHead();
		String onlineHost = null;
		int start = -1;
		int end = -1;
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
			if (method.equals("GET") == true) {
				// For GET, non-empty parameters are added after a ?; an empty string leaves the
				// URL as is.
				if(commInfo.getPara().length()>0){
					StringBuffer newUrl = new StringBuffer(url);
				
					newUrl.append('?');
				
					newUrl.append(commInfo.getPara());
				
					url = newUrl.toString();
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
			} else if (method.equals("POST") == true) {
				String strPara = commInfo.getPara();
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

				// Each char below is written as one byte, its low eight bits, so the declared
				// length equals the number of bytes sent.
				http.setRequestProperty("Content-Length", Integer.toString(len));

				os = http.openOutputStream();
				for (int i = 0; i < len; i++) {
					os.write(strPara.charAt(i));
				}
			}else{
				// A method other than GET or POST returns without any callback.
				return;
			}
			is = http.openInputStream();
			
			byte data[] = null;
			String key=null;
			String heads="";
			int i=0;
			// Header indexes are read from 0 until getHeaderFieldKey returns null.
			while((key=http.getHeaderFieldKey(i++))!=null){
				heads=heads+key+":"+http.getHeaderField(key)+"\n";
			}
			commInfo.setHeaders(heads);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				int ch = 0;
				int c = 0;
				// only the first 5000 bytes are kept, the rest is drained
				while ((ch = is.read()) != -1) {
					// c counts every byte, but only the first 5000 are kept; the rest are read and
					// dropped.
					if (c++ < 5000) {
						dos.writeByte((byte) ch);
					}
				}
				data = baos.toByteArray();
			} catch (IOException x) {
				data = null;
				// A read failure goes to the callback as the exception; data stays null, so no
				// byte callback follows.
				commInfo.callBack(x);
			} finally {
				try {
					if (dos != null)
						dos.close();
				} catch (IOException ex) {
				}
				try {
					if (baos != null)
						baos.close();
				} catch (IOException exx) {
				}
			}

			// After abort, completed data is not delivered.
			if (m_abort == false && data != null) {
				commInfo.callBack(data);
			}
		} catch (Exception e) {
			// Any other failure, including connection or header errors, reaches the callback as
			// the exception.
			commInfo.callBack(e);
		} finally {
			// Errors while closing here propagate as IOException to run.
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

}
