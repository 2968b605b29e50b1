/*
 * Runs one background thread that takes queued request descriptions in arrival order and performs
 * each as an HTTP GET or POST through a WAP gateway proxy. Callers enqueue with addRequest, which
 * wakes the worker; abort stops the loop. For each request the worker points the URL at the proxy,
 * sends the original host in X-Online-Host, gathers the response headers into one string and reads
 * up to 256000 body bytes. It then reports either the bytes or the exception through the request's
 * callBack.
 */
package melvaNia.cmgp.point;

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

    /**
     * The worker thread starts inside the constructor, so run can begin before any request is
     * queued; it then just waits.
     */
    public Communicator() {
        new Thread(this).start();
    }

    /**
     * Bytes j and j+1 form one char, high byte first, so an odd-length array drops its last byte:
     * {0x00,0x41,0x7f} gives one char 0x0041, and an empty array gives an empty string.
     */
    public static String utf16beDecode(byte[] src) {
        StringBuffer ret = new StringBuffer();
        for (int i = 1, j = 0; i < src.length; ) {
            char c = (char) (src[j] & 0xff);
            char d = (char) (src[i] & 0xff);
            ret.append((char) (c << 8 | d));
            i += 2;
            j += 2;
        }
        return ret.toString();
    }

    private boolean m_abort = false;
    /**
     * Pending CommInfo objects in first-in-first-out order, guarded by this object's monitor
     * together with m_abort.
     */
    private Vector m_requests = new Vector(5, 1);

    /**
     * The request in progress is not interrupted, but its body is not delivered if the flag is set
     * before the read finishes, and queued requests are never run.
     */
    public synchronized void abort() {
        m_abort = true;
        notify();
    }

    public void run() {
        CommInfo ci;

        while (m_abort == false) {
            synchronized (this) {
                while (m_requests.size() == 0 && !m_abort) { // loop to avoid spurious wakeups
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }

                if (m_abort) {
                    break;
                }

                // The oldest request is taken while the lock is held, then performed outside the
                // lock so addRequest and abort are not blocked during network I/O.
                ci = (CommInfo) m_requests.elementAt(0);
                m_requests.removeElementAt(0);
            }

            try {
                // Only an IOException from closing streams in openRequest's finally reaches here;
                // ignoring it keeps the worker alive for the next request.
                openRequest(ci);
            } catch (IOException ie) {
                // ignore
            }
        } // while
    }

    public synchronized void addRequest(CommInfo ci) {
        m_requests.addElement(ci);
        notify();
    }

    private void openRequest(CommInfo ci)
            throws IOException {
        InputStream is = null;
        OutputStream os = null;
        HttpConnection hc = null;

        String url = ci.getUrl();
        String method = ci.getMethod();
        Hashtable head = ci.getHead();
        String onlineHost = null;
        int pos = -1;
        int pos2 = -1;
        // route through the WAP gateway proxy, keeping the original host for X-Online-Host
        if ((pos = url.indexOf("//")) != -1) {
            pos = pos + 2;
            if ((pos2 = url.indexOf('/', pos)) != -1) {
                onlineHost = url.substring(pos, pos2);
                url = "http://" + Utils.wapProxy + url.substring(pos2);
            } else {
                onlineHost = url.substring(pos);
                url = "http://" + Utils.wapProxy;
            }
        }
        try {
            if (method.equals("GET")) {
                // Parameters are appended after '?' exactly as given, with no encoding.
                if (ci.getPara().length() > 0) {
                    StringBuffer sb = new StringBuffer(url);
                    sb.append('?').append(ci.getPara());
                    url = sb.toString();
                }
                hc = (HttpConnection) Connector.open(url);
                //for wap gate
                if (onlineHost != null) {
                    hc.setRequestProperty("X-Online-Host", onlineHost);
                }
                hc.setRequestMethod(method);

                for (Enumeration enu = head.keys(); enu.hasMoreElements(); ) {
                    String key = (String) enu.nextElement();
                    String value = (String) head.get(key);
                    hc.setRequestProperty(key, value);
                }
            } else if (method.equals("POST")) {
                String strPara = ci.getPara();
                byte[] body = strPara.getBytes("UTF-8");
                int len = body.length;
                hc = (HttpConnection) Connector.open(url);
                //for wap gate
                if (onlineHost != null) {
                    hc.setRequestProperty("X-Online-Host", onlineHost);
                }
                hc.setRequestMethod(method);
                for (Enumeration enu = head.keys(); enu.hasMoreElements(); ) {
                    String key = (String) enu.nextElement();
                    String value = (String) head.get(key);
                    hc.setRequestProperty(key, value);
                }
                // Content-Length counts the UTF-8 bytes of the body,
                // so exactly len bytes are written.
                hc.setRequestProperty("Content-Length", Integer.toString(len));
                os = hc.openOutputStream();
                for (int i = 0; i < len; i++) {
                    os.write(body[i]);
                }
            } else {
                // Methods other than GET and POST return without any callback.
                return;
            }
            is = hc.openInputStream();
            byte[] buf = null;
            String key = null;
            String head2 = "";
            // Header keys are read by index until the connection returns null, giving key:value
            // lines joined by newlines; setHeaders runs before the body is read.
            for (int i = 0; (key = hc.getHeaderFieldKey(i)) != null; i++) {
                head2 += key + ":" + hc.getHeaderField(key) + "\n";
            }
            ci.setHeaders(head2);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                int ch;
                int count = 0;
                while ((ch = is.read()) != -1) {
                    // keep only the first 256000 bytes, but drain the rest of the stream
                    if (count++ < 256000) {
                        dos.writeByte((byte) ch);
                    }
                }
                buf = baos.toByteArray();
            } catch (IOException ie) {
                buf = null;
                // A read failure goes to the caller and returns early; the outer finally still
                // closes the stream and connection.
                ci.callBack(ie);
                return;
            } finally {
                try {
                    if (dos != null) {
                        dos.close();
                    }
                } catch (IOException ie) {
                }

                try {
                    if (baos != null) {
                        baos.close();
                    }
                } catch (IOException ie) {
                }
            }


            // A body that finishes after abort is dropped with no callback.
            if (m_abort == false) {
                ci.callBack(buf);
            }
        } catch (Exception e) {
            // Failures while opening the connection, writing the body or opening the input stream
            // reach the request here instead of bytes.
            ci.callBack(e);
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }

            if (hc != null) {
                hc.close();
            }
        } // finally
    }
}
