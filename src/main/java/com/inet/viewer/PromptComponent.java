package com.inet.viewer;

import javax.swing.JPanel;

/**
 * Interface for a prompt panel in the prompt dialog.
 */
interface PromptComponent {

	/**
	 * Get the title of the prompt panel.
	 * 
	 * @return the title
	 */
	String getTitle();

	/**
	 * Get the panel component of the prompt dialog.
	 * 
	 * @return the panel
	 */
	JPanel getPanel();
}
