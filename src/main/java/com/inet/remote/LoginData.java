/*
 * Reads and writes the password of the remote interface as an XML file. readLoginInformation
 * parses the document at loginUrl and keeps the trimmed value attribute of its first password
 * element; setPassword stores the result of BaseUtils.encrypt and rewrites remotelogin.xml in
 * configDir. isCorrectPassword compares a given password with BaseUtils.decrypt of the stored
 * value. The loadFailed flag, set when reading fails for a reason other than a missing file, makes
 * isPasswordSet answer true and isCorrectPassword answer false. Saving first moves the existing
 * file to a backup and moves it back if writing fails.
 */
package com.inet.remote;

import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stores the login information of the remote interface.
 */
public class LoginData implements Serializable
{
    /**
     * Holds the value read from the file or returned by BaseUtils.encrypt; null until one of them
     * sets it.
     */
    private String password;

    private boolean loadFailed;

    private final URL loginUrl;

    private final File configDir;

    public LoginData( URL url, File configDirectory )
    {
        this.loginUrl = url;
        this.configDir = configDirectory;
    }

    /**
     * Reads a login.
     */
    public void readLoginInformation()
    {
        // With a null URL nothing is read, so both password and loadFailed keep their values.
        if( loginUrl != null )
        {
            InputStream is = null;
            try
            {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try
                {
                    // the login file has no DTD, so no external entities are resolved
                    documentBuilderFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
                }
                catch( ParserConfigurationException e )
                {
                    // feature not supported by this parser
                }
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                is = loginUrl.openStream();
                Document nextDocument = documentBuilder.parse( is );
                Element nextElement = nextDocument.getDocumentElement();

                // Only the first password element anywhere below the root counts; item(0) gives
                // null when there is none, which leaves password unchanged.
                Node nextPassword = nextElement.getElementsByTagName( "password" ).item( 0 );
                if( nextPassword != null )
                {
                    NamedNodeMap actLoginNode = nextPassword.getAttributes();
                    if( actLoginNode != null )
                    {
                        for( int i = 0; i < actLoginNode.getLength(); i++ )
                        {
                            final Node actNode = actLoginNode.item( i );
                            // The attribute name is matched ignoring case, so "Value" or "VALUE"
                            // is also taken.
                            if( actNode.getNodeName().equalsIgnoreCase( "value" ) )
                            {
                                password = actNode.getNodeValue().trim();
                            }
                        }
                    }
                }
            }
            catch( ParserConfigurationException e )
            {
                loadFailed = true;
                BaseUtils.printStackTrace( e );
            }
            catch( SAXException e )
            {
                loadFailed = true;
                BaseUtils.printStackTrace( e );
            }
            catch( IOException e )
            {
                // Assigned, not combined, so a missing file resets loadFailed to false and
                // isPasswordSet then depends on the password field alone.
                loadFailed = !( e instanceof FileNotFoundException );
                BaseUtils.printStackTrace( e );
            }
            finally
            {
                if( is != null )
                {
                    try
                    {
                        is.close();
                    }
                    catch( IOException e )
                    {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Check if the password is set.
     * 
     * @return true = set, false = not set
     */
    public boolean isPasswordSet()
    {
        // && binds tighter than ||, so this is true whenever loading failed and otherwise only for
        // a non-empty password; loadFailed false with password "" gives false.
        return loadFailed || password != null && password.length() > 0;
    }

    /**
     * Sets the new password and store in configuration file.
     * 
     * @param newPassword the password to set
     * @return the occurred exception or null otherwise.
     */
    public Exception setPassword( String newPassword )
    {
        String encrypt = BaseUtils.encrypt( newPassword );
        // The check runs on the encrypted result; on failure the field keeps its old value and
        // nothing is written.
        if( encrypt == null || encrypt.trim().length() == 0 )
        {
            return new IllegalArgumentException( "NULL or emtpy password not allowed" );
        }
        // Set before saving, so the field holds the new value even when saveLoginFile returns an
        // exception.
        password = encrypt;
        return saveLoginFile();
    }

    /**
     * Checks if the password is correct.
     * 
     * @param givenPassword the password to check
     * @return true = same, false = not same
     */
    public boolean isCorrectPassword( String givenPassword )
    {
        // After a failed load every password is rejected; a null givenPassword throws a
        // NullPointerException.
        return !loadFailed && givenPassword.equals( BaseUtils.decrypt( password ) );
    }

    private Exception saveLoginFile()
    {
        File target = new File( configDir, "remotelogin.xml" );
        File backup = new File( configDir, "remotelogin.xml.backup" );
        // If the rename fails, the method returns before writing, so the old file stays untouched.
        if( target.exists() && !target.renameTo( backup ) )
        {
            return new IOException( "Creating backup failes" );
        }

        File file = new File( configDir, "remotelogin.xml" );

        PrintWriter out = null;
        boolean error = false;
        try
        {
            // PrintWriter keeps write errors to itself, so checkError after close is the only
            // place they show up.
            out = new PrintWriter( file, "UTF-8" );
            out.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
            out.print( "<remoteinterface>\n" );

            out.print( "\t<password" );
            out.print( " value=\"" );
            out.print( password );
            out.print( "\" " );
            out.print( "/>\n" );

            out.print( "</remoteinterface>" );
            out.close();
            if( out.checkError() )
            {
                error = true;
                IOException e = new IOException( "Writing remotelogin.xml failed" );
                BaseUtils.printStackTrace( e );
                return e;
            }

        }
        catch( FileNotFoundException e )
        {
            error = true;
            BaseUtils.printStackTrace( e );
            return e;
        }
        catch( UnsupportedEncodingException e )
        {
            error = true;
            BaseUtils.printStackTrace( e );
            return e;
        }
        finally
        {
            if( out != null )
            {
                out.close();
            }
            // On any error the partly written file is deleted and the backup renamed back,
            // restoring the previous login file.
            if( error )
            {
                if( file.exists() )
                {
                    file.delete();
                }
                if( backup.exists() )
                {
                    // restore the file
                    backup.renameTo( file );
                }
            }
        }

        // Reached only after a successful write; removing the backup leaves just the new file in
        // configDir.
        if( backup.exists() )
        {
            // remove the backup file
            backup.delete();
        }
        return null;
    }

}
