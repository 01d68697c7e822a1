/*
 * Keeps an ordered list of name/source string pairs, filled either from XML elements with name and
 * src attributes or from message nodes with n and s children, and converts single pairs back to
 * either form.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class ItemList {

    private Vector items;

    public ItemList() {
        items = new Vector();
    }

    public final void addItem(StringPair item) {
        items.add(item);
    }

    /**
     * Returns a new array snapshot; later changes to the list do not affect it.
     */
    public final StringPair[] getItems() {
        StringPair[] array = (StringPair[])items.toArray(new StringPair[0]);
        return array;
    }

    public final void clear() {
        items.clear();
    }

    public final void loadFromXml(List xmlItemList) {
        String name;
        String src;

        int maxCount = 0;

        Iterator iter = xmlItemList.iterator();
        // At most 20 input items are examined per call, failed ones included, and each call
        // appends to what is already held.
        while (iter.hasNext() && ++maxCount <= 20) {
            Element item = (Element)iter.next();

            // An item missing either attribute is skipped without stopping the loop.
            try {
                name = item.getAttribute("name").getValue();
                src = item.getAttribute("src").getValue();
                
                StringPair sp = new StringPair();
                sp.setKey(name);
                sp.setValue(src);
                this.addItem(sp);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same 20-item cap and skip-on-error rule as loadFromXml, reading the n and s children.
     */
    public final void loadFromMessages(List itemList) {
        String name;
        String src;

        int maxCount = 0;
        Iterator iter = itemList.iterator();
        while (iter.hasNext() && ++maxCount <= 20) {
            XmlNode item = (XmlNode)iter.next();

            try {
                name = item.getChild("n").getText();
                src = item.getChild("s").getText();

                StringPair sp = new StringPair();
                sp.setKey(name);
                sp.setValue(src);
                this.addItem(sp);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null instead of throwing if building the element fails.
     */
    public static Element toElement(StringPair p) {
        Element element = null;
        try {
            element = new Element("item");
            element.setAttribute("name", p.getKey());
            element.setAttribute("src", p.getValue());
        } catch (Exception e) {
            element = null;
        }
        return element;
    }

    /**
     * Message counterpart of toElement, with the pair in attributes n and s.
     */
    public static XmlNode toMessage(StringPair p) {
        XmlNode item = null;
        try {
            item = new XmlNode("i");
            item.setAttribute("n", p.getKey());
            item.setAttribute("s", p.getValue());
        } catch (Exception e) {
            item = null;
        }
        return item;
    }
}
