/*
 * Base class giving subclasses and same-package code an int index, which is 0 until set.
 */
package unnamed;

public class IndexedBase {

    protected int index;
}
