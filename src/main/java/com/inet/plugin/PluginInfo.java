package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation needed to include a Class in the plugin system.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@InternalApi
public @interface PluginInfo {

	/**
	 * Set the plugin id. The plugin id must be unique.
	 * Needed property.
	 * 
	 * @return the identifer of the plugin.
	 */
	String id();


	/**
	 * A list of plugin ids which are needed. This list must be separated with spaces.
	 * Optional property 
	 * 
	 * @return the identifer of the dependencies.
	 */
	String dependencies() default "";


	/**
	 * A list of plugin ids which are optionally used. This list must be separated with spaces.
	 * Optional property 
	 * 
	 * @return the identifer of the optional dependencies.
	 */
	String optionalDependencies() default "";


	/**
	 * A list of plugin ids which define the initialization order. This list must be separated with spaces.
	 * Optional property
	 * 
	 * @return the ids of the plugins
	 */
	String initAfter() default "";


    /**
     * content: comma separated list of classes<br>
     * Optional property
     * 
     * @return a list of classes separated by ","
     */
    String external() default "";

    /**
     * content: comma separated list of package names (with dot separation)<br>
     * Packages which should not be exported to other plugins. Optional property
     * 
     * @return a list of packagenames separated by ","
     */
    String internal() default "";

    /**
     * content: plugin name followed by a colon and a comma separated list of class extensions<br>
     * Optional property.
     * 
     * @return a list of Clientnames separated by ","
     */
    String packages() default "";

    /**
     * The plugin version in the format {major}.{minor}.{iteration} (ex. 5.4.678).
     * @return the version as string
     */
    String version();

    /**
     * Fill flags to manage this plugin. Format is a list separate by ';'
     * @return flags of this plugin
     */
    String flags() default "";

    /**
     * A identifier which groups a bunch of plugins together.
     * @return return the group name
     */
    String group();
    
    /**
     * Path to an icon resource file in plugin.
     * @return path to icon resource.
     */
    String icon() default "";
    
    /**
     * Defines plugin specific permissions.
     * @return Permission string in the format Category1.Permission1:Category1.Permission2;Category2.Permission1:Category2.Permission2 ...
     */
    String permissions() default "";

    /**
     * A short English description of the plugin.
     * @return the description
     */
    String description() default "";

    /**
     * A short German description of the plugin.
     * @return the German description
     */
    String description_de() default "";
}
