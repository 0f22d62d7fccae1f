/*
 * Callbacks a page render task uses to get its report data, page index, cached page bytes and
 * fonts. It also delivers page data, errors and prompts, and lets the host reject report info or
 * metadata.
 */
package com.inet.viewer;

import java.awt.Font;

public interface ReportHost {

	public void setPageData( byte[] pageData );

	public byte[] getCachedPageData();

	public void showError( Throwable ex );

	public RenderData getReportData();

	public int getPageIndex();

	public boolean acceptReportInfo( ReportProperties2 info );

	public boolean acceptPageMetadata( PageMetadata metadata );

	public boolean isBusy();

	public void showPrompts( PromptData[] prompts );

	public Font getFontFor( int width, int height );

	public void onRefreshDone();

}
