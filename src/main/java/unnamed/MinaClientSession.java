/*
 * Adapts a MINA IoSession to ClientSession; send writes the XmlNode straight to the IoSession.
 */
package unnamed;

import org.apache.mina.common.IoSession;

public final class MinaClientSession extends ClientSession
{
    public MinaClientSession(final IoSession aSession)
    {
        super(aSession);
    }

    @Override
    public final void send(final XmlNode message)
    {
        getSession().write(message);
    }
}
