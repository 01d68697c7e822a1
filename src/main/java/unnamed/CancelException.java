package unnamed;

/**
 * An unchecked exception that carries no message.
 */
public final class CancelException
    extends RuntimeException
{
}
