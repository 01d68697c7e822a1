package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.alsara.jchat.ServerBootstrap;

/**
 * The image upload of the HTTP listener.
 */
public class UploadTest {

    /** A multipart POST of one file to /upload; the reply body, or the status code when it is not 200. */
    static String upload(byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerFixture.httpPort + "/upload").openConnection();
        c.setDoOutput(true);
        // The boundary must match the XyZ delimiters written in the body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"pic.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        // A rejected upload returns its status code as text, so the test can compare it with
        // "413".
        if (c.getResponseCode() != 200) {
            return String.valueOf(c.getResponseCode());
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void storesFileForDownload() throws Exception {
        ServerFixture.start();
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1, 2 };
        String name = upload(png);
        File stored = new File(ServerBootstrap.documentRoot, "upload/" + name);
        try {
            assertTrue(name, name.endsWith(".png") && stored.isFile());
            assertArrayEquals(png, Files.readAllBytes(stored.toPath()));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerFixture.httpPort + "/upload/" + name).openConnection();
            assertArrayEquals(png, c.getInputStream().readAllBytes());
        } finally {
            // Deleted even on failure, so the upload folder is empty for the check at the end.
            stored.delete();
        }
        // maxUploadSize counts kilobytes: one byte over the limit, e.g. 100 gives 102401 bytes.
        byte[] big = new byte[ServerBootstrap.maxUploadSize * 1024 + 1];
        Arrays.fill(big, (byte) 'x');
        assertEquals("413", upload(big));
        // The refused file must leave nothing behind in the folder.
        assertEquals(0, new File(ServerBootstrap.documentRoot, "upload").list().length);
    }
}
