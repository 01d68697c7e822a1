/*
 * Starts the chat server: the constructor runs the licence check, then startServer builds one
 * shared HandlerRegistry, loads config and data, opens the primary TCP listener, an optional
 * secondary TCP listener and an optional HTTP listener, and launches helper threads and child
 * JVMs. Admin commands are first staged in the static commandHandlers map and are copied into the
 * registry only when the configured mode isn't 4. Every listener's dispatchers are given the same
 * registry instance. A failed primary listener or failed id-file setup ends the JVM with status 1,
 * while a failed secondary or HTTP listener is only printed.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import com.alsara.core.http.FlashChatRequestHandler;
import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;
import org.apache.mina.filter.traffic.WriteThrottleFilter;
import org.apache.mina.filter.traffic.WriteThrottlePolicy;

public class ChatServer {
    static final Logger log = Logger
            .getLogger(ChatServer.class);

    /**
     * Static, raw-typed map from admin command name to CommandHandler. startServer fills it with
     * put, so running startServer again in the same JVM replaces entries under the same keys
     * instead of adding new ones.
     */
    public static final HashMap commandHandlers = new HashMap();

    /**
     * Routing table from message type name to handler. It is created in startServer, and the same
     * instance is passed to every CommandDispatcher and HTTP dispatcher, so all listeners resolve
     * names against one table.
     */
    private HandlerRegistry dispatcher;

    /**
     * Primary XML socket listener; if it fails to start, the process exits.
     */
    private SocketServer tcpServer;

    /**
     * Created only when secondaryEnabled is set; if it fails to start, the error is printed and
     * startup continues.
     */
    private SocketServer secondaryTcpServer;

    /**
     * Created only when httpEnabled is set; if it fails to start, the error is printed and startup
     * continues.
     */
    private SocketServer httpServer;

    /**
     * Copies each staged admin command into dispatcher under its own name. It needs dispatcher to
     * exist and the map to be filled already, or it fails with a NullPointerException or copies
     * nothing; startServer calls it only outside mode 4.
     */
    private void registerCommandHandlers() {
        for (Iterator iterator = ChatServer.commandHandlers.keySet().iterator(); iterator
                .hasNext();) {
            String cmd = (String) iterator.next();
            dispatcher.register(cmd,
                    (CommandHandler) ChatServer.commandHandlers.get(cmd));
        }
    }

    /**
     * The constructor does all the startup work and returns only after startServer has finished,
     * which includes opening the listeners.
     */
    public ChatServer() {
    	ServerBootstrap.verifyLicense();
    	startServer();
    }

    /**
     * Everything the server does at start once the licence check has passed.
     */
    void startServer() {

        // These handlers are only staged here. They reach the registry later through
        // registerCommandHandlers, because the mode that decides whether they are registered at
        // all is read from the config that loadConfig loads below.
        ChatServer.commandHandlers.put("Param", new SystemParamHandler());
        ChatServer.commandHandlers.put("BanUser", new BanUserHandler());
        ChatServer.commandHandlers.put("BanIP", new BanIpHandler());
        ChatServer.commandHandlers.put("Announcement",
                new AnnouncementHandler());
        ChatServer.commandHandlers.put("AddRoom", new AddRoomHandler());
        ChatServer.commandHandlers.put("DelRoom", new DelRoomHandler());
        ChatServer.commandHandlers.put("EditRoom", new EditRoomHandler());
        ChatServer.commandHandlers.put("UpdateRobotMessage",
                new RobotMessageUpdateHandler());

        ChatServer.commandHandlers.put("RemoveAdmin", new RemoveAdminHandler());
        ChatServer.commandHandlers.put("AddAdmin", new AddAdminHandler2());

        ChatServer.commandHandlers.put("EditMC", new EditModeratedChatHandler());
        ChatServer.commandHandlers.put("EditCN", new EditChangeNicknameHandler());
        ChatServer.commandHandlers.put("EditIA", new InvisibleAdminHandler());
        ChatServer.commandHandlers.put("EditEM", new EditEncryptMessageHandler());
        ChatServer.commandHandlers.put("EditEC", new EditEventChatHandler());
        ChatServer.commandHandlers.put("EditIT", new EditImageTransferHandler());
        ChatServer.commandHandlers.put("EditAV", new EditAudioVideoHandler());
        ChatServer.commandHandlers.put("EditWB", new EditWhiteBoardHandler());
        ChatServer.commandHandlers.put("EditBL", new EditBuddyListModuleHandler());

        ChatServer.commandHandlers.put("EditFMS", new FlashMediaServerEditHandler());
        ChatServer.commandHandlers.put("EditVAC", new VisualAvatarChatHandler());
        ChatServer.commandHandlers.put("EditRC", new RemoteControllerEditHandler());
        ChatServer.commandHandlers.put("SetFilterWords", new SetFilterWordsHandler());
        ChatServer.commandHandlers.put("EditLogoSetting", new EditLogoSettingHandler());
        ChatServer.commandHandlers.put("EditIDB", new EditIntegratedDbHandler());

        // monitor command
        ChatServer.commandHandlers.put("ARMT", new AddRoomMonitorHandler());
        ChatServer.commandHandlers.put("DRMT", new DelRoomMonitorHandler());
        ChatServer.commandHandlers.put("AB", new AddBotHandler());
        ChatServer.commandHandlers.put("EB", new EditBotHandler());
        ChatServer.commandHandlers.put("DB", new DeleteBotHandler());
        ChatServer.commandHandlers.put("LB", new LoginBotHandler());
        ChatServer.commandHandlers.put("LOB", new LogoutBotHandler());

        ChatServer.commandHandlers.put("EditLang", new EditLanguageHandler());
        ChatServer.commandHandlers.put("ChangeLang", new ChangeLanguageHandler());

        ChatServer.commandHandlers.put("SortRooms", new AddAdminHandler());

        ChatServer.commandHandlers.put("ECX",new EditClientXmlHandler2());
        
        ChatServer.commandHandlers.put("TAU", new AuthUrlHandler());

        ChatServer.commandHandlers.put("ChangeAdminPwd", new ChangeAdminPasswordHandler());

    	// Config load runs before anything reads ServerBootstrap settings, since the settings,
    	// paths and ports below come from the loaded config.
    	ServerBootstrap.loadConfig();

        // init logging
    	ServerBootstrap.initLogging();

        // The registry is created after logging is set up; every register call below writes into
        // this one instance.
        dispatcher = new HandlerRegistry();

        // The names registered directly are routed in every mode, unlike the staged admin
        // commands.
        dispatcher.register("Login", new LoginHandler());
        dispatcher.register("Enter", new EnterRoomHandler2());
        dispatcher.register("QuitRoom", new QuitRoomHandler());
        dispatcher.register("TalkMsg", new TalkHandler());
        dispatcher.register("Logout", new ClearWaitHandler());
        dispatcher.register("Register", new RegisterHandler());
        dispatcher.register("Kick", new KickUserHandler());
        dispatcher.register("Ping", new PingHandler());
        dispatcher.register("CRoom", new EnterRoomHandler());
        dispatcher.register("Init", new ConnectionInitHandler());
        dispatcher.register("Avatar", new AvatarChangeHandler());
        dispatcher.register("Typing", new TypingHandler());
        dispatcher.register("NewRoomPwd", new CreateRoomPasswordHandler());
        dispatcher.register("PassMessage", new SetPassMessageHandler());

        dispatcher.register("policy-file-request", new LogoutHandler2());

        dispatcher.register("Nickname", new NicknameHandler());
        dispatcher.register("ClosePrivateWindow",
                new ClosePrivateWindowHandler());
        dispatcher.register("Command", new ServerCommandHandler());

        dispatcher.register("RequestRobotMessage",
                new RobotMessageRequestHandler());

        // AV message, for video or audio chat, webcam or microphone
        dispatcher.register("AVAction", new AVActionHandler());

        dispatcher.register("Suhk", new RoomListLoginHandler());

        // UV Message, for video or audio chat, webcam or microphone
        dispatcher.register("RequestVideo", new RequestVideoHandler());
        dispatcher.register("ResponseVideo", new ResponseVideoHandler());
        dispatcher.register("QuitVideo", new VideoQuitHandler());
        dispatcher.register("RemoveVideoUser", new VideoUserHandler());
        dispatcher.register("RequestBanIpSec", new BanIpRequestHandler());
        dispatcher.register("RequestBanUserList", new BanUserListHandler());
        dispatcher.register("RequestMyVideoList", new VideoListHandler());
        dispatcher.register("AddBuddy", new NewBuddyHandler());
        dispatcher.register("DelBuddy", new ModifyBuddyHandler());
        dispatcher.register("ChangeStatus", new SetStatusHandler());
        dispatcher.register("UpdateVideoProfile", new VideoProfileHandler());
        dispatcher.register("RequestAdminList", new RequestAdminListHandler());
        dispatcher.register("RequestIDB", new IntegratedDatabaseRequestHandler());
        dispatcher.register("RequestRoomMusic", new RoomMusicRequestHandler());

        // http handler
        dispatcher.register("IC", new JoinRoomHandler());
        dispatcher.register("IL", new RoomQueryHandler());
        dispatcher.register("M", new MoveMessageHandler());
        dispatcher.register("CU", new TimeShiftHandler());
        dispatcher.register("Info", new ConnectionInfoHandler());
        dispatcher.register("RRMTL", new RoomMonitorRequestHandler());
        dispatcher.register("BI", new SessionInitHandler());
        dispatcher.register("BL", new BotLoginHandler());
        dispatcher.register("BLO", new LogoutHandler());
        dispatcher.register("IM", new BotMessageHandler3());
        dispatcher.register("AM", new BotMessageHandler());
        dispatcher.register("DM", new DelMonitorBotHandler());
        dispatcher.register("B", new BanRoomUserHandler());
        dispatcher.register("UB", new BotUnbanHandler());
        dispatcher.register("K", new BotMessageHandler4());
        dispatcher.register("L", new UserListHandler());
        dispatcher.register("EAM", new EnableMonitorBotHandler());
        dispatcher.register("DAM", new BotMonitorHandler());
        dispatcher.register("MI", new BotMessageHandler2());
        dispatcher.register("RBL", new BotListRequestHandler());

        // http api handler
        dispatcher.register("LoginSuperAdminAPI",
                new LoginSuperAdminHandler());
        dispatcher.register("AddGroupAPI", new AddGroupHandler());
        dispatcher.register("DelGroupAPI", new DelGroupApiHandler());
        dispatcher.register("RestoreGroupAPI",
                new RestoreGroupHandler());
        dispatcher.register("StartGroupAPI", new StartGroupHandler());
        dispatcher.register("StopGroupAPI", new StopGroupHandler());
        dispatcher
                .register("GetGroupListAPI", new GetGroupListHandler());
        dispatcher.register("AddSuperAdminAPI",
                new AddSuperAdminHandler());
        dispatcher.register("DelSuperAdminAPI",
                new DelSuperAdminHandler());
        dispatcher.register("ChangeSuperAdminPasswordAPI",
                new ChangeSuperAdminPasswordHandler());
        dispatcher.register("GetServerXmlAPI",
                new ServerXmlRequestHandler());
        dispatcher.register("EditServerXmlAPI",
                new EditServerXmlHandler());
        dispatcher.register("GetClientXmlAPI",
                new GetClientXmlHandler());
        dispatcher.register("EditClientXmlAPI",
                new EditClientXmlHandler());
        dispatcher.register("BroadcastAPI",
                new BroadcastHandler());
        dispatcher.register("GetSuperAdminListAPI", new GetSuperAdminListHandler());
        
        dispatcher.register("ChangeClientVersionAPI", new ChangeClientVersionHandler());
        
        dispatcher.register("CheckGroupLicenseAPI", new CheckGroupLicenseHandler());
        
        dispatcher.register("UpdateGroupLicenseAPI", new UpdateGroupLicense());
        
        dispatcher.register("BH", new BotHelpHandler());

        dispatcher.register("fmtinit", new FlashInitHandler());
        dispatcher.register("rooms.js", new RoomListHandler());
        dispatcher.register("rooms.xml", new RoomListHttpHandler());
        dispatcher.register("roomonlineusers.js",new RoomOnlineUsersServlet());
        dispatcher.register("roomonlineusers.xml",new RoomOnlineUsersHandler());
        dispatcher.register("online.js", new OnlineStatusHandler());
        dispatcher.register("online.xml", new OnlineHandler());

        // http static file server
        try {
            // Static files are served from the configured documentRoot under the path "/". If the
            // handler's constructor throws, the error is only printed, "fileservice" stays
            // unregistered, and startup goes on.
            String basePath = "/";
            String staticFilePath = ServerBootstrap.documentRoot;

            StaticFileHandler fileServiceHandler = new StaticFileHandler(
                    basePath, staticFilePath);
            dispatcher.register("fileservice", fileServiceHandler);
        } catch (Exception e) {
            System.out.println("Init http server file service error: " + e);
        }

        // http file upload
        String staticFilePath = ServerBootstrap.documentRoot;
        // Same pattern as the file service: if the constructor fails, "upload" is left
        // unregistered and the server still starts.
        try {
            UploadHandler uploadHandler = new UploadHandler(staticFilePath);
            dispatcher.register("upload", uploadHandler);
        } catch (Exception e) {
            System.out.println("Init http server upload service error: " + e);
        }

        // In mode 4 the RPF handler is added and the staged admin commands are not copied, so
        // names such as "BanUser" have no route; in any other mode all staged commands are
        // registered.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() == 4) {
            // RPF handler
            dispatcher.register("RPF", new RequestProtocolFilterHandler());
        } else {
            registerCommandHandlers();
        }

        // ServerContext.init runs only in mode 3, after routing is in place and before any data or
        // groups are loaded.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() == 3) {
            ServerContext.init();
        }

        System.out.println("Loading ip-to-country data ...");
        ServerBootstrap.ipLocator = new IpLocator();
        // If initIdFiles returns false, the JVM stops with status 1 before any group is loaded or
        // any listener is opened.
        boolean canStart = XmlDataStore.initIdFiles();
        if (!canStart) {
            System.out.println("Init File System error, Server started failed!");
            System.exit(1);
        }
        // This object and the PeriodicScheduler below are constructed for their side effects; no
        // reference to either is kept.
        new UserPingMonitor();

        new PeriodicScheduler();

        System.out.println("Loading connection policy ...");
        // A failure to load the policy is printed with its message, and startup continues without
        // stopping.
        try {
            new CrossDomainPolicy();
        } catch (Exception e) {
            System.out.println("Load policy file failed: "
                    + e.getMessage());
        }

        // load groups
        if(ServerBootstrap.logMode != 3) {
        	log.debug("init groups...");
        }
        // Modes 2 and 3 rebuild and then load every group from files. Any other mode starts only a
        // group named "default" from groupsPath and clientPath. The debug lines here are skipped
        // when logMode is 3.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() == 2 || ServerBootstrap.getCurrentServer().getConfig().getMode() == 3) {
        	if(ServerBootstrap.logMode != 3) {
	        	log.debug("init groups from files ...");
	        }
        	GroupChecker.rebuildAll();        	
        	GroupChecker.initGroups();
        } else {
        	if(ServerBootstrap.logMode != 3) {
	        	log.debug("init groups default group ...");
	        }
        	GroupChecker.startGroup("default",ServerBootstrap.groupsPath,ServerBootstrap.clientPath);
        	GroupChecker.initDefaultGroup();
        }
       
        // start the tcp server
        System.out.println("Starting the tcp server ...");

        try {
            // The primary pipeline is DefaultCommandRouter, then ConnectionHandler, then that
            // handler's dispatcher, then a CommandDispatcher that looks up message names in the
            // shared registry.
            tcpServer = new XmlSocketTransport(
            		ServerBootstrap.primaryServerIp, ServerBootstrap.primaryServerPort, 
            		ServerBootstrap.listenWorkers, ServerBootstrap.messageHandleWorkers);

            DefaultCommandRouter drouter = new DefaultCommandRouter();
            MessageHandler handler = new ConnectionHandler();
            drouter.setMessageHandler(handler);
            CommandDispatcher dispatcherHandle = new CommandDispatcher();
            dispatcherHandle.setRoutes(dispatcher);
            handler.getDispatcher().addHandler(dispatcherHandle);

            // MessageFilter is added only for a positive pollDelay; a value of zero or below
            // leaves it out of the chain.
            if(ServerBootstrap.pollDelay > 0) {
            	drouter.addFilter(new MessageFilter(ServerBootstrap.pollDelay));	
            }            
            // Writes are throttled with the FAIL policy. The first two limits come from config
            // (bufferSize, maxBufferSize) and the remaining four are fixed.
            drouter.setThrottleFilter(new WriteThrottleFilter(WriteThrottlePolicy.FAIL, ServerBootstrap.bufferSize, ServerBootstrap.maxBufferSize,
                    131072, 67108864L, 262144, 131657728L));
            tcpServer.setHandler(drouter);

            // A CancelException anywhere in this block is reported as the port already being in
            // use. Any other exception is printed, and either case exits with status 1.
            tcpServer.release();

            String message = "Starting the chat tcp server on: "
                    + tcpServer.getAddress().toString();
            log.info(message);
            System.out.println(message);
        } catch (CancelException e2) {
            System.out.println("Primary Server started failed: "
                    + "The tcp port " + tcpServer.getCode()
                    + " already in use, please change a port to start the server.");
            System.exit(1);
        } catch (Exception e2) {
            System.out.println("Primary Server started failed: " + e2);
            System.exit(1);
        }

        if(ServerBootstrap.secondaryEnabled) {
	        try {
	            // Built the same way as the primary listener, with its own router and handler but
	            // the same registry. Its start message goes only to the log, not to stdout, and a
	            // failure does not stop startup.
	            secondaryTcpServer = new XmlSocketTransport(
	            		ServerBootstrap.secondaryServerIp, ServerBootstrap.secondaryServerPort, 
	            		ServerBootstrap.listenWorkers, ServerBootstrap.messageHandleWorkers);
	
	            DefaultCommandRouter drouter = new DefaultCommandRouter();
	            MessageHandler handler = new ConnectionHandler();
	            drouter.setMessageHandler(handler);
	            CommandDispatcher dispatcherHandle = new CommandDispatcher();
	            dispatcherHandle.setRoutes(dispatcher);
	            handler.getDispatcher().addHandler(dispatcherHandle);
	
	            if(ServerBootstrap.pollDelay > 0) {
	            	drouter.addFilter(new MessageFilter(ServerBootstrap.pollDelay));	
	            }
	            drouter.setThrottleFilter(new WriteThrottleFilter(WriteThrottlePolicy.FAIL, ServerBootstrap.bufferSize,
                        ServerBootstrap.maxBufferSize,
	                    131072, 67108864L, 262144, 131657728L));
	            secondaryTcpServer.setHandler(drouter);
	
	            secondaryTcpServer.release();
	
	            String message = "Starting the chat secondary tcp server on: "
	                    + secondaryTcpServer.getAddress().toString();
	            log.info(message);
	        } catch (CancelException e2) {
	            System.out.println("Secnodary Server started failed: "
	                    + "The tcp port " + secondaryTcpServer.getCode()
	                    + " already in use, please change a port to start the server.");
	        } catch (Exception e2) {
	            System.out.println("Secnodary Server started failed: " + e2);
	        }
        }

        try {
            // The HTTP listener's handler gets four route-aware handlers, all sharing the same
            // registry, added in this order: flash, path, file service and route filter.
            if (ServerBootstrap.httpEnabled) {
                System.out.println("Starting http server...");

                httpServer = new HttpTransportServer(
                		ServerBootstrap.httpIp, ServerBootstrap.httpPort, 
                		ServerBootstrap.httpListenWorkers, ServerBootstrap.httpMessageHandleWorkers);

                DefaultClient drouter = new DefaultClient();
                MessageHandler handler = new HttpMessageHandler();
                drouter.setMessageHandler(handler);

                FileServiceDispatcher fileServiceHandler = new FileServiceDispatcher();
                fileServiceHandler.setRoutes(dispatcher);

                FlashChatRequestHandler flash = new FlashChatRequestHandler();
                flash.setRoutes(dispatcher);

                HttpPathHandler pathHandler = new HttpPathHandler();
                pathHandler.setRoutes(dispatcher);

                PathRouteFilter routeFilter = new PathRouteFilter();
                routeFilter.setRoutes(dispatcher);

                handler.getDispatcher().addHandler(flash);
                handler.getDispatcher().addHandler(pathHandler);
                handler.getDispatcher().addHandler(fileServiceHandler);
                handler.getDispatcher().addHandler(routeFilter);

                drouter.setThrottleFilter(new WriteThrottleFilter(
                        WriteThrottlePolicy.FAIL,
                        ServerBootstrap.bufferSize, ServerBootstrap.maxBufferSize,
                        131072, 67108864L, 262144, 131657728L));
                httpServer.setHandler(drouter);

                httpServer.release();
                String message = "Starting the chat http server on: "
                        + httpServer.getAddress().toString();
                log.info(message);
                System.out.println(message);
                // showStartupUrl is set only after the HTTP listener has started successfully; a
                // failure below skips it.
                ServerBootstrap.showStartupUrl = true;
            }
        } catch (CancelException e2) {
            System.out.println("Http Server started failed: "
                    + "The tcp port already "
                    + httpServer.getCode()
                    + " in use, please change a port to start the server.");
        } catch (Exception e2) {
            System.out.println("Http Server started failed: " + e2);
        }

        // The server is announced only after all listeners have been tried, whatever their
        // outcome.
        ServerBootstrap.announceServer();

        new MonitorRoomUserThread();

        new SendRobotMessageThread();

        new PeriodicTaskScheduler();

        // The robot child process is launched only if its jars are on the classpath;
        // launchRobotProcess checks this itself.
        this.launchRobotProcess();

        // run the flash media transport in a separate jvm
        if (ServerBootstrap.rtmpEnabled) {
            // Builds one command string for a child JVM. On Windows the java path and the
            // classpath are wrapped in quotes. Heap sizes are given in megabytes; for example,
            // minMemory 64 and maxMemory 256 give " -Xms64m -Xmx256m". The -key=value options
            // follow the main class name. RTMPT is always passed as false, and its thread options
            // reuse minPoolSize and maxPoolSize.
            boolean isWindows = ServerBootstrap.isWindows;
            System.out.println("Starting the flash media server ...");
            String applicationName = ServerBootstrap.applicationName;
            StringBuffer command = new StringBuffer();
            if (isWindows) {
                command.append("\"");
            }
            command.append(ServerBootstrap.javaHome);
            command.append(ServerBootstrap.fileSeparator);
            command.append("bin");
            command.append(ServerBootstrap.fileSeparator);
            command.append("java");
            if (isWindows) {
                command.append("\"");
            }
            command.append(" -server");
            command.append(" -Xms").append(String.valueOf(ServerBootstrap.minMemory)).append("m");
            command.append(" -Xmx").append(String.valueOf(ServerBootstrap.maxMemory)).append("m");
            command.append(" -classpath ");
            if (isWindows) {
                command.append("\"");
            }
            command.append(ServerBootstrap.classPath);
            if (isWindows) {
                command.append("\"");
            }
            command.append(" ");
            command.append("com.alsara.core.flashmedia.transport.FlashMediaTransport");
            command.append(" -host=");
            command.append(ServerBootstrap.primaryServerIp);
            command.append(" -port=");
            command.append(ServerBootstrap.primaryServerPort);
            command.append(" -application=").append(applicationName);
            command.append(" -enablertmp=");
            command.append(ServerBootstrap.rtmpEnabled);
            command.append(" -rtmpaddress=");
            command.append(ServerBootstrap.rtmpIp);
            command.append(" -rtmpport=");
            command.append(ServerBootstrap.rtmpPort);

            command.append(" -enablertmpt=");
            command.append(false);
            command.append(" -rtmptaddress=");
            command.append(ServerBootstrap.defaultHost);
            command.append(" -rtmptport=");
            command.append(ServerBootstrap.rtmpHttpPort);

            command.append(" -rtmpiothreads=");
            command.append(ServerBootstrap.rtmpListenWorkers);

            command.append(" -rtmpeventthreads=");
            command.append(ServerBootstrap.rtmpMessageHandleWorkers);

            command.append(" -rtmptiothreads=");
            command.append(ServerBootstrap.minPoolSize);
            
            command.append(" -rtmpteventthreads=");
            command.append(ServerBootstrap.maxPoolSize);

            command.append(" -virtualhosts=");
            command.append(ServerBootstrap.allowedHostList);
            // The command is run on its own thread, so startServer does not wait for the child
            // process.
            this.launchProcess(command.toString());
        }
        // The traffic recorder gets a dedicated named thread, started only in mode 3.
        if ((ServerBootstrap.getCurrentServer()).getConfig().getMode() == 3) {
            // start the traffic recorder thread
            Thread recorderThread = new Thread(new TrafficRecorder());
            recorderThread.setName("Record Traffic Thread");
            recorderThread.start();
        }
    }

    /**
     * Runs only when "jar" occurs past index 0 in the classpath and one of the two robot jar names
     * also occurs past index 0. The child JVM gets the server's classpath with every entry
     * containing "fcserver.jar" removed.
     */
    private void launchRobotProcess() {
    	String classpath = ServerBootstrap.classPath;
    	int jarIndex = classpath.indexOf("jar");
        int crrcmsnJarIndex = classpath.indexOf("crrcmsn.jar");
        int remoteCotrollerJarIndex = classpath.indexOf("remotecontroller.jar");
        if (jarIndex > 0 && (crrcmsnJarIndex > 0 || remoteCotrollerJarIndex > 0)) {
            boolean isWindows = ServerBootstrap.isWindows;
            StringBuffer sb = new StringBuffer();
            // The classpath is split on the platform's path separator, e.g. ';' in "a.jar;b.jar".
            String separator = System.getProperty("path.separator");
            // For example, "a.jar:fcserver.jar:b.jar" split on ':' gives n=3. At index 1, "a.jar"
            // is appended with a separator; index 2 is skipped; at index 3, "b.jar" is appended
            // without one, giving "a.jar:b.jar". The separator test uses the original token count.
            StringTokenizer st = new StringTokenizer(classpath, separator);
            int n = st.countTokens();
            int index = 0;
            while (st.hasMoreTokens()) {
                index++;
                String token = st.nextToken();
                // exclude fcserver.jar
                if (token.indexOf("fcserver.jar") >= 0) {
                    continue;
                }
                sb.append(token);
                if (index < n) {
                    sb.append(separator);
                }
            }

            // The robot command uses the java binary under javaHome, the filtered classpath, the
            // robot main class, and the primary listener's host and port.
            StringBuffer command = new StringBuffer();
            if (isWindows) {
                command.append("\"");
            }
            command.append(ServerBootstrap.javaHome);
            command.append(ServerBootstrap.fileSeparator);
            command.append("bin");
            command.append(ServerBootstrap.fileSeparator);
            command.append("java");
            if (isWindows) {
                command.append("\"");
            }
            command.append(" -server -classpath ");
            if (isWindows) {
                command.append("\"");
            }
            command.append(sb.toString());
            if (isWindows) {
                command.append("\"");
            }
            command.append(" ");
            command.append("com.alsara.msn.Robot");
            command.append(" -host=");
            command.append(ServerBootstrap.primaryServerIp);
            command.append(" -port=");
            command.append(ServerBootstrap.primaryServerPort);
            this.launchProcess(command.toString());
        }
    }

    /**
     * Each call wraps the command in a new ProcessRestarter tied to this server and runs it on its
     * own named thread. The call returns as soon as the thread has started.
     */
    private void launchProcess(String command) {
        ProcessRestarter processRestarter = new ProcessRestarter(this,
                command);
        Thread subThread = new Thread(processRestarter);
        subThread.setName("Flash Chat Server Sub Process Thread");
        subThread.start();
    }
}
