/*
 * Maps the long color element names of a skin's color.xml to short two-character aliases, and
 * reads, replaces and caches that file per group id. Files live at
 * groupsPath/skinDir/skin/<id>/color.xml. loadOrCreateColorXml refreshes an existing local file
 * from a remote directory or rewrites it with built-in defaults; loadColor reads it through the
 * inherited loadXml; getColor converts the result with toClientForm and keeps it in colorCache.
 * File changes therefore reach getColor only for ids not yet cached.
 */
package unnamed;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * 颜色xml文件
 * 
 */
public class ColorFiles extends XmlAliasMapper {

	/** Log */
	private static final Logger logger = Logger.getLogger(ColorFiles.class);
	/**
	 * Directory segment between groupsPath and "skin" in every color.xml path built here; set once
	 * by the constructor.
	 */
	private String skinDir = "";
	/**
	 * Holds converted color nodes keyed by group id; only non-null results are stored and nothing
	 * in this class removes entries.
	 */
	private ConcurrentHashMap colorCache = new ConcurrentHashMap();

	public ColorFiles(final String skinDir) {
		this.skinDir = skinDir;
	}

	/** {@inheritDoc} */
	@Override
	protected final void init() {
		// Fills the inherited alias table: the root element gets "sc" and each color element a
		// two-character code assigned in order. Every key here has a matching element, in the same
		// order, in the default XML of loadOrCreateColorXml, so a new color belongs in both
		// places.
		getElementAliases().put("SkinColor", "sc");

		// global style colors
		getElementAliases().put("globalStyleFormat.arrow", "a1");
		getElementAliases().put("globalStyleFormat.shadow", "a2");
		getElementAliases().put("globalStyleFormat.highlight3D", "a3");
		getElementAliases().put("globalStyleFormat.background", "a4");
		getElementAliases().put("globalStyleFormat.face", "a5");
		getElementAliases().put("globalStyleFormat.textColor", "a6");
		getElementAliases().put("globalStyleFormat.scrollTrack", "a7");
		getElementAliases().put("globalStyleFormat.selection", "a8");
		getElementAliases().put("globalStyleFormat.selectionUnfocused", "a9");
		// The digit wraps here: after a9 the sequence continues at b0 rather than a10, keeping
		// every code two characters long.
		getElementAliases().put("globalStyleFormat.textSelected", "b0");
		getElementAliases().put("globalStyleFormat.textDisabled", "b1");

		// menu list and button
		getElementAliases().put("ROLL_DOWN_MENU_BKGROUND", "b2");
		getElementAliases().put("ROLL_DOWN_MENU_FACE", "b3");

		// font color
		getElementAliases().put("SKIN_ROOM_FONT_COLOR", "b4");
		getElementAliases().put("SKIN_TEXT_COLOR_LOAD", "b5");
		getElementAliases().put("SKIN_TEXT_COLOR_ALERT", "b6");
		getElementAliases().put("SKIN_TEXT_BOTTON_COLOR", "b7");
		getElementAliases().put("SKIN_TEXT_COLOR_STATIC", "b8");
		getElementAliases().put("SKIN_TEXT_COLOR_WELCOME", "b9");
		// Same wrap again: b9 is followed by c0.
		getElementAliases().put("SKIN_TEXT_COLOR_SAY", "c0");
		getElementAliases().put("SKIN_TEXT_COLOR_PRIVATE_SAY", "c1");
		getElementAliases().put("SKIN_TEXT_COLOR_DEFAULT_TALK", "c2");
		getElementAliases().put("SKIN_TEXT_COLOR_ROOM_NAME_ADMIN_NUMBER", "c3");
		getElementAliases().put("SKIN_TEXT_COLOR_ROOM_DESC", "c4");
		getElementAliases().put("SKIN_TEXT_COLOR_TAB", "c5");
		getElementAliases().put("MONITOR_COLOR_CONNECT", "c6");
		getElementAliases().put("MONITOR_COLOR_LOGIN", "c7");
		getElementAliases().put("MONITOR_COLOR_LOGOUT", "c8");
		getElementAliases().put("MONITOR_COLOR_ENTERROOM", "c9");
		getElementAliases().put("MONITOR_COLOR_QUITROOM", "d0");
		getElementAliases().put("MONITOR_COLOR_CHANGEROOM", "d1");
		getElementAliases().put("MONITOR_COLOR_KICKED", "d2");
		getElementAliases().put("MONITOR_COLOR_DISCONNECT", "d3");
		getElementAliases().put("MONITOR_COLOR_DEFAULT", "d4");
		getElementAliases().put("SKIN_PRIVATE_TITLE_COLOR", "d5");
		getElementAliases().put("SKIN_ADMIN_NAME_COLOR", "d6");
		getElementAliases().put("SKIN_OWNER_NAME_COLOR", "d7");
		getElementAliases().put("SKIN_SPEAKER_NAME_COLOR", "d8");
		// 正常状态历史 离开 忙碌 等的颜色值
		getElementAliases().put("SKIN_USERNAME_STATUS_COLOR", "d9");

		// Continues from d9; e4 below is the last code in use, so a new color would take e5.
		getElementAliases().put("SKIN_DEFAULT_BASIC_BK", "e0");
		getElementAliases().put("SKIN_DEFAULT_BASIC_BK_DOWN", "e1");
		getElementAliases().put("SKIN_USERLIST_TEXT", "e2");
		getElementAliases().put("SKIN_LOADING_BAR_BASIC_BK", "e3");
		getElementAliases().put("SKIN_CACHED_MESSAGE_COLOR", "e4");

	}

	/**
	 * 如果color.xml已存在，则用远程目录中的color.xml替换它；远程文件不存在时写入默认颜色配置
	 * 
	 * @param remoteFilePath
	 * @param vhost_groupId
	 */
	public final void loadOrCreateColorXml(final String remoteFilePath, final String vhost_groupId) {
		// Trimmed so spaces around the configured remote path do not end up in the file name; a
		// null argument throws here, before any file is touched.
		String tmpRemoteFilePath = remoteFilePath.trim();

		// Local target, for example groupsPath/skinDir/skin/g1/color.xml for id g1.
		String colorFilePath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + skinDir + ServerBootstrap.fileSeparator + "skin" + ServerBootstrap.fileSeparator + vhost_groupId + ServerBootstrap.fileSeparator + "color.xml";
		// Mirrors the local layout under the trimmed remote root: a remote path of " /r " gives
		// /r/skin/g1/color.xml for id g1.
		String tmpRemoteColorFilePath = tmpRemoteFilePath + ServerBootstrap.fileSeparator + "skin" + ServerBootstrap.fileSeparator + vhost_groupId + ServerBootstrap.fileSeparator + "color.xml";

		File colorFile = new File(colorFilePath);
		File tmpRemoteColorFile = new File(tmpRemoteColorFilePath);

		// Nothing happens when no local color.xml exists yet; only a file already present is
		// refreshed or reset.
		if (colorFile.exists()) {
			try {
				if (tmpRemoteColorFile.exists()) {
					// The local file is deleted before copying; if delete or copy throws, the
					// catch below writes the defaults instead.
					FileUtil.deleteFile(colorFilePath);
					FileUtil.copyFile(tmpRemoteColorFilePath, colorFilePath);
				} else {
					// A missing remote file is routed through the same catch, so both failure
					// cases end in the default content.
					throw new Exception();
				}
			} catch (Exception ex) {
				try {
					// One element per alias in init, in the same order, each carrying a 0xRRGGBB
					// color in its value attribute.
					StringBuilder xmlStr = new StringBuilder();
					xmlStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<SkinColor>").append("<globalStyleFormat.arrow value=\"0xFFFFFF\"></globalStyleFormat.arrow>")
							.append("<globalStyleFormat.shadow value=\"0xAFC1CE\"></globalStyleFormat.shadow>")
							.append("<globalStyleFormat.highlight3D value=\"0xffffff\"></globalStyleFormat.highlight3D>")
							.append("<globalStyleFormat.background value=\"0xffffff\"></globalStyleFormat.background>")
							.append("<globalStyleFormat.face value=\"0xCAD7E2\"></globalStyleFormat.face>")
							.append("<globalStyleFormat.textColor value=\"0x011001\"></globalStyleFormat.textColor>")
							.append("<globalStyleFormat.scrollTrack value=\"0xCAD7E2\"></globalStyleFormat.scrollTrack>")
							.append("<globalStyleFormat.selection value=\"0xAAB7C5\"></globalStyleFormat.selection>")
							.append("<globalStyleFormat.selectionUnfocused value=\"0xAAB7C5\"></globalStyleFormat.selectionUnfocused>")
							.append("<globalStyleFormat.textSelected value=\"0x333333\"></globalStyleFormat.textSelected>")
							.append("<globalStyleFormat.textDisabled value=\"0x666666\"></globalStyleFormat.textDisabled>")
							.append("<ROLL_DOWN_MENU_BKGROUND value=\"0xC6D9EC\"></ROLL_DOWN_MENU_BKGROUND>")
							.append("<ROLL_DOWN_MENU_FACE value=\"0x93B7DB\"></ROLL_DOWN_MENU_FACE>")
							.append("<SKIN_ROOM_FONT_COLOR value=\"0x333333\"></SKIN_ROOM_FONT_COLOR>")
							.append("<SKIN_TEXT_COLOR_LOAD value=\"0xFFFFFF\"></SKIN_TEXT_COLOR_LOAD>")
							.append("<SKIN_TEXT_COLOR_ALERT value=\"0xFFFFFF\"></SKIN_TEXT_COLOR_ALERT>")
							.append("<SKIN_TEXT_BOTTON_COLOR value=\"0xFFFFFF\"></SKIN_TEXT_BOTTON_COLOR>")
							.append("<SKIN_TEXT_COLOR_STATIC value=\"0x346AA0\"></SKIN_TEXT_COLOR_STATIC>")
							.append("<SKIN_TEXT_COLOR_WELCOME value=\"0x346AA0\"></SKIN_TEXT_COLOR_WELCOME>")
							.append("<SKIN_TEXT_COLOR_SAY value=\"0x999999\"></SKIN_TEXT_COLOR_SAY>")
							.append("<SKIN_TEXT_COLOR_PRIVATE_SAY value=\"0xFF3366\"></SKIN_TEXT_COLOR_PRIVATE_SAY>")
							.append("<SKIN_TEXT_COLOR_DEFAULT_TALK value=\"0x333333\"></SKIN_TEXT_COLOR_DEFAULT_TALK>")
							.append("<SKIN_TEXT_COLOR_ROOM_NAME_ADMIN_NUMBER value=\"0x000000\"></SKIN_TEXT_COLOR_ROOM_NAME_ADMIN_NUMBER>")
							.append("<SKIN_TEXT_COLOR_ROOM_DESC value=\"0x336699\"></SKIN_TEXT_COLOR_ROOM_DESC>")
							.append("<SKIN_TEXT_COLOR_TAB value=\"0xFFFFFF\"></SKIN_TEXT_COLOR_TAB>")
							.append("<MONITOR_COLOR_CONNECT value=\"0xFF0000\"></MONITOR_COLOR_CONNECT>")
							.append("<MONITOR_COLOR_LOGIN value=\"0x000066\"></MONITOR_COLOR_LOGIN>")
							.append("<MONITOR_COLOR_LOGOUT value=\"0x000066\"></MONITOR_COLOR_LOGOUT>")
							.append("<MONITOR_COLOR_ENTERROOM value=\"0x0000FF\"></MONITOR_COLOR_ENTERROOM>")
							.append("<MONITOR_COLOR_QUITROOM value=\"0x0000FF\"></MONITOR_COLOR_QUITROOM>")
							.append("<MONITOR_COLOR_CHANGEROOM value=\"0x0000FF\"></MONITOR_COLOR_CHANGEROOM>")
							.append("<MONITOR_COLOR_KICKED value=\"0x006600\"></MONITOR_COLOR_KICKED>")
							.append("<MONITOR_COLOR_DISCONNECT value=\"0x000099\"></MONITOR_COLOR_DISCONNECT>")
							.append("<MONITOR_COLOR_DEFAULT value=\"0x993300\"></MONITOR_COLOR_DEFAULT>")
							.append("<SKIN_PRIVATE_TITLE_COLOR value=\"0xFFFFFF\"></SKIN_PRIVATE_TITLE_COLOR>")
							.append("<SKIN_ADMIN_NAME_COLOR value=\"0xFF0000\"></SKIN_ADMIN_NAME_COLOR>")
							.append("<SKIN_OWNER_NAME_COLOR value=\"0x336600\"></SKIN_OWNER_NAME_COLOR>")
							.append("<SKIN_SPEAKER_NAME_COLOR value=\"0xff6600\"></SKIN_SPEAKER_NAME_COLOR>")
							.append("<SKIN_USERNAME_STATUS_COLOR value=\"0x666666\"></SKIN_USERNAME_STATUS_COLOR>")
							.append("<SKIN_DEFAULT_BASIC_BK value=\"0xF4F9FD\"></SKIN_DEFAULT_BASIC_BK>")
							.append("<SKIN_DEFAULT_BASIC_BK_DOWN value=\"0xC0DDF9\"></SKIN_DEFAULT_BASIC_BK_DOWN>")
							.append("<SKIN_USERLIST_TEXT value=\"0x346AA0\"></SKIN_USERLIST_TEXT>")
							.append("<SKIN_LOADING_BAR_BASIC_BK value=\"0x6EB1EB\"></SKIN_LOADING_BAR_BASIC_BK>")
							.append("<SKIN_CACHED_MESSAGE_COLOR value=\"0x777777\"></SKIN_CACHED_MESSAGE_COLOR>").append("</SkinColor>");
					byte[] buffer = xmlStr.toString().getBytes("UTF-8");
					// Parsed into a Document so XmlDocuments.write can save it over the local
					// file.
					Document document = XmlDocuments.fromBytes(buffer);
					// Any failure while building or writing the defaults is swallowed. colorCache
					// is not touched either way, so an id already cached keeps its old node in
					// getColor.
					XmlDocuments.write(document, colorFilePath);
				} catch (Exception ex1) {
				}
			}
		}
	}

	/**
	 * 读取color.xml文件
	 * 
	 * @param vhost_groupId
	 * @return 颜色节点
	 */
	public final XmlNode loadColor(final String vhost_groupId) {
		// Same path as the local file in loadOrCreateColorXml; the two must change together.
		String colorFilePath = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + skinDir + ServerBootstrap.fileSeparator + "skin" + ServerBootstrap.fileSeparator + vhost_groupId + ServerBootstrap.fileSeparator
				+ "color.xml";

		// Returns whatever the inherited loadXml yields; getColor treats null as nothing to cache.
		XmlNode configNode = loadXml(colorFilePath);

		return configNode;
	}

	/**
	 * 取得color node到缓存中
	 * 
	 * @param vhost_groupId
	 *            标识id
	 * @return 标识节点
	 */
	public final XmlNode getColor(final String vhost_groupId) {
		// ConcurrentHashMap rejects null keys, so a null id throws here, outside the try.
		XmlNode renderNode = (XmlNode) colorCache.get(vhost_groupId);
		if (renderNode == null) {
			try {
				// Two threads missing on the same id may both load and put; the later put replaces
				// the earlier node.
				renderNode = loadColor(vhost_groupId);
				// A null load is not cached, so each later call for that id reads the disk again.
				if (renderNode != null) {
					renderNode = toClientForm(renderNode);
					colorCache.put(vhost_groupId, renderNode);
				}
			} catch (Exception ex) {
				// Read or conversion errors are logged and return null, leaving the cache
				// unchanged.
				renderNode = null;
				logger.error("load color.xml error: " + ex);
			}
		}
		return renderNode;
	}
}
