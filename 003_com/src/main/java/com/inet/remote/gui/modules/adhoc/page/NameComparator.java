/*
 * Orders report thumbnail buttons with an id of -1 placed first, then by names compared in lower
 * case, so "beta" sorts before "Gamma".
 */
package com.inet.remote.gui.modules.adhoc.page;

class NameComparator extends ReportSelectPage.ReportButtonComparator
{
  NameComparator(ReportSelectPage reportSelectPage)
  {
    reportSelectPage.super();
  }

  public int compare(ReportSelectPage.ReportThumbnailButton arg0, ReportSelectPage.ReportThumbnailButton arg1)
  {
    if(arg0.id == -1)
      return -1;
    if(arg1.id == -1)
      return 1;
    return arg0.name.toLowerCase().compareTo(arg1.name.toLowerCase());
  }
}
