/*
 * Keeps a static registry of dump listeners and passes one dump request on to all of them.
 */
package com.alibaba.wxlib.log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Components that can print their state register here; dump() asks each of them in turn, and each
 * decides from args whether it prints.
 */
public class DumpCenter {

    public interface IDumpListener {
        void dump(FileDescriptor fd, PrintWriter writer, String[] args);
    }

    private static final List<IDumpListener> sListeners = new ArrayList<IDumpListener>();

    public static void addListener(IDumpListener listener) {
        synchronized (sListeners) {
            // Null and already registered listeners are ignored, so each listener prints at most
            // once per dump.
            if (listener != null && !sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        List<IDumpListener> listeners;
        synchronized (sListeners) {
            // Listeners run on a copy taken outside the lock. A listener may call addListener
            // during dump without a ConcurrentModificationException, and the new one is called
            // from the next dump on.
            listeners = new ArrayList<IDumpListener>(sListeners);
        }
        for (IDumpListener listener : listeners) {
            listener.dump(fd, writer, args);
        }
    }
}
