package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alsara.core.http.FlashChatRequestHandler;

/**
 * A chat client over the HTTP script tunnel: every message is a GET with ?protocol=&lt;xml&gt; on
 * one keep-alive connection; the replies are the script chunks of the response it opened with
 * Init, decoded with the server's own MessageDecoder2.
 */
final class TunnelClient implements Closeable {
    private final Socket socket;
    private final OutputStream out;
    private final List<XmlNode> received = new ArrayList<>();
    /** the status line and headers of the tunnel response, once read */
    String head;

    TunnelClient() throws Exception {
        ServerFixture.start();
        socket = new Socket("127.0.0.1", ServerFixture.httpPort);
        out = socket.getOutputStream();
        // A daemon thread, so a client left open does not keep the JVM alive.
        Thread reader = new Thread(this::read, "tunnel client reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** The query value as the client sends it: a last character that is dropped, encoded twice. */
    static String protocol(String xml) throws Exception {
        // E.g. "<a/>" becomes "<a/>\0", then "%3Ca%2F%3E%00", then "%253Ca%252F%253E%2500".
        return URLEncoder.encode(URLEncoder.encode(xml + "\0", "UTF-8"), "UTF-8");
    }

    void send(String xml) throws Exception {
        out.write(("GET /" + FlashChatRequestHandler.PATH_PREFIX + "t?protocol=" + protocol(xml)
                + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private String line(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The CR before the LF is removed by the trim below. End of stream throws EOFException,
        // which ends the reader.
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                throw new java.io.EOFException();
            }
            b.write(c);
        }
        return b.toString("UTF-8").trim();
    }

    /** Reads the head, then strict chunks of "length CRLF data CRLF", each data holding one script call. */
    private void read() {
        try {
            InputStream in = socket.getInputStream();
            StringBuilder h = new StringBuilder();
            // The head ends at the first empty line.
            for (String l; (l = line(in)).length() > 0;) {
                h.append(l).append('\n');
            }
            synchronized (this) {
                head = h.toString();
            }
            while (true) {
                // The size is hex: "1a" gives 26 bytes. A zero-size chunk, or data without
                // I('...'), throws at the substring below and ends the reader.
                byte[] data = new byte[Integer.parseInt(line(in), 16)];
                for (int n = 0; n < data.length;) {
                    // A read may return fewer bytes than asked, so it loops until the chunk is
                    // full.
                    n += Math.max(0, in.read(data, n, data.length - n));
                }
                if (in.read() != '\r' || in.read() != '\n') {
                    throw new java.io.IOException("no CRLF after the chunk data");
                }
                String s = new String(data, StandardCharsets.UTF_8);
                // Keeps only the quoted argument of the I('...') call.
                s = s.substring(s.indexOf("I('") + 3, s.lastIndexOf("');"));
                StringBuilder x = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // \x followed by two hex digits gives that char, e.g. \x3c gives '<'. Any
                    // other escaped char stands for itself.
                    if (c == '\\') {
                        c = s.charAt(++i);
                        if (c == 'x') {
                            c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                            i += 2;
                        }
                    }
                    x.append(c);
                }
                XmlNode node = MessageDecoder2.decode(x.toString().getBytes(StandardCharsets.UTF_8));
                // Wakes expect(), which waits on the same monitor.
                synchronized (this) {
                    received.add(node);
                    notifyAll();
                }
            }
        } catch (Exception e) {
            // closed
        }
    }

    /** The first message named id not taken yet, waiting up to 5 s; it is taken. */
    synchronized XmlNode expect(String id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i) != null && received.get(i).getId().equals(id)) {
                    // Removed, so a later expect of the same id needs a new message.
                    return received.remove(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no " + id + " message; received " + received);
            }
            // wait releases the monitor so the reader can add. The loop checks again after any
            // wakeup.
            wait(left);
        }
    }

    public void close() {
        try {
            // Closing the socket makes the reader's blocking read throw, which ends it.
            socket.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
