/*
 * Handles a request to enter a chat room: after authentication and a logged-in check it resolves
 * the room by numeric id or by name, takes the user out of any current room, and joins through
 * Room.addUser. The Enter reply carries the join result, room details and up to 50 member entries,
 * and is sent first. After it, the join's broadcast message goes to the room when present, and a
 * successful join queues room history and delayed EnterRoomList batches for the remaining members
 * through server.addDelayedMessage.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

public class EnterRoomHandler2 extends AuthenticatedHandler {
   private static final Logger log = Logger.getLogger(EnterRoomHandler2.class);

   @Override
   public final void handle(SessionHandler handler, Object param) {
      ClientSession clientSession = handler.getSession();
      XmlNode request = (XmlNode)param;
      BuddySession user;
      // A null result ends the request here with no reply.
      if ((user = this.authenticate(handler, param)) == null) {
         return;
      }
      // A session that has not logged in is closed rather than answered.
      if (!user.isLoggedIn()) {
         ConnectionCloser.closeSession(clientSession);
         return;
      }
      ChatGroup3 server = user.getServer();
      user.touchActivity();
      String roomId;
      try {
         // A missing room element makes getChild return null, and the resulting exception closes
         // the session.
         roomId = request.getChild("room").getText();
      } catch (Exception e) {
         log.error("error room info: " + e);
         ConnectionCloser.closeSession(clientSession);
         return;
      }
      String password = request.getChild("pwd") != null ? request.getChild("pwd").getText() : "";
      boolean invisible = false;
      // Entry is invisible only when the user is verified, the server allows invisible admins and
      // the request sends invisible with text 1.
      if (user.isVerified()
            && server.isInvisibleAdmin()
            && request.getChild("invisible") != null
            && request.getChild("invisible").getText().equals("1")) {
         invisible = true;
      }
      if (request.getChild("ps") != null) {
         user.setVideoParams(request.getChild("ps").getText());
      }
      long now = System.currentTimeMillis();
      Room room;
      try {
         // A numeric id such as 12 goes to findRoom, and if that finds nothing the room stays null
         // without a name lookup; text such as lobby fails parseInt and goes to the name lookup
         // below.
         Integer.parseInt(roomId);
         room = server.findRoom(roomId);
      } catch (Exception e) {
         // not a numeric id: look the room up by name
         if ((room = server.findRoomByName(roomId)) != null) {
            // The reply's id attribute then carries the real room id instead of the name.
            roomId = room.getId();
         }
      }
      BuddySession[] members = null;
      int memberCount = 0;
      XmlNode reply;
      (reply = new XmlNode("Enter")).setAttribute("id", roomId);
      reply.setAttribute("ct", Long.toString(now));
      XmlNode message = null;
      XmlNode prefix = null;
      int result;
      if (room == null) {
         log.info("enter a error room, not exist the room: " + roomId);
         result = 6;
         reply.setAttribute("result", Integer.toString(6));
      } else {
         Room previousRoom;
         if ((previousRoom = user.getHandler()) != null) {
            // The user is taken out of the earlier room before addUser runs for the new one.
            previousRoom.removeUser(user, 0);
            if (ServerBootstrap.logMode != 3) {
               log.debug("user enter room, but not quit the first room -- " + user.getName() + " -- " + previousRoom.getName());
            }
         }
         JoinResult joinResult;
         // The join code goes into result; the primary and secondary nodes are the message and
         // prefix later passed to broadcastFiltered.
         result = (joinResult = room.addUser(user, password, invisible, false)).getCode();
         message = joinResult.getPrimary();
         prefix = joinResult.getSecondary();
         reply.setAttribute("result", Integer.toString(result));
         if (result == 0) {
            reply.setAttribute("count", Integer.toString(room.countActiveUsers()));
            reply.setAttribute("passMessage", room.getPassAllMessage() ? "true" : "false");
            reply.setAttribute("name", room.getName());
            reply.setAttribute("em", room.getMusic().isEnabled() ? "1" : "0");
            if (server.isEncryptMessageEnabled()) {
               String key = room.getHashKey();
               if (ServerBootstrap.logMode != 3) {
                  log.debug("room " + room.getName() + " key:" + key);
               }
               reply.setAttribute("k", user.encryptWithKey(key));
            }
            if (user.getChatMode() != ServerBootstrap.stateThree) {
               int firstBatch;
               // Up to 50 members go in the reply. With more than 50 the rest follow in delayed
               // batches and e is left off; with 50 or fewer, e=1 marks the list complete. Members
               // whose isReady returns true are skipped, as are those whose XML is null or throws.
               if ((memberCount = (members = room.getUsers()).length) > 50) {
                  firstBatch = 50;
                  user.setHidden(false);
               } else {
                  user.setHidden(server.getMaxPending() <= 0);
                  firstBatch = memberCount;
                  reply.setAttribute("e", "1");
               }
               for (int index = 0; index < firstBatch; index++) {
                  BuddySession member;
                  if (!(member = members[index]).isReady()) {
                     try {
                        XmlNode memberInfo;
                        if ((memberInfo = member.getUserXmlFor(user)) != null) {
                           reply.addChild(memberInfo);
                        }
                     } catch (Exception e) {
                     }
                  }
               }
               if (!user.isEnabled()) {
                  reply.setAttribute("talk", "no");
               }
            } else {
               // In chat mode stateThree no member list is sent and the user is marked hidden.
               user.setHidden(true);
            }
            server.messageBroadcaster.monitorEvent(user, 3);
         }
      }
      // The reply is sent before the join broadcast, the history and the member batches.
      user.getSender().send(reply);
      try {
         // Both are set only when the room exists, so room is not null here.
         if (message != null && prefix != null) {
            room.broadcastFiltered(message, user.getSender(), prefix, 0);
         }
         if (user.getChatMode() != ServerBootstrap.stateThree && result == 0) {
            long sendTime = System.currentTimeMillis() + 1000L;
            // With maxPending above 0, room history is queued as a QueueMessage of cloned nodes
            // one second after the current time; empty history marks the user hidden instead.
            if (server.getMaxPending() > 0) {
               XmlNode[] history;
               int historyCount;
               if ((historyCount = (history = room.getHistory()).length) > 0) {
                  XmlNode queueMessage;
                  (queueMessage = new XmlNode("QueueMessage")).setAttribute("id", room.getId());
                  for (int index = 0; index < historyCount; index++) {
                     queueMessage.addChild(history[index].clone());
                  }
                  server.addDelayedMessage(
                        new DelayedMessage(
                              user, roomId, true, server.nextSequenceId(), queueMessage, sendTime, user.getSender()
                        )
                  );
               } else {
                  user.setHidden(true);
               }
            }
            long listTime = sendTime + 2000L;
            // members beyond the first 50 are sent in delayed batches of 50
            if (memberCount > 50) {
               // Example: 120 members give ceil(70 / 50) = 2 batches, members 50 to 99 then 100 to
               // 119, scheduled at sendTime plus 2000 and 4000 ms; s carries the batch count and
               // e=1 marks the last batch.
               int batchCount = (int)Math.ceil((double)(memberCount - 50) / 50);
               int next = 50;
               for (int batch = 0; batch < batchCount; batch++) {
                  XmlNode list = new XmlNode("EnterRoomList");
                  if (batch == batchCount - 1) {
                     list.setAttribute("e", "1");
                  }

                  list.setAttribute("id", room.getId());
                  list.setAttribute("ct", Long.toString(now));
                  list.setAttribute("s", Integer.toString(batchCount));

                  for (int count = 0; count < 50 && next < memberCount; count++) {
                     BuddySession member = members[next];
                     next++;
                     if (!member.isReady()) {
                        try {
                           XmlNode memberInfo;
                           if ((memberInfo = member.getUserXmlFor(user)) != null) {
                              list.addChild(memberInfo);
                           }
                        } catch (Exception e) {
                        }
                     }
                  }

                  // Only the last batch, and only when maxPending is 0 or less, uses the
                  // constructor with the extra true flag, as the history message does.
                  server.addDelayedMessage(batch >= batchCount - 1 && server.getMaxPending() <= 0
                        ? new DelayedMessage(user, roomId, true, server.nextSequenceId(), list, listTime, user.getSender())
                        : new DelayedMessage(user, roomId, server.nextSequenceId(), list, listTime, user.getSender()));
                  listTime += 2000L;
               }
            }
         }
      } catch (Exception e) {
         // Failures after the reply was sent are only logged; nothing done before them is undone.
         log.error("enterRoom error --" + e.getMessage());
      }
   }
}
