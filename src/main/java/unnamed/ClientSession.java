package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.mina.common.IoSession;

/**
 * One client connection over a MINA I/O session: a TCP socket (MinaClientSession) or an HTTP tunnel
 * (ScriptTunnelSession).
 */
public abstract class ClientSession
{
    private final IoSession session;

    /**
     * The key of the connection's BuddySession.
     */
    private Object attachment;

    /**
     * The browser domain named by the client in Init.
     */
    private String name = "";

    public ClientSession(final IoSession aSession)
    {
        this.session = aSession;
    }

    public final IoSession getSession()
    {
        return session;
    }

    /**
     * Sends one message to the client.
     */
    public abstract void send(XmlNode message);

    /**
     * Closes the connection once what was written before has gone out.
     */
    public void closeSession(final int code)
    {
        session.closeOnFlush();
    }

    /**
     * Final, so it always closes on flush whatever a subclass does in closeSession.
     */
    public final void closeAfterFlush()
    {
        session.closeOnFlush();
    }

    public final InetAddress getRemoteAddress()
    {
        // A remote address that is not an InetSocketAddress throws ClassCastException.
        return ((InetSocketAddress)session.getRemoteAddress()).getAddress();
    }

    public final boolean isConnected()
    {
        return session.isConnected();
    }

    public final Object getAttachment()
    {
        return attachment;
    }

    public final void setAttachment(final Object anAttachment)
    {
        this.attachment = anAttachment;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(final String aName)
    {
        this.name = aName;
    }

    /**
     * Run at the end of each HTTP request; a socket connection has nothing to release.
     */
    public void release()
    {
    }
}
