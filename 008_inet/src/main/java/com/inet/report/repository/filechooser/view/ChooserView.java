package com.inet.report.repository.filechooser.view;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.FileSelectionListener;

import javax.swing.JPanel;

/**
 * Interface that defines a view for the resource chooser.
 * 
 */
public interface ChooserView extends FileSelectionListener {

	/**
	 * Returns the panel of this view. The returned panel gets displayed by the
	 * {@code ResourceView}
	 * 
	 * @return the panel of this container
	 */
	JPanel getPanel();

	/**
	 * Assures that the content of this view gets refreshed with this folder.
	 * 
	 * @param folder
	 *            the folder whose content is going to be shown in this view.
	 */
	void setFolder(DavFolder folder);

	/**
	 * Filters the resources shown in this view.
	 * 
	 * @param string
	 *            the filter term
	 */
	void setFilter(String string);

}
