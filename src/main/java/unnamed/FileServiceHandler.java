package unnamed;

/**
 * Marks the handlers FileServiceDispatcher may run: those serving files of the HTTP listener.
 */
public interface FileServiceHandler extends CommandHandler {
}
