/*
 * Holds one chat group's settings, its online users, its admin and blocked names, its rooms and
 * its delayed replies, and keeps a static registry of running groups keyed by lower-cased name.
 * The constructor derives file paths from the group name and builds the room service and helper
 * objects. start() must run before anything logs, because it creates groupLogger and
 * managerLogger; logInfo and logDebug also need setDateFormatter to have been called. Room lists
 * go out as a first reply of at most 29 rooms, and the rest are queued as timed batches that
 * purgeResponses releases once trySend accepts them. Name validation, authorization and
 * private-message routing all scan a snapshot array of onlineUsers.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.alsara.core.util.XmlDocuments;
import com.alsara.core.util.AuthDispatcher;
import com.alsara.core.util.RetryingAuthTask;
import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * Running instances are shared through the static groups map, so callers reach a group with
 * findGroup rather than holding the instance.
 */
public final class ChatGroup3 {
   
   /**
    * Registry shared by all instances, keyed by the lower-cased name given to registerGroup;
    * findGroup and isGroupRunning lower-case their argument, so lookups ignore case.
    */
   private static ConcurrentHashMap groups = new ConcurrentHashMap();


   private Document document = null;



   /**
    * Set in the constructor to groupsPath/<groupName>/server.xml.
    */
   private String serverXmlPath = "";


   private String motd = "";
   private int loadBans = 0; 
   private boolean allowSpeech = true;


   private boolean changeNickEnabled = true;
   private boolean allowVisit = true;
   private boolean debugMode = false;
   private int maxNameLength = 32;
   private int maxKeyLength = 32;
   private int maxTextLength = 128;
   private int securityLevel = 0;
   private String passwordSalt = "";

   /**
    * Returned by getCharsetEncoding; this is a separate field from charset, which setCharset and
    * getCharset use.
    */
   private String encoding = "UTF-8";
   private String description = "";
   private String removeBlank = "**";
   /**
    * getFilterWords returns this Vector itself, so callers that change the returned list change
    * the group's filter words.
    */
   private final Vector filterWords = new Vector();
   /**
    * The default of 1000 is stored directly; the floor of 300 is applied only when setTalkInterval
    * is called.
    */
   private int talkInterval = 1000;


   
   /**
    * A value of 0 makes closeIdleRooms skip every room.
    */
   private int kickBanMinutes = 15;



    private int timeoutMillis = 10000; 

   private boolean enabledA = true;
   private boolean allowJoin = true;
   private boolean enabledC = true;
   private boolean enabledD = true;
   private boolean enabledE = true;

   private boolean flagJ2 = false;
   private boolean audioVideoEnabled = false;
   private int maxWindow = 5;


   private String filterReplacement = "*";


   private boolean userCreateRoomEnabled = true;

   private boolean flagM = false;
   private boolean serverApiEnabled = false;
   private String charset = "";
   private String groupName = "";

   /**
    * Keyed by the upper-cased admin name, so lookups through hasAdminUser, getAdminUser and
    * removeAdminUser ignore case.
    */
   private final ConcurrentHashMap adminUsers = new ConcurrentHashMap();


   /**
    * Keyed by each session's getConnectionKey() through registerClient; this map is kept apart
    * from onlineUsers.
    */
   private final ConcurrentHashMap userTable = new ConcurrentHashMap();  

   /**
    * Keyed by whatever key the caller passes to registerUser; every online-user scan in this class
    * reads a snapshot of its values.
    */
   private final ConcurrentHashMap onlineUsers = new ConcurrentHashMap(); 

   /**
    * Holds upper-cased names; addBlockedName does not check for an existing entry, so a name can
    * appear more than once, and removeBlockedName removes one occurrence per call.
    */
   private final Vector blockedNames = new Vector();
   public UserAuthService admins;
   public ClientBroadcaster roomBroadcaster;
   public DatabaseAuth userChannel;
   public MonitorNotifier messageBroadcaster;


   
   /**
    * Keyed by the decimal string of the room id; createRoom turns the long id into that string
    * with roomId + "".
    */
   private final ConcurrentHashMap rooms = new ConcurrentHashMap();



   private Logger groupLogger = null;

   private RobotMessageSender listener = null;

   /**
    * Kept within 0..50 by setMaxPending; the default of 5 is already inside that range.
    */
   private int maxPending = 5;
   /**
    * Read and written only inside counterLock by nextSequenceId.
    */
   private long sequenceCounter = 0L;
   /**
    * Keyed by each message's getSessionId(); a second message with the same key replaces the first
    * before it is sent.
    */
   private final ConcurrentHashMap pendingResponses = new ConcurrentHashMap();
   private boolean encryptMessageEnabled = false;
   private String userListPath;
   private String publicMessageRootUrl = "";
   private String managerPath;
   private String publicLabel = "public";
   private String privateLabel = "private";
   private boolean audioEnabled = false;
   private boolean videoEnabled = false;
   private boolean needRequest = false;
   private boolean adminNeedRequest = false;
   private boolean canShutOffAdmin = true;
   private boolean invisibleAdmin = false;
   private boolean canShutOffModerator = true;
   private boolean extendedProfileEnabled = true;
   private boolean moderatorNeedRequest = false;
   private boolean moderatedChat = true;
   private boolean publicMessageButton = false;
   private int markupMode = ServerBootstrap.logTypeHtml;
   private String dataDir = "";
   private final List serverList = new ArrayList();
   private boolean imageLobbyEnabled = false;
   private boolean imagePrivateEnabled = false;
   private String uploadUrl = "";
   private String downloadUrl = "";
   private int maxUploadSize = 50;
   private boolean imageGuestAllowed = false;
   private int whiteBoardHeight = 200;
   private int imageHeight = 200;
   private boolean autoLoadImage = false;
   private boolean whiteBoardEnabled = false;
   private String userDrawPermission = "00000";
   private String userModifyPermission = "00000";
   private int whiteBoardWidth = 510;
   private int imageWidth = 400;
   private boolean buddyListEnabled = false;
   private final Object syncLock = new Object();
   private String logoLink = "";
   private String logoSrc = "";
   private boolean videoProfileEnabled = false;
   private int retryLimit = 10;
   private String mediaServerUri = "";
   private Logger managerLogger = null;
   private final ClientConfig clientRegistry;
   private final SkinManager skinManager;
   private final ColorFiles colorFiles;
   private final LanguageFiles languageFiles;
   private final Object connectionLock = new Object();
   /**
    * Guards sequenceCounter so concurrent callers of nextSequenceId never receive the same id
    * between wraps.
    */
   private final Object counterLock = new Object();
   private StringBuffer filterPattern = new StringBuffer();
   private DateFormatter dateFormatter;
   private VisualAvatarChat visualAvatarChat;
   private CrossDomainPolicy crossDomainPolicy;
   private boolean anyDomainAllowed = false;

   private ServiceBase roomService;
   private AccessListManager userService;
   private boolean remoteControllerEnabled = false;
   private LicenseFileWriter gateway = null;
   /**
    * The list buildRoomList iterates; commitRoomIds replaces it with the pendingRoomIds list
    * object.
    */
   private ArrayList roomIds = new ArrayList();
   private ArrayList pendingRoomIds = new ArrayList();
   private final Object roomLock = new Object();
   private boolean downwardCompatible = true;
   private ServiceHolder statistics;
   private final List keywords = new ArrayList();
   private boolean allowGuest = false;
   private boolean messageLogEnabled = false;
   private boolean moderatorSeeIp = false;
   private String publicLogPath = "";
   private boolean publicLogEnabled = false;
   private boolean privateLogEnabled = false;
   private int maxConnection = 0;
   private int maxConnectionsPerIp = 0;
   private String apiPassword = "";
   private String authUrl = "";
   private String authUrlCharset = "UTF-8";
   private boolean autoGuestOn = false;
   private int autoGuestLimit = 0;
   private int autoGuestRoomId = 0;
   private boolean robotEnabled = false;

   /**
    * The order matters here: roomService is built and initialised first, because AccessListManager is
    * created from it at the end.
    */
   public ChatGroup3(String groupName) {
      this.groupName = groupName;
      // userListPath and managerPath both start as dataPath/<groupName>/message and only differ
      // once a setter changes one of them.
      this.userListPath = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + this.groupName
         + ServerBootstrap.fileSeparator + "message";
      this.managerPath = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + this.groupName
         + ServerBootstrap.fileSeparator + "message";
      this.roomService = new ForwardingRoomAdapter(this);
      this.roomService.reload();
      // These helpers receive this before clientRegistry, skinManager and the later fields are
      // assigned, so anything they read from the group during construction still sees those fields
      // as null.
      this.admins = new UserAuthService(this);
      this.roomBroadcaster = new ClientBroadcaster(this);
      this.userChannel = new DatabaseAuth(this);
      this.messageBroadcaster = new MonitorNotifier(this);
      this.serverXmlPath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + this.groupName + ServerBootstrap.fileSeparator + "server.xml";
      this.dataDir = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + this.groupName + ServerBootstrap.fileSeparator + "userinfo";
      this.clientRegistry = new ClientConfig(this.groupName);
      // The client configuration is loaded here at construction, not in start().
      this.clientRegistry.getConfig(true);
      this.skinManager = new SkinManager(this.groupName);
      this.colorFiles = new ColorFiles(this.groupName);
      this.languageFiles = new LanguageFiles(this.groupName);
      this.visualAvatarChat = new VisualAvatarChat(this);
      this.crossDomainPolicy = new CrossDomainPolicy();
      this.userService = new AccessListManager(this.roomService);
      this.statistics = new ServiceHolder();
   }

   public final String getDataDir() {
      return this.dataDir;
   }

   public final int getMarkupMode() {
      return this.markupMode;
   }

   /**
    * Only "html" (case-insensitive, surrounding spaces ignored) selects logTypeHtml; any other value
    * selects logTypeText. A null mode throws NullPointerException.
    */
   public final void setMarkupMode(String mode) {
      if(mode.trim().equalsIgnoreCase("html")) {
         this.markupMode = ServerBootstrap.logTypeHtml;
      } else {
         this.markupMode = ServerBootstrap.logTypeText;
      }

   }

   public final void setModeratedChat(boolean moderated) {
      this.moderatedChat = moderated;
   }

   public final boolean isModeratedChat() {
      return this.moderatedChat;
   }

   public final void start() {

      // The group and manager logs are initialised before the named loggers are fetched, so
      // groupLogger and managerLogger stay null until start() runs; logInfo, logDebug and the
      // duplicate-admin warning depend on them.
      this.roomService.initGroupLog();
      this.roomService.initManagerLog();
      this.groupLogger = Logger.getLogger(this.groupName + "Group");
      this.managerLogger = Logger.getLogger(this.groupName + "Manager");

      try {
         // A failure while loading ban data is only logged, so the group still starts, with
         // whatever state the ban list manager holds.
         this.userService.reload();
      } catch (Exception e) {
         this.groupLogger.error("Error to load ban data -- " + e.getMessage());
      }

   }

   public final String getServerXmlPath() {
      return this.serverXmlPath;
   }

   public final void setEnabledE(boolean value) {
      this.enabledE = value;
   }

   public final boolean isEnabledE() {
      return this.enabledE;
   }

   public final void setChangeNickEnabled(boolean value) {
      this.changeNickEnabled = value;
   }

   public final boolean isChangeNickEnabled() {
      return this.changeNickEnabled;
   }

   public final void setEnabledA(boolean value) {
      this.enabledA = value;
   }

   public final boolean isEnabledA() {
      return this.enabledA;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final String getDescription() {
      return this.description;
   }

   public final void setEnabledC(boolean value) {
      this.enabledC = value;
   }

   public final boolean isEnabledC() {
      return this.enabledC;
   }

   public final void setFlagJ2(boolean value) {
      this.flagJ2 = value;
   }

   public final boolean isFlagJ2() {
      return this.flagJ2;
   }

   public final void setFlagM(boolean value) {
      this.flagM = value;
   }

   public final boolean isFlagM() {
      return this.flagM;
   }

   public final void setServerApiEnabled(boolean value) {
      this.serverApiEnabled = value;
   }

   public final boolean isServerApiEnabled() {
      return this.serverApiEnabled;
   }

   public final void setCharset(String charset) {
      this.charset = charset;
   }

   public final String getCharset() {
      return this.charset;
   }

   public final void setKickBanMinutes(int minutes) {
      this.kickBanMinutes = minutes;
   }

   public final int getKickBanMinutes() {
      return this.kickBanMinutes;
   }

   public final void setTalkInterval(int limit) {
      // Values under 300 are raised to 300; for example 100 becomes 300, while 500 is kept.
      if(limit < 300) {
         limit = 300;
      }

      this.talkInterval = limit;
   }

   public final int getTalkInterval() {
      return this.talkInterval;
   }

   public final void setAllowSpeech(boolean allow) {
      this.allowSpeech = allow;
   }

   public final void setAllowJoin(boolean allow) {
      this.allowJoin = allow;
   }

   public final void setAllowVisit(boolean allow) {
      this.allowVisit = allow;
   }

   public final void setMaxNameLength(int length) {
      this.maxNameLength = length;
   }

   public final void setMaxKeyLength(int length) {
      this.maxKeyLength = length;
   }

   public final void setMaxTextLength(int length) {
      this.maxTextLength = length;
   }

   public final void setPasswordSalt(String salt) {
      this.passwordSalt = salt;
   }

   public final void setSecurityLevel(int level) {
      this.securityLevel = level;
   }

   public final void setRemoveBlank(String removeBlank) {
      this.removeBlank = removeBlank;
   }

   public final void setTimeoutMillis(int millis) {
      this.timeoutMillis = millis;
   }

   public final String getMotd() {
      return this.motd;
   }

   public final int getLegacyCode() {
      return 0;
   }

   public final boolean isSpeechAllowed() {
      return this.allowSpeech;
   }

   public final boolean isAllowJoin() {
      return this.allowJoin;
   }

   public final boolean isAllowVisit() {
      return this.allowVisit;
   }

   public final int getMaxNameLength() {
      return this.maxNameLength;
   }

   public final int getMaxKeyLength() {

      return this.maxKeyLength;
   }

   public final int getMaxTextLength() {

      return this.maxTextLength;
   }

   public final String getPasswordSalt() {
      return this.passwordSalt;
   }

   public final int getSecurityLevel() {
      return this.securityLevel;
   }

   public final String getRemoveBlank() {
      return this.removeBlank;
   }

   public final int getTimeoutMillis() {
      return this.timeoutMillis;
   }

   public final void addAdminUser(ParamMatcher admin) {
      // Upper-casing makes "Bob" and "BOB" the same key. A duplicate is not replaced; it only
      // produces a warning through groupLogger, which exists only after start().
      String key = admin.getName().toUpperCase();

      if(!this.adminUsers.containsKey(key)) {
         this.adminUsers.put(key, admin);
      } else {
         String message = "Group " + this.groupName + " add admin user failed : " + key + " is already admin user";
         this.groupLogger.warn(message);
      }
   }

   public final ParamMatcher[] getAdminUsers() {
      // The array is a snapshot, and its order follows the map's iteration order, which is
      // unspecified.
      return (ParamMatcher[])this.adminUsers.values().toArray(new ParamMatcher[0]);
   }

   public final void removeAdminUser(String name) {
      this.adminUsers.remove(name.toUpperCase());
   }

   /**
    * Counts the sessions in a snapshot of onlineUsers whose isVerified() is true; sessions that
    * join or leave during the scan may or may not be counted.
    */
   public final int countActiveUsers() {
      int count = 0;
      BuddySession[] users;
      int length = (users = this.getOnlineUsers()).length;

      for(int i = 0; i < length; ++i) {
         BuddySession user;
         // the logged-on admins of the "Command" count: verified (admin) logins
         if((user = users[i]).isVerified()) {
            ++count;
         }
      }

      return count;
   }

   public final boolean hasAdminUser(String name) {
      return this.adminUsers.containsKey(name.toUpperCase());
   }

   public final ParamMatcher getAdminUser(String name) {
      ParamMatcher admin = (ParamMatcher)this.adminUsers.get(name.toUpperCase());
      return admin;
   }

   public final void addBlockedName(String name) {
      this.blockedNames.add(name.toUpperCase());
   }

   public final void removeBlockedName(String name) {
      this.blockedNames.remove(name.toUpperCase());
   }

   public final void addFilterWord(String word) {
      this.filterWords.add(word);
   }

   public final Vector getFilterWords() {
      return this.filterWords;
   }

   public final void clearFilterWords() {
      this.filterWords.clear();
   }

   public final int getOnlineUserCount() {
      return this.onlineUsers.size();
   }

   /**
    * Unlike the other name lookups, this compares id with getName() exactly, case-sensitively, and
    * it does not skip any chat mode. A null id throws NullPointerException.
    */
   public final boolean hasOnlineUser(String id) {
      boolean found = false;
      BuddySession[] users;
      int length = (users = this.getOnlineUsers()).length;

      for(int i = 0; i < length; ++i) {
         if(id.equals(users[i].getName())) {
            found = true;
            break;
         }
      }

      return found;
   }

   public final BuddySession[] getOnlineUsers() {
      return (BuddySession[])this.onlineUsers.values().toArray(new BuddySession[0]);
   }

   public final void putRoom(String id, Room room) {
      this.rooms.put(id, room);
   }

   public final Room[] getRooms() {
      return (Room[])this.rooms.values().toArray(new Room[0]);
   }

   public final int getRoomCount() {
      return this.rooms.size();
   }

   public final XmlNode buildRoomList(int mode, String filter, ClientSession session) {
      XmlNode roomList = new XmlNode("RoomList");

      // Copies roomIds, so a commitRoomIds swap during the build does not change the list being
      // walked.
      ArrayList allIds = new ArrayList(this.roomIds);
      ArrayList ids;
      // A non-empty filter keeps only the ids for which
      // XmlDocuments.listContainsIgnoreCase(filter, id) is true; an empty filter keeps every id,
      // and a null filter throws NullPointerException.
      if(filter.length() > 0) {
         ids = new ArrayList();
         int count = allIds.size();

         for(int i = 0; i < count; ++i) {
            String id = (String)allIds.get(i);
            if(XmlDocuments.listContainsIgnoreCase(filter, id)) {
               ids.add(id);
            }
         }
      } else {
         ids = allIds;
      }

      int total = ids.size();
      int index = 0;

      Room room;
      // the first rooms go into the reply, the rest are queued in delayed batches of 30
      for(int i = 0; i < total; ++i) {
         ++index;
         // A room is listed only if it exists and is not hidden. In mode stateFive it also needs
         // its visual avatar room enabled and a status other than 1 or 3. In mode stateOne its
         // status must not be 2 or 3. In any mode except stateFour, status 3 is excluded.
         if((room = this.findRoom((String)ids.get(i))) != null && !room.isHidden() && (mode != ServerBootstrap.stateFive || room.getVisualAvatarChatRoom().isEnabled()) && (mode != ServerBootstrap.stateFive || room.getStatus() != 1 && room.getStatus() != 3) && (mode != ServerBootstrap.stateOne || room.getStatus() != 2 && room.getStatus() != 3) && (mode == ServerBootstrap.stateFour || room.getStatus() != 3)) {
            // index counts every id examined, listed or not. For example, with 10 unlisted ids
            // followed by 40 listed ones, 19 rooms enter the reply. The 30th id stops the loop,
            // and index is set back to 29 so that this id starts the first batch.
            if(index >= 30) {
               // this room starts the first batch
               --index;
               break;
            }

            roomList.addChild(room.buildRoomInfo("room", mode));
         }
      }

      // The ids after the first loop go out in batches of 30. For example, 100 listed ids leave
      // index at 29, so ceil(71 / 30) = 3 batches are queued. With fewer than 30 ids, index equals
      // total and no batch is queued.
      int batches = (int)Math.ceil((double)(total - index) / 30.0D);
      // The first batch is stamped two seconds ahead and each later batch two seconds after the
      // previous one, so three batches carry now+2000, now+4000 and now+6000.
      long sendTime = System.currentTimeMillis() + 2000L;

      for(int batch = 0; batch < batches; ++batch) {
         XmlNode initList = new XmlNode("InitRoomList");

         // Each batch consumes up to 30 ids whether or not they pass the filter, so a batch can
         // hold fewer than 30 rooms, or none at all.
         for(int i = 0; i < 30 && index < total; ++i) {
            String id = (String)ids.get(index);
            ++index;
            // Batched rooms are filtered by the same rules as the first reply.
            if((room = this.findRoom(id)) != null && !room.isHidden() && (mode != ServerBootstrap.stateFive || room.getVisualAvatarChatRoom().isEnabled()) && (mode != ServerBootstrap.stateFive || room.getStatus() != 1 && room.getStatus() != 3) && (mode != ServerBootstrap.stateOne || room.getStatus() != 2 && room.getStatus() != 3) && (mode == ServerBootstrap.stateFour || room.getStatus() != 3)) {
               initList.addChild(room.buildRoomInfo("room", mode));
            }
         }

         // Each batch takes its own id from nextSequenceId and is held in pendingResponses until
         // purgeResponses sends it.
         DelayedMessage message = new DelayedMessage(null, "", this.nextSequenceId(), initList, sendTime, session);
         this.addDelayedMessage(message);
         sendTime += 2000L;
      }

      return roomList;
   }

   public final String getGroupName() {
      return this.groupName;
   }

   public final boolean isBlockedName(String name) {
      return this.blockedNames.contains(name.toUpperCase());
   }

   /**
    * Uses the fixed limit of 128 characters, not maxTextLength: 128 characters pass and 129 fail.
    * A null text throws NullPointerException.
    */
   public static boolean isValidLength(String text) {
      if(text.length() > 128) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns 0 when name matches ownName or currentName (ignoring case), meaning the name is
    * unchanged; 2 when the name is rejected or taken; and 1 when it is free. ownName is checked
    * first, so it wins even over a blocked name.
    */
   public final int validateName(String name, String currentName, String ownName) {
      if(name.equalsIgnoreCase(ownName)) {
         return 0;
      } else if(name.equalsIgnoreCase(currentName)) {
         return 0;
      } else if(!this.isValidName(name)) {
         return 2;
      } else if(this.blockedNames.contains(name.toUpperCase()) && !this.blockedNames.contains(currentName.toUpperCase())) {
         return 2;
      } else if(this.userService.containsUpperWord(name) && !this.blockedNames.contains(currentName.toUpperCase())) {
         return 2;
      } else if(name.length() > this.maxNameLength) {
         return 2;
      } else {
         // The scan rejects the name if any online user has it as a user name, or as a nickname
         // that differs from currentName; the first hit ends the scan.
         BuddySession[] users = this.getOnlineUsers();
         int taken = 0;
         BuddySession[] list = users;
         int length = users.length;

         for(int i = 0; i < length; ++i) {
            BuddySession user;
            String nick = (user = list[i]).profile.getNickname();
            if(user.profile.getUserName().equalsIgnoreCase(name)) {
               taken = 1;
               break;
            }

            if(nick.equalsIgnoreCase(name) && !nick.equalsIgnoreCase(currentName)) {
               taken = 1;
               break;
            }
         }

         if(taken != 0) {
            return 2;
         } else {
            return 1;
         }
      }
   }

   public final boolean isNotRegistered(String name) {
      // Simply the negation of admins.isRegistered(name).
      if(this.admins.isRegistered(name)) {
         return false;
      } else {
         return true;
      }
   }

   public final Room findRoom(String id) {
      Room room = (Room)this.rooms.get(id);
      return room;
   }

   /**
    * Matches names ignoring case. If two rooms share a name, the one returned depends on the map's
    * iteration order.
    */
   public final Room findRoomByName(String name) {
      Room result = null;
      String upperName = name.toUpperCase();
      Room[] list;
      int length = (list = this.getRooms()).length;

      for(int i = 0; i < length; ++i) {
         Room room;
         if(upperName.equals((room = list[i]).getName().toUpperCase())) {
            result = room;
            break;
         }
      }

      return result;
   }

   /**
    * Only rooms whose isHidden() is true can match, and names are compared ignoring case.
    */
   public final Room findActiveRoom(String name) {
      Room result = null;
      String upperName = name.toUpperCase();
      Room[] list;
      int length = (list = this.getRooms()).length;

      for(int i = 0; i < length; ++i) {
         Room room;
         if((room = list[i]).isHidden() && upperName.equals(room.getName().toUpperCase())) {
            result = room;
            break;
         }
      }

      return result;
   }

   public final boolean isEnabledD() {
      return this.enabledD;
   }

   public final void refreshRooms() {
      this.roomService.loadRooms();
   }

   public final void setRoomLimits() {
      // Passes 0, 0 and the current room count to writeOnlineFile.
      this.roomService.writeOnlineFile(0, 0, this.rooms.size());
   }

   /**
    * Matches either nickname or user name, ignoring case, and skips sessions in chat mode
    * stateFour. The first match in the snapshot is returned, or null if there is none.
    */
   public final BuddySession findUserByName(String name) {
      BuddySession result = null;
      BuddySession[] users;
      int length = (users = this.getOnlineUsers()).length;

      for(int i = 0; i < length; ++i) {
         BuddySession user;
         if((user = users[i]).getChatMode() != ServerBootstrap.stateFour && (user.profile.getNickname().equalsIgnoreCase(name) || user.profile.getUserName().equalsIgnoreCase(name))) {
            result = user;
            break;
         }
      }

      return result;
   }

   /**
    * Compares only the user name (ignoring case), never the nickname, and it skips stateFour
    * sessions like findUserByName does.
    */
   public final BuddySession findUserByNick(String name) {
      BuddySession[] users;
      int length = (users = this.getOnlineUsers()).length;

      for(int i = 0; i < length; ++i) {
         BuddySession user;
         if((user = users[i]).getChatMode() != ServerBootstrap.stateFour && user.profile.getUserName().equalsIgnoreCase(name)) {
            return user;
         }
      }

      return null;
   }

   public final void sendPrivate(XmlNode message, String nickName, BuddySession sender) {
      BuddySession[] users;
      int length = (users = this.getOnlineUsers()).length;
      int i = 0;

      while(true) {
         if(i < length) {
            BuddySession target;
            // Only the first session whose nickname matches and which is not in stateFour is
            // handled; if no session matches, the loop reaches the return and nothing is sent.
            if(!(target = users[i]).profile.getNickname().equalsIgnoreCase(nickName) || target.getChatMode() == ServerBootstrap.stateFour) {
               ++i;
               continue;
            }

            // Targets in chat mode stateOne, 0 or stateFive receive the message itself; a target
            // in any other mode does not.
            if(target.getChatMode() == ServerBootstrap.stateOne || target.getChatMode() == 0 || target.getChatMode() == ServerBootstrap.stateFive) {
               target.getSender().send(message);
               break;
            }

            // With no sender there is nobody to inform, so the message is dropped without any
            // reply.
            if(sender == null) {
               break;
            }

            // the target cannot receive it; tell the sender the target's mode
            XmlNode reply = new XmlNode("PrivateMsg");
            reply.setAttribute("mode", target.getChatMode() + "");
            sender.getSender().send(reply);
            break;
         }

         return;
      }
   }

   /**
    * Null entries are skipped, and only sessions reporting isLoggedIn() are counted.
    */
   public final int countOnline() {
      int count = 0;
      BuddySession[] users;
      int length = (users = this.getOnlineUsers()).length;

      for(int i = 0; i < length; ++i) {
         BuddySession user;
         if((user = users[i]) != null && user.isLoggedIn()) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Removing the room from the map first means findRoom and getRooms stop seeing it before the
    * cleanup and the broadcast. An unknown id returns null and changes nothing.
    */
   public final Room removeRoom(String roomId) {
      Room room;
      if((room = (Room)this.rooms.remove(roomId)) != null) {
         room.clearLoggers();             
         this.roomService.deleteRoom(roomId);
         ChatGroup2[] members;
         // Each monitor entry is removed from the room's monitor, and the room's monitor is
         // detached from that entry, so neither side keeps a reference to the other.
         int length = (members = room.getMonitor().getEntries()).length;

         for(int i = 0; i < length; ++i) {
            ChatGroup2 member = members[i];

            room.getMonitor().removeMonitor(null, member.getTitle(), member.getLowerKey(), true);
            member.removeMember(room.getMonitor());
         }

         XmlNode notice;
         (notice = new XmlNode("RemoveRoom")).setAttribute("id", roomId);

         // The RemoveRoom notice carries only the id and goes to every client, whatever its mode.
         this.roomBroadcaster.broadcastToAll(notice);
         return room;
      } else {
         return room;
      }
   }

   /**
    * The parameters map onto the room as follows: moderated goes to setMemberOnly, locked to
    * setPassAllMessage, owners to setRoomOpenInfos, settings to the room's music applyMessage,
    * guestAccess to its visual avatar room, recorded to setEnabled, capacity to setStatus and
    * topic to setWelcomeMessage.
    */
   public final Room createRoom(long roomId, String name, String description, int type, String password, String notice, String owner, boolean moderated, boolean hidden, ArrayList owners, boolean locked, XmlNode settings, XmlNode guestAccess, boolean recorded, int capacity, String topic) {
      String id = roomId + "";
      // An id that is already in use is logged through logInfo and returns null, and the existing
      // room is left untouched.
      if(this.rooms.containsKey(id)) {
         String message = "Add room faild: room id " + id + " already exist";
         this.logInfo(message);
         return null;
      } else {
         Room room = new Room(id, name, description, type, password, notice, owner, this);
         room.setMemberOnly(moderated);
         room.setHidden(hidden);
         room.setPassAllMessage(locked);
         room.setRoomOpenInfos(owners);
         if(settings != null) {
            room.getMusic().applyMessage(settings);
         }

         if(guestAccess != null) {
            room.getVisualAvatarChatRoom().updateFrom(guestAccess);
         }

         room.setEnabled(recorded);
         room.setStatus(capacity);
         room.setWelcomeMessage(topic);
         // The room is put into the map before roomService.addRoom and before the broadcast, so
         // findRoom already returns it while clients are being notified.
         this.putRoom(roomId + "", room);
         this.roomService.addRoom(room);
         // Clients in stateFour get the room info built for stateFour, and all other clients get
         // the version built for stateOne; hidden rooms are not announced at all.
         if(!hidden) {
            XmlNode fullNotice = room.buildRoomInfo("NewRoom", ServerBootstrap.stateFour);
            this.roomBroadcaster.broadcastToType(fullNotice, ServerBootstrap.stateFour);
            XmlNode plainNotice = room.buildRoomInfo("NewRoom", ServerBootstrap.stateOne);
            this.roomBroadcaster.broadcastExceptType(plainNotice, ServerBootstrap.stateFour);
         }

         return room;
      }
   }

   /**
    * kickBanMinutes of 0 turns idle closing off for the whole group. Otherwise each room decides
    * for itself in closeIfIdle.
    */
   public final void closeIdleRooms() {
      if(this.kickBanMinutes != 0) {

         Room[] list;
         int length = (list = this.getRooms()).length;

         for(int i = 0; i < length; ++i) {
            Room room;
            (room = list[i]).purgeExpired();
         }

      }
   }

   public final void stopGroup() {
      BuddySession[] users;
      int length = (users = this.getOnlineUsers()).length;

      for(int i = 0; i < length; ++i) {
         BuddySession user;
         ClientSession session;
         (session = (user = users[i]).getSender()).closeSession(0);
      }

      Room[] list;
      int roomCount = (list = this.getRooms()).length;

      for(int i = 0; i < roomCount; ++i) {
         Room room;
         (room = list[i]).clearLoggers();

      }

      this.groupLogger.removeAllAppenders();
      this.logInfo("Stop group: " + this.groupName);
      // The entry is removed under this.groupName lower-cased, so it matches the registry only if
      // registerGroup was given the same name.
      groups.remove(this.groupName.toLowerCase());
   }

   public final void setListener(RobotMessageSender listener) {
      this.listener = listener;
   }

   public final RobotMessageSender getListener() {
      return this.listener;
   }

   /**
    * A group registered under a name that is already present replaces the earlier entry. The
    * logInfo call needs start() and setDateFormatter to have run on the group first.
    */
   public static void registerGroup(ChatGroup3 group, String name) {
      groups.put(name.toLowerCase(), group);
      group.logInfo("Start chat group: " + name);
   }

   public static ChatGroup3 findGroup(String name) {
      return (ChatGroup3)groups.get(name.toLowerCase());
   }

   public static boolean isGroupRunning(String name) {
      return groups.containsKey(name.toLowerCase());
   }

   public static ChatGroup3[] getAllGroups() {
      return (ChatGroup3[])groups.values().toArray(new ChatGroup3[0]);
   }

   /**
    * Returns -1 when there are no rooms; otherwise it returns the smallest parsed id, so ids "7",
    * "3" and "12" give 3. A non-numeric id throws NumberFormatException.
    */
   public final int getLowestRoomId() {
      int lowest = -1;
      Room[] list;
      int length = (list = this.getRooms()).length;

      for(int i = 0; i < length; ++i) {
         int id = Integer.parseInt(list[i].getId());
         if(i == 0) {
            lowest = id;
         } else if(id < lowest) {
            lowest = id;
         }
      }

      return lowest;
   }

   public final void setMaxPending(int max) {
      // Clamps the value into 0..50; for example, 80 is stored as 50 and -3 as 0.
      if(max > 50) {
         max = 50;
      }

      if(max < 0) {
         max = 0;
      }

      this.maxPending = max;
   }

   public final int getMaxPending() {
      return this.maxPending;
   }

   public final void addDelayedMessage(DelayedMessage message) {
      // Stores the message under its getSessionId(), replacing any message already waiting under
      // that key.
      this.pendingResponses.put(message.getSessionId(), message);
   }

   public final Long nextSequenceId() {
      Long id = null;
      synchronized (this.counterLock) {
         // After 999999999 the counter wraps: the next call takes it to 1000000000, which exceeds
         // the limit, so it is reset and 0 is returned; later calls continue from 1.
         ++this.sequenceCounter;
         if (this.sequenceCounter > 999999999L) {
            this.sequenceCounter = 0L;
         }
         id = new Long(this.sequenceCounter);
      }
      return id;
   }

   public final void purgeResponses() {
      long currentTimeMillis = System.currentTimeMillis();
      if (pendingResponses.isEmpty()) {
         return;
      }

      // Works on a snapshot array, so messages added during the pass wait for the next call. A
      // message is removed only when trySend returns true for the current time.
      DelayedMessage[] responses = (DelayedMessage[]) pendingResponses.values().toArray(new DelayedMessage[0]);
      for (DelayedMessage response : responses) {
         if (response.trySend(currentTimeMillis)) {
            pendingResponses.remove(response.getSessionId());
         }
      }
   }

   public final boolean isEncryptMessageEnabled() {
      return this.encryptMessageEnabled;
   }

   public final void setEncryptMessageEnabled(boolean value) {
      this.encryptMessageEnabled = value;
   }

   public final void setAudioVideoEnabled(boolean value) {
      this.audioVideoEnabled = value;
   }

   public final boolean isAudioVideoEnabled() {
      return this.audioVideoEnabled;
   }

   /**
    * dateFormatter must be set through setDateFormatter before this is called, because its timestamp
    * is appended to every line.
    */
   public final void logInfo(String text) {
      String line = text + ServerBootstrap.logFieldSeparator + this.dateFormatter.formatDateTime(new Date());
      this.groupLogger.debug(line);
   }

   public final void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public final String getCharsetEncoding() {
      return this.encoding;
   }

   public final void setMaxWindow(int max) {
      this.maxWindow = max;
   }

   public final int getMaxWindow() {
      return this.maxWindow;
   }

   public final void setFilterReplacement(String replacement) {
      this.filterReplacement = replacement;
   }

   public final String getFilterReplacement() {
      return this.filterReplacement;
   }

   public final void setUserCreateRoomEnabled(boolean value) {
      this.userCreateRoomEnabled = value;
   }

   public final boolean isUserCreateRoomEnabled() {
      return this.userCreateRoomEnabled;
   }

   public final void setDebugMode(boolean debugMode) {
      this.debugMode = debugMode;
   }

   public final boolean isDebugMode() {
      return this.debugMode;
   }

   public final String getManagerPath() {
      return this.managerPath;
   }

   public final void setManagerPath(String path) {
      this.managerPath = path;
   }

   public final String getUserListPath() {
      return this.userListPath;
   }

   public final void setUserListPath(String path) {
      this.userListPath = path;
   }

   public final String getPublicMessageRootUrl() {
      return this.publicMessageRootUrl;
   }

   public final void setPublicMessageRootUrl(String url) {
      this.publicMessageRootUrl = url;
   }

   public final String getPublicLabel() {
      return this.publicLabel;
   }

   public final void setPublicLabel(String label) {
      // An empty label is ignored, so the default "public" stays in place; a null label throws
      // NullPointerException.
      if(label.length() > 0) {
         this.publicLabel = label;
      }

   }

   public final String getPrivateLabel() {
      return this.privateLabel;
   }

   public final void setPrivateLabel(String label) {
      // As with setPublicLabel, an empty value leaves "private" in place.
      if(label.length() > 0) {
         this.privateLabel = label;
      }

   }

   public final boolean isAudioEnabled() {
      return this.audioEnabled;
   }

   public final void setAudioEnabled(boolean value) {
      this.audioEnabled = value;
   }

   public final boolean isVideoEnabled() {
      return this.videoEnabled;
   }

   public final void setVideoEnabled(boolean value) {
      this.videoEnabled = value;
   }

   public final boolean isNeedRequest() {
      return this.needRequest;
   }

   public final void setNeedRequest(boolean value) {
      this.needRequest = value;
   }

   public final boolean isAdminNeedRequest() {
      return this.adminNeedRequest;
   }

   public final void setAdminNeedRequest(boolean value) {
      this.adminNeedRequest = value;
   }

   public final boolean isCanShutOffAdmin() {
      return this.canShutOffAdmin;
   }

   public final void setCanShutOffAdmin(boolean value) {
      this.canShutOffAdmin = value;
   }

   public final boolean isExtendedProfileEnabled() {
      return this.extendedProfileEnabled;
   }

   public final void setExtendedProfileEnabled(boolean value) {
      this.extendedProfileEnabled = value;
   }

   public final boolean isCanShutOffModerator() {
      return this.canShutOffModerator;
   }

   public final void setCanShutOffModerator(boolean value) {
      this.canShutOffModerator = value;
   }

   public final boolean isInvisibleAdmin() {
      return this.invisibleAdmin;
   }

   public final void setInvisibleAdmin(boolean value) {
      this.invisibleAdmin = value;
   }

   public final boolean isModeratorNeedRequest() {
      return this.moderatorNeedRequest;
   }

   public final void setModeratorNeedRequest(boolean value) {
      this.moderatorNeedRequest = value;
   }

   public final boolean isPublicMessageButton() {
      return this.publicMessageButton;
   }

   public final void setPublicMessageButton(boolean value) {
      this.publicMessageButton = value;
   }

   /**
    * The check is skipped and task.send() is called when the name matches a word in the ban list
    * manager, is blocked, or belongs to an online user. At security level 4 the check goes through
    * AuthDispatcher. At any other level a banned name goes to task.send(), and any other name goes
    * to task.onResult(0, null) after setName.
    */
   public final void authorize(String name, RetryingAuthTask task) { 
      // findUserByName skips stateFour sessions, so a name that only a stateFour session holds
      // does not take this branch.
      if(!this.userService.containsUpperWord(name) && !this.isBlockedName(name) && this.findUserByName(name) == null) {
         if(this.securityLevel == 4) {
            // Builds the login URL with an empty second argument; AuthDispatcher delivers the
            // outcome to task, so this method returns before the check finishes.
            AuthDispatcher.authenticate(LoginHandler.buildLoginUrl(name, "", this), task);
         } else {
            // When admins reports the name as registered, task.send() is called and setName is
            // not.
            if(this.admins.isRegistered(name)) {
               task.send();
            } else {
               task.setName(name);
               task.onResult(0, null);
            }

         }
      } else {
         task.send();
      }
   }

   public final void addServer(String server) {
      this.serverList.add(server);
   }

   public final String[] getServerList() {
      return (String[])this.serverList.toArray(new String[0]);
   }

   public final void registerUser(Object key, BuddySession user) {
      // The caller chooses the key; unregisterUser must be given the same key, and it returns null
      // when nothing was stored under it.
      this.onlineUsers.put(key, user);
   }

   public final BuddySession unregisterUser(Object key) {
      return (BuddySession)this.onlineUsers.remove(key);
   }

   public final void removeUserRecord(Object key) {
      this.userTable.remove(key);
   }

   public final void registerClient(BuddySession user) {
      // registerClient fills userTable, not onlineUsers, so a session added here is not seen by
      // the online-user scans until registerUser is also called.
      this.userTable.put(user.getConnectionKey(), user);
   }

   public final boolean isImageGuestAllowed() {
      return this.imageGuestAllowed;
   }

   public final void setImageGuestAllowed(boolean value) {
      this.imageGuestAllowed = value;
   }

   public final int getMaxUploadSize() {
      return this.maxUploadSize;
   }

   public final void setMaxUploadSize(int size) {
      this.maxUploadSize = size;
   }

   public final String getDownloadUrl() {
      return this.downloadUrl;
   }

   public final void setDownloadUrl(String url) {
      this.downloadUrl = url;
   }

   public final String getUploadUrl() {
      return this.uploadUrl;
   }

   public final void setUploadUrl(String url) {
      this.uploadUrl = url;
   }

   public final int getWhiteBoardHeight() {
      return this.whiteBoardHeight;
   }

   public final void setWhiteBoardHeight(int height) {
      this.whiteBoardHeight = height;
   }

   public final int getImageHeight() {
      return this.imageHeight;
   }

   public final void setImageHeight(int height) {
      this.imageHeight = height;
   }

   public final boolean isImageLobbyEnabled() {
      return this.imageLobbyEnabled;
   }

   public final void setImageLobbyEnabled(boolean value) {
      this.imageLobbyEnabled = value;
   }

   public final boolean isImagePrivateEnabled() {
      return this.imagePrivateEnabled;
   }

   public final void setImagePrivateEnabled(boolean value) {
      this.imagePrivateEnabled = value;
   }

   public final boolean isAutoLoadImage() {
      return this.autoLoadImage;
   }

   public final void setAutoLoadImage(boolean value) {
      this.autoLoadImage = value;
   }

   public final int getImageWidth() {
      return this.imageWidth;
   }

   public final void setImageWidth(int width) {
      this.imageWidth = width;
   }

   public final int getWhiteBoardWidth() {
      return this.whiteBoardWidth;
   }

   public final void setWhiteBoardWidth(int width) {
      this.whiteBoardWidth = width;
   }

   public final boolean isWhiteBoardEnabled() {
      return this.whiteBoardEnabled;
   }

   public final void setWhiteBoardEnabled(boolean value) {
      this.whiteBoardEnabled = value;
   }

   public final String getUserDrawPermission() {
      return this.userDrawPermission;
   }

   public final void setUserDrawPermission(String permission) {
      this.userDrawPermission = permission;
   }

   public final String getUserModifyPermission() {
      return this.userModifyPermission;
   }

   public final void setUserModifyPermission(String permission) {
      this.userModifyPermission = permission;
   }

   public final boolean isBuddyListEnabled() {
      return this.buddyListEnabled;
   }

   public final void setBuddyListEnabled(boolean value) {
      this.buddyListEnabled = value;
   }

   public final Document getDocument() {
      return this.document;
   }

   public final void setDocument(Document document) {
      this.document = document;
   }

   public final Object getSyncLock() {
      return this.syncLock;
   }

   public final String getLogoLink() {
      return this.logoLink;
   }

   public final void setLogoLink(String link) {
      this.logoLink = link;
   }

   public final BuddySession[] getUserTableValues() {
      // The array is a snapshot of userTable, which is filled by registerClient.
      return (BuddySession[])this.userTable.values().toArray(new BuddySession[0]);
   }

   public final boolean isVideoProfileEnabled() {
      return false;
   }

   public final int getRetryCount() {
      return this.retryLimit;
   }

   public final String getMediaServerUri() {
      return this.mediaServerUri;
   }

   public final void setMediaServerUri(String uri) {
      this.mediaServerUri = uri;
   }

   public final String getLogoSrc() {
      return this.logoSrc;
   }

   public final void setLogoSrc(String src) {
      this.logoSrc = src;
   }

   public final void logDebug(String text) {
      String line = text + ServerBootstrap.logFieldSeparator + this.dateFormatter.formatDateTime(new Date());
      // Uses the same line format as logInfo but writes to managerLogger, so it needs both start()
      // and setDateFormatter before it is called.
      this.managerLogger.debug(line);
   }

   public final ClientConfig getClientXmlLoader() {
      return this.clientRegistry;
   }

   public final SkinManager getSkinManager() {
      return this.skinManager;
   }

   public final ColorFiles getColorFiles() {
      return this.colorFiles;
   }

   public final LanguageFiles getLanguageFiles() {
      return this.languageFiles;
   }

   public final Object getConnectionLock() {
      return this.connectionLock;
   }

   public final StringBuffer getFilterPattern() {
      // Returns the live buffer, so callers that append to it change the group's pattern.
      return this.filterPattern;
   }

   public final void setFilterPattern(StringBuffer pattern) {
      this.filterPattern = pattern;
   }

   public final boolean isValidName(String name) {

      try {
         // The checks run from cheapest to most costly. The length limit here repeats the
         // maxNameLength check in validateName, and names containing "..", "/" or "\" are
         // rejected.
         if(name == null) {
            return false;
         } else if(name.length() == 0) {
            return false;
         } else if(name.length() > this.maxNameLength) {
            return false;
         } else if(name.trim().length() == 0) {
            return false;
         } else if(name.indexOf("..") >= 0) {
            return false;
         } else if(name.indexOf("/") >= 0) {
            return false;
         } else if(name.indexOf("\\") >= 0) {
            return false;
         } else {
            // reject names containing a non-breaking space
            String encoded;
            if((encoded = URLEncoder.encode(name, "UTF-8")).indexOf("%C2%A0") < 0) {
               return true;
            } else {
               return false;
            }
         }
      } catch (UnsupportedEncodingException e) {
         return false;
      }
   }

   public final DateFormatter getDateFormatter() {
      return this.dateFormatter;
   }

   public final void setDateFormatter(DateFormatter formatter) {
      this.dateFormatter = formatter;
   }

   public final VisualAvatarChat getVisualAvatarChat() {
      return this.visualAvatarChat;
   }

   public final void setVisualAvatarChat(VisualAvatarChat chat) {
      this.visualAvatarChat = chat;
   }

   public final CrossDomainPolicy getCrossDomainPolicy() {
      return this.crossDomainPolicy;
   }

   public final void setCrossDomainPolicy(CrossDomainPolicy policy) {
      this.crossDomainPolicy = policy;
   }

   public final boolean isAnyDomainAllowed() {
      return this.anyDomainAllowed;
   }

   public final void setAnyDomainAllowed(boolean value) {
      this.anyDomainAllowed = value;
   }

   public final ServiceBase getMonitorRegistry() {
      // Returns the room service built in the constructor, the same object that AccessListManager
      // was created from.
      return this.roomService;
   }

   public final AccessListManager getBaseListManager() {
      return this.userService;
   }

   public final boolean isRemoteControllerEnabled() {
      return this.remoteControllerEnabled;
   }

   public final void setRemoteControllerEnabled(boolean value) {
      this.remoteControllerEnabled = value;
   }

   public final LicenseFileWriter getGateway() {
      return this.gateway;
   }

   public final void setGateway(LicenseFileWriter gateway) {
      this.gateway = gateway;
   }

   public final int countRoomEntries() {
      // Sums the monitor entries of every room, so a member present in two rooms is counted twice.
      int count = 0;
      Room[] list = this.getRooms();
      for(int i = 0; i < list.length ; ++i) {
         count += list[i].getMonitor().getEntries().length;
      }
      return count;
   }

   public final void refreshRoomService() {
      this.roomService.loadRoomOrder();
   }

   public final ArrayList getRoomIds() {
      return this.roomIds;
   }

   public final ArrayList getPendingRoomIds() {
      return this.pendingRoomIds;
   }

   public final void commitRoomIds() {
      // After this, roomIds and pendingRoomIds are the same list object, and later changes to one
      // appear in the other until setPendingRoomIds installs a new list.
      this.roomIds = this.pendingRoomIds;
   }

   public final void setPendingRoomIds(ArrayList ids) {
      this.pendingRoomIds = ids;
   }

   public final Object getRoomLock() {
      return this.roomLock;
   }

   public final boolean isDownwardCompatible() {
      return this.downwardCompatible;
   }

   public final void setDownwardCompatible(boolean value) {
      this.downwardCompatible = value;
   }

   public final ServiceHolder getStatistics() {
      return this.statistics;
   }

   public final void addKeyword(String keyword) {
      this.keywords.add(keyword);
   }

   public final String[] getKeywords() {
      return (String[])this.keywords.toArray(new String[0]);
   }

   /**
    * The audio/video module's allowGuest setting ("ag").
    */
   public final boolean isGuestAllowed() {
      return this.allowGuest;
   }

   public final void setGuestAllowed(boolean allowed) {
      this.allowGuest = allowed;
   }

   /**
    * The "smh" system parameter: on while public or private message logging is on.
    */
   public final boolean isMessageLogEnabled() {
      return this.messageLogEnabled;
   }

   public final void setMessageLogEnabled(boolean enabled) {
      this.messageLogEnabled = enabled;
   }

   public final boolean isModeratorSeeIp() {
      return this.moderatorSeeIp;
   }

   public final void setModeratorSeeIp(boolean value) {
      this.moderatorSeeIp = value;
   }

   public final String getPublicLogPath() {
      return this.publicLogPath;
   }

   public final void setPublicLogPath(String path) {
      this.publicLogPath = path;
   }

   public final boolean isPublicLogEnabled() {
      return this.publicLogEnabled;
   }

   public final void setPublicLogEnabled(boolean enabled) {
      this.publicLogEnabled = enabled;
   }

   public final boolean isPrivateLogEnabled() {
      return this.privateLogEnabled;
   }

   public final void setPrivateLogEnabled(boolean enabled) {
      this.privateLogEnabled = enabled;
   }

   /**
    * 0 means no limit.
    */
   public final int getMaxConnection() {
      return this.maxConnection;
   }

   public final void setMaxConnection(int max) {
      this.maxConnection = max;
   }

   /**
    * 0 means no limit.
    */
   public final int getMaxConnectionsPerIp() {
      return this.maxConnectionsPerIp;
   }

   public final void setMaxConnectionsPerIp(int max) {
      this.maxConnectionsPerIp = max;
   }

   /**
    * True when the sessions already open from this address reach getMaxConnectionsPerIp.
    */
   public final boolean exceedsIpLimit(String ip) {
      // Counts the online sessions whose getIp() equals ip exactly; with a limit of 3 and three
      // sessions from that address, the result is true.
      int count = 0;
      BuddySession[] users = this.getOnlineUsers();

      for(int i = 0; i < users.length; ++i) {
         if(ip.equals(users[i].getIp())) {
            ++count;
         }
      }

      return count >= this.maxConnectionsPerIp;
   }

   public final String getApiPassword() {
      return this.apiPassword;
   }

   public final void setApiPassword(String password) {
      this.apiPassword = password;
   }

   public final String getAuthUrl() {
      return this.authUrl;
   }

   public final void setAuthUrl(String url) {
      this.authUrl = url;
   }

   public final String getAuthUrlCharset() {
      return this.authUrlCharset;
   }

   public final void setAuthUrlCharset(String charset) {
      this.authUrlCharset = charset;
   }

   public final boolean isAutoGuestOn() {
      return this.autoGuestOn;
   }

   public final int getAutoGuestLimit() {
      return this.autoGuestLimit;
   }

   public final int getAutoGuestRoomId() {
      return this.autoGuestRoomId;
   }

   public final boolean isRobotEnabled() {
      return this.robotEnabled;
   }

   public final void setRobotEnabled(boolean enabled) {
      this.robotEnabled = enabled;
   }

}
