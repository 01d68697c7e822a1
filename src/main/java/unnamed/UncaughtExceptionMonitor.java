package unnamed;

import org.apache.mina.common.ExceptionMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last line of defense for uncaught exceptions.
 * This handler logs the exception and ensures that the JVM exits.
 */
public class UncaughtExceptionMonitor extends ExceptionMonitor {

	/**
	 * Any uncaught exception ends the process with exit code 1 after it is logged.
	 */
	private static final Logger logger = LoggerFactory.getLogger(UncaughtExceptionMonitor.class);

	@Override
	public void exceptionCaught(Throwable cause) {
		logger.error("uncaught exception: " + cause);
		System.exit( 1 );
	}
}
