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
 * Validator of the repository database. This validator is called from the UI if some parameter for the repository database are changed. The UI is only here a view
 * and doesn't contains the validation logic.
 *
 */
public class RepoDatabaseValidator
{

    /**
     * Delimiter of multiple information in a single string.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    private String user = "";

    private String password = "";

    private String jdbcUrl = "";

    private String driverClass = "";

    private final String fallbackMessage;

    /**
     * @param uriFileInfo the filr info
     * @param fallbackMessage a default message
     */
    public RepoDatabaseValidator( URI uriFileInfo, String fallbackMessage )
    {
        this.fallbackMessage = fallbackMessage;
        String dataBaseInfo = new String( uriFileInfo.toString() );
        for( int i = 3; i > 0; i-- )
        { //driverClass, pwd, user, url
            int posEnd = dataBaseInfo.lastIndexOf( JDBC_INFO_DELIMITER );
            if( posEnd != -1 )
            {
                String data = dataBaseInfo.substring( posEnd + 1 );
                dataBaseInfo = dataBaseInfo.substring( 0, posEnd );
                switch( i )
                {
                    case 1:
                        user = data;
                        jdbcUrl = dataBaseInfo;
                        break;
                    case 2:
                        password = BaseUtils.decrypt( data );
                        break;
                    case 3:
                        driverClass = data;
                        break;
                }
            }
        }
    }

    /**
     * @param url the jdbc URL
     * @param user the database user
     * @param decryptedPassword the password
     * @param driver the class
     * @param fallbackMessage a default message
     */
    public RepoDatabaseValidator( String url, String user, String decryptedPassword, String driver, String fallbackMessage )
    {
        this.fallbackMessage = fallbackMessage;
        this.driverClass = driver;
        this.jdbcUrl = url;
        this.user = user;
        this.password = decryptedPassword;
        // the data can be null.
        if( this.driverClass == null )
        {
            this.driverClass = "";
        }
        if( this.jdbcUrl == null )
        {
            this.jdbcUrl = "";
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
     * Validate the setting to connect to the repository database.
     *
     * @return null if no error occurs. Other wise a message that the caller can show to the user.
     */
    public String validateSettings()
    {
        try
        {
            // is a parseable uri. it contains no whitespace for example
            new URI( jdbcUrl );
            new URI( jdbcUrl + JDBC_INFO_DELIMITER + user + JDBC_INFO_DELIMITER + BaseUtils.encrypt( password ) + JDBC_INFO_DELIMITER + driverClass );
        }
        catch( URISyntaxException e )
        {
            return truncateMessage( e.getMessage() );
        }
        if( jdbcUrl.length() > 0 )
        {
            Connection con = null;
            Driver driver = null;
            Properties info = new Properties();
            if( user.length() > 0 )
            {
                info.put( "user", user );
            }
            if( password.length() > 0 )
            {
                info.put( "password", password );
            }
            try
            {
                if( driverClass.length() > 0 )
                {
                    try
                    {
                        if( BaseUtils.updateableClassLoader != null )
                        {
                            driver = (Driver)BaseUtils.classForName( driverClass ).newInstance();
                        }
                        else
                        {
                            driver = (Driver)Class.forName( driverClass ).newInstance();
                        }
                    }
                    catch( Throwable e )
                    {
                        return truncateMessage( e.getClass().getName() + ": " + e.getMessage() );
                    }
                }
                if( driver != null )
                {
                    con = driver.connect( jdbcUrl, info );
                }
                else
                {
                    con = DriverManager.getConnection( jdbcUrl, info );
                }
                if( con != null )
                {
                    return null;
                }
                return fallbackMessage == null ? "No valid JDBC settings." : fallbackMessage;
            }
            catch( SQLException e )
            {
                return truncateMessage( e.getMessage() );
            }
            finally
            {
                if( con != null )
                {
                    try
                    {
                        con.close();
                    }
                    catch( SQLException e )
                    {
                        // can happen
                    }
                }
            }
        }

        return fallbackMessage == null ? "No valid JDBC settings." : fallbackMessage;
    }

    private String truncateMessage( String message )
    {
        if( message != null && message.length() > 200 )
        {
            return message.substring( 0, 200 );
        }
        return message;
    }

}
