/*
 * Handles server API commands that arrive as XML command nodes. It reads the command type and
 * handles start_group before any group checks. Every other type first needs an existing group with
 * the ServerAPI module on, a client address matching the group's server list, and the group's API
 * password. Room commands go through addRoom and editRoom, broadcast commands send an Announcement
 * to a room, a group or all groups, and query commands answer with a count. Replies are Command
 * nodes carrying the type and a result code, and sendInfo logs each reply's text and asks the
 * session to close once flushed.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

/**
 * This is handler each other command for funcionality,
 * such as startGroup, broadcast all group, others can be the same add, and del room handler
 */
public class ServerCommandHandler implements CommandHandler {
    private static Logger log = Logger.getLogger(ServerCommandHandler.class);
    /**
     * Any exception escaping the branches below is logged together with the command node and
     * closes the session with code 0, without a reply.
     */
    public final void handle(SessionHandler context, Object message) {
        ClientSession session = context.getSession();
        XmlNode commandNode = (XmlNode)message;
        ChatGroup3 group;
        // These mode values are compared with the current server's config mode. Only in these two
        // modes does the request name its group; otherwise every command acts on the group named
        // default.
        final int LIMITED_MODE = 2;
        final int MODULE_MODE = 3;
        try {
	        String groupName = "default";

	    	if ( (ServerBootstrap.getCurrentServer().getConfig().getMode() == LIMITED_MODE) ||
	    		 (ServerBootstrap.getCurrentServer().getConfig().getMode() == MODULE_MODE )) {
	    		groupName =  commandNode.getChild("group").getText();
	    	}
	    	// The type is lowercased, so START_GROUP and start_group select the same branch.
	    	String type = commandNode.getChild("type").getText().toLowerCase();

	    	final String password = commandNode.getChild("api_pwd").getText();
	    	final InetAddress ipAddress = session.getRemoteAddress() ;
	    	// start_group runs before the group lookup, the ServerAPI check, the address list and
	    	// the password comparison below. It passes the group name, client address and password
	    	// to GroupChecker.startGroup, whose status becomes the reply's result code.
	    	if (type.equals("start_group")) {
	            final int status = GroupChecker.startGroup(groupName, ipAddress, password);
	            sendReply( "Start Group " + groupName, session, status + "", type);
	            return;
	        }
	        // Every other type needs a group that findGroup can already find by name.
	        group = ChatGroup3.findGroup(groupName);

	        if (group == null) {
	        	sendInfo("Server Command Failed , default group is not exist", session);
	        	return;
	        }
	    	if (!group.isServerApiEnabled()) {
	    		sendInfo("Server Command Failed , ServerAPI Module disalbed", session);
	    		return;
	    	}
	    	boolean isValid = false;
	    	// An entry of * admits any address. Other entries are resolved with
	    	// InetAddress.getByName and compared with the client's address, in list order,
	    	// stopping at the first match. An entry that cannot be resolved ends the command with
	    	// the address error at once, so entries after it are never tried.
	    	String[] ipLists = group.getServerList();
	    	String  ipStr;
	    	for ( int i= 0; i < ipLists.length ; ++i) {
	    		ipStr = ipLists[i];
	    		if (ipStr.equals("*")) {
	    			isValid = true;
	    			break ;
	    		}
	    		try {
	    			InetAddress allowIpAddress =  InetAddress.getByName(ipStr);

	    			if (ipAddress.equals(allowIpAddress)){
	    				isValid = true;
	    				break ;
	    			}
	    		} catch ( UnknownHostException e) {
	    			sendInfo( "Server Command Failed , error ip address: " + ipAddress.getHostName() , session);
	    			return ;
	    		}
	    	}
	    	if (!isValid) {
	    		sendInfo( "Server Command Failed , error ip address: " + ipAddress.getHostName() , session);
	    		return ;
	    	}
	        if (commandNode.getChild("api_pwd") == null) {
	        	sendInfo( "Server Command Failed , no password" , session);
	        	return;
	        }
		    // The password must equal the group's API password exactly. The two group-wide
		    // commands just below are admitted by this one group's address list and password, yet
		    // act on every group.
		    if (!password.equals(group.getApiPassword())) {
	            sendInfo("Server Command Failed , error password", session);
	            return;
	        }
		    if (type.equals("broadcast_all_group")) {
		    	broadcastToAllGroups(commandNode,session);
		    	return ;
		    } else if (type.equals("list_groups")) {
		    	listGroups(session, "list_groups");
		    	return ;
		    }
		    if (commandNode.getChild("type") == null) {
	        	sendInfo( "Server Command Failed , no command type" , session);
	        	return;
	        }
		    // In the two named modes the group must be running, or the command gets result -1. The
		    // group is then looked up again, so room and user commands act on the running
		    // instance.
		    if ( (ServerBootstrap.getCurrentServer().getConfig().getMode() == LIMITED_MODE) ||
		    	 (ServerBootstrap.getCurrentServer().getConfig().getMode() == MODULE_MODE) )  {
			    // 验证群组名是否为有效名称
			    if (!ChatGroup3.isGroupRunning(groupName)) {
			            sendReply("Server Command Failed , group name is not exist: " + groupName, session, "-1", type );
			            return;
			        }
			    group = ChatGroup3.findGroup(groupName);
			}
		    // addRoom sends its own reply, carrying either the new room id or -1.
		    if (type.equals("add_room")) {
		    	addRoom(group, commandNode, session);
		        return;
		    }
		    else if (type.equals("edit_room")) {
		    	// editRoom returns 0 when the changes were applied and 2 otherwise, and that
		    	// status becomes the result code.
		    	int status = editRoom(group, commandNode);
            	sendReply("edit room ", session, status+"", type );
            	return ;
		    }
		    else if (type.equals("del_room")) {
		    	try {
		    		// The reply is 0 when removeRoom returns the removed room and -1 when it
		    		// returns null. An exception while reading room_id or removing the room gives
		    		// the format error, also with -1.
		    		String roomId = commandNode.getChild("room_id").getText();
		    		Room room = group.removeRoom(roomId);
		    		if (room == null ) {
		    			sendReply("del room command error, roomid is not exist -- " + roomId, session, "-1" , "del_room");
		    		} else {
			        	sendReply("del room command success -- " + roomId, session, "0", "del_room");
		        	}
		    	} catch (Exception e) {
		    			sendReply("del room command format error", session , "-1" , "del_room");
		        }
		    	return ;
		    }
		    else if (type.equals("private_message") ) {
		    	try {
	                String destUserId =  commandNode.getChild("dest_uid").getText();
	                BuddySession destSession;
	                // The dest_uid text is passed to findUserByNick, so it is matched as a
	                // nickname; -1 is returned when nobody matches.
	                destSession = group.findUserByNick(destUserId);
	                if (destSession == null ) {
	                    sendReply("privateMessage command error, " + destUserId + " not online now", session, "-1", "private_message");
	                    return ;
	                }
	                String msgText = commandNode.getChild("msg").getText();
	                String avatar = commandNode.getChild("emotion").getText();
	                String fromUserId = commandNode.getChild("owner_uid").getText();
	                String fromNickname = commandNode.getChild("owner_nick").getText();
	                String bold = commandNode.getChild("b").getText();
	                String italic = commandNode.getChild("i").getText();
	                String underline = commandNode.getChild("u").getText();
	                String fontColor = commandNode.getChild("color").getText();
	                // The TalkMsg copies the text, the emotion (stored as avatar), the b, i and u
	                // flags, the color and the sender fields from the command, and sets p to 1. It
	                // also adds the receiver's profile nickname, and that nickname is the one
	                // handed to sendPrivate.
	                XmlNode talkMsg = new XmlNode("TalkMsg");
	                talkMsg.setAttribute("msg", msgText);
	                talkMsg.setAttribute("avatar", avatar);
	                talkMsg.setAttribute("b", bold);
	                talkMsg.setAttribute("i", italic);
	                talkMsg.setAttribute("u", underline);
	                talkMsg.setAttribute("color", fontColor);
	                talkMsg.setAttribute("p", "1");
	                talkMsg.setAttribute("owner_uid", fromUserId);
	                talkMsg.setAttribute("owner_nick", fromNickname);
	                String toNickname = destSession.profile.getNickname();
	                talkMsg.setAttribute("dest_uid", destUserId);
	                talkMsg.setAttribute("dest_nick", toNickname);
	                group.sendPrivate(talkMsg, toNickname, null);
	                
	                sendReply("privateMessage command success -- " + destUserId + " -- " + msgText , session, "0", "private_message");
	            } catch (Exception e) {
	                    sendReply("privateMessage command format error", session, "-1", "private_message");
	            }
	            return;
		    }
		    else if (type.equals("broadcast") ) {
		    	try {
		            // room_id is optional. When it is empty or absent, the Announcement goes to
		            // the whole group through broadcastToAll; otherwise it goes only to the
		            // matching room through broadcastFiltered.
		            String roomId = "";
		            String userId = commandNode.getChild("userid").getText();
		            String msgText =  commandNode.getChild("msg").getText();
		            XmlNode announcementNode = new XmlNode("Announcement");
		            announcementNode.setAttribute("userid", userId);
		            announcementNode.setAttribute("msg", msgText );

		            if (commandNode.getChild("room_id") != null) {
		                roomId =  commandNode.getChild("room_id").getText();
		            }

		            if (roomId.length() > 0) {
		                Room room = group.findRoom(roomId);

		                if (room != null) {
		                    room.broadcastFiltered(announcementNode, null, null, 0);
		                }

		            } else {
		                group.roomBroadcaster.broadcastToAll(announcementNode);
		            }
	                    sendReply("broadcast command format success -- " + userId + " -- " + msgText, session, "0",  "broadcast");

		        } catch (Exception e) {
                            sendReply("broadcast command format error", session, "-1","broadcast");
		        }
		        return;
		    }
		    else if (type.equals("stop_group")) {
                // stop_group reports 0 once stopGroup returns. restart_group stops the group and
                // starts it again with the same name, address and password, then replies with the
                // start status.
                group.stopGroup();
            	sendReply("Stop group Command success -- " + groupName, session, "0", "stop_group");
			} else if (type.equals("restart_group")) {
			    group.stopGroup();
            	final int status = GroupChecker.startGroup(groupName, ipAddress, password);
		        sendReply("Restart Group " + groupName, session, status + "",type);
		    }
		    else if ( type.equals("get_rooms_number")) {
		    	final int roomNumber = group.getRoomCount();
		        sendReply("Get rooms number -- " + roomNumber, session, roomNumber+"", type);
		    }
		    else if ( type.equals("get_room_users_number")) {
		    	// The reply stays -1 when the room is not in the group. This command reads its id
		    	// from a child named room, while del_room uses room_id and editRoom uses roomid.
		    	int userNumber = -1;
		    	final String roomId = commandNode.getChild("room").getText();
	            final Room room = group.findRoom(roomId);
	            if (room != null) {
	                userNumber = room.countActiveUsers();
	            }
	            sendReply("Get room users number -- " + userNumber, session, userNumber+"", type);
		    }
		    else if ( type.equals("get_logon_admins_number")) {
		    	final int logonAdminsNumber = group.countActiveUsers();
		        sendReply("Get logon admins number -- " + logonAdminsNumber, session, logonAdminsNumber+"", type);
		    } else
            {
		    	// An unknown type only gets a log line and a close; no Command node is sent.
		    	sendInfo("Server Command Failed , command error -- " + type, session);
            }
	    } catch (Exception e) {
	    	log.error("command error -- " + e + " -- " + commandNode);
	    	session.closeSession(0);
	    }
    }

    /**
     * Broadcast to all groups
     * @param commandNode
     * @param session
     */
    private static void broadcastToAllGroups(XmlNode commandNode, ClientSession session) {
        try {
        	String message =  commandNode.getChild("msg").getText();
        	String userId = commandNode.getChild("userid").getText();
            XmlNode announcementNode = new XmlNode("Announcement");
            announcementNode.setAttribute("userid", userId);
            announcementNode.setAttribute("msg", message );

            ChatGroup3[] chatGroups = ChatGroup3.getAllGroups();
            for (ChatGroup3 chatGroup3 : chatGroups) 
            	chatGroup3.roomBroadcaster.broadcastToAll(announcementNode);

    	} catch (final Exception e) {
            sendReply("broadcast command format error", session, "-1","broadcast_all_group");
	    }
    }

    /**
     * Add a room to a group
     * @param chatGroup
     * @param commandNode
     * @param session
     */
    private static void addRoom(final ChatGroup3 chatGroup, final XmlNode commandNode, final ClientSession session)  {
        String roomName = null;
        String roomOwner = null;
        String roomDesc = null;
        String roomPassword = ""; // DEFAULT IS EMPTY
        boolean memberOnly = false; // DEFAULT IS FALSE
        int maxUsers = 0; // DEFAULT IS 0
        String speakers = ""; // DEFAULT IS EMPTY
        ArrayList<XmlNode> roomOpenInfos = new ArrayList<XmlNode>();
        boolean passAllMessage = true;
        XmlNode emailFilter = null;
        XmlNode entryChecker = null;
        boolean roomEnabled = true;
        int roomStatus = 0;
        String welcomeMessage = "";
    	try {
	        roomName = commandNode.getChild("name").getText();
	        roomOwner = commandNode.getChild("owner").getText();
	        roomDesc = commandNode.getChild("desc").getText();
	        maxUsers =  Integer.parseInt(commandNode.getChild("max").getText());
	        if (commandNode.getChild("pwd") != null)
	                roomPassword = commandNode.getChild("pwd").getText();
	        if (commandNode.getChild("member") != null)
	                memberOnly = commandNode.getChild("member").getText().equals("true");
	        if (commandNode.getChild("speaker") != null)
	                speakers = commandNode.getChild("speaker").getText();

	        // A missing or negative id takes Room.nextRoomId(), so sending id -1 behaves like
	        // sending no id.
	        long id = -1;
	        if (commandNode.getChild("id") != null) {
	            id = Long.parseLong(commandNode.getChild("id").getText());
	        }
	        if (id < 0) {
	            id = Room.nextRoomId();
	        }

	        boolean privateRoom = false;
	        if (commandNode.getChild("private") != null) {
	                // private is compared after uppercasing, so True and TRUE both count. member
	                // above needs exactly true, and passallmessage ignores case.
	                privateRoom = commandNode.getChild("private").getText().toUpperCase().equals("TRUE");
	        }
	        if (commandNode.getChild("passallmessage") != null) {
	                passAllMessage = commandNode.getChild("passallmessage").getText().equalsIgnoreCase("true") ;
	        }
	        XmlNode roomOpenNode = commandNode.getChild("roomOpen");
	        if (roomOpenNode != null) {
	            // If Room.checkSchedule throws on the roomOpen node, no room is created and the
	            // format-error reply is sent; otherwise each child node is kept as one entry.
	            Room.checkSchedule(roomOpenNode);
	            for (XmlNode node : (List<XmlNode>)roomOpenNode.getChildren()) {
	                roomOpenInfos.add(node);
	            }
	        }
	        if (commandNode.getChild("m") != null) {
	            emailFilter = commandNode.getChild("m");
	        }
	        if (commandNode.getChild("vacr") != null) {
	            entryChecker = commandNode.getChild("vacr");
	        }

	        // en enables the room only when its text is exactly 1; st must parse as an integer, or
	        // the whole command fails.
	        if (commandNode.getChild("en") != null) {
	            roomEnabled = commandNode.getChild("en").getText().equals("1");
	        }
	        if (commandNode.getChild("st") != null) {
	            roomStatus = Integer.parseInt(commandNode.getChild("st").getText());
            }
            if (commandNode.getChild("wm") != null) {
                welcomeMessage = commandNode.getChild("wm").getText();
            }
	        Room room = chatGroup.createRoom(id, roomName, roomDesc, maxUsers, roomOwner, roomPassword, speakers, memberOnly, privateRoom, roomOpenInfos, passAllMessage, emailFilter, entryChecker, roomEnabled, roomStatus, welcomeMessage);
	        String roomId = (room == null)?"-1":id+"";

	        sendReply("add room success -- " + roomId, session, roomId,  "add_room");
    	} catch (Exception e) {
			sendReply("add room command format error", session , "-1" , "add_room");
        }
    }

    /**
     *  List all group's info
     *
     */
    private static void listGroups(ClientSession session, String cmdType) {
    	XmlNode response = new XmlNode("Command");
    	response.setAttribute("type", cmdType);
    	response.setAttribute("result","0");
    	ChatGroup3[] chatGroups = ChatGroup3.getAllGroups();
    	final int size = chatGroups.length;
        StringBuffer debugMessge = new StringBuffer();
        debugMessge.append("Get Groups Info:");
    	for (int i=0 ; i < size ; ++i) {
    		final ChatGroup3 chatGroup = chatGroups[i];
    		final int maxConnections =  chatGroup.getMaxConnection();
    		final int connections = chatGroup.getOnlineUserCount();
    		final int countRooms = chatGroup.getRoomCount();
    		final String groupName =  chatGroup.getGroupName();
    		XmlNode groupInfoNode = new XmlNode("item");
    		groupInfoNode.setAttribute("name",groupName );
    		groupInfoNode.setAttribute("max", maxConnections + "");
    		groupInfoNode.setAttribute("connections", connections + "");
    		groupInfoNode.setAttribute("rooms", countRooms + "");
    		response.addChild(groupInfoNode);
    		// debug info
    		debugMessge.append("\n"+groupName+" - " + maxConnections+" - " + connections + " - "+ countRooms);
    	 }
    	session.send(response);

        sendInfo(debugMessge.toString(), session);
    }
    /**
     * Sends the command result to the client and logs the message.
     * @param message
     * @param session
     * @param resultCode
     * @param type
     */
    private static void sendReply(String message, ClientSession session, String resultCode,String type) {
	    // The message text only reaches the log through sendInfo; the client sees just the type
	    // and the result code.
	    XmlNode response = new XmlNode("Command");
	    response.setAttribute("type", type);
	    response.setAttribute("result",resultCode);
	    session.send(response);
	    sendInfo(message, session);
    }

    /**
     * Every reply path ends here, so after logging, the session is asked to close once its pending
     * writes are flushed.
     */
    private static void sendInfo(String message, ClientSession session) {
    	log.info(message);

        session.closeAfterFlush();
    }
    /**
     * Starts from the room's current settings and overrides only those whose child is present in
     * the command, then applies them all while status is still 0. Status 0 means the changes were
     * applied. Status 2 means the roomid was not found, the roomOpen schedule was rejected, or an
     * exception occurred. For example a command with only roomid and a max of 50 sets the maximum
     * to 50 and writes every other setting back with its current value.
     */
    private static int editRoom(final ChatGroup3 chatGroup, final XmlNode commandNode) {
    	int status = 0;
    	try {
	    	 String roomName = null;
	    	 String roomOwner = null;
	         String roomDesc = null;
	         String roomPassword = null;
	         boolean memberOnly = false;
	         int maxUsers = 0;
	         String speakers = null;
	         ArrayList<XmlNode> roomOpenInfos = null;
	         boolean passAllMessage = true;
	         XmlNode emailFilter = null;
	         XmlNode entryChecker = null;
	         boolean roomEnabled = true;
	         int roomStatus = 0;
	         String welcomeMessage = "";
	         ArrayList<XmlNode> nodes = new ArrayList<XmlNode>();
	         String roomId = (commandNode.getChild("roomid")).getText();
	         Room room = chatGroup.findRoom(roomId);

	         if (room == null) {
	             status = 2;
	         } else {
	        	 roomName = room.getName();
	        	 roomOwner = room.getAdmins();
	        	 roomDesc = room.getDesc();
	        	 roomPassword = room.getPassword();
	        	 memberOnly = room.isMemberOnly();
	        	 maxUsers = room.getMaxUsers();
	        	 speakers = room.getSpeakers();
	        	 passAllMessage = room.getPassAllMessage();
	            roomOpenInfos = room.getRoomOpenInfos();
	            // When m or vacr is absent, the room's own toMessage and toParams output is
	            // applied back to it unchanged.
	            emailFilter = room.getMusic().toMessage();
	            entryChecker = room.getVisualAvatarChatRoom().toParams();
	            roomEnabled = room.isEnabled();
	            roomStatus = room.getStatus();
	            welcomeMessage = room.getWelcomeMessage();

	            // A rejected schedule sets status 2, but the other fields are still read; the
	            // setters below are then skipped.
	            if (commandNode.getChild("roomOpen") != null) {
	                roomOpenInfos.clear();
	                XmlNode roomOpenNode = commandNode.getChild("roomOpen");
	                try {
	                    Room.checkSchedule(roomOpenNode);
	                    for (XmlNode node : (List<XmlNode>)roomOpenNode.getChildren()) {
	                        roomOpenInfos.add(node);
	                    }
	                } catch (Exception e) {
	                    status = 2;
	                }
	            }
	            if (commandNode.getChild("name") != null)
                    roomName = commandNode.getChild("name").getText();
	            if (commandNode.getChild("owner") != null)
	                    roomOwner = commandNode.getChild("owner").getText();
	            if (commandNode.getChild("desc") != null)
	                    roomDesc = commandNode.getChild("desc").getText();
	            if (commandNode.getChild("max") != null)
	                maxUsers = Integer.parseInt((commandNode.getChild("max")).getText());
	            if (commandNode.getChild("pwd") != null)
                    roomPassword = commandNode.getChild("pwd").getText();
                if (commandNode.getChild("member") != null)
                        memberOnly = commandNode.getChild("member").getText().equals("true");
                if (commandNode.getChild("speaker") != null)
                        speakers = commandNode.getChild("speaker").getText();
                if (commandNode.getChild("passallmessage") != null)
                        passAllMessage = commandNode.getChild("passallmessage").getText().equalsIgnoreCase("true");
                if (commandNode.getChild("m") != null) {
                    emailFilter = commandNode.getChild("m");
                }
                if (commandNode.getChild("vacr") != null) {
                    entryChecker = commandNode.getChild("vacr");
                }
                if (commandNode.getChild("en") != null) {
                    roomEnabled = commandNode.getChild("en").getText().equals("1");
                }
                if (commandNode.getChild("st") != null) {
                    roomStatus = Integer.parseInt(commandNode.getChild("st").getText());
                }
                if (commandNode.getChild("wm") != null) {
                    welcomeMessage = commandNode.getChild("wm").getText();
                }
	            // Setters run only when no step failed. Disabling the room also calls
	            // kickPendingUsers. The room is then saved through the monitor registry.
	            if (status== 0) {
	            	room.setName(roomName);
	            	room.setDesc(roomDesc);
	            	room.setAdmins(roomOwner);
	                room.setMaxUsers(maxUsers);
	                room.setMemberOnly(memberOnly);
	                room.setPassword(roomPassword);
	                room.setSpeakers(speakers);
	                room.setPassAllMessage(passAllMessage);
	                room.setRoomOpenInfos(roomOpenInfos);
	                room.setStatus(roomStatus);
	                room.setEnabled(roomEnabled);
                    room.setWelcomeMessage(welcomeMessage);
	                if (!roomEnabled) {
	                    room.kickPendingUsers();
	                }
	                room.getMusic().applyMessage(emailFilter);
	                room.getVisualAvatarChatRoom().updateFrom(entryChecker);
	                chatGroup.getMonitorRegistry().saveRoom(room);
	                // Two ChangedRoom views are built: one for stateFour, sent only to sessions of
	                // that type, and one built with stateOne for every other session.
	                XmlNode changedRoom1 = room.buildRoomInfo("ChangedRoom", ServerBootstrap.stateFour);
	                chatGroup.roomBroadcaster.broadcastToType(changedRoom1, ServerBootstrap.stateFour);
	                XmlNode changedRoom2 = room.buildRoomInfo("ChangedRoom",ServerBootstrap.stateOne);
                    chatGroup.roomBroadcaster.broadcastExceptType(changedRoom2,  ServerBootstrap.stateFour);
	            }
	        }
    	} catch (Exception e) {
    		log.error("error param info: " + e.getMessage());
    		status = 2;
    	}
    	return status;
    }
}
