/*
 * Both PayClient.pay and PayClient.refund return this type.
 */
package com.dortavex.pay;

import lombok.Data;

/**
 * 交互结果
 */
@Data
public class PayResult {

    private boolean success;

    /**
     * 成功时为支付链接或 prepay_id,失败时为错误码
     */
    private String code;

    private String msg;
}
