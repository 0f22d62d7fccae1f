/*
 * Builds two static lookup tables that turn enum ordinals into small case numbers: one for
 * SummaryField.SummaryFieldAttributeTag and one for the parser's ReportElement. Each slot is
 * filled in its own try block, so a constant missing at run time (NoSuchFieldError) is skipped
 * instead of stopping class loading. Any ordinal not listed keeps the value 0.
 */
package com.inet.report;

class SummaryField$1 {
    static final int[] parserTagOrdinals;
    /**
     * Sized by the enum's current constant count, so every ordinal is a valid index; ExecuteOnDb
     * through SummaryType get case numbers 1 to 8 in that order.
     */
    static final int[] summaryTagOrdinals = new int[SummaryField.SummaryFieldAttributeTag.values().length];

    static {
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.ExecuteOnDb.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.GroupNumber.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.ResetGroupNumber.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.ShowAsPercentValue.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.Operation.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.SummaryNth.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.ChartFieldSelect.ordinal()] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            summaryTagOrdinals[SummaryField.SummaryFieldAttributeTag.SummaryType.ordinal()] = 8;
        } catch (NoSuchFieldError e8) {
        }
        // Only Reference gets a number (1); every other ReportElement ordinal maps to 0.
        parserTagOrdinals = new int[com.inet.report.parser.ReportElement.values().length];
        try {
            parserTagOrdinals[com.inet.report.parser.ReportElement.Reference.ordinal()] = 1;
        } catch (NoSuchFieldError e9) {
        }
    }
}
