/*
 * Base configuration for a socket server. It holds the host, port, maximum connection count, and
 * worker thread count, which defaults to the number of available processors. ensurePortFree probes
 * the configured address and cancels by throwing if something already accepts connections there.
 */
package unnamed;

import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class SocketServerConfig implements Lifecycle {
	
	protected static Logger logger = Logger.getLogger(SocketServerConfig.class);
	
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	
	// host name or IP
	private String host = "localhost";
	
	private int port = 51127;
	
	// Server handler queue worker threads
	private int workerThreads = cpuCount;
	
	private int maxConnections = 16;
	
	public SocketServerConfig() {
		
	}	
	
	/**
	 *	   Host name or IP
	 */
	public final String getHost() {
		return host;
	}

	public final void setHost(String host) {
		this.host = host;
	}

	/**
	 * 	port
	 */
	public final int getCode() {
		return port;
	}
	
	public final void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Worker thread的數量
	 */
	public final int getWorkerThreads() {
		return workerThreads;
	}
	
	public final void setWorkerThreads(int workerThreads) {
		this.workerThreads = workerThreads;
	}
	
	/**
	 * 最大Socket連線數量
	 */
	public final int getMaxConnections() {
		return maxConnections;
	}
	
	public final void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
	
	/**
	 * A successful connect means the port is taken, and CancelException is thrown. Any failure to
	 * connect, including an unknown host, counts as free. A host of "*" is probed on 127.0.0.1.
	 */
	public final void ensurePortFree() {
		
		boolean contact = false;
		try {
			String target = (host.equals("*")) ? "127.0.0.1" : host;
			
			Socket socket = new Socket(target, port);
			socket.close();
			contact = true;
		}
		catch(Exception e) {
			contact = false;			
		}
		
		if (contact) throw new CancelException();
	}	

}
