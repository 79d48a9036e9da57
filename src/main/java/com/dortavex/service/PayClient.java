/*
 * Single entry point that routes pay, refund and bill requests by their type to PayService. Only
 * WxPay is routed, and any other type gets a fresh, empty PayResult or PayBill.
 */
package com.dortavex.service;

import com.dortavex.pay.PayBill;
import com.dortavex.pay.PayOrder;
import com.dortavex.pay.PayResult;
import com.dortavex.pay.RefundOrder;

public class PayClient {

    private PayService payService;

    public PayClient(PayService payService){
        this.payService = payService;
    }

    /**
     * 统一下单
     *
     * @param order 下单信息
     * @return 响应信息
     */
    public PayResult pay(PayOrder order) {
        // wxPay can throw, so a failure becomes a result whose msg is the exception text. Refund
        // and bill need no catch because their PayService methods catch internally.
        try {
            switch (order.getType()) {
                case WxPay:
                    return payService.wxPay(order);
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PayResult result = new PayResult();
            result.setMsg(e.toString());
            return result;
        }
        // Reached when the order type is not WxPay.
        return new PayResult();
    }

    /**
     * 统一退款
     *
     * @param order 退款信息
     * @return 交互结果
     */
    public PayResult refund(RefundOrder order) {
        switch (order.getType()) {
            case WxPay:
                return payService.wxRefund(order);
            default:
                return new PayResult();
        }
    }

    /**
     * 账单查询
     *
     * @param bill 账单
     * @return 查询结果
     */
    public PayBill bill(PayBill bill) {
        switch (bill.getType()) {
            case WxPay:
                return payService.wxBill(bill);
            default:
                return new PayBill();
        }
    }
}
