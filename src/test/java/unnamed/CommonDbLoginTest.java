package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * Common mode (3): the driver class and JDBC URL are taken as CommonDB.xml gives them, here the
 * MariaDB of MysqlLoginTest; with enable-md5 Off the column holds the plain password.
 */
public class CommonDbLoginTest {

    @Test
    public void loginsThroughTheGivenDriverAndUrl() throws Exception {
        // The user row and the DB file come from MysqlLoginTest's helpers, so both tests use the
        // same database.
        MysqlLoginTest.putUser("commonfan", "right3");
        File file = MysqlLoginTest.writeDbFile("CommonDB.xml", "<database><database-user>chatauth</database-user>"
                + "<database-password>chatauth</database-password><database-driver>com.mysql.cj.jdbc.Driver</database-driver>"
                + "<database-url>" + MysqlLoginTest.DB_URL + "</database-url>" + MysqlLoginTest.table("Off") + "</database>");
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD)) {
            try {
                // The group is switched to mode 3 here. finally switches it back to 0 before the
                // file is deleted.
                assertEquals("0", MysqlLoginTest.editIdb(admin, 3));
                assertEquals("0", MysqlLoginTest.loginResult("commonfan", "right3"));
                // With enable-md5 Off the stored password is compared as is, so a different case
                // is refused with "1".
                assertEquals("1", MysqlLoginTest.loginResult("commonfan", "RIGHT3"));
            } finally {
                assertEquals("0", MysqlLoginTest.editIdb(admin, 0));
                file.delete();
            }
        }
    }
}
