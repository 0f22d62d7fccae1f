/*
 * Loads a folder's files into the owning FilePreviewPanel. It copies them into filteredFiles,
 * sorts them by display name ignoring case, copies the sorted list into sourceFiles and then calls
 * applyFilter. A null folder leaves filteredFiles null and sourceFiles an empty list.
 */
package com.inet.report.filechooser.view;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class FolderLoadCallback extends AsyncCallback<Object, Integer>
{

    final IFolder folder;

    final FilePreviewPanel owner;

    FolderLoadCallback( FilePreviewPanel owner, IFolder folder )
    {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public Object call() throws Exception
    {
        if( folder == null )
        {
            owner.filteredFiles = null;
        }
        else
        {
            owner.filteredFiles = new ArrayList<IFile>();
            owner.filteredFiles.addAll( folder.getFiles() );
        }

        if( owner.filteredFiles != null )
        {
            // Case-insensitive order puts "alpha" before "Beta"; every element must be an IFile
            // because of the cast in compare.
            Collections.sort( owner.filteredFiles, new Comparator()
            {
                public int compareFiles( IFile o1, IFile o2 )
                {
                    return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
                }

                @Override
                public int compare( Object o1, Object o2 )
                {
                    return compareFiles( (IFile)o1, (IFile)o2 );
                }
            } );
        }

        owner.sourceFiles = new ArrayList<IFile>();
        if( owner.filteredFiles != null )
        {
            owner.sourceFiles.addAll( owner.filteredFiles );
        }

        owner.applyFilter();
        // The result is unused; all output goes into the owner's fields.
        return null;
    }

}
