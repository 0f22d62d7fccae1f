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
 * A DriverStyleSheetFactory creates and returns instances of DriverStyleSheet's.
 * <p>
 * Here is an example usage
 * <pre>
 * {@code
 * DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance(Locale.getDefault());
 * DriverStyleSheet sheet = factory.getDriverStylesheet("Oracle Driver (oracle thin driver)");
 * }
 * </pre>
 *
 * The style sheets for drivers are loaded from "com\inet\report\config\datasource\stylesheets".
 * If you add a new style sheet be aware to add it at needed positions:
 * <ul>
 * <li>StyleSheetIndex.txt</li>
 * <li><name_of_style_sheet.xml> - look at the style sheets inside this folder</li>
 * </ul>
 */
public class DriverStyleSheetFactory
{
    /** The property is just a simple string value. */
    public static final int PROPERTY_TYPE_STRING         = 1;

    /** The property is a integer value. */
    public static final int PROPERTY_TYPE_INTEGER        = 2;

    /** The property is a boolean value (yes,no,true,false are allowed). */
    public static final int PROPERTY_TYPE_BOOLEAN        = 3;

    /** The property is a file path. */
    public static final int PROPERTY_TYPE_FILE           = 4;

    /** The property is a value of a possible tables values. */
    public static final int PROPERTY_TYPE_SEARCH_CATALOG = 6;

    /** The property is a secret string (e.g. a password). */
    public static final int PROPERTY_TYPE_PASSWORD       = 7;

    /** The property is a folder path. */
    public static final int PROPERTY_TYPE_FOLDER         = 8;

    /** The property is hidden. */
    public static final int PROPERTY_TYPE_HIDDEN         = 9;

    /** All drivers and their properties. */
    private       DriverStyleSheet[]     styleSheets  = null;
    /** The language of choice en, de... */
    private final String                 language;
    /** The cache of all Factories with thier properties loaded per language. */
    private static  Map<String, DriverStyleSheetFactory> cache        = new HashMap<String, DriverStyleSheetFactory>();

    /**
    * The private constructor prevents instantiation of this class. Use
    * getInstance() to obtain instances of this class.
    * @param locale the current locale
    * @see #getInstance(Locale)
    */
    private DriverStyleSheetFactory(Locale locale)
    {
        // Any suffix after an underscore is cut off. For example, "de_X" becomes "de", which is
        // then used to match child element tags such as <de>.
        String localeLanguage = locale.getLanguage();
        if (localeLanguage.contains("_"))
        {
            localeLanguage = localeLanguage.substring(0, localeLanguage.indexOf('_'));
        }
        this.language = localeLanguage;
        loadStyleSheets();
    }

    /**
     * Get an instance of this factory. Depending on the cache and the locale this only takes no
     * time at all.
     * @param locale the current locale. USe one single instance for this as much as possible.
     * @return the factory to extract style sheets from.
     */
    public static DriverStyleSheetFactory getInstance(Locale locale)
    {
        DriverStyleSheetFactory ret;
        // Synchronizing on the cache makes sure each language key is built and loaded only once,
        // even with concurrent callers.
        synchronized (cache)
        {
            // The cache key is the language alone, so locales that differ only in country share
            // one factory.
            ret = cache.get(locale.getLanguage());
            if (ret == null)
            {
                ret = new DriverStyleSheetFactory(locale);
                cache.put(locale.getLanguage(), ret);
            }
        }
        return ret;
    }

    /**
     * Get all DriverStyleSheet.
     *
     * @return all DriverStyleSheet
     */
    public DriverStyleSheet[] getDriverStyleSheets()
    {
        if( styleSheets == null )
        {
            loadStyleSheets();
        }
        return styleSheets;
    }

    /**
     * ***The System does not prioritize for "with password" and "without password" entries of the same driver***
     * @param dsc  DataSourceConfiguration
     * @return The stylesheet for the best fitting entry Or null for unknown configuration
     */
    public DriverStyleSheet getDriverStylesheetByDataSourceConfiguration(DataSourceConfiguration dsc)
    {
        if (styleSheets == null)
        {
            loadStyleSheets();
        }
        DriverStyleSheet result = null;
        int resultMatchScore = -1;
        for (int i = 0; i < styleSheets.length; ++i)
        {
            // Only sheets whose driver class and URL exactly equal the configuration's are scored.
            if (styleSheets[i].getDriverClassName().equals(dsc.getDriverClassname())
                    && styleSheets[i].getUrl().equals(dsc.getUrl()))
            {
                int score = matchScore(styleSheets[i], dsc);
                // Because the comparison is strict, the earliest sheet in load order wins a tie. A
                // sheet scoring -1 never beats the initial value.
                if (score > resultMatchScore)
                {
                    result = styleSheets[i];
                    resultMatchScore = score;
                }
            }
        }
        return result;
    }

    /**
     * Gives A score for how well the DataSourceConfiguration matches the stylesheet
     * @param stylesheet - The stylesheet to match
     * @param dsc - The DataSourceConfiguration to match
     * @return match percentage, a match from 0 to 100, if didn't match at all it returns -1
     */
    private int matchScore(DriverStyleSheet stylesheet, DataSourceConfiguration dsc)
    {
        String databaseClass = null;
        // The databaseClassName default acts as a filter. getDefaultValue never returns null, so
        // databaseClass stays null only when the sheet lacks that property.
        for (int j = 0; j < stylesheet.getPropertyCount(); j++)
        {
            DriverProperty property = stylesheet.getDriverProperty(j);
            if (property.getName().equals("databaseClassName"))
            {
                databaseClass = property.getDefaultValue();
                break;
            }
        }
        // A sheet with an empty databaseClassName accepts any database class.
        if (databaseClass == null || databaseClass.trim().length() == 0 || databaseClass.equals(dsc.getDatabaseClassname()))
        {
            int score = 0;

            String[] dscProperties = dsc.getDriverSpecificProperties();
            String[] sheetProperties = new String[stylesheet.getPropertyCount()];
            for (int j = 0; j < stylesheet.getPropertyCount(); j++)
            {
                DriverProperty property = stylesheet.getDriverProperty(j);
                sheetProperties[j] = property.getName();
            }

            for (int j = 0; j < dscProperties.length; j++)
            {
                String configurationProperty = dscProperties[j];
                for (int k = 0; k < sheetProperties.length; k++)
                {
                    String stylesheetProperty = sheetProperties[k];
                    // Each configured property counts at most once, even if the sheet lists the
                    // name twice.
                    if (configurationProperty.equals(stylesheetProperty))
                    {
                        score++;
                        break;
                    }
                }
            }
            // The score is the percentage of configured properties known to the sheet, rounded
            // down by integer division. For example, 3 of 4 gives 75 and 2 of 3 gives 66.
            return dscProperties.length == 0 ? 0 : score * 100 / dscProperties.length;
        }
        return -1;
    }

    /**
     * Get a driver stylesheet by name.
     *
     * @param name the DriverStyleSheet name
     * @return The DriverStyleSheet
     */
    public DriverStyleSheet getDriverStylesheet(String name)
    {
        if( styleSheets == null )
        {
            loadStyleSheets();
        }
        for (int i = 0; i < styleSheets.length; ++i)
        {
            // The name must equal the display name exactly, as read from the sheet's name
            // attribute.
            if (styleSheets[i].getDisplayName().equals(name))
            {
                return styleSheets[i];
            }
        }
        return null;
    }

    /**
     * Loads the parameters of a param group element into the given style sheet.
     *
     * @param head the paramgroup element
     * @param sheet the DriverStyleSheet
     */
    @SuppressWarnings("unchecked")
    private void loadParamGroup(XmlElement head, DriverStyleSheet sheet)
    {
        String inetPropertyName = head.getAttribute("name");
        XmlElementList paramGroupChilds = head.getChildren();
        String paramGroupDispName = null;

        // Only the first displayname child names the group. A group without one gets a null group
        // display name.
        for (Iterator childs = paramGroupChilds.iterator(); childs.hasNext();)
        {
            XmlElement ele = (XmlElement)childs.next();
            if (ele.getName().equals("displayname"))
            {
                paramGroupDispName = getLocalizedText(ele);
                break;
            }
        }

        // now detects all parameters
        for (int i = 0; i < paramGroupChilds.getCount(); ++i)
        {
            XmlElement ele = paramGroupChilds.getElement(i);
            if (ele.getName().equals("param"))
            {
                String paramName = ele.getAttribute("name");
                String paramType = ele.getAttribute("type");
                String paramDefault = ele.getAttribute("default");
                // The lookup only finds a property when the group name matches. In practice that
                // is a param repeated from the inet group, or a name repeated in the same group.
                DriverProperty dp = sheet.findProperty(inetPropertyName, paramName);
                if (dp == null)
                {
                    // It's a new parameter
                    dp = new DriverProperty(paramName, inetPropertyName, paramGroupDispName, paramType, paramDefault);
                    sheet.addProperty(dp);
                }
                else
                {
                    // the property was added by the global inet property config
                    // so set the local default value.
                    dp.setDefaultValue(paramDefault);
                    // Of the type changes a sheet can make, only a switch to Hidden is applied to
                    // an existing property. Any other type given in the sheet is ignored.
                    if("Hidden".equals(paramType))
                    {
                        dp.parseType(paramType);
                    }
                }

                // A later displayname or help element replaces an earlier one. Value choices
                // accumulate across all value elements.
                XmlElementList paramList = ele.getChildren();
                for (int j = 0; j < paramList.getCount(); ++j)
                {
                    XmlElement ele2 = paramList.getElement(j);
                    if (ele2.getName().equals("displayname"))
                    {
                        String name = getLocalizedText(ele2);
                        dp.setDisplayName(name);
                    }
                    else if (ele2.getName().equals("value"))
                    {
                        // The key attribute may be missing, which adds a choice with a null key.
                        String value = ele2.getAttribute("key");
                        XmlElementList choice = ele2.getChildren();
                        for (int k = 0; k < choice.getCount(); ++k)
                        {
                            XmlElement ele3 = choice.getElement(k);
                            if (ele3.getName().equals("displayname"))
                            {
                                String name = getLocalizedText(ele3);
                                dp.addValueChoice(value, name);
                            }
                        }
                    }
                    else if (ele2.getName().equals("help"))
                    {
                        String hlpText = getLocalizedText(ele2);
                        dp.setHelp(hlpText);
                    }
                }
            }
        }
    }

    /**
     * Checks which text has to return depending on the Locale. The language-tags of the child elements are compared
     * with the current language, thereby the last one that is equal is used.
     * Is not a translation available this methods returns the value of the element itself.
     * @param element where we extract the text from
     * @return the correct translation, never <code>null</code>
     */
    private String getLocalizedText(XmlElement element)
    {
        String text = null;
        XmlElementList list = element.getChildren();
        // When several children match the language, the last one wins. Without a match the
        // element's own value is used, and "" if that is missing too.
        for (int i = 0; i < list.getCount(); i++)
        {
            XmlElement item = list.getElement(i);
            if (item.getName().equals(language))
            {
                text = item.getValue();
            }
        }
        if (text == null)
        {
            text = element.getValue();
        }
        if (text != null)
        {
            return text;
        }
        return "";
    }

    /**
    * Initializes the stylesheet index file and constructs all available
    * stylesheet objects from it.
    */
    private void loadStyleSheets()
    {
        List<DriverStyleSheet> ss = new ArrayList<DriverStyleSheet>();
        try
        {
            // Every StyleSheetIndex.txt visible to the loader is read, so several modules can each
            // contribute drivers.
            Enumeration<URL> en = LoaderUtils.getResources("com/inet/report/config/datasource/widget/StyleSheetIndex.txt", this);
            if (!en.hasMoreElements())
            {
                if (BaseUtils.isWarning())
                {
                    BaseUtils.warning("Can't find 'StyleSheetIndex.txt'");
                }
                return;
            }

            Exception problem = null;
            while (en.hasMoreElements())
            {
                URL url = en.nextElement();
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // Each line names one sheet file. Lines not ending in ".xml" are skipped,
                        // and a failing sheet is logged without stopping the others.
                        loadStyleSheet(line,ss);
                    }
                    reader.close();
                }
                catch (Exception e)
                {
                    // A broken index file does not stop the remaining ones. The last failure is
                    // logged once more after all index files have been read.
                    problem = e;
                    BaseUtils.error(url + " - " + e);
                }
            }
            if(problem !=null)
            {
                BaseUtils.error(problem ); // log at last
            }
        }
        catch (Exception e)
        {
            BaseUtils.error(e);
        }
        finally
        {
            // This runs in finally, so after construction styleSheets is never null. It is an
            // empty array when the index is missing or loading fails.
            styleSheets = new DriverStyleSheet[ss.size()];
            ss.toArray(styleSheets);
        }
    }

    /**
     * Read the desired stylesheet in the stylesheet folder and add it to list.
     * @param sheet load and add this style sheet.
     * @param ss the list to add to
     */
    @SuppressWarnings("unchecked")
    private void loadStyleSheet(String sheet, List<DriverStyleSheet> ss)
    {
        try
        {
            if( !sheet.endsWith(".xml") )
            {
                return;
            }
            URL url = LoaderUtils.getResource("com/inet/report/config/datasource/stylesheets/"+sheet, this);
            if (url == null)
            {
                if (BaseUtils.isWarning())
                {
                    BaseUtils.warning("Can't find " + sheet);
                }
                return;
            }

            XmlParser parser = new XmlParser();
            XmlElement head = parser.parse(url.openStream());
            // Only documents whose root element prints as "<Driver " become style sheets. Other
            // XML files in the index are ignored.
            if (head.toString().startsWith("<Driver "))
            {
                // Initialize the DriverStyleSheet
                String dispName = head.getAttribute("name");
                String className = head.getAttribute("class");
                String urlStr = head.getAttribute("url");
                String company = head.getAttribute("company");
                // Check if we already noticed this style sheet
                for (int i = 0; i < ss.size(); i++)
                {
                    DriverStyleSheet existed = ss.get(i);
                    if (existed.getDisplayName().equals(dispName))
                    {
                        return;
                    }
                }
                DriverStyleSheet ds = new DriverStyleSheet(dispName, className, company, urlStr);
                ss.add(ds);

                // Checks if the Driver should have a help text.
                String source = head.getAttribute("help");
                if ((source != null) && (source.length() > 0))
                {
                    // The help file is chosen by the JVM default locale, not by the factory's
                    // language.
                    String serverHelpLang = Locale.getDefault().getLanguage();
                    String serverHelpCountry = Locale.getDefault().getCountry();
                    // try language and country first, then language only, then the plain name
                    InputStream in = openResource(replaceLast(source, ".", "_" + serverHelpLang + "_" + serverHelpCountry + "."));
                    if (in == null)
                    {
                        in = openResource(replaceLast(source, ".", "_" + serverHelpLang + "."));
                    }
                    if (in == null)
                    {
                        in = openResource(source);
                    }

                    if (in != null)
                    {
                        ds.addHelp(IOFunctions.readAsciiString(in));
                    }
                }

                //external groupDriverProperties
                url = LoaderUtils.getResource("com/inet/report/config/datasource/stylesheets/inetproperties.xml", this);
                if (url == null)
                {
                    if (BaseUtils.isWarning())
                    {
                        BaseUtils.warning("Can't find inetproperties.xml");
                    }
                }
                else
                {
                    // inetproperties.xml is parsed again for every sheet, so each sheet gets its
                    // own DriverProperty instances. A default overridden by one sheet therefore
                    // does not leak into another.
                    XmlElement head1 = parser.parse(url.openStream());
                    if (head1.getName().equals("paramgroup"))
                    {
                        // The inet group must be loaded before the sheet's own paramgroups. That
                        // way a param of the same group in the sheet finds the existing property
                        // and only overrides its default.
                        loadParamGroup(head1, ds);
                    }
                }

                // The detailed Driver Description
                XmlElementList list = head.getChildren();
                for (int i = 0; i < list.getCount(); ++i)
                {
                    XmlElement ele = list.getElement(i);
                    if (ele.getName().equals("description"))
                    {
                        ds.setDescription(getLocalizedText(ele));
                    }
                    if (ele.getName().equals("paramgroup"))
                    {
                        loadParamGroup(ele, ds);
                    }
                }
            }
        }
        catch (Exception e)
        {
            BaseUtils.error("Error Loading Driver Style:" + sheet);
            BaseUtils.error(e );
        }
    }

    /**
     * Opens the resource using Class.getResource() and falls back
     * to a FileInputStream.
     *
     * @param resourceName Resource
     * @return Stream, or null if not found
     */
    private final InputStream openResource(String resourceName)
    {
        InputStream in = null;
        try
        {
            // Try to find Resource
            // on Server side
            in = getClass().getResource(resourceName).openStream();
        }
        catch (Throwable e)
        {
            try
            {
                // Try to find Resource
                // on Client side
                in = new FileInputStream(resourceName);
            }
            catch (Throwable t)
            {
                // When neither the resource nor the file exists, the result is null.
                t = null;
            }
        }
        return in;
    }

    /**
     * Replaces the last occurrence of a string, compared case insensitive.
     * @param source the string to search in
     * @param type the string to replace
     * @param replace the replacement
     * @return result
     */
    private final String replaceLast(String source, String type, String replace)
    {
        // The search is case-insensitive and finds the last occurrence. For example,
        // replaceLast("a.b.HTML", ".", "_de.") gives "a.b_de.HTML". Without a match the source is
        // returned unchanged.
        int startPoint = source.toUpperCase().lastIndexOf(type.toUpperCase(), source.toUpperCase().length());
        if (startPoint != -1)
        {
            source = source.substring(0, startPoint).concat(replace).concat(source.substring(startPoint + type.length(), source.length()));
        }
        return source;
    }

    /**
     * Get the default driver style sheet.
     * @return the style sheet with the display name "DefaultDriver"
     * @throws RuntimeException if no such style sheet was loaded
     */
    public DriverStyleSheet getDefaultDriverStyleSheet()
    {
        if (styleSheets == null)
        {
            loadStyleSheets();
        }
        for (int i = 0; i < styleSheets.length; ++i)
        {
            if (styleSheets[i].getDisplayName().equals("DefaultDriver"))
            {
                return styleSheets[i];
            }
        }
        // The message includes the number of loaded sheets, so an empty load shows up as 0.
        throw new RuntimeException("No default stylesheets loaded. " + styleSheets.length);
    }

}
