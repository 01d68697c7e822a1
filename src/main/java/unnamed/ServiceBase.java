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

	public boolean canJoin(String screenName, String memberGuid) {
		return false;
	}

	public boolean addUser(String screenName, String password, boolean isAdmin, boolean isMD5) {
		return false;
	}

	public boolean removeUser(String name) {
		return false;
	}

	public boolean isOnline(String name) {
		return false;
	}

	public boolean isAdmin(String name) {
		return false;
	}

	public boolean allowsAccess(String id, boolean isOnline) {

		return true;
	}

	public boolean isBlocked(String id) {
		return false;
	}

	public boolean isSilenced(String id) {
		return false;
	}

	public boolean isKicked(String id) {
		return false;
	}

	public boolean authorize(String id, String password, boolean isMD5) {
		return false;
	}

	public boolean checkPassword(String name, String password) {
		return false;
	}

	public void clear() {
	}

	public ClientConnection createBot(String roomId, String name, boolean isBlocking) {
		return null;
	}

	public ChatGroup2 findAccount(String name, String seed, String response) {
		return null;
	}

	public boolean isFrozen(String id) {
		return false;
	}

	public String[] listRooms() {
		return null;
	}

	public String[] listUsers() {
		return null;
	}

	public boolean addRoom(Room room) {
		return false;
	}

	public boolean removeRoom(Room room) {
		return false;
	}

	public boolean deleteRoom(String id) {
		return false;
	}

	public boolean isBanned(String name) {
		return false;
	}

	public boolean isMuted(String name) {
		return false;
	}

	public int loadSettings(String name, String password, boolean isMD5) throws IOException {
		return 0;
	}

	public int saveSettings(String config, String fileName, String dir) throws IOException {
		return 0;
	}

	public boolean isRunning() {
		return false;
	}

	public void reload() {
	}

	public void setCallback(RoomMonitor callback) {
	}

	public void setLimits(int maxTalkLength, int maxRoomsCount, int maxConnectionCount) {
	}

	public void setUsers(Vector users) {
	}

	public boolean isStarted() {
		return false;
	}

	public void stop() {
	}

}
