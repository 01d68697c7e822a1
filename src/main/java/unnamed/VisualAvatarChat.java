/*
 * Holds an enabled flag and the inherited pairs. It renders them either as a "vac" client message
 * with e set to 1 or 0, or as a "visual-avatar-chat" element with enable set to On or Off. Items
 * whose inherited conversion yields null are left out of both.
 */
package unnamed;

import org.jdom.Element;

/**
 * Visual Avatar Chat 是属于群组的.
 * </p>
 */
public final class VisualAvatarChat extends ItemList {
	private boolean enabled = false;

	/**
	 * The group argument is not used, and enabled starts false.
	 */
	public VisualAvatarChat(ChatGroup3 group) {

	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final XmlNode toMessage() {
		XmlNode vac = new XmlNode("vac");
		vac.setAttribute("e", (enabled ? "1" : "0"));

		XmlNode pairNode;
		final StringPair[] list = getItems();
		for (int i = 0; i < list.length; i++) {
			if ((pairNode = toMessage(list[i])) != null) {
				vac.addChild(pairNode);
			}
		}

		return vac;
	}

	public final Element toElement() {
		Element visualAvatarChat = new Element("visual-avatar-chat");

		visualAvatarChat.setAttribute("enable", (enabled ? "On" : "Off"));

		Element child;
		StringPair[] list = getItems();
		for (int i = 0; i < list.length; i++) {
			if ((child = toElement(list[i])) != null) {
				visualAvatarChat.addContent(child);
			}
		}

		return visualAvatarChat;
	}
}
