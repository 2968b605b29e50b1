package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/**
 * The billing SDK's test MIDlets: every fee manager sends and shows its failure, since the host
 * refuses SMS and nothing answers at the WAP proxy, which the manifest's WapProxy points at this
 * machine (the kit starts by class name, so the test hands the attribute on as the manifest does).
 */
public class SdkTestMidletsTest {
    Host h;

    void start(String midlet) {
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("WapProxy", "127.0.0.1");
        jad.put("AppID", "0");
        jad.put("FID", "0");
        h = Host.start(midlet, 320, 240, jad);
        h.run(500);
    }

    @After
    public void close() {
        if (h != null) {
            h.close();
            h = null;
        }
    }

    String formText() {
        Object form = h.current();
        StringBuilder text = new StringBuilder();
        int n = form == null ? 0 : (Integer) Host.call(form, "size"); // null while the menu closes
        for (int i = 0; i < n; i++) {
            text.append(Host.call(Host.call(form, "get", i), "getText")).append('\n');
        }
        return text.toString();
    }

    @Test
    public void entrySendFails() {
        start("test.Entry");
        h.press(Host.RSK); // 发送
        assertTrue(h.waitFor(() -> formText().contains("短信发送失败"), 3000));
    }

    @Test
    public void pointUiBuyFails() {
        start("test.helloUI.point.HelloMidlet");
        h.press('0'); // openBuyThings: login, then buy, through the proxy
        Object ui = Host.get(h.current(), "_pointui");
        assertTrue(h.waitFor(() -> (Integer) Host.get(ui, "_status") == 9, 5000)); // bought result: failed
    }

    @Test
    public void smsUiActivationFails() {
        start("test.helloUI.sms.HelloMidlet");
        h.press('*');
        Object ui = Host.get(h.current(), "_smsui");
        h.press(Host.LSK); // yes: Sina v10 send
        assertTrue(h.waitFor(() -> (Integer) Host.get(ui, "_status") == 4, 5000)); // FEE_FAILED
        assertEquals(2, Host.get(h.current(), "_status"));
    }
}
