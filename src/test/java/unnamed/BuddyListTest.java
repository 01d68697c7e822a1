package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The buddy list of registered users, with the group's buddy-list module on.
 */
public class BuddyListTest {

    /** Init, Register and Login of a registered user. */
    static TestClient register(String name) throws Exception {
        // Register must answer "0" before Login is tried, and Login then sends the same password
        // "pw".
        TestClient c = ServerFixture.connect();
        c.send(ChatSessionTest.INIT);
        c.expect("Init");
        c.send("<Register user=\"" + name + "\" passwd=\"pw\" email=\"\"/>");
        assertEquals("0", c.expect("Register").getAttribute("result").getValue());
        c.send("<Login userid=\"" + name + "\" password=\"pw\" nickname=\"" + name + "\"/>");
        assertEquals("0", c.expect("Login").getAttribute("result").getValue());
        return c;
    }

    @Test
    public void buddiesSeeStatusAndListSurvivesLogin() throws Exception {
        ServerFixture.start();
        ChatGroup3 group = ChatGroup3.findGroup("default");
        // The buddy-list flag belongs to the shared running group. It is saved here and restored
        // in finally, so later tests see it unchanged.
        boolean was = group.isBuddyListEnabled();
        group.setBuddyListEnabled(true);
        try (TestClient a = register("budA"); TestClient b = register("budB");
                TestClient guest = ServerFixture.login("budGuest", "")) {
            // An AddBuddy without a group puts the buddy in "general" and is answered by a
            // NewBuddy that carries that group and user.
            a.send("<AddBuddy bid=\"budB\"/>");
            XmlNode added = a.expect("NewBuddy").getChild("g");
            assertEquals("general", added.getAttribute("id").getValue());
            assertEquals("budB", added.getChild("u").getAttribute("id").getValue());

            // budA hears budB's status change because budB is on budA's list.
            b.send("<ChangeStatus st=\"2\"/>");
            XmlNode status = a.expect("ChangeStatus");
            assertEquals("budB", status.getAttribute("id").getValue());
            assertEquals("2", status.getAttribute("st").getValue());

            // Adding the same buddy a second time is answered r="5". A guest, logged in with an
            // empty password, is answered r="8".
            a.send("<AddBuddy bid=\"budB\"/>");
            assertEquals("5", a.expect("AddBuddy").getAttribute("r").getValue());
            guest.send("<AddBuddy bid=\"budB\"/>");
            assertEquals("8", guest.expect("AddBuddy").getAttribute("r").getValue());
            // a connection that passed Init but did not log in is closed, with no reply
            try (TestClient stranger = ServerFixture.connect()) {
                stranger.send(ChatSessionTest.INIT);
                stranger.expect("Init");
                stranger.send("<AddBuddy bid=\"budB\"/>");
                assertTrue(stranger.waitClosed(2000));
                assertNull(stranger.poll("AddBuddy", 0));
            }

            // Logging out and in again shows the list is kept with the account, status included:
            // "budB/2".
            a.send("<Logout/>");
            a.expect("Logout");
            a.send("<Login userid=\"budA\" password=\"pw\" nickname=\"budA\"/>");
            XmlNode list = a.expect("Login").getChild("UserInfo").getChild("buddylist");
            String kept = null;
            // Only the "general" group is read; any other group in the list is skipped.
            for (Object g : list.getChildren()) {
                XmlNode n = (XmlNode) g;
                if ("general".equals(n.getAttribute("id").getValue())) {
                    kept = n.getChild("u").getAttribute("id").getValue() + "/" + n.getChild("u").getAttribute("st").getValue();
                }
            }
            assertEquals("budB/2", kept);

            a.send("<DelBuddy bid=\"budB\" gid=\"general\"/>");
            assertEquals("0", a.expect("DelBuddy").getAttribute("r").getValue());
            // Deleting a buddy that is already gone answers r="1".
            a.send("<DelBuddy bid=\"budB\" gid=\"general\"/>");
            assertEquals("1", a.expect("DelBuddy").getAttribute("r").getValue());
            // delete-all ("a") finds the buddy in whichever group holds it
            a.send("<AddBuddy bid=\"budB\"/>");
            a.expect("NewBuddy");
            a.send("<DelBuddy bid=\"budB\" gid=\"general\" a=\"1\"/>");
            assertEquals("0", a.expect("DelBuddy").getAttribute("r").getValue());
        } finally {
            group.setBuddyListEnabled(was);
        }
    }
}
