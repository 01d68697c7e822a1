package unnamed;

/**
 * A checked exception that carries no message.
 */
public final class CancelException
    extends Exception
{
}
