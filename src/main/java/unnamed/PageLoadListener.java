package unnamed;

/**
 * Told by a BaseListAdapter when its last row is shown and more pages may follow.
 */
public interface PageLoadListener {
    /**
     * Takes no arguments; the listener keeps track of which page to fetch next itself.
     */
    void onLoadNewPage();
}
