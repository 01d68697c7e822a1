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
    /** the media transport's RTMP port, when the system property fixture.rtmp is "on" */
    static int rtmpPort;
    /** an admin of the default group, written into its server.xml before the start */
    static final String ADMIN = "boss";
    static final String ADMIN_PASSWORD = "secret";
    private static boolean started;
    /** the super-admin of the host settings added in licence mode 3 */
    static final String SUPER_ADMIN = "root";
    static final String SUPER_ADMIN_PASSWORD = "rootpw";
    /**
     * The host settings of licence mode 3 (fcserver.xml <host>): a super-admin, the server API
     * open to 127.0.0.1, and folders of the working directory for the standard files, the
     * groups' public client folders and the garbage. Tests put the standard files there.
     */
    static final String HOST = "<host><current-version>6.9.3-0425</current-version>"
            + "<standard-client-path-list><path v=\"6.9.3-0425\" path=\"standard/client\"/></standard-client-path-list>"
            + "<standard-server-path>standard/server</standard-server-path><demo-path>standard/demo</demo-path>"
            + "<client-root-path>clients</client-root-path><client-garbage-root-path>garbage/clients</client-garbage-root-path>"
            + "<server-xml-garbage-root-path>garbage/groups</server-xml-garbage-root-path>"
            + "<server-data-garbage-root-path>garbage/data</server-data-garbage-root-path>"
            + "<super-admin><user name=\"" + SUPER_ADMIN + "\" passwd=\"" + SUPER_ADMIN_PASSWORD + "\" md5=\"Off\"/></super-admin>"
            + "<server-api enable=\"On\"><session-time-out>300</session-time-out>"
            + "<allow-access-from><ip>127.0.0.1</ip></allow-access-from></server-api>"
            + "<primary-server-address>127.0.0.1</primary-server-address><secondary-server-address>127.0.0.1</secondary-server-address>"
            + "<http-server-address>127.0.0.1</http-server-address></host>\n";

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
                .replaceFirst("<secondary-server ip=\"[^\"]*\" port=\"\\d+\"", "<secondary-server ip=\"127.0.0.1\" port=\"" + freePort() + "\"")
                .replaceFirst("documentRoot=\"[^\"]*\"", "documentRoot=\"docroot\"");
        // the static file service starts only on an existing folder; tests put their files in it
        deleteTree(new File("docroot"));
        new File("docroot").mkdirs();
        if (Integer.getInteger("fixture.mode", 1) == 3) {
            xml = xml.replace("</fcserver>", HOST + "</fcserver>");
        }
        // the chat server then launches the media transport, whose RTMP listener gets a free port
        if ("on".equals(System.getProperty("fixture.rtmp"))) {
            rtmpPort = freePort();
            xml = xml.replaceFirst("<rtmp-server ip=\"[^\"]*\" port=\"\\d+\" enable=\"Off\"", "<rtmp-server ip=\"127.0.0.1\" port=\"" + rtmpPort + "\" enable=\"On\"");
        }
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
        ServerBootstrap.setCurrentServer(licence(p));
    }

    /** An accepted licence of the given data, made by the test's own subclass. */
    static LicenseFileWriter licence(final Properties p) {
        return new LicenseFileWriter() {
            {
                type = 0;
                config = new BoxConfig(p);
            }
        };
    }

    /** The default group of the started server, whose settings a test may change and restore. */
    static ChatGroup3 group() throws Exception {
        start();
        return ChatGroup3.findGroup("default");
    }

    static TestClient connect() throws Exception {
        start();
        return new TestClient(tcpPort);
    }

    /** A client that has passed Init and logged in; an empty password logs in a guest. */
    static TestClient login(String name, String password) throws Exception {
        return login(name, password, 0);
    }

    /** As login(name, password) with the Init's chatmode; 4 is the admin console, which gets the admin notices. */
    static TestClient login(String name, String password, int chatMode) throws Exception {
        TestClient client = connect();
        client.send("<Init g=\"default\" v=\"6.9.3-0425\" d=\"localhost\" chatmode=\"" + chatMode + "\"/>");
        client.expect("Init");
        client.send("<Login userid=\"" + name + "\" password=\"" + password + "\" nickname=\"" + name + "\"/>");
        XmlNode reply = client.expect("Login");
        if (!"0".equals(reply.getAttribute("result").getValue()) && !"5".equals(reply.getAttribute("result").getValue())) {
            throw new AssertionError("login of " + name + " refused: " + reply);
        }
        return client;
    }

    /** One request on its own connection (an API reply is followed by a close): the reply named id. */
    static XmlNode request(String xml, String id) throws Exception {
        try (TestClient client = connect()) {
            client.send(xml);
            return client.expect(id);
        }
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
