/*
 * Encodes outgoing XmlNode messages for the MINA filter chain by writing each node's prepared
 * buffer. A node whose getBuffer returns null writes nothing, and any other message type fails at
 * the cast.
 */
package unnamed;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public final class MessageEncoder extends ProtocolEncoderAdapter
{
	@Override
	public final void encode(final IoSession session, final Object message, final ProtocolEncoderOutput output) {
		final XmlNode xmlNode;
		final IoBuffer buffer;
		if ((buffer = (xmlNode = (XmlNode)message).getBuffer()) != null) {
			output.write(buffer);
		}
	}
}
