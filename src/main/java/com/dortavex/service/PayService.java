/*
 * Builds and sends WeChat Pay requests for ordering, refunding and bill download through the WXPay
 * SDK. For an order, wxPay picks a handler by mode, and the handler puts trade_type (plus openid
 * for mini programs) into a map. unifiedOrder then adds the shared fields and sends it, and
 * handleResponse turns return_code and result_code into a PayResult. The handler copies the mode's
 * payment token into code. Each call builds its own WXPay from credentials carried on the request
 * object, while fee type and callback URLs come from the shared PayProperties.
 */
package com.dortavex.service;

import com.dortavex.config.WXConfig;
import com.dortavex.pay.BillDetail;
import com.dortavex.pay.PayBill;
import com.dortavex.pay.PayOrder;
import com.dortavex.pay.PayResult;
import com.dortavex.pay.RefundOrder;
import com.dortavex.properties.PayProperties;
import com.github.wxpay.sdk.WXPay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayService {

    /**
     * Supplies fee_type and the notify URL prefix and paths; nothing here changes it.
     */
    private PayProperties payProperties;

    public PayService(PayProperties payProperties){
        this.payProperties = payProperties;
    }

    /**
     * 微信下单
     *
     * @param order 订单信息
     * @return 响应信息
     */
    public PayResult wxPay(PayOrder order) throws Exception {
        // Any mode other than the four listed falls back to the Web (NATIVE) flow.
        switch (order.getMode()) {
            case Web:
                return handleWeb(order);
            case App:
                return handleApp(order);
            case Wap:
                return handleWap(order);
            case MiniProgram:
                return handleMiniProgram(order);
            default:
                return handleWeb(order);
        }
    }

    /**
     * 微信统一下单
     *
     * @param order 订单信息
     * @param data  参数map
     * @return 交互结果
     * @throws Exception 异常
     */
    private Map<String, String> unifiedOrder(PayOrder order, Map<String, String> data) throws Exception {
        // The second flag turns on the SDK's automatic reporting and the third takes the sandbox
        // choice from the order.
        WXPay wxpay = new WXPay(new WXConfig(order.getAppId(),
                order.getMchId(), order.getKey(), order.getCertPath()), true,
                order.isSanBox());
        // The map is filled in place, so keys the caller already set (trade_type, openid) are sent
        // with these shared ones. total_fee is passed on as the order's price string without
        // conversion.
        data.put("body", order.getTitle());
        data.put("out_trade_no", order.getId());
        data.put("device_info", order.getDevice());
        data.put("fee_type", payProperties.getFeeType());
        data.put("total_fee", order.getPrice());
        data.put("spbill_create_ip", order.getIp());
        // With default properties this is the prefix followed by /wx/payNotify, the path
        // WeiXinController.payNotify serves, so payment results reach that handler.
        data.put("notify_url", payProperties.getNotifyUrl() + payProperties.getPayUrl());  // 你的客户端可以收到支付结果回调
        data.put("product_id", order.getProductId());
        return wxpay.unifiedOrder(data);
    }

    /**
     * pc端下单
     *
     * @param order 订单信息
     * @return 交互结果
     * @throws Exception 异常
     */
    private PayResult handleWeb(PayOrder order) throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("trade_type", "NATIVE");
        Map<String, String> resp = unifiedOrder(order, data);
        PayResult result = handleResponse(resp);
        // On success code is overwritten with code_url from the NATIVE response; on failure it
        // keeps the err_code handleResponse put there.
        if (result.isSuccess()) {
            result.setCode(resp.get("code_url"));
        }
        return result;
    }

    /**
     * app端下单
     *
     * @param order 订单信息
     * @return 交互结果
     * @throws Exception 异常
     */
    private PayResult handleApp(PayOrder order) throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("trade_type", "APP");
        Map<String, String> resp = unifiedOrder(order, data);
        PayResult result = handleResponse(resp);
        // APP orders yield prepay_id rather than a URL; on failure code still holds err_code.
        if (result.isSuccess()) {
            result.setCode(resp.get("prepay_id"));
        }
        return result;
    }

    /**
     * h5端下单
     *
     * @param order 订单信息
     * @return 交互结果
     * @throws Exception 异常
     */
    private PayResult handleWap(PayOrder order) throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("trade_type", "MWEB");
        Map<String, String> resp = unifiedOrder(order, data);
        PayResult result = handleResponse(resp);
        // MWEB orders return mweb_url as the code.
        if (result.isSuccess()) {
            result.setCode(resp.get("mweb_url"));
        }
        return result;
    }

    /**
     * 小程序下单
     *
     * @param order 订单信息
     * @return 交互结果
     * @throws Exception 异常
     */
    private PayResult handleMiniProgram(PayOrder order) throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        // JSAPI orders carry the payer's openid, which the other modes leave out.
        data.put("openid", order.getOpenId());
        data.put("trade_type", "JSAPI");
        Map<String, String> resp = unifiedOrder(order, data);
        PayResult result = handleResponse(resp);
        if (result.isSuccess()) {
            result.setCode(resp.get("prepay_id"));
        }
        return result;
    }

    /**
     * 微信退款
     *
     * @param order 退款订单
     * @return 交互结果
     */
    public PayResult wxRefund(RefundOrder order) {
        PayResult result = new PayResult();
        try {
            WXPay wxpay = new WXPay(new WXConfig(order.getAppId(),
                    order.getMchId(), order.getKey(), order.getCertPath()),
                    true, order.isSanBox());
            Map<String, String> data = new HashMap<String, String>();
            data.put("out_trade_no", order.getId());
            // The out_refund_no sent here is what refundNotify later passes to NotifyHandler.
            data.put("out_refund_no", order.getRefundId());
            data.put("fee_type", payProperties.getFeeType());
            data.put("total_fee", order.getPrice());  // 总金额
            data.put("refund_fee", order.getRefundPrice());  // 退款金额
            data.put("refund_desc", order.getDescription());  // 退款原因
            // Defaults resolve to the prefix plus /wx/refundNotify, handled by
            // WeiXinController.refundNotify.
            data.put("notify_url", payProperties.getNotifyUrl() + payProperties.getRefundUrl());  //退款结果回调地址
            Map<String, String> resp = wxpay.refund(data);
            // Success depends only on result_code, and msg is return_msg either way. If anything
            // throws, the result comes back with nothing set.
            if ("SUCCESS".equals(resp.get("result_code"))) {
                result.setSuccess(true);
                result.setMsg(resp.get("return_msg"));
            } else {
                result.setMsg(resp.get("return_msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 微信账单查看
     *
     * @param bill 账单信息
     * @return 交互结果
     */
    public PayBill wxBill(PayBill bill) {
        try {
            WXPay wxpay = new WXPay(new WXConfig(bill.getAppId(),
                    bill.getMchId(), bill.getKey(), bill.getCertPath()),
                    true, bill.isSanBox());
            Map<String, String> data = new HashMap<String, String>();
            data.put("bill_date", bill.getQueryDate());
            // bill_type ALL asks for every transaction on the given bill_date, which is passed
            // unchanged from getQueryDate.
            data.put("bill_type", "ALL");
            Map<String, String> resp = wxpay.downloadBill(data);
            // On SUCCESS the raw text is kept in billStr and also parsed row by row into
            // BillDetail objects; otherwise only msg is set.
            if (resp.get("return_code").equals("SUCCESS")) {
                bill.setSuccess(true);
                bill.setMsg(resp.get("return_msg"));
                bill.setBillStr(resp.get("data"));
                String[] rows = bill.getBillStr().replaceAll("\uFEFF", "").replaceAll("`", "").split("\r\n");
                List<BillDetail> details = new ArrayList<>();
                for (String row : rows) {
                    String[] columns = row.split(",");
                    // Rows whose first cell is one of these two label strings are skipped
                    // outright.
                    switch (columns[0]) {
                        case "交易时间":
                        case "总交易单数":
                            break;
                        default:
                            // Only rows with at least 26 columns become details, so shorter rows
                            // are dropped without error.
                            if (columns.length >= 26) {
                                BillDetail detail = new BillDetail();
                                // Fields are taken by fixed column position, so the bill's column
                                // order must match these indexes.
                                detail.setPayTime(columns[0]);
                                detail.setPublicId(columns[1]);
                                detail.setMchId(columns[2]);
                                detail.setSpMchId(columns[3]);
                                detail.setDeviceId(columns[4]);
                                detail.setWxOrderId(columns[5]);
                                detail.setOrderId(columns[6]);
                                detail.setUserTag(columns[7]);
                                detail.setPayType(columns[8]);
                                detail.setPayResult(columns[9]);
                                detail.setBank(columns[10]);
                                detail.setFeeType(columns[11]);
                                detail.setFinalPrice(columns[12]);
                                detail.setVoucher(columns[13]);
                                detail.setWxRefundId(columns[14]);
                                detail.setRefundId(columns[15]);
                                detail.setRefundPrice(columns[16]);
                                detail.setVoucherRefundPrice(columns[17]);
                                detail.setRefundType(columns[18]);
                                detail.setProductName(columns[20]);
                                detail.setProductInfo(columns[21]);
                                detail.setCommission(columns[22]);
                                detail.setRate(columns[23]);
                                detail.setPrice(columns[24]);
                                detail.setOrderRefundPrice(columns[25]);
                                // Exactly 27 columns fills other from column 26; a row of 26
                                // columns, or of more than 27, gets an empty string.
                                if (columns.length == 27) {
                                    detail.setOther(columns[26]);
                                } else {
                                    detail.setOther("");
                                }
                                details.add(detail);
                            }
                            break;
                    }
                }
                bill.setBill(details);
            } else {
                bill.setMsg(resp.get("return_msg"));
            }
        } catch (Exception e) {
            // A failure mid-parse returns the bill as it stood, possibly with success and billStr
            // already set but no detail list.
            e.printStackTrace();
        }
        return bill;
    }

    /**
     * 处理微信响应
     *
     * @param resp 响应数据
     * @return 解析后响应数据
     */
    private PayResult handleResponse(Map<String, String> resp) {
        PayResult result = new PayResult();
        // Three outcomes. Both codes SUCCESS gives success with return_msg. return_code SUCCESS
        // with another result_code gives code err_code and msg err_code_des. Any other return_code
        // gives err_code and return_msg, with success left unset.
        if (resp.get("return_code").equals("SUCCESS")) {  // 请求是否成功
            if (resp.get("result_code").equals("SUCCESS")) {  // 请求成功后交易是否成功
                result.setSuccess(true);
                result.setMsg(resp.get("return_msg"));
            } else {
                result.setCode(resp.get("err_code"));
                result.setMsg(resp.get("err_code_des"));
            }
        } else {
            result.setCode(resp.get("err_code"));
            result.setMsg(resp.get("return_msg"));
        }
        return result;
    }
}
