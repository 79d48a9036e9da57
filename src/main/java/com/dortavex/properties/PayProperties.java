package com.dortavex.properties;

import lombok.Data;

/**
 * 支付配置
 */
@Data
public class PayProperties {

    /**
     * 默认币种
     */
    private String feeType = "CNY";

    /**
     * 通知地址前缀
     */
    private String notifyUrl = "http://www.payhost.example";

    /**
     * 支付成功通知地址
     */
    private String payUrl = "/wx/payNotify";

    /**
     * 退款通知地址
     */
    private String refundUrl = "/wx/refundNotify";

    /**
     * 商户密钥,校验通知签名
     */
    private String key;
}
