package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.modules.repositorybrowser.FolderResourceListener;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.ContentPane;

/**
 * Interface for preview-view
 */
public interface PreviewView extends FolderResourceListener
{

    /**
     * get the content to display
     * 
     * @return the content-pane
     */
    public ContentPane getContentPane();

    /**
     * show the folder content
     * 
     * @param folder the folder
     */
    public void showFolder( CCFolder folder );

    /**
     * select a resource
     * 
     * @param resource resource to select
     */
    public void selectResource( CCResource resource );

}
