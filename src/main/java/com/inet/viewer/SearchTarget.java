/*
 * Callbacks a search uses to deliver matches, report progress and signal completion, plus a shared
 * label.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

public interface SearchTarget extends NavigationTab {

    String searchLabel = Messages.getMessage( "search" );

    void showResults( String prefix, String result, String suffix, SearchMatch[] hits );

    void updateProgress( int count, long bytes );

    void finishSearch();
}
