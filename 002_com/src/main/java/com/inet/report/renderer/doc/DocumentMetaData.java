package com.inet.report.renderer.doc;

import com.inet.report.certificate.CertificateInfo;

import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * This describes the interface for the document meta data.
 */
public interface DocumentMetaData {

  /**
   * Get the document thumbnail data.
   *
   * @return the thumbnail data
   */
  byte[] getThumbnailData();

  /**
   * Get the report title.
   *
   * @return the report title
   */
  String getTitle();

  /**
   * Get the report locale.
   *
   * @return the report locale
   */
  Locale getLocale();

  /**
   * Get the report locale used for printing.
   *
   * @return the report locale used for printing
   */
  Locale getPrintLocale();

  /**
   * Get the sizes of the pages.
   *
   * @return the page sizes
   */
  int[] getPageSizes();

  /**
   * Get the author name.
   *
   * @return the author name
   */
  String getAuthor();

  /**
   * Get the keywords.
   *
   * @return the keywords
   */
  String getKeywords2();

  /**
   * Get the subject.
   *
   * @return the subject
   */
  String getSubject();

  /**
   * Get the report template.
   *
   * @return the report template
   */
  String getTemplate();

  /**
   * Get the comments.
   *
   * @return the comments
   */
  String getComments();

  /**
   * Get the modification date.
   *
   * @return the modification date
   */
  Date getModificationDate();

  /**
   * Get the creation date.
   *
   * @return the creation date
   */
  Date getCreationDate();

  /**
   * Get the version.
   *
   * @return the version
   */
  int getVersion();

  /**
   * Get the certificate info.
   *
   * @return the certificate info or null if none
   */
  @Nullable
  CertificateInfo getCertificateInfo();

  /**
   * Check if copying to the clipboard is enabled.
   *
   * @return true, if the clipboard is enabled.
   */
  boolean isClipboardEnabled();

  /**
   * Check if printing is enabled.
   *
   * @return true, if printing is enabled
   */
  boolean isPrintingEnabled();

  /**
   * Get the last print date.
   *
   * @return the last print date.
   */
  Date getLastPrintDate();

  /**
   * Get the creator name.
   *
   * @return the creator name
   */
  String getCreator();

  /**
   * Gets the enabled formats.
   *
   * @return the enabled formats
   */
  String[] getEnabledFormats();

  /**
   * Gets the group tree visible.
   *
   * @return the group tree visible
   */
  boolean isGroupTreeVisible();
}
