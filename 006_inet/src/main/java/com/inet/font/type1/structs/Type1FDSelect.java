package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper Class for FDSelect structures
 */
public class Type1FDSelect extends Block {

	private int glyphCount;

	private int fdCount;

	private boolean[] usedFds;

	Type1FDSelect( int offset, int size, DataBuffer data, int glyphCount, int fdCount ) {
		super( offset, size, data );
		this.glyphCount = glyphCount;
		this.fdCount = fdCount;
	}

	/**
	 * Returns the FD index of each kept glyph in glyph order. A null gids keeps every glyph. Sets
	 * usedFds as a side effect, and remapFDIndices relies on that.
	 */
	int[] readFDIndices( boolean[] gids ) throws EOFException {
		DataBuffer data = getData();
		int length = 0;
		data.seek( getOffset() );
		// evaluate size
		int size = 0;
		if( gids == null ) {
			size = glyphCount;
		} else {
			for( int i = 0; i < glyphCount; i++ ) {
				if( gids[i] ) {
					size++;
				}
			}
		}
		// Rebuilt on every call, so usedFds only reflects the most recent read.
		usedFds = new boolean[fdCount];
		int format = data.readUnsigned( 1 );
		int[] newFDSelect = new int[size];
		int localPos = 0;
		switch( format ) {
			case 0:
				// direct fdSelect
				for( int i = 0; i < glyphCount; i++ ) {
					int fdIndex = data.readUnsigned( 1 );
					if( gids == null || gids[i] ) {
						usedFds[checkFDIndex( fdIndex )] = true;
						newFDSelect[localPos++] = fdIndex;
					}
				}
				// Format 0 is one format byte plus one byte per glyph, e.g. 10 glyphs give 11
				// bytes.
				length = glyphCount + 1;
				break;
			case 3:
				int nRanges = data.readUnsigned( 2 );
				if( nRanges != 0 ) {
					// uint16 firstGID
					int firstGID = data.readUnsigned( 2 );
					for( int i = 0; i < nRanges; i++ ) {
						int fdIndex = data.readUnsigned( 1 );
						int numGlyphs = data.readUnsigned( 2 );
						// The range end, numGlyphs, is exclusive and becomes the next range's
						// first GID. The last end read is the sentinel.
						for( int j = firstGID; j < numGlyphs; j++ ) {
							if( j >= glyphCount ) {
								throw new IllegalStateException( "GID out of range: " + j ); //$NON-NLS-1$
							}
							if( gids == null || gids[j] ) {
								// Overlapping or backward ranges could yield more entries than
								// kept glyphs. This stops the write before it runs past the array.
								if( localPos >= size ) {
									throw new IllegalStateException( "Too many FD Select entries" ); //$NON-NLS-1$
								}
								newFDSelect[localPos++] = checkFDIndex( fdIndex );
								usedFds[fdIndex] = true;
							}
						}
						firstGID = numGlyphs;
					}
				}
				// format + nRanges + nRanges x (first + fd) + sentinel
				length = 5 + nRanges * 3;
				break;
			// An unknown format only logs here. The length check below then throws, because length
			// stays 0 while one byte has already been read.
			default:
				LogManager.getApplicationLogger().error(
						"Unsupported FD Select format in Font1C: " + format );
				break;
		}
		// Catches a table whose byte count does not match its declared structure, so the caller
		// never gets a half-read result.
		if( data.getPosition() - getOffset() != length ) {
			throw new RuntimeException( "Length Difference: " //$NON-NLS-1$
					+ ( data.getPosition() - getOffset() ) + " != " + length ); //$NON-NLS-1$
		}
		return newFDSelect;
	}

	private int checkFDIndex( int fdIndex ) {
		if( fdIndex < 0 || fdIndex >= fdCount ) {
			throw new IllegalStateException( "FDIndex out of range: " + fdIndex ); //$NON-NLS-1$
		}
		return fdIndex;
	}

	/**
	 * Only valid after readFDIndices, which fills usedFds. Unused FDs are dropped and the used
	 * ones are renumbered densely in ascending order, e.g. with used {0,2,3}, FD 2 becomes 1 and
	 * FD 3 becomes 2.
	 */
	int[] remapFDIndices( int[] src, int length ) {
		// remap indices if possible
		int sumTest = 0;
		for( int i = 0; i < fdCount; i++ ) {
			if( usedFds[i] ) {
				sumTest++;
			}
		}
		int[] remap = null;
		// If every FD is used, the indices pass through unchanged.
		if( sumTest != fdCount ) {
			remap = new int[fdCount];
			// not all fds used. we must remap the new fdSelect vector
			int zz = 0;
			for( int i = 0; i < fdCount; i++ ) {
				if( usedFds[i] ) {
					remap[i] = zz++;
				} else {
					remap[i] = -1;
				}
			}
		}
		int[] ret = new int[length];
		for( int i = 0; i < length; i++ ) {
			ret[i] = remap == null ? src[i] : remap[src[i]];
			if( ret[i] == -1 ) {
				throw new IllegalStateException( "FDIndex " ); //$NON-NLS-1$
			}
		}
		return ret;
	}

	boolean[] getUsedFds() {
		return usedFds;
	}

	/**
	 * Computes the table's byte size from the header alone, without decoding any entries. size is
	 * the glyph count and is used only by format 0.
	 */
	static int getFDSelectLength( int offset, int size, DataBuffer data ) throws EOFException {
		int length = 0;
		data.seek( offset );
		int format = data.readUnsigned( 1 );
		switch( format ) {
			case 0:
				length = size + 1;
				break;
			case 3:
				int nRanges = data.readUnsigned( 2 );
				// format + nRanges + nRanges x (first + fd) + sentinel
				length = 5 + nRanges * 3;
				break;
			default:
				throw new UnsupportedOperationException( "Unsupported FD Select format in Font1C: " + format ); //$NON-NLS-1$
		}
		return length;
	}

	/**
	 * One output range: the FD, plus the exclusive GID where the range ends.
	 */
	private static class FDRange {

		int fd;

		int end;

		FDRange( int fd, int end ) {
			this.fd = fd;
			this.end = end;
		}
	}

	/**
	 * Write FDSelect
	 * 
	 * @param out the MemoryStream which will be written too
	 * @param gids the gids array
	 * @throws EOFException
	 */
	void writeFDSelect( MemoryStream out, boolean[] gids ) throws EOFException {
		DataBuffer data = getData();
		int length = 0;
		data.seek( getOffset() );
		// evaluate size
		int size = 0;
		if( gids == null ) {
			size = glyphCount;
		} else {
			for( int i = 0; i < glyphCount; i++ ) {
				if( gids[i] ) {
					size++;
				}
			}
		}
		usedFds = new boolean[fdCount];
		int format = data.readUnsigned( 1 );
		int[] newFDSelect = new int[size];
		int localPos = 0;
		switch( format ) {
			case 0:
				// direct fdSelect
				for( int i = 0; i < glyphCount; i++ ) {
					int fdIndex = data.readUnsigned( 1 );
					if( gids == null || gids[i] ) {
						newFDSelect[localPos++] = checkFDIndex( fdIndex );
						usedFds[fdIndex] = true;
					}
				}
				length = glyphCount + 1;
				break;
			case 3:
				int nRanges = data.readUnsigned( 2 );
				if( nRanges != 0 ) {
					// uint16 firstGID
					int firstGID = data.readUnsigned( 2 );
					for( int i = 0; i < nRanges; i++ ) {
						int fdIndex = data.readUnsigned( 1 );
						int numGlyphs = data.readUnsigned( 2 );
						for( int j = firstGID; j < numGlyphs; j++ ) {
							if( j >= glyphCount ) {
								throw new IllegalStateException( "GID out of range: " + j ); //$NON-NLS-1$
							}
							if( gids == null || gids[j] ) {
								if( localPos >= size ) {
									throw new IllegalStateException( "Too many FD Select entries" ); //$NON-NLS-1$
								}
								newFDSelect[localPos++] = checkFDIndex( fdIndex );
								usedFds[fdIndex] = true;
							}
						}
						firstGID = numGlyphs;
					}
				}
				// format + nRanges + nRanges x (first + fd) + sentinel
				length = 5 + nRanges * 3;
				break;
			default:
				LogManager.getApplicationLogger().error(
						"Unsupported FD Select format in Font1C: " + format );
				break;
		}
		if( data.getPosition() - getOffset() != length ) {
			throw new RuntimeException( "Length Difference: " //$NON-NLS-1$
					+ ( data.getPosition() - getOffset() ) + " != " + length );
		}
		// now remap fdSelect and write them

		// remap indices if possible
		int sumTest = 0;
		for( int i = 0; i < fdCount; i++ ) {
			if( usedFds[i] ) {
				sumTest++;
			}
		}
		int[] remap = null;
		if( sumTest != fdCount ) {
			remap = new int[fdCount];
			// not all fds used. we must remap the new fdSelect vector
			int zz = 0;
			for( int i = 0; i < fdCount; i++ ) {
				if( usedFds[i] ) {
					remap[i] = zz++;
				} else {
					remap[i] = -1;
				}
			}
		}
		// The read and remap steps here match readFDIndices followed by remapFDIndices. A change
		// to one must be made to the other as well.
		int[] ret = new int[size];
		for( int i = 0; i < size; i++ ) {
			ret[i] = remap == null ? newFDSelect[i] : remap[newFDSelect[i]];
			if( ret[i] == -1 ) {
				throw new IllegalStateException( "FDIndex not found" ); //$NON-NLS-1$
			}
		}
		// now write to the stream
		int currentFD = ret[0];
		List<FDRange> ranges = new ArrayList<FDRange>();
		int i;
		// Merges consecutive glyphs that share an FD, e.g. 0,0,1,1,0 gives ranges (0,2), (1,4) and
		// (0,5).
		for( i = 1; i < size; i++ ) {
			if( ret[i] != currentFD ) {
				ranges.add( new FDRange( currentFD, i ) );
				currentFD = ret[i];
			}
		}
		// After the loop, i equals size, so the last range ends at the glyph count of the subset.
		ranges.add( new FDRange( currentFD, i ) );
		out.write( 3 );
		out.writeShort( ranges.size() );
		// Format 3 stores only the first range's start GID. Every later start is the previous
		// range's end.
		out.writeShort( 0 ); // first
		for( FDRange fdRange : ranges ) {
			out.write( fdRange.fd );
			// The final end is the sentinel, equal to the subset's glyph count.
			out.writeShort( fdRange.end );
		}
	}

	/**
	 * Write a FDSelect with only one Range which maps all glyphs to the first FD
	 * 
	 * @param out the {@link MemoryStream} which will be written too
	 * @param glyphCount the sentinel GID that ends the range
	 */
	static void writeSingleRangeFDSelect( MemoryStream out, int glyphCount ) {
		out.write( 3 );
		out.writeShort( 1 );
		out.writeShort( 0 ); // first
		out.write( 0 );
		out.writeShort( glyphCount );
	}

}
