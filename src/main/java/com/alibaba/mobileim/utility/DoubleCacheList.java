/*
 * Writers change the ArrayList itself; readers iterate an array snapshot kept in published.
 * modCount tells iterator() whether the snapshot is stale. The lock guards only the snapshot and
 * its count, so writers that also touch the list from several threads must take getCacheLock
 * themselves.
 */
package com.alibaba.mobileim.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * List with two copies: the working list, changed by the owner (bulk changes under
 * getCacheLock()), and a published copy that iterators walk, so iterating never meets a
 * concurrent change. sync() publishes the working list; an iterator asked for after a change that
 * was not published yet publishes it first. Removing through an iterator removes from the working
 * list.
 */
public class DoubleCacheList<T> extends ArrayList<T> {

    private final Object cacheLock = new Object();

    /**
     * Starts as an empty array, so a list that was never synced has nothing to iterate until it
     * changes.
     */
    private Object[] published = new Object[0];

    private int publishedModCount = 0;

    public Object getCacheLock() {
        return cacheLock;
    }

    public void sync() {
        synchronized (cacheLock) {
            published = super.toArray();
            // Recording modCount with the snapshot lets iterator() detect any later add, remove or
            // clear.
            publishedModCount = modCount;
        }
    }

    @Override
    public Iterator<T> iterator() {
        final Object[] items;
        synchronized (cacheLock) {
            if (publishedModCount != modCount) {
                // sync takes the same lock again; that is allowed because Java monitors are
                // reentrant.
                sync();
            }
            items = published;
        }
        return new Iterator<T>() {
            private int next = 0;
            private int last = -1;

            @Override
            public boolean hasNext() {
                return next < items.length;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                if (next >= items.length) {
                    throw new NoSuchElementException();
                }
                last = next++;
                return (T) items[last];
            }

            @Override
            public void remove() {
                if (last < 0) {
                    throw new IllegalStateException();
                }
                synchronized (cacheLock) {
                    // Removes the first element equal to the visited one from the working list.
                    // The iterator keeps walking its old snapshot, so the removed item is not
                    // skipped or revisited.
                    DoubleCacheList.super.remove(items[last]);
                }
                // Resetting last makes a second remove() without a new next() throw
                // IllegalStateException.
                last = -1;
            }
        };
    }

    @Override
    public String toString() {
        return Arrays.toString(super.toArray());
    }
}
