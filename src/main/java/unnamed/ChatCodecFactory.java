/*
 * Supplies the codec pair for the protocol codec filter: one encoder and one decoder are built
 * when the factory is created, and every session gets those same two instances.
 */
package unnamed;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public final class ChatCodecFactory implements ProtocolCodecFactory {

    private final MessageEncoder encoder;

    private final MessageDecoder decoder;

    public ChatCodecFactory() {
        encoder = new MessageEncoder();
        decoder = new MessageDecoder();
    }

    public final ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    public final ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }

}
