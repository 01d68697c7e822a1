/*
 * Mutable holder for one name string and one value string. The fields start as empty strings, but
 * the constructor replaces both with its arguments, which may be null.
 */
package unnamed;

public final class NameValuePair implements Cloneable
{
    private String name = "";

    private String value = "";

    public NameValuePair(final String aName, final String aValue)
    {
        this.name = aName;
        this.value = aValue;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(final String aName)
    {
        this.name = aName;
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
