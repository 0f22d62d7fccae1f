package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.PostCompareProcessor;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transforms the segments of an element-level diff into the visible
 * {@link CompareDiffGroup}s displayed in the comparison result, and runs the
 * optional post-compare processor over the unchanged regions.
 */
@InternalApi
public final class ElementDiffToCompareDiffGroups {

	private ElementDiffToCompareDiffGroups()
	{
	}

	/**
	 * Decides whether a segment with the given element-run lengths shall create
	 * a visible diff group.
	 * <p>
	 * The default implementation is {@link #defaultHyphenationCheck}.
	 */
	@FunctionalInterface
	public interface HyphenationCheck
	{

		boolean shouldCreateDiff( @Nonnull List<DrawableElement> left, @Nonnull List<DrawableElement> right, int offset1, int offset2,
				int length1, int length2 );
	}

	private enum ElementKind
	{
		text, nonText, mixed;

		static ElementKind kindOf( DrawableElement e )
		{
			switch( e.getType() )
			{
				case Text :
				case TextWord :
					return text;
				default :
					return nonText;
			}
		}
	}

	private static ElementKind rangeKind( List<DrawableElement> list, int offset, int length )
	{
		// An empty range is reported as mixed so the hyphenation check never treats it as text.
		if( length == 0 )
		{
			return ElementKind.mixed;
		}
		ElementKind result = ElementKind.kindOf( list.get( offset ) );
		if( length == 1 )
		{
			return result;
		}
		for( int i = 1; i < length; i++ )
		{
			// Stops at the first element whose kind differs from the first one.
			ElementKind next = ElementKind.kindOf( list.get( i + offset ) );
			if( next != result )
			{
				return ElementKind.mixed;
			}
		}
		return result;
	}

	private static String textOf( DrawableElement e )
	{
		if( e.getType() == ElementType.TextWord )
		{
			return ((WordElement)e).getCompareWord();
		}
		if( e.getType() == ElementType.Text )
		{
			return ((TextElement)e).getText();
		}
		// Non-text elements fall back to their label so the result is never compared as a typed
		// text.
		return e.getLabel();
	}

	/**
	 * Default {@link HyphenationCheck}: returns {@code false} only for a
	 * segment where one side holds three text elements (typically
	 * {@code "foo", "-", "bar"}) whose first and last element are not on the
	 * same line, and the other side holds the single word made of these
	 * elements, with or without the hyphen. Any other segment returns
	 * {@code true} (= report normally).
	 */
	public static boolean defaultHyphenationCheck( @Nonnull List<DrawableElement> left, @Nonnull List<DrawableElement> right, int offset1, int offset2, int length1, int length2 )
	{
		// Only the 3:1 or 1:3 shape with text on both sides can be a line-break hyphenation; every
		// other segment is reported.
		if( ((length1 == 3 && length2 == 1) || (length1 == 1 && length2 == 3))
				&& rangeKind( left, offset1, length1 ) == ElementKind.text && rangeKind( right, offset2, length2 ) == ElementKind.text )
		{
			// Locate the three-element side.
			List<DrawableElement> three = length1 == 3 ? left : right;
			int threeOffset = length1 == 3 ? offset1 : offset2;
			// If the first and the last element are on the same line, this is
			// no hyphenation at a line break: report the diff.
			if( Math.abs( three.get( threeOffset ).getY() - three.get( threeOffset + 2 ).getY() ) < 1.0 )
			{
				return true;
			}
			List<DrawableElement> one = length1 == 3 ? right : left;
			int oneOffset = length1 == 3 ? offset2 : offset1;
			// The middle element has to be literally "-".
			if( !textOf( three.get( threeOffset + 1 ) ).equals( "-" ) )
			{
				return true;
			}
			// The single word on the other side must equal the three elements
			// joined, either without or with the middle "-".
			String singleWord = textOf( one.get( oneOffset ) );
			StringBuilder outerWordsOnly = new StringBuilder();
			StringBuilder middleIncluded = new StringBuilder();
			for( int i = 0; i < 3; i++ )
			{
				String s = textOf( three.get( threeOffset + i ) );
				if( i != 1 )
				{
					outerWordsOnly.append( s );
				}
				middleIncluded.append( s );
			}
			// Example: "foo", "-", "bar" on two lines against "foobar" or "foo-bar" is exempt;
			// against "foo bar" it is reported.
			if( singleWord.equals( outerWordsOnly.toString() ) || singleWord.equals( middleIncluded.toString() ) )
			{
				// Exempt, no diff.
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the diff groups from the segments.
	 */
	@Nonnull
	public static List<CompareDiffGroup> build( @Nonnull LinkedList<ElementDiffSegment> diffs, @Nonnull List<DrawableElement> textLeft, @Nonnull List<DrawableElement> textRight,
			@Nullable DrawableElement charLeft, @Nullable DrawableElement charRight, @Nullable PostCompareProcessor matchedElementComparer, boolean addEqualedDiffs,
			@Nonnull HyphenationCheck hyphenationCheck )
	{
		List<CompareDiffGroup> compareDiffGroups = new ArrayList<CompareDiffGroup>();
		for( ElementDiffSegment segment : diffs )
		{
			if( segment.isEqual() )
			{
				// Check if special comparer shall run
				if( matchedElementComparer != null )
				{
					// Equal segments have equal lengths on both sides, so the left length indexes
					// both lists.
					int length = segment.length1;
					// The element before the region falls back to charLeft/charRight when the
					// region starts at offset 0.
					matchedElementComparer.setMatchedRegion( elementAt( textLeft, segment.offset1 - 1, charLeft ),
							elementAt( textRight, segment.offset2 - 1, charRight ), compareDiffGroups );
					for( int i = 0; i < length; i++ )
					{
						DrawableElement leftText = textLeft.get( segment.offset1 + i );
						DrawableElement rightText = textRight.get( segment.offset2 + i );
						matchedElementComparer.compareElements( leftText, rightText );
					}
					// At the list end the following element is null, since no fallback is given
					// here.
					matchedElementComparer.endRegion( elementAt( textLeft, segment.offset1 + length, null ),
							elementAt( textRight, segment.offset2 + length, null ) );
				}
				if( addEqualedDiffs )
				{
					// These subList views stay backed by the input lists, unlike the copies made
					// for differing segments.
					List<DrawableElement> deleteList = textLeft.subList( segment.offset1, segment.offset1 + segment.length1 );
					List<DrawableElement> insertList = textRight.subList( segment.offset2, segment.offset2 + segment.length2 );
					compareDiffGroups.add( new CompareDiffGroup( deleteList, insertList ) );
				}
			}
			else if( hyphenationCheck.shouldCreateDiff( textLeft, textRight, segment.offset1, segment.offset2, segment.length1, segment.length2 ) )
			{
				// Copied so the group does not depend on later changes to the input lists.
				List<DrawableElement> deleteList = new ArrayList<>( textLeft.subList( segment.offset1, segment.getEndOffset1() ) );
				List<DrawableElement> insertList = new ArrayList<>( textRight.subList( segment.offset2, segment.getEndOffset2() ) );
				DrawableElement leftBefore = elementAt( textLeft, segment.offset1 - 1, charLeft );
				DrawableElement leftAfter = elementAt( textLeft, segment.getEndOffset1(), null );
				DrawableElement rightBefore = elementAt( textRight, segment.offset2 - 1, charRight );
				DrawableElement rightAfter = elementAt( textRight, segment.getEndOffset2(), null );
				compareDiffGroups.add( new CompareDiffGroup( deleteList, insertList, leftBefore, rightBefore, leftAfter, rightAfter, DiffGroup.GroupType.AddedOrRemoved ) );
			}

		}
		return compareDiffGroups;
	}

	/**
	 * Returns the default for any offset outside the list, including -1 and size().
	 */
	private static DrawableElement elementAt( List<DrawableElement> list, int offset, DrawableElement defaultValue )
	{
		if( offset >= 0 && offset < list.size() )
		{
			return list.get( offset );
		}
		return defaultValue;
	}
}
