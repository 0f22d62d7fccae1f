package com.inet.report.renderer.doc;

import com.inet.report.certificate.CertificateInfo;

import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Document meta data interface.
 */
public interface DocumentMetaData
{
    /**
     * The generator string. Will be used by some drivers.
     */
    public final static String GENERATOR = "i-net Clear Reports";

    /**
     * Gets the thumbnail image.
     * 
     * @return is the JPEG image data or null if none is available.
     */
    public byte[] getThumbnailData();

    /**
     * Gets the title.
     * 
     * @return title property of the document.
     */
    public String getTitle();

    /**
     * Gets the default locale from the report definition.
     * 
     * @return Locale
     */
    public Locale getResourceLocale();

    /**
     * Gets the locale that the client browser is showing.
     * 
     * @return Locale
     */
    public Locale getClientLocale();

    /**
     * Gets the sizes of the columns for the table in twips.
     * 
     * @return the column widths in twips
     */
    public int[] getColumnWidths();

    /**
     * Gets the author.
     * 
     * @return author property of the document.
     */
    public String getAuthor();

    /**
     * Gets any keywords.
     * 
     * @return keywords property of the document.
     */
    public String getKeyWords();

    /**
     * Gets the subject.
     * 
     * @return subject property of the document.
     */
    public String getSubject();

    /**
     * Gets the template.
     * 
     * @return template property of the document.
     */
    public String getTemplate();

    /**
     * Gets any comments.
     * 
     * @return comments property of the document.
     */
    public String getComments();

    /**
     * Gets the creation time.
     * 
     * @return creation time property of the document.
     */
    public Date getCreationTime();

    /**
     * Gets the print time.
     * 
     * @return print time property of the document.
     */
    public Date getPrintTime();

    /**
     * Gets the group levels count.
     * 
     * @return group levels count property of the document.
     */
    public int getGroupLevelsCount();

    /**
     * Get the certificate info if the report is signed.
     * 
     *
     * @return a certificate info or null if the report is not signed.
     */
    @Nullable
    public CertificateInfo getCertificateInfo();

    /**
     * Gets the flag if the report clipboard is enabled.
     * 
     * @return the flag if the report clipboard is enabled.
     */
    public boolean isClipboardEnabled();

    /**
     * Gets the flag if the group tree visible.
     * 
     * @return The flag if the group tree visible.
     */
    public boolean isGroupTreeVisible();

    /**
     * Gets the flag if the report printing is enabled.
     * 
     * @return the flag if the report printing is enabled.
     */
    public boolean isPrintingEnabled();

    /**
     * Gets the current date from the report definition started.
     * 
     * @return Date
     */
    public Date getCurrentDate();

    /**
     * Gets the name of creator/producer.
     * 
     * @return the name of creator/producer.
     */
    public String getCreator();

    /**
     * Gets an array of formats that can be saved now.
     * 
     * @return array of formats that can be saved now.
     */
    public String[] getEnabledFormats();

}
