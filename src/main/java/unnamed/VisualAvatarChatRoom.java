/*
 * Holds one room's visual avatar chat settings, an enabled flag and a background string. It
 * renders them either as a visual-avatar-chat-room element with On/Off or as a vacr node with 1/0.
 */
package unnamed;

import org.jdom.Element;

public final class VisualAvatarChatRoom {
	
	/**
	 * the room is visual avatar chat room or not
	 */
	private boolean enabled = false;
	
	private String background = "";
	
	private Room owner;
	
	public VisualAvatarChatRoom(Room owner) {
		this.owner = owner;
	}
	
	public final void setBackground(String background) {
		this.background = background;
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Changes nothing unless the owning room's server has visual avatar chat enabled and the
	 * trimmed "bg" is non-empty. The background stored is the untrimmed value. An exception while
	 * reading "e" leaves both fields unchanged, because "e" is read first.
	 */
	public final void updateFrom(XmlNode msg) {
		
		if (owner.getServer().getVisualAvatarChat().isEnabled()) {
			
			String bg = msg.getAttribute("bg").getValue().trim();
			if (bg.length() > 0) {
				
				try {
					boolean enabled = msg.getAttribute("e").getValue().equalsIgnoreCase("1");
					this.enabled = enabled;
					this.background = msg.getAttribute("bg").getValue();
							
				}
				catch(Exception e) {
					// malformed parameters are ignored
				}
				
			}// end if
			
		}//end if
		
		
	}
	
	public final Element toXml() {
		Element result = new Element("visual-avatar-chat-room");
		result.setAttribute("enable", (enabled) ? "On" : "Off");
		result.setAttribute("background", background);
		return result;
	}
	
	public final XmlNode toParams() {
		
		XmlNode result = new XmlNode("vacr");
		result.setAttribute("e", (enabled) ? "1" : "0");
		result.setAttribute("bg", background);
		
		return result;
	}
		
	public final Room getOwner() {
		return owner;
	}
	
}
