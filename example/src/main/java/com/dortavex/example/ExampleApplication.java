/*
 * Runs a Spring Boot app that supplies a NotifyHandler bean and serves GET /order. The handler
 * only logs each payment and refund notification it receives. The /order endpoint builds a fixed
 * WeChat Pay order in Web mode for the given id and hands it to the PayClient, which is injected
 * by field rather than declared in this class.
 */
package com.dortavex.example;

import com.dortavex.enums.PayMode;
import com.dortavex.enums.PayType;
import com.dortavex.notifyHandler.NotifyHandler;
import com.dortavex.pay.PayOrder;
import com.dortavex.pay.PayResult;
import com.dortavex.service.PayClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用:引入 starter,提供 NotifyHandler,用自动配置的 PayClient 下单
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Autowired
    private PayClient payClient;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 记录每次回调
     */
    @Bean
    public NotifyHandler notifyHandler() {
        // The anonymous handler keeps no state; it writes one log line per call and returns.
        return new NotifyHandler() {
            @Override
            public void payNotify(String outTradeNo, String transactionId, PayType type) {
                log.info("payNotify {} {} {}", outTradeNo, transactionId, type);
            }

            @Override
            public void refundNotify(String refundId, PayType type) {
                log.info("refundNotify {} {}", refundId, type);
            }
        };
    }

    /**
     * 扫码下单,返回支付链接
     */
    @GetMapping("/order")
    public PayResult order(String id) {
        // Each order carries its own merchant appId, mchId and key. The key must match the one the
        // pay service verifies signatures with; otherwise the pay call fails.
        PayOrder order = new PayOrder();
        order.setType(PayType.WxPay);
        order.setMode(PayMode.Web);
        order.setAppId("wx1234567890abcdef");
        order.setMchId("1900000109");
        order.setKey("0123456789abcdef0123456789abcdef");
        // The request id is used both as the merchant order number and as the product id. The
        // parameter has no annotation, so Spring treats it as optional and a missing query
        // parameter leaves it null.
        order.setId(id);
        order.setTitle("example");
        order.setDevice("WEB");
        // The price is a string in fen, PayOrder's unit, so "1" is 0.01 yuan.
        order.setPrice("1");
        order.setIp("127.0.0.1");
        order.setProductId(id);
        return payClient.pay(order);
    }
}
