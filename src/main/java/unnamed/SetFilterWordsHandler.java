package unnamed;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.RegexEscaper;
import com.alsara.core.util.XmlDocuments;

/**
 * Replaces the group's filter words ("SetFilterWords") for a verified user. The request has the
 * shape of the "Filter" node that Init sends: an optional "replace" text and one "word" child per
 * word, with the word in its "value" attribute. Talk messages are then filtered with the words
 * joined into one pattern, and new connections get the new list.
 */
public class SetFilterWordsHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(SetFilterWordsHandler.class);
	private static int resultSuccess = 0;
	private static int resultError = 1;
	private static String[] resultMessages = {"SET_FILTER_WORDS_SUCCESS",
		"SET_FILTER_WORDS_ERROR"};

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode request = (XmlNode) message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = user.getServer();
		// An unverified user gets no reply.
		if (!user.isVerified()) {
			log.warn("set filter words, no permission - " + user.getName());
			return;
		}
		int result;
		try {
			String replace = group.getFilterReplacement();
			// Without "replace" the current replacement is kept. An empty "replace" sets "".
			if (request.getChild("replace") != null) {
				replace = request.getChild("replace").getText();
			}
			Vector words = new Vector();
			StringBuffer pattern = new StringBuffer();
			Element filterWords = new Element("filter-words");
			filterWords.setAttribute("replace", replace);
			List children = request.getChildren();
			// A request with no word children stores an empty list.
			for (int i = 0; i < children.size(); i++) {
				XmlNode node = (XmlNode) children.get(i);
				// Children other than "word", or without "value", are skipped. Words are trimmed
				// and blank ones dropped, while duplicates are kept.
				if (!node.getId().equals("word") || node.getAttribute("value") == null) {
					continue;
				}
				String word = node.getAttribute("value").getValue().trim();
				if (word.length() == 0) {
					continue;
				}
				words.add(word);
				filterWords.addContent(new Element("word").setAttribute("value", word));
				// Each word is matched literally, so "a.b" does not match "axb".
				if (pattern.length() > 0) {
					pattern.append('|');
				}
				// Two words give "w1|w2", each escaped.
				pattern.append(RegexEscaper.escapeRegex(word));
			}
			// The lock keeps the document edit, the file write and the swap of the in-memory list
			// together.
			synchronized (group.getSyncLock()) {
				// The list is stored in server.xml as a "filter-words" element of the same shape.
				// On a write failure the old element is put back and the group keeps its list.
				Element root = group.getDocument().getRootElement();
				Element old = root.getChild("filter-words");
				if (old != null) {
					root.removeContent(old);
				}
				root.addContent(filterWords);
				if (XmlDocuments.write(group.getDocument(), group.getServerXmlPath())) {
					// The in-memory list changes only after the file is written, so the two stay
					// in step.
					group.clearFilterWords();
					for (int i = 0; i < words.size(); i++) {
						group.addFilterWord((String) words.get(i));
					}
					group.setFilterReplacement(replace);
					group.setFilterPattern(pattern);
					result = resultSuccess;
				} else {
					root.removeContent(filterWords);
					if (old != null) {
						root.addContent(old);
					}
					result = resultError;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a failed write, gives result 1.
			result = resultError;
		}
		XmlNode reply;
		(reply = request.clone()).setAttribute("result", result + "");
		user.getSender().send(reply);
		// The result indexes resultMessages: 0 is success and 1 is error.
		group.logDebug(user.getName()
	           + "[ip:"
	           + user.getSender().getRemoteAddress().getHostAddress()
	           + "] set filter words -- " + resultMessages[result]);
	}
}
