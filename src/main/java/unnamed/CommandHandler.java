/*
 * Contract for handlers that are called with a session context and a command object.
 */
package unnamed;

public interface CommandHandler 
{
	void handle(SessionHandler context, Object command);
}
