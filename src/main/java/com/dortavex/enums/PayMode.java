/*
 * Order modes. In tests, Web yields a code_url, Wap yields an mweb_url, and App and MiniProgram
 * yield a prepay_id.
 */
package com.dortavex.enums;

/**
 * 下单方式:pc 扫码、app、h5、小程序
 */
public enum PayMode {
    Web, App, Wap, MiniProgram
}
