/*
 * Installs, loads and caches skin descriptions stored as skin.xml under a per-instance base
 * directory inside the groups path. init registers element and attribute aliases with the
 * inherited mapper. getSkin loads a skin once, converts it with the inherited toClientForm and
 * caches the result by directory name. installSkin replaces an already installed skin.xml with one
 * from a given source tree, or with a built-in default when the copy cannot be done.
 */
package unnamed;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

public class SkinManager extends XmlAliasMapper {

	private static final Logger LOG = Logger.getLogger(SkinManager.class);

	/**
	 * Directory name inserted between the groups path and the skin folder when building every skin
	 * path.
	 */
	private String skinBaseDir = "";

	/**
	 * Maps skin directory names to their converted XML. Entries are never removed in this class,
	 * so a changed skin.xml is not reread once it is cached.
	 */
	private ConcurrentHashMap skinCache = new ConcurrentHashMap();

	public SkinManager(String dir) {
		this.skinBaseDir = dir;
	}

	@Override
	protected final void init() {

		this.getElementAliases().put("Skin", "s");
		this.getElementAliases().put("SKIN_LOGO", "a1");
		this.getElementAliases().put("SKIN_RIGHT_BK", "a2");
		this.getElementAliases().put("SKIN_BIG_BUTTON_ON", "a3");
		this.getElementAliases().put("SKIN_BIG_BUTTON_OUT", "a4");
		this.getElementAliases().put("SKIN_SMALL_BUTTON_ON", "a5");
		this.getElementAliases().put("SKIN_SMALL_BUTTON_OUT", "a6");
		this.getElementAliases().put("SKIN_USERNAME", "a7");
		this.getElementAliases().put("SKIN_PASSWORD", "a8");
		this.getElementAliases().put("SKIN_ROOM_ON", "a9");
		this.getElementAliases().put("SKIN_ROOM_OUT", "b0");
		this.getElementAliases().put("SKIN_CHATINPUT_BK", "b1");
		this.getElementAliases().put("SKIN_POPUP", "b2");
		this.getElementAliases().put("SKIN_CLOSE_ON", "b3");
		this.getElementAliases().put("SKIN_CLOSE_OUT", "b4");
		this.getElementAliases().put("SKIN_SEND_BUTTON_NORMAL", "b5");
		this.getElementAliases().put("SKIN_SEND_BUTTON_OVER", "b6");
		this.getElementAliases().put("SKIN_ABOUT", "b7");
		this.getElementAliases().put("SKIN_LOADING_BK", "b8");
		this.getElementAliases().put("SKIN_PRIVATE_MSG_BK", "b9");
		this.getElementAliases().put("SKIN_PRIVATE_DISPLAYMENSSAGE_BK", "c0");
		this.getElementAliases().put("SKIN_PRIVATE_TITLE_BK", "c1");
		this.getElementAliases().put("SKIN_ROOM_ICON_NOMAL", "c2");
		this.getElementAliases().put("SKIN_ROOM_ICON_LOCK", "c3");
		this.getElementAliases().put("SKIN_ROOM_OWNER", "c4");
		this.getElementAliases().put("SKIN_ROOM_SUM", "c5");
		this.getElementAliases().put("SKIN_MINI_ON", "c6");
		this.getElementAliases().put("SKIN_MINI_OUT", "c7");
		this.getElementAliases().put("SKIN_MAX_ON", "c8");
		this.getElementAliases().put("SKIN_MAX_OUT", "c9");
		this.getElementAliases().put("SKIN_OPTION", "d0");
		this.getElementAliases().put("SKIN_PRIVATE_NORMAL_BAR", "d1");
		this.getElementAliases().put("SKIN_PRIVATE_BLINK_BAR", "d2");
		this.getElementAliases().put("SKIN_HISTORY", "d3");
		this.getElementAliases().put("SKIN_SCROLL_ON", "d4");
		this.getElementAliases().put("SKIN_SCROLL_OUT", "d5");
		this.getElementAliases().put("SKIN_SCROLL_OFF_ON", "d6");
		this.getElementAliases().put("SKIN_SCROLL_OFF_OUT", "d7");
		this.getElementAliases().put("SKIN_CLEAR_ON", "d8");
		this.getElementAliases().put("SKIN_CLEAR_OUT", "d9");
		this.getElementAliases().put("SKIN_EXIT_ON", "e0");
		this.getElementAliases().put("SKIN_EXIT_OUT", "e1");
		this.getElementAliases().put("SKIN_HISTORY_ON", "e2");
		this.getElementAliases().put("SKIN_HISTORY_OUT", "e3");
		this.getElementAliases().put("SKIN_SOUNDON_ON", "e4");
		this.getElementAliases().put("SKIN_SOUNDON_OUT", "e5");
		this.getElementAliases().put("SKIN_SOUNDOFF_ON", "e6");
		this.getElementAliases().put("SKIN_SOUNDOFF_OUT", "e7");
		this.getElementAliases().put("SKIN_NICKNAME_BK_ON", "e8");
		this.getElementAliases().put("SKIN_NICKNAME_BK_OUT", "e9");
		this.getElementAliases().put("SKIN_BLUEBAR", "f0");
		this.getElementAliases().put("SKIN_SCROLLPANEBG", "f1");
		this.getElementAliases().put("SKIN_INPUT_TEXTFIELD", "f2");
		this.getElementAliases().put("SKIN_BKGROUND", "f3");
		this.getElementAliases().put("BKGROUND", "f4");
		// Attribute aliases go into a map separate from element aliases, so name and value are
		// mapped the same way whatever element carries them.
		this.getAttributeAliases().put("name", "f5");
		this.getAttributeAliases().put("value", "f6");
	}

	/**
	 * Refreshes the installed skin.xml for skinDirName from the skin tree under xmlPath. Nothing
	 * happens unless a skin.xml is already installed at the target, so this method never creates a
	 * new skin.
	 */
	public final void installSkin(String xmlPath, String skinDirName) {

		// Only the source root is trimmed; skinDirName is used as given in both paths.
		String path = xmlPath.trim();

		// For example, with groups path G, separator /, base directory B and skin S, the target is
		// G/B/skin/S/skin.xml.
		String toFile = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + this.skinBaseDir + ServerBootstrap.fileSeparator + "skin" + ServerBootstrap.fileSeparator + skinDirName + ServerBootstrap.fileSeparator + "skin.xml";

		String fromFile = path + ServerBootstrap.fileSeparator + "skin" + ServerBootstrap.fileSeparator + skinDirName + ServerBootstrap.fileSeparator + "skin.xml";

		File toFileObj = new File(toFile);
		File fromFileObj = new File(fromFile);

		// Whether the target exists is checked once at the start. Both a missing source and a
		// failed copy fall into the same catch.
		if (toFileObj.exists()) {
			try {
				if (fromFileObj.exists()) {
					// The target is deleted before the copy, so a failed copy can leave it missing
					// until the default below is written.
					FileUtil.deleteFile(toFile);
					FileUtil.copyFile(fromFile, toFile);
				} else {
					// A missing source is turned into an exception so that the default skin is
					// written over the existing target.
					throw new Exception();
				}
			} catch (Exception e) {
				// Builds a fixed default skin from an inline UTF-8 document and writes it to the
				// target path.
				try {
					Document doc = XmlDocuments.fromBytes(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Skin>"
							+ "<SKIN_BKGROUND value=\"bkground.swf\">"
							+ "<BKGROUND name=\"Standard\" value=\"\"></BKGROUND>"
							+ "<BKGROUND name=\"Drinking Girl \" value=\"bkground01.swf\"></BKGROUND>"
							+ "<BKGROUND name=\"Sea\" value=\"bkground13.swf\"></BKGROUND>"
							+ "<BKGROUND name=\"Spring\" value=\"bkground28.swf\"></BKGROUND>"
							+ "<BKGROUND name=\"Boat\" value=\"boat.swf\"></BKGROUND>"
							+ "<BKGROUND name=\"Meadow\" value=\"meadow.swf\"></BKGROUND>"
							+ "<BKGROUND name=\"Sailing\" value=\"sailing.swf\"></BKGROUND>"
							+ "<BKGROUND name=\"Sandbeach\" value=\"sandbeach.swf\"></BKGROUND>"
							+ "<BKGROUND name=\"By the Sea\" value=\"seaside.swf\"></BKGROUND>"
							+ "</SKIN_BKGROUND>"
							+ "<SKIN_LOGO value=\"logo.swf\"></SKIN_LOGO><SKIN_RIGHT_BK value=\"right_bk.swf\"></SKIN_RIGHT_BK><SKIN_BIG_BUTTON_ON value=\"btn_on.swf\"></SKIN_BIG_BUTTON_ON>"
							+ "<SKIN_BIG_BUTTON_OUT value=\"btn_out.swf\"></SKIN_BIG_BUTTON_OUT>"
							+ "<SKIN_SMALL_BUTTON_ON value=\"dot_on.swf\"></SKIN_SMALL_BUTTON_ON>"
							+ "<SKIN_SMALL_BUTTON_OUT value=\"dot_out.swf\"></SKIN_SMALL_BUTTON_OUT>"
							+ "<SKIN_USERNAME value=\"username.swf\"></SKIN_USERNAME><SKIN_PASSWORD value=\"password.swf\"></SKIN_PASSWORD>"
							+ "<SKIN_ROOM_ON value=\"roomlist_on.swf\"></SKIN_ROOM_ON><SKIN_ROOM_OUT value=\"roomlist_out.swf\"></SKIN_ROOM_OUT>"
							+ "<SKIN_CHATINPUT_BK value=\"chatinputbk.swf\"></SKIN_CHATINPUT_BK><SKIN_POPUP value=\"popup.swf\"></SKIN_POPUP>"
							+ "<SKIN_CLOSE_ON value=\"close_on.swf\"></SKIN_CLOSE_ON>"
							+ "<SKIN_CLOSE_OUT value=\"close_out.swf\"></SKIN_CLOSE_OUT><SKIN_ARROW value=\"arrow.swf\"></SKIN_ARROW><SKIN_SEND_BUTTON_NORMAL value=\"sendbtn_out.swf\"></SKIN_SEND_BUTTON_NORMAL>"
							+ "<SKIN_SEND_BUTTON_OVER value=\"sendbtn_on.swf\"></SKIN_SEND_BUTTON_OVER>"
							+ "<SKIN_ABOUT value=\"about.swf\"></SKIN_ABOUT><SKIN_LOADING_BK value=\"loading_bk.swf\"></SKIN_LOADING_BK>"
							+ "<SKIN_PRIVATE_MSG_BK value=\"private.swf\"></SKIN_PRIVATE_MSG_BK>"
							+ "<SKIN_PRIVATE_DISPLAYMENSSAGE_BK value=\"private_bkg.swf\"></SKIN_PRIVATE_DISPLAYMENSSAGE_BK>"
							+ "<SKIN_PRIVATE_TITLE_BK value=\"private_bar.swf\"></SKIN_PRIVATE_TITLE_BK>"
							+ "<SKIN_ROOM_ICON_NOMAL value=\"room_normal.swf\"></SKIN_ROOM_ICON_NOMAL><SKIN_ROOM_ICON_LOCK value=\"room_lock.swf\"></SKIN_ROOM_ICON_LOCK>"
							+ "<SKIN_ROOM_OWNER value=\"room_owner.swf\"></SKIN_ROOM_OWNER><SKIN_ROOM_SUM value=\"room_sum.swf\"></SKIN_ROOM_SUM><SKIN_MINI_ON value=\"mini_on.swf\"></SKIN_MINI_ON>"
							+ "<SKIN_MINI_OUT value=\"mini_out.swf\"></SKIN_MINI_OUT>"
							+ "<SKIN_MAX_ON value=\"max_on.swf\"></SKIN_MAX_ON><SKIN_MAX_OUT value=\"max_out.swf\"></SKIN_MAX_OUT>"
							+ "<SKIN_OPTION value=\"option.swf\"></SKIN_OPTION>"
							+ "<SKIN_PRIVATE_NORMAL_BAR value=\"private_bar_normal.swf\"></SKIN_PRIVATE_NORMAL_BAR>"
							+ "<SKIN_PRIVATE_BLINK_BAR value=\"private_bar_blink.swf\"></SKIN_PRIVATE_BLINK_BAR>"
							+ "<SKIN_HISTORY value=\"history.swf\"></SKIN_HISTORY><SKIN_SCROLL_ON value=\"scroll_on.swf\"></SKIN_SCROLL_ON>"
							+ "<SKIN_SCROLL_OUT value=\"scroll_out.swf\"></SKIN_SCROLL_OUT><SKIN_SCROLL_OFF_ON value=\"scroll_off_on.swf\"></SKIN_SCROLL_OFF_ON>"
							+ "<SKIN_SCROLL_OFF_OUT value=\"scroll_off_out.swf\"></SKIN_SCROLL_OFF_OUT>"
							+ "<SKIN_CLEAR_ON value=\"clear_on.swf\"></SKIN_CLEAR_ON><SKIN_CLEAR_OUT value=\"clear_out.swf\"></SKIN_CLEAR_OUT>"
							+ "<SKIN_EXIT_ON value=\"exit_on.swf\"></SKIN_EXIT_ON><SKIN_EXIT_OUT value=\"exit_out.swf\"></SKIN_EXIT_OUT>"
							+ "<SKIN_HISTORY_ON value=\"history_on.swf\"></SKIN_HISTORY_ON><SKIN_HISTORY_OUT value=\"history_out.swf\"></SKIN_HISTORY_OUT>"
							+ "<SKIN_SOUNDON_ON value=\"soundon_on.swf\"></SKIN_SOUNDON_ON><SKIN_SOUNDON_OUT value=\"soundon_out.swf\"></SKIN_SOUNDON_OUT>"
							+ "<SKIN_SOUNDOFF_ON value=\"soundoff_on.swf\"></SKIN_SOUNDOFF_ON><SKIN_SOUNDOFF_OUT value=\"soundoff_out.swf\"></SKIN_SOUNDOFF_OUT>"
							+ "<SKIN_NICKNAME_BK_ON value=\"nickname_bk_on.swf\"></SKIN_NICKNAME_BK_ON>"
							+ "<SKIN_NICKNAME_BK_OUT value=\"nickname_bk_out.swf\"></SKIN_NICKNAME_BK_OUT><SKIN_BLUEBAR value=\"blue_bar.swf\"></SKIN_BLUEBAR>"
							+ "<SKIN_SCROLLPANEBG value=\"scrollpane_bg.swf\"></SKIN_SCROLLPANEBG>"
							+ "<SKIN_INPUT_TEXTFIELD value=\"\"></SKIN_INPUT_TEXTFIELD>"
							+ "</Skin>").getBytes("UTF-8"));
					// installSkin returns nothing and throws nothing: neither the write's boolean
					// result nor any exception here reaches the caller.
					XmlDocuments.write(doc, toFile);
				} catch (Exception e1) {
				}
			}

		}
	}

	/**
	 * Reads the installed skin.xml for skindir through the inherited loadXml, with no caching or
	 * alias conversion.
	 */
	public final XmlNode loadSkin(String skindir) {
		String path = ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + this.skinBaseDir + ServerBootstrap.fileSeparator + "skin" + ServerBootstrap.fileSeparator + skindir + ServerBootstrap.fileSeparator + "skin.xml";

		return loadXml(path);
	}

	/**
	 * Returns the client-form skin for skindir, loading and converting it on the first request and
	 * serving the cached node after that. A null load or any exception returns null and caches
	 * nothing, so the next call tries the load again.
	 */
	public final XmlNode getSkin(String skindir) {
		// Two threads that miss at the same time may both load and convert; the later put simply
		// replaces the earlier node.
		XmlNode node = (XmlNode) this.skinCache.get(skindir);

		if (node == null) {
			try {
				node = this.loadSkin(skindir);
				if (node != null) {
					node = this.toClientForm(node);
					this.skinCache.put(skindir, node);
				}
			} catch (Exception e) {
				node = null;
				LOG.error("load skin.xml error: " + e);
			}
		}

		return node;
	}

}
