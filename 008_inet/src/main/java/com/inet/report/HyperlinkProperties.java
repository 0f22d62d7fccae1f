package com.inet.report;

/**
 * Hyperlink types are the int constants listed below, from 0 (no link) to 4 (link taken from a
 * field value).
 */
public interface HyperlinkProperties {

    /** No Hyperlink */
    public static final int NO_HYPERLINK = 0;

    /** The URL of the hyperlink is destined to a file */
    public static final int FILE_HYPERLINK = 1;

    /** The URL of the hyperlink is a website */
    public static final int WEBSITE_HYPERLINK = 2;

    /** The URL of the hyperlink starts an email */
    public static final int EMAIL_HYPERLINK = 3;

    /** The URL of the hyperlink is taken from a field value */
    public static final int FIELD_VALUE_HYPERLINK = 4;

    /**
     * Takes one of the hyperlink type constants declared in this interface.
     */
    public void setHyperlinkType( int hyperlinkType );

    public int getHyperlinkType();

    public void setHyperlinkUrlFormula( FormulaField formula );

    public FormulaField getHyperlinkUrlFormula();

    public void setHyperlinkUrl( String linkUrl );

    public String getHyperlinkUrl();

}
