package unnamed;

import org.apache.mina.common.IoBuffer;

/**
 * The part of a '\0'-terminated message received so far on one session, and the count of trailing
 * zero bytes seen at the end of the last read.
 */
public final class BufferWrapper {
	/**
	 * Starts at 256 bytes and grows as needed, so a long message is not cut.
	 */
	private final IoBuffer buffer = IoBuffer.allocate(256).setAutoExpand(true);

	private int length = 0;

	public BufferWrapper(MessageDecoder decoder) {
	}

	public final int getLength() {
		return length;
	}

	public final void setLength(int length) {
		this.length = length;
	}

	/**
	 * Appends the remaining bytes of in.
	 */
	public final void append(IoBuffer in) {
		// Reads in up to its limit, so in has nothing left afterwards.
		buffer.put(in);
	}

	/**
	 * The buffer itself, not a copy: the decoder flips, reads and clears it.
	 */
	public final IoBuffer getBuffer() {
		return buffer;
	}
}
