package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.DrawableElement;

import java.util.List;

/**
 * Consolidated segment of several {@link ElementDiffRun}s.
 */
@InternalApi
public class ElementDiffSegment {

	boolean equal;
	int length1;
	int length2;
	int offset1;
	int offset2;

	/**
	 * Creates a segment from a starting run.
	 * 
	 * @param start
	 * @param offset1
	 * @param offset2
	 */
	public ElementDiffSegment( ElementDiffRun start, int offset1, int offset2 )
	{
		this.offset1 = offset1;
		this.offset2 = offset2;
		// An INSERT consumes no left elements, so DELETE and EQUAL runs alone advance the left
		// length.
		length1 = start.operation != ElementDiffRun.ElementDiffOperation.INSERT ? start.diffLength : 0;
		// A DELETE consumes no right elements, so INSERT and EQUAL runs alone advance the right
		// length.
		length2 = start.operation != ElementDiffRun.ElementDiffOperation.DELETE ? start.diffLength : 0;
		equal = start.operation == ElementDiffRun.ElementDiffOperation.EQUAL;
	}

	/**
	 * @return true if the segment is a replace (= differing, non-empty)
	 */
	public boolean isReplace()
	{
		return !isEqual() && length1 > 0 && length2 > 0;
	}

	/**
	 * Appends a diff run to this segment, if it is of the same type. Otherwise,
	 * creates a new segment using the new diff.
	 * 
	 * @param next
	 * @return null on append, otherwise a new {@link ElementDiffSegment}
	 */
	public ElementDiffSegment append( ElementDiffRun next )
	{
		// DELETE and INSERT both count as differing, so consecutive deletes and inserts merge into
		// one replace segment; only a switch to or from EQUAL starts a new segment.
		if( isEqual() != (next.operation == ElementDiffRun.ElementDiffOperation.EQUAL) )
		{
			// not for us, create new:
			return new ElementDiffSegment( next, offset1 + length1, offset2 + length2 );
		}
		length1 += next.operation != ElementDiffRun.ElementDiffOperation.INSERT ? next.diffLength : 0;
		length2 += next.operation != ElementDiffRun.ElementDiffOperation.DELETE ? next.diffLength : 0;
		// The caller keeps this segment as the current one when null comes back.
		return null;
	}

	public int getOffset1()
	{
		return offset1;
	}

	public int getOffset2()
	{
		return offset2;
	}

	public int getEndOffset1()
	{
		return offset1 + length1;
	}

	public int getEndOffset2()
	{
		return offset2 + length2;
	}

	public String toString( List<DrawableElement> input1, List<DrawableElement> input2 )
	{
		StringBuilder seq1 = new StringBuilder();
		StringBuilder seq2 = new StringBuilder();
		for( int i = 0; i < length1; i++ )
		{
			if( seq1.length() > 0 )
			{
				seq1.append( ", " );
			}
			// Indices are relative to the full input lists, so both lists must be the ones the
			// offsets were computed against.
			seq1.append( input1.get( offset1 + i ).getLabel() );
		}
		for( int i = 0; i < length2; i++ )
		{
			if( seq2.length() > 0 )
			{
				seq2.append( ", " );
			}
			seq2.append( input2.get( offset2 + i ).getLabel() );
		}
		return "ElementDiffSegment( " + (isEqual() ? "EQ" : "RE") + ", len=" + length1 + ":" + length2 + ", offs=" + offset1 + ":" + offset2
				+ " )" + seq1 + " : " + seq2;
	}

	@Override
	public int hashCode()
	{
		// Any zero length or offset makes the product zero, so every segment at offset 0 on either
		// side hashes alike; this is still consistent with equals.
		return (isEqual() ? 31 : 47) * length1 * length2 * offset1 * offset2;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( (obj == null) || (getClass() != obj.getClass()) )
		{
			return false;
		}
		ElementDiffSegment other = (ElementDiffSegment)obj;
		if( isEqual() != other.isEqual() )
		{
			return false;
		}
		if( (length1 != other.length1) || (length2 != other.length2) || (offset1 != other.offset1) || (offset2 != other.offset2) )
		{
			return false;
		}
		return true;
	}

	/**
	 * @return true if the segment is a stretch of equal tokens
	 */
	public boolean isEqual()
	{
		return equal;
	}
}
