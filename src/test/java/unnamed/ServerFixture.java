package unnamed;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.objenesis.ObjenesisStd;

import com.alsara.jchat.ServerBootstrap;

/**
 * Starts the chat server once per test JVM, behind the licence check: the test sets the licence
 * data by its own call and runs ChatServer's start without its constructor. The working directory
 * is a fresh copy of server/ (see the pom); the listeners get free loopback ports.
 */
final class ServerFixture {
    static int tcpPort;
    static int httpPort;
    /** an admin of the default group, written into its server.xml before the start */
    static final String ADMIN = "boss";
    static final String ADMIN_PASSWORD = "secret";
    private static boolean started;

    /** The licence mode comes from the system property fixture.mode (1 when absent). */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        deleteTree(new File("data"));
        deleteTree(new File("logs"));
        tcpPort = freePort();
        httpPort = freePort();
        File config = new File("etc/fcserver.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        xml = xml.replaceFirst("<primary-server ip=\"[^\"]*\" port=\"\\d+\"", "<primary-server ip=\"127.0.0.1\" port=\"" + tcpPort + "\"")
                .replaceFirst("<http-server ip=\"[^\"]*\" port=\"\\d+\"", "<http-server ip=\"127.0.0.1\" port=\"" + httpPort + "\"")
                .replaceFirst("<secondary-server ip=\"[^\"]*\" port=\"\\d+\"", "<secondary-server ip=\"127.0.0.1\" port=\"" + freePort() + "\"");
        Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        File group = new File("etc/groups/default/server.xml");
        String groupXml = new String(Files.readAllBytes(group.toPath()), StandardCharsets.UTF_8);
        groupXml = groupXml.replace("<admin />", "<admin><user name=\"" + ADMIN + "\" passwd=\"" + ADMIN_PASSWORD + "\" md5=\"Off\" /></admin>");
        Files.write(group.toPath(), groupXml.getBytes(StandardCharsets.UTF_8));
        setLicence(Integer.getInteger("fixture.mode", 1), 0);
        ChatServer server = new ObjenesisStd().newInstance(ChatServer.class);
        server.startServer();
        started = true;
    }

    /** A valid licence of the given mode and connection limit, handed over as a test's own call. */
    static void setLicence(int mode, int limit) {
        Properties p = new Properties();
        p.setProperty("state", "0");
        p.setProperty("mode", String.valueOf(mode));
        p.setProperty("limit", String.valueOf(limit));
        p.setProperty("hosts", "localhost");
        ServerBootstrap.setCurrentServer(new LicenseFileWriter(0, new BoxConfig(p), new UserInfo()));
    }

    static TestClient connect() throws Exception {
        start();
        return new TestClient(tcpPort);
    }

    /** A client that has passed Init and logged in; an empty password logs in a guest. */
    static TestClient login(String name, String password) throws Exception {
        TestClient client = connect();
        client.send("<Init g=\"default\" v=\"6.9.3-0425\" d=\"localhost\"/>");
        client.expect("Init");
        client.send("<Login userid=\"" + name + "\" password=\"" + password + "\" nickname=\"" + name + "\"/>");
        XmlNode reply = client.expect("Login");
        if (!"0".equals(reply.getAttribute("result").getValue()) && !"5".equals(reply.getAttribute("result").getValue())) {
            throw new AssertionError("login of " + name + " refused: " + reply);
        }
        return client;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
