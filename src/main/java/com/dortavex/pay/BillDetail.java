/*
 * Holds one parsed bill row as strings, one field per CSV column. In tests, a refund row's
 * orderId, refundId, refundPrice, price and other carry, in that order, the merchant order number,
 * the merchant refund number, the refund amount, the order total and the refund description.
 */
package com.dortavex.pay;

import lombok.Data;

/**
 * 账单明细,一行一条
 */
@Data
public class BillDetail {
    private String payTime;

    private String publicId;

    private String mchId;

    private String spMchId;

    private String deviceId;

    private String wxOrderId;

    private String orderId;

    private String userTag;

    private String payType;

    private String payResult;

    private String bank;

    private String feeType;

    private String finalPrice;

    private String voucher;

    private String wxRefundId;

    private String refundId;

    private String refundPrice;

    private String voucherRefundPrice;

    private String refundType;

    private String productName;

    private String productInfo;

    private String commission;

    private String rate;

    private String price;

    private String orderRefundPrice;

    private String other;
}
