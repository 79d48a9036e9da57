/*
 * Receives WeChat Pay's pay and refund notification callbacks under /wx. Each handler reads the
 * raw request body and parses the XML into a map. It checks return_code, builds a WXPay client
 * from the notify's appid and mch_id plus the configured key, and verifies the signature. Only
 * then does it pass the order ids to the injected NotifyHandler. The reply is a
 * return_code/return_msg map: SUCCESS/OK after a valid signature, otherwise FAIL with an empty
 * message, which also covers any step that throws.
 */
package com.dortavex.controller;

import com.dortavex.config.WXConfig;
import com.dortavex.enums.PayType;
import com.dortavex.notifyHandler.NotifyHandler;
import com.dortavex.properties.PayProperties;
import com.github.wxpay.sdk.WXPay;
import com.github.wxpay.sdk.WXPayUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信回调
 */
@RestController
@RequestMapping("/wx")
public class WeiXinController {

    /**
     * Application hook that receives verified events; both handlers skip the call when it is null
     * but still acknowledge.
     */
    @Autowired
    private NotifyHandler notifyHandler;

    /**
     * Only the key is read here, to check notification signatures; appid and mch_id come from the
     * notification itself.
     */
    @Autowired
    private PayProperties payProperties;

    /**
     * 支付成功通知
     *
     * @param request 请求信息
     * @return 处理状态
     */
    @RequestMapping("/payNotify")
    public Object payNotify(HttpServletRequest request) {
        try {
            // 读取参数
            InputStream inputStream = request.getInputStream();
            // The body is gathered in 1024-byte chunks until read returns -1 and decoded as UTF-8
            // only once complete, so a multi-byte character split across chunks stays intact.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            String notifyData = new String(outStream.toByteArray(), "utf-8");
            outStream.close();
            inputStream.close();

            Map<String, String> notifyMap = WXPayUtil.xmlToMap(notifyData);  // 转换成map
            // 判断回调是否成功
            if (notifyMap.get("return_code").equals("SUCCESS")) {
                // The third constructor flag is the sandbox switch, off here, and no cert path is
                // given since only a signature check follows.
                WXPay wxpay = new WXPay(new WXConfig(notifyMap.get("appid"),
                        notifyMap.get("mch_id"), payProperties.getKey(), null), true,
                        false);
                //回调校验签名,交易成功才通知
                if (wxpay.isPayResultNotifySignatureValid(notifyMap)) {
                    // A signed notify whose result_code is not SUCCESS is still acknowledged with
                    // SUCCESS below, but the handler is told only about successful trades.
                    if (notifyHandler != null && "SUCCESS".equals(notifyMap.get("result_code"))){
                        notifyHandler.payNotify(notifyMap.get("out_trade_no"),
                                notifyMap.get("transaction_id"), PayType.WxPay);
                    }
                    return wxResult("SUCCESS", "OK");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wxResult("FAIL", "");
    }

    /**
     * 退款通知
     *
     * @param request 请求信息
     * @return 处理状态
     */
    @RequestMapping("/refundNotify")
    public Object refundNotify(HttpServletRequest request){
        try {
            // 读取参数
            InputStream inputStream = request.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            String notifyData = new String(outStream.toByteArray(), "utf-8");
            outStream.close();
            inputStream.close();
            Map<String, String> notifyMap = WXPayUtil.xmlToMap(notifyData);  // 转换成map
            // 判断回调是否成功
            if (notifyMap.get("return_code").equals("SUCCESS")) {
                WXPay wxpay = new WXPay(new WXConfig(notifyMap.get("appid"),
                        notifyMap.get("mch_id"), payProperties.getKey(), null), true,
                        false);
                //回调校验签名
                if (wxpay.isPayResultNotifySignatureValid(notifyMap)) {
                    // Unlike payNotify, result_code is not checked here: any validly signed refund
                    // notify is forwarded by its out_refund_no.
                    if (notifyHandler != null){
                        notifyHandler.refundNotify(notifyMap.get("out_refund_no"), PayType.WxPay);
                    }
                    return wxResult("SUCCESS", "OK");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wxResult("FAIL", "");
    }

    /**
     * Builds the two-field acknowledgement map, e.g. wxResult("FAIL", "") gives return_code FAIL
     * and an empty return_msg.
     */
    private Map<String, String> wxResult(String code, String msg) {
        Map<String, String> res = new HashMap<>();
        res.put("return_code", code);
        res.put("return_msg", msg);
        return res;
    }
}
