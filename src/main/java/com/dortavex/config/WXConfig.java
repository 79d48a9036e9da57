/*
 * Supplies merchant credentials to the WeChat Pay SDK by overriding WXPayConfig's getters with the
 * four constructor values. Lombok generates that constructor with parameters in field order:
 * appId, mchId, key, certPath. The system property wxpay.domain is read on every call. It
 * redirects API requests to another host and also switches off the SDK's automatic reporting.
 */
package com.dortavex.config;

import com.github.wxpay.sdk.IWXPayDomain;
import com.github.wxpay.sdk.WXPayConfig;
import com.github.wxpay.sdk.WXPayConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import lombok.AllArgsConstructor;

/**
 * 微信支付商户配置
 */
@AllArgsConstructor
public class WXConfig extends WXPayConfig {

    private String appId;

    private String mchId;

    private String key;

    /**
     * 商户证书(PKCS#12,密码为商户号),仅退款使用
     */
    private String certPath;

    @Override
    protected String getAppID() {
        return appId;
    }

    @Override
    protected String getMchID() {
        return mchId;
    }

    @Override
    protected String getKey() {
        return key;
    }

    @Override
    protected InputStream getCertStream() {
        try {
            // A new stream is opened on each call. A missing file surfaces as UncheckedIOException
            // because this override declares no checked exception.
            return new FileInputStream(certPath);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 接口域名,系统属性 wxpay.domain 可改为其它 主机[:端口]
     */
    @Override
    protected IWXPayDomain getWXPayDomain() {
        return new IWXPayDomain() {
            @Override
            public void report(String domain, long elapsedTimeMillis, Exception ex) {
            }

            @Override
            public DomainInfo getDomain(WXPayConfig config) {
                return new DomainInfo(System.getProperty("wxpay.domain", WXPayConstants.DOMAIN_API), true);
            }
        };
    }

    /**
     * 只在连接微信接口时上报
     */
    @Override
    public boolean shouldAutoReport() {
        return System.getProperty("wxpay.domain") == null;
    }
}
