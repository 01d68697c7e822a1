/*
 * Holds a room's music playlist with enabled and auto-play flags, using ItemList for item storage.
 * It converts in both directions. applyMessage replaces everything from a client message,
 * toMessage builds the m message tagged with the room id, and toXml renders the music element for
 * the stored document with On/Off attributes.
 */
package unnamed;

import org.jdom.Element;

public final class MusicModule extends ItemList {
	private Room room;
	private boolean enabled = false;
	private boolean autoPlay = false;
	
	public MusicModule(Room room) {
		super();
		this.room = room;
	}
	
	public final boolean isEnabled() {
        return this.enabled;
    }



    public final void setEnabled(boolean value) {
        this.enabled = value;
    }



    public final void setAutoPlay(boolean value) {
        this.autoPlay = value;
    }

	public final Element toXml() {
	    Element xml = new Element("music");

        xml.setAttribute("enable", enabled ? "On" : "Off");
        xml.setAttribute("autoPlay", autoPlay ? "On" : "Off");

        StringPair[] items = this.getItems();
        
        // Items whose conversion returns null are skipped.
        for (int i = 0; i < items.length; i++) {
        	Element musicElement = this.toElement(items[i]);
        	if (musicElement != null) {
        		xml.addContent(musicElement);
        	}
        }
        
        return xml;
	}

    public final void applyMessage(XmlNode m) {
        // Clearing first makes the message a full replacement rather than a merge; if the e or ap
        // child is missing, the method throws after the list is already cleared.
        this.clear();

        // Only the text "1", in any case, enables a flag; anything else turns it off.
        this.enabled = m.getChild("e").getText().equalsIgnoreCase("1");
        this.autoPlay = m.getChild("ap").getText().equalsIgnoreCase("1");
        this.loadFromMessages(m.getChildren());
    }

	public final XmlNode toMessage() {
		XmlNode msg = new XmlNode("m");
		
		msg.setAttribute("rid", this.room.getId());
		msg.setAttribute("ap", this.autoPlay ? "1" : "0");
		msg.setAttribute("e", this.enabled ? "1" : "0");
		
		StringPair[] files = this.getItems();
		
		for (int i = 0; i < files.length; i++) {
			XmlNode music = this.toMessage(files[i]);
			if (music != null) {
				msg.addChild(music);
			}
		}		
		
		return msg;	
	}
}
