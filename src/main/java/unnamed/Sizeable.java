/*
 * Lets an object report its size as an int.
 */
package unnamed;

public interface Sizeable {
    public int getSize();
}
