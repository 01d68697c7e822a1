/*
 * Holds the monitor entries (ChatGroup2) attached to one room and fans room messages out to the
 * client connections that own them. Entries are found by app key through ServerBootstrap. Adding
 * and removing go through the group's monitor registry first, then update both the local list and
 * the entry's member list, so the link runs both ways. Operations are gated on the group's remote
 * controller flag and the local enabled flag, and failures are reported as small integer codes.
 * toXml and toXmlMonitorList serialize the current entries.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class RoomMonitor
{
    /**
     * 存放属于该监控大厅的所有【后台用户】列表
     */
    private Vector monitors = new Vector();
    
    /**
     * Starts true, so add and broadcast work before setMonitoring runs; setMonitoring only ever
     * assigns it true.
     */
    private boolean enabled = true;
    
    /**
     * Starts false and changes only through setMonitoring.
     */
    private boolean privateEnabled = false;
    
    private Room ref = null;

    public RoomMonitor(final Room aRoom)
    {
        ref = aRoom;
    }

    /**
     * Only turns monitoring on: when isRemoteControllerEnabled is off or isOpen is false the call returns early, and
     * enabled and privateEnabled keep their old values.
     */
    public final void setMonitoring(final boolean isOpen, final boolean openPrivate)
    {
        if (!ref.getServer().isRemoteControllerEnabled() || !isOpen) return;
        // The registry's loadRoomMonitors receives this monitor before the flags are updated.
        ref.getServer().getMonitorRegistry().loadRoomMonitors(this);
        enabled = isOpen;
        privateEnabled = openPrivate;
    }

    /**
     * 加入一个后台用户账号到监控大厅
     * @param aKey userKey
     * @param aTitle 后台用户名称
     * @return 操作结果代码
     * <p>0 -- 操作成功
     * <br>1 -- 常规错误
     * <br>2 -- 监控已经关闭
     * <br>3 -- 没有权限
     * <br>4 -- 该后台用户已经添加
     * <br>5 -- 人数已经达到系统最大限制
     * </p>
     */
    public final int addMonitor(final BuddySession manager,
                                final String aKey, final String aTitle)
    {
        // The checks run in order: disabled gives 2; no permission gives 3 (the user must be
        // verified or an admin of their current room); a full group gives 5 (when max > 0 and room
        // entries reach it, e.g. max 100 with 100 entries); an existing entry that has members
        // gives 4; a null entry from the registry gives 1. Any exception, including one from an
        // unknown app key, returns 1.
        int result = 0;
        try {
            if (!ref.getServer().isRemoteControllerEnabled() || !enabled) {
                return 2;
            }

            if (!manager.isVerified() &&
                (manager.getHandler() == null ||
                 !manager.getHandler().isAdminUser(manager))) {
                return 3;
            }

            int max = manager.getServer().getGateway().getConfig().getMaxUsers();
            if (max > 0 && (manager.getServer().countRoomEntries() >=
                            manager.getServer().getGateway().getConfig().getMaxUsers())) {
                return 5;
            }

            ClientConnection app = ServerBootstrap.findAppByKey(aKey);
            ChatGroup2 currentEntry = app.findEntry(aTitle);

            if (currentEntry != null && currentEntry.getMembers().length > 0) {
                return 4;
            }

            ServiceBase service = ref.getServer().getMonitorRegistry();
            ChatGroup2 entry = service.addRoomMonitor(ref.getId(), aKey, aTitle);

            if (entry == null) {
                return 1; /* 账号不存在 */
            }

            // An existing entry with no members is reused in place of the registry's new one, and
            // only a brand-new entry is added to the app.
            if (currentEntry == null) {
                currentEntry = entry;
                app.addEntry(currentEntry);
            }
            attachMonitor(currentEntry);
            return result;

        } catch (Exception ex) {
            return 1;
        }
    }

    public final void attachMonitor(final ChatGroup2 entry)
    {
        monitors.add(entry);
        entry.addMember(this);
    }

    /**
     * 从监控大厅中删除一个后台用户账号
     * @param aKey 平台
     * @param aTitle 后台用户名
     * @param force 是否强制删除
     * @return 操作结果代码
     * <p>0 -- 操作成功
     * <br>1 -- 常规错误
     * <br>3 -- 没有权限
     * <br>4 -- 该后台用户没有添加
     * </p>
     */
    public final int removeMonitor(BuddySession manager,
                                   final String aKey, String aTitle, final boolean force)
    {
        int result = 0;
        try {
            // force skips the permission check and, further down, the removal of an emptied entry
            // from its app. An entry matches when its title equals aKey exactly and its lower key
            // equals aTitle ignoring case.
            if (!force && !manager.isVerified() &&
                (manager.getHandler() == null ||
                 !manager.getHandler().isAdminUser(manager))) {
                return 3;
            }

            ChatGroup2[] items = getEntries();
            int length = items.length;
            boolean found = false;
            for(int i = 0; i < length; i++) {
                ChatGroup2 aItem = items[i];
                if (aItem.getTitle().equals(aKey) &&
                    aItem.getLowerKey().equalsIgnoreCase(aTitle)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return 4;
            }

            ServiceBase service = ref.getServer().getMonitorRegistry();
            ChatGroup2 entry = null;
            items = getEntries();
            length = items.length;
            for(int i = 0; i < length; i++) {
                ChatGroup2 aItem = items[i];
                if (aItem.getTitle().equals(aKey) &&
                    aItem.getLowerKey().equalsIgnoreCase(aTitle)) {
                    entry = aItem;
                    break;
                }
            }
            // The registry is updated first; if that fails, 1 is returned and the local links stay
            // unchanged.
            if (!service.removeRoomMonitor(ref.getId(), entry.getId())) {
                return 1;
            }
            monitors.remove(entry);
            entry.removeMember(this);

            if (!force) {
                // Once the last member is gone, the entry is removed from its app through the
                // registry service.
                if (entry.getMembers().length == 0) {
                    ClientConnection app = ServerBootstrap.findAppByKey(aKey);
                    app.removeEntry(
                        entry,
                        service);
                }
            }
            return result;

        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Returns a snapshot array, so callers can iterate while the Vector changes.
     */
    public final ChatGroup2[] getEntries()
    {
        return (ChatGroup2[]) monitors.toArray(new ChatGroup2[0]);
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final Room getRoom()
    {
        return ref;
    }

    public final void broadcastMonitors(final XmlNode message, final String except)
    {
        // Entries that are not visible or not permanent are skipped, as are the except key
        // (ignoring case) and entries with an unknown app. Entries are then grouped per
        // connection, so each connection gets one clone whose "msgr" lists its entries' lower
        // keys, each followed by a comma; for example, keys a and b on one connection give "a,b,".
        if (!ref.getServer().isRemoteControllerEnabled() || !enabled) return;
        Hashtable localList = new Hashtable();
        ChatGroup2[] items = getEntries();
        int len = items.length;
        for(int i = 0; i < len; i++) {
            ChatGroup2 entry = items[i];
            if (!entry.isVisible() || !entry.isPermanent()) continue;
            if (except != null && entry.getLowerKey().equalsIgnoreCase(except)) continue;
            ClientConnection bot = ServerBootstrap.findAppByKey(entry.getTitle());
            if (bot == null) continue;
            StringBuffer sb = (StringBuffer) localList.get(bot);
            if (sb == null) {
                sb = new StringBuffer();
                localList.put(bot, sb);
            }
            sb.append(items[i].getLowerKey());
            sb.append(",");
        }

        for(Iterator iterator = localList.keySet().iterator(); iterator.hasNext();) {
            ClientConnection bot = (ClientConnection) iterator.next();
            StringBuffer sb = (StringBuffer) localList.get(bot);

            XmlNode localMessage = message.clone();
            // "t" carries the connection's level and "a" its nickname.
            localMessage.setAttribute("t", bot.getLevel() + "");
            localMessage.setAttribute("a", bot.getNickname());
            localMessage.setAttribute("msgr", sb.toString());

            bot.sendMessage(localMessage);
        }
    }

    public final boolean isPrivateEnabled()
    {
        // Private monitoring counts as on only while isRemoteControllerEnabled is also on.
        if (ref.getServer().isRemoteControllerEnabled() && privateEnabled) return true;
        return false;
    }

    /**
     * "e" and "ep" give the two flags, with "ep" also requiring the remote controller. Each entry
     * with a known app adds an "m" child, where "at" is visibility and "e" is permanence.
     */
    public final XmlNode toXml()
    {
        XmlNode root = new XmlNode("rmtl");
        root.setAttribute("e", enabled ? "1" : "0");
        root.setAttribute("ep", isPrivateEnabled()? "1" : "0");

        ChatGroup2[] items = getEntries();
        for(int i = 0; i < items.length; i++) {
            ChatGroup2 entry = items[i];
            ClientConnection bot = ServerBootstrap.findAppByKey(entry.getTitle());
            if (bot == null) continue;
            XmlNode child = new XmlNode("m");
            child.setAttribute("bid", bot.getToken());
            child.setAttribute("ba", bot.getNickname());
            child.setAttribute("id", entry.getId());
            child.setAttribute("msgr", entry.getLowerKey());
            child.setAttribute("at", entry.isVisible()?"1":"0");
            child.setAttribute("e", entry.isPermanent()?"1":"0");

            root.addChild(child);
        }
        return root;
    }

    public final XmlNode toXmlMonitorList()
    {
        XmlNode root = new XmlNode("room-monitor-list");
        root.setAttribute("enable", enabled ? "On" : "Off");
        root.setAttribute("enablePrivate", isPrivateEnabled()? "On" : "Off");

        ChatGroup2[] items = getEntries();
        for(int i = 0; i < items.length; i++) {
            ChatGroup2 entry = items[i];
            ClientConnection bot = ServerBootstrap.findAppByKey(entry.getTitle());
            if (bot == null) continue;

            // The element name embeds the entry id, so each child's tag differs per id.
            XmlNode child = new XmlNode("monitor" + entry.getId());
            child.setAttribute("botId", bot.getToken());

            root.addChild(child);
        }
        return root;
    }
}
