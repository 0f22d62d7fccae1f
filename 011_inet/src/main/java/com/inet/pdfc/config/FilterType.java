package com.inet.pdfc.config;

import com.inet.pdfc.generator.filter.ContinuousElementFilter;
import com.inet.pdfc.generator.filter.Filter;
import com.inet.pdfc.generator.filter.InvisibleElementsFilter;
import com.inet.pdfc.generator.filter.unicode.UnicodeNormalizeFilter;
import com.inet.pdfc.normalizers.NormalizerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This enum represents the existing filter types.
 * 
 */
public enum FilterType {

    /**
     * The margin filter type. It has no implementation class. The assigned {@link NormalizerType} is
     * {@link NormalizerType#NORMALIZER_MARGIN}.
     * 
     */
    MARGIN,

    /**
     * The type of the {@link UnicodeNormalizeFilter}. The assigned {@link NormalizerType} is
     * {@link NormalizerType#UNICODE_NORMALIZE}.
     * 
     */
    UNICODENORMALIZE( UnicodeNormalizeFilter.class ),

    /**
     * The type of the {@link com.inet.pdfc.generator.filter.HeaderFooterFilter}. The assigned {@link NormalizerType}
     * is {@link NormalizerType#HEADER_FOOTER}.
     * 
     */
    HEADERFOOTER( com.inet.pdfc.generator.filter.HeaderFooterFilter.class ),

    /**
     * The type of the {@link com.inet.pdfc.generator.filter.table.TableFilter}. No {@link NormalizerType}
     * is assigned.
     * 
     */
    TABLE( com.inet.pdfc.generator.filter.table.TableFilter.class ),

    /**
     * The type of the {@link com.inet.pdfc.generator.filter.multicolumn.MultiColumnFilter}. The assigned
     * {@link NormalizerType} is {@link NormalizerType#MULTI_COLUMN}.
     */
    MULTICOLUMN( com.inet.pdfc.generator.filter.multicolumn.MultiColumnFilter.class ),

    /**
     * The type of the {@link InvisibleElementsFilter}. The assigned {@link NormalizerType}
     * is {@link NormalizerType#INVISIBLE_ELEMENTS}.
     * 
     */
    INVISIBLEELEMENTS( InvisibleElementsFilter.class ),

    /**
     * The type of the {@link com.inet.pdfc.generator.filter.regex.RegExpFilter}. The assigned {@link NormalizerType}
     * is {@link NormalizerType#REGEXP}.
     * 
     */
    REGEXP( com.inet.pdfc.generator.filter.regex.RegExpFilter.class ),

    /**
     * The annotation filter type. It has no implementation class.
     */
    ANNOTATION,

    /**
     * Structural Match Filter, loaded by its class name.
     */
    STRUCTURALMATCH( "com.inet.pdfc.generator.filter.structmatcher.StructuralMatchFilter" ),

    /**
     * The type of the {@link ContinuousElementFilter}.
     */
    TYPE( ContinuousElementFilter.class );

    /**
     * The log manager instance.
     */
    private static final Logger LOG = Logger.getLogger( "FilterFactory" );

    /**
     * Normalizers mapped to null, and normalizers missing from this map, are logged as unsupported
     * and contribute no filter.
     */
    private static final Map<NormalizerType, FilterType> normalizerFilters = new HashMap<NormalizerType, FilterType>() {

        {
            put( NormalizerType.CHART_REMOVAL, null );
            put( NormalizerType.HEADER_FOOTER, FilterType.HEADERFOOTER );
            put( NormalizerType.INVISIBLE_ELEMENTS, FilterType.INVISIBLEELEMENTS );
            put( NormalizerType.MULTI_COLUMN, FilterType.MULTICOLUMN );
            put( NormalizerType.NORMALIZER_CLIP, null );
            put( NormalizerType.NORMALIZER_MARGIN, FilterType.MARGIN );
            put( NormalizerType.REGEXP, FilterType.REGEXP );
            put( NormalizerType.UNICODE_NORMALIZE, FilterType.UNICODENORMALIZE );
        }
    };

    /**
     * The log manager instance of this class.
     */
    private static final Logger TYPE_LOG = Logger.getLogger( FilterType.class );

    private final String className;

    /**
     * Creates a new FilterType. FilterTypes without a implementation class always have instances with no implementation.
     */
    FilterType() {
        this.className = null;
    }

    /**
     * Creates a new FilterType with a given implementation class.
     * 
     * @param filterClass the implementation class
     */
    FilterType( Class<? extends Filter> filterClass ) {
        this.className = filterClass.getName();
    }

    /**
     * Creates a new FilterType with a given implementation class.
     * 
     * @param className the name of the implementation class
     */
    FilterType( String className ) {
        this.className = className;
    }

    /**
     * Returns all active Filter instances depending on the configuration's values of {@link PDFCProperty#NORMALIZERS} and
     * {@link PDFCProperty#CONTINUOUS_COMPARE}.
     * <p>
     * If {@link PDFCProperty#CONTINUOUS_COMPARE} is true, new instances of the filters listed in
     * {@link PDFCProperty#CONTINUOUS_FILTERS} will be returned, regardless of the normalizers in the configuration.
     * 
     * @param config the configuration
     * @return a new list of filters
     */
    public static List<Filter> getFilters( IConfiguration config ) {

        Set<FilterType> activeFilters = new HashSet<FilterType>();

        // As soon as Continuous compare is set, the filters are taken from CONTINUOUS_FILTERS and no normalizers are taken
        // into account.
        if( config.getBool( PDFCProperty.CONTINUOUS_COMPARE ) ) {
            // In continuous mode the normalizer settings are ignored entirely; an empty filter
            // list yields no filters at all.
            String activeFiltersStr = config.getString( PDFCProperty.CONTINUOUS_FILTERS );
            if( activeFiltersStr == null || activeFiltersStr.length() == 0 ) {
                return new ArrayList<Filter>();
            }
            
            // Names may be separated by commas or semicolons with surrounding whitespace, for
            // example "TABLE ; REGEXP,TYPE".
            for( String filter : activeFiltersStr.split( "\\s*[,;]\\s*") ) {
                if( filter.length() == 0 ) {
                    continue;
                }
                try {
                    // Invalid names are logged and skipped so one bad entry does not disable the
                    // others.
                    activeFilters.add( FilterType.valueOf( filter.trim() ) );
                } catch( Throwable th ) {
                    TYPE_LOG.error( "Config parameter '" + filter + "' is not a valid value for CONTINUOUS_FILTERS and will be ignored." );
                }
            }

        } else {
            // determine the active filters by normalizer config

            // depending on the normalizers, add the corresponding filters
            for( NormalizerType norm : config.getNormalizerTypes() ) {
                FilterType ft = normalizerFilters.get( norm );
                if( ft == null ) {
                    LOG.error( "Normalizer type '" + norm + "' is no longer supported!" );
                } else {
                    activeFilters.add( ft );
                }
            }
        }
        List<Filter> filters = new ArrayList<Filter>();
        // Iterating values() gives the filters in enum declaration order, not configuration order,
        // and the set removes duplicates.
        for( FilterType filter : FilterType.values() ) {

            // If it is possible to create a filter for this type and it should be active ...
            if( filter.className != null && activeFilters.contains( filter ) ) {

                // ... try to create a new instance and add it to the filter list.
                Filter filterInstance = null;
                try {
                    // A filter that fails to build is logged and skipped; the remaining filters
                    // are still created.
                    filterInstance = filter.createFilter( config );
                } catch( Throwable th ) {
                    TYPE_LOG.warn( "Filter '" + filter + "' could not be activated." );
                    TYPE_LOG.warn( th );
                    continue;
                }
                if( filterInstance != null ) {
                    filters.add( filterInstance );
                } else {
                    TYPE_LOG.warn( "Filter '" + filter + "' could not be activated since there is no valid implementation." );
                }
            }
        }
        return filters;
    }

    /**
     * Creates a new filter instance of the assigned type.
     * 
     * @param config the configuration
     * @return the new filter instance
     * @throws Throwable when anything goes wrong.
     */
    @SuppressWarnings("unchecked")
    private Filter createFilter( IConfiguration config ) throws Throwable {
        if( className != null ) {
            // Loading by name lets a type refer to a class that may be absent at runtime; the
            // resulting error is caught by getFilters.
            Class<Filter> clazz = (Class<Filter>)Class.forName( className );
            try {
                // The constructor that takes the configuration is preferred; if it is missing or
                // fails, the no-argument constructor is tried.
                return clazz.getConstructor( IConfiguration.class ).newInstance( config );
            } catch( NoSuchMethodException e ) {
                // fall back to the constructor without the config
                e.printStackTrace();
            } catch( Throwable th ) {
                th.printStackTrace();
                TYPE_LOG.warn( th );
            }
            return clazz.newInstance();
        }
        return null;
    }

}
