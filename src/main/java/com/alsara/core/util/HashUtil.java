package com.alsara.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Apache密码文件(AuthUserFile)的口令摘要
 */
public final class HashUtil {

    /**
     * 计算口令摘要，格式为{SHA}加Base64编码的SHA-1
     * 
     * @param password 口令
     * @return 摘要
     */
    public static String hash(final String password) {
        try {
            // SHA-1 always gives 20 bytes, so the Base64 part is always 28 chars, ending in one
            // '='.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
            return "{SHA}" + Base64.getEncoder().encodeToString(digest);
        } catch (Exception ex) {
            // A null password also ends here, as its NullPointerException is wrapped too.
            throw new IllegalStateException(ex);
        }
    }
}
