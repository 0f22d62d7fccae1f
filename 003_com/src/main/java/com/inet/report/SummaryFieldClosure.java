/*
 * Builds two lookup tables, indexed by enum ordinal, that turn summary field settings and report
 * element types into case numbers for switch statements. Any constant not listed keeps zero.
 */
package com.inet.report;

import com.inet.report.parser.ReportElementType;

/**
 * Maps summary field settings and report element types to switch case numbers.
 */
class SummaryFieldClosure {

        /**
         * Assigned once in the static block below. Only Reference gets a non-zero entry, 1.
         */
        static final int[] elementTypeOrdinals;
        /**
         * Sized by the enum's constant count, so every ordinal has a slot. The listed settings get
         * 1 through 8.
         */
        static final int[] summaryFieldOrdinals = new int[SummaryField.SummaryFieldSetting.values().length];

        static {
            // Each assignment has its own try block, so a constant missing at run time leaves only
            // its slot at zero. Class initialization still completes.
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.ExecuteOnDb.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.GroupNumber.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.ResetGroupNumber.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.ShowAsPercentValue.ordinal()] = 4;
            } catch (NoSuchFieldError e) {}
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.Operation.ordinal()] = 5;
            } catch (NoSuchFieldError e) {}
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.SummaryNth.ordinal()] = 6;
            } catch (NoSuchFieldError e) {}
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.ChartFieldSelect.ordinal()] = 7;
            } catch (NoSuchFieldError e) {}
            try {
                summaryFieldOrdinals[SummaryField.SummaryFieldSetting.SummaryType.ordinal()] = 8;
            } catch (NoSuchFieldError e) {}
            elementTypeOrdinals = new int[ReportElementType.values().length];
            try {
                elementTypeOrdinals[ReportElementType.Reference.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
        }
    }
