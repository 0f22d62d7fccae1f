/*
 * Presents a public static field as a formula function that takes no parameters: calling it reads
 * the field's current value, its types come from the field's declared type, and it counts as
 * deprecated when the field carries @Deprecated.
 */
package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.UserFunction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * {@link FunctionSignature} for a field.
 */
public class FieldSignature implements FunctionSignature
{

  private final Field field;

  private final URL helpUrl;

  private String sourceClass;

  /**
   * @param field the field
   * @param helpUrl the help url or null
   */
  public FieldSignature( Field field, URL helpUrl )
  {
    this.field = field;
    this.helpUrl = helpUrl;
    this.sourceClass = field.getDeclaringClass().getName();
  }

  @Override
  public Class<?>[] getParameterClasses()
  {
    // Null here, and in getParameterTypes, is what marks this signature as a field rather than a
    // method.
    return null;
  }

  @Override
  public int[] getParameterTypes()
  {
    return null;
  }

  @Override
  public Class<?> getReturnClass()
  {
    return field.getType();
  }

  @Override
  public int getReturnType()
  {
    return UserFunction.toValueType( getReturnClass() );
  }

  @Override
  public String getName()
  {
    return field.getName();
  }

  @Override
  public Object invoke( Object... parameters )
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
  {
    // Any parameters are ignored, and the value is read with no receiver, so this works only for
    // static fields; the registry wraps only fields that are both public and static.
    return field.get( null );
  }

  @Override
  public URL getHelpUrl()
  {
    return helpUrl;
  }

  @Override
  public boolean isDeprecated()
  {
    return field.getAnnotation( Deprecated.class ) != null;
  }

  @Override
  public String getSourceClassName()
  {
    return sourceClass;
  }
}
