/*
 * Holds the per-connection state of one chat user, plus a static registry of all sessions keyed by
 * connection object. A session starts with a connection key, token and owning server, and is then
 * filled in by login calls such as setCredentials and setVerified. buildUserXmlNodes snapshots
 * that state into two cached u nodes, and the setters afterwards patch those nodes so they stay
 * current. Per-user data (profile, settings, buddy list, video profile) is loaded by
 * syncFromServer and written to one XML file per user name under the server data directory, with
 * writes serialized by a lock. reset persists that data, detaches the user from server and room,
 * and clears login state while keeping the connection key, token and server.
 */
package unnamed;

import com.alsara.core.util.XmlUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.KeyCipher;
import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

public final class BuddySession {

    /**
     * Counts sessions across the whole process, since the registry is static; a session appears
     * only after register has been called with its key.
     */
    public static int count() {
        return sessions.size();
    }

    public final void setLocation(String s) {
        location = s;
    }

    public final String getLocation() {
        return location;
    }

    public final void setIp(String s) {
        ip = s;
    }

    public final String getIp() {
        return ip;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stamps creation, last update and last activity with the same instant and creates fresh
     * profile, settings, buddy list and video profile objects tied to this session; name and
     * password start empty until setCredentials.
     */
    public BuddySession(Object connectionKey, String token, ChatGroup3 server) {
        this.connectionKey = connectionKey;
        lastUpdate = System.currentTimeMillis();
        lastActivity = lastUpdate;
        createdTime = lastUpdate;
        this.token = token;
        this.server = server;
        profile = new ProfileStore(this);
        settings = new TalkStyle(this);
        buddyList = new BuddyList(this);
        videoProfile = new VideoProfileState(this);
    }

    public final ChatGroup3 getServer() {
        return server;
    }

    /**
     * Refreshes only lastUpdate; touchActivity moves both timestamps.
     */
    public final void touchUpdate() {
        this.lastUpdate = System.currentTimeMillis();
    }

    public final void touchActivity() {
        lastActivity = System.currentTimeMillis();
        lastUpdate = lastActivity;
    }

    public final long getLastActivity() {
        return lastActivity;
    }

    /**
     * The field is assigned before any node is touched, so it keeps the new value even when
     * patching a cached node throws; such exceptions are swallowed, and each node is patched only
     * if it has been built.
     */
    public final void setStatus(String s) {
        try {
            status = s;
            if (userXmlPrimary != null)
                userXmlPrimary.getAttribute("status").setValue(status);
            if (userXmlSecondary == null)
                return;
            userXmlSecondary.getAttribute("status").setValue(status);
        } catch (Exception e) {
        }
    }

    public final String getToken() {
        return token;
    }

    public final long getCreatedTime() {
        return createdTime;
    }

    /**
     * Marks the session logged in but not yet active and counts the login as activity; an empty
     * password makes hasNoPassword and isPendingGuest report true.
     */
    public final void setCredentials(String name, String password) {
        this.name = name;
        this.password = password;
        loggedIn = true;
        active = false;
        touchActivity();
    }

    public final long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * With no room the session becomes inactive; inside a room it becomes active only when the
     * room reports it as a speaker, and otherwise keeps its previous value, so it stays active
     * until it leaves the room or reset runs.
     */
    public final void checkActive() {
        if (handler == null)
            active = false;
        else if (handler.isSpeaker(this))
            active = true;
    }

    public final boolean isActive() {
        return active;
    }

    public final String getName() {
        return name;
    }

    public final void setHandler(Room chatroom) {
        handler = chatroom;
    }

    public final Room getHandler() {
        return handler;
    }

    /**
     * Patches attribute a on both cached nodes directly, as 1 or 0; before buildUserXmlNodes has
     * run the resulting exception is swallowed and only the field changes.
     */
    public final void setVerified(boolean v) {
        try {
            verified = v;
            userXmlPrimary.getAttribute("a").setValue(verified ? "1" : "0");
            userXmlSecondary.getAttribute("a").setValue(verified ? "1" : "0");
        } catch (Exception e) {
        }
    }

    public final boolean isVerified() {
        return verified;
    }

    /**
     * True whenever the password is empty, which includes sessions whose credentials were never
     * set and every session after reset; writeStatusTo reports it as attribute g.
     */
    public final boolean hasNoPassword() {
        if (password.length() == 0)
            return true;
        return false;
    }

    /**
     * Returns a snapshot array; ConcurrentHashMap iteration is weakly consistent, so sessions
     * registered or removed during the copy may or may not appear.
     */
    public static BuddySession[] getAll() {
        return (BuddySession[]) sessions.values().toArray(new BuddySession[0]);
    }

    public final String getAvatar() {
        return avatar;
    }

    /**
     * As with setVerified, both nodes are patched unconditionally and a failure leaves only the
     * field updated.
     */
    public final void setAvatar(String s) {
        try {
            avatar = s;
            userXmlPrimary.getAttribute("avatar").setValue(avatar);
            userXmlSecondary.getAttribute("avatar").setValue(avatar);
        } catch (Exception e) {
        }
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Ready can only become true for a verified session. For example setReady(true) before
     * setVerified(true) stores false, and it is not re-evaluated when verification arrives later.
     */
    public final void setReady(boolean ready) {
        if (verified & ready)
            this.ready = true;
        else
            this.ready = false;
    }

    /**
     * Unlike hasNoPassword this also requires a login, so it is false before setCredentials and
     * after reset.
     */
    public final boolean isPendingGuest() {
        if (loggedIn && password.length() == 0)
            return true;
        return false;
    }

    /**
     * Looks up by the same key object passed to register; ConcurrentHashMap throws on a null key.
     */
    public static BuddySession find(Object obj) {
        return (BuddySession) sessions.get(obj);
    }

    /**
     * Replaces any session already stored under the key.
     */
    public static void register(Object obj, BuddySession session) {
        sessions.put(obj, session);
    }

    /**
     * Returns the removed session, or null when nothing was registered under the key.
     */
    public static BuddySession unregister(Object obj) {
        return (BuddySession) sessions.remove(obj);
    }

    /**
     * Writes the public view of this session onto the given node and returns that same node. Flags
     * are encoded as 1 or 0, m depends on the current room treating this session as an admin, and
     * the profile XML is appended as a child. The ps position is added only while the server's
     * visual avatar chat is enabled.
     */
    public final XmlNode writeStatusTo(XmlNode xmlnode) {
        xmlnode.setAttribute("name", name);
        xmlnode.setAttribute("status", status);
        xmlnode.setAttribute("g", hasNoPassword() ? "1" : "0");
        xmlnode.setAttribute("a", verified ? "1" : "0");
        xmlnode.setAttribute("s", active ? "1" : "0");
        xmlnode.setAttribute("m", (handler != null) && handler.isAdminUser(this) ? "1" : "0");
        xmlnode.setAttribute("avatar", avatar);
        xmlnode.setAttribute("nickname", profile.getNickname());
        xmlnode.setAttribute("av", avEnabled ? "1" : "0");
        xmlnode.setAttribute("c", capabilities);
        xmlnode.setAttribute("chatmode", (new StringBuilder()).append(chatMode).toString());
        xmlnode.setAttribute("avid", avatarId);
        xmlnode.addChild(profile.toXml());
        if (server.getVisualAvatarChat().isEnabled()) {
            // In the matching chat mode the stored video parameters are reported; setVideoParams
            // stores them only in that mode.
            if (chatMode == ServerBootstrap.stateFive)
                xmlnode.setAttribute("ps", videoParams);
            else {
                // outside this chat mode a random position is reported
                Random random = new Random(System.currentTimeMillis());
                // Each coordinate is an absolute remainder plus an offset: nextInt() % 400 lies in
                // -399..399, so x falls in 200..599 and y in 150..449; a draw of -123 gives x 323.
                // Seeding with the clock means two calls in the same millisecond produce the same
                // position.
                xmlnode.setAttribute("ps", (new StringBuilder()).append(Math.abs(random.nextInt() % 400) + 200).append(",").append(Math.abs(random.nextInt() % 300) + 150).toString());
            }
        }
        return xmlnode;
    }

    public final XmlNode writePrefixTo(XmlNode xmlnode) {
        // Formats the prefix as ip(location); with the default location the value ends in
        // (Unknown).
        xmlnode.setAttribute("p", (new StringBuilder()).append(ip).append("(").append(location).append(")").toString());
        return xmlnode;
    }

    public final boolean isSilentLogin() {
        return silentLogin;
    }

    public final void setSilentLogin(boolean silent) {
        silentLogin = silent;
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }

    public final void setAvEnabled(boolean avEnabled) {
        try {
            this.avEnabled = avEnabled;
            if (userXmlPrimary != null)
                userXmlPrimary.getAttribute("av").setValue(avEnabled ? "1" : "0");
            if (userXmlSecondary == null)
                return;
            userXmlSecondary.getAttribute("av").setValue(avEnabled ? "1" : "0");
        } catch (Exception e) {
        }
    }

    public final boolean isAvEnabled() {
        return avEnabled;
    }

    /**
     * Must run before getCryptoToken or encrypt, which use the cipher created here; calling it
     * again replaces the cipher with a newly keyed one.
     */
    public final void initCrypto() {
        crypto = new KeyCipher();
        crypto.regenerateKeys();
    }

    public final String getCryptoToken() {
        return crypto.getModulusString();
    }

    public final String encrypt(String data) {
        return crypto.decrypt(data);
    }

    /**
     * On any failure the input is returned unchanged, so an encoding error looks the same to the
     * caller as passthrough; the key comes from setCryptoKey.
     */
    public final String encryptWithKey(String data) {
        String result = data;
        try {
            result = KeyCipher.xorEncode(data, cryptoKey);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirrors encryptWithKey with the same key and the same fall-back to the unchanged input.
     */
    public final String decryptWithKey(String data) {
        String result = data;
        try {
            result = KeyCipher.xorDecode(data, cryptoKey);
        } catch (Exception e) {
        }
        return result;
    }

    public final void setCryptoKey(String key) {
        cryptoKey = key;
    }

    public final String getCapabilities() {
        return capabilities;
    }

    /**
     * Unlike the other setters, the cached nodes are patched only when both exist; if either is
     * missing, neither is updated.
     */
    public final void setCapabilities(String s) {
        try {
            capabilities = s;
            if (userXmlPrimary == null || userXmlSecondary == null)
                return;
            userXmlPrimary.getAttribute("c").setValue(capabilities);
            userXmlSecondary.getAttribute("c").setValue(capabilities);
        } catch (Exception e) {
        }
    }

    public final void setHidden(boolean flag) {
        hidden = flag;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /**
     * Keeps the list free of duplicates by checking before adding.
     */
    public final void addIgnored(String s) {
        if (!isIgnored(s))
        { ignoreList.add(s); }
    }

    /**
     * Returns true only when the name was present and removed; matching uses String.equals, so it
     * is case-sensitive.
     */
    public final boolean removeIgnored(String s) {
        return isIgnored(s) && ignoreList.remove(s);
    }

    private boolean isIgnored(String name) {
        return ignoreList.contains(name);
    }

    /**
     * Returns a copy, so callers can iterate it while the list changes.
     */
    public final String[] getIgnoredList() {
        return (String[]) ignoreList.toArray(new String[0]);
    }

    /**
     * Merges the stored buddy list into the in-memory groups: unknown groups are created and
     * members not already present are added, but nothing is removed. Each member gets id, cid and
     * a flag that is true when attribute b equals 1 ignoring case. The st attribute is parsed
     * before the loop, so a non-numeric value throws NumberFormatException before any group
     * changes.
     */
    public final void syncFromServer() {
        if (buddyList != null && server.isBuddyListEnabled()) {
            BuddyList buddies = buddyList;
            XmlNode listNode = buddies.getBuddyList();
            int st = Integer.parseInt(listNode.getAttribute("st").getValue());
            List groupNodes = listNode.getChildren();
            for (Iterator iter = groupNodes.iterator(); iter.hasNext();) {
                XmlNode groupNode = (XmlNode) iter.next();
                String groupId = groupNode.getAttribute("id").getValue();
                ChatGroup group;
                if (!buddies.hasGroup(groupId)) {
                    group = new ChatGroup(groupId);
                    buddies.addGroup(group);
                } else {
                    group = buddies.getGroup(groupId);
                }
                List memberNodes = groupNode.getChildren();
                for (Iterator memberIter = memberNodes.iterator(); memberIter.hasNext();) {
                    XmlNode memberNode = (XmlNode) memberIter.next();
                    String memberId = memberNode.getAttribute("id").getValue();
                    String cid = memberNode.getAttribute("cid").getValue();
                    boolean flag = memberNode.getAttribute("b").getValue().equalsIgnoreCase("1");
                    if (!group.hasMember(memberId))
                        group.addMember(new UserRecord(memberId, cid, flag));
                }
            }
            buddies.setStatus(st);
        }
        // Settings always load; the extended profile and the video profile load only when the
        // server enables them.
        if (server.isExtendedProfileEnabled())
            profile.load();
        settings.load();
        if (videoProfile != null && server.isVideoProfileEnabled())
            videoProfile.load();
    }

    /**
     * Loads the user's XML file once and caches it until reset clears it. A missing file, or one
     * that fails to parse, is replaced by a new document with an empty UserInfo root that is
     * written to disk at once, so unreadable content is overwritten.
     */
    public final Document getUserDoc() {
        if (userDoc == null) {
            File file = new File(getXmlPath());
            Element rootElement = null;
            if (file.exists()) {
                try {
                    userDoc = XmlDocuments.parse(file);
                } catch (Exception e) {
                    rootElement = new Element("UserInfo");
                    userDoc = new Document(rootElement);
                    XmlDocuments.write(userDoc, getXmlPath());
                }
            } else {
                rootElement = new Element("UserInfo");
                userDoc = new Document(rootElement);
                XmlDocuments.write(userDoc, getXmlPath());
            }
        }
        return userDoc;
    }

    /**
     * Puts profile and settings, plus buddy list and video profile when enabled, under a fresh
     * UserInfo node; the buddy list is built with true here, while reset saves it built with
     * false.
     */
    public final XmlNode buildUserXml() {
        XmlNode xmlnode = new XmlNode("UserInfo");
        xmlnode.addChild(profile.toXml());
        xmlnode.addChild(settings.toMessage());
        if (buddyList != null && server.isBuddyListEnabled())
            xmlnode.addChild(buddyList.buildBuddyList(true));
        if (videoProfile != null && server.isVideoProfileEnabled())
            xmlnode.addChild(videoProfile.toBuddyXml());
        return xmlnode;
    }

    public final int getChatMode() {
        return chatMode;
    }

    public final void setChatMode(int i) {
        chatMode = i;
    }

    /**
     * Replaces the root child whose name equals the node's id, then writes the whole document.
     * JDOM removeChild drops only the first matching child, so one old copy is removed per save.
     * The lock keeps concurrent saves of this session from interleaving their edits and writes.
     */
    public final void saveUserXml(XmlNode xmlnode) {
        synchronized (saveLock) {
            Document document = getUserDoc();
            Element element = document.getRootElement();
            if (element.getChild(xmlnode.getId()) != null)
                element.removeChild(xmlnode.getId());
            element.addContent(XmlUtil.toElement(xmlnode));
            XmlDocuments.write(document, getXmlPath());
        }
    }

    /**
     * Batch form of saveUserXml that edits the document for every node and writes the file once;
     * an empty list skips both loading and writing.
     */
    private void saveAll(List list) {
        synchronized (saveLock) {
            if (list.size() > 0) {
                Document document = getUserDoc();
                Element element = document.getRootElement();
                XmlNode xn;
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    xn = (XmlNode) iter.next();
                    if (element.getChild(xn.getId()) != null)
                        element.removeChild(xn.getId());
                    element.addContent(XmlUtil.toElement(xn));
                }
                XmlDocuments.write(document, getXmlPath());
            }
        }
    }

    /**
     * Ends the login while keeping the connection key, token and server. Other online sessions
     * with av enabled drop this user's name from their ignore lists, a verified user's record is
     * removed from the server, and when flag is true the server's unregisterUser and monitorEvent
     * are also called. The user then leaves any room before data is persisted and fields are
     * cleared.
     */
    public final void reset(boolean flag) {
        if (server != null) {
            BuddySession buddysession = null;
            BuddySession abuddysession[] = server.getOnlineUsers();
            for (int i = 0, j = abuddysession.length; i < j; i++) {
                buddysession = abuddysession[i];
                if (buddysession.avEnabled && !buddysession.equals(this))
                    buddysession.removeIgnored(name);
            }
            if (verified)
                server.removeUserRecord(connectionKey);
            if (flag) {
                server.unregisterUser(connectionKey);
                server.messageBroadcaster.monitorEvent(this, 7);
            }
        }
        if (handler != null)
            handler.removeUser(this, 0);
        // persist the user's data before clearing the session
        if (name.length() > 0 && !hasNoPassword()) {
            // Only users with a name and a password are saved, and this must precede clearing
            // name, because getXmlPath derives the file name from it.
            List vector = new ArrayList();
            if (buddyList != null && server.isBuddyListEnabled()) {
                vector.add(buddyList.buildBuddyList(false));
                buddyList.setStatus(1);
            }
            if (videoProfile != null && server.isVideoProfileEnabled())
                vector.add(videoProfile.toBuddyXml());
            vector.add(profile.toXml());
            vector.add(settings.toMessage());
            saveAll(vector);
        }
        // Clearing xmlPath and userDoc makes the next login derive a new path from the new name
        // and load that file afresh, and the new helper objects discard the old user's data.
        // chatMode, hidden, ready, ip, location, sender and the crypto fields are not cleared
        // here.
        name = "";
        password = "";
        handler = null;
        loggedIn = false;
        verified = false;
        active = false;
        silentLogin = false;
        avEnabled = false;
        ignoreList = new Vector();
        profile = new ProfileStore(this);
        settings = new TalkStyle(this);
        xmlPath = "";
        userDoc = null;
        capabilities = "";
        userXmlPrimary = null;
        userXmlSecondary = null;
        avatar = "";
        status = "0";
        buddyList = new BuddyList(this);
        avatarId = "";
        videoProfile = new VideoProfileState(this);
    }

    /**
     * Derives the path once from the lower-cased name and caches it. File.getName returns only the
     * last path component, so a name such as a/b gives b.xml, which differs from a/b.xml and is
     * rejected with IllegalArgumentException.
     */
    private String getXmlPath() {
        if (xmlPath.length() == 0) {
            String fileName = (new StringBuilder()).append(name.toLowerCase()).append(".xml").toString();
            if (!fileName.equals(new File(fileName).getName()))
                throw new IllegalArgumentException((new StringBuilder()).append("invalid user name: ").append(name).toString());
            xmlPath = (new StringBuilder()).append(server.getDataDir()).append(ServerBootstrap.fileSeparator).append(fileName).toString();
        }
        return xmlPath;
    }

    public final Object getConnectionKey() {
        return connectionKey;
    }

    public final void setSender(ClientSession session) {
        sender = session;
    }

    public final ClientSession getSender() {
        return sender;
    }

    /**
     * Requires setSender to have been called first.
     */
    public final void sendXml(XmlNode xmlnode) {
        sender.send(xmlnode);
    }

    public final void setAvatarId(String s) {
        try {
            avatarId = s;
            if (userXmlPrimary != null)
                userXmlPrimary.getAttribute("avid").setValue(avatarId);
            if (userXmlSecondary == null)
                return;
            userXmlSecondary.getAttribute("avid").setValue(avatarId);
        } catch (Exception e) {
        }
    }

    public final VideoProfileState getVideoProfile() {
        return videoProfile;
    }

    /**
     * Stores the parameters only while visual avatar chat is enabled and the chat mode matches;
     * otherwise the call is ignored. setAttribute is used here, so ps is added to a cached node
     * even if that node was built without it.
     */
    public final void setVideoParams(String s) {
        if (server.getVisualAvatarChat().isEnabled()) {
            if (chatMode == ServerBootstrap.stateFive) {
                try {
                    videoParams = s;
                    if (userXmlPrimary != null)
                        userXmlPrimary.setAttribute("ps", videoParams);
                    if (userXmlSecondary == null)
                        return;
                    userXmlSecondary.setAttribute("ps", videoParams);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Snapshots the current state into the two cached u nodes, so it must run after the login
     * fields are set; later changes reach the nodes only through the setters. Both nodes get the
     * status attributes, the buddy status and, when enabled, the video profile, and only the
     * secondary gets the ip prefix. Failures while building the primary are swallowed and leave it
     * as far as it got, while failures building the secondary propagate.
     */
    public final void buildUserXmlNodes() {
        try {
            userXmlPrimary = new XmlNode("u");
            userXmlPrimary = writeStatusTo(userXmlPrimary);
            if (buddyList != null)
                userXmlPrimary = buddyList.applyStatus(userXmlPrimary);
            if (videoProfile != null && server.isVideoProfileEnabled())
                userXmlPrimary = videoProfile.writeTo(userXmlPrimary);
        } catch (Exception e) {
        }
        userXmlSecondary = new XmlNode("u");
        userXmlSecondary = writeStatusTo(userXmlSecondary);
        userXmlSecondary = writePrefixTo(userXmlSecondary);
        if (buddyList != null)
            userXmlSecondary = buddyList.applyStatus(userXmlSecondary);
        if (videoProfile != null && server.isVideoProfileEnabled())
            userXmlSecondary = videoProfile.writeTo(userXmlSecondary);
        profile.setUserName(name);
    }

    /**
     * Chooses which cached node a viewer sees. A null or non-qualifying viewer gets the primary; a
     * qualifying viewer gets the secondary, or null if it has not been built, with no fall-back to
     * the primary.
     */
    public final XmlNode getUserXmlFor(BuddySession viewer) {
        XmlNode xmlnode = null;
        if (viewer != null) {
            // verified viewers and admins of the room get the node with the prefix attribute
            if (viewer.verified || server.isModeratorSeeIp() && handler != null && handler.isAdminUser(viewer)) {
                if (userXmlSecondary != null)
                    xmlnode = userXmlSecondary;
                return xmlnode;
            }
        }
        if (userXmlPrimary != null)
            xmlnode = userXmlPrimary;
        return xmlnode;
    }

    public final String getClientVersion() {
        return clientVersion;
    }

    public final void setClientVersion(String s) {
        clientVersion = s;
    }

    public final XmlNode getUserXmlSecondary() {
        return userXmlSecondary;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String s) {
        sessionId = s;
    }

    public final long getLastSeen() {
        return lastSeen;
    }

    public final void setLastSeen(long time) {
        lastSeen = time;
    }

    /**
     * Returns 1 on the first call and grows by one per call, atomically across threads.
     */
    public final long nextSequence() {
        return sequence.incrementAndGet();
    }

    public final boolean hasPendingMessage(String s) {
        return pendingMessages.contains(s);
    }

    public final int getPendingMessageCount() {
        return pendingMessages.size();
    }

    public final void clearPendingMessages() {
        pendingMessages.clear();
    }

    /**
     * Duplicates are kept, and hasPendingMessage matches with equals.
     */
    public final void addPendingMessage(String s) {
        pendingMessages.add(s);
    }

    public final Object getMonitor() {
        return monitor;
    }

    /**
     * Process-wide map from connection key to session, shared by every instance.
     */
    private static ConcurrentHashMap sessions = new ConcurrentHashMap();

    private boolean ready = false;
    private boolean silentLogin = false;
    private boolean avEnabled = false;
    private KeyCipher crypto;
    private String cryptoKey = "";
    private String capabilities = "";
    private ChatGroup3 server = null;
    private Vector ignoreList = new Vector();
    private String avatar = "";
    private String status = "0";
    private ClientSession sender;
    public long version = 0L;
    public TalkStyle settings;
    /**
     * Cached u node shown to most viewers; null until buildUserXmlNodes runs and again after
     * reset.
     */
    public XmlNode userXmlPrimary = null;
    /**
     * Same content as the primary node plus the p attribute with ip and location.
     */
    public XmlNode userXmlSecondary = null;
    public BuddyList buddyList;
    private String avatarId = "";
    private VideoProfileState videoProfile;
    private String videoParams = "";
    /**
     * Held by saveUserXml and saveAll while they edit and write the user document.
     */
    private final Object saveLock = new Object();
    private String clientVersion = "";
    private String sessionId = "";
    public ProfileStore profile;
    /**
     * Loaded lazily by getUserDoc.
     */
    private Document userDoc = null;
    /**
     * Empty means not yet derived; getXmlPath fills it from the current name.
     */
    private String xmlPath = "";
    private String ip = "";
    private String location = "Unknown";
    private long createdTime;
    private boolean hidden = false;
    private int chatMode = 0;
    private long lastSeen = 0L;
    private AtomicLong sequence = new AtomicLong(0L);
    private ArrayList pendingMessages = new ArrayList();
    private final Object monitor = new Object();

    /**
     * Current room, or null while the user is in none.
     */
    private Room handler = null;
    private long lastUpdate;
    private long lastActivity = 0L;
    private final String token;
    private boolean loggedIn = false;
    private String name = "";
    private String password = "";
    private boolean verified = false;
    private boolean active = false;
    private boolean enabled = true;
    /**
     * Key under which this session is registered with the server; kept across reset.
     */
    private Object connectionKey = null;
}
