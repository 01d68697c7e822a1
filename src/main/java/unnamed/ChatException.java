/*
 * Checked exception whose only state is the message passed to its constructor.
 */
package unnamed;

public final class ChatException
    extends Exception
{
    public ChatException(String message)
    {
        super(message);
    }
}
