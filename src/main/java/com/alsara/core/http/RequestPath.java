package com.alsara.core.http;

/**
 * Parse the request path from HTTP request.
 * 
 */
public final class RequestPath
{
	
	private String path = "";
	
	/**
	 * Initializes with request path.
	 *
	 * @param path
	 */
	public RequestPath(String path)
	{
		super();
		this.path = path;
	}
	
	/**
	 * Normalizes (omits leading and tailing slash) and returns the request
	 * path.
	 * 
	 * @return the normalized request path
	 */
	public final String getPath()
	{
		// Only one slash is removed at each end: "/a//" becomes "a/", and "/" becomes "".
		String path = this.path;

		// omit leading and tailing slash
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		if (path.startsWith("/"))
			path = path.substring(1);

		return path;
	}
	
}
