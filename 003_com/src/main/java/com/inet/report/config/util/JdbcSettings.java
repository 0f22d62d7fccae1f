package com.inet.report.config.util;

import com.inet.report.BaseUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds JDBC connection settings. No field is ever null, so length checks can be done without null
 * guards.
 */
public class JdbcSettings {

  private String user = "";

  private String password = "";

  private String url = "";

  private String driverClass = "";

  private final String invalidMessage;

  /**
   * Construct a JDBC settings from an URI that encodes a dbURL, dbUser,
   * dbPassword and jdbcDriver.
   * 
   * @param jdbcURI
   *          the URI with the encoded settings
   * @param invalidMessage
   *          the message returned for invalid settings, or null for a default
   */
  public JdbcSettings( URI jdbcURI, String invalidMessage ) {
    this.invalidMessage = invalidMessage;
    // Assumes the form "url;user;encryptedPassword;driver", split from the right. Example:
    // "jdbc:x:db;sa;ENC;org.Drv" gives driver "org.Drv", password decrypt("ENC"), user "sa" and
    // url "jdbc:x:db".
    String temp = new String( jdbcURI.toString() );
    // URI separator ";" encodes UPDS: "URL;User;Password;Driver".
    // UPDS embedded in URL means the last entry after a ";"-separator must be
    // the Driver, the second last the Password, etc.
    for( int i = 3; i > 0; i-- ) {
      int semicolon = temp.lastIndexOf( ";" );
      // When fewer than three ';' are present, the fields not reached keep "". The url is set only
      // in the user step, so with fewer than three separators the url stays empty.
      if( semicolon != -1 ) {
        String snipet = temp.substring( semicolon + 1 );
        temp = temp.substring( 0, semicolon );
        switch( i ) {
          case 1:
            this.user = snipet;
            this.url = temp;
            break;
          case 2:
            this.password = BaseUtils.decrypt( snipet );
            break;
          case 3:
            this.driverClass = snipet;
            break;
        }
      }
    }
  }

  /**
   * Construct a JDBC settings from four settings.
   * 
   * @param url
   *            the database URL
   * @param dbUser
   *            the db user
   * @param dbPassword
   *            the db password
   * @param driverClass
   *            fully classified jdbc driver class
   * @param invalidMessage
   *            the message returned for invalid settings, or null for a default
   */
  public JdbcSettings( String url, String dbUser, String dbPassword, String driverClass, String invalidMessage ) {
    this.invalidMessage = invalidMessage;
    this.driverClass = driverClass;
    this.url = url;
    this.user = dbUser;
    this.password = dbPassword;
    // prevent NPE's
    if( this.driverClass == null ) {
      this.driverClass = "";
    }
    if( this.url == null ) {
      this.url = "";
    }
    if( this.user == null ) {
      this.user = "";
    }
    if( this.password == null ) {
      this.password = "";
    }
  }

  /**
   * Test the connection to the database.
   * 
   * @return null if the connection succeeds, else a description of the error.
   */
  public String testConnection() {
    try {
      new URI( url );
      // Checks that the settings can be stored in URI form; this is the same layout that the URI
      // constructor takes apart.
      new URI( url + ";" + user + ";" + BaseUtils.encrypt( password ) + ";" + driverClass );
    } catch( URISyntaxException ex ) {
      return truncateMessage( ex.getMessage() );
    }
    // is the uri absolute and valid?
    if( url.length() > 0 ) {
      Connection con = null;
      Driver driver = null;

      // open the connection to see if we have a valid connection.
      Properties info = new Properties();
      if( user.length() > 0 ) {
        info.put( "user", user );
      }
      if( password.length() > 0 ) {
        info.put( "password", password );
      }

      try {
        if( driverClass.length() > 0 ) {
          try {
            if( BaseUtils.classLoader != null ) {
              // BaseUtils.classLoader is checked first, so a custom class loader, when one is set,
              // takes priority over Class.forName.
              driver = (Driver)BaseUtils.classForName( driverClass ).newInstance();
            } else {
              driver = (Driver)Class.forName( driverClass ).newInstance();
            }
          } catch( Throwable e ) {
            // is the jdbc driver class available?
            return truncateMessage( e.getClass().getName() + ": " + e.getMessage() );
          }
        }
        if( driver != null ) {
          // Driver.connect returns null when the driver does not accept the url; that case ends in
          // invalidMessage.
          con = driver.connect( url, info );
        } else {
          con = DriverManager.getConnection( url, info );
        }
        if( con != null ) {
          return null;
        } else {
          return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
        }
      } catch( SQLException e ) {
        return truncateMessage( e.getMessage() );
      } finally {
        // The test connection is always closed, including after a successful return of null.
        if( con != null ) {
          try {
            con.close();
          } catch( SQLException se ) {
            // ignore
          }
        }
      }
    } else {
      return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
    }
  }

  /*
   * Truncates messages longer than 200 characters.
   */
  private String truncateMessage( String string ) {
    // Limits error texts to 200 characters; null passes through unchanged.
    if( string != null ) {
      if( string.length() > 200 ) {
        string = string.substring( 0, 200 );
      }
    }
    return string;
  }

}
