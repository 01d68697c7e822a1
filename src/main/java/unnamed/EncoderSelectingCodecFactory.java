package unnamed;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the HTTP listener: requests are decoded by HttpRequestDecoder, responses encoded by
 * HttpResponseEncoder.
 */
public final class EncoderSelectingCodecFactory implements ProtocolCodecFactory {

    private final HttpResponseEncoder encoder;

    private final HttpRequestDecoder decoder;

    /**
     * One encoder and one decoder are handed to every session, so any per-session state must live
     * in the session, not in them.
     */
    public EncoderSelectingCodecFactory() {
        encoder = new HttpResponseEncoder();
        decoder = new HttpRequestDecoder();
    }

    public final ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    public final ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }

}
