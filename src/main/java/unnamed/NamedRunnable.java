/*
 * Base for Runnables whose toString is the given name; subclasses still supply run.
 */
package unnamed;

/**
 * A task with a name, shown when it is logged.
 */
public abstract class NamedRunnable implements Runnable {

    protected final String name;

    public NamedRunnable(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
