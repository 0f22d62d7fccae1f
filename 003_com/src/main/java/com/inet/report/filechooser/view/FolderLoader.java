/*
 * Replaces the view's file lists from a folder. It copies the folder's files into view.files,
 * sorts them case-insensitively by display name, puts a second copy in view.cachedFiles and then
 * calls view.applyFilter. Without a folder, files stays null.
 */
package com.inet.report.filechooser.view;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads the content of a folder, sorts it by display name and applies the filter of the view.
 */
class FolderLoader extends AsyncCallback<Object, Integer> {

    final IFolder     folder;

    final PreviewView view;

    FolderLoader( PreviewView view, IFolder folder ) {
        this.view = view;
        this.folder = folder;
    }

    @Override
    public Object call() throws Exception {
        if( folder == null ) {
            view.files = null;
        } else {
            view.files = new ArrayList<IFile>();
            view.files.addAll( folder.getFiles() );
        }
        if( view.files != null ) {
            Collections.sort( view.files, new Comparator<IFile>() {

                @Override
                public int compare( IFile o1, IFile o2 ) {
                    return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
                }
            } );
        }
        // cachedFiles is replaced by a fresh list even when the folder is null, so in that case it
        // is empty rather than null.
        view.cachedFiles = new ArrayList<IFile>();
        if( view.files != null ) {
            view.cachedFiles.addAll( view.files );
        }
        view.applyFilter();
        return null;
    }

}
