/*
 * Starts the chat server process: holds its process-wide settings as static fields with built-in
 * defaults, checks the licence provider, reads and rewrites the XML server configuration, builds
 * the log4j setup and prints the startup text. The static initializer sets every default, and
 * loadConfig then overwrites them from the file. loadConfig reads currentServer's config for
 * persistence and allowed hosts, so verifyLicense or setCurrentServer must run first; a null
 * currentServer ends in loadConfig's catch and a process exit. initLogging then uses the logsPath
 * and logMode that loadConfig left behind, and announceServer prints the test URL. A second group
 * of static methods keeps a registry of active bot connections (activeApps) and a pool of
 * unattached client sessions (freeSessions), used with a ServiceBase to create, find, authorize,
 * remove and list connections.
 */
package com.alsara.jchat;

import com.alsara.core.util.Md5Digest;
import com.alsara.core.util.XmlDocuments;
import com.alsara.core.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Document;
import org.jdom.Element;

import unnamed.ChatGroup2;
import unnamed.ClientConnection;
import unnamed.ClientSession;
import unnamed.CrossDomainPolicy;
import unnamed.IpLocator;
import unnamed.LicenseFileWriter;
import unnamed.LicenseLoader;
import unnamed.ServerSettings;
import unnamed.ServiceBase;
import unnamed.VersionInfoProvider;
import unnamed.XmlDataStore;
import unnamed.XmlNode;

/**
 * Static-only holder: every member is static, so the settings and registries here are shared by
 * the whole JVM and read by other classes directly through the public fields.
 */
public final class ServerBootstrap {
	public static final String fileSeparator = System.getProperty("file.separator");
	private static String lineSeparator = System.getProperty("line.separator");
	public static final String javaHome = System.getProperty("java.home");
	public static final String classPath = System.getProperty("java.class.path");
	/**
	 * Filled once in the static initializer with release tags; the reference is final but the list
	 * contents are not protected from callers.
	 */
	public static final ArrayList knownVersions;
	public static final String groupsPath;
	/**
	 * Database configuration file names, resolved by other code.
	 */
	public static final String[] configFileNames;
	public static final String clientPath;
	/**
	 * Timeout defaults; loadConfig replaces all three from required Global elements.
	 */
	public static int userTimeout;
	public static int userConnectionTimeout;
	public static int userIdleTimeout;
	public static int maxConnection;
	/**
	 * The value "*" is treated by isLocalhost as the loopback address 127.0.0.1.
	 */
	public static String primaryServerIp;
	public static int primaryServerPort;
	public static String secondaryServerIp;
	public static int secondaryServerPort;
	/**
	 * Set from the enable attribute, true only when its value upper-cased equals "ON".
	 */
	public static boolean secondaryEnabled;
	public static String httpIp;
	public static int httpPort;
	public static boolean httpEnabled;
	public static boolean showStartupUrl;
	public static int messageHandleWorkers;
	public static int listenWorkers;
	public static int httpListenWorkers;
	public static int defaultWorkerCount;
	public static String dataPath;
	public static String ipToCountryFile;
	public static String serverConfigPath;
	public static IpLocator ipLocator;
	/**
	 * Keys are decimal strings of the codes 0 to 5, so a lookup must use String.valueOf(code); an
	 * Integer key finds nothing.
	 */
	public static final ConcurrentHashMap protocolNames;
	public static String logsPath;
	private static String accessLogName;
	private static String errorLogName;
	private static String verboseLogName;
	/**
	 * The parsed JDOM tree is kept after loadConfig writes it back, so other code can read
	 * sections that loadConfig does not copy into fields.
	 */
	public static Document configDocument;
	public static Md5Digest md5Digest;
	/**
	 * Default 0; replaced only when the optional max-connections-per-ip element exists, and never
	 * written back when absent.
	 */
	public static int maxConnectionsPerIp;
	/**
	 * Whole hours clamped by loadConfig to the range -12 to 13; it matches the offset inside
	 * timeZoneId.
	 */
	public static int timeZoneOffset;
	public static String timeZoneId;
	public static boolean isWindows;
	public static String logFieldSeparator;
	public static int logTypeText;
	public static int logTypeHtml;
	public static String defaultLogType;
	public static int stateZero;
	public static int stateOne;
	public static int stateTwo;
	public static int stateThree;
	public static int stateFour;
	public static int stateFive;
	public static int levelZero;
	public static int levelOne;
	public static int levelTwo;
	public static String documentRoot;
	/**
	 * Read from the maxUPLoadSize attribute, whose name is matched case-sensitively.
	 */
	public static int maxUploadSize;
	public static int httpMessageHandleWorkers;
	/**
	 * Null until verifyLicense or setCurrentServer assigns it; loadConfig dereferences it.
	 */
	private static LicenseFileWriter currentServer;
	/**
	 * Zip-packed console texts used by verifyLicense; each is unpacked again on every use rather
	 * than cached as a string.
	 */
	private static final byte[] bannerSuffix;
	public static final byte[] failureText;
	private static byte[] abortText;
	private static final byte[] bannerHeader;
	private static final byte[] bannerFooter;
	private static final byte[] plainBannerLine;
	private static final byte[] plainStatusLine;
	private static final byte[] detailBannerLine;
	private static final byte[] detailLinePrefix;
	private static final byte[] detailLineMiddle;
	private static final byte[] detailLineEnd;
	private static final byte[] secondaryStateNote;
	private static final byte[] defaultStateNote;
	public static boolean verboseMode;
	/**
	 * Emptied and rebuilt by loadConfig from localhost plus the licence's allowed hosts;
	 * buildPolicy runs only after all domains are added.
	 */
	private static CrossDomainPolicy ipFilter;
	/**
	 * Holds ClientConnection objects; lookups iterate a toArray snapshot, so a connection added or
	 * removed during a loop does not disturb that loop.
	 */
	private static Vector activeApps;
	/**
	 * Pool of ClientSession objects not yet attached to a connection, used first-in first-out
	 * through remove(0) and add.
	 */
	private static Vector freeSessions;
	/**
	 * Taken when the class is initialized, not when the server finishes starting.
	 */
	public static final long startTime;
	public static long oneDayMillis;
	public static String applicationName;
	/**
	 * Media-server defaults, replaced by loadConfig when the configuration has the media-server
	 * section and written into a new section otherwise.
	 */
	public static boolean rtmpEnabled;
	public static String rtmpIp;
	public static int rtmpPort;
	public static boolean rtmpSecure;
	public static String defaultHost;
	public static int rtmpHttpPort;
	public static int rtmpListenWorkers;
	public static int rtmpMessageHandleWorkers;
	public static int minPoolSize;
	public static int maxPoolSize;
	public static int minMemory;
	public static int maxMemory;
	/**
	 * Comma-separated host list copied from the licence config at the end of loadConfig.
	 */
	public static String allowedHostList;
	public static long lastCheckTime;
	public static long pollDelay;
	public static int bufferSize;
	public static int maxBufferSize;
	/**
	 * Chooses optional log appenders in initLogging: 0 adds a console appender, 1 adds a verbose
	 * file appender, and any other value, such as the default 3, adds neither.
	 */
	public static int logMode;

	static {
		knownVersions = new ArrayList();
		ServerBootstrap.knownVersions.add("4.0-1202");
		ServerBootstrap.knownVersions.add("4.5-0312");
		ServerBootstrap.knownVersions.add("4.6-0621");
		ServerBootstrap.knownVersions.add("5.0-0906");
		ServerBootstrap.knownVersions.add("5.1-1215");
		ServerBootstrap.knownVersions.add("6.0-0520");
		ServerBootstrap.knownVersions.add("6.1-0818");
		ServerBootstrap.knownVersions.add("6.1-0919");
		ServerBootstrap.knownVersions.add("6.2-1024");
		ServerBootstrap.knownVersions.add("6.3-1215");
		ServerBootstrap.knownVersions.add("6.4-0118");
		ServerBootstrap.knownVersions.add("6.5-0320");
		ServerBootstrap.knownVersions.add("6.6-0425");
		ServerBootstrap.knownVersions.add("6.7-0702");
		ServerBootstrap.knownVersions.add("6.8-0808");
		ServerBootstrap.knownVersions.add("6.9-0108");
		ServerBootstrap.knownVersions.add("6.9.1-0304");
		ServerBootstrap.knownVersions.add("6.9.2-0410");
		// Relative to the working directory, for example "etc/groups" on a system whose separator
		// is "/".
		groupsPath = "etc" + ServerBootstrap.fileSeparator + "groups";
		configFileNames = new String[]{"CommonDB.xml", "Mysql.xml", "ODBC.xml", "Oracle.xml"};
		clientPath = ".." + ServerBootstrap.fileSeparator + "client";
		// These defaults last only until loadConfig, which reads all three from required elements.
		ServerBootstrap.userTimeout = 300;
		ServerBootstrap.userConnectionTimeout = 30;
		ServerBootstrap.userIdleTimeout = 300;
		ServerBootstrap.maxConnection = 10000;
		// Listener addresses and ports default to localhost; loadConfig always overwrites them
		// from the required Connection children.
		ServerBootstrap.primaryServerIp = "localhost";
		ServerBootstrap.primaryServerPort = 51127;
		ServerBootstrap.secondaryServerIp = "localhost";
		ServerBootstrap.secondaryServerPort = 51128;
		ServerBootstrap.secondaryEnabled = false;
		ServerBootstrap.httpIp = "localhost";
		ServerBootstrap.httpPort = 35555;
		ServerBootstrap.httpEnabled = false;
		ServerBootstrap.showStartupUrl = false;
		ServerBootstrap.messageHandleWorkers = 50;
		ServerBootstrap.listenWorkers = 20;
		ServerBootstrap.httpListenWorkers = 20;
		ServerBootstrap.defaultWorkerCount = 0;
		ServerBootstrap.dataPath = "data";
		ServerBootstrap.ipToCountryFile = "ip-to-country.csv";
		// Relative to the working directory, for example "etc\fcserver.xml" on Windows; both
		// loadConfig's read and its write-back use this path.
		ServerBootstrap.serverConfigPath = "etc" + ServerBootstrap.fileSeparator + "fcserver.xml";
		protocolNames = new ConcurrentHashMap();
		// Codes are stored as strings, for example code 2 maps under key "2".
		ServerBootstrap.protocolNames.put(String.valueOf(0), "None");
		ServerBootstrap.protocolNames.put(String.valueOf(1), "Mysql");
		ServerBootstrap.protocolNames.put(String.valueOf(2), "Oracle");
		ServerBootstrap.protocolNames.put(String.valueOf(3), "Common");
		ServerBootstrap.protocolNames.put(String.valueOf(4), "URL");
		ServerBootstrap.protocolNames.put(String.valueOf(5), "ODBC");
		ServerBootstrap.logsPath = "logs";
		ServerBootstrap.accessLogName = "access.log";
		ServerBootstrap.errorLogName = "error.log";
		ServerBootstrap.verboseLogName = "verbose.log";
		ServerBootstrap.md5Digest = new Md5Digest();
		// Zero stays in force unless the configuration supplies a value.
		ServerBootstrap.maxConnectionsPerIp = 0;
		ServerBootstrap.timeZoneOffset = 0;
		// Kept at "GMT" unless loadConfig finds a time-zone element with a non-zero offset.
		ServerBootstrap.timeZoneId = "GMT";
		ServerBootstrap.isWindows = false;
		ServerBootstrap.logFieldSeparator = "u00D8:u00D4";
		ServerBootstrap.logTypeText = 0;
		ServerBootstrap.logTypeHtml = 1;
		ServerBootstrap.defaultLogType = "html";
		ServerBootstrap.stateZero = 0;
		ServerBootstrap.stateOne = 1;
		ServerBootstrap.stateTwo = 2;
		ServerBootstrap.stateThree = 3;
		ServerBootstrap.stateFour = 4;
		ServerBootstrap.stateFive = 5;
		ServerBootstrap.levelZero = 0;
		ServerBootstrap.levelOne = 1;
		ServerBootstrap.levelTwo = 2;
		// Same default as clientPath; loadConfig restores this value when the configured document
		// root is blank.
		ServerBootstrap.documentRoot = ".." + ServerBootstrap.fileSeparator + "client";
		ServerBootstrap.maxUploadSize = 200;
		ServerBootstrap.httpMessageHandleWorkers = 10;
		// Left null so that loadConfig cannot run before a provider has been set.
		ServerBootstrap.currentServer = null;
		// zip-packed console texts, unpacked with ZipUtil.unzipToString
		final byte[] bannerSuffixBytes = new byte[71];
		bannerSuffixBytes[0] = 80;
		bannerSuffixBytes[1] = 75;
		bannerSuffixBytes[2] = 3;
		bannerSuffixBytes[3] = 4;
		bannerSuffixBytes[4] = 20;
		bannerSuffixBytes[6] = 8;
		bannerSuffixBytes[8] = 8;
		bannerSuffixBytes[10] = -11;
		bannerSuffixBytes[11] = 99;
		bannerSuffixBytes[12] = -74;
		bannerSuffixBytes[13] = 56;
		bannerSuffixBytes[26] = 1;
		bannerSuffixBytes[30] = 48;
		bannerSuffixBytes[31] = 51;
		bannerSuffixBytes[32] = -45;
		bannerSuffixBytes[33] = -77;
		bannerSuffixBytes[34] = -44;
		bannerSuffixBytes[35] = 51;
		bannerSuffixBytes[36] = 86;
		bannerSuffixBytes[37] = -48;
		bannerSuffixBytes[38] = 72;
		bannerSuffixBytes[39] = 42;
		bannerSuffixBytes[40] = -51;
		bannerSuffixBytes[41] = -52;
		bannerSuffixBytes[42] = 73;
		bannerSuffixBytes[43] = 81;
		bannerSuffixBytes[44] = 48;
		bannerSuffixBytes[45] = 50;
		bannerSuffixBytes[46] = 48;
		bannerSuffixBytes[47] = -80;
		bannerSuffixBytes[48] = 48;
		bannerSuffixBytes[49] = 48;
		bannerSuffixBytes[50] = 53;
		bannerSuffixBytes[51] = 50;
		bannerSuffixBytes[52] = -46;
		bannerSuffixBytes[53] = 4;
		bannerSuffixBytes[55] = 80;
		bannerSuffixBytes[56] = 75;
		bannerSuffixBytes[57] = 7;
		bannerSuffixBytes[58] = 8;
		bannerSuffixBytes[59] = 18;
		bannerSuffixBytes[60] = 107;
		bannerSuffixBytes[61] = -121;
		bannerSuffixBytes[62] = 120;
		bannerSuffixBytes[63] = 24;
		bannerSuffixBytes[67] = 22;
		bannerSuffix = bannerSuffixBytes;
		final byte[] failureTextBytes = new byte[85];
		failureTextBytes[0] = 80;
		failureTextBytes[1] = 75;
		failureTextBytes[2] = 3;
		failureTextBytes[3] = 4;
		failureTextBytes[4] = 20;
		failureTextBytes[6] = 8;
		failureTextBytes[8] = 8;
		failureTextBytes[10] = 61;
		failureTextBytes[11] = -116;
		failureTextBytes[12] = 15;
		failureTextBytes[13] = 55;
		failureTextBytes[26] = 1;
		failureTextBytes[30] = 48;
		failureTextBytes[31] = -13;
		failureTextBytes[32] = -52;
		failureTextBytes[33] = 43;
		failureTextBytes[34] = 75;
		failureTextBytes[35] = -52;
		failureTextBytes[36] = -55;
		failureTextBytes[37] = 76;
		failureTextBytes[38] = 81;
		failureTextBytes[39] = -56;
		failureTextBytes[40] = -55;
		failureTextBytes[41] = 76;
		failureTextBytes[42] = 78;
		failureTextBytes[43] = -51;
		failureTextBytes[44] = 43;
		failureTextBytes[45] = 78;
		failureTextBytes[46] = 85;
		failureTextBytes[47] = -56;
		failureTextBytes[48] = 78;
		failureTextBytes[49] = -83;
		failureTextBytes[50] = -44;
		failureTextBytes[51] = 81;
		failureTextBytes[52] = 72;
		failureTextBytes[53] = 75;
		failureTextBytes[54] = -52;
		failureTextBytes[55] = -52;
		failureTextBytes[56] = 73;
		failureTextBytes[57] = 77;
		failureTextBytes[58] = 81;
		failureTextBytes[59] = 40;
		failureTextBytes[60] = -55;
		failureTextBytes[61] = 87;
		failureTextBytes[62] = 40;
		failureTextBytes[63] = 46;
		failureTextBytes[64] = 73;
		failureTextBytes[65] = 44;
		failureTextBytes[66] = 42;
		failureTextBytes[67] = 1;
		failureTextBytes[69] = 80;
		failureTextBytes[70] = 75;
		failureTextBytes[71] = 7;
		failureTextBytes[72] = 8;
		failureTextBytes[73] = 34;
		failureTextBytes[74] = 106;
		failureTextBytes[75] = -115;
		failureTextBytes[76] = 53;
		failureTextBytes[77] = 38;
		failureTextBytes[81] = 36;
		failureText = failureTextBytes;
		final byte[] abortTextBytes = new byte[103];
		abortTextBytes[0] = 80;
		abortTextBytes[1] = 75;
		abortTextBytes[2] = 3;
		abortTextBytes[3] = 4;
		abortTextBytes[4] = 20;
		abortTextBytes[6] = 8;
		abortTextBytes[8] = 8;
		abortTextBytes[10] = -99;
		abortTextBytes[11] = -115;
		abortTextBytes[12] = 39;
		abortTextBytes[13] = 56;
		abortTextBytes[26] = 1;
		abortTextBytes[30] = 48;
		abortTextBytes[31] = -13;
		abortTextBytes[32] = -51;
		abortTextBytes[33] = 44;
		abortTextBytes[34] = 46;
		abortTextBytes[35] = -50;
		abortTextBytes[36] = -52;
		abortTextBytes[37] = 75;
		abortTextBytes[38] = 87;
		abortTextBytes[39] = -56;
		abortTextBytes[40] = -55;
		abortTextBytes[41] = 76;
		abortTextBytes[42] = 78;
		abortTextBytes[43] = -51;
		abortTextBytes[44] = 43;
		abortTextBytes[45] = 78;
		abortTextBytes[46] = 85;
		abortTextBytes[47] = 72;
		abortTextBytes[48] = -53;
		abortTextBytes[49] = -52;
		abortTextBytes[50] = 73;
		abortTextBytes[51] = -43;
		abortTextBytes[52] = 81;
		abortTextBytes[53] = 40;
		abortTextBytes[54] = -56;
		abortTextBytes[55] = 73;
		abortTextBytes[56] = 77;
		abortTextBytes[57] = 4;
		abortTextBytes[58] = 114;
		abortTextBytes[59] = -110;
		abortTextBytes[60] = -13;
		abortTextBytes[61] = -13;
		abortTextBytes[62] = 74;
		abortTextBytes[63] = 18;
		abortTextBytes[64] = -109;
		abortTextBytes[65] = 75;
		abortTextBytes[66] = 96;
		abortTextBytes[67] = -110;
		abortTextBytes[68] = 14;
		abortTextBytes[69] = -122;
		abortTextBytes[70] = 70;
		abortTextBytes[71] = -58;
		abortTextBytes[72] = 105;
		abortTextBytes[73] = 57;
		abortTextBytes[74] = -119;
		abortTextBytes[75] = -59;
		abortTextBytes[76] = 25;
		abortTextBytes[77] = -55;
		abortTextBytes[78] = 25;
		abortTextBytes[79] = -119;
		abortTextBytes[80] = 37;
		abortTextBytes[81] = 122;
		abortTextBytes[82] = -55;
		abortTextBytes[83] = -7;
		abortTextBytes[84] = -71;
		abortTextBytes[85] = -118;
		abortTextBytes[87] = 80;
		abortTextBytes[88] = 75;
		abortTextBytes[89] = 7;
		abortTextBytes[90] = 8;
		abortTextBytes[91] = 98;
		abortTextBytes[92] = 37;
		abortTextBytes[93] = -4;
		abortTextBytes[94] = -90;
		abortTextBytes[95] = 56;
		abortTextBytes[99] = 62;
		abortText = abortTextBytes;
		final byte[] bannerHeaderBytes = new byte[91];
		bannerHeaderBytes[0] = 80;
		bannerHeaderBytes[1] = 75;
		bannerHeaderBytes[2] = 3;
		bannerHeaderBytes[3] = 4;
		bannerHeaderBytes[4] = 20;
		bannerHeaderBytes[6] = 8;
		bannerHeaderBytes[8] = 8;
		bannerHeaderBytes[10] = -3;
		bannerHeaderBytes[11] = -123;
		bannerHeaderBytes[12] = 15;
		bannerHeaderBytes[13] = 55;
		bannerHeaderBytes[26] = 1;
		bannerHeaderBytes[30] = 48;
		bannerHeaderBytes[31] = -29;
		bannerHeaderBytes[32] = -46;
		bannerHeaderBytes[33] = 5;
		bannerHeaderBytes[34] = 2;
		bannerHeaderBytes[35] = 91;
		bannerHeaderBytes[36] = 91;
		bannerHeaderBytes[37] = 5;
		bannerHeaderBytes[38] = 93;
		bannerHeaderBytes[39] = 59;
		bannerHeaderBytes[40] = 8;
		bannerHeaderBytes[41] = 84;
		bannerHeaderBytes[42] = 40;
		bannerHeaderBytes[43] = 47;
		bannerHeaderBytes[44] = 47;
		bannerHeaderBytes[45] = -41;
		bannerHeaderBytes[46] = 51;
		bannerHeaderBytes[47] = 52;
		bannerHeaderBytes[48] = 50;
		bannerHeaderBytes[49] = 78;
		bannerHeaderBytes[50] = -53;
		bannerHeaderBytes[51] = 73;
		bannerHeaderBytes[52] = 44;
		bannerHeaderBytes[53] = -50;
		bannerHeaderBytes[54] = 72;
		bannerHeaderBytes[55] = -50;
		bannerHeaderBytes[56] = 72;
		bannerHeaderBytes[57] = 44;
		bannerHeaderBytes[58] = -47;
		bannerHeaderBytes[59] = 75;
		bannerHeaderBytes[60] = -50;
		bannerHeaderBytes[61] = -49;
		bannerHeaderBytes[62] = 85;
		bannerHeaderBytes[63] = -80;
		bannerHeaderBytes[64] = -47;
		bannerHeaderBytes[65] = 5;
		bannerHeaderBytes[66] = 67;
		bannerHeaderBytes[67] = 5;
		bannerHeaderBytes[68] = 91;
		bannerHeaderBytes[69] = 91;
		bannerHeaderBytes[70] = -112;
		bannerHeaderBytes[71] = 114;
		bannerHeaderBytes[72] = 93;
		bannerHeaderBytes[73] = 5;
		bannerHeaderBytes[75] = 80;
		bannerHeaderBytes[76] = 75;
		bannerHeaderBytes[77] = 7;
		bannerHeaderBytes[78] = 8;
		bannerHeaderBytes[79] = -108;
		bannerHeaderBytes[80] = 28;
		bannerHeaderBytes[81] = -31;
		bannerHeaderBytes[82] = -48;
		bannerHeaderBytes[83] = 44;
		bannerHeaderBytes[87] = 54;
		bannerHeader = bannerHeaderBytes;
		final byte[] bannerFooterBytes = new byte[93];
		bannerFooterBytes[0] = 80;
		bannerFooterBytes[1] = 75;
		bannerFooterBytes[2] = 3;
		bannerFooterBytes[3] = 4;
		bannerFooterBytes[4] = 20;
		bannerFooterBytes[6] = 8;
		bannerFooterBytes[8] = 8;
		bannerFooterBytes[10] = 60;
		bannerFooterBytes[11] = -122;
		bannerFooterBytes[12] = 15;
		bannerFooterBytes[13] = 55;
		bannerFooterBytes[26] = 1;
		bannerFooterBytes[30] = 48;
		bannerFooterBytes[31] = -45;
		bannerFooterBytes[32] = -43;
		bannerFooterBytes[33] = -43;
		bannerFooterBytes[34] = -43;
		bannerFooterBytes[35] = -75;
		bannerFooterBytes[36] = -75;
		bannerFooterBytes[37] = 85;
		bannerFooterBytes[38] = -48;
		bannerFooterBytes[39] = -75;
		bannerFooterBytes[40] = -125;
		bannerFooterBytes[41] = 64;
		bannerFooterBytes[42] = -123;
		bannerFooterBytes[43] = -14;
		bannerFooterBytes[44] = -14;
		bannerFooterBytes[45] = 114;
		bannerFooterBytes[46] = 61;
		bannerFooterBytes[47] = 67;
		bannerFooterBytes[48] = 35;
		bannerFooterBytes[49] = -29;
		bannerFooterBytes[50] = -76;
		bannerFooterBytes[51] = -100;
		bannerFooterBytes[52] = -60;
		bannerFooterBytes[53] = -30;
		bannerFooterBytes[54] = -116;
		bannerFooterBytes[55] = -28;
		bannerFooterBytes[56] = -116;
		bannerFooterBytes[57] = -60;
		bannerFooterBytes[58] = 18;
		bannerFooterBytes[59] = -67;
		bannerFooterBytes[60] = -28;
		bannerFooterBytes[61] = -4;
		bannerFooterBytes[62] = 92;
		bannerFooterBytes[63] = 5;
		bannerFooterBytes[64] = 27;
		bannerFooterBytes[65] = 93;
		bannerFooterBytes[66] = 48;
		bannerFooterBytes[67] = 84;
		bannerFooterBytes[68] = -80;
		bannerFooterBytes[69] = -75;
		bannerFooterBytes[70] = -43;
		bannerFooterBytes[71] = 5;
		bannerFooterBytes[72] = 1;
		bannerFooterBytes[73] = 5;
		bannerFooterBytes[74] = 46;
		bannerFooterBytes[75] = 46;
		bannerFooterBytes[77] = 80;
		bannerFooterBytes[78] = 75;
		bannerFooterBytes[79] = 7;
		bannerFooterBytes[80] = 8;
		bannerFooterBytes[81] = -59;
		bannerFooterBytes[82] = 14;
		bannerFooterBytes[83] = -66;
		bannerFooterBytes[84] = 79;
		bannerFooterBytes[85] = 46;
		bannerFooterBytes[89] = 55;
		bannerFooter = bannerFooterBytes;
		final byte[] plainBannerLineBytes = new byte[123];
		plainBannerLineBytes[0] = 80;
		plainBannerLineBytes[1] = 75;
		plainBannerLineBytes[2] = 3;
		plainBannerLineBytes[3] = 4;
		plainBannerLineBytes[4] = 20;
		plainBannerLineBytes[6] = 8;
		plainBannerLineBytes[8] = 8;
		plainBannerLineBytes[10] = 82;
		plainBannerLineBytes[11] = -120;
		plainBannerLineBytes[12] = 15;
		plainBannerLineBytes[13] = 55;
		plainBannerLineBytes[26] = 1;
		plainBannerLineBytes[30] = 48;
		plainBannerLineBytes[31] = 83;
		plainBannerLineBytes[32] = 8;
		plainBannerLineBytes[33] = 79;
		plainBannerLineBytes[34] = -51;
		plainBannerLineBytes[35] = 73;
		plainBannerLineBytes[36] = -50;
		plainBannerLineBytes[37] = -49;
		plainBannerLineBytes[38] = 77;
		plainBannerLineBytes[39] = 85;
		plainBannerLineBytes[40] = 40;
		plainBannerLineBytes[41] = -55;
		plainBannerLineBytes[42] = 87;
		plainBannerLineBytes[43] = 40;
		plainBannerLineBytes[44] = 41;
		plainBannerLineBytes[45] = -86;
		plainBannerLineBytes[46] = 84;
		plainBannerLineBytes[47] = 48;
		plainBannerLineBytes[48] = 52;
		plainBannerLineBytes[49] = 50;
		plainBannerLineBytes[50] = 86;
		plainBannerLineBytes[51] = 112;
		plainBannerLineBytes[52] = -53;
		plainBannerLineBytes[53] = 73;
		plainBannerLineBytes[54] = 44;
		plainBannerLineBytes[55] = -50;
		plainBannerLineBytes[56] = 80;
		plainBannerLineBytes[57] = 112;
		plainBannerLineBytes[58] = -50;
		plainBannerLineBytes[59] = 72;
		plainBannerLineBytes[60] = 44;
		plainBannerLineBytes[61] = 81;
		plainBannerLineBytes[62] = 8;
		plainBannerLineBytes[63] = 78;
		plainBannerLineBytes[64] = 45;
		plainBannerLineBytes[65] = 42;
		plainBannerLineBytes[66] = 75;
		plainBannerLineBytes[67] = 45;
		plainBannerLineBytes[68] = 82;
		plainBannerLineBytes[69] = 40;
		plainBannerLineBytes[70] = -50;
		plainBannerLineBytes[71] = 79;
		plainBannerLineBytes[72] = 43;
		plainBannerLineBytes[73] = 41;
		plainBannerLineBytes[74] = 79;
		plainBannerLineBytes[75] = 44;
		plainBannerLineBytes[76] = 74;
		plainBannerLineBytes[77] = 85;
		plainBannerLineBytes[78] = -28;
		plainBannerLineBytes[79] = -27;
		plainBannerLineBytes[80] = 82;
		plainBannerLineBytes[81] = 8;
		plainBannerLineBytes[82] = -55;
		plainBannerLineBytes[83] = -56;
		plainBannerLineBytes[84] = 44;
		plainBannerLineBytes[85] = 86;
		plainBannerLineBytes[87] = -94;
		plainBannerLineBytes[88] = 68;
		plainBannerLineBytes[89] = -123;
		plainBannerLineBytes[90] = -108;
		plainBannerLineBytes[91] = -44;
		plainBannerLineBytes[92] = -36;
		plainBannerLineBytes[93] = 124;
		plainBannerLineBytes[94] = 5;
		plainBannerLineBytes[95] = -96;
		plainBannerLineBytes[96] = 116;
		plainBannerLineBytes[97] = 113;
		plainBannerLineBytes[98] = 102;
		plainBannerLineBytes[99] = 126;
		plainBannerLineBytes[100] = -98;
		plainBannerLineBytes[101] = 66;
		plainBannerLineBytes[102] = 126;
		plainBannerLineBytes[103] = 26;
		plainBannerLineBytes[104] = 14;
		plainBannerLineBytes[105] = -67;
		plainBannerLineBytes[107] = 80;
		plainBannerLineBytes[108] = 75;
		plainBannerLineBytes[109] = 7;
		plainBannerLineBytes[110] = 8;
		plainBannerLineBytes[111] = 3;
		plainBannerLineBytes[112] = 117;
		plainBannerLineBytes[113] = 83;
		plainBannerLineBytes[114] = -80;
		plainBannerLineBytes[115] = 76;
		plainBannerLineBytes[119] = 98;
		plainBannerLine = plainBannerLineBytes;
		final byte[] plainStatusLineBytes = new byte[109];
		plainStatusLineBytes[0] = 80;
		plainStatusLineBytes[1] = 75;
		plainStatusLineBytes[2] = 3;
		plainStatusLineBytes[3] = 4;
		plainStatusLineBytes[4] = 20;
		plainStatusLineBytes[6] = 8;
		plainStatusLineBytes[8] = 8;
		plainStatusLineBytes[10] = 78;
		plainStatusLineBytes[11] = -118;
		plainStatusLineBytes[12] = 15;
		plainStatusLineBytes[13] = 55;
		plainStatusLineBytes[26] = 1;
		plainStatusLineBytes[30] = 48;
		plainStatusLineBytes[31] = 83;
		plainStatusLineBytes[32] = 112;
		plainStatusLineBytes[33] = 79;
		plainStatusLineBytes[34] = 45;
		plainStatusLineBytes[35] = 81;
		plainStatusLineBytes[36] = 40;
		plainStatusLineBytes[37] = -55;
		plainStatusLineBytes[38] = 72;
		plainStatusLineBytes[39] = 85;
		plainStatusLineBytes[40] = 72;
		plainStatusLineBytes[41] = 43;
		plainStatusLineBytes[42] = -51;
		plainStatusLineBytes[43] = -55;
		plainStatusLineBytes[44] = 81;
		plainStatusLineBytes[45] = 40;
		plainStatusLineBytes[46] = 75;
		plainStatusLineBytes[47] = 45;
		plainStatusLineBytes[48] = 42;
		plainStatusLineBytes[49] = -50;
		plainStatusLineBytes[50] = -52;
		plainStatusLineBytes[51] = -49;
		plainStatusLineBytes[52] = -77;
		plainStatusLineBytes[53] = 82;
		plainStatusLineBytes[54] = -56;
		plainStatusLineBytes[55] = 40;
		plainStatusLineBytes[56] = 41;
		plainStatusLineBytes[57] = 41;
		plainStatusLineBytes[58] = -80;
		plainStatusLineBytes[59] = -46;
		plainStatusLineBytes[60] = -41;
		plainStatusLineBytes[61] = 47;
		plainStatusLineBytes[62] = 47;
		plainStatusLineBytes[63] = 47;
		plainStatusLineBytes[64] = -41;
		plainStatusLineBytes[65] = 51;
		plainStatusLineBytes[66] = 52;
		plainStatusLineBytes[67] = 50;
		plainStatusLineBytes[68] = 78;
		plainStatusLineBytes[69] = -53;
		plainStatusLineBytes[70] = 73;
		plainStatusLineBytes[71] = 44;
		plainStatusLineBytes[72] = -50;
		plainStatusLineBytes[73] = 72;
		plainStatusLineBytes[74] = -50;
		plainStatusLineBytes[75] = 72;
		plainStatusLineBytes[76] = 44;
		plainStatusLineBytes[77] = -47;
		plainStatusLineBytes[78] = 75;
		plainStatusLineBytes[79] = -50;
		plainStatusLineBytes[80] = -49;
		plainStatusLineBytes[81] = -43;
		plainStatusLineBytes[82] = 79;
		plainStatusLineBytes[83] = 42;
		plainStatusLineBytes[84] = -83;
		plainStatusLineBytes[85] = -44;
		plainStatusLineBytes[86] = -53;
		plainStatusLineBytes[87] = 40;
		plainStatusLineBytes[88] = -55;
		plainStatusLineBytes[89] = -51;
		plainStatusLineBytes[90] = 81;
		plainStatusLineBytes[93] = 80;
		plainStatusLineBytes[94] = 75;
		plainStatusLineBytes[95] = 7;
		plainStatusLineBytes[96] = 8;
		plainStatusLineBytes[97] = 96;
		plainStatusLineBytes[98] = 66;
		plainStatusLineBytes[99] = -93;
		plainStatusLineBytes[100] = 95;
		plainStatusLineBytes[101] = 62;
		plainStatusLineBytes[105] = 60;
		plainStatusLine = plainStatusLineBytes;
		final byte[] detailBannerLineBytes = new byte[87];
		detailBannerLineBytes[0] = 80;
		detailBannerLineBytes[1] = 75;
		detailBannerLineBytes[2] = 3;
		detailBannerLineBytes[3] = 4;
		detailBannerLineBytes[4] = 20;
		detailBannerLineBytes[6] = 8;
		detailBannerLineBytes[8] = 8;
		detailBannerLineBytes[10] = -22;
		detailBannerLineBytes[11] = -120;
		detailBannerLineBytes[12] = 15;
		detailBannerLineBytes[13] = 55;
		detailBannerLineBytes[26] = 1;
		detailBannerLineBytes[30] = 48;
		detailBannerLineBytes[31] = 83;
		detailBannerLineBytes[32] = 8;
		detailBannerLineBytes[33] = 79;
		detailBannerLineBytes[34] = -51;
		detailBannerLineBytes[35] = 73;
		detailBannerLineBytes[36] = -50;
		detailBannerLineBytes[37] = -49;
		detailBannerLineBytes[38] = 77;
		detailBannerLineBytes[39] = 85;
		detailBannerLineBytes[40] = 40;
		detailBannerLineBytes[41] = -55;
		detailBannerLineBytes[42] = 87;
		detailBannerLineBytes[43] = 40;
		detailBannerLineBytes[44] = 45;
		detailBannerLineBytes[45] = 78;
		detailBannerLineBytes[46] = 85;
		detailBannerLineBytes[47] = 48;
		detailBannerLineBytes[48] = 52;
		detailBannerLineBytes[49] = 50;
		detailBannerLineBytes[50] = 86;
		detailBannerLineBytes[51] = 112;
		detailBannerLineBytes[52] = -53;
		detailBannerLineBytes[53] = 73;
		detailBannerLineBytes[54] = 44;
		detailBannerLineBytes[55] = -50;
		detailBannerLineBytes[56] = 80;
		detailBannerLineBytes[57] = 112;
		detailBannerLineBytes[58] = -50;
		detailBannerLineBytes[59] = 72;
		detailBannerLineBytes[60] = 44;
		detailBannerLineBytes[61] = 81;
		detailBannerLineBytes[62] = 8;
		detailBannerLineBytes[63] = 78;
		detailBannerLineBytes[64] = 45;
		detailBannerLineBytes[65] = 42;
		detailBannerLineBytes[66] = 75;
		detailBannerLineBytes[67] = 45;
		detailBannerLineBytes[68] = 82;
		detailBannerLineBytes[71] = 80;
		detailBannerLineBytes[72] = 75;
		detailBannerLineBytes[73] = 7;
		detailBannerLineBytes[74] = 8;
		detailBannerLineBytes[75] = 103;
		detailBannerLineBytes[76] = 46;
		detailBannerLineBytes[77] = 119;
		detailBannerLineBytes[78] = -22;
		detailBannerLineBytes[79] = 40;
		detailBannerLineBytes[83] = 38;
		detailBannerLine = detailBannerLineBytes;
		final byte[] detailLinePrefixBytes = new byte[95];
		detailLinePrefixBytes[0] = 80;
		detailLinePrefixBytes[1] = 75;
		detailLinePrefixBytes[2] = 3;
		detailLinePrefixBytes[3] = 4;
		detailLinePrefixBytes[4] = 20;
		detailLinePrefixBytes[6] = 8;
		detailLinePrefixBytes[8] = 8;
		detailLinePrefixBytes[10] = 5;
		detailLinePrefixBytes[11] = -119;
		detailLinePrefixBytes[12] = 15;
		detailLinePrefixBytes[13] = 55;
		detailLinePrefixBytes[26] = 1;
		detailLinePrefixBytes[30] = 48;
		detailLinePrefixBytes[31] = 83;
		detailLinePrefixBytes[32] = 8;
		detailLinePrefixBytes[33] = -55;
		detailLinePrefixBytes[34] = -56;
		detailLinePrefixBytes[35] = 44;
		detailLinePrefixBytes[36] = 86;
		detailLinePrefixBytes[38] = -94;
		detailLinePrefixBytes[39] = 68;
		detailLinePrefixBytes[40] = -123;
		detailLinePrefixBytes[41] = -76;
		detailLinePrefixBytes[42] = -46;
		detailLinePrefixBytes[43] = -100;
		detailLinePrefixBytes[44] = 28;
		detailLinePrefixBytes[45] = -123;
		detailLinePrefixBytes[46] = -78;
		detailLinePrefixBytes[47] = -44;
		detailLinePrefixBytes[48] = -94;
		detailLinePrefixBytes[49] = -30;
		detailLinePrefixBytes[50] = -52;
		detailLinePrefixBytes[51] = -4;
		detailLinePrefixBytes[52] = 60;
		detailLinePrefixBytes[53] = -123;
		detailLinePrefixBytes[54] = -4;
		detailLinePrefixBytes[55] = 52;
		detailLinePrefixBytes[56] = 5;
		detailLinePrefixBytes[57] = 67;
		detailLinePrefixBytes[58] = 35;
		detailLinePrefixBytes[59] = 99;
		detailLinePrefixBytes[60] = 5;
		detailLinePrefixBytes[61] = -73;
		detailLinePrefixBytes[62] = -100;
		detailLinePrefixBytes[63] = -60;
		detailLinePrefixBytes[64] = -30;
		detailLinePrefixBytes[65] = 12;
		detailLinePrefixBytes[66] = 5;
		detailLinePrefixBytes[67] = -25;
		detailLinePrefixBytes[68] = -116;
		detailLinePrefixBytes[69] = -60;
		detailLinePrefixBytes[70] = 18;
		detailLinePrefixBytes[71] = -123;
		detailLinePrefixBytes[72] = -32;
		detailLinePrefixBytes[73] = -44;
		detailLinePrefixBytes[74] = 34;
		detailLinePrefixBytes[75] = -96;
		detailLinePrefixBytes[76] = -92;
		detailLinePrefixBytes[77] = 2;
		detailLinePrefixBytes[79] = 80;
		detailLinePrefixBytes[80] = 75;
		detailLinePrefixBytes[81] = 7;
		detailLinePrefixBytes[82] = 8;
		detailLinePrefixBytes[83] = 54;
		detailLinePrefixBytes[84] = -43;
		detailLinePrefixBytes[85] = 46;
		detailLinePrefixBytes[86] = 26;
		detailLinePrefixBytes[87] = 48;
		detailLinePrefixBytes[91] = 49;
		detailLinePrefix = detailLinePrefixBytes;
		final byte[] detailLineMiddleBytes = new byte[54];
		detailLineMiddleBytes[0] = 80;
		detailLineMiddleBytes[1] = 75;
		detailLineMiddleBytes[2] = 3;
		detailLineMiddleBytes[3] = 4;
		detailLineMiddleBytes[4] = 20;
		detailLineMiddleBytes[6] = 8;
		detailLineMiddleBytes[8] = 8;
		detailLineMiddleBytes[10] = 37;
		detailLineMiddleBytes[11] = -119;
		detailLineMiddleBytes[12] = 15;
		detailLineMiddleBytes[13] = 55;
		detailLineMiddleBytes[26] = 1;
		detailLineMiddleBytes[30] = 48;
		detailLineMiddleBytes[31] = 83;
		detailLineMiddleBytes[32] = 72;
		detailLineMiddleBytes[33] = -53;
		detailLineMiddleBytes[34] = 47;
		detailLineMiddleBytes[35] = 82;
		detailLineMiddleBytes[38] = 80;
		detailLineMiddleBytes[39] = 75;
		detailLineMiddleBytes[40] = 7;
		detailLineMiddleBytes[41] = 8;
		detailLineMiddleBytes[42] = 103;
		detailLineMiddleBytes[43] = -57;
		detailLineMiddleBytes[44] = 66;
		detailLineMiddleBytes[45] = 124;
		detailLineMiddleBytes[46] = 7;
		detailLineMiddleBytes[50] = 5;
		detailLineMiddle = detailLineMiddleBytes;
		final byte[] detailLineEndBytes = new byte[63];
		detailLineEndBytes[0] = 80;
		detailLineEndBytes[1] = 75;
		detailLineEndBytes[2] = 3;
		detailLineEndBytes[3] = 4;
		detailLineEndBytes[4] = 20;
		detailLineEndBytes[6] = 8;
		detailLineEndBytes[8] = 8;
		detailLineEndBytes[10] = 67;
		detailLineEndBytes[11] = -119;
		detailLineEndBytes[12] = 15;
		detailLineEndBytes[13] = 55;
		detailLineEndBytes[26] = 1;
		detailLineEndBytes[30] = 48;
		detailLineEndBytes[31] = 83;
		detailLineEndBytes[32] = 40;
		detailLineEndBytes[33] = 45;
		detailLineEndBytes[34] = 78;
		detailLineEndBytes[35] = 45;
		detailLineEndBytes[36] = 42;
		detailLineEndBytes[37] = 86;
		detailLineEndBytes[38] = -56;
		detailLineEndBytes[39] = -55;
		detailLineEndBytes[40] = 76;
		detailLineEndBytes[41] = 78;
		detailLineEndBytes[42] = -51;
		detailLineEndBytes[43] = 43;
		detailLineEndBytes[44] = 78;
		detailLineEndBytes[45] = 5;
		detailLineEndBytes[47] = 80;
		detailLineEndBytes[48] = 75;
		detailLineEndBytes[49] = 7;
		detailLineEndBytes[50] = 8;
		detailLineEndBytes[51] = 114;
		detailLineEndBytes[52] = 68;
		detailLineEndBytes[53] = -77;
		detailLineEndBytes[54] = -63;
		detailLineEndBytes[55] = 16;
		detailLineEndBytes[59] = 14;
		detailLineEnd = detailLineEndBytes;
		final byte[] secondaryStateNoteBytes = new byte[60];
		secondaryStateNoteBytes[0] = 80;
		secondaryStateNoteBytes[1] = 75;
		secondaryStateNoteBytes[2] = 3;
		secondaryStateNoteBytes[3] = 4;
		secondaryStateNoteBytes[4] = 20;
		secondaryStateNoteBytes[6] = 8;
		secondaryStateNoteBytes[8] = 8;
		secondaryStateNoteBytes[10] = 93;
		secondaryStateNoteBytes[11] = -119;
		secondaryStateNoteBytes[12] = 15;
		secondaryStateNoteBytes[13] = 55;
		secondaryStateNoteBytes[26] = 1;
		secondaryStateNoteBytes[30] = 48;
		secondaryStateNoteBytes[31] = 43;
		secondaryStateNoteBytes[32] = -51;
		secondaryStateNoteBytes[33] = -53;
		secondaryStateNoteBytes[34] = -55;
		secondaryStateNoteBytes[35] = -52;
		secondaryStateNoteBytes[36] = -51;
		secondaryStateNoteBytes[37] = 44;
		secondaryStateNoteBytes[38] = 81;
		secondaryStateNoteBytes[39] = 40;
		secondaryStateNoteBytes[40] = 40;
		secondaryStateNoteBytes[41] = -54;
		secondaryStateNoteBytes[42] = 7;
		secondaryStateNoteBytes[44] = 80;
		secondaryStateNoteBytes[45] = 75;
		secondaryStateNoteBytes[46] = 7;
		secondaryStateNoteBytes[47] = 8;
		secondaryStateNoteBytes[48] = -43;
		secondaryStateNoteBytes[49] = 39;
		secondaryStateNoteBytes[50] = 32;
		secondaryStateNoteBytes[51] = -93;
		secondaryStateNoteBytes[52] = 13;
		secondaryStateNoteBytes[56] = 11;
		secondaryStateNote = secondaryStateNoteBytes;
		final byte[] defaultStateNoteBytes = new byte[56];
		defaultStateNoteBytes[0] = 80;
		defaultStateNoteBytes[1] = 75;
		defaultStateNoteBytes[2] = 3;
		defaultStateNoteBytes[3] = 4;
		defaultStateNoteBytes[4] = 20;
		defaultStateNoteBytes[6] = 8;
		defaultStateNoteBytes[8] = 8;
		defaultStateNoteBytes[10] = 120;
		defaultStateNoteBytes[11] = -119;
		defaultStateNoteBytes[12] = 15;
		defaultStateNoteBytes[13] = 55;
		defaultStateNoteBytes[26] = 1;
		defaultStateNoteBytes[30] = 48;
		defaultStateNoteBytes[31] = 43;
		defaultStateNoteBytes[32] = -51;
		defaultStateNoteBytes[33] = -53;
		defaultStateNoteBytes[34] = -55;
		defaultStateNoteBytes[35] = -52;
		defaultStateNoteBytes[36] = -51;
		defaultStateNoteBytes[37] = 44;
		defaultStateNoteBytes[38] = 1;
		defaultStateNoteBytes[40] = 80;
		defaultStateNoteBytes[41] = 75;
		defaultStateNoteBytes[42] = 7;
		defaultStateNoteBytes[43] = 8;
		defaultStateNoteBytes[44] = -91;
		defaultStateNoteBytes[45] = 81;
		defaultStateNoteBytes[46] = 118;
		defaultStateNoteBytes[47] = -88;
		defaultStateNoteBytes[48] = 9;
		defaultStateNoteBytes[52] = 7;
		defaultStateNote = defaultStateNoteBytes;
		// Start-up state: the filter stays empty and both registries stay empty until loadConfig
		// and the connection methods fill them.
		ServerBootstrap.verboseMode = false;
		ServerBootstrap.ipFilter = new CrossDomainPolicy();
		ServerBootstrap.activeApps = new Vector();
		ServerBootstrap.freeSessions = new Vector();
		startTime = System.currentTimeMillis();
		// 24 hours times 60 minutes times 60 seconds times 1000 gives 86,400,000 ms.
		ServerBootstrap.oneDayMillis = 86400000L;
		ServerBootstrap.applicationName = "123flashchat";
		ServerBootstrap.rtmpEnabled = true;
		// "*" here stands for all interfaces; loadConfig replaces it from the rtmp-server ip
		// attribute.
		ServerBootstrap.rtmpIp = "*";
		ServerBootstrap.rtmpPort = 1935;
		ServerBootstrap.rtmpSecure = false;
		ServerBootstrap.defaultHost = "*";
		ServerBootstrap.rtmpHttpPort = 8088;
		ServerBootstrap.rtmpListenWorkers = 5;
		ServerBootstrap.rtmpMessageHandleWorkers = 10;
		ServerBootstrap.minPoolSize = 5;
		ServerBootstrap.maxPoolSize = 10;
		// Both memory defaults are also the values written into a new media-server section when
		// none exists.
		ServerBootstrap.minMemory = 8;
		ServerBootstrap.maxMemory = 8;
		ServerBootstrap.allowedHostList = "*";
		ServerBootstrap.lastCheckTime = 0L;
		ServerBootstrap.pollDelay = 200L;
		ServerBootstrap.bufferSize = 512;
		// 131072 is 128 times 1024, and 256 times the 512 default bufferSize.
		ServerBootstrap.maxBufferSize = 131072;
		// With 3, initLogging configures only the info and error file appenders.
		ServerBootstrap.logMode = 3;
	}

	/**
	 * Installs a VersionInfoProvider as currentServer and decides from its type and config whether
	 * start-up continues. Type -2 prints abortText and exits with status 1; type -1 calls
	 * writeRandomFile, prints failureText and any config message, then exits. Otherwise state 0
	 * prints the short banner, while a non-zero state prints the detailed banner only when the
	 * provider is also a LicenseLoader or ServerSettings. Any other provider calls
	 * writeRandomFile, prints failureText and exits. On success it returns with currentServer set,
	 * which loadConfig requires.
	 */
	public static void verifyLicense() {
		ServerBootstrap.currentServer = new VersionInfoProvider();
		final int type = ServerBootstrap.currentServer.getType();
		// Type -2 exits without calling writeRandomFile, unlike the type -1 branch below.
		if (type == -2) {
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.abortText));
			System.exit(1);
		} else if (type == -1) {
			ServerBootstrap.currentServer.writeRandomFile();
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.failureText));
			// The config message is printed only when it is non-empty, after the packed failure
			// text.
			if (ServerBootstrap.currentServer.getConfig().getMessage().length() > 0) {
				System.out.println(ServerBootstrap.currentServer.getConfig().getMessage());
			}
			System.exit(1);
		}
		// Reached only for types other than -2 and -1, because System.exit does not return.
		if (ServerBootstrap.currentServer.getConfig().getState() == 0) {
			// Short banner: header, plain line joined with the shared suffix, status line, footer.
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.bannerHeader));
			System.out.println(String.valueOf(ZipUtil.unzipToString(ServerBootstrap.plainBannerLine)) + ZipUtil.unzipToString(ServerBootstrap.bannerSuffix));
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.plainStatusLine));
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.bannerFooter));
		} else if (ServerBootstrap.currentServer instanceof LicenseLoader || ServerBootstrap.currentServer instanceof ServerSettings) {
			// Defaults to the numeric kind, so kind 3 prints "3"; only kind 0 is replaced by one
			// of two packed notes.
			String kindText = String.valueOf(ServerBootstrap.currentServer.getConfig().getKind());
			if (ServerBootstrap.currentServer.getConfig().getKind() == 0) {
				// States 2 and 3 pick the secondary note; every other state with kind 0 picks the
				// default note.
				if (ServerBootstrap.currentServer.getConfig().getState() == 2 || ServerBootstrap.currentServer.getConfig().getState() == 3) {
					kindText = ZipUtil.unzipToString(ServerBootstrap.secondaryStateNote);
				} else {
					kindText = ZipUtil.unzipToString(ServerBootstrap.defaultStateNote);
				}
			}
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.bannerHeader));
			System.out.println(String.valueOf(ZipUtil.unzipToString(ServerBootstrap.detailBannerLine)) + ZipUtil.unzipToString(ServerBootstrap.bannerSuffix));
			// Assembled in order: detail prefix, shared suffix, detail middle, kind text, detail
			// end.
			System.out.println(String.valueOf(ZipUtil.unzipToString(ServerBootstrap.detailLinePrefix)) + ZipUtil.unzipToString(ServerBootstrap.bannerSuffix) + ZipUtil.unzipToString(ServerBootstrap.detailLineMiddle) + kindText + ZipUtil.unzipToString(ServerBootstrap.detailLineEnd));
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.bannerFooter));
			// On this path a non-empty config message follows the banner and start-up continues.
			if (ServerBootstrap.currentServer.getConfig().getMessage().length() > 0) {
				System.out.println(ServerBootstrap.currentServer.getConfig().getMessage());
			}
		} else {
			// Reached for a non-zero state when the provider is neither a LicenseLoader nor a
			// ServerSettings.
			ServerBootstrap.currentServer.writeRandomFile();
			System.out.println(ZipUtil.unzipToString(ServerBootstrap.failureText));
			System.exit(1);
		}
	}

	/**
	 * Parses the server configuration into configDocument and copies Connection, Global and
	 * media-server values into the static fields. Missing optional elements and attributes are
	 * added with the current defaults, the cross-domain-policy child is dropped, and the whole
	 * tree is written back to serverConfigPath, so the file is rewritten on every start. It then
	 * rebuilds ipFilter from the licence's allowed hosts. Any exception, such as a missing
	 * required element from a null getChild result or a non-numeric value, prints the path and
	 * message and exits with status 1.
	 */
	public static void loadConfig() {
		final String osName = System.getProperty("os.name");
		// Compares the first three characters case-insensitively, so an os.name starting "Windows"
		// gives "Win" and sets isWindows.
		ServerBootstrap.isWindows = osName.substring(0, 3).equalsIgnoreCase("win");
		try {
			final File file = new File(ServerBootstrap.serverConfigPath);
			ServerBootstrap.configDocument = XmlDocuments.parse(file);
			final Element config = ServerBootstrap.configDocument.getRootElement().getChild("Connection");
			// The primary-server ip and port are required; a non-numeric port makes parseInt throw
			// and ends start-up through the catch below.
			ServerBootstrap.primaryServerIp = config.getChild("primary-server").getAttribute("ip").getValue();
			ServerBootstrap.primaryServerPort = Integer.parseInt(config.getChild("primary-server").getAttribute("port").getValue());
			ServerBootstrap.secondaryServerIp = config.getChild("secondary-server").getAttribute("ip").getValue();
			ServerBootstrap.secondaryServerPort = Integer.parseInt(config.getChild("secondary-server").getAttribute("port").getValue());
			// "on", "On" and "ON" all enable the secondary server; any other value disables it.
			ServerBootstrap.secondaryEnabled = config.getChild("secondary-server").getAttribute("enable").getValue().toUpperCase().equals("ON");
			ServerBootstrap.httpIp = config.getChild("http-server").getAttribute("ip").getValue();
			ServerBootstrap.httpPort = Integer.parseInt(config.getChild("http-server").getAttribute("port").getValue());
			ServerBootstrap.httpEnabled = config.getChild("http-server").getAttribute("enable").getValue().toUpperCase().equals("ON");
			// The optional documentRoot has its separators converted to the platform's, loses one
			// trailing separator, and reverts to the default when blank. For example, on a "/"
			// system "..\client\" becomes "../client/" and then "../client".
			if (config.getChild("http-server").getAttribute("documentRoot") != null) {
				ServerBootstrap.documentRoot = config.getChild("http-server").getAttribute("documentRoot").getValue();
				if (ServerBootstrap.documentRoot.trim().length() > 0) {
					// The Java literal "\\" is a single backslash; in replaceAll, the regex "\\\\"
					// matches one backslash and the replacement "\\\\" inserts one.
					if (ServerBootstrap.fileSeparator.equals("\\")) {
						ServerBootstrap.documentRoot = ServerBootstrap.documentRoot.replaceAll("/", "\\\\");
					} else {
						ServerBootstrap.documentRoot = ServerBootstrap.documentRoot.replaceAll("\\\\", "/");
					}
					// Only one trailing separator is removed, so "a//" becomes "a/".
					if (ServerBootstrap.documentRoot.substring(ServerBootstrap.documentRoot.length() - 1).equals(ServerBootstrap.fileSeparator)) {
						ServerBootstrap.documentRoot = ServerBootstrap.documentRoot.substring(0, ServerBootstrap.documentRoot.length() - 1);
					}
				} else {
					ServerBootstrap.documentRoot = ".." + ServerBootstrap.fileSeparator + "client";
				}
				// The normalized value is stored back so the saved file holds it.
				config.getChild("http-server").getAttribute("documentRoot").setValue(ServerBootstrap.documentRoot);
			} else {
				// An absent attribute is added with the current default so the saved file shows
				// it.
				config.getChild("http-server").setAttribute("documentRoot", ServerBootstrap.documentRoot);
			}
			if (config.getChild("http-server").getAttribute("maxUPLoadSize") != null) {
				ServerBootstrap.maxUploadSize = Integer.parseInt(config.getChild("http-server").getAttribute("maxUPLoadSize").getValue());
			} else {
				config.getChild("http-server").setAttribute("maxUPLoadSize", String.valueOf(ServerBootstrap.maxUploadSize));
			}
			// Removing the element from the in-memory tree keeps it out of the file written at the
			// end; the variable is reused below to hold new Global elements.
			Element policy = config.getChild("cross-domain-policy");
			if (policy != null) {
				config.removeContent(policy);
			}
			final Element global = ServerBootstrap.configDocument.getRootElement().getChild("Global");
			// Both of these worker counts are required; only the two HTTP worker counts below are
			// optional.
			ServerBootstrap.messageHandleWorkers = Integer.parseInt(global.getChild("message-handle-workers").getText());
			ServerBootstrap.listenWorkers = Integer.parseInt(global.getChild("listen-workers").getText());
			// When absent, a new element holding the current default, 20 here and 10 below, is
			// appended to Global so the saved file contains it.
			if (global.getChild("http-listen-workers") != null) {
				ServerBootstrap.httpListenWorkers = Integer.parseInt(global.getChild("http-listen-workers").getText());
			} else {
				policy = new Element("http-listen-workers");
				policy.setText(String.valueOf(ServerBootstrap.httpListenWorkers));
				global.addContent(policy);
			}
			if (global.getChild("http-message-handle-workers") != null) {
				ServerBootstrap.httpMessageHandleWorkers = Integer.parseInt(global.getChild("http-message-handle-workers").getText());
			} else {
				policy = new Element("http-message-handle-workers");
				policy.setText(String.valueOf(ServerBootstrap.httpMessageHandleWorkers));
				global.addContent(policy);
			}
			// Required values: a missing element makes getChild return null and the next call
			// throw, which ends start-up.
			ServerBootstrap.maxConnection = Integer.parseInt(global.getChild("max-connection").getText());
			ServerBootstrap.userTimeout = Integer.parseInt(global.getChild("user-timeout").getText());
			ServerBootstrap.userConnectionTimeout = Integer.parseInt(global.getChild("user-connection-timeout").getText());
			ServerBootstrap.userIdleTimeout = Integer.parseInt(global.getChild("user-idle-timeout").getText());
			ServerBootstrap.dataPath = global.getChild("data-path").getText();
			ServerBootstrap.logsPath = global.getChild("admin-logs-path").getText();
			if (global.getChild("max-connections-per-ip") != null) {
				ServerBootstrap.maxConnectionsPerIp = Integer.parseInt(global.getChild("max-connections-per-ip").getText());
			}
			// Without a time-zone element, the offset stays 0 and the JVM default zone is still
			// set to plain "GMT" below.
			int timeZone = 0;
			String timeZoneId = "GMT";
			if (global.getChild("time-zone") != null) {
				// A "firstrun" file in the working directory makes the host's offset replace the
				// configured one; announceServer deletes that file when it shows the startup URL.
				final File firstRunFile = new File("firstrun");
				if (firstRunFile.exists()) {
					final TimeZone tz = TimeZone.getDefault();
					// Integer division truncates toward zero, so a raw offset of -12,600,000 ms,
					// which is -3.5 hours, becomes -3.
					timeZone = tz.getRawOffset() / 3600000;
				} else {
					timeZone = Integer.parseInt(global.getChild("time-zone").getText());
				}
				// Clamped to the range -12 to 13, for example 15 becomes 13.
				if (timeZone < -12) {
					timeZone = -12;
				} else if (timeZone > 13) {
					timeZone = 13;
				}
				// A negative number already carries its minus sign, so -5 gives "GMT-5"; only a
				// positive number needs "+", giving for example "GMT+8"; zero leaves "GMT".
				if (timeZone < 0) {
					timeZoneId = timeZoneId + timeZone;
				} else if (timeZone > 0) {
					timeZoneId = timeZoneId + "+" + timeZone;
				}
				// On first run the detected offset is written into the element, so later starts
				// read it from the file.
				if (firstRunFile.exists()) {
					global.getChild("time-zone").setText(String.valueOf(timeZone));
				}
			}
			final TimeZone tz = TimeZone.getTimeZone(timeZoneId);
			// setDefault changes the zone for the whole JVM, which affects every later date
			// formatting that uses the default zone.
			TimeZone.setDefault(tz);
			System.out.println("Set System Timezone " + timeZoneId);
			ServerBootstrap.timeZoneId = timeZoneId;
			ServerBootstrap.timeZoneOffset = timeZone;
			// When the licence config asks for persistence, XmlDataStore.loadBots fills activeApps
			// from stored data before any client joins.
			if (ServerBootstrap.currentServer.getConfig().isPersistent()) {
				final XmlDataStore dataStore = new XmlDataStore();
				dataStore.loadBots(ServerBootstrap.activeApps);
			}
			final Element rtmpConnection = ServerBootstrap.configDocument.getRootElement().getChild("red5-media-server");
			// When the section exists, every attribute and child read here is required; a missing
			// one ends start-up through the catch.
			if (rtmpConnection != null) {
				ServerBootstrap.applicationName = rtmpConnection.getAttribute("application").getValue();
				ServerBootstrap.minMemory = Integer.parseInt(rtmpConnection.getAttribute("minmemory").getValue());
				ServerBootstrap.maxMemory = Integer.parseInt(rtmpConnection.getAttribute("maxmemory").getValue());
				final Element rtmpSettings = rtmpConnection.getChild("rtmp-server");
				ServerBootstrap.rtmpIp = rtmpSettings.getAttribute("ip").getValue();
				ServerBootstrap.rtmpPort = Integer.parseInt(rtmpSettings.getAttribute("port").getValue());
				// Matched case-insensitively, like the "On" and "Off" values written below.
				ServerBootstrap.rtmpEnabled = rtmpSettings.getAttribute("enable").getValue().equalsIgnoreCase("on");
				ServerBootstrap.rtmpListenWorkers = Integer.parseInt(rtmpConnection.getChild("rtmp-listen-workers").getText());
				ServerBootstrap.rtmpMessageHandleWorkers = Integer.parseInt(rtmpConnection.getChild("rtmp-message-handle-workers").getText());
			} else {
				// Without the section, one is built from the current defaults and appended to the
				// root so the saved file holds it.
				final Element red5Media = new Element("red5-media-server");
				red5Media.setAttribute("application", ServerBootstrap.applicationName);
				red5Media.setAttribute("minmemory", String.valueOf(ServerBootstrap.minMemory));
				red5Media.setAttribute("maxmemory", String.valueOf(ServerBootstrap.maxMemory));
				final Element rtmpServer = new Element("rtmp-server");
				rtmpServer.setAttribute("ip", ServerBootstrap.rtmpIp);
				rtmpServer.setAttribute("port", String.valueOf(ServerBootstrap.rtmpPort));
				rtmpServer.setAttribute("enable", ServerBootstrap.rtmpEnabled ? "On" : "Off");
				final Element rtmpListenWorkers = new Element("rtmp-listen-workers");
				rtmpListenWorkers.setText(String.valueOf(ServerBootstrap.rtmpListenWorkers));
				final Element rtmpMessageHandleWorkers = new Element("rtmp-message-handle-workers");
				rtmpMessageHandleWorkers.setText(String.valueOf(ServerBootstrap.rtmpMessageHandleWorkers));
				// Children are appended as server, message workers, listen workers; the reader
				// above finds them by name, so the order does not matter to it.
				red5Media.addContent(rtmpServer);
				red5Media.addContent(rtmpMessageHandleWorkers);
				red5Media.addContent(rtmpListenWorkers);
				ServerBootstrap.configDocument.getRootElement().addContent(red5Media);
			}
			// Written after all additions and the policy removal, so the file on disk matches
			// configDocument from here on.
			XmlDocuments.write(ServerBootstrap.configDocument, ServerBootstrap.serverConfigPath);
			// Cleared first so a repeated call does not keep hosts from an earlier licence;
			// localhost is always allowed.
			ServerBootstrap.ipFilter.clearDomains();
			ServerBootstrap.ipFilter.addDomain("localhost");
			// Split on commas, for example "a.com,b.com" adds localhost, a.com and b.com.
			final String[] hosts = ServerBootstrap.currentServer.getConfig().getAllowedHosts().split(",");
			for (int j = 0; j < hosts.length; ++j) {
				ServerBootstrap.ipFilter.addDomain(hosts[j]);
			}
			ServerBootstrap.ipFilter.buildPolicy();
			ServerBootstrap.allowedHostList = ServerBootstrap.currentServer.getConfig().getAllowedHosts();
		} catch (final Exception ex) {
			System.out.println("Load Server Configure File " + ServerBootstrap.serverConfigPath + " Error: " + ex.getMessage());
			System.out.println("Server Started failed");
			System.exit(1);
		}
	}

	/**
	 * Checks the logs directory, builds a log4j XML configuration as a string, parses it with JAXP
	 * and hands the root element to DOMConfigurator. A logs path that exists but cannot be
	 * written, or cannot be created, exits with status 1. A failure while building or applying the
	 * XML only prints a message and leaves log4j as it was, so start-up continues.
	 */
	public static void initLogging() {
		String accessPath = null;
		String errorPath = null;
		String verbosePath = null;
		final File logFileTest = new File(ServerBootstrap.logsPath);
		if (logFileTest.exists()) {
			if (!logFileTest.canWrite()) {
				System.out.println("Fatal Error: Log path: " + ServerBootstrap.logsPath + " can't write");
				System.exit(1);
			}
		} else if (!logFileTest.mkdir()) {
			System.out.println("Fatal Error: Data path: " + ServerBootstrap.logsPath + " can't create");
			System.exit(1);
		}
		accessPath = ServerBootstrap.logsPath + ServerBootstrap.fileSeparator + ServerBootstrap.accessLogName;
		errorPath = ServerBootstrap.logsPath + ServerBootstrap.fileSeparator + ServerBootstrap.errorLogName;
		verbosePath = ServerBootstrap.logsPath + ServerBootstrap.fileSeparator + ServerBootstrap.verboseLogName;
		try {
			final int logMode = ServerBootstrap.logMode;
			// Backslashes become forward slashes so the paths placed in the XML use one separator,
			// which file APIs also accept on Windows.
			verbosePath = verbosePath.replace('\\', '/');
			accessPath = accessPath.replace('\\', '/');
			errorPath = errorPath.replace('\\', '/');
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			final StringBuffer log4jXml = new StringBuffer();
			log4jXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			log4jXml.append("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">");
			// Mode 0 adds an asynchronous console appender whose filter passes DEBUG events only.
			if (logMode == 0) {
				log4jXml.append("<appender name=\"StdoutAsync\" class=\"org.apache.log4j.AsyncAppender\">");
				log4jXml.append("<param  name=\"BufferSize\"  value=\"128\"/>");
				log4jXml.append("<appender-ref ref=\"stdout\"/>");
				log4jXml.append("</appender>");
				log4jXml.append("<appender name=\"stdout\" class=\"org.apache.log4j.ConsoleAppender\">");
				log4jXml.append("<layout class=\"org.apache.log4j.PatternLayout\">");
				log4jXml.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
				log4jXml.append("</layout>");
				log4jXml.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
				log4jXml.append("<param name=\"LevelMin\" value=\"DEBUG\"/>");
				log4jXml.append("<param name=\"LevelMax\" value=\"DEBUG\"/>");
				log4jXml.append("</filter>");
				log4jXml.append("</appender>");
			}
			// Mode 1 adds an asynchronous daily file appender with no level filter, so it receives
			// every event.
			if (logMode == 1) {
				log4jXml.append("<appender name=\"VerboseAsync\" class=\"org.apache.log4j.AsyncAppender\">");
				log4jXml.append("<param  name=\"BufferSize\"  value=\"128\"/>");
				log4jXml.append("<appender-ref ref=\"Verbose\"/>");
				log4jXml.append("</appender>");
				log4jXml.append("<appender name=\"Verbose\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
				log4jXml.append("<layout class=\"org.apache.log4j.PatternLayout\">");
				log4jXml.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
				log4jXml.append("</layout>");
				log4jXml.append("<param name=\"File\" value=\"" + verbosePath + "\"/>");
				// The smallest unit in the DatePattern is the day, so the file rolls daily; "d"
				// writes the day without zero padding.
				log4jXml.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
				log4jXml.append("</appender>");
			}
			// The info and error appenders are always present; each filter passes exactly one
			// level, so WARN and FATAL reach a file only through the verbose appender.
			log4jXml.append("<appender name=\"AInfoAsync\" class=\"org.apache.log4j.AsyncAppender\">");
			log4jXml.append("<param  name=\"BufferSize\"  value=\"128\"/>");
			log4jXml.append("<appender-ref ref=\"AInfo\"/>");
			log4jXml.append("</appender>");
			log4jXml.append("<appender name=\"AInfo\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
			log4jXml.append("<layout class=\"org.apache.log4j.PatternLayout\">");
			log4jXml.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
			log4jXml.append("</layout>");
			log4jXml.append("<param name=\"File\" value=\"" + accessPath + "\"/>");
			log4jXml.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
			log4jXml.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
			log4jXml.append("<param name=\"LevelMin\" value=\"INFO\"/>");
			log4jXml.append("<param name=\"LevelMax\" value=\"INFO\"/>");
			log4jXml.append("</filter>");
			log4jXml.append("</appender>");
			log4jXml.append("<appender name=\"AErrorAsync\" class=\"org.apache.log4j.AsyncAppender\">");
			log4jXml.append("<param  name=\"BufferSize\"  value=\"128\"/>");
			log4jXml.append("<appender-ref ref=\"AError\"/>");
			log4jXml.append("</appender>");
			log4jXml.append("<appender name=\"AError\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
			log4jXml.append("<layout class=\"org.apache.log4j.PatternLayout\">");
			log4jXml.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
			log4jXml.append("</layout>");
			log4jXml.append("<param name=\"File\" value=\"" + errorPath + "\"/>");
			log4jXml.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
			log4jXml.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
			log4jXml.append("<param name=\"LevelMin\" value=\"ERROR\"/>");
			log4jXml.append("<param name=\"LevelMax\" value=\"ERROR\"/>");
			log4jXml.append("</filter>");
			log4jXml.append("</appender>");
			log4jXml.append("<root>");
			// The root priority ALL leaves level selection to the appender filters above.
			log4jXml.append("<priority value=\"ALL\"/>");
			// Each optional appender is referenced only in the same mode that defined it, keeping
			// every appender-ref matched by a definition.
			if (logMode == 0) {
				log4jXml.append("<appender-ref ref=\"StdoutAsync\"/>");
			}
			if (logMode == 1) {
				log4jXml.append("<appender-ref ref=\"VerboseAsync\"/>");
			}
			log4jXml.append("<appender-ref ref=\"AInfoAsync\"/>");
			log4jXml.append("<appender-ref ref=\"AErrorAsync\"/>");
			log4jXml.append("</root>");
			log4jXml.append("</log4j:configuration>");
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(log4jXml.toString().getBytes());
			final org.w3c.dom.Document log4jdoc = documentBuilder.parse(inputStream);
			final org.w3c.dom.Element documentElement = log4jdoc.getDocumentElement();
			DOMConfigurator.configure(documentElement);
		} catch (final Exception ex) {
			System.out.println("Configure logs in " + ServerBootstrap.logsPath + " Error: " + ex.getMessage());
		}
	}

	public static void announceServer() {
		System.out.println("123 Flash Chat Server has been Started!");
		if (ServerBootstrap.showStartupUrl) {
			String url = "localhost";
			if (ServerBootstrap.httpIp.equals("*")) {
				try {
					url = InetAddress.getLocalHost().getHostAddress();
				} catch (final UnknownHostException ex) {}
			} else {
				url = ServerBootstrap.httpIp;
			}
			if (!ServerBootstrap.httpIp.equals("*")) {
				url = ServerBootstrap.httpIp;
			}
			url = ServerBootstrap.isWindows ? ("http://" + url) : "http://<your_server_ip_address>";
			if (ServerBootstrap.httpPort != 80) {
				url = url + ":" + ServerBootstrap.httpPort;
			}
			// Shortcut files are written only on Windows and only on a first run, while the
			// firstrun file still exists and is writable.
			if (ServerBootstrap.isWindows) {
				final String shortcutBase = url;
				final File firstRunFile = new File("firstrun");
				if (firstRunFile.exists() && firstRunFile.canWrite()) {
					try {
						String shortcut = "[InternetShortcut]" + ServerBootstrap.lineSeparator;
						shortcut = shortcut + "URL=" + shortcutBase;
						// Append mode is false, so existing shortcut files are overwritten; an
						// exception from any file silently skips all the files after it.
						PrintWriter writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "standard.url", false));
						writer.println(shortcut);
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "angel.url", false));
						writer.println(shortcut + "/standard.html?init_skin=angel");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "beige.url", false));
						writer.println(shortcut + "/standard.html?init_skin=beige");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "classic.url", false));
						writer.println(shortcut + "/standard.html?init_skin=classic");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "clean.url", false));
						writer.println(shortcut + "/standard.html?init_skin=clean");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "green.url", false));
						writer.println(shortcut + "/standard.html?init_skin=green");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "hawaii.url", false));
						writer.println(shortcut + "/standard.html?init_skin=hawaii");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "orange.url", false));
						writer.println(shortcut + "/standard.html?init_skin=orange");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "red.url", false));
						writer.println(shortcut + "/standard.html?init_skin=red");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "xmas.url", false));
						writer.println(shortcut + "/standard.html?init_skin=xmas");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "banner_ppc_chat.url", false));
						writer.println(shortcut + "/banner/banner-ppc-chat.html");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "lite_chat.url", false));
						writer.println(shortcut + "/lite-client.html");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "default.url", false));
						writer.println(shortcut + "/standard.html?init_skin=default");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "admin_panel.url", false));
						writer.println(shortcut + "/admin-panel.html");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "publish_chat.url", false));
						writer.println(shortcut + "/publish-chat.html");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "avatar_chat.url", false));
						writer.println(shortcut + "/avatar-chat.html");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "advanced_demo.url", false));
						writer.println(shortcut + "/advanced-demo.html");
						writer.flush();
						writer.close();
						writer = new PrintWriter(new FileOutputStream(".." + ServerBootstrap.fileSeparator + "html_chat.url", false));
						writer.println(shortcut + "/html-chat.html");
						writer.flush();
						writer.close();
					} catch (final Exception ex) {}
				}
			}
			// The firstrun file is deleted on every platform once the URL is shown, so
			// loadConfig's host time-zone detection applies only until then.
			final File firstRunFile = new File("firstrun");
			if (firstRunFile.exists() && firstRunFile.canWrite()) {
				firstRunFile.delete();
			}
			System.out.println("You can open this url to test: " + url);
			if (!ServerBootstrap.isWindows) {
				System.out.println("Replace <your_server_ip_address> with the real one");
			}
		}
	}

	/**
	 * Returns the shared instance itself, so changes made through it affect the policy loadConfig
	 * built.
	 */
	public static CrossDomainPolicy getIpFilter() {
		return ServerBootstrap.ipFilter;
	}

	/**
	 * Returns a new array copy each call; changing the array does not change the registry.
	 */
	public static ClientConnection[] getActiveApps() {
		return (ClientConnection[]) ServerBootstrap.activeApps.toArray(new ClientConnection[0]);
	}

	/**
	 * Returns the first connection whose level equals the given value and whose nickname matches
	 * ignoring case, or null when none matches.
	 */
	public static ClientConnection findAppByTypeAndName(final int level, final String nickname) {
		ClientConnection found = null;
		final ClientConnection[] activeApps = getActiveApps();
		for (int i = 0; i < activeApps.length; ++i) {
			final ClientConnection client = activeApps[i];
			if (client.getLevel() == level && client.getNickname().equalsIgnoreCase(nickname)) {
				found = client;
				break;
			}
		}
		return found;
	}

	/**
	 * Matches the token exactly and case-sensitively; returns the first match or null.
	 */
	public static ClientConnection findAppByKey(final String key) {
		ClientConnection found = null;
		final ClientConnection[] activeApps = getActiveApps();
		for (int i = 0; i < activeApps.length; ++i) {
			final ClientConnection client = activeApps[i];
			if (client.getToken().equals(key)) {
				found = client;
				break;
			}
		}
		return found;
	}

	/**
	 * Attaches the session to the first connection that has none and returns that connection; when
	 * every connection already has a session, returns null and the session stays unattached.
	 */
	public static ClientConnection bindSession(final ClientSession session) {
		ClientConnection found = null;
		final ClientConnection[] activeApps = getActiveApps();
		for (int i = 0; i < activeApps.length; ++i) {
			final ClientConnection client = activeApps[i];
			if (client.getSession() == null) {
				client.setSession(session);
				found = client;
				break;
			}
		}
		return found;
	}

	/**
	 * Takes the oldest pooled session; on an empty pool remove(0) throws, and the catch turns that
	 * into null.
	 */
	private static ClientSession takeFreeSession() {
		ClientSession session = null;
		try {
			session = (ClientSession) ServerBootstrap.freeSessions.remove(0);
		} catch (final Exception ex) {
			session = null;
		}
		return session;
	}

	/**
	 * Appends to the end of the pool without checking for duplicates.
	 */
	public static void releaseSession(final ClientSession session) {
		ServerBootstrap.freeSessions.add(session);
	}

	/**
	 * Removes the first equal occurrence and reports whether one was found.
	 */
	public static boolean removeFreeSession(final ClientSession session) {
		return ServerBootstrap.freeSessions.remove(session);
	}

	/**
	 * The returned permission starts at level 1 with no session, which stays unchanged when
	 * createBot returns null. Level 2 means a level-0 connection with that nickname, ignoring
	 * case, already exists. Level 0 means a new connection was created, set on the permission,
	 * given a pooled session when possible, and added to activeApps.
	 */
	public static Permission joinServer(final String nickname, final String password, final boolean enabled, final ServiceBase pushService) {
		Permission permission = new Permission(1, null);
		ClientConnection client = findAppByTypeAndName(0, nickname);
		if (client != null) {
			permission.setLevel(2);
		} else {
			client = pushService.createBot(nickname, password, enabled);
			if (client != null) {
				permission.setLevel(0);
				permission.setSession(client);
				// A pooled session is taken even when it is not connected; such a session leaves
				// the pool and is not attached or returned.
				final ClientSession session = takeFreeSession();
				if (session != null && session.isConnected()) {
					client.setSession(session);
				}
				ServerBootstrap.activeApps.add(client);
			}
		}
		return permission;
	}

	/**
	 * Return codes: 2 means the key is unknown, 1 means the service refused, and 0 means accepted.
	 * On 0, the password and enabled flag are stored on the connection.
	 */
	public static int authorizeClient(final String key, final String password, final boolean enabled, final ServiceBase pushService) {
		int success = 0;
		final ClientConnection client = findAppByKey(key);
		if (client == null) {
			success = 2;
		} else {
			// The push service is asked first, so the stored password and flag change only when it
			// accepts.
			success = (pushService.setBotPassword(key, password, enabled) ? 0 : 1);
			if (success == 0) {
				client.setPassword(password);
				client.setEnabled(enabled);
			}
		}
		return success;
	}

	/**
	 * Return codes: 2 means the key is unknown, 1 means the service refused the deletion, and 0
	 * means removed.
	 */
	public static int removeClient(final String key, final ServiceBase pushService) {
		int success = 0;
		final ClientConnection client = findAppByKey(key);
		if (client != null) {
			// Finishing the connection and leaving its groups happen before deleteBot, so when the
			// service refuses, the connection stays in activeApps but is already finished and out
			// of its groups.
			client.finish(true);
			for (final ChatGroup2 chatGroup : client.listEntries()) {
				client.removeEntry(chatGroup, pushService);
			}
			if (pushService.deleteBot(key)) {
				ServerBootstrap.activeApps.remove(client);
				success = 0;
			} else {
				success = 1;
			}
		} else {
			success = 2;
		}
		return success;
	}

	/**
	 * Adds one "b" child per active connection. The "l" and "e" flags are "1" or "0" for pending
	 * and enabled.
	 */
	public static XmlNode writeClients(final XmlNode node) {
		// Attribute values: "id" is the token, "a" the nickname and "p" the password; children
		// follow the snapshot order, and the same node is returned.
		final ClientConnection[] activeApps = getActiveApps();
		for (int i = 0; i < activeApps.length; ++i) {
			final ClientConnection client = activeApps[i];
			final XmlNode userNode = new XmlNode("b");
			userNode.setAttribute("id", client.getToken());
			userNode.setAttribute("a", client.getNickname());
			userNode.setAttribute("p", client.getPassword());
			userNode.setAttribute("l", client.isPending() ? "1" : "0");
			userNode.setAttribute("e", client.isEnabled() ? "1" : "0");
			node.addChild(userNode);
		}
		return node;
	}

	public static LicenseFileWriter getCurrentServer() {
		return ServerBootstrap.currentServer;
	}

	/**
	 * Replaces the provider that loadConfig and later callers read, without any of the checks
	 * verifyLicense performs.
	 */
	public static void setCurrentServer(final LicenseFileWriter server) {
		ServerBootstrap.currentServer = server;
	}

	public static boolean isLocalhost(final ClientSession session) {
		boolean isLocal = false;
		String ipAddress = "";
		try {
			ipAddress = session.getRemoteAddress().getHostAddress();
		} catch (final Exception ex) {
			ipAddress = "";
		}
		// The comparison is plain text, so a match needs primaryServerIp written exactly as the
		// numeric address that getHostAddress returns.
		isLocal = ipAddress.equals(ServerBootstrap.primaryServerIp.equals("*") ? "127.0.0.1" : ServerBootstrap.primaryServerIp);
		return isLocal;
	}
}
