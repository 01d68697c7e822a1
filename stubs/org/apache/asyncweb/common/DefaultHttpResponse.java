/*
 * Stand-in for the DefaultHttpResponse class of Apache AsyncWeb (org.apache.asyncweb.common), which
 * is not served by Maven Central. Written from the project's callers: only the members they use.
 */
package org.apache.asyncweb.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.mina.common.IoBuffer;

/**
 * A response that starts as "HTTP/1.1 200 OK" with no headers and an empty body.
 */
public class DefaultHttpResponse implements MutableHttpResponse
{
    private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

    private IoBuffer content = IoBuffer.allocate(0);

    private HttpResponseStatus status = HttpResponseStatus.OK;

    private String statusReasonPhrase;

    public DefaultHttpResponse()
    {
    }

    public Object getProtocolVersion()
    {
        return "HTTP/1.1";
    }

    public HttpResponseStatus getStatus()
    {
        return status;
    }

    public void setStatus(HttpResponseStatus status)
    {
        this.status = status;
        this.statusReasonPhrase = null;
    }

    public String getStatusReasonPhrase()
    {
        return statusReasonPhrase != null ? statusReasonPhrase : status.getDescription();
    }

    public void setStatusReasonPhrase(String reasonPhrase)
    {
        this.statusReasonPhrase = reasonPhrase;
    }

    public Map<String, List<String>> getHeaders()
    {
        return headers;
    }

    public String getHeader(String name)
    {
        return findHeader(headers, name);
    }

    public void setHeader(String name, String value)
    {
        List<String> values = new ArrayList<String>();
        values.add(value);
        putHeader(headers, name, values);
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
     * Sets Connection (close when the status forces it or the request does not keep alive),
     * Date, and Content-Length unless Transfer-Encoding is set; drops the body for HEAD requests
     * and for statuses that allow none.
     */
    public void normalize(HttpRequest request)
    {
        if (!status.forcesConnectionClosure() && request.isKeepAlive())
        {
            setHeader("Connection", "Keep-Alive");
        }
        else
        {
            setHeader("Connection", "close");
        }

        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        setHeader("Date", format.format(new Date()));

        if (!status.allowsMessageBody())
        {
            setContent(null);
        }
        else if (getHeader("Transfer-Encoding") == null)
        {
            setHeader("Content-Length", String.valueOf(content.remaining()));
        }

        if (request.getMethod() == HttpMethod.HEAD)
        {
            setContent(null);
        }
    }

    /**
     * @return the first value of the header, name compared ignoring case; null if absent
     */
    static String findHeader(Map<String, List<String>> headers, String name)
    {
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            if (header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty())
            {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * Puts the values under the name, replacing those of a header of the same name in any case and
     * keeping its place in the order.
     */
    static void putHeader(Map<String, List<String>> headers, String name, List<String> values)
    {
        for (String key : headers.keySet())
        {
            if (key.equalsIgnoreCase(name))
            {
                headers.put(key, values);
                return;
            }
        }
        headers.put(name, values);
    }
}
