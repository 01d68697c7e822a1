/*
 * Persists chat server state to local files: id sequences stored as one 8-byte long per file, bot
 * definitions in the shared config document plus one XML file per bot holding its monitors, one
 * XML file per room, ban lists as text files of one entry per line, member credentials as small
 * binary records, and the room display order in order.xml. Static members handle the shared id
 * sequences and directory checks. Instance members work inside the group directory named by
 * getRoom().getGroupName(), whose paths reload() computes, so reload() must run before any method
 * that uses roomsDir, membersDir, dataDir or logsDir. Each sequence file and each ban file has its
 * own lock object, so read-modify-write steps on it are serialized within this process.
 */
package unnamed;

import com.alsara.core.util.XmlUtil;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.ComparableEntry;
import com.alsara.core.util.MessageList;
import com.alsara.core.util.XmlDocuments;
import com.alsara.core.util.ZipUtil;
import com.alsara.jchat.ServerBootstrap;

public class XmlDataStore extends ServiceBase {
	private static final Logger log = org.apache.log4j.Logger.getLogger(XmlDataStore.class);
	
	/**
	 * Resolved once, when the class is initialized, from ServerBootstrap.dataPath, so dataPath
	 * must already hold its final value before this class is first used.
	 */
	private static final String botSeqPath;
	private static final String monitorSeqPath;
	private static String roomSeqPath;
	
	/**
	 * Created with new Byte rather than Byte.valueOf, which makes each lock a distinct object;
	 * cached Byte values would make all three locks one shared monitor.
	 */
	private static final Byte botSeqLock;
	private static final Byte monitorSeqLock;
	private static final Byte roomSeqLock;
	
	static {
		botSeqPath = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + "botid.seq";
		monitorSeqPath = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + "monitorid.seq";
		roomSeqPath = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + "roomid.seq";
		botSeqLock = new Byte((byte)0);
		monitorSeqLock = new Byte((byte)0);
		roomSeqLock = new Byte((byte)0);
	}
	
	/**
	 * Returns true only when the path exists with both read and write access, or when it did not
	 * exist and mkdir created it; every failing case is logged with the permission that is
	 * missing.
	 */
	public static boolean ensureDir(String path) {
		boolean check = false;
		File file = new File(path);
		if(file.exists()) {
			boolean read = file.canRead();
			boolean write = file.canWrite();
			// Splits the failure cases so the log names the exact permission that is missing: read
			// only, write only, or both.
			if(read || write) {
				if(read == false) {
					log.error("Data path: " + path + " can't read");
					check = false;
				} else if(write == false) {
					log.error("Data path: " + path + " can't write");
					check = false;
				} else {
					check = true;
				}
			} else {
				log.error("Data path: " + path + " can't read and write");
				check = false;
			}			
		} else {
			// mkdir creates only the last path component, so this fails, and is logged, when the
			// parent directory does not exist.
			check = file.mkdir();
			if(!check)
				log.error("Data path: " + path + " can't create");
		}
		return check;
	}
	
	/**
	 * Opens in "rw" mode, which creates the file if needed, and overwrites the first 8 bytes with
	 * the value. It takes the same lock as nextRoomId so a seed cannot interleave with an
	 * increment.
	 */
	private static boolean writeRoomSeq(long value) {
		synchronized(roomSeqLock) {
			try {
				RandomAccessFile seqFile = new RandomAccessFile(roomSeqPath, "rw");
				seqFile.writeLong(value);
				seqFile.close();
			} catch(IOException e) {
				log.error(e);
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Same as writeRoomSeq but for the bot sequence. loadBots uses it to move the counter up to
	 * the highest bot id it finds.
	 */
	private static boolean writeBotSeq(long value) {
		synchronized(botSeqLock) {
			try {
				RandomAccessFile seqBotFile = new RandomAccessFile(botSeqPath, "rw");
				seqBotFile.writeLong(value);
				seqBotFile.close();
			} catch(IOException e) {
				log.error(e);
				return false;
			}
			return true;
		}
	}
	
	// The monitor sequence always starts from 0, whatever value is passed
	private static boolean writeMonitorSeq(long value) {
		synchronized(monitorSeqLock) {
			try {
				RandomAccessFile seqMonitorFile = new RandomAccessFile(monitorSeqPath, "rw");
				seqMonitorFile.writeLong(0);
				seqMonitorFile.close();
			} catch(IOException e) {
				log.error(e);
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Reads the big-endian long at offset 0, adds one, writes it back in place and returns it.
	 * Example: a file holding 5 returns 6 and then holds 6. If the file is shorter than 8 bytes,
	 * readLong throws EOFException and the method returns -1, the sentinel that createBot checks.
	 */
	private static long nextBotId() {
		synchronized(botSeqLock) {
			long id = 0;
			try {
				RandomAccessFile seqBotFile = new RandomAccessFile(botSeqPath, "rw");
				id = seqBotFile.readLong() + 1;
				// readLong has moved the file pointer to offset 8. Without this seek, the new
				// value would be appended after the old one and never read back.
				seqBotFile.seek(0);
				seqBotFile.writeLong(id);
				seqBotFile.close();
			} catch(IOException e) {
				return -1;
			}
			return id;
		}
	}
	
	/**
	 * Same read-increment-write cycle as nextBotId on the monitor sequence file. It returns -1 on
	 * any IOException, and createMonitor checks for that value.
	 */
	private static long nextMonitorId() {
		synchronized(monitorSeqLock) {
			long id = 0;
			try {
				RandomAccessFile seqMonitorFile = new RandomAccessFile(monitorSeqPath, "rw");
				id = seqMonitorFile.readLong() + 1;
				seqMonitorFile.seek(0);
				seqMonitorFile.writeLong(id);
				seqMonitorFile.close();
			} catch(IOException e) {
				return -1;
			}
			return id;
		}
	}
	
	/**
	 * Room counterpart of nextBotId, and the only one that is public. Because initIdFiles seeds
	 * the file with 1000, the first call returns 1001. Failures are logged at debug level unless
	 * logMode is 3.
	 */
	public static long nextRoomId() {
		synchronized(roomSeqLock) {
			long roomId = 0;
			try {
				RandomAccessFile seqRoomFile = new RandomAccessFile(roomSeqPath, "rw");
				roomId = seqRoomFile.readLong() + 1;
				seqRoomFile.seek(0);
				seqRoomFile.writeLong(roomId);
				seqRoomFile.close();
			} catch(IOException e) {
				if(ServerBootstrap.logMode != 3) {
					log.debug(e.getMessage(), e);
				}
				return -1;
			}
			return roomId;
		}
	}
	
	/**
	 * Checks the data and logs directories first, then seeds each sequence file only if it is
	 * absent, so existing counters survive a restart. Rooms start at 1000, bots and monitors at 0.
	 * The method stops and returns false at the first failure.
	 */
	public static boolean initIdFiles() {
		if(!ensureDir(ServerBootstrap.dataPath)) {
			return false;
		}
		if(!ensureDir(ServerBootstrap.logsPath)) {
			return false;
		}
		File roomSeqFile = new File(roomSeqPath);
		boolean init = true;
		if(!roomSeqFile.exists())
			init = writeRoomSeq(1000);
		if(!init)
			return false;
		File botSeqFile = new File(botSeqPath);
		init = true;
		if(!botSeqFile.exists())
			init = writeBotSeq(0);
		if(!init)
			return false;
		File monitorSeqFile = new File(monitorSeqPath);
		init = true;
		if(!monitorSeqFile.exists())
			init = writeMonitorSeq(0);
		if(!init)
			return false;
		return true;
	}
	
	/**
	 * Returns null both when the file is absent and when parsing fails (the failure is logged).
	 * Callers treat null as "no document".
	 */
	private static Document loadDocument(String path) {
		Document d = null;		
		File f = new File(path);
		if(f.exists()) {
			try {
				d = XmlDocuments.parse(f);
			} catch(Exception e) {
				log.error("File transaction get document error: " + e);
			}
		}
		return d;
	}
	
	/**
	 * Builds a path relative to the process working directory, not to ServerBootstrap.dataPath.
	 * Example: id "7" gives data<sep>bot7.xml.
	 */
	private static String botFilePath(String botId) {
		StringBuffer sb = new StringBuffer();
		sb.append("data").append(ServerBootstrap.fileSeparator).append("bot").append(botId).append(".xml");
		return sb.toString();
	}
	
	/**
	 * Takes the monitor id from the element name by removing the 7-character "monitor" prefix, so
	 * "monitor12" gives "12". Only the exact text "1" counts as true. A missing attribute throws,
	 * is logged, and returns null, and loadBots skips null entries.
	 */
	private static ChatGroup2 parseMonitor(String botId, Element monitorEle) {
		ChatGroup2 entry = null;
		try {
			String nameString = monitorEle.getName();
			int index = "monitor".length();
			nameString = nameString.substring(index);
			String account = monitorEle.getAttribute("account").getValue();
			String actived = monitorEle.getAttribute("actived").getValue();
			boolean isActived = actived.equalsIgnoreCase("1");
			boolean isEnable = monitorEle.getAttribute("enable").getValue().equalsIgnoreCase("1");
			entry = new ChatGroup2(String.valueOf(nameString), botId, account, isActived, isEnable);
		} catch(Exception e) {
			log.error("File transaction get monitor error: " + e);
		}
		return entry;
	}
	
	@SneakyThrows
	private static String[] readBanList(String path) {
		List<String> list = new ArrayList<>();
		try {
			File file = new File(path.toString());
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String line = null;

				while ((line = reader.readLine()) != null) {
					if (line.length() != 0)
						list.add(line.trim().toUpperCase());
				}
				reader.close();
				fis.close();
			}
		} catch (Exception e) { 
			log.error("File Transaction getBanInfo error: " + e);
			throw e;
		}
		String[] lines = list.toArray(new String[0]);
		return lines;
	}
	
	/**
	 * Appends the trimmed text followed by the platform line separator that PrintWriter.println
	 * writes, and creates the file if it is absent. The parent directory must already exist. Case
	 * is kept here, and readBanList upper-cases entries on read.
	 */
	private static boolean appendBanLine(String path, String line) {
		boolean flag = false;
		try {
			FileOutputStream fos = new FileOutputStream(path, true);
			PrintWriter writer = new PrintWriter(fos);
			writer.println(line.trim());
			writer.close();
			fos.close();
			flag = true;
		} catch (Exception e) { 
			log.error("File Transaction addBanInfo error: " + e);
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Rebuilds the file from the caller's lines, not from the file itself. Every case-insensitive
	 * match is dropped, and the rest are written upper-cased with "\n" endings. Example: lines
	 * ["A","B","a"] with remove "a" writes "B\n" and returns true. With no match, the file is left
	 * alone and the method returns false.
	 */
	private static boolean removeBanLine(String path, String[] lines, String remove) {
		boolean flag = false;
		try {
			int count = lines.length;
			remove = remove.toUpperCase();
			boolean isExist = false;
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < count; i++) {
				String temp = lines[i];
				temp = temp.toUpperCase();
				if(temp.equals(remove)) {
					isExist = true;
				} else {
					buffer.append(temp);
					buffer.append("\n");
				}
			}
			if(isExist) {
				OutputStream fos = new FileOutputStream(path, false);				
				OutputStream bos = new BufferedOutputStream(fos);
				fos.write(buffer.toString().getBytes());
				fos.close();
				bos.close();
				flag = true;
			}
		} catch (Exception e) { 
			log.error("File Transaction removeBanInfo error: " + e);
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * Depends on roomsDir, which stays null until reload() has run.
	 */
	private String roomFilePath(String roomId) {
		StringBuffer sb = new StringBuffer();
		sb.append(roomsDir).append(ServerBootstrap.fileSeparator).append(roomId).append(".xml");
		return sb.toString();
	}
	
	@Override
	public final void loadBots(Vector users) {
		Element root = ServerBootstrap.configDocument.getRootElement();
		Element botListElement = root.getChild("msn-bot-list");
		if(botListElement == null) {
			root.addContent(new Element("msn-bot-list"));
			XmlDocuments.write(ServerBootstrap.configDocument, ServerBootstrap.serverConfigPath);
			return;
		}
		long maxId = 0;
		for(Element botElement : (List<Element>)botListElement.getChildren()) {
			String id = botElement.getName();
			String prefix = "bot";
			// Removes the 3-character "bot" prefix, so the element "bot9" gives id "9".
			id = id.substring(prefix.length());
			long tempId = Long.parseLong(id);
			if(tempId > maxId)
				maxId = tempId;
			String account = botElement.getAttribute("account").getValue();
			String password = botElement.getAttribute("password").getValue();
			ClientConnection bot = new ClientConnection(id, 0, account, password, ServerBootstrap.primaryServerIp, ServerBootstrap.primaryServerPort, true);
			/* load monitor list from bot document */
			String path = this.botFilePath(bot.getToken());
			Document d = this.loadDocument(path);
			if(d != null) {
				Element de = d.getRootElement();
				for(Element monitorEle : (List<Element>)de.getChildren()) {
					ChatGroup2 entry = parseMonitor(bot.getToken(), monitorEle);
					if(entry != null)
						bot.addEntry(entry);
				}
			}
			users.add(bot);
		}
		// Raises the bot sequence to the highest loaded id, so createBot continues after it.
		// Example: bot3 and bot9 set the counter to 9, and the next bot gets 10. With no bots the
		// file is left unchanged.
		if(maxId > 0) {
			this.writeBotSeq(maxId);
		}
	}

	@Override
	public final ClientConnection createBot(String account, String password, boolean enabled) {
		ClientConnection bot = null;
		Element root = ServerBootstrap.configDocument.getRootElement();
		Element children = root.getChild("msn-bot-list");
		long id = this.nextBotId();
		if(id != -1) {
			Element newChild = new Element("bot" + id);
			newChild.setAttribute("account", account);
			newChild.setAttribute("password", password);
			// The element is added to the in-memory config before the write, so it stays there
			// even when the write below fails.
			children.addContent(newChild);
			boolean success = XmlDocuments.write(ServerBootstrap.configDocument, ServerBootstrap.serverConfigPath);
			if(success) {
				bot = new ClientConnection(String.valueOf(id), 0, account, password, ServerBootstrap.primaryServerIp, ServerBootstrap.primaryServerPort, enabled);
				String path = this.botFilePath(String.valueOf(id));
				Element e = new Element("bot");
				Document d = new Document(e);
				success = XmlDocuments.write(d, path);
			}
		}
		return bot;
	}
	
	@Override
	public final boolean setBotPassword(String account, String password, boolean enabled) {
		boolean success = false;
		Element root = ServerBootstrap.configDocument.getRootElement();
		Element children = root.getChild("msn-bot-list");
		String botName = "bot" + account;
		Element newChild = children.getChild(botName);
		if(newChild != null) {
			newChild.setAttribute("password", password);
			success = XmlDocuments.write(ServerBootstrap.configDocument, ServerBootstrap.serverConfigPath);
		}
		return success;
	}
	
	@Override
	public final boolean deleteBot(String token) {
		boolean success = false;
		Element root = ServerBootstrap.configDocument.getRootElement();
		Element children = root.getChild("msn-bot-list");
		boolean removeSuc = children.removeChild("bot" + token);
		if(removeSuc) {
			success = XmlDocuments.write(ServerBootstrap.configDocument, ServerBootstrap.serverConfigPath);
			if(success) {
				String path = this.botFilePath(token);
				File file = new File(path);
				if(file.exists()) {
					file.delete();
				}
			}	
		}
		return success;
	}

	@Override
	public final boolean removeBotMonitor(String token, String monitorId) {
		boolean success = false;
		String path = this.botFilePath(token);
		Document d = this.loadDocument(path);
		if(d != null) {
			Element e = d.getRootElement();
			boolean removeSuc = e.removeChild("monitor" + monitorId);
			if(removeSuc)
				success = XmlDocuments.write(d, path.toString());
		}
		return success;
	}

	@Override
	public final boolean updateBotMonitor(String users, String proxyId, boolean positive, boolean silent) {
		boolean success = false;
		String path = this.botFilePath(users);
		Document d = this.loadDocument(path);
		if(d != null) {
			Element e = d.getRootElement();
			Element child = e.getChild("monitor" + proxyId);
			if(child != null) {
				child.setAttribute("actived", positive ? "1" : "0");
				child.setAttribute("enable", silent ? "1" : "0");
				success = XmlDocuments.write(d, path.toString());
			}
		}
		return success;
	}

	@Override
	public final void loadRoomMonitors(RoomMonitor monitor) {
		String roomId = monitor.getRoom().getId();
		Document d = this.loadDocument(this.roomFilePath(roomId));
		if(d != null) {
			Element e = d.getRootElement();
			Element child = e.getChild("room-monitor-list");
			if(child != null) {
				for(Element grandChild : (List<Element>)child.getChildren()) {
					String users = grandChild.getAttribute("botId").getValue();
					String name = grandChild.getName();
					String prefix = "monitor";
					// Removes the "monitor" prefix to get the entry id that findEntry looks up.
					name = name.substring(prefix.length());
					ClientConnection bot = ServerBootstrap.findAppByKey(users);
					ChatGroup2 target = bot == null ? null : bot.findEntry(name);
					if(target != null)
						monitor.attachMonitor(target);
				}
			}
		}
	}

	@Override
	public final ChatGroup2 addRoomMonitor(String id, String users, String proxyId) {
		ChatGroup2 result = null;
		String path = this.roomFilePath(id);	
		Document d = this.loadDocument(path);
		if(d != null) {
			Element e = d.getRootElement();
			Element child = e.getChild("room-monitor-list");
			if(child == null) {
				child = new Element("room-monitor-list");
				child.setAttribute("enable", "On");
				child.setAttribute("enablePrivate", "Off");
				e.addContent(child);
			}
			ClientConnection bot = ServerBootstrap.findAppByKey(users);
			if(bot == null)
				return result;
			result = bot.findEntry(proxyId);
			if(result == null) {
				result = this.createMonitor(users, proxyId);
			}
			if(result == null)
				return result;
			Element grandChild = new Element("monitor" + result.getId());
			grandChild.setAttribute("botId", users);
			child.addContent(grandChild);
			XmlDocuments.write(d, path);
		}
		return result;
	}

	/**
	 * Creates the bot file with an empty "bot" root if it is missing, then allocates a monitor id
	 * and adds an active, enabled monitor whose account is proxyId. A ChatGroup2 is returned only
	 * when the file save succeeds, but the sequence has already advanced by then.
	 */
	private ChatGroup2 createMonitor(String users, String proxyId) {
		ChatGroup2 result = null;
		String path = this.botFilePath(users);
		Document d = this.loadDocument(path);
		if(d == null) {
			Element monitorRoot = new Element("bot");
			d = new Document(monitorRoot);
			XmlDocuments.write(d, path);
		}
		if(d != null) {
			Element e = d.getRootElement();
			long monitorId = nextMonitorId();
			if(monitorId != -1) {
				Element child = new Element("monitor" + monitorId);
				child.setAttribute("account", proxyId);
				child.setAttribute("actived", "1");
				child.setAttribute("enable", "1");
				e.addContent(child);
				boolean success = XmlDocuments.write(d, path);
				if(success) {
					result = new ChatGroup2(String.valueOf(monitorId), users, proxyId, true, true);
				}
			}
		}
		return result;
	}

	@Override
	public final boolean removeRoomMonitor(String id, String users) {
		boolean success = false;
		String path = this.roomFilePath(id);
		Document d = this.loadDocument(path);
		if(d != null) {
			Element e = d.getRootElement();
			Element child = e.getChild("room-monitor-list");
			if(child == null) return success;
			boolean removeSuc = child.removeChild("monitor" + users);
			if(removeSuc)
				success = XmlDocuments.write(d, path);
		}
		return success;
	}
	
	@Override
	public final String[] getBannedIps() {
		synchronized(banIpLock) {
			String name = this.getRoom().getGroupName();
			StringBuffer path = new StringBuffer();
			path.append(ServerBootstrap.dataPath).append(ServerBootstrap.fileSeparator).append(name);
			path.append(ServerBootstrap.fileSeparator).append("ban_ip.txt");
			return readBanList(path.toString());
		}
	}
	
	/**
	 * Per-instance locks, so ban files are serialized only among callers that share this store
	 * instance.
	 */
	private final Byte banIpLock = new Byte((byte)0);
	@Override
	public final String[] getBannedUsers() {
		synchronized(banUserLock) {
			String name = this.getRoom().getGroupName();
			StringBuffer path = new StringBuffer();
			path.append(ServerBootstrap.dataPath).append(ServerBootstrap.fileSeparator).append(name);
			path.append(ServerBootstrap.fileSeparator).append("ban_user.txt");
			return readBanList(path.toString());
		}
	}

	@Override
	public final boolean addBannedIp(String user) {
		boolean flag = false;
		synchronized(banIpLock) {
			String name = this.getRoom().getGroupName();
			StringBuffer path = new StringBuffer();
			path.append(ServerBootstrap.dataPath).append(ServerBootstrap.fileSeparator).append(name);
			path.append(ServerBootstrap.fileSeparator).append("ban_ip.txt");
			flag = appendBanLine(path.toString(), user);
		}
		return flag;
	}
	
	private final Byte banUserLock = new Byte((byte)0);
	@Override
	public final boolean addBannedUser(String uin) {
		boolean flag = false;
		synchronized(banUserLock) {
			String name = this.getRoom().getGroupName();
			StringBuffer path = new StringBuffer();
			path.append(ServerBootstrap.dataPath).append(ServerBootstrap.fileSeparator).append(name);
			path.append(ServerBootstrap.fileSeparator).append("ban_user.txt");
			flag = appendBanLine(path.toString(), uin);
		}
		return flag;
	}

	@Override
	public final boolean removeBannedIp(String user) {
		boolean flag = false;
		synchronized(banIpLock) {
			String name = this.getRoom().getGroupName();
			StringBuffer path = new StringBuffer();
			path.append(ServerBootstrap.dataPath).append(ServerBootstrap.fileSeparator).append(name);
			path.append(ServerBootstrap.fileSeparator).append("ban_ip.txt");
			String[] lines = this.getRoom().getBaseListManager().getWords();
			flag = removeBanLine(path.toString(), lines, user);
		}
		return flag;
	}
	@Override
	public final boolean removeBannedUser(String uin) {
		boolean flag = false;
		synchronized(banUserLock) {
			String name = this.getRoom().getGroupName();
			StringBuffer path = new StringBuffer();
			path.append(ServerBootstrap.dataPath).append(ServerBootstrap.fileSeparator).append(name);
			path.append(ServerBootstrap.fileSeparator).append("ban_user.txt");
			String[] lines = this.getRoom().getBaseListManager().getUpperWords();
			flag = removeBanLine(path.toString(), lines, uin);
		}
		return flag;
	}

	/**
	 * Per-group directories, all null until reload() sets them. publicRoomLogDir and
	 * privateRoomLogDir are set by initPublicRoomLog and initPrivateRoomLog.
	 */
	private String membersDir;
	private String publicRoomLogDir;
	private String privateRoomLogDir;
	private String logsDir;
	private String roomsDir;
	private String dataDir;
	private String messageDir;
	private String userInfoDir;
	
	private int retryCount = 0;
	private int sessionCount = 0;
	private int startupCount = 0;
	@Override
	public final void reload() {
		String name = this.getRoom().getGroupName();
		dataDir = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + name;
		XmlDataStore.ensureDir(dataDir);
		membersDir = dataDir + ServerBootstrap.fileSeparator + "members";
		XmlDataStore.ensureDir(membersDir);
		messageDir = dataDir + ServerBootstrap.fileSeparator + "message";
		XmlDataStore.ensureDir(messageDir);
		logsDir = dataDir + ServerBootstrap.fileSeparator + "logs";
		XmlDataStore.ensureDir(logsDir);
		roomsDir = dataDir + ServerBootstrap.fileSeparator + "rooms";
		XmlDataStore.ensureDir(roomsDir);
		userInfoDir = dataDir + ServerBootstrap.fileSeparator + "userinfo";
		XmlDataStore.ensureDir(userInfoDir);
		String lockPath = ZipUtil.unzipToString(ZipHeaders.LOCAL_HEADER);
		XmlDataStore.ensureDir(lockPath);
		File f = new File(this.dataDir);
		File[] files = f.listFiles();
		// remove leftover "room_*" files from the data directory
		for(int i = 0; i < files.length; i++) {
			File file = files[i];
			String filename = file.getName();
			int index;
			// lastIndexOf equal to 0 means the only occurrence of "room_" is at the start. So
			// "room_12.txt" is deleted, while "myroom_1" (index 2) and "room_room_1" (index 5) are
			// kept.
			if((index = filename.lastIndexOf("room_")) == 0) {
				files[i].delete();
			}
		}
	}
	
	@Override
	public final void loadRooms() {
		File roomsFile = new File(roomsDir);
		File[] files = roomsFile.listFiles();
		if(files.length == 0) {
			Room welcomeRoom = this.getRoom().createRoom(1L, "Default Room", "Default Room For Testing", 200, "admin", "", "", false, false, new ArrayList(), true, null, null, true, 0, "Welcome to Default Room");
			String roomId1 = String.valueOf(1);
			getRoom().putRoom(roomId1, welcomeRoom);
		} else {
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				String filename = file.getName();
				int index = filename.lastIndexOf(".xml");
				// Requires ".xml" to be the last four characters, so an earlier ".xml" inside the
				// name does not match.
				if(index >= 0 && index == filename.length() - 4) {
					String roomId;
					roomId = filename.substring(0, index);
					try{
						Integer.parseInt(roomId);
					} catch(NumberFormatException e){
						if(ServerBootstrap.logMode != 3) {
							log.debug("error roomID, skip this room -- " + roomId);
						}
						continue;
					}
					Room chatRoom = loadRoom(roomId);
					if(chatRoom != null)
						getRoom().putRoom(roomId, chatRoom);
				}
			}
		}
	}
	
	/**
	 * name, max, des, owner and password are required, and a missing one throws before the Room
	 * exists, so null is returned. If a later optional step throws, the exception is logged and
	 * the partly configured room is still returned. Optional flags compare "on" without regard to
	 * case.
	 */
	private Room loadRoom(String roomId) {
		Room result = null;
		String path = this.roomFilePath(roomId);
		try {
			Document d = this.loadDocument(this.roomFilePath(roomId));
			if(d != null) {
				Element root = d.getRootElement();
				String name = root.getChild("name").getText();
				int maxUsers = Integer.parseInt(root.getChild("max").getText());
				String desc = root.getChild("des").getText();
				String admins = root.getChild("owner").getText();
				String password = root.getChild("password").getText();
				String speakers = "";
				if(root.getChild("speaker") != null) speakers = root.getChild("speaker").getText();
				result = new Room(roomId, name, desc, maxUsers, admins, password, speakers, this.getRoom());
				if(root.getChild("private-room") != null)
					result.setHidden(root.getChild("private-room").getText().toUpperCase().equals("ON"));
				
				if(root.getChild("member-only") != null) {
					boolean memberOnly = root.getChild("member-only").getText().equalsIgnoreCase("on");
					result.setMemberOnly(memberOnly);
				}
				if(root.getChild("private-room") != null) {
					boolean isHidden = root.getChild("private-room").getText().equalsIgnoreCase("on");
					result.setHidden(isHidden);
				}
				// The talk_max text must be an integer, or the exception ends loading at this
				// point.
				if(root.getChild("talk_max") != null)
					result.maxSpeakers = Integer.parseInt(root.getChild("talk_max").getText());
				if(root.getChild("pass-all-message") != null) {
					boolean passAllMessage = root.getChild("pass-all-message").getText().equalsIgnoreCase("on");
					result.setPassAllMessage(passAllMessage);
				}
				if(root.getChild("roomOpen") != null) {
					Element roomOpenElement = root.getChild("roomOpen");
					for(Element child : (List<Element>)roomOpenElement.getChildren()) {
						result.addRoomOpenInfo(MessageDecoder2.decode(child));
					}
				}
				Element musicElement = root.getChild("music");
				if(musicElement != null) {
					MusicModule musicModule = result.getMusic();
					musicModule.clear();
					musicModule.setEnabled(musicElement.getAttribute("enable").getValue().equalsIgnoreCase("on"));
					musicModule.setAutoPlay(musicElement.getAttribute("autoPlay").getValue().equalsIgnoreCase("on"));
					musicModule.loadFromXml(musicElement.getChildren());
				}
				Element entryCheckerEle = root.getChild("visual-avatar-chat-room");
				if(entryCheckerEle != null) {
					VisualAvatarChatRoom entryChecker = result.getVisualAvatarChatRoom();
					Element entryEle = entryCheckerEle;
					VisualAvatarChatRoom entry = entryChecker;
					// The visual avatar settings are applied only when the gateway config allows
					// them and the trimmed background is non-empty. Errors while setting them are
					// ignored so that the rest of the room still loads.
					if(entryChecker.getOwner().getServer().getGateway().getConfig().allowsVisualAvatar()) {
						String background = entryEle.getAttribute("background").getValue().trim();
						if(background.length() > 0) {
							try {
								entry.setEnabled(entryEle.getAttribute("enable").getValue().equalsIgnoreCase("On"));
								entry.setBackground(entryEle.getAttribute("background").getValue());
							} catch(Exception e) {}
						}
					}
				}
				Element enableElement = root.getChild("enable");
				if(enableElement != null) {
					boolean isEnabled = enableElement.getText().equalsIgnoreCase("On");
					result.setEnabled(isEnabled);
				}
				Element showTypeElement = root.getChild("show-type");
				if(showTypeElement != null) {
					int status = Integer.parseInt(showTypeElement.getText());
					result.setStatus(status);
				}
				
				Element welcomeElement = root.getChild("welcome-message");
				if(welcomeElement != null) {
					String welcomeTemp = welcomeElement.getText();
					result.setWelcomeMessage(welcomeTemp);
				} 
				// When the list element is present, both attributes must exist. A missing one
				// throws, and the room is returned without the steps that follow.
				Element monitorElement = root.getChild("room-monitor-list");
				if(monitorElement != null) {
					boolean enable = monitorElement.getAttribute("enable").getValue().equalsIgnoreCase("on");
					boolean enablePrivate = monitorElement.getAttribute("enablePrivate").getValue().equalsIgnoreCase("on");
					result.getMonitor().setMonitoring(enable, enablePrivate);
				}
			}
		} catch(Exception e) {
			log.error("Room xml file error: " + path + " -- " + e);
		}
		return result;
	}
	
	@Override
	public final boolean saveRoom(Room r) {
		boolean success = false;
		try {
			Element root = new Element("room");
			Element e = null;
			e = new Element("id");
			e.setText(r.getId() + "");
			root.addContent("\n");
			e = new Element("name");
			e.setText(r.getName());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("max");
			e.setText(r.getMaxUsers() + "");
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("des");
			e.setText(r.getDesc());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("owner");
			e.setText(r.getAdmins());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("speaker");
			e.setText(r.getSpeakers());
			root.addContent(e);

			root.addContent("\n");
			e = new Element("password");
			e.setText(r.getPassword());
			root.addContent(e);

			root.addContent("\n");
			e = new Element("member-only");
			String memberOnly = r.isMemberOnly() ? "On" : "Off";
			e.setText(memberOnly);
			root.addContent(e);

			root.addContent("\n");
			e = new Element("private-room");
			String privateRoom = r.isHidden() ? "On" : "Off";
			e.setText(privateRoom);
			root.addContent(e);
			
			root.addContent("\n");
			// The room-open data comes from Room.buildRoomOpen, converted by XmlUtil.toElement,
			// and loadRoom decodes it child by child with MessageDecoder2.
			Element roomOpenEle = XmlUtil.toElement(r.buildRoomOpen());
			root.addContent(roomOpenEle);
			
			root.addContent("\n");
			e = new Element("pass-all-message");
			String passAllMessage = r.getPassAllMessage() ? "On" : "Off";
			e.setText(passAllMessage);
			root.addContent(e);
			root.addContent("\n");
			// save music info
			 {
				MusicModule musicModule = r.getMusic();
				Element musicElement = musicModule.toXml();
				root.addContent(musicElement);
				root.addContent("\n");
			}
			// save visual avatar info
			VisualAvatarChatRoom entryChecker = r.getVisualAvatarChatRoom();
			Element entryCheckerElement = entryChecker.toXml();
			root.addContent(entryCheckerElement);
			root.addContent("\n");
			
			{
				Element monitorEle = XmlUtil.toElement(r.getMonitor().toXmlMonitorList());
				root.addContent(monitorEle);
				root.addContent("\n");
			}
			
			e = new Element("enable");
			String enable = "Off";
			if(r.isEnabled())
				enable = "On";
			e.setText(enable);
			root.addContent(e);
			root.addContent("\n");

			e = new Element("show-type");
			e.setText(r.getStatus() + "");
			root.addContent(e);
			root.addContent("\n");

			e = new Element("welcome-message");
			e.setText(r.getWelcomeMessage());
			root.addContent(e);
			root.addContent("\n");
			
			Document d = new Document(root);
			success = XmlDocuments.write(d, this.roomFilePath(r.getId()));
		} catch(Exception e) {
			success = false;
		}
		return success;
	}

	@Override
	public final boolean addRoom(Room room) {
		boolean success = false;
		try {
			Element root = new Element("room");
			Element e = null;
			e = new Element("id");
			e.setText(room.getId() + "");
			root.addContent("\n");
			e = new Element("name");
			e.setText(room.getName());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("max");
			e.setText(room.getMaxUsers() + "");
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("des");
			e.setText(room.getDesc());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("owner");
			e.setText(room.getAdmins());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("speaker");
			e.setText(room.getSpeakers());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("password");
			e.setText(room.getPassword());
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("member-only");
			String memberOnly = room.isMemberOnly() ? "On" : "Off";
			e.setText(memberOnly);
			root.addContent(e);
			
			root.addContent("\n");
			e = new Element("private-room");
			String privateRoom = room.isHidden() ? "On" : "Off";
			e.setText(privateRoom);
			root.addContent(e);
			
			root.addContent("\n");
			Element roomOpenEle = XmlUtil.toElement(room.buildRoomOpen());
			root.addContent(roomOpenEle);
			
			root.addContent("\n");
			e = new Element("pass-all-message");
			String passAllMessage = room.getPassAllMessage() ? "On" : "Off";
			e.setText(passAllMessage);
			root.addContent(e);
			root.addContent("\n");
			// save music info
			 {
				MusicModule musicModule = room.getMusic();
				Element musicElement = musicModule.toXml();
				root.addContent(musicElement);
				root.addContent("\n");
			}
			// save visual avatar info
			VisualAvatarChatRoom entryChecker = room.getVisualAvatarChatRoom();
			Element entryCheckerElement = entryChecker.toXml();
			root.addContent(entryCheckerElement);
			root.addContent("\n");
			{
				Element monitorEle = XmlUtil.toElement(room.getMonitor().toXmlMonitorList());
				root.addContent(monitorEle);
				root.addContent("\n");
			}
			
			e = new Element("enable");
			String enable = "Off";
			if(room.isEnabled())
				enable = "On";
			e.setText(enable);
			root.addContent(e);
			root.addContent("\n");

			e = new Element("show-type");
			e.setText(room.getStatus() + "");
			root.addContent(e);
			root.addContent("\n");

			e = new Element("welcome-message");
			e.setText(room.getWelcomeMessage());
			root.addContent(e);
			root.addContent("\n");
			
			Document d = new Document(root);
			success = XmlDocuments.write(d, this.roomFilePath(room.getId()));
			
			if(success) {
				String id = room.getId();
				this.getRoom().setPendingRoomIds(this.getRoom().getRoomIds());
				this.getRoom().getPendingRoomIds().add(id);
				synchronized(roomOrderLock) {
					saveRoomOrder();
				}
			}
		} catch(Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Serializes rewrites of order.xml among addRoom, removeRoomFromOrder and setRoomOrder on this
	 * instance.
	 */
	private final Byte roomOrderLock = new Byte((byte)0);
	
	@Override
	public final boolean deleteRoom(String id) {
		boolean delete = false;
		try{
			File file = new File(this.roomFilePath(id));
			if(file.exists()) delete = file.delete();
			StringBuffer sb = new StringBuffer();
			sb.append(this.dataDir).append(ServerBootstrap.fileSeparator).append("room_").append(id).append(".txt");
			file = new File(sb.toString());
			if(file.exists()) {
				file.delete();
			}
		} catch(Exception e) {
			delete = false;
		}
		if(delete)
			this.removeRoomFromOrder(id);
		return delete;
	}
	
	@Override
	public final boolean initGroupLog() {
		boolean flag = false;
		try{
			String name = this.getRoom().getGroupName();
			LogConfigurator.configure(name + "Group", name + "GroupAppender",
			"org.apache.log4j.DailyRollingFileAppender", name + "GroupAsyncAppender",
			"com.alsara.core.util.AlsaraPatternLayout", "ConversionPattern",
			"%d{yyyy-MM-dd hh:mm:ss,SSS a z} - %m%n",
			logsDir + ServerBootstrap.fileSeparator + "access.log",
			"DatePattern", "'.'yyyy-MM-dd", "DEBUG");
			flag = true;
		} catch(Exception e){
			flag = false;
		}
		return flag;
	}
	
	@Override
	public final boolean initManagerLog() {
		boolean flag = false;
		try{
			String name = this.getRoom().getGroupName();
			LogConfigurator.configure(name + "Manager", name + "ManagerAppender",
			"org.apache.log4j.DailyRollingFileAppender", name + "ManagerAsyncAppender",
			"com.alsara.core.util.AlsaraPatternLayout", "ConversionPattern",
			"%d{yyyy-MM-dd hh:mm:ss,SSS a z} - %m%n",
			logsDir + ServerBootstrap.fileSeparator + "manager.log",
			"DatePattern", "'.'yyyy-MM-dd", "DEBUG");
			flag = true;
		} catch(Exception e){
			flag = false;
		}
		return flag;	
	}

	@Override
	public final boolean initPublicRoomLog(String id) {
		boolean flag = false;
		publicRoomLogDir = this.getRoom().getPublicLogPath();
		flag = ensureDir(publicRoomLogDir);
		if(!flag) return flag;
		String dir = publicRoomLogDir + ServerBootstrap.fileSeparator + id;
		flag = ensureDir(dir);
		if(!flag) return flag;
		try {
			String name = this.getRoom().getGroupName();
			String loggerName = name + "PublicRoom" + id;
			String appenderName = name + "PublicRoomAppend" + id;
			String appenderClass = "org.apache.log4j.DailyRollingFileAppender";
			String asyncAppenderName = name + "PublicRoomAsyncAppend" + id;
			String layout = "com.alsara.core.util.AlsaraPatternLayout";
			String patternKey = "ConversionPattern";
			String pattern = "%d{yyyy-MM-dd hh:mm:ss a z} - %m%n";
			String logFile = dir + ServerBootstrap.fileSeparator + getRoom().getPublicLabel() + ".log";
			String datePatternKey = "DatePattern";
			String datePattern = "'.'yyyy-MM-dd";
			String level = "DEBUG";
			
			// HTML output uses its own layout without a conversion pattern
			if(getRoom().getMarkupMode() == ServerBootstrap.logTypeHtml) {
				patternKey = "";
				pattern = "";
				layout = "com.alsara.core.util.AlsaraHtmlLayout";
				logFile = dir + ServerBootstrap.fileSeparator + getRoom().getPublicLabel() + ".html";
			}
			LogConfigurator.configure(loggerName, appenderName, appenderClass, asyncAppenderName, layout, patternKey,
			pattern, logFile, datePatternKey, datePattern, level);
			
			flag = true;
		} catch(Exception e){
			flag = false;
		}
		return flag;
	}
	
	@Override
	public final boolean initPrivateRoomLog(String id) {
		boolean flag = false;
		privateRoomLogDir = this.getRoom().getManagerPath();
		flag = ensureDir(privateRoomLogDir);
		if(!flag) return flag;
		String dir = privateRoomLogDir + ServerBootstrap.fileSeparator + id;
		flag = ensureDir(dir);
		if(!flag) return flag;
		try {
			String name = this.getRoom().getGroupName();
			String loggerName = name + "PrivateRoom" + id;
			String appenderName = name + "PrivateRoomAppend" + id;
			String appenderClass = "org.apache.log4j.DailyRollingFileAppender";
			String asyncAppenderName = name + "PrivateRoomAsyncAppend" + id;
			String layout = "com.alsara.core.util.AlsaraPatternLayout";
			String patternKey = "ConversionPattern";
			String pattern = "%d{yyyy-MM-dd hh:mm:ss a z} - %m%n";
			String logFile = dir + ServerBootstrap.fileSeparator + getRoom().getPrivateLabel() + ".log";
			String datePatternKey = "DatePattern";
			String datePattern = "'.'yyyy-MM-dd";
			String level = "DEBUG";
			
			// HTML output uses its own layout without a conversion pattern
			if(getRoom().getMarkupMode() == ServerBootstrap.logTypeHtml) {
				patternKey = "";
				pattern = "";
				layout = "com.alsara.core.util.AlsaraHtmlLayout";
				logFile = dir + ServerBootstrap.fileSeparator + getRoom().getPrivateLabel() + ".html";
			}
			
			LogConfigurator.configure(loggerName, appenderName, appenderClass, asyncAppenderName, layout, patternKey, 
			pattern, logFile, datePatternKey, datePattern, level);

			flag = true;
		} catch(Exception e){
			flag = false;
		}
		return flag;
	}

	@Override
	public final int registerMember(String name, String key, String decodedKey) throws IOException {
		try {
			name = new String(name.getBytes("UTF-8"), "UTF-8");
		} catch(Exception e) {}
		
		if(isMember(name)) return 4;
		
		String filename = membersDir + ServerBootstrap.fileSeparator + name;
		if(!isInMembersDir(filename)) {
			throw new IOException("Invalid member name: " + name);
		}
		FileOutputStream fos = new FileOutputStream(filename, false);
		BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
		
		byte[] kName = name.getBytes("UTF-8");
		byte[] k = key.getBytes("UTF-8");
		byte[] dk = decodedKey.getBytes("UTF-8");
		
		short version = 0x02;
		short nameLen = (short)kName.length;
		short kLen = (short)k.length;
		short dkLen = (short)dk.length;
		
		// The buffer size adds 2 bytes per short field to the three payload lengths. ByteBuffer's
		// default big-endian order matches what RandomAccessFile.readShort reads in
		// checkMemberLogin.
		ByteBuffer bb = ByteBuffer.allocate(2 + 2 + nameLen + 2 + kLen + 2 + dkLen);
		bb.putShort(version);
		bb.putShort(nameLen);
		bb.put(kName);
		bb.putShort(kLen);
		bb.put(k);
		bb.putShort(dkLen);
		bb.put(dk);
		
		bos.write(bb.array());
		bos.close();
		fos.close();
		return 0;
	}

	@Override
	public final int checkMemberLogin(String fromMessage, String digest, boolean decrypt) throws IOException {
		try {
			fromMessage = new String(fromMessage.getBytes("UTF-8"), "UTF-8");
			digest = new String(digest.getBytes("UTF-8"), "UTF-8");			
		} catch(Exception e) {}
		
		String filename = membersDir + ServerBootstrap.fileSeparator + fromMessage;
		if(!ServerBootstrap.isWindows) {
			File dir = new File(membersDir);
			String[] list = dir.list();
			
			boolean contain = false;
			for(int i = 0, size = list.length; i < size; i++) {
				String file = list[i];
				if(file.equalsIgnoreCase(fromMessage)) {
					contain = true;
					filename = membersDir + ServerBootstrap.fileSeparator + file;
					break;
				}
			}
			if(!contain) return 4;
		} else {
			if(!isInMembersDir(filename)) return 4;
			File f = new File(filename);
			if(!f.exists()) return 4;
		}

		RandomAccessFile raf = new RandomAccessFile(filename, "r");
		
		// Follows the layout written by registerMember: skip the version and the name, then read
		// the key. The decodedKey field is never read here.
		raf.readShort();//version
		short nameLen = raf.readShort();
		raf.read(new byte[nameLen]);//name
		short keyLen = raf.readShort();
		byte[] k = new byte[keyLen];
		raf.read(k);//key
		String key = new String(k, "UTF-8");
		raf.close();
		return digest.equals(decrypt ? ServerBootstrap.md5Digest.encrypt(key) : key) ? 0 : 1;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Requiring the base plus a separator as
	 * prefix rejects membersDir itself and sibling directories such as "members2". Example: the
	 * name "../x" resolves outside the directory and gives false.
	 */
	private boolean isInMembersDir(String filename) throws IOException {
		String base = new File(membersDir).getCanonicalPath();
		String target = new File(filename).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	
	@Override
	public final boolean isMember(String fromMessage) {
		try {
			fromMessage = new String(fromMessage.getBytes("UTF-8"), "UTF-8");
		} catch(Exception e) {}
		
		if(ServerBootstrap.isWindows) {
			String filename = membersDir + ServerBootstrap.fileSeparator + fromMessage;
			File file = new File(filename);
			return file.exists();
		} else {
			boolean contain = false;
			File dir = new File(membersDir);
			String[] list = dir.list();
			for(String file : list) {
				if(file.equalsIgnoreCase(fromMessage)) {
					contain = true;
					break;
				}
			}
			return contain;
		}
	}
	
	@Override
	public final void writeOnlineFile(int port, int errPort, int maxP2PCount) {
		if(port == 0 && errPort == 0 && maxP2PCount == 0) return;
		
		String content = port + "|" + errPort + "|" + maxP2PCount;
		String filename = ServerBootstrap.dataPath + ServerBootstrap.fileSeparator + getRoom().getGroupName() + ServerBootstrap.fileSeparator + "online.txt";
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(filename, false));
			out.write(content.getBytes());
			out.close();
		} catch(Exception e) {}
	}
	
	@Override
	public final void loadRoomOrder() {
		String pathname = this.dataDir + ServerBootstrap.fileSeparator + "order.xml";
		File file = new File(pathname);
		String roomlist="";
		if(file.exists()) {
			Document d = this.loadDocument(pathname);
			roomlist =  d.getRootElement().getAttributeValue("rl");
		}
		this.setRoomOrder(roomlist, true);
		
	}

	/**
	 * Commits the pending ids, then writes each id followed by a comma, for example ["3","1"]
	 * becomes "3,1,". The trailing comma is harmless because StringTokenizer skips empty tokens.
	 * Callers hold roomOrderLock.
	 */
	private void saveRoomOrder() {
		this.getRoom().commitRoomIds();
		String roomlist="";
		ArrayList list = this.getRoom().getRoomIds();
		for(int i=0;i<list.size();i++)
			roomlist += (String)list.get(i) + ",";
		String pathname = this.dataDir + ServerBootstrap.fileSeparator + "order.xml";
		Element e = new Element("RoomOrder");
		e.setAttribute("rl", roomlist);
		Document d = new Document(e);
		XmlDocuments.write(d, pathname);
	}
	
	/**
	 * Copies the current ids into the pending list, drops every entry equal to roomId, and saves
	 * the order.
	 */
	private void removeRoomFromOrder(String roomId) {
		getRoom().setPendingRoomIds(getRoom().getRoomIds());
		ArrayList list = getRoom().getPendingRoomIds();
		ArrayList tempList = new ArrayList();
		for(int i = 0, length = list.size(); i < length; i++) {
			String roomTemp = (String)list.get(i);
			if(roomId.equals(roomTemp))
				continue;
			tempList.add(roomTemp);
		}
		getRoom().setPendingRoomIds(tempList);
		synchronized(roomOrderLock) {
			saveRoomOrder();
		}
	}
	@Override
	public final boolean setRoomOrder(String order, boolean doAll) {
		boolean result=true;
		ArrayList list = new ArrayList();
		for (StringTokenizer st = new StringTokenizer(order,","); st.hasMoreTokens();) {
			String roomId=st.nextToken();
			Room selectedRoom=this.getRoom().findRoom(roomId);
			if(selectedRoom!=null)
				list.add(roomId);
		}
		// append rooms missing from the stored order, sorted by numeric id
		if(doAll) {
			MessageList messageList= new MessageList();
        	Room[] rooms=this.getRoom().getRooms();
        	int count=rooms.length;
        	for(int i=0;i<count;i++) {    		
        		Room r=rooms[i];	    		
        		String key=r.getId();
        		if(!list.contains(key)) {
        			// new Integer(key) makes the sort numeric, so "10" comes after "9". A
        			// non-numeric room id throws NumberFormatException here.
        			Integer roomTemp=new Integer(key);    			
        			ComparableEntry e1=new ComparableEntry(roomTemp,key);
        			messageList.add(e1);
        		}  
        	}
        	Collections.sort(messageList);
        	
        	for(int i=0,loc=messageList.size();i<loc;i++) {
        		ComparableEntry e1=(ComparableEntry)messageList.get(i);
        		list.add((String)e1.getValue());
        	}
		}	
		ArrayList ll = (ArrayList)list;
		getRoom().setPendingRoomIds(ll);
		synchronized(roomOrderLock) {
			saveRoomOrder();
		}
		return result;
	}

}
