package com.alsara.core.flashmedia.transport;

/**
 * Prints any uncaught exception and exits the process.
 * 
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler
{
	
	/**
	 * Any uncaught exception in a thread using this handler ends the process with status 1 after
	 * printing the thread and stack trace.
	 */
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		System.err.println(thread);
		throwable.printStackTrace();
		System.exit(1);
	}
	
}
