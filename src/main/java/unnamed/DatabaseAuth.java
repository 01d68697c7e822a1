/*
 * Checks user names and passwords against a configured database table through a connection pool.
 * configure must succeed first: it reads optional pool sizes from a connection-pool element, loads
 * the driver class, builds and initializes the pool, and runs a trial lookup to prove the table
 * and column names work. checkLogin and userExists then each borrow a pooled connection, run the
 * same single-column select by user name, and hand the connection back through closeConnection,
 * which also logs pool counts unless logMode is 3.
 */
package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;
import org.jdom.Element;

import snaq.db.ConnectionPool;

public class DatabaseAuth {
   /**
    * Assigned only in configure, so checkLogin and userExists need configure to have reached pool
    * creation first.
    */
   private ConnectionPool pool;
   /**
    * Pool settings default to 1 pooled, 5 maximum, 1 created up front and expiry 0; readPoolConfig
    * replaces them from the connection-pool element.
    */
   private int poolSize = 1;
   private int maxSize = 5;
   private int initNum = 1;
   private long expiryTime = 0L;
   private final ChatGroup3 server;
   public String url;
   public String user = "";
   public String password = "";
   public String userTable;
   public String usernameField;
   public String passwordField;
   public boolean ignoreCase;
   public String driverClass;
   private static Logger log = Logger.getLogger(DatabaseAuth.class);
   public OracleConfigReader database;
   public MysqlConfigLoader encoder;
   public CommonDbConfigLoader roomHandler;
   public OdbcConfigLoader userHandler;

   public DatabaseAuth(ChatGroup3 server) {
      super();
      this.server = server;
      // Each loader is handed this instance when it is created.
      this.userHandler = new OdbcConfigLoader(this);
      this.roomHandler = new CommonDbConfigLoader(this);
      this.encoder = new MysqlConfigLoader(this);
      this.database = new OracleConfigReader(this);
   }

   public final boolean configure(Element element) {
      if (!this.readPoolConfig(element)) {
         return false;
      } else {
         try {
            Class.forName(this.driverClass).newInstance();
         } catch (Exception e) {
            System.out.println(this.driverClass + " Driver error : " + e.getMessage());
            return false;
         }

         try {
            // The pool is named dbpool_ plus the group name, for example dbpool_g1 for group g1.
            this.pool = new ConnectionPool("dbpool_" + this.server.getGroupName(), this.poolSize, this.maxSize, this.expiryTime, this.url, this.user, this.password);
            this.pool.init(this.initNum);
            this.logPoolStatus();
         } catch (Exception e) {
            System.out.println(this.url + " connection error : " + e.getMessage());
            return false;
         }

         Connection connection = null;
         try {
            // The lookup uses the probe name test; finding no row still returns true, since only
            // an SQL failure shows that the table or column names are wrong.
            String query = "select " + this.passwordField + " from " + this.userTable + " where " + this.usernameField + "=?";
            PreparedStatement statement;
            (statement = (connection = this.pool.getConnection()).prepareStatement(query)).setString(1, "test");
            ResultSet resultSet = statement.executeQuery();
            resultSet.close();
            statement.close();
            return true;
         } catch (Exception e) {
            System.out.println("You database setting error , please check your user-table, username-field, password-field :" + e.getMessage());
            return false;
         } finally {
            // the pooled connection goes back to the pool on success and on error
            closeConnection(connection);
         }
      }
   }

   /**
    * Returns 0 when the passwords match, 1 when they differ, 4 when no row has that user name and
    * 3 on an SQL error.
    */
   public final int checkLogin(String username, String givenPassword, boolean hashed) {
      int result = 0;
      Connection connection = null;

      try {
         connection = this.pool.getConnection();
         this.logPoolStatus();
         PreparedStatement statement;
         (statement = connection.prepareStatement("select " + this.passwordField + " from " + this.userTable + " where " + this.usernameField + "=?")).setString(1, username);
         ResultSet resultSet = statement.executeQuery();
         if (resultSet.next()) {
            String storedPassword = resultSet.getString(1);
            // With ignoreCase, the stored value is upper-cased and the given one is upper-cased
            // when hashed or passed through md5Digest.encrypt when not; without ignoreCase but
            // hashed, the stored value goes through encrypt and the given one is upper-cased;
            // otherwise both are compared exactly.
            if (this.ignoreCase) {
               givenPassword = hashed ? givenPassword.toUpperCase() : ServerBootstrap.md5Digest.encrypt(givenPassword);
               storedPassword = storedPassword.toUpperCase();
            } else if (hashed) {
               storedPassword = ServerBootstrap.md5Digest.encrypt(storedPassword);
               givenPassword = givenPassword.toUpperCase();
            }

            // Only the first matching row is compared; a later row with the same user name is
            // ignored.
            result = givenPassword.equals(storedPassword) ? 0 : 1;
         } else {
            result = 4;
         }

         resultSet.close();
         statement.close();
      } catch (SQLException e) {
         log.error("login falied, database error -- " + e.getMessage());
         result = 3;
      } finally {
         closeConnection(connection);
      }

      return result;
   }

   /**
    * Any matching row gives true; an SQL error also gives false, so a failed lookup looks the same
    * as an unknown user.
    */
   public final boolean userExists(String username) {
      boolean exists = false;
      Connection connection = null;

      try {
         connection = this.pool.getConnection();
         this.logPoolStatus();
         PreparedStatement statement;
         (statement = connection.prepareStatement("select " + this.passwordField + " from " + this.userTable + " where " + this.usernameField + "=?")).setString(1, username);
         ResultSet resultSet = statement.executeQuery();
         if (resultSet.next()) {
            exists = true;
         }

         resultSet.close();
         statement.close();
      } catch (SQLException e) {
         log.error("check user infomation falied, database error -- " + e.getMessage());
         exists = false;
      } finally {
         closeConnection(connection);
      }

      return exists;
   }

   public final String getDbPath() {
      // Example: groupsPath groups, separator / and group g1 give groups/g1/database/, always
      // ending in a separator.
      return ServerBootstrap.groupsPath
         + ServerBootstrap.fileSeparator
         + this.server.getGroupName()
         + ServerBootstrap.fileSeparator
         + "database"
         + ServerBootstrap.fileSeparator;
   }

   private void closeConnection(Connection connection) {
      // Null is skipped, covering a getConnection that threw before a connection was assigned; a
      // failing close is only logged.
      if (connection != null) {
         try {
            connection.close();
         } catch (SQLException e) {
            log.error("close pooled connection error -- " + e.getMessage());
         }
         this.logPoolStatus();
      }
   }

   private void logPoolStatus() {
      if (ServerBootstrap.logMode != 3) {
         log.debug(
            "dbPool checkedOut: "
               + this.pool.getCheckedOut()
               + " freeCount: "
               + this.pool.getFreeCount()
               + " poolsize:"
               + this.pool.getPoolSize()
               + " maxsize:"
               + this.pool.getMaxSize()
         );
      }
   }

   /**
    * A missing connection-pool element keeps the defaults and counts as success. Only non-numeric
    * text is caught and returns false; values parsed before the bad one stay assigned, so a bad
    * max-size leaves the new pool-size in place.
    */
   private boolean readPoolConfig(Element element) {
      Element poolElement;
      if ((poolElement = element.getChild("connection-pool")) == null) {
         return true;
      } else {
         try {
            this.poolSize = Integer.parseInt(poolElement.getChild("pool-size").getText());
            this.maxSize = Integer.parseInt(poolElement.getChild("max-size").getText());
            this.initNum = Integer.parseInt(poolElement.getChild("init-num").getText());
            this.expiryTime = Long.parseLong(poolElement.getChild("expiry-time").getText());
            return true;
         } catch (NumberFormatException e) {
            return false;
         }
      }
   }
}
