package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.SelectionListener;

import javax.swing.JPanel;

/**
 * Base interface for a file view.
 */
public interface FileView extends SelectionListener {

  /**
   * @return a gui representation for the view.
   */
  public JPanel getPanel();

  /**
   * Shows the content of a folder.
   * 
   * @param folder the current folder
   * @param ignorePreview whether preview loading is skipped
   */
  public void showFolder( IFolder folder, boolean ignorePreview );

  /**
   * Shows the content of a file
   * 
   * @param file the current file
   */
  public void showFile( IFile file );

  /**
   * Refreshes the current view
   */
  public void refresh();

}
