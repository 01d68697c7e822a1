package unnamed;

import com.alsara.jchat.ServerBootstrap;

public final class ParamMatcher
{
	private String name;
	private String value;
	private boolean ignoreCase;
	
	public ParamMatcher(final String name, final String value, final boolean ignoreCase) {
		super();
		this.name = "";
		this.value = "";
		this.ignoreCase = false;
		this.name = name;
		this.value = value;
		this.ignoreCase = ignoreCase;
	}
	
	public final boolean matches(final String s) {
		if (this.ignoreCase) {
			// compares the encoded form of the given value
			if (!ServerBootstrap.md5Digest.encrypt(s).equalsIgnoreCase(this.value)) {
				return false;
			}
		}
		else if (!s.equals(this.value)) {
			return false;
		}
		return true;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final String getValue() {
		return this.value;
	}
	
	public final boolean isIgnoreCase() {
		return this.ignoreCase;
	}
	
	public final void enableIgnoreCase(final boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
	
	public final void setValue(final String value) {
		this.value = value;
	}
}
