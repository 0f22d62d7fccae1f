/*
 * Builds, on the first lookup, case-insensitive indexes of callable members: public methods and
 * public static fields of the expander classes named in a separated string, plus those of
 * plugin-provided UserDefinedFunction objects. findMethods and findFields both call the
 * synchronized loadExpanders, which does the work once and hands each class to registerClass.
 * registerClass wraps each method in a MethodSignature and each field in a FieldSignature, and
 * files them by lower-case name and by class name. Lookups lower-case the requested name, so any
 * mix of case finds the same entries.
 */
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
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Registry of the Java functions and fields provided by expander classes and plugins.
 */
public class FunctionExpanderRegistry implements FunctionIndex
{
  /**
   * Method name in lower case -> signatures
   */
  private transient HashMap<String, List<FunctionSignature>> methodsByName;

  /**
   * Field name in lower case -> signatures
   */
  private transient HashMap<String, List<FunctionSignature>> fieldsByName;

  /**
   * Class name -> Members
   */
  private transient TreeMap<String, List<FunctionSignature>> membersByClass;

  private String expanderClassNames;

  private Set<Class<?>> injectedParameterTypes;

  /**
   * @param expanderClass the expander class names, separated by ',' or ';'
   * @param injectedParameterTypes the parameter types that are injected on invoke
   */
  public FunctionExpanderRegistry( String expanderClass, Set<Class<?>> injectedParameterTypes )
  {
    this.expanderClassNames = expanderClass;
    this.injectedParameterTypes = injectedParameterTypes;
  }

  /**
   * Loads the functions and fields of the configured expander classes and of the plugin provided
   * {@link UserDefinedFunction}s. Does nothing if they are already loaded.
   */
  private synchronized void loadExpanders()
  {
    // A non-null methodsByName means loading has already run; because this method is synchronized,
    // a second caller waits here until the first has filled the maps.
    if( methodsByName != null )
    {
      return;
    }
    methodsByName = new HashMap<String, List<FunctionSignature>>();
    fieldsByName = new HashMap<String, List<FunctionSignature>>();
    membersByClass = new TreeMap<String, List<FunctionSignature>>();
    if( expanderClassNames != null && expanderClassNames.length() > 0 )
    {
      // Commas become semicolons so both separators work; for example "a.B, c.D;e.F" yields "a.B",
      // " c.D" and "e.F", and each is trimmed before loading.
      StringTokenizer tokenizer = new StringTokenizer( expanderClassNames.replaceAll( ",", ";" ), ";" );
      ArrayList<String> functionClasses = new ArrayList<String>();
      while( tokenizer.hasMoreElements() )
      {
        String nextToken = tokenizer.nextToken().trim();
        functionClasses.add( nextToken );
      }
      for( String element : functionClasses )
      {
        try
        {
          // A class that cannot be loaded, or whose registration fails to link, costs only its own
          // entry; the catch blocks below log a warning and the loop moves on to the next name.
          Class<?> clazz = LoaderUtils.classForName( element, this );
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( "Formula expander class \"" + element + "\" found..." );
          }

          if( clazz.isInterface() )
          {
            if( BaseUtils.isWarning() )
            {
              BaseUtils.warning( "Formula expander class \"" + element + "\" is an interface and will therefore be skipped." );
            }
            // Only this entry is skipped; the expander classes listed after it are still
            // registered, and so are the plugin providers.
            continue;
          }
          registerClass( clazz, null );
        }
        catch( ClassNotFoundException e1 )
        {
          if( BaseUtils.isWarning() )
          {
            BaseUtils.warning( "Formula expander class \"" + element
                               + "\" could not be found please add the class to the classpath of i-net Clear Reports." );
          }
          continue;
        }
        catch( NoClassDefFoundError e )
        {
          if( BaseUtils.isWarning() )
          {
            BaseUtils.warning( "Formula expander class \"" + element
                               + "\" references a class that could not be found: " + e.getMessage() );
          }
        }
      }
    }

    // Plugin providers are registered with their own instance, so their non-static methods later
    // run on that object instead of on a newly created one.
    List<UserDefinedFunction> providers = (List<UserDefinedFunction>)ServerPluginManager.getInstance().get( UserDefinedFunction.class );
    if( providers != null )
    {
      for( UserDefinedFunction provider : providers )
      {
        registerClass( provider.getClass(), provider );
      }
    }
  }

  private void registerClass( Class<?> clazz, Object instance )
  {
    String classname = clazz.getName();
    // Non-public classes contribute nothing at all, neither methods nor fields.
    if( ( clazz.getModifiers() & Modifier.PUBLIC ) == 0 )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( "Formula expander class \"" + classname + "\" is not public and will be ignored." );
      }
      return;
    }

    // Abstract classes, and standard expanders that lack a public no-argument constructor, expose
    // only static methods, because no instance could be created for them on invoke.
    boolean staticOnly = ( clazz.getModifiers() & Modifier.ABSTRACT ) != 0;

    if( instance == null ) // only for standard expanders!
    {
      try
      {
        clazz.getConstructor();
      }
      catch( SecurityException | NoSuchMethodException e )
      {
        staticOnly = true;
      }
    }

    if( staticOnly )
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug( "Formula expander class \"" + classname
                         + "\" is abstract or has no default constructor. Only static mathods will be allowed for this class." );
      }
    }

    // getMethods also returns inherited public methods; abstract ones and those declared by Object
    // are dropped below.
    Method[] declaredMethods = clazz.getMethods();
    List<FunctionSignature> classFunctions = new ArrayList<FunctionSignature>();
    for( Method declaredMethod : declaredMethods )
    {
      if( ( declaredMethod.getModifiers() & Modifier.PUBLIC ) == 0 )
      {
        continue;
      }
      if( ( declaredMethod.getModifiers() & Modifier.ABSTRACT ) != 0 )
      {
        continue;
      }
      if( staticOnly && ( declaredMethod.getModifiers() & Modifier.STATIC ) == 0 )
      {
        continue;
      }
      if( declaredMethod.getDeclaringClass() == Object.class )
      {
        continue;
      }

      String methodName = declaredMethod.getName();
      String methodNameLowerCase = methodName.toLowerCase();
      MethodSignature signature = null;
      // The name group is created before the signature is built, so a name whose only method fails
      // with NoClassDefFoundError maps to an empty list rather than to null.
      List<FunctionSignature> group = methodsByName.get( methodNameLowerCase );
      if( group == null )
      {
        group = new ArrayList<FunctionSignature>();
        methodsByName.put( methodNameLowerCase, group );
      }

      try
      {

        // The instance is null for standard expanders; MethodSignature then creates an instance on
        // its first non-static call.
        signature = new MethodSignature( declaredMethod, findHelpUrl( clazz, methodName ), injectedParameterTypes, instance );
        classFunctions.add( signature );

        group.add( signature );
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "\t" + methodNameLowerCase );
        }
      }
      catch( NoClassDefFoundError e )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "\t NOT USED: " + methodNameLowerCase + " due to Exception: " + e.getMessage() );
        }
      }
    }

    // fields
    int fieldType = Modifier.PUBLIC | Modifier.STATIC;
    // Unlike methods, only fields declared by the class itself are considered, not inherited ones,
    // and a field must be both public and static.
    for( Field field : clazz.getDeclaredFields() )
    {
      if( ( field.getModifiers() & fieldType ) != fieldType )
      {
        continue;
      }
      String fieldName = field.getName();
      String lowerName = fieldName.toLowerCase();
      FieldSignature signature = new FieldSignature( field, findHelpUrl( clazz, fieldName ) );
      classFunctions.add( signature );

      List<FunctionSignature> group = fieldsByName.get( lowerName );
      if( group == null )
      {
        group = new ArrayList<FunctionSignature>();
        fieldsByName.put( lowerName, group );
      }
      group.add( signature );
    }

    // A class with no usable members gets no entry in membersByClass.
    if( classFunctions.size() > 0 )
    {
      membersByClass.put( classname, classFunctions );
    }
  }

  private URL findHelpUrl( Class<?> clazz, String methodName )
  {
    // For class Foo and member bar this looks up "Foo.bar.html" next to the class via getResource,
    // and yields null when no such resource exists.
    String helpName = clazz.getSimpleName() + '.' + methodName + ".html";
    return clazz.getResource( helpName );
  }

  @Override
  public List<FunctionSignature> findMethods( String lowerName )
  {
    loadExpanders();
    // The result is null for an unknown name.
    return methodsByName.get( lowerName.toLowerCase() );
  }

  @Override
  public List<FunctionSignature> findFields( String lowerName )
  {
    loadExpanders();
    return fieldsByName.get( lowerName.toLowerCase() );
  }
}
