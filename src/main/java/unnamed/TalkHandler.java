/*
 * Handles a chat message from an authenticated, logged-in user and delivers it either privately to
 * one user found by nickname or to the user's current room. If group encryption is on, the text is
 * decrypted first. It is then URL-decoded, run through the group's case-insensitive word filter,
 * URL-encoded again and re-encrypted for the recipient or the room. Sender flags and formatting
 * choices are stamped into the request and saved on the session. Afterwards messages are logged in
 * the room and copied in plain form to room monitors, subject to moderation and the monitor's
 * private setting.
 */
package unnamed;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TalkHandler extends AuthenticatedHandler
{
    private static Logger logger = Logger.getLogger(TalkHandler.class);

    @Override
    public final void handle(SessionHandler context, Object command)
    {
        ClientSession session = context.getSession();
        XmlNode request = (XmlNode) command;

        BuddySession loginSession;
        if ((loginSession = authenticate(context, command)) == null) return;

        // A session that passed authentication but is not logged in is closed, not just ignored.
        if (!loginSession.isLoggedIn())
        {
            ConnectionCloser.closeSession(session);
            return;
        }

        ChatGroup3 group = loginSession.getServer();

        // Users with a blank name or nickname, and disabled users, are ignored with no reply.
        if (loginSession.getName().trim().length() == 0
                || loginSession.profile.getNickname().trim().length() == 0) return;

        if (!loginSession.isEnabled()) return;

        Room chatRoom = loginSession.getHandler();

        boolean privateFlag = false;
        boolean useMsgVoice = false;
        boolean useMagicMsg = false;

        // "up" marks a voice message and wins over "soundId". Both kinds skip URL decoding and the
        // word filter, and neither is logged nor sent to monitors.
        if (request.getAttribute("up") != null)
        {
            useMsgVoice = true;
        } else if (request.getAttribute("soundId") != null)
        {
            useMagicMsg = true;
        }

        if (request.getAttribute("p") != null)
            privateFlag = request.getAttribute("p").getValue().equals("1");

        // A public message needs a room; a private one may be sent from outside a room.
        if (chatRoom == null && !privateFlag)
        {
            logger.warn("logout room is null, can't talk");
            return;
        }

        // The msg attribute must be present.
        String messageText = request.getAttribute("msg").getValue().trim();

        // decrypt from client..
        if (group.isEncryptMessageEnabled() && messageText.length() > 0)
        {
            // Private text is decrypted with the sender's key, public text with the room's.
            if (privateFlag)
                messageText = loginSession.decryptWithKey(messageText);
            else
                messageText = chatRoom.decryptText(messageText);
        }

        String destUid = "";
        if (request.getAttribute("dest_uid") != null)
            destUid = request.getAttribute("dest_uid").getValue();
        String srcUid = loginSession.getName();

        String srcNick = loginSession.profile.getNickname();
        String dstNick = "";

        String passUid = "";
        // Only verified users or room admins may relay a message for someone else through "pass".
        // For everyone else the attribute is dropped and owner_uid and owner_nick are set to the
        // sender.
        boolean canPass = loginSession.isVerified() || (chatRoom != null && chatRoom.isAdminUser(loginSession));
        if (request.getAttribute("pass") != null && canPass)
        {
            passUid = request.getAttribute("pass").getValue();
            // When pass is "waiting", the nickname in the log tag comes from the request's
            // owner_nick.
            if (passUid.equals("waiting"))
            {
                srcNick = request.getAttribute("owner_nick").getValue();
            }

            request.removeAttribute("pass");
        } else
        {
            if (request.getAttribute("pass") != null) request.removeAttribute("pass");
            request.setAttribute("owner_uid", srcUid);
            request.setAttribute("owner_nick", loginSession.profile.getNickname());
        }

        BuddySession privateSession = null;
        if (destUid.length() > 0)
        {
            // dest_uid is looked up as a nickname. If no such user is found, a private message
            // gets a DestOffline reply, and a public message addressed to that user is dropped
            // without notice.
            if ((privateSession = group.findUserByNick(destUid)) == null)
            {
                if (privateFlag)
                {
                    XmlNode response = new XmlNode("DestOffline");
                    response.setAttribute("dest_uid", destUid);
                    loginSession.getSender().send(response);
                }

                return;
            }

            // When the client already sent dest_nick, dstNick stays empty, and the log calls get
            // an empty destination nickname.
            if (request.getAttribute("dest_nick") == null)
            {
                dstNick = privateSession.profile.getNickname();
                request.setAttribute("dest_nick", dstNick);
            }
        }

        // level is reused for underline, italic and font size. An unparsable b, u or i stores 0,
        // while an unparsable fontSize stores 12.
        int level = 0;
        int bold = 0;

        if (request.getAttribute("b") != null)
        {
            try
            {
                bold = Integer.parseInt(request.getAttribute("b").getValue());
            } catch (Exception e)
            {
                bold = 0;
            }

            // Formatting choices are kept on the session settings, not only on this message.
            loginSession.settings.setBold(bold);
        }

        if (request.getAttribute("u") != null)
        {
            try
            {
                level = Integer.parseInt(request.getAttribute("u").getValue());
            } catch (Exception e)
            {
                level = 0;
            }

            loginSession.settings.setUnderline(level);
        }

        if (request.getAttribute("i") != null)
        {
            try
            {
                level = Integer.parseInt(request.getAttribute("i").getValue());
            } catch (Exception e)
            {
                level = 0;
            }

            loginSession.settings.setItalic(level);
        }

        if (request.getAttribute("color") != null)
        {
            String color = request.getAttribute("color").getValue();
            loginSession.settings.setColor(color);
        }

        if (request.getAttribute("fontSize") != null)
        {
            try
            {
                level = Integer.parseInt(request.getAttribute("fontSize").getValue());
            } catch (Exception e)
            {
                level = 12;
            }

            loginSession.settings.setFontSize(level);
        }

        // These flags show receivers that the sender has no password (g), is verified (a), is
        // active (s) or is a room admin (m).
        if (loginSession.hasNoPassword()) request.setAttribute("g", "1");
        if (loginSession.isVerified()) request.setAttribute("a", "1");
        if (loginSession.isActive()) request.setAttribute("s", "1");

        if (chatRoom != null && chatRoom.isAdminUser(loginSession))
            request.setAttribute("m", "1");

        // oriContent keeps the text from before the filter, and for plain text it is set to the
        // decoded form, so the log holds the readable, unfiltered message.
        String oriContent = messageText;

        // convert url-encoded to plain text
        if (!useMsgVoice && !useMagicMsg)
        {
            // If decoding fails, decodeUrl returns an empty string and the length check below
            // drops the message.
            messageText = decodeUrl(messageText, "UTF-8");

            oriContent = messageText;

            // An empty filter pattern leaves the text as it is. Otherwise every case-insensitive
            // match is replaced; for example, pattern bad|ugly with replacement *** turns "Bad
            // day" into "*** day".
            String filterWord = group.getFilterPattern().toString();
            String replcaeWord = group.getFilterReplacement();
            String msg = messageText;

            int wlen = filterWord.length();
            if (wlen == 0)
            {
                messageText = msg;
            } else
            {
                Pattern p = Pattern.compile(filterWord, Pattern.CASE_INSENSITIVE);
                messageText = p.matcher(msg).replaceAll(replcaeWord);
            }

            msg = messageText;
            // convert unicode back to url-encoded
            msg = encodeUrl(msg, "UTF-8");
            messageText = msg;
        }

        // Empty text, whether sent empty or emptied by decoding, is not delivered.
        if (messageText.length() == 0) return;

        if (useMsgVoice)
        {
            String downloadUrl = group.getDownloadUrl();
            if (messageText.startsWith("http://") && (downloadUrl.length() <= 0 || !messageText.startsWith(downloadUrl)))
            {
                logger.error("Please update your client version greater than the version 6.9 to using the image transfer function");
                return;
            }
        }

        // filtered text before encryption, sent to the monitors
        String plainContent = messageText;

        // Encrypt the message...
        if (group.isEncryptMessageEnabled())
        {
            // Private text is encrypted with the recipient's key and room text with the room's
            // key, while plainContent keeps the filtered text for monitors.
            if (privateFlag && privateSession != null)
                messageText = privateSession.encryptWithKey(messageText);
            else if (chatRoom != null)
                messageText = chatRoom.encryptText(messageText);
        }

        request.setAttribute("msg", messageText);

        boolean verfiedTag = true;
        String tagText = srcNick + " says";

        // A private message needs both dest_uid and p=1, and dest_uid without p=1 goes to the
        // room. privateSession is non-null here because an unknown dest_uid has already returned.
        if (destUid.length() > 0 && privateFlag)
        {
            tagText += " to " + destUid;
            tagText += "(private)";

            group.sendPrivate(request.clone(), privateSession.profile.getNickname(), loginSession);
        } else if (chatRoom != null)
        {
            // verfiedTag is passed to broadcast and later decides whether a moderated group logs
            // the message. Speakers, admins and verified users get it, and so does a "waiting"
            // relay with owner_uid from a verified user or admin.
            verfiedTag = chatRoom.isSpeaker(loginSession) || chatRoom.isAdminUser(loginSession) || loginSession.isVerified();

            if ((loginSession.isVerified() || chatRoom.isAdminUser(loginSession)) && passUid.equals("waiting")
                    && request.getAttribute("owner_uid") != null)
                verfiedTag = true;

            XmlNode response = request.clone();
            // A p attribute with any value, even 0, adds the addressee to the log tag of a room
            // message.
            if (destUid.length() > 0 && request.getAttribute("p") != null)
                tagText += " to " + destUid;

            chatRoom.broadcast(response, null, verfiedTag);
        }

        loginSession.touchActivity();

        // Without a room nothing is logged or sent to monitors, even when a private message was
        // delivered.
        if (chatRoom == null) return;

        String logMessage = tagText + ": " + oriContent;
        if (request.getAttribute("smi") != null)
        {
            String smi = request.getAttribute("smi").getValue();
            logMessage += " {" + smi + "}";
        }

        if (useMsgVoice) return;
        if (useMagicMsg) return;

        // In a moderated group whose room does not pass all messages, text without verfiedTag is
        // neither logged nor sent to monitors.
        if (group.isModeratedChat())
        {
            if (!chatRoom.getPassAllMessage())
            {
                if (!verfiedTag) return;
            }
        }

        if (privateFlag)
            chatRoom.logPrivate(srcNick, dstNick, logMessage);
        else
            chatRoom.logPublic(srcNick, dstNick, logMessage);

        // Monitors get the filtered text without encryption, plus the group name; private messages
        // reach them only when the monitor has private enabled.
        XmlNode response = request.clone();
        response.setAttribute("msg", plainContent);
        response.setAttribute("gpn", group.getGroupName());

        RoomMonitor roomMonitor = chatRoom.getMonitor();
        if (!privateFlag || roomMonitor.isPrivateEnabled())
            roomMonitor.broadcastMonitors(response, null);

    }

    /**
     * Returns an empty string on any decoding error, such as a malformed % sequence.
     */
    private static String decodeUrl(String value, String encoding)
    {
        String result = "";

        try
        {
            result = URLDecoder.decode(value, encoding);
        } catch (Exception e)
        {
        }

        return result;
    }

    /**
     * URLEncoder turns spaces into +, which is rewritten to %20, so "hi there" becomes hi%20there;
     * a literal + is already %2B and is left alone. Any error yields an empty string.
     */
    private static String encodeUrl(String value, String encoding)
    {
        String result = "";

        try
        {
            result = URLEncoder.encode(value, encoding);
            result = result.replaceAll("\\+", "%20");
        } catch (Exception e)
        {
        }

        return result;
    }
}
