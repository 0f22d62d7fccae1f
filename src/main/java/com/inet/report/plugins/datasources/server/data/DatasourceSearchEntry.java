package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.search.SearchResultEntry;
import com.inet.search.SuggestedValue;

/**
 * Model class for search entries of the datasource ui variables.
 * 
 */
@JsonData
public class DatasourceSearchEntry
{
    private String key;

    private String label;

    /**
     * @param key Key is the value inserted to the search line of the Search Input (e.g. Elo_2:Sachrechnung)
     * @param label the label of the key. (e.g. Sachrechung)
     */
    public DatasourceSearchEntry( String key, String label )
    {
        this.key = key;
        this.label = label;
    }

    public DatasourceSearchEntry( SearchResultEntry<GUID> e )
    {
        String visibleTo = DatasourcesServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "datasources.search.visibleto" );
        // HTML tags are stripped from the first result line, so the key and label hold only the
        // plain text. For example, "<b>Sales Report</b>" becomes "Sales Report".
        String s = e.getFirstResultLine().replaceAll( "<[^>]+>", "" ); //$NON-NLS-1$ //$NON-NLS-2$

        // A value containing a space is wrapped in double quotes so that it stays one term in the
        // key, for example "Sales Report" in quotes.
        if (s.contains(" ")) {
        	s = "\"" + s + "\"";
        }
        // The key has the form value:<localized visible-to name>:<text>, using the label of the
        // thread's client locale.
        this.key = "value:" + visibleTo + ":" + s;
        // The label is the same stripped text but never quoted.
        this.label = e.getFirstResultLine().replaceAll( "<[^>]+>", "" );//$NON-NLS-1$ //$NON-NLS-2$
    }
    
    public DatasourceSearchEntry( SuggestedValue suggestedValue )
    {
        this.key = suggestedValue.getKey();
        this.label = suggestedValue.getDisplayName();
    }
}
