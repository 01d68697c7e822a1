package unnamed;

/**
 * Runs a child JVM command, copies its output to the server's standard output and starts it again
 * after a pause whenever it ends.
 */
final class ProcessRestarter implements Runnable {

	/** Pause before a child that ended is started again, in milliseconds. */
	private static final long RESTART_DELAY = 10000L;

	/** The whole command line; Runtime.exec splits it. */
	private String command;

	/**
	 * @param server
	 *            - the server that launches the child.
	 * @param command
	 *            - the command line of the child JVM.
	 */
	ProcessRestarter(ChatServer server, String command) {
		this.command = command;
	}

	/**
	 * Starts the child, waits for it to end, pauses and starts it again, until this thread is
	 * interrupted.
	 */
	public final void run() {
		while (true) {
			try {
				ChatServer.log.info("Starting sub process: " + command);
				Process process = Runtime.getRuntime().exec(command);
				// Each stream is drained by its own thread; otherwise a child that fills its
				// output pipe would block.
				new StreamGobbler(process.getInputStream(), "OUTPUT").start();
				new StreamGobbler(process.getErrorStream(), "ERROR").start();
				int exitValue = process.waitFor();
				// INFO, since the server's log files take no WARN events and the restart went unrecorded
				ChatServer.log.info("Sub process ended with status " + exitValue + ", restarting in " + (RESTART_DELAY / 1000) + " seconds: " + command);
			} catch (InterruptedException e) {
				// An interrupt while waiting ends the loop with no restart. waitFor does not stop
				// the child.
				return;
			} catch (Exception e) {
				// A failed start is retried after the same pause.
				ChatServer.log.error("Sub process start failed: " + e);
			}
			try {
				Thread.sleep(RESTART_DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
