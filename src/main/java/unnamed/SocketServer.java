/*
 * Configures and binds a MINA NIO socket acceptor from the inherited settings. release() does the
 * whole start-up: port check, onBeforeStart hook, acceptor and pool setup, filter chain, handler,
 * bind, and then installing the exception monitor. setHandler and setExceptionMonitor only take
 * effect if called before release(). getAddress stays null until release() sets it.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import com.alsara.core.util.NamedThreadFactory;

public class SocketServer extends SocketServerConfig implements ChatHandler {

	private IoHandler handler;
	private SocketAcceptor acceptor;
	private ExecutorService executor;
	private boolean started = false;
	private InetSocketAddress address;
	private ExceptionMonitor exceptionMonitor;

	private LogLevel logLevel = LogLevel.WARN;

	/**
	 * Subclass hook that runs after the port check and before any acceptor is created; it does
	 * nothing by default.
	 */
	protected void onBeforeStart() {

	}

	public final InetSocketAddress getAddress() {
		return address;
	}

	public final IoHandler getHandler() {
		return handler;
	}

	public final void setHandler(IoHandler handler) {
		this.handler = handler;
	}

	public final void release() {

		boolean success = false;
		try {
			ensurePortFree();

			onBeforeStart();

			if (exceptionMonitor == null)
				exceptionMonitor = new ServerExceptionMonitor();

			// Zero worker threads gives one NioProcessor run by a DaemonThreadExecutor. A positive
			// count sets the acceptor's processor count instead.
			if (this.acceptor == null) {
				if (this.getWorkerThreads() == 0) {
					NioProcessor processor = new NioProcessor(
							new DaemonThreadExecutor(this));
					this.acceptor = new NioSocketAcceptor(processor);
				} else
					this.acceptor = new NioSocketAcceptor(this.getWorkerThreads());

			}

			DefaultIoFilterChainBuilder filterChain = acceptor.getFilterChain();

			if (executor == null) {
				// The ordered pool, with up to getMaxConnections() threads, is added only when
				// both settings are positive. It keeps each session's events in order while
				// different sessions run in parallel.
				if (this.getWorkerThreads() > 0 && this.getMaxConnections() > 0) {
					OrderedThreadPoolExecutor executorService = new OrderedThreadPoolExecutor(
							this.getMaxConnections());
					executorService
							.setThreadFactory(new NamedThreadFactory());
					executor = executorService;
					filterChain.addLast("threadPool", new ExecutorFilter(executor));
				}
			}

			acceptor.setReuseAddress(true);
			acceptor.getSessionConfig().setReuseAddress(true);




			acceptor.getSessionConfig().setTcpNoDelay(true);

			filterChain.addLast("mdc", new MdcInjectionFilter());

			acceptor.setBacklog(100);
			acceptor.setHandler(handler);

			this.address = new InetSocketAddress(
					this.getHost().equals("*") ? "0.0.0.0" : this.getHost(),
					this.getCode());

			this.acceptor.bind(this.address);

			// Set only after a successful bind; ExceptionMonitor's instance is shared by the whole
			// process.
			ExceptionMonitor.setInstance(exceptionMonitor);

			success = true;

		} catch (IOException e) {
			// release() declares no exception; the caller reports the failed bind.
			throw new RuntimeException(e);
		} finally {
			// On any failure, the half-built acceptor is disposed and cleared, so a later
			// release() creates a fresh one.
			if (!success)
				if (this.acceptor != null) {
					this.acceptor.dispose();
					this.acceptor = null;
				}
		}
	}

	public final void setExceptionMonitor(ExceptionMonitor exceptionMonitor) {
		this.exceptionMonitor = exceptionMonitor;
	}

}
