/*
 * Holds a named parameter and its expected value, and checks a candidate string against it. When
 * md5 is set, value is expected to be a digest: the candidate is digested with
 * ServerBootstrap.md5Digest and compared ignoring case. Otherwise the candidate must equal value
 * exactly, case included.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;

public final class ParamMatcher
{
	private String name;
	private String value;
	private boolean md5;
	
	public ParamMatcher(final String name, final String value, final boolean md5) {
		super();
		this.name = name;
		this.value = value;
		this.md5 = md5;
	}
	
	public final boolean matches(final String s) {
		if (this.md5) {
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
	
	public final boolean isMd5() {
		return this.md5;
	}
	
	public final void setMd5(final boolean md5) {
		this.md5 = md5;
	}
	
	public final void setValue(final String value) {
		this.value = value;
	}
}
