package com.inet.gwt.common.server;

import com.inet.remote.gui.RemoteModuleContainer;
import com.inet.remote.gui.RemoteModuleFactory;
import com.inet.report.BaseUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class ModuleLoader {
    /**
     * Keyed by each module's context string, which is also the first segment of a request path
     * such as "/MODULE". Stays null until the first call to loadModules().
     */
    private HashMap<String, IModule> modules;

    /**
     * The outer key null holds global services; the inner key is the source class that later looks
     * the servlets up. Per pair, servlets are kept in registration order and duplicates are kept.
     */
    private HashMap<IModule, HashMap<Class<?>, ArrayList<HttpServlet>>> servicesByModule = new HashMap<IModule, HashMap<Class<?>, ArrayList<HttpServlet>>>();
    private final ClassLoader classLoader;
    private final RemoteModuleContainer moduleContainer;

    /**
     * Create a loader. The file <code>com/inet/gwt/module.properties</code> is loaded on
     * {@link #getModules()} and {@link #findModule(HttpServletRequest)}.
     * This files must have a property with the name <code>moduleClassName</code>.
     * The value of this property must be a full qualified class name and is
     * instantiated with the given ClassLoader on loading. The object must be an instance of {@link IModule}
     * and is populated in {@link #getModules()} and {@link #findModule(HttpServletRequest)}.
     * @param classLoader defines all classes for the loading modules.
     * @param moduleContainer that contains all RemoteModuleFactory objects.
     */
    public ModuleLoader( ClassLoader classLoader, RemoteModuleContainer moduleContainer ) {
        this.classLoader = classLoader;
        this.moduleContainer = moduleContainer;
    }

    /**
     * The ClassLoader to find updates. Can be <code>null</code>.<br>
     * Modules can use this loader to find added or removed content. By default all modules use the same class loader.
     * @return the ClassLoader for updates.
     */
    public ClassLoader getUpdateableClassLoader() {
        return classLoader;
    }

    /**
     * Register a new service.
     * @param module owns this service or <code>null</code> for global one
     * @param source the class of the source to do {@link HttpServlet#init(javax.servlet.ServletConfig)},
     *        {@link HttpServlet#init()} and {@link HttpServlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)}
     * @param servlet the service, must be a implementation of HttpServlet. The service must also implement a method with
     *        the signature <code>getRpcContext()</code> that returns the path where to reach the service. The path
     *        should start with '/'
     * @throws Throwable not need to catch errors
     */
    public void registerService( IModule module, Class<?> source, HttpServlet servlet ) throws Throwable {
        // A null module is a valid HashMap key, so global services share this same lookup path.
        HashMap<Class<?>, ArrayList<HttpServlet>> map = servicesByModule.get( module );
        if( map == null ) {
            map = new HashMap<Class<?>, ArrayList<HttpServlet>>();
            servicesByModule.put( module, map );
        }
        ArrayList<HttpServlet> list = map.get( source );
        if( list == null ) {
            list = new ArrayList<HttpServlet>();
            map.put( source, list );
        }
        list.add( servlet );
    }

    /**
     * Returns all registered services.
     * @param module the owner module for the search
     * @param source to restriced the results
     * @return the list of all registered services
     * @see #registerService(IModule, Class, HttpServlet)
     */
    public ArrayList<HttpServlet> getServices( IModule module, Class<?> source ) {
        HashMap<Class<?>, ArrayList<HttpServlet>> map = servicesByModule.get( module );
        if( map != null ) {
            // Returns null, not an empty list, when nothing was registered for this source.
            // Callers must check for null.
            return map.get( source );
        }
        return null;
    }

    /**
     * Delegates a new EchoModule to the RemoteModuleContainer.
     * @param factory a new implementation of  RemoteModuleFactory
     */
    public void registerEchoModule( RemoteModuleFactory factory ) {
        // Without a container, echo module registration is silently skipped.
        if( moduleContainer != null ) {
            moduleContainer.addModuleFactory( factory );
        }
    }

    /**
     * Remove a registered EchoModule from the RemoteModuleContainer.
     * @param factory that will be removed.
     */
    public void unregisterEchoModule( RemoteModuleFactory factory ) {
        if( moduleContainer != null ) {
            moduleContainer.removeModuleFactory( factory );
        }
    }

    /**
     * Loads all modules once and initializes them ordered by priority and name.
     */
    private synchronized void loadModules() {
        // Runs only once per loader. Later calls return the cached map, even if it stayed empty
        // after an exception.
        if( modules != null ) {
            return;
        }
        // Assigned before loading, so a failure part way through still leaves a non-null, possibly
        // partial map.
        modules = new HashMap<String, IModule>( 7 );
        try {
            // Every module.properties visible through the class loader is read, one module class
            // per file.
            Enumeration<URL> urls = classLoader.getResources( "com/inet/gwt/module.properties" );
            while( urls.hasMoreElements() ) {
                URL url = urls.nextElement();
                Properties prop = new Properties();
                prop.load( url.openStream() );
                final String moduleClassName = prop.getProperty( "moduleClassName" );
                try {
                    // A failing module is logged and skipped; the other modules still load. A
                    // later module with the same context replaces an earlier one in the map.
                    IModule module = (IModule)Class.forName( moduleClassName, true, classLoader ).newInstance();
                    modules.put( module.getContext(), module );
                } catch( Throwable t ) {
                    if( BaseUtils.isError() ) {
                        BaseUtils.error( "Error in loading remote module '" + moduleClassName + "'" );
                        BaseUtils.error( t );
                    }
                }
            }

            // Orders modules by ascending priority, then by name ignoring case. Two modules with
            // equal priority and names differing only in case compare as 0, so the TreeSet keeps
            // just the first and the second is never initialized.
            TreeSet<Entry<String, IModule>> order = new TreeSet<Entry<String, IModule>>( new Comparator<Entry<String, IModule>>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public int compare( Entry<String, IModule> o1, Entry<String, IModule> o2 ) {
                    if( o1 == null ) {
                        if( o2 == null ) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                    if( o2 == null ) {
                        return -1;
                    }
                    IModule m1 = o1.getValue();
                    IModule m2 = o2.getValue();
                    // Plain subtraction can overflow for priorities of opposite sign far apart.
                    // For example, Integer.MIN_VALUE - 1 wraps to a positive value and reverses
                    // the order.
                    int c = m1.getPriority() - m2.getPriority();
                    if( c == 0 ) {
                        c = m1.getName().compareToIgnoreCase( m2.getName() );
                    }
                    return c;
                }
            } );
            // Copies the entries, so removing a module from the map during iteration does not
            // disturb this iterator.
            order.addAll( modules.entrySet() );
            for( Iterator<Entry<String, IModule>> it = order.iterator(); it.hasNext(); ) {
                Entry<String, IModule> entry = it.next();
                IModule module = entry.getValue();
                try {
                    // Initialization order matters, because init can register services with this
                    // loader for other modules to see.
                    module.init( this );
                } catch( Throwable t ) {
                    if( BaseUtils.isError() ) {
                        BaseUtils.error( "Error in initializing remote module '" + module.getName() + "'" );
                        BaseUtils.error( t );
                    }
                    // A module whose init fails is removed from both the ordered set and the map,
                    // so it is never found or served.
                    it.remove();
                    modules.remove( entry.getKey() );
                }
            }

        } catch( Exception e ) {
            BaseUtils.error( e );
        }
    }

    /**
     * @return all loaded modules
     */
    public HashMap<String, IModule> getModules() {
        loadModules();
        return modules;
    }

    /**
     * @param req with the path '/MODULE/*'
     * @return the module for the MODULE id or null
     */
    public IModule findModule( HttpServletRequest req ) {
        loadModules();
        if( modules == null ) {
            return null;
        }
        String info = req.getPathInfo();
        if( info != null ) {
            String[] parts = info.split( "/" );
            if( parts.length > 1 ) {
                // For a path info like "/abc/x", split gives ["", "abc", "x"], so the key becomes
                // "/abc". A path of "/" splits to an empty array and yields null.
                return modules.get( "/" + parts[1] );
            }
        }
        return null;
    }

    /**
     * @param moduleId the full name of the module '/MODULE' to test
     * @return true if the module exists
     */
    public boolean moduleExists( String moduleId ) {
        loadModules();
        if( modules == null ) {
            return false;
        }
        if( moduleId != null ) {
            return modules.get( moduleId ) != null;
        }
        return false;
    }
}
