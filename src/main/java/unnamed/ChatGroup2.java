/*
 * Holds a chat group's id, title, lowercased key, visibility and permanence flags, plus a
 * synchronized list of room monitors that members join and leave. getMembers returns an array
 * snapshot, so callers can loop over it while other threads add or remove members.
 */
package unnamed;

import java.util.Vector;

public final class ChatGroup2
{
    private String     id;

    private String     title;

    private String    lowerKey = "";

    private boolean visible = false;
    
    private boolean permanent = false;

    private Vector     members;

    public ChatGroup2(String id, String title, String key, boolean st, boolean permanent)
    {
        this.id = id;
        this.title = title;
        // The key is stored lowercased, so a null key throws a NullPointerException here.
        this.lowerKey = key.toLowerCase();
        this.visible = st;
        this.permanent = permanent;
        members = new Vector();
    }

    public final String getLowerKey()
    {
        return this.lowerKey;
    }

    public final boolean isVisible()
    {
        return this.visible;
    }

    public final void show(boolean st)
    {
        visible = st;
    }

    public final String getId()
    {
        return id;
    }

    public final RoomMonitor[] getMembers()
    {
        return (RoomMonitor[])members.toArray(new RoomMonitor[0]);
    }

    public final void addMember(RoomMonitor info)
    {
        members.add(info);
    }

    public final void removeMember(RoomMonitor info)
    {
        members.remove(info);
    }

    public final String getTitle()
    {
        return title;
    }
    
    public final boolean isPermanent()
    {
        return permanent;
    }
    
    public final void setPermanent(boolean permanent)
    {
        this.permanent = permanent;
    }
        
}
