/*
 * Loads and caches the JDBC driver styles described by XML stylesheets on the class path, with one
 * registry per locale language. getInstance builds a registry the first time a language is
 * requested, and the constructor parses all drivers at once. loadDrivers reads every
 * StyleSheetIndex.txt, and loadDriver parses each listed stylesheet into a DriverStyle.
 * parseParamGroup and getLocalizedText turn the param groups into DriverProperty objects in the
 * registry language. The lookup methods then search the loaded drivers array, and findBestDriver
 * ranks the candidates with computeMatchScore.
 */
package com.inet.report.config.datasource.widget;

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

public class DriverStyleRegistry
{
	/**
	 * Type codes returned by DriverProperty.getType; the DriverProperty constructor maps
	 * stylesheet type names onto them.
	 */
	public final static int PROPERTY_TYPE_STRING = 1;
	public final static int PROPERTY_TYPE_INTEGER = 2;
	public final static int PROPERTY_TYPE_BOOLEAN = 3;
	public final static int PROPERTY_TYPE_FILE = 4;
    public final static int PROPERTY_TYPE_FILE_LIB = 5;
    public final static int PROPERTY_TYPE_SEARCH_CATALOG = 6;
    public final static int PROPERTY_TYPE_PASSWORD = 7;
    public final static int PROPERTY_TYPE_FOLDER = 8;
    public final static int PROPERTY_TYPE_HIDDEN = 9;
    
    /**
     * The display name of the default driver.
     */
    private static final String DEFAULT_DRIVER = "DefaultDriver";

    /**
	* The loaded drivers
	*/
	private DriverStyle[] drivers = null;

	/**
	* @return All known JDBC Drivers.
	*/
	public DriverStyle[] getDrivers()

	{
		if(drivers == null)
		loadDrivers();
		return drivers;
	}

	/**
	* @param config
	* @return the Driverstyle for the specified config or null if no one
	* exists.
	*/
	public DriverStyle findBestDriver(DataSourceConfiguration config )
	{
		if(drivers == null)
		loadDrivers();
		
		DriverStyle bestDriver = null;
		// Starting at -1 means a driver scored -1 can never win, because only a strictly greater
		// score replaces the current best; among equal scores the earliest driver in the array
		// stays.
		int bestDriverValue = -1;
		
		for( int ii = 0, max = drivers.length; ii < max; ++ii )
		{
			DriverStyle temp = drivers[ii];
			// Candidates must match the configuration's driver class and URL exactly; a style with
			// no class or URL compares as an empty string.
			if(temp.getDriverClassName().equals(config.getDriverClassname())
			&& temp.getUrl().equals(config.getUrl()))
			{
				//there was a matching driver so check the value of the match
				int matchValue = computeMatchScore(temp, config);
				if(matchValue > bestDriverValue)
				{
					bestDriverValue = matchValue;
					bestDriver = temp;
				}
			}
		}
		return bestDriver;
	}

	/**
	* computes the match value for the passed Driver and DataSourceConfiguration
	* @return a value from 0 to 100 to display how well the driver and config match,
	* or -1 if the database class name differs
	*/
	private int computeMatchScore(DriverStyle driverStyle, DataSourceConfiguration config)
	{
		//first check if we have a different DatabaseClassName
		String driverClassName = null;
		// Only the first property named databaseClassName counts; a missing or blank default
		// leaves the driver eligible.
		for( int i = 0, max = driverStyle.getPropertyCount(); i < max; i++ )
		{
			DriverProperty property = driverStyle.getProperty(i);
			if(property.getName().equals("databaseClassName"))
			{
				driverClassName = property.getDefaultValue();
				break;
			}
		}
		if(driverClassName != null && driverClassName.trim().length() != 0 &&
		!driverClassName.equals(config.getDatabaseClassname()))
		{
			return -1;
		}
		
		//now count the values
		int points = 0;
		
		String[] configProps = config.getDriverSpecificProperties();
		String[] driverProps = new String[driverStyle.getPropertyCount()];
		for( int i = 0, max = driverStyle.getPropertyCount(); i < max; i++ )
		{
			DriverProperty property = driverStyle.getProperty(i);
			driverProps[i] = property.getName();
		}
		
		// Counts how many of the configuration's property names appear among the driver's property
		// names, each configuration name at most once.
		configRuns: for( int i = 0; i < configProps.length; i++ )
		{
			String temp = configProps[i];
			
			driverRuns: for( int j = 0; j < driverProps.length; j++ )
			{
				String driverPropName = driverProps[j];
				if( temp.equals( driverPropName ) )
				{
					++points;
					break driverRuns;
				}
			}
		}

		//percentage of the config properties that have a matching driverProperty
		return configProps.length == 0 ? 100 : points * 100 / configProps.length;
	}

	/**
	 * Exact, case-sensitive match on display name; returns the first such driver or null.
	 */
	public DriverStyle getDriverByName(String styleSheetName )

	{
		if(drivers == null)
		loadDrivers();
		for(int i = 0;i < drivers.length;i++)
		{
			if(drivers[i].getDisplayName().equals(styleSheetName))
			{
				return drivers[i];
			}
		}
		return null;

	}

	private void parseParamGroup(XmlElement child, DriverStyle driverStyle )

	{

		String groupname = child.getAttribute("name");

		XmlElementList paramgroupChild = child.getChildren();

		String groupDisplayName = null;

		// The first displayname child names the whole group and is read before the params, so
		// every property of the group gets it.
		for (Iterator it = paramgroupChild.iterator(); it.hasNext();)
		{
			XmlElement e = (XmlElement) it.next();

			if (e.getName().equals("displayname"))

			{
				groupDisplayName = getLocalizedText(e);
				break;
			}

		}

		for (int i = 0; i < paramgroupChild.getCount(); i++)

		{
			XmlElement param = paramgroupChild.getElement(i);
			if (param.getName().equals("param"))
			{
				String name = param.getAttribute("name");
				String type = param.getAttribute("type");
				String def = param.getAttribute("default");

				// An existing property with the same group and name, such as one loaded from
				// inetproperties.xml, is reused. Only its default is replaced, its type stays as
				// first defined, and its display name, labels and help are applied on top.
				DriverProperty property = driverStyle.findProperty( groupname, name );
				if( property == null ) {
					property = new DriverProperty( name, groupname, groupDisplayName, type, def );
					driverStyle.addProperty(property);
				} else {
					property.setDefaultValue( def );
				}

				XmlElementList paramChild = param.getChildren();
				for (int j = 0; j < paramChild.getCount(); j++)

				{
					XmlElement paramDet = paramChild.getElement(j);
					if (paramDet.getName().equals("displayname"))

					{
						property.setDisplayName(getLocalizedText(paramDet));
					} else if (paramDet.getName().equals("value"))
					{
						String valueKey = paramDet.getAttribute("key");
						XmlElementList valueChild = paramDet.getChildren();

						// Each displayname inside a value element becomes the label for that value
						// key; when there are several, the last one is kept.
						for (int k = 0; k < valueChild.getCount(); k++)

						{
							XmlElement valueDet = valueChild.getElement(k);
							if (valueDet.getName().equals("displayname"))

							{
								property.addValueLabel( valueKey, getLocalizedText(valueDet));
							}

						}

					} else if ( paramDet.getName().equals( "help" ) ) {
					    property.setHelp( getLocalizedText( paramDet ) );
					}

				}

			}

		}

	}

	/**
	 * Takes the value of a child element named after the registry language, the last such child
	 * winning, and falls back to the element's own value, then to an empty string.
	 */
	private String getLocalizedText(XmlElement e )

	{

		String displayname = null;

		XmlElementList dispChild = e.getChildren();

		for (int i = 0; i < dispChild.getCount(); i++)

		{
			XmlElement disp = dispChild.getElement(i);
			if (disp.getName().equals(language))
			{
				displayname = disp.getValue();
			}

		}

		if (displayname == null)
		{
			displayname = e.getValue();

		}

		return displayname == null ? "" : displayname;

	}

	private DriverStyleRegistry(Locale locale )
	{
		// Keeps only the part before the first underscore; the cache key in getInstance uses the
		// untrimmed language.
		String langCountryVariant = locale.getLanguage();
		int pos = langCountryVariant.indexOf('_');
		if( pos != -1 ) {
			langCountryVariant = langCountryVariant.substring( 0, pos );
		}
		
		this.language = langCountryVariant;
		// Drivers are loaded eagerly, so getInstance hands out a fully parsed registry.
		loadDrivers();
	}

	private static Map<String, DriverStyleRegistry> instances = new HashMap<String, DriverStyleRegistry>();
	private final String language;
	
	public static DriverStyleRegistry getInstance( Locale locale )
	{
		// Locking the shared map makes the lookup and the creation atomic, so concurrent callers
		// with the same language get one instance.
		synchronized( instances )
		{
			DriverStyleRegistry instance = instances.get(locale.getLanguage());
			if( instance == null )
			{	
				instance = new DriverStyleRegistry( locale );
				instances.put( locale.getLanguage(), instance );
			}	
			return instance;
		}
	}	
	
	private void loadDrivers()
	{
		ArrayList ar = new ArrayList();

		try
		{
			// Every StyleSheetIndex.txt the class loader can see is read, so several jars can each
			// add stylesheets.
			Enumeration<URL> resourceEnum = BaseUtils.getUpdateableClassLoader()
					.getResources("com/inet/report/config/datasource/widget/StyleSheetIndex.txt");
			if(!resourceEnum.hasMoreElements())

			{
				if(BaseUtils.isWarn()) BaseUtils.warning("Can't find 'StyleSheetIndex.txt'");
				// Returning here still runs the finally block, which leaves drivers as an empty
				// array rather than null.
				return;
			}
			Exception resourceEx = null;
			while(resourceEnum.hasMoreElements())

			{
				URL url = resourceEnum.nextElement();
				try
				{
				    BufferedReader br = new BufferedReader( new InputStreamReader( url.openStream() ) );
				    
			        String iName;
			        // Each line holds one stylesheet file name; loadDriver ignores any line that
			        // does not end in .xml.
			        while( ( iName = br.readLine())!=null ) {
			        	loadDriver( iName, ar);
			        }
			        br.close();
					
				}
				catch(Exception ex)

				{
					// A failing index file is logged and the remaining ones are still read;
					// afterwards only the last exception is logged again in full.
					resourceEx = ex;
					BaseUtils.error(url + " - " + ex);
				}
			}
			if(resourceEx != null) BaseUtils.error(resourceEx);


		}
		catch(Exception e)

		{
			BaseUtils.error(e);
		} finally
		{
			// Runs after both success and failure, so drivers holds whatever was collected before
			// any error.
			drivers = new DriverStyle[ar.size()];
			ar.toArray(drivers);
		}
	}

	private void loadDriver(String name, List drivers )
	{

		try
		{
			if (!name.endsWith(".xml")) return;
			URL url = BaseUtils.getUpdateableClassLoader()
					.getResource("com/inet/report/config/datasource/stylesheets/" + name);
			if( url == null )
			{
				if( BaseUtils.isWarn() ) BaseUtils.warning("Can't find " + name );
				return;
			}
			XmlParser parser = new XmlParser();
			XmlElement child = parser.parse(url.openStream() );

			// Only documents whose root element prints as a Driver element are accepted; anything
			// else is skipped without a message.
			if (!child.toString().startsWith("<Driver "))
			{
				return;
			}
			String displayname = child.getAttribute("name");
			String classname = child.getAttribute("class");
			String driverUrl = child.getAttribute("url");
			String company = child.getAttribute("company");
			// The first stylesheet with a given display name wins, and later ones with that name
			// from any index file are dropped.
			boolean exists = false;
			for(int j = 0;j < drivers.size();j++)

			{
				if(((DriverStyle)drivers.get(j)).getDisplayName().equals(displayname))
				{
					exists = true;
					break;
				}
			}
			if(exists) return;

			DriverStyle driver = new DriverStyle(displayname, classname, company, driverUrl);
			drivers.add(driver);
			String helpFile = child.getAttribute("help");
			if(helpFile != null && helpFile.length() > 0)
			{
				InputStream helpStream = null;
				// Help lookup uses the JVM default locale, not the registry language: for
				// help.html in German and Germany it tries help_de_DE.html, then help_de.html,
				// then help.html.
				String lang = Locale.getDefault().getLanguage();
				String con = Locale.getDefault().getCountry();
				String help = null;
				helpStream = openResource(replaceLast(helpFile, ".", "_" + lang + "_" + con + "."));
				if(helpStream == null)
				helpStream = openResource(replaceLast(helpFile, ".", "_" + lang + "."));
				if(helpStream == null)
				helpStream = openResource(helpFile);
				if(helpStream != null) 
				    driver.setHelp(IOFunctions.readAsciiString(helpStream));
			}

			// The shared inetproperties.xml is parsed for every driver before the driver's own
			// groups, so the driver's params can override the defaults set there.
			URL ut = BaseUtils.getUpdateableClassLoader()
					.getResource("com/inet/report/config/datasource/stylesheets/inetproperties.xml");
			if( ut == null ) {
				if( BaseUtils.isWarn() ) BaseUtils.warning( "Can\'t find inetproperties.xml" );
			} else {
				XmlElement inet = parser.parse( ut.openStream() );
				if( inet.getName().equals( "paramgroup" ) ) {
					parseParamGroup( inet, driver );
				}
			}

			XmlElementList driverChild = child.getChildren();
			for (int i = 0; i < driverChild.getCount(); i++)

			{
				XmlElement e = driverChild.getElement(i);
				if (e.getName().equals("description"))
				{
					driver.setDescription(getLocalizedText(e));
				}
				if (e.getName().equals("paramgroup"))

				{
					parseParamGroup(e, driver);

				}

			}

		}
		catch(Exception e)

		{
			// Any failure skips the rest of this stylesheet, but a DriverStyle already added to
			// the list stays there.
			BaseUtils.error("Error Loading Driver Style:" + name);

			BaseUtils.error(e);

		}

	}

	// Helping to open resources

	private final InputStream openResource(String resourceName )
	{
		InputStream is = null;
		try
		{
			// If the resource is not found, the exception from opening it sends control to the
			// file-system fallback; if that fails too, null is returned.
			URL resource = getClass().getResource(resourceName);
			is = resource.openStream();
		}
		catch(Throwable e)

		{
			try
			{
				is = new FileInputStream(resourceName);
			}
			catch(Throwable exc)

			{
			}
		}
		return is;
	}

	private final String replaceLast(String value, String search, String repl )
	{

		// The search ignores case and takes the last match, so only the extension dot is replaced:
		// a.b.txt with "." and "_en." becomes a.b_en.txt.
		int idx = value.toUpperCase().lastIndexOf(search.toUpperCase(), value.toUpperCase().length());

		if(idx != -1)

		{
			String begin = value.substring(0, idx);
			String end = value.substring(idx + search.length(), value.length());
			value = begin.concat(repl).concat(end);
		}
		return value;

	}   
	
    /**
     * Returns the style whose display name is DefaultDriver, or null if no stylesheet defines one.
     */
    public DriverStyle getDefaultDriver() {
        if( drivers == null ) {
            loadDrivers();
        }

        for( int i = 0; i < drivers.length; i++ ) {
            if( drivers[i].getDisplayName().equals( DEFAULT_DRIVER ) ) {
                return drivers[i];
            }
        }
        return null;
    }
}
