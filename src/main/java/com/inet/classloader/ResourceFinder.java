package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.plugin.DependencyClassLoader;

import java.net.URL;

/**
 * Class to find a resource. A {@link DependencyClassLoader} is used to be able
 * to get resources from other plugins.
 */
@InternalApi
public class ResourceFinder {

    private DependencyClassLoader dependencyLoader;

    /**
     * Create an instance.
     */
    public ResourceFinder() {
        // Starts without URLs; it only finds resources through class loaders added with
        // addClassLoader.
        dependencyLoader = new DependencyClassLoader(new URL[0], "ResourceFinder");
    }

    /**
     * Locates the resource with the added class loaders, or else with the updateable class loader.
     *
     * @param resourceName the resource name
     * @return the URL of the resource or null if it can not be found
     * @see #addClassLoader(Object)
     * @see #addClassLoader(String, ClassLoader)
     */
    public URL findResource(String resourceName) {
        // Added loaders win over the updateable class loader.
        URL res = dependencyLoader.getResource(resourceName);
        if (res == null) {
            res = LoaderUtils.getUpdateableClassLoader().getResource(resourceName);
        }
        return res;
    }

    /**
     * Specifies a special {@link ClassLoader} to lable the package of the classes to load from.
     * @param packageName the package
     * @param cl the {@link ClassLoader} to load classes from this package.
     */
    public void addClassLoader(String packageName, ClassLoader cl)
    {
        // Slashes become dots, so "com/a" and "com.a" are the same package.
        dependencyLoader.addClassLoader( packageName.replace( '/', '.' ), cl );
    }
    
    /**
     * Uses the classloader of the give object to find resources.
     * @param obj the object
     * @see #addClassLoader(String, ClassLoader)
     */
    public void addClassLoader(Object obj)
    {
        // Objects of bootstrap classes are ignored. A class in the default package has no dot and
        // substring then throws a StringIndexOutOfBoundsException.
        Class<?> cls = obj.getClass();
        ClassLoader cl = cls.getClassLoader();
        if( cl == null ) {
            return;
        }
        String name = cls.getName();
        addClassLoader( name.substring( 0, name.lastIndexOf( '.' ) ), cl );
    }
}
