package com.alsara.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5摘要，大写十六进制
 */
public final class Md5Digest {

    /**
     * 计算MD5摘要
     * 
     * @param text 原字符串
     * @return 大写十六进制摘要
     */
    public String encrypt(final String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // The & 0xff masking keeps a negative byte from printing as eight digits; each of
                // the 16 bytes gives two, 32 chars in all.
                sb.append(String.format("%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            // A null text is wrapped here too.
            throw new IllegalStateException(ex);
        }
    }
}
