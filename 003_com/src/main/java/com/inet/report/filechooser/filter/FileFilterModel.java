/*
 * Holds the file filters offered to the user, the currently selected filter and a wildcard name
 * pattern. Changing the selected filter or the pattern calls onFilterChanged on every registered
 * listener, and listeners then read the new state through the getters. Listeners sit in a HashSet,
 * so adding the same listener twice has no effect and the order of notification is not fixed.
 * getFileFilters returns the live list, so callers that change it change the model.
 */
package com.inet.report.filechooser.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

public class FileFilterModel {

	private List<FileFilter> fileFilters = new ArrayList<FileFilter>();
	
	private Set<FilterChangeListener> listeners = new HashSet<FilterChangeListener>();

	private FileFilter selectedFilter;
	private String pattern;

	public void addFilterListener(FilterChangeListener listener) {
		listeners.add(listener);
	}

	public void removeFilterListener(FilterChangeListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners() {
		for (FilterChangeListener listener : listeners) {
			listener.onFilterChanged();
		}
	}

	public void addFileFilter(FileFilter fileFilter) {
		fileFilters.add(fileFilter);
	}

	public List<FileFilter> getFileFilters() {
		return fileFilters;
	}

	public void setSelectedFilter(FileFilter fileFilter) {
		selectedFilter = fileFilter;
		notifyListeners();
	}

	public FileFilter getSelectedFilter() {
		return selectedFilter;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
		notifyListeners();
	}

	public String getPattern() {
		return pattern;
	}
	
	/**
	 * Returns a regex for the wildcard pattern.
	 * 
	 * The resulting regex is case insensitive.
	 * 
	 * @return pattern in a regex like format.
	 */
	public String getRegexPattern() {
		// Null and empty patterns are returned unchanged. Otherwise the pattern is quoted and each
		// wildcard ends the literal run: "a*.rpt" becomes "(?i)\Qa\E.*\Q.rpt\E". Here "*" matches
		// any run of characters and "?" matches zero or one character.
		if (pattern != null && pattern.length() > 0) {
			String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.?\\Q"); //$NON-NLS-1$ //$NON-NLS-2$
			return "(?i)" + regex; //$NON-NLS-1$
		} else {
			return pattern;
		}
	}
}
