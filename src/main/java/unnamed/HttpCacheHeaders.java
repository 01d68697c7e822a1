package unnamed;

import org.apache.asyncweb.common.MutableHttpResponse;

/**
 * Marks data API responses as not cacheable, so every request sees the current state.
 */
public final class HttpCacheHeaders {

    public final void addCacheHeaders(MutableHttpResponse response) {
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
    }
}
