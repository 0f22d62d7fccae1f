/*
 * Compares two elements of the same type: texts and words match through the ReplacementMatcher, so
 * strings related by its replacements count as equal, while images, lines, shapes and curves use
 * the inherited checks and all other types fall back to comparing bounds.
 */
package com.inet.pdfc.generator.comparator;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;

/**
 * Element comparator which matches texts and words with a
 * {@link ReplacementMatcher} and compares other elements by their type
 * specific checks or their bounds.
 */
public class WordMatchComparator extends BaseElementComparator
{
	private ReplacementMatcher matcher;

	WordMatchComparator( IProfile config, ReplacementMatcher matcher )
	{
		super( config );
		this.matcher = matcher;
	}

	@Override
	public boolean isEqual( DrawableElement o1, DrawableElement o2 )
	{
		ElementType type = o1.getType();
		// Differing types never match, so each case below sees two elements of one type.
		if( o1.getType() != o2.getType() )
		{
			return false;
		}
		switch( type )
		{
			case Image :
				return isEqualImage( o1, o2 );
			case Line :
				return isEqualLine( o1, o2 );
			case Text :
				return matcher.matches( ((TextElement)o1).getText(), ((TextElement)o2).getText() );
			case Shape :
				return isEqualShape( o1, o2 );
			case Curve :
				return isEqualCurve( o1, o2 );
			case TextWord :
				return matcher.matches( ((WordElement)o1).getCompareWord(), ((WordElement)o2).getCompareWord() );
			case ControlCheckBox :
			case ControlSignature :
			case ControlText :
				// Controls of different classes never match; controls of the same class are then
				// judged by their bounds alone.
				if( o1.getClass() != o2.getClass() )
				{
					return false;
				}
				break;
			default :
				break;
		}
		return compareBounds( o1, o2 );
	}
}
