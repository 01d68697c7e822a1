package com.alsara.core.util;

import java.util.Base64;

/**
 * Base64解码
 */
public final class Base64Util {

    /**
     * 解码Base64字符串，忽略换行
     * 
     * @param text Base64字符串
     * @return 数据
     */
    public static byte[] decode(final String text) {
        // The MIME decoder skips line separators and any other character outside the Base64
        // alphabet instead of failing.
        return Base64.getMimeDecoder().decode(text);
    }
}
