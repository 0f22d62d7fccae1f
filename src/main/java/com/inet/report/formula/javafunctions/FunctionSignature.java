package com.inet.report.formula.javafunctions;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * The signature of a function.
 */
public interface FunctionSignature
{

  /**
   * @return the parameter types expected by this function. Return null for a field.
   */
  public Class<?>[] getParameterClasses();

  /**
   * @return the parameter types expected by this function. Return null for a field.
   */
  public int[] getParameterTypes();

  /**
   * @return the return type of this function
   */
  public Class<?> getReturnClass();

  /**
   * @return the return type of this function
   */
  public int getReturnType();

  /**
   * @return The name of the function or field
   */
  public String getName();

  /**
   * Execute the function
   *
   * @param parameters the parameters
   * @return the result of the function
   * @throws IllegalArgumentException see {@link java.lang.reflect.Method#invoke(Object, Object...)}
   * @throws IllegalAccessException see {@link java.lang.reflect.Method#invoke(Object, Object...)}
   * @throws InvocationTargetException see {@link java.lang.reflect.Method#invoke(Object, Object...)}
   * @throws InstantiationException see {@link Class#newInstance()}
   */
  public Object invoke( Object... parameters )
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException;

  /**
   * @return the help for the function or null if none is available
   */
  public URL getHelpUrl();

  /**
   * @return true if the function is marked as deprecated
   */
  public boolean isDeprecated();

  /**
   * @return the name of the source class
   */
  public String getSourceClassName();
}
