/*
 * Checks that MCErrorCodeUtils.getErrorMsg maps a known code to its message and an unknown one,
 * such as 9999, to the default text.
 */
package com.weldatra.paysdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MCErrorCodeUtilsTest {

    @Test
    public void knownCodeGetsItsMessageAndUnknownCodeTheDefault() {
        assertEquals("密码错误", MCErrorCodeUtils.getErrorMsg(1005));
        assertEquals("官方微信wap支付配置错误", MCErrorCodeUtils.getErrorMsg(500));
        assertEquals("未找到与返回码对应的错误信息", MCErrorCodeUtils.getErrorMsg(9999));
    }
}
