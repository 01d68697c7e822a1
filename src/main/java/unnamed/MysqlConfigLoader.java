package unnamed;

import java.io.File;

import com.alsara.core.util.XmlDocuments;
import org.jdom.Document;
import org.jdom.Element;

public final class MysqlConfigLoader
{
    private DatabaseAuth settings;

    /**
     * Constructor MysqlConfigLoader
     * 
     */
    public MysqlConfigLoader(DatabaseAuth settings)
    {
        this.settings = settings;
    }

    /**
     * Load mysql config document
     * 
     * @return
     */
    public final Document loadDocument()
    {
        Document document = null;

        try
        {
            // The file name is appended straight to getDbPath(), so that path must end with a
            // separator. Any parse failure, including a missing file, gives null.
            document = XmlDocuments.parse(new File(settings.getDbPath() + "Mysql.xml"));
        } catch (Exception e)
        {
            document = null;
        }

        return document;
    }

    /**
     * Read mysql config value from document
     * 
     * @return successful #flag true/false
     */
    public final boolean readConfig()
    {
        try
        {
            // A null document from loadDocument throws here, so a missing or unreadable file ends
            // as false after the message.
            return parseConfig(loadDocument().getRootElement());
        } catch (Exception e)
        {
            System.out.println("Read Mysql.xml file error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Parse mysql config 
     * 
     * @param element
     * @return #flag true/false if all setting information is validated successfully
     */
    private boolean parseConfig(Element element)
    {
        try
        {
            // A missing element makes getChild return null and getText throw. The catch then
            // returns false, and fields assigned before that point stay set in settings.
            settings.user = element.getChild("database-user").getText();
            settings.password = element.getChild("database-password").getText();

            String host = element.getChild("database-host").getText();
            String port = element.getChild("database-port").getText();
            String name = element.getChild("database-name").getText();

            settings.url = (new StringBuilder("jdbc:mysql://")).append(host).append(":").append(port).append("/")
                    .append(name).toString();
            settings.driverClass = "com.mysql.cj.jdbc.Driver";
            settings.userTable = element.getChild("user-table").getText();
            settings.usernameField = element.getChild("username-field").getText();
            settings.passwordField = element.getChild("password-field").getText();

            // "on" in any letter case sets ignoreCase; any other text clears it.
            settings.ignoreCase = element.getChild("enable-md5").getText().toUpperCase().equals("ON");

            // Once every element has been read, the result is whatever settings.configure decides.
            return settings.configure(element);
        } catch (Exception e)
        {
            System.out.println("Read Mysql.xml file error: " + e.getMessage());
        }

        return false;
    }
}
