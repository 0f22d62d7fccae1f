package com.inet.remote.gui.modules.login;

import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class handles the login and password storeage
 */
public class PasswordStore
{

    private String password;

    private boolean loadFailed;

    /**
     * Load the password from the configuration file <code>remotelogin.xml</code>
     */
    protected void loadPassword()
    {
        File userfile = new File( "remotelogin.xml" );
        loadFailed = false;
        if( userfile.exists() )
        {
            DocumentBuilder builder;
            Document doc;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // the configuration file needs no DTD, so external entities are refused
                factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
                builder = factory.newDocumentBuilder();
                doc = builder.parse( userfile );
                NodeList nodes = doc.getDocumentElement().getElementsByTagName( "password" );

                Node node = nodes.item( 0 );
                if( node != null )
                {
                    NamedNodeMap attributes = node.getAttributes();
                    if( attributes != null )
                    {
                        for( int i = 0; i < attributes.getLength(); i++ )
                        {
                            Node aNode = attributes.item( i );
                            if( aNode.getNodeName().equalsIgnoreCase( "value" ) )
                            {
                                this.password = aNode.getNodeValue().trim();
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
                loadFailed = true;
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Returns if a password is specified in the configuration file
     *
     * @return true if a password is specified in the configuration
     */
    protected boolean hasPassword()
    {
        return loadFailed || (this.password != null && this.password.length() > 0);
    }

    /**
     * Set a new Password. This will first store the old password and set the
     * new password or reset the old password if an error occoured
     *
     * @param newPassword the new password to store
     * @return not <code>null</code> if an error occoured
     */
    protected Exception setPassword( String newPassword )
    {
        if( newPassword == null || newPassword.trim().length() == 0 )
        {
            return new IllegalArgumentException( "NULL or emtpy password not allowed" );
        }

        this.password = newPassword;
        return saveConfigFile();
    }

    /**
     * This method check, if the password matches.
     *
     * @param enteredPassword the password entered by the user
     * @return <code>true</code> if they match
     */
    protected boolean checkPassword( String enteredPassword )
    {
        if( loadFailed )
        {
            return false;
        }
        try
        {
            return enteredPassword.equals( Encryption.decodePassword( this.password ) );
        }
        catch( IOException e )
        {
            // no password stored in the encoded form: no entry matches it
            return false;
        }
    }

    /**
     * Write the configuration to the configuration file
     *
     * @return <code>null</code> if saving was successfull
     */
    private Exception saveConfigFile()
    {
        // make a backup file;
        File configFile = new File( "remotelogin.xml" );
        File backupFile = new File( "remotelogin.xml.backup" );
        if( configFile.exists() )
        {
            if( !configFile.renameTo( backupFile ) )
            {
                return new IOException( "Creating backup failes" );
            }
        }

        // save the config file
        configFile = new File( "remotelogin.xml" );
        PrintWriter pto = null;
        boolean hasError = false;
        try
        {
            pto = new PrintWriter( configFile, "UTF-8" );

            pto.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
            pto.print( "<remoteinterface>\n" );
            pto.print( "\t<password" );
            pto.print( " value=\"" );
            String escapedPassword = this.password;
            pto.print( escapedPassword );
            pto.print( "\" " );
            pto.print( "/>\n" );

            pto.print( "</remoteinterface>" );
            pto.close();
            if( pto.checkError() )
            {
                hasError = true;
                IOException e = new IOException( "Writing remotelogin.xml failed" );
                BaseUtils.printStackTrace( e );
                return e;
            }
        }
        catch( FileNotFoundException e )
        {
            hasError = true;
            BaseUtils.printStackTrace( e );
            return e;
        }
        catch( UnsupportedEncodingException e )
        {
            hasError = true;
            BaseUtils.printStackTrace( e );
            return e;
        }
        finally
        {
            if( pto != null )
            {
                pto.close();
            }
            if( hasError )
            {
                if( configFile.exists() )
                {
                    configFile.delete();
                }
                if( backupFile.exists() )
                {
                    backupFile.renameTo( configFile );
                }
            }
        }
        // delete the backup if configuration file is written
        if( backupFile.exists() )
        {
            backupFile.delete();
        }
        return null;
    }// saveConfigFile ends
}
