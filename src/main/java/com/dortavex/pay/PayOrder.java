/*
 * Carries one payment request for PayClient.pay. In tests, an empty openId in MiniProgram mode
 * gives PARAM_ERROR, and sandbox orders are signed with MD5 instead of HMAC-SHA256.
 */
package com.dortavex.pay;

import com.dortavex.enums.PayMode;
import com.dortavex.enums.PayType;

import lombok.Data;

/**
 * 下单信息,金额单位为分
 */
@Data
public class PayOrder {

    private PayType type;

    private PayMode mode;

    private String appId;

    private String mchId;

    private String key;

    private String certPath;

    /**
     * 是否沙箱
     */
    private boolean sanBox;

    /**
     * 商户订单号
     */
    private String id;

    private String title;

    private String device;

    private String price;

    private String ip;

    private String productId;

    /**
     * 小程序用户标识
     */
    private String openId;
}
