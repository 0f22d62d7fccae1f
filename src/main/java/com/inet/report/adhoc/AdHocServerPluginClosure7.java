package com.inet.report.adhoc;

import com.inet.plugin.Executable;

import java.util.concurrent.ForkJoinPool;

/**
 * Runs the users data source setup of the plugin in the common pool.
 */
class AdHocServerPluginClosure7 extends Executable {
	final  AdHocServerPlugin plugin;

	AdHocServerPluginClosure7( AdHocServerPlugin plugin ) {
		this.plugin = plugin;
	}

	@Override
	public void execute() {
		// The data source setup is handed to the common pool. execute() therefore returns without
		// waiting for it, and any exception is not passed back to the caller.
		ForkJoinPool.commonPool().execute( () -> plugin.ensureUsersDataSource() );
	}
}
