/*
 * Prefixes each character other than an ASCII letter or digit with a backslash, so "a.b" becomes
 * "a\.b" for literal use in a regex.
 */
package com.alsara.core.util;

import java.util.regex.Pattern;

/**
 * 特殊字符转换工具类
 */
public final class RegexEscaper {

    private static Pattern escapePattern = Pattern.compile("([^a-zA-Z0-9])");

    /**
     * 转换特殊字符
     * 
     * @param unescaped 原字符串
     * @return 转换后的字符串
     */
    public static String escapeRegex(final String unescaped) {
        return escapePattern.matcher(unescaped).replaceAll("\\\\$1");
    }

}
