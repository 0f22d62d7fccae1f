package com.inet.report.config.gui.widget;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import com.inet.report.config.i18n.Messages;

/**
 * Models a list of ip ranges and ips to be allowed / blocked
 */
public class IPFilterModel extends DefaultTableModel{
 
    /** Type of entry which represents an allowed ip */ 
	static final int ENTRY_TYPE_ALLOW_SINGLE = 0;
	/** Type of entry which represents an blocked ip */ 
	static final int ENTRY_TYPE_BLOCK_SINGLE = 1;
	/** Type of entry which represents an allowed range of ips */ 
	static final int ENTRY_TYPE_ALLOW_RANGE = 2;
	
	// structure for each entry, covering range and single ips
	static class Entry{
		/**
		 * The type is one of the ENTRY_TYPE constants. setType clears the second part for
		 * non-range types. Both parts pass through normalize on every write, so comparisons run
		 * against the normalized form.
		 */
		private int type;
		private String first;
        private String second;

		/**
		 * Ctor for an entry.
		 * @param type the entry type.
		 * @param first the entry.
		 * @param second the second entry.
		 */
		public Entry(final int type, final String first, final String second) {
			this.type = type;
			setFirst(first);
			setSecond(second);
		}
		
		/**
		 * Produce a string representing this entry in the filter property.
		 * 
		 * @return A string to be used in filter property.
		 */
		public String toPropertyString() {
			// Property forms: allow "a", block "-a", range "a-b" with no spaces;
			// IPFilterModel.initialize reads these same forms back.
			switch (getType()) {
			case ENTRY_TYPE_BLOCK_SINGLE:
				return "-"+getFirst();
			case ENTRY_TYPE_ALLOW_RANGE:
				return getFirst()+"-"+getSecond();
			default:
				return getFirst();
			}
		}

		/**
		 * Set the type.
		 * In case the type is not a range, the second part is cleared.
		 * @param type the type
		 */
		public void setType(final int type) {
			this.type = type;
			// The second part is kept only for ranges, so a changed type cannot leave a range end
			// behind.
			if (type != ENTRY_TYPE_ALLOW_RANGE) {
				this.setSecond(null);
			}
		}

		/**
		 * Get the type.
		 *
		 * @return the type
		 */
		public int getType() {
			return type;
		}

		/**
		 * Set the first part of the entry.
		 *
		 * @param entry a part of the range
		 */
		public void setFirst(final String entry) {
			this.first = Entry.normalize(entry);
		}

		/**
		 * Get the first part of the entry.
		 * @return The first part of the entry.
		 */
		public String getFirst() {
			return first;
		}

		/**
		 * Set the second part of the range.
		 *
		 * @param entry the second part of the range
		 */
		public void setSecond(final String entry) {
			this.second = Entry.normalize(entry);
		}
		/*
		 * normalize ipv6 entries.
		 */
		private static String normalize(String text) {
			if (text == null) {
				return null;
			}
			if (text.contains(":")) {
				// Only text with a colon (IPv6) is changed. The colon in front lets the first
				// group match too and is cut off again. Up to three leading zeros are stripped
				// from each group, but one digit is always kept, e.g. "fe80:0000:0db8" becomes
				// "fe80:0:db8". A run of seven single-zero groups between colons is then replaced
				// with ":::".
				text = (":" + text).replaceAll(":(0){1,3}(?!\\:)(?=.)", ":").replace(":0:0:0:0:0:0:0:", ":::").substring(1);
			}
			return text;
		}

		/**
		 * Get the second part of the range.
		 *
		 * @return the range
		 */
		public String getSecond() {
			return second;
		}
	}
	
	private List<Entry> entries = new ArrayList<Entry>();
	
	/**
	 * Initialize entries from a string representation of a filter property.
	 * 
	 * @param ipfilterProperty the filter property string
	 */
	public void initialize(String ipfilterProperty) {
		clearEntries();
		// The property is a comma separated list whose chunks take the forms written by
		// Entry.toPropertyString; surrounding spaces are allowed.
		String[] splitted = ipfilterProperty.split(",");
		for (String propChunk : splitted) {
			if (propChunk.trim().startsWith("-")) {
				addEntry(IPFilterModel.ENTRY_TYPE_BLOCK_SINGLE, propChunk.trim().substring(1));
			} else {
				// Only exactly two parts make a range; a chunk with more hyphens is kept whole as
				// a single allow entry.
				String[] split = propChunk.split("\\s*-\\s*");
				if (split.length == 2) {
					addRangeEntry(IPFilterModel.ENTRY_TYPE_ALLOW_RANGE, split[0].trim(), split[1].trim());
				} else {
					addEntry(IPFilterModel.ENTRY_TYPE_ALLOW_SINGLE, propChunk.trim());
				}
			}
		}
	}
	
	/**
	 * Generate a string representation of entries to be consumed by filter property of output component.
	 * 
	 * @return the string representation.
	 */
	public String toPropertyString() {
		StringBuilder sb = new StringBuilder();
		for (Entry entry : entries) {
			sb.append(entry.toPropertyString());
			sb.append(",");
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	
	/**
	 * Add an entry.
	 * @param type The entry type.
	 * @param entry the entry
	 */
	void addEntry(int type, String entry) {
		this.entries.add(new Entry(type, entry.trim(), null));
		fireTableDataChanged();
	}

	/**
	 * Update an entry.
	 * @param index the index
	 * @param type the new type
	 * @param entry a part of th range
	 */
	void updateEntry(int index, int type, String entry) {
		Entry e = this.entries.get(index);
		e.setType(type);
		e.setFirst(entry.trim());
		fireTableDataChanged();
	}

	/**
	 * Add a range entry.
	 *
	 * @param type the entry type
	 * @param from from
	 * @param to to
	 */
	void addRangeEntry(int type, String from, String to) {
		this.entries.add(new Entry(type, from.trim(), to.trim()));
		fireTableDataChanged();
	}

	/**
	 * Update a range entry.
	 *
	 * @param index the index
	 * @param type the type
	 * @param from from range
	 * @param to to range
	 */
	void updateRangeEntry(int index, int type, String from, String to) {
		Entry e = this.entries.get(index);
		e.setType(type);
		e.setFirst(from.trim());
		e.setSecond(to.trim());
		fireTableDataChanged();
	}

	/**
	 * Get an entry.
	 *
	 * @param index the index
	 * @return an entry
	 */
	Entry getEntry(int index) {
		return this.entries.get(index);
	}

	/**
	 * Remove an entry.
	 *
	 * @param index the index
	 */
	void removeEntry(int index) {
		this.entries.remove(index);
		fireTableDataChanged();
	}

	/**
	 * Clear all entries.
	 */
	void clearEntries() {
		this.entries.clear();
		fireTableDataChanged();
	}

	/**
	 * check for an item with that ip range.
	 * @param from the first entry
	 * @param to the second entry
	 * @return true if the range has already been added
	 */
	boolean containsRangeEntry(String from, String to) {
		for (int i=0; i<size(); i++) {
			Entry e = getEntry(i);
			if (e.getType() != IPFilterModel.ENTRY_TYPE_ALLOW_RANGE) {// this is no range
				continue;
			}
			String configuredFrom = e.getFirst();
			String configuredTo = e.getSecond();
			// The arguments are normalized the same way as the stored parts, so IPv6 text that
			// differs only in leading zeros still counts as a duplicate.
			if (configuredFrom != null && configuredFrom.equals(Entry.normalize(from))
					&& configuredTo != null && configuredTo.equals(Entry.normalize(to))) {
				return true;
			}
		}
		return false;
	}

    /**
     * check for an item with that ip.
     * @param value the entry to check
     * @return true if the entry has already been added
     */
    public boolean containsSingleEntry(String value) {
        for (int i=0; i<size(); i++) {
            Entry e = getEntry(i);
            // Allow and block single entries are both checked, so one address cannot be both
            // allowed and blocked.
            if (e.getType() == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE) {// skip ranges
                continue;
            }
            String configuredFrom = e.getFirst();
            if (configuredFrom.equals(Entry.normalize(value))) {
                return true;
            }
        }
        return false;
    }	

	/**
	 * Get the size.
	 * @return The size
	 */
	int size() {
		return entries == null ? 0 : entries.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() {
		return size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount() {
		return 3;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("rawtypes")
    @Override
	public Class getColumnClass(int columnIndex) {
		return getValueAt(0, columnIndex).getClass();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return Messages.getMsg("IPFilterPanel.typeHeader");
		case 1:
			return Messages.getMsg("IPFilterPanel.addressHeader");
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Entry entry = getEntry(rowIndex);
		switch (columnIndex) {
		case 0:// Type
			// Column 0 holds the Integer type; the renderers and the type editor in
			// IPFilterComponentPanel rely on this.
			return entry.getType();
		case 1:
			if (entry.getType() == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE) {
				// Ranges appear as "from - to"; setValueAt and the panel's selection listener
				// split this text on the hyphen.
				return entry.getFirst() + " - " + entry.getSecond();// just an Entry, or a range
			}
			return entry.getFirst();
		case 2://button
			// Placeholder for the delete button column, which is drawn by its own renderer.
			return "D";
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		Entry entry = getEntry(rowIndex);
		switch (columnIndex) {
		case 0:// Type
			int newType = ((Integer) aValue).intValue();
			// Switching to a range seeds the end with the start, giving a range of one address;
			// switching away drops the end.
			if (newType != ENTRY_TYPE_ALLOW_RANGE) { //unset previous ranges second entry
				entry.setSecond(null);
			} else {
				if (entry.getType() != ENTRY_TYPE_ALLOW_RANGE) { //generate a new range entry
					entry.setSecond(entry.getFirst());
				}
			}
			entry.setType(newType);
			break;
		case 1:
			// Range text without a hyphen gives a range of one address.
			if (entry.getType() == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE) {
				String[] split = ((String) aValue).split("\\s*-\\s*");
				entry.setFirst(split[0].trim());
				entry.setSecond(split.length > 1 ? split[1].trim() : split[0].trim());
			} else {
				entry.setFirst(((String)aValue).trim());
			}
			break;
		}
		fireTableDataChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		// Every column of an existing row is editable, including the delete button column, whose
		// editor handles the click.
		return row < size();
	}
}
