/*
 * Plugin entry point that defines the configuration keys and profile property for PDF parsing
 * order and registers the related extensions. registerExtension adds two sort filter factories,
 * one for OriginalOrderSortFilter, built with PROP_USE_PDF_STRUCTURE, and one for
 * NoCmapSortFilter. The configuration UI provider is added only when the optional "pdfcserver"
 * plugin is loaded. registerHelp adds two help providers, and init, reset and restart do nothing.
 */
package com.inet.pdfc.plugin.pdfparserconfig;

import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.pdfc.plugin.pdfparserconfig.structure.PDFParserConfigStructureProvider;

/**
 * "pdfcserver" is only an optional dependency, which is why registerExtension checks for it before
 * using server types.
 */
@PluginInfo(
        id = "parser.pdf.config",
        dependencies = "pdfc;parser.pdf",
        optionalDependencies = "pdfcserver",
        group = "pdfc.supported.documents;comparisons",
        packages = "com.inet.pdfc.plugin.pdfparserconfig",
        version = "26.4.321",
        icon = "com/inet/pdfc/plugin/pdfparserconfig/structure/parser_pdf_config_48.png"
        )
public class PDFParserConfigPlugin implements ServerPlugin
{

    /** Identifier for the OriginalOrderSortFilter, to register the filter or to read the values */
    public static final String EXTENSION_NAME = "ORIGINALORDER";

    /** Identifier for the NoCmapSortFilter, to register the filter or to read the values */
    public static final String EXTENSION_NAME_CMAP = "NOCMAP";

    /**
     * Resolves to "pdfc.filter.ORIGINALORDER" with default false; the structure provider uses this
     * key as the id of one select option.
     */
    public static final ConfigKey FILTER_KEY = new ConfigKey( "pdfc.filter." + EXTENSION_NAME, Boolean.FALSE.toString(), Boolean.class );

    /**
     * Unlike FILTER_KEY, this key name is written out and not built from EXTENSION_NAME_CMAP, so
     * renaming the constant does not change it.
     */
    public static final ConfigKey FILTER_KEY_CMAP = new ConfigKey( "pdfc.filter.noCMAP", Boolean.FALSE.toString(), Boolean.class );

    /**
     * Resolves to "pdfc.filter.ORIGINALORDER.USE_PDF_STRUCTURE"; used as the id of the third
     * select option.
     */
    public static final ConfigKey KEY_USE_PDF_STRUCTURE = new ConfigKey( "pdfc.filter." + EXTENSION_NAME + ".USE_PDF_STRUCTURE", Boolean.FALSE.toString(), Boolean.class );

    /**
     * Profile property read and written by the structure provider alongside the FILTERS list;
     * defaults to false.
     */
    public static final PDFCProperty<Boolean> PROP_USE_PDF_STRUCTURE = new PDFCProperty<>( "USE_PDF_STRUCTURE", false );

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new HelpProviderImpl( "comparison", 2541, (Permission[])null )
                {
                });

        container.add( new HelpProviderImpl( "parser", 2249, (Permission[])null )
                {
                } );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registering the factory under EXTENSION_NAME ties it to the "ORIGINALORDER" entry of the
        // profile's filter list.
        spm.register( ISortFilterFactory.class, new SortFilterFactoryBase<>( EXTENSION_NAME, OriginalOrderSortFilter.class, PROP_USE_PDF_STRUCTURE ) );
        spm.register( ISortFilterFactory.class, new SortFilterFactoryBase<>( EXTENSION_NAME_CMAP, NoCmapSortFilter.class ) );
        // Without the server plugin, the configuration structure classes are not loaded, so no UI
        // provider is registered.
        if( spm.isPluginLoaded( "pdfcserver" ) ) 
        {
            spm.register( ConfigStructureProvider.class, new PDFParserConfigStructureProvider() );
        }
    }
}
