package unnamed;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.alsara.core.http.FlashChatRequestHandler;

/**
 * Chat through the HTTP script tunnel, with a TCP client in the same room.
 */
public class HttpTunnelTest {

    @Test
    public void tunnelChatsWithTcpClient() throws Exception {
        try (TunnelClient web = new TunnelClient(); TestClient tcp = ServerFixture.login("tcpweb", "")) {
            web.send(ChatSessionTest.INIT);
            assertNotNull(web.expect("Init").getAttribute("sid"));
            // The tunnel answers with one chunked HTTP/1.1 response that carries every message.
            assertTrue(web.head, web.head.startsWith("HTTP/1.1 200") && web.head.contains("Transfer-Encoding: chunked"));
            web.send("<Login userid=\"tunweb\" password=\"\" nickname=\"tunweb\"/>");
            assertEquals("0", web.expect("Login").getAttribute("result").getValue());

            // Read before Enter, as it decides whether QueueMessage arrives after Enter.
            boolean history = ChatGroup3.findGroup("default").findRoom("1").getHistory().length > 0;
            tcp.send("<Enter room=\"1\"/>");
            tcp.expect("Enter");
            web.send("<Enter room=\"1\"/>");
            assertEquals("0", web.expect("Enter").getAttribute("result").getValue());
            assertEquals("tunweb", tcp.expect("RoomAddUser").getAttribute("userid").getValue());

            if (history) { // live messages follow the room's history, sent about 1 s after Enter
                tcp.expect("QueueMessage");
                web.expect("QueueMessage");
            }
            Thread.sleep(250); // the flood limit
            web.send("<TalkMsg msg=\"fromweb\"/>");
            assertEquals("fromweb", tcp.expect("TalkMsg").getAttribute("msg").getValue());
            tcp.send("<TalkMsg msg=\"fromsocket\"/>");
            XmlNode talk = web.expect("TalkMsg");
            while (!"fromsocket".equals(talk.getAttribute("msg").getValue())) {
                talk = web.expect("TalkMsg"); // the echo of its own message comes first
            }
            assertEquals("tcpweb", talk.getAttribute("owner_uid").getValue());

            web.send("<QuitRoom/>");
            assertEquals("tunweb", tcp.expect("RoomQuitUser").getAttribute("userid").getValue());
        }

        // a protocol value that is no XML message is no command: the request falls to the file service
        HttpURLConnection bad = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerFixture.httpPort + "/"
                + FlashChatRequestHandler.PATH_PREFIX + "t?protocol=" + TunnelClient.protocol("<Init g=")).openConnection();
        assertEquals(404, bad.getResponseCode());
    }
}
