/*
 * Manages chat groups on disk: creating them, moving them to and from a garbage area, restoring,
 * checking and stopping them, upgrading their client files, and reading or writing each group's
 * client.xml and server.xml. A group lives in three places: a folder under
 * ServerBootstrap.groupsPath, a client folder under ServerSettings2.clientRootPath, and a data
 * folder "data/<name>" relative to the working directory. Each public operation trims the name and
 * checks it with isGroupName, and most also ask ChatGroup3 whether the group is running before any
 * file is touched. They answer with small integer codes that line up with the message arrays
 * declared further down. Symbolic links are made and removed by running ln and rm through
 * runShellCommand. syncLogAndModuleConfig brings a loaded group's Logs section and its licence
 * into line with the settings.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.HashUtil;
import com.alsara.core.util.RegexEscaper;
import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * Instances keep no fields of their own. The instance methods only read static settings from
 * ServerSettings2 and ServerBootstrap, so any instance behaves the same as any other.
 */
public class GroupManager {

	private static final Logger log = Logger.getLogger(GroupManager.class);
	
	
	/**
	 * Skin folder names that come with the standard client. upgradeCustomizeSkins leaves these
	 * folders alone and only fills gaps in the other skin folders. The lookup uses contains, which
	 * compares with equals, so the match is case-sensitive.
	 */
	private static Vector reservedSkinNames = new Vector<>();
	
	static {
		reservedSkinNames.add("angel");
		reservedSkinNames.add("beige");
		reservedSkinNames.add("classic");
		reservedSkinNames.add("clean");
		reservedSkinNames.add("default");
		reservedSkinNames.add("green");
		reservedSkinNames.add("hawaii");
		reservedSkinNames.add("orange");
		reservedSkinNames.add("red");
		reservedSkinNames.add("standard");
		reservedSkinNames.add("xmas");
	}
	
	/**
	 * Makes the symlink <clientRoot>/<group>/manager/data, pointing at the group's folder under a
	 * fixed server data path. The manager folder must already exist, so addGroup creates it before
	 * calling this. Only an exception from starting or waiting for the process reaches the catch;
	 * the exit code of ln is not read.
	 */
	private void makeManagerLink(String groupName) {
		try
		{
			groupName = groupName.trim();
			// The link target is built from a fixed absolute root, not from a setting, followed by
			// data/<group>.
			String targetFile = "/home/hostuser/newhost/server" + ServerBootstrap.fileSeparator + "data"+ ServerBootstrap.fileSeparator + groupName;
			String dictPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "manager";
			
			String destFile = dictPath + ServerBootstrap.fileSeparator + "data";
			String[] command = { "ln", "-s", targetFile, destFile };
			runShellCommand(command);
						
		}
		catch(Exception e)
		{
			log.error("make manager link file error:" + e);
		}
	}	
	
	/**
	 * Recreates the group's client folder after a delete and fills it with forced links (ln -fs)
	 * to every entry in ServerSettings2.demoPath, replacing any entry already there with the same
	 * name. mkdir creates only one level, so clientRootPath itself must already exist.
	 */
	private void makeDemoLinks(String groupName) {
		try
		{
			groupName = groupName.trim();
			String dictPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
			File dict = new File(dictPath);
			if(!dict.exists())
			{
				dict.mkdir();
			}
			
			File demoDir = new File(ServerSettings2.demoPath);
			// If demoPath is not a readable directory, listFiles returns null. The loop then
			// throws, and the outer catch logs the error.
			File[] demoFiles = demoDir.listFiles();
			for(int i = 0; i < demoFiles.length; i++)
			{
				String targetFile = demoFiles[i].getAbsolutePath();
				String destFile = dictPath + ServerBootstrap.fileSeparator + demoFiles[i].getName();
				String[] command = { "ln", "-fs", targetFile, destFile };

				// Each link has its own try, so one failed entry does not stop the remaining
				// links.
				try
				{
					runShellCommand(command);
				}
				catch(Exception e)
				{
					log.error("make demo link file error:" + e);
				}
			}
		}
		catch(Exception e)
		{
			log.error("make demo link file error:" + e);
		}
	}
	
	/**
	 * Does nothing unless the group's client folder exists. First it deletes every .swf directly
	 * inside that folder (the extension check ignores case). Then it links in every .swf from the
	 * standard client folder of the chosen version, so the group serves exactly that version's
	 * movies.
	 */
	private void makeSwfLinks(String currentVersion, String groupName) {
		try
		{
			groupName = groupName.trim();
			String dictPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
			File dict = new File(dictPath);
			if(dict.exists())
			{
				File[] files = dict.listFiles();
				for(int i = 0; i < files.length; i++)
				{
					// File.isFile follows symbolic links, so links made by an earlier run are
					// removed here as well as real files.
					if(files[i].isFile())
					{
						if(files[i].getName().toLowerCase().endsWith(".swf"))
						{
							FileUtil.deleteFile(files[i].getAbsolutePath());
						}
					}
				}
				
				// Unknown versions fall back to the server's own current version. For example, a
				// request for a version that is missing from standardClientPaths links the files
				// of ServerSettings2.currentVersion instead.
				String stdVersionDictPath = (String)ServerSettings2.standardClientPaths.get(currentVersion);
				if(stdVersionDictPath == null)
				{
					stdVersionDictPath = (String)ServerSettings2.standardClientPaths.get(ServerSettings2.currentVersion);
				}
				
				File versionDict = new File(stdVersionDictPath);
				File[] verFiles = versionDict.listFiles();
				for(int i = 0; i < verFiles.length; i++)
				{
					if(verFiles[i].getName().toLowerCase().endsWith(".swf"))
					{
						String targetFile = verFiles[i].getAbsolutePath();
						String destFile = dictPath + ServerBootstrap.fileSeparator + verFiles[i].getName();
						String[] command = { "ln", "-fs", targetFile, destFile };
						
						try
						{
							runShellCommand(command);
						}
						catch(Exception e)
						{
							log.error("make swf link file error:" + e);
						}
					}
				}			
			}
		}
		catch(Exception e)
		{
			log.error("make swf link file error:" + e);
		}
	}

	/**
	 * Uses the array form of exec, so no shell is involved and each argument reaches the command
	 * as it is. The process is waited for, so its link is made or removed when this returns.
	 */
	private static void runShellCommand(String[] command) throws IOException, InterruptedException {
		// each argument is passed on its own, so paths are never split into extra arguments
		Runtime.getRuntime().exec(command).waitFor();
	}

	/**
	 * Accepts a name only if it maps to exactly one folder directly under each root. It rejects
	 * the empty string, "." and "..", and any name that contains '/', '\' or the platform
	 * separator. For example, "room1" passes, while "a/b" and ".." fail. The name is not trimmed
	 * here, so callers trim first.
	 */
	private static boolean isGroupName(String groupName) {
		if(groupName.length() == 0 || groupName.equals(".") || groupName.equals(".."))
		{
			return false;
		}
		return groupName.indexOf('/') < 0 && groupName.indexOf('\\') < 0 && groupName.indexOf(File.separatorChar) < 0;
	}
	
	/**
	 * For every non-reserved skin folder in the group's client skin directory, copies each
	 * top-level entry of <version>/skin/default that the folder lacks. Existing entries are never
	 * overwritten. For example, a custom folder "blue" that lacks "x.png" gets that file copied
	 * from default, and its own other files stay as they are.
	 */
	private static void upgradeCustomizeSkins(String versionDictPath ,String groupName) {
		String defaultSkinPath = versionDictPath + ServerBootstrap.fileSeparator + "skin" + ServerBootstrap.fileSeparator + "default";

		File defaultSkinFile = new File(defaultSkinPath);
		// If the default skin folder is missing, this array is null. The inner loop then throws as
		// soon as a custom skin folder is found, and because this method has no outer catch, the
		// exception goes to the caller.
		File[] defalutSkinFiles = defaultSkinFile.listFiles();
		
		String destRootPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "skin";
		
		File rootDir = new File(destRootPath);
		if (rootDir.exists() && rootDir.isDirectory()) {
			File[] rootFiles = rootDir.listFiles();
			
			for (int i = 0; i < rootFiles.length; i++) {
				File dir = rootFiles[i];
				String dirName = dir.getName();
				
				if (dir.isDirectory() && reservedSkinNames.contains(dirName) == false) {
					String     skinDictPath = dir.getAbsolutePath();
					
					for (int j = 0; j < defalutSkinFiles.length; j++) {
						String fileName = defalutSkinFiles[j].getName();

						String destPath = skinDictPath + ServerBootstrap.fileSeparator + fileName;
						File destFile = new File(destPath);
						if (destFile.exists() == false) {
							String srcPath = defalutSkinFiles[j].getAbsolutePath();
							try {
								FileUtil.copyFile(srcPath, destPath);
							}
							catch (Exception e) {
								log.error("upgrade customize skin error: " + e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recursively merges one entry of the standard version folder into the group's client folder.
	 * A missing directory is copied whole, and an existing directory is walked child by child. A
	 * missing file is copied. An existing .xml file is merged by upgradeXmlFile, and any other
	 * existing file is left as it is.
	 */
	private void upgradeFile(String stdVersionDictPath ,File file ,String groupName) {
		try
		{
			groupName = groupName.trim();
			
			if(!file.exists())
			{
				return;
			}
	
			String targetDict = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
	
			String filePath = file.getAbsolutePath();
			// The relative path is what follows the version root and one separator. For example,
			// with root "/std/v7" and file "/std/v7/skin/red/a.xml", relPath is "skin/red/a.xml".
			// This needs stdVersionDictPath in the same absolute form that getAbsolutePath
			// returns.
			int startIndex = filePath.indexOf(stdVersionDictPath);
			// startIndex + root length + 1 + remainingLen equals filePath.length(), so the
			// substring runs to the end of the path.
			int remainingLen = filePath.length() - startIndex - stdVersionDictPath.length() - 1;
			String relPath = filePath.substring(startIndex + stdVersionDictPath.length() + 1, startIndex + stdVersionDictPath.length() + 1 + remainingLen);
	
			String destPath = targetDict + ServerBootstrap.fileSeparator + relPath;
			File destFile = new File(destPath);
	
			if(file.isDirectory())
			{
				if(destFile.exists())
				{
					File[] files = file.listFiles();
					for(int i = 0; i < files.length; i++)
					{
						upgradeFile(stdVersionDictPath, files[i], groupName);
					}			
				}
				else
				{
					//copy dict
					try
					{
						FileUtil.copyDirectory(filePath, destPath);
					}
					catch(Exception e)
					{
						log.error("UpgradeFile copy directory error: " + e);
					}
				}
			}
			else if(file.isFile())
			{
				if(!destFile.exists())
				{
					//copy file
					try
					{
						FileUtil.copyFile(filePath, destPath);
					}						
					catch(Exception e)
					{
						log.error("UpgradeFile copy file error: " + e);
					}
				}
				else
				{
					//update file
					if(!destPath.endsWith(".xml"))
					{
						return;
					}
					
					upgradeXmlFile(file,destFile);
				}
			}
		}
		catch(Exception e)
		{
			log.error("UpgradeFile error: " + e);
		}
	}

	/**
	 * Merges only at the first level. Each top-level child of the source root is appended to the
	 * target root if the target has no child of that name. Existing elements, and everything
	 * inside them, are kept. For example, with source <a/><b/><c/> and target <a/><c/>, a copy of
	 * <b/> is added at the end. If the target file is missing, the source document is written
	 * there as it is.
	 */
	private static void upgradeXmlFile(File sourceFile ,File xmlFile) {
		try
		{
			Document destDocument = null;
			
			if(!sourceFile.exists())
			{
				return;
			}
			
			Document sourceDocument = XmlDocuments.parse(sourceFile);
			
			if(xmlFile.exists())
			{
				Element sourceRoot = sourceDocument.getRootElement();
				destDocument = XmlDocuments.parse(xmlFile);
				
				Element destRoot = destDocument.getRootElement();
				
				List sourceChildren = sourceRoot.getChildren();
				Iterator sourceIterator = sourceChildren.iterator();
				while (sourceIterator.hasNext()) {
					Element sourceChild = (Element)sourceIterator.next();
					
					if (destRoot.getChild(sourceChild.getName()) == null) {
						// A JDOM element can only have one parent, so a clone is added instead of
						// detaching the child from the source document.
						destRoot.addContent((Element)sourceChild.clone());
					}
				}
				
				XmlDocuments.write(destDocument, xmlFile.getAbsolutePath());
			}
			else
			{
				XmlDocuments.write(sourceDocument, xmlFile.getAbsolutePath());
			}
		}
		catch(Exception e)
		{
			log.error("upgradeXmlFile file error: " + e);
		}
	}	
	
	/**
	 * Checks for a deleted group in the folder form: an entry named exactly after the group under
	 * serverXmlGarbagePath.
	 */
	private static boolean existsInGarbage(String groupName) {
		groupName = groupName.trim();
		
		if(groupName.length() == 0)
		{
			return false;
		}
		
		String groupFile = ServerSettings2.serverXmlGarbagePath + ServerBootstrap.fileSeparator + groupName;
		File file = new File(groupFile);
		
		return file.exists();		
	}
	
	/**
	 * Checks for a deleted group in the single-file form, <name>.xml under serverXmlGarbagePath.
	 * restoreGroup tries this form first.
	 */
	private static boolean existsInGarbageAsXml(String groupName) {
		groupName = groupName.trim();
		
		if(groupName.length() == 0)
		{
			return false;
		}
		
		String groupFile = ServerSettings2.serverXmlGarbagePath + ServerBootstrap.fileSeparator + groupName + ".xml";
		File file = new File(groupFile);
		
		return file.exists();		
	}	
	
	/**
	 * Only the group folder is checked. hasServerXml below also requires server.xml inside it.
	 */
	private static boolean groupExists(String groupName) {
		
		groupName = groupName.trim();
		
		if(groupName.length() == 0)
		{
			return false;
		}
		
		String groupDict = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName;
		File file = new File(groupDict);
		
		return file.exists();
	}

	private static boolean hasServerXml(String groupName) {
		
		groupName = groupName.trim();
		
		if(groupName.length() == 0)
		{
			return false;
		}
		
		String xmlFile = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "server.xml";
		File file = new File(xmlFile);
		
		return file.exists();
	}	
	
	/**
	 * Returns the parsed client.xml from the group folder. It returns null for an invalid name,
	 * and also when parsing fails, in which case the error is logged.
	 */
	public static Document getClientXml(String groupName) {
		groupName = groupName.trim();
		if(!isGroupName(groupName)) {
			return null;
		}
	
		if(groupName.length() == 0) {
			return null;
		}
		
		Document clientXml = null;
		
		String xmlFile = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "client.xml";
		
		try {
			clientXml = XmlDocuments.parse(new File(xmlFile));
		}
		catch(Exception e) {
			log.error("get client xml error: " + e);
		}
		
		return clientXml;
	}
	
	/**
	 * Same as getClientXml but for server.xml.
	 */
	public static Document getServerXml(String groupName) {
		groupName = groupName.trim();
		if(!isGroupName(groupName)) {
			return null;
		}
	
		if(groupName.length() == 0) {
			return null;
		}
		
		Document serverXml = null;
		
		String xmlFile = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "server.xml";
		
		try {
			serverXml = XmlDocuments.parse(new File(xmlFile));
		}
		catch(Exception e) {
			log.error("get server xml error: " + e);
		}
		
		return serverXml;
	}	
	
	/**
	 * Codes line up with writeXmlMessages: 1 for written, 2 for a bad name or no existing
	 * client.xml, and 4 when the write reports false or throws. The file is only replaced, never
	 * created.
	 */
	public final int writeClientXml(String groupName ,Document doc) {
		
		groupName = groupName.trim();
	
		if(groupName.length() == 0)
		{
			return 2;
		}
		
		if(!isGroupName(groupName))
		{
			return 2;
		}
		int result = 4;
		
		String clientXmlPath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "client.xml";
		File clientXmlFile = new File(clientXmlPath);
		
		if(clientXmlFile.exists())
		{
			try 
			{
				if(XmlDocuments.write(doc, clientXmlPath))
				{
					result = 1;
					// The copy runs only after a successful write, so the client folder gets the
					// new version. If the copy throws, the catch sets 4, even though the group
					// folder's client.xml has already been rewritten.
					FileUtil.copyFile(clientXmlPath,ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "client.xml");
				}
			}
			catch (Exception e) {
				log.error("write client xml error: " + e);
				result = 4;
			}
		}
		else
		{
			result = 2;
		}
		
		return result;
	}
	
	/**
	 * Codes as in writeClientXml. Unlike client.xml, nothing is copied to the client folder.
	 */
	public final int writeServerXml(String groupName, Document doc) {
		
		groupName = groupName.trim();
	
		if(groupName.length() == 0)
		{
			return 2;
		}
		
		if(!isGroupName(groupName))
		{
			return 2;
		}
		int result = 1;
		
		String serverXmlPath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "server.xml";
		
		if(hasServerXml(groupName))
		{
			try 
			{
				result = XmlDocuments.write(doc, serverXmlPath) ? 1 : 4;
			}
			catch (Exception e) {
				log.error("write server xml error: " + e);
				result = 4;
			}
		}
		else
		{
			result = 2;
		}
		
		return result;		
	}
	
	/**
	 * Changes the caller's info object. The contact, version, nick and rank fields are overwritten
	 * with the running server's own user info, and the login and idle times are set to now. The
	 * licence string is then built from the object and stored in its ipAddress field before it is
	 * saved. The store is keyed by the server's version code, nick and rank plus the group name.
	 * The return value is saveLicense's result.
	 */
	private static boolean applyLicense(String groupName, UserInfo info) {
		
		UserInfo serverInfo = ServerBootstrap.getCurrentServer().getUserInfo();
		long curTime = System.currentTimeMillis();
		
		info.setEmail(serverInfo.getEmail());
		info.setRealName(serverInfo.getRealName());
		info.setPhone(serverInfo.getPhone());
		info.setVersionCode(serverInfo.getVersionCode());
		info.setNick(serverInfo.getNick());
		info.setRank(serverInfo.getRank());
		info.setLoginTime(curTime);
		info.setIdleTime(curTime);

		LicenseFileStore licenseStore = new LicenseFileStore(serverInfo.getVersionCode(), serverInfo.getNick(), serverInfo.getRank(), groupName);
		// This must come after the setters above, because the string is built from the fields they
		// just filled.
		info.setIpAddress(LicenseFileStore.buildLicenseString(info));

		return licenseStore.saveLicense(info);
	}
	
	/**
	 * Codes line up with restoreGroupMessages: 2 for a bad name or nothing in garbage, 3 for
	 * running, 4 for server.xml already present, and 5 when moving the server files back fails.
	 * The steps after the checks each have their own try. Only the last step, moving the server
	 * xml or folder back, decides between 1 and 5; the earlier steps only log their failures.
	 */
	public final int restoreGroup(String currentVersion, String groupName, boolean rebuildLink) {
		
		int result = 0;
		
		groupName = groupName.trim();
		
		if(!isGroupName(groupName))
		{
			result = 2;
		}
		else if(ChatGroup3.isGroupRunning(groupName))
		{
			result = 3;
		}
		else if(hasServerXml(groupName))
		{
			result = 4;
		}
		else if(existsInGarbageAsXml(groupName))
		{
			// Restores the single-file garbage form.
			String sourceFile = ServerSettings2.serverXmlGarbagePath + ServerBootstrap.fileSeparator + groupName + ".xml";
			String sourceClientFile = ServerSettings2.clientGarbagePath + ServerBootstrap.fileSeparator + groupName;
			
			// The xml comes back as <groupsPath>/<name>.xml, a file next to the group folders
			// rather than inside one.
			String destFile = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ".xml";			
			String sourceDataPath = "data" + ServerBootstrap.fileSeparator + groupName;
			
			String destClientFile = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
			
			try {
				// The live client folder is cleared first. After deleteGroup it holds only demo
				// links, and clearing it lets the saved folder be copied into an empty place.
				FileUtil.deleteDirectory(destClientFile);	
			}
			catch(Exception e) {
				log.error("restore group -- del client dict error: " + e);
			}
			
			try {
				// An empty data garbage path means deleteGroup never moved the data folder away
				// (it checks the same setting), so there is nothing to bring back.
				if (ServerSettings2.serverDataGarbagePath.trim().length() != 0) {
					String dirInGarbage = ServerSettings2.serverDataGarbagePath + ServerBootstrap.fileSeparator + groupName;
					
					FileUtil.copyDirectory(dirInGarbage, sourceDataPath);
					FileUtil.deleteDirectory(dirInGarbage);	
				}
			}
			catch(Exception e) {
				log.error("restore group -- copy data dict or del dict in garbage error: " + e);
			}
			
			try
			{
				FileUtil.copyDirectory(sourceClientFile, destClientFile);
				FileUtil.deleteDirectory(sourceClientFile);
				
				// When rebuildLink is false, the swf entries that came back from garbage stay as
				// they were.
				if(rebuildLink)
				{
   			       this.makeSwfLinks(currentVersion, groupName);
				}
				// The manager link sits inside the client folder, so it can only be made after the
				// copy above.
				this.makeManagerLink(groupName);
			}
			catch(Exception e)
			{
				log.error("restore group -- copy client or del client folder in garbage or make swf link file or make manager data link file error: " + e);
			}
			
			try
			{
				// Copying comes before deleting. If the delete fails after a good copy, the result
				// is 5 although the file is back in place, and a later restore returns 4.
				FileUtil.copyFile(sourceFile, destFile);
				FileUtil.deleteFile(sourceFile);
				
				result = 1;
			}
			catch(Exception e)
			{
				log.error("restore group -- copy server xml file or del server xml file in garbage error: " + e);
				result = 5;
			}			
		}
		else if(existsInGarbage(groupName))
		{
			// Restores the folder form, moving the whole garbage folder back to
			// <groupsPath>/<name>.
			String sourceFile = ServerSettings2.serverXmlGarbagePath + ServerBootstrap.fileSeparator + groupName;
			String sourceClientFile = ServerSettings2.clientGarbagePath + ServerBootstrap.fileSeparator + groupName;
			
			String destFile = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName;			
			String sourceDataPath = "data" + ServerBootstrap.fileSeparator + groupName;
			
			String destClientFile = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
			
			try {
				
    		    FileUtil.deleteDirectory(destClientFile);	
			}
			catch(Exception e) {
				log.error("restore group -- del client dict error: " + e);
			}	
			
			try {
				if (ServerSettings2.serverDataGarbagePath.trim().length() != 0) {
					String dirInGarbage = ServerSettings2.serverDataGarbagePath + ServerBootstrap.fileSeparator + groupName;
					
					FileUtil.copyDirectory(dirInGarbage, sourceDataPath);
					FileUtil.deleteDirectory(dirInGarbage);
				}
			}
			catch(Exception e) {
				log.error("restore group -- copy data dict or del dict in garbage error: " + e);
			}
			
			try
			{
				FileUtil.copyDirectory(sourceClientFile, destClientFile);
				FileUtil.deleteDirectory(sourceClientFile);
				
				if(rebuildLink)
				{
   			        this.makeSwfLinks(currentVersion, groupName);
				}
				this.makeManagerLink(groupName);
			}
			catch(Exception e)
			{
				log.error("restore group -- copy client or del client folder in garbage or make swf link file or make manager data link file error: " + e);
			}			
			
			try
			{
				FileUtil.copyDirectory(sourceFile, destFile);
				FileUtil.deleteDirectory(sourceFile);			
				
				result = 1;
			}
			catch(Exception e)
			{
				log.error("restore group -- copy server group dict file or del server group dict in garbage error: " + e);
				result = 5;
			}			
		}
		else
		{
			result = 2;
		}		
		
		return result;
	}
	
	/**
	 * Codes line up with deleteGroupMessages: 2 for a bad name or no group folder, 3 for running,
	 * and 4 when moving the group folder fails. The order is: remove the manager data link, move
	 * the data folder if a data garbage path is set, move the client folder, then move the group
	 * folder. On success the client folder is recreated with demo links.
	 */
	public final int deleteGroup(String groupName) {
		int result = 0;
		
		groupName = groupName.trim();
		
		if(!isGroupName(groupName))
		{
			result = 2;
		}
		else if(ChatGroup3.isGroupRunning(groupName))
		{
			result = 3;
		}
		else if(!groupExists(groupName))
		{
			result = 2;
		}
		else
		{
			String groupDictPath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName;
			String dataPath = "data" + ServerBootstrap.fileSeparator + groupName;
			String clientPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
			
			String destGroupDict = ServerSettings2.serverXmlGarbagePath + ServerBootstrap.fileSeparator + groupName;			
			String destClientDict = ServerSettings2.clientGarbagePath + ServerBootstrap.fileSeparator + groupName;
			
			try
			{
				try {
					// del manager data link file
					String serverXmlGrouopPath = groupName;
					try
					{
						serverXmlGrouopPath = serverXmlGrouopPath.trim();
						String dictPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + serverXmlGrouopPath + ServerBootstrap.fileSeparator + "manager";
						String targetFile = dictPath + ServerBootstrap.fileSeparator + "data";
						// The path names the link itself, and rm on a symlink removes the link,
						// not the folder it points to. It runs before the client folder is copied
						// to garbage.
						String[] command = { "rm", "-fr", targetFile };
						runShellCommand(command);
									
					}
					catch(Exception e)
					{
						log.error("delete manager data link file error:" + e);
					}
					
				    // This is the same setting restoreGroup checks. When it is empty, the data
				    // folder stays where it is.
				    if (ServerSettings2.serverDataGarbagePath.trim().length() != 0) {
				        FileUtil.copyDirectory(dataPath, ServerSettings2.serverDataGarbagePath + ServerBootstrap.fileSeparator + groupName);
				        FileUtil.deleteDirectory(dataPath);
				    }
				}
				catch(Exception e) {
					log.error("del group -- copy data dict to garbage or del data dict error: " + e);
				}					
				
				try {
					FileUtil.copyDirectory(clientPath, destClientDict);
				    FileUtil.deleteDirectory(clientPath);
				}
				catch(Exception e) {
					log.error("del group -- copy client dict to garbage or del client dict error: " + e);
				}
				
				// This copy is outside the inner tries, so a failure here jumps to the outer catch
				// and gives 4.
				FileUtil.copyDirectory(groupDictPath, destGroupDict);
				FileUtil.deleteDirectory(groupDictPath);
				
				result = 1;
			}
			catch(Exception e)
			{
				log.error("del group -- copy server group dict to garbage or del server group dict error: " + e);
				result = 4;
			}
			
			// Demo links are made only after the whole move succeeded.
			if(result == 1)
			{
				try
				{
				    this.makeDemoLinks(groupName);
				}
				catch(Exception e)
				{
					log.error("del group -- make demo link file error: " + e);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Codes line up with addGroupMessages: 5 for a bad name or any failure, 2 for running, 3 for
	 * server.xml already present, and 4 when the name is still held in garbage in either form, so
	 * a restore stays possible. Any exception in the main block undoes the work. It deletes the
	 * group folder, the client folder and the folder holding the licence file, and errors during
	 * that cleanup are ignored.
	 */
	public final int addGroup(String currentVersion, String groupName, String password,UserInfo userInfo) {
		
		int result = 0;
		
		groupName = groupName.trim();
		
		if(!isGroupName(groupName))
		{
			result = 5;
		}
		else if(ChatGroup3.isGroupRunning(groupName))
		{
			result = 2;
		}
		else if(hasServerXml(groupName))
		{
			result = 3;
		}
		else if(existsInGarbageAsXml(groupName) || existsInGarbage(groupName))
		{
			result = 4;
		}
		else
		{
			String defaultServerXmlPath = ServerSettings2.standardServerPath + ServerBootstrap.fileSeparator + "default";
			// An unknown version falls back to the server's current version, as in makeSwfLinks.
			String stdVersionDictPath = (String)ServerSettings2.standardClientPaths.get(currentVersion);
			
			if(stdVersionDictPath == null)
			{
				stdVersionDictPath = (String)ServerSettings2.standardClientPaths.get(ServerSettings2.currentVersion);
			}
			
			String groupXmlPath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName;
			String destClientPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
			
			try
			{
				String clientConfigFile = destClientPath + ServerBootstrap.fileSeparator + "client.xml";				
				
				//make client files
				FileUtil.copyDirectory(stdVersionDictPath, destClientPath);
				
				// make server group folder
				FileUtil.copyDirectory(defaultServerXmlPath, groupXmlPath);
				
				// This client.xml is the one just copied from the standard client, so it must be
				// parsed after that copy.
				Document clientConfigDoc = XmlDocuments.parse(new File(clientConfigFile));
				Element clientElement = clientConfigDoc.getRootElement();
				
				Element connectionElement = clientElement.getChild("Connection");
				Element primaryServerElement = connectionElement.getChild("primaryServer");
				// If Connection or any of the server elements or attributes is missing, getChild
				// or getAttribute returns null, and the resulting exception triggers the rollback
				// with 5.
				primaryServerElement.getAttribute("host").setValue(ServerSettings2.primaryServerAddress);
				primaryServerElement.getAttribute("port").setValue(ServerBootstrap.primaryServerPort + "");

				Element secondaryServerElement = connectionElement.getChild("secondaryServer");
				secondaryServerElement.getAttribute("host").setValue(ServerSettings2.secondaryServerAddress);
				secondaryServerElement.getAttribute("port").setValue(ServerBootstrap.secondaryServerPort + "");
				
				Element httpServerElement = connectionElement.getChild("httpServer");
				httpServerElement.getAttribute("host").setValue(ServerSettings2.httpServerAddress);
				httpServerElement.getAttribute("port").setValue(ServerBootstrap.httpPort + "");				
				
				Element groupElement = clientElement.getChild("group");
				groupElement.getAttribute("value").setValue(groupName);
				
				XmlDocuments.write(clientConfigDoc, clientConfigFile);
				
				// replaceHtmlCode reads hosts and ports back from client.xml, so these calls must
				// follow the write above.
				replaceHtmlCode(groupName, "index.html", '"', '"', "123flashchat.swf");
				replaceHtmlCode(groupName, "admin_123flashchat.html", '"', '"', "admin_123flashchat.swf");
				replaceHtmlCode(groupName, "avatar_chat.html", '"', '"', "avatarchat.swf");
				
				//make swf link files
				this.makeSwfLinks(currentVersion, groupName);

				//create protect manager folder
				String hashedPassword = HashUtil.hash(password);
				// The manager area has a single account with this fixed user name.
				String userName = "admin";
				String protectedGroupName = groupName;
				try
				{
					protectedGroupName = protectedGroupName.trim();
					
					String dictPath = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + protectedGroupName + ServerBootstrap.fileSeparator + "manager";							
					File dict = new File(dictPath);
					if(!dict.exists())
					{
						dict.mkdir();
					}
					
					// The password file is a hidden file named .<group>.pwd in a fixed folder
					// outside the client tree. Its only line is "admin:" followed by HashUtil.hash
					// of the password.
					String filePath = "/home/hostuser/newhost/passwd/." + protectedGroupName + ".pwd";
					File passwordFile = new File(filePath);
					if(!passwordFile.exists())
					{
						passwordFile.createNewFile();
					}						
				    FileUtil.writeFile(passwordFile, userName + ":" + hashedPassword);
				    
					// The .htaccess in the manager folder asks for HTTP Basic authentication
					// against the password file above.
					String htaccessFilePath = dictPath + "/" + ".htaccess";
					File htaccessFile = new File(htaccessFilePath);
					if(!htaccessFile.exists())
					{
						htaccessFile.createNewFile();
					}
					// The literal "passwordfile" is a placeholder that the next line replaces with
					// the real path.
					String htaccessCode = "AuthName \"ExampleSoft - 123 Flash Chat Server Host\"\r\nAuthType Basic\r\nAuthUserFile \"passwordfile\"\r\nRequire valid-user";
					// The placeholder is replaced literally, so a "$" or "\" in the path stays as it is.
					htaccessCode = htaccessCode.replace("passwordfile", filePath);
					FileUtil.writeFile(htaccessFile, htaccessCode);
				}
				catch(Exception e)
				{
					// Failures in the protection step are only logged, and group creation
					// continues.
					log.error("create protect manager folder error:" + e);
				}
				this.makeManagerLink(groupName);
						
				// A copy of the patched client.xml goes into the group folder, which is where
				// getClientXml and writeClientXml look.
				FileUtil.copyFile(clientConfigFile, groupXmlPath + ServerBootstrap.fileSeparator + "client.xml");
				
				// A false result from applyLicense is turned into an exception so that the same
				// rollback runs.
				if(!applyLicense(groupName, userInfo))
				{
					throw new Exception();
				}
				
				result = 1;				
			}
			catch(Exception e)
			{
				log.error("addGroup error :" +e );
				try
				{
					//clear server group dict
					FileUtil.deleteDirectory(groupXmlPath);
					
					//clear client dict
					FileUtil.deleteDirectory(destClientPath);
					
					//clear license file
					String groupName2 = groupName;
					UserInfo userInfo2 = ServerBootstrap.getCurrentServer().getUserInfo();
					LicenseFileStore licenseStore = new LicenseFileStore(userInfo2.getVersionCode(), userInfo2.getNick(), userInfo2.getRank(), groupName2);
					File file = new File(licenseStore.getFilePath());
					// The whole folder that contains the licence file is removed, not just the
					// file.
					FileUtil.deleteDirectory(file.getParent());
				}
				catch(Exception e2)
				{
				}
	
				result = 5;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 2 for a bad name or no server.xml, 4 when the group is running, 1 when
	 * validateGroupFile accepts server.xml, and 3 otherwise. rebuildInstance is given the group's
	 * paths before the file is validated.
	 */
	public static int checkGroup(String groupName) {
		int result = 0;
		
		groupName = groupName.trim();
		
		if(!isGroupName(groupName))
		{
			result = 2;
		}
		else if(ChatGroup3.isGroupRunning(groupName))
		{
			result = 4;
		}
		else
		{
			GroupFileChecker.rebuildInstance(groupName, ServerBootstrap.groupsPath, ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName);
			
			String xmlFilePath = ServerBootstrap.groupsPath   + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "server.xml";
			
			File file = new File(xmlFilePath);
			if(!file.exists())
			{
				result = 2;
			}
			else if(GroupFileChecker.validateGroupFile(file))
			{
				result = 1;
			}
			else
			{
				result = 3;
			}				
		}
		
		return result;
	}	
	
	/**
	 * Only an empty name is rejected here; isGroupName is not applied. Codes line up with
	 * stopGroupMessages: 1 for stopped, 3 when stopGroup throws, 4 when the group is not running
	 * but its folder exists, and 2 when neither holds.
	 */
	public final int stopGroup(String groupName) {
		int result = 0;
		
		groupName = groupName.trim();
		
		if(groupName.length() == 0)
		{
			result = 2;
		}
		else
		{
			ChatGroup3 group = ChatGroup3.findGroup(groupName);
			
			if(group != null)
			{
				try 
				{
					group.stopGroup();
					result = 1;
				}
				catch (Exception e) {
					result = 3;
				}
			}
			else
			{
				if(groupExists(groupName))
				{
					result = 4;
				}
				else
				{
					result = 2;
				}
			}
		}
		
		return result;	
	}
	
	/**
	 * In each message array, entry n names result code n of the matching operation. Entry 0 is
	 * blank because the methods here start their codes at 1.
	 */
	public final static String[] startGroupMessages = new String[] { "", "START_GROUP_SUCCESS", "START_GROUP_NOT_EXIST", "START_GROUP_FAILED", "START_GROUP_ALREADY_STARTED" };
	
	public final static String[] stopGroupMessages = new String[] { "", "STOP_GROUP_SUCCESS", "STOP_GROUP_NOT_EXIST", "STOP_GROUP_FAILED", "STOP_GROUP_ALREADY_STOPED" };	
	
	public final static String[] addGroupMessages = new String[] { "", "ADD_GROUP_SUCCESS", "ADD_GROUP_ALREADY_STARTED", "ADD_GROUP_ALREADY_EXIST", "ADD_GROUP_ALREADY_EXIST_IN_GARBAGE", "ADD_GROUP_FAILED" };
	
	public final static String[] deleteGroupMessages = new String[] { "", "DEL_GROUP_SUCCESS", "DEL_GROUP_NOT_EXIST", "DEL_GROUP_NOT_STOPED", "DEL_GROUP_FAILED" };
	
	public final static String[] restoreGroupMessages = new String[] { "", "RESTORE_GROUP_SUCCESS", "RESTORE_GROUP_NOT_EXIST", "RESTORE_GROUP_ALREADY_STARTED", "RESTORE_GROUP_ALREADY_RESTORED", "RESTORE_GROUP_FAILED" };
	
	public final static String[] writeXmlMessages = new String[] { "", "WRITE_XML_SUCCESS", "WRITE_XML_NOT_EXIST", "WRITE_XML_INVALID_FORMAT", "WRITE_XML_FAILED" };	
	
	//change client version
	public static final String[] changeClientVersionMessages = new String[] { "", "CHANGE_CLIENT_VERSION_SUCCESS", "CHANGE_CLIENT_VERSION_GROUP_NOT_EXIST", "CHANGE_CLIENT_VERSION_VERSION_NOT_EXIST", "CHANGE_CLIENT_VERSION_FAILED" };	
	
	/**
	 * Adds one <item> per group from ChatGroup3.getAllGroups, with decimal text attributes. For
	 * example, a group with 50 max connections, 3 online users and 2 rooms becomes item
	 * name=<group> max="50" connections="3" rooms="2". It returns the same node it was given.
	 */
	public static XmlNode appendGroupItems(XmlNode node) {
		ChatGroup3 groups[] = ChatGroup3.getAllGroups();
		for (int i = 0, iLen = groups.length; i < iLen; i ++) {
			ChatGroup3 group = groups[i];
			int maxConn = group.getMaxConnection();
			int connCount = group.getOnlineUserCount();
			int roomCount = group.getRoomCount();
			String name = group.getGroupName();
			
			XmlNode item = new XmlNode("item");
			item.setAttribute("name", name);
			item.setAttribute("max", "" + maxConn);
			item.setAttribute("connections", "" + connCount);
			item.setAttribute("rooms", "" + roomCount);
			node.addChild(item);
		}
		
		return node;
	}
	
	public static final String[] updateGroupLicenseMessages = new String[] { "", "UPDATE_GROUP_LICENSE_SUCCESS", "UPDATE_GROUP_LICENSE_GROUP_NOT_EXIST", "UPDATE_GROUP_LICENSE_FAILED" };	
	
	public static final String[] checkGroupLicenseMessages = new String[] { "", "CHECK_GROUP_LICENSE_SUCCESS", "CHECK_GROUP_LICENSE_GROUP_NOT_EXIST", "CHECK_GROUP_LICENSE_FAILED" };
	
	/**
	 * Rewrites one double-quoted value in an HTML page of the group's client folder. It finds
	 * initValue, widens the match back to the nearest preceding quote and forward to the next
	 * quote, and replaces that whole value with a URL that carries the connection settings. Pages
	 * that already contain "init_host_s" are left alone, so a second call changes nothing.
	 */
	public static void replaceHtmlCode(String groupName, String sourceFileName , char startMark , char endMark ,String initValue) {
		groupName = groupName.trim();
		initValue = initValue.trim();
		if(!isGroupName(groupName))
		{
			return;
		}
		int START_INDEX = -1;
		int END_INDEX = -1;
		
		String clientRoot = ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName;
		String clientXmlPath = clientRoot + ServerBootstrap.fileSeparator + "client.xml";
		
		try
		{
			String sourceFilePath = clientRoot + ServerBootstrap.fileSeparator + sourceFileName;
			File sourceFile = new File(sourceFilePath);
			String sourceFileContent = FileUtil.readTextFile(sourceFile,true);
			
			START_INDEX = sourceFileContent.indexOf("init_host_s");
			// The marker is one of the parameters this method writes, so its presence shows that
			// the page was already rewritten.
			if (START_INDEX != -1) {
				return;
			}
			START_INDEX = sourceFileContent.indexOf(initValue);
			if (START_INDEX > -1) {
				// start right after the nearest quote in front of the init value
				int quoteIndex = -1;
				// For example, in src="old/dir/chat.swf" with initValue "chat.swf", the scan goes
				// back to the quote before "old", and START_INDEX points at 'o'. If there is no
				// quote before the value, START_INDEX becomes -1 and the method returns below.
				for (int i = START_INDEX - 1; i >= 0; i --) {
					if (sourceFileContent.charAt(i) == '"') {
						quoteIndex = i + 1;
						break;
					}
				}
				START_INDEX = quoteIndex;
			}
			// The closing quote is searched from the new start, so the value taken is everything
			// between the two quotes, here "old/dir/chat.swf".
			END_INDEX = START_INDEX > -1  ? sourceFileContent.indexOf('"',START_INDEX) : -1;
			if(START_INDEX < 0 || END_INDEX < 0)
			{
				return;
			}
			// Equal indexes mean an empty quoted value, which is left as it is.
			if(START_INDEX < END_INDEX)
			{
					String primaryServerHost = ServerSettings2.primaryServerAddress;
					int primaryServerPort = ServerBootstrap.primaryServerPort;
					String secondaryServerHost = ServerSettings2.secondaryServerAddress;
					int secondaryServerPort = ServerBootstrap.secondaryServerPort;
					String httpServerHost = ServerSettings2.httpServerAddress;
					int httpServerPort = ServerBootstrap.httpPort;
					String groupNameValue = groupName;
					try {
						Document doc = XmlDocuments.parse(new File(clientXmlPath));
						if (doc != null) {
							Element root = doc.getRootElement();
							Element connection = root.getChild("Connection");
							Element primaryServer = connection.getChild("primaryServer");
							primaryServerHost =  primaryServer.getAttribute("host").getValue();
							primaryServerPort = Integer.parseInt(primaryServer.getAttribute("port").getValue());
							Element secondaryServer = connection.getChild("secondaryServer");
							secondaryServerHost =  secondaryServer.getAttribute("host").getValue();
							secondaryServerPort = Integer.parseInt(secondaryServer.getAttribute("port").getValue());	
							Element httpServer = connection.getChild("httpServer");
							httpServerHost =  httpServer.getAttribute("host").getValue();
							httpServerPort = Integer.parseInt(httpServer.getAttribute("port").getValue());		
							
							Element group = root.getChild("group");
							groupNameValue = group.getAttribute("value").getValue();
						}
					} catch (Exception e) {
						// All seven values are reset together so that a parse that failed part way
						// does not mix values from client.xml with values from the settings.
						primaryServerHost = ServerSettings2.primaryServerAddress;
						primaryServerPort = ServerBootstrap.primaryServerPort;
						secondaryServerHost = ServerSettings2.secondaryServerAddress;
						secondaryServerPort = ServerBootstrap.secondaryServerPort;
						httpServerHost = ServerSettings2.httpServerAddress;
						httpServerPort = ServerBootstrap.httpPort;
						groupNameValue = groupName;
					}
					
					// The result has the form
					// <rootUrl>/<group>/<initValue>?&init_host=<h>&init_port=<p>&init_host_s=...&init_port_h=<p>&init_group=<value>&init_root=<rootUrl>/<group>/.
					// The path uses the folder's group name, while init_group uses the value read
					// from client.xml.
					StringBuffer tmp = new StringBuffer();
					String initString = sourceFileContent.substring(START_INDEX,END_INDEX).trim();
					
					tmp.append(ServerSettings2.rootUrl);
					tmp.append("/");
					tmp.append(groupName);
					tmp.append("/");
					tmp.append(initValue);
					tmp.append("?");
					tmp.append("&init_host=");
					tmp.append(primaryServerHost);
					tmp.append("&init_port=");
					tmp.append(primaryServerPort);
					tmp.append("&init_host_s=");
					tmp.append(secondaryServerHost);
					tmp.append("&init_port_s=");
					tmp.append(secondaryServerPort);
					tmp.append("&init_host_h=");
					tmp.append(httpServerHost);
					tmp.append("&init_port_h=");
					tmp.append(httpServerPort);					
					tmp.append("&init_group=");
					tmp.append(groupNameValue);
					tmp.append("&init_root=");
					tmp.append(ServerSettings2.rootUrl);
					tmp.append("/");
					tmp.append(groupName);
					tmp.append("/");
					
					String objectContent = sourceFileContent;
					
					initString = RegexEscaper.escapeRegex(initString);
					
					// The old value is passed through RegexEscaper.escapeRegex first because replaceAll
					// treats its first argument as a regular expression, and the new value is quoted,
					// so a "$" in the group name stays as it is. Every occurrence of the old value in
					// the file is replaced, not only the one that was located.
					objectContent = objectContent.replaceAll(initString,Matcher.quoteReplacement(tmp.toString()));

					// The whole page is written back with the replacement applied.
					FileUtil.writeFile(sourceFile,objectContent);
			}
		}
		catch(Exception e)
		{
			log.error("replace html code error: " + e);
		}
	}
	
	/**
	 * Does two jobs on a loaded group. First it reconciles the message-logs block under Logs in
	 * the group's document and passes the resulting values to the group's setters. Then it makes
	 * sure a licence file exists, creating one from the Modules settings if needed, and attaches
	 * the licence store to the group. It returns true when the document was changed. Missing
	 * required elements make getChild return null, and the exception leaves this method.
	 */
	public final boolean syncLogAndModuleConfig(ChatGroup3 group) {
		
		boolean isDirty = false;
		
		Element config = group.getDocument().getRootElement();
		
		//Logs
		String defaultMarkupMode = ServerBootstrap.defaultLogType;
		
		// No separator is put between the root and the group name, so the group is only nested
		// correctly if publicMessageRootPath ends with a separator. The same holds for the private
		// path below.
		String defaultPublicMessagePath = ServerSettings2.publicMessageRootPath + group.getGroupName() + ServerBootstrap.fileSeparator + ServerSettings2.publicMessageFolder;
		boolean defaultPublicMessagePathEnabled = ServerSettings2.publicMessageEnabled;
		String defaultPublicMessageRootUrl = ServerSettings2.rootUrl + "/" + group.getGroupName() + "/" + ServerSettings2.publicMessageFolder;
		String defaultPubliceMessageFileName = ServerSettings2.publicMessageFile; 
		// This value reaches the document only when the block is built from scratch. The
		// rewriteAll branch writes Off into the element, while the group's setter still receives
		// adminEnabled.
		boolean defaultPublicButton = ServerSettings2.adminEnabled;
		
		String defaultPrivateMessagePath = ServerSettings2.privateMessageRootPath + group.getGroupName() + ServerBootstrap.fileSeparator + ServerSettings2.privateMessageFolder;
		boolean defaultPrivateMessagePathEnabled = ServerSettings2.privateMessageEnabled;
		String defaultPrivateMessageFileName = ServerSettings2.privateMessageFile;
		
		Element logs = config.getChild("Logs");
		Element messageLogs = logs.getChild("message-logs");

		if(messageLogs != null)
		{
			// With rewriteAll set, every field is overwritten with the defaults, and the existing
			// values are discarded.
			if(ServerSettings2.rewriteAll)
			{
				//<logs-type>
				Element logsType = messageLogs.getChild("logs-type");
				if(logsType != null)
				{
					logsType.setText(defaultMarkupMode);
				}
				else
				{
					Element item =  new Element("logs-type");
					item.setText(defaultMarkupMode);
					messageLogs.addContent(item);
				}
				
				//<public-message-path>
				messageLogs.getChild("public-message-path").getAttribute("enable").setValue(defaultPublicMessagePathEnabled ? "On" : "Off");				
				messageLogs.getChild("public-message-path").setText(defaultPublicMessagePath);
				
				//<public-message-root-url>
				messageLogs.getChild("public-message-root-url").setText(defaultPublicMessageRootUrl);
				
				//<public-message-file-name>
				messageLogs.getChild("public-message-file-name").setText(defaultPubliceMessageFileName);
				
				
				//<public-message-button>
				Element item =  messageLogs.getChild("public-message-button");
				if (item != null) {
					item.setText("Off");
				}
				else {
					item = new Element("public-message-button");
					item.setText("Off");
					messageLogs.addContent(item);
				}
				
				//<private-message-path>
				messageLogs.getChild("private-message-path").getAttribute("enable").setValue(defaultPrivateMessagePathEnabled ? "On" : "Off");				
				messageLogs.getChild("private-message-path").setText(defaultPrivateMessagePath);
				
				//<private-message-file-name>
				messageLogs.getChild("private-message-file-name").setText(defaultPrivateMessageFileName);
				
				// This branch always reports a change.
				isDirty = true;
			}
			else
			{
				//<logs-type>
				Element logsType = messageLogs.getChild("logs-type");
				if(logsType != null)
				{
					defaultMarkupMode = logsType.getText();
				}
				else
				{
					Element item =  new Element("logs-type");
					item.setText(defaultMarkupMode);
					messageLogs.addContent(item);
					isDirty = true;
				}
				
				//<public-message-path>
				defaultPublicMessagePath = messageLogs.getChild("public-message-path").getText();
				// A non-empty path is changed to the platform's separators and loses a trailing
				// separator. For example, on a '/' platform, "logs\pub\" becomes "logs/pub". The
				// change is reported even when the text ends up the same.
				if(defaultPublicMessagePath.length() != 0)
				{
					if(ServerBootstrap.fileSeparator.equals("\\"))
					{
						// The regex "\\/" matches "/", and the replacement "\\\\" inserts a single
						// backslash.
						defaultPublicMessagePath = defaultPublicMessagePath.replaceAll("\\/", "\\\\");
					}
					else
					{
						// The regex "\\\\" matches one backslash, and the replacement "\\/"
						// inserts "/".
						defaultPublicMessagePath = defaultPublicMessagePath.replaceAll("\\\\", "\\/");
					}
					
					if(defaultPublicMessagePath.substring(defaultPublicMessagePath.length() - 1).equals(ServerBootstrap.fileSeparator))
					{
						defaultPublicMessagePath = defaultPublicMessagePath.substring(0, defaultPublicMessagePath.length() -1 );
					}
					
					messageLogs.getChild("public-message-path").setText(defaultPublicMessagePath);
					isDirty = true;
				}
				// The enable attribute counts as on only for "On", in any letter case.
				defaultPublicMessagePathEnabled = messageLogs.getChild("public-message-path").getAttribute("enable").getValue().equalsIgnoreCase("On");
				
				//<public-message-root-url>
				defaultPublicMessageRootUrl = messageLogs.getChild("public-message-root-url").getText();
				// Only a trailing "/" is removed, and only then is a change reported. For example,
				// "x/logs/" becomes "x/logs".
				if(defaultPublicMessageRootUrl.length() != 0 && defaultPublicMessageRootUrl.substring(defaultPublicMessageRootUrl.length() - 1).equals("/"))
				{
					defaultPublicMessageRootUrl = defaultPublicMessageRootUrl.substring(0, defaultPublicMessageRootUrl.length() -1);
					messageLogs.getChild("public-message-root-url").setText(defaultPublicMessageRootUrl);
					isDirty = true;
				}
				
				//<public-message-file-name>
				defaultPubliceMessageFileName = messageLogs.getChild("public-message-file-name").getText();
				
				//<public-message-button>
				Element item =  messageLogs.getChild("public-message-button");
				if (item != null) {
					// An existing button element is read case-insensitively. A missing one is
					// added as Off, and the default stays adminEnabled.
					defaultPublicButton = item.getText().equalsIgnoreCase("on");
				}
				else {
					item = new Element("public-message-button");
					item.setText( "Off");
					messageLogs.addContent(item);
					isDirty = true;
				}
				
				
				//<private-message-path>
				defaultPrivateMessagePath = messageLogs.getChild("private-message-path").getText();
				if(defaultPrivateMessagePath.length() != 0)
				{
					if(ServerBootstrap.fileSeparator.equals("\\"))
					{
						defaultPrivateMessagePath = defaultPrivateMessagePath.replaceAll("\\/", "\\\\");
					}
					else
					{
						defaultPrivateMessagePath = defaultPrivateMessagePath.replaceAll("\\\\", "\\/");
					}
					
					if(defaultPrivateMessagePath.substring(defaultPrivateMessagePath.length() - 1).equals(ServerBootstrap.fileSeparator))
					{
						defaultPrivateMessagePath = defaultPrivateMessagePath.substring(0, defaultPrivateMessagePath.length() -1 );
					}
					
					messageLogs.getChild("private-message-path").setText(defaultPrivateMessagePath);
					isDirty = true;
				}
				defaultPrivateMessagePathEnabled = messageLogs.getChild("private-message-path").getAttribute("enable").getValue().equalsIgnoreCase("On");
				
				//<private-message-file-name>
				defaultPrivateMessageFileName = messageLogs.getChild("private-message-file-name").getText();
			}
		}
		else
		{
			//<logs-type>
			Element logsType = new Element("logs-type");
			logsType.setText(defaultMarkupMode);
			
			//<public-message-path>
			Element publicMessagePath = new Element("public-message-path");
			publicMessagePath.setAttribute("enable", defaultPublicMessagePathEnabled ? "On" : "Off");
			publicMessagePath.setText(defaultPublicMessagePath);
			
			//<public-message-root-url>
			Element publicMessageRootUrl = new Element("public-message-root-url");
			publicMessageRootUrl.setText(defaultPublicMessageRootUrl);
			
			//<public-message-file-name>
			Element publicMessageFileName = new Element("public-message-file-name");
			publicMessageFileName.setText(defaultPubliceMessageFileName);
			
			//<public-message-button>
			Element publicButton = new Element("public-message-button");
			publicButton.setText(defaultPublicButton ? "On" : "Off");			
			
			//<private-message-path>
			Element privateMessagePath = new Element("private-message-path");
			privateMessagePath.setAttribute("enable", defaultPrivateMessagePathEnabled ? "On" : "Off");
			privateMessagePath.setText(defaultPrivateMessagePath);
			
			//<private-message-file-name>
			Element privateMessageFileName = new Element("private-message-file-name");
			privateMessageFileName.setText(defaultPrivateMessageFileName);
			
			Element messageLog = new Element("message-logs");
			
			messageLog.addContent(logsType);
			messageLog.addContent(publicMessagePath);
			messageLog.addContent(publicMessageRootUrl);
			messageLog.addContent(publicMessageFileName);
			messageLog.addContent(publicButton);
			messageLog.addContent(privateMessagePath);
			messageLog.addContent(privateMessageFileName);
			
			logs.addContent(messageLog);
			
			// The singular element "message-log" is removed only after the new "message-logs"
			// block has been added.
			Element oldMessageLog = logs.getChild("message-log");
			if(oldMessageLog != null)
			{
				logs.removeChild("message-log");
			}
			
			isDirty = true;
		}
		
		// These values come from whichever branch above ran: the defaults, the rewritten values,
		// or those read from the document.
		group.setMarkupMode(defaultMarkupMode);
		// Message logging counts as on whenever either public or private message logging is enabled.
		group.setMessageLogEnabled(defaultPublicMessagePathEnabled || defaultPrivateMessagePathEnabled);
		group.setPublicLogPath(defaultPublicMessagePath);
		group.setPublicLogEnabled(defaultPublicMessagePathEnabled);
		group.setPublicMessageRootUrl(defaultPublicMessageRootUrl);
		group.setPublicLabel(defaultPubliceMessageFileName);
		group.setPublicMessageButton(defaultPublicButton);
		group.setManagerPath(defaultPrivateMessagePath);
		group.setPrivateLogEnabled(defaultPrivateMessagePathEnabled);
		group.setPrivateLabel(defaultPrivateMessageFileName);
		
		UserInfo serverInfo = ServerBootstrap.getCurrentServer().getUserInfo();
		
		// The store is keyed the same way as in applyLicense, so this finds the file that
		// applyLicense would write.
		LicenseFileStore licenseStore = new LicenseFileStore(serverInfo.getVersionCode(), serverInfo.getNick(), serverInfo.getRank(), group.getGroupName());
		
		boolean licenseExists = licenseStore.licenseExists();
		
		// Feature flags are read from Modules only when no licence file exists yet.
		if(!licenseExists)
		{
			boolean moderatedChat = false;
			boolean changeNick = false;
			boolean invisibleAdmin = false;
			boolean encryptMessage = false;
			boolean eventChat = false;
			
			boolean audioVideo = false;
			
			boolean imageTransfer = false;

			boolean whiteBoard = false;
			
			boolean buddyList = false;
			
			boolean visualAvatarChat = false;
			boolean chatRoomRemoteControllerMsnEdition = false;
			
			Element modules = config.getChild("Modules");
			
			// These five modules must be present, each with an enable attribute. A missing one
			// throws out of this method.
			moderatedChat = modules.getChild("moderated-chat").getAttribute("enable").getValue().equalsIgnoreCase("ON");
			changeNick = modules.getChild("change-nick").getAttribute("enable").getValue().equalsIgnoreCase("ON");
			invisibleAdmin = modules.getChild("invisible-admin").getAttribute("enable").getValue().equalsIgnoreCase("ON");
			
			Element element = new Element("encrypt-message");
			
			encryptMessage = modules.getChild("encrypt-message").getAttribute("enable").getValue().equalsIgnoreCase("ON");
			
			element = new Element("event-chat");
			
			eventChat = modules.getChild("event-chat").getAttribute("enable").getValue().equalsIgnoreCase("ON");
			
			{
				// The flashcom-audio-video element is preferred over audio-video. An enable
				// attribute overrides the audio and video attributes. For example, audio="on" with
				// video="off" gives true, but adding enable="off" gives false.
				if (modules.getChild("flashcom-audio-video") != null) {
					element = modules.getChild("flashcom-audio-video");
				}
				else {
					element = modules.getChild("audio-video");
				}
				
				if (element != null) {
					boolean audio = false;
					boolean video = false;
					
					if(element.getAttribute("audio") != null) {
						audio = element.getAttribute("audio").getValue().equalsIgnoreCase("on");
					}
					
					if(element.getAttribute("video") != null) {
						video = element.getAttribute("video").getValue().equalsIgnoreCase("on");
					}
					
					if(element.getAttribute("enable") != null) {
						audio = video = element.getAttribute("enable").getValue().equalsIgnoreCase("on");
					}
					
					audioVideo = audio | video;
				}
			}
			
			element = modules.getChild("image-transfer");
			if (element != null) {
				// Image transfer counts as on if either the lobby or the private setting is on.
				// Both attributes must exist once the element is present.
				imageTransfer = element.getAttribute("enableLobby").getValue().equalsIgnoreCase("ON") |
				                element.getAttribute("enablePrivate").getValue().equalsIgnoreCase("ON");
			}
			
			element = modules.getChild("white-board");
			if (element != null) {
				whiteBoard = element.getAttribute("enable").getValue().equalsIgnoreCase("ON");
			}
			
			element = modules.getChild("buddy-list");
			if (element != null) {
				buddyList = element.getAttribute("enable").getValue().equalsIgnoreCase("ON");
			}
			
			element = modules.getChild("visual-avatar-chat");
			if (element != null) {
				visualAvatarChat = element.getAttribute("enable").getValue().equalsIgnoreCase("ON");
			}
			
			element = modules.getChild("chat-room-remote-controller-msn-edition");
			if (element != null) {
				chatRoomRemoteControllerMsnEdition = element.getAttribute("enable").getValue().equalsIgnoreCase("on");
			}
			
			
			// The text must parse as an integer. Zero and anything above 1000 become 0, while
			// other values are kept. For example, 1500 gives 0 and 200 gives 200.
			int maxConnectionSetting = Integer.parseInt(config.getChild("max-connection").getText());
			maxConnectionSetting = (maxConnectionSetting == 0 || maxConnectionSetting > 1000) ? 0 : maxConnectionSetting;
			
			// The maximum connection count goes into setGender, the level is fixed at 1, and each
			// module flag goes into one boolean setter, as listed below. The licence string is
			// built from this object.
			UserInfo details = new UserInfo();
			details.setGender(maxConnectionSetting);
			details.setLevel(1);
			details.setMuted(buddyList);
			details.setBanned(changeNick);
			details.setHidden(encryptMessage);
			details.setAdmin(eventChat);
			details.setLocked(audioVideo);
			details.setRecording(invisibleAdmin);
			details.setModerator(moderatedChat);
			details.setGuest(imageTransfer);
			details.setVisible(whiteBoard);
			details.setVip(visualAvatarChat);
			details.setActive(chatRoomRemoteControllerMsnEdition);
			
			details.setIpAddress(LicenseFileStore.buildLicenseString(details));		
			
			// The boolean result is not checked here. The store is attached below whether or not
			// the save succeeded.
			applyLicense(group.getGroupName(), details);
		}
		
		// getStatus loads the licence data before the store is attached to the group. Its return
		// value is unused here.
		licenseStore.getStatus();
		// From here on the group uses this store, and checkGroupLicense reads it through
		// getGateway for running groups.
		group.setGateway(licenseStore);
		
		return isDirty;	
	}

	/**
	 * Merges every top-level entry of the version folder into the group's client folder, then
	 * fills custom skins. The name is trimmed only for the check. upgradeFile trims its own copy,
	 * but upgradeCustomizeSkins uses the name as given.
	 */
	public final void upgradeClientFiles(String currentVersion, String groupName) {
		try
		{
			if(!isGroupName(groupName.trim()))
			{
				return;
			}
			String stdVersionDictPath = (String)ServerSettings2.standardClientPaths.get(currentVersion);
			if(stdVersionDictPath == null)
			{
				stdVersionDictPath = (String)ServerSettings2.standardClientPaths.get(ServerSettings2.currentVersion);
			}
			
			// If the version folder is missing, the merge is skipped but upgradeCustomizeSkins
			// still runs.
			File versionDict = new File(stdVersionDictPath);
			if(versionDict.exists() && versionDict.isDirectory())
			{
				File[] files = versionDict.listFiles();
				for(int i = 0; i < files.length; i++)
				{
					// the default skin is merged separately into the customized skins
					if(!files[i].getName().equals("default"))
					{
						upgradeFile(stdVersionDictPath, files[i], groupName);
					}
				}
			}
			
			upgradeCustomizeSkins(stdVersionDictPath, groupName);
		}
		catch(Exception e)
		{
			log.error("Upgrade client files error: " + e);
		}
	}
	
	/**
	 * Returns 2 for a bad name, a missing client folder, or a client folder that also exists in
	 * garbage. It returns 3 when the version has no standard client path; unlike the helpers,
	 * there is no fallback here. It returns 1 after relinking and upgrading. Both helpers log and
	 * swallow their own exceptions, so a failure inside them still gives 1.
	 */
	public final int changeClientVersion(String currentVersion, String groupName) {
		int result = 0;
		
		groupName = groupName.trim();
		
		if(!isGroupName(groupName))
		{
			result = 2;
		}
		else
		{
			File clientDict = new File(ServerSettings2.clientRootPath + ServerBootstrap.fileSeparator + groupName);
			
			if(clientDict.exists())
			{
				File clientDictInGarbage = new File(ServerSettings2.clientGarbagePath + ServerBootstrap.fileSeparator + groupName);
				
				if(!clientDictInGarbage.exists())
				{
					// This strict check means the version fallback inside makeSwfLinks and
					// upgradeClientFiles is never reached from this method.
					if(ServerSettings2.standardClientPaths.get(currentVersion) == null)
					{
						return 3;
					}
					
					try
					{
						this.makeSwfLinks(currentVersion, groupName);
						this.upgradeClientFiles(currentVersion, groupName);
						return 1;
					}
					catch(Exception e)
					{
						log.error("change client version error: " + e);
						return 4;
					}
				}
			}
			
			result = 2;
		}
		
		return result;
	}
	
	/**
	 * Returns a two-element array: the code as a string, and the licence node or null. Codes line
	 * up with checkGroupLicenseMessages. It returns 1 when a node was built and 2 when there is no
	 * server.xml. It returns 3 for a bad name, an exception, or when no node could be built. A
	 * running group answers from its attached store. Otherwise a fresh store is used, but only
	 * when its getStatus returns 3.
	 */
	public final Object[] checkGroupLicense(String groupName) {
		Object[] response = new Object[2];
		
		groupName = groupName.trim();
		
		int result = 3;
		XmlNode licenseNode = null;
		
		try
		{
			if(!isGroupName(groupName))
			{
				result = 3;
			}
			else if(!hasServerXml(groupName))
			{
				result = 2;
			}
			else
			{
				XmlNode node = null;
				ChatGroup3 group = ChatGroup3.findGroup(groupName);
				
				if(group != null)
				{
					node = group.getGateway().buildLicenseNode(group.getGateway().getConfig());
				}
				else
				{
					UserInfo serverInfo = ServerBootstrap.getCurrentServer().getUserInfo();
					LicenseFileStore licenseStore = new LicenseFileStore(serverInfo.getVersionCode(), serverInfo.getNick(), serverInfo.getRank(), groupName);
					
					if(licenseStore.getStatus() == 3)
					{
						node = licenseStore.buildLicenseNode(licenseStore.getConfig());
					}
				}
				
				licenseNode = node;
				
				if(node != null)
				{
					result = 1;
				}
			}
		}
		catch(Exception e)
		{
			result = 3;
		}
		
		// The code is returned as text, not as a number.
		response[0] = String.valueOf(result);
		response[1] = licenseNode;
		
		return response;
	}
	
	/**
	 * Codes line up with updateGroupLicenseMessages: 1 for saved, 2 for no server.xml, and 3 for a
	 * bad name or any failure. The licence file is backed up before applyLicense writes it. On
	 * failure the backup is restored. applyLicense also overwrites fields of the caller's
	 * userInfo.
	 */
	public final int updateGroupLicense(String groupName, UserInfo userInfo) {
		int result = 0;
		
		groupName = groupName.trim();
		
		try
		{
			if(!isGroupName(groupName))
			{
				result = 3;
			}
			else if(!hasServerXml(groupName))
			{
				result = 2;
			}
			else
			{
				UserInfo serverInfo = ServerBootstrap.getCurrentServer().getUserInfo();
				LicenseFileStore licenseStore = new LicenseFileStore(serverInfo.getVersionCode(), serverInfo.getNick(), serverInfo.getRank(), groupName);
				FileUtil.backupFile(licenseStore.getFilePath());
				
				if(!applyLicense(groupName, userInfo))
				{
					throw new Exception();
				}
				
				result = 1;
			}
		}
		catch(Exception e)
		{
			try
			{
				//put the previous license file back
				UserInfo serverInfo = ServerBootstrap.getCurrentServer().getUserInfo();
				LicenseFileStore licenseStore = new LicenseFileStore(serverInfo.getVersionCode(), serverInfo.getNick(), serverInfo.getRank(), groupName);
				// If this restore fails too, its error is ignored and the result is still 3.
				FileUtil.restoreFile(licenseStore.getFilePath());
			}
			catch(Exception e2)
			{
			}
			
			result = 3;
		}
		
		return result;
	}
}
