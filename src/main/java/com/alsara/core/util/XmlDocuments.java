package com.alsara.core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XML文件读写工具类
 */
public final class XmlDocuments {

    private static final Logger log = Logger.getLogger(XmlDocuments.class);

    /**
     * 解析XML文件
     * 
     * @param file 文件
     * @return 文档
     */
    public static Document parse(final File file) throws Exception {
        // Unlike fromBytes, parse and I/O errors reach the caller.
        return new SAXBuilder().build(file);
    }

    /**
     * 解析XML数据
     * 
     * @param bytes 数据
     * @return 文档，数据不是XML时返回null
     */
    public static Document fromBytes(final byte[] bytes) {
        try {
            // Any failure here, including null bytes, gives null with only a debug log line.
            return new SAXBuilder().build(new ByteArrayInputStream(bytes));
        } catch (Exception ex) {
            log.debug("not an xml document: " + ex);
            return null;
        }
    }

    /**
     * 保存XML文件
     * 
     * @param document 文档
     * @param path 文件路径
     * @return 是否成功
     */
    public static boolean write(final Document document, final String path) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file first, so a failed write leaves it empty
            // or partly written.
            out = new FileOutputStream(path);
            // Pretty format re-indents and trims whitespace in text. The declared encoding matches
            // the bytes written.
            new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(document, out);
            return true;
        } catch (Exception ex) {
            log.error("write xml file " + path + " error: " + ex);
            return false;
        } finally {
            try {
                if (out != null) {
                    // A failure to close is ignored and the result stays true.
                    out.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 删除元素中的注释
     * 
     * @param element 元素
     * @return 同一元素
     */
    public static Element stripComments(final Element element) {
        // Comments are removed through the iterator, because removing them from the live content
        // list inside this loop would throw ConcurrentModificationException.
        for (Iterator i = element.getContent().iterator(); i.hasNext();) {
            Object content = i.next();
            if (content instanceof Comment) {
                i.remove();
            } else if (content instanceof Element) {
                // Comments inside child elements are removed at every depth.
                stripComments((Element) content);
            }
        }
        return element;
    }

    /**
     * 逗号分隔的列表中是否含有某项，不区分大小写
     * 
     * @param list 列表
     * @param item 项
     * @return 是否含有
     */
    public static boolean listContainsIgnoreCase(final String list, final String item) {
        // StringTokenizer skips empty tokens between commas; each token is trimmed, so "a, B ,c"
        // contains "b". A null list throws.
        for (StringTokenizer st = new StringTokenizer(list, ","); st.hasMoreTokens();) {
            if (st.nextToken().trim().equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }
}
