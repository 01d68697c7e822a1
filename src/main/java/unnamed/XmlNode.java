package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.mina.common.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alsara.core.util.XmlUtil;

/**
 * XML节点
 * 
 */

public class XmlNode implements Cloneable {

	/** logger */
	private static final Logger LOG = LoggerFactory.getLogger(XmlNode.class);

	private String id = "";
	/** node namespace */
	private String namespace = "";
	/** node attributes, in the order they were set */
	private Map attributes = new LinkedHashMap();
	/** node children */
	private Vector children = new Vector();
	/** element text */
	private String text = "";
	/** set on a leaf view of an attribute: its text is that attribute's value */
	private XmlNode owner;
	/**
	 * Cached serialized bytes; each mutator here resets it to null so the next read rebuilds it.
	 */
	private IoBuffer buffer;
	/**
	 * Only a root node is serialized; otherwise ensureBuffer returns null.
	 */
	private boolean root = true;

	public XmlNode(String id) {
		this.id = id;
	}

	/**
	 * get node id
	 * 
	 * @return String
	 */
	public final String getId() {
		return id;
	}

	/**
	 * set node id
	 * 
	 * @param id
	 *            String
	 */
	public final void setId(final String id) {
		this.id = id;
		buffer = null;
	}

	/**
	 * get node text
	 * 
	 * @return String
	 */
	public final String getText() {
		// Attribute view: reads the owner's attribute live, giving an empty string once it is
		// removed.
		if (owner != null) {
			NameValuePair pair = owner.getAttribute(id);
			return pair == null ? "" : pair.getValue();
		}
		return text;
	}

	/**
	 * set node text
	 * 
	 * @param text
	 *            String
	 */
	public final XmlNode setText(final String text) {
		if (owner != null) {
			owner.setAttribute(id, text);
		} else {
			this.text = text == null ? "" : text;
			buffer = null;
		}
		return this;
	}

	/**
	 * get node namespace
	 * 
	 * @return String
	 */
	public final String getNamespace() {
		return namespace;
	}

	/**
	 * set node namespace
	 * 
	 * @param namespace
	 *            String
	 */
	public final void setNamespace(final String namespace) {
		this.namespace = namespace;
	}

	/**
	 * get children
	 * 
	 * @return Vector
	 */
	public final List getChildren() {
		// Shallow copy: changing the list leaves this node alone, but the child nodes are shared.
		return (Vector) children.clone();
	}

	/**
	 * get attributes
	 * 
	 * @return List
	 */
	public final List getAttributes() {
		return new ArrayList(attributes.values());
	}

	/**
	 * get an attribute
	 * 
	 * @param key
	 *            String
	 * @return NameValuePair
	 */
	public final NameValuePair getAttribute(final String key) {
		return (NameValuePair) attributes.get(key);
	}

	/**
	 * remove an attribute on a node
	 * 
	 * @param key
	 *            String
	 * @return NameValuePair
	 */
	public final NameValuePair removeAttribute(final String key) {
		buffer = null;
		return (NameValuePair) attributes.remove(key);
	}

	/**
	 * add attribute to a node
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            String
	 */
	public final XmlNode setAttribute(final String key, final String value) {
		// Replacing an existing key keeps its original position in the attribute order.
		attributes.put(key, new NameValuePair(key, value));
		buffer = null;
		return this;
	}

	/**
	 * get a node child. A field that is stored as an attribute is found too: the result is then a leaf
	 * whose text reads and writes that attribute.
	 * 
	 * @param name
	 *            String
	 * @return XmlNode
	 */
	public final XmlNode getChild(final String name) {
		final XmlNode[] nodes = { null };
		final List children = getChildren();
		for (Iterator i = children.iterator(); i.hasNext();) {
			final XmlNode child = (XmlNode) i.next();
			// A real child wins over an attribute of the same name; each attribute view is a new
			// node, never added to children.
			if (child.id.equals(name)) {
				nodes[0] = child;
				break;
			}
		}
		if (nodes[0] == null && attributes.containsKey(name)) {
			nodes[0] = new XmlNode(name);
			nodes[0].owner = this;
		}
		return nodes[0];
	}

	/**
	 * get a node child, added when it is absent
	 * 
	 * @param name
	 *            String
	 * @return XmlNode
	 */
	public final XmlNode getOrCreateChild(final String name) {
		XmlNode child = getChild(name);
		// An attribute view is not a real child, so a new child is added beside the attribute.
		if (child == null || child.owner != null) {
			child = new XmlNode(name);
			addChild(child);
		}
		return child;
	}

	/**
	 * add a node child
	 * 
	 * @param child
	 *            XmlNode
	 */
	public final XmlNode addChild(final XmlNode child) {
		if (null != child) {
			children.add(child);
			buffer = null;
		}

		return this;
	}

	/**
	 * get message buffer
	 * 
	 * @return IoBuffer
	 */
	private IoBuffer ensureBuffer() {
		if (buffer == null) {
			XmlNode message = this;
			// make buffer
			if (message.root) {
				byte[] bytes = XmlUtil.toBytes(message);
				message.buffer = IoBuffer.wrap(bytes);
			}
		}
		if (buffer != null) {
			// Rewound so each reader starts at position zero.
			buffer.rewind();
		}
		return buffer;
	}

	/**
	 * get duplicated message buffer
	 * 
	 * @return IoBuffer
	 */
	public final IoBuffer getBuffer() {
		IoBuffer buffer = null;
		try {
			buffer = ensureBuffer();
			if (buffer != null) {
				// The duplicate shares bytes but has its own position and limit, so readers do not
				// move each other's position.
				buffer = buffer.duplicate();
			}
			return buffer;
		} catch (Exception ex) {
			LOG.error("message duplicatie buffer error: " + ex);
		}
		return null;
	}

	/**
	 * clone a message
	 * 
	 * @return XmlNode
	 */
	@Override
	public final XmlNode clone() {
		XmlNode message = null;
		try {
			message = (XmlNode) super.clone();
			// 属性需要拷贝
			message.attributes = new LinkedHashMap(attributes);
			message.children = (Vector) children.clone();
			message.buffer = null;
			// A clone is always a root, so it can be serialized.
			message.root = true;
		} catch (CloneNotSupportedException ex) {
			LOG.error("message clone error: " + ex);
		}
		if (message == null) {
			throw new InternalError();
		}
		return message;
	}

	/**
	 * string presentation of xml node
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		if (ensureBuffer() == null) {
			return "uncorrect message format or not the root message, please try to clone the message first";
		}
		return XmlUtil.decodeUtf8(ensureBuffer().buf());
	}
}
