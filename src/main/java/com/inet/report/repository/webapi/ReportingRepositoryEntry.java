/*
 * Data object, serialized as JSON by the web API, describing one entry of a repository folder. The
 * two factory methods fill it from either a folder or a resource. Folder entries carry only type,
 * name and the access flags, so created, lastModified and sizeInBytes stay 0 and tags stays null.
 */
package com.inet.report.repository.webapi;

import com.inet.annotations.JsonData;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.util.List;

/**
 * A entry of an repository folder
 */
@JsonData
public class ReportingRepositoryEntry
{
    /**
     * Values of type; RESSOURCE holds the string "RESOURCE", which is what clients receive.
     */
    public static final String FOLDER = "FOLDER";

    public static final String RESSOURCE = "RESOURCE";

    private String name;

    private String type;

    private boolean isReadable;

    private boolean isWritable;

    /**
     * Set only for resources, from getCreationDate and getLastModifiedDate.
     */
    private long created;

    private long lastModified;

    private long sizeInBytes;

    private List<String> tags;

    public static ReportingRepositoryEntry from( CCFolder folder )
    {
        ReportingRepositoryEntry reportingRepositoryEntry = new ReportingRepositoryEntry();
        reportingRepositoryEntry.type = FOLDER;
        reportingRepositoryEntry.name = folder.getName();
        reportingRepositoryEntry.isReadable = folder.isReadable();
        reportingRepositoryEntry.isWritable = folder.isWritable();
        return reportingRepositoryEntry;
    }

    public static ReportingRepositoryEntry from( CCResource ressource )
    {
        ReportingRepositoryEntry reportingRepositoryEntry = new ReportingRepositoryEntry();
        reportingRepositoryEntry.type = RESSOURCE;
        reportingRepositoryEntry.name = ressource.getName();
        reportingRepositoryEntry.isReadable = ressource.isReadable();
        reportingRepositoryEntry.isWritable = ressource.isWritable();
        reportingRepositoryEntry.created = ressource.getCreationDate();
        reportingRepositoryEntry.lastModified = ressource.getLastModifiedDate();
        reportingRepositoryEntry.sizeInBytes = ressource.getSize();
        reportingRepositoryEntry.tags = ressource.getTags();
        return reportingRepositoryEntry;
    }
}
