/*
 * Loads a report document's pages in a fixed order: first page, document info, current page, then
 * the remaining visible pages. Pages that are not visible or are out of range are deactivated.
 * Between steps it checks the canceled, stopped and interrupted flags and returns early. It
 * empties the page maps and re-registers page 1. Finally it enqueues a worker job that hides
 * progress, starts the post-load task and queues the follow-up task.
 */
package com.inet.viewer;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Task that loads the pages to be shown.
 * After any loading operation, if it turns out the loading has been
 * cancelled, the operation quits immediately.
 */
class PageLoadTask implements Runnable {
	
	final ReportDocument document;
    
    PageLoadTask(ReportDocument viewer) {
    	this.document = viewer;
    }
    
    public void run() {
      document.getErrors().clear(); // clear errors
      
      ArrayList visiblePagesList = document.getVisiblePages();
      // done is true when page 1 is among the visible pages; reading the document info is then
      // skipped further down.
      boolean done = (document.findPage(1, visiblePagesList) != null);
        
      if(document.firstPage == null) {
        throw new IllegalStateException("First Page is null.");
      }
      
      // Thread OK?
      if(document.isCanceled())
          return;

      // load first page
      document.firstPage.setReloadPending(true);
      document.firstPage.onPageData(null);
      document.firstPage.load(document.isForceReload());
      if(document.isStopped() || Thread.currentThread().isInterrupted() || document.isCanceled()) {
          return;
      }
      
      // ensure that current page is wihin limits
      if(document.currentPage < 1)
        document.currentPage = 1;
      // The CurrentPage event is fired while holding the document's monitor.
      synchronized(document) {
        document.getReportView().firePropertyChange("CurrentPage", -1, document.currentPage);
      }
      
      document.setLoadStartTime(0);

      // cancel everyone else
      ArrayList pdvPages = document.getPageViews();
      for(int i = 0; i < pdvPages.size(); i++) {
        SwingPageView page = (SwingPageView)pdvPages.get(i);
        if(page != document.firstPage) {
          page.onPageData(null);
        }
      }
      // Both maps are emptied after every other view has dropped its page data. Page 1 is then
      // registered again, so entries for other page numbers do not survive the reload.
      document.pageMap.clear();
      document.pageDataMap.clear();

      Integer first = Integer.valueOf(1);
      document.pageMap.put(first, document.firstPage);

      // read the document properties unless the first page was already visible
      if(!done) {
        try {
          DocumentInfoLoader ccpsv = new DocumentInfoLoader(document);
          // The info loader reads the page data cached by loading page 1, so it must run after
          // firstPage.load.
          ccpsv.data = document.firstPage.getCachedPageData();
          ccpsv.readInfo();
        } catch(Throwable t) {
          ViewerUtils.printStackTrace(t);
          // Any failure reading the document info ends the task, leaving firstPageLoaded unset and
          // no further pages loaded.
          return;
        }
      }
      
      // oldStatus is captured before firstPageLoaded and the loading state change, so the event
      // carries both the old and the new status.
      int oldStatus = document.getLoadingStatus();
      document.firstPageLoaded = true;
      document.updateLoadingState(false);
      document.getReportView().firePropertyChange("LoadingStatus", oldStatus, document.getLoadingStatus());
      
      // load current viewing page
      SwingPageView current;
      if (document.currentPage > 1) {
        // For example, with currentPage 5, page 5 is looked up among the visible views. If it is
        // absent, a new view is created and mapped under 5, then loaded without forcing a reload.
        current = document.findPage(document.currentPage, visiblePagesList);
        if(current == null) {
          Integer currentPage = Integer.valueOf(document.currentPage);
          current = new SwingPageView( document, document.reportData, document.currentPage);
          document.pageMap.put(currentPage, current);
        }
        if(document.isCanceled())
            return;
        current.setReloadPending(true);
        current.load(false);
        if(document.isStopped() || Thread.currentThread().isInterrupted() || document.isCanceled()) {
            return;
        }
      } else {
        current = document.firstPage;
      }
      // Layout is refreshed on the event dispatch thread once the first and current pages are
      // loaded, and again after the remaining pages.
      SwingUtilities.invokeLater(document.layoutUpdater);

      // load the other visible pages and deactivate the rest
      for(int i = 0; i < pdvPages.size(); i++) {
        // A stop breaks out so the layout refresh below still happens, while cancel or interrupt
        // returns at once without it.
        if(document.isStopped())
            break;
        if(document.isCanceled() || Thread.currentThread().isInterrupted()) {
            return;
        }
        
        SwingPageView page = (SwingPageView)pdvPages.get(i);
        // The already loaded current view is skipped; out-of-range page numbers take the
        // setActive(false) branch and are not loaded here.
        if(page == current) {
          continue;
        }
        if(page.getPage() < 1 || page.getPage() > document.pageCount) {
          page.setActive(false);
          continue;
        }
        
        if(visiblePagesList.contains(page)) {
          page.setReloadPending(true);
          page.load(false);
          document.updateLoadingState(false);
        } else {
          page.setActive(false);
        }
      }
      
      SwingUtilities.invokeLater(document.layoutUpdater);
      if(!document.isStopped() && !Thread.currentThread().isInterrupted() && !document.isCanceled()) {
        // If the worker has finished, a new one is created for the same component before the job
        // is enqueued.
        if(document.worker.isFinished()) {
          document.worker = document.createWorker(document.worker.component);
        }
        document.worker.enqueue(new Runnable() {
          public void run() {
            // hide progress bar
            if(document.progressVisible) {
              int oldStatus = document.getLoadingStatus();
              document.progressVisible  = false;
              document.getReportView().firePropertyChange("LoadingStatus", oldStatus, document.getLoadingStatus());
            }

            // The post-load task runs on its own thread, while the follow-up task is queued on the
            // worker behind this job.
            new Thread(document.postLoadTask).start();

            document.worker.enqueue(document.followUpTask);
          }
        });
      }
    }
  }
