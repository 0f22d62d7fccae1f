/*
 * Decides whether two drawable elements count as equal in two stages: the comparator that
 * ElementComparatorFactory builds from the profile must accept the pair, then a type-specific post
 * comparator must report neither instant diffs nor changes. Images, and types without a post
 * comparator, are decided by the first stage alone.
 */
package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.AnnotationComparator;
import com.inet.pdfc.generator.postcompare.ControlElementComparator;
import com.inet.pdfc.generator.postcompare.IPostComparator;
import com.inet.pdfc.generator.postcompare.ShapeDiffComparator;
import com.inet.pdfc.generator.postcompare.WordPostComparator;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.controls.ControlElement;

/**
 * This comparator does a full comparison of two elements.
 */
@InternalApi
public class FullElementComparator implements IElementComparator {

	private WordPostComparator wordComparer;
	private ShapeDiffComparator shapeComparer;
	private ControlElementComparator controlComparer;
	private AnnotationComparator annotationComparer;
	private IElementComparator elementComparer;

	/**
	 * Creates a new elements comparator.
	 * @param config the config to apply
	 */
	public FullElementComparator( IProfile config )
	{
		elementComparer = ElementComparatorFactory.createComparator( config );
		wordComparer = new WordPostComparator( config );
		shapeComparer = new ShapeDiffComparator( config );
		controlComparer = new ControlElementComparator();
		annotationComparer = new AnnotationComparator( config );
	}

	@Override
	public boolean isEqual( DrawableElement o1, DrawableElement o2 )
	{
		// A rejection by the base comparator ends the check, so the post comparators only see
		// pairs that it already accepts.
		if( !elementComparer.isEqual( o1, o2 ) )
		{
			return false;
		}
		IPostComparator.PostCompareResult postResult = null;
		// The switch goes by the type of o1 only and casts o2 to the same class, so o2 must be of
		// a matching element type.
		switch( o1.getType() )
		{
			case TextWord :
				postResult = wordComparer.compareWords( (WordElement)o1, (WordElement)o2, false );
				break;
			case Line :
			case LineHorizontal :
			case LineVertical :
			case Curve :
				postResult = shapeComparer.compareShapes( (GeomShape)o1, (GeomShape)o2, false );
				break;
			case Image :
				return true;
			case ControlText :
			case ControlSignature :
			case ControlCheckBox :
				postResult = controlComparer.compareControls( (ControlElement)o1, (ControlElement)o2, false );
				break;
			case Annotation :
				postResult = annotationComparer.compareAnnotations( (AnnotationElement)o1, (AnnotationElement)o2, false );
				break;
			default :
				break;
		}
		// A null result, which the default branch leaves, counts as equal; otherwise any instant
		// diff or a non-empty change list makes the pair unequal.
		return postResult == null || (!postResult.hasInstantDiffs() && (postResult.getChanges() == null || postResult.getChanges().isEmpty()));
	}
}
