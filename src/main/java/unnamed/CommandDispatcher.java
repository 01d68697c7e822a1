/*
 * Looks up the CommandHandler registered under the XML node's id, runs it, and returns true. An
 * unknown id returns false and nothing is run.
 */
package unnamed;

public final class CommandDispatcher extends RouteHandler
{
    @Override
    public final boolean handle(SessionHandler context, Object command)
    {
        XmlNode request = (XmlNode) command;

        String commandText = request.getId();
        CommandHandler handler;

        boolean result = false;
        if ((handler = getRoutes().find(commandText)) != null)
        {
            handler.handle(context, command);
            result = true;
        }

        return result;
    }
}
