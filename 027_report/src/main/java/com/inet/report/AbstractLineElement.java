package com.inet.report;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

/**
 * Base class for elements that have line features (Line and Box).
 */
public abstract class AbstractLineElement extends Element implements LineProperties {

    /**
     * End x coordinate, in the same coordinates as xPosition. getWidth is derived as x2 minus
     * xPosition, so the inherited width field is kept at 0.
     */
    int             x2;

    int             y2;

    /**
     * Holds 0 to 4 through setLineStyle. Element type 37 never accepts 0. The default of 1 is what
     * a Line stores when it is loaded with a style of 0.
     */
    int             lineStyle = 1;

    Section         endSection;

    boolean         extendToBottomOfSectionWhenPrinting;

    /**
     * Transient state is not serialized. It starts at its Java default after reading, unless
     * readObject resets it.
     */
    transient boolean layoutDirty, positionDirty;

    transient int   cachedIndex      = -1;

    transient int   cachedSize;

    AbstractLineElement( int type, ReportContext report, Section parent ) {
        super( type, report, parent );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Deserialization skips field initializers, so cachedIndex would come back as 0. Resetting
        // it to -1 restores the value a freshly built element has.
        cachedIndex = -1;
    }

    /**
     * Make the line or box stretch to the end of the current section when printing.
     *
     * @param mode If <code>true</code> make the element stretch to the end of the section.
     * @see #isExtendToBottomOfSectionWhenPrinting()
     * @see #getEndSection()
     */
    public final void setExtendToBottomOfSectionWhenPrinting( boolean mode ){
        this.extendToBottomOfSectionWhenPrinting = mode;
    }

    /**
     * Checks if the line or box will stretch to the end of the current section when printing.
     *
     * @return <code>true</code> the element will stretch to the end of the section when printing
     * @see #setExtendToBottomOfSectionWhenPrinting(boolean)
     */
    public final boolean isExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSectionWhenPrinting;
    }

    /**
     * Same as {@link #isExtendToBottomOfSectionWhenPrinting}.
     */
    public final boolean getExtendToBottomOfSectionWhenPrinting() {
        return isExtendToBottomOfSectionWhenPrinting();
    }

    /**
     * Same as {@link #isExtendToBottomOfSectionWhenPrinting}.
     */
    public final boolean getExtentToBottomOfSectionWhenPrinting() {
        return isExtendToBottomOfSectionWhenPrinting();
    }

    public final void setLineWidth( int width ) {
        // The line width is kept in the inherited shadowOffset field. getLineWidth and
        // writeProperties read that same field.
        this.shadowOffset = width;
    }

    public final int getLineWidth() {
        return shadowOffset;
    }

    public void setLineStyle( int newValue ) {
        switch( newValue ) {
            case 0:
                // Style 0 is refused only for element type 37. Any value outside 0 to 4 is refused
                // for every type.
                if( type == 37 ) {
                    throw ErrorFactory.invalidPropertyException( report.getErrorContext(), "newValue", newValue );
                }
                //$FALL-THROUGH$
            case 1:
            case 2:
            case 3:
            case 4:
                this.lineStyle = newValue;
                break;
            default:
                throw ErrorFactory.invalidPropertyException( report.getErrorContext(), "newValue", newValue );
        }
    }

    public final int getLineStyle() {
        return lineStyle;
    }

    public final void setX2( int x ) {
        // Zero is allowed; only negative values throw.
        if( x < 0 ) {
            throw ErrorFactory.negativeParamException( report.getErrorContext(), "x2", x );
        }
        this.x2 = x;
        width = 0; // the width follows from x2 from now on
    }

    public final int getX2() {
        return x2;
    }

    public final void setY2( int y ) {
        if( y < 0 ) {
            throw ErrorFactory.negativeParamException( report.getErrorContext(), "y2", y );
        }
        this.y2 = y;
        height = 0; // the height follows from y2 from now on
    }

    public final int getY2() {
        return y2;
    }

    /**
     * Returns the end section if this element stretches over multiple sections
     *
     * @return last section or null
     */
    public final Section getEndSection() {
        return endSection;
    }

    /**
     * Sets the end section of this element. If it is set then this element is called a 'multi section element'.
     *
     * @param endSection The end section of this element
     */
    public final void setEndSection( Section endSection ) {
        this.endSection = endSection;
    }

    public final int getWidth() {
        // For example, xPosition 100 and x2 250 give a width of 150. Unlike getHeight, this has no
        // multi-section check.
        return x2 - xPosition;
    }

    public final int getHeight() {
        // Refused when an end section is set but does not list this element, because then y2 is
        // not measured in the section holding yPosition.
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot get height of multisection " + describe() );
        }
        // For example, yPosition 40 and y2 100 give a height of 60.
        return y2 - yPosition;
    }

    public final void setWidth( int w ) {
        if( w < 0 ) {
            throw ErrorFactory.invalidPropertyException( report.getErrorContext(), "w", w );
        }
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set width of multisection " + describe() );
        }
        // Stores the right edge, not the width. For example, xPosition 100 and w 150 set x2 to
        // 250.
        this.x2 = xPosition + w;
        width = 0;
    }

    public final void setHeight( int h ) {
        if( h < 0 ) {
            throw ErrorFactory.negativeParamException( report.getErrorContext(), "h", h );
        }
        if( getEndSection() != null && !getEndSection().getElementsV().contains( this ) ) {
            throw new UnsupportedOperationException( "cannot set height of multisection " + describe() );
        }
        // Stores the bottom edge. For example, yPosition 40 and h 60 set y2 to 100.
        this.y2 = yPosition + h;
        height = 0;
    }

    /**
     * Describes this element as a String.
     * <p>
     * This is used in exceptions so the return value should describe the element to the user as good as possible
     *
     * @return String describing this element.
     */
    abstract String describe();

    final int evalLeftLineStyle( ReportContext report ) {
        // All four sides share the single lineStyle, and no formula can override it.
        return lineStyle;
    }

    final int evalRightLineStyle( ReportContext report ) {
        return lineStyle;
    }

    final int evalTopLineStyle( ReportContext report ) {
        return lineStyle;
    }

    final int evalBottomLineStyle( ReportContext report ) {
        return lineStyle;
    }

    @Override
    final void writeProperties( PrintWriter out, int level ) {
        String indent = XmlUtil.indent( level );
        level++;

        // let's create an temp buffer to remember if some data is really written
        StringBuffer b = new StringBuffer();
        // Each value is written only when it differs from Line.defaultValues. Box uses the same
        // defaults table.
        if( !Line.defaultValues.equalsInt( 1099, getLineStyle() ) ) {
            XmlUtil.appendAttributeElement( b, level, "style", XmlUtil.intToString(
                getLineStyle() ) );
        }
        if( !Line.defaultValues.equalsInt( 1102, getLineWidth() ) ) {
            XmlUtil.appendAttributeElement( b, level, "line width", XmlUtil.intToString(
                getLineWidth() ) );
        }
        if( !Line.defaultValues.equalsInt( 1100, getForeColor() ) ) {
            XmlUtil.appendAttributeElement( b, level, "color", XmlUtil.intToString(
                getForeColor() ) );
        }

        if( !Line.defaultValues.equalsBoolean( 1101,
            isExtendToBottomOfSectionWhenPrinting() ) ) {
            XmlUtil.appendAttributeElement( b, level, "expand to bottom of page when printing", XmlUtil
                    .booleanToString( isExtendToBottomOfSectionWhenPrinting() ) );
        }

        if( !Line.defaultValues.equalsBoolean( 1001, isSuppress() ) ) {
            XmlUtil.appendAttributeElement( b, level, "suppress", XmlUtil.booleanToString(
                isSuppress() ) );
        }

        // The id is written whenever an end section is set, even when it equals the parent.
        if( getEndSection() != null ) {
            // set the id of the end-section, only if the section exists
            XmlUtil.appendAttributeElement( b, level, "id", XmlUtil.intToString(
                getEndSection().sectionId ) );
        }

        // write a tag and write the content in b. b was filled in the above code
        if( b.length() > 0 ) {
            // With all values at their defaults and no end section, no LineProperties tag is
            // written at all.
            out.println( indent + "<" + "LineProperties" + ">" );
            out.print( b.toString() );
            out.println( indent + "<" + "/" + "LineProperties" + ">" );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void setProperty( int xmlPropertyCode, String stringValue ) throws ReportException {
        switch( xmlPropertyCode ) {
            case 214: {
                // Integer.parseInt throws NumberFormatException for non-numeric text, and that
                // exception propagates out of this method.
                this.layer = Integer.parseInt( stringValue );
                break;
            }
            case 1001: {
                // Boolean.valueOf yields true only for "true" in any case. Every other string,
                // including an empty one, gives false.
                this.setSuppress( Boolean.valueOf( stringValue ).booleanValue() );
                break;
            }
            case 1099: {
                // Type 37 is handled as Line and every other type as Box, so this element must be
                // one of the two.
                if( getType() == 37 ) {
                    int style = Integer.parseInt( stringValue );
                    // a stored line style of 0 is read as style 1
                    if( style == 0 ) {
                        // Mapping 0 to 1 keeps setLineStyle from throwing while a type-37 element
                        // is loaded from stored data.
                        style = 1;
                    }
                    ( ( Line )this ).setLineStyle( style );
                    this.rendered = true;
                } else {
                    ( ( Box )this ).setLineStyle( Integer.parseInt( stringValue ) );
                }
                break;
            }
            case 1102: {
                if( getType() == 37 ) {
                    ( ( Line )this ).setLineWidth( Integer.parseInt( stringValue ) );
                } else {
                    ( ( Box )this ).setLineWidth( Integer.parseInt( stringValue ) );
                }
                break;
            }
            case 1100: {
                setForeColor( Integer.parseInt( stringValue ) );
                break;
            }
            case 1101: {
                setExtendToBottomOfSectionWhenPrinting( Boolean.valueOf( stringValue ).booleanValue() );
                break;
            }
            // Unknown property codes are ignored.
            default: {
                // do nothing
            }
        }
    }

    /**
     * Determines whether this element spans multiple sections in a report.
     *
     * This method checks if the `endSection` of this element is not null and not the same
     * as its parent. If both conditions are met, the element is considered to span multiple sections.
     *
     * @return `true` if this element spans multiple sections, `false` otherwise.
     */
    public final boolean spansMultipleSections(){
         // An end section equal to the parent counts as a single section.
         return (endSection != null && endSection != getParent());
    }
}
