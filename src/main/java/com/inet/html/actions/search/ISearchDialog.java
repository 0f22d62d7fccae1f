package com.inet.html.actions.search;

/**
 * A Interface-definition for a ISearchDialog
 */
public interface ISearchDialog {

  /** possible pattern-type of search-string / no pattern */
  public static final int PATTERN_NONE = 0;

  /** possible pattern-type of search-string / simple pattern ("*" and "?" replaced with RegExp representatives) */
  public static final int PATTERN_SIMPLE = 1;

  /** possible pattern-type of search-string / regular expression pattern */
  public static final int PATTERN_REGEXP = 2;

  /**
   * may be called by a controller, if implementation are allready setup.
   *
   * @param reset
   *          - true, if input fields are free after call of this method.
   */
  public void requestShow( boolean reset );

  /**
   * checks the current visibilty of the dialog
   *
   * @return - true, if the dialog may be used for search-target specification.
   */
  public boolean isVisible();

  /**
   * get the specified search string from dialog
   *
   * @return - the specified search string. 0-length string means clear search and no further action.
   */
  public String getSearchString();

  /**
   * get the pattern-type of specified search string
   *
   * @return - the pattern type
   *
   * @see #PATTERN_NONE
   * @see #PATTERN_REGEXP
   * @see #PATTERN_SIMPLE
   */
  public int getPatternType();

  /**
   * get the current specified case-sensitive option
   *
   * @return - if true, if searching is done case-sensitive
   */
  public boolean isCaseSensitive();

  /**
   * get the current specified search-direction
   *
   * @return - true, if search are forward, else search means Backward
   */
  public boolean isForward();

  /**
   * important method for a ISearchDialog-implementation. Invoked once on each object as setup phase.
   *
   * @param control
   *          - the controller that performs the search
   */
  void setController( SearchControl control );

  /**
   * send the count of matches to dialog
   *
   * @param matches
   *          - the number of matches found
   */
  public void notifyMatches( int matches );

  /**
   * clear all input-fields etc.
   */
  public void clear();

}
