package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.UDFWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A signature of a method.
 * 
 */
public class MethodBasedSignature implements Signature
{
    private final Method method;

    private final Class<?>[] paramClasses;

    /**
     * Parameter classes the caller must supply, in declaration order, without the injected ones.
     */
    private final Class<?>[] externalParamClasses;

    /**
     * Maps each injected type to its position in the full parameter list. If one type appears
     * twice, only the last position is kept.
     */
    private final Map<Class<?>, Integer> injectParamPos;

    private final int[] paramTypes;

    /**
     * Maps the index of a supplied parameter to its index in the full method call.
     */
    private final int[] paramPosMap;

    private final URL help;

    private Map<Class<?>, Object> instances;

    /**
     * Create the signature of a method..
     * 
     * @param method a method
     * @param help the method help.
     */
    public MethodBasedSignature( Method method, URL help )
    {
        this( method, help, null );
    }

    /**
     * Create the signature of a method with parameter injection feature.<br>
     * The injectTypes parameter is used to identify parameter types whose values are injected from the instances set
     * with {@link #setInjectInstances(Map)} instead of being passed by the caller.
     * 
     * @param method a method
     * @param help the method help.
     * @param injectTypes objects who can injected instead of instances.
     */
    public MethodBasedSignature( Method method, URL help, Set<Class<?>> injectTypes )
    {
        this.method = method;
        paramClasses = method.getParameterTypes();
        int paramCount = 0;
        if( injectTypes != null )
        {
            for( int i = 0; i < paramClasses.length; i++ )
            {
                if( injectTypes.contains( paramClasses[i] ) )
                {
                    paramCount++;
                }
            }
        }
        paramTypes = new int[paramClasses.length - paramCount];
        externalParamClasses = new Class<?>[paramClasses.length - paramCount];
        paramPosMap = new int[paramClasses.length - paramCount];
        // Stays null when nothing is injected; invoke relies on this to pass the parameters
        // through unchanged.
        if( paramCount > 0 )
        {
            injectParamPos = new LinkedHashMap<Class<?>, Integer>();
        }
        else
        {
            injectParamPos = null;
        }
        for( int i = 0, p = 0; i < paramClasses.length; i++ )
        {
            if( injectTypes != null && injectTypes.contains( paramClasses[i] ) )
            {
                injectParamPos.put( paramClasses[i], i );
            }
            else
            {
                paramTypes[p] = UDFWrapper.getCCTypeForClass( paramClasses[i] );
                externalParamClasses[p] = paramClasses[i];
                paramPosMap[p] = i;
                p++;
            }
        }
        this.help = help;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?>[] getParameterClasses()
    {
        return externalParamClasses;
    }

    /**
     * Injection the instances for injection.
     *
     * @param instances a map with instances. They should fit to the {@link #getInjectTypes()}.
     */
    public void setInjectInstances( Map<Class<?>, Object> instances )
    {
        // This map is shared and read on each invoke; it must be set before invoking a signature
        // that has injected types.
        this.instances = instances;
    }

    /**
     * Return the detected types for injection.
     * @return  All injectable types (return null if ther is an empty list);
     * */
    public Class<?>[] getInjectTypes()
    {
        if( injectParamPos != null )
        {
            return injectParamPos.keySet().toArray( new Class<?>[injectParamPos.size()] );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getParameterTypes()
    {
        return paramTypes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getReturnClass()
    {
        return method.getReturnType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReturnType()
    {
        return UDFWrapper.getCCTypeForClass( getReturnClass() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return method.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( Object... parameters )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        Object[] params = parameters;
        if( injectParamPos != null )
        {
            // create a final object field for call.
            params = new Object[externalParamClasses.length + injectParamPos.size()];
            for( int i = 0; i < parameters.length; i++ )
            {
                // set the value
                params[paramPosMap[i]] = parameters[i];
            }
            for( Map.Entry<Class<?>, Integer> injectParams : injectParamPos.entrySet() )
            {
                // set the instance.
                Object value = instances.get( injectParams.getKey() );
                // A missing instance leaves its slot null, so the method receives null for that
                // parameter.
                if( value != null )
                {
                    params[injectParams.getValue()] = value;
                }
            }
        }
        if( Modifier.isStatic( method.getModifiers() ) )
        {
            return method.invoke( null, params );
        }
        else
        {
            // Each call to an instance method creates a new object with the no-argument
            // constructor, so no state is kept between calls.
            return method.invoke( method.getDeclaringClass().newInstance(), params );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getHelpUrl()
    {
        return help;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return method.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeprecated()
    {
        return method.getAnnotation( Deprecated.class ) != null;
    }

}
