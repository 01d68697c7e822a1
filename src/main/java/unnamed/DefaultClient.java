/*
 * Session handler delegate built around a new SessionHandlerFactory.
 */
package unnamed;

public final class DefaultClient extends SessionHandlerDelegate {

    public DefaultClient() {
        super(new SessionHandlerFactory());
    }
}
