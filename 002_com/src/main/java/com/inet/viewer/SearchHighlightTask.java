package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JScrollBar;

/**
 * This runnable extracts the text selection of the search hits from the page and
 * enqueues it into the pending items of the page. These will be highlighted
 * with the next painting of the page.
 */
public class SearchHighlightTask implements Runnable {

    private final ReportDocument viewer;

    private final SearchMatch[] hits;

    /**
     * Static, so only one highlight task runs at a time, across all viewers.
     */
    private static final Object LOCK = new Object();

    private final SwingPageView textPage;

    /**
     * Contructs the Runnable.
     * 
     * @param viewer We need the viewer to go thru all the Pages and to scroll
     * if needed.
     * @param hits all hits on the page
     * @param textPage A page can be provided if we know already where to get
     * the text from.
     */
    SearchHighlightTask(final ReportDocument viewer, final SearchMatch[] hits, final SwingPageView textPage) {
        this.viewer = viewer;
        this.hits = hits;
        this.textPage = textPage;
    }

    @Override
    public void run() {
        // Repainting stays off for the whole run, and the finally block turns it on again, also
        // after the early returns.
        try {
            synchronized (LOCK) {
                viewer.setRepaintEnabled(false);
                final float zoomFactor = viewer.getZoomFactor();
                final JScrollBar verticalScrollBar = viewer.getVerticalScrollBar();
                final JScrollBar horizontalScrollBar = viewer.getHorizontalScrollBar();

                final int tabIdx = viewer.getParentViewer().getNavigationView().getNavigationTabIndex(SearchView.TAB_SEARCH);
                if (tabIdx == -1) {
                    // search view closed
                    return;
                }
                final SwingSearchView searchView = (SwingSearchView)viewer.getParentViewer().getSwingNavigationView().getNavigationTab(tabIdx);
                // Compared by identity: when another result set has been selected in the meantime,
                // this task does nothing.
                if (searchView != null && hits != searchView.getSelectedMatches()) {
                    // don't highlight hits for non selected search
                    return;
                }

                viewer.setHighlighting(true);

                final ArrayList list = viewer.getPageViews();
                // Old highlights and queued selection runs are cleared on every page first, so a
                // null hits array only removes highlights.
                for (int i = 0; i < list.size(); i++) {
                    final SwingPageView pageView = (SwingPageView)list.get(i);
                    viewer.clearHighlights(pageView.getPage());
                    pageView.getPendingItems().clear();
                }
                if (hits != null) {
                    // All hits are taken to be on the page of the first one; a non-null array must
                    // not be empty.
                    final int page = hits[0].pageNumber;
                    final SwingPageView theTextPage = textPage == null ? viewer.findPageView(page, list) : textPage;

                    if ((theTextPage != null) && (hits != null)) {

                        // The text runs come from the page's renderer, so the page is shown and
                        // its rendering awaited first. An interrupt is only logged.
                        viewer.showPage(page, false);
                        // the page is painted asynchronous
                        try {
                            theTextPage.waitForRender();
                        }
                        catch (InterruptedException e) {
                            ViewerUtils.debug(MessageLookup.getMessage("error.interrupted_text_selection"));
                        }

                        int mostTop = Integer.MAX_VALUE;
                        int mostLeft = Integer.MAX_VALUE;

                        if (theTextPage.getRenderer() == null) {
                            return;
                        }
                        final Iterator it = ((Vector)theTextPage.getRenderer().textRuns).iterator();

                        while (it.hasNext()) {
                            final TextRun textRun = (TextRun)it.next();

                            // A run's offset holds its page number; runs from other pages are
                            // skipped.
                            if (textRun.offset != page) {
                                continue;
                            }

                            for (int i = 0; i < hits.length; i++) {
                                // A hit belongs to a run when both start at exactly the same x and
                                // y.
                                if (hits[i].x == textRun.x && hits[i].y == textRun.y) {

                                    /*
                                     * The relativ position of the textRun
                                     * (according to the startIndex and the
                                     * endIndex) must be calculated.
                                     * LogicalHighlightShape returns a shape
                                     * based on the textRun's fontmetrics,
                                     * starting from 0,0. It should not be
                                     * drawn directly, but throw a Shape
                                     * transform first
                                     */
                                    final Area hlShape = new Area(textRun.getLogicalHighlightShape(hits[i].startIndex, hits[i].endIndex));

                                    // These TextSelectionRun will be put on the
                                    // list of items to be painted in the paint
                                    // method
                                    final TextRun textSelectionRun = new TextRun(textRun.getTextStyle(), (AffineTransform)textRun.getTransform().clone(), textRun.x, textRun.y, textRun.offset, textRun.text.substring(hits[i].startIndex, hits[i].endIndex), textRun.length,
                                                                                 textRun.getMode());
                                    // now we have to apply the page's
                                    // transformation
                                    // Create Transform and add it to Shape
                                    final AffineTransform at = AffineTransform.getTranslateInstance(textRun.x * zoomFactor, textRun.y * zoomFactor);
                                    // The factor 15 applied here is divided out again in the
                                    // scroll calculations below; change them together.
                                    at.scale(zoomFactor * 15, zoomFactor * 15);
                                    hlShape.transform(at);

                                    // length is used as a rotation angle in degrees. For 90 the
                                    // shape is rotated by -π/2 around the run's baseline start.
                                    // For 180 the axis moves to the middle of the run's width.
                                    if (textRun.length != 0) { // this text does
                                        // be painted
                                        // rotated
                                        final Rectangle rotationDestination = new Rectangle();
                                        rotationDestination.width = (int)(textRun.getAdvance() * zoomFactor);
                                        // Truncation can give 0 at small zoom factors, so the size
                                        // is kept at least 1 pixel.
                                        if (rotationDestination.width == 0)  {
                                            rotationDestination.width = 1;
                                        }
                                        rotationDestination.height = (int)(textRun.getAscent() * zoomFactor);
                                        if (rotationDestination.height == 0)  {
                                            rotationDestination.height = 1;
                                        }
                                        rotationDestination.x = (int)(textRun.x * zoomFactor);
                                        rotationDestination.y = (int)(textRun.y * zoomFactor - rotationDestination.height + textRun.getDescent());
                                        float axisX = rotationDestination.x;
                                        if (textRun.length == 180) {
                                            axisX = (float)(axisX + rotationDestination.width / 2.0);
                                        }
                                        final float axisY = rotationDestination.y + rotationDestination.height - textRun.getDescent();
                                        hlShape.transform(AffineTransform.getRotateInstance(-(float)textRun.length / 180 * Math.PI, axisX, axisY));
                                    }
                                    // finally we calculate the most top and the most left
                                    // point for the scroll later on
                                    if (mostTop == Integer.MAX_VALUE) {
                                        // Centres the hit vertically. For a hit at y 300 with
                                        // height 20 and a visible height of 400, this gives 300 -
                                        // 200 + 10 = 110.
                                        mostTop = ((int)(hlShape.getBounds().y / 15) - (int)(viewer.getPageArea().getVisibleRect().height / 2)) + (int)(hlShape.getBounds().height / 15 / 2);
                                        if (viewer.isContinuous()) {
                                            // In continuous mode the page's offset is added.
                                            // Either way the value is capped at the scroll bar
                                            // maximum.
                                            mostTop = Math.min(mostTop + viewer.getPageOffset(page), verticalScrollBar.getMaximum());
                                        }
                                        else {
                                            mostTop = Math.min(mostTop, verticalScrollBar.getMaximum());
                                        }

                                        // Adds the page's column in the grid. With 2 columns, page
                                        // 4 is in column (4 - 1) % 2 = 1, one page width to the
                                        // right.
                                        mostLeft = (int)(hlShape.getBounds().x / 15) + ((page - 1) % viewer.getColumnCount() * viewer.getPageSize().width) - (int)(viewer.getPageArea().getVisibleRect().width / 2) + (int)(hlShape.getBounds().width / 15 / 2);
                                    }

                                    // The selection run is queued for the next paint of the page,
                                    // and the shape is registered as a highlight.
                                    theTextPage.getPendingItems().add(textSelectionRun);
                                    viewer.addHighlight(hlShape, page);
                                }
                            }
                        }

                        if (mostTop != Integer.MAX_VALUE) {
                            final Rectangle scrollRect = viewer.getPageArea().getVisibleRect();

                            // The visible rectangle is moved by the distance from the current
                            // scroll values to the target.
                            scrollRect.translate(mostLeft - horizontalScrollBar.getValue(), mostTop - verticalScrollBar.getValue());
                            // there is no need to repaint the page because we have the results already behileted
                            viewer.setViewPosition(viewer.toViewPosition(mostLeft, mostTop), false);
                            viewer.scrollToVisible(scrollRect);
                        }
                    }
                    // Reached only when hits is non-null.
                    viewer.setSearchRunning(false);
                }

                viewer.setHighlighting(false);
                viewer.repaintPages();
            }
        }
        finally {
            viewer.setRepaintEnabled(true);
        }
    }
}
