/*
 * Only WxPay exists, so every order, refund and bill names it.
 */
package com.dortavex.enums;

/**
 * 支付类型
 */
public enum PayType {
    WxPay
}
