package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat client over TCP: sends '\0'-terminated XML and keeps every message the server sends,
 * decoded with the server's own MessageDecoder2.
 */
final class TestClient implements Closeable {
    private final Socket socket;
    private final OutputStream out;
    private final List<XmlNode> received = new ArrayList<>();
    private boolean closed;

    TestClient(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "test client reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                if (b != 0) {
                    message.write(b);
                } else if (message.size() > 0) {
                    XmlNode node = MessageDecoder2.decode(message.toByteArray());
                    message.reset();
                    synchronized (this) {
                        received.add(node);
                        notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            // closed
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.flush();
    }

    /** The first message named id not taken yet, waiting up to 5 s; it is taken. */
    synchronized XmlNode expect(String id) throws Exception {
        XmlNode node = poll(id, 5000);
        if (node == null) {
            throw new AssertionError("no " + id + " message; received " + received);
        }
        return node;
    }

    /** Sends xml and returns the first message named id (as expect). */
    XmlNode ask(String xml, String id) throws Exception {
        send(xml);
        return expect(id);
    }

    /** The value of the message's attribute key, or null. */
    static String attr(XmlNode node, String key) {
        return node.getAttribute(key) == null ? null : node.getAttribute(key).getValue();
    }

    /** The first message named id not taken yet, or null after the wait. */
    synchronized XmlNode poll(String id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                XmlNode node = received.get(i);
                if (node != null && node.getId().equals(id)) {
                    received.remove(i);
                    return node;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0 || closed) {
                return null;
            }
            wait(left);
        }
    }

    /** True once the server has closed the connection, waiting up to millis. */
    synchronized boolean waitClosed(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!closed && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return closed;
    }

    public void close() {
        try {
            socket.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
