/*
 * Serves as both the request and the result of a bill query. Type, credentials and queryDate go
 * in; success, msg, billStr and the parsed bill list come back.
 */
package com.dortavex.pay;

import com.dortavex.enums.PayType;

import java.util.List;

import lombok.Data;

/**
 * 账单查询
 */
@Data
public class PayBill {

    private PayType type;

    private String appId;

    private String mchId;

    private String key;

    private String certPath;

    private boolean sanBox;

    /**
     * 账单日期 yyyyMMdd
     */
    private String queryDate;

    private boolean success;

    private String msg;

    /**
     * 原始账单
     */
    private String billStr;

    private List<BillDetail> bill;
}
