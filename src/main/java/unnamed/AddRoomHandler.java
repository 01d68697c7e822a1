/*
 * Handles a client request to create a chat room, read from an XmlNode packet. After
 * authentication and a login check, a user who is verified, or whose group allows user-created
 * rooms, has the room settings parsed from child nodes. A room is then created through the group
 * unless one with that name exists. If the action child reads "enter" and creation succeeded, the
 * user moves into the new room and gets an Enter reply; otherwise an AddRoom reply carries the
 * result code and the attempt is logged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * 添加聊天室处理类.
 * 
 */
public class AddRoomHandler extends AuthenticatedHandler {

	/** Log */
	private static final Logger logger = Logger.getLogger(AddRoomHandler.class);

	/** 添加聊天室结果名称 */
	private static String[] roomAddErrors = { "ADDROOM_SUCCESS", "ADDROOM_NOT_PERMISSION", "ADDROOM_ERROR" };

	/** {@inheritDoc} */
	@Override
	public final void handle(final SessionHandler handler, final Object packet) {
		ClientSession clientSession = handler.getSession();

		XmlNode xmlNode = (XmlNode) packet;

		// 验证用户信息是否合法
		BuddySession user = authenticate(handler, packet);
		// A null user ends handling with no reply from this method.
		if (user == null) {
			return;
		}

		if (!user.isLoggedIn()) {
			// A session that authenticates but is not logged in is closed instead of answered.
			ConnectionCloser.closeSession(clientSession);
			return;
		}

		// 取得当前用户的户对象
		ChatGroup3 groupInfo = user.getServer();
		// 创建聊天室
		Room room = null;
		// 返回值
		int result = 0;
		// Stays empty unless a room is created, so a failed AddRoom reply carries an empty id.
		String roomId = "";
		boolean isFromPublicList = false;
		if (xmlNode.getChild("action") != null) {
			// Only the exact text "enter" selects the join-after-create path; any other or absent
			// action just reports the AddRoom result.
			isFromPublicList = xmlNode.getChild("action").getText().equals("enter");
		} else {
			isFromPublicList = false;
		}
		String password = "";
		boolean isPrivate = false;

		// Result codes set below: 0 created, 1 no permission, 4 name already taken.
		if (user.isVerified() || groupInfo.isUserCreateRoomEnabled()) {
			Room adminRoom = null;
			String roomRealName = "";
			String roomDesc = "";
			int maxRoomNumber = 0;
			String owner = "";
			boolean needMember = false;
			String speakers = "";
			boolean passallmessage = true;
			boolean useState = true;
			int state = 0;
			String welcomemessage = "";
			ArrayList roomOpenStr = new ArrayList();
			XmlNode mNode = null;
			XmlNode vacrNode = null;

			try {
				// name, desc and max are required: a missing node throws on getText, and a
				// non-numeric max throws NumberFormatException; either lands in the catch, which
				// logs and returns without any reply.
				roomRealName = xmlNode.getChild("name").getText();
				roomDesc = xmlNode.getChild("desc").getText();
				maxRoomNumber = Integer.parseInt(xmlNode.getChild("max").getText());
				if (xmlNode.getChild("owner") != null) {
					owner = xmlNode.getChild("owner").getText();
				} else {
					// Without an owner node the requesting user becomes the owner.
					owner = user.getName();
				}
				if (xmlNode.getChild("pwd") != null) {
					password = xmlNode.getChild("pwd").getText();
				}
				if (xmlNode.getChild("member") != null) {
					needMember = xmlNode.getChild("member").getText().equals("true");
				}
				if (xmlNode.getChild("private") != null) {
					isPrivate = xmlNode.getChild("private").getText().equals("true");
				}
				if (xmlNode.getChild("speaker") != null) {
					speakers = xmlNode.getChild("speaker").getText();
				}
				if (xmlNode.getChild("passallmessage") != null) {
					passallmessage = xmlNode.getChild("passallmessage").getText().equalsIgnoreCase("true");
				}
				if (xmlNode.getChild("en") != null) {
					// Only "1" enables; any other text disables, and an absent node keeps the
					// default true.
					useState = xmlNode.getChild("en").getText().equalsIgnoreCase("1");
				}
				if (xmlNode.getChild("st") != null) {
					// A non-numeric st also aborts the whole request through the outer catch.
					state = Integer.parseInt(xmlNode.getChild("st").getText());
				}
				if (xmlNode.getChild("wm") != null) {
					welcomemessage = xmlNode.getChild("wm").getText();
				}
				XmlNode node = xmlNode.getChild("roomOpen");
				if (node != null) {
					try {
						// If checkSchedule throws, the schedule is dropped silently and the room
						// is still created, just without open times.
						Room.checkSchedule(node);
						for (XmlNode n : (List<XmlNode>) node.getChildren()) {
							roomOpenStr.add(n);
						}
					} catch (Exception e) {
					}
				}
				if (xmlNode.getChild("m") != null) {
					mNode = xmlNode.getChild("m");
				}
				if (xmlNode.getChild("vacr") != null) {
					vacrNode = xmlNode.getChild("vacr");
				}
			} catch (Exception e) {
				groupInfo.logInfo("error param info: " + e.getMessage());
				return;
			}

			// Names are unique per group: an existing room with this name yields result 4 and no
			// room.
			adminRoom = groupInfo.findRoomByName(roomRealName);

			if (adminRoom != null) {
				result = 4;
			} else {
				// The id is taken before creation and reused as the string id in every reply.
				long id = Room.nextRoomId();

				roomId = String.valueOf(id);
				room = groupInfo.createRoom(id, roomRealName, roomDesc, maxRoomNumber, owner, password, speakers, needMember, isPrivate, roomOpenStr, passallmessage, mNode, vacrNode, useState, state, welcomemessage);

				result = 0;
			}
		} else {
			result = 1;
		}
		// 返回处理结果
		if (isFromPublicList && result == 0) {
			// 取当前所处的房间对象，在房间中剔除该用户
			Room oldRoom = user.getHandler();
			if (oldRoom != null) {
				oldRoom.removeUser(user, 3);
			}
			// room is set here, because result stays 0 only in the branch that calls createRoom;
			// the join uses the password parsed from the request.
			JoinResult joinResult = room.addUser(user, password, false, false);
			int status = joinResult.getCode();
			XmlNode enterNode = new XmlNode("Enter");
			enterNode.setAttribute("id", roomId);
			enterNode.setAttribute("result", status + "");
			// On a nonzero join code the Enter node is never sent, so the client gets no reply at
			// all, though the broadcast below may still run.
			if (status == 0) {
				// 将房间内用户信息加入Enter节点
				BuddySession userArray[] = room.getUsers();
				XmlNode userNodeTemp = null;
				int curLength = userArray.length;
				BuddySession tempUser = null;
				for (int i = 0; i < curLength; i++) {
					tempUser = userArray[i];
					try {
						// Each occupant is rendered as seen by this user; a null render or an
						// exception skips only that occupant.
						userNodeTemp = tempUser.getUserXmlFor(user);
						if (userNodeTemp != null) {
							enterNode.addChild(userNodeTemp);
						}
					} catch (Exception e) {
					}

				}
				if (!user.isEnabled()) {
					enterNode.setAttribute("talk", "no");
				}
				enterNode.setAttribute("isM", room.isAdminUser(user) ? "1" : "0");

				// 如果启用数据包加密的话，向用户发送一把密钥
				if (groupInfo.isEncryptMessageEnabled()) {
					String key = room.getHashKey();

					// The room key goes to the debug log unless logMode is 3.
					if (ServerBootstrap.logMode != 3) {
						logger.debug("room " + room.getName() + " key:" + key);
					}

					// The key is placed in the packet only in the form encrypted with the user's
					// own key.
					enterNode.setAttribute("k", user.encryptWithKey(key));
				}

				user.getSender().send(enterNode);
				// 广播该用户的房间状态
				groupInfo.messageBroadcaster.monitorEvent(user, 3);
			}
			XmlNode roomNode = joinResult.getPrimary();
			XmlNode sNode = joinResult.getSecondary();
			// Both notification nodes from the join are needed; if either is null nothing is
			// broadcast.
			if (roomNode != null && sNode != null) {
				room.broadcastFiltered(roomNode, user.getSender(), sNode, 0);
			}
		} else {
			XmlNode resultNode = new XmlNode("AddRoom");
			resultNode.setAttribute("result", result + "");
			resultNode.setAttribute("id", roomId);
			// Sent even when creation failed, since isPrivate is parsed before the name check.
			if (isPrivate) {
				resultNode.setAttribute("private", "1");
			}
			if (room != null) {
				resultNode.addChild(room.buildRoomInfo("room", user.getChatMode()));
			}
			user.getSender().send(resultNode);
			// 记录添加聊天室日志
			String resultName = result < roomAddErrors.length ? roomAddErrors[result] : roomAddErrors[roomAddErrors.length - 1];
			groupInfo.logDebug(user.getName() + "[ip:" + user.getSender().getRemoteAddress().getHostAddress() + "] add room " + roomId + " -- " + resultName);
		}
	}
}
