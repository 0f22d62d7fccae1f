/*
 * Copies property values from any object onto a report Element by reflection. For each public
 * method named get... or is..., it looks up a set... method on the element's class that takes the
 * getter's return type, reads the value and invokes the setter. FormulaField values are re-created
 * in the target element's Engine rather than shared. A getter is skipped when its name is in an
 * exclusion set or, for the two line-spacing getters, when it returns its unset sentinel. Any
 * property whose setter is missing or whose call fails is silently skipped.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaField;

import java.lang.reflect.Method;
import java.util.HashSet;

public class FormatFactory2 extends FormatFactory
{

   public static void applyPropertiesToElement( Object instance, Element element )
   {
      // Uses the shared EXCLUDED_GETTER set. A caller that passes its own set to the overload
      // below replaces this set rather than adding to it.
      applyPropertiesToElement( instance, element, EXCLUDED_GETTER );
   }

   public static void applyPropertiesToElement( Object instance, Element element, HashSet<String> exclude )
   {
      // getMethods lists public methods including inherited ones, which is why getClass sits in
      // the exclusion set.
      Method[] methods = instance.getClass().getMethods();
      Class<? extends Element> clazz = element.getClass();

      for( int i = 0; i < methods.length; i++ )
      {
         Method getter = methods[i];
         String getterName = getter.getName();
         String name;
         if( getterName.startsWith( "get" ) )
         {
            name = getterName.substring( "get".length() );
         }
         else if( getterName.startsWith( "is" ) )
         {
            name = getterName.substring( "is".length() );
         }
         else
         {
            continue;
         }
         try
         {
            if( isExcludedGetter( instance, getter, exclude ) )
            {
               continue;
            }
            // The setter must declare exactly the getter's return type: an int getter does not
            // match setX(Integer). A missing match throws NoSuchMethodException, and the catch
            // skips the property.
            Method setter = clazz.getMethod( "set" + name, getter.getReturnType() );
            Object value = getter.invoke( instance );
            if( value instanceof FormulaField )
            {
               // If the formula cannot be added, createFormulaField logs the error and returns
               // null, and that null is then passed to the setter.
               value = createFormulaField( (FormulaField)value, element.getEngine() );
            }
            setter.invoke( element, value );
         }
         catch( Exception err )
         {
            //Do nothing
         }
      }
   }

   /**
    * Limits the copy to methods declared by interFace, invoking them on instance. Unlike the
    * overload above, exclude is added to EXCLUDED_GETTER here instead of replacing it.
    */
   public static void applyPropertiesToElement( Object instance, Element element, Class interFace, HashSet<String> exclude )
   {
      Method[] methods = interFace.getMethods();
      Class<? extends Element> clazz = element.getClass();

      for( int i = 0; i < methods.length; i++ )
      {
         Method getter = methods[i];
         String getterName = getter.getName();
         String name;
         if( getterName.startsWith( "get" ) )
         {
            name = getterName.substring( "get".length() );
         }
         else if( getterName.startsWith( "is" ) )
         {
            name = getterName.substring( "is".length() );
         }
         else
         {
            continue;
         }
         try
         {
            // A fresh copy for each method keeps the shared EXCLUDED_GETTER unchanged.
            HashSet<String> theExclude = new HashSet<String>( EXCLUDED_GETTER );
            if( exclude != null && !exclude.isEmpty() )
            {
               theExclude.addAll( exclude );
            }
            if( isExcludedGetter( instance, getter, theExclude ) )
            {
               continue;
            }
            Method setter = clazz.getMethod( "set" + name, getter.getReturnType() );
            Object value = getter.invoke( instance );
            if( value instanceof FormulaField )
            {
               value = createFormulaField( (FormulaField)value, element.getEngine() );
            }
            setter.invoke( element, value );
         }
         catch( Exception err )
         {
            //Do nothing
         }
      }
   }

   private static Object createFormulaField( FormulaField imgKeyFormula, Engine eng )
   {
      FormulaField field = null;

      try
      {
         field = eng.getFields().addFormulaField( imgKeyFormula.getName(), imgKeyFormula.getFormula(), imgKeyFormula.getFormulaType() );
      }
      catch( Exception err )
      {
         BaseUtils.error( "Error by creating formula" + imgKeyFormula.getName() );
         BaseUtils.printStackTrace( err );
      }
      return field;
   }

   private static boolean isExcludedGetter( Object instance, Method getter, HashSet<String> exclude )
   {
      String name = getter.getName();

      if( ( exclude != null ) && ( exclude.contains( name ) ) )
      {
         return true;
      }

      //default double and int values of the properties mark an unset value
      if( name.equals( "getLineSpacingRelative" ) )
      {
         try
         {
            // -Double.MAX_VALUE marks an unset relative spacing, so that value is not copied. A
            // null or failing result lands in the catch, and the getter is then not excluded.
            if( (Double)getter.invoke( instance ) != -Double.MAX_VALUE )
            {
               return false;
            }
            else
            {
               return true;
            }
         }
         catch( Exception err )
         {
            return false;
         }
      }
      if( name.equals( "getLineSpacingAbsolute" ) )
      {
         try
         {
            // Integer.MIN_VALUE marks an unset absolute spacing in the same way. A null result or
            // a failed call also leaves the getter included.
            if( (Integer)getter.invoke( instance ) != Integer.MIN_VALUE )
            {
               return false;
            }
            else
            {
               return true;
            }
         }
         catch( Exception err )
         {
            return false;
         }
      }
      return false;
   }

}
