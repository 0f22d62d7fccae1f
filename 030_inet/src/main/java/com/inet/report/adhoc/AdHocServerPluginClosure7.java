package com.inet.report.adhoc;

import com.inet.plugin.Executable;

/**
 * Ensures that the Ad-hoc users data source exists.
 *
 */
class AdHocServerPluginClosure7 extends Executable
{
    final AdHocServerPlugin plugin;

    AdHocServerPluginClosure7( AdHocServerPlugin plugin )
    {
        this.plugin = plugin;
    }

    public void execute()
    {
        // All the work happens in the plugin; this wrapper only lets the step be scheduled as an
        // Executable.
        plugin.ensureUsersDataSource();
    }
}
