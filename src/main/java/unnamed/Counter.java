/*
 * Mutable int holder that starts at 0; NodeHolder carries one as its node.
 */
package unnamed;

public class Counter {

    int count;

    public int getCount() {
        return count;

    }

    public void setCount(int count) {
        this.count = count;
    }

}
