package com.inet.remote.gui.modules.repositorybrowser.objects;

import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Resource2;

/**
 * Display value for the folder that holds a repository resource, shown as a path beginning with
 * "/".
 */
public class RepositoryPath
{
    private String path = "";

    /**
     * A {@link RepositoryPath} lists for a {@link Resource2} the {@link Folder} in which the
     * {@link Resource2} is located. The path always starts with "/". If the resource or its
     * parent folder is null, an empty {@link String} is returned.
     * 
     * @param resource a {@link Resource2}, to which the parent folder path should be returned.
     */
    public RepositoryPath( Resource2 resource )
    {
        if( resource != null )
        {
            Folder parent = resource.getParent();
            if( parent != null )
            {
                String parentPath = PathUtils.relativePath( parent.getRepository(), parent.getUri() );
                // Adds the leading slash only when missing, so "a/b" and "/a/b" both give "/a/b".
                if( !parentPath.startsWith( "/" ) )
                {
                    path = "/" + parentPath;
                }
                else
                {
                    path = parentPath;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return path;
    }

}
