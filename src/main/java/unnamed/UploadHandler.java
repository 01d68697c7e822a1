package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpMethod;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.log4j.Logger;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.ScriptTunnelSession;
import com.alsara.jchat.ServerBootstrap;

/**
 * Receives the files of the image transfer module: the file part of a multipart/form-data POST is
 * stored under a new name in the "upload" folder of the document root, where the static file
 * service serves it as /upload/&lt;name&gt;. The reply is that name as plain text; the client
 * puts the group's download URL in front of it.
 */
public final class UploadHandler implements CommandHandler {

    private static final Logger log = Logger.getLogger(UploadHandler.class);

    /**
     * The blank line that ends a part's headers.
     */
    private static final byte[] HEADER_END = { '\r', '\n', '\r', '\n' };

    private final File uploadPath;

    /**
     * @throws IOException if the upload folder cannot be created
     */
    public UploadHandler(String documentRoot) throws IOException {
        uploadPath = new File(documentRoot, "upload");
        if (!uploadPath.isDirectory() && !uploadPath.mkdirs()) {
            throw new IOException("Cannot create " + uploadPath);
        }
    }

    public final void handle(SessionHandler handler, Object message) {
        ScriptTunnelSession session = (ScriptTunnelSession) handler.getSession();
        HttpRequest request = (HttpRequest) message;
        DefaultHttpResponse response = new DefaultHttpResponse();
        String contentType = request.getHeader("Content-Type");
        // This is -1 when there is no Content-Type or no boundary parameter; both give 400 below.
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");

        if (request.getMethod() != HttpMethod.POST) {
            response.setStatus(HttpResponseStatus.METHOD_NOT_ALLOWED);
            response.setHeader("Allow", "POST");
        } else if (boundaryAt < 0 || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            response.setStatus(HttpResponseStatus.BAD_REQUEST);
        } else {
            try {
                // 9 is the length of "boundary=". Anything after a following ';' is dropped, so
                // "boundary=abc; x=y" gives "abc".
                String boundary = contentType.substring(boundaryAt + 9).split(";")[0].trim();
                // A quoted boundary loses its quotes. The length check keeps a lone '"' from
                // becoming an invalid substring range.
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                IoBuffer content = request.getContent();
                byte[] body = new byte[content.remaining()];
                content.get(body);
                // The boundary is matched as bytes. ISO-8859-1 turns each char below 256 into one
                // byte.
                store(body, boundary.getBytes("ISO-8859-1"), response);
            } catch (IOException e) {
                log.error("Upload failed: " + e);
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        }
        session.sendResponse(response);
        session.release();
    }

    /**
     * Finds the first part that carries a file name, and stores its data when it is not larger
     * than ServerBootstrap.maxUploadSize KB.
     */
    private void store(byte[] body, byte[] boundary, DefaultHttpResponse response) throws IOException {
        // delimiter is "--" plus the boundary and opens each part. separator is CRLF plus
        // delimiter and ends a part's data, so the stored data never includes that CRLF.
        byte[] delimiter = new byte[boundary.length + 2];
        delimiter[0] = '-';
        delimiter[1] = '-';
        System.arraycopy(boundary, 0, delimiter, 2, boundary.length);
        byte[] separator = new byte[delimiter.length + 2];
        separator[0] = '\r';
        separator[1] = '\n';
        System.arraycopy(delimiter, 0, separator, 2, delimiter.length);

        int pos = indexOf(body, delimiter, 0);
        // Stops at the closing delimiter, which is followed by '-', or when the body ends too
        // early.
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length
                && body[pos + delimiter.length] != '-') {
            // Skips the CRLF after the delimiter.
            int headerStart = pos + delimiter.length + 2;
            int headerEnd = indexOf(body, HEADER_END, headerStart);
            if (headerEnd < 0) {
                break;
            }
            int dataStart = headerEnd + HEADER_END.length;
            int dataEnd = indexOf(body, separator, dataStart);
            if (dataEnd < 0) {
                break;
            }
            // Part headers are decoded as UTF-8 so non-ASCII file names stay readable.
            String fileName = getFileName(new String(body, headerStart, headerEnd - headerStart, "UTF-8"));
            if (fileName != null) {
                // maxUploadSize is in KB: a value of 100 allows 102400 bytes of data.
                if (dataEnd - dataStart > ServerBootstrap.maxUploadSize * 1024) {
                    response.setStatus(HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE);
                    return;
                }
                // A new name keeps uploads from replacing each other; only a plain extension is kept.
                String extension = CgiAccess.getExtension(fileName);
                // An extension made only of letters and digits becomes the suffix after a dot;
                // otherwise the file gets none. createTempFile still makes the name unique in
                // uploadPath.
                File file = File.createTempFile("upload", extension.matches("[A-Za-z0-9]+") ? "." + extension : "", uploadPath);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(body, dataStart, dataEnd - dataStart);
                } finally {
                    out.close();
                }
                response.setHeader("Content-Type", "text/plain;charset=utf-8");
                // The reply body is the stored name only, with no path.
                response.setContent(IoBuffer.wrap(file.getName().getBytes("UTF-8")));
                return;
            }
            // Steps over the CRLF so that pos points at the next delimiter.
            pos = dataEnd + 2;
        }
        // Reached when no part has a file name or the body is cut off.
        response.setStatus(HttpResponseStatus.BAD_REQUEST);
    }

    /**
     * Returns the filename of a part's Content-Disposition header, or null when it has none.
     */
    private static String getFileName(String partHeaders) {
        int at = partHeaders.toLowerCase().indexOf("filename=\"");
        if (at < 0) {
            return null;
        }
        // 10 is the length of filename=". A name without a closing quote counts as none.
        int end = partHeaders.indexOf('"', at + 10);
        return end < 0 ? null : partHeaders.substring(at + 10, end);
    }

    /**
     * Returns -1 when pattern does not occur at or after from, including when pattern is longer
     * than what is left.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
