package com.inet.report.config.datasource.widget;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.XMLNode;
import com.inet.report.config.datasource.XMLNodeList;
import com.inet.report.config.datasource.XMLParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DriverStyleSheetFactory {

    /**
     * The field information support a string in the prop file.
     */
    public final static int PROPERTY_TYPE_STRING = 1;

    /**
     * The field information support an integer in the prop file.
     */
    public final static int PROPERTY_TYPE_INTEGER = 2;

    /**
     * The field information support a boolean in the prop file.
     */
    public final static int PROPERTY_TYPE_BOOLEAN = 3;

    /**
     * The field information support a path in the prop file.
     */
    public final static int PROPERTY_TYPE_FILE = 4;

    /**
     * The field information support a path in the prop file.
     */
    public final static int PROPERTY_TYPE_FILE_LIB = 5;

    /**
     * the field information get a choice box to help the user choice a catalog
     * file.
     */
    public final static int PROPERTY_TYPE_SEARCH_CATALOG = 6;

    /**
     * the field information get string representation but in the UI with * for
     * contents. This kind of information is able for password field.
     */
    public static final int PROPERTY_TYPE_PASSWORD = 7;

    /**
     * the field information get string representation but in the UI with a
     * button to change the folder.
     */
    public static final int PROPERTY_TYPE_FOLDER = 8;

    /**
     * Defines whether hidden parameter is being processed
     */
    public static final int PROPERTY_TYPE_HIDDEN = 9;

    private static final String DEFAULT_DRIVER = "DefaultDriver";

    private DriverStyleSheet[] driverStyleSheets = null;

    private final String currentLanguage;

    // contains for each language a DriverStyleSheetFactory, because the display name could be changed
    private static Map<String, DriverStyleSheetFactory> instances = new HashMap<String, DriverStyleSheetFactory>();

    // instances are only created by getInstance
    private DriverStyleSheetFactory( Locale locale ) {
        String language = locale.getLanguage();
        // Cuts the language at the first underscore, e.g. "de_DE" becomes "de", to match the
        // language tag names used in the XML texts.
        if( language.contains( "_" ) ) {
            language = language.substring( 0, language.indexOf( '_' ) );
        }
        this.currentLanguage = language;

        loadStyles();
    }

    /**
     * To instance this object when ever you want.
     * 
     * @param locale
     *            locale of the language to retrieve the style sheet factory
     * @return The DriverStyleSheetFactory object.
     */
    public static DriverStyleSheetFactory getInstance( Locale locale ) {
        // Locking on the map makes lookup and insertion one step, so concurrent callers for the
        // same language share one instance and the constructor's loading runs once per language.
        synchronized( instances ) {
            // The cache key is the untrimmed language, while the instance itself uses the trimmed
            // form, so keys differing only after the underscore build separate but equal
            // instances.
            DriverStyleSheetFactory instance = instances.get( locale.getLanguage() );
            if( instance == null ) {
                instance = new DriverStyleSheetFactory( locale );
                instances.put( locale.getLanguage(), instance );
            }
            return instance;
        }
    }

    /**
     * To look inside each style sheet load and return it
     */
    public DriverStyleSheet[] getDriverStyleSheets() {
        // Normally already set by the constructor; this only reloads if the array is still null.
        if( driverStyleSheets == null ) {
            loadStyles();
        }
        return driverStyleSheets;
    }

    /**
     * To look inside each style sheet load and return it
     */
    public DriverStyleSheet getDriverStylesheetByDataSourceConfiguration( DataSourceConfiguration dsConfig ) {
        //If have no style sheets, then load them
        if( driverStyleSheets == null ) {
            loadStyles();
        }

        DriverStyleSheet result = null;
        int bestSofar = -1;
        for( int i = 0; i < driverStyleSheets.length; i++ ) {
            DriverStyleSheet ds = driverStyleSheets[i];
            // check if this is the correct driver classname
            if( ds.getDriverClassName().equals( dsConfig.getDriverClassname() ) ) {
                if( ds.getUrl().equals( dsConfig.getUrl() ) ) {
                    //calculate the style with the most matching vars.
                    int qualityOfMatch = calculateStyleSheetMatching( ds, dsConfig );
                    // Strictly greater keeps the earliest style sheet when two score the same, and
                    // a score of -1 never replaces the initial -1, so a database class mismatch
                    // never wins.
                    if( qualityOfMatch > bestSofar ) {
                        result = ds;
                        bestSofar = qualityOfMatch;
                    }
                }
            }
        }
        return result;
    }

    /**
     * How many class name matches? Do we have an exact or an over all match
     * 
     * @param styleSheet
     *            the style sheet to check
     * @param dsConfig
     *            the data source configuration
     * @return the quality of the match (-1 = no match, 0 >= quality of the match)
     */
    private int calculateStyleSheetMatching( DriverStyleSheet styleSheet, DataSourceConfiguration dsConfig ) {
        String defaultDbName = null;

        for( int i = 0; i < styleSheet.getPropertyCount(); i++ ) {
            DriverProperty property = styleSheet.getDriverProperty( i );
            if( property.getName().equals( "databaseClassName" ) ) {
                defaultDbName = property.getDefaultValue();
                break;
            }
        }

        //if the database type name, of the default driver, and the one
        //in the dsconfig don't match, we have no match at all
        if( defaultDbName != null && defaultDbName.trim().length() != 0 ) {
            if( !defaultDbName.equals( dsConfig.getDatabaseClassname() ) ) {
                return -1;
            }
        }

        int matches = 0;
        String[] wantedProps = dsConfig.getDriverSpecificProperties();
        String[] styleSheetPropNames = new String[styleSheet.getPropertyCount()];
        for( int i = 0; i < styleSheet.getPropertyCount(); i++ ) {
            styleSheetPropNames[i] = styleSheet.getDriverProperty( i ).getName();
        }

        for( String wantedProp : wantedProps ) {
            for( String styleSheetPropName : styleSheetPropNames ) {
                if( wantedProp.equals( styleSheetPropName ) ) {
                    matches++;
                    break;
                }
            }
        }
        // The score is the percentage of the configuration's driver-specific property names that
        // the style sheet also defines; e.g. 3 of 4 found gives 3 * 100 / 4 = 75. Integer division
        // rounds down, and an empty property array scores 0.
        return wantedProps.length == 0 ? 0 : matches * 100 / wantedProps.length;
    }

    /**
     * get the correct DriverStyle given its display name. Return null if
     * no style sheet has this display name.
     * 
     * @param displayName
     *            the display name of the style sheet
     */
    public DriverStyleSheet getDriverStylesheet( String displayName ) {
        if( driverStyleSheets == null ) {
            loadStyles();
        }

        for( int i = 0; i < driverStyleSheets.length; i++ ) {
            if( driverStyleSheets[i].getDisplayName().equals( displayName ) ) {
                return driverStyleSheets[i];
            }
        }
        return null;
    }

    /**
     * add the parameter from a XMLNodeTree to a DriverStyleSheet
     * 
     * @param node
     *            XMLNode with the parameters definitions
     * @param descriptions
     *            style sheet to add the new properties
     */
    private void addDriverPropsToStyleSheet( XMLNode node, DriverStyleSheet descriptions ) {
        String paramgroup = node.getAttributeValue( "name" );

        XMLNodeList nodeList = node.getSubNodes();
        String groupdisplayname = null;
        // The group display name is taken from the first displayname child only and is passed to
        // every property created in this group.
        for( XMLNode child : nodeList ) {
            if( child.getName().equals( "displayname" ) ) {
                groupdisplayname = getLocalizedText( child );
                break;
            }
        }
        for( int i = 0; i < nodeList.getNodeCount(); i++ ) {
            XMLNode child = nodeList.getNode( i );
            if( child.getName().equals( "param" ) ) {
                String paramname = child.getAttributeValue( "name" );
                String typename = child.getAttributeValue( "type" );
                String defaultval = child.getAttributeValue( "default" );
                // Properties are looked up by group and name, so the same name in another group
                // becomes a separate property.
                DriverProperty prop = descriptions.getDriverProperty( paramgroup, paramname );
                if( prop == null ) {
                    prop = new DriverProperty( paramname, paramgroup, groupdisplayname, typename, defaultval );
                    descriptions.addDriverProperty( prop );
                } else {
                    // use the default value instead of the old one and handle the hidden flag
                    prop.setDefaultValue( defaultval );
                    // An existing property only switches to Hidden, never back; any other type
                    // from a later definition leaves the first type in place.
                    if( "Hidden".equals( typename ) ) {
                        prop.setType( typename );
                    }
                }
                XMLNodeList specialnodelist = child.getSubNodes();
                for( int j = 0; j < specialnodelist.getNodeCount(); j++ ) {
                    XMLNode attrchild = specialnodelist.getNode( j );
                    if( attrchild.getName().equals( "displayname" ) ) {
                        prop.setDisplayName( getLocalizedText( attrchild ) );
                    } else if( attrchild.getName().equals( "value" ) ) {
                        String key = attrchild.getAttributeValue( "key" );

                        XMLNodeList valueintnodelist = attrchild.getSubNodes();
                        for( int k = 0; k < valueintnodelist.getNodeCount(); k++ ) {
                            XMLNode valueintchild = valueintnodelist.getNode( k );
                            if( valueintchild.getName().equals( "displayname" ) ) {
                                prop.setValueChoiceEntry( key, getLocalizedText( valueintchild ) );
                            }
                        }
                    } else if( attrchild.getName().equals( "help" ) ) {
                        prop.setHelp( getLocalizedText( attrchild ) );
                    }
                }
            }
        }
    }

    private String getLocalizedText( XMLNode node ) {
        String result = null;
        XMLNodeList subNodes = node.getSubNodes();
        for( int i = 0; i < subNodes.getNodeCount(); i++ ) {
            XMLNode text = subNodes.getNode( i );
            // If several sub nodes carry the current language, the last one wins. Without any, the
            // node's own value is used, and an empty string is returned rather than null.
            if( text.getName().equals( currentLanguage ) ) {
                result = text.getValue();
            }
        }
        if( result == null ) {
            result = node.getValue();
        }
        if( result == null ) {
            result = "";
        }
        return result;
    }

    private void loadStyles() {
        Enumeration<URL> urls;
        List<DriverStyleSheet> list = new ArrayList<DriverStyleSheet>();
        try {
            ClassLoader loader = LoaderUtils.getUpdateableClassLoader();
            urls = loader.getResources( "com/inet/report/config/datasource/widget/StyleSheetIndex.txt" );
            if( !urls.hasMoreElements() ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Can't find 'StyleSheetIndex.txt'" );
                }
                return;
            }
            Exception ex = null;
            // Every index file found on the class path is read, so several jars can each
            // contribute style sheets. A failure in one index is logged and the rest are still
            // read; only the last exception is logged again with its trace.
            while( urls.hasMoreElements() ) {
                URL url = urls.nextElement();
                try {
                    BufferedReader in;
                    in = new BufferedReader( new InputStreamReader( url.openStream() ) );
                    String file;
                    while( (file = in.readLine()) != null ) {
                        loadStyle( file, list );
                    }
                    in.close();
                } catch( Exception e ) {
                    ex = e;
                    BaseUtils.error( url + " - " + e );
                }
            }
            if( ex != null ) {
                BaseUtils.error( ex );
            }
        } catch( Exception e ) {
            BaseUtils.error( e );
        } finally {
            // Runs in finally so the array is always assigned, even when the index is missing or
            // reading fails; callers then see a possibly empty array rather than null and do not
            // retry loading on every call.
            driverStyleSheets = new DriverStyleSheet[list.size()];
            list.toArray( driverStyleSheets );
        }
    }

    private void loadStyle( String styleXml, List<DriverStyleSheet> list ) {
        try {
            // Lines of the index that do not name an .xml file, such as blank lines, are ignored.
            if( !styleXml.endsWith( ".xml" ) ) {
                return;
            }
            URL url = LoaderUtils.getUpdateableClassLoader().getResource(
                "com/inet/report/config/datasource/stylesheets/" + styleXml );

            if( url == null ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Can't find " + styleXml );
                }
                return;
            }
            XMLParser parser = new XMLParser();
            XMLNode styleSheet = parser.parseXML( url.openStream() );
            // Only documents whose root element is Driver are treated as style sheets; other XML
            // files named in the index are skipped silently.
            if( !styleSheet.toString().startsWith( "<Driver " ) ) {
                return;
            }
            String name = styleSheet.getAttributeValue( "name" );
            String clazz = styleSheet.getAttributeValue( "class" );
            String uri1 = styleSheet.getAttributeValue( "url" );
            String company = styleSheet.getAttributeValue( "company" );
            // The first style sheet loaded under a display name wins; later files with the same
            // name are skipped, so index order decides which definition is used.
            for( int i = 0; i < list.size(); i++ ) {
                DriverStyleSheet all = list.get( i );
                if( all.getDisplayName().equals( name ) ) {
                    return;
                }
            }
            DriverStyleSheet styleSheetResult = new DriverStyleSheet( name, clazz, company, uri1 );
            list.add( styleSheetResult );
            String helpfile = styleSheet.getAttributeValue( "help" );
            if( helpfile != null && helpfile.length() > 0 ) {
                InputStream is = null;
                //try to localize the help
                String lang = Locale.getDefault().getLanguage();
                String region = Locale.getDefault().getCountry();

                String helpfile1 = replaceFileName( helpfile, ".", "_" + lang + "_" + region + "." );
                is = getFileStream( helpfile1 );
                if( is == null ) {
                    //file not found, try a less specific locale
                    helpfile1 = replaceFileName( helpfile, ".", "_" + lang + "." );
                    is = getFileStream( helpfile1 );
                }
                if( is == null ) {
                    //file still not found, try the default file
                    is = getFileStream( helpfile );
                }
                //check if we found at least one file
                if( is != null ) {
                    styleSheetResult.addHelp( IOFunctions.readAsciiString( is ) );
                }
            }

            // The shared property file is merged before the driver's own parameter groups, so a
            // driver group that repeats a parameter overrides its default value and its display
            // texts.
            url = LoaderUtils.getUpdateableClassLoader().getResource(
                "com/inet/report/config/datasource/stylesheets/inetproperties.xml" );
            if( url == null ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Can't find inetproperties.xml" );
                }
            } else {
                XMLNode inetConfig = parser.parseXML( url.openStream() );
                if( inetConfig.getName().equals( "paramgroup" ) ) {
                    addDriverPropsToStyleSheet( inetConfig, styleSheetResult );
                }
            }

            XMLNodeList tree = styleSheet.getSubNodes();
            for( int i = 0; i < tree.getNodeCount(); i++ ) {
                XMLNode child = tree.getNode( i );
                if( child.getName().equals( "description" ) ) {
                    styleSheetResult.setDescription( getLocalizedText( child ) );
                }
                if( child.getName().equals( "paramgroup" ) ) {
                    addDriverPropsToStyleSheet( child, styleSheetResult );
                }
            }
        } catch( Exception e ) {
            BaseUtils.error( "Error Loading Driver Style:" + styleXml );
            BaseUtils.error( e );
        }
    }

    /**
     * Helper method which returns the InputStream of a given file path
     * 
     * @param file
     *            the file path
     * @return InputStream for the given file path or null
     */
    private final InputStream getFileStream( String file ) {
        InputStream is = null;
        // A missing resource makes getResource return null and the call throws, which falls
        // through to reading the path from the file system; if both fail the result is null.
        try {
            is = getClass().getResource( file ).openStream();
        } catch( Throwable t ) {
            try {
                is = new FileInputStream( file );
            } catch( Throwable e ) {
                //ignore it already set to null
            }
        }
        return is;
    }

    /**
     * Helper method which searches case-insensitively for the last occurrence
     * of a given search string and replaces the found region with a substitute.
     * 
     * @param source
     *            the source string
     * @param regEx
     *            the search string
     * @param replacement
     *            the replacement
     * @return the new string
     */
    private final String replaceFileName( String source, String regEx, String replacement ) {
        // The search is case-insensitive and takes the last match, so only the extension dot is
        // replaced, e.g. "a.b.txt" with "_de." gives "a.b_de.txt". Without any match the source is
        // returned unchanged.
        int p = source.toUpperCase().lastIndexOf( regEx.toUpperCase(), source.toUpperCase().length() );

        if( p != -1 ) {
            source = source.substring( 0, p ).concat( replacement ).concat( source.substring( p + regEx.length(), source.length() ) );
        }
        return source;
    }

    /**
     * get the correct DriverStyleSheet representing the default driver. If no
     * DefaultDriver exists, returns <code>null</code>.
     */
    public DriverStyleSheet getDefaultDriverStyleSheet() {
        if( driverStyleSheets == null ) {
            loadStyles();
        }

        for( int i = 0; i < driverStyleSheets.length; i++ ) {
            // The default style sheet is found by display name, so it depends on a style sheet
            // whose name attribute equals this constant.
            if( driverStyleSheets[i].getDisplayName().equals( DEFAULT_DRIVER ) ) {
                return driverStyleSheets[i];
            }
        }
        return null;
    }
}
