package com.inet.report.repository.filechooser.manage;

/**
 * Check if the input of <code>InputDialog</code> is valid.
 */
public interface InputValidator {
	
	/**
	 * Returns an error message to show, or null when the input is accepted.
	 */
	public String validate(Object obj);

}
