package unnamed;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alsara.jchat.ServerBootstrap;

/**
 * The language files of a group, etc/groups/&lt;group&gt;/language/&lt;code&gt;.xml. Each file has
 * one section per client part, each entry being &lt;KEY value=".."/&gt;. Sections are cached by
 * language code.
 */
public class LanguageFiles extends XmlAliasMapper {

	/** 0 MAIN, 1 ADMIN, 2 VISUAL-AVATAR-CHAT, 3 CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION (the robot's) */
	private static final String[] sections = { "MAIN", "ADMIN", "VISUAL-AVATAR-CHAT", "CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION" };

	private final String groupName;
	/**
	 * One cache per section, indexed as sections.
	 */
	private final Map[] caches = new Map[sections.length];

	public LanguageFiles(String groupName) {
		this.groupName = groupName;
		for (int i = 0; i < caches.length; i++) {
			caches[i] = new ConcurrentHashMap();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected final void init() {
		// entries keep their names: a language file has no aliases
	}

	private String getPath(String lang) {
		// Example: group g and language en give <groupsPath>/g/language/en.xml.
		return ServerBootstrap.groupsPath + ServerBootstrap.fileSeparator + groupName + ServerBootstrap.fileSeparator + "language" + ServerBootstrap.fileSeparator + lang + ".xml";
	}

	/**
	 * The whole language file, or null for an unknown language.
	 */
	public final XmlNode loadLanguage(String lang) {
		// A missing file gives null without trying to parse it.
		if (!new File(getPath(lang)).exists()) {
			return null;
		}
		return loadXml(getPath(lang));
	}

	public final boolean saveLanguage(String lang, XmlNode doc) {
		return saveXml(doc, getPath(lang));
	}

	/**
	 * The MAIN sections loaded so far, by language code.
	 */
	public final Map getMainCache() {
		return caches[0];
	}

	/**
	 * One section of a language, from the cache when useCache is set and it is there, else read
	 * from the file and cached. Null when the language or the section does not exist.
	 */
	public final XmlNode loadBundle(int section, String lang, boolean useCache) {
		// section must be 0 to 3; other values throw. When useCache is false the file is always
		// reread, and the fresh section replaces the cached one.
		XmlNode node = useCache ? (XmlNode) caches[section].get(lang) : null;
		if (node == null) {
			XmlNode doc = loadLanguage(lang);
			// A missing language or section is not cached, so it is looked up from disk on every
			// call.
			node = doc != null ? doc.getChild(sections[section]) : null;
			if (node != null) {
				caches[section].put(lang, node);
			}
		}
		return node;
	}
}
