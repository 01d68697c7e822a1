package unnamed;

/**
 * The text style a user last talked with (TalkMsg attributes b, i, u, color, fontSize). It is kept
 * in the user file as the "TalkStyle" node and sent back with the user info at login.
 */
public final class TalkStyle {
    private BuddySession owner;
    /**
     * These defaults stay when the user file lacks the node or an attribute does not parse: no
     * styles, color "0", size 12.
     */
    private int bold = 0;
    private int italic = 0;
    private int underline = 0;
    private String color = "0";
    private int fontSize = 12;

    public TalkStyle(BuddySession owner) {
        this.owner = owner;
    }

    public final void setBold(int bold) {
        this.bold = bold;
    }

    public final void setItalic(int italic) {
        this.italic = italic;
    }

    public final void setUnderline(int underline) {
        this.underline = underline;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Reads the style from the user file; a file without one gets the defaults saved.
     */
    public final void load() {
        XmlNode rootNode = MessageDecoder2.decode(owner.getUserDoc());
        XmlNode styleNode;
        // A missing node is built from the current fields and saved. The parse calls below then
        // read back those same values.
        if ((styleNode = rootNode.getChild("TalkStyle")) == null) {
            styleNode = toMessage();
            owner.saveUserXml(styleNode);
        }
        bold = parse(styleNode, "b", bold);
        italic = parse(styleNode, "i", italic);
        underline = parse(styleNode, "u", underline);
        fontSize = parse(styleNode, "fontSize", fontSize);
        // Color is taken as text, with no check of its form.
        if (styleNode.getAttribute("color") != null)
            color = styleNode.getAttribute("color").getValue();
    }

    /**
     * Returns def when the attribute is missing or not an integer, so a bad value leaves the field
     * unchanged.
     */
    private static int parse(XmlNode node, String key, int def) {
        try {
            return Integer.parseInt(node.getAttribute(key).getValue());
        } catch (Exception e) {
            return def;
        }
    }

    public final XmlNode toMessage() {
        XmlNode styleNode = new XmlNode("TalkStyle");
        styleNode.setAttribute("b", String.valueOf(bold));
        styleNode.setAttribute("i", String.valueOf(italic));
        styleNode.setAttribute("u", String.valueOf(underline));
        styleNode.setAttribute("color", color);
        styleNode.setAttribute("fontSize", String.valueOf(fontSize));
        return styleNode;
    }
}
