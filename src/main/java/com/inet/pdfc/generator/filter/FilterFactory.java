/*
 * Turns the comma-separated FILTERS value of a profile into ordered lists of sort filters and
 * result filters. getConfiguredFilterNames parses the configured names, and getFilters and
 * getResultFilters look them up through ServerPluginManager and split them by which factory kind
 * registers each name. Factories flagged executeAlways are added even when not configured.
 * getSortedFilters and getSortedFiltersByAnalyzePriority order instances using two static priority
 * maps, which initPriorityMaps fills once from the registered factories on first use. The
 * fixedorder keyword in FILTERS keeps the configured order instead of the priority order.
 */
package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Factory to create filter with the given configuration.
 *
 */
@InternalApi
public class FilterFactory
{
    /**
     * Matched as a substring of the lower-cased FILTERS value, so it may stand anywhere in the
     * list; getConfiguredFilterNames strips it before splitting.
     */
    public static final String FIXED_ORDER_KEYWORD = "fixedorder";

    /**
     * Both maps go from extension name to priority and stay null until initPriorityMaps runs; a
     * null analyzePriorities is what tells callers to initialize.
     */
    private static Map<String, Integer> filterPriorities = null;
    private static Map<String, Integer> analyzePriorities = null;


    /**
     * The lookup throws IllegalStateException when no factory has this name; that case is logged
     * and turned into null, which callers treat as a missing filter.
     */
    private static ISortFilter createSortFilter( String filterName, IProfile config )
    {
        try
          {
            return ServerPluginManager.getInstance().getSingleInstanceByName( ISortFilterFactory.class, filterName, false ).createInstance( config );
          }
          catch( IllegalStateException e )
          {
              // not found
              PDFCCore.LOGGER_CORE.warn( "Filter '" + filterName + "' is not registered and will be disabled in this comparison." );
              return null;
          }
    }


    private static IResultFilter createResultFilter( String name, IProfile config )
    {
        try
        {
            return ServerPluginManager.getInstance().getSingleInstanceByName( IResultFilterFactory.class, name, false ).createInstance( config );
        }
        catch( IllegalStateException e )
        {
            // not found
            PDFCCore.LOGGER_CORE.warn( "Result filter '" + name + "' is not registered and will be disabled in this comparison." );
            return null;
        }
    }


    /**
     * Plugins are initialized first so the factory list is complete, then factories are sorted by
     * filter priority with the name as tie-breaker; getFilters walks this order when fixedorder is
     * off.
     */
    public static List<String> getAvailableInputFilterKeys()
    {
    	PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        List<ISortFilterFactory> filters = ServerPluginManager.getInstance().get( ISortFilterFactory.class );
        // sort filters by priority and name
        Collections.sort( filters, new SortFilterFactoryComparator() );

        return filters.stream().map( NamedExtension::getExtensionName ).collect( Collectors.toList() );
    }


    /**
     * Names come back in the plugin manager's order, without sorting.
     */
    public static List<String> getAvailableResultFilterKeys()
    {
    	PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        List<String> result = new ArrayList<>();
        ServerPluginManager.getInstance().get( IResultFilterFactory.class ).forEach( factory -> result.add( factory.getExtensionName() ) );
        return result;
    }


    /**
     * initializes the filterPriorities and analyzePriorities maps
     */
    private static synchronized void initPriorityMaps()
    {
        // make sure to initialize only once
        if (analyzePriorities != null)
            return;
        // The analyze priority and the filter priority of each factory are stored under its
        // extension name.
        analyzePriorities = new HashMap<>();
        filterPriorities = new HashMap<>();
        for( ISortFilterFactory factory : ServerPluginManager.getInstance().get( ISortFilterFactory.class ) )
        {
            analyzePriorities.put( factory.getExtensionName(), factory.getFilterAnalyzePriority() );
            filterPriorities.put( factory.getExtensionName(), factory.getFilterPriority() );
        }
    }


    /**
     * With fixedorder, instances named in FILTERS come first in configured order, and the rest are
     * sorted by priority behind them. Example: FILTERS "fixedorder,B,A" and instances named A, B,
     * C give [B, A, C]. Without it, the whole list is sorted by priority.
     */
    public static @Nonnull List<@Nonnull ISortFilter> getSortedFilters( @Nonnull List<@Nonnull ISortFilter> list, IProfile profile, boolean analyze )
    {
        if( analyzePriorities == null )
        {
            initPriorityMaps();
        }

        boolean isFixedOrder = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( FIXED_ORDER_KEYWORD );

        List<ISortFilter> targetList = new ArrayList<>( list.size() );
        SortFilterComparator comperator = new SortFilterComparator( analyze ? analyzePriorities : filterPriorities );

        if (isFixedOrder) {
            // Collectors.toMap throws IllegalStateException if two instances share an extension
            // name.
            Map<String, ISortFilter> filterMap = list.stream().collect( Collectors.toMap( ISortFilter::getExtensionName, Function.identity() ) );
            for(String filter : getConfiguredFilterNames( profile ))
            {
                ISortFilter f = filterMap.remove( filter );
                if( f != null ) // Not found is handled elsewhere
                    targetList.add( f );
            }
             int excludePrioritized = targetList.size();
             targetList.addAll( filterMap.values() );
             // Only the sub-list after the configured filters is sorted, so the fixed prefix keeps
             // its order.
             Collections.sort( targetList.subList( excludePrioritized, targetList.size() ) , comperator );
        }
        else {
            targetList.addAll( list );
            Collections.sort( targetList, comperator );
        }

        return targetList;
    }


    /**
     * Builds sort filter instances in three passes, with the added list preventing a name from
     * being created twice.
     */
    public static @Nonnull List<@Nonnull ISortFilter> getFilters( @Nonnull IProfile profile )
    {
        // "STRICT" or "false" for continuous compare makes a missing MARGIN filter silently
        // skipped in the second pass.
        boolean isFixedOrder = profile.getString( PDFCProperty.FILTERS ).toLowerCase().contains( FIXED_ORDER_KEYWORD );
        String continousCompare = profile.getString( PDFCProperty.CONTINUOUS_COMPARE );
        final boolean isStrict = "STRICT".equals(continousCompare) || "false".equalsIgnoreCase(continousCompare);

        List<ISortFilter> result = new ArrayList<>();
        List<String> availableInput = getAvailableInputFilterKeys();
        List<String> configuredNames = getConfiguredFilterNames( profile );
        // remove result filters
        for( String f : getAvailableResultFilterKeys() )
        {
            if( !availableInput.contains( f ) )
            {
                configuredNames.remove( f );
            }
        }
        // remove duplicated entries. Store all added entries here. Needed for fixedOrder mode
        List<String> added = new ArrayList<>();
        // Collected as a set, so the final pass over leftovers has no defined order.
        Set<String> alwaysExecute = ServerPluginManager.getInstance().get( ISortFilterFactory.class ).stream()
                .filter( f -> f.hasFlag( IFilterFactory.FLAG.executeAlways ) )
                .map( NamedExtension::getExtensionName )
                .collect( Collectors.toSet() );
        // Without fixedorder, the first pass adds configured and always-execute filters in the
        // priority order of getAvailableInputFilterKeys. With fixedorder this pass is skipped, so
        // the second pass adds configured names in profile order.
        if( !isFixedOrder )
        {
            // configured filters and filters that must be executed always, in the order of the available filters
            for( String filterName : availableInput )
            {
                if( added.contains( filterName ) )
                {
                    continue;
                }
                if( configuredNames.contains( filterName ) || alwaysExecute.contains( filterName ) )
                {
                    added.add( filterName );
                    // Removing the name keeps the last pass from visiting it again.
                    alwaysExecute.remove( filterName );
                    ISortFilter filerInstance = createSortFilter( filterName, profile );
                    if( filerInstance != null )
                    {
                        result.add( filerInstance );
                    }
                    else
                    {
                        // no factory found.
                        PDFCCore.LOGGER_CORE.warn( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, "filter:" + filterName ) );
                    }
                }
            }
        }
        // normal filters
        for( String filterName : configuredNames )
        {
            if( added.contains( filterName ) )
            {
                continue;
            }
            added.add( filterName );
            ISortFilter filerInstance = createSortFilter( filterName, profile );
            if( filerInstance != null )
            {
                result.add( filerInstance );
            }
            else
            {
                if( isStrict && "MARGIN".equals(filterName) )
                    continue;

                // no factory found.
                PDFCCore.LOGGER_CORE.warn( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, filterName ) );
            }
        }
        // the rest of the alwaysExecute Set
        for( String filterName : alwaysExecute)
        {
            if( added.contains( filterName ) )
            {
                continue;
            }
            added.add( filterName );
            ISortFilter filerInstance = createSortFilter( filterName, profile );
            if( filerInstance != null )
            {
                result.add( filerInstance );
            }
            else
            {
                // no factory found.
                PDFCCore.LOGGER_CORE.warn( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, filterName ) );
            }
        }
        return result;
    }


    /**
     * Creates an instance from every registered sort factory, keeps only those that ask to run in
     * the recommendation prefetch, and sorts them by analyze priority.
     */
    public static @Nonnull List<@Nonnull ISortFilter> getProfileRecommendationFilters( @Nonnull IProfile profile )
    {
        List<ISortFilterFactory> factories = ServerPluginManager.getInstance().get( ISortFilterFactory.class );

        List<ISortFilter> filters = new ArrayList<>();
        for (ISortFilterFactory factory : factories)
        {
            try
            {
                ISortFilter filter = factory.createInstance( profile );
                if (filter.isRunInProfileRecommendationPrefetch())
                    filters.add( filter );
            }
            catch( IllegalStateException e )
            {
                // not found
                PDFCCore.LOGGER_CORE
                        .warn( "Filter '" + factory.getExtensionName() + "' is not registered and will be disabled for profile recommendation prefetch." );
            }
        }
        return getSortedFiltersByAnalyzePriority( filters );
    }


    /**
     * Sorts a copy by analyze priority alone; fixedorder is not consulted here.
     */
    public static @Nonnull List<@Nonnull ISortFilter> getSortedFiltersByAnalyzePriority( @Nonnull List<@Nonnull ISortFilter> list )
    {
        if( analyzePriorities == null )
        {
            initPriorityMaps();
        }

        List<ISortFilter> targetList = new ArrayList<>( list );
        SortFilterComparator comperator = new SortFilterComparator( analyzePriorities );
        Collections.sort( targetList, comperator );

        return targetList;
    }


    /**
     * Mirrors getFilters for result filters: available result filters in plugin order, then
     * remaining configured names, then always-execute result factories. A passed sort filter that
     * also implements IResultFilter is reused instead of creating a new instance.
     */
    public static List<IResultFilter> getResultFilters( IProfile profile, List<ISortFilter> reusableFilters )
    {
        List<IResultFilter> result = new ArrayList<>();
        List<String> configuredNames = getConfiguredFilterNames( profile );
        // remove sort filters
        List<String> availableResult = getAvailableResultFilterKeys();
        // Names that only a sort filter factory registers are dropped, so they raise no
        // missing-filter warning here.
        for( String f : getAvailableInputFilterKeys() )
        {
            if( !availableResult.contains( f ) )
            {
                configuredNames.remove( f );
            }
        }
        List<String> added = new ArrayList<>();
        // normal filters
        for( String filterName : availableResult )
        {
            if( added.contains( filterName ) )
                continue;
            else if( configuredNames.contains( filterName ) )
            {
                added.add( filterName );
                IResultFilter resultFilter = findResultFilter( reusableFilters, filterName, profile );
                if( resultFilter != null )
                {
                    result.add( resultFilter );
                }
                else
                {
                    PDFCCore.LOGGER_CORE.warn( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, "filter:" + filterName ) );
                }
            }
        }
        // the rest in the configuredNames
        for( String filterName : configuredNames )
        {
            if( added.contains( filterName ) )
            {
                continue;
            }
            added.add( filterName );
            IResultFilter resultFilter = findResultFilter( reusableFilters, filterName, profile );
            if( resultFilter != null )
            {
                result.add( resultFilter );
            }
            else
            {
                // no factory found.
                PDFCCore.LOGGER_CORE.warn( PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, filterName ) );
            }
        }

        // the rest of the alwaysExecute filter
        List<IResultFilterFactory> alwaysExecute = ServerPluginManager.getInstance().get( IResultFilterFactory.class ).stream()
                .filter( f -> f.hasFlag( IFilterFactory.FLAG.executeAlways ) )
                .collect( Collectors.toList() );
        for( IResultFilterFactory f : alwaysExecute )
        {
            if( !added.contains( f.getExtensionName() ) )
            {
                // Always-execute result filters are created directly, without the not-registered
                // handling of createResultFilter.
                result.add( f.createInstance( profile ) );
                added.add( f.getExtensionName() );
            }
        }
        return result;
    }


    /**
     * Matches names case-insensitively, because configured names are upper-cased while extension
     * names may differ in case. A same-named sort filter that is not an IResultFilter is passed
     * over, and the plugin lookup is used instead.
     */
    private static IResultFilter findResultFilter( List<ISortFilter> filters, String name, IProfile profile )
    {
        if( filters != null )
        {
            for( ISortFilter f : filters )
            {
                if( name.equalsIgnoreCase( f.getExtensionName() ) )
                {
                    if( f instanceof IResultFilter )
                    {
                        return (IResultFilter)f;
                    }
                }
            }
        }
        return createResultFilter( name, profile );
    }


    /**
     * Returns a new mutable list on each call, since callers remove entries from it. Example:
     * "fixedOrder, margin ,,Header" becomes ", margin ,,header" after lower-casing and stripping
     * the keyword, splits into four parts, and yields [MARGIN, HEADER]. Empty parts are dropped,
     * duplicates are kept, and an empty value gives an empty list.
     */
    public static List<String> getConfiguredFilterNames( IProfile profile )
    {
        String filter = profile.getString( PDFCProperty.FILTERS ).toLowerCase();
        List<String> filterList = new ArrayList<String>();
        if( !filter.isEmpty() )
        {
            String[] filterArry = filter.replace( FIXED_ORDER_KEYWORD, "" ).split( "," );
            for( int i = 0; i < filterArry.length; i++ )
            {
                filterArry[i] = filterArry[i].trim().toUpperCase();
                if( !filterArry[i].isEmpty() )
                {
                    filterList.add( filterArry[i] );
                }
            }
        }
        return filterList;
    }

    /**
     * A raw Comparator over ISortFilter objects that reads priorities from the map chosen at
     * construction.
     */
    private static class SortFilterComparator implements Comparator
    {

        private Map<String, Integer> priorities;


        public SortFilterComparator( Map<String, Integer> priorities )
        {
            this.priorities = priorities;
        }


        /**
         * @param f1 the first filter to compare
         * @param f2 the second filter to compare
         * @return integer which represents the filter priority order, or the alphabetical sorting of the names
         */
        public int compareFilters( ISortFilter f1, ISortFilter f2 )
        {
            Integer priority1 = priorities.get( f1.getExtensionName() );
            Integer priority2 = priorities.get( f2.getExtensionName() );
            // Two known priorities sort ascending, so a lower number runs earlier; two unknown
            // names sort alphabetically.
            if( priority1 != null && priority2 != null )
            {
                return priority1.compareTo( priority2 );
            }
            else if( priority1 == null && priority2 == null )
            {
                return f1.getExtensionName().compareTo( f2.getExtensionName() );
            }
            else
            {
                // A filter with a priority goes before one without, e.g. X with priority 5 sorts
                // ahead of Y with none.
                return priority1 != null ? -1 : 1;
            }
        }


        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareFilters( (ISortFilter)o1, (ISortFilter)o2 );
        }
    }

    /**
     * Orders factories by filter priority, lower first, then by extension name, for
     * getAvailableInputFilterKeys.
     */
    private static class SortFilterFactoryComparator implements Comparator
    {

        public int compareFactories( ISortFilterFactory f1, ISortFilterFactory f2 )
        {
            // compare by priority and take name as a second
            if( f1.getFilterPriority() != f2.getFilterPriority() )
            {
                return f1.getFilterPriority() - f2.getFilterPriority();
            }
            else
            {
                return f1.getExtensionName().compareTo( f2.getExtensionName() );
            }
        }


        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareFactories( (ISortFilterFactory)o1, (ISortFilterFactory)o2 );
        }
    }
}
