/*
 * Backs an AbstractSet with a set view of a WeakHashMap. Membership uses equals and hashCode, and
 * the garbage collector removes elements that are no longer strongly reachable elsewhere.
 */
package com.alibaba.wxlib.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element nobody else references drops out.
 */
public class WXWeakHashSet<E> extends AbstractSet<E> {

    /**
     * Size and iteration can shrink between calls as the collector clears entries; the map is not
     * synchronized.
     */
    private final Set<E> set = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
