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

    /**
     * HelloForm: each fee command, picked as from its menu (the host hands the pick to
     * commandAction), in a fresh MIDlet, shows its manager's failure; Sina v20 knows no number
     * through the SDK stand-in and sends nothing.
     */
    @Test
    public void helloFormEveryFeeCommandFails() {
        String[][] shows = {{"_sinasmsv10", "Fee Failed!"}, {"_sinasmsv12", "短信发送失败"}, {"_sinasmsv20", ""},
            {"_sinawap", "联网失败"}, {"_sinalvd", "联网失败"}, {"_cmgponce", "网络出现异常"}, {"_cmgpsms", "Fee Failed!"},
            {"_cmgppointcharge", "pointFeeChargeFailed"}, {"_cmgppointquery", "pointFeeQueryFailed"},
            {"_cmgppointbuy", "pointFeeBuyFailed"}, {"_cmgppointchargedetail", "pointFeeQueryDetailChargeFailed"},
            {"_cmgppointboughtdetail", "pointFeeQueryDetailConsumeFailed"}, {"_qqsms", "Fee Failed!"},
            {"_qqwap", "网络出现异常"}, {"_samsms", "SMS.isSupported()"}};
        for (String[] c : shows) {
            start("test.hello.HelloMidlet");
            Object form = h.current();
            Host.call(form, "commandAction", Host.get(form, c[0]), form);
            h.run(500);
            assertTrue(c[0], h.waitFor(() -> c[1].isEmpty() ? formText().isEmpty() : formText().contains(c[1]), 8000));
            assertFalse(c[0], formText().contains("Successed") || formText().contains("Sucess"));
            close();
        }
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
    public void pointUiMenuMovesWithTheArrows() {
        start("test.helloUI.point.HelloMidlet");
        h.press('*'); // the point menu
        Object ui = Host.get(h.current(), "_pointui");
        h.press(Host.DOWN);
        assertEquals(1, Host.get(ui, "_menuCurItem"));
        h.press(Host.UP);
        assertEquals(0, Host.get(ui, "_menuCurItem"));
    }

    @Test
    public void smsUiActivationFails() {
        start("test.helloUI.sms.HelloMidlet");
        h.press('*');
        h.press(Host.RSK); // no: back to the test screen, which stays up
        assertEquals(1, Host.get(h.current(), "_status"));
        h.press('*');
        Object ui = Host.get(h.current(), "_smsui");
        h.press(Host.LSK); // yes: Sina v10 send
        assertTrue(h.waitFor(() -> (Integer) Host.get(ui, "_status") == 4, 5000)); // FEE_FAILED
        assertEquals(2, Host.get(h.current(), "_status"));
    }
}
