/*
 * Lets a verified user change the image-transfer settings of their chat room. The request's fields
 * are parsed and compared with the room's current values; if all match nothing is written,
 * otherwise the new values go into the room's XML document under a lock and the document is saved
 * to disk. Only after a successful save are the in-memory settings updated. The reply is a copy of
 * the request with a result code, and the outcome is logged.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

public final class EditImageTransferHandler extends AuthenticatedHandler {

  private static final Logger log = Logger.getLogger(EditImageTransferHandler.class);
  
  /**
   * Result codes; each also indexes resultMessages for the log line, so both must stay in the same
   * order.
   */
  private static int RESULT_OK = 0;
  private static int RESULT_ERROR = 1;
  private static int RESULT_NOT_ACTIVE_MODULE = 2;

  private static String[] resultMessages = new String[] { "EDIT_IMAGE_TRANSFER_SUCCESS",
                                                         "EDIT_IMAGE_TRANSFER_ERROR",
                                                         "EDIT_IMAGE_TRANSFER_NOT_ACTIVE_MODULE"};

  public EditImageTransferHandler() {
  }

  @Override
  public final void handle(SessionHandler sessionHandler, Object message) {
    ClientSession session = sessionHandler.getSession();
    XmlNode reqMsg = (XmlNode) message;

    BuddySession buddy = authenticate(sessionHandler, message);
    if (buddy == null) {
      return;
    }
    // A logged-out user has the connection closed rather than receiving an error result.
    if (!buddy.isLoggedIn()) {
      ConnectionCloser.closeSession(session);
      return;
    }
    ChatGroup3 chatRoom = buddy.getServer();
    String userName = buddy.getName();
    int resultState = RESULT_ERROR;
    // Unverified users get no reply at all, only a warning in the log.
    if (!buddy.isVerified()) {
      log.warn("edit image transfer module, no permission - " + userName);
      return;
    }
    try {
      // When the module is disabled in the gateway config, the request fields are not read and
      // result 2 is returned.
      if (chatRoom.getGateway().getConfig().isImageTransferEnabled()) {
        // A flag is true only for the exact text "1"; any other value means off.
        boolean enableLobby = reqMsg.getChild("el").getText().equals("1") ? true : false;
        boolean enablePrivate = reqMsg.getChild("ep").getText().equals("1") ? true : false;
        String uploadURL = reqMsg.getChild("uu").getText().trim();
        String downloadURL = reqMsg.getChild("du").getText().trim();

        // A non-numeric size or dimension throws NumberFormatException, which the catch below
        // turns into result 1.
        int maxUPLoadSize = Integer.parseInt(reqMsg.getChild("mus").getText());
        int imageHeight = Integer.parseInt(reqMsg.getChild("ih").getText());
        int imageWidth = Integer.parseInt(reqMsg.getChild("iw").getText());
        boolean allowGuest = reqMsg.getChild("ag").getText().equals("1") ? true : false;
        boolean autoLoadImage = reqMsg.getChild("ali").getText().equals("1") ? true : false;

        // URLs compare case-insensitively, so a change only in letter case counts as no change and
        // is not saved.
        if (chatRoom.isImageLobbyEnabled() == enableLobby &&
            chatRoom.isImagePrivateEnabled() == enablePrivate &&
            chatRoom.getUploadUrl().equalsIgnoreCase(uploadURL) &&
            chatRoom.getDownloadUrl().equalsIgnoreCase(downloadURL) &&
            chatRoom.getMaxUploadSize() == maxUPLoadSize &&
            chatRoom.getImageHeight() == imageHeight &&
            chatRoom.getImageWidth() == imageWidth &&
            chatRoom.isImageGuestAllowed() == allowGuest &&
            chatRoom.isAutoLoadImage() == autoLoadImage) {
          resultState = RESULT_OK;
        } else {
          // The lock keeps the document edit, the file write and the rollback together against
          // other code holding the same lock.
          synchronized (chatRoom.getSyncLock()) {
            Element chatRoomEle = chatRoom.getDocument().getRootElement();
            Element modulesEle = chatRoomEle.getChild("Modules");
            Element imageEle = modulesEle.getChild("image-transfer");

            imageEle.setAttribute("enableLobby", enableLobby ? "On" : "Off");
            imageEle.setAttribute("enablePrivate", enablePrivate ? "On" : "Off");
            imageEle.setAttribute("uploadURL", uploadURL);
            imageEle.setAttribute("downloadURL", downloadURL);
            imageEle.setAttribute("maxUPLoadSize", maxUPLoadSize + "");
            imageEle.setAttribute("imageHeight", imageHeight + "");
            imageEle.setAttribute("imageWidth", imageWidth + "");
            imageEle.setAttribute("allowGuest", allowGuest ? "On" : "Off");
            imageEle.setAttribute("autoLoadImage", autoLoadImage ? "On" : "Off");

            // Only when this save succeeds are the room's own fields updated, so the rollback
            // below can rebuild the document from them.
            boolean writeOK = com.alsara.core.util.XmlDocuments.write(chatRoom.getDocument(), chatRoom.getServerXmlPath());

            if (writeOK == true) {
              chatRoom.setImageLobbyEnabled(enableLobby);
              chatRoom.setImagePrivateEnabled(enablePrivate);
              chatRoom.setUploadUrl(uploadURL);
              chatRoom.setDownloadUrl(downloadURL);
              chatRoom.setMaxUploadSize(maxUPLoadSize);
              chatRoom.setImageHeight(imageHeight);
              chatRoom.setImageWidth(imageWidth);
              chatRoom.setImageGuestAllowed(allowGuest);
              chatRoom.setAutoLoadImage(autoLoadImage);
              resultState = RESULT_OK;
            } else {
              // the file could not be written, so restore the current settings in the document
              imageEle.setAttribute("enableLobby", chatRoom.isImageLobbyEnabled() ? "On" : "Off");
              imageEle.setAttribute("enablePrivate", chatRoom.isImagePrivateEnabled() ? "On" : "Off");
              imageEle.setAttribute("uploadURL", chatRoom.getUploadUrl());
              imageEle.setAttribute("downloadURL", chatRoom.getDownloadUrl());
              imageEle.setAttribute("maxUPLoadSize", chatRoom.getMaxUploadSize() + "");
              imageEle.setAttribute("imageHeight", chatRoom.getImageHeight() + "");
              imageEle.setAttribute("imageWidth", chatRoom.getImageWidth() + "");
              imageEle.setAttribute("allowGuest", chatRoom.isImageGuestAllowed() ? "On" : "Off");
              imageEle.setAttribute("autoLoadImage", chatRoom.isAutoLoadImage() ? "On" : "Off");
              resultState = RESULT_ERROR;
            }
          }
        }
        } else {
          resultState = RESULT_NOT_ACTIVE_MODULE;
        }
    } catch (Exception e) {
        resultState = RESULT_ERROR;      
    }

    // The reply is a clone of the request with the result code added as an attribute.
    XmlNode respMsg = reqMsg.clone();
    respMsg.setAttribute("result", resultState + "");
    buddy.getSender().send(respMsg);
    chatRoom.logDebug(buddy.getName() +
                      "[ip:"+buddy.getSender().getRemoteAddress().getHostAddress()+"]" +
                      " edit image transfer module -- " +
                      resultMessages[resultState]);
  }
}
