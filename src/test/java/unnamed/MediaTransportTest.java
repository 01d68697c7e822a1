package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * The media transport, the child JVM of the chat server. Runs in its own JVM with the system
 * property fixture.rtmp=on, so that the fixture's chat server starts with RTMP on.
 */
public class MediaTransportTest {

    @Test
    public void mediaProcessJoinsTheChatServer() throws Exception {
        // With fixture.rtmp=on the fixture's chat server also starts the media child.
        ServerFixture.start();
        // the child opens its RTMP port only once the chat server has answered its fmtinit
        assertTrue("RTMP port", listening(ServerFixture.rtmpPort, true, 30000));
        // the chat server answers the handshake on a local connection only
        try (TestClient local = ServerFixture.connect()) {
            local.ask("<fmtinit/>", "fmtinit");
        }
        try (Socket other = new Socket()) {
            other.bind(new InetSocketAddress("127.0.0.2", 0));
            other.connect(new InetSocketAddress("127.0.0.1", ServerFixture.tcpPort));
            other.getOutputStream().write("<fmtinit/>\0".getBytes(StandardCharsets.UTF_8));
            // If the server neither answers nor closes, the read fails after 5 s instead of
            // hanging.
            other.setSoTimeout(5000);
            assertEquals(-1, other.getInputStream().read());
        }
    }

    /** The child ends when its chat server goes away, and ProcessRestarter starts it again. */
    @Test
    public void mediaProcessEndsWithItsChatServerAndIsRestarted() throws Exception {
        // A free port, so the child can bind RTMP there.
        int rtmpPort = ServerFixture.freePort();
        // This socket plays the chat server. The child is given its port, and its connections are
        // accepted here.
        try (ServerSocket chat = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 30 s if the child JVM never connects.
            chat.setSoTimeout(30000);
            Thread restarter = new Thread(new ProcessRestarter(null, ServerBootstrap.javaHome + "/bin/java -classpath "
                    + ServerBootstrap.classPath + " com.alsara.core.flashmedia.transport.FlashMediaTransport -host=127.0.0.1 -port="
                    + chat.getLocalPort() + " -application=chat -enablertmp=true -rtmpaddress=127.0.0.1 -rtmpport=" + rtmpPort
                    + " -enablertmpt=false -rtmptaddress=* -rtmptport=8088 -rtmpiothreads=5 -rtmpeventthreads=10"
                    + " -rtmptiothreads=5 -rtmpteventthreads=10 -virtualhosts=*"));
            restarter.start();
            try (Socket child = chat.accept()) {
                assertEquals("fmtinit", read(child));
                // Until it is answered, the child has not opened its RTMP port.
                assertFalse("RTMP before the answer", listening(rtmpPort, true, 1000));
                child.getOutputStream().write("<fmtinit/>\0".getBytes(StandardCharsets.UTF_8));
                assertTrue("RTMP port", listening(rtmpPort, true, 10000));
            }
            // Closing the accepted socket ends the child, so its RTMP port stops accepting.
            assertTrue("child ended", listening(rtmpPort, false, 10000));
            // The next connection comes from the child that ProcessRestarter started again, and it
            // sends fmtinit anew.
            try (Socket again = chat.accept()) {
                assertEquals("fmtinit", read(again));
            }
            restarter.interrupt();
        }
    }

    /** The name of the next '\0'-ended message the child sends. */
    private static String read(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Reads up to the '\0' terminator or the end of the stream; the terminator is not kept.
        for (int b; (b = in.read()) > 0;) {
            message.write(b);
        }
        return MessageDecoder2.decode(message.toByteArray()).getId();
    }

    /** Waits up to millis until the port accepts connections (or refuses them); true if it came to that. */
    private static boolean listening(int port, boolean wanted, long millis) throws Exception {
        // The port is tried at least once, even with millis 0, and then every 200 ms until the
        // deadline.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            boolean accepts;
            // A refused connection counts as not listening, so wanted=false waits for the port to
            // close.
            try (Socket s = new Socket("127.0.0.1", port)) {
                accepts = true;
            } catch (IOException e) {
                accepts = false;
            }
            if (accepts == wanted) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(200);
        }
    }
}
