/*
 * Registers the PDF comparison job factories and the permanent-store result action with the server
 * plugin manager. It also adds the task planner help pages, which require the task planner
 * permission. The help pages for the store action and for the single and batch comparison jobs
 * show only while the matching factory, looked up by its extension name, reports itself available.
 * init, restart and reset do nothing.
 */
package com.inet.pdfc.taskplanner;

import com.inet.pdfc.taskplanner.job.BatchComparisonJobFactory;
import com.inet.pdfc.taskplanner.job.SingleComparisonJobFactory;
import com.inet.pdfc.taskplanner.resultaction.PermanentStoreActionFactory;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * Plug-in integrating PDF compare with the task planner
 */
@PluginInfo( //
        id="taskplanner.pdfc", //
        dependencies = "pdfc;taskplanner", //
        optionalDependencies = "remotegui;theme", //
        packages = "com.inet.pdfc.taskplanner", //
        group = "taskplanner;comparisons", //
        flags = "optional", //
        version = "25.10.198", //
        icon="com/inet/pdfc/taskplanner/structure/taskplanner_pdfc_48.png") //
public class PDFCTaskPlannerServerPlugin implements ServerPlugin {

    /**
     * Registers the job factories and the result action factory.
     */
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // The extension names looked up in isVisible below must match the names these factories
        // register under; for example the batch factory registers as job.pdfc.batch. Renaming one
        // would hide its help page.
        serverPluginManager.register(JobFactory.class, new SingleComparisonJobFactory());
        serverPluginManager.register(JobFactory.class, new BatchComparisonJobFactory());
        serverPluginManager.register(ResultActionFactory.class, new PermanentStoreActionFactory());
    }

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new HelpProviderImpl("taskplanner", 9140, new Permission[] { TaskPlanner.PERMISSION_TASKPLANNER }) {

            @Override
            public boolean isVisible(HelpPage page) {
                // The base rules of HelpProviderImpl are checked first, so a page hidden there
                // stays hidden whatever the availability of the factories.
                if (!super.isVisible(page)) {
                    return false;
                }
                // An IllegalStateException thrown while looking up or querying a factory is caught
                // below and hides the page instead of propagating.
                try {
                    if ("taskplanner.action.store".equals(page.getKey())) {
                        return ServerPluginManager.getInstance()
                                .getSingleInstanceByName(ResultActionFactory.class, "result.pdfc.permanently", false)
                                .isAvailable();
                    } else if ("taskplanner.job.comparesingle".equals(page.getKey())) {
                        return ServerPluginManager.getInstance()
                                .getSingleInstanceByName(JobFactory.class, "job.pdfc.comparison", false).isAvailable();
                    } else if ("taskplanner.job.comparebatch".equals(page.getKey())) {
                        return ServerPluginManager.getInstance()
                                .getSingleInstanceByName(JobFactory.class, "job.pdfc.batch", false).isAvailable();
                    }
                    // Pages other than the three comparison keys are visible whenever the base
                    // check passes.
                    return true;
                } catch (IllegalStateException e) {
                    return false;
                }
            }

        }, new String[0]);
    }

    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // nothing to do here
    }

    @Override
    public void restart() {
        // nothing to do here
    }

    @Override
    public void reset() {
        // nothing to do here
    }
}
