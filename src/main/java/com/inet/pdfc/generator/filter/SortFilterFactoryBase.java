package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Helper to create a simple {@link ISortFilter} factory
 *
 */
@InternalApi
public class SortFilterFactoryBase<T extends ISortFilter> implements ISortFilterFactory {

    /**
     * Fixed priorities for known filter names, spaced 1000 apart so other filters can be ordered
     * between them.
     */
    private static final Map<String, Integer> prioritiesByName = new HashMap<>();
    static {
        prioritiesByName.put( "CMAPPATCH", 1000 );
        prioritiesByName.put( "PAGERANGE", 2000 );
        prioritiesByName.put( "OCR", 3000 );
        prioritiesByName.put( "HEADERFOOTER", 4000 );
        prioritiesByName.put( "MARGIN", 5000 );
        prioritiesByName.put( "HIDEROTATEDTEXT", 6000 );
        prioritiesByName.put( "TEXTTRANSFORM", 7000 );
        prioritiesByName.put( "BASELINETABLE", 8000 );
        prioritiesByName.put( "MULTICOLUMN", 9000 );
        prioritiesByName.put( "BIDI", 10000 );
        prioritiesByName.put( "REGEXP", 11000 );
        prioritiesByName.put( "INVISIBLEELEMENTS", 12000 );
    }

    /**
     * Return the filter priority from the name (with given fixed values)
     * 
     * @param name the name
     * @return the priority
     */
    public static int getPrioFromName( String name ) {
        Integer prio = prioritiesByName.get( name );
        if( prio != null ) {
            return prio;
        }

        // An unknown name gets a priority from its first two characters, each shifted down by 32.
        // For example, "AB" gives (65-32)*100 + (66-32) = 3334.
        if( name.length() == 0 ) {
            return 0;
        } else if( name.length() == 1 ) {
            // A single-character name uses its raw character code without the shift, so it is not
            // on the same scale as the two-character formula.
            return name.charAt( 0 );
        } else {
            return ( ( name.charAt( 0 ) - 32 ) * 100 ) + ( name.charAt( 1 ) - 32 );
        }
    }

    private String name;

    private Class<T> filterClass;

    private List<PDFCProperty<?>> filterProperties;

    private I18nMessages configMessages;

    private I18nMessages languageMessages;

    private String keyPrefix = "pdfc.filter.";

    private int priority;

    private int analyzePriority;

    private HashMap<PDFCProperty<?>, String> placeholders = new HashMap<>();

    private List<IFilterFactory.FLAG> flags;

    /**
     * Create a factory for the given filter class
     *
     * @param name the name of the filter. This name is also the key, which must be contained in the i18n files.
     * @param filterClass the filter class
     * @param filterPriority the priority of the filter, <code>0</code> means move at the top
     * @param properties an array of all accepted properties from this filter
     */
    public SortFilterFactoryBase( String name,
                                  Class<T> filterClass,
                                  int filterPriority,
                                  PDFCProperty<?>... properties ) {
        this( name, filterClass, filterPriority, null, properties );
    }

    /**
     * Create a factory for the given filter class. The filter priority is read from table.
     *
     * @param name the name of the filter. This name is also the key, which must be contained in the i18n files.
     * @param filterClass the filter class
     * @param flags flags which optional define further filter options
     * @param properties an array of all accepted properties from this filter
     */
    public SortFilterFactoryBase( String name,
                                  Class<T> filterClass,
                                  List<IFilterFactory.FLAG> flags,
                                  PDFCProperty<?>... properties ) {
        this( name, filterClass, getPrioFromName( name ), flags, properties );
    }

    /**
     * Create a factory for the given filter class
     *
     * @param name the name of the filter. This name is also the key, which must be contained in the i18n files.
     * @param filterClass the filter class
     * @param filterPriority the priority of the filter, <code>0</code> means move at the top
     * @param flags flags which optional define further filter options
     * @param properties an array of all accepted properties from this filter
     */
    public SortFilterFactoryBase( String name,
                                  Class<T> filterClass,
                                  int filterPriority,
                                  List<IFilterFactory.FLAG> flags,
                                  PDFCProperty<?>... properties ) {
        this.name = name;
        this.filterClass = filterClass;
        priority = filterPriority;
        analyzePriority = filterPriority;
        this.flags = flags;
        // Null properties give a mutable empty list. Otherwise the list is fixed-size and backed
        // by the array passed in.
        filterProperties = properties != null ? Arrays.asList( properties ) : new ArrayList<>();

        configMessages =
                new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.ConfigStructure", filterClass );
        languageMessages =
                new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.LanguageResources", filterClass );
        // Each bundle is probed once, and a missing bundle is set to null so that translate skips
        // it instead of throwing later.
        try {
            configMessages.getBundle();
        } catch( MissingResourceException ex ) {
            configMessages = null;
        }
        try {
            languageMessages.getBundle();
        } catch( MissingResourceException ex ) {
            languageMessages = null;
        }
        if( configMessages == null && languageMessages == null ) {
            PDFCCore.LOGGER_CORE.debug( "No translations found for filter '" + name + "', implementation class "
                    + filterClass.getName() );
        }
    }

    /**
     * Create a factory for the given filter class. The filter priority is read from table.
     *
     * @param name the name of the filter. This name is also the key, which must be contained in the i18n files.
     * @param filterClass the filter class
     * @param properties an array of all accepted properties from this filter
     */
    public SortFilterFactoryBase( String name, Class<T> filterClass, PDFCProperty<?>... properties ) {
        this( name, filterClass, getPrioFromName( name ), properties );
    }

    /**
     * @see com.inet.plugin.NamedExtension#getExtensionName()
     */
    @Override
    public String getExtensionName() {
        return name;
    }

    /**
     * @see com.inet.pdfc.generator.filter.IFilterFactory#createInstance(com.inet.pdfc.config.IProfile)
     */
    @SuppressWarnings("unchecked")
    @Override
    public T createInstance( IProfile props ) {
        try {
            // The filter class needs a public no-argument constructor. Any reflection failure
            // becomes an IllegalStateException, and the original cause is not attached.
            ISortFilter filter = filterClass.getConstructor().newInstance();
            filter.setProfile( props );
            return (T)filter;
        } catch( InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException ex ) {
            throw new IllegalStateException(
                    "The filter '" + getExtensionName() + "' is invalid an cannot be used." );
        }
    }

    /**
     * @see com.inet.pdfc.generator.filter.ISortFilterFactory#getFilterProperties()
     */
    @Override
    public List<PDFCProperty<?>> getFilterProperties() {
        return this.filterProperties;
    }

    /**
     * @see com.inet.pdfc.generator.filter.ISortFilterFactory#getFilterName()
     */
    @Override
    public String getFilterName() {
        return translate( keyPrefix + name );
    }

    /**
     * @see com.inet.pdfc.generator.filter.ISortFilterFactory#getFilterTooltip()
     */
    @Override
    public String getFilterTooltip() {
        return translate( keyPrefix + name + ".tooltip" );
    }

    /**
     * @see com.inet.pdfc.generator.filter.ISortFilterFactory#getPropertyName(PDFCProperty)
     */
    @Override
    public String getPropertyName( PDFCProperty<?> key ) {
        return translate( keyPrefix + key.name() );
    }

    /**
     * @see com.inet.pdfc.generator.filter.ISortFilterFactory#getPropertyTooltip(PDFCProperty)
     */
    @Override
    public String getPropertyTooltip( PDFCProperty<?> key ) {
        return translate( keyPrefix + key.name() + ".tooltip" );
    }

    /**
     * @see com.inet.pdfc.generator.filter.ISortFilterFactory#getFilterPriority()
     */
    @Override
    public int getFilterPriority() {
        return priority;
    }

    @Override
    public int getFilterAnalyzePriority() {
        return analyzePriority;
    }

    /**
     * Set the new filter analyze priority, which is by default as the same as the normal filter priority.
     * 
     * @param prio the new analyze priority
     * @return this
     */
    public SortFilterFactoryBase<T> setFilterAnalyzePriority( int prio ) {
        analyzePriority = prio;
        return this;
    }

    private String translate( String key ) {
        // A missing key comes back wrapped in dollar signs, so untranslated text stays visible.
        // LanguageResources wins over ConfigStructure when both define the key.
        String translation = "$" + key + "$";
        if( configMessages != null && configMessages.getBundle().containsKey( key ) ) {
            translation = configMessages.getMsg( key );
        }
        if( languageMessages != null && languageMessages.getBundle().containsKey( key ) ) {
            translation = languageMessages.getMsg( key );
        }
        // The check also fires for a real translation that contains a dollar sign.
        if( translation.contains( "$" ) ) {
            PDFCCore.LOGGER_CORE.debug( "Class " + filterClass + " doesn't found translate for key => " + key );
        }
        return translation;
    }

    /**
     * Add a placeholder to taken information from profile
     *
     * @param key the key of the property
     * @param placeholder the value placeholder
     */
    public void addPlaceholder( PDFCProperty<?> key, String placeholder ) {
        placeholders.put( key, placeholder );
    }

    /**
     * Get the placeholder for the given key
     *
     * @param key the key of the property
     * @return the placeholder
     */
    @Override
    public String getPlaceholderForProperty( PDFCProperty<?> key ) {
        return placeholders.get( key );
    }

    /**
     * @see com.inet.pdfc.generator.filter.IFilterFactory#hasFlag(com.inet.pdfc.generator.filter.IFilterFactory.FLAG)
     */
    @Override
    public boolean hasFlag( IFilterFactory.FLAG flag ) {
        // A factory built without flags reports no flags.
        return flags != null ? flags.contains( flag ) : false;
    }
}
