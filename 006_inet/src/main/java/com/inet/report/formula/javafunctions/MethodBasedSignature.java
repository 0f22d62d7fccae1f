package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.FormulaTypes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a reflected method. Parameters whose type is in the injectable set are hidden from callers
 * and filled from setInjectInstances at invocation.
 */
public class MethodBasedSignature implements Signature
{
    private final Method method;
    private final Class<?>[] allParameterTypes;
    private final Class<?>[] parameterClasses;
    private final Map<Class<?>,Integer> injectIndexes;
    private final int[] parameterTypeCodes;
    private final int[] parameterIndexes;
    private final URL helpUrl;

    private Map<Class<?>,Object> injectInstances;

    private String sourceClass;

    private Object instance;

    /**
     * Creates a new instance.
     * 
     * @param method the method which represents this signature
     * @param help an URL to the help documentation
     * @param injectableTypes parameter types which are injected instead of being passed by the caller, can be null
     * @param instance the instance to invoke non-static methods on, can be null
     */
    public MethodBasedSignature( Method method, URL help, Set<Class<?>> injectableTypes, Object instance )
    {
        this.method = method;
        this.instance = instance;
        allParameterTypes = method.getParameterTypes();
        int injectCount = 0;
        if( injectableTypes != null )
        {
            // First pass only counts injected parameters, so the caller-visible arrays can be
            // sized exactly.
            for( int j = 0; j < allParameterTypes.length; j++ )
            {
                if( injectableTypes.contains( allParameterTypes[j] ) )
                {
                    injectCount++;
                }
            }
        }
        parameterTypeCodes = new int[allParameterTypes.length - injectCount];
        parameterClasses = new Class<?>[allParameterTypes.length - injectCount];
        parameterIndexes = new int[allParameterTypes.length - injectCount];
        if( injectCount > 0 )
        {
            injectIndexes = new LinkedHashMap<>();
        }
        else
        {
            injectIndexes = null;
        }
        int deltaIndex = 0;
        // Compacts the remaining parameters. Example: for (Engine, String, int) with Engine
        // injectable, the classes are {String, int}, parameterIndexes is {1, 2}, and Engine maps
        // to index 0.
        for( int j = 0; j < allParameterTypes.length; j++ )
        {
            if( injectableTypes != null && injectableTypes.contains( allParameterTypes[j] ) )
            {
                // Keyed by type, so two parameters of the same injectable type share one entry and
                // the later index wins. The allParameters array in invoke is then one slot short
                // of the method's arity.
                injectIndexes.put( allParameterTypes[j], j );
                deltaIndex++;
            }
            else
            {
                parameterTypeCodes[j - deltaIndex] = FormulaTypes.typeOf( allParameterTypes[j] );
                parameterClasses[j - deltaIndex] = allParameterTypes[j];
                parameterIndexes[j - deltaIndex] = j;
            }
        }
        helpUrl = help;
        sourceClass = method.getDeclaringClass().getName();
    }

    /** {@inheritDoc} */
    @Override
    public Class<?>[] getParameterClasses()
    {
        return parameterClasses;
    }
    
    /**
     * Set the instances that should be injected into the methods.
     * 
     * @param injectInstances the instances
     */
    public void setInjectInstances( Map<Class<?>, Object> injectInstances )
    {
        this.injectInstances = injectInstances;
    }

    /**
     * Gets the types that must be injected to call the method
     * 
     * @return the types that must be injected to call the method
     */
    public Class<?>[] getInjectTypes()
    {
        if( injectIndexes != null )
        {
            return injectIndexes.keySet().toArray( new Class<?>[injectIndexes.size()] );
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public int[] getParameterTypes()
    {
        return parameterTypeCodes;
    }

    /** {@inheritDoc} */
    @Override
    public Class<?> getReturnClass()
    {
        return method.getReturnType();
    }

    /** {@inheritDoc} */
    @Override
    public int getReturnType()
    {
        return FormulaTypes.typeOf( getReturnClass() );
    }

    /**
    * Gets the name of the function.
    * 
    * @return The name of the function
    */
    @Override
    public String getName()
    {
        return method.getName();
    }

    /**
     * Invoke this method.
     * 
     * @param parameters all parameters except the injected ones
     * @return the result 
     * @throws IllegalArgumentException if any error occurs by invoking the method
     * @throws IllegalAccessException if any error occurs by invoking the method
     * @throws InvocationTargetException if any error occurs by invoking the method
     * @throws InstantiationException if any error occurs by invoking the method
     * @see java.lang.reflect.Method#invoke(Object, Object...)
     */
    @Override
    public Object invoke( Object... parameters ) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, InstantiationException
    {
        if( injectIndexes != null )
        {
            // Caller arguments are scattered back to their original positions. Injected slots stay
            // null when no instance is supplied for that type.
            Object[] allParameters = new Object[parameterClasses.length + injectIndexes.size()];
            for( int j = 0; j < parameters.length; j++ )
            {
                allParameters[parameterIndexes[j]] = parameters[j];
            }
            if( injectInstances != null )
            {
                for( Map.Entry<Class<?>, Integer> ent : injectIndexes.entrySet() )
                {
                    Object inject = injectInstances.get( ent.getKey() );
                    if( inject != null )
                    {
                        allParameters[ent.getValue().intValue()] = inject;
                    }
                }
            }
            parameters = allParameters;
        }
        if( Modifier.isStatic( method.getModifiers() ) )
        {
            return method.invoke( null, parameters );
        }
        else if( instance == null )
        {
            // A missing instance is created once with the no-arg constructor and then reused for
            // all later calls of this signature.
            instance = method.getDeclaringClass().newInstance();
        }
        return method.invoke( instance, parameters );
    }

    /** {@inheritDoc} */
    @Override
    public URL getHelpUrl()
    {
        return helpUrl;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return method.toString();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDeprecated()
    {
        return method.getAnnotation( Deprecated.class ) != null;
    }

    @Override
    public String getSourceClassName()
    {
        return sourceClass;
    }
}
