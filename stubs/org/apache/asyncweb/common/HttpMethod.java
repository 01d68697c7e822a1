/*
 * Stand-in for the HttpMethod enum of Apache AsyncWeb (org.apache.asyncweb.common), which is not
 * served by Maven Central. Written from the project's callers.
 */
package org.apache.asyncweb.common;

/**
 * The request methods of HTTP/1.1.
 */
public enum HttpMethod
{
    GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, CONNECT
}
