package unnamed;

/**
 * A user's profile: the nickname shown to others and the extended profile (label "l", avatar
 * number "a", status "s"). The extended profile is saved in the user file as the "Profile" node,
 * which is also a child of the user's status node; the nickname lives for the session only.
 */
public final class ProfileStore {
    private BuddySession owner;
    private String userName = "";
    private String nickname = "";
    private String label = "";
    /**
     * The avatar is -1 until set or loaded, and toXml writes it as "-1".
     */
    private int avatar = -1;
    private String status = "";

    public ProfileStore(BuddySession owner) {
        this.owner = owner;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final String getUserName() {
        return userName;
    }

    /**
     * Until a nickname is set the user name stands for it.
     */
    public final String getNickname() {
        // An empty nickname falls back to the owner's name.
        return nickname.length() > 0 ? nickname : owner.getName();
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
        // The attribute is written through getNickname, so setting "" writes the owner's name.
        if (owner.userXmlPrimary != null)
            owner.userXmlPrimary.setAttribute("nickname", getNickname());
        if (owner.userXmlSecondary != null)
            owner.userXmlSecondary.setAttribute("nickname", getNickname());
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
        update("l", label);
    }

    public final int getAvatar() {
        return avatar;
    }

    public final void setAvatar(int avatar) {
        this.avatar = avatar;
        update("a", String.valueOf(avatar));
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
        update("s", status);
    }

    // keeps the profile node inside the user's cached status nodes current
    private void update(String key, String value) {
        // A cached node without a "Profile" child throws, and the catch drops it. A failure on the
        // primary node also skips the secondary.
        try {
            if (owner.userXmlPrimary != null)
                owner.userXmlPrimary.getChild("Profile").setAttribute(key, value);
            if (owner.userXmlSecondary != null)
                owner.userXmlSecondary.getChild("Profile").setAttribute(key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the extended profile from the user file; a file without one gets the current values
     * saved.
     */
    public final void load() {
        XmlNode rootNode = MessageDecoder2.decode(owner.getUserDoc());
        XmlNode profileNode;
        // A missing node is built from the current values ("" and -1 unless set earlier) and
        // saved, then read back below.
        if ((profileNode = rootNode.getChild("Profile")) == null) {
            profileNode = toXml();
            owner.saveUserXml(profileNode);
        }
        // Each setter also updates the cached status nodes.
        if (profileNode.getAttribute("l") != null)
            setLabel(profileNode.getAttribute("l").getValue());
        // A missing or non-numeric "a" keeps the current avatar.
        try {
            setAvatar(Integer.parseInt(profileNode.getAttribute("a").getValue()));
        } catch (Exception e) {
        }
        if (profileNode.getAttribute("s") != null)
            setStatus(profileNode.getAttribute("s").getValue());
    }

    public final XmlNode toXml() {
        XmlNode profileNode = new XmlNode("Profile");
        profileNode.setAttribute("l", label);
        profileNode.setAttribute("a", String.valueOf(avatar));
        profileNode.setAttribute("s", status);
        return profileNode;
    }
}
