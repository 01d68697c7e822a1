/*
 * Reads, caches and writes a group's client.xml under ServerBootstrap.groupsPath/basePath, and
 * converts it between full names and the short codes sent to clients. The constructor and init
 * fill the XmlAliasMapper tables. readSettings loads the file and copies skin, room-list
 * visibility, language and two limits into fields. getConfig turns the result into client form
 * with toClientForm and caches it in clientXml. In the other direction, buildClientXml maps a
 * client's short-form edit back to full names, mergeXml overlays such an edit on the current
 * document, and loadFromFile writes a node to the file; setPendingSave(false) then drops the cache
 * and rebuilds it.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class ClientConfig extends XmlAliasMapper {
    private static final Logger LOG = Logger.getLogger(ClientConfig.class);

    /**
     * Folder name placed between groupsPath and "client.xml".
     */
    private String basePath = "";
    /**
     * Client-form copy from the last getConfig that read the file. It is null before that and
     * again after setPendingSave(false).
     */
    private XmlNode clientXml = null;

    private String skin = "default";
    private boolean visibleRoomList = true;
    private String language = "*";
    /**
     * 0x100 is 256. This value and maxPostRow's 5 stay in place when their elements are absent,
     * and are restored when the element's text is not a number.
     */
    private int maxMessageLength = 0x100;

    private int maxPostRow = 5;

    public ClientConfig(String basePath) {
        getExtraNames().add("profileUrl");
        getExtraNames().add("advertisingBanner");
        getExtraNames().add("adminAutoGreet");
        getExtraNames().add("predefineMessage");
        getExtraNames().add("flashEmotion");
        getExtraNames().add("sendSound");

        // mergeXml treats elements named here as a list: an edit that contains any of them
        // replaces every such child of the current document.
        getSingleElements().add("item");
        getSingleElements().add("msg");

        getNoBoolAttributes().add("messageSpacing");
        getNoBoolAttributes().add("maxScollHeight");
        getNoBoolAttributes().add("messageHistorySize");
        getNoBoolAttributes().add("height");
        getNoBoolAttributes().add("width");
        getNoBoolAttributes().add("duration");
        getNoBoolAttributes().add("idleDisconnectTime");
        getNoBoolAttributes().add("col");
        getNoBoolAttributes().add("row");
        getNoBoolAttributes().add("showSmileLimit");

        getNoBoolAttributes().add("default");
        getNoBoolAttributes().add("msg");
        getNoBoolAttributes().add("item");
        getNoBoolAttributes().add("skin");
        getNoBoolAttributes().add("language");
        getNoBoolAttributes().add("loadRootPath");
        getNoBoolAttributes().add("copyright");
        getNoBoolAttributes().add("registerUrl");
        getNoBoolAttributes().add("helpUrl");
        getNoBoolAttributes().add("homeUrl");

        this.basePath = basePath;
    }

    @Override
    protected final void init() {
        // buildClientXml reverses this table and the element table, so each short code has to be
        // unique. If two names shared a code, only one of them would survive the reversal.
        getAttributeAliases().put("value", "g8");
        getAttributeAliases().put("name", "f9");
        getAttributeAliases().put("url", "g0");
        getAttributeAliases().put("src", "g1");
        getAttributeAliases().put("href", "g2");
        getAttributeAliases().put("enable", "g3");
        getAttributeAliases().put("width", "g4");
        getAttributeAliases().put("height", "g5");
        getAttributeAliases().put("thumb", "g6");
        getAttributeAliases().put("duration", "g7");
        getAttributeAliases().put("col", "h0");
        getAttributeAliases().put("row", "h1");
        getAttributeAliases().put("autoPlay", "h3");
        getAttributeAliases().put("default", "g9");

        // buildClientXml looks up the root's short name ("fc") through getXml("FCClient").
        getElementAliases().put("FCClient", "fc");

        getElementAliases().put("homeUrl", "a1");
        getElementAliases().put("helpUrl", "a2");
        getElementAliases().put("registerUrl", "a3");
        getElementAliases().put("copyright", "a4");
        getElementAliases().put("loadRootPath", "a5");
        getElementAliases().put("language", "a6");
        getElementAliases().put("skin", "a7");
        getElementAliases().put("profileUrl", "a8");
        getElementAliases().put("enableRoomSounds", "a9");
        getElementAliases().put("enableMonitorSounds", "b0");
        getElementAliases().put("enterRoomSound", "b1");
        getElementAliases().put("messageSound", "b2");
        getElementAliases().put("typingSound", "b3");
        getElementAliases().put("sendingSound", "b4");
        getElementAliases().put("quitRoomSound", "b5");
        getElementAliases().put("singleLineMode", "b6");
        getElementAliases().put("parseURL", "b7");
        getElementAliases().put("autoSaveUsername", "b8");
        getElementAliases().put("autoSavePassword", "b9");
        getElementAliases().put("autoSaveAvatarFonts", "c0");
        getElementAliases().put("autoSaveBKGround", "c1");
        getElementAliases().put("visibleGuestCheckbox", "c2");
        getElementAliases().put("visiblePasswordInput", "c3");
        getElementAliases().put("visibleLogoutButton", "c4");
        getElementAliases().put("defaultSelectGuest", "c5");
        getElementAliases().put("enablePrivateChat", "c6");
        getElementAliases().put("acceptPrivateMessage", "c7");
        getElementAliases().put("lockAdminIcon", "c8");
        getElementAliases().put("messageSpacing", "c9");
        getElementAliases().put("maxScollHeight", "d0");
        getElementAliases().put("messageHistorySize", "d1");
        getElementAliases().put("showGuestMemberonlyRoom", "d2");
        getElementAliases().put("visibleWelcomeMessage", "d3");
        getElementAliases().put("visibleExitMessage", "d4");
        getElementAliases().put("visibleRoomList", "d5");
        getElementAliases().put("advertisingBanner", "d6");
        getElementAliases().put("visibleChangeRoomComboBox", "d7");
        getElementAliases().put("visibleExitRoomButton", "d8");
        getElementAliases().put("adminAutoGreet", "d9");
        getElementAliases().put("visibleHelpButton", "e0");
        getElementAliases().put("visibleOptionButton", "e1");
        getElementAliases().put("visibleAvatarButton", "e2");
        getElementAliases().put("visibleBButton", "e3");
        getElementAliases().put("visibleIButton", "e4");
        getElementAliases().put("visibleUButton", "e5");
        getElementAliases().put("visibleColorButton", "e6");
        getElementAliases().put("visibleSelectSmileyButton", "e7");
        getElementAliases().put("visibleSelectBgButton", "e8");
        getElementAliases().put("idleDisconnectTime", "e9");
        getElementAliases().put("visibleTimeStamp", "f0");
        getElementAliases().put("predefineMessage", "f1");
        getElementAliases().put("openPrivateMsgInWindow", "f2");
        getElementAliases().put("flashEmotion", "f3");
        getElementAliases().put("showSmileLimit", "f4");
        getElementAliases().put("fontSizeList", "f5");
        getElementAliases().put("item", "f6");
        getElementAliases().put("banner", "f7");
        getElementAliases().put("msg", "f8");

        getElementAliases().put("sendSound", "h4");
        getElementAliases().put("maxMessageLength", "h5");
        getElementAliases().put("maxPostRow", "h6");
    }


    /**
     * Writes parentNode through saveXml to groupsPath, separator, basePath, separator,
     * "client.xml", and returns saveXml's result. For example, groupsPath "groups" and basePath
     * "g1" on a '/' system give "groups/g1/client.xml".
     */
    public final boolean loadFromFile(XmlNode parentNode) {
        return saveXml(parentNode, new StringBuilder(String.valueOf(ServerBootstrap.groupsPath)).append(ServerBootstrap.fileSeparator)
                .append(basePath).append(ServerBootstrap.fileSeparator)
                .append("client.xml").toString());
    }

    /**
     * Reads the same path as loadFromFile, in full-name form, and refreshes the fields as a side
     * effect before returning the root.
     */
    public final XmlNode readSettings() {
        XmlNode rootNode = loadXml(new StringBuilder(String.valueOf(ServerBootstrap.groupsPath)).append(ServerBootstrap.fileSeparator)
                .append(basePath).append(ServerBootstrap.fileSeparator)
                .append("client.xml").toString());

        skin = rootNode.getChild("skin").getChild("value").getText();
        // True only for the text "true" in any case, so "1" or "yes" turns the room list off.
        visibleRoomList = rootNode.getChild("visibleRoomList").getChild("value").getText().equalsIgnoreCase("true");
        language = rootNode.getChild("language").getChild("value").getText();
        // An absent element leaves the current value alone, including one set earlier through
        // setMaxMessageLength. Text such as "abc" resets the value to 256.
        if (rootNode.getChild("maxMessageLength") != null) {
            try {
                maxMessageLength = Integer.parseInt(rootNode.getChild("maxMessageLength").getChild("value").getText());
            } catch (Exception e) {
                maxMessageLength = 0x100;
            }
        }

        if (rootNode.getChild("maxPostRow") != null) {
            try {
                maxPostRow = Integer.parseInt(rootNode.getChild("maxPostRow").getChild("value").getText());
            } catch (Exception e) {
                maxPostRow = 5;
            }
        }

        return rootNode;
    }


    /**
     * With useCache and a filled cache, the cached node is returned without reading the file.
     * Otherwise the file is read, converted and stored, so getConfig(false) also refreshes the
     * cache. On an exception the result is null, clientXml keeps its old value, and fields already
     * set by readSettings stay changed.
     */
    public final XmlNode getConfig(boolean useCache) {
        XmlNode rootNode = null;

        if (useCache) {
            rootNode = clientXml;
        }

        try {
            if (rootNode == null) {
                rootNode = readSettings();
                if (rootNode != null) {
                    rootNode = toClientForm(rootNode);
                    clientXml = rootNode;
                }
            }
        } catch (Exception e) {
            rootNode = null;
            LOG.error(new StringBuilder("load client.xml error: ").append(e).toString());
        }

        return rootNode;
    }


    public final String getSkin() {
        return skin;
    }

    public final boolean isVisibleRoomList() {
        return visibleRoomList;
    }

    /**
     * Returns the language taken from client.xml by readSettings, or the value last given to
     * setLanguage.
     */
    public final String buildReverseMaps() {
        return language;
    }

    public final void setLanguage(String lang) {
        language = lang;
    }


    public final int getMaxMessageLength() {
        return maxMessageLength;
    }

    public final void setMaxMessageLength(int maxLength) {
        maxMessageLength = maxLength;
    }

    public final int getMaxPostRow() {
        return maxPostRow;
    }

    public final void setMaxPostRow(int maxRow) {
        maxPostRow = maxRow;
    }

    /**
     * After client.xml was saved (false), reads the new file: the cached copy and the values that
     * Init sends become the new ones.
     */
    public final void setPendingSave(boolean pending) {
        if (!pending) {
            // The cache must be cleared first; while clientXml is still set, getConfig(true) would
            // return it without reading the file.
            clientXml = null;
            getConfig(true);
        }
    }

    /**
     * An empty element named by the short form of the given client.xml element name.
     */
    public final XmlNode getXml(String name) {
        // Names without an alias are used unchanged, so getXml("FCClient") gives "fc" and
        // getXml("foo") gives "foo".
        return new XmlNode(getElementAliases().containsKey(name) ? (String) getElementAliases().get(name) : name);
    }

    /**
     * Turns a client's edit back into client.xml form: the request's children in short form, and
     * the children of its FCClient element, become the children of one FCClient element.
     */
    public final XmlNode buildClientXml(XmlNode request) {
        String rootName = getXml("FCClient").getId();
        XmlNode root = new XmlNode(rootName);
        for (Iterator i = request.getChildren().iterator(); i.hasNext();) {
            XmlNode child = (XmlNode) i.next();
            // A child that is itself "fc" is unwrapped and its children are lifted into root.
            // Loose elements and a wrapped "fc" therefore end up as siblings under one root.
            if (child.getId().equals(rootName)) {
                for (Iterator j = child.getChildren().iterator(); j.hasNext();) {
                    root.addChild((XmlNode) j.next());
                }
            } else {
                root.addChild(child);
            }
        }
        // The reversed tables let convertNode map short codes back to full names, such as "d5" to
        // "visibleRoomList". It is also given the "1"/"true" and "0"/"false" pairs.
        return convertNode(root, reverse(getElementAliases()), reverse(getAttributeAliases()), "1", "true", "0", "false");
    }

    /**
     * Swaps each key and value. When two entries share a value, the HashMap keeps whichever is put
     * last.
     */
    private static Map reverse(Map aliases) {
        Map names = new HashMap();
        for (Iterator i = aliases.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            names.put(entry.getValue(), entry.getKey());
        }
        return names;
    }

    /**
     * The current client.xml with the edit applied: attributes and text of the edit win, elements
     * only in the edit are added, and a list (children named in getSingleElements) is replaced
     * by the edit's list.
     */
    public final XmlNode mergeXml(XmlNode edit, XmlNode current) {
        // The result keeps the current element's name, whatever the edit's name is.
        XmlNode result = new XmlNode(current.getId());
        // Empty edit text falls back to the current text, so a merge cannot blank out an element's
        // text.
        result.setText(edit.getText().length() > 0 ? edit.getText() : current.getText());
        for (Iterator i = current.getAttributes().iterator(); i.hasNext();) {
            NameValuePair attribute = (NameValuePair) i.next();
            result.setAttribute(attribute.getName(), attribute.getValue());
        }
        // The edit's attributes are set after the current ones so that they take precedence on
        // shared names.
        for (Iterator i = edit.getAttributes().iterator(); i.hasNext();) {
            NameValuePair attribute = (NameValuePair) i.next();
            result.setAttribute(attribute.getName(), attribute.getValue());
        }
        boolean editHasList = false;
        // One list child anywhere in the edit, for example a single "item", is enough to drop all
        // of the current list children. The edit's list children are then added by the last loop.
        for (Iterator i = edit.getChildren().iterator(); i.hasNext();) {
            if (getSingleElements().contains(((XmlNode) i.next()).getId())) {
                editHasList = true;
            }
        }
        for (Iterator i = current.getChildren().iterator(); i.hasNext();) {
            XmlNode child = (XmlNode) i.next();
            if (getSingleElements().contains(child.getId())) {
                if (!editHasList) {
                    result.addChild(child);
                }
            } else {
                // A non-list child present on both sides is merged recursively with the first edit
                // child of the same name. A later duplicate in the edit that matches is neither
                // merged nor added.
                XmlNode edited = findElement(edit, child.getId());
                result.addChild(edited != null ? mergeXml(edited, child) : child);
            }
        }
        for (Iterator i = edit.getChildren().iterator(); i.hasNext();) {
            XmlNode child = (XmlNode) i.next();
            // Edit elements already in the current document were merged above, so only list
            // children and new elements are added here. They go after the current children,
            // keeping the current order first.
            if (getSingleElements().contains(child.getId()) || findElement(current, child.getId()) == null) {
                result.addChild(child);
            }
        }
        return result;
    }

    /**
     * The first child element of that name; unlike getChild, never an attribute.
     */
    private static XmlNode findElement(XmlNode parent, String name) {
        for (Iterator i = parent.getChildren().iterator(); i.hasNext();) {
            XmlNode child = (XmlNode) i.next();
            if (child.getId().equals(name)) {
                return child;
            }
        }
        return null;
    }
}
