/*
 * Wraps one MINA NioSocketConnector. A handler is set once, and each connect call blocks until the
 * attempt ends and reports whether it succeeded.
 */
package unnamed;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public final class MinaConnector {

    private IoConnector connector;


    public MinaConnector() {
        IoConnector connector = new NioSocketConnector();
        this.connector = connector;
    }


    /**
     * MINA refuses to connect without a handler, so setHandler must be called first.
     * awaitUninterruptibly waits through interrupts. The established session is not kept here;
     * only the boolean is returned.
     */
    public final boolean connect(String host, int port) {
        IoConnector ioConnector = this.connector;

        InetSocketAddress address = new InetSocketAddress(host, port);

        ConnectFuture future = ioConnector.connect(address);
        future.awaitUninterruptibly();

        return future.isConnected();
    }

    public final void setHandler(IoHandler handler) {
        connector.setHandler(handler);
    }
}
