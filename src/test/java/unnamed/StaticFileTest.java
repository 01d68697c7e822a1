package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * The static files of the HTTP listener, served from the document root.
 */
public class StaticFileTest {

    @Test
    public void servesDocumentRoot() throws Exception {
        ServerFixture.start();
        File page = new File(ServerBootstrap.documentRoot, "webstatic.html");
        Files.write(page.toPath(), "<p>hello</p>".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("<p>hello</p>", DataReadoutTest.get("/webstatic.html"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerFixture.httpPort + "/webstatic.html").openConnection();
            assertEquals("text/html", c.getContentType());
            assertEquals("404", DataReadoutTest.get("/nosuchfile.html"));
            // the fixture's documentRoot is a folder of the working directory, next to etc/
            assertTrue(new File(ServerBootstrap.documentRoot, "../etc/fcserver.xml").isFile());
            assertEquals("403", DataReadoutTest.get("/../etc/fcserver.xml"));
        } finally {
            page.delete();
        }
    }
}
