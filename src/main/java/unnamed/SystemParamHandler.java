/*
 * Lets a verified user change the group's server settings. It starts from the current values,
 * overrides each one the request carries and clamps numbers to fixed ranges. It then writes a
 * cloned config to the group's XML file and only after that applies the values in memory. Result 0
 * means saved and applied, 1 means no permission, and 2 means a parse error, a failed write or any
 * other exception. The reply carries only the result; on success the request is also broadcast.
 */
package unnamed;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * 服务器参数设置处理流程： 客户端请求 ->认证 ->接收SystemParam对象 ->修改服务器配置 ->通知客户端参数更新结果
 * 
 */
public final class SystemParamHandler extends AuthenticatedHandler
{
    /**
     * Indexed by result, so the entries must stay in the order 0, 1, 2.
     */
    private static String[] resultMessages = { "PARAM_SUCCESS",
	    "PARAM_NOT_PERMISSION", "PARAM_ERROR" };

    @Override
    public final void handle(SessionHandler sh, Object obj)
    {
	ClientSession session = sh.getSession();
	XmlNode req = (XmlNode) obj;
	int result;

	// 认证
	BuddySession buddy = authenticate(sh, obj);
	if (buddy == null)
	    return;
	if (!buddy.isLoggedIn())
	{
	    ConnectionCloser.closeSession(session);
	    return;
	}

	ChatGroup3 group = buddy.getServer();
	// Starts as 2, so a write that returns false reports an error; only a completed save sets 0.
	result = 2;
	if (!buddy.isVerified())
	    result = 1;
	else
	{
	    /* 获取当前设定 */
	    // 时区
	    String timeZone = group.getDateFormatter().getTimeZoneId();
	    // 是否允许用户注册
	    boolean enableUserRegister = group.isAllowJoin();
	    // 是否允许游客登陆
	    boolean enableGuestLogin = group.isAllowVisit();
	    boolean messageLogEnabled = group.isMessageLogEnabled();
	    // 公共信息日志
	    boolean checkPublicLog = group.isPublicLogEnabled();
	    // 私聊信息日志
	    boolean checkPrivateLog = group.isPrivateLogEnabled();

	    // 范围： [-12,13]
	    int timeZoneOffset = group.getDateFormatter().getOffset();
	    // 网络最大并发数
	    int maxConnection = group.getMaxConnection();
	    // 禁止时间
	    int kickBanMinutes = group.getKickBanMinutes();
	    // 公屏下管理员是否可以看到用户真实ip
	    boolean showAdminIp = group.isModeratorSeeIp();
	    // 用户名最大长度
	    int maxIdLen = group.getMaxNameLength();
	    // 密码最大长度
	    int maxPassLen = group.getMaxKeyLength();
	    // 邮箱最大长度
	    int maxMailLen = group.getMaxTextLength();
	    // 最大缓存消息条数，上限50
	    int maxMsgLen = group.getMaxPending();
	    // talk命令时间间隔，小于300时取300
	    int talkInterval = group.getTalkInterval();
            //是否向下兼容客户端
            boolean downwardCompatible = group.isDownwardCompatible();

	    try
	    {
		// Each flag is true only for the exact text 1; any other text, including On, sets it
		// false.
		if (req.getChild("eur") != null)
		{
		    enableUserRegister = req.getChild("eur").getText()
			    .equals("1") ? true : false;
		}
		if (req.getChild("egl") != null)
		{
		    enableGuestLogin = req.getChild("egl").getText().equals(
			    "1") ? true : false;
		}
		if (req.getChild("smh") != null)
		{
		    messageLogEnabled = req.getChild("smh").getText().equals("1") ? true
			    : false;
		}
		if (req.getChild("espumh") != null)
		{
		    checkPublicLog = req.getChild("espumh").getText().equals(
			    "1") ? true : false;
		}
		if (req.getChild("esprmh") != null)
		{
		    checkPrivateLog = req.getChild("esprmh").getText().equals(
			    "1") ? true : false;
		}
		if (req.getChild("tz") != null)
		{
		    // A non-numeric value here or in any number field below throws into the catch, giving
		    // result 2 before anything is written.
		    timeZoneOffset = Integer.parseInt(req.getChild("tz")
			    .getText());
		    if (timeZoneOffset < -12)
		    {
			timeZoneOffset = -12;
		    }
		    else if (timeZoneOffset > 13)
		    {
			timeZoneOffset = 13;
		    }
		    // The signed offset is appended to the zone id: -5 appends -5, 8 appends +8, and 0
		    // appends nothing.
		    if (timeZoneOffset < 0)
		    {
			timeZone = timeZone + timeZoneOffset;
		    }
		    else if (timeZoneOffset > 0)
		    {
			timeZone = timeZone + "+" + timeZoneOffset;
		    }
		}
		if (req.getChild("mc") != null)
		{
		    maxConnection = Integer.parseInt(req.getChild("mc")
			    .getText());
		    if (maxConnection < 0)
			maxConnection = 0;
		    int n;
		    // A positive gateway limit caps the value, so a request for 500 against a limit of 200
		    // stores 200; a limit of 0 or less sets no cap.
		    if ((n = group.getGateway().getConfig().getMaxConnections()) > 0)
			if (maxConnection > n)
			    maxConnection = n;
		}
		if (req.getChild("kbt") != null)
		{
		    kickBanMinutes = Integer.parseInt(req.getChild("kbt")
			    .getText());
		    if (kickBanMinutes < 0)
			kickBanMinutes = 0;
		}
		if (req.getChild("msip") != null)
		{
		    showAdminIp = req.getChild("msip").getText().equals("1") ? true
			    : false;
		}
		if (req.getChild("mul") != null)
		{
		    maxIdLen = Integer.parseInt(req.getChild("mul").getText());
		    if (maxIdLen < 0)
			maxIdLen = 0;
		}
		if (req.getChild("mpl") != null)
		{
		    maxPassLen = Integer.parseInt(req.getChild("mpl").getText());
		    if (maxPassLen < 0)
			maxPassLen = 0;
		}
		if (req.getChild("mel") != null)
		{
		    maxMailLen = Integer.parseInt(req.getChild("mel").getText());
		    if (maxMailLen < 0)
			maxMailLen = 0;
		}
		if (req.getChild("mcme") != null)
		{
		    // Clamped to 0..50, so a request for 80 stores 50.
		    maxMsgLen = Integer.parseInt(req.getChild("mcme").getText());
		    if (maxMsgLen < 0)
			maxMsgLen = 0;
		    if (maxMsgLen > 50)
			maxMsgLen = 50;
		}
		if (req.getChild("ti") != null)
		{
		    // Values below 300 are raised to 300, negatives included.
		    talkInterval = Integer.parseInt(req.getChild("ti").getText());
		    if (talkInterval < 300)
			talkInterval = 300;
		}
                if(req.getChild("dwcp") != null)
                {
                    downwardCompatible = req.getChild("dwcp").getText().equals("1") ? true
                            : false;
                }
		// Under the group's lock, edits go to a clone of the root element, so the live document
		// stays unchanged unless the file write succeeds.
		synchronized (group.getSyncLock())
		{
		    Element config = (Element) group.getDocument()
			    .getRootElement().clone();
		    // Boolean settings are stored in the config as On or Off.
		    config.getChild("enable-user-register").setText(
			    enableUserRegister ? "On" : "Off");
		    config.getChild("enable-guest-login").setText(
			    enableGuestLogin ? "On" : "Off");
		    Element logSettings = config.getChild("Logs").getChild(
			    "message-logs");
		    logSettings.getChild("public-message-path").getAttribute(
			    "enable").setValue(checkPublicLog ? "On" : "Off");
		    logSettings.getChild("private-message-path").getAttribute(
			    "enable").setValue(checkPrivateLog ? "On" : "Off");

		    config.getChild("max-connection").setText(
			    maxConnection + "");
		    config.getChild("kick-ban-timeout").setText(kickBanMinutes + "");
		    config.getChild("moderatorSeeIP").getAttribute("enable")
			    .setValue(showAdminIp ? "On" : "Off");
		    config.getChild("max-userid-length").setText(maxIdLen + "");
		    config.getChild("max-passwd-length")
			    .setText(maxPassLen + "");
		    config.getChild("max-email-length").setText(maxMailLen + "");
		    config.getChild("max-cached-message-entry").setText(maxMsgLen
			    + "");
		    config.getChild("talk-interval").setText(talkInterval + "");
                    config.getChild("downward-compatibility").getAttribute("enable").setValue(downwardCompatible?"On":"Off");

		    // Outside modes 2 and 3 the time zone is server-wide: it goes into the Global section
		    // of the bootstrap config, which is saved at once. In modes 2 and 3 it goes into the
		    // group's own config.
		    if ((ServerBootstrap.getCurrentServer().getConfig()
			    .getMode() != 2)
			    && (ServerBootstrap.getCurrentServer()
				    .getConfig().getMode() != 3))
		    {
			Element global = ServerBootstrap.configDocument
				.getRootElement().getChild("Global");
			global.getChild("time-zone").setText(
				timeZoneOffset + "");
			XmlDocuments.write(ServerBootstrap.configDocument, ServerBootstrap.serverConfigPath);
		    }
		    else
		    {
			config
				.getChild("time-zone")
				.setText(timeZoneOffset + "");
		    }
		    Document newDoc = new Document(config);
		    // The group's in-memory fields are updated only after its file is written, so a failed
		    // write leaves the group on its old settings.
		    if (XmlDocuments.write(newDoc, group.getServerXmlPath()))
		    {
			group.setDocument(newDoc);
			group.setAllowJoin(enableUserRegister);
			group.setAllowVisit(enableGuestLogin);
			group.setMessageLogEnabled(messageLogEnabled);
			group.setPublicLogEnabled(checkPublicLog);
			group.setPrivateLogEnabled(checkPrivateLog);
			// A new DateFormatter replaces the old one, built from the clamped offset and the zone
			// id with that offset appended.
			group.setDateFormatter(new DateFormatter(timeZoneOffset,
				timeZone));
			group.setMaxConnection(maxConnection);
			group.setKickBanMinutes(kickBanMinutes);
			group.setModeratorSeeIp(showAdminIp);
			group.setMaxNameLength(maxIdLen);
			group.setMaxKeyLength(maxPassLen);
			group.setMaxTextLength(maxMailLen);
			group.setMaxPending(maxMsgLen);
			group.setTalkInterval(talkInterval);
			result = 0;
		    }
		}
	    }
	    catch (Exception e)
	    {
		result = 2;
	    }
	}

	// 通知客户端
	XmlNode rsp = new XmlNode("Param");
	rsp.setAttribute("result", result + "");
	buddy.getSender().send(rsp);
	if (result == 0)
	{
	    // The public log URL and label are attached only when public logging and its button are
	    // both on.
	    if (group.isPublicLogEnabled() && group.isPublicMessageButton())
	    {
		req.setAttribute("puurl", group.getPublicMessageRootUrl());
		req.setAttribute("pufn", group.getPublicLabel());
	    }
	    // On success, the request itself, not a fresh node, is broadcast to the group's admin consoles.
	    group.roomBroadcaster.broadcastToType(req, ServerBootstrap.stateFour);
	}
	// result is 0, 1 or 2 on every path, so this lookup stays in range.
	group.logDebug(buddy.getName() + " update the system param -- "
		+ resultMessages[result]);
    }
}
