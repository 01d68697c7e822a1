/*
 * Converts XML into the XmlNode tree the handlers read. Bytes are parsed into a JDOM Document, and
 * the root element is copied recursively with its name, non-blank text and attributes. A null
 * document yields null, and any exception while copying an element makes that element's result
 * null.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alsara.core.util.XmlDocuments;

/**
 * 将xml流解码成XmlNode格式。
 */

public class MessageDecoder2 {
    private static final Logger log = LoggerFactory
            .getLogger(MessageDecoder2.class);
    
    public static XmlNode decode(byte[] b) {
        Document doc = XmlDocuments.fromBytes(b);
        
        return decode(doc);
    }
    
    public static XmlNode decode(Document b) {
        XmlNode ret = null;
        
        if (b != null) {
            ret = decode(b.getRootElement());
        }
        
        return ret;
    }

    public static XmlNode decode(Element p) {
        XmlNode ret = null;

        try {
            ret = new XmlNode(p.getName());
            
            String value = p.getText();
            // Whitespace-only text is dropped, but non-blank text is kept untrimmed.
            if (value.trim().length() > 0) {
                ret.setText(value);
            }

            List atts = p.getAttributes();
            int count = atts.size();
            for (int i = 0; i < count; i++) {
                Attribute a = (Attribute) atts.get(i);
                ret.setAttribute(a.getName(), a.getValue());
            }

            atts = p.getChildren();
            for (Iterator iter = atts.iterator(); iter.hasNext();) {
                Element temp = (Element) iter.next();
                // A child that fails to decode comes back as null and is passed to addChild as is.
                XmlNode child = decode(temp);
                ret.addChild(child);
            }
        } catch (Exception e) {
            log.error("decode message error: " + e);
            ret = null;
        }

        return ret;
    }
}
