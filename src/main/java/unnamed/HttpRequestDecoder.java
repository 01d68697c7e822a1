package unnamed;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.asyncweb.common.HttpMethod;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes HTTP requests: request line, headers and a Content-Length body. Bytes of a request not
 * yet complete stay in the session's cumulative buffer; pipelined requests are decoded one after
 * the other. Malformed input closes the connection.
 */
public final class HttpRequestDecoder extends CumulativeProtocolDecoder
{
    private static final Logger log = Logger.getLogger(HttpRequestDecoder.class);

    /**
     * Returns true after writing one request, so the base class calls again for a pipelined one.
     * Returns false to wait for more bytes, and also after closing on malformed input.
     */
    @Override
    protected final boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
    {
        // Split the header block into lines; it ends with the first empty line after the
        // request line. Empty lines before the request line are skipped.
        List<String> lines = new ArrayList<String>();
        int lineStart = in.position();
        int bodyStart = -1;
        // Reads use absolute get, so the position stays at the request start until a whole request
        // is taken.
        for (int i = in.position(); i < in.limit() && bodyStart < 0; i++)
        {
            if (in.get(i) == '\n')
            {
                // Both CRLF and a bare LF end a line. The CR is dropped.
                int lineEnd = (i > lineStart && in.get(i - 1) == '\r') ? i - 1 : i;
                StringBuilder line = new StringBuilder(lineEnd - lineStart);
                for (int j = lineStart; j < lineEnd; j++)
                {
                    // One char per byte, as ISO-8859-1.
                    line.append((char) (in.get(j) & 0xff));
                }
                lineStart = i + 1;
                if (line.length() > 0)
                {
                    lines.add(line.toString());
                }
                else if (!lines.isEmpty())
                {
                    bodyStart = i + 1;
                }
            }
        }
        if (bodyStart < 0)
        {
            // No end of headers yet. The position is unchanged, so the bytes are kept and scanned
            // again when more arrive.
            return false;
        }

        HttpRequest request;
        int length = 0;
        try
        {
            // Split on single spaces. "GET /a HTTP/1.1" gives 3 parts; a double space adds an
            // empty part and fails the count.
            String[] requestLine = lines.get(0).split(" ");
            if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/"))
            {
                throw new IllegalArgumentException("bad request line");
            }
            // An unknown method or a malformed URI throws and is handled as malformed input.
            request = new HttpRequest(HttpMethod.valueOf(requestLine[0]), new URI(requestLine[1]),
                    requestLine[2]);

            String name = null;
            String value = null;
            // Runs one past the last line, with line null, so that the last pending header is
            // added.
            for (int i = 1; i <= lines.size(); i++)
            {
                String line = i < lines.size() ? lines.get(i) : null;
                // A line starting with a space or tab continues the previous header's value.
                if (line != null && name != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t'))
                {
                    value = value + " " + line.trim();
                    continue;
                }
                if (name != null)
                {
                    request.addHeader(name, value);
                }
                if (line != null)
                {
                    int colon = line.indexOf(':');
                    // A line with no colon, or with the colon first, has no header name.
                    if (colon <= 0)
                    {
                        throw new IllegalArgumentException("bad header line");
                    }
                    name = line.substring(0, colon).trim();
                    value = line.substring(colon + 1).trim();
                }
            }

            // Only identity is accepted, because chunked bodies are not decoded here.
            if (request.getHeader("Transfer-Encoding") != null
                    && !"identity".equalsIgnoreCase(request.getHeader("Transfer-Encoding")))
            {
                throw new IllegalArgumentException("unsupported transfer encoding");
            }
            if (request.getHeader("Content-Length") != null)
            {
                // A non-numeric value throws and is handled as malformed input.
                length = Integer.parseInt(request.getHeader("Content-Length").trim());
                if (length < 0)
                {
                    throw new IllegalArgumentException("negative content length");
                }
            }
        }
        catch (Exception e)
        {
            log.warn("Malformed HTTP request from " + session.getRemoteAddress() + ": " + e);
            // Drops everything buffered, so nothing is decoded again on the closing session.
            in.position(in.limit());
            session.close();
            return false;
        }

        // Example: body at 40, limit 60, Content-Length 30. Only 20 bytes are there, so wait.
        if (in.limit() - bodyStart < length)
        {
            // Wait for the rest of the body.
            return false;
        }

        byte[] body = new byte[length];
        // Leaves the position right after the body, so a following request stays in the buffer for
        // the next call.
        in.position(bodyStart);
        in.get(body);
        request.setContent(IoBuffer.wrap(body));
        out.write(request);
        return true;
    }
}
