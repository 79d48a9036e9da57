/*
 * Registers the payment beans: PayProperties bound from max.pay settings, a PayClient over a
 * PayService that shares that same properties instance, and the WeiXinController for callbacks.
 */
package com.dortavex.config;

import com.dortavex.controller.WeiXinController;
import com.dortavex.properties.PayProperties;
import com.dortavex.service.PayClient;
import com.dortavex.service.PayService;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 支付主要配置
 */
@Configuration
public class PayAutoConfiguration {

    @Bean
    @ConfigurationProperties(prefix = "max.pay")
    public PayProperties payProperties(){
        return new PayProperties();
    }

    @Bean
    public PayClient payClient(PayProperties payProperties){
        // PayService keeps this properties object, so fee type and notify URLs follow the bound
        // max.pay values.
        return new PayClient(new PayService(payProperties));
    }

    @Bean
    public WeiXinController weiXinController(){return new WeiXinController();}
}
