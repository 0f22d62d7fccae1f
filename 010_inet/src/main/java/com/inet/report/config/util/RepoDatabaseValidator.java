package com.inet.report.config.util;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.Encryption;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This class validate the settings for a JDBC Connection. The {@link #validateSettings()}-method return null if the
 * connection to the server is valid.
 *
 */
public class RepoDatabaseValidator {

  private String user = "";

  private String password = "";

  private String jdbcUrl = "";

  private String driverClassName = "";

  private final String invalidMessage;

  /**
   * Delimiter between JDBC data.
   */
  public static final String JDBC_INFO_DELIMITER = ";";

  /**
   * Constructor.
   *
   * @param url the {@link URI}
   * @param invalidMessage the message to show if invalid DB settings are used, if null a standard message is show
   */
  public RepoDatabaseValidator( URI url, String invalidMessage ) {
    this.invalidMessage = invalidMessage;
    String base = new String( url.toString() );
    // Splits from the right: the last part is the driver class, then the encrypted password, then
    // the user, and the rest is the URL. So "jdbc:x:db;a=1;sa;<encrypted>;org.Drv" gives URL
    // "jdbc:x:db;a=1", and the URL itself may contain delimiters.
    for( int i = 3; i > 0; i-- ) {
      int pos = base.lastIndexOf( JDBC_INFO_DELIMITER );
      if( pos != -1 ) {
        String part = base.substring( pos + 1 );
        base = base.substring( 0, pos );
        switch( i ) {
          case 1:
            user = part;
            // The URL is only set once all three parts were found; with fewer delimiters it stays
            // empty and validateSettings returns the invalid message.
            jdbcUrl = base;
            break;
          case 2:
            password = Encryption.decrypt( part );
            break;
          case 3:
            driverClassName = part;
            break;
          default:
        }
      }
    }
  }

  /**
   * Constructor.
   *
   * @param jdbcUrl the URL to connect to the database
   * @param user the user name
   * @param password the password to connect
   * @param driverClassname the fully classified name of the driver class
   * @param invalidMessage the message to show if invalid DB settings are used, if null a standard message is show
   */
  public RepoDatabaseValidator( String jdbcUrl, String user, String password, String driverClassname,
                                String invalidMessage ) {
    this.invalidMessage = invalidMessage;
    driverClassName = driverClassname;
    this.jdbcUrl = jdbcUrl;
    this.user = user;
    this.password = password;

    // Nulls become empty strings, so the length checks and URI concatenation in validateSettings
    // never see null.
    if( driverClassName == null ) {
      driverClassName = "";
    }
    if( this.jdbcUrl == null ) {
      this.jdbcUrl = "";
    }
    if( this.user == null ) {
      this.user = "";
    }
    if( this.password == null ) {
      this.password = "";
    }
  }

  /**
   * Validate the given database settings. If the settings are valid, NULL is returned.
   *
   * @return NULL or a message that contains the error message of the validation
   */
  public String validateSettings() {
    // first check if the information could be stored in a URI-Connection string.
    try {
      new URI( jdbcUrl );
      // Checks the same layout that the URI constructor splits, so valid settings can also be
      // stored as one URI string.
      new URI( jdbcUrl + JDBC_INFO_DELIMITER + user + JDBC_INFO_DELIMITER + Encryption.encrypt( password )
               + JDBC_INFO_DELIMITER + driverClassName );
    } catch( URISyntaxException e ) {
      return truncateMessage( e.getMessage() );
    }
    if( jdbcUrl.length() > 0 ) {
      Connection con = null;
      Driver driver = null;
      // build properties
      Properties props = new Properties();
      if( user.length() > 0 ) {
        props.put( "user", user );
      }
      if( password.length() > 0 ) {
        props.put( "password", password );
      }
      try {
        if( driverClassName.length() > 0 ) { // check explicitly if the driver could be found
          try {
            // An explicit driver class is instantiated directly, so a missing or unloadable class
            // is reported by its exception name; without one, DriverManager picks the driver.
            driver = (Driver)LoaderUtils.classForName( driverClassName, this ).newInstance();
          } catch( Throwable e ) { // catch everything, which could happen here
            return truncateMessage( e.getClass().getName() + ": " + e.getMessage() );
          }
        }
        if( driver != null ) { // try with driver to connect
          con = driver.connect( jdbcUrl, props );
        } else {
          con = DriverManager.getConnection( jdbcUrl, props );
        }
        if( con != null ) {
          return null;
        }
        return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
      } catch( SQLException se ) {
        return truncateMessage( se.getMessage() );
      } finally {
        // The connection only serves as a probe and is closed in every case; an error on close
        // does not change the result.
        if( con != null ) {
          try {
            con.close();
          } catch( SQLException e ) {
            // ignore
          }
        }
      }
    } else {
      return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
    }
  }

  /**
   * Truncate a message to be not longer then 200 char.
   *
   * @param message the message to truncate
   * @return the truncated string
   */
  private String truncateMessage( final String message ) {
    // Keeps the first 200 characters; null passes through.
    if( message != null && message.length() > 200 ) {
      return message.substring( 0, 200 );
    }
    return message;
  }
}
