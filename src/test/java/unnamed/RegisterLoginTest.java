package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestClient.attr;

import org.junit.Test;

/**
 * Register and Login of registered users and admins over TCP.
 */
public class RegisterLoginTest {

    static TestClient init() throws Exception {
        TestClient c = ServerFixture.connect();
        c.ask(ChatSessionTest.INIT, "Init");
        return c;
    }

    static String login(TestClient c, String name, String password) throws Exception {
        return attr(c.ask("<Login userid=\"" + name + "\" password=\"" + password + "\" nickname=\"" + name + "\"/>", "Login"), "result");
    }

    @Test
    public void registerThenLogin() throws Exception {
        try (TestClient a = init()) {
            String register = "<Register user=\"rl_carol\" passwd=\"pw1\" email=\"c@x\"/>";
            assertEquals("0", attr(a.ask(register, "Register"), "result"));
            assertEquals("taken", "4", attr(a.ask(register, "Register"), "result"));
            String longName = "rl_carol_" + new String(new char[30]).replace('\0', 'x');
            assertEquals("name too long", "1", attr(a.ask("<Register user=\"" + longName + "\" passwd=\"p\" email=\"\"/>", "Register"), "result"));
            assertEquals("0", login(a, "rl_carol", "pw1"));
        }
    }

    @Test
    public void loginRefusedOrDisplaced() throws Exception {
        try (TestClient admin = init(); TestClient a = init(); TestClient b = init(); TestClient c = init(); TestClient d = init()) {
            assertEquals("0", attr(a.ask("<Register user=\"rl_dave\" passwd=\"pw\" email=\"\"/>", "Register"), "result"));
            assertEquals("wrong password", "1", login(b, "rl_dave", "bad"));
            assertEquals("0", login(a, "rl_dave", "pw"));
            assertEquals("0", login(b, "rl_dave", "pw"));
            assertEquals("displaced", "5", attr(a.expect("Close"), "code"));
            assertTrue(a.waitClosed(2000));

            XmlNode reply = admin.ask("<Login userid=\"" + ServerFixture.ADMIN + "\" password=\"" + ServerFixture.ADMIN_PASSWORD + "\" nickname=\"x\"/>", "Login");
            assertEquals("5", attr(reply, "result"));
            assertEquals("0", attr(reply, "iod"));
            try {
                assertEquals("0", attr(admin.ask("<BanUser user=\"rl_dave\"/>", "BanUser"), "result"));
                assertEquals("0", attr(admin.ask("<BanUser user=\"rl_gone\"/>", "BanUser"), "result"));
                assertEquals("banned", "2", login(c, "rl_dave", "pw"));
                XmlNode guest = d.ask("<Login userid=\"rl_gone\" password=\"\" nickname=\"rl_gone\"/>", "Login");
                assertEquals("0", attr(guest, "result"));
                assertEquals("a banned guest name is not given", "rl_gone1", attr(guest, "userid"));
            } finally {
                admin.ask("<BanUser user=\"rl_dave\" action=\"1\"/>", "BanUser");
                admin.ask("<BanUser user=\"rl_gone\" action=\"1\"/>", "BanUser");
            }
        }
    }
}
