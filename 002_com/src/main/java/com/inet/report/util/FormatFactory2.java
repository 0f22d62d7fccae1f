/*
 * Copies property values from any object onto a report Element by reflection. For each public get
 * or is method of the source, it looks for a setter on the target with the same property name and
 * a parameter of exactly the getter's return type, calls the getter, and then passes the result to
 * the setter. A FormulaField value is not handed over as is: a new formula field with the same
 * name, text and type is added to the target's engine, and that new field is set. Names in the
 * exclusion set are skipped, and so are line spacing getters that return their sentinel values.
 * Any failure for one property is swallowed, so the copy goes on with the next getter.
 */
package com.inet.report.util;

import com.inet.lib.util.DotNetUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaField;

import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Not to be used from any external usage!
 *
 * This class extends the FormatFactory with functions to copy properties to elements.
 */
public class FormatFactory2 extends FormatFactory{

    /**
     * The prefixes are fixed at class load; under .NET the method names start with a capital
     * letter, so "Get", "Set" and "Is" are used there.
     */
    private static final String getPrefix = DotNetUtils.isDotNet() ? "Get" : "get";
    
    private static final String setPrefix = DotNetUtils.isDotNet() ? "Set" : "set";
    
    private static final String isPrefix = DotNetUtils.isDotNet() ? "Is" : "is";
    
    /**
     * Uses the shared EXCLUDED_GETTER set from FormatFactory as the list of method names to skip.
     */
    public static void applyPropertiesToElement(Object fieldFormat, Element cloneFieldFormat) {
        applyPropertiesToElement(fieldFormat, cloneFieldFormat, EXCLUDED_GETTER);
    }

    /**
     * getMethods returns every public method including inherited ones such as getClass, which is
     * why such names appear in the exclusion set.
     */
    public static void applyPropertiesToElement(Object fieldFormat, Element cloneFieldFormat, HashSet<String> excludedGetter) {
        Method setFieldFormatMethods;
        Class cloneFieldFormatClass = cloneFieldFormat.getClass();

        Method[] fieldFormatMethods = fieldFormat.getClass().getMethods();

        Method fieldFormatMethod;
        String fieldName;
        Object getMethodRedcult;

        for( int i = 0; i < fieldFormatMethods.length; i++ ) {
            fieldFormatMethod = fieldFormatMethods[i];
            // The get prefix is tested before is; for example getFontColor yields "FontColor" and
            // the setter setFontColor, while isBold yields "Bold" and setBold.
            if( fieldFormatMethod.getName().startsWith( getPrefix ) ) {
                fieldName = fieldFormatMethod.getName().substring(getPrefix.length());
            } else if( fieldFormatMethod.getName().startsWith( isPrefix ) ) {
                fieldName = fieldFormatMethod.getName().substring(isPrefix.length());
            }
            else {
                continue;
            }

            // Any exception in this block, whether a missing setter, a failing getter or a failing
            // setter, is caught below and only skips this one property.
            try{
                if (isSkippedProperty( fieldFormat, fieldFormatMethod, excludedGetter )) {
                    continue;
                }
                // getMethod matches parameter types exactly, so a setter taking a supertype or the
                // boxed type of a primitive return is not found and the property is skipped.
                setFieldFormatMethods = cloneFieldFormatClass.getMethod( setPrefix + fieldName,  new Class[]{fieldFormatMethod.getReturnType()} );
                // Getters that need arguments throw here and are skipped by the catch.
                getMethodRedcult = fieldFormatMethod.invoke( fieldFormat, new Object[]{} );
                // If adding the formula fails, addFormulaToEngine returns null, and null is then
                // passed to the setter.
                if(getMethodRedcult instanceof FormulaField){
                    getMethodRedcult = addFormulaToEngine( ( FormulaField )getMethodRedcult, cloneFieldFormat.getEngine() );
                }
                setFieldFormatMethods.invoke( cloneFieldFormat, new Object[]{ getMethodRedcult } );
            } catch( Exception e ) {
            }
        }
    }
    
    /**
     * The getters are taken from classWithProperties but invoked on fieldFormat, so fieldFormat
     * must be an instance of that class; otherwise every invoke throws and no property is copied.
     */
    public static void applyPropertiesToElement(Object fieldFormat, Element cloneFieldFormat,Class classWithProperties, HashSet<String> propertiesToExclude) {
        Method setFieldFormatMethods;
        Class cloneFieldFormatClass = cloneFieldFormat.getClass();

        Method[] fieldFormatMethods = classWithProperties.getMethods();

        Method fieldFormatMethod;
        String fieldName;
        Object getMethodRedcult;

        for( int i = 0; i < fieldFormatMethods.length; i++ ) {
            fieldFormatMethod = fieldFormatMethods[i];
            if( fieldFormatMethod.getName().startsWith( getPrefix ) ) {
                fieldName = fieldFormatMethod.getName().substring(getPrefix.length());
            } else if( fieldFormatMethod.getName().startsWith( isPrefix ) ) {
                fieldName = fieldFormatMethod.getName().substring(isPrefix.length());
            }
            else {
                continue;
            }

            try{
                // The merged set is rebuilt for each getter; caller names must be full method
                // names such as "getX", because isSkippedProperty matches the whole method name.
                HashSet<String> excludedGetter = new HashSet<String>(EXCLUDED_GETTER);
                if ((propertiesToExclude != null) && !propertiesToExclude.isEmpty()) {
                    excludedGetter.addAll(propertiesToExclude);
                }
                if (isSkippedProperty( fieldFormat, fieldFormatMethod, excludedGetter)) {
                    continue;
                }
                setFieldFormatMethods = cloneFieldFormatClass.getMethod( setPrefix + fieldName,  new Class[]{fieldFormatMethod.getReturnType()} );
                getMethodRedcult = fieldFormatMethod.invoke( fieldFormat, new Object[]{} );
                if(getMethodRedcult instanceof FormulaField){
                    getMethodRedcult = addFormulaToEngine( ( FormulaField )getMethodRedcult, cloneFieldFormat.getEngine() );
                }
                setFieldFormatMethods.invoke( cloneFieldFormat, new Object[]{ getMethodRedcult } );
            } catch( Exception e ) {
            }
        }
    }
    
    /**
     * Logs the error and returns null if the engine cannot add the formula.
     */
    private static Object addFormulaToEngine(FormulaField formulaField, Engine engine) {
        FormulaField ff = null;
        try{
            ff = engine.getFields().addFormulaField(formulaField.getName(), formulaField.getFormula(), formulaField.getFormulaType());
        } catch( Exception e ) {
            BaseUtils.error("Error by creating formula" + formulaField.getName());
            BaseUtils.printStackTrace(e);
        }
        return ff;
    }
    
    /**
     * Checks if a given properties has to be skipped when being applied to an element
     * @param fieldFormat the object.
     * @param fieldFormatMethod the property.
     * @param excludedGetter the list of excluded methods.
     * @return true if the property has to be skipped, false otherwise.
     */
    private static boolean isSkippedProperty(Object fieldFormat, Method fieldFormatMethod, HashSet<String> excludedGetter) {
        // Exclusion entries are compared against the full method name, prefix included.
        String methodFilteredName = fieldFormatMethod.getName();
        if(excludedGetter != null && excludedGetter.contains(methodFilteredName)) {
            return true;
        }
        // A relative spacing of -Double.MAX_VALUE or an absolute spacing of Integer.MIN_VALUE is
        // not copied, so the target keeps its own line spacing.
        if (methodFilteredName.equals(DotNetUtils.isDotNet()? "GetLineSpacingRelative" : "getLineSpacingRelative")) {
            try{
                // If the getter throws or returns null, the unboxing fails, and the property is
                // treated as not skipped.
                if((-Double.MAX_VALUE != (Double)fieldFormatMethod.invoke(fieldFormat, new Object[]{})))
                    return false;
                return true;
            }catch(Exception e) {
                return false;
            } 
        } else if (methodFilteredName.equals(DotNetUtils.isDotNet() ? "GetLineSpacingAbsolute" : "getLineSpacingAbsolute")) {
            try{
                if((Integer.MIN_VALUE != (Integer)fieldFormatMethod.invoke(fieldFormat, new Object[]{})))
                    return false;
                return true;
            }catch(Exception e) {
                return false;
            }
        }
        return false;
    }
}
