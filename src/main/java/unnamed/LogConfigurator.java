/*
 * Builds a log4j XML configuration in memory and applies it through DOMConfigurator. The named
 * logger gets the given level and writes through an AsyncAppender with buffer size 128, which
 * forwards to the named appender with the given layout. Any failure while building, parsing or
 * applying is rethrown as is, without being wrapped.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

public final class LogConfigurator
{

    public static void configure(String loggerName, String appenderName,
	    String appenderClass, String asyncAppenderName,
	    String layoutClass, String layoutParaName, String layoutParaValue,
	    String filePath, String rollPatternKey, String rollPatternValue,
	    String logLevel)
    {
	try
	{
	    // Backslashes become forward slashes, so a path given as C:\logs\a.log is written into the
	    // config as C:/logs/a.log.
	    if (filePath.length() > 0)
		filePath = filePath.replace('\\', '/');
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    StringBuffer sb = new StringBuffer();
	    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    sb.append("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">");
	    sb.append("<appender name=\"" + asyncAppenderName
		    + "\" class=\"org.apache.log4j.AsyncAppender\">");
	    sb.append("<param  name=\"BufferSize\"  value=\"128\"/>");
	    sb.append("<appender-ref ref=\"" + appenderName + "\"/>");
	    sb.append("</appender>");
	    sb.append("<appender name=\"" + appenderName + "\" class=\""
		    + appenderClass + "\">");
	    sb.append("<layout class=\"" + layoutClass + "\">");
	    // An empty layoutParaName leaves the layout without a param; an empty filePath below
	    // likewise omits both the File param and the roll-pattern param.
	    if (layoutParaName.length() > 0)
		sb.append("<param name=\"" + layoutParaName + "\" value=\""
			+ layoutParaValue + "\"/>");
	    sb.append("</layout>");
	    if (filePath.length() > 0)
	    {
		sb.append("<param name=\"File\" value=\"" + filePath + "\"/>");
		sb.append("<param name=\"" + rollPatternKey + "\" value=\""
			+ rollPatternValue + "\"/>");
	    }
	    sb.append("</appender>");
	    sb.append("<logger name=\"" + loggerName + "\">");
	    sb.append("<level value=\"" + logLevel + "\"/>");
	    sb.append("<appender-ref ref=\"" + asyncAppenderName + "\"/>");
	    sb.append("</logger>");
	    sb.append("</log4j:configuration>");
	    Document doc = db.parse(new ByteArrayInputStream(sb.toString()
		    .getBytes()));
	    DOMConfigurator.configure(doc.getDocumentElement());
	}
	catch (Throwable e)
	{
	    throw sneakyThrow(e);
	}
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
	    Throwable thrown) throws T
    {
	// Type erasure makes this cast a no-op, so the original throwable, checked or not, leaves the
	// method; the RuntimeException return type only lets callers write throw sneakyThrow(e) as a
	// terminating statement.
	throw (T) thrown;
    }

}
