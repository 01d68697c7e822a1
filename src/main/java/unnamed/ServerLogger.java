/*
 * Wraps the log4j logger named ServerAPI and passes debug messages to it unchanged.
 */
package unnamed;

import org.apache.log4j.Logger;

public final class ServerLogger
{

    private org.apache.log4j.Logger logger = null;

    public ServerLogger()
    {
	logger = Logger.getLogger("ServerAPI");
    }

    public final void debug(String message)
    {
	logger.debug(message);
    }

}
