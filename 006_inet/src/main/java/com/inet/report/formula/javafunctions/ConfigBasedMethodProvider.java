package com.inet.report.formula.javafunctions;

import com.inet.classloader.LoaderUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.formula.UserDefinedFunction;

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
 * This implementation according to the interface {@link MethodProvider} allows looking up a method by a
 * specified name in a set of specified classes.
 * All public methods in these classes which are not abstract will be added, together with their public static fields.
 * For classes without a usable instance only static methods are added.
 */
public class ConfigBasedMethodProvider implements MethodProvider {

    /**
     * maps to all methods which are known via lower case name
     */
    private transient HashMap<String, List<Signature>> methods;

    /**
     * maps to all fields which are known via lower case name
     */
    private transient HashMap<String, List<Signature>> fields;

    /**
     * all known methods grouped by class
     */
    private transient TreeMap<String, List<Signature>> methodsPerClass;

    /**
     * a list with the class names to process separated with ; or ,
     */
    private String classList;

    /**
     * Parameter types that callers never pass; each method parameter of such a type is filled at
     * invocation. Null means no parameter is injected.
     */
    private Set<Class<?>> injectableTypes;

    /**
     * Creates a new instance.
     * @param classList a list with the class names to process separated with ; or ,
     */
    public ConfigBasedMethodProvider( String classList )
    {
        this(classList, null);
    }

    /**
     * Creates a new instance.
     *
     * @param classList a list with the class names to process separated with ; or ,
     * @param injectableTypes parameter types which are injected on invocation instead of being passed by the caller, can be null
     */
    public ConfigBasedMethodProvider( String classList, Set<Class<?>> injectableTypes )
    {
        this.classList = classList;
        this.injectableTypes = injectableTypes;
    }

    /**
     * Builds all lookup maps once, lazily, on first query. The null check on methods is the guard,
     * so the three maps must be assigned together inside this synchronized block.
     */
    private synchronized void initialize()
    {
        if( methods != null )
        {
            return;
        }
        methods = new HashMap<String, List<Signature>>();
        fields = new HashMap<String, List<Signature>>();
        methodsPerClass = new TreeMap<String, List<Signature>>();
        if( classList != null && classList.length() > 0 )
        {
            // Commas are folded into semicolons so both separators work. For example "a.B,
            // c.D;e.F" yields the three names "a.B", "c.D" and "e.F".
            final StringTokenizer st = new StringTokenizer( classList.replaceAll( ",", ";" ), ";" );
            final ArrayList<String> classes = new ArrayList<String>();
            while( st.hasMoreElements() )
            {
                classes.add( st.nextToken().trim() );
            }
            for( String classname : classes )
            {
                try
                {
                    // A missing class only logs a warning and the remaining names are still
                    // processed.
                    Class<?> clazz = LoaderUtils.classForName( classname, this );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Formula expander class \"" + classname + "\" found..." ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    if( !clazz.isInterface() )
                    {
                        registerClass( clazz, null );
                    }
                    else
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( "Formula expander class \"" + classname
                                + "\" is an interface and will therefore be skipped." );
                        }
                    }
                }
                catch( ClassNotFoundException e )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Formula expander class \"" + classname
                            + "\" could not be found please add the class to the classpath of i-net Clear Reports." );
                    }
                }
                catch( NoClassDefFoundError e )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Formula expander class \"" + classname
                            + "\" references a class that could not be found: " + e.getMessage() );
                    }
                }
            }
        }

        // Plugin functions are registered after the configured classes, with their plugin object
        // as the call target, so their instance methods stay callable even without a default
        // constructor.
        List<UserDefinedFunction> udfs = ServerPluginManager.getInstance().get( UserDefinedFunction.class );
        if( udfs != null )
        {
            for( UserDefinedFunction udf : udfs )
            {
                registerClass( udf.getClass(), udf );
            }
        }
    }

    /**
     * Adds the public, non-abstract methods and the public static fields of one class to the
     * lookup maps. Lookup names are lower-cased, and overloads or same-named members of different
     * classes share one list.
     */
    private void registerClass( Class<?> clazz, Object instance )
    {
        String classname = clazz.getName();
        if( ( clazz.getModifiers() & Modifier.PUBLIC ) == 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Formula expander class \"" + classname + "\" is not public and will be ignored." ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return;
        }

        // An abstract class cannot be instantiated, so only its static methods are usable.
        boolean staticOnly = ( clazz.getModifiers() & Modifier.ABSTRACT ) != 0; // it can't be an instance
        if( instance == null )
        {
            // without an instance, non-static methods need a default constructor
            try
            {
                // Only the presence of a public no-arg constructor is checked here. The object
                // itself is created on the first invocation of an instance method.
                clazz.getConstructor();
            }
            catch( SecurityException | NoSuchMethodException e )
            {
                staticOnly = true;
            }
        }
        if( staticOnly && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Formula expander class \"" + classname //$NON-NLS-1$
                + "\" is abstract or has no default constructor. Only static mathods will be allowed for this class." ); //$NON-NLS-1$
        }

        // getMethods also returns inherited public methods. Methods declared by Object are
        // filtered out below so that names like equals or hashCode do not become formula
        // functions.
        final Method[] methods = clazz.getMethods();
        List<Signature> signatures = new ArrayList<Signature>();
        for( Method method : methods )
        {
            if( ( ( method.getModifiers() & Modifier.PUBLIC ) != 0 ) // not public?
                && ( ( method.getModifiers() & Modifier.ABSTRACT ) == 0 ) // abstract?
                && ( !staticOnly || ( ( method.getModifiers() & Modifier.STATIC ) != 0 ) ) // we need static but it
                                                                                           // doesn't have it, can't be
                                                                                           // used
                && method.getDeclaringClass() != Object.class // declared by Object?
            )
            {
                String methodname = method.getName();
                String name = methodname.toLowerCase();
                List<Signature> set = null;
                // The name list is created before the signature is built. A method whose signature
                // fails can therefore still leave an empty list for its name.
                set = this.methods.get( name );
                if( set == null )
                {
                    set = new ArrayList<Signature>();
                    this.methods.put( name, set );
                }
                try
                {
                    MethodBasedSignature signature = new MethodBasedSignature( method, getHelpResource( clazz,
                                                                                                        methodname ),
                                                                               injectableTypes, instance );
                    signatures.add( signature );
                    set.add( signature );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "\t" + name );
                    }
                }
                catch( NoClassDefFoundError err )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "\t NOT USED: " + name + " due to Exception: " + err.getMessage() );
                    }
                }
            }
        }
        int fieldModifers = Modifier.PUBLIC | Modifier.STATIC;
        // Unlike the methods, only fields declared by this class itself are considered. Inherited
        // constants are not picked up.
        for( Field field : clazz.getDeclaredFields() )
        {
            if( ( field.getModifiers() & fieldModifers ) == fieldModifers )
            {
                String fieldname = field.getName();
                String name = fieldname.toLowerCase();
                FieldBasedSignature signature = new FieldBasedSignature( field, getHelpResource( clazz, fieldname ) );
                signatures.add( signature );
                List<Signature> set = null;
                set = this.fields.get( name );
                if( set == null )
                {
                    set = new ArrayList<Signature>();
                    this.fields.put( name, set );
                }
                set.add( signature );
            }
        }
        // Classes that contribute nothing are left out of the per-class overview.
        if( signatures.size() > 0 )
        {
            methodsPerClass.put( classname, signatures );
        }
    }

    /**
     * Looks for an HTML page next to the class named after the member. For class Foo and member
     * bar this is "Foo.bar.html". Returns null when no such page exists.
     */
    private URL getHelpResource( Class<?> clazz, String name )
    {
        return clazz.getResource( clazz.getSimpleName() + '.' + name + ".html" );
    }

    /** {@inheritDoc} */
    @Override
    public List<Signature> getMethods( String name )
    {
        initialize();
        // Lookup ignores case because all keys are stored lower-cased.
        return methods.get( name.toLowerCase() );
    }

    /** {@inheritDoc} */
    @Override
    public List<Signature> getFields( String name )
    {
        initialize();
        return fields.get( name.toLowerCase() );
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, List<Signature>> getMethodNames()
    {
        initialize();
        // The live internal map is returned, not a copy.
        return methodsPerClass;
    }

}
