package com.alsara.core.http;

/**
 * Gives each thread its own HttpDateFormatter.
 */
final class DateFormatterThreadLocal extends ThreadLocal
{
    @Override
    protected final Object initialValue()
    {
        return new HttpDateFormatter();
    }
}
