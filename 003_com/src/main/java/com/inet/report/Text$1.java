/*
 * Holds a table, indexed by report element type ordinal, that maps the four property element types
 * to case numbers 1 through 4. Any other type maps to zero.
 */
package com.inet.report;

import com.inet.report.parser.ReportElementType;

/**
 * Maps report element types to switch case numbers.
 */
class Text$1 {

            static final int[] elementTypeOrdinals = new int[ReportElementType.values().length];

            static {
                // A NoSuchFieldError for a missing constant is caught, so only that slot stays
                // zero.
                try {
                    elementTypeOrdinals[ReportElementType.CommonProperties.ordinal()] = 1;
                } catch (NoSuchFieldError e) {}
                try {
                    elementTypeOrdinals[ReportElementType.BorderProperties.ordinal()] = 2;
                } catch (NoSuchFieldError e) {}
                try {
                    elementTypeOrdinals[ReportElementType.HyperlinkProperties.ordinal()] = 3;
                } catch (NoSuchFieldError e) {}
                try {
                    elementTypeOrdinals[ReportElementType.TextProperties.ordinal()] = 4;
                } catch (NoSuchFieldError e) {}
            }
        }
