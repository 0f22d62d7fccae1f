package com.inet.report.renderer.doc;

import com.inet.report.certificate.CertificateInfo;

import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The interface is used to access the meta data
 *
 */
public interface DocumentInfo
{

    /**
     * Get the thumbnail of the document.
     * @return the thumbnail data or <code>null</code> if the document has no thumbnail
     */
    byte[] getThumbnailData();

    /**
     * @return the title of the document
     */
    String getTitle();

    /**
     * @return the requested locale for this document
     */
    Locale getLocale();

    /**
     * @return the locale used for formatting number and date
     */
    Locale getFormatLocale();

    /**
     * Returns the pages that must be printed.
     *
     * @return array with page numbers
     */
    int[] getPageNumbers();

    /**
     * @return the author of the document for meta data
     */
    String getAuthor();

    /**
     * @return the keywords that describe this document
     */
    String getKeywords2();

    /**
     * @return the subject of the report
     */
    String getSubject();

    /**
     * @return the template name
     */
    String getTemplate();

    /**
     * @return some comments for this document
     */
    String getComments();

    /**
     * @return the creation date
     */
    Date getCreationDate();

    /**
     * @return the last modification date
     */
    Date getModificationDate();

    /**
     * Provide certificate information for embedding a signature in the document
     *
     * @return certificate info or null to not use a signature
     */
    @Nullable
    CertificateInfo getCertificateInfo();

    /**
     * @return true if the clipboard interaction is enabled in the document.
     */
    boolean isClipboardEnabled();

    /**
     * @return true if the group tree can be visible by user.
     */
    boolean isGroupTreeVisible();

    /**
     * @return true if the printing interaction is enabled in the document.
     */
    boolean isPrintingEnabled();

    /**
     * @return the date when the document was printed
     */
    Date getPrintDate();

    /**
     * Get the creator of this document.
     *
     * @return the creator
     */
    String getCreator();

    /**
     * @return the enabled formats
     */
    String[] getEnabledFormats();

    /**
     * @return the URL of the template/report
     */
    URL getTemplateUrl();

    /**
     * @return true if print in form mode otherwise false
     */
    boolean isFormPrint();
}
