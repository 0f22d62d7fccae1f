/*
 * Converts a formula field's result into a String, int or boolean, giving callers a fallback value
 * instead of an error. Each method returns the given alternate when the field or its formula is
 * missing or empty, when fmTree is still null after evaluation, when the result has the wrong type
 * (logged through the message table) or when evaluation throws (traced). The alternate is also
 * handed to evaluate as its third argument.
 */
package com.inet.report;

class FormulaFieldValues {
    /**
     * Always evaluate string Formula Fields.
     */
    static String evaluateString(ReportContext context, FormulaField field, String alternate, Field about) {
        try {
            if(field == null || field.getFormula() == null || field.getFormula().length() <= 0) {
                return alternate;
            }
            Object evaluated = field.evaluate(context, about, alternate);
            // fmTree is checked only after evaluate, so a formula that leaves it null falls back
            // to the alternate whatever it returned.
            if(field.fmTree == null) {
                return alternate;
            }
            // A null result also fails this check, so it is logged like any other wrong type and
            // the alternate is returned.
            if(!(evaluated instanceof String)) {
                ReportLogger.logMessage((Object) context.getMessages().getMsg("InvalidFormString", field, evaluated));
                return alternate;
            }
            return (String) evaluated;
        } catch(Exception e) {
            ReportLogger.logTrace(e);
            return alternate;
        }
    }

    /**
     * Always evaluate integer formula fields.
     */
    static int evaluateInt(ReportContext context, FormulaField field, int alternate, Field about) {
        try {
            if(field == null || field.getFormula() == null || field.getFormula().length() <= 0) {
                return alternate;
            }
            Object evaluated = field.evaluate(context, about, new Integer(alternate));
            if(field.fmTree == null) {
                return alternate;
            }
            // A null result returns the alternate without logging, unlike other wrong types.
            if(evaluated == null) {
                return alternate;
            }
            if(!(evaluated instanceof Number)) {
                ReportLogger.logMessage((Object) context.getMessages().getMsg("InvalidFormInteger", field, evaluated));
                return alternate;
            }
            // Fractions are truncated by intValue, so 2.9 gives 2.
            return ((Number) evaluated).intValue();
        } catch(Exception e) {
            ReportLogger.logTrace(e);
            return alternate;
        }
    }

    /**
     * Evaluates a boolean formula field; a numeric result counts as true when not zero.
     */
    static boolean evaluateBoolean(ReportContext context, FormulaField field, boolean alternate, Field about) {
        try {
            if(field == null || field.getFormula() == null || field.getFormula().length() <= 0) {
                return alternate;
            }
            Object evaluated = field.evaluate(context, about, alternate ? Boolean.TRUE : Boolean.FALSE);
            if(field.fmTree == null) {
                return alternate;
            }
            // Unlike the other two methods, a null result gives false rather than the alternate.
            if(evaluated == null) {
                return false;
            }
            if(evaluated instanceof Boolean) {
                return ((Boolean)evaluated).booleanValue();
            }
            if(!(evaluated instanceof Number)) {
                ReportLogger.logMessage((Object) context.getMessages().getMsg("InvalidFormBoolean", field, evaluated));
                return alternate;
            }
            // intValue truncates first, so 0.5 counts as false and 2 as true.
            return (((Number) evaluated).intValue() != 0) ? true : false;
        } catch(Exception e) {
            ReportLogger.logTrace(e);
            return alternate;
        }
    }

}
