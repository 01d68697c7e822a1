/*
 * SessionHandlerDelegate built with a new ClientSessionFactory and no other setup.
 */
package unnamed;

public final class DefaultCommandRouter extends SessionHandlerDelegate
{
    public DefaultCommandRouter()
    {
        super(new ClientSessionFactory());
    }
}
