package com.inet.report.renderer.doc;

import com.inet.report.certificate.CertificateInfo;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The properties of a document like title, author or dates.
 */
public interface DocumentProperties
{
    /**
     * @return the custom data of the thumbnail
     */
    byte[] getThumbnailData();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the {@link Locale}
     */
    Locale getLocale();

    /**
     * @return the {@link Currency}
     */
    Currency getCurrency();

    /**
     * @return author
     */
    String getAuthor();

    /**
     * @return keywords
     */
    String getKeywords2();

    /**
     * @return subject
     */
    String getSubject();

    /**
     * @return template
     */
    String getTemplate();

    /**
     * @return comments
     */
    String getComments();

    /**
     * @return creation date
     */
    Date getCreationDate();

    /**
     * @return modification date
     */
    Date getModificationDate();
    
    /**
     * Returns the certificate which is used to sign the document this metadata belongs to.
     * 
     * @return certInfo or <code>null</code>
     */
    @Nullable
    CertificateInfo getCertificateInfo();

    /**
     * @return true if clipboard is enabled
     */
    boolean isClipboardEnabled();

    /**
     * @return true if group tree is visible
     */
    boolean isGroupTreeVisible();

    /**
     * @return true if printing is enabled.
     */
    boolean isPrintingEnabled();

    /**
     * @return printing date
     */
    Date getPrintDate();

    /**
     * @return the creator
     */
    String getCreator();

    /**
     * @return array with names of enabled formats
     */
    String[] getEnabledFormats();

    /**
     * @return the url
     */
    URL getUrl();

    /**
     * @return true if form print
     */
    boolean isFormPrint();
}
