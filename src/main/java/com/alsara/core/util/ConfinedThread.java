/*
 * A thread that holds a private map of named attributes, which only code running on a thread with
 * this thread's name may read or write. Any other caller gets an IllegalAccessException, thrown
 * unchecked. Each new instance takes its name from a shared counter.
 */
package com.alsara.core.util;

import java.util.HashMap;

public final class ConfinedThread extends Thread {
    private static long threadCounter = 0;
    private final HashMap attributes = new HashMap();

    public ConfinedThread(final Runnable target) {
        super(target);
        setName("ThreadPool " + threadCounter++);
    }

    public final void setAttribute(final String key, final Object object) {
        checkThread();
        attributes.put(key, object);
    }

    public final Object getAttribute(final String key) {
        checkThread();
        return attributes.get(key);
    }

    private void checkThread() {
        try {
            // The check compares names, not thread identity, so a different thread that carries
            // the same name passes.
            if (!Thread.currentThread().getName().equals(getName())) {
                throw new IllegalAccessException("Can't access it from other threads");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
