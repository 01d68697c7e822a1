/*
 * Holds one chat room's members and settings, and handles joining, leaving, broadcasting and
 * logging for them through the ChatGroup3 server given at construction. Members live in a
 * concurrent map keyed by connection key. addUser first runs updateSchedule and then a fixed
 * series of admission checks. removeUser announces each departure and, when maxSpeakers is
 * positive, gives a freed speaking slot to the earliest-joined waiting user. broadcast keeps a
 * bounded message history and honours the moderation flag, while broadcastFiltered picks a payload
 * for each recipient by chat mode and verification; statusDirty ties membership changes to
 * writeStatusFile, which rewrites the room's status file only after a change.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import com.alsara.core.util.KeyCipher;
import com.alsara.jchat.ServerBootstrap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class Room
{
  private String roomId = "";
  private String roomName = "";
  private String desc = "";
  private int maxUsers = 200;
  /**
   * Members keyed by each session's connection key, with BuddySession values; joins, removals and
   * containsUser all use this key.
   */
  private final ConcurrentHashMap users = new ConcurrentHashMap();

  /**
   * Raw comma-separated admin list, kept for getAdmins and the owner attribute; adminNames holds
   * the parsed copy that the admin checks use.
   */
  private String admins = "admin";
  private String speakers = "";

  private Logger publicLogger = null;
  private Logger privateLogger = null;
  private String password = "";
  /**
   * Changed only through setPassAllMessage, which ignores the call unless the server runs
   * moderated chat; when false, broadcast holds back non-system messages from ordinary members.
   */
  private boolean passAllMessage = true;
  /**
   * Count last sent by notifyUserCount; starting at 0 means a room that is still empty never sends
   * a notice.
   */
  private int lastUserCount = 0;
  private boolean hidden = false;
  private static final Logger log = Logger.getLogger(Room.class);
  private final Vector adminNames = new Vector();
  private final Vector speakerNames = new Vector();

  /**
   * Limit on speaking slots; zero or a negative value turns off the slot handling in addUser and
   * removeUser.
   */
  public int maxSpeakers = -1;
  /**
   * Maps a name (here) or an IP (recentIps) to the time in milliseconds it was barred; barUser
   * fills them, purgeExpired empties them and addUser reads them.
   */
  private final ConcurrentHashMap recentUserIds = new ConcurrentHashMap();
  private final ConcurrentHashMap recentIps = new ConcurrentHashMap();
  private boolean memberOnly = false;
  private ChatGroup3 server = null;
  /**
   * Set by membership changes and cleared by writeStatusFile; starting as true makes the first
   * call write the file.
   */
  private boolean statusDirty = true;
  /**
   * Recent broadcast messages, oldest first, capped at the server's max pending size; broadcast
   * also locks the list so the size check, removal and append happen as one step.
   */
  private final List history = Collections.synchronizedList(new LinkedList());
  /**
   * Created only when the server has message encryption on, so getHashKey, encryptText and
   * decryptText rely on that setting at construction.
   */
  private KeyCipher cipher;
  /**
   * Opening-time entries, each an XmlNode with s, e and o children giving start, end and kind.
   */
  private ArrayList roomOpenInfos = new ArrayList();
  private static int openState = 0;
  private static int closedState = 1;
  /**
   * Holds openState (0) or closedState (1); updateSchedule sets it, and addUser refuses every join
   * while it is not 0.
   */
  private int scheduleState = 0;

  /**
   * Number of entries that matched the current time in the latest updateSchedule pass.
   */
  private int matchCount = 0;

  private MusicModule music;
  private VisualAvatarChatRoom visualAvatarChatRoom;
  private RoomMonitor monitor;
  private boolean enabled = true;
  private int status = 0;
  private String welcomeMessage = "";

  public Room(String roomId, String roomName, String desc, int maxUsers, String admins, String password, String speakers, ChatGroup3 server)
  {
    this.roomId = roomId;
    this.roomName = roomName;
    this.desc = desc;
    this.maxUsers = maxUsers;
    this.password = password;
    // Both lists are parsed here, before server is assigned; the two setters do not touch the
    // server.
    setSpeakers(speakers);
    setAdmins(admins);
    this.server = server;
    // Each room generates its own random key, which getHashKey exposes and encryptText and
    // decryptText use.
    if (this.server.isEncryptMessageEnabled()) {
      this.cipher = new KeyCipher();
      this.cipher.generateRandomKey(64);
      if (ServerBootstrap.logMode != 3) {
        log.debug("Room hash key created");
      }
    }
    this.music = new MusicModule(this);
    this.visualAvatarChatRoom = new VisualAvatarChatRoom(this);
    this.monitor = new RoomMonitor(this);

    // Logger names join group name, PublicRoom or PrivateRoom, and room id, so each room of each
    // group gets its own logger; logPublic and logPrivate create them later if logging is switched
    // on after construction.
    if (this.server.isPublicLogEnabled()) {
      this.server.getMonitorRegistry().initPublicRoomLog(this.roomId);
      this.publicLogger = Logger.getLogger(this.server.getGroupName() + "PublicRoom" + this.roomId);
    }
    if (this.server.isPrivateLogEnabled()) {
      this.server.getMonitorRegistry().initPrivateRoomLog(this.roomId);
      this.privateLogger = Logger.getLogger(this.server.getGroupName() + "PrivateRoom" + this.roomId);
    }
    if (ServerBootstrap.logMode != 3)
      log.debug("start room: " + this.roomId + " - " + this.roomName); 
  }

  public final void setPassAllMessage(boolean passAllMessage) {
    if (this.server.isModeratedChat()) this.passAllMessage = passAllMessage; 
  }
  public final boolean getPassAllMessage() {
    return this.passAllMessage;
  }

  /**
   * Matching ignores case because both the stored names and the user's name are uppercased; a
   * pending guest is never an admin, even when its name is listed.
   */
  public final boolean isAdminUser(BuddySession user) {
    if ((this.adminNames.contains(user.getName().toUpperCase())) && 
      (!user.isPendingGuest())) return true;
    return false;
  }

  /**
   * Ignores case on the same basis, but speaker entries are not trimmed, so the list "a, b" stores
   * " B" with its leading space.
   */
  public final boolean isSpeaker(BuddySession user) {
    return this.speakerNames.contains(user.getName().toUpperCase());
  }

  /**
   * Detaches the appenders from each room logger that exists; the logger objects themselves stay
   * in place.
   */
  public final void clearLoggers() {
    if (this.publicLogger != null) this.publicLogger.removeAllAppenders();
    if (this.privateLogger != null) this.privateLogger.removeAllAppenders();
  }

  public final String getId() {
    return this.roomId;
  }

  public final String getName() {
    return this.roomName;
  }

  /**
   * Counts members whose isReady() is false. addUser calls setReady(silence), so a user who joined
   * silently is left out: three members, one of them silent, gives 2.
   */
  public final int countActiveUsers()
  {
    int cnt = 0;
    BuddySession[] uu = getUsers();
    int looper = 0; for (int l = uu.length; looper < l; looper++) {
      if (!uu[looper].isReady()) cnt++;
    }
    return cnt;
  }

  /**
   * Snapshot of the current members; loops over it can call removeUser without disturbing their
   * own iteration, and changes made after the call are not reflected.
   */
  public final BuddySession[] getUsers() {
    return (BuddySession[])this.users.values().toArray(new BuddySession[0]);
  }

  public final String getDesc()
  {
    return this.desc;
  }

  public final String getAdmins() {
    return this.admins;
  }

  public final String getSpeakers() {
    return this.speakers;
  }

  public final int getMaxUsers()
  {
    return this.maxUsers;
  }

  public final String getPassword()
  {
    return this.password;
  }

  /**
   * Returns 0 after logging when the data store throws.
   */
  public static long nextRoomId()
  {
    long next = 0L;
    try {
      next = XmlDataStore.nextRoomId();
    } catch (Exception e) {
      log.error("Error to get next room id -- " + e);
    }
    return next;
  }

  /**
   * In HTML markup mode a line holds sender, recipient, text and time joined by logFieldSeparator;
   * in any other mode it holds only text and time. The calls in this class pass empty sender and
   * recipient.
   */
  public final void logPublic(String from, String to, String text)
  {
    if (this.server.isPublicLogEnabled()) {
      // Creates the logger on first use when public logging was turned on after the room was
      // built.
      if (this.publicLogger == null)
      {
        this.server.getMonitorRegistry().initPublicRoomLog(this.roomId);
        this.publicLogger = Logger.getLogger(this.server.getGroupName() + "PublicRoom" + this.roomId);
      }

      if (this.server.getMarkupMode() == ServerBootstrap.logTypeHtml)
      {
        String log = 
          from +
          ServerBootstrap.logFieldSeparator + 

          to + 
          ServerBootstrap.logFieldSeparator + 

          text + 
          ServerBootstrap.logFieldSeparator + 

          this.server.getDateFormatter().formatDateTime(new Date());
        this.publicLogger.debug(log);
        return;
      }

      String log = 
        text + 
        ServerBootstrap.logFieldSeparator + 

        this.server.getDateFormatter().formatDateTime(new Date());
      this.publicLogger.debug(log);
    }
  }

  /**
   * Same line format as logPublic, written to the private room logger and created lazily in the
   * same way.
   */
  public final void logPrivate(String from, String to, String text)
  {
    if (this.server.isPrivateLogEnabled()) {
      if (this.privateLogger == null)
      {
        this.server.getMonitorRegistry().initPrivateRoomLog(this.roomId);
        this.privateLogger = Logger.getLogger(this.server.getGroupName() + "PrivateRoom" + this.roomId);
      }

      if (this.server.getMarkupMode() == ServerBootstrap.logTypeHtml)
      {
        String log = 
          from +
          ServerBootstrap.logFieldSeparator + 

          to + 
          ServerBootstrap.logFieldSeparator + 

          text + 
          ServerBootstrap.logFieldSeparator + 

          this.server.getDateFormatter().formatDateTime(new Date());
        this.privateLogger.debug(log);
        return;
      }

      String log = 
        text + 
        ServerBootstrap.logFieldSeparator + 

        this.server.getDateFormatter().formatDateTime(new Date());
      this.privateLogger.debug(log);
    }
  }

  /**
   * Runs only after a membership change. Members whose connection is gone are removed on the way
   * with kind 2; those removeUser calls mark the status dirty again, but the flag is cleared at
   * the end because this write already reflects them.
   */
  public final void writeStatusFile()
  {
    if (!this.statusDirty) return;
    String ids = "";
    BuddySession[] uu = getUsers();
    int looper = 0; for (int l = uu.length; looper < l; looper++) {
      BuddySession user = uu[looper];
      String id = user.getName();
      if (!user.getSender().isConnected())
      {
        this.server.logInfo("kick the dead user " + id + " in the room " + this.roomName);
        removeUser(user, 2);
        continue;
      }
      // Collects names of members whose isReady() is false, one per line: "alice" and then
      // "alice\nbob".
      if (!user.isReady()) {
        if (ids.equals("")) ids = id; else ids = ids + "\n" + id;
      }
    }
    // Path is dataPath/<group>/room_<id>.txt, and the file is opened without append, so the old
    // content is replaced each time.
    String fn = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + 
      this.server.getGroupName() + 
      ServerBootstrap.fileSeparator + "room_" + 
      this.roomId + ".txt";
    // Write errors are ignored and statusDirty is still cleared, so a failed write is not retried
    // until the next membership change.
    try {
      OutputStream f = new FileOutputStream(fn, false);
      OutputStream fd = new BufferedOutputStream(f);
      f.write(ids.getBytes());
      f.close();
      fd.close();
    } catch (Exception exception) {
    }
    if (ServerBootstrap.logMode != 3)
      log.debug("updated room status file:" + fn); 
    this.statusDirty = false;
  }

  /**
   * Builds a node named nn that describes the room. In mode stateFour the pwd attribute carries
   * the password itself; in any other mode it is "1" when a password is set and "0" when it is
   * empty. count is the active count, so silent members are not included.
   */
  public final XmlNode buildRoomInfo(String nn, int mode)
  {
    String name = this.roomName;
    String id = this.roomId;
    String count = String.valueOf(countActiveUsers());
    String max = String.valueOf(this.maxUsers);
    String desc = this.desc;
    String owner = this.admins;
    String valid = null;

    if (mode == ServerBootstrap.stateFour)
      valid = this.password;
    else valid = this.password.length() != 0 ? "1" : "0";
    String member = this.memberOnly ? "true" : "false";
    String speaker = this.speakers;
    String passmessage = this.passAllMessage ? "true" : "false";
    XmlNode myxx = new XmlNode(nn);
    myxx.setAttribute("id", id);
    myxx.setAttribute("name", name);
    myxx.setAttribute("count", count);
    myxx.setAttribute("max", max);
    myxx.setAttribute("desc", desc);
    myxx.setAttribute("owner", owner);
    myxx.setAttribute("pwd", valid);
    myxx.setAttribute("memberonly", member);
    myxx.setAttribute("speaker", speaker);
    myxx.setAttribute("passallmessage", passmessage);
    myxx.setAttribute("en", this.enabled ? "1" : "0");
    myxx.setAttribute("st", this.status+"");
    myxx.setAttribute("wm", this.welcomeMessage);

    // A roomOpen child with copies of the opening-time entries is added only when the server
    // allows speech, and a visual-avatar child only when the server's feature is on; em is always
    // set.
    if (this.server.isSpeechAllowed()) {
      myxx.addChild(buildRoomOpen());
    }
    myxx.setAttribute("em", this.music.isEnabled() ? "1" : "0");
    if (this.server.getVisualAvatarChat().isEnabled()) {
      XmlNode visualAvatar = this.visualAvatarChatRoom.toParams();
      myxx.addChild(visualAvatar);
    }
    return myxx;
  }

  /**
   * Minimal node with the room id and the same active count that buildRoomInfo uses.
   */
  public final XmlNode buildCountInfo(String nn)
  {
    String id = this.roomId;
    String count = String.valueOf(countActiveUsers());
    XmlNode myyy = new XmlNode(nn);
    myyy.setAttribute("id", id);
    myyy.setAttribute("count", count);
    return myyy;
  }

  /**
   * Records the current time against both the name and the IP; addUser refuses an unverified,
   * non-admin user matching either one until purgeExpired drops the entry. When kick-ban minutes
   * is 0, nothing is recorded.
   */
  public final void barUser(String name, String ip)
  {
    if (this.server.getKickBanMinutes() == 0) {
      return;
    }
    Long lg = new Long(System.currentTimeMillis());
    this.recentUserIds.put(name, lg);
    this.recentIps.put(ip, lg);
  }

  /**
   * Drops entries at least kick-ban minutes old: with 10 minutes the threshold is 10 * 60 * 1000 =
   * 600000 ms. ConcurrentHashMap enumerations allow the removals made while iterating.
   */
  public final void purgeExpired()
  {
    synchronized (this.recentUserIds) {
      Enumeration ee = this.recentUserIds.keys();
      while (ee.hasMoreElements()) {
        String uid = (String)ee.nextElement();
        Long lg = (Long)this.recentUserIds.get(uid);
        if (System.currentTimeMillis() - lg.longValue() >= this.server.getKickBanMinutes() * 60 * 1000) {
          this.recentUserIds.remove(uid);
        }
      }
    }

    synchronized (this.recentIps) {
      Enumeration ee = this.recentIps.keys();
      while (ee.hasMoreElements()) {
        String uid = (String)ee.nextElement();
        Long lg = (Long)this.recentIps.get(uid);
        if (System.currentTimeMillis() - lg.longValue() >= this.server.getKickBanMinutes() * 60 * 1000)
          this.recentIps.remove(uid);
      }
    }
  }

  public final void setMemberOnly(boolean memberOnly) {
    this.memberOnly = memberOnly;
  }

  public final boolean isMemberOnly() {
    return this.memberOnly;
  }

  public final void setName(String name) {
    this.roomName = name;
  }

  public final void setDesc(String desc) {
    this.desc = desc;
  }

  /**
   * Splits on commas, then trims and uppercases each name, so "admin, Bob " becomes ADMIN and BOB;
   * the list is cleared first, so the new string replaces the old set entirely.
   */
  public final void setAdmins(String admins) {
    this.admins = admins;
    String[] aa = admins.split(",");
    this.adminNames.clear();
    int looper = 0; for (int l = aa.length; looper < l; looper++)
      this.adminNames.add(aa[looper].trim().toUpperCase());
  }

  public final void setMaxUsers(int maxUsers)
  {
    this.maxUsers = maxUsers;
  }

  /**
   * Uppercases each comma-separated entry but does not trim it; the old set is cleared first.
   */
  public final void setSpeakers(String speakers) {
    this.speakers = speakers;
    this.speakerNames.clear();
    String[] ss = speakers.split(",");
    int looper = 0; for (int l = ss.length; looper < l; looper++)
      this.speakerNames.add(ss[looper].toUpperCase());
  }

  public final void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * Sends RoomCount to all through the server's roomBroadcaster only when the active count differs
   * from the last one sent, so repeated calls without a change send nothing.
   */
  public final void notifyUserCount()
  {
    int count = countActiveUsers();
    if (count != this.lastUserCount)
    {
      XmlNode xx = new XmlNode("RoomCount");
      xx.setAttribute("id", this.roomId);
      xx.setAttribute("count", String.valueOf(count));
      this.server.roomBroadcaster.broadcastToAll(xx);
      this.lastUserCount = count;
    }
  }

  public final void setHidden(boolean isHidden)
  {
    this.hidden = isHidden;
  }

  public final boolean isHidden() {
    return this.hidden;
  }

  /**
   * Copy of the stored messages, oldest first; changes to the array do not affect the history.
   */
  public final XmlNode[] getHistory() {
    return (XmlNode[])this.history.toArray(new XmlNode[0]);
  }

  /**
   * Needs the cipher, which exists only when encryption was on when the room was built.
   */
  public final String getHashKey() {
    return this.cipher.getRandomKey();
  }

  public final String encryptText(String text) {
    return KeyCipher.xorEncode(text, this.cipher.getRandomKey());
  }
  /**
   * Returns the input unchanged when decoding throws.
   */
  public final String decryptText(String hash) {
    String result = hash;
    try {
      result = KeyCipher.xorDecode(hash, this.cipher.getRandomKey());
    }
    catch (Exception exception) {
    }
    return result;
  }

  /**
   * Returns the stored list itself, so changes made by the caller go straight into the room's
   * schedule.
   */
  public final ArrayList getRoomOpenInfos() {
    return this.roomOpenInfos;
  }

  /**
   * Ignored when the server does not allow speech; the same holds for addRoomOpenInfo.
   */
  public final void setRoomOpenInfos(ArrayList roomOpenInfos) {
    if (this.server.isSpeechAllowed())
      this.roomOpenInfos = roomOpenInfos; 
  }

  public final void addRoomOpenInfo(XmlNode roomOpenInfo) {
    if (this.server.isSpeechAllowed())
      this.roomOpenInfos.add(roomOpenInfo);
  }

  /**
   * Adds a clone of each entry rather than the stored node, so the nodes in the room's own list
   * are not attached to the result.
   */
  public final XmlNode buildRoomOpen() {
    XmlNode myxx = new XmlNode("roomOpen");
    for (XmlNode x : (ArrayList<XmlNode>) this.roomOpenInfos) {
      myxx.addChild(x.clone());
    }
    return myxx;
  }

  // Validates each opening-time entry; throws when a field is out of range or a range ends before it starts.
  @SneakyThrows
  public static void checkSchedule(XmlNode xx) {
    // Each child needs s, e and o children. An o of "special" means a date-time range "yyyy-mm-dd
    // hh:mm:ss"; any other o means a time-only range "hh:mm:ss". Missing parts or non-numbers also
    // throw, from array indexing or parseInt, and SneakyThrows lets the checked Exception out
    // without a throws clause.
    for (XmlNode x : (List<XmlNode>) xx.getChildren()) {
      String s = x.getChild("s").getText();
      String e = x.getChild("e").getText();
      String o = x.getChild("o").getText();
      if (o.equals("special")) {
        String[] ds = s.split(" ");
        String[] de = e.split(" ");
        String date_s = ds[0];
        String date_e = de[0];
        String time_s = ds[1];
        String time_e = de[1];
        String[] das = date_s.split("-");
        String[] dae = date_e.split("-");
        String[] das_t = time_s.split(":");
        String[] dae_t = time_e.split(":");
        int ds_year = Integer.parseInt(das[0]);
        int ds_month = Integer.parseInt(das[1]);
        int ds_day = Integer.parseInt(das[2]);
        int ds_hour = Integer.parseInt(das_t[0]);
        int ds_min = Integer.parseInt(das_t[1]);
        int ds_sec = Integer.parseInt(das_t[2]);
        int de_year = Integer.parseInt(dae[0]);
        int de_month = Integer.parseInt(dae[1]);
        int de_day = Integer.parseInt(dae[2]);
        int de_hour = Integer.parseInt(dae_t[0]);
        int de_min = Integer.parseInt(dae_t[1]);
        int de_sec = Integer.parseInt(dae_t[2]);
        // Accepted ranges: seconds and minutes 0 to 60, hours 0 to 24, months 1 to 12.
        if ((ds_sec < 0) || (ds_sec > 60) || (de_sec < 0) || (de_sec > 60)) 
          throw new Exception();
        if ((ds_min < 0) || (ds_min > 60) || (de_min < 0) || (de_min > 60)) 
          throw new Exception();
        if ((ds_hour < 0) || (ds_hour > 24) || (de_hour < 0) || (de_hour > 24)) 
          throw new Exception();
        if ((ds_month < 1) || (ds_month > 12) || (de_month < 1) || (de_month > 12)) {
          throw new Exception();
        }
        // February uses the leap-year rule: 2024 allows 29 days; 1900 allows 28 because it is
        // divisible by 100 but not by 400; 2000 allows 29.
        if (ds_month == 2) {
          if (((ds_year % 4 == 0) && (ds_year % 100 != 0)) || (ds_year % 400 == 0)) {
            if ((ds_day < 1) || (ds_day > 29))
              throw new Exception(); 
          }
          else if ((ds_day < 1) || (ds_day > 28)) throw new Exception();
        }
        if (de_month == 2) {
          if (((de_year % 4 == 0) && (de_year % 100 != 0)) || (de_year % 400 == 0)) {
            if ((de_day < 1) || (de_day > 29)) 
              throw new Exception();
          } else if ((de_day < 1) || (de_day > 28)) { throw new Exception(); }

        }
        // Months with 31 days; the next blocks cover those with 30.
        if ((ds_month == 1) || (ds_month == 3) || (ds_month == 5) || (ds_month == 7) || 
          (ds_month == 8) || (ds_month == 10) || (ds_month == 12)) {
          if ((ds_day < 1) || (ds_day > 31)) throw new Exception();
        }

        if ((de_month == 1) || (de_month == 3) || (de_month == 5) || (de_month == 7) || 
          (de_month == 8) || (de_month == 10) || (de_month == 12)) {
          if ((de_day < 1) || (de_day > 31)) throw new Exception();
        }

        if ((ds_month == 4) || (ds_month == 6) || (ds_month == 9) || (ds_month == 11)) {
          if ((ds_day < 1) || (ds_day > 30)) throw new Exception();
        }

        if ((de_month == 4) || (de_month == 6) || (de_month == 9) || (de_month == 11)) {
          if ((de_day < 1) || (de_day > 30)) throw new Exception();
        }

        // The start date must not be after the end date: 2024-05-03 to 2024-05-01 throws at the
        // day comparison.
        if (ds_year > de_year) throw new Exception();
        if (ds_year == de_year) {
          if (ds_month > de_month) throw new Exception();
          if (ds_month == de_month) {
            if (ds_day > de_day) throw new Exception();
          }
        }
        // Times are compared when the start's year, month and day are each no greater than the
        // end's; 2024-03-01 08:00:00 to 2024-03-01 07:30:00 throws because 8 > 7.
        if ((ds_year < de_year) || (ds_year == de_year)) {
          if ((ds_month < de_month) || (ds_month == de_month)) {
            if ((ds_day < de_day) || (ds_day == de_day)) {
              if (ds_hour > de_hour) throw new Exception();
              if (ds_hour == de_hour) {
                if (ds_min > de_min) throw new Exception();
                if (ds_min == de_min)
                  if (ds_sec > de_sec) throw new Exception();
              }
            }
          }
        }
      }
      else {
        // A time-only entry must not end before it starts: 09:00:00 to 17:00:00 passes, while
        // 17:00:00 to 09:00:00 throws, so a range crossing midnight is rejected.
        String[] ds = s.split(":");
        String[] de = e.split(":");
        int ds_hour = Integer.parseInt(ds[0]);
        int ds_min = Integer.parseInt(ds[1]);
        int ds_sec = Integer.parseInt(ds[2]);
        int de_hour = Integer.parseInt(de[0]);
        int de_min = Integer.parseInt(de[1]);
        int de_sec = Integer.parseInt(de[2]);
        if ((ds_sec < 0) || (ds_sec > 60) || (de_sec < 0) || (de_sec > 60))
          throw new Exception();
        if ((ds_min < 0) || (ds_min > 60) || (de_min < 0) || (de_min > 60))
          throw new Exception();
        if ((ds_hour < 0) || (ds_hour > 24) || (de_hour < 0) || (de_hour > 24))
          throw new Exception();
        if (ds_hour > de_hour) throw new Exception();
        if (ds_hour == de_hour) {
          if (ds_min > de_min) throw new Exception();
          if (ds_min == de_min)
            if (ds_sec > de_sec) throw new Exception();  
        }
      }
    }
  }

  // Closes the room and removes unverified users when no opening-time entry matches the current time.
  public final synchronized void updateSchedule() {
    // a formatter is not safe for several threads, so each call has its own
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:00");
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    try {
      this.matchCount = 0;
      // The calendar uses the server's time zone, so day of week, day of month and clock time
      // follow the server's configured zone.
      Calendar cal = Calendar.getInstance(this.server.getDateFormatter().getTimeZone());
      for (XmlNode x : (ArrayList<XmlNode>) this.roomOpenInfos) {
        // s and e are parsed with the HH:mm:00 pattern, whose trailing 00 is literal text, so a
        // value such as 08:30:15 fails to parse and that entry is skipped by its catch.
        String s = x.getChild("s").getText();
        String e = x.getChild("e").getText();
        String o = x.getChild("o").getText();
        // Entries are checked only until the first match. The prefix test is case-sensitive
        // because lowercasing comes after it. For "day3" the text after the y is 3, which is
        // compared with DAY_OF_WEEK (1 Sunday to 7 Saturday), so 3 means Tuesday.
        if ((o.startsWith("day")) && 
          (this.matchCount == 0)) {
          try {
            o = o.toLowerCase();
            int idx_day = o.indexOf("y");
            String day = o.substring(idx_day + 1);
            int day_index = Integer.parseInt(day);
            int dayInt = cal.get(7);
            if (dayInt == day_index) {
              // Fields 12 and 11 are MINUTE and HOUR_OF_DAY; the current time "9:5:00" parses like
              // 09:05:00. Both ends are inclusive, so 09:00:00 to 17:00:00 is open from 09:00
              // through 17:00.
              int min = cal.get(12);
              int hour = cal.get(11);
              String currTime = String.valueOf(hour) + ":" + String.valueOf(min) + ":" + "00";
              Date date_start = timeFormat.parse(s);
              Date date_end = timeFormat.parse(e);
              Date date_curr = timeFormat.parse(currTime);
              long date_start_long = date_start.getTime();
              long date_end_long = date_end.getTime();
              long date_curr_long = date_curr.getTime();
              if ((date_curr_long >= date_start_long) && (date_curr_long <= date_end_long)) {
                this.scheduleState = 0;
                this.matchCount += 1;
              }

            }

          }
          catch (Exception exception)
          {
          }
        }

        if ((o.startsWith("date")) && 
          (this.matchCount == 0)) {
          try {
            o = o.toLowerCase();
            // indexOf finds the e of "date" itself, so for "date15" the remaining 15 is compared
            // with DAY_OF_MONTH.
            int idx_date = o.indexOf("e");
            String date = o.substring(idx_date + 1);
            int date_index = Integer.parseInt(date);
            int dayOfMonth = cal.get(5);
            if (dayOfMonth == date_index) {
              int min = cal.get(12);
              int hour = cal.get(11);
              String currTime = String.valueOf(hour) + ":" + String.valueOf(min) + ":" + "00";
              Date date_start = timeFormat.parse(s);
              Date date_end = timeFormat.parse(e);
              Date date_curr = timeFormat.parse(currTime);
              long date_start_long = date_start.getTime();
              long date_end_long = date_end.getTime();
              long date_curr_long = date_curr.getTime();
              if ((date_curr_long >= date_start_long) && (date_curr_long <= date_end_long)) {
                this.scheduleState = 0;
                this.matchCount += 1;
              }

            }

          }
          catch (Exception exception)
          {
          }
        }

        // The date parts are compared as whole days, both inclusive, and then the time range
        // applies on each of those days: "2024-05-01 09:00:00" to "2024-05-03 17:00:00" opens
        // 09:00 to 17:00 on May 1, 2 and 3, not continuously. Field 2 is the zero-based MONTH,
        // hence the +1.
        if (o.equals("special")) {
          try {
            if (this.matchCount == 0) {
              String[] ds = s.split(" ");
              String[] de = e.split(" ");
              String date_s = ds[0];
              String date_e = de[0];
              int dayOfMonth = cal.get(5);
              int month = cal.get(2) + 1;
              int year = cal.get(1);
              String currDate = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(dayOfMonth);
              Date date_start = dateFormat.parse(date_s);
              Date date_end = dateFormat.parse(date_e);
              Date date_curr = dateFormat.parse(currDate);
              long date_start_long = date_start.getTime();
              long date_end_long = date_end.getTime();
              long date_curr_long = date_curr.getTime();
              if ((date_curr_long >= date_start_long) && (date_curr_long <= date_end_long)) {
                String time_s = ds[1];
                String time_e = de[1];
                int min = cal.get(12);
                int hour = cal.get(11);
                String currTime = String.valueOf(hour) + ":" + String.valueOf(min) + ":" + "00";
                Date time_start = timeFormat.parse(time_s);
                Date time_end = timeFormat.parse(time_e);
                Date time_curr = timeFormat.parse(currTime);
                long time_start_long = time_start.getTime();
                long time_end_long = time_end.getTime();
                long time_curr_long = time_curr.getTime();
                if ((time_curr_long >= time_start_long) && (time_curr_long <= time_end_long)) {
                  this.scheduleState = 0;
                  this.matchCount += 1;
                }
              }
            }
          } catch (Exception exception) {
          }
        }
      }

      // Entries present with none matching means closed; no entries means open; a match has
      // already set the state to 0 inside the loop.
      if ((this.matchCount == 0) && (this.roomOpenInfos.size() > 0)) {
        this.scheduleState = closedState;
      } else if (this.roomOpenInfos.size() == 0) {
        if (this.scheduleState != 0) {
          this.scheduleState = 0;
        }
      }
      // While closed, unverified members are removed with kind 5 and verified ones stay; any error
      // in the pass is swallowed and the previous state is kept.
      if (this.scheduleState != 0) kickPendingUsers();
    } catch (Exception exception) {
    }
  }

  /**
   * Kind 5 makes removeUser also send the RoomQuitUser notice to each removed user.
   */
  public final void kickPendingUsers() {
    BuddySession[] uu = getUsers();
    int looper = 0; for (int len = uu.length; looper < len; looper++) {
      if (!uu[looper].isVerified())
        removeUser(uu[looper], 5);
    }
  }

  /**
   * The checks run in order and the first one that fails decides the code: 7 closed or disabled, 1
   * already present by connection key, 3 wrong password unless verified, 5 member-only room and
   * the user has no password, 4 name or IP recently barred unless verified or admin, 2 full unless
   * verified, admin or speaker, 8 avatar chat mode while the room's avatar chat is off.
   */
  public final JoinResult addUser(BuddySession user, String password, boolean silence, boolean cleanup)
  {
    XmlNode myxx = null;
    XmlNode cone = null;
    updateSchedule();
    if (this.scheduleState != 0) {
      return new JoinResult(7);
    }
    if (!this.enabled) {
      return new JoinResult(7);
    }
    if (this.users.containsKey(user.getConnectionKey()))
    {
      log.warn("this user had been this room already!");
      return new JoinResult(1);
    }

    if ((this.password.length() > 0) && 
      (!password.equals(this.password)) && 
      (!user.isVerified())) {
      return new JoinResult(3);
    }

    if ((this.memberOnly) && (user.hasNoPassword())) {
      return new JoinResult(5);
    }

    if ((!user.isVerified()) && (!isAdminUser(user)))
    {
      String id = user.getName();
      String label = user.getIp();
      boolean isNA = (this.recentUserIds.containsKey(id)) || (this.recentIps.containsKey(label));
      if (isNA) { return new JoinResult(4);
      }
    }
    // Capacity is measured by the map size, which includes silent members, not by the active
    // count.
    if ((this.users.size() >= this.maxUsers) && (!user.isVerified()) && (!isAdminUser(user)) && (!isSpeaker(user)))
    {
      return new JoinResult(2);
    }

    if (user.getChatMode() == ServerBootstrap.stateFive) {
      if (!this.visualAvatarChatRoom.isEnabled()) return new JoinResult(8);
    }

    // With cleanup the user first leaves its current room with kind 3, so that room announces the
    // departure before the user is added here.
    if ((cleanup) && (user.getHandler() != null))
    {
      user.getHandler().removeUser(user, 3);
    }
    user.setHandler(this);

    this.users.put(user.getConnectionKey(), user);
    user.checkActive();
    // The ready flag mirrors silence: a silent joiner is left out of active counts and the status
    // file, and its later departure is not broadcast.
    user.setReady(silence);

    try
    {
      // Sets the m (admin) and s (speaker) flags on both of the user's XML nodes; missing children
      // are ignored.
      user.userXmlPrimary.getChild("m").setText(isAdminUser(user) ? "1" : "0");
      user.userXmlSecondary.getChild("m").setText(isAdminUser(user) ? "1" : "0");
      user.userXmlPrimary.getChild("s").setText(isSpeaker(user) ? "1" : "0");
      user.userXmlSecondary.getChild("s").setText(isSpeaker(user) ? "1" : "0");
    }
    catch (Exception exception)
    {
    }

    // Only a non-silent join builds the two nodes: myxx is the user's status node with
    // passMessage, userid and video profile, and cone is a clone with the prefix written by
    // writePrefixTo. Both are returned in the JoinResult and stay null for a silent join.
    if (!silence)
    {
      XmlNode reply = new XmlNode("RoomAddUser");
      reply.setAttribute("count", String.valueOf(countActiveUsers()));
      reply.setAttribute("room", this.roomId);

      XmlNode replye = user.writeStatusTo(reply);
      replye.setAttribute("passMessage", this.passAllMessage ? "true" : "false");
      replye.setAttribute("userid", user.getName());
      if (user.isSilentLogin()) replye.setAttribute("silence", "1");

      replye = user.getVideoProfile().writeTo(replye);
      myxx = replye;
      cone = user.writePrefixTo(replye.clone());
    }

    logPublic("", "", user.profile.getNickname() + " login this room: " + this.roomName);

    // version records the join time for the speaking queue. An unverified user starts enabled only
    // when the member count, itself included, is at most maxSpeakers: with a limit of 3, the
    // fourth member sees a count of 4 and starts disabled. Verified users are always enabled.
    if (this.maxSpeakers > 0) {
      user.version = System.currentTimeMillis();
      int count = this.users.size();
      if (!user.isVerified())
        user.setEnabled(count <= this.maxSpeakers);
      else {
        user.setEnabled(true);
      }
    }
    this.statusDirty = true;
    return new JoinResult(0, myxx, cone);
  }

  /**
   * Same as the three-argument form with an empty operator.
   */
  public final void removeUser(BuddySession user, int kind)
  {
    removeUser(user, kind, "");
  }

  /**
   * Kinds used in this class: 1 removal with an operator, which bars the name and IP and notifies
   * the user; 2 dead connection; 3 moving to another room; 5 schedule kick, which also notifies
   * the user. Every kind ends with statusDirty set.
   */
  public final void removeUser(BuddySession user, int kind, String operator)
  {
    String id = user.getName();
    this.users.remove(user.getConnectionKey());
    user.setHandler((Room)null);
    user.setHidden(false);

    if (kind != 1) {
      this.statusDirty = true;
    }
    XmlNode reply = new XmlNode("RoomQuitUser");
    reply.setAttribute("count", String.valueOf(countActiveUsers()));
    reply.setAttribute("userid", id);
    reply.setAttribute("room", this.roomId);
    reply.setAttribute("type", String.valueOf(kind));
    reply.setAttribute("nick", user.profile.getNickname());
    if (user.isSilentLogin()) reply.setAttribute("silence", "1");

    if (kind == 1) reply.setAttribute("op", operator);

    // A ready (silent) user's exit is not broadcast, and only its flag is reset; otherwise
    // RoomQuitUser goes to every other member through broadcastFiltered, skipping the user's own
    // sender.
    if (user.isReady()) {
      user.setReady(false);
    }
    else {
      broadcastFiltered(reply, user.getSender(), null, 0);
    }
    // Send errors to the removed user are ignored, because it may already be disconnected.
    if (kind == 1) {
      barUser(user.getName(), user.getIp());
      this.statusDirty = true;
      try {
        user.getSender().send(reply);
      }
      catch (Exception exception)
      {
      }
    }
    if (kind == 5) {
      this.statusDirty = true;
      try {
        user.getSender().send(reply);
      } catch (Exception exception) {
      }
    }
    logPublic("", "", user.profile.getNickname() + " quit this room: " + this.roomName);
    if (this.maxSpeakers > 0) {
      // Built after the removal, so the leaving user is not a candidate.
      ArrayList vv = new ArrayList(this.users.values());
      int count = vv.size();
      if (user.isEnabled()) {
        // Hand the freed speaking slot to the user who has waited longest.
        long ver = 0L;
        long nver = 0L;
        BuddySession candy = null;
        // Among disabled, unverified members, the smallest version (the earliest join) wins, and 0
        // marks that no candidate was found yet: with versions 1000 and 900, the user with 900 is
        // chosen.
        for (int k = 0; k < count; k++) {
          BuddySession u = (BuddySession)vv.get(k);
          if ((!u.isEnabled()) && (!u.isVerified())) {
            nver = u.version;
            if (ver == 0L) {
              ver = nver;
              candy = u;
            }
            else if (nver < ver) {
              ver = nver;
              candy = u;
            }
          }
        }
        // The chosen user is enabled and told through CanTalkNow; if nobody is waiting, the slot
        // simply stays free.
        if (candy != null) {
          candy.setEnabled(true);
          if (ServerBootstrap.logMode != 3)
            log.debug("Set user talk enable -- " + candy.getName()); 
          XmlNode reply2 = new XmlNode("CanTalkNow");
          try {
            candy.getSender().send(reply2);
          }
          catch (Exception exception) {
          }
        }
      }
    }
    user.checkActive();
    user.setAvEnabled(false);
  }

  /**
   * When passAllMessage is on or the message is a system message, it is stored in history unless
   * it has an up child, with a t timestamp set on the same node that is then sent; with max
   * pending 3 and 3 stored, the oldest is dropped first. Otherwise it is marked pass=waiting and
   * not stored.
   */
  public final void broadcast(XmlNode xx, ClientSession sender, boolean system)
  {
    if ((this.passAllMessage) || (system)) {
      if (xx.getChild("up") == null) {
        XmlNode newNode = xx;
        int size = this.server.getMaxPending();
        if (size > 0) {
          synchronized (this.history) {
            int phistory = this.history.size();
            if (phistory >= size) this.history.remove(0);
            newNode.setAttribute("t", String.valueOf(System.currentTimeMillis()));
            this.history.add(newNode);
          }
        }
      }
    }
    else {
      xx.setAttribute("pass", "waiting");
    }

    // Only members whose isHidden() returns true and whose sender is connected are sent to; while
    // a message is waiting, it reaches only verified users and admins. A failed send is logged and
    // the loop goes on.
    BuddySession[] uu = getUsers();
    int looper = 0; for (int l = uu.length; looper < l; looper++) {
      BuddySession user = uu[looper];
      if ((user != null) && 
        (user.isHidden())) {
        ClientSession p = user.getSender();
        if ((p != null) && (p.isConnected()))
        {
          if ((!this.passAllMessage) && (!system))
          {
            if ((user.isVerified()) || (isAdminUser(user))) {
              try {
                p.send(xx);
              } catch (Exception e) {
                log.error("SendBroadCastMessage error:" + e);
              }
            }
          }
          else try {
              p.send(xx);
            } catch (Exception e) {
              log.error("SendBroadCastMessage error:" + e);
            }
        }
      }
    }
  }

  /**
   * Mode levelOne skips members in chat modes stateTwo and stateThree, levelTwo sends only to
   * stateFive members, and any other mode does not filter. pp is left out by equals. prime goes to
   * verified members and, when the server lets moderators see IPs, to admins; everyone else gets
   * xx, and all get xx when prime is null.
   */
  public final void broadcastFiltered(XmlNode xx, ClientSession pp, XmlNode prime, int mode)
  {
    BuddySession[] uu = getUsers();
    int looper = 0; for (int l = uu.length; looper < l; looper++) {
      BuddySession user = uu[looper];
      if ((user != null) && (
        (mode != ServerBootstrap.levelOne) || ((user.getChatMode() != ServerBootstrap.stateTwo) && (user.getChatMode() != ServerBootstrap.stateThree))) && (
        (mode != ServerBootstrap.levelTwo) || (user.getChatMode() == ServerBootstrap.stateFive)))
      {
        ClientSession pt = user.getSender();
        if ((pt != null) && (pt.isConnected()))
          if ((pp == null) || (!pt.equals(pp)))
          {
            try {
              if ((!user.isVerified()) && (
                (!this.server.isModeratorSeeIp()) || (!isAdminUser(user)))) {
                user.getSender().send(xx);
              }
              else if (prime != null)
                user.getSender().send(prime);
              else user.getSender().send(xx);
            }
            catch (Exception ex)
            {
              log.error("broadCast error:" + ex);
            }
          }
      }
    }
  }

  /**
   * Uses the same connection key as addUser, so a session is found regardless of its name.
   */
  public final boolean containsUser(Object connectionKey) { return this.users.containsKey(connectionKey); }

  public final MusicModule getMusic()
  {
    return this.music;
  }

  public final ChatGroup3 getServer() {
    return this.server;
  }

  public final VisualAvatarChatRoom getVisualAvatarChatRoom() {
    return this.visualAvatarChatRoom;
  }

  public final RoomMonitor getMonitor() {
    return this.monitor;
  }

  /**
   * Returns the first member whose login name or nickname equals name, ignoring case, or null if
   * none does; with duplicates, the winner depends on the map's iteration order.
   */
  public final BuddySession findUser(String name) {
    BuddySession result = null;
    BuddySession[] current = getUsers();
    int l = 0; for (int len = current.length; l < len; l++) {
      BuddySession u = current[l];
      if ((u.getName().equalsIgnoreCase(name)) || 
        (u.profile.getNickname().equalsIgnoreCase(name)))
      {
        result = u;
        break;
      }
    }
    return result;
  }

  public final int getStatus() {
    return this.status;
  }
  /**
   * Stored as given and only reported, as the st attribute in buildRoomInfo.
   */
  public final void setStatus(int status) {
    this.status = status; } 
  /**
   * When false, addUser refuses every join with code 7; buildRoomInfo reports the flag as en.
   */
  public final boolean isEnabled() { return this.enabled; } 
  public final void setEnabled(boolean enabled) { this.enabled = enabled; } 
  /**
   * Reported as the wm attribute in buildRoomInfo.
   */
  public final String getWelcomeMessage() { return this.welcomeMessage; } 
  public final void setWelcomeMessage(String welcomeMessage) { this.welcomeMessage = welcomeMessage; }

	static
	{
		// Names for the JoinResult codes by index, matching those addUser returns: 2 for a full
		// room, 3 for a wrong password, 7 for a closed room, 8 for disabled avatar chat.
		String[] addUserResults = { "ADDUSER_SUCCESS", "ADDUSER_EXIST", "ADDUSER_FULLROOM", "ADDUSER_INVALID_PASSWORD",
				"ADDUSER_DONT_ALLOWED", "ADDUSER_MEMBER_ONLY", "ADDUSER_INVALID_ROOM", "ADDUSER_QUITED_ROOM",
				"ADDUSER_NOT_ENABLE_GRAPHIC_CHAT_ROOM" };
	}

}
