/*
 * Holds host-wide settings as static fields, read from the host element of
 * ServerBootstrap.configDocument by loadConfig, which must run before the fields hold anything but
 * their defaults. It also keeps a case-insensitive registry of super-admin entries and the list of
 * addresses allowed to use the server API, both filled from the configuration by loadConfig.
 * Optional elements leave their field's default, but a missing required attribute, an unresolvable
 * address or any other exception while loading prints an error and exits the process.
 * initServerLog separately sets up the ServerAPI log file.
 */
package unnamed;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.alsara.jchat.ServerBootstrap;
import org.jdom.Element;

public final class ServerSettings2 {
   /**
    * Super-admin entries keyed by lower-cased name, so every lookup ignores case.
    */
   private static ConcurrentHashMap userMap = new ConcurrentHashMap();
   /**
    * Server API addresses as written in the configuration, without duplicates; filled only when
    * server-api is enabled.
    */
   private static List allowedAddresses = new ArrayList();
   private static boolean serverApiEnabled = false;
   public static String publicMessageRootPath = "";
   public static boolean publicMessageEnabled = true;
   public static String publicMessageFolder = "message";
   public static String publicMessageFile = "public";
   public static String privateMessageRootPath = "";
   public static boolean privateMessageEnabled = false;
   public static boolean adminEnabled = true;
   public static String privateMessageFolder = "message";
   public static String privateMessageFile = "private";
   public static String rootUrl = "";
   public static boolean rewriteAll = false;
   public static String clientRootPath = "";
   public static String clientGarbagePath = "";
   public static String serverXmlGarbagePath = "";
   public static String serverDataGarbagePath = "";
   /**
    * Replaced only when server-api is enabled.
    */
   public static long sessionTimeOut = 300L;
   public static String primaryServerAddress = "";
   public static String secondaryServerAddress = "";
   public static String httpServerAddress = "";
   public static String currentVersion = "";
   public static Hashtable standardClientPaths = new Hashtable();
   public static String standardServerPath = "";
   public static String demoPath = "";

   public ServerSettings2() {
      super();
   }

   /**
    * Keeps the first entry per name regardless of case: adding Admin after admin leaves the
    * earlier entry in place.
    */
   public static void addUser(ParamMatcher admin) {
      String name = admin.getName();
      if (!userMap.containsKey(name.toLowerCase())) {
         userMap.put(name.toLowerCase(), admin);
      }
   }

   public static ParamMatcher[] getUsers() {
      // Returns a new array on each call; its order follows the map's iteration order, which is
      // not defined.
      return (ParamMatcher[])userMap.values().toArray(new ParamMatcher[0]);
   }

   public static void removeUser(String name) {
      userMap.remove(name.toLowerCase());
   }

   public static boolean hasUser(String name) {
      return userMap.containsKey(name.toLowerCase());
   }

   public static ParamMatcher getUser(String name) {
      return (ParamMatcher)userMap.get(name.toLowerCase());
   }

   public static String[] getAllowedAddresses() {
      return (String[])allowedAddresses.toArray(new String[allowedAddresses.size()]);
   }

   public static boolean isServerApiEnabled() {
      return serverApiEnabled;
   }

   public static void loadConfig() {
      try {
         Element host;
         // Without a host element every field keeps its default.
         if ((host = ServerBootstrap.configDocument.getRootElement().getChild("host")) == null) {
            return;
         }

         Element child;
         if ((child = host.getChild("public-message-root-path")) != null) {
            publicMessageRootPath = child.getText();
            if (!publicMessageRootPath.equals("")) {
               // With a backslash separator, forward slashes become backslashes, otherwise
               // backslashes become forward slashes; the doubled escapes are regex and replacement
               // syntax for a single backslash. A trailing separator is then added, so C:/data/msg
               // with separator \ becomes C:\data\msg\, while an empty path stays empty.
               if (ServerBootstrap.fileSeparator.equals("\\")) {
                  publicMessageRootPath = publicMessageRootPath.replaceAll("/", "\\\\");
               } else {
                  publicMessageRootPath = publicMessageRootPath.replaceAll("\\\\", "/");
               }

               String lastChar = publicMessageRootPath.substring(publicMessageRootPath.length() - 1);
               if (!lastChar.equals(ServerBootstrap.fileSeparator)) {
                  publicMessageRootPath = publicMessageRootPath + ServerBootstrap.fileSeparator;
               }
            }

            // The enable attribute is read even for an empty path; a missing attribute makes
            // getAttribute return null, and the exception exits the server below. Any value other
            // than on, in any case, turns the flag off, overriding the default true.
            publicMessageEnabled = child.getAttribute("enable").getValue().equalsIgnoreCase("on");
         }

         if ((child = host.getChild("public-message-folder-name")) != null) {
            publicMessageFolder = child.getText();
         }

         if ((child = host.getChild("public-message-file-name")) != null) {
            publicMessageFile = child.getText();
         }

         if ((child = host.getChild("private-message-root-path")) != null) {
            privateMessageRootPath = child.getText();
            // Normalized the same way as the public path.
            if (!privateMessageRootPath.equals("")) {
               if (ServerBootstrap.fileSeparator.equals("\\")) {
                  privateMessageRootPath = privateMessageRootPath.replaceAll("/", "\\\\");
               } else {
                  privateMessageRootPath = privateMessageRootPath.replaceAll("\\\\", "/");
               }

               String lastChar = privateMessageRootPath.substring(privateMessageRootPath.length() - 1);
               if (!lastChar.equals(ServerBootstrap.fileSeparator)) {
                  privateMessageRootPath = privateMessageRootPath + ServerBootstrap.fileSeparator;
               }
            }

            // As for the public path, enable is required here and only on turns the flag on.
            privateMessageEnabled = child.getAttribute("enable").getValue().equalsIgnoreCase("on");
         }

         if ((child = host.getChild("private-message-folder-name")) != null) {
            privateMessageFolder = child.getText();
         }

         if ((child = host.getChild("private-message-file-name")) != null) {
            privateMessageFile = child.getText();
         }

         if ((child = host.getChild("root-url")) != null) {
            rootUrl = child.getText();
            // Only one trailing slash is removed: host/chat/ becomes host/chat, and a// becomes
            // a/.
            if (!rootUrl.equals("") && rootUrl.substring(rootUrl.length() - 1).equals("/")) {
               rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
         }

         if ((child = host.getChild("rewrite-all")) != null) {
            rewriteAll = child.getAttribute("enable").getValue().equalsIgnoreCase("on");
         }

         if ((child = host.getChild("current-version")) != null) {
            currentVersion = child.getText();
         }

         if ((child = host.getChild("standard-client-path-list")) != null) {
            Iterator paths = child.getChildren().iterator();

            // Each child maps its v attribute to its path attribute; a repeated version overwrites
            // the earlier path, and a child missing either attribute exits the server.
            while(paths.hasNext()) {
               Element pathElement = (Element)paths.next();
               String version = pathElement.getAttribute("v").getValue();
               String path = pathElement.getAttribute("path").getValue();
               standardClientPaths.put(version, path);
            }
         }

         if ((child = host.getChild("standard-server-path")) != null) {
            standardServerPath = child.getText();
         }

         if ((child = host.getChild("demo-path")) != null) {
            demoPath = child.getText();
         }

         if ((child = host.getChild("client-root-path")) != null) {
            clientRootPath = child.getText();
         }

         if ((child = host.getChild("client-garbage-root-path")) != null) {
            clientGarbagePath = child.getText();
         }

         if ((child = host.getChild("server-xml-garbage-root-path")) != null) {
            serverXmlGarbagePath = child.getText();
         }

         if ((child = host.getChild("server-data-garbage-root-path")) != null) {
            serverDataGarbagePath = child.getText();
         }

         if ((child = host.getChild("super-admin")) != null) {
            // Each child becomes a ParamMatcher with its name, passwd and an md5 flag that is true
            // only for on; repeated names, ignoring case, keep the first.
            for(Iterator admins = child.getChildren().iterator(); admins.hasNext(); ) {
               Element adminElement;
               String name = (adminElement = (Element)admins.next()).getAttribute("name").getValue();
               String passwd = adminElement.getAttribute("passwd").getValue();
               boolean md5 = adminElement.getAttribute("md5").getValue().equalsIgnoreCase("on");
               ParamMatcher admin;
               addUser(admin = new ParamMatcher(name, passwd, md5));
            }
         }

         if ((child = host.getChild("server-api")) != null) {
            // ON is matched ignoring case, so on works too.
            boolean enabled = child.getAttribute("enable").getValue().equalsIgnoreCase("ON");
            serverApiEnabled = enabled;
            if (serverApiEnabled) {
               Element timeOutElement = child.getChild("session-time-out");
               // A missing or non-numeric session-time-out leaves 300.
               long timeOut = 300L;

               try {
                  timeOut = Long.parseLong(timeOutElement.getText());
               } catch (Exception e) {
               }

               sessionTimeOut = timeOut;
               Element accessElement = child.getChild("allow-access-from");
               // allow-access-from must exist when the API is enabled; without it the exception
               // exits the server.
               Iterator addresses = accessElement.getChildren().iterator();

               while(addresses.hasNext()) {
                  String address;
                  // every entry other than "*" must resolve as a host
                  if (!(address = ((Element)addresses.next()).getText()).equals("*")) {
                     // An unresolvable host throws and exits the server; the stored entry is the
                     // configured text, not the resolved address.
                     InetAddress.getByName(address);
                  }

                  String allowed = address;
                  if (!allowedAddresses.contains(allowed)) {
                     allowedAddresses.add(allowed);
                  }
               }
            }
         }

         if ((child = host.getChild("primary-server-address")) != null) {
            primaryServerAddress = child.getText();
         }

         if ((child = host.getChild("secondary-server-address")) != null) {
            secondaryServerAddress = child.getText();
         }

         // A missing http-server-address just ends loading, since it is the last setting read.
         if ((child = host.getChild("http-server-address")) == null) {
            return;
         }

         httpServerAddress = child.getText();
      } catch (Exception e) {
         // Any failure stops the process with status 1; settings read before it were already
         // assigned.
         System.out.println("Load Server Configure File " + ServerBootstrap.serverConfigPath + " Error: " + e.getMessage());
         System.out.println("Server Started failed");
         System.exit(1);
      }

   }

   public static void initServerLog() {
      // Passes LogConfigurator the names for a ServerAPI logger at DEBUG, a daily rolling file
      // appender and an async appender, writing serverapi.log under logsPath.
      String loggerName = "ServerAPI";
      String appenderName = "ServerAPIAppend";
      String appenderClass = "org.apache.log4j.DailyRollingFileAppender";
      String asyncAppenderName = "ServerAPIAppendAsync";
      String layoutClass = "org.apache.log4j.PatternLayout";
      String patternKey = "ConversionPattern";
      // Timestamps use a 12-hour clock with an AM/PM marker and the time zone.
      String pattern = "%d{yyyy-MM-dd hh:mm:ss a z} - %m%n";
      String logFile = ServerBootstrap.logsPath + ServerBootstrap.fileSeparator + "serverapi.log";
      String datePatternKey = "DatePattern";
      // Rolled files get a dot and the date appended to their name.
      String datePattern = "'.'yyyy-MM-dd";
      String level = "DEBUG";

      try {
         // Failures are swallowed, so startup continues without this log.
         LogConfigurator.configure(loggerName, appenderName, appenderClass, asyncAppenderName, layoutClass, patternKey, pattern, logFile, datePatternKey, datePattern, level);
      } catch (Exception e) {
      }

   }
}
