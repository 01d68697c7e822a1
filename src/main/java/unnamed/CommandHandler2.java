/*
 * Marker interface that extends CommandHandler without adding any methods.
 */
package unnamed;

public interface CommandHandler2 extends CommandHandler {
}
