/*
 * Stand-in for the HTTP request type of Apache AsyncWeb (org.apache.asyncweb.common), which is not
 * served by Maven Central. Written from the project's callers: the members they use, plus the
 * constructor and setters the project's request decoder (unnamed.HttpRequestDecoder) builds it with.
 */
package org.apache.asyncweb.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoBuffer;

/**
 * A decoded HTTP request.
 */
public class HttpRequest implements HttpMessage
{
    private final HttpMethod method;

    private final URI requestUri;

    private final String protocolVersion;

    private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

    private IoBuffer content = IoBuffer.allocate(0);

    /**
     * Parameter name to values, filled on first use.
     */
    private Map<String, List<String>> parameters;

    /**
     * @param protocolVersion the version of the request line, e.g. "HTTP/1.1"
     */
    public HttpRequest(HttpMethod method, URI requestUri, String protocolVersion)
    {
        this.method = method;
        this.requestUri = requestUri;
        this.protocolVersion = protocolVersion;
    }

    public HttpMethod getMethod()
    {
        return method;
    }

    public URI getRequestUri()
    {
        return requestUri;
    }

    public Map<String, List<String>> getHeaders()
    {
        return headers;
    }

    public String getHeader(String name)
    {
        return DefaultHttpResponse.findHeader(headers, name);
    }

    /**
     * Adds a value to the header, after the values it already has.
     */
    public void addHeader(String name, String value)
    {
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            if (header.getKey().equalsIgnoreCase(name))
            {
                header.getValue().add(value);
                return;
            }
        }
        List<String> values = new ArrayList<String>();
        values.add(value);
        headers.put(name, values);
    }

    public IoBuffer getContent()
    {
        return content;
    }

    public void setContent(IoBuffer content)
    {
        this.content = content != null ? content : IoBuffer.allocate(0);
    }

    /**
     * HTTP/1.1 keeps the connection alive unless the request says "Connection: close"; HTTP/1.0
     * only when it says "Connection: keep-alive".
     */
    public boolean isKeepAlive()
    {
        String connection = getHeader("Connection");
        if ("HTTP/1.1".equalsIgnoreCase(protocolVersion))
        {
            return connection == null || !"close".equalsIgnoreCase(connection.trim());
        }
        return connection != null && "keep-alive".equalsIgnoreCase(connection.trim());
    }

    /**
     * Returns the first value of the parameter, from the query string or from an
     * application/x-www-form-urlencoded body, URL-decoded once as UTF-8; null if absent.
     */
    public String getParameter(String name)
    {
        if (parameters == null)
        {
            parameters = new HashMap<String, List<String>>();
            addParameters(requestUri.getRawQuery());
            String contentType = getHeader("Content-Type");
            if (contentType != null
                    && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
            {
                byte[] body = new byte[content.remaining()];
                for (int i = 0; i < body.length; i++)
                {
                    body[i] = content.get(content.position() + i);
                }
                try
                {
                    addParameters(new String(body, "ISO-8859-1"));
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new InternalError("ISO-8859-1 should be available.");
                }
            }
        }
        List<String> values = parameters.get(name);
        return values != null ? values.get(0) : null;
    }

    /**
     * Adds the pairs of "a=1&b=2" to the parameters.
     */
    private void addParameters(String encoded)
    {
        if (encoded == null || encoded.length() == 0)
        {
            return;
        }
        try
        {
            for (String pair : encoded.split("&"))
            {
                if (pair.length() == 0)
                {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                List<String> values = parameters.get(name);
                if (values == null)
                {
                    values = new ArrayList<String>();
                    parameters.put(name, values);
                }
                values.add(value);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new InternalError("UTF-8 should be available.");
        }
    }
}
