/*
 * Socket server for HTTP that stores host, port and two worker settings passed in by the caller.
 * Before start, it builds a default handler chain only when no handler has been set. That default
 * chain serves static files from a client directory one level above the working directory.
 */
package unnamed;

import java.io.File;

public final class HttpTransportServer
        extends SocketServer {

    /**
     * This is a relative path, so it is resolved against the process's working directory.
     */
    private static String clientDirectory = ".." + File.separator + "client";
    
    public HttpTransportServer(String host, int port, int workerThreads, int maxConnections) {
        this.setHost(host);
        this.setPort(port);
        this.setWorkerThreads(workerThreads);
        this.setMaxConnections(maxConnections);
    }

    @Override
    protected final void onBeforeStart() {
        // When a handler is already set, this method changes nothing. Otherwise, if setting up the
        // file service fails, the error is logged and the chain is kept without file serving.
        if (this.getHandler() == null) { // set the default handler chain
            this.logger.info("No Http Transport IO Handler associated - "
                    + "using defaults");
            DefaultClient drouter = new DefaultClient();
            MessageHandler handler = new HttpMessageHandler();
            drouter.setMessageHandler(handler);
            setHandler(drouter);
            
            try {
			    HandlerRegistry dispatcher = new HandlerRegistry();		
			    // http static file server
			    StaticFileHandler fileHandler = new StaticFileHandler("/",
			            clientDirectory);
			    dispatcher.register("fileservice", fileHandler);
                FileServiceDispatcher fileServiceHandler = new FileServiceDispatcher();
                fileServiceHandler.setRoutes(dispatcher);
                handler.getDispatcher().addHandler(fileServiceHandler);		    
			} catch (Exception e) {
				this.logger.error("Init http server file service error: " + e);
			}
        }
    }
}
