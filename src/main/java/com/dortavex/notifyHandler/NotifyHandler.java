package com.dortavex.notifyHandler;

import com.dortavex.enums.PayType;

/**
 * 支付通知回调
 */
public interface NotifyHandler {

    /**
     * 支付回调
     * @param outTradeNo  订单Id
     * @param transactionId 交易Id
     * @param type 支付类型
     */
    void payNotify(String outTradeNo, String transactionId, PayType type);

    /**
     * 退款回调
     * @param refundId 退款Id
     * @param type 支付类型
     */
    void refundNotify(String refundId, PayType type);
}
