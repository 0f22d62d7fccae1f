/*
 * Registers three less style sheets with the theme plugin through the server plugin manager when
 * executed, each under the theme name "remotegui". One covers the ad hoc web GUI, one its sprites
 * and one the dashboard.
 */
package com.inet.report.adhoc;

import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

/**
 * Registers the less sources of the ad hoc style sheets with the theme plugin.
 */
class AdHocServerPluginClosure3 extends Executable {
	final ServerPluginManager manager;

	AdHocServerPluginClosure3( AdHocServerPlugin plugin, ServerPluginManager manager ) {
		this.manager = manager;
	}

	@Override
	public void execute() {
		// The leading slash makes getResource resolve the path from the classpath root rather than
		// from this class's package.
		manager.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/report/adhoc/webgui/css/adhoc.less" ) ) );
		manager.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/report/adhoc/webgui/css/adhoc-sprites.less" ) ) );
		manager.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/report/adhoc/server/dashboard/css/adhoc-dashboard.less" ) ) );
	}
}
