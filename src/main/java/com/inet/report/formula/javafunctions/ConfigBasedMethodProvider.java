/*
 * Turns a configured list of class names into formula functions by reflecting over each class's
 * public methods and public static fields. Loading is lazy: the first call to getMethods,
 * getFields or getMethodNames runs loadUserDefinedFunctions once under the instance lock and fills
 * three maps that later calls reuse. Methods and fields are indexed by lower-cased name, so
 * lookups ignore case and one name can collect overloads from several classes, while a third map
 * groups all members by configured class name. Each method becomes a MethodBasedSignature given
 * the injectable types, each field a FieldBasedSignature, and both get an optional help page found
 * next to the class.
 */
package com.inet.report.formula.javafunctions;

import com.inet.classloader.LoaderUtils;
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
 * The ConfigBasedMethodProvider is feed with a comma-separated list of class names -- the name of the classes to search for
 * public methods, which will be mapped to formula functions.
 * 
 */
public class ConfigBasedMethodProvider implements MethodProvider
{
    /**
     * Maps a lower-cased method name to every signature with that name across all configured
     * classes; it stays null until the first load, and its being non-null is what marks loading as
     * done.
     */
    private transient HashMap<String, List<Signature>> userDefinedFunctions;

    /**
     * Maps a lower-cased public static field name to its field signatures; filled in the same pass
     * as the methods.
     */
    private transient HashMap<String, List<Signature>> userDefinedFields;

    /**
     * Maps each configured class name, trimmed as written in the config, to all its accepted
     * method and field signatures; the TreeMap keeps the classes sorted by name.
     */
    private transient TreeMap<String, List<Signature>> userDefinedFunctionsByClass;

    /**
     * Class names separated by commas or semicolons; null or empty yields no functions at all.
     */
    private String configuredClasses;

    /**
     * Handed to every MethodBasedSignature to pick the parameters that are injected; null when the
     * one-argument constructor was used.
     */
    private Set<Class<?>> injectableTypes;

    /**
     * Create a default instance.
     * @param configuredClasses a comma-separated list of class names
     */
    public ConfigBasedMethodProvider( String configuredClasses )
    {
        this.configuredClasses = configuredClasses;
    }

    /**
     * Create an instance with types that can be injected as method parameters.
     * @param configuredClasses the original config.
     * @param injectableTypes objects who can injected instead of instances .
     */
    public ConfigBasedMethodProvider( String configuredClasses, Set<Class<?>> injectableTypes )
    {
        this.configuredClasses = configuredClasses;
        this.injectableTypes = injectableTypes;
    }

    /**
     * Attempt to load the function definitions and their corresponding Java classes.<br>
     * Each element of the list is the name of a target class, whose public methods and public static fields will be
     * mapped to functions and be made available to formulas.
     */
    private synchronized void loadUserDefinedFunctions()
    {
        if( userDefinedFunctions != null )
        {
            return;
        }
        // The maps are created before the empty-config check so the getters find empty maps
        // instead of null and the load is not repeated.
        userDefinedFunctions = new HashMap<String, List<Signature>>();
        userDefinedFields = new HashMap<String, List<Signature>>();
        userDefinedFunctionsByClass = new TreeMap<String, List<Signature>>();
        if( configuredClasses == null || configuredClasses.length() <= 0 )
        {
            return;
        }
        // Commas are turned into semicolons so both act as separators, e.g. "a.B, c.D;e.F" gives
        // "a.B", "c.D" and "e.F" after trimming; the tokenizer skips empty runs between
        // separators.
        StringTokenizer st = new StringTokenizer( configuredClasses.replaceAll( ",", ";" ), ";" );
        ArrayList<String> classNames = new ArrayList<String>();
        while( st.hasMoreElements() )
        {
            String classEntry = st.nextToken().trim();
            classNames.add( classEntry );
        }
        for( String name : classNames )
        {
            try
            {
                // Load failures are caught per name at the end of the loop, so one bad entry does
                // not stop the remaining classes.
                Class<?> cls = LoaderUtils.classForName( name );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Formula expander class \"" + name + "\" found..." );
                }
                if( cls.isInterface() )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Formula expander class \"" + name
                            + "\" is an interface and will therefore be skipped." );
                    }
                    continue;
                }
                // An abstract class cannot be instantiated, so only its static methods can be
                // called; a missing public no-argument constructor forces the same below.
                boolean staticOnly = (cls.getModifiers() & Modifier.ABSTRACT) != 0;
                try
                {
                    // check if we can call non-static methods on this class
                    cls.getConstructor();
                }
                catch( SecurityException | NoSuchMethodException e )
                {
                    staticOnly = true;
                }

                if( staticOnly && BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Formula expander class \"" + name
                        + "\" is abstract or has no default constructor. Only static mathods will be allowed"
                        + " for this class." );
                }
                // getMethods returns public methods including inherited ones, so public methods
                // from superclasses other than Object are registered too.
                Method[] ms = cls.getMethods();
                List<Signature> methods = new ArrayList<Signature>();
                for( Method f : ms )
                {
                    // filter non public methods out. public static methods only with static access
                    if( (f.getModifiers() & Modifier.PUBLIC) != 0 && (f.getModifiers() & Modifier.ABSTRACT) == 0
                        && (!staticOnly || (f.getModifiers() & Modifier.STATIC) != 0)
                        && f.getDeclaringClass() != Object.class )
                    {
                        String fName = f.getName();
                        String key = fName.toLowerCase();
                        MethodBasedSignature methodBasedSignature = null;
                        // The list is registered before the signature is built, so when that build
                        // fails the name stays mapped to an empty list and getMethods returns an
                        // empty list rather than null.
                        List<Signature> v = userDefinedFunctions.get( key );
                        if( v == null )
                        {
                            v = new ArrayList<>();
                            userDefinedFunctions.put( key, v );
                        }

                        // if an exception is thrown here, then the class/method will not be used.
                        try
                        {
                            // Only NoClassDefFoundError is caught here; it drops just this method
                            // and the class's remaining methods are still processed.
                            methodBasedSignature = new MethodBasedSignature( f, findHelp( cls, fName ), injectableTypes );
                            methods.add( methodBasedSignature );
                            v.add( methodBasedSignature );
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "\t" + key );
                            }
                        }
                        catch( NoClassDefFoundError e )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "\t NOT USED: " + key + " due to Exception: " + e.getMessage() );
                            }
                        }
                    }
                }
                // Masking with both bits and comparing to the pair requires a field to be public
                // and static at once.
                int ALL = Modifier.PUBLIC | Modifier.STATIC;
                // Unlike getMethods, getDeclaredFields covers only this class's own fields, so
                // inherited static fields are not registered; they are taken even when instance
                // methods are allowed.
                for( Field f : cls.getDeclaredFields() )
                {
                    if( (f.getModifiers() & ALL) == ALL )
                    {
                        String fName = f.getName();
                        String key = fName.toLowerCase();
                        FieldBasedSignature fieldBasedSig = new FieldBasedSignature( f, findHelp( cls, fName ) );
                        methods.add( fieldBasedSig );
                        List<Signature> v = null;
                        v = userDefinedFields.get( key );
                        if( v == null )
                        {
                            v = new ArrayList<>();
                            userDefinedFields.put( key, v );
                        }
                        v.add( fieldBasedSig );
                    }
                }
                // A class with no accepted method or field is left out of the by-class map.
                if( methods.size() > 0 )
                {
                    userDefinedFunctionsByClass.put( name, methods );
                }
            }
            catch( ClassNotFoundException e )
            {
                // A missing class only produces a warning and the loop continues with the next
                // name.
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Formula expander class \"" + name
                        + "\" could not be found please add the class to the classpath of i-net Clear Reports." );
                }
            }
            catch( NoClassDefFoundError e )
            {
                // Raised when a type the class needs cannot be resolved; the class is skipped in
                // the by-class map and loading goes on.
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Formula expander class \"" + name
                        + "\" references a class that could not be found: " + e.getMessage() );
                }
            }
        }
    }

    /**
     * Resolves "SimpleName.member.html" relative to the class's package, e.g. method sum of
     * com.x.MyFuncs gives com/x/MyFuncs.sum.html; the name keeps its case, and the result is null
     * if no such resource exists.
     */
    private URL findHelp( Class<?> cls, String name )
    {
        return cls.getResource( cls.getSimpleName() + '.' + name + ".html" );
    }

    @Override
    public List<Signature> getMethods( String functionName )
    {
        loadUserDefinedFunctions();
        // Lower-casing matches the keys built at load time; a name no class defines yields null.
        return userDefinedFunctions.get( functionName.toLowerCase() );
    }

    @Override
    public List<Signature> getFields( String functionName )
    {
        loadUserDefinedFunctions();
        return userDefinedFields.get( functionName.toLowerCase() );
    }

    @Override
    public Map<String, List<Signature>> getMethodNames()
    {
        loadUserDefinedFunctions();
        // Hands out the internal map itself, empty when nothing was configured or loaded.
        return userDefinedFunctionsByClass;
    }

}
