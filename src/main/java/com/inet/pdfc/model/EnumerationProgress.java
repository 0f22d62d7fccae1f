package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.error.PdfcException;

import java.util.NoSuchElementException;

/**
 * Walks the pages of a document one at a time, with a progress value for the caller.
 */
@InternalApi
public interface EnumerationProgress
{
  /**
   * Indicates the progress of the search
   *
   * @return the progress
   */
  double getProgress();

  boolean hasMoreElements();

  /**
   * Throws NoSuchElementException when hasMoreElements is false.
   */
  Page nextElement() throws PdfcException, NoSuchElementException;
}
