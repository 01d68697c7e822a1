package com.alsara.core.util;

/**
 * 按键排序的键值对
 */
public final class ComparableEntry implements Comparable {

    private final Integer key;

    private final Object value;

    public ComparableEntry(final Integer key, final Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Only the key is compared and the value is ignored. A null key or an object that is not a
     * ComparableEntry throws.
     */
    public int compareTo(final Object other) {
        return key.compareTo(((ComparableEntry) other).key);
    }
}
