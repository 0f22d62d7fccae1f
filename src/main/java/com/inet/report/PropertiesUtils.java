package com.inet.report;

import com.inet.report.i18n.Msg;

/**
 * This class prevents multiple calling of the same code to get propertyvalues with a fallback value.
 */
public class PropertiesUtils {

    /**
     * Evaluates the formula as a String property.
     * @param field the formula
     * @param value the fallback value
     * @param currentField the field the formula is evaluated for
     * @return the new value or the old value
     */
    public static String evalStringProperty( FormulaField field, String value, Field currentField ) {
        try {
            if( field != null ) {
                if( field.getFormula() != null && field.getFormula().length() > 0) {
                    Object ob = field.eval( currentField, value );
                    // The tree is checked after eval; a null tree means the result is discarded.
                    if( field.getFormulaTree() == null ) {
                        return value; // Not evaluated formula, leave value
                    }
                    // A null result fails this check too, so it is logged and the fallback is
                    // kept.
                    if( ! (ob instanceof String) ) {
                        BaseUtils.info(Msg.getMsg("InvalidFormString", field, ob));
                        return value;
                    }
                    return (String)ob;
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return value;
    }

    /**
     * Evaluates the formula as an integer property.
     * @param field the formula
     * @param value the fallback value
     * @param currentField the field the formula is evaluated for
     * @return the new value or the old value
     */
    public static int evalIntegerProperty( FormulaField field, int value, Field currentField ) {
        try {
            if( field != null ) {
                if( field.getFormula() != null && field.getFormula().length() > 0) {
                    Object ob = field.eval( currentField, new Integer(value) );
                    if( field.getFormulaTree() == null ) {
                        return value; // Could not evaluate formula, leave value
                    }
                    if( ob == null ) {
                        return value; // leave value
                    }
                    if( ! (ob instanceof Number) ) {
                        BaseUtils.info(Msg.getMsg("InvalidFormInteger", field, ob));
                        return value;
                    }
                    // intValue truncates, so 2.9 becomes 2; values outside the int range wrap.
                    return ((Number)ob).intValue();
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return value;
    }

    /**
     * Evaluates the formula as a double property.
     * @param field the formula
     * @param value the fallback value
     * @param currentField the field the formula is evaluated for
     * @return the new value or the old value
     */
    public static double evalDoubleProperty( FormulaField field, double value, Field currentField ) {
        try {
            if( field != null ) {
                if( field.getFormula() != null && field.getFormula().length() > 0) {
                    Object ob = field.eval( currentField, new Double(value) );
                    if( field.getFormulaTree() == null ) {
                        return value; // Could not evaluate formula, leave value
                    }
                    if( ob == null ) {
                        return value; // leave value
                    }
                    if( ! (ob instanceof Number) ) {
                        BaseUtils.info(Msg.getMsg("InvalidFormDouble", field, ob));
                        return value;
                    }
                    // A Long larger than 2^53 loses precision here.
                    return ((Number)ob).doubleValue();
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return value;
    }

    /**
     * Evaluates the formula as a boolean property.
     * @param field the formula
     * @param value the fallback value
     * @param currentField the field the formula is evaluated for
     * @return the new value or the old value, false if the formula returns null
     */
    public static boolean evalBooleanProperty( FormulaField field, boolean value, Field currentField ) {
        try {
            if( field != null ) {
                if( field.getFormula() != null && field.getFormula().length() > 0) {
                    Object ob = field.eval( currentField, value?Boolean.TRUE:Boolean.FALSE );
                    if( field.getFormulaTree() == null ) {
                        return value; // Could not evaluate formula, leave value
                    }
                    if( ob == null ) {
                        // Unlike the other methods, a null result gives false instead of the
                        // fallback.
                        return false; // null result counts as false
                    }
                    if( ob instanceof Boolean ) {
                        return (Boolean)ob;
                    }
                    if( ! (ob instanceof Number) ) {
                        BaseUtils.info(Msg.getMsg("InvalidFormBoolean", field, ob));
                        return value;
                    }
                    // Numbers are truncated first, so 0.5 gives 0 and therefore false, while -1
                    // gives true.
                    return ((Number)ob).intValue() != 0;
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return value;
    }

    /**
     * Evaluates the formula as an object property.
     * @param field the formula
     * @param value the fallback value
     * @param currentField the field the formula is evaluated for
     * @return the new value or the old value if the formula returns null
     */
    public static Object evalObjectProperty( FormulaField field, Object value, Field currentField ) {
        try {
            if( field != null ) {
                if( field.getFormula() != null && field.getFormula().length() > 0) {
                    Object ob = field.eval( currentField, value );
                    if( field.getFormulaTree() == null ) {
                        return value; // could not evaluate formula, leave value
                    }
                    // A null result keeps the fallback value.
                    return ob!=null?ob:value;
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return value;
    }

    /**
     * Evaluates the formula as an object property; a null result is returned as is.
     * @param field the formula
     * @param value the fallback value
     * @param currentField the field the formula is evaluated for
     * @return the new value or the old value
     */
    public static Object evalObjectPropertyWithNullPossible( FormulaField field, Object value, Field currentField ) {
        try {
            if( field != null ) {
                // Emptiness is checked with isEmpty() here rather than by the formula length test
                // used above.
                if( !field.isEmpty() ) {
                    Object ob = field.eval( currentField, value );
                    if( field.getFormulaTree() != null ) {
                        return ob; // may be null
                    }
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return value;
    }

}
