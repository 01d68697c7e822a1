/*
 * Handles a client's initialisation command. The session is admitted only if it was still waiting
 * in ConnectionAcceptTask's map; then a chain of checks runs (group, IP ban, capacity, client
 * version, site key, domain and avatar mode), and the first one that fails sets the reject message
 * that is sent before the session is closed. On success it creates a BuddySession, registers it
 * globally and with the group, and builds an "Init" XmlNode carrying group settings, crypto and
 * token values and filter words. That reply is then either handed to a LoginTask through the
 * group's authorize call for auto-guest requests, or finished and sent at once by sendRoomList.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.alsara.core.http.ScriptTunnelSession;
import com.alsara.jchat.ServerBootstrap;

public class ConnectionInitHandler implements CommandHandler {
    private final Logger logger = Logger.getLogger(ConnectionInitHandler.class);
    /**
     * Shared by all handler instances; supplies the random message sequence number that is encoded
     * into the msqsid attribute and also stored as the buddy's last-seen value.
     */
    private static final SecureRandom SEQUENCE_RANDOM = new SecureRandom();

    /**
     * Expects message to be an XmlNode, so any other type fails the cast. Each check below runs
     * only while rejectMessage is still null, so the first failing check decides which message the
     * client receives.
     */
    @Override
    public final void handle(SessionHandler sessionHandler, Object message) {
        ClientSession session = sessionHandler.getSession();
        XmlNode request = (XmlNode) message;

        // Removing the session from the pending-connection map confirms this is its first INIT; a
        // second INIT for the same session finds nothing to remove and is closed with code 0.
        if (ConnectionAcceptTask.connectionsBySession.remove(session) == null) {
            logger.warn("Error connection INIT command -- " + session.getSession());
            session.closeSession(0);
            return;
        }

        XmlNode rejectMessage = null;

        // 获取客户端IP地址
        String clientIp = "";
        if (session.isConnected()) {
            // Any failure while resolving the remote address leaves the IP empty.
            try {
                clientIp = session.getRemoteAddress().getHostAddress();
            } catch (Exception e) {
                clientIp = "";
            }
        }
        // With no IP the method returns without replying or closing the session; the ban and
        // per-IP checks below need a non-empty address.
        if (clientIp.length() == 0) {
            return;
        }

        // 定义特殊模式
        int chatMode = 0;
        // Both mode values are read from ServerBootstrap on every call, so the chatMode
        // comparisons follow whatever those fields hold at that moment.
        final int MODE_SI = ServerBootstrap.stateFour;
        final int MODE_VG = ServerBootstrap.stateFive;

        // An absent chatmode element leaves the mode at 0; non-numeric text makes parseInt throw
        // NumberFormatException, which leaves this method.
        if (request.getChild("chatmode") != null) {
            chatMode = Integer.parseInt(request.getChild("chatmode").getText());
        }

        ChatGroup3 group = null;
        String d;
        String k;

        if (request.getChild("g") == null) {
            rejectMessage = ConnectionCloser.MSG_2;
            logger.warn("Reject the connection -- no init group parameter");
        } else {
            // Only server modes 2 and 3 honour the requested group name; every other mode uses the
            // "default" group, although the g element must still be present.
            String groupName = (ServerBootstrap.getCurrentServer().getConfig().getMode() != 2
                    && ServerBootstrap.getCurrentServer().getConfig().getMode() != 3) ? "default"
                    : request.getChild("g").getText();
            // If the group is reported as running but findGroup returns null, no reject message is
            // set here and group stays null.
            if (!ChatGroup3.isGroupRunning(groupName)) {
                rejectMessage = ConnectionCloser.MSG_2;
                logger.warn("Reject the connection -- group name isn't exist -- " + groupName);
            } else if ((group = ChatGroup3.findGroup(groupName)) != null) {
                // The order is ban, then total capacity, then per-IP capacity; a limit of 0 or
                // less turns that check off. Example: max 100 with 100 users online gives MSG_4.
                if (group.getBaseListManager().matchesRange(clientIp)) {
                    rejectMessage = ConnectionCloser.MSG_3;
                    group.logInfo("Reject the connection -- this ip is baned -- " + clientIp);
                } else if (group.getMaxConnection() > 0 && group.getOnlineUserCount() >= group.getMaxConnection()) {
                    rejectMessage = ConnectionCloser.MSG_4;
                    group.logInfo("Reject the connection -- reach the max connections for this group -- "
                            + group.getMaxConnection());
                } else if (group.getMaxConnectionsPerIp() > 0 && group.exceedsIpLimit(clientIp)) {
                    rejectMessage = ConnectionCloser.MSG_4;
                    group.logInfo("Reject the connection -- reach the max connections from one IP -- "
                            + group.getMaxConnectionsPerIp() + " -- " + clientIp);
                }
            }
        }

        String clientVersion = "";
        if (rejectMessage == null) {
            if (request.getChild("v") == null) {
                rejectMessage = ConnectionCloser.MSG_6;
            } else if ((clientVersion = request.getChild("v").getText()).equals("2.0")) {
                rejectMessage = ConnectionCloser.MSG_1;
                if (ServerBootstrap.logMode != 3) {
                    logger.warn("no client version attribute!");
                }
            } else if (!"6.9.3-0425".equals(clientVersion)
                    && (!group.isDownwardCompatible() || !ServerBootstrap.knownVersions.contains(clientVersion))) {
                rejectMessage = ConnectionCloser.MSG_6;
                if (ServerBootstrap.logMode != 3) {
                    logger.warn("error client version -- " + clientVersion);
                }
            }
        }

        // The k element, or an empty string when it is absent, must equal the group's description
        // exactly; k is assigned inside the condition so the failing value can be logged.
        if (rejectMessage == null && group != null
                && !(k = request.getChild("k") != null ? request.getChild("k").getText() : "").equals(group.getDescription())) {
            rejectMessage = ConnectionCloser.MSG_7;
            logger.debug("error sitekey -- " + k);
        }

        // Domain checking is skipped for the MODE_SI chat mode and for groups that allow any
        // domain; otherwise a d element is required and must pass the group's cross-domain policy.
        if (rejectMessage == null && chatMode != MODE_SI && !group.isAnyDomainAllowed()) {
            if (request.getChild("d") == null) {
                rejectMessage = ConnectionCloser.MSG_6;
                if (ServerBootstrap.logMode != 3) {
                    logger.warn("no domain attribute, error client version!");
                }
            } else {
                d = request.getChild("d").getText();
                if (!group.getCrossDomainPolicy().allows(d)) {
                    rejectMessage = ConnectionCloser.MSG_10;
                }
            }
        }

        // MODE_VG requires visual avatar chat on the group; which reject message is used depends
        // on whether the server config is limited.
        if (rejectMessage == null && chatMode == MODE_VG && !group.getVisualAvatarChat().isEnabled()) {
            if (ServerBootstrap.getCurrentServer().getConfig().isLimited()) {
                rejectMessage = ConnectionCloser.MSG_14;
            } else {
                rejectMessage = ConnectionCloser.MSG_12;
            }
        }

        if (rejectMessage != null) {
            // The reason is sent before the close so the client can tell why it was refused.
            session.send(rejectMessage);
            session.closeSession(0);
            return;
        }

        String initRoom = "";

        Object attachment = null;
        long serverTime = System.currentTimeMillis();
        String listRoom = "";

        if (request.getChild("listroom") != null) {
            listRoom = request.getChild("listroom").getText();
        }
        // The domain element, not d, becomes the session's name.
        if (request.getChild("domain") != null) {
            session.setName(request.getChild("domain").getText());
        }

        // One random UUID is both the sid sent to the client and the buddy's session id; for
        // script tunnel sessions it is also the attachment key, while other sessions use their
        // underlying session id.
        String serverSessionId = UUID.randomUUID().toString();
        String clientSessionId = serverSessionId;

        if (session instanceof ScriptTunnelSession) {
            attachment = serverSessionId;
        } else {
            attachment = session.getSession().getId();
        }
        session.setAttachment(attachment);

        // The buddy is registered globally and in the group under the same attachment key before
        // the reply is built.
        BuddySession buddy = new BuddySession(attachment, serverSessionId, group);
        BuddySession.register(attachment, buddy);
        group.registerUser(attachment, buddy);

        buddy.setLocation(ServerBootstrap.ipLocator.lookupLocation(clientIp));
        buddy.setIp(clientIp);
        buddy.setSender(session);
        buddy.setClientVersion(clientVersion);
        buddy.setChatMode(chatMode);
        buddy.setSessionId(clientSessionId);

        group.messageBroadcaster.monitorEvent(buddy, 0);

        // 构建响应消息
        XmlNode initResponse = new XmlNode("Init");
        initResponse.setAttribute("sid", serverSessionId);
        initResponse.setAttribute("ct", String.valueOf(serverTime));
        initResponse.setAttribute("ti", String.valueOf(group.getTalkInterval()));
        initResponse.setAttribute("uit", String.valueOf(ServerBootstrap.userIdleTimeout));
        // Group flags are sent as "1"/"0" strings; iod is "1" for any security level other than 0.
        initResponse.setAttribute("iod", group.getSecurityLevel() == 0 ? "0" : "1");
        initResponse.setAttribute("eur", group.isAllowJoin() ? "1" : "0");
        initResponse.setAttribute("mcm", group.isModeratedChat() ? "1" : "0");
        initResponse.setAttribute("ucrm", group.isUserCreateRoomEnabled() ? "1" : "0");
        initResponse.setAttribute("iam", group.isInvisibleAdmin() ? "1" : "0");

        // Audio/video attributes are added only when the group enables audio/video, and avm is
        // then always "1".
        if (group.isAudioVideoEnabled()) {
            initResponse.setAttribute("ea", group.isAudioEnabled() ? "1" : "0");
            initResponse.setAttribute("ev", group.isVideoEnabled() ? "1" : "0");
            initResponse.setAttribute("nr", group.isNeedRequest() ? "1" : "0");
            initResponse.setAttribute("anr", group.isAdminNeedRequest() ? "1" : "0");
            initResponse.setAttribute("csoa", group.isCanShutOffAdmin() ? "1" : "0");
            initResponse.setAttribute("mnr", group.isModeratorNeedRequest() ? "1" : "0");
            initResponse.setAttribute("csom", group.isCanShutOffModerator() ? "1" : "0");
            initResponse.setAttribute("avm", "1");
            initResponse.setAttribute("uri", group.getMediaServerUri());
            initResponse.setAttribute("mw", String.valueOf(group.getMaxWindow()));
            initResponse.setAttribute("ar", group.getUserListPath());
            initResponse.setAttribute("ag", group.isGuestAllowed() ? "1" : "0");
        }

        if (group.isEncryptMessageEnabled()) {
            String pubKey;
            // initCrypto runs before getCryptoToken so the token exists when it is read and
            // returned as iem.
            buddy.initCrypto();
            pubKey = buddy.getCryptoToken();
            initResponse.setAttribute("iem", pubKey);
            if (ServerBootstrap.logMode != 3) {
                logger.debug("user pubkey: " + pubKey);
            }
        }

        initResponse.setAttribute("dwcp", group.isDownwardCompatible() ? "1" : "0");
        // Groups that are not downward compatible also get an auth key and an encoded
        // message-sequence token.
        if (!group.isDownwardCompatible()) {
            ResourceCodec codec = group.getStatistics().getService();
            long currentTime = System.currentTimeMillis();
            // 打乱会话ID各段并加入当前时间生成认证密钥
            String[] tokenParts = clientSessionId.split("-");
            StringBuffer tokenBuilder = new StringBuffer();
            // A UUID string has five dash-separated groups, so indices 0 to 4 all exist. Example:
            // for aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee at time 1000 the string is
            // bbbbeeeeeeeeeeeeaaaaaaaa1000ddddcccc, which is then encoded with the group's codec.
            tokenBuilder.append(tokenParts[1]);
            tokenBuilder.append(tokenParts[4]);
            tokenBuilder.append(tokenParts[0]);
            tokenBuilder.append(currentTime);
            tokenBuilder.append(tokenParts[3]);
            tokenBuilder.append(tokenParts[2]);
            String authKey = codec.encode(tokenBuilder.toString());

            // nextInt(1000000) yields 0 to 999999; the raw number is stored on the buddy while
            // only its encoded form goes to the client.
            long msgSeqForToken = SEQUENCE_RANDOM.nextInt(1000000);

            String msgToken = group.getStatistics().getService().encode(String.valueOf(msgSeqForToken));
            initResponse.setAttribute("ak", authKey);
            initResponse.setAttribute("msqsid", msgToken);
            buddy.setLastSeen(msgSeqForToken);
        }

        // Each non-empty filter word becomes a word child of Filter and empty entries are skipped;
        // the raw Vector's elements are cast to String.
        XmlNode filterNode = new XmlNode("Filter");
        filterNode.setAttribute("replace", group.getFilterReplacement());
        Vector waitList = group.getFilterWords();
        for (int i = 0; i < waitList.size(); i++) {
            String word = (String) waitList.get(i);
            if (word.length() > 0) {
                XmlNode wordNode = new XmlNode("word");
                wordNode.setAttribute("value", word);
                filterNode.addChild(wordNode);
            }
        }
        initResponse.addChild(filterNode);

        boolean hideRoomList = false;
        // For MODE_SI the room list is never hidden; otherwise the group's client XML setting is
        // the default and a hideroom element overrides it, with "1" hiding and any other text
        // showing.
        if (buddy.getChatMode() != MODE_SI) {
            hideRoomList = !group.getClientXmlLoader().isVisibleRoomList();
            if (request.getChild("hideroom") != null) {
                hideRoomList = request.getChild("hideroom").getText().equals("1");
            }
        }

        // Auto-guest login needs the element, the feature switched on and a positive limit. The
        // LoginTask carries everything needed to finish the reply, and this method returns without
        // sending anything itself.
        if (request.getChild("auto_guest") != null && group.isAutoGuestOn() && group.getAutoGuestLimit() > 0) {
            String guestRoomId = request.getChild("auto_guest").getText();
            LoginTask loginTask = new LoginTask(this, buddy, guestRoomId, request, initResponse, chatMode, session,
                    serverTime, listRoom);
            group.authorize(guestRoomId, loginTask);
            return;
        }
        // Direct path: page size 50, no enter notification, filter, room or members, and enterCode
        // -1, so sendRoomList only completes and sends the Init reply and queues no delayed
        // messages.
        sendRoomList(buddy, session, serverTime, 50, initResponse, chatMode, listRoom, null, group, null, hideRoomList,
                null, -1, initRoom, 0, null);
    }

    /**
     * Completes parentNode with presentation, media and license attributes and sends it through
     * the buddy's sender. Then, only for the stateTwo chat mode with enterCode 0, it queues room
     * history and the remaining member pages as delayed messages. Members before index pageSize
     * are left to the caller; only those from pageSize onward are paged here.
     */
    final void sendRoomList(BuddySession buddy, ClientSession session, long serverTime, int pageSize,
                                   XmlNode parentNode, int chatMode, String listRoom, XmlNode enterRoomNotification,
                                   ChatGroup3 chatGroup, XmlNode filter, boolean hideRoomList,
                                   Room chatRoom, int enterCode, String roomId, int memberCount,
                                   BuddySession[] members) {
        // Milliseconds since ServerBootstrap.startTime, made non-negative by abs; sent as ut and
        // used by the timed-license check below.
        long uptime = Math.abs(serverTime - ServerBootstrap.startTime);

        String ecn = chatGroup.isChangeNickEnabled() ? "1" : "0";
        // ecp is sent only when nickname changes are on; ecn is sent either way.
        if (chatGroup.isChangeNickEnabled()) {
            parentNode.setAttribute("ecp", chatGroup.isExtendedProfileEnabled() ? "1" : "0");
        }
        parentNode.setAttribute("ecn", ecn);
        parentNode.setAttribute("mml", String.valueOf(chatGroup.getClientXmlLoader().getMaxMessageLength()));
        parentNode.setAttribute("mpr", String.valueOf(chatGroup.getClientXmlLoader().getMaxPostRow()));

        String eull = chatGroup.isImageLobbyEnabled() ? "1" : "0";
        String eulp = chatGroup.isImagePrivateEnabled() ? "1" : "0";
        parentNode.setAttribute("eull", eull);
        parentNode.setAttribute("eulp", eulp);
        // Upload, download and image size settings are sent only if images are allowed in the
        // lobby or in private chat.
        if (chatGroup.isImageLobbyEnabled() || chatGroup.isImagePrivateEnabled()) {
            parentNode.setAttribute("uu", chatGroup.getUploadUrl());
            parentNode.setAttribute("du", chatGroup.getDownloadUrl());
            parentNode.setAttribute("mus", String.valueOf(chatGroup.getMaxUploadSize()));
            parentNode.setAttribute("ih", String.valueOf(chatGroup.getImageHeight()));
            parentNode.setAttribute("iw", String.valueOf(chatGroup.getImageWidth()));
            parentNode.setAttribute("agu", chatGroup.isImageGuestAllowed() ? "1" : "0");
            parentNode.setAttribute("ali", chatGroup.isAutoLoadImage() ? "1" : "0");
        }

        parentNode.setAttribute("ew", chatGroup.isWhiteBoardEnabled() ? "1" : "0");
        if (chatGroup.isWhiteBoardEnabled()) {
            parentNode.setAttribute("wuri", chatGroup.getMediaServerUri());
            parentNode.setAttribute("wudp", chatGroup.getUserDrawPermission());
            parentNode.setAttribute("wump", chatGroup.getUserModifyPermission());
            parentNode.setAttribute("wh", String.valueOf(chatGroup.getWhiteBoardHeight()));
            parentNode.setAttribute("ww", String.valueOf(chatGroup.getWhiteBoardWidth()));
        }

        parentNode.setAttribute("ebl", chatGroup.isBuddyListEnabled() ? "1" : "0");
        parentNode.setAttribute("tz", String.valueOf(chatGroup.getDateFormatter().getOffset()));
        parentNode.setAttribute("st", String.valueOf(serverTime));
        parentNode.setAttribute("llurl", chatGroup.getLogoLink());
        parentNode.setAttribute("lsrc", chatGroup.getLogoSrc());
        parentNode.setAttribute("evp", chatGroup.isVideoProfileEnabled() ? "1" : "0");
        parentNode.setAttribute("pmrt", String.valueOf(chatGroup.getRetryCount()));
        // fms carries the media server URI whenever any media feature is on; String.valueOf writes
        // "null" if the URI is null.
        if (chatGroup.isVideoProfileEnabled() || chatGroup.isWhiteBoardEnabled() || chatGroup.isAudioEnabled() || chatGroup.isVideoEnabled()) {
            parentNode.setAttribute("fms", String.valueOf(chatGroup.getMediaServerUri()));
        }

        if (!hideRoomList) {
            parentNode.addChild(chatGroup.buildRoomList(buddy.getChatMode(), listRoom, session));
        }
        // Both avatar modes also receive the group's visual avatar chat description.
        if (buddy.getChatMode() == ServerBootstrap.stateFour || buddy.getChatMode() == ServerBootstrap.stateFive) {
            parentNode.addChild(chatGroup.getVisualAvatarChat().toMessage());
        }
        parentNode.setAttribute("erc", chatGroup.isRemoteControllerEnabled() ? "1" : "0");
        parentNode.setAttribute("ut", String.valueOf(uptime));
        parentNode.setAttribute("lv", String.valueOf(ServerBootstrap.getCurrentServer().getConfig().getMode()));
        parentNode.setAttribute("ld", ServerBootstrap.getCurrentServer().getConfig().getLicenseData());
        // Timed configurations add a license token once uptime passes oneDayMillis or is negative;
        // this casts the current server to LicenseLoader, and a failed cast leaves before anything
        // is sent.
        if (ServerBootstrap.getCurrentServer().getConfig().isTimed()
                && (uptime > ServerBootstrap.oneDayMillis || uptime < 0L)) {
            String licenseToken = ((LicenseLoader) ServerBootstrap.getCurrentServer()).createToken(serverTime);
            parentNode.setAttribute("lck", licenseToken);
        }
        // The reply goes out before any delayed messages are queued, so the client gets settings
        // and the room list first.
        buddy.getSender().send(parentNode);

        // Failures in this follow-up phase are logged and not rethrown, since the reply has
        // already been sent.
        try {
            // The enter notification is broadcast only when notification, room and filter are all
            // supplied.
            if (enterRoomNotification != null && chatRoom != null && filter != null) {
                chatRoom.broadcastFiltered(enterRoomNotification, buddy.getSender(), filter, 0);
            }
            if (chatMode == ServerBootstrap.stateTwo && enterCode == 0) {
                // History is due one second from now; member pages follow at three seconds and
                // then every two seconds.
                long nextTime = System.currentTimeMillis() + 1000L;
                XmlNode message;
                // With a positive maxPending, the room history is queued as one QueueMessage
                // holding clones of the history nodes; an empty history instead marks the buddy
                // hidden.
                if (chatGroup.getMaxPending() > 0) {
                    XmlNode[] history;
                    int historyCount = (history = chatRoom.getHistory()).length;
                    if (historyCount > 0) {
                        message = new XmlNode("QueueMessage");
                        message.setAttribute("id", chatRoom.getId());
                        for (int i = 0; i < historyCount; i++) {
                            message.addChild(history[i].clone());
                        }
                        chatGroup.addDelayedMessage(
                                new DelayedMessage(buddy, roomId, true, chatGroup.nextSequenceId(), message, nextTime,
                                        buddy.getSender()));
                    } else {
                        buddy.setHidden(true);
                    }
                }
                nextTime += 2000L;
                // Only members beyond the first pageSize are paged. Example: 130 members at page
                // size 50 gives ceil(80/50) = 2 pages covering indices 50-99 and 100-129; both
                // carry s=2 and the second carries e=1.
                if (memberCount > pageSize) {
                    int pageCount = (int) Math
                            .ceil((double) (memberCount - pageSize) / pageSize);
                    int currentIndex = pageSize;
                    for (int page = 0; page < pageCount; page++) {
                        XmlNode pageMessage = new XmlNode("EnterRoomList");
                        if (page == pageCount - 1) {
                            pageMessage.setAttribute("e", "1");
                        }
                        pageMessage.setAttribute("id", chatRoom.getId());
                        pageMessage.setAttribute("ct", String.valueOf(serverTime));
                        pageMessage.setAttribute("s", String.valueOf(pageCount));
                        for (int i = 0; i < pageSize && currentIndex < memberCount; i++) {
                            BuddySession member = members[currentIndex++];
                            // Only members whose isReady returns false are listed; a failure for
                            // one member is ignored so the rest of the page is still built.
                            if (!member.isReady()) {
                                try {
                                    XmlNode userXmlNode = member.getUserXmlFor(buddy);
                                    if (userXmlNode != null) {
                                        pageMessage.addChild(userXmlNode);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        DelayedMessage delayedMessage;
                        // The constructor with the extra true argument is used only for the last
                        // page, and only when maxPending is not positive; with a positive
                        // maxPending, the history QueueMessage above is the one built with true,
                        // if any history exists.
                        if (page < pageCount - 1 || chatGroup.getMaxPending() > 0) {
                            delayedMessage = new DelayedMessage(buddy, roomId, chatGroup.nextSequenceId(),
                                    pageMessage, nextTime,
                                    buddy.getSender());
                        } else {
                            delayedMessage = new DelayedMessage(buddy, roomId, true, chatGroup.nextSequenceId(),
                                    pageMessage, nextTime,
                                    buddy.getSender());
                        }
                        chatGroup.addDelayedMessage(delayedMessage);
                        nextTime += 2000L;
                    }
                }
                if (ServerBootstrap.logMode != 3) {
                    logger.debug("get room list -- " + buddy.getSender().getRemoteAddress());
                }
            }
        } catch (Exception e) {
            logger.error("get room list error -- " + e.getMessage());
        }
    }
}
