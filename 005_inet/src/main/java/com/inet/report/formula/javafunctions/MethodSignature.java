/*
 * Presents a reflected method as a formula function whose parameters split into visible ones,
 * passed by the formula, and injected ones, filled at invoke time from a map keyed by parameter
 * type. The constructor works out once which original positions are injected and where each
 * visible parameter belongs; invoke uses those positions to rebuild the full argument array. For a
 * method with injected parameters, setInjectedValues must be called before invoke. Instance
 * methods run on the given instance, or else on one created on the first call and kept for later
 * calls.
 */
package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.UserFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link FunctionSignature} for a method.
 */
public class MethodSignature implements FunctionSignature
{

  private final Method method;

  private final Class<?>[] parameterClasses;

  private final Class<?>[] visibleParameterClasses;

  /**
   * Maps each injected parameter type to its position in the full parameter list; because the key
   * is the type, each type is stored only once.
   */
  private final Map<Class<?>, Integer> injectedParameterClasses;

  private final int[] parameterTypes;

  /**
   * Gives, for each visible parameter, its position in the full parameter list.
   */
  private final int[] parameterIndexes;

  private final URL helpURL;

  private Map<Class<?>, Object> injectedValues;

  private String sourceClass;

  private Object defaultInstance;

  /**
   * @param method the method
   * @param helpURL the help url or null
   * @param injectedClasses the list of parameter types that should be injected on invoke
   * @param instance optional instance to use
   */
  public MethodSignature( Method method, URL helpURL, Set<Class<?>> injectedClasses, Object instance )
  {
    this.method = method;
    this.defaultInstance = instance;

    this.parameterClasses = method.getParameterTypes();

    // injections:
    int injectionCount = 0;
    // Counts the injected parameters first, so the visible arrays can be sized. Example: for
    // (Engine, String, int) with Engine injected, the count is 1, the visible arrays have length
    // 2, parameterIndexes is {1, 2} and the injected map is {Engine -> 0}.
    if( injectedClasses != null )
    {
      for( int i = 0; i < parameterClasses.length; i++ )
      {
        if( injectedClasses.contains( parameterClasses[i] ) )
        {
          injectionCount++;
        }
      }
    }

    this.parameterTypes = new int[parameterClasses.length - injectionCount];
    this.visibleParameterClasses = new Class<?>[parameterClasses.length - injectionCount];
    this.parameterIndexes = new int[parameterClasses.length - injectionCount];
    if( injectionCount > 0 )
    {
      // Keep order intact !
      this.injectedParameterClasses = new LinkedHashMap<>();
    }
    else
    {
      injectedParameterClasses = null;
    }
    int visibleCounter = 0;
    for( int i = 0; i < parameterClasses.length; i++ )
    {
      if( injectedClasses != null && injectedClasses.contains( parameterClasses[i] ) )
      {
        // Calculate position of injection in the parameter list
        injectedParameterClasses.put( parameterClasses[i], i );
      }
      else
      {
        // The formula value type code is worked out only for visible parameters; injected ones are
        // never seen by the formula.
        parameterTypes[visibleCounter] = UserFunction.toValueType( parameterClasses[i] );
        visibleParameterClasses[visibleCounter] = parameterClasses[i];
        // Calculate position of visible parameter in the parameter list
        parameterIndexes[visibleCounter] = i;
        visibleCounter++;
      }
    }

    this.helpURL = helpURL;
    this.sourceClass = method.getDeclaringClass().getName();
  }

  @Override
  public Class<?>[] getParameterClasses()
  {
    return visibleParameterClasses;
  }

  /**
   * @param injectedValues the values to inject on invoke, by parameter type
   */
  public void setInjectedValues( Map<Class<?>, Object> injectedValues )
  {
    this.injectedValues = injectedValues;
  }

  /**
   * @return the list of injected parameters or null
   */
  public Class<?>[] getInjectedParameterClasses()
  {
    if( injectedParameterClasses != null )
    {
      // Keys come out in declaration order because the map is a LinkedHashMap.
      return injectedParameterClasses.keySet().toArray( new Class<?>[injectedParameterClasses.size()] );
    }
    return null;
  }

  @Override
  public int[] getParameterTypes()
  {
    return parameterTypes;
  }

  @Override
  public Class<?> getReturnClass()
  {
    return method.getReturnType();
  }

  @Override
  public int getReturnType()
  {
    return UserFunction.toValueType( getReturnClass() );
  }

  @Override
  public String getName()
  {
    return method.getName();
  }

  @Override
  public Object invoke( Object... parameters )
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
  {
    if( injectedParameterClasses != null )
    {
      // Expand parameters by injects
      Object[] expandParameters = new Object[visibleParameterClasses.length + injectedParameterClasses.size()];

      // Add existing parameters
      for( int i = 0; i < parameters.length; i++ )
      {
        // Callers pass only the visible arguments, in visible order; parameterIndexes puts each
        // into its original slot, e.g. visible arguments ("x", 5) land in slots 1 and 2.
        expandParameters[parameterIndexes[i]] = parameters[i];
      }

      // Add injected params
      for( Map.Entry<Class<?>, Integer> entry : injectedParameterClasses.entrySet() )
      {
        // A type with no value in the map leaves its slot null, and the method receives null for
        // that parameter.
        Object instance = injectedValues.get( entry.getKey() );
        if( instance != null )
        {
          expandParameters[entry.getValue()] = instance;
        }
      }
      parameters = expandParameters;
    }

    Object instance;
    if( Modifier.isStatic( method.getModifiers() ) )
    {
      instance = null;
    }
    else
    {
      if( defaultInstance == null )
      {
        // Created once with the public no-argument constructor and reused for every later instance
        // call; the registry keeps non-static methods only for classes that have that constructor
        // or that come with an instance.
        defaultInstance = method.getDeclaringClass().newInstance();
      }
      instance = defaultInstance;
    }
    // Exceptions thrown by the method itself reach the caller wrapped in
    // InvocationTargetException.
    return method.invoke( instance, parameters );
  }

  @Override
  public URL getHelpUrl()
  {
    return helpURL;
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

  @Override
  public String getSourceClassName()
  {
    return sourceClass;
  }
}
