/*
 * Fills a DatabaseAuth with Oracle JDBC settings read from Oracle.xml in the settings' database
 * path. readConfig loads the file, parses the root element and reports success; a missing file,
 * element or attribute raises an exception that is printed and turned into false. The root's mode
 * attribute chooses between a thin URL built from host, port and SID and an OCI URL built from a
 * service name. The other children set the credentials, the user table and field names and the
 * enable-md5 flag, and settings.configure decides the final result.
 */
package unnamed;

import java.io.File;

import com.alsara.core.util.XmlDocuments;
import org.jdom.Document;
import org.jdom.Element;

public final class OracleConfigReader
{
    private DatabaseAuth settings;

    /**
     * Constructor OracleConfigReader
     * 
     */
    public OracleConfigReader(DatabaseAuth settings)
    {
        this.settings = settings;
    }

    /**
     * Load oracle config document
     * 
     * @return
     */
    public final Document loadDocument()
    {
        Document document = null;

        try
        {
            // The path is joined with no separator, so getDbPath must already end with one.
            document = XmlDocuments.parse(new File(settings.getDbPath() + "Oracle.xml"));
        } catch (Exception e)
        {
            // On failure null is returned; readConfig then hits a NullPointerException and returns
            // false.
            document = null;
        }

        return document;
    }

    /**
     * Read oracle config value from document
     * 
     * @return successful #flag true/false
     */
    public final boolean readConfig()
    {
        try
        {
            return parseConfig(loadDocument().getRootElement());
        } catch (Exception e)
        {
            System.out.println("Read Oracle.xml file error: " + e.getMessage());
        }

        return false;
    }

    /**
     * Parse oracle config 
     * 
     * @param element
     * @return #flag true/false if all setting information is validated successfully
     */
    private boolean parseConfig(Element element)
    {
        try
        {
            String connectionMode = element.getAttribute("mode").getValue();

            // User and password are written before the mode is checked, so they stay set even if a
            // later step fails.
            settings.user = element.getChild("database-user").getText();
            settings.password = element.getChild("database-password").getText();

            if (connectionMode.equalsIgnoreCase("thin"))
            {
                Element connector = element.getChild("thin");

                String host = connector.getChild("database-host").getText();
                String port = connector.getChild("database-port").getText();
                String sid = connector.getChild("database-sid").getText();

                // For example, host db1, port 1521 and sid ORCL give
                // jdbc:oracle:thin:@db1:1521:ORCL.
                settings.url = (new StringBuilder("jdbc:oracle:thin:@")).append(host).append(":").append(port).append(
                        ":").append(sid).toString();
            } else if (connectionMode.equalsIgnoreCase("oci"))
            {
                Element connector = element.getChild("oci");

                String serviceName = connector.getChild("service-name").getText();
                settings.url = (new StringBuilder("jdbc:oracle:oci8:@")).append(serviceName).toString();
            }

            // A mode other than thin or oci leaves settings.url unchanged and raises no error; the
            // driver class is set the same way for every mode.
            settings.driverClass = "oracle.jdbc.driver.OracleDriver";
            settings.userTable = element.getChild("user-table").getText();
            settings.usernameField = element.getChild("username-field").getText();
            settings.passwordField = element.getChild("password-field").getText();

            // Only the text ON, in any letter case, sets settings.ignoreCase to true.
            settings.ignoreCase = element.getChild("enable-md5").getText().toUpperCase().equals("ON");

            // The result is whatever settings.configure returns for the same root element.
            return settings.configure(element);
        } catch (Exception e)
        {
            System.out.println("Read Oracle.xml file error: " + e.getMessage());
        }

        return false;
    }
}
