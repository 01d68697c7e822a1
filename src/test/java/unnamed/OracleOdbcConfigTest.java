package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Oracle (2) and ODBC (5) modes: no server of theirs and no driver here. The loaders read their
 * files and build URL and driver class; loading the driver then fails, so EditIDB refuses the
 * mode and the group stays on None.
 */
public class OracleOdbcConfigTest {

    static final String ACCOUNT = "<database-user>scott</database-user><database-password>tiger</database-password>";

    @Test
    public void loadersBuildUrlAndDriverThenTheDriverIsMissing() throws Exception {
        ServerFixture.start();
        // A DatabaseAuth of its own for the default group, whose fields the assertions read after
        // each readConfig.
        DatabaseAuth auth = new DatabaseAuth(ChatGroup3.findGroup("default"));
        File oracle = MysqlLoginTest.writeDbFile("Oracle.xml", "<database mode=\"thin\">" + ACCOUNT
                + "<thin><database-host>127.0.0.1</database-host><database-port>1521</database-port><database-sid>ORCL</database-sid></thin>"
                + MysqlLoginTest.table("ON") + "</database>");
        File odbc = MysqlLoginTest.writeDbFile("ODBC.xml", "<database>" + ACCOUNT + "<database-dsn>chatdsn</database-dsn>"
                + MysqlLoginTest.table("ON") + "</database>");
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            // every field is read before the driver is loaded, which fails
            assertFalse(auth.database.readConfig());
            // In thin mode the URL is built from host, port and SID.
            assertEquals("jdbc:oracle:thin:@127.0.0.1:1521:ORCL", auth.url);
            assertEquals("oracle.jdbc.driver.OracleDriver", auth.driverClass);
            assertEquals("scott", auth.user);
            // With enable-md5 ON ignoreCase is true; with Off it is false.
            assertTrue(auth.ignoreCase);
            // The same file is rewritten in oci mode.
            MysqlLoginTest.writeDbFile("Oracle.xml", "<database mode=\"oci\">" + ACCOUNT
                    + "<oci><service-name>chatsvc</service-name></oci>" + MysqlLoginTest.table("Off") + "</database>");
            assertFalse(auth.database.readConfig());
            // In oci mode only the service name goes into the URL.
            assertEquals("jdbc:oracle:oci8:@chatsvc", auth.url);
            assertFalse(auth.ignoreCase);

            // userHandler reads ODBC.xml, and the DSN makes the URL.
            assertFalse(auth.userHandler.readConfig());
            assertEquals("jdbc:odbc:chatdsn", auth.url);
            assertEquals("sun.jdbc.odbc.JdbcOdbcDriver", auth.driverClass);
            assertEquals("users", auth.userTable);

            // EditIDB answers 1 for both modes since the driver is missing, and server.xml stays
            // on None.
            assertEquals("1", MysqlLoginTest.editIdb(admin, 2));
            assertEquals("1", MysqlLoginTest.editIdb(admin, 5));
            String serverXml = new String(Files.readAllBytes(new File("etc/groups/default/server.xml").toPath()), StandardCharsets.UTF_8);
            assertTrue(serverXml.contains("<integrated-other-database>None</integrated-other-database>"));
        } finally {
            // The files are deleted even on failure, so no later test finds them.
            oracle.delete();
            odbc.delete();
        }
    }
}
