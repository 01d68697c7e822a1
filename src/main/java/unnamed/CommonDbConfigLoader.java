package unnamed;

import java.io.File;

import com.alsara.core.util.XmlDocuments;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Fills DatabaseAuth from CommonDB.xml in the database path.
 */
public final class CommonDbConfigLoader
{
    private DatabaseAuth settings;

    /**
     * Constructor CommonDbConfigLoader
     * 
     */
    public CommonDbConfigLoader(DatabaseAuth settings)
    {
        this.settings = settings;
    }

    /**
     * Load commondb config document
     * 
     * @return
     */
    public final Document loadDocument()
    {
        Document document = null;

        try
        {
            // The path is joined directly, so getDbPath must end with a separator: "db/" gives
            // "db/CommonDB.xml".
            document = XmlDocuments.parse(new File(settings.getDbPath() + "CommonDB.xml"));
        } catch (Exception e)
        {
            // Any read or parse error gives null, and readConfig then returns false.
            document = null;
        }

        return document;
    }

    /**
     * Read commondb config value from document
     * 
     * @return successful #flag true/false
     */
    public final boolean readConfig()
    {
        try
        {
            // A null document throws here and is reported as false.
            return parseConfig(loadDocument().getRootElement());
        } catch (Exception e)
        {
            System.out.println("Read CommonDB.xml file error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Parse commondb config 
     * 
     * @param element
     * @return #flag true/false if all setting information is validated successfully
     */
    private boolean parseConfig(Element element)
    {
        try
        {
            // Every element is required; a missing one throws, leaving settings filled only up to
            // that point.
            settings.user = element.getChild("database-user").getText();
            settings.password = element.getChild("database-password").getText();

            settings.url = element.getChild("database-url").getText();
            settings.driverClass = element.getChild("database-driver").getText();
            settings.userTable = element.getChild("user-table").getText();
            settings.usernameField = element.getChild("username-field").getText();
            settings.passwordField = element.getChild("password-field").getText();

            // True for "ON" in any case, such as "on"; surrounding whitespace makes it false.
            settings.ignoreCase = element.getChild("enable-md5").getText().toUpperCase().equals("ON");

            // The final result is up to settings.configure.
            return settings.configure(element);
        } catch (Exception e)
        {
            System.out.println("Read CommonDB.xml file error: " + e.getMessage());
        }

        return false;
    }
}
