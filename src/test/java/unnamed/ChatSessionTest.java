package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * One chat session of two TCP clients on the running server, behind the licence check.
 */
public class ChatSessionTest {

    /**
     * Every connection sends this Init for group "default" and waits for its reply before any
     * Login.
     */
    static final String INIT = "<Init g=\"default\" v=\"6.9.3-0425\" d=\"localhost\"/>";

    /** Init and a guest Login; returns the login reply. */
    static XmlNode login(TestClient client, String name) throws Exception {
        // An empty password makes this a guest login.
        client.send(INIT);
        client.expect("Init");
        client.send("<Login userid=\"" + name + "\" password=\"\" nickname=\"" + name + "\"/>");
        return client.expect("Login");
    }

    @Test
    public void twoClientsChat() throws Exception {
        try (TestClient a = ServerFixture.connect(); TestClient b = ServerFixture.connect()) {
            a.send(INIT);
            XmlNode init = a.expect("Init");
            assertEquals("Default Room", init.getChild("RoomList").getChild("room").getAttribute("name").getValue());

            a.send("<Login userid=\"alice\" password=\"\" nickname=\"alice\"/>");
            XmlNode login = a.expect("Login");
            assertEquals("0", login.getAttribute("result").getValue());
            assertEquals("alice", login.getAttribute("userid").getValue());
            b.send(INIT);
            b.expect("Init");
            b.send("<Login userid=\"bob\" password=\"\" nickname=\"Bobby\"/>");
            assertEquals("0", b.expect("Login").getAttribute("result").getValue());

            // a room with history shows its messages to a newcomer once the history is sent
            boolean history = ChatGroup3.findGroup("default").findRoom("1").getHistory().length > 0;
            // The history was read before anyone entered, so the QueueMessage replies are awaited
            // only when the room has history to send.
            a.send("<Enter room=\"1\"/>");
            assertEquals("0", a.expect("Enter").getAttribute("result").getValue());
            b.send("<Enter room=\"1\"/>");
            XmlNode enter = b.expect("Enter");
            if (history) {
                a.expect("QueueMessage");
                b.expect("QueueMessage");
            }
            assertTrue(enter.toString().contains("name=\"alice\""));
            assertEquals("bob", a.expect("RoomAddUser").getAttribute("userid").getValue());
            // The joiner learns who is present from its Enter reply instead.
            assertNull("the one who joins is not told", b.poll("RoomAddUser", 100));

            // The pause must exceed pollDelay, or the next TalkMsg falls under the flood limit.
            Thread.sleep(250); // the flood limit: one Enter/TalkMsg per pollDelay
            a.send("<TalkMsg msg=\"hello\"/>");
            assertEquals("hello", b.expect("TalkMsg").getAttribute("msg").getValue());
            // A public message is echoed back to its sender, with the sender as owner_uid.
            assertEquals("alice", a.expect("TalkMsg").getAttribute("owner_uid").getValue());

            Thread.sleep(250);
            // dest_uid together with p="1" makes the message private to bob.
            a.send("<TalkMsg msg=\"psst\" dest_uid=\"bob\" p=\"1\"/>");
            XmlNode secret = b.expect("TalkMsg");
            assertEquals("psst", secret.getAttribute("msg").getValue());
            assertEquals("1", secret.getAttribute("p").getValue());
            // Unlike the public message, a private one is not echoed to its sender.
            assertNull("only its addressee", a.poll("TalkMsg", 200));

            a.send("<Typing/>");
            assertEquals("alice", b.expect("Typing").getAttribute("user").getValue());
            // This Ping is checked at the end: no Ping reply arrives, even after Logout.
            a.send("<Ping/>");

            a.send("<QuitRoom/>");
            a.expect("QuitRoom");
            XmlNode quit = b.expect("RoomQuitUser");
            assertEquals("alice", quit.getAttribute("userid").getValue());
            // count is the number of users left in the room after alice quits: bob alone.
            assertEquals("1", quit.getAttribute("count").getValue());

            a.send("<Logout/>");
            a.expect("Logout");
            assertNull("Ping has no reply", a.poll("Ping", 200));
        }
    }

    @Test
    public void initChecksTheSiteKey() throws Exception {
        ChatGroup3 group = ServerFixture.group();
        try {
            // The Init must now carry this key. finally resets the description for the other
            // tests.
            group.setDescription("sitekey");
            try (TestClient c = ServerFixture.connect()) {
                // An Init without k is closed with code "7".
                assertEquals("no key", "7", TestClient.attr(c.ask(INIT, "Close"), "code"));
            }
            try (TestClient c = ServerFixture.connect()) {
                // The same Init with a matching k attribute gets a normal Init reply.
                c.ask(INIT.replace("/>", " k=\"sitekey\"/>"), "Init");
            }
        } finally {
            group.setDescription("");
        }
    }

    @Test
    public void emptyNameGetsAFreeGuestName() throws Exception {
        try (TestClient c = ServerFixture.connect()) {
            // An empty userid is not refused; the reply carries a non-empty name chosen by the
            // server.
            XmlNode login = login(c, "");
            assertEquals("0", login.getAttribute("result").getValue());
            assertTrue(login.getAttribute("userid").getValue().length() > 0);
        }
    }
}
