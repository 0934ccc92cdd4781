/*
 * Pairs a long id with a Counter reference; the Counter is null until setNode is called.
 */
package unnamed;

public class NodeHolder {
    long id;

    Counter node;

    public Counter getNode() {
        return node;
    }

    public void setNode(Counter node) {
        this.node = node;
    }

    public void setId(long id) {
        this.id = id;
    }

}
