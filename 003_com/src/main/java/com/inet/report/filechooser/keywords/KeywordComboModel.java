package com.inet.report.filechooser.keywords;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * <p>
 * Model which holds the data for the keyword combo box.
 * The combo box contains the list of all keywords from the selected root folder
 * and it supports automatic filtering to find and select a specific keyword.
 * <br>
 * </p>
 *
 */
public class KeywordComboModel extends DefaultComboBoxModel {

	private static final long serialVersionUID = 1L;

	private Vector<String> keywords = new Vector<String>();
	
	private final KeywordSource source;
	
	public KeywordComboModel(final KeywordSource source) {
		
		this.source = source;
		
		// If the source has not loaded yet, the model registers and is filled later by the source.
		if (source.isLoaded()) {
			
			keywords.addAll(source.getTags());
		} else {
			source.registerModel(this);
		}

		// Keywords are sorted case insensitively, so "apple" comes before "Banana".
		Collections.sort(keywords, new Comparator<String>() {
			
			public int compare(String s1, String s2) {
				
				return s1.compareToIgnoreCase(s2);
			}
		});
		
		filterKeywords("");
	}

	public void addKeyword(String keyword) {
		
		// The duplicate check is case sensitive, so "Tag" and "tag" are both kept; new keywords
		// are appended after the sorted ones.
		if (!keywords.contains(keyword)) {
			keywords.add(keyword);
			source.addKeyword(keyword);
		}
		filterKeywords("");
	}

	/**
	 * Keeps keywords starting with the text, ignoring case; an empty text shows all.
	 */
	public void filterKeywords(String text) {
		
		removeAllElements();
		for (String k : keywords) {
			if (k.toLowerCase().startsWith(text.toLowerCase())) {
				insertElementAt(k, getSize());
			}
		}
	}
}
