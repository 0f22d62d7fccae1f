package com.inet.report.renderer.doc;

import com.inet.report.certificate.CertificateInfo;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * <p>Access to properties of a report.</p>
 *
 * <p>Such properties are for example the title, the subject
 * and the creation date.</p>
 */
public interface DocumentMetaData
{
    /**
     * Gets the data of the thumbnail image of the report.
     *
     * @return the thumbnail data
     */
    byte[] getThumbnailData();

    /**
     * Gets the title of the report.
     *
     * @return the title of the report
     */
    String getTitle();

    /**
     * Gets the default Locale to be used for formatting.
     *
     * @return the default Locale to be used for formatting
     */
    Locale getLocale();

    /**
     * Gets the default Currency to be used for formatting
     * @return the default Currency
     */
    Currency getCurrency();

    /**
     * Gets the name of the author of the report.
     *
     * @return the name of the author of the report
     */
    String getAuthor();

    /**
     * Gets key words describing the report.
     *
     * @return key words describing the report
     */
    String getKeywords();

    /**
     * The subject of the report.
     *
     * @return the report subject
     */
    String getSubject();

    /**
     * Gets the name of the template for the report.
     *
     * @return the name of the template for the report
     */
    String getTemplate();

    /**
     * Gets some comments on the report.
     *
     * @return some comments on the report
     */
    String getComments();

    /**
     * Gets the date the report was created.
     *
     * @return the date the report was created
     */
    Date getCreationDate();

    /**
     * Gets the date the report was last modified.
     *
     * @return the date the report was last modified
     */
    Date getModificationDate();

    /**
     * Gets information about the certificate used to sign the report.
     *
     * @return information about the certificate used to sign the report or null
     */
    @Nullable
    CertificateInfo getCertificateInfo();

    /**
     * Gets whether copying to the clipboard is enabled.
     *
     * @return <code>true</code> if this option is selected, <code>false</code> otherwise
     */
    boolean isClipboardEnabled();

    /**
     * Gets whether the group tree should be visible.
     *
     * @return <code>true</code> if the group tree should be shown, <code>false</code> otherwise
     */
    boolean isGroupTreeVisible();

    /**
     * Gets whether the user should be allowed to print the report.
     *
     * @return <code>true</code> if the user can print pages from this report, <code>false</code> otherwise
     */
    boolean isPrintingEnabled();

    /**
     * Gets the most recent date on which the report was printed.
     *
     * @return the most recent date on which the report was printed
     */
    Date getLastPrintDate();

    /**
     * Gets the name of the program which generated the report.
     *
     * @return the name of the program which generated the report
     */
    String getCreator();

    /**
     * Gets the enabled formats.
     * @return the enabled formats
     */
    String[] getEnabledFormats();

    /**
     * Gets the base URL of the report
     *
     * @return the base URL or null
     */
    URL getBaseUrl();

    /**
     * Gets if form print is set
     *
     * @return form print is set
     */
    boolean isFormPrint();
}
