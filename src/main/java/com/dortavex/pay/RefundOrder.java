/*
 * Input for PayClient.refund. In tests, a refund fails on an unpaid order or once refunds add up
 * past the 100 fen total: 60 succeeds, then a further 50 is refused.
 */
package com.dortavex.pay;

import com.dortavex.enums.PayType;

import lombok.Data;

/**
 * 退款信息,金额单位为分
 */
@Data
public class RefundOrder {

    private PayType type;

    private String appId;

    private String mchId;

    private String key;

    /**
     * 商户证书路径
     */
    private String certPath;

    private boolean sanBox;

    /**
     * 商户订单号
     */
    private String id;

    /**
     * 商户退款单号
     */
    private String refundId;

    private String price;

    private String refundPrice;

    private String description;
}
