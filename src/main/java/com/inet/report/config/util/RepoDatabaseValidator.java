/*
 * Checks repository database settings by opening a real JDBC connection. The settings arrive
 * either as one URI string of the form jdbc-url;user;password;driver-class, split from the right
 * with the password passed through BaseUtils.decrypt, or as four separate strings with null turned
 * into empty. validateSettings then checks the URI syntax, loads the optional driver, connects and
 * closes the connection again. It returns null on success or an error text of at most 200
 * characters.
 */
package com.inet.report.config.util;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class to validate the repository database settings.
 * 
 */
public class RepoDatabaseValidator {

    /**
     * Use ; as delimiter.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    /**
     * All four settings start empty, so a URI with too few delimiters leaves the unparsed ones as
     * empty strings and validateSettings can call length() on them without null checks.
     */
    private String user = "";

    private String password = "";

    private String jdbc = "";

    private String driverClass = "";

    /**
     * May be null; validateSettings then falls back to a fixed default message.
     */
    private final String invalidMessage;

    /**
     * creates a new RepoDatabaseValidator
     * 
     * @param uri the db-value-format: "jdbc-url;username;password;the-driver-class"
     * @param invalidMessage the message if the settings are invalid
     */
    public RepoDatabaseValidator( URI uri, String invalidMessage )
    {
        this.invalidMessage = invalidMessage;
        String strUri = new String( uri.toString() );
        // Peels off at most three fields from the right, so a jdbc URL that itself contains ';'
        // stays whole: "jdbc:x;a=1;u;p;D" gives driverClass "D", password decrypt("p"), user "u"
        // and jdbc "jdbc:x;a=1".
        for( int i = 3; i > 0; i-- )
        {
            int index = strUri.lastIndexOf( RepoDatabaseValidator.JDBC_INFO_DELIMITER );
            // With fewer than three delimiters the missing steps are skipped: "jdbc:x;D" sets only
            // driverClass, while jdbc and user stay empty, so validation returns the invalid
            // message.
            if( index != -1 )
            {
                String tmp = strUri.substring( index + 1 );
                strUri = strUri.substring( 0, index );
                switch( i )
                {
                    case 3:
                        driverClass = tmp;
                        break;
                    case 2:
                        password = BaseUtils.decrypt( tmp );
                        break;
                    case 1:
                        user = tmp;
                        jdbc = strUri;
                        break;
                }
            }
        }
    }

    /**
     * Creates a new RepoDatabaseValidator.
     * 
     * @param jdbc jdbc url
     * @param user userName for db
     * @param password password for db
     * @param driverClass class name of driver class
     * @param invalidMessage the message if the settings are invalid
     */
    public RepoDatabaseValidator( String jdbc, String user, String password, String driverClass, String invalidMessage )
    {
        this.invalidMessage = invalidMessage;
        this.driverClass = driverClass;
        this.jdbc = jdbc;
        this.user = user;
        this.password = password;
        if( this.driverClass == null )
        {
            this.driverClass = "";
        }
        if( this.jdbc == null )
        {
            this.jdbc = "";
        }
        if( this.user == null )
        {
            this.user = "";
        }
        if( this.password == null )
        {
            this.password = "";
        }
    }

    /**
     * Validates the settings.
     * 
     * @return null if the settings are correct, an error message otherwise.
     */
    public String validateSettings() {

        try
        {
            // Both the bare URL and the joined four-part form, which is the format the URI
            // constructor parses, must be valid URIs; a syntax error returns its message cut to
            // 200 characters.
            new URI( jdbc );
            new URI( jdbc + JDBC_INFO_DELIMITER + user + JDBC_INFO_DELIMITER + BaseUtils.encrypt( password ) + JDBC_INFO_DELIMITER + driverClass );
        }
        catch( URISyntaxException e )
        {
            return cutString( e.getMessage() );
        }
        if( jdbc.length() > 0 )
        {
            Connection connection = null;

            Driver driver = null;

            Properties afProp = new Properties();

            // Only non-empty credentials go into the properties, so the driver never receives
            // empty user or password entries.
            if( user.length() > 0 )
            {
                afProp.put( "user", user );
            }

            if( password.length() > 0 )
            {
                afProp.put( "password", password );
            }

            try
            {
                if( driverClass.length() > 0 )
                {
                    try
                    {
                        // Any failure to load or instantiate the named class is caught as a
                        // Throwable and reported as class name plus message; this includes a cast
                        // failure when the class is not a Driver.
                        driver = (Driver)LoaderUtils.classForName( driverClass ).newInstance();
                    }
                    catch( Throwable e )
                    {
                        return cutString( e.getClass().getName() + ": " + e.getMessage() );
                    }
                }
                if( driver != null )
                {
                    // A directly loaded driver is asked itself instead of DriverManager; under
                    // JDBC, connect returns null when the driver does not accept the URL, which
                    // leads to the invalid-message branch below.
                    connection = driver.connect( jdbc, afProp );
                }
                else
                {
                    connection = DriverManager.getConnection( jdbc, afProp );
                }
                if( connection != null )
                {

                    return null;
                }
                else
                {
                    return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
                }
            }
            catch( SQLException ex )
            {
                return cutString( ex.getMessage() );
            }
            finally
            {
                // The connection serves only as a probe, so it is closed whenever one was opened,
                // and errors while closing are ignored so they cannot replace the result.
                if( connection != null )
                {
                    try
                    {
                        connection.close();
                    }
                    catch( SQLException ex )
                    {
                    }
                }
            }
        }
        else
        {
            return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
        }
    }

    /**
     * Helper method to cut a String on a specific size.
     * 
     * @param in The String which might be cut.
     * @return The cut String
     */
    private String cutString( String in ) {
        // Caps messages at 200 characters and passes null through unchanged.
        if( in != null && in.length() > 200 )
        {
            return in.substring( 0, 200 );
        }
        return in;
    }

}
