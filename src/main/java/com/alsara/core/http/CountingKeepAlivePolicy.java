package com.alsara.core.http;

/**
 * Keeps the connection alive until its connection count reaches the configured
 * connection count limit.
 * 
 */
public final class CountingKeepAlivePolicy extends KeepAlivePolicy
{

	/**
	 * Number of keep-alive checks made so far on this policy's connection; each connection has its
	 * own policy.
	 */
	private int count;

	private int limit = 300;

	/**
	 * Creates new policy with the specified limit.
	 * 
	 * @param connectionCountLimit
	 *            the limit of the # of connection
	 */
	public CountingKeepAlivePolicy(int connectionCountLimit)
	{
		this.limit = connectionCountLimit;
	}

	@Override
	protected final boolean allowKeepAlive()
	{
		// The count is pre-incremented, so with limit 300 the first 299 calls allow keep-alive and
		// every later call refuses.
		if (++count < limit)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
