package com.inet.report.repository.filechooser.tagging;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/* The model holding entries put in the TagComboBox with filtering for item text entered. <p>
 */
public class TagComboBoxModel extends DefaultComboBoxModel
{
	/**
	 * Holds every known tag in alternatives and shows only the ones matching the current filter.
	 */
	private static final long serialVersionUID = 1L;

	/** contains all tags independent of filters applied to model */
	private Vector<String> alternatives = new Vector<String>();

	/**
	 * Constructor for TagModel.
	 * @param tagStore
	 */
	public TagComboBoxModel(TagStore tagStore)
	{
		super();
		// Sorted once here ignoring case; tags added later are appended unsorted.
		alternatives.addAll(tagStore.getTags());

		// very plain sorting
		Collections.sort(alternatives, new Comparator<String>(){
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});

		filterItems("");
	}
	
	public void addTag(String tag) {
		// Case-sensitive duplicate check, unlike the filter.
		if (!alternatives.contains(tag)) {
			alternatives.add(tag);
		}
		// Resets any current filter so all entries show again.
		filterItems("");
	}
	/** creates model entries filtered by entry which delivers 
	 * all existing TagStore-entries which start with the given string, 
	 * can also called with emtpy string to show all entries
	 * @param entry to search in leading characters
	 */
	public void filterItems(String entry) 
	{
		removeAllElements();
		for (String item : alternatives) {
			// An empty entry matches every tag.
			if (item.toLowerCase().startsWith(entry.toLowerCase())) {
				insertElementAt(item, getSize());
			}
		}
	}

}
