/*
 * Sets up a SocketServer with host, port, worker thread count and connection limit. Just before
 * start, if no IO handler was set, it installs a DefaultCommandRouter that wraps a
 * ConnectionHandler.
 */
package unnamed;

import org.slf4j.LoggerFactory;

public class XmlSocketTransport extends SocketServer
{
    static {
        LoggerFactory.getLogger(XmlSocketTransport.class);
    }

    public XmlSocketTransport(final String host, final int port,
        final int aWorkers, final int aMaxConnections)
    {
        super();
        setHost(host);
        setPort(port);
        setWorkerThreads(aWorkers);
        setMaxConnections(aMaxConnections);
    }

    @Override
    protected final void onBeforeStart()
    {
        // A handler must be set before start for these defaults to be skipped.
        if (getHandler() == null) {
            logger.info("No Xml Socket Transport IO Handler associated - using defaults");
            DefaultCommandRouter newHander = new DefaultCommandRouter();
            newHander.setMessageHandler(new ConnectionHandler());
            setHandler(newHander);
        }
    }

}
