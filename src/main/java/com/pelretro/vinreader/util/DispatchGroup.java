/*
 * Counts pending tasks with enter() and leave(); each leave() that brings the count to zero or
 * below runs the Runnable set by notify(), on the leaving thread while it holds the lock.
 */
package com.pelretro.vinreader.util;

public class DispatchGroup {

    private int count;

    public DispatchGroup() {
        count = 0;
    }

    public synchronized void enter() {
        ++count;
    }

    public synchronized void leave() {
        --count;

        notifyGroup();
    }

    private Runnable runnable = null;
    public synchronized void notify(Runnable r) {
        runnable = r;
    }

    private void notifyGroup() {
        if (count <= 0) {
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
