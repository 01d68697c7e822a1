/*
 * Splits a session's incoming byte stream into frames ended by a 0 byte, decodes each frame into
 * an XmlNode with MessageDecoder2 and writes it to the output. Bytes after the last terminator are
 * kept in a BufferWrapper stored as a session attribute and prefixed to the next call's data;
 * dispose removes that attribute.
 */
package unnamed;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MessageDecoder implements ProtocolDecoder {
	private static final String contextKey = MessageDecoder.class.getName()
			+ ".context";

	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		// 获取会话中缓存的未完成数据
		BufferWrapper bufWrapper = (BufferWrapper) session
				.getAttribute(contextKey);
		if (bufWrapper == null) {
			bufWrapper = new BufferWrapper(this);
			session.setAttribute(contextKey, bufWrapper);
		}
		int tempPosition = in.position();
		int tempLimit = in.limit();
		// 上次解码遗留的尾随0字节数
		int trailingZero = bufWrapper.getLength();
		int i = tempPosition;
		while (in.hasRemaining()) {// 查找结束标志'\0'
			byte b = in.get();
			boolean trailingZ = false;
			switch (b) {
			case 0:
				trailingZ = true;
				break;
			default:
				trailingZero = 0;
			}
			// Example: with an empty wrapper and input A B 0 C, the frame A B is appended and
			// decoded, tempPosition moves past the 0, and C is kept for the next call.
			if (trailingZ) { // '\0'是发送端标记数据包结束的标志
				i = in.position();
				in.limit(i - 1); // 去掉尾部的'\0'字符
				in.position(tempPosition); // 数据起始位置从原始位置开始
				// 添加收到的数据包
				bufWrapper.append(in);
				in.limit(tempLimit);
				in.position(i);
				IoBuffer buf = bufWrapper.getBuffer();
				buf.flip();
				// 丢弃缓存区中尾随0字节
				buf.limit(buf.limit() - trailingZero);
				try {
					IoBuffer docBuf = buf;
					XmlNode doc = null;
					int len = docBuf.limit();
					// Frames of zero or one byte produce no output.
					if (len > 1) {
						byte[] buffer = new byte[len];
						docBuf.get(buffer);
						doc = MessageDecoder2.decode(buffer);
					}
					XmlNode xmlNod = doc;
					if (xmlNod != null)
						out.write(xmlNod);
				} finally {
					// Clearing in finally empties the buffer for the next frame even when decoding
					// throws.
					buf.clear();
				}
				tempPosition = i;
				trailingZero = 0;
			}
		}
		in.position(tempPosition);
		bufWrapper.append(in);
		bufWrapper.setLength(trailingZero);

	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) {
	}

	public void dispose(IoSession session) {
		BufferWrapper bufWrapper = (BufferWrapper) session
				.getAttribute(contextKey);
		if (bufWrapper != null)
			session.removeAttribute(contextKey);
	}
}
