/*
 * Helpers that write an HTTP message into a MINA buffer: headers as name-colon-value lines ending
 * with a blank line, then the body buffer as is. Lookup tables built in the static block drive the
 * byte-level sanitizing of strings.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asyncweb.common.HttpMessage;
import org.apache.mina.common.IoBuffer;
import org.slf4j.LoggerFactory;

class HttpMessageEncoder {
    private static final byte[] crlf;

    static final Charset asciiCharset;


    private static boolean[] specialChars;
    
    /**
     * True for codes 0 through 31 and 127, filled by the static block.
     */
    private static boolean[] controlChars;
    
    /**
     * Writes each character as a single byte, replacing control characters
     * other than tab with a space and characters outside US-ASCII with '?'.
     */
    static void writeSanitizedString(IoBuffer dest, String source) {
        if (source == null) return;
        byte b;
        int length = source.length();
        for (int z = 0; z < length; z++) {
            // Non-ASCII characters become '?' before the lookup, so b is always 0 to 127 and stays
            // inside controlChars; for example a newline (10) is written as a space, while a tab
            // (9) is kept.
            b = source.charAt(z) < 128 ? (byte) source.charAt(z) : (byte) '?';
            if (controlChars[b] && b != '\t')
                b = ' ';
            dest.put(b);
        }
    }

    static void writeCrlf(IoBuffer dest) {
        dest.put(crlf);
    }

    /**
     * Writes one "name: value" line per header value, followed by an empty line.
     */
    static void writeHeaders(HttpMessage m, IoBuffer dest, CharsetEncoder sanitizerEncoder) throws CharacterCodingException {
        try {
            byte[] name;
            for (Map.Entry<String, List<String>> header : m.getHeaders()
                    .entrySet()) {

                // Header names are written as raw US-ASCII bytes without sanitizing.
                name = header.getKey().getBytes("US-ASCII");
                for (String value : header.getValue()) {
                    dest.put(name);
                    dest.put((byte) ':');
                    dest.put((byte) ' ');
                    // Header values, unlike names, go through the caller's encoder.
                    dest.putString(value, sanitizerEncoder);
                    writeCrlf(dest);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is a charset every Java platform must provide, so this path is not expected
            // to run.
            throw new InternalError("US-ASCII should be available.");
        }
        // The extra CRLF ends the header block, even when there are no headers.
        writeCrlf(dest);
    }

    static void writeContent(HttpMessage m, IoBuffer dest) {          
        // The content must be an IoBuffer; the cast throws for any other type.
        if (m.getContent() != null) dest.put((IoBuffer) m.getContent());
    }

    static {
        Charset.forName("UTF-8");

        asciiCharset = Charset.forName("US-ASCII");
        crlf = new byte[] { '\r', '\n' };

        specialChars = new boolean[128];

        controlChars = new boolean[128];

        LoggerFactory.getLogger(HttpMessageEncoder.class);

        specialChars[34] = true;
        specialChars[40] = true;
        specialChars[41] = true;
        specialChars[44] = true;
        specialChars[47] = true;
        specialChars[58] = true;
        specialChars[59] = true;
        specialChars[60] = true;
        specialChars[61] = true;
        specialChars[62] = true;
        specialChars[63] = true;
        specialChars[64] = true;
        specialChars[91] = true;
        specialChars[93] = true;
        specialChars[92] = true;
        specialChars[123] = true;
        specialChars[125] = true;

        for (int k = 0; k <= 31; k++)
            controlChars[k] = true;
        controlChars[127] = true;
    }
}
