package com.inet.font.unicode;

import java.util.List;

import javax.annotation.Nonnull;

public class CharBlockCollector {

	private CharFilter filter;

	/**
	 * 
	 * @param charactersToCollect
	 * @param charfilter Filter to exclude char
	 */
	public CharBlockCollector( UnicodeCharBlockGroupList charactersToCollect, CharFilter charfilter ) {

		this.filter = charfilter;
	}

	/**
	 * collect all block from the blockGroupList, that are accepted by charfilter
	 * 
	 * @param blockGroupList list of block
	 * @param blocks The filtered list of block are added here
	 */
	public void collectBlocks( UnicodeCharBlockGroupList blockGroupList, @Nonnull List<UnicodeBlock> blocks ) {

		List<Integer> l = blockGroupList.getListOfUnicodeRanges();
		for( int j = 0; j < l.size(); j++ ) {
			Integer i = l.get( j );
			if( i == null ) {
				break;
			}

			int intervalNumber = i;
			CharFilter cf = null;
			if( hasSpecialBlock( intervalNumber ) ) {
				cf = filter;
			}
			addBlocks( intervalNumber, blocks, cf );
		}
	}

	/**
	 * return true, if there's at least one special block belonging to the interval
	 * 
	 * @param intervalNumber
	 * @return true, if there's at least one special block belonging to the interval
	 */
	public static boolean hasSpecialBlock( int intervalNumber ) {

		// Stops at the first missing block key, which assumes each group's blocks are numbered
		// without gaps.
		for( int i = 0; i < UnicodeBlock.BLOCKS_PER_GROUP; i++ ) {
			UnicodeBlock ub = UnicodeBlock.forBlockKey( UnicodeBlock.blockKey( intervalNumber, i ) );
			if( ub == null ) {
				break;
			}
			if( ub.isSpecial() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * add accepted blocks to blocks
	 * 
	 * @param intervalNumber
	 * @param blocks
	 * @param cf
	 */
	public void addBlocks( int intervalNumber, @Nonnull List<UnicodeBlock> blocks, CharFilter cf ) {

		for( int i = 0; i < UnicodeBlock.BLOCKS_PER_GROUP; i++ ) {
			UnicodeBlock ub = UnicodeBlock.forBlockKey( UnicodeBlock.blockKey( intervalNumber, i ) );
			if( ub == null ) {
				break;
			}
			if( cf == null ) {
				blocks.add( ub );
				continue;
			}
			if( !cf.isActive() ) {
				// do not add any special block
				if( !ub.isSpecial() ) {
					blocks.add( ub );
				}
				continue;
			}
			if( cf.accept( ub ) ) {
				blocks.add( ub );
			}
		}
	}

}
