/*
 * Contract for showing help popups: AHBaseUtils.mapPageToHelpType turns a wizard page into a
 * HelpType, whose getURL result can be passed to showHelp or setContent, and AHConfigBase stores
 * the provider in use.
 */
package com.inet.adhoc.base;

import java.io.Serializable;
import java.net.URL;

public interface AHHelpProvider extends Serializable
{
     /**
      * Each constant carries the HTML file name of its help page; HELP_CSVDATA is the only one
      * mapPageToHelpType never returns.
      */
     enum HelpType
    {
        HELP_REPORT("reporttype.html"),
        HELP_DATASOURCE("datasource.html"),
        HELP_VISUALLINKING("visuallinking.html"),
        HELP_DATAVIEW("dataview.html"),
        HELP_COLUMN("column.html"),
        HELP_FILTER("filter.html"),
        HELP_GROUPS("groups.html"),
        HELP_SUMMARY("summary.html"),
        HELP_CHART("chart.html"),
        HELP_CROSSTAB("crosstab.html"),
        HELP_MAILINGLABEL("mailinglabel.html"),
        HELP_DOCUMENT("document.html"),
        HELP_CSVDATA("csvdata.html");
        
        
        private final String page;
        
        HelpType(String url)
        {
            page = url;
        }
        
        public final String getPage()
        {
            return page;
        }
    }

    public void showHelp(URL url);
    
    public void setContent(URL url);
    
    public void hideHelp();
    
    public URL getURL(HelpType helpType);

}
