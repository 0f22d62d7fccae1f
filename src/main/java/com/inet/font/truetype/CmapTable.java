/*
 * Collects the cmap subtable entries of a TrueType font and picks the one used for character
 * lookup. getBestSubtable prefers Windows Unicode BMP (3,1), then Windows Symbol (3,0), then
 * Macintosh Roman (1,0), then any entry on Unicode platform 0, and takes the first match in
 * insertion order.
 */
package com.inet.font.truetype;

import com.inet.logging.LogManager;

import java.util.LinkedList;
import java.util.List;

/**
 * cmap table API class
 */
public class CmapTable
{

	private CmapSubtable selected;

	private List<CmapSubtable> subtables;

  //////////////////////////////////////////////////////////////////////////////

	public CmapTable()
	{
		subtables = new LinkedList<CmapSubtable>();
	}

  //////////////////////////////////////////////////////////////////////////////

	void addSubtable( int platformId, int encodingId, int offset )
	{
		subtables.add( new CmapSubtable( platformId, encodingId, offset ) );
	}

  //////////////////////////////////////////////////////////////////////////////

	private CmapSubtable findSubtable( int platformId, int encodingId )
	{
		for( CmapSubtable st : subtables )
		{

			if( st.getPlatformId() == platformId )
			{

				// An encodingId of -1 accepts any encoding of the platform.
				if( encodingId == -1 ||
					encodingId == st.getEncodingId() )return st;
			}
		}

		return null;
	}

  //////////////////////////////////////////////////////////////////////////////

	CmapSubtable getBestSubtable()
	{

		if( selected != null )return selected;

		CmapSubtable best = null;

		// When none of the four choices is present, each entry is logged as unsupported and null
		// is returned.
		if( (best = findSubtable( 3, 1 )) == null )
			if( (best = findSubtable( 3, 0 )) == null )
				if( (best = findSubtable( 1, 0 )) == null )
        			if( (best = findSubtable( 0, -1 )) == null )
      			{

					for( CmapSubtable st : subtables )
					{

        				LogManager.getApplicationLogger().error(
        					"character mapping with platformID " +
	        				st.getPlatformId() + ", and specific encoding " +
	        				st.getEncodingId() + " is not supported" );
					}
        		}

		return best;
	}
}
