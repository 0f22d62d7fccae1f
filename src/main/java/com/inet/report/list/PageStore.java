package com.inet.report.list;

/**
 * Interface to provide a way to exchange pages from the PageList to another location (e.g. file).
 */
public interface PageStore
{
  /**
   * All page and group tree data has been received via the setXX methods and no further access to this object is required
   */
  void releaseResources();

  /**
   * Checks if a page limit exceeded has been received
   *
   * @return true if a page limit exceeded has been received
   */
  boolean isPageLimitExceeded();

  /**
   * returns the number of stored pages, loading the page data is an expensive task
   *
   * @return the number of stored pages
   */
  int getPageCount();

  /**
   * clear all stored pages and sub section areas
   * (a new document will be loaded)
   */
  void clear();
  
  /**
   * returns the page data with the given page number
   *
   * @param pageNo the page number
   * @return the binary page data
   */
  byte[] getPageData( int pageNo );

  /**
   * get the GroupTree
   *
   * @return the raw data
   */
  byte[] getGroupTree();

  /**
   * set the group tree 
   *
   * @param data the data
   * @throws IllegalStateException in case of a disconnection
   */
  void setGroupTree2( byte[] data ) throws IllegalStateException;

  /**
   * Set a page. The page is e.g. compressed from another thread.
   *
   * @param data the raw page data
   * @param pageNumber the page number (starting with 0)
   * @throws IllegalStateException in case of a disconnection
   */
  void setPageData2( byte[] data, int pageNumber ) throws IllegalStateException;

  /**
   * Add a page. The page is e.g. compressed from another thread.
   *
   * @param data the raw page data
   * @throws IllegalStateException in case of a disconnection
   */
  void addPage2(byte[] data) throws IllegalStateException;

  /**
   * add a raw font data
   *
   * @param rawData the raw font data
   * @throws IllegalStateException in case of a disconnection
   */
  void addFont(byte[] rawData) throws IllegalStateException;
  
  /**
   * internal stop the store and no further entries will be accepted. This can be used
   * if the store is disabled
   */
  void stop();

  /**
   * Append font data that arrives in chunks.
   *
   * @param rawData the raw data
   * @throws IllegalStateException in case of a disconnection
   */
  void appendFontData(byte[] rawData) throws IllegalStateException;
  
  /**
   * set a font for a given index.
   *
   * @param data the raw font data
   * @param index the pages font index
   * @throws IllegalStateException in case of a disconnection
   */
  void setFontData2(byte[] data, int index) throws IllegalStateException;

  /**
   * get font data of a given index
   *
   * @param fontIndex the font index
   * @return the font data
   */
  byte[] getFontData(int fontIndex);

  /**
   * get the number of fonts.
   *
   * @return the number of fonts
   */
  int getFontCount();
  
  /**
   * The engine has finished loading the document. No further pages will be added.
   * The page count and fonts may be read now.
   */
  void finishLoading();
}
