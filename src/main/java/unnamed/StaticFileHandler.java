package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpMethod;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.ScriptTunnelSession;

/**
 * Serves the files under a folder: a request path below baseUrl names a file below basePath; a
 * folder is served by its index.html.
 */
public final class StaticFileHandler implements FileServiceHandler {

    private static final Logger log = Logger.getLogger(StaticFileHandler.class);

    private final String baseUrl;

    private final File basePath;

    private final CgiAccess cgiAccess = new CgiAccess();

    /**
     * @throws FileNotFoundException if basePath is not a folder
     */
    public StaticFileHandler(String baseUrl, String basePath) throws FileNotFoundException {
        this.baseUrl = baseUrl;
        this.basePath = new File(basePath);
        if (!this.basePath.isDirectory()) {
            throw new FileNotFoundException("Not a directory: " + basePath);
        }
    }

    /**
     * Only GET and HEAD are answered. Every branch ends in sendResponse and then release, so the
     * session is freed once, whatever the reply.
     */
    public final void handle(SessionHandler handler, Object message) {
        ScriptTunnelSession session = (ScriptTunnelSession) handler.getSession();
        HttpRequest request = (HttpRequest) message;
        DefaultHttpResponse response = new DefaultHttpResponse();
        String path = request.getRequestUri().getPath();

        if (request.getMethod() != HttpMethod.GET && request.getMethod() != HttpMethod.HEAD) {
            response.setStatus(HttpResponseStatus.METHOD_NOT_ALLOWED);
            response.setHeader("Allow", "GET, HEAD");
        } else if (path.indexOf("..") >= 0) {
            // Paths leaving basePath are refused.
            response.setStatus(HttpResponseStatus.FORBIDDEN);
        } else {
            File file = null;
            // A path outside baseUrl leaves file null and gets 404. With baseUrl "/files", the
            // path "/files/a.png" names a.png in basePath.
            if (path.startsWith(baseUrl)) {
                file = new File(basePath, path.substring(baseUrl.length()));
                // A folder is served by its index.html. If that file is missing, the isFile check
                // below fails and the reply is 404.
                if (file.isDirectory()) {
                    file = new File(file, "index.html");
                }
            }
            if (file == null || !file.isFile()) {
                response.setStatus(HttpResponseStatus.NOT_FOUND);
            } else {
                try {
                    // The whole file is read into one array sized by its length before the reply
                    // is built.
                    byte[] data = new byte[(int) file.length()];
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    try {
                        in.readFully(data);
                    } finally {
                        in.close();
                    }
                    // The type comes from the file name's extension. When none is known, the reply
                    // has no Content-Type header.
                    String contentType = cgiAccess.getContentType(CgiAccess.getExtension(file.getName()));
                    if (contentType != null) {
                        response.setHeader("Content-Type", contentType);
                    }
                    response.setContent(IoBuffer.wrap(data));
                } catch (IOException e) {
                    log.error("Cannot read " + file + ": " + e);
                    response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                }
            }
        }
        // Reached by the 405, 403, 404, 500 and success replies alike.
        session.sendResponse(response);
        session.release();
    }
}
