/*
 * Decompresses the first entry of an in-memory ZIP archive into a string using the platform
 * default charset. Returns null for a null buffer, and also when an IOException occurs, because
 * the exception is swallowed before zipString is set.
 */
package com.alsara.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

    public static final String unzipToString(final byte[] buffer) {
        if (null == buffer) {
            return null;
        }
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        byte[] inBuffer = null;
        String zipString = null;
        try {
            outputStream = new ByteArrayOutputStream();
            inputStream = new ByteArrayInputStream(buffer);
            zipInputStream = new ZipInputStream(inputStream);
            // only the first entry is read
            zipInputStream.getNextEntry();
            inBuffer = new byte[1024];
            for (int offset = 0; -1 != (offset = zipInputStream.read(inBuffer));) {
                outputStream.write(inBuffer, 0, offset);
            }
            // The default charset is used to decode the bytes.
            zipString = outputStream.toString();
        } catch (IOException e) {
        } finally {
            // Each close sits in its own nested finally, so one failing close does not skip the
            // later ones.
            try {
                if (null != zipInputStream) {
                    zipInputStream.close();
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        if (null != outputStream) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        return zipString;
    }
}
