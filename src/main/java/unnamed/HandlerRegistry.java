package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The command handlers of all listeners, by the XML element name or the normalised HTTP path.
 */
public final class HandlerRegistry {
	private final ConcurrentHashMap handlers = new ConcurrentHashMap();

	public final void register(String key, CommandHandler handler) {
		// A later handler under the same key replaces the earlier one. A null key or handler
		// throws.
		handlers.put(key, handler);
	}

	/**
	 * Exact match on the key; null when it is absent.
	 */
	public final CommandHandler find(String key) {
		return (CommandHandler) handlers.get(key);
	}
}
