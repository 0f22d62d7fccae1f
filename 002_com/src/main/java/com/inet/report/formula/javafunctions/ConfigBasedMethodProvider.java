package com.inet.report.formula.javafunctions;

import com.inet.report.BaseUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This implementation loads all classes of the given list of class names and creates the function map for their
 * signatures.
 * <p>
 * All public methods of each class are added as functions; if the class is abstract or has no default constructor
 * only the static ones. All declared public static fields are added as constant functions.
 * </p>
 */
public class ConfigBasedMethodProvider implements MethodProvider
{

    /**
     * This is a raw list of class names separated by ',' or ';' and may be null or empty.
     */
    private String classNames;

    /**
     * These maps are built lazily on the first lookup, and keys are lower-cased names.
     */
    private transient HashMap<String, List<Signature>> methodsByName;

    private transient HashMap<String, List<Signature>> fieldsByName;

    /**
     * The key is the configured class name and the value is all of that class's method and field
     * signatures; a TreeMap keeps the classes sorted by name.
     */
    private transient TreeMap<String, List<Signature>> methodNameMap;

    /**
     * This may be null; when it is, no parameters are injected.
     */
    private Set<Class< ? >> injectableTypes;

    /**
     * Create a provider for the given class names.
     * @param classNames The list of class names, separated by ',' or ';'.
     */
    public ConfigBasedMethodProvider( String classNames )
    {
        this.classNames = classNames;
    }

    /**
     * Create a provider for the given class names that also can inject the types into the method calls.
     *
     * @param classNames The list of class names, separated by ',' or ';'.
     * @param injectableTypes types that should be injected into the methods before method invocation.
     */
    public ConfigBasedMethodProvider( String classNames, Set<Class< ? >> injectableTypes )
    {
        this.classNames = classNames;
        this.injectableTypes = injectableTypes;
    }

    /**
     * Synchronized so that concurrent first calls load only once; a null methodsByName is the "not
     * yet loaded" marker.
     */
    private synchronized void ensureLoaded()
    {
        if( methodsByName != null )
        {
            // already loaded
            return;
        }
        methodsByName = new HashMap<String, List<Signature>>();
        fieldsByName = new HashMap<String, List<Signature>>();
        methodNameMap = new TreeMap<>();
        if( classNames != null && classNames.length() > 0 )
        {
            // Commas are turned into semicolons so both separators split the list; names are
            // trimmed, and an empty entry between separators is dropped by StringTokenizer.
            StringTokenizer stringTokenizer = new StringTokenizer( classNames.replaceAll( ",", ";" ), ";" );
            ArrayList<String> names = new ArrayList<String>();
            while( stringTokenizer.hasMoreElements() )
            {
                names.add( stringTokenizer.nextToken().trim() );
            }
            for( String className : names )
            {
                try
                {
                    // A name that cannot be found only logs a warning, and loading continues with
                    // the remaining names.
                    Class< ? > clazz = BaseUtils.classForName( className );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Formula expander class \"" + className + "\" found..." );
                    }
                    if( clazz.isInterface() )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( "Formula expander class \"" + className
                                + "\" is an interface and will therefore be skipped." );
                        }
                        continue;
                    }
                    // check if there is a default constructor
                    boolean onlyStaticMethods = ( clazz.getModifiers() & Modifier.ABSTRACT ) != 0;
                    try
                    {
                        // Non-static methods are later invoked on a new instance, so a public
                        // no-arg constructor is required to offer them.
                        clazz.getConstructor();
                    }
                    catch( SecurityException | NoSuchMethodException e )
                    {
                         // no default constructor, only use static methods
                        onlyStaticMethods = true;
                    }
                    if( onlyStaticMethods && BaseUtils.isDebug() )
                    {
                        BaseUtils
                                .debug( "Formula expander class \""
                                    + className
                                    + "\" is abstract or has no default constructor. Only static mathods will be allowed for this class." );
                    }
                    // getMethods also returns inherited public methods, so overloads from
                    // superclasses are included.
                    Method[] methods = clazz.getMethods();
                    List<Signature> localGroup = new ArrayList<Signature>();
                    for( Method m : methods )
                    {
                        if( ( m.getModifiers() & Modifier.PUBLIC ) != 0
                            && ( m.getModifiers() & Modifier.ABSTRACT ) == 0
                            && ( !onlyStaticMethods || ( m.getModifiers() & Modifier.STATIC ) != 0 )
                            // methods declared by Object are skipped
                            && m.getDeclaringClass() != Object.class )
                        {
                            String lcName = m.getName().toLowerCase();
                            String oldName = null;
                            {
                                // Overloads and same-named methods from different classes end up
                                // in one list, because names ignore case.
                                List<Signature> list = methodsByName.get( lcName );
                                if( list == null )
                                {
                                    list = new ArrayList<Signature>();
                                    methodsByName.put( lcName, list );
                                }
                                // A method whose signature refers to a class that is missing from
                                // the classpath is skipped, not fatal.
                                try
                                {
                                    MethodBasedSignature e = new MethodBasedSignature( m, findHelpUrl( clazz, m.getName() ), injectableTypes );
                                    localGroup.add( e );
                                    list.add( e );
                                    if( BaseUtils.isDebug() )
                                    {
                                        BaseUtils.debug( "\t" + lcName );
                                    }
                                }
                                catch( NoClassDefFoundError e )
                                {
                                    // ignore not supported methods
                                    if( BaseUtils.isDebug() )
                                    {
                                        BaseUtils.debug( "\t NOT USED: " + lcName + " due to Exception: "
                                            + e.getMessage() );
                                    }
                                }
                            }
                        }
                    }
                    int expectedModifiers = Modifier.PUBLIC | Modifier.STATIC;
                    // Only fields declared by the class itself are read, so inherited constants
                    // are not offered.
                    for( Field field : clazz.getDeclaredFields() )
                    {
                        // Both PUBLIC and STATIC must be set; final is not required.
                        if( ( field.getModifiers() & expectedModifiers ) == expectedModifiers )
                        {
                            String lcName = field.getName().toLowerCase();
                            FieldBasedSignature fbe = new FieldBasedSignature( field, findHelpUrl( clazz, field.getName() ) );
                            localGroup.add( fbe );
                            List<Signature> list = null;
                            list = fieldsByName.get( lcName );
                            if( list == null )
                            {
                                list = new ArrayList<Signature>();
                                fieldsByName.put( lcName, list );
                            }
                            list.add( fbe );
                        }
                    }
                    // Classes that contribute nothing are left out of the name map.
                    if( localGroup.size() > 0 )
                    {
                        methodNameMap.put( className, localGroup );
                    }
                }
                catch( ClassNotFoundException e )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Formula expander class \"" + className
                            + "\" could not be found please add the class to the classpath of Zephyr Print Suite." );
                    }
                }
                catch( NoClassDefFoundError e )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Formula expander class \"" + className
                            + "\" references a class that could not be found: " + e.getMessage() );
                    }
                }
            }
        }
    }

    /**
     * Find a resource that is placed in the same package than the clazz and is suffixed with the method name. the
     * resource has the name {@code clazz.getSimpleName() + '.' + methodName + ".html"}.
     *
     * @param clazz The class.
     * @param methodName The method name
     * @return Url or null if not found.
     */
    private URL findHelpUrl( Class< ? > clazz, String methodName )
    {
        // For example, class Foo and method bar resolve to "Foo.bar.html" next to the class; the
        // result is null if there is no such resource.
        return clazz.getResource( clazz.getSimpleName() + '.' + methodName + ".html" );
    }

    @Override
    public List<Signature> getMethods( String name )
    {
        ensureLoaded();
        // This returns null for an unknown name, not an empty list.
        return methodsByName.get( name.toLowerCase() );
    }

    @Override
    public List<Signature> getFields( String name )
    {
        ensureLoaded();
        return fieldsByName.get( name.toLowerCase() );
    }

    @Override
    public Map<String, List<Signature>> getMethodNames()
    {
        ensureLoaded();
        // The internal map is returned directly, so changes by callers affect later lookups.
        return methodNameMap;
    }
}
