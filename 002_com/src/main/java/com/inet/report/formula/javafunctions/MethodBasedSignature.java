package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.JavaTypeMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The signature object that is creating by the {@link ConfigBasedMethodProvider} for a method.
 *
 */
public class MethodBasedSignature implements Signature
{

    private final Method method;

    /**
     * These are all of the method's parameters, including the injected ones.
     */
    private final Class< ? >[] allParameterClasses;

    private final int[] userParameterTypes;

    private final Class< ? >[] userParameterClasses;

    /**
     * For each user argument this holds its position in the full parameter list; for example, with
     * (Ctx, int, String) and Ctx injected, the value is [1, 2].
     */
    private final int[] userParameterIndexes;

    private final URL helpUrl;

    /**
     * Each injectable class maps to its parameter position, so two parameters of the same injected
     * class keep only the last position.
     */
    private final Map<Class< ? >, Integer> injectIndexes;

    private Map<Class< ? >, Object> injectInstances;

    /**
     * Create the signature for a method.
     * @param method The method
     * @param helpUrl The url for the help
     */
    public MethodBasedSignature( Method method, URL helpUrl )
    {
        this( method, helpUrl, null );
    }

    /**
     * Create the signature for a method.
     *
     * @param method The method
     * @param helpUrl The url for the help
     * @param injectableTypes types in the method signature that are injected instead of passed by the caller.
     */
    public MethodBasedSignature( Method method, URL helpUrl, Set<Class< ? >> injectableTypes )
    {
        this.method = method;
        this.allParameterClasses = method.getParameterTypes();
        int count = 0;
        if( injectableTypes != null )
        {
            for( int i = 0; i < allParameterClasses.length; i++ )
            {
                // Types are matched by exact class through set membership, so subclasses of an
                // injectable type are not injected.
                if (injectableTypes.contains( allParameterClasses[i] ))
                {
                    count++;
                }
            }
        }
        // Callers see only the non-injected parameters, so all user arrays are shortened by the
        // injected count.
        this.userParameterTypes = new int[allParameterClasses.length - count];
        this.userParameterClasses = new Class< ? >[allParameterClasses.length - count];
        this.userParameterIndexes = new int[allParameterClasses.length - count];
        if (count > 0)
        {
            this.injectIndexes = new LinkedHashMap<>();
        }
        else
        {
            this.injectIndexes = null;
        }
        int pos = 0;
        for( int i = 0; i < allParameterClasses.length; i++ )
        {
            if (injectableTypes != null && injectableTypes.contains( allParameterClasses[i] ))
            {
                this.injectIndexes.put( allParameterClasses[i], i );
            }
            else
            {
                this.userParameterTypes[pos] = JavaTypeMapper.getType( allParameterClasses[i] );
                this.userParameterClasses[pos] = allParameterClasses[i];
                this.userParameterIndexes[pos] = i;
                pos++;
            }
        }
        this.helpUrl = helpUrl;
    }

    @Override
    public Class< ? >[] getParameterClasses()
    {
        return userParameterClasses;
    }

    /**
     * Set the instances for the types that should be injected inside the method call.
     * @param injectInstances The instances that are allowed for injection.
     *
     */
    public void setInjectInstances( Map<Class< ? >, Object> injectInstances )
    {
        this.injectInstances = injectInstances;
    }

    /**
     * @return the types that should be injected in the method call.
     */
    public Class< ? >[] getInjectTypes()
    {
        if (injectIndexes != null)
        {
            return injectIndexes.keySet().toArray( new Class< ? >[injectIndexes.size()] );
        }
        return null;
    }

    @Override
    public int[] getParameterTypes()
    {
        return userParameterTypes;
    }

    @Override
    public Class< ? > getReturnClass()
    {
        return method.getReturnType();
    }

    @Override
    public int getReturnType()
    {
        return JavaTypeMapper.getType( getReturnClass() );
    }

    @Override
    public String getName()
    {
        return method.getName();
    }

    /**
     * Invoke the method, on a new instance of the declaring class if the method is not static.
     */
    @Override
    public Object invoke( Object... args )
        throws IllegalArgumentException,
        IllegalAccessException,
        InvocationTargetException,
        InstantiationException
    {
        // The user arguments are spread into their original positions, and the injected slots are
        // filled afterwards.
        if (injectIndexes != null)
        {
            // inject the internal types into the method call
            Object[] inject = new Object[userParameterClasses.length + injectIndexes.size()];
            // This assumes args.length equals the number of user parameters; more arguments would
            // overrun userParameterIndexes.
            for( int i = 0; i < args.length; i++ )
            {
                inject[userParameterIndexes[i]] = args[i];
            }
            if( injectInstances != null )
            {
                for( Map.Entry<Class< ? >, Integer> en : injectIndexes.entrySet() )
                {
                    Object o = injectInstances.get( en.getKey() );
                    // An injected type with no instance set is passed as null.
                    if (o != null)
                    {
                        inject[en.getValue()] = o;
                    }
                }
            }
            args = inject;
        }
        if( Modifier.isStatic( method.getModifiers() ) )
        {
            return method.invoke( null, args );
        }
        // Every call on a non-static method creates a new instance through the no-arg constructor,
        // so no state survives between calls.
        return method.invoke( method.getDeclaringClass().newInstance(), args );
    }

    @Override
    public URL getHelpUrl()
    {
        return helpUrl;
    }

    @Override
    public String toString()
    {
        return method.toString();
    }

    @Override
    public boolean isDeprecated()
    {
        return method.getAnnotation( Deprecated.class ) != null;
    }
}
