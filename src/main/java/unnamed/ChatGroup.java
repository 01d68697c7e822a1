package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Members are keyed by user id in a ConcurrentHashMap, so each single add, remove or lookup is
 * thread-safe.
 */
public final class ChatGroup
{
    private String            groupId;

    private ConcurrentHashMap members;

    /**
     * Constructor Chat Group
     * 
     * @param groupId
     */
    public ChatGroup(String groupId)
    {
        this.groupId = groupId;
        this.members = new ConcurrentHashMap();
    }

    /**
     * Get Group ID
     * 
     * @return groupID
     */
    public final String getGroupId()
    {
        return groupId;
    }

    /**
     * Add a User to the member List
     * 
     * @param member
     */
    public final void addMember(UserRecord member)
    {
        // Adding a member whose id is already present replaces the earlier record. A null id
        // throws NullPointerException.
        members.put(member.getId(), member);
    }

    /**
     * Check if has the member in list or not
     * 
     * @param userId
     * @return
     */
    public final boolean hasMember(String userId)
    {
        return members.containsKey(userId);
    }

    /**
     * Remove a member record and return it
     * 
     * @param userId
     * @return record if has the member remove before
     */
    public final UserRecord removeMember(String userId)
    {
        return (UserRecord) members.remove(userId);
    }

    /**
     * Return the all members record in this group
     * 
     * @return
     */
    public final UserRecord[] getMembers()
    {
        // Returns a snapshot array. Members added or removed concurrently may or may not appear in
        // it, and later changes never affect it.
        return (UserRecord[]) members.values().toArray(new UserRecord[members.size()]);
    }

    /**
     * Convert the group record to be XML node
     * 
     * @return
     */
    public final XmlNode toRequest()
    {
        XmlNode request;

        // Only the group id is written; members are not included.
        request = new XmlNode("g");
        request.setAttribute("id", groupId);

        return request;
    }
}
