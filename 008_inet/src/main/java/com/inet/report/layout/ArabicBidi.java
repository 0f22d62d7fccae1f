package com.inet.report.layout;

import com.inet.lib.list.ObjectList;

/**
 * A class for reordering text with hebrew and arabic letters.
 *
 */
public class ArabicBidi
{
	/**
	 * Reorder a line completely.
	 * 
	 * @param line                   the string
	 * @param additionalLineLayout buffer that receives additional layout data
	 * @return the reordered string for display
	 */
	public static String reorder( String line, StringBuffer additionalLineLayout )
	{
		// Lines without Hebrew or Arabic characters are returned unchanged, so an empty or null
		// line comes back as given.
		if( line == null || line.length() == 0 || !containsRtl(line) )
			return line;

		return reorder( line, additionalLineLayout, true);
	}

	/**
	 * Reorder the runs in a line.
	 * 
	 * @param line        the string
	 * @param additionalLineLayout buffer that receives additional layout data
	 * @param mirror true to mirror mirrored characters
	 * @return the reordered string for display
	 */
	static public String reorder(String line, StringBuffer additionalLineLayout, boolean mirror )
	{
		if( line == null || line.length() == 0 || !containsRtl(line) )
			return line;

		// Levels are resolved once for the whole line and must give exactly one level per
		// character, or the runs below would index past the text.
		BidiResolver resolver = new BidiResolver( line, (byte)-1 );
		byte[] levels = resolver.resolveLevels();
		if( levels.length != line.length() )
			throw new RuntimeException("invalid level data");

		// segmentate the text string into runs
		ObjectList runs = new ObjectList();
		int startOfRun = 0;
		while (startOfRun < levels.length)
		{
			// A run counts as Arabic if any character in it falls in the Arabic block, so
			// Hebrew-only runs stay plain text segments.
			boolean isrtl = isArabic( line.charAt(startOfRun) );
			int level = levels[startOfRun];
			int endOfRun = startOfRun + 1;
			// A run is a maximal stretch of characters at the same level, e.g. levels 0,0,1,1,0
			// give three runs.
			while (endOfRun < levels.length && levels[endOfRun] == level )
			{
				if( !isrtl )
					isrtl = isArabic(line.charAt(endOfRun));
				endOfRun++;
			}

			addRun(startOfRun, endOfRun, level, isrtl, line, runs, mirror);

			startOfRun = endOfRun;
		}

		// pass all arabic runs to the additional buffer
		if( runs != null )
		{
			for( int i = 0; i < runs.size(); i++ )
			{
				Object o = runs.elementAt( i );
				if( o instanceof RtlRun )
				{
					if( mirror )
						((RtlRun)o).appendReversed( additionalLineLayout );
					else
						((RtlRun)o).appendPlain( additionalLineLayout );
				}
			}
		}

		// reorder the objects inside 
		int highest = maxLevel(runs);
		TextSegment cur = null;
		// Working from the highest level down, neighbouring runs at the current level are merged,
		// reversed when mirroring, and lowered by one. A level-2 run inside level 1 is therefore
		// reversed twice.
		for( int level = highest; level > 0; level--)
		{
			for( int i=0; i < runs.size(); i++ )
			{
				TextSegment seg = (TextSegment)runs.elementAt( i );
				if( seg == null )
					continue;
				
				if( seg.index == level ) 
				{
					// a run to collect
					if( cur != null )
					{
						cur.appendText( seg );
						// The merged run is nulled out rather than removed, so indexes stay stable
						// during this pass. Null entries are skipped later.
						runs.setElementAt( null, i );
					}
					else
						cur = seg;
				}
				else
				{
					// no run
					if( cur != null )
					{
						if( mirror )
							cur.reverse();
						cur.index--; // go down one level
						cur = null;
					}
					// ignore any items in the collection
				}
			}
			// A collected group that reaches the end of the list still has to be reversed and
			// lowered.
			if( cur != null )
			{
				if( mirror )
					cur.reverse();
				cur.index--; // go down one level
				cur = null;
			}
		}

		// store all reorderd strings of the collection
		StringBuffer newLine = new StringBuffer();
		for( int i=0; i < runs.size(); i++ )
		{
			TextSegment seg = (TextSegment)runs.elementAt( i );
			if(seg != null)
				seg.appendTo(newLine, additionalLineLayout);
		}

		return newLine.toString();
	}

	/**
	 * Reorder a line completely.
	 *
	 * @param line the string
	 * @return the reordered string for display
	 */
	public static String reorderText(String line)
	{
		return reorder( line, null );
	}

	/**
	 * Check if a char is a arabic letter.
	 *
	 * @param c char to check
	 * @return true if char is arabic
	 */
	private static boolean isArabic( char c )
	{
		if( c >= 0x0600 && c <= 0x06FF )
			return true;
		return false;
	}

	/**
	 * Check if a string contains a rtl letter.
	 *
	 * @param s string to check
	 * @return true if the string contains a hebrew or arabic char
	 */
	public static boolean containsRtl( String s )
	{
		for( int i=0; i<s.length(); i++ )
		{
			if( isRtl( s.charAt( i ) ) )
				return true;
		}
		return false;
	}

	/**
	 * Check if a char is a rtl letter.
	 *
	 * @param c char to check
	 * @return true if char is hebrew or arabic
	 */
	private static boolean isRtl( char c )
	{
		if( c >= 0x0590 && c <= 0x06FF )
			return true;
		return false;
	}

	/**
	 * add a run to the segmentation arrays
	 * @param startOfRun start of the run
	 * @param endOfRun end of the run
	 * @param explicitLevel the level of the run
	 * @param isrtl is it a rtl run
	 * @param line the current line of strings
	 * @param runs the runs - will be extended with the new run
	 * @param mirror true to mirror the characters of odd level runs
	 */
	private static void addRun(int startOfRun, int endOfRun, int explicitLevel, boolean isrtl, String line, ObjectList runs, boolean mirror )
	{
		if( runs == null )
			throw new IllegalArgumentException("run list is null");
		if( startOfRun >= endOfRun ) return;
		// Only odd (right-to-left) levels get mirrored characters.
		boolean mir = mirror && ( (explicitLevel % 2) != 0 );
		StringBuffer old = new StringBuffer( endOfRun - startOfRun );
		for( int i=startOfRun; i < endOfRun; i++ )
		{
			char c = line.charAt( i );
			if( mir )
				c = BidiResolver.mirror(c);
			old.append( c );

		}
		runs.addElement( isrtl ? new RtlRun(old, explicitLevel) : new TextSegment(old, explicitLevel) );
	}

	/**
	 * get the maximum level of the segmentation tree
	 * @param runs the list of runs
	 * @return the highest level
	 */
	private static int maxLevel( ObjectList runs )
	{
		// Starts at zero, so an all-level-0 line skips the reordering loop entirely.
		int high = 0;
		for( int i=0; i < runs.size(); i++ )
		{
			TextSegment seg = (TextSegment)runs.elementAt( i );
			if( seg.index > high )
				high = seg.index;
		}
		return high;
	}
}
