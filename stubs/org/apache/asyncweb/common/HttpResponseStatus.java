/*
 * Stand-in for the HttpResponseStatus type of Apache AsyncWeb (org.apache.asyncweb.common), which is
 * not served by Maven Central. Written from the project's callers: only the statuses they send.
 */
package org.apache.asyncweb.common;

/**
 * HTTP response statuses with their standard reason phrases.
 */
public enum HttpResponseStatus
{
    OK(200, "OK", false),
    BAD_REQUEST(400, "Bad Request", true),
    FORBIDDEN(403, "Forbidden", false),
    NOT_FOUND(404, "Not Found", false),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed", false),
    REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large", true),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error", true);

    private final int code;
    private final String description;
    private final boolean forcesConnectionClosure;

    private HttpResponseStatus(int code, String description, boolean forcesConnectionClosure)
    {
        this.code = code;
        this.description = description;
        this.forcesConnectionClosure = forcesConnectionClosure;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * @return the standard reason phrase
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return true when the connection cannot be reused after a response with this status
     */
    public boolean forcesConnectionClosure()
    {
        return forcesConnectionClosure;
    }

    /**
     * @return false for the statuses HTTP sends without a body (1xx, 204, 304)
     */
    public boolean allowsMessageBody()
    {
        return code >= 200 && code != 204 && code != 304;
    }

    @Override
    public String toString()
    {
        return code + " " + description;
    }
}
