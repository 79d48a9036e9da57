/*
 * Imitates the WeChat Pay merchant API on localhost, keeping orders and refunds only in memory.
 * Unlike the real service, it accepts any appid and mch_id and checks only the signature, against
 * the single key it was started with.
 */
package com.dortavex.stubs;

import com.github.wxpay.sdk.WXPayConstants.SignType;
import com.github.wxpay.sdk.WXPayUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 替身:微信支付商户接口的本机替身(不是真实支付服务),只供测试与示例运行。
 * HTTPS 监听 localhost,证书取自 javax.net.ssl.keyStore;订单与退款只存于内存。
 * 另有 /stub/pay?out_trade_no=订单号:代替买家付款,并把支付结果通知发到订单的 notify_url。
 * 启动参数:端口 商户密钥
 */
public class WxPayStub {

    /**
     * 商户订单号 -> 下单参数;付款后加 transaction_id、time_end,退款后加 refunded
     */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

    private final List<Map<String, String>> refunds = new CopyOnWriteArrayList<>();

    private final String key;

    private final HttpsServer server;

    public WxPayStub(int port, String key) throws Exception {
        this.key = key;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        // Client authentication is never requested, so refunds succeed without the merchant
        // certificate that the real /secapi endpoints require.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new WxPayStub(Integer.parseInt(args[0]), args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = answer(exchange).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.close();
    }

    private String answer(HttpExchange exchange) throws Exception {
        // Sandbox paths are served like live ones and verified with the same key, whereas the real
        // sandbox signs with a separate key obtained from getsignkey.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/sandboxnew", "");
        if (path.equals("/stub/pay")) {
            return pay(exchange.getRequestURI().getQuery().replace("out_trade_no=", ""));
        }
        Map<String, String> req = WXPayUtil.xmlToMap(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        SignType signType = signType(req);
        if (!WXPayUtil.isSignatureValid(req, key, signType)) {
            return fail("签名错误");
        }
        if (path.equals("/pay/downloadbill")) {
            return bill(req.get("bill_date"));
        }
        Map<String, String> resp = new HashMap<>();
        copy(req, resp, "appid", "mch_id");
        resp.put("return_code", "SUCCESS");
        resp.put("return_msg", "OK");
        resp.put("result_code", "SUCCESS");
        resp.put("nonce_str", WXPayUtil.generateNonceStr());
        if (path.equals("/pay/unifiedorder")) {
            order(req, resp);
        } else if (path.equals("/secapi/pay/refund")) {
            refund(req, resp);
        } else {
            return fail("no such path");
        }
        return WXPayUtil.generateSignedXml(resp, key, signType);
    }

    private void order(Map<String, String> req, Map<String, String> resp) {
        String type = req.get("trade_type");
        if (type.equals("JSAPI") && req.getOrDefault("openid", "").isEmpty()) {
            error(resp, "PARAM_ERROR", "JSAPI支付必须传openid");
            return;
        }
        String payUrl = "https://localhost:" + getPort() + "/stub/pay?out_trade_no=" + req.get("out_trade_no");
        req.put("prepay_id", "wx" + WXPayUtil.generateNonceStr());
        if (type.equals("NATIVE")) {
            req.put("code_url", payUrl);
        } else if (type.equals("MWEB")) {
            req.put("mweb_url", payUrl);
        }
        orders.put(req.get("out_trade_no"), req);
        copy(req, resp, "trade_type", "prepay_id", "code_url", "mweb_url");
    }

    /**
     * 买家付款:记下交易号并通知商户,返回商户的应答
     */
    public String pay(String outTradeNo) throws Exception {
        Map<String, String> order = orders.get(outTradeNo);
        order.put("transaction_id", "42" + WXPayUtil.generateNonceStr());
        order.put("time_end", now());
        Map<String, String> notify = new HashMap<>();
        copy(order, notify, "appid", "mch_id", "out_trade_no", "transaction_id", "total_fee", "fee_type",
                "trade_type", "time_end", "sign_type");
        notify.put("return_code", "SUCCESS");
        notify.put("result_code", "SUCCESS");
        notify.put("nonce_str", WXPayUtil.generateNonceStr());
        String xml = WXPayUtil.generateSignedXml(notify, key, signType(notify));
        return new RestTemplate().postForObject(order.get("notify_url"), xml, String.class);
    }

    private void refund(Map<String, String> req, Map<String, String> resp) {
        Map<String, String> order = orders.get(req.get("out_trade_no"));
        if (order == null || !order.containsKey("transaction_id")) {
            error(resp, "ORDERNOTEXIST", "订单不存在或未支付");
            return;
        }
        int refunded = Integer.parseInt(order.getOrDefault("refunded", "0")) + Integer.parseInt(req.get("refund_fee"));
        if (refunded > Integer.parseInt(order.get("total_fee"))) {
            error(resp, "INVALID_REQUEST", "退款金额大于可退金额");
            return;
        }
        order.put("refunded", String.valueOf(refunded));
        req.put("refund_id", "50" + WXPayUtil.generateNonceStr());
        req.put("time_end", now());
        copy(order, req, "device_info", "transaction_id", "openid", "trade_type", "body");
        refunds.add(req);
        copy(req, resp, "out_trade_no", "out_refund_no", "refund_id", "refund_fee", "total_fee");
    }

    /**
     * 当天的对账单 CSV:每笔付款、每笔退款一行,最后是汇总
     */
    private String bill(String date) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>(orders.values());
        rows.addAll(refunds);
        rows.removeIf(r -> !r.getOrDefault("time_end", "").startsWith(date));
        if (rows.isEmpty()) {
            return fail("No Bill Exist");
        }
        StringBuilder csv = new StringBuilder("交易时间,公众账号ID,商户号,特约商户号,设备号,微信订单号,商户订单号,用户标识,交易类型,"
                + "交易状态,付款银行,货币种类,应结订单金额,代金券金额,微信退款单号,商户退款单号,退款金额,充值券退款金额,退款类型,"
                + "退款状态,商品名称,商户数据包,手续费,费率,订单金额,申请退款金额,费率备注\r\n");
        long paid = 0;
        long refunded = 0;
        for (Map<String, String> r : rows) {
            boolean refund = r.containsKey("refund_id");
            String refundFee = r.getOrDefault("refund_fee", "0");
            csv.append(join(r.get("time_end").replaceAll("(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)", "$1-$2-$3 $4:$5:"),
                    r.get("appid"), r.get("mch_id"), "0", r.get("device_info"), r.get("transaction_id"),
                    r.get("out_trade_no"), r.get("openid"), r.get("trade_type"), refund ? "REFUND" : "SUCCESS", "CFT",
                    r.get("fee_type"), refund ? "0" : r.get("total_fee"), "0", r.getOrDefault("refund_id", "0"),
                    r.getOrDefault("out_refund_no", "0"), refundFee, "0", refund ? "ORIGINAL" : "",
                    refund ? "SUCCESS" : "", r.get("body"), "", "0", "0.60%", r.get("total_fee"), refundFee,
                    r.get("refund_desc")));
            paid += refund ? 0 : Long.parseLong(r.get("total_fee"));
            refunded += Long.parseLong(refundFee);
        }
        return csv + "总交易单数,应结订单总金额,退款总金额,充值券退款总金额,手续费总金额,订单总金额,申请退款总金额\r\n"
                + join(rows.size(), paid, refunded, 0, 0, paid, refunded);
    }

    /**
     * 账单一行:每个值前加反引号
     */
    private static String join(Object... values) {
        StringBuilder line = new StringBuilder();
        for (Object value : values) {
            line.append(line.length() == 0 ? "`" : ",`").append(value == null ? "" : value);
        }
        return line.append("\r\n").toString();
    }

    private static void copy(Map<String, String> from, Map<String, String> to, String... names) {
        for (String name : names) {
            if (from.get(name) != null) {
                to.put(name, from.get(name));
            }
        }
    }

    private static void error(Map<String, String> resp, String code, String des) {
        resp.put("result_code", "FAIL");
        resp.put("err_code", code);
        resp.put("err_code_des", des);
    }

    private static String fail(String msg) throws Exception {
        Map<String, String> resp = new HashMap<>();
        resp.put("return_code", "FAIL");
        resp.put("return_msg", msg);
        return WXPayUtil.mapToXml(resp);
    }

    private static SignType signType(Map<String, String> data) {
        return "HMAC-SHA256".equals(data.get("sign_type")) ? SignType.HMACSHA256 : SignType.MD5;
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
