/*
 * Declares no members of its own beyond those inherited from Lifecycle.
 */
package unnamed;

public interface ChatHandler extends Lifecycle {

}
