/*
 * Registers the multicolumn sort filter with the server plugin manager: a factory that builds
 * MultiColumnFilter under FILTER_KEY, a visualization drawn in the filter's outline color, and the
 * profile form extension. A help provider is added under the comparison key. The three lifecycle
 * hooks are empty, so all wiring happens in registerExtension.
 */
package com.inet.pdfc.filter.multicolumn;

import com.inet.pdfc.filter.multicolumn.profile.MultiColumnProfileUI;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin container for the multicolumn filter.
 * 
 */
@PluginInfo(id = "filter.multicolumn", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", group = "pdfc.filter;comparisons", version = "26.10.216", icon = "com/inet/pdfc/filter/multicolumn/structure/multicolumn_48.png")
public class MultiColumnPlugin implements ServerPlugin {

    /**
     * Filter key.
     */
    public static final String FILTER_KEY = "MULTICOLUMN";

    @Override
    public void registerHelp(HelpProviderContainer hpc) {
        hpc.add(new HelpProviderImpl("comparison", 2530, (Permission)null) {}); // $NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // FILTER_KEY is the same value the profile form writes into the FILTERS list, so factory,
        // visualization and checkbox stay linked by this string.
        serverPluginManager.register(ISortFilterFactory.class, new SortFilterFactoryBase(FILTER_KEY, MultiColumnFilter.class));
        serverPluginManager.register(SortFilterVisualization.class, new SortFilterVisualization(FILTER_KEY, MultiColumnFilter.OUTLINE_COLOR, getClass()));
        // Checked once at registration, so without the comparison.webgui plugin loaded no profile
        // checkbox is offered.
        if (serverPluginManager.isPluginLoaded("comparison.webgui")) {
            serverPluginManager.register(ProfileUIBuilderExtension.class, new MultiColumnProfileUI());
        }
    }

    /**
     * Nothing to set up, reset or restart.
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
