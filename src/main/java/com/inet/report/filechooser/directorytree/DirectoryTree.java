package com.inet.report.filechooser.directorytree;

/**
 * Interface for a component that displays folders.
 *
 */
public interface DirectoryTree
{

    /**
     * Called when refreshing the folder tree.
     */
    public void onRefresh();

}
