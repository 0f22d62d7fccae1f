/*
 * Holds one cmap subtable entry: its platform ID, its specific encoding ID and its offset, all
 * fixed at construction.
 */
package com.inet.font.truetype;

public class CmapSubTableInfo {

	/**
	 * Wildcard for the specific ID in searches.
	 */
	public static final int ANY_ID = -1;

	private int platformId;

	private int specificId;

	private int offset;

	CmapSubTableInfo(final int platformID, final int specificID, final int offset) {
		this.platformId = platformID;
		this.specificId = specificID;
		this.offset = offset;
	}

	int getPlatformId() {
		return platformId;
	}

	int getSpecificId() {
		return specificId;
	}

	int getOffset() {
		return offset;
	}
}
