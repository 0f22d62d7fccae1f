/*
 * Declares get and set pairs for a hyperlink URL, held as fixed text or as a formula field.
 */
package com.inet.report;

public interface HyperlinkProperties {
    public void setHyperlinkUrlFormula( FormulaField formula );
    public FormulaField getHyperlinkUrlFormula();
    public void setHyperlinkUrl( String linkUrl );
    public String getHyperlinkUrl();
}
