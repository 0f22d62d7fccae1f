package com.inet.file;

import com.inet.annotations.InternalApi;
import com.inet.file.FileCombiner.CombinedFile;

/**
 * This class defines a combined file. A combined file is a logical collection of files and data on
 * the Server.
 */
@InternalApi
public class CombinedFileDescription
{
    private CombinedFile combinedFile;

    private String resourceName;

    private String language;

    private String appKey;

    /**
     * The priority only orders descriptions; FileCombiner sorts ascending, so smaller values are
     * merged first.
     */
    private int prio = 0;

    /**
     * Constructor for a {@link CombinedFileDescription} with priority 0.
     * @param appKey application key
     * @param language the language of the content if the content is client language depended.
     * @param resourceName the name of the resource, so this is on files of one type usually the
     *            resource and file name.
     * @param combinedFile The combined file
     * @see CombinedFileDescription#CombinedFileDescription(String, int, String, String,
     *      CombinedFile)
     */
    public CombinedFileDescription( String appKey, String language, String resourceName, CombinedFile combinedFile )
    {
        // Delegates with priority 0 and keeps the given language.
        this( appKey, 0, language, resourceName, combinedFile );
    }

    /**
     * Constructor for a {@link CombinedFileDescription} with language null
     * @param appKey application key
     * @param prio the priority. Larger numbers will be sorted after smaller ones.
     * @param resourceName the name of the resource, so this are on files of one type usually the
     *            resource and file name.
     * @param combinedFile The combined file
     * @see CombinedFileDescription#CombinedFileDescription(String, String, String, CombinedFile)
     */
    public CombinedFileDescription( String appKey, int prio, String resourceName, CombinedFile combinedFile )
    {
        // This constructor leaves the language null, meaning the content does not depend on the
        // client language.
        this.appKey = appKey;
        setPrio( prio );
        setResourceName( resourceName );
        setCombinedFile( combinedFile );
    }

    /**
     * Constructor for a {@link CombinedFileDescription} with language null and priority 0.
     * @param appKey application key
     * @param resourceName the name of the resource, so this are on files of one type usually the
     *            resource and file name.
     * @param combinedFile The combined file
     * @see CombinedFileDescription#CombinedFileDescription(String, String, String, CombinedFile)
     */
    public CombinedFileDescription( String appKey, String resourceName, CombinedFile combinedFile )
    {
        // Passes null for both the language and an explicit priority of 0.
        this( appKey, 0, null, resourceName, combinedFile );
    }

    /**
     * Constructor for a {@link CombinedFileDescription}.
     * @param appKey application key
     * @param prio the priority. Larger numbers will be sorted after smaller ones.
     * @param language the language of the content if the content is client language depended.
     * @param resourceName the name of the resource, so this are on files of one type usually the
     *            resource and file name.
     * @param combinedFile The combined file
     * @see CombinedFileDescription#CombinedFileDescription(String, String, String, CombinedFile)
     */
    public CombinedFileDescription( String appKey, int prio, String language, String resourceName, CombinedFile combinedFile )
    {
        this.appKey = appKey;
        setPrio( prio );
        // The language has no setter, so it is fixed once the description is built.
        this.language = language;
        setResourceName( resourceName );
        setCombinedFile( combinedFile );
    }

    /**
     * Get the combined file
     * @return the combined file
     */
    public CombinedFile getCombinedFile()
    {
        return combinedFile;
    }

    /**
     * Set the combined file.
     * @param combinedFile the combined file
     */
    public void setCombinedFile( CombinedFile combinedFile )
    {
        this.combinedFile = combinedFile;
    }

    /**
     * Get the resource name.
     * @return the resource name
     */
    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Set the resource name.
     * @param resourceName the resource name
     */
    public void setResourceName( String resourceName )
    {
        this.resourceName = resourceName;
    }

    /**
     * Get the language.
     * @return the language
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * Get the application key.
     * @return the application key
     */
    public String getAppKey()
    {
        return appKey;
    }

    /**
     * Get the priority
     * @return the priority
     */
    public int getPrio()
    {
        return prio;
    }

    /**
     * Set the priority
     * @param prio the priority
     */
    public void setPrio( int prio )
    {
        this.prio = prio;
    }

}
