/*
 * Encodes an HTTP response into one auto-expanding buffer and writes it to the MINA encoder
 * output. A status line and headers normally come before the body. A tunnel response with a
 * nonzero status code gets only its content.
 */
package unnamed;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;

import org.apache.asyncweb.common.HttpResponse;
import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import com.alsara.core.http.TunnelHttpResponse;

public final class HttpResponseEncoder
    implements ProtocolEncoder
{
    private final CharsetEncoder charsetEncoder = HttpMessageEncoder.asciiCharset.newEncoder();

    public final void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws CharacterCodingException
    {
        // The encoder field is reused across calls, so it is reset before each encoding.
        charsetEncoder.reset();

        HttpResponse response = (HttpResponse)message;

        IoBuffer buffer = IoBuffer.allocate(512);
        buffer.setAutoExpand(true);

        // Headers are skipped only for tunnel responses whose status code is nonzero. A zero code
        // gets the full status line and headers.
        if (!(response instanceof TunnelHttpResponse) || ((TunnelHttpResponse)response).getStatusCode() == 0)
        {
            IoBuffer buff = buffer;
            HttpResponse resp = response;
            
            buff.putString(resp.getProtocolVersion().toString(), charsetEncoder);
            buff.put((byte)' ');
            HttpMessageEncoder.writeSanitizedString(buff, String.valueOf(resp.getStatus().getCode()));
            buff.put((byte)' ');
            HttpMessageEncoder.writeSanitizedString(buff, resp.getStatusReasonPhrase());
            HttpMessageEncoder.writeCrlf(buff);

            HttpMessageEncoder.writeHeaders(response, buffer, charsetEncoder);
        }
        HttpMessageEncoder.writeContent(response, buffer);
        
        // Flipping makes the written bytes readable before the buffer is handed on.
        buffer.flip();
        
        out.write(buffer);
    }

    public final void dispose(IoSession session)
    {
    }
}
