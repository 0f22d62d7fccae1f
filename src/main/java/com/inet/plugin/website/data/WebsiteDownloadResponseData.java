package com.inet.plugin.website.data;

import com.inet.annotations.JsonData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Server side object for data loaded from the vendor website
 */
@JsonData
public class WebsiteDownloadResponseData
{

    private String version;

    private String orderVersion;

    private String lastUpdate;

    private List<DownloadLink> downloadLinks;

    /**
     * Transient so the cached parsed date is not serialized; it is derived from lastUpdate on
     * first access.
     */
    transient private Date lastUpdateDate;

    /**
     * @return the version of the product
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return the versions number of the product that must be ordered to use the version of this data
     */
    public String getOrderVersion()
    {
        return orderVersion;
    }

    /**
     * @return the human readable date of the last update
     */
    public String getLastUpdate()
    {
        return lastUpdate;
    }

    /**
     * @return the date of the data was published
     */
    @Nonnull
    public Date getLastUpdateDate()
    {
        // Parsed lazily once; an unparsable lastUpdate falls back to the current time, so the
        // result is never null.
        if( lastUpdateDate == null )
        {
            // SimpleDateFormat is not thread safe, which is why a new instance is created per
            // parse here.
            SimpleDateFormat sdf = new SimpleDateFormat( "d-MMM-yyyy", Locale.ENGLISH ); // e.g. "31-Mar-2020"
            try
            {
                lastUpdateDate = sdf.parse( lastUpdate );
            }
            catch( ParseException e )
            {
                lastUpdateDate = new Date();
            }
        }
        return lastUpdateDate;
    }

    public List<DownloadLink> getDownloadLinks()
    {
        return downloadLinks;
    }

}
