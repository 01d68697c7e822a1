/*
 * Implements the ServiceBase operations for one room by passing each overridden call, with its
 * arguments unchanged, to a private XmlDataStore and returning its result. The constructor binds
 * both this adapter and the store to the same room, so every forwarded read or write acts on that
 * room. No state is kept here beyond the delegate, so return values and exceptions come straight
 * from the store.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Forwards every operation to an XmlDataStore bound to the same room.
 */
public final class ForwardingRoomAdapter extends ServiceBase
{
	/**
	 * Assigned once in the constructor and never replaced, so all calls reach the same store
	 * instance.
	 */
	private XmlDataStore delegate;

    public ForwardingRoomAdapter(ChatGroup3 room)
    {
    	setRoom(room);
    	delegate = new XmlDataStore();
    	// The store gets its room before the constructor returns, so it is bound before any
    	// forwarded call can reach it.
    	delegate.setRoom(room);
    }

	@Override
	public final boolean setBotPassword(String botId, String password, boolean enabled)
	{
		return delegate.setBotPassword(botId,password,enabled);
	}

	@Override
	public final boolean removeBotMonitor(String botId, String monitorId)
	{
		return delegate.removeBotMonitor(botId,monitorId);
	}

	@Override
	public final boolean removeRoomMonitor(String roomId, String monitorId)
	{
		return delegate.removeRoomMonitor(roomId,monitorId);
	}

	@Override
	public final ClientConnection createBot(String account, String password, boolean enabled)
	{
		// The connection object comes from the store; this adapter neither registers nor tracks
		// it.
		return delegate.createBot(account,password,enabled);
	}

	@Override
	public final void loadRoomOrder()
	{
		// Loading the room order is left entirely to the store, which keeps the result.
		delegate.loadRoomOrder();
	}

	@Override
	public final ChatGroup2 addRoomMonitor(String roomId, String botId, String account)
	{
		return delegate.addRoomMonitor(roomId,botId,account);
	}

    @Override
    public final void loadBots(Vector bots)
    {
    	delegate.loadBots(bots);
    }

    @Override
    public final void loadRoomMonitors(RoomMonitor monitor)
    {
        delegate.loadRoomMonitors(monitor);
	}
    
    @Override
    public final void writeOnlineFile(int port, int errPort, int maxP2PCount)
    {
    	// The three numbers reach the store in the same order: port, error port, maximum P2P
    	// count.
    	delegate.writeOnlineFile(port,errPort,maxP2PCount);
    }

	@Override
	public final boolean initManagerLog()
	{
		return delegate.initManagerLog();
	}

    @Override
    public final boolean initGroupLog()
    {
        return delegate.initGroupLog();
    }

    @Override
    public final void reload()
    {
    	// Reload is done wholly by the store; this adapter holds no cached data of its own to
    	// refresh.
    	delegate.reload();
	}

	/**
	 * Returns whatever count the delegate gives; an IOException from reading the member file is
	 * passed up to the caller unchanged.
	 */
	@Override
	public final int checkMemberLogin(String name, String password, boolean md5)
		throws IOException
	{
		return delegate.checkMemberLogin(name,password, md5);
	}

    /**
     * Errors from writing the member file reach the caller as IOException, with nothing caught or
     * wrapped here.
     */
    @Override
    public final int registerMember(String name, String password, String email)
    	throws IOException
    {
        return delegate.registerMember(name, password, email);
    }

    @Override
    public final boolean addBannedUser(String name)
    {
        return delegate.addBannedUser(name);
    }


    @Override
    public final boolean updateBotMonitor(String name, String pass, boolean taken, boolean isInit)
    {
        // The taken and isInit flags pass through untouched; what they change is decided by the
        // store.
        return delegate.updateBotMonitor(name, pass, taken, isInit);
    }

    @Override
    public final void loadRooms()
    {
    	delegate.loadRooms();
    }

	@Override
	public final boolean addBannedIp(String ip)
	{
		return delegate.addBannedIp(ip);
	}

    @Override
    public final boolean deleteBot(String botId)
    {
        return delegate.deleteBot(botId);
    }

    @Override
    public final boolean initPrivateRoomLog(String roomId)
    {
        return delegate.initPrivateRoomLog(roomId);
    }

    @Override
    public final String[] getBannedIps()
    {
		// The array is whatever the store returns; nothing is copied or filtered here.
		return delegate.getBannedIps();
	}

	@Override
	public final boolean isMember(String name)
	{
		return delegate.isMember(name);
	}

    @Override
    public final String[] getBannedUsers()
    {
    	return delegate.getBannedUsers();
    }

	@Override
	public final boolean removeBannedUser(String name)
	{
        return delegate.removeBannedUser(name);
	}

	@Override
	public final boolean isKicked(String name)
	{
		return delegate.isKicked(name);
	}

	@Override
	public final boolean removeBannedIp(String ip)
	{
		return delegate.removeBannedIp(ip);
	}

	@Override
	public final boolean initPublicRoomLog(String roomId)
	{
		return delegate.initPublicRoomLog(roomId);
	}

	@Override
	public final boolean setRoomOrder(String addr, boolean allow)
	{
		// The address and the allow flag are passed as one order entry; whether it is saved is
		// reported by the store's boolean.
		return delegate.setRoomOrder(addr,allow);
	}

	@Override
	public final boolean saveRoom(Room chatroom)
	{
		return delegate.saveRoom(chatroom);
	}

	@Override
	public final boolean addRoom(Room chatroom)
	{
		return delegate.addRoom(chatroom);
	}

	@Override
	public final boolean deleteRoom(String id)
	{
		// Success or failure of the delete is the store's boolean result.
		return delegate.deleteRoom(id);
	}
}
