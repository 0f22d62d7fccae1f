package com.inet.font.unicode;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonData
public class UnicodeCharBlockGroupList implements UnicodeRange {

	private final static int INTERVAL_SIZE_BITS = 32;

	private List<Integer> blockGroupList;

	private int groupIDWithMaxFrequentOccurence;

	private UnicodeCharBlockGroupList() {

	}

	private UnicodeCharBlockGroupList( @Nonnull List<Integer> blockGroupList ) {

		this.blockGroupList = blockGroupList;
	}

	private void setGroupIdWithMaxFrequentOccurence( int maxOccurenceId ) {

		this.groupIDWithMaxFrequentOccurence = maxOccurenceId;
	}

	/**
	 * Max occurence groupID
	 * 
	 * @return the Max occurence groupID
	 */
	public int getGroupIdWithMaxFrequentOccurence() {

		return this.groupIDWithMaxFrequentOccurence;
	}

	/**
	 * Get the UnicodeCharGroup from unicodePlaneIntervals
	 * 
	 * Every set bit of the intervals adds the group id
	 * (interval index * 32 + bit position) to the list.
	 * 
	 * @param unicodeIntervals an array of {@code int} in the format specified
	 *            above
	 * 
	 * @return UnicodeCharGroup
	 */

	@Nonnull
	public static UnicodeCharBlockGroupList getUnicodeCharBlockGroupList( @Nonnull int[] unicodeIntervals ) {

		List<Integer> list = new ArrayList<Integer>();
		int index = 0;
		for( int i = 0; i < unicodeIntervals.length; i++ ) {
			int interval = unicodeIntervals[i];

			// The unsigned shift makes bit 31 terminate the loop. A signed shift would keep
			// interval negative and loop forever.
			for( int bit = 0; interval != 0; bit++ ) {
				if( ( interval & 1 ) == 1 ) {
					list.add( index + bit );
				}

				interval >>>= 1;
			}
			index += INTERVAL_SIZE_BITS;
		}
		return new UnicodeCharBlockGroupList( list );
	}

	/**
	 * Checks if this list contains the specified range.
	 * 
	 * @param ur if it is {@code UnicodeBlock} then its group id must be
	 *            contained; for {@code UnicodeCharBlockGroupList} checks
	 *            {@code this.blockGroupList.containsAll(ur.blockGroupList)}
	 * 
	 * @return true if this list contains the specified range, otherwise false
	 */
	@Override
	public boolean contains( UnicodeRange ur ) {

		if( ur instanceof UnicodeBlock ) {

			return this.blockGroupList.contains( ((UnicodeBlock)ur).getGroupId() );
		} else if( ur instanceof UnicodeCharBlockGroupList ) {

			return this.blockGroupList.containsAll( ((UnicodeCharBlockGroupList)ur).blockGroupList );
		}
		return false;
	}

	/**
	 * 
	 * Get the {@code UnicodeCharBlockGroupList} with the Max Occurence Group ID,
	 * from the {@code String} given.
	 * 
	 * @param str input {@code String} .
	 * @return {@code UnicodeCharBlockGroupList} .
	 */
	public static UnicodeCharBlockGroupList getUnicodeCharBlockGroupList( String str ) {

		final int UnicodeGroupSize = 128;

		int sortedGroupedBlocks[] = new int[UnicodeGroupSize];
		int groupIdWithMaxFrequentOccurence = 0;
		int tempmax = 0;
		List<Integer> listGroupIds = new ArrayList<Integer>();

		int cnt = 0;
		int strLen = str.length();
		int codepoint;
		int j;

		for( int i = 0; i < strLen; i++ ) {
			char c = str.charAt( i );
			// A high surrogate at the last position is treated as a single char.
			if( i < strLen - 1 && Character.isHighSurrogate( c ) ) {
				codepoint = Character.toCodePoint( c, str.charAt( ++i ) );
			} else {
				codepoint = (int)c;
			}

			j = UnicodeBlock.forCodePoint( codepoint ).getGroupId();
			// Groups at or above RESERVED1 are neither listed nor counted. The counting array
			// holds 128 groups, so every counted ID must be below 128.
			if( j < UnicodeBlock.RESERVED1.getGroupId() ) {

				if( !listGroupIds.contains( j ) ) {
					listGroupIds.add( j );
				}
				sortedGroupedBlocks[j]++;
			}
		}

		for( int i = 0; i < UnicodeGroupSize; i++ ) {
			if( sortedGroupedBlocks[i] > tempmax ) {
				groupIdWithMaxFrequentOccurence = i;
				tempmax = sortedGroupedBlocks[i];
			}
		}

		UnicodeCharBlockGroupList ucbgl = new UnicodeCharBlockGroupList( listGroupIds );
		ucbgl.setGroupIdWithMaxFrequentOccurence( groupIdWithMaxFrequentOccurence );

		return ucbgl;
	}

	/**
	 * Returns one block per code point, in string order, keeping duplicates.
	 */
	public static List<UnicodeBlock> getUnicodeCharBlocksWithDuplicates( String str ) {

		List<UnicodeBlock> listBlocks = new ArrayList<>();

		int cnt = 0;
		int strLen = str.length();
		int codepoint;

		for( int i = 0; i < strLen; i++ ) {
			char c = str.charAt( i );
			if( i < strLen - 1 && Character.isHighSurrogate( c ) ) {
				codepoint = Character.toCodePoint( c, str.charAt( ++i ) );
			} else {
				codepoint = (int)c;
			}

			listBlocks.add( UnicodeBlock.forCodePoint( codepoint ) );
		}

		return listBlocks;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		return blockGroupList.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj ) {

		// Equality depends on list order, so the same IDs in a different order are not equal.
		if( this == obj ) {
			return true;
		}
		if( !(obj instanceof UnicodeCharBlockGroupList) ) {
			return false;
		}
		UnicodeCharBlockGroupList other = (UnicodeCharBlockGroupList)obj;

		return other.blockGroupList.equals( this.blockGroupList );
	}

	public List<Integer> getListOfUnicodeRanges() {

		return blockGroupList;
	}

	public void addID( int unicodeInterval ) {

		blockGroupList.add( unicodeInterval );
	}

}
