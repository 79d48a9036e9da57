/*
 * Boots the pay module on a fixed free port against an in-memory WeChat Pay stub, then drives pay,
 * refund, bill and notification flows through PayClient and the /wx endpoints. Static setup
 * creates the stub first and points the SDK at it. It then registers the port, notify URL and key
 * before the context starts, so the stub's pay notifications reach this server. The nested App
 * class is both the Boot configuration and the NotifyHandler. It records each callback in the
 * shared static calls list that the notification tests inspect.
 */
package com.dortavex;

import com.dortavex.enums.PayMode;
import com.dortavex.enums.PayType;
import com.dortavex.notifyHandler.NotifyHandler;
import com.dortavex.pay.BillDetail;
import com.dortavex.pay.PayBill;
import com.dortavex.pay.PayOrder;
import com.dortavex.pay.PayResult;
import com.dortavex.pay.RefundOrder;
import com.dortavex.service.PayClient;
import com.dortavex.stubs.WxPayStub;
import com.github.wxpay.sdk.WXPayUtil;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 自动配置的 PayClient 与 WeiXinController 对接 stubs/ 中的替身
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class PayClientTest {

    static final String APP_ID = "wx1234567890abcdef";

    static final String MCH_ID = "1900000109";

    static final String KEY = "0123456789abcdef0123456789abcdef";

    /**
     * Thread-safe because notifications arrive on server request threads. It is never cleared, so
     * tests check contents or compare sizes.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    static WxPayStub stub;

    static String notifyUrl;

    @Autowired
    PayClient payClient;

    @Autowired
    TestRestTemplate rest;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App implements NotifyHandler {

        public void payNotify(String outTradeNo, String transactionId, PayType type) {
            calls.add("pay " + outTradeNo + " " + transactionId + " " + type);
        }

        public void refundNotify(String refundId, PayType type) {
            calls.add("refund " + refundId + " " + type);
        }
    }

    /**
     * Runs before the context starts. The server port is found by binding a ServerSocket to port 0
     * and releasing it, because DEFINED_PORT needs a known port and the notify URL must contain
     * it.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        stub = new WxPayStub(0, KEY);
        System.setProperty("wxpay.domain", "localhost:" + stub.getPort());
        try (ServerSocket socket = new ServerSocket(0)) {
            notifyUrl = "http://localhost:" + socket.getLocalPort();
            // The supplier is read after the socket is closed; getLocalPort still returns the
            // bound port then.
            registry.add("server.port", socket::getLocalPort);
        }
        registry.add("max.pay.notify-url", () -> notifyUrl);
        registry.add("max.pay.key", () -> KEY);
    }

    static PayOrder order(PayMode mode) {
        PayOrder order = new PayOrder();
        order.setType(PayType.WxPay);
        order.setMode(mode);
        order.setAppId(APP_ID);
        order.setMchId(MCH_ID);
        order.setKey(KEY);
        // nanoTime keeps ids distinct, since the stub keys orders by id and one stub serves every
        // test.
        order.setId("T" + System.nanoTime());
        order.setTitle("书");
        order.setDevice("WEB");
        order.setPrice("100");
        order.setIp("127.0.0.1");
        order.setProductId("p1");
        order.setOpenId("o1");
        return order;
    }

    /**
     * The stub's pay call posts the notification synchronously and returns the answer. By the time
     * this returns, the order has a transaction_id and the notification has been handled.
     */
    String paidOrder() throws Exception {
        PayOrder order = order(PayMode.Web);
        payClient.pay(order);
        stub.pay(order.getId());
        return order.getId();
    }

    PayResult refund(String id, String refundId, String price) {
        RefundOrder refund = new RefundOrder();
        refund.setType(PayType.WxPay);
        refund.setAppId(APP_ID);
        refund.setMchId(MCH_ID);
        refund.setKey(KEY);
        refund.setCertPath("stubs/localhost.p12");
        refund.setId(id);
        refund.setRefundId(refundId);
        refund.setPrice("100");
        refund.setRefundPrice(price);
        refund.setDescription("退货");
        return payClient.refund(refund);
    }

    PayBill bill(String date) {
        PayBill bill = new PayBill();
        bill.setType(PayType.WxPay);
        bill.setAppId(APP_ID);
        bill.setMchId(MCH_ID);
        bill.setKey(KEY);
        bill.setQueryDate(date);
        return payClient.bill(bill);
    }

    @Test
    void pay() {
        // Each pair names a mode and the stub field expected back as the result code.
        String[][] modes = {{"Web", "code_url"}, {"App", "prepay_id"}, {"Wap", "mweb_url"}, {"MiniProgram", "prepay_id"}};
        for (String[] mode : modes) {
            PayOrder order = order(PayMode.valueOf(mode[0]));
            // Only the App order takes the sandbox path, so the check below expects MD5 for it and
            // HMAC-SHA256 for the rest.
            order.setSanBox(mode[0].equals("App"));
            PayResult result = payClient.pay(order);
            Map<String, String> received = stub.orders.get(order.getId());
            assertTrue(result.isSuccess(), mode[0]);
            assertEquals(received.get(mode[1]), result.getCode());
            assertEquals(notifyUrl + "/wx/payNotify", received.get("notify_url"));
            assertEquals(order.isSanBox() ? "MD5" : "HMAC-SHA256", received.get("sign_type"));
        }
        PayOrder noOpenId = order(PayMode.MiniProgram);
        noOpenId.setOpenId("");
        PayResult result = payClient.pay(noOpenId);
        assertFalse(result.isSuccess());
        assertEquals("PARAM_ERROR", result.getCode());
        PayOrder wrongKey = order(PayMode.Web);
        // The stub rejects the bad signature before storing anything, so the order must be absent.
        wrongKey.setKey("wrong");
        assertFalse(payClient.pay(wrongKey).isSuccess());
        assertFalse(stub.orders.containsKey(wrongKey.getId()));
    }

    @Test
    void refund() throws Exception {
        String id = paidOrder();
        assertTrue(refund(id, "R1", "60").isSuccess());
        // 60 plus 50 is 110, which exceeds the 100 fen total, so this refund fails.
        assertFalse(refund(id, "R2", "50").isSuccess());
        PayOrder unpaid = order(PayMode.Web);
        payClient.pay(unpaid);
        assertFalse(refund(unpaid.getId(), "R3", "10").isSuccess());
    }

    @Test
    void bill() throws Exception {
        String id = paidOrder();
        assertTrue(refund(id, "R" + id, "30").isSuccess());
        PayBill bill = bill(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        // The raw bill has one header line and a two-line summary, so data rows equal the line
        // count minus 3. split drops the empty piece after the final CRLF.
        assertEquals(bill.getBillStr().split("\r\n").length - 3, bill.getBill().size());
        // The bill holds rows from every test run today against the shared stub, so the row is
        // found by its refund id.
        BillDetail refund = bill.getBill().stream().filter(d -> d.getRefundId().equals("R" + id)).findAny().get();
        assertEquals(id, refund.getOrderId());
        assertEquals("30", refund.getRefundPrice());
        assertEquals("100", refund.getPrice());
        assertEquals("退货", refund.getOther());
        // A date with no rows gives a FAIL answer with this message instead of CSV.
        PayBill none = bill("20000101");
        assertFalse(none.isSuccess());
        assertEquals("No Bill Exist", none.getMsg());
    }

    static Map<String, String> notify(String name, String value) {
        Map<String, String> notify = new HashMap<>();
        notify.put("return_code", "SUCCESS");
        notify.put("appid", APP_ID);
        notify.put("mch_id", MCH_ID);
        notify.put(name, value);
        return notify;
    }

    @Test
    void payNotify() throws Exception {
        String id = paidOrder();
        // The test relies on the handler having run before paidOrder returns.
        assertTrue(calls.contains("pay " + id + " " + stub.orders.get(id).get("transaction_id") + " WxPay"));
        int before = calls.size();
        assertTrue(rest.postForObject("/wx/payNotify", "<xml><return_code>FAIL</return_code></xml>", String.class).contains("FAIL"));
        assertTrue(rest.postForObject("/wx/payNotify", "no xml", String.class).contains("FAIL"));
        Map<String, String> notify = notify("out_trade_no", id);
        notify.put("result_code", "SUCCESS");
        assertTrue(rest.postForObject("/wx/payNotify", WXPayUtil.generateSignedXml(notify, "wrong"), String.class).contains("FAIL"));
        // A correctly signed notification with result_code FAIL is acknowledged with SUCCESS, but
        // it must not reach the handler; the size check below confirms this.
        notify.put("result_code", "FAIL");
        assertTrue(rest.postForObject("/wx/payNotify", WXPayUtil.generateSignedXml(notify, KEY), String.class).contains("SUCCESS"));
        assertEquals(before, calls.size());
    }

    @Test
    void refundNotify() throws Exception {
        Map<String, String> notify = notify("out_refund_no", "R9");
        // The badly signed refund notification is refused without calling the handler. The
        // correctly signed one is then passed on with its out_refund_no.
        assertTrue(rest.postForObject("/wx/refundNotify", WXPayUtil.generateSignedXml(notify, "wrong"), String.class).contains("FAIL"));
        assertFalse(calls.contains("refund R9 WxPay"));
        assertTrue(rest.postForObject("/wx/refundNotify", WXPayUtil.generateSignedXml(notify, KEY), String.class).contains("SUCCESS"));
        assertTrue(calls.contains("refund R9 WxPay"));
    }
}
