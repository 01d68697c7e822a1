package unnamed;

/**
 * A key and a value, both text.
 */
public final class StringPair
{
    /**
     * Both fields start as empty text, not null. The setters store whatever they are given.
     */
    private String key = "";

    private String value = "";

    public final String getKey()
    {
        return key;
    }

    public final void setKey(final String aKey)
    {
        this.key = aKey;
    }

    public final String getValue()
    {
        return value;
    }

    public final void setValue(final String aValue)
    {
        this.value = aValue;
    }
}
