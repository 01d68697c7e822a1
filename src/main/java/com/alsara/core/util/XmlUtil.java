package com.alsara.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.jdom.Element;

import unnamed.NameValuePair;
import unnamed.XmlNode;

/**
 * XmlNode转换工具类
 */
public final class XmlUtil {

    /**
     * 消息的发送格式：UTF-8的XML文本，以'\0'结束
     * 
     * @param node 消息
     * @return 字节
     */
    public static byte[] toBytes(final XmlNode node) {
        StringBuilder sb = new StringBuilder();
        append(sb, node);
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
        // The one extra byte stays 0 because new arrays are zeroed, and it is the terminating
        // '\0'.
        byte[] bytes = new byte[text.length + 1];
        System.arraycopy(text, 0, bytes, 0, text.length);
        return bytes;
    }

    private static void append(final StringBuilder sb, final XmlNode node) {
        sb.append('<').append(node.getId());
        for (Iterator i = node.getAttributes().iterator(); i.hasNext();) {
            NameValuePair pair = (NameValuePair) i.next();
            sb.append(' ').append(pair.getName()).append("=\"").append(escape(pair.getValue(), true)).append('"');
        }
        // A node with no text and no children is written self-closed, for example <a x="1"/>.
        if (node.getText().length() == 0 && node.getChildren().isEmpty()) {
            sb.append("/>");
            return;
        }
        // The text is always written before any child element.
        sb.append('>').append(escape(node.getText(), false));
        for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
            append(sb, (XmlNode) i.next());
        }
        sb.append("</").append(node.getId()).append('>');
    }

    private static String escape(final String value, final boolean attribute) {
        StringBuilder sb = new StringBuilder();
        // A null value is written as an empty string.
        for (int i = 0, n = value == null ? 0 : value.length(); i < n; i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                // Attributes are written inside double quotes, so a quote is escaped only there;
                // apostrophes are never escaped.
                sb.append(attribute ? "&quot;" : "\"");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 解码UTF-8数据，去掉结尾的'\0'
     * 
     * @param buffer 数据
     * @return 字符串
     */
    public static String decodeUtf8(final ByteBuffer buffer) {
        // Decoding a duplicate leaves the caller's buffer position where it was. Malformed UTF-8
        // input becomes replacement characters rather than an error.
        ByteBuffer data = buffer.duplicate();
        String text = StandardCharsets.UTF_8.decode(data).toString();
        // Only one trailing '\0' is removed.
        return text.endsWith("\0") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * XmlNode转成JDOM元素
     * 
     * @param node 消息
     * @return 元素
     */
    public static Element toElement(final XmlNode node) {
        Element element = new Element(node.getId());
        for (Iterator i = node.getAttributes().iterator(); i.hasNext();) {
            NameValuePair pair = (NameValuePair) i.next();
            // JDOM escapes values when it writes them, so nothing is escaped here.
            element.setAttribute(pair.getName(), pair.getValue());
        }
        // Empty text is not set, so the element keeps no text content.
        if (node.getText().length() > 0) {
            element.setText(node.getText());
        }
        for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
            element.addContent(toElement((XmlNode) i.next()));
        }
        return element;
    }
}
