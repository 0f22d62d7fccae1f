/*
 * Plugin entry point that makes CMapFilter available in two ways: as a sort filter under the
 * extension name, and as a document pre-analyze factory that builds a new filter for each profile.
 * It also adds a help provider and, only when the server plugin is loaded, the configuration
 * structure provider; the init, reset and restart hooks do nothing.
 */
package com.inet.pdfc.filter.cmappatch;

import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.filter.cmappatch.structure.CMapPatchStructureProvider;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * The plugin for the {@link CMapFilter}
 */
@PluginInfo(
        id = "filter.cmappatch",
        dependencies = "pdfc;ocr.tesseract",
        optionalDependencies = "pdfcserver;help",
        group = "pdfc.filter;comparisons;pdfc.ocr",
        version = "25.10.198",
        icon = "com/inet/pdfc/filter/cmappatch/structure/filter_mapping_48.png"
)
public class CMapPatchPlugin implements ServerPlugin
{
    /**
     * The logger
     */
    public static final Logger LOGGER = LogManager.getLogger( "ComparisonFilter" );
    /**
     * The extension name of the filter
     */
    public static final String EXTENSION_NAME = "CMAPPATCH";
    /**
     * The configuration key for this filter.
     */
    public static final ConfigKey FILTER_KEY = new ConfigKey( "pdfc.filter." + EXTENSION_NAME, Boolean.FALSE.toString(),
                                                              Boolean.class );

    /**
     * Feature key that CMapFilter both provides and accepts in pre-analysis.
     */
    public static final FeatureKey FEATURE_CMAP_PATCH = new FeatureKey( "cmap.patch" );

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The empty braces create an anonymous subclass of HelpProviderImpl.
        container.add( new HelpProviderImpl( "comparison", 2575, (Permission) null ) {
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        //register the filter
        manager.register( ISortFilterFactory.class, new SortFilterFactoryBase( EXTENSION_NAME, CMapFilter.class ) );
        // The profile is set before returning because the filter's page analysis hands it to
        // ConvertFilter when regrouping words.
        manager.register( DocumentPreAnalyzeFactory.class, profile -> {
            CMapFilter filter = new CMapFilter();
            filter.setProfile( profile );
            return filter;
        } );

        // The server plugin is only an optional dependency, so the configuration structure
        // provider is registered just when it is loaded.
        if( manager.isPluginLoaded( "pdfcserver" ) )
        {
            manager.register( ConfigStructureProvider.class, new CMapPatchStructureProvider() );
        }

    }

    @Override
    public void init( ServerPluginManager manager )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
