/*
 * Carries an integer result code and up to two XmlNode values; the one-argument constructor leaves
 * both nodes null, and nothing in the class changes them afterwards.
 */
package unnamed;

public final class JoinResult {
	private int code = 0;
	private XmlNode primary = null;
	private XmlNode secondary = null;
	public JoinResult(int code) {
        this.code = code;
    }
	public JoinResult(int code, XmlNode primary, XmlNode secondary) {
        this.code = code;
        this.primary = primary;
        this.secondary = secondary;
    }
	public final int getCode(){ 
		return code;
	}
	public final XmlNode getPrimary(){ 
		return primary;
	}
	public final XmlNode getSecondary(){ 
		return secondary;
	}
}
