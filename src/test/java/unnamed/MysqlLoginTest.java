package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.alsara.core.util.Md5Digest;

/**
 * Mysql mode (1) against the MariaDB that .ci/run starts on loopback (database, user and table
 * chatauth/chatauth/users): the admin switches the default group with EditIDB, logins are checked
 * against the table, RequestIDB shows the settings.
 */
public class MysqlLoginTest {

    static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/chatauth";

    /** A row of the user table, written with parameters. */
    static void putUser(String name, String password) throws Exception {
        // REPLACE writes the row over an earlier one rather than failing when the test runs again.
        try (Connection c = DriverManager.getConnection(DB_URL, "chatauth", "chatauth");
                PreparedStatement s = c.prepareStatement("REPLACE INTO users (username, password) VALUES (?, ?)")) {
            s.setString(1, name);
            s.setString(2, password);
            s.executeUpdate();
        }
    }

    /** Writes etc/groups/default/database/FILE. */
    static File writeDbFile(String file, String xml) throws Exception {
        // The path is relative to the working directory of the test JVM, where the server under
        // test reads it.
        File f = new File("etc/groups/default/database/" + file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The table part of every database file: users(username, password). */
    static String table(String md5) {
        return "<user-table>users</user-table><username-field>username</username-field>"
                + "<password-field>password</password-field><enable-md5>" + md5 + "</enable-md5>";
    }

    /** EditIDB by the admin; returns its result. */
    static String editIdb(TestClient admin, int mode) throws Exception {
        admin.send("<EditIDB mode=\"" + mode + "\"/>");
        return admin.expect("EditIDB").getAttribute("result").getValue();
    }

    /** Init and Login of a fresh client; returns the Login result. */
    static String loginResult(String name, String password) throws Exception {
        try (TestClient c = ServerFixture.connect()) {
            c.send(ChatSessionTest.INIT);
            c.expect("Init");
            c.send("<Login userid=\"" + name + "\" password=\"" + password + "\" nickname=\"" + name + "\"/>");
            return c.expect("Login").getAttribute("result").getValue();
        }
    }

    @Test
    public void loginsCheckedAgainstTheUserTable() throws Exception {
        // The column holds the lowercase MD5 hex of the password.
        putUser("mysqlfan", new Md5Digest().encrypt("right1").toLowerCase());
        File file = writeDbFile("Mysql.xml", "<database><database-user>chatauth</database-user><database-password>chatauth</database-password>"
                + "<database-host>127.0.0.1</database-host><database-port>3306</database-port>"
                + "<database-name>chatauth</database-name>" + table("ON") + "</database>");
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            try {
                // Mode 1 is Mysql. Result 0 means the loader succeeded, and server.xml then
                // records Mysql.
                assertEquals("0", editIdb(admin, 1));
                String serverXml = new String(Files.readAllBytes(new File("etc/groups/default/server.xml").toPath()), StandardCharsets.UTF_8);
                assertTrue(serverXml.contains("<integrated-other-database>Mysql</integrated-other-database>"));

                admin.send("<RequestIDB mode=\"1\"/>");
                XmlNode shown = admin.expect("RequestIDB").getChild("database");
                assertEquals("chatauth", shown.getChild("database-name").getText());
                assertEquals("ON", shown.getChild("enable-md5").getText());

                // the column holds the MD5 hex of the password: enable-md5 ON encrypts the given one
                assertEquals("0", loginResult("mysqlfan", "right1"));
                // A wrong password answers 1.
                assertEquals("1", loginResult("mysqlfan", "wrong1"));
                // An unknown user answers 4.
                assertEquals("4", loginResult("mysqlnobody", "right1"));

                // an SQL error answers 3 and gives the pooled connection back: more errors than the pool holds
                DatabaseAuth channel = ServerFixture.group().userChannel;
                // A column that does not exist makes every login query fail with an SQL error.
                channel.passwordField = "nosuchcolumn";
                try {
                    for (int i = 0; i < 6; i++) {
                        assertEquals("3", loginResult("mysqlfan", "right1"));
                    }
                } finally {
                    // Restored even if an assertion fails, so later logins can succeed.
                    channel.passwordField = "password";
                }
                // A success after the errors shows that every connection went back to the pool.
                assertEquals("0", loginResult("mysqlfan", "right1"));
            } finally {
                // Back to mode 0 (None) even on failure, before the file is deleted.
                assertEquals("0", editIdb(admin, 0));
                file.delete();
            }
        }
    }
}
