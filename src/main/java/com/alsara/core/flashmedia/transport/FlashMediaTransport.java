package com.alsara.core.flashmedia.transport;

import java.util.HashMap;

import org.red5.server.GlobalScope;
import org.red5.server.Scope;
import org.red5.server.ScopeResolver;
import org.red5.server.Server;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.net.rtmp.codec.RTMPMinaCodecFactory;
import org.red5.server.net.rtmp.status.StatusObjectService;

import unnamed.ConnectFilterApp;
import unnamed.DefaultCommandRouter;
import unnamed.MinaConnector;
import unnamed.WhiteBoardApplication;

/**
 * The flash media transport: a separate JVM started by the chat server. It hosts the media
 * applications, connects back to the chat server and, once the chat server answers its "fmtinit",
 * starts the RTMP (and, when asked, RTMPT) listeners.
 */
public final class FlashMediaTransport
{
	
	/**
	 * The media server host, read by RtmpConnector and RtmptServer.
	 */
	Server server;
	
	StatusObjectService statusObjectService;
	
	ScopeResolver scopeResolver;
	
	RTMPMinaCodecFactory codecFactory;
	
	/**
	 * The -key=value arguments.
	 */
	private HashMap args = new HashMap();
	
	/**
	 * Arguments: -host -port (the chat server), -application, -enablertmp -rtmpaddress -rtmpport
	 * -enablertmpt -rtmptaddress -rtmptport -rtmpiothreads -rtmpeventthreads -rtmptiothreads
	 * -rtmpteventthreads -virtualhosts.
	 */
	public static void main(String[] argv)
	{
		// Installed before anything else, so an uncaught exception in any thread, including the
		// constructor's and the RTMPT thread's, goes to CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		
		FlashMediaTransport transport = new FlashMediaTransport(argv);
		
		// The transport lives as long as its connection to the chat server.
		String host = transport.get("host");
		// A missing or non-numeric "port" makes parseInt throw here, before any connection is
		// tried.
		int port = Integer.parseInt(transport.get("port"));
		MinaConnector connector = new MinaConnector();
		DefaultCommandRouter router = new DefaultCommandRouter();
		// InitHandler gets the chat server's messages and calls setup once "fmtinit" is answered.
		router.setMessageHandler(new InitHandler(transport));
		connector.setHandler(router);
		// "*" means the chat server listens on every interface, so the loopback address reaches it.
		if (!connector.connect(host.equals("*") ? "127.0.0.1" : host, port))
		{
			System.err.println("Flash media transport can not connect to the chat server " + host + ":" + port);
			System.exit(1);
		}
	}
	
	public FlashMediaTransport(String[] argv)
	{
		for (int i = 0; i < argv.length; i++)
		{
			// The key and value are split at the first '=', so "-a=b=c" gives key "a" and value
			// "b=c". Arguments without '=' or without a leading '-' are dropped, and a repeated
			// key keeps its last value.
			int eq = argv[i].indexOf('=');
			if (argv[i].startsWith("-") && eq > 0)
			{
				args.put(argv[i].substring(1, eq), argv[i].substring(eq + 1));
			}
		}
		
		server = new Server();
		statusObjectService = new StatusObjectService();
		codecFactory = new RTMPMinaCodecFactory();
		
		GlobalScope globalScope = new GlobalScope();
		globalScope.setServer(server);
		scopeResolver = new ScopeResolver();
		scopeResolver.setGlobalScope(globalScope);
		
		// Both applications accept only pages from the virtual host list.
		String virtualhosts = get("virtualhosts");
		addApplication(globalScope, get("application"), new ConnectFilterApp(virtualhosts));
		addApplication(globalScope, "whiteboard", new WhiteBoardApplication(virtualhosts));
	}
	
	private static void addApplication(GlobalScope globalScope, String name, ApplicationAdapter application)
	{
		Scope scope = new Scope();
		scope.setName(name);
		scope.setHandler(application);
		globalScope.addChildScope(scope);
	}
	
	private String get(String key)
	{
		return (String) args.get(key);
	}
	
	/**
	 * Starts the listeners; called by InitHandler when the chat server answers "fmtinit". A
	 * listener that can not start ends the process with status 1.
	 */
	public void setup()
	{
		// Boolean.valueOf gives false for a missing flag and for anything but "true" in any case,
		// so RTMP is off unless asked for.
		if (Boolean.valueOf(get("enablertmp")).booleanValue())
		{
			try
			{
				// A missing or non-numeric address, port or thread count fails here as well and
				// ends the process through the catch below.
				new RtmpConnector(this, get("rtmpaddress"), Integer.parseInt(get("rtmpport")),
						Integer.parseInt(get("rtmpiothreads")), Integer.parseInt(get("rtmpeventthreads"))).release();
				System.out.println("Starting the rtmp server on: " + get("rtmpaddress") + ":" + get("rtmpport"));
			}
			catch (Exception e)
			{
				System.err.println("Flash media transport rtmp server started failed: " + e);
				System.exit(1);
			}
		}
		
		if (Boolean.valueOf(get("enablertmpt")).booleanValue())
		{
			// Unlike the RTMP branch, a missing or non-numeric RTMPT argument throws out of setup
			// instead of calling System.exit.
			final RtmptServer rtmptServer = new RtmptServer(this, get("rtmptaddress"), Integer.parseInt(get("rtmptport")),
					Integer.parseInt(get("rtmptiothreads")), Integer.parseInt(get("rtmpteventthreads")));
			// release() blocks until the Jetty server stops; a failure reaches CrashHandler.
			Thread rtmptThread = new Thread(new Runnable()
			{
				public void run()
				{
					rtmptServer.release();
				}
			});
			rtmptThread.setName("RTMPT Server Thread");
			rtmptThread.start();
		}
	}
	
}
