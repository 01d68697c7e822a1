/*
 * Declares a release operation and an integer code accessor for implementors.
 */
package unnamed;

public interface Lifecycle {

    public abstract void release();

    public abstract int getCode();
}
