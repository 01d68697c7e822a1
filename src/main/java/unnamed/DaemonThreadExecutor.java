/*
 * Runs each task on a new daemon thread, which does not keep the JVM running; the constructor
 * ignores its server argument.
 */
package unnamed;

import java.util.concurrent.Executor;

final class DaemonThreadExecutor implements Executor {

    DaemonThreadExecutor(SocketServer server) {
    }

    @Override
	public final void execute(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

}
