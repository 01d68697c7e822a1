package com.alsara.core.flashmedia.transport;

import org.red5.minimal.PlaylistSubscriberStreamFactoryImpl;
import org.red5.minimal.RTMPMinaConnectionFactoryImpl;
import org.red5.server.net.rtmp.RTMPHandler;
import org.red5.server.net.rtmp.RTMPMinaIoHandler;

import unnamed.SocketServer;
import unnamed.UncaughtExceptionMonitor;

/**
 * Socket server for plain RTMP; all wiring happens in the constructor, so the instance is ready to
 * start once built.
 */
public final class RtmpConnector extends SocketServer
{
	
	public RtmpConnector(FlashMediaTransport transport, String host, int port, int acceptWorkers, int transportWorkers)
	{
		setHost(host);
		setPort(port);
		setWorkerThreads(acceptWorkers);
		setMaxConnections(transportWorkers);
		
		// Create incoming handler
		RTMPHandler rtmpHandler = new RTMPHandler();
		rtmpHandler.setServer(transport.server);
		rtmpHandler.setStatusObjectService(transport.statusObjectService);
		
		// Create RTMP mina adapter
		RTMPMinaIoHandler ioHandler = new RTMPMinaIoHandler(new RTMPMinaConnectionFactoryImpl(new PlaylistSubscriberStreamFactoryImpl(transport.scopeResolver), transport.scopeResolver));
		ioHandler.setHandler(rtmpHandler);
		ioHandler.setCodecFactory(transport.codecFactory);
		
		setHandler(ioHandler);
		// Exceptions not handled on the I/O path go to an UncaughtExceptionMonitor.
		setExceptionMonitor(new UncaughtExceptionMonitor());
	}
	
}
