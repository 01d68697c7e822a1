/*
 * Holds a user's video profile number, loads it from the owner's XML document, and writes it as
 * the pn attribute onto buddy XML and the owner's cached user nodes. The owner session supplies
 * the document and saves new entries.
 */
package unnamed;

public final class VideoProfileState {
    private BuddySession owner;
    private int profileNumber;

    public VideoProfileState(BuddySession owner) {
        this.profileNumber = 0;
        this.owner = owner;
    }

    /**
     * Reads pn from the VideoProfile element; when the element is missing, one carrying the
     * current number is created and saved first. A missing or non-numeric pn falls back to 0, and
     * the result also patches the owner's cached nodes.
     */
    public final void load() {
        XmlNode rootNode = MessageDecoder2.decode(owner.getUserDoc());
        XmlNode profileNode;
        if ((profileNode = rootNode.getChild("VideoProfile")) == null) {
            profileNode = new XmlNode("VideoProfile");
            profileNode.setAttribute("pn", (new StringBuilder()).append(profileNumber).toString());
            owner.saveUserXml(profileNode);
        }
        int i;
        try {
            String s = profileNode.getAttribute("pn").getValue();
            i = Integer.parseInt(s);
        } catch (Exception exception) {
            i = 0;
        }
        setProfileNumber(i);
    }

    public final XmlNode toBuddyXml() {
        XmlNode profileNode = new XmlNode("VideoProfile");
        profileNode.setAttribute("pn", (new StringBuilder()).append(profileNumber).toString());
        return profileNode;
    }

    public final XmlNode writeTo(XmlNode xmlnode) {
        xmlnode.setAttribute("pn", (new StringBuilder()).append(profileNumber).toString());
        return xmlnode;
    }

    /**
     * The field is set first; patching the owner's cached nodes fails silently when they have not
     * been built, so only the field changes.
     */
    public final void setProfileNumber(int i) {
        try {
            profileNumber = i;
            owner.userXmlPrimary.getAttribute("pn").setValue((new StringBuilder()).append(profileNumber).toString());
            owner.userXmlSecondary.getAttribute("pn").setValue((new StringBuilder()).append(profileNumber).toString());
        } catch (Exception exception) {

        }
    }
}
