package unnamed;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

/**
 * The XML-socket message codec through MINA.
 */
public class MessageCodecTest {

    @Test
    public void streamDecodesAndEncodesBack() throws Exception {
        String first = "<Msg a=\"1\" b=\"x &amp; y\"><u n=\"p\">hi &lt;there&gt;</u><v/></Msg>";
        String second = "<TalkMsg msg=\"h\u00e9llo\">text</TalkMsg>";
        // Each message ends in '\0', as on the wire.
        byte[] stream = (first + "\0" + second + "\0").getBytes(StandardCharsets.UTF_8);
        // The first message is ASCII, so its length in chars is its length in bytes. The '\0' is
        // at first.length(), "<TalkMsg msg=\"h" takes the next 15 bytes, and the e-acute takes +16
        // and +17.
        int split = first.length() + 17; // inside the two bytes of the e-acute
        ChatCodecFactory codec = new ChatCodecFactory();
        ProtocolCodecSession session = new ProtocolCodecSession();
        codec.getDecoder(session).decode(session, IoBuffer.wrap(stream, 0, split), session.getDecoderOutput());
        // Only the first message is complete. The decoder must keep the partial second one, half
        // character included.
        assertEquals(1, session.getDecoderOutputQueue().size());
        // The remaining bytes complete the second message.
        codec.getDecoder(session).decode(session, IoBuffer.wrap(stream, split, stream.length - split), session.getDecoderOutput());
        assertEquals(2, session.getDecoderOutputQueue().size());

        XmlNode msg = (XmlNode) session.getDecoderOutputQueue().poll();
        XmlNode talk = (XmlNode) session.getDecoderOutputQueue().poll();
        assertEquals("Msg", msg.getId());
        assertEquals("x & y", msg.getAttribute("b").getValue());
        assertEquals("p", msg.getChild("u").getAttribute("n").getValue());
        assertEquals("hi <there>", msg.getChild("u").getText());
        assertEquals("v", ((XmlNode) msg.getChildren().get(1)).getId());
        assertEquals("h\u00e9llo", talk.getAttribute("msg").getValue());
        assertEquals("text", talk.getText());

        // The encoder emits one buffer per message, each ending in '\0'.
        codec.getEncoder(session).encode(session, msg, session.getEncoderOutput());
        codec.getEncoder(session).encode(session, talk, session.getEncoderOutput());
        // The encoded bytes must match the input byte for byte, so entities are escaped again and
        // attribute order is kept. Longer output would throw here.
        byte[] encoded = new byte[stream.length];
        IoBuffer out = (IoBuffer) session.getEncoderOutputQueue().poll();
        int n = out.remaining();
        out.get(encoded, 0, n);
        out = (IoBuffer) session.getEncoderOutputQueue().poll();
        out.get(encoded, n, out.remaining());
        assertTrue(new String(encoded, StandardCharsets.UTF_8), Arrays.equals(stream, encoded));
    }
}
