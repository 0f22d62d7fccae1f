/*
 * Decides whether two drawable elements count as the same element for the compare run. isEqual
 * rejects early on a different type or compare hash, then dispatches on the element type. Text is
 * compared by string and images by the image comparator. Lines and curves are compared by
 * point-to-point extents within a size tolerance, annotations and tags by their attributes, and
 * structural elements by the generation id of their tag. Remaining types fall back to a
 * bounds-size check. The geometric checks here compare extents and offsets, not absolute
 * positions, so shifted but otherwise equal elements can still match.
 */
package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.forms.CubicCurveShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.QuadCurveShape;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.ImageComparator;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TagElement;
import com.inet.pdfc.model.TextElement;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Objects;

/**
 * Comparator for all simple data elements. Images are compared with an external image comparator, vector
 * graphics with a very limited complexity.
 *
 */
@InternalApi
public class BaseElementComparator implements IElementComparator, Serializable
{

  /**
   * Largest difference in extent that still counts as equal, used by every geometric check. The
   * constructor always replaces this default with the profile value.
   */
  private double tolerance = 3.0;

  /**
   * Transient, so it is null after deserialization until init is called again.
   */
  private transient ImageComparator imageComparator;

  /**
   * Create a new comparator instance
   *
   * @param config the configuration for the current compare run
   */
  BaseElementComparator( IProfile config )
  {
    imageComparator = new ImageComparator( config );
    // Clamps the profile value to a small positive minimum: a configured 0 becomes 0.0000001, so
    // comparisons keep a positive tolerance.
    tolerance = Math.max( 0.0000001, config.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) );
  }

  @Override
  public void init( IProfile config )
  {
    // Rebuilds only the image comparator. The tolerance set by the constructor stays unchanged.
    imageComparator = new ImageComparator( config );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEqual( DrawableElement o1, DrawableElement o2 )
  {
    // Both checks before the switch are cheap rejections. Matching hashes are required but not
    // sufficient, because each branch still compares content.
    ElementType type = o1.getType();
    if( type != o2.getType() )
    {
      return false;
    }
    if( o1.getCompareHash() != o2.getCompareHash() )
    {
      return false;
    }
    switch( type )
    {
      case Text:
        return ( (TextElement)o1 ).getText().equals( ( (TextElement)o2 ).getText() );
      case TextWord:
        return ( (WordElement)o1 ).getCompareWord().equals( ( (WordElement)o2 ).getCompareWord() );
      case Image:
        return isEqualImage( o1, o2 );
      case Shape:
        return isEqualShape( o1, o2 );
      case Curve:
        return isEqualCurve( o1, o2 );
      case Line:
        return isEqualLine( o1, o2 );
      case LineHorizontal:
      case LineVertical:
        return compareLineShapes( (LineShape)o1, (LineShape)o2 );
      case Annotation:
        return compareAnnotations( o1, o2 );
      case Tag:
        return compareTags( o1, o2 );
      case InternalMarkup:
        // Markups has only generatonIds in compare, those are same, shape must also be the same
        return o1.equals( o2 );
      // Form controls only need to be of the same class here. They then continue to the structural
      // or bounds check below.
      case ControlCheckBox:
      case ControlSignature:
      case ControlText:
        if( o1.getClass() != ( o2.getClass() ) )
        {
          return false;
        }
        break;
      default:
        break;
    }
    // Structural elements match only by the generation id of their tags. If either element has no
    // tag, they are unequal.
    if( o1.getType().isStructuralType() && o1 instanceof StructureElement && o2 instanceof StructureElement )
    {
      TagElement tagElement = ( (StructureElement)o1 ).getTagElement();
      TagElement tagElement2 = ( (StructureElement)o2 ).getTagElement();
      if( tagElement != null && tagElement2 != null )
      {
        // check that the generationId is same.
        return tagElement.getGenerationId() == tagElement2.getGenerationId();
      }
      return false;
    }
    // TODO field annotation has structure element if available
    return compareBounds( o1, o2 );
  }

  /**
   * Requires equal subtypes and labels, with null-safe checks. The action target is compared only
   * when both annotations are links, so a link and a non-link of the same subtype skip that check.
   */
  private boolean compareAnnotations( DrawableElement element1, DrawableElement element2 )
  {
    AnnotationElement annotation1 = (AnnotationElement)element1;
    AnnotationElement annotation2 = (AnnotationElement)element2;
    if( !Objects.equals( annotation1.getSubtype(), annotation2.getSubtype() ) )
    {
      return false;
    }
    if( annotation1.isLink() && annotation2.isLink() )
    {
      // check if link action is the same
      if( !Objects.equals( annotation1.getActionTarget(), annotation2.getActionTarget() ) )
      {
        return false;
      }
    }
    if( !Objects.equals( annotation1.getLabel(), annotation2.getLabel() ) )
    {
      return false;
    }
    //TODO:  compare Annotation Polygon correctly if some exist
    // compare color ?
    return true;
  }

  /**
   * Tags match when their tag types are equal; position and size are not checked.
   */
  private boolean compareTags( DrawableElement element1, DrawableElement element2 )
  {
    TagElement tag1 = (TagElement)element1;
    TagElement tag2 = (TagElement)element2;
    return Objects.equals( tag1.getTagType(), tag2.getTagType() );
  }

  /**
   * The cast assumes isEqual has already confirmed both elements are of type Image.
   */
  protected boolean isEqualImage( DrawableElement o1, DrawableElement o2 )
  {
    // use external comparator
    return imageComparator.isEqual( (ImageElement)o1, (ImageElement)o2 );
  }

  /**
   * The shape classes must be identical, so for example a Line2D.Double never matches a
   * Line2D.Float. Shapes that are not lines or curves are compared by bounds size only.
   */
  protected boolean isEqualShape( DrawableElement o1, DrawableElement o2 )
  {
    ShapeElement e1 = (ShapeElement)o1;
    ShapeElement e2 = (ShapeElement)o2;
    Shape shape1 = e1.getShape();
    Shape shape2 = e2.getShape();
    if( shape1.getClass() != shape2.getClass() )
    {
      return false;
    }
    // TODO: compare if are filled / stroke / fill and stroke
    if( shape1 instanceof Line2D )
    {
      return compareLines( (Line2D)shape1, (Line2D)shape2 );
    }
    else if( shape1 instanceof CubicCurve2D )
    {
      return compareCubicCurves( (CubicCurve2D)shape1, (CubicCurve2D)shape2 );
    }
    else if( shape1 instanceof QuadCurve2D )
    {
      return compareQuadCurves( (QuadCurve2D)shape1, (QuadCurve2D)shape2 );
    }
    else
    {
      return compareBounds( o1, o2 );
    }
  }

  /**
   * line from <x1,y1> to <x2,y2>
   */
  protected boolean isEqualLine( DrawableElement o1, DrawableElement o2 )
  {

    // The rotation difference is taken modulo PI, so lines rotated exactly half a turn apart still
    // pass. For example, 0 and PI give an absolute remainder of 0, which is within the 0.1 limit.
    if( Math.abs( ( o1.getRotation() - o2.getRotation() ) % Math.PI ) > 0.1 )
    {
      return false;
    }
    return compareLines( ( (LineShape)o1 ).getLine(), ( (LineShape)o2 ).getLine() );
  }

  /**
   * Curve from <x1,y1> to <x2,y2>
   */
  protected boolean isEqualCurve( DrawableElement o1, DrawableElement o2 )
  {
    // The element classes must match before the curve geometry is cast and compared. Other curve
    // classes fall back to bounds size.
    if( o1.getClass() != ( o2.getClass() ) )
    {
      return false;
    }
    // x1,y1 gleich, x2, y2 gleich und ctrlx, ctrly
    if( o1 instanceof CubicCurveShape )
    {
      return compareCubicCurves( ( (CubicCurveShape)o1 ).getCurveC(), ( (CubicCurveShape)o2 ).getCurveC() );
    }
    else if( o1 instanceof QuadCurveShape )
    {
      return compareQuadCurves( ( (QuadCurveShape)o1 ).getCurveQ(), ( (QuadCurveShape)o2 ).getCurveQ() );
    }
    else
    {
      return compareBounds( o1, o2 );
    }
  }

  /**
   * Only width and height are compared, each within the tolerance. With tolerance 3, widths 100
   * and 102.5 match, while 100 and 103.5 do not.
   */
  protected boolean compareBounds( DrawableElement o1, DrawableElement o2 )
  {
    Rectangle2D bounds = o1.getBounds();
    Rectangle2D bounds2 = o2.getBounds();
    if( o1.getClass() != o2.getClass() )
    {
      return false;
    }
    if( Math.abs( bounds.getWidth() - bounds2.getWidth() ) > tolerance )
    {
      return false;
    }
    if( Math.abs( bounds.getHeight() - bounds2.getHeight() ) > tolerance )
    {
      return false;
    }
    return true;
  }

  private boolean compareQuadCurves( QuadCurve2D curve1, QuadCurve2D curve2 )
  {
    // Compares the offsets of the end point and the control point from the start point, separately
    // for x and y. This makes the check independent of where the curve sits on the page.
    return isDifferenceEquals( curve1.getX1(), curve1.getX2(), curve2.getX1(), curve2.getX2(), tolerance )
        && isDifferenceEquals( curve1.getY1(), curve1.getY2(), curve2.getY1(), curve2.getY2(), tolerance )
        && isDifferenceEquals( curve1.getX1(), curve1.getCtrlX(), curve2.getX1(), curve2.getCtrlX(), tolerance )
        && isDifferenceEquals( curve1.getY1(), curve1.getCtrlY(), curve2.getY1(), curve2.getCtrlY(), tolerance );
  }

  /**
   * Same offset scheme as for quad curves, extended to both control points, so six checks must all
   * pass.
   */
  private boolean compareCubicCurves( CubicCurve2D curve1, CubicCurve2D curve2 )
  {
    return isDifferenceEquals( curve1.getX1(), curve1.getX2(), curve2.getX1(), curve2.getX2(), tolerance )
        && isDifferenceEquals( curve1.getY1(), curve1.getY2(), curve2.getY1(), curve2.getY2(), tolerance )
        && isDifferenceEquals( curve1.getX1(), curve1.getCtrlX1(), curve2.getX1(), curve2.getCtrlX1(), tolerance )
        && isDifferenceEquals( curve1.getY1(), curve1.getCtrlY1(), curve2.getY1(), curve2.getCtrlY1(), tolerance )
        && isDifferenceEquals( curve1.getX1(), curve1.getCtrlX2(), curve2.getX1(), curve2.getCtrlX2(), tolerance )
        && isDifferenceEquals( curve1.getY1(), curve1.getCtrlY2(), curve2.getY1(), curve2.getCtrlY2(), tolerance );
  }

  /**
   * Orients both lines left to right before comparing extents, so a line and its reversed copy
   * match. For example, (10,5)-(0,0) becomes (0,0)-(10,5). When x1 equals x2, the endpoints are
   * swapped as well.
   */
  private boolean compareLines( Line2D line, Line2D line2 )
  {
    // we can only compare all points if they are in same direction, so set them as direction from left to right
    double x1Element1 = line.getX1();
    double y1Element1 = line.getY1();
    double x2Element1 = line.getX2();
    double y2Element1 = line.getY2();
    if( !( x1Element1 < x2Element1 ) )
    {
      double tmp = x1Element1;
      x1Element1 = x2Element1;
      x2Element1 = tmp;
      tmp = y1Element1;
      y1Element1 = y2Element1;
      y2Element1 = tmp;
    }
    double x1Element2 = line2.getX1();
    double y1Element2 = line2.getY1();
    double x2Element2 = line2.getX2();
    double y2Element2 = line2.getY2();
    if( !( x1Element2 < x2Element2 ) )
    {
      double tmp = x1Element2;
      x1Element2 = x2Element2;
      x2Element2 = tmp;
      tmp = y1Element2;
      y1Element2 = y2Element2;
      y2Element2 = tmp;
    }
    // The x extents and the y extents are checked independently, each against the full tolerance.
    return ( isDifferenceEquals( x1Element1, x2Element1, x1Element2, x2Element2, tolerance )
        && isDifferenceEquals( y1Element1, y2Element1, y1Element2, y2Element2, tolerance ) );
  }

  /**
   * Compares only the absolute horizontal and vertical spans, so direction and position are
   * ignored. Spans of 50 and 52 match with tolerance 3.
   */
  private boolean compareLineShapes( LineShape lineShape1, LineShape lineShape2 )
  {
    Line2D line = lineShape1.getLine();
    Line2D line2 = lineShape2.getLine();
    double x1Element1 = line.getX1();
    double y1Element1 = line.getY1();
    double x2Element1 = line.getX2();
    double y2Element1 = line.getY2();
    double x1Element2 = line2.getX1();
    double y1Element2 = line2.getY1();
    double x2Element2 = line2.getX2();
    double y2Element2 = line2.getY2();

    if( Math.abs( Math.abs( x2Element1 - x1Element1 ) - Math.abs( x2Element2 - x1Element2 ) ) > tolerance )
    {
      return false;
    }
    if( Math.abs( Math.abs( y2Element1 - y1Element1 ) - Math.abs( y2Element2 - y1Element2 ) ) > tolerance )
    {
      return false;
    }
    return true;
  }

  /**
   * compare the difference between the elements if the are lines or the same size if they are frames.
   * 
   * 
   * @param x1Element1 start point 1
   * @param x2Element1 end point 1
   * @param x1Element2 start point 2
   * @param x2Element2 end point 2
   * @param tolerance tolerance for the compare.
   * @return true if the elements are equal by the used tolerance.
   */
  public static boolean isDifferenceEquals( double x1Element1, double x2Element1, double x1Element2, double x2Element2,
                                            double tolerance )
  {
    // h1 and h2 are signed extents, so opposite directions produce a difference of nearly twice
    // the length.
    double h1 = x1Element1 - x2Element1;
    double h2 = x1Element2 - x2Element2;
    // With tolerance 3, h1 0.2 and h2 0.9 trigger the cap. The tolerance becomes min(3, 1.8) =
    // 1.8, and the difference of -0.7 passes.
    if( Math.abs( h1 ) < tolerance / 2 || Math.abs( h2 ) < tolerance / 2 )
    {
      // one of the extents is very small, so limit the tolerance to twice the larger extent
      tolerance = Math.min( tolerance, Math.max( Math.abs( h1 ), Math.abs( h2 ) ) * 2 );
    }

    double dif = h1 - h2;

    // Both bounds are inclusive, so a difference of exactly the tolerance still counts as equal.
    return dif <= tolerance && dif >= -tolerance;
  }
}
