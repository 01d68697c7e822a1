/*
 * Logs each exception passed to exceptionCaught at error level, acting as a MINA ExceptionMonitor.
 */
package unnamed;

import org.apache.mina.common.ExceptionMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerExceptionMonitor extends ExceptionMonitor {
    private static final Logger log = LoggerFactory.getLogger(ServerExceptionMonitor.class);

    public void exceptionCaught(Throwable cause) {
    	log.error("Server exception monitor uncatched exception: " + cause);
    }
}
