/*
 * Declares a server plugin whose lifecycle callbacks all do nothing; its contribution is the
 * PluginInfo metadata naming the exported packages, the internal jar and the designer flag.
 */
package com.inet.htmlengine;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * This plugin provides the HTML engine and the editor packages used by the designer.
 */
@PluginInfo(id = "htmlengine", version = "25.10.259", group = "system", dependencies = "", optionalDependencies = "", packages = "com.inet.html;com.inet.editor", external = "", internal = "JWebEngine.jar", initAfter = "", icon = "", flags = "designer")
public class HMTLEngineServerPlugin implements ServerPlugin {

	@Override
	public void registerHelp( HelpProviderContainer pluginSpace ) {

	}

	@Override
	public void registerExtension( ServerPluginManager spm ) {
	}

	/**
	 * The class holds no fields, so init, reset and restart have no state to set up or clear.
	 */
	@Override
	public void init( ServerPluginManager spm ) {
	}

	@Override
	public void reset() {
	}

	@Override
	public void restart() {
	}

}
