package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;

/**
 * A field to choose a file through the file services of the task planner.
 */
public class FileField extends Field
{
    private List<String> protocols = new ArrayList<>();

    private List<String> filter    = new ArrayList<>();

    private String       placeholder;

    /**
     * @param key the key of the property
     * @param label the localized label
     */
    public FileField( String key, String label )
    {
        this( "FILE", key, label );
    }

    /**
     * @param type the type for the client
     * @param key the key of the property
     * @param label the localized label
     */
    FileField( String type, String key, String label )
    {
        super( type, key, label, true );
    }

    /**
     * @return the protocols that may be chosen from
     */
    @Nonnull
    public List<String> getProtocols()
    {
        return protocols;
    }

    /**
     * @param protocols the protocols that may be chosen from, e.g. "repo"
     */
    public void setProtocols( @Nullable List<String> protocols )
    {
        this.protocols = protocols == null ? new ArrayList<>() : new ArrayList<>( protocols );
    }

    /**
     * @return the file name patterns shown in the chooser
     */
    @Nonnull
    public List<String> getFilter()
    {
        return filter;
    }

    /**
     * @param filter the file name patterns shown in the chooser, e.g. "*.rpt"
     */
    public void setFilter( @Nullable List<String> filter )
    {
        this.filter = filter == null ? new ArrayList<>() : new ArrayList<>( filter );
    }

    /**
     * @return the hint that the client shows in the empty field, null for none
     */
    @Nullable
    public String getPlaceholder()
    {
        return placeholder;
    }

    /**
     * @param placeholder the hint that the client shows in the empty field, e.g. an example path; null for none
     */
    public void setPlaceholder( @Nullable String placeholder )
    {
        this.placeholder = placeholder;
    }

    /**
     * @return the protocols of all file services that the current user may use
     */
    @Nonnull
    public static List<String> getAllAvailableProtocols()
    {
        return FileServiceForTaskPlanner.getAllAvailableProtocols();
    }
}
