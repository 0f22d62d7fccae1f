/*
 * Orders report thumbnail buttons by descending id, so a larger id sorts first; ReportSelectPage
 * uses it for directories with the history layout.
 */
package com.inet.remote.gui.modules.adhoc.page;

class HistoryComparator extends ReportSelectPage.ReportButtonComparator
{

    HistoryComparator(ReportSelectPage reportSelectPage)
    {
      reportSelectPage.super();
    }

    public int compare(ReportSelectPage.ReportThumbnailButton o1, ReportSelectPage.ReportThumbnailButton o2)
    {
      return o2.id - o1.id;
    }
}
