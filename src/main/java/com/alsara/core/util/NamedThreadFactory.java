package com.alsara.core.util;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the worker threads of a listener's thread pool; they are named "ThreadPool N".
 */
public final class NamedThreadFactory implements ThreadFactory {

	public final Thread newThread(final Runnable r) {
		// No name, priority or daemon flag is set here; the thread is whatever ConfinedThread
		// makes of r.
		return new ConfinedThread(r);
	}
}
