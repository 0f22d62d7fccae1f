package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.report.repository.CCResource;

import java.io.Serializable;
import java.util.List;

/**
 * This interface represents the listener for resource events in a repository.
 */
public interface ResourceListener extends Serializable
{

    /**
     * Method invoked when the resources of a folder are loaded.
     * 
     * @param resources the files of the folder.
     */
    public void onResourcesLoaded( List<CCResource> resources );

    /**
     * Method invoked when the resources of the current folder are cleared.
     */
    public void onResourcesCleared();
}
