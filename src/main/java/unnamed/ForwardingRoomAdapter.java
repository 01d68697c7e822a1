package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Forwards every operation to an XmlDataStore bound to the same room.
 */
public final class ForwardingRoomAdapter extends ServiceBase
{
	private XmlDataStore delegate;

    public ForwardingRoomAdapter(ChatGroup3 room)
    {
    	// The room is set on this adapter before the delegate exists, and both get the same room
    	// object.
    	setRoom(room);
    	delegate = new XmlDataStore();
    	delegate.setRoom(room);
    }

	@Override
	public final boolean authorize(String name, String password, boolean includeFrozen)
	{
		return delegate.authorize(name,password,includeFrozen);
	}

	@Override
	public final boolean checkPassword(String username, String password)
	{
		return delegate.checkPassword(username,password);
	}

	@Override
	public final boolean canJoin(String from, String name)
	{
		return delegate.canJoin(from,name);
	}

	@Override
	public final ClientConnection createBot(String botClassName, String params, boolean hiddenUser)
	{
		return delegate.createBot(botClassName,params,hiddenUser);
	}

	@Override
	public final void clear()
	{
		delegate.clear();
	}

	@Override
	public final ChatGroup2 findAccount(String username, String proxyid, String from)
	{
		return delegate.findAccount(username,proxyid,from);
	}

    @Override
    public final void setUsers(Vector users)
    {
    	delegate.setUsers(users);
    }

    @Override
    public final void setCallback(RoomMonitor cb)
    {
        delegate.setCallback(cb);
	}
    
    @Override
    public final void setLimits(int maxClient, int maxRoom, int maxBot)
    {
    	delegate.setLimits(maxClient,maxRoom,maxBot);
    }

	@Override
	public final boolean isStarted()
	{
		return delegate.isStarted();
	}

    @Override
    public final boolean isRunning()
    {
        return delegate.isRunning();
    }

    @Override
    public final void reload()
    {
    	delegate.reload();
	}

	/**
	 * Returns whatever count the delegate gives; an IOException from reading the settings is
	 * passed up to the caller unchanged.
	 */
	@Override
	public final int loadSettings(String path, String mainPath, boolean link)
		throws IOException
	{
		return delegate.loadSettings(path,mainPath, link);
	}

    /**
     * Errors from writing the settings reach the caller as IOException, with nothing caught or
     * wrapped here.
     */
    @Override
    public final int saveSettings(String mainDir, String sub, String type)
    	throws IOException
    {
        return delegate.saveSettings(mainDir, sub, type);
    }

    @Override
    public final boolean isOnline(String name)
    {
        return delegate.isOnline(name);
    }


    /**
     * The taken and isInit flags are handed on as given; this adapter adds no check of its own
     * before the delegate stores the user.
     */
    @Override
    public final boolean addUser(String name, String pass, boolean taken, boolean isInit)
    {
        return delegate.addUser(name, pass, taken, isInit);
    }

    @Override
    public final void stop()
    {
    	delegate.stop();
    }

	@Override
	public final boolean removeUser(String username)
	{
		return delegate.removeUser(username);
	}

    @Override
    public final boolean isFrozen(String name)
    {
        return delegate.isFrozen(name);
    }

    @Override
    public final boolean isBlocked(String name)
    {
        return delegate.isBlocked(name);
    }

    @Override
    public final String[] listUsers()
    {
		return delegate.listUsers();
	}

	@Override
	public final boolean isAdmin(String name)
	{
		return delegate.isAdmin(name);
	}

    @Override
    public final String[] listRooms()
    {
    	return delegate.listRooms();
    }

	@Override
	public final boolean isMuted(String name)
	{
        return delegate.isMuted(name);
	}

	@Override
	public final boolean isKicked(String name)
	{
		return delegate.isKicked(name);
	}

	@Override
	public final boolean isBanned(String name)
	{
		return delegate.isBanned(name);
	}

	@Override
	public final boolean isSilenced(String name)
	{
		return delegate.isSilenced(name);
	}

	/**
	 * The meaning of the allow flag is left entirely to the delegate.
	 */
	@Override
	public final boolean allowsAccess(String addr, boolean allow)
	{
		return delegate.allowsAccess(addr,allow);
	}

	@Override
	public final boolean removeRoom(Room chatroom)
	{
		return delegate.removeRoom(chatroom);
	}

	@Override
	public final boolean addRoom(Room chatroom)
	{
		return delegate.addRoom(chatroom);
	}

	@Override
	public final boolean deleteRoom(String id)
	{
		return delegate.deleteRoom(id);
	}
}
