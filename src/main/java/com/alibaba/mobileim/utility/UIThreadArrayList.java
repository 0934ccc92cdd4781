/*
 * Every add, insert, remove and clear first checks the calling thread. The check only logs a
 * warning and never blocks or throws, so the change always happens. set, removeAll, retainAll and
 * removals through an iterator are not overridden and are not checked.
 */
package com.alibaba.mobileim.utility;

import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList of data shown by the UI, which its owner changes on the main thread only. A change
 * made from another thread is still applied, and reported in the log.
 */
public class UIThreadArrayList<T> extends ArrayList<T> {

    private static final String TAG = "UIThreadArrayList";

    private void checkThread() {
        // Compares the current thread's Looper with the main one. A worker thread without a Looper
        // gets null here, which also counts as off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "list changed off the main thread: " + Thread.currentThread().getName());
        }
    }

    @Override
    public boolean add(T t) {
        checkThread();
        return super.add(t);
    }

    @Override
    public void add(int index, T element) {
        checkThread();
        super.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        checkThread();
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        checkThread();
        return super.addAll(index, c);
    }

    @Override
    public T remove(int index) {
        checkThread();
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        checkThread();
        return super.remove(o);
    }

    @Override
    public void clear() {
        checkThread();
        super.clear();
    }
}
