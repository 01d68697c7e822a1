package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Reads a stream to its end on its own thread, echoing each line to standard output.
 */
final class StreamGobbler extends Thread {

	/** The stream to consume. */
	private InputStream out;

	/** optionally use an Output Stream instead of dumping internally. */
	private OutputStream myout;

	/**
	 * Construct a gobbler for the given stream.
	 * 
	 * @param stream
	 *            - the stream to consume.
	 * @param gobbler
	 *            - the name used in the thread name.
	 */
	StreamGobbler(InputStream stream, String gobbler) {
		// This constructor passes no output stream, so lines go only to standard output.
		this(stream, gobbler, null);
		setName("Strame Gobbler " + gobbler + " Thread");
	}

	private StreamGobbler(InputStream stream, String gobbler, OutputStream myout) {
		out = stream;
		this.myout = myout;
	}

	/**
	 * Copies every line of the stream to standard output and to the optional output stream.
	 */
	@Override
	public final void run() {
		try {
			PrintWriter writer = null;
			if (myout != null) {
				writer = new PrintWriter(myout);
			}
			// Lines are decoded with the platform default charset.
			InputStreamReader inputStreamReader = new InputStreamReader(out);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				System.out.println(line);
				if (writer != null) {
					writer.println(line);
				}
			}
			if (writer != null) {

				writer.flush();
			}
		} catch (Exception e) {
			// A read error is logged and ends the thread. The stream is not closed here.
			ChatServer.log.error("Stream gobbler error:" + e);
		}
	}
}
