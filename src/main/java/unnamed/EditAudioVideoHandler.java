/*
 * Applies an edit to the audio-video module settings of the requester's server and reports a
 * result code. After authentication, login and verification checks, it reads ten values from the
 * request. Only if any of them differs from the server's current state does it rewrite the module
 * element of the server's XML document under the server's sync lock and save the file. Only after
 * a successful save are the new values copied into the server object; a failed save rolls the
 * element's attributes back. The reply is a clone of the request with a "result" attribute, and
 * the outcome is logged with the user's address.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

public class EditAudioVideoHandler extends AuthenticatedHandler
{

    private static final Logger         logger = Logger.getLogger(EditAudioVideoHandler.class);
    /**
     * Result codes double as indexes into RESULT_NAMES for the log line, so their values must stay
     * 0, 1 and 2 in the order of the names.
     */
    private static int                    SUCCESS = 0;

    private static int                    ERROR = 1;

    private static int                     NOT_ACTIVE = 2;

    private static String[]              RESULT_NAMES = {"EDIT_AUDIO_VIDEO_SUCCESS",
                "EDIT_AUDIO_VIDEO_ERROR",
                "EDIT_AUDIO_VIDEO_NOT_ACTIVE_MODULE"};

    @Override
    public final void handle(SessionHandler f, Object o)
    {

        ClientSession clientSession = f.getSession();

        XmlNode xmlNode = (XmlNode)o;

        BuddySession sessionInfo = authenticate(f, o);
        // A failed authentication returns with no reply sent here.
        if (sessionInfo == null)
        {

            return;
        }

        if (!sessionInfo.isLoggedIn())
        {
            // A session that is not logged in is closed rather than answered.
            ConnectionCloser.closeSession(clientSession);
            return;
        }

        ChatGroup3 currentServer = sessionInfo.getServer();

        String userName = sessionInfo.getName();

        // Unverified users get no reply at all; only a warning is logged.
        if (!sessionInfo.isVerified())
        {
            logger.warn("edit audio video module, no permission - " + userName);
            return;
        }
        // Stays SUCCESS when the request matches the current settings, so an unchanged edit is
        // reported as success without writing anything.
        int resultCode = SUCCESS;
        
        try
        {
            
            // With the module disabled in the gateway config, no fields are read and NOT_ACTIVE is
            // returned.
            if (currentServer.getGateway().getConfig().isAudioVideoEnabled())
            {

                // Each flag is true only for the exact text "1"; anything else, including "true",
                // counts as false. A missing child throws and is reported as ERROR by the catch
                // below.
                boolean newAudio = xmlNode.getChild("a").getText().equals("1") ? true
                        : false;
                boolean newVideo = xmlNode.getChild("v").getText().equals("1") ? true
                        : false;
                boolean newBeginNeedRequest = xmlNode.getChild("nr").getText()
                        .equals("1") ? true : false;
                boolean newAdminNeedRequest = xmlNode.getChild("anr")
                        .getText().equals("1") ? true : false;
                boolean newCanShutOffAdmin = xmlNode.getChild("csoa").getText()
                        .equals("1") ? true : false;

                boolean newModeratorNeedRequest = xmlNode.getChild("mnr")
                        .getText().equals("1") ? true : false;
                boolean newCanShutOffModerator = xmlNode.getChild("csom")
                        .getText().equals("1") ? true : false;

                // A non-numeric mw value throws NumberFormatException, which also leads to the
                // ERROR path.
                int newMaxWindow = Integer.parseInt(xmlNode.getChild("mw")
                        .getText());

                // Active rooms are trimmed here and compared with the current user-list path
                // ignoring case.
                String newActiveRooms = xmlNode.getChild("ar").getText()
                        .trim();
                boolean newGuest = xmlNode.getChild("ag").getText()
                    .equals("1") ? true : false;                

                if (currentServer.isAudioEnabled() != newAudio ||
                        currentServer.isVideoEnabled() != newVideo ||
                        currentServer.isNeedRequest() != newBeginNeedRequest ||
                        currentServer.isAdminNeedRequest() != newAdminNeedRequest ||
                        currentServer.isCanShutOffAdmin() != newCanShutOffAdmin ||
                        currentServer.isModeratorNeedRequest() != newModeratorNeedRequest ||
                        currentServer.isCanShutOffModerator() != newCanShutOffModerator ||
                        currentServer.getMaxWindow() != newMaxWindow ||
                        !currentServer.getUserListPath().equalsIgnoreCase(newActiveRooms) ||
                    currentServer.isGuestAllowed() != newGuest)
                {
    
                    // The lock covers the document edit, the save and the in-memory update, so
                    // edits holding the same lock cannot interleave between those steps.
                    synchronized (currentServer.getSyncLock())
                    {
        
                        // Old values are captured in the same On/Off and text forms that are
                        // written, so they can be restored exactly if the save fails.
                        String oldAudio = currentServer.isAudioEnabled() ? "On" : "Off";
                        String oldVideo = currentServer.isVideoEnabled() ? "On" : "Off";
                        String oldBeginNeedRequest = currentServer.isNeedRequest() ? "On" : "Off";
                        String oldAdminNeedRequest = currentServer.isAdminNeedRequest() ? "On" : "Off";
                        String oldCanShutOffAdmin = currentServer.isCanShutOffAdmin() ? "On" : "Off";
    
                        String oldModeratorNeedRequest = currentServer.isModeratorNeedRequest() ? "On" : "Off";
                        String oldCanShutOffModerator = currentServer.isCanShutOffModerator() ? "On" : "Off";
    
                        String oldMaxWindow = new StringBuilder(String.valueOf(currentServer.getMaxWindow())).toString();
    
                        String oldActiveRooms = currentServer.getUserListPath();
                        String oldGuest = currentServer.isGuestAllowed() ?
                                "On" : "Off";
    
                        // If Modules or audio-video is absent, JDOM's getChild returns null and
                        // the next call throws into the ERROR path; leaving the synchronized block
                        // releases the lock.
                        Element configNode = currentServer.getDocument().getRootElement().getChild("Modules");
    
                        Element moduleNode = configNode.getChild("audio-video");
    
                        moduleNode.setAttribute("audio", newAudio ? "On" : "Off");
                        moduleNode.setAttribute("video", newVideo ? "On" : "Off");
                        moduleNode.setAttribute("needRequest", newBeginNeedRequest ? "On" : "Off");
                        moduleNode.setAttribute("adminNeedRequest", newAdminNeedRequest ? "On" : "Off");
                        moduleNode.setAttribute("canShutOffAdmin", newCanShutOffAdmin ? "On" : "Off");
    
                        moduleNode.setAttribute("moderatorNeedRequest", newModeratorNeedRequest ? "On" : "Off");
                        moduleNode.setAttribute("canShutOffModerator", newCanShutOffModerator ? "On" : "Off");
    
                        moduleNode.setAttribute("maxWindow", new StringBuilder(String.valueOf(newMaxWindow)).toString());
    
                        moduleNode.setAttribute("activeRooms", newActiveRooms);
                        moduleNode.setAttribute("allowGuest", newGuest ?
                                "On" : "Off");
                        
                        // In-memory settings change only after the file write reports success,
                        // keeping the server object and the saved file in step.
                        if (XmlDocuments.write(currentServer.getDocument(), currentServer.getServerXmlPath()))
                        {
                            // The combined enabled flag is derived: it is on if either audio or
                            // video is on, so audio 1 with video 0 gives true.
                            currentServer.setAudioVideoEnabled(newAudio || newVideo);
                            currentServer.setAudioEnabled(newAudio);
                            currentServer.setVideoEnabled(newVideo);
                            currentServer.setNeedRequest(newBeginNeedRequest);
                            currentServer.setAdminNeedRequest(newAdminNeedRequest);
                            currentServer.setCanShutOffAdmin(newCanShutOffAdmin);
        
                            currentServer.setModeratorNeedRequest(newModeratorNeedRequest);
                            currentServer.setCanShutOffModerator(newCanShutOffModerator);
        
                            currentServer.setMaxWindow(newMaxWindow);
        
                            currentServer.setUserListPath(newActiveRooms);
                            currentServer.setGuestAllowed(newGuest);
                            resultCode = SUCCESS;
                        }
                        else
                        {
                            // Restoring the attributes keeps the in-memory document matching the
                            // unchanged server settings when the write fails.
                            moduleNode.setAttribute("audio", oldAudio);
                            moduleNode.setAttribute("video", oldVideo);
                            moduleNode.setAttribute("needRequest", oldBeginNeedRequest);
                            moduleNode.setAttribute("adminNeedRequest", oldAdminNeedRequest);
                            moduleNode.setAttribute("canShutOffAdmin", oldCanShutOffAdmin);
        
                            moduleNode.setAttribute("moderatorNeedRequest", oldModeratorNeedRequest);
                            moduleNode.setAttribute("canShutOffModerator", oldCanShutOffModerator);
        
                            moduleNode.setAttribute("maxWindow", oldMaxWindow);
                            moduleNode.setAttribute("activeRooms", oldActiveRooms);
                            
                            moduleNode.setAttribute("allowGuest", oldGuest);
                            resultCode = ERROR;
                        }
                    }
                }
            }
            else
            {
                resultCode = NOT_ACTIVE;
            }
            
        }
        catch (Exception e)
        {
            // Any exception, whether from parsing or from the document, yields ERROR, and the
            // reply is still sent.
            resultCode = ERROR;
        }

        XmlNode responseNode = xmlNode.clone();
        responseNode.setAttribute("result",
                new StringBuilder(String.valueOf(resultCode)).toString());

        sessionInfo.getSender().send(responseNode);

        // resultCode indexes RESULT_NAMES directly, so NOT_ACTIVE (2) logs
        // EDIT_AUDIO_VIDEO_NOT_ACTIVE_MODULE.
        currentServer.logDebug(new StringBuilder(String.valueOf(sessionInfo.getName())).append("[ip:").append(sessionInfo.getSender().getRemoteAddress().getHostAddress()).append("] edit audio video module -- ").append(RESULT_NAMES[resultCode]).toString());
        
    }

}
