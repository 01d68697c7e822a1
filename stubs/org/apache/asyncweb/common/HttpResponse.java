/*
 * Stand-in for the HTTP response type of Apache AsyncWeb (org.apache.asyncweb.common), which is not
 * served by Maven Central. Written from the project's callers: only the members they use.
 */
package org.apache.asyncweb.common;

/**
 * A read-only view of an HTTP response.
 */
public interface HttpResponse extends HttpMessage
{
    /**
     * @return the protocol version; its toString() is the text of the status line, e.g. "HTTP/1.1"
     */
    Object getProtocolVersion();

    HttpResponseStatus getStatus();

    /**
     * @return the reason phrase of the status line; the status's own phrase unless one was set
     */
    String getStatusReasonPhrase();
}
