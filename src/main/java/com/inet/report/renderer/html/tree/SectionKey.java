package com.inet.report.renderer.html.tree;

/**
 * Hands out sections with names unique per key. The first gets the base name, later ones base_1,
 * base_2 and so on.
 */
public class SectionKey {
	private String baseName;
	private int count;
	private int level;
	private boolean pinned;
	private boolean dirty;

	public SectionKey(String baseName, int level) {
		this.baseName = baseName;
		this.level = level;
	}

	public String getBaseName() {
		return baseName;
	}

	/**
	 * Creates a new {@link TreeSection}.
	 * 
	 * @param pinned the pinned state of the created section.
	 * @param parent the parent section, can be null.
	 * @return section instance.
	 */
	public TreeSection createSection(boolean pinned, TreeSection parent) {
		// Overwritten on every call, so the key's flag follows its most recent section.
		this.pinned = pinned;
		String name = getUniqueName();
		String id = buildUniqueName();
		// Incremented after both names are built, so the suffix starts at 1 with the second
		// section.
		count++;
		return new TreeSection(this, name, id, parent, pinned);
	}

	public String getUniqueName() {
		return count != 0 ? baseName + "_" + count : baseName;
	}

	private String buildUniqueName() {
		return count != 0 ? baseName + "_" + count : baseName;
	}

	void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	boolean isPinned() {
		return pinned;
	}

	boolean isDirty() {
		return dirty;
	}
}
