package com.inet.report;

import com.inet.report.list.AttributeList;

import java.io.PrintWriter;
import java.util.List;

/**
 * Base class for picture elements. Restricts {@link #setHorAlign(int)} to the values supported by pictures.
 */
public abstract class AbstractPictureElement extends Element implements PictureProperties {

    /**
     * Maps each property code to its default value. This map is shared by all picture elements,
     * and writeProperties leaves out any value equal to its default here.
     */
    static final AttributeList defaults                  = new AttributeList();

    static {
        // picture properties
        defaults.put( 1804, new Double( 1.0 ) );
        defaults.put( 1805, new Double( 1.0 ) );
        defaults.put( 1806, new Integer( 1 ) );
        defaults.put( 1808, new Integer( 0 ) );
        defaults.put( 1809, new Boolean( false ) );

        // cropping
        defaults.put( 1800, new Integer( 0 ) );
        defaults.put( 1801, new Integer( 0 ) );
        defaults.put( 1802, new Integer( 0 ) );
        defaults.put( 1803, new Integer( 0 ) );
    }

    /**
     * The cropping setters do not range-check, so negative values are stored as given.
     */
    private int                 bottomCropping     = 0;

    private int                 leftCropping       = 0;

    private int                 rightCropping      = 0;

    private int                 topCropping        = 0;

    /**
     * The initial value of 1 matches the default under 1804 and 1805, so an unchanged factor is
     * not written.
     */
    private double              widthScalingFactor           = 1;

    private double              heightScalingFactor          = 1;

    /**
     * Vertical align, one of 0 to 3.
     */
    private int                 verAlign           = 1;

    /**
     * setScaleMethod and setProperty both ignore incoming values, so in this class the field keeps
     * its initial value of 0.
     */
    private int                 scaleMethod;

    /**
     * Holds 0 to 6 when set through setScalingOption.
     */
    private int                 scalingOption      = 0;

    /** Field used in canShrinkFormula. */
    private boolean             canShrink          = false;

    /**
     * Stored under property code 1806 by attachFormula and assignFormula. It is written to XML as
     * "vertical align".
     */
    private FormulaField        verAlignFormula;

    /** The FormulaField used to override the canShrink property. */
    private FormulaField        canShrinkFormula;

    /**
     * The FormulaField used to override the image location text field.
     */
    FormulaField                imageLocationFormula;

    /**
     * Creates a new picture element.
     *
     * @param parent the parent section of this element.
     */
    AbstractPictureElement( int elementtype, ReportContext report, Section parent ) {
        super( elementtype, report, parent );
    }

    /**
     * Not supported for pictures; the value is ignored.
     *
     * @param mode ignored
     */
    public void setSuppressIfDuplicated( boolean mode ) {
    }

    /**
     * Not supported for pictures; the formula is ignored.
     *
     * @param formula ignored
     * @see #setSuppressIfDuplicated(boolean)
     */
    public void setSuppressIfDuplicatedFormula( FormulaField formula ) {
    }

    /**
     * Set the bottom cropping.
     *
     * @param bottomCropping the bottomCropping to set
     */
    @Override
    public void setBottomCropping( int bottomCropping ) {
        this.bottomCropping = bottomCropping;
    }

    /**
     * Gets the bottom cropping. See {@link #setBottomCropping(int)}.
     *
     * @return the bottomCropping
     */
    @Override
    public int getBottomCropping() {
        return bottomCropping;
    }

    /**
     * Set the left cropping.
     *
     * @param leftCropping the leftCropping to set
     * @see #setRightCropping
     * @see #setTopCropping
     * @see #setBottomCropping
     */
    @Override
    public void setLeftCropping( int leftCropping ) {
        this.leftCropping = leftCropping;
    }

    /**
     * Gets the left cropping. See {@link #setLeftCropping(int)}.
     *
     * @return the leftCropping
     * @see #getTopCropping
     * @see #getBottomCropping
     */
    @Override
    public int getLeftCropping() {
        return leftCropping;
    }

    /**
     * Set the right cropping.
     *
     * @param rightCropping the rightCropping to set
     * @see #setTopCropping
     * @see #setLeftCropping
     * @see #setBottomCropping
     */
    @Override
    public void setRightCropping( int rightCropping ) {
        this.rightCropping = rightCropping;
    }

    /**
     * Gets the right cropping. See {@link #setRightCropping(int)}.
     *
     * @return the rightCropping
     * @see #getTopCropping
     * @see #getLeftCropping
     * @see #getBottomCropping
     */
    @Override
    public int getRightCropping() {
        return rightCropping;
    }

    /**
     * Set the top cropping of the Picture.
     *
     * @param topCropping the topCropping to set
     * @see #setRightCropping
     * @see #setLeftCropping
     * @see #setBottomCropping
     */
    @Override
    public void setTopCropping( int topCropping ) {
        this.topCropping = topCropping;
    }

    /**
     * Gets the top cropping. See {@link #setTopCropping(int)}.
     *
     * @return the topCropping
     * @see #getRightCropping
     * @see #getLeftCropping
     * @see #getBottomCropping
     */
    @Override
    public int getTopCropping() {
        return topCropping;
    }

    /**
     * Set the Picture ScalingFactor(X) of the Element.
     *
     * @param widthScalingFactor the widthScalingFactor to set
     */
    @Override
    public void setWidthScalingFactor( double widthScalingFactor ) {
        // Zero is accepted; only negative factors throw. The error carries the factor truncated to
        // int, so -0.5 is reported as 0.
        if( widthScalingFactor < 0 ) {
            throw ErrorFactory.invalidIntArgumentException( report.getErrorContext(), ( int )widthScalingFactor, "widthScalingFactor" );
        }
        this.widthScalingFactor = widthScalingFactor;
    }

    /**
     * Gets the Picture ScalingFactor(X)
     *
     * @return the widthScalingFactor
     */
    @Override
    public double getWidthScalingFactor() {
        return widthScalingFactor;
    }

    /**
     * Set the Picture ScalingFactor(Y) of the Element.
     *
     * @param heightScalingFactor the heightScalingFactor to set
     */
    @Override
    public void setHeightScalingFactor( double heightScalingFactor ) {
        // Same rule as the width factor: zero is accepted and negative factors throw.
        if( heightScalingFactor < 0 ) {
            throw ErrorFactory.invalidIntArgumentException( report.getErrorContext(), ( int )heightScalingFactor, "heightScalingFactor" );
        }
        this.heightScalingFactor = heightScalingFactor;
    }

    /**
     * Gets the Picture ScalingFactor(Y)
     *
     * @return the heightScalingFactor
     */
    @Override
    public double getHeightScalingFactor() {
        return heightScalingFactor;
    }

    /**
     * Gets the formular text used for overriding the vertical align at run time.
     *
     * @return The FormulaField that controls the vertical align at run time.
     * @see #setVerAlignFormula
     */
    public FormulaField getVerAlignFormula() {
        return verAlignFormula;
    }

    /**
     * Sets the formula to override the vertical align at run time.
     *
     * @param newFormula The FormulaField that controls the vertical align at run time.
     * @see #getVerAlignFormula
     */
    public void setVerAlignFormula( FormulaField newFormula ) {
        // The previous formula's references are cleared before the new formula is attached under
        // code 1806. Passing null leaves no formula.
        FormulaField.clearReferences( verAlignFormula );
        verAlignFormula = attachFormula( newFormula, 1806, "vertical align" );
    }

    /**
     * Sets the vertical align.
     *
     * @param verAlign One of 0 to 3.
     * @see #getVerAlign
     */
    public void setVerAlign( int verAlign ) {
        // Only the four values 0 to 3 are accepted.
        if( verAlign != 0 && verAlign != 1
            && verAlign != 2 && verAlign != 3 ) {
            throw ErrorFactory.invalidPropertyException( report.getErrorContext(), "value", verAlign );
        }

        this.verAlign = verAlign;
    }

    /**
     * Gets the vertical align.
     *
     * @return The Vertical Align used to show this field.
     * @see #setVerAlign
     */
    public int getVerAlign() {
        return verAlign;
    }

    /**
     * This method returns the The scalingOption option for resizing the image.
     *
     * @return the scalingOption.
     * @see #setScalingOption(int)
     */
    public int getScalingOption() {
        return scalingOption;
    }

    /**
     * Sets The scalingOption option for resizing the image, one of 0 to 6.
     *
     * @param scalingOption the scaling option
     */
    public void setScalingOption( int scalingOption ) {
        // Accepts exactly the values 0 to 6.
        if( !( scalingOption == 6
            || scalingOption == 5
            || scalingOption == 0
            || scalingOption == 2
            || scalingOption == 4
            || scalingOption == 3 || scalingOption == 1 ) ) {
            throw ErrorFactory.invalidIntArgumentException( report.getErrorContext(), scalingOption, "heightScalingFactor" );
        }
        this.scalingOption = scalingOption;
    }

    /**
     * Returns the scale method. See {@link #getScalingOption}.
     *
     * @return the scale method
     */
    public int getScaleMethod() {
        return scaleMethod;
    }

    /**
     * Does nothing.<br>
     * Use {@link #setScalingOption(int)}
     */
    public void setScaleMethod( int scaleMethod ) {
    }

    /**
     * Gets whether the element can shrink its size when printing.
     *
     * @return <code>true</code> if the element can shrink.
     * @see #setCanShrink(boolean)
     */
    public boolean isCanShrink() {
        return canShrink;
    }

    /**
     * Sets whether the element can shrink its size when printing.
     *
     * @param mode If <code>true</code> this element can shrink when printing.
     * @see #setCanShrinkFormula
     */
    public void setCanShrink( boolean mode ) {
        this.canShrink = mode;
    }

    /**
     * Gets the formula that controls whether the element can shrink its size when printing.
     *
     * @return The FormulaField that controls whether an element can shrink at run time.
     * @see #setCanShrinkFormula
     */
    public FormulaField getCanShrinkFormula() {
        return canShrinkFormula;
    }

    /**
     * Sets the formula field that controls whether this element can shrink when printing.
     * <p>
     * The value of this formula overwrites the setting of {@link #setCanShrink} of this element.
     *
     * @param newFormula The formula to control the canShrink property at run time. <code>null</code> will remove the formula.
     * @see #setCanShrink(boolean)
     * @see #getCanShrinkFormula
     */
    public void setCanShrinkFormula( FormulaField newFormula ) {
        // The old formula is released first, then the new one is attached under code 1809.
        FormulaField.clearReferences( canShrinkFormula );
        canShrinkFormula = attachFormula( newFormula, 1809, "can shrink" );
    }

    final int resolveVerAlign( ReportContext report ) {
        // A vertical align formula, when set, overrides verAlign at run time.
        return evalInt( report, verAlignFormula, verAlign, dataField );
    }

    final boolean resolveCanShrink( ReportContext report ) {
        // A can-shrink formula, when set, overrides canShrink at run time.
        return evalBoolean( report, canShrinkFormula, canShrink, dataField );
    }

    @Override
    final void writeProperties( PrintWriter out, int level ) {
        String indent = XmlUtil.indent( level );
        level++;
        // let's create an temp buffer to remember if some data is really written
        StringBuffer b = new StringBuffer();
        // Plain values are written first, and each only when it differs from the defaults map.
        // Formulas and subclass extras follow in a fixed order.
        if( !( AbstractPictureElement.defaults.equalsDouble( 1804, widthScalingFactor ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "scale width", XmlUtil.doubleToString( widthScalingFactor ) );
        }
        if( !( AbstractPictureElement.defaults.equalsDouble( 1805, heightScalingFactor ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "scale height", XmlUtil.doubleToString( heightScalingFactor ) );
        }
        if( !( AbstractPictureElement.defaults.equalsInt( 1808, scalingOption ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "scale option", XmlUtil.intToString( scalingOption ) );
        }
        if( !( AbstractPictureElement.defaults.equalsInt( 1807, scaleMethod ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "zoom method", XmlUtil.intToString( scaleMethod ) );
        }
        if( !( AbstractPictureElement.defaults.equalsInt( 1806, verAlign ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "vertical align", XmlUtil.intToString( verAlign ) );
        }
        if( !( AbstractPictureElement.defaults.equalsBoolean( 1809, canShrink ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "can shrink", XmlUtil.booleanToString( canShrink ) );
        }
        if( !( AbstractPictureElement.defaults.equalsInt( 1801, rightCropping ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "cropping right", XmlUtil.intToString( rightCropping ) );
        }
        if( !( AbstractPictureElement.defaults.equalsInt( 1800, leftCropping ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "cropping left", XmlUtil.intToString( leftCropping ) );
        }
        if( !( AbstractPictureElement.defaults.equalsInt( 1802, topCropping ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "cropping top", XmlUtil.intToString( topCropping ) );
        }
        if( !( AbstractPictureElement.defaults.equalsInt( 1803, bottomCropping ) ) ) {
            XmlUtil.appendAttributeElement( b, level, "cropping bottom", XmlUtil.intToString( bottomCropping ) );
        }

        if( canShrinkFormula != null ) {
            canShrinkFormula.appendXml( b, level, "can shrink" );
        }
        // canGrowFormula and horAlignFormula are inherited, yet they are written inside
        // PictureProperties here.
        if( canGrowFormula != null ) {
            canGrowFormula.appendXml( b, level, "can grow" );
        }
        if( verAlignFormula != null ) {
            verAlignFormula.appendXml( b, level, "vertical align" );
        }
        if( horAlignFormula != null ) {
            horAlignFormula.appendXml( b, level, "horizontal align" );
        }

        if( imageLocationFormula != null ) {
            imageLocationFormula.appendXml( b, level, "image location" );
        }

        // This runs last, so subclass properties follow the formulas and also count toward
        // deciding whether the tag is written.
        appendExtraProperties( b, level );

        // write a tag and write the content in b. b was filled in the above code
        if( b.length() > 0 ) {
            // A picture with only default values, no formulas and no extras writes no
            // PictureProperties tag at all.
            out.println( indent + "<" + "PictureProperties" + ">" );
            out.print( b.toString() );
            out.println( indent + "<" + "/" + "PictureProperties" + ">" );
        }

    }

    /**
     * Hook for subclasses to append further properties to the picture properties.
     */
    void appendExtraProperties( StringBuffer b, int level ) {
    }

    /**
     * Attaches a formula to this image element.
     *
     * @param formula The formula field to attach.
     */
    final void assignFormula( FormulaField formula ) {
        // Routes the formula by its propertyTypeCode. The codes handled here match those used by
        // attachFormula and getPropertyFormulas, and all other codes go to Element.
        switch( formula.propertyTypeCode ) {
            case 1806:
                this.verAlignFormula = formula;
                break;
            case 1809:
                this.canShrinkFormula = formula;
                break;
            case 1810:
                this.imageLocationFormula = formula;
                break;
            default:
                super.assignFormula( formula );
        }
    }

    @Override
    void setProperty( int xmlPropertyCode, String stringValue ) {
        switch( xmlPropertyCode ) {
            // Code 1807 is read but discarded, consistent with setScaleMethod. The other cases
            // store the parsed values directly, without the range checks of the setters.
            case 1807:
                break;
            case 1800:
                this.leftCropping = Integer.parseInt( stringValue );
                break;
            case 1801:
                this.rightCropping = Integer.parseInt( stringValue );
                break;
            case 1802:
                this.topCropping = Integer.parseInt( stringValue );
                break;
            case 1803:
                this.bottomCropping = Integer.parseInt( stringValue );
                break;
            case 1808:
                this.scalingOption = Integer.parseInt( stringValue );
                break;
            case 1804:
                this.widthScalingFactor = Double.parseDouble( stringValue );
                break;
            case 1805:
                this.heightScalingFactor = Double.parseDouble( stringValue );
                break;
            case 1806:
                this.verAlign = Integer.parseInt( stringValue );
                break;
            case 1809:
                // Only "true" in any case gives true; every other string gives false.
                this.canShrink = Boolean.valueOf( stringValue ).booleanValue();
                break;
            default: {// do nothing
            }
        }
    }

    /**
     * Gets all FormulaFields of this element.
     *
     * @return A list with all formula fields.
     */
    @Override
    public List getPropertyFormulas() {
        // Appends this element's formulas to the list returned by the superclass, in the order
        // vertical align, can shrink, image location. Null formulas are skipped.
        List v = super.getPropertyFormulas();
        if( verAlignFormula != null ) {
            v.add( verAlignFormula );
        }
        if( canShrinkFormula != null ) {
            v.add( canShrinkFormula );
        }
        if( imageLocationFormula != null ) {
            v.add( imageLocationFormula );
        }

        return v;
    }

    /**
     * Sets the horizontal align.
     *
     * @param horAlign One of 0 to 3.
     * @see #getHorAlign
     */
    @Override
    public void setHorAlign( int horAlign ) {
        // Narrows the inherited setter to the four values 0 to 3 and throws for any other value.
        switch( horAlign ) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.horAlign = horAlign;
                break;
            default:
                throw ErrorFactory.invalidPropertyException( report.getErrorContext(), "value", horAlign );
        }
    }

}
