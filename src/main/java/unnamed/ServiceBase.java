/*
 * Holds a ChatGroup3 reference and declares room, bot, ban, member and log operations whose bodies
 * do no work. Boolean methods return false, object methods return null, int methods return 0 and
 * void methods do nothing. setRoomOrder is the one exception and returns true, so a caller sees
 * success there even though nothing changes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Base class for chat services; every method is an empty default.
 * 
 */
public class ServiceBase {

	/** The parent room. * */
	private ChatGroup3 room;

	/** @return the room. */
	public final ChatGroup3 getRoom() {
		return room;
	}

	/**
	 * @param room the room to set.
	 */
	public final void setRoom(ChatGroup3 room) {
		this.room = room;
	}

	public boolean removeRoomMonitor(String roomId, String monitorId) {
		return false;
	}

	public boolean updateBotMonitor(String botId, String monitorId, boolean active, boolean enabled) {
		return false;
	}

	public boolean addBannedIp(String ip) {
		return false;
	}

	public boolean addBannedUser(String name) {
		return false;
	}

	public boolean isMember(String name) {
		return false;
	}

	public boolean setRoomOrder(String order, boolean doAll) {

		return true;
	}

	public boolean initPrivateRoomLog(String roomId) {
		return false;
	}

	public boolean initPublicRoomLog(String roomId) {
		return false;
	}

	public boolean isKicked(String id) {
		return false;
	}

	public boolean setBotPassword(String botId, String password, boolean enabled) {
		return false;
	}

	public boolean removeBotMonitor(String botId, String monitorId) {
		return false;
	}

	public void loadRoomOrder() {
	}

	/**
	 * Returns null, and no bot is created.
	 */
	public ClientConnection createBot(String account, String password, boolean enabled) {
		return null;
	}

	public ChatGroup2 addRoomMonitor(String roomId, String botId, String account) {
		return null;
	}

	public boolean deleteBot(String botId) {
		return false;
	}

	/**
	 * Returns null rather than an empty array, so callers that iterate the result must check for
	 * null.
	 */
	public String[] getBannedUsers() {
		return null;
	}

	public String[] getBannedIps() {
		return null;
	}

	public boolean addRoom(Room room) {
		return false;
	}

	public boolean saveRoom(Room room) {
		return false;
	}

	public boolean deleteRoom(String id) {
		return false;
	}

	public boolean removeBannedIp(String ip) {
		return false;
	}

	public boolean removeBannedUser(String name) {
		return false;
	}

	/**
	 * Returns 0 without reading the name or password, and no IOException is thrown here.
	 */
	public int checkMemberLogin(String name, String password, boolean isMD5) throws IOException {
		return 0;
	}

	public int registerMember(String name, String password, String email) throws IOException {
		return 0;
	}

	public boolean initGroupLog() {
		return false;
	}

	public void reload() {
	}

	public void loadRoomMonitors(RoomMonitor monitor) {
	}

	public void writeOnlineFile(int port, int errPort, int maxP2PCount) {
	}

	public void loadBots(Vector bots) {
	}

	public boolean initManagerLog() {
		return false;
	}

	public void loadRooms() {
	}

}
