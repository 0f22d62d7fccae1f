package com.inet.pdfc.filter.baselinetable;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.model.scan.BaselineTableBuilder;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.filter.baselinetable.structure.BaselineTableOptionsProvider;
import com.inet.pdfc.filter.baselinetable.structure.TableBuilderStructureProvider;
import com.inet.pdfc.filter.baselinetable.tatr.TableTransformerProcess;
import com.inet.pdfc.filter.baselinetable.tatr.TatrTableModelBuilder;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Comparison plugin for tables.
 */
@PluginInfo(id = "filter.baselinetable",
            dependencies = "pdfc",
            optionalDependencies = "pdfcserver;help",
            packages = "com.inet.pdfc.filter.baselinetable.tatr;com.inet.pdfc.filter.baselinetable.model.scan",
            group = "pdfc.filter;comparisons",
            version = "25.10.198",
            icon = "com/inet/pdfc/filter/baselinetable/structure/filter_table_48.png")
public class BaselineTablePlugin implements ServerPlugin {

    /** Extension name for table filter. */
    public static final String EXTENSION_NAME = "BASELINETABLE";

    /** Translated messages of this plugin */
    public static final I18nMessages MSG = new I18nMessages("com.inet.pdfc.filter.baselinetable.structure.i18n.LanguageResources",
                                                            BaselineTablePlugin.class);

    /** property to enable repeating header detection */
    public static final PDFCProperty<Boolean> TABLE_IGNORE_REPEATING_HEADER = new PDFCProperty<>("IGNORE_REPEATING_HEADER", true);

    /** property for the similarity threshold of table headers */
    public static final PDFCProperty<Double> TABLE_HEADER_DIFF_RATIO = new PDFCProperty<>("TABLE_HEADER_DIFF_RATIO", 0D, 0D, 1D);

    /** property to enable TATR for table detection. */
    public static final PDFCProperty<Boolean> TABLE_USE_TATR = new PDFCProperty<>("TABLE_USE_TATR", false);

    /** property to drop added or removed parts of a single page that lie in a table area of their document. */
    public static final PDFCProperty<Boolean> TABLE_FILTER_AREAS = new PDFCProperty<>("TABLE_FILTER_AREAS", false);

    /**
     * Stores the setting whether the table comparison filter should be active or not.
     */
    public static final ConfigKey FILTER_KEY =
            new ConfigKey("pdfc.filter." + EXTENSION_NAME, Boolean.TRUE.toString(), Boolean.class);

    /**
     * Value for flag if a repeating header should not be counted as relevant diff.
     */
    public static final ConfigKey HEADER_KEY =
            new ConfigKey("pdfc.filter.IGNORE_REPEATING_HEADER", Boolean.TRUE.toString(), Boolean.class);

    /**
     * Value to enable the TATR process instead of the default one.
     */
    public static final ConfigKey TATR_KEY =
            new ConfigKey("pdfc.filter.USE_TATR", Boolean.FALSE.toString(), Boolean.class);

    /** Logger of the BaselineTablePlugin. */
    public static final Logger LOGGER = LogManager.getLogger("ComparisonFilter");

    /**
     * Registers two help topics; the numbers are passed unchanged to HelpProviderImpl, and the
     * comparison topic is given a null permission while the configuration topic requires
     * Permission.CONFIGURATION.
     */
    @Override
    public void registerHelp(HelpProviderContainer pm) {
        pm.add(new HelpProviderImpl("comparison", 2515, (Permission)null){}); //$NON-NLS-1$
        pm.add(new HelpProviderImpl("configuration", 215, Permission.CONFIGURATION){}); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        // The sort filter factory carries the two table properties so they are attached to this
        // filter, and its analyze priority of 3500 fixes where it runs relative to other sort
        // filters.
        pluginManager.register(ISortFilterFactory.class, new SortFilterFactoryBase(EXTENSION_NAME, BaselineTableFilter.class,
                                                                                   TABLE_IGNORE_REPEATING_HEADER, TABLE_HEADER_DIFF_RATIO)
                .setFilterAnalyzePriority(3500));
        // The result filter is registered under the same extension name and filter class as the
        // sort filter, so both stages refer to one filter.
        pluginManager.register(IResultFilterFactory.class, new ResultFilterFactoryBase(EXTENSION_NAME, BaselineTableFilter.class));
        pluginManager.register(SortFilterVisualization.class,
                               new SortFilterVisualization(EXTENSION_NAME, BaseTableFilter.TABLE_COLOR, getClass()));
        // The options provider is only registered when the pdfcserver plugin is loaded, because
        // that dependency is declared optional.
        if (pluginManager.isPluginLoaded("pdfcserver")) {
            pluginManager.register(ConfigStructureProvider.class, new BaselineTableOptionsProvider());
        }
        // Both table model builders are registered under the same interface, so the default scan
        // builder and the TATR builder are both available side by side.
        pluginManager.register(TableModelBuilder.class, new BaselineTableBuilder());
        pluginManager.register(TableModelBuilder.class, new TatrTableModelBuilder(new TableTransformerProcess()));

        // This provider goes through the global ServerPluginManager instance rather than the
        // manager passed in, and unlike the options provider it is registered even without
        // pdfcserver.
        ServerPluginManager.getInstance().register(ConfigStructureProvider.class, new TableBuilderStructureProvider());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager pluginManager) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }
}
