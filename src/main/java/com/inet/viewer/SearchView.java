package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

/**
 * TAB_SEARCH is looked up once, when the interface is initialized, so later locale changes do not
 * update it. FINISHED is the resultCount value passed to endSearch.
 */
public interface SearchView extends NavigationTab
{
  /**
   * if {@link SearchView#endSearch(int, long) } is called the int result is -1.
   */
  public final static int FINISHED = -1;
  
  /**
   * tab name for search results
   */
  public static final String TAB_SEARCH = MessageLookup.getMessage( "search" );
  
  
  /**
   * Adds a new search result to the view
   * @param name of the document which contains the hit
   * @param path of the folder
   * @param title of the document
   * @param hits the search hits
   */
  void addSearchResult( String name, String path, String title, SearchMatch[] hits );
  
  /**
   * Shows the end of a search and displays the used time
   * @param resultCount amount of hits (mutiple documents)
   * @param timeInMillis time in milliseconds
   */
  void endSearch( int resultCount, long timeInMillis );
  
  /**
   * This will clear the search view so that no old search results should be displayed
   */
  void cancelSearch();

  /**
   * Shows an error of the search
   * @param error the error
   */
  void showError( Throwable error );

  /**
   * @return the report data to search in
   */
  RenderData getReportData();
  
}
