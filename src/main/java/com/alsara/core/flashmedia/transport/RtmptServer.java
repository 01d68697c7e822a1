package com.alsara.core.flashmedia.transport;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.ServletMapping;
import org.mortbay.thread.BoundedThreadPool;
import org.red5.server.net.rtmpt.RTMPTHandler;
import org.red5.server.net.rtmpt.RTMPTLoader;
import org.red5.server.net.rtmpt.RTMPTServlet;

import unnamed.SocketServerConfig;

/**
 * TCP server for RTMPT.
 * 
 */
public final class RtmptServer extends SocketServerConfig
{
	
	private FlashMediaTransport transport;
			
	/**
	 * Init with the ip and ports from configuration.
	 */
	public RtmptServer(FlashMediaTransport transport, String host, int port, int acceptWorkers, int transportWorkers)
	{
		this.transport = transport;
		
		setHost(host);
		setPort(port);
		setWorkerThreads(acceptWorkers);
		setMaxConnections(transportWorkers);
	}
	
	/**
	 * Builds an embedded Jetty HTTP server that serves RTMPT through RTMPTServlet, starts it and
	 * blocks the calling thread until the server stops.
	 */
	public void release()
	{
		// create incoming handler
		RTMPTHandler rtmptHandler = new RTMPTHandler();
		rtmptHandler.setCodecFactory(transport.codecFactory);
		rtmptHandler.setServer(transport.server);
		rtmptHandler.setStatusObjectService(transport.statusObjectService);
		
		// create and configure a loader
		RTMPTLoader loader = new RTMPTLoader();
		loader.setRTMPTHandler(rtmptHandler);
		loader.setServer(transport.server);
		
		Server httpserver = new Server();
		
		// create a thread pool
		BoundedThreadPool btp = new BoundedThreadPool();
		btp.setName("rtmpt-pool");
		// Daemon threads, so pool threads alone do not keep the JVM alive.
		btp.setDaemon(true);
		btp.setMinThreads(3);
		btp.setLowThreads(5);		
		// The configured maximum connections caps the pool, so each RTMPT request holds at most
		// one pool thread.
		btp.setMaxThreads(getMaxConnections());
		httpserver.setThreadPool(btp);
		
		// create selector based connector
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost(getHost().equals("*") ? "0.0.0.0" : getHost());
		connector.setPort(getCode());
		// Connections idle for 30000 ms, that is 30 seconds, are closed by Jetty.
		connector.setMaxIdleTime(30000);
		// The accept worker count becomes the number of acceptor threads on the connector.
		connector.setAcceptors(getWorkerThreads());
		connector.setConfidentialPort(8443);
		
		httpserver.setConnectors(new Connector[]{connector});
		
		HandlerCollection hcol = new HandlerCollection();
		httpserver.setHandler(hcol);
		
		// rtmpt servlet context handler
		ContextHandler context = new ContextHandler();
		context.setContextPath("/");
		
		// handler for the servlet
		ServletHandler handler = new ServletHandler();
		
		// servlet definition
		ServletHolder h1 = new ServletHolder();
		h1.setName("RTMPTServlet");
		h1.setClassName(RTMPTServlet.class.getName());
		handler.setServlets(new ServletHolder[] { h1 });
		
		// servlet mappings
		ServletMapping open = new ServletMapping();
		open.setPathSpec("/open/*");
		open.setServletName("RTMPTServlet");
		
		ServletMapping close = new ServletMapping();
		close.setPathSpec("/close/*");
		close.setServletName("RTMPTServlet");
		
		ServletMapping send = new ServletMapping();
		send.setPathSpec("/send/*");
		send.setServletName("RTMPTServlet");
		
		ServletMapping idle = new ServletMapping();
		idle.setPathSpec("/idle/*");
		idle.setServletName("RTMPTServlet");
		
		// All four RTMPT command paths (open, close, send, idle) go to the same servlet, which
		// picks the command from the path.
		handler.setServletMappings(new ServletMapping[] {open, close,  send, idle});
		
		// tie the handler to the context
		context.setHandler(handler);
		
		hcol.setHandlers(new Handler[] { context });
		
		// The loader must receive the Jetty server before init() runs, and init must run before
		// start.
		loader.setJettyServer(httpserver);
	
		// manually init the loader
		loader.init();
		
		// start the server
		try
		{
			httpserver.start();
			httpserver.join();
		}
		catch (Exception e)
		{
			// Start and join failures are rethrown unchecked, so this method declares no checked
			// exception.
			throw new RuntimeException(e);
		}
	}
	
}
