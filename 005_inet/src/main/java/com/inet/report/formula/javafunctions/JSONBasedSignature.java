package com.inet.report.formula.javafunctions;

import com.inet.annotations.JsonData;
import com.inet.report.BaseUtils;
import com.inet.report.formula.number.NumberArithmetic;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {@link FunctionSignature} that is created from JSON.
 */
@JsonData
public class JSONBasedSignature implements FunctionSignature, Serializable
{

  /**
   * Stored as class names rather than Class objects, so the signature can go through JSON and Java
   * serialization without loading the classes.
   */
  private List<String> parameterClasses;

  private int[] parameterTypes;

  private String returnClass;

  private int returnType;

  private String name;

  private String sourceClass;

  private String helpURL;

  private boolean isDeprecated;

  /**
   * Empty JSON constructor
   */
  private JSONBasedSignature()
  {
    // Do nothing you are creating signatures from JSON
  }

  /**
   * Initialize based on {@link FunctionSignature} instance.
   *
   * @param functionSignature the signature to copy
   */
  public JSONBasedSignature( FunctionSignature functionSignature )
  {
    // A null list stays null, which matches a field signature that has no parameters.
    if( functionSignature.getParameterClasses() != null )
    {
      this.parameterClasses = new ArrayList<>();
      for( Class<?> clazz : functionSignature.getParameterClasses() )
      {
        this.parameterClasses.add( clazz.getName() );
      }
    }
    // The array is taken over from the source signature, not copied, so changes to either array
    // show in both.
    this.parameterTypes = functionSignature.getParameterTypes();
    this.returnClass = functionSignature.getReturnClass() == null ? null : functionSignature.getReturnClass().getName();
    this.returnType = functionSignature.getReturnType();
    this.name = functionSignature.getName();
    // The URL is kept as its external form and parsed again in getHelpUrl.
    this.helpURL = functionSignature.getHelpUrl() == null ? null : functionSignature.getHelpUrl().toExternalForm();
    this.isDeprecated = functionSignature.isDeprecated();
    this.sourceClass = functionSignature.getSourceClassName();
  }

  @Override
  public Class<?>[] getParameterClasses()
  {
    if( this.parameterClasses == null )
    {
      return null;
    }

    Class<?>[] classes = new Class<?>[this.parameterClasses.size()];
    for( int i = 0; i < this.parameterClasses.size(); ++i )
    {
      String classStr = this.parameterClasses.get( i );
      try
      {
        // A class that cannot be loaded becomes Object.class and a warning is logged, so the array
        // always has one entry per stored name.
        classes[i] = classForName( classStr );
      }
      catch( ClassNotFoundException e )
      {
        classes[i] = Object.class;
        BaseUtils.warning( e );
      }
    }
    return classes;
  }

  @Override
  public int[] getParameterTypes()
  {
    return parameterTypes;
  }

  @Override
  public Class<?> getReturnClass()
  {
    if( this.returnClass == null )
    {
      return null;
    }
    try
    {
      // A class that cannot be found becomes Object.class. A null returnClass is returned as null
      // above, like the source signature did.
      return classForName( this.returnClass );
    }
    catch( ClassNotFoundException e )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( e );
      }
      return Object.class;
    }
  }

  /**
   * Utility method for getting class that can handle also primitive types. You can't use
   * Class.forName( primitiveClass ) for getting class of primitive types.
   *
   * @param name the class name or the name of a primitive type
   * @return Class
   * @throws ClassNotFoundException if the class can not be found
   */
  public Class<?> classForName( String name ) throws ClassNotFoundException
  {
    // Class.forName cannot resolve primitive names such as "int", so those names are mapped to the
    // TYPE constants first.
    switch( name )
    {
      case "int":
        return Integer.TYPE;
      case "short":
        return Short.TYPE;
      case "byte":
        return Byte.TYPE;
      case "long":
        return Long.TYPE;
      case "float":
        return Float.TYPE;
      case "double":
        return Double.TYPE;
      case "boolean":
        return Boolean.TYPE;
      case "char":
        return Character.TYPE;
      default:
        return Class.forName( name );
    }
  }

  @Override
  public int getReturnType()
  {
    return this.returnType;
  }

  @Override
  public String getName()
  {
    return this.name;
  }

  @Override
  public Object invoke( Object... params )
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
  {
    // Never calls real code: it returns a placeholder value for the return type, and null for any
    // other type.
    switch( getReturnType() )
    {
      case 6:
        return NumberArithmetic.createNumber( 0.0, false );
      case 7:
        return NumberArithmetic.createNumber( 0.0, true );
      case 8:
        return Boolean.valueOf( false );
      case 9:
        return new Date();
      case 10:
        return new Timestamp( new Date().getTime() );

      case 11:
        return "";
      case 15:
        return new java.sql.Date( new Date().getTime() );
    }
    return null;
  }

  @Override
  public URL getHelpUrl()
  {
    if( this.helpURL == null )
    {
      return null;
    }
    try
    {
      // A URL that does not parse gives null, the same result as having no help URL.
      return new URL( this.helpURL );
    }
    catch( MalformedURLException e )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( e );
      }
      return null;
    }
  }

  @Override
  public boolean isDeprecated()
  {
    return this.isDeprecated;
  }

  @Override
  public String getSourceClassName()
  {
    return this.sourceClass;
  }
}
