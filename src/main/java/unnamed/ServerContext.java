/*
 * Static holder for server-wide services. init has to run before any getter, and the getters
 * return null until it does. init loads settings and the server log first, starts a log-cleaning
 * thread, creates the services, and starts SessionReaper last, after sessionManager exists,
 * because the reaper reads it.
 */
package unnamed;

public final class ServerContext {
    private static IpAccessChecker accessChecker;
    private static PasswordHasher passwordHasher;
    private static GroupManager groupManager;
    private static SessionKiller sessionKiller;
    private static ItemRegistry sessionManager;
    private static ServerLogger serverLogger;


    public static void init() {
        ServerSettings2.loadConfig();
        ServerSettings2.initServerLog();
        Thread cleanerThread = new Thread(new LogCleaner());
        cleanerThread.start();
        accessChecker = new IpAccessChecker();
        sessionManager = new ItemRegistry();
        passwordHasher = new PasswordHasher();
        groupManager = new GroupManager();
        sessionKiller = new SessionKiller();
        serverLogger = new ServerLogger();
        Thread reaper = new Thread(new SessionReaper());
        reaper.start();
    }

    /**
     * Returns the GroupManager built in init.
     */
    public static GroupManager getBotManager() {
        return groupManager;
    }

    public static ServerLogger getLogger() {
        return serverLogger;
    }

    public static ItemRegistry getSessionManager() {
        return sessionManager;
    }
}
