/*
 * Loads driver descriptions from XML resources and serves them per language. Index files named
 * StyleSheetIndex.txt, possibly one per classpath entry, list stylesheet file names. Each file
 * becomes a DriverStyleSheet filled with DriverProperty entries, first from the shared
 * inetproperties.xml group and then from the driver's own paramgroups. Display names, help texts
 * and value labels are taken from child elements named after this factory's language. One factory
 * exists per language code, cached in a static map. The loaded array is then searched by display
 * name, by a DataSourceConfiguration's driver class and URL, or for the "DefaultDriver" entry.
 */
package com.inet.report.config.datasource.widget;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.XmlElement;
import com.inet.report.config.datasource.XmlElementList;
import com.inet.report.config.datasource.XmlParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Factory to get the driver stylesheets for a language.
 * 
 */
public class DriverStyleSheetFactory {

    /**
     * Numeric type codes that DriverProperty.setType assigns from a param's type attribute; this
     * string code is its fallback for any unlisted or null type name.
     */
    public static final int PROPERTY_TYPE_STRING = 1;

    public static final int PROPERTY_TYPE_INTEGER = 2;

    public static final int PROPERTY_TYPE_BOOLEAN = 3;

    public static final int PROPERTY_TYPE_FILE = 4;

    public static final int PROPERTY_TYPE_FILE_LIB = 5;

    public static final int PROPERTY_TYPE_SEARCH_CATALOG = 6;

    public static final int PROPERTY_TYPE_PASSWORD = 7;

    public static final int PROPERTY_TYPE_FOLDER = 8;

    public static final int PROPERTY_TYPE_HIDDEN = 9;

    /**
     * Filled only by loadStyleSheets, whose finally block always assigns a new array, so it holds
     * whatever stylesheets loaded before an error.
     */
    private DriverStyleSheet[] driverStyleSheets = null;

    private final String language; // e.g. de

    /**
     * One factory per language code; access is serialized by synchronizing on this map in
     * getInstance.
     */
    private static Map<String, DriverStyleSheetFactory> instances = new HashMap<String, DriverStyleSheetFactory>();

    /**
     * Constructs a driver stylesheet factory. It is an singleton for each language.
     * 
     * @param locale the locale
     * @see #getInstance(Locale) to get the instance.
     */
    private DriverStyleSheetFactory( Locale locale )
    {
        // Keeps only the part before the first underscore, so a value such as "de_CH" would be
        // matched as "de" in getLocalizedText.
        String lang = locale.getLanguage();
        if( lang.contains( "_" ) )
        {
            lang = lang.substring( 0, lang.indexOf( '_' ) );
        }
        language = lang;
        loadStyleSheets();
    }

    /**
     * Gets an instance for the DriverStyleSheetFactory for a language.
     * 
     * @param locale locale object defining the language
     * @return the DriverStylesheetFactory
     */
    public static DriverStyleSheetFactory getInstance( Locale locale )
    {
        // The lookup and the construction happen under one lock, so two threads asking for the
        // same language cannot both build and load a factory; the key is the unstripped
        // getLanguage value.
        synchronized( instances )
        {
            DriverStyleSheetFactory leslet = instances.get( locale.getLanguage() );
            if( leslet == null )
            {
                leslet = new DriverStyleSheetFactory( locale );
                instances.put( locale.getLanguage(), leslet );
            }

            return leslet;
        }
    }

    /**
     * Gets the driverstylesheets.
     * 
     * @return the stylesheets
     */
    public DriverStyleSheet[] getDriverStyleSheets()
    {
        // Lazy reload guard; after construction the field is already set, even to an empty array
        // when no index file was found.
        if( driverStyleSheets == null )
        {
            loadStyleSheets();
        }
        return driverStyleSheets;
    }

    /**
     * Gets the stylesheets from the driver.
     * 
     * @param dsc the driver configuration
     * @return the stylesheet
     */
    public DriverStyleSheet getDriverStylesheetByDataSourceConfiguration( DataSourceConfiguration dsc )
    {
        if( driverStyleSheets == null )
        {
            // we have to load the stylesheets before
            loadStyleSheets();
        }
        // The score starts below every value computeMatchScore can return except -1, so a
        // stylesheet scoring -1 can never become the best match, and null is returned when nothing
        // matches.
        DriverStyleSheet bestMatch = null;
        int bestScore = -1;

        for( int i = 0; i < driverStyleSheets.length; i++ )
        {
            DriverStyleSheet ss = driverStyleSheets[i];
            // Only stylesheets whose driver class and URL template equal the configuration's
            // exactly are scored at all; getters on the stylesheet turn null into "" first.
            if( ss.getDriverClassName().equals( dsc.getDriverClassname() ) && ss.getUrl().equals( dsc.getUrl() ) )
            {

                int score = computeMatchScore( ss, dsc );
                // The comparison is strict, so on equal scores the earliest stylesheet in load
                // order is kept.
                if( score > bestScore )
                {
                    bestScore = score;
                    bestMatch = ss;
                }
            }
        }

        return bestMatch;
    }

    /**
     * Computes the score to the given driver configuration
     * 
     * @param ss the stylesheet
     * @param dsc the configuration of the driver
     * @return the score
     */
    private int computeMatchScore( DriverStyleSheet ss, DataSourceConfiguration dsc )
    {
        // first check the generic databasetyp
        String databaseClassName = null;
        // Reads the default value of the first property named "databaseClassName", searching the
        // normal properties before the inet ones, as getDriverProperty indexes them.
        for( int i = 0; i < ss.getPropertyCount(); i++ )
        {
            DriverProperty prop = ss.getDriverProperty( i );
            if( prop.getName().equals( "databaseClassName" ) )
            {
                databaseClassName = prop.getDefaultValue();
                break;
            }
        }

        // A blank or missing databaseClassName places no restriction; a non-blank one that differs
        // from the configuration's disqualifies the stylesheet with -1.
        if( databaseClassName != null && databaseClassName.trim().length() != 0 )
        {
            if( !databaseClassName.equals( dsc.getDatabaseClassname() ) )
            {
                return -1;
            }
        }

        int matchcount = 0;
        // The score is the share of the configuration's driver-specific property names that this
        // stylesheet also declares; duplicate names in the stylesheet count only once per
        // configured name because of the break.
        String[] dsp = dsc.getDriverSpecificProperties();
        String[] sp = new String[ss.getPropertyCount()];
        for( int i = 0; i < ss.getPropertyCount(); i++ )
        {
            sp[i] = ss.getDriverProperty( i ).getName();
        }
        for( int i = 0; i < dsp.length; i++ )
        {
            String str = dsp[i];
            for( int j = 0; j < sp.length; j++ )
            {
                if( str.equals( sp[j] ) )
                {
                    matchcount++;
                    break;
                }
            }
        }
        // Integer percentage, rounded down: 3 of 4 configured names found gives 3 * 100 / 4 = 75;
        // with no configured names the score is 0 rather than a division by zero.
        return dsp.length == 0 ? 0 : matchcount * 100 / dsp.length;
    }

    /**
     * Gets the driverstylesheet for the name.
     * 
     * @param driverStyleSheetName the name of the stylesheet
     * @return the stylesheet
     */
    public DriverStyleSheet getDriverStylesheet( String driverStyleSheetName )
    {
        if( driverStyleSheets == null )
        {
            // we have to load the stylesheets before
            loadStyleSheets();
        }
        for( int i = 0; i < driverStyleSheets.length; i++ )
        {
            DriverStyleSheet ss = driverStyleSheets[i];
            // Exact, case-sensitive match on display name; the first hit in load order wins.
            if( ss.getDisplayName().equals( driverStyleSheetName ) )
            {
                return ss;
            }
        }
        return null;
    }

    /**
     * Loads the paramgroup from the xml element.
     * 
     * @param paramgroupElement the element representing the paramgroup
     * @param ss the stylesheet which contains the group
     */
    private void loadParamGroup( XmlElement paramgroupElement, DriverStyleSheet ss )
    {
        // The name attribute becomes the group of every property created here and decides in
        // DriverStyleSheet whether it goes to the inet list or the normal list.
        String paramgroup = paramgroupElement.getAttribute( "name" );
        XmlElementList paramGroupChildList = paramgroupElement.getChildren();
        String paramgroupdisplayname = null;
        // Only the first displayname child names the group; a group without one passes null as its
        // display name.
        Iterator paramGroupIter = paramGroupChildList.iterator();
        while( paramGroupIter.hasNext() )
        {
            XmlElement paramGroupChild = (XmlElement)paramGroupIter.next();
            if( paramGroupChild.getName().equals( "displayname" ) )
            {
                paramgroupdisplayname = getLocalizedText( paramGroupChild );
                break;
            }
        }

        // This second pass walks the same child list by index; children other than "param" are
        // ignored.
        for( int j = 0; j < paramGroupChildList.size(); j++ )
        {
            XmlElement param = paramGroupChildList.get( j );
            if( param.getName().equals( "param" ) )
            {
                String paramname = param.getAttribute( "name" );
                String paramtype = param.getAttribute( "type" );
                String paramdefault = param.getAttribute( "default" );
                // A param already known in the same group is updated instead of duplicated, so a
                // later paramgroup with the same group name can change an earlier property.
                DriverProperty dp = ss.findProperty( paramgroup, paramname );
                if( dp == null )
                {
                    dp = new DriverProperty( paramname, paramgroup, paramgroupdisplayname, paramtype, paramdefault );
                    ss.addProperty( dp );
                }
                else
                {
                    // On an existing property only the default is replaced; the type changes only
                    // to Hidden, and the group display name set at creation stays.
                    dp.setDefaultValue( paramdefault );
                    // it can be possible that the value type is hidden.
                    if( "Hidden".equals( paramtype ) )
                    {
                        dp.setType( paramtype );
                    }
                }

                // Display name, value choices and help are applied to both new and existing
                // properties; a later displayname or help child overwrites an earlier one.
                XmlElementList paramChildList = param.getChildren();
                for( int k = 0; k < paramChildList.size(); k++ )
                {
                    XmlElement paramChild = paramChildList.get( k );
                    if( paramChild.getName().equals( "displayname" ) )
                    {
                        dp.setDisplayName( getLocalizedText( paramChild ) );
                    }
                    else if( paramChild.getName().equals( "value" ) )
                    {
                        // Each localized displayname under a value element is added under the same
                        // key, and because value choices sit in a map, only the last such label
                        // survives for that key.
                        String key = paramChild.getAttribute( "key" );
                        XmlElementList nameChildren = paramChild.getChildren();
                        for( int l = 0; l < nameChildren.size(); l++ )
                        {
                            XmlElement nameChild = nameChildren.get( l );
                            if( nameChild.getName().equals( "displayname" ) )
                            {
                                String valuename = getLocalizedText( nameChild );
                                dp.addValueChoice( key, valuename );
                            }
                        }

                    }
                    else if( paramChild.getName().equals( "help" ) )
                    {
                        dp.setHelp( getLocalizedText( paramChild ) );
                    }
                }
            }
        }
    }

    /**
     * Gets the localized text.
     * 
     * @param textelement the text element
     * @return the localized text
     */
    private String getLocalizedText( XmlElement textelement )
    {
        // Picks the text of a child element named after the language code, for example a "de"
        // child, and falls back to the element's own value, then to "".
        String text = null;
        XmlElementList list = textelement.getChildren();
        for( int i = 0; i < list.size(); i++ )
        {
            XmlElement child = list.get( i );
            // There is no break, so when several children carry the language name, the last one
            // wins.
            if( child.getName().equals( language ) )
            {
                text = child.getValue();
            }
        }
        if( text == null )
        {
            text = textelement.getValue();
        }
        return text != null ? text : "";
    }

    /**
     * Loads the stylesheets.
     */
    private void loadStyleSheets()
    {
        List<DriverStyleSheet> stylesheetlist = new ArrayList<DriverStyleSheet>();
        try
        {
            // getResources can return several index files, one per classpath location, and all of
            // them are read in enumeration order.
            Enumeration<URL> ens = LoaderUtils.getResources(
                                                             "com/inet/report/config/datasource/widget/StyleSheetIndex.txt",
                                                             this );
            // Without any index file the method returns early, but the finally block still stores
            // an empty array.
            if( !ens.hasMoreElements() )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Can't find 'StyleSheetIndex.txt'" );
                }
                return;
            }
            Exception error = null;
            URL url;
            // Each line of an index file is passed on as a stylesheet file name; lines not ending
            // in ".xml" are skipped by loadStyleSheet.
            while( ens.hasMoreElements() )
            {
                url = ens.nextElement();
                BufferedReader in;
                try
                {
                    in = new BufferedReader( new InputStreamReader( url.openStream() ) );
                    // Read File Line By Line
                    String line;
                    // Because stylesheets are appended to one shared list, a display name from an
                    // earlier line or an earlier index file hides a later one with the same name.
                    while( ( line = in.readLine() ) != null )
                    {
                        loadStyleSheet( line, stylesheetlist );
                    }
                    in.close();
                }
                catch( Exception e )
                {
                    // A failing index file is logged and the loop goes on with the next one; only
                    // the last error is kept for the summary log below.
                    error = e;
                    BaseUtils.error( url + " - " + e );
                }
            }
            if( error != null )
                BaseUtils.error( error );

        }
        catch( Exception e )
        {
            BaseUtils.error( e );
        }
        finally
        {
            // store whatever has been loaded so far
            driverStyleSheets = new DriverStyleSheet[stylesheetlist.size()];
            // The cached array is built from the list even after an exception, so callers see a
            // partial set rather than null.
            stylesheetlist.toArray( driverStyleSheets );
        }
    }

    /**
     * Loads the stylesheet.
     * 
     * @param StyleSheetName the name of the stylesheet
     * @param stylesheetlist the list with stylesheets
     */
    private void loadStyleSheet( String StyleSheetName, List<DriverStyleSheet> stylesheetlist )
    {
        try
        {
            // Entries without the .xml suffix, such as blank lines, are silently ignored.
            if( !StyleSheetName.endsWith( ".xml" ) )
            {
                return;
            }
            // The file is looked up in the stylesheets resource folder, not beside the index file
            // that named it.
            URL url = LoaderUtils.getResource(
                                               "com/inet/report/config/datasource/stylesheets/" + StyleSheetName, this );
            if( url == null )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Can't find " + StyleSheetName );
                }
                return;
            }

            XmlParser parser = new XmlParser();
            XmlElement driverXmlElement = parser.parse( url.openStream() );
            // The root's text form must begin with "<Driver ", which filters out XML files of
            // other kinds.
            if( !driverXmlElement.toString().startsWith( "<Driver " ) )
            {
                return;
            }
            String displayname = driverXmlElement.getAttribute( "name" );
            String drivername = driverXmlElement.getAttribute( "class" );
            String url_template = driverXmlElement.getAttribute( "url" );
            String company = driverXmlElement.getAttribute( "company" );

            DriverStyleSheet driverStyleSheet;
            // Linear duplicate check by display name; the first stylesheet loaded with a name is
            // kept and this one is dropped.
            for( int i = 0; i < stylesheetlist.size(); i++ )
            {
                DriverStyleSheet sread = stylesheetlist.get( i );
                if( sread.getDisplayName().equals( displayname ) )
                {
                    // This driver already exists. Dont use this one.
                    return;
                }
            }
            driverStyleSheet = new DriverStyleSheet( displayname, drivername, company, url_template );
            // The stylesheet is added to the list before help and properties are loaded, so if a
            // later step throws, it stays in the list with whatever was filled in so far.
            stylesheetlist.add( driverStyleSheet );

            // Load Help
            {

                // The help attribute names a file that is searched in three steps, from most to
                // least specific locale.
                String helpfilename = driverXmlElement.getAttribute( "help" );

                if( helpfilename != null && helpfilename.length() > 0 )
                {
                    InputStream is = null;

                    // The help locale comes from the JVM default, not from this factory's
                    // language; for "en" and "US", "driver.htm" is tried first as
                    // "driver_en_US.htm" and then as "driver_en.htm".
                    String lang = Locale.getDefault().getLanguage();
                    String contry = Locale.getDefault().getCountry();

                    is = getFileStream( replaceLastOccurrence( helpfilename, ".", "_" + lang + "_" + contry + "." ) );

                    // Each fallback runs only when the previous attempt found nothing; the plain
                    // name is the last try.
                    if( is == null )
                        is = getFileStream( replaceLastOccurrence( helpfilename, ".", "_" + lang + "." ) );

                    if( is == null )
                        is = getFileStream( helpfilename );

                    // With no help file found, the stylesheet keeps the empty help text.
                    if( is != null )
                    {
                        driverStyleSheet.addHelp( IOFunctions.readAsciiString( is ) );
                    }
                }
            }
            // now load all inet properties which belong to all drivers.
            URL inetPropertiesUrl = LoaderUtils.getResource(
                                                             "com/inet/report/config/datasource/stylesheets/inetproperties.xml",
                                                             this );
            // A missing inetproperties.xml is only a warning, and the stylesheet is kept without
            // the shared properties.
            if( inetPropertiesUrl == null )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Can't find inetproperties.xml" );
                }
            }
            else
            {
                // inetproperties.xml is parsed again for each stylesheet, so every stylesheet gets
                // its own DriverProperty objects, and its root must itself be a paramgroup.
                XmlElement inetPropElem = parser.parse( inetPropertiesUrl.openStream() );
                if( inetPropElem.getName().equals( "paramgroup" ) )
                {
                    loadParamGroup( inetPropElem, driverStyleSheet );
                }
            }
            // now iterate at the XMLElements and add them
            XmlElementList xmlElements = driverXmlElement.getChildren();
            XmlElement element;
            // The driver's own groups are loaded after the shared ones, so a driver group named
            // like the inet group can change defaults of shared properties through findProperty.
            for( int i = 0; i < xmlElements.size(); i++ )
            {
                element = (XmlElement)xmlElements.get( i );
                if( element.getName().equals( "description" ) )
                {
                    driverStyleSheet.setDescription( getLocalizedText( element ) );
                }
                if( element.getName().equals( "paramgroup" ) )
                {
                    loadParamGroup( element, driverStyleSheet );
                }
            } // for Element
        }
        catch( Exception e )
        {
            BaseUtils.error( "Error Loading Driver Style:" + StyleSheetName );
            BaseUtils.error( e );
        }
    }

    private final InputStream getFileStream( String helpfile )
    {
        InputStream returnvalue = null;
        try
        {
            // help file from the class path
            URL url = getClass().getResource( helpfile );
            // getResource resolves a relative name against this class's package; when nothing is
            // found the resulting NullPointerException falls through to the file-system attempt.
            returnvalue = url.openStream();

        }
        catch( Throwable e )
        {
            // Support for files
            try
            {
                // The same name is then tried as a file path; if that fails too, the error is
                // swallowed and null is returned.
                returnvalue = new FileInputStream( helpfile );
            }
            catch( Throwable tt )
            {
            }
        }
        return returnvalue;
    }

    /**
     * The search is case-insensitive, since both strings are upper-cased, but the replacement is
     * spliced into the original text so its case is kept.
     */
    private final String replaceLastOccurrence( String text, String find, String replace )
    {
        final String upperText = text.toUpperCase();
        final String upperFind = find.toUpperCase();
        // Searching from the full length finds the last occurrence, so "a.b.htm" with "." and
        // "_en." becomes "a.b_en.htm"; with no match the text comes back unchanged.
        int lastindex = upperText.lastIndexOf( upperFind, upperText.length() );
        if( lastindex == -1 )
        {
            return text;
        }
        // Index arithmetic assumes that upper-casing keeps the string's length, so lastindex also
        // points into the original text.
        text = text.substring( 0, lastindex ).concat( replace ).concat(
                                                                        text.substring( lastindex + find.length(),
                                                                                        text.length() ) );
        return text;
    }

    /**
     * returns the default stylesheet to create the stylesheet form the pure informations of the driver. The
     * DefaultStyleSheet provides general informations and information about the database defined by the url.
     * The attribute databaseClassname defines this database class.
     * 
     * @return an style sheet for any Properties defined by the driver.
     */
    public DriverStyleSheet getDefaultDriverStyleSheet()
    {
        if( driverStyleSheets == null )
        {
            // we have to load the stylesheets before
            loadStyleSheets();
        }
        for( int i = 0; i < driverStyleSheets.length; i++ )
        {
            DriverStyleSheet ss = driverStyleSheets[i];
            // The default stylesheet is found by the fixed display name "DefaultDriver"; without
            // it a RuntimeException reports how many stylesheets were loaded.
            if( ss.getDisplayName().equals( "DefaultDriver" ) )
            {
                return ss;
            }
        }
        // As this stylesheet is needed and is same for anybody throw an error.
        throw new RuntimeException( "No default stylesheets loaded. " + driverStyleSheets.length );
    }

}
