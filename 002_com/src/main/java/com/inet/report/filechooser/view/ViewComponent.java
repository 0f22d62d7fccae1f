package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.SelectionListener;

import javax.swing.JPanel;

/**
 * A view component to show files and folders.
 * 
 */
public interface ViewComponent extends SelectionListener
{

    /**
     * @return the panel
     */
    public JPanel getPanel();

    /**
     * Sets the current folder.
     * 
     * @param folder the current folder
     * @param force true, to force setting the folder
     */
    public void setFolder( IFolder folder, boolean force );

    /**
     * Reloads the current folder.
     */
    public void refresh();
}
