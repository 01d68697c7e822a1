/*
 * Stand-in for the mutable HTTP response type of Apache AsyncWeb (org.apache.asyncweb.common), which
 * is not served by Maven Central. Written from the project's callers: only the members they use.
 */
package org.apache.asyncweb.common;

import org.apache.mina.common.IoBuffer;

/**
 * An HTTP response that can be changed before it is written.
 */
public interface MutableHttpResponse extends HttpResponse
{
    /**
     * Replaces every value of the header with the given one.
     */
    void setHeader(String name, String value);

    /**
     * Sets the body; null stands for an empty body.
     */
    void setContent(IoBuffer content);

    /**
     * Sets the status and resets the reason phrase to the status's own phrase.
     */
    void setStatus(HttpResponseStatus status);

    void setStatusReasonPhrase(String reasonPhrase);

    /**
     * Completes the headers for the given request: Connection, Date and Content-Length, and drops
     * the body where HTTP allows none.
     */
    void normalize(HttpRequest request);
}
