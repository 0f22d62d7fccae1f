/*
 * Holds one entry of a TrueType cmap table: the platform and encoding IDs that identify a
 * character mapping, plus the offset of its subtable. The values are set only through the
 * package-private constructor, and CmapTable matches entries on the two IDs.
 */
package com.inet.font.truetype;

public class CmapSubtable
{

	private int platformId;

	private int encodingId;

	private int offset;

  //////////////////////////////////////////////////////////////////////////////

	CmapSubtable( int platformId, int encodingId, int offset )
	{
		this.platformId = platformId;
		this.encodingId = encodingId;
		this.offset = offset;
	}

  //////////////////////////////////////////////////////////////////////////////

	int getPlatformId()
	{
		return platformId;
	}

  //////////////////////////////////////////////////////////////////////////////

	int getEncodingId()
	{
		return encodingId;
	}

  //////////////////////////////////////////////////////////////////////////////

	int getOffset()
	{
		return offset;
	}
}
