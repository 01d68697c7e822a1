package unnamed;

import java.util.HashMap;

/**
 * Content types of the files served over HTTP, by file name extension.
 */
public final class CgiAccess {

    /**
     * Keys are lower case; getContentType lowers the extension to match them.
     */
    private final HashMap types = new HashMap();

    public CgiAccess() {
        types.put("html", "text/html");
        types.put("htm", "text/html");
        types.put("js", "text/javascript");
        types.put("css", "text/css");
        types.put("xml", "text/xml");
        types.put("txt", "text/plain");
        types.put("gif", "image/gif");
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("png", "image/png");
        types.put("bmp", "image/bmp");
        types.put("ico", "image/x-icon");
        types.put("swf", "application/x-shockwave-flash");
        types.put("flv", "video/x-flv");
        types.put("mp3", "audio/mpeg");
    }

    /**
     * Returns the content type of the extension (case ignored), or null when it is not known.
     */
    public final String getContentType(String extension) {
        if (extension == null) {
            return null;
        }
        return (String) types.get(extension.toLowerCase());
    }

    /**
     * Returns the extension of a file name without the dot, or "" when it has none.
     */
    public static String getExtension(String name) {
        // A dot before the last '/' or '\' is not an extension: "a.b/file" gives "", "img/x.PNG"
        // gives "PNG", "file." gives "".
        int dot = name.lastIndexOf('.');
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return dot > slash ? name.substring(dot + 1) : "";
    }
}
