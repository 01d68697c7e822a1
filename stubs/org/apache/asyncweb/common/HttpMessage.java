/*
 * Stand-in for the HTTP message type of Apache AsyncWeb (org.apache.asyncweb.common), which is not
 * served by Maven Central. Written from the project's callers: only the members they use.
 */
package org.apache.asyncweb.common;

import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoBuffer;

/**
 * An HTTP message: headers and a body.
 */
public interface HttpMessage
{
    /**
     * @return every header in insertion order, name to its values
     */
    Map<String, List<String>> getHeaders();

    /**
     * @return the first value of the header, looked up ignoring case; null if absent
     */
    String getHeader(String name);

    /**
     * @return the body, ready to read; never null
     */
    IoBuffer getContent();
}
