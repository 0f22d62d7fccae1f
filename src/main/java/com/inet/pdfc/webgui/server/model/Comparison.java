package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

import java.util.Properties;

/**
 * 
 * data of a comparison
 */
@JsonData
public class Comparison
{

    /**
     * Document names may be null, for example while only one file has been uploaded.
     */
    private String firstDocumentName;

    private String secondDocumentName;

    private String previewID;

    private long size;

    private long differences;

    private String configuration;

    private State state;

    /**
     * Cached on first call to getCreated; -1 means not yet read. Transient, so it is not part of
     * the JSON output.
     */
    private transient long created = -1;

    /**
     * Cached by getModified with the same -1 rule as created.
     */
    private transient long modified = -1;

    /**
     * Cached by getTitle; null means not yet read from the meta data.
     */
    private transient String title = null;

    private GUID owner;

    private GUID guid;

    private String publishing;

    private String publishingLabel;

    private Properties metaData;

    /**
     * Create a new instance
     * 
     * @param guid the id of the comparison
     * @param owner the owner of the comparison
     * @param state the current state
     * @param publishing the publication mode
     * @param publishingLabel the label of the publication
     * @param metadata meta data
     * @param name1 name of the first document
     * @param name2 name of the second document
     * @param previewID the preview id
     * @param configuration the profile name
     * @param size the size of the data
     * @param differences the number of differences
     */
    public Comparison( GUID guid, GUID owner, State state, ComparePersistence.PUBLICATION_MODE publishing, String publishingLabel, Properties metadata, String name1, String name2, String previewID, String configuration, long size, long differences )
    {
        this.guid = guid;
        this.owner = owner;
        this.state = state;
        // The client labels do not follow the enum names: persistent_hidden is sent as "public"
        // and persistent_public as "custom". PublishRequest.getMode maps these strings back the
        // same way, so both places must change together. A null mode throws a NullPointerException
        // here.
        switch( publishing )
        {
            case persistent_hidden:
                this.publishing = "public";
                break;
            case persistent_public:
                this.publishing = "custom";
                break;
            default:
                this.publishing = "private";
                break;
        }
        this.publishingLabel = publishingLabel;
        this.metaData = metadata;
        this.firstDocumentName = name1;
        this.secondDocumentName = name2;
        this.previewID = previewID;
        this.configuration = configuration;
        this.size = size;
        this.differences = differences;
    }

    /**
     * The id of this object.
     * 
     * @return the id can be non null
     */
    public GUID getID()
    {
        return guid;
    }

    /**
     * The name of the first document in this comparison.
     * 
     * @return the name, can be null
     */
    public String getFirstDocumentName()
    {
        return firstDocumentName;
    }

    /**
     * The name of the second document in this comparison.
     * 
     * @return the name can be null if no other file is uploaded
     */
    public String getSecondDocumentName()
    {
        return secondDocumentName;
    }

    /**
     * The size of this object in byte.
     * 
     * @return the size of the data.
     */
    public long getSize()
    {
        return size;
    }

    /**
     * The number of differences of this comparison.
     * 
     * @return the number of differences.
     */
    public long getDifferences()
    {
        return differences;
    }

    /**
     * Get the profile name to make the comparison.
     * 
     * @return the name of the configuration
     */
    public String getProfile()
    {
        return configuration;
    }

    /**
     * Current state of this comparison.
     *
     * @return current state of this comparison
     */
    public State getState()
    {
        return state;
    }

    /**
     * @return get the time of the creation of this comparison. The returned
     *         value is java time of the last check false.
     */
    public long getCreated()
    {
        // After the first call the cached value is returned, so later changes to the meta data are
        // ignored.
        if( created >= 0 )
            return created;
        // Set to 0 before parsing so that a missing or unparsable entry still ends the lazy load
        // and is not retried.
        created = 0;
        if( metaData != null )
        {
            try
            {
                // A value that is not a number gives 0, for example "abc" gives 0.
                created = Long.parseLong( metaData.getProperty( "created", "0" ) );
            }
            catch( Exception ignore )
            {
                // not important
            }
        }
        return created;
    }

    /**
     * @return get the time of the modification of this comparison. The returned
     *         value is java time of the last check false.
     */
    public long getModified()
    {
        // Same lazy caching as getCreated.
        if( modified >= 0 )
            return modified;
        modified = 0;
        if( metaData != null )
        {
            try
            {
                modified = Long.parseLong( metaData.getProperty( "modified", "0" ) );
            }
            catch( Exception ignore )
            {
                // not important
            }
        }
        // modified is at least 0 at this point, so the fallback to created is never taken.
        return modified != -1 ? modified : created;
    }

    /**
     * @return the title of this comparison from the meta data, empty if not set
     */
    public String getTitle()
    {
        // An empty title is cached too, because only null triggers a reload.
        if( title != null )
            return title;
        title = metaData != null ? metaData.getProperty( "title", "" ) : "";
        return title;
    }
}
