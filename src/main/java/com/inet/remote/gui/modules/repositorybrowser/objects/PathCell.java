package com.inet.remote.gui.modules.repositorybrowser.objects;

import com.inet.report.repository.CCResource;

/**
 * The path column of a resource in a table: shows the path of the resource in the repository.
 */
public class PathCell
{

    private final CCResource resource;

    /**
     * Creates the cell of a resource.
     *
     * @param resource the resource
     */
    public PathCell( CCResource resource )
    {
        this.resource = resource;
    }

    /**
     * Returns the resource of this cell.
     *
     * @return the resource
     */
    public CCResource getResource()
    {
        return resource;
    }

    /**
     * Returns the path of the resource in the repository.
     *
     * @return the path
     */
    @Override
    public String toString()
    {
        String path = resource.getRelativePath();
        return path == null ? resource.getName() : path;
    }
}
