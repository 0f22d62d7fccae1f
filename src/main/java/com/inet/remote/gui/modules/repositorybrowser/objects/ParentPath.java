/*
 * Holds the relative path of a resource's parent for display through toString; a null resource, or
 * one without a parent, yields an empty string.
 */
package com.inet.remote.gui.modules.repositorybrowser.objects;

import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCResource;

public class ParentPath
{

    private String path;

    public ParentPath( CCResource resource )
    {
        path = "";
        if( resource != null )
        {
            CCElement parent = resource.getParent();
            if( parent != null )
            {
                path = parent.getRelativePath();
            }
        }
    }

    @Override
    public String toString()
    {
        return path;
    }
}
