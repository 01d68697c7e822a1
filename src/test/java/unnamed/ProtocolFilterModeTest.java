package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Licence mode 4 (run with -Dfixture.mode=4): RPF gives an admin the list of the admin commands,
 * which this mode leaves unregistered.
 */
public class ProtocolFilterModeTest {

    @Test
    public void protocolFilterListsTheAdminCommands() throws Exception {
        assertEquals("run with -Dfixture.mode=4", 4, (int) Integer.getInteger("fixture.mode", 1));
        try (TestClient admin = ServerFixture.login(ServerFixture.ADMIN, ServerFixture.ADMIN_PASSWORD);
                TestClient user = ServerFixture.login("filterasker", "")) {
            admin.send("<RPF/>");
            String list = admin.expect("RPF").getChild("fl").getText();
            for (Object command : ChatServer.commandHandlers.keySet()) {
                assertTrue((String) command, list.contains(command + ","));
            }
            admin.send("<DelRoom id=\"1\"/>");
            assertNull(admin.poll("DelRoom", 300));
            user.send("<RPF/>");
            assertNull(user.poll("RPF", 300));
        }
    }
}
