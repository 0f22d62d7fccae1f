package com.inet.report.config.datasource.widget;

import com.inet.report.RDC;
import com.inet.report.ReportViewerSupport;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.XmlNode;
import com.inet.report.config.datasource.XmlNodeList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class allow the access to JDBC information (URL, driver class name). It
 * reads the JDBC informations from xml files and creates a internal database.
 */
public final class DriverRegistry {

    /**
     * Filled lazily by loadDrivers. It stays null until the first lookup, and after a load attempt
     * it is never null, even if loading failed.
     */
    private static DriverInfo[] di = null;

    /**
     * Captured once at class load, so a later change of the default locale does not affect
     * readText.
     */
    private static String language = Locale.getDefault().getLanguage();

    // class used to locate the resources
    final static Class resourceClass = new DriverRegistry().getClass();

    /**
     * This Method returns all known JDBC drivers. On the first call it reads
     * all drivers from the xml files
     * 
     * @return an array of DriverInfos or an empty array, never null
     */
    public static DriverInfo[] getDrivers() {
        // There is no synchronization, so concurrent first calls may each run loadDrivers; the
        // last one to finish sets di.
        if( di == null ) {
            loadDrivers();
        }
        return di;
    }

    /**
     * Returns the driver that matches the given data source configuration.
     * 
     * @param dataSourceConfig the data source configuration
     * @return the matching driver or null
     */
    public static DriverInfo findDriver( DataSourceConfiguration dataSourceConfig ) {

        if( di == null ) {
            loadDrivers();
        }

        DriverInfo ret = null;
        int points = -1;
        // A candidate must match both the driver class name and the URL template exactly before it
        // is scored.
        for( int i = 0; i < di.length; i++ ) {
            DriverInfo driver = di[i];
            if( driver.getDriverClassName().equals( dataSourceConfig.getDriverClassname() ) ) {

                if( driver.getUrl().equals( dataSourceConfig.getUrl() ) ) {

                    int p;
                    // Only a driver with a higher score replaces the previous candidate, so among
                    // equal matches the one found first in the index order is returned.
                    if( ( p = matchScore( driver, dataSourceConfig ) ) > points ) {
                        ret = driver;
                        points = p;
                    }
                }
            }
        }
        return ret;
    }

    /*
     * Matches the driver with the property string. This method compare the
     * database classname and all other parameters.
     * 
     * @param driver
     * 
     * @param dataSourceConfig
     * 
     * @return score of matching, -1 if the driver don't match,
     *         range of scores 0..100
     * @see #findDriver(DataSourceConfiguration)
     */
    private static int matchScore( DriverInfo driver, DataSourceConfiguration dataSourceConfig ) {
        // Scores range from 0 to 100, or -1 when the driver is rejected.
        int points = 0;

        String dbName = null;
        DriverParameter dp;
        // Only the first parameter named databaseClassName is considered; its default value names
        // the database class this driver expects.
        for( int parIndex = 0; parIndex < driver.getParameterCount(); parIndex++ ) {
            dp = driver.getParameter( parIndex );

            if( dp.getName().equals( "databaseClassName" ) ) {
                dbName = dp.getDefaultValue();
                break;
            }
        }
        // A blank or missing databaseClassName imposes no constraint, so the driver stays eligible
        // for any database class.
        if( dbName != null && dbName.trim().length() != 0 ) {
            if( !dbName.equals( dataSourceConfig.getDatabaseClassname() ) ) {
                // the database classname don't match
                return -1;
            }
        }

        // search for all driver specific properties in driver paramters
        String[] dsParNames = dataSourceConfig.getDriverSpecificProperties();
        // Collects the names from both the normal and the inetproperties parameters, because
        // getParameter spans both lists.
        String[] drivParNames = new String[driver.getParameterCount()];
        for( int parIndex = 0; parIndex < driver.getParameterCount(); parIndex++ ) {
            dp = driver.getParameter( parIndex );
            drivParNames[parIndex] = dp.getName();
        }

        int matchParameter = 0;
        for( int dsIndex = 0; dsIndex < dsParNames.length; dsIndex++ ) {
            String drivPar = dsParNames[dsIndex];
            for( int i = 0; i < drivParNames.length; i++ ) {
                // The break counts each configuration property at most once, even if several
                // driver parameters share its name.
                if( drivPar.equals( drivParNames[i] ) ) {
                    matchParameter++;
                    break;
                }
            }
        }

        // points is the matchParametern divided by the parameters from the
        // datasource parameter
        points = dsParNames.length == 0 ? 0 : matchParameter * 100 / dsParNames.length;

        return points;
    }

    /**
     * This method returns the driver with the given name or null
     * 
     * @param name the name of the driver to be returned
     * @return DriverInfo
     */
    public static DriverInfo getDriverByName( String name ) {
        if( di == null ) {
            loadDrivers();
        }

        for( int i = 0; i < di.length; i++ ) {
            // Exact and case-sensitive comparison; a null name never matches, because getName
            // never returns null.
            if( di[i].getName().equals( name ) ) { return di[i]; }
        }
        return null;
    }

    /*
     * This method parses a parameter group an his parameters and
     * languagespecific settings.
     */
    private static void parseParamGroup( XmlNode root, DriverInfo newDI ) {
        // The group name decides which list the parameters land in (see DriverInfo.addParameter)
        // and is used for duplicate lookups.
        String grpName = root.getAttribute( "name" );
        XmlNodeList children = root.getChildren();

        // get groupname
        String groupDisplayName = null;
        // Only the first displayname child names the group; it must be read before the param loop,
        // because every new parameter stores it.
        for( Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode node = (XmlNode)it.next();

            if( node.getName().equals( "displayname" ) ) {
                groupDisplayName = readText( node );

                break;
            }
        }
        // get all parameters and their settings
        for( int j = 0; j < children.size(); j++ ) {
            XmlNode node = children.get( j );

            if( node.getName().equals( "param" ) ) {
                String propName = node.getAttribute( "name" );
                String propType = node.getAttribute( "type" );
                String defaultValue = node.getAttribute( "default" );

                DriverParameter dp;

                // find the parameter in driver information
                if( ( dp = newDI.findParameter( grpName, propName ) ) == null ) {
                    // if not found then add the parameter
                    dp = new DriverParameter( propName, grpName, groupDisplayName, propType, defaultValue );

                    newDI.addParameter( dp );
                } else {
                    // On a redefinition only the default value is replaced; the type and group
                    // display name of the first definition are kept.
                    dp.setDefaultValue( defaultValue );
                }
                // read child nodes of the parameter
                XmlNodeList pChildren = node.getChildren();
                for( int k = 0; k < pChildren.size(); k++ ) {
                    XmlNode n = pChildren.get( k );

                    if( n.getName().equals( "displayname" ) ) {

                        // The parameter's display name is stored as its value.
                        dp.setValue( readText( n ) );

                        // parse options
                    } else if( n.getName().equals( "value" ) ) {
                        // Each value node is one option: its key attribute maps to the localized
                        // displayname of that node.
                        String key = n.getAttribute( "key" );

                        XmlNodeList optChildren = n.getChildren();
                        for( int l = 0; l < optChildren.size(); l++ ) {
                            XmlNode optNode = optChildren.get( l );
                            if( optNode.getName().equals( "displayname" ) ) {

                                dp.addOption( key, readText( optNode ) );
                            }
                        }
                    } else if( n.getName().equals( "help" ) ) {
                        dp.setHelp( readText( n ) );
                    }
                }
            }
        }
    }

    /*
     * This method returns the corresponding text of a language specific entry
     * eg. <de>text</de>. It searches a child node with the language
     * abbreviation. If it not exists the default (text) value of the node is
     * returned.
     * 
     * @param node the node with a #PCDATA eg.
     * <node>Heading<de>Überschrift</de></node>
     * 
     * @return the text or an empty string if no #PCDATA exists
     */
    private static String readText( XmlNode node ) {
        String text = null;
        XmlNodeList children = node.getChildren();

        // try to find the node with the language specific text
        for( int j = 0; j < children.size(); j++ ) {
            XmlNode n = children.get( j );
            // There is no break, so if several children carry the language tag, the last one wins.
            if( n.getName().equals( language ) ) {
                text = n.getText();
            }
        }
        // if not found take default text
        if( text == null ) {
            // Falls back to the node's own text when the current locale has no child.
            text = node.getText();
        }
        return text != null ? text : "";
    }

    /*
     * This method loads all available XML driver data into the driver array. You must
     * change this method if you want a different source for the driver data.
     */
    private static void loadDrivers() {

        com.inet.report.config.datasource.XmlParser xmlParser = new com.inet.report.config.datasource.XmlParser();
        // Drivers that were parsed before an IOException are still published by the finally block.
        ArrayList drivers = new ArrayList();

        try {
            // open index
            URL url;

            // The index is looked up relative to the package of this class, while the stylesheets
            // are looked up through the RDC class loader.
            if( ( url = resourceClass.getResource( "StyleSheetIndex.txt" ) ) == null ) {
                if( ReportViewerSupport.isWarningEnabled() ) {
                    ReportViewerSupport.logError( "Can't find 'StyleSheetIndex.txt'" );
                }
                // This return still runs the finally block, so di becomes an empty array and there
                // is no retry.
                return;
            }

            BufferedReader br = new BufferedReader( new InputStreamReader( url.openStream() ) );
            ArrayList index = new ArrayList();
            String line = null;
            while( ( line = br.readLine() ) != null ) {
                index.add( line );
            }

            // run through all entries
            for( int idxLine = 0; idxLine < index.size(); idxLine++ ) {
                // Only lines ending in .xml are treated as driver files; other lines in the index
                // are skipped.
                if( ( (String)index.get( idxLine ) ).endsWith( ".xml" ) ){

                    // find stylesheet
                    if( ( url = RDC.getClassLoader().getResource(
                            "com/inet/report/config/datasource/stylesheets/" + index.get( idxLine ) ) ) == null ) {
                    if( ReportViewerSupport.isWarningEnabled() ) {
                        ReportViewerSupport.logError( "Can't find " + index.get( idxLine ) );
                    }
                    continue;
                }

                // parse the xml file
                XmlNode root = xmlParser.parse( url.openStream() );

                // Only documents whose root element is Driver become DriverInfo entries.
                if( root.toString().startsWith( "<Driver " ) ) {
                    String nam = root.getAttribute( "name" );
                    String cname = root.getAttribute( "class" );
                    String varurl = root.getAttribute( "url" );
                    String company = root.getAttribute( "company" );
                    DriverInfo newDI = new DriverInfo( nam, cname, company, varurl );
                    drivers.add( newDI );

                    // load help file and add the string
                    String helpDocName = root.getAttribute( "help" );
                    if( helpDocName != null && helpDocName.length() > 0 ) {
                        InputStream inStream = null;
                        String language = java.util.Locale.getDefault().getLanguage(), country = java.util.Locale
                                .getDefault().getCountry();

                        // Locale fallback order: name_lang_COUNTRY.ext, then name_lang.ext, then
                        // the plain name. For example, "help.html" with de/DE tries
                        // "help_de_DE.html" first. Only the last dot is replaced.
                        if( ( inStream = openResource( replaceToken( helpDocName, ".", "_" + language + "_" + country + "." ) ) ) == null ) {
                            inStream = openResource( replaceToken( helpDocName, ".", "_" + language + "." ) );
                        }
                        if( inStream == null ) inStream = openResource( helpDocName );

                        if( inStream != null ) {
                            ByteArrayOutputStream helpBytes = new ByteArrayOutputStream();
                            byte[] readBuffer = new byte[4096];
                            int len;
                            while( ( len = inStream.read( readBuffer ) ) != -1 ) {
                                helpBytes.write( readBuffer, 0, len );
                            }
                            newDI.setHelpText( new String( helpBytes.toByteArray() ) );
                        }
                    }
                    // add inet properties
                    URL inetUrl = RDC.getClassLoader().getResource(
                            "com/inet/report/config/datasource/stylesheets/inetproperties.xml" );
                    if( inetUrl == null ) {
                        if( ReportViewerSupport.isWarningEnabled() ) {
                            ReportViewerSupport.logError( "Can't find inetproperties.xml" );
                        }
                    } else {
                        XmlNode inetRoot = xmlParser.parse( inetUrl.openStream() );
                        if( inetRoot.getName().equals( "paramgroup" ) ) {
                            parseParamGroup( inetRoot, newDI );
                        }
                    }
                    XmlNode child;
                    XmlNodeList children = root.getChildren();
                    for( int i = 0; i < children.size(); i++ ) {
                        child = children.get( i );
                        if( child.getName().equals( "description" ) ) {
                            newDI.setDescription( readText( child ) );
                        }
                        if( child.getName().equals( "paramgroup" ) ) {
                            parseParamGroup( child, newDI );
                        }
                    }
                }
                }
            }
        } catch( IOException e ) {
            e.printStackTrace();
            return;
        } finally {
            // convert the ArrayList to a array
            di = new DriverInfo[drivers.size()];
            drivers.toArray( di );
        }

    }

    /*
     * This method open a resource via it's name (use also in web environments).
     * 
     * @param name Implies also the resource name and path.
     * 
     * @return Returns an inputstream or null
     */
    private final static InputStream openResource( String name ) {
        InputStream inputStream = null;
        try {
            // A missing resource makes getResource return null, and the resulting exception
            // triggers the file-system fallback.
            inputStream = resourceClass.getResource( name ).openStream();
        } catch( Throwable t ) {
            try {
                // Returns null when neither the class resource nor a file with that name can be
                // opened; all errors are swallowed.
                inputStream = new FileInputStream( name );
            } catch( Throwable tt ) {}
        }
        return inputStream;
    }

    /*
     * This method replace the last occurrence of a token in a string.
     * 
     * @param subject The source string
     * 
     * @param token The token to find
     * 
     * @param content The content to replace the token
     * 
     * @return Returns the string with the replaced token
     */
    private final static String replaceToken( String subject, String token, String content ) {
        int index;
        // The search ignores case, but the replacement is spliced into the original string, so the
        // case of the rest of the string is kept.
        if( ( index = subject.toUpperCase().lastIndexOf( token.toUpperCase() ) ) != -1 ) {
            subject = subject.substring( 0, index ).concat( content ).concat(
                    subject.substring( index + token.length(), subject.length() ) );
        }
        return subject;
    }
}
