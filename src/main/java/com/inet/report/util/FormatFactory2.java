package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaField;

import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Copies properties from objects to report elements.
 *
 */
public class FormatFactory2 extends FormatFactory {

    private static final String GET = "get";

    private static final String SET = "set";

    private static final String IS = "is";


    /**
     * Apply the properties from the given object to the target.
     * Invoke all methods, for which the return type is internal set
     * For some exceptions exist, we have to take over the HashSet EXCLUDED_GETTER.
     *
     * @param obj with values
     * @param target target element
     */
    public static void applyPropertiesToElement( Object obj, Element target ) {
        // Uses the shared default set of excluded getters.
        applyPropertiesToElement(obj, target, EXCLUDED_GETTER);
    }

        /**
     * Apply the properties from the given object to the target, skipping the given getters.
     *
     * @param obj with values
     * @param target target element
     * @param exludeGetter names of the getters which are not applied
     */
    public static void applyPropertiesToElement( Object obj, Element target, HashSet<String> exludeGetter ) {
            // getMethods lists only public methods, including inherited ones such as getClass.
            Method[] methods = obj.getClass().getMethods();
        Class targetClass = target.getClass();
        for( int i=0; i<methods.length; i++ ){
            Method currentMethod = methods[i];
            String methodName = currentMethod.getName();
            String value;
            // "get" is tested first; the remaining name, for example "Color", is used to find the
            // setter setColor.
            if( methodName.startsWith( GET ) ) {
                value = methodName.substring( GET.length() );
            } else if( methodName.startsWith( IS ) ) {
                value = methodName.substring( IS.length() );
            } else {
                continue;
            }
            try {
                if( !isExcluded(obj, currentMethod, exludeGetter) ) {
                    // The setter must take exactly the getter's return type; if there is none,
                    // getMethod throws and the property is silently skipped.
                    Method pairMethod = targetClass.getMethod( SET + value, new Class[]{ currentMethod.getReturnType() } );
                    Object o = currentMethod.invoke( obj );
                    if( o instanceof FormulaField ) {
                        // A formula field is recreated in the target's engine, so the target does
                        // not share the source's formula object; if that fails, null is set.
                        o = changeReferences( (FormulaField)o, target.getEngine() );
                    }
                    pairMethod.invoke( target, new Object[]{ o } );
                }
            } catch( Exception ex ) {
            }
        }
    }

    /**
     * Apply the properties from the given object to the target.
     * Invoke all methods, for which the return type is internal set
     * For some exceptions exist, we have to take over the HashSet EXCLUDED_GETTER.
     *
     * @param obj with values
     * @param target target element
     * @param clazz class or interface
     * @param method_exclud methode was not called
     */
    public static void applyPropertiesToElement( Object obj, Element target, Class clazz, HashSet<String> method_exclud ) {
            // Methods come from the given class or interface, so only its getters are copied,
            // though they are invoked on obj.
            Method[] methods = clazz.getMethods();
        Class targetClass = target.getClass();
        for( int i=0; i<methods.length; i++ ){
            Method currentMethod = methods[i];
            String methodName = currentMethod.getName();
            String value;
            if( methodName.startsWith( GET ) ) {
                value = methodName.substring( GET.length() );
            } else if( methodName.startsWith( IS ) ) {
                value = methodName.substring( IS.length() );
            } else {
                continue;
            }
            try {
                // Builds the combined excluded set anew for every method; the shared default set
                // is not changed.
                HashSet<String> exludeGetter = new HashSet<String>( EXCLUDED_GETTER );
                 if( method_exclud != null && !method_exclud.isEmpty() ) {
                     exludeGetter.addAll( method_exclud );
                 }

                 if( !isExcluded(obj, currentMethod, exludeGetter) ) {
                    Method pairMethod = targetClass.getMethod( SET + value, new Class[]{ currentMethod.getReturnType() } );
                    Object o = currentMethod.invoke( obj );
                    if( o instanceof FormulaField ) {
                            o = changeReferences( (FormulaField)o, target.getEngine() );
                    }
                    pairMethod.invoke( target, new Object[]{ o } );
                }
            } catch( Exception ex ) {
            }
        }
        }

    private static Object changeReferences( FormulaField formulaField, Engine engine ) {
        FormulaField testFormula = null;
        try {
            // Adds a new formula with the same name, text and type to the target engine's fields.
            testFormula = engine.getFields().addFormulaField( formulaField.getName(), formulaField.getFormula(), formulaField.getFormulaType() );
        } catch( Exception ex ) {
            BaseUtils.error( "Error by creating formula" + formulaField.getName() );
            BaseUtils.printStackTrace( ex );
        }
        return testFormula;
    }

    /**
     * Checks whether a getter is excluded: it is in the given set, or it is a line spacing
     * getter which returns its "no value" marker.
     *
     * @param obj with values
     * @param method each method can be excluded
     * @param handEXCLUDED_GETTER names of the excluded getters
     * @return should be method excluded
     */
    private static boolean isExcluded(Object obj , Method method, HashSet<String> handEXCLUDED_GETTER) {
        String getterName = method.getName();
        if( handEXCLUDED_GETTER != null ) {
            if( handEXCLUDED_GETTER.contains(getterName) ) {
                return true;
            }
        }
        // Line spacing getters are skipped when they return their "no value" marker:
        // -Double.MAX_VALUE for the relative value, Integer.MIN_VALUE for the absolute one.
        if( getterName.equals("getLineSpacingRelative") ) {
            try {
                double value = ((Double)method.invoke( obj )).doubleValue();
                if( value == -Double.MAX_VALUE ) {
                    return true;
                }
            } catch( Exception ex ) {
                // If the getter cannot be invoked or returns null, the property is not excluded,
                // and copying it will fail on its own.
                return false;
            }
        } else if( getterName.equals("getLineSpacingAbsolute") ) {
            try {
                int value = ((Integer)method.invoke( obj )).intValue();
                if( value == Integer.MIN_VALUE ) {
                    return true;
                }
            } catch( Exception ex ) {
                return false;
            }
        } else {
            return false;
        }

        return false;
    }

}
