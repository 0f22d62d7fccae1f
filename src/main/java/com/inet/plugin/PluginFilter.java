package com.inet.plugin;

import com.inet.annotations.PublicApi;

/**
 * Interface to filter plugins.
 */
@PublicApi
public interface PluginFilter
{
	/**
	 * Return true if the plugin description will be accepted.
	 * 
	 * @param desc {@link ServerPluginDescription}
	 * @return true if proceed
	 */
	public boolean accept( ServerPluginDescription desc );
	
}
