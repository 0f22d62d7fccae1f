/*
 * Builds a static table that turns ReportElement ordinals into case numbers for Text.parseElement:
 * common, border, hyperlink and text properties get 1 to 4, and every other ordinal gets 0. A
 * constant missing at run time is skipped through NoSuchFieldError.
 */
package com.inet.report;

import com.inet.report.parser.ReportElement;

class Text$1 {
    static final int[] elementOrdinals = new int[ReportElement.values().length];

    static {
        try {
            elementOrdinals[ReportElement.CommonProperties.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            elementOrdinals[ReportElement.BorderProperties.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            elementOrdinals[ReportElement.HyperlinkProperties.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            elementOrdinals[ReportElement.TextProperties.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
    }
}
