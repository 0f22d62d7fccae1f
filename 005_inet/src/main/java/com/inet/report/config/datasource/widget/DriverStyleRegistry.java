/*
 * Loads driver definitions from XML stylesheets on the classpath and keeps one registry per locale
 * language in a static cache. The constructor reads every StyleSheetIndex.txt resource line by
 * line, parses each listed .xml stylesheet into a DriverDefinition, first with the shared
 * inetproperties.xml parameters and then with the driver's own groups, and stores the result in
 * the definitions array. findDefinition then takes the definitions whose driver class and URL
 * equal those of a data source configuration and picks the one whose parameters cover the largest
 * share of its driver-specific properties. Localized texts are chosen by this registry's language
 * and fall back to the node's own value.
 */
package com.inet.report.config.datasource.widget;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.XmlNode;
import com.inet.report.config.datasource.XmlNodeList;
import com.inet.report.config.datasource.XmlNodeParser;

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
 * Container for the driver stylesheets, cached per language.
 */
public class DriverStyleRegistry {
    /**
     * Set in the finally block of loadStyleSheetIndex on every load path, to an empty array when
     * nothing could be read, so after construction it is not null.
     */
    private DriverDefinition[] definitions = null;
    /**
     * The locale language with any text from the first underscore on removed, matched against
     * child element names in getLocalizedText.
     */
    private final String language;
    /**
     * Keyed by the unmodified Locale.getLanguage() value; every access goes through getInstance,
     * which synchronizes on the map itself.
     */
    private static Map<String, DriverStyleRegistry> cacheByLanguage = new HashMap<String, DriverStyleRegistry>();

    private DriverStyleRegistry( Locale locale ) {
        String l = locale.getLanguage();
        // Keeps only the part before the first underscore, so "en_US" becomes "en".
        if( l.contains( "_" ) ) {
            l = l.substring( 0, l.indexOf( '_' ) );
        }
        language = l;
        // Loading runs eagerly here, and because getInstance calls the constructor inside its
        // synchronized block, all stylesheet I/O for a new language happens while the cache lock
        // is held.
        loadStyleSheetIndex();
    }

    public static DriverStyleRegistry getInstance( Locale locale ) {
        synchronized( cacheByLanguage ) {
            // Locales that differ only in country share one registry, since the lookup uses only
            // the language.
            DriverStyleRegistry l_driverSyleRegister = cacheByLanguage.get( locale.getLanguage() );
            if( l_driverSyleRegister == null ) {
                l_driverSyleRegister = new DriverStyleRegistry( locale );
                cacheByLanguage.put( locale.getLanguage(), l_driverSyleRegister );
            }
            return l_driverSyleRegister;
        }
    }

    public DriverDefinition findDefinition( DataSourceConfiguration dataSourceConfiguration ) {
        if( definitions == null ) {
            loadStyleSheetIndex();
        }
        int match = -1;
        DriverDefinition prototype = null;
        // The comparison is strict, so on equal scores the definition that comes first in index
        // order wins; a dialect mismatch scores -1, which never beats the initial -1, so such a
        // definition is never chosen. If nothing matches, null is returned. For example, two
        // candidates scoring 50 and 100 return the second.
        for( int i = 0; i < definitions.length; i++ ) {
            final DriverDefinition def = definitions[i];
            // The definition getters return "" instead of null, so equals is safe on the left
            // side; a null driver class or URL in the configuration simply matches nothing.
            if( def.getDriverClassName().equals( dataSourceConfiguration.getDriverClassname() ) && def.getUrl().equals( dataSourceConfiguration.getUrl() ) ) {
                int newMatch = scoreMatch( def, dataSourceConfiguration );
                if( newMatch > match ) {
                    match = newMatch;
                    prototype = def;
                }
            }
        }
        return prototype;
    }

    /**
     * Returns -1 when the definition fixes a database dialect that differs from the
     * configuration's, and otherwise the percentage of the configuration's driver-specific
     * property names that also occur as parameter names of the definition.
     */
    private int scoreMatch( final DriverDefinition def, DataSourceConfiguration dataSourceConfiguration ) {
        // in case the context has an dialect, continue only if exist
        // 1. access to params
        String dialect = null;
        for( int j = 0; j < def.getParameterCount(); j++ ) {
            DriverParameter rp = def.getParameter( j );
            // Only the first parameter named databaseClassName is used, from either parameter
            // list.
            if( rp.getName().equals( "databaseClassName" ) ) {
                dialect = rp.getDefaultValue();
                break;
            }
        }
        // 2.compare dialect
        if( dialect != null && dialect.trim().length() != 0 ) {
            if( !dialect.equals( dataSourceConfiguration.getDatabaseClassname() ) ) {
                return -1;
            }
        }
        // 3. compare driver props
        int score = 0;
        String[] drprops = dataSourceConfiguration.getDriverSpecificProperties();
        // copy props names from def to an array.
        String[] names = new String[def.getParameterCount()];
        for( int i1 = 0; i1 < def.getParameterCount(); i1++ ) {
            DriverParameter parameter = def.getParameter( i1 );
            names[i1] = parameter.getName();
        }
        // compare names to drprops
        for( int i1 = 0; i1 < drprops.length; i1++ ) {
            String param = drprops[i1];
            for( int i2 = 0; i2 < names.length; i2++ ) {
                // The inner break counts each configured property at most once, but a property
                // name listed twice in the configuration is counted twice.
                if( param.equals( names[i2] ) ) {
                    score++;
                    break;
                }
            }
        }
        // Integer division truncates, so 2 matches out of 3 properties give 200 / 3 = 66; an empty
        // property list gives 0, which avoids dividing by zero.
        return drprops.length == 0 ? 0 : ( score * 100 ) / drprops.length;
    }

    /**
     * Adds the parameters of a paramgroup node to the definition.
     */
    private void parseParamGroup( XmlNode child, DriverDefinition def ) {
        // Called for the shared inetproperties.xml first and then for each paramgroup of the
        // driver stylesheet, so a driver's parameter with the same group and name updates the one
        // already created.
        String group = child.getAttribute( "name" );
        XmlNodeList children = child.getChildren();
        String groupDisplayName = null;
        // The first displayname child supplies the group display name, which is used only when a
        // parameter is newly created; parameters that already exist keep their group display name.
        for( Iterator iterator = children.iterator(); iterator.hasNext(); ) {
            XmlNode child2 = (XmlNode)iterator.next();
            if( child2.getName().equals( "displayname" ) ) {
                groupDisplayName = getLocalizedText( child2 );
                break;
            }
        }
        for( int i = 0; i < children.size(); i++ ) {
            child = children.get( i );
            if( child.getName().equals( "param" ) ) {
                // params
                String name = child.getAttribute( "name" );
                String type = child.getAttribute( "type" );
                String defaultValue = child.getAttribute( "default" );
                // The lookup is by group and name together, so equal names in different groups
                // become separate parameters.
                DriverParameter parameter = def.findParameter( group, name );
                // overwrite or new
                if( parameter == null ) {
                    parameter = new DriverParameter( name, group, groupDisplayName, type, defaultValue );
                    def.addParameter( parameter );
                } else {
                    // the type can only be overwritten with Hidden
                    parameter.setDefaultValue( defaultValue );
                    if( "Hidden".equals( type ) ) {
                        parameter.setType( type );
                    }
                }
                // sub params
                XmlNodeList children2 = child.getChildren();
                // Handles the param's displayname, value and help children; a value node whose key
                // has several displayname children keeps the text of the last one.
                for( int j = 0; j < children2.size(); j++ ) {
                    child = children2.get( j );
                    if( child.getName().equals( "displayname" ) ) {
                        parameter.setDisplayName( getLocalizedText( child ) );
                    } else if( child.getName().equals( "value" ) ) {
                        String value = child.getAttribute( "key" );
                        XmlNodeList children3 = child.getChildren();
                        for( int k = 0; k < children3.size(); k++ ) {
                            XmlNode child3 = children3.get( k );
                            if( child3.getName().equals( "displayname" ) ) {
                                parameter.putValueDisplayName( value, getLocalizedText( child3 ) );
                            }
                        }
                    } else if( child.getName().equals( "help" ) ) {
                        parameter.setHelp( getLocalizedText( child ) );
                    }
                }
            }
        }
    }

    /**
     * Scans every child and takes the value of the last one whose element name equals the
     * language, then falls back to the node's own value and finally to "". For example, with
     * language "de" a displayname holding a de child returns that child's text, and with "fr" it
     * returns the displayname's own value.
     */
    private String getLocalizedText( XmlNode displayElement ) {
        String result = null;
        XmlNodeList children = displayElement.getChildren();
        for( int i = 0; i < children.size(); i++ ) {
            XmlNode child = children.get( i );
            if( child.getName().equals( language ) ) {
                result = child.getValue();
            }
        }
        if( result == null ) {
            result = displayElement.getValue();
        }
        return result != null ? result : "";
    }

    /**
     * load a registry generated from stylesheet_index
     */
    private void loadStyleSheetIndex() {
        final String fileName = "com/inet/report/config/datasource/widget/StyleSheetIndex.txt";
        List<DriverDefinition> result = new ArrayList<>();
        try {
            // Every resource with this name visible to the loader is read, and each line of an
            // index names one stylesheet file that is passed on to loadStyleSheet.
            Enumeration<URL> resources = LoaderUtils.getResources( fileName, this );
            if( !resources.hasMoreElements() ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Can't find 'StyleSheetIndex.txt'" );
                }
                // The finally block still runs on this return and sets definitions to an empty
                // array.
                return;
            }
            Exception lastError = null;
            while( resources.hasMoreElements() ) {
                URL resource = resources.nextElement();
                try {
                    BufferedReader fis = new BufferedReader( new InputStreamReader( resource.openStream() ) );
                    for( String line = fis.readLine(); line != null; line = fis.readLine() ) {
                        loadStyleSheet( line, result );
                    }
                    fis.close();
                } catch( Exception e ) {
                    lastError = e;
                    BaseUtils.error( resource + " - " + e );
                }
            }
            if( lastError != null ) {
                BaseUtils.error( lastError );
            }
        } catch( Exception e ) {
            BaseUtils.error( e );
        } finally {
            // Publishes whatever was collected, so definitions loaded before an error remain
            // available.
            definitions = new DriverDefinition[result.size()];
            result.toArray( definitions );
        }
    }

    /**
     * Loads a driver stylesheet and adds its definition to the list.
     * @param fileName name of the stylesheet file
     * @param localDefs the definitions loaded so far
     */
    private void loadStyleSheet( String fileName, List<DriverDefinition> localDefs ) {
        XmlNode child;
        try {
            // Index lines that do not end with .xml, such as blank lines, are skipped.
            if( !fileName.endsWith( ".xml" ) ) {
                return;
            }
            URL resource = LoaderUtils.getResource( "com/inet/report/config/datasource/stylesheets/" + fileName, this );
            if( resource == null ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Can't find " + fileName );
                }
                return;
            }
            XmlNodeParser parser = new XmlNodeParser();
            XmlNode root = parser.parse( resource.openStream() );
            // Only documents whose root element is Driver are accepted; other XML files are
            // skipped without a message.
            if( !root.toString().startsWith( "<Driver " ) ) {
                return;
            }
            String driverName = root.getAttribute( "name" );
            String driverClass = root.getAttribute( "class" );
            String driverUrl = root.getAttribute( "url" );
            String company = root.getAttribute( "company" );

            // don't load more than one driver definition with the same name.
            for( int i = 0; i < localDefs.size(); i++ ) {
                if( localDefs.get( i ).getDisplayName().equals( driverName ) ) {
                    return;
                }
            }
            DriverDefinition definition = new DriverDefinition( driverName, driverClass, company, driverUrl );
            // The definition is added before the rest of the file is parsed, so if a later step
            // throws, the partly filled definition stays in the list.
            localDefs.add( definition );

            // resolve translations
            String help = root.getAttribute( "help" );

            // Tries the JVM default locale rather than this registry's language: with help
            // "doc/help.html" and default locale de_DE it tries "doc/help_de_DE.html", then
            // "doc/help_de.html", then "doc/help.html". Without a dot in the name, replaceLast
            // changes nothing and the same name is tried three times.
            if( help != null && help.length() > 0 ) {
                // load the localized help file
                InputStream is = null;
                String defaultLanguage = Locale.getDefault().getLanguage();
                String defaultCountry = Locale.getDefault().getCountry();
                is = openResource( replaceLast( help, ".", "_" + defaultLanguage + "_" + defaultCountry + "." ) );
                if( is == null ) {
                    is = openResource( replaceLast( help, ".", "_" + defaultLanguage + "." ) );
                }
                if( is == null ) {
                    is = openResource( help );
                }
                if( is != null ) {
                    definition.setHelp( IOFunctions.readAsciiString( is ) );
                }
            }

            // load common file inetproperties
            resource = LoaderUtils.getResource( "com/inet/report/config/datasource/stylesheets/" + "inetproperties.xml", this );
            if( resource == null ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Can't find inetproperties.xml" );
                }
            } else {
                child = parser.parse( resource.openStream() );
                if( child.getName().equals( "paramgroup" ) ) {
                    parseParamGroup( child, definition );
                }
            }

            // parse xml-tree
            XmlNodeList children = root.getChildren();
            // Only description and paramgroup children are read, and other elements are ignored;
            // several descriptions leave the last one.
            for( int i = 0; i < children.size(); i++ ) {
                child = children.get( i );
                if( child.getName().equals( "description" ) ) {
                    definition.setDescription( getLocalizedText( child ) );
                }
                if( child.getName().equals( "paramgroup" ) ) {
                    parseParamGroup( child, definition );
                }
            }
        } catch( Exception e ) {
            // The error is logged, and loadStyleSheetIndex goes on with the next index line.
            BaseUtils.error( "Error Loading Driver Style:" + fileName );
            BaseUtils.error( e );
        }
    }

    /**
     * Open InputStream for a resource.
     * 
     * @param resourceName name of the resource
     * @return InputStream for the resource-file
     */
    private final InputStream openResource( String resourceName ) {
        // A missing class-relative resource makes getResource return null, and the resulting
        // exception is swallowed so the name is then tried as a file path; null is returned only
        // when both attempts fail.
        try {
            return getClass().getResource( resourceName ).openStream();
        } catch( Throwable e ) {
            // nothing
        }
        try {
            return new FileInputStream( resourceName );
        } catch( Throwable e ) {
            // nothing
        }
        return null;
    }

    /**
     * Replaces the last occurrence of find, ignoring case, with replace.
     */
    private final String replaceLast( String fullPath, String find, String replace ) {
        String p = fullPath;
        // Case is ignored by upper-casing both strings before the search, so
        // replaceLast("Help.HTML", ".", "_de.") gives "Help_de.HTML"; when find is absent the path
        // is returned unchanged.
        int idx = p.toUpperCase().lastIndexOf( find.toUpperCase(), p.toUpperCase().length() );
        if( idx != -1 ) {
            p = p.substring( 0, idx ).concat( replace ).concat( p.substring( idx + find.length(), p.length() ) );
        }
        return p;
    }
}
