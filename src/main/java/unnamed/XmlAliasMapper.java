package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.XmlDocuments;
import com.alsara.core.util.XmlUtil;

/**
 * Reads and writes the XML files sent to the Flash client, and turns them into the short form the
 * client reads: element and attribute names are replaced by their aliases, and the values "true"
 * and "false" by "1" and "0".
 */
public abstract class XmlAliasMapper {

	private static final Logger log = Logger.getLogger(XmlAliasMapper.class);

	/** element name to alias */
	private final Map elementAliases = new HashMap();
	/** attribute name to alias */
	private final Map attributeAliases = new HashMap();
	/** element or attribute names whose values are never taken as true/false */
	private final Collection noBoolAttributes = new HashSet();
	/** elements whose "value" is not a true/false value, while their other attributes may be */
	private final Collection extraNames = new HashSet();
	/** elements that repeat under one parent, as the entries of a list */
	private final Collection singleElements = new HashSet();

	/**
	 * init runs here, before any subclass field initialisers, so it must fill only the collections
	 * of this class.
	 */
	protected XmlAliasMapper() {
		init();
	}

	/**
	 * Puts the aliases.
	 */
	protected abstract void init();

	/**
	 * The live collections are returned, not copies, so callers can add to them.
	 */
	public final Map getElementAliases() {
		return elementAliases;
	}

	public final Map getAttributeAliases() {
		return attributeAliases;
	}

	public final Collection getNoBoolAttributes() {
		return noBoolAttributes;
	}

	public final Collection getExtraNames() {
		return extraNames;
	}

	public final Collection getSingleElements() {
		return singleElements;
	}

	/**
	 * Reads an XML file. Returns null when it cannot be read.
	 */
	public final XmlNode loadXml(String path) {
		try {
			// Any failure, including a missing file or bad XML, is logged and returns null.
			return MessageDecoder2.decode(XmlDocuments.parse(new File(path)));
		} catch (Exception e) {
			log.error("load xml file " + path + " error: " + e);
			return null;
		}
	}

	/**
	 * Writes the node to the XML file at path.
	 */
	public final boolean saveXml(XmlNode node, String path) {
		return XmlDocuments.write(new Document(XmlUtil.toElement(node)), path);
	}

	/**
	 * The node in the client's short form.
	 */
	public final XmlNode toClientForm(XmlNode node) {
		// The match ignores case, so "TRUE" also becomes "1".
		return convertNode(node, elementAliases, attributeAliases, "true", "1", "false", "0");
	}

	/**
	 * A copy of node with the names mapped by elementNames and attributeNames (names not in them
	 * stay) and each true/false value trueText/falseText (any case) replaced by trueValue/falseValue.
	 */
	protected final XmlNode convertNode(XmlNode node, Map elementNames, Map attributeNames, String trueText, String trueValue, String falseText, String falseValue) {
		String name = node.getId();
		// Names without an alias stay as they are.
		XmlNode result = new XmlNode(elementNames.containsKey(name) ? (String) elementNames.get(name) : name);
		// Text is copied unconverted; only attribute values are changed.
		result.setText(node.getText());
		// When the element's own name is in noBoolAttributes, none of its attribute values are
		// converted.
		boolean noBool = noBoolAttributes.contains(name);
		for (Iterator i = node.getAttributes().iterator(); i.hasNext();) {
			NameValuePair attribute = (NameValuePair) i.next();
			String key = attribute.getName();
			String value = attribute.getValue();
			// Example: with "room" in extraNames, the attributes value="true" open="false" become
			// value="true" open="0".
			if (!noBool && !noBoolAttributes.contains(key) && !(key.equals("value") && extraNames.contains(name))) {
				if (value.equalsIgnoreCase(trueText)) {
					value = trueValue;
				} else if (value.equalsIgnoreCase(falseText)) {
					value = falseValue;
				}
			}
			// The checks above use the original names, before aliasing.
			result.setAttribute(attributeNames.containsKey(key) ? (String) attributeNames.get(key) : key, value);
		}
		for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
			result.addChild(convertNode((XmlNode) i.next(), elementNames, attributeNames, trueText, trueValue, falseText, falseValue));
		}
		return result;
	}
}
