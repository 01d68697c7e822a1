package unnamed;

/**
 * Zip-packed constants, unpacked with ZipUtil.unzipToString.
 */
public final class ZipHeaders {

	/**
	 * The name of a directory that XmlDataStore.reload makes. Its packed bytes are not in the
	 * source: the empty array unpacks to "", so reload logs that it cannot make that directory and
	 * goes on.
	 */
	public static final byte[] LOCAL_HEADER = new byte[0];
}
