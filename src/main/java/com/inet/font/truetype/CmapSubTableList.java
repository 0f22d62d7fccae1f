/*
 * Collects the cmap subtable entries of a font in the order they are added, and picks one of them
 * by a fixed preference of platform and specific IDs. addSubTable fills the list before
 * selectSubTable is called. The selection is null when none of the preferred pairs is present.
 */
package com.inet.font.truetype;

import com.inet.logging.LogManager;

import java.util.LinkedList;
import java.util.List;

public class CmapSubTableList {

	private CmapSubTableInfo selectedSubTable;

	private List<CmapSubTableInfo> subTables;

	public CmapSubTableList() {
		subTables = new LinkedList<CmapSubTableInfo>();
	}

	void addSubTable(final int platformId, final int specificId, final int offset) {
		subTables.add(new CmapSubTableInfo(platformId, specificId, offset));
	}

	/**
	 * Returns the first added entry that matches, so among duplicates the earliest one wins;
	 * returns null if none match.
	 */
	private CmapSubTableInfo findSubTable(final int platformId, final int specificId) {
		for (CmapSubTableInfo subtable : subTables) {
			if ((subtable.getPlatformId() == platformId)
					&& (specificId == CmapSubTableInfo.ANY_ID || specificId == subtable.getSpecificId())) {
				return subtable;
			}
		}
		return null;
	}

	CmapSubTableInfo selectSubTable() {
		if (selectedSubTable != null) {
			return selectedSubTable;
		}

		// Preference order: platform 3 with specific ID 10, then 1, then 0; then platform 1 with
		// 0; then platform 0 with any specific ID.
		CmapSubTableInfo cmapSubTable = findSubTable(3, 10);
		if (cmapSubTable == null) {
			cmapSubTable = findSubTable(3, 1);
		}
		if (cmapSubTable == null) {
			cmapSubTable = findSubTable(3, 0);
		}
		if (cmapSubTable == null) {
			cmapSubTable = findSubTable(1, 0);
		}
		if (cmapSubTable == null) {
			cmapSubTable = findSubTable(0, CmapSubTableInfo.ANY_ID);
		}

		// Every entry is logged as unsupported before null is returned.
		if (cmapSubTable == null) {
			for (CmapSubTableInfo sub : subTables) {
				LogManager.getApplicationLogger().error(
						"character mapping with platformID " + sub.getPlatformId() + ", and specific encoding "
								+ sub.getSpecificId() + " is not supported");
			}
		}

		return cmapSubTable;
	}
}
