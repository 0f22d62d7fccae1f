package com.inet.report.statistics.reports;

import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * An entry describing a rendered report.
 *
 */
@JsonData
public class Entry implements Serializable
{

    /**
     * Null for normal reports; only set for adhoc reports, whose name is not part of the url.
     */
    @Nullable
    private String            reportName;

    private String            url;

    private long              renderTime;

    private long              renderDate;

    private String            user;

    private String            exportFormat;

    private int               id;

    /**
     * Prompt names mapped to their formula text; a prompt without a value is stored as "<null>".
     */
    private HashMap<String, String> prompts = new HashMap<String, String>();

    /**
     * Zero means still rendering, -1 means the page count could not be determined.
     */
    private int               pages;


    /**
     * Used for deserialization of backups.
     */
    private Entry()
    {

    }

    /**
     * Creates an entry
     * 
     * @param url the url of the report
     * @param id the engine id
     * @param renderdate the date of the report
     * @param user the user account name or "Anonymous"
     * @param exportFormat the export format of the report
     */
    public Entry( String url, int id, long renderdate, String user, String exportFormat )
    {
        this( null, url, id, renderdate, user, exportFormat );
    }

    /**
     * Creates an entry with an adhoc name
     *
     * @param reportName the name of the adhoc report
     * @param url the url of the report
     * @param id the engine id
     * @param renderdate the date of the report
     * @param user the user account name or "Anonymous"
     * @param exportFormat the export format of the report
     */
    public Entry( String reportName, String url, int id, long renderdate, String user, String exportFormat )
    {
        this.reportName = reportName;
        this.url = url;
        this.id = id;
        this.renderDate = renderdate;
        this.user = user;
        this.exportFormat = exportFormat;
    }

    /**
     * Id, pages and prompts are left out, so an entry keeps the same hash while it is rendering
     * and after it finishes; renderTime is included and changes on finish.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( exportFormat == null ) ? 0 : exportFormat.hashCode() );
        result = prime * result + (int)( renderDate ^ ( renderDate >>> 32 ) );
        result = prime * result + (int)( renderTime ^ ( renderTime >>> 32 ) );
        result = prime * result + ( ( url == null ) ? 0 : url.hashCode() );
        result = prime * result + ( ( user == null ) ? 0 : user.hashCode() );
        result = prime * result + ( ( reportName == null ) ? 0 : reportName.hashCode() );
        return result;
    }

    /**
     * Compares the same fields as hashCode, so equal entries always hash equally.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        Entry other = (Entry)obj;
        if( exportFormat == null )
        {
            if( other.exportFormat != null )
                return false;
        }
        else if( !exportFormat.equals( other.exportFormat ) )
            return false;
        if( renderDate != other.renderDate )
            return false;
        if( renderTime != other.renderTime )
            return false;
        if( url == null )
        {
            if( other.url != null )
                return false;
        }
        else if( !url.equals( other.url ) )
            return false;
        if( user == null )
        {
            if( other.user != null )
                return false;
        }
        else if( !user.equals( other.user ) )
            return false;
        if( reportName == null )
        {
            if( other.reportName != null )
                return false;
        }
        else if( !reportName.equals( other.reportName ) )
            return false;
        return true;
    }

    /**
     * @return the reportName
     */
    @Nullable
    public String getReportName()
    {
        return reportName;
    }

    /**
     * @return the renderTime
     */
    public long getRenderTime()
    {
        return renderTime;
    }

    /**
     * Render duration in milliseconds, or the time elapsed since the start when the real duration
     * is unknown.
     */
    public void setRenderTime( long renderTime )
    {
        this.renderTime = renderTime;
    }

    /**
     * @return the renderDate
     */
    public long getRenderDate()
    {
        return renderDate;
    }

    public void setPages( int pages )
    {
        this.pages = pages;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @return the user
     */
    public String getUser()
    {
        return user;
    }

    /**
     * @return the exportFormat
     */
    public String getExportFormat()
    {
        return exportFormat;
    }

    /**
     * @return the id
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the prompts
     */
    public HashMap<String, String> getPrompts()
    {
        return prompts;
    }

    /**
     * @return the pages
     */
    public int getPages()
    {
        return pages;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public void setRenderDate( long renderDate )
    {
        this.renderDate = renderDate;
    }

    public void setUser( String user )
    {
        this.user = user;
    }

    public void setExportFormat( String exportFormat )
    {
        this.exportFormat = exportFormat;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public void setPrompts( HashMap<String, String> prompts )
    {
        this.prompts = prompts;
    }
}
