package com.inet.pdfc.plugin.configurations;

import com.inet.annotations.PublicApi;

/**
 * String constants of the default filter implementations.
 */
@PublicApi
public interface DefaultFilterNames {

    /**
     * Filter to remove the margin of the documents.
     */
    String MARGIN = "MARGIN";

    /**
     * Filter to remove the header and footer based on the position of the elements.
     */
    String HEADERFOOTER = "HEADERFOOTER";

    /**
     * Filter to remove text from multicolumn layouts in specific order.
     */
    String MULTICOLUMN = "MULTICOLUMN";

    /**
     * Filter to remove elements which are not on the visible part of the document.
     */
    String INVISIBLEELEMENTS = "INVISIBLEELEMENTS";

    /**
     * Filter to remove text which is rotated around 45 degrees (in steps of 90 degrees).
     */
    String HIDEROTATEDTEXT = "HIDEROTATEDTEXT";

    /**
     * Filter which will remove all text which match regular expressions.
     */
    String REGEXP = "REGEXP";

    /**
     * Filter for bidirectional text, this may correct the order of RTL and LTR text. This is a sorter action.
     */
    String BIDI = "BIDI";

    /**
     * Filter to apply the visible text in annotations. This is a sorter action.
     */
    String ANNOTATION = "ANNOTATION";

    /**
     * Revision handling for pdfs. This is a sorter action.
     */
    String TEXTTRANSFORM = "TEXTTRANSFORM";

    /**
     * Filter to correct broken CMaps.
     */
    String CMAPPATCH = "CMAPPATCH";

    /**
     * OCR filter for pdfs without or bad text elements.
     */
    String OCR = "OCR";

    /**
     * Filter which has a page range for each pdf file to compare.
     */
    String PAGERANGE = "PAGERANGE";

    /**
     * Filter to pair elements which have a different font size and baseline.
     */
    String BASELINETABLE = "BASELINETABLE";

}
