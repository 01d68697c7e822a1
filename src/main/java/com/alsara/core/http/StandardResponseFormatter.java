package com.alsara.core.http;

import java.nio.charset.Charset;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

/**
 * Gives an error response that has no body a small HTML page naming its status.
 * 
 */
public final class StandardResponseFormatter
{
	private static final Charset UTF8 = Charset.forName("utf-8");

	public StandardResponseFormatter()
	{
	}

	/**
	 * Fills the body and Content-Type of an empty 4xx or 5xx response whose status allows a body;
	 * any other response is left as it is.
	 * 
	 * @param request the request being answered
	 * @param response the response to format
	 */
	public final void formatResponse(HttpRequest request, MutableHttpResponse response)
	{
		HttpResponseStatus status = response.getStatus();
		// Success and redirect codes, statuses that forbid a body, and responses that already
		// carry content are not touched.
		if (status.getCode() < 400 || !status.allowsMessageBody() || response.getContent().hasRemaining())
		{
			return;
		}

		// Example: status 404 with phrase "Not Found" gives "404 Not Found" as both the title and
		// the heading.
		String title = escapeHtml(status.getCode() + " " + response.getStatusReasonPhrase());
		StringBuilder page = new StringBuilder();
		page.append("<html><head><title>").append(title).append("</title></head>");
		page.append("<body><h1>").append(title).append("</h1></body></html>");

		// The declared charset must match the UTF-8 bytes set below.
		response.setHeader("Content-Type", "text/html;charset=utf-8");
		response.setContent(IoBuffer.wrap(page.toString().getBytes(UTF8)));
	}

	/**
	 * The reason phrase may carry the request path, so markup characters are escaped.
	 */
	private static String escapeHtml(String s)
	{
		// The extra 16 chars leave room for a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
