package com.inet.report;

import com.inet.report.list.PropertyMap;

import java.io.PrintWriter;
import java.util.List;

/**
 * Abstract base class of elements that show a picture.<br>
 * This class adds the specific properties of picture elements.<br>
 *
 */
public abstract class AbstractPictureElement extends Element implements HyperlinkProperties, PictureProperties {
    /** The default values of the picture properties, by property id. */
    static final PropertyMap defaults;
    static {
        defaults = new PropertyMap();
        // the factor to scale the width and height of the picture
        defaults.put( 1804, new Double( 1.0 ) );
        defaults.put( 1805, new Double( 1.0 ) );
        defaults.put( 1806, new Integer( 1 ) );
        defaults.put( 1808, new Integer( 0 ) );
        defaults.put( 1809, new Boolean( false ) );
        defaults.put( 1800, new Integer( 0 ) );
        defaults.put( 1801, new Integer( 0 ) );
        defaults.put( 1802, new Integer( 0 ) );
        defaults.put( 1803, new Integer( 0 ) );
    }

    private int bottomCropping = 0;

    private int leftCropping = 0;

    private int rightCropping = 0;

    private int topCropping = 0;

    private double widthScalingFactor = 1.0;

    private double heightScalingFactor = 1.0;
    /** the default is 1 */
    private int vAlign = 1;

    private int scalingOption = 0;

    private boolean canShrink = false;

    private FormulaField verAlignFormula;

    private FormulaField canShrinkFormula;

    private FormulaField imageKeyFormula;

    /**
     * The formula for the image location property.
     */
    FormulaField imageLocationFormula;

    /**
     * Create a new element. You should not use this constructor, the engine uses it to create the elements.
     */
    AbstractPictureElement( int type, EngineContext eng, Section parent ) {
            super( type, eng, parent );
    }

    /**
     * Does nothing for picture elements.
     */
    @Override
    public void setSuppressIfDuplicated( boolean suppressIfDuplicated ) {
    }

    /**
     * Does nothing for picture elements.
     */
    @Override
    public void setSuppressIfDuplicatedFormula( FormulaField formula ) {
    }

    /**
     * Specifies how much is cropped at the bottom of the picture.
     *
     * @param bottomCropping the amount cropped at the bottom of the picture
     */
    public void setBottomCropping( int bottomCropping ) {
        this.bottomCropping = bottomCropping;
    }

    /**
     * Returns how much is cropped at the bottom of the picture.<br>
     * The default value is 0.
     *
     * @return the amount cropped at the bottom of the picture.
     */
    public int getBottomCropping() {
        return bottomCropping;
    }

    /**
     * Specifies how much is cropped at the left side of the picture.
     *
     * @param leftCropping the amount cropped at the left side of the picture
     */
    public void setLeftCropping( int leftCropping ) {
        this.leftCropping = leftCropping;
    }

    /**
     * Returns how much is cropped at the left side of the picture.<br>
     * The default value is 0.
     *
     * @return the amount cropped at the left side of the picture.
     */
    public int getLeftCropping() {
        return leftCropping;
    }

    /**
     * Specifies how much is cropped at the right side of the picture.
     *
     * @param rightCropping the amount cropped at the right side of the picture
     */
    public void setRightCropping( int rightCropping ) {
        this.rightCropping = rightCropping;
    }

    /**
     * Returns how much is cropped at the right side of the picture.<br>
     * The default value is 0.
     *
     * @return the amount cropped at the right side of the picture.
     */
    public int getRightCropping() {
        return rightCropping;
    }

    /**
     * Specifies how much is cropped at the top side of the picture.
     *
     * @param topCropping the amount cropped at the top side of the picture
     */
    public void setTopCropping( int topCropping ) {
        this.topCropping = topCropping;
    }

    /**
     * Returns how much is cropped at the top side of the picture.<br>
     * The default value is 0.
     *
     * @return the amount cropped at the top side of the picture.
     */
    public int getTopCropping() {
        return topCropping;
    }

    /**
     * Set the factor that is used to scale the width.<br>
     * The default is 1.
     *
     * @param widthScalingFactor the scaling factor (1 means 100% of the current size, 0 means 0% of the
     *            current size); must not be negative
     */
    public void setWidthScalingFactor( double widthScalingFactor ) {
        if( widthScalingFactor < 0 ) {
            throw ArgumentErrors.invalidArgument( (int)widthScalingFactor, "widthScalingFactor", null );
        }
        this.widthScalingFactor = widthScalingFactor;
    }

    /**
     * Returns additional flags of this element; always 0 here.
     *
     * @return the flags
     */
    int getExtraFlags() {
        return 0;
    }

    /**
     * Return the factor that is multiplied with the width in the drawing process.
     *
     * @return the factor that is multiplied with the width in the drawing process.
     * @see #setWidthScalingFactor(double)
     */
    public double getWidthScalingFactor() {
        return widthScalingFactor;
    }

    /**
     * Set the factor that is used to scale the height.<br>
     * The default is 1.
     *
     * @param heightScalingFactor the scaling factor for the height; must not be negative
     */
    public void setHeightScalingFactor( double heightScalingFactor ) {
        if( heightScalingFactor < 0 ) {
            throw ArgumentErrors.invalidArgument( (int)heightScalingFactor, "heightScalingFactor", null );
        }
        this.heightScalingFactor = heightScalingFactor;
    }

    /**
     * Return the factor that is multiplied with the height in the drawing process.
     *
     * @return the factor that is multiplied with the height in the drawing process.
     * @see #setHeightScalingFactor(double)
     */
    public double getHeightScalingFactor() {
        return heightScalingFactor;
    }

    /**
     * Return the formula for the vertical align property.
     *
     * @return the formula
     * @see #setVerAlignFormula(FormulaField)
     */
    public FormulaField getVerAlignFormula() {
        return verAlignFormula;
    }

    /**
     * Set the formula for the vertical align property.
     *
     * @param formula formula used for the vertical align property.
     */
    public void setVerAlignFormula( FormulaField formula ) {
        FormulaField.clearFormula( verAlignFormula );
        verAlignFormula = registerFormula( formula, 1806, "vertical align" );
    }

    /**
     * Specify the vertical align of the image.
     * <p>
     * The default is 1.
     *
     * @param vAlign new vertical align, a value in the range 0 ... 3
     */
    public void setVerAlign( int vAlign ) {
        if( vAlign == 0 || vAlign == 1 || vAlign == 2 || vAlign == 3 ) {
            this.vAlign = vAlign;
        } else {
            throw ArgumentErrors.invalidValue( "value", vAlign, null );
        }
    }

    /**
     * Get the vertical align of the image.
     *
     * @return The vertical align of the image
     * @see #setVerAlign(int)
     */
    public int getVerAlign() {
        return vAlign;
    }

    /**
     * Get the option that defines how an image can be scaled
     *
     * @return Scaling option of the image
     */
    public int getScalingOption() {
        return scalingOption;
    }

    /**
     * Set the option that defines how an image can be scaled
     *
     * @param scalingOption new option, a value in the range 0 ... 6
     */
    public void setScalingOption( int scalingOption ) {
        if( scalingOption == 6 || scalingOption == 5
                || scalingOption == 0 || scalingOption == 2
                || scalingOption == 4 || scalingOption == 3
                || scalingOption == 1 ) {
            this.scalingOption = scalingOption;
        } else {
            throw ArgumentErrors.invalidArgument( scalingOption, "scalingOption", null );
        }
    }

    /**
     * If true the element can be smaller than the picture dimension.
     *
     * @return If true the element can be smaller than the picture dimension.
     */
    public boolean isCanShrink() {
        return canShrink;
    }

    /**
     * If true the element can be smaller than the picture dimension.
     *
     * @param canShrink If true the element can be smaller than the picture dimension.
     */
    public void setCanShrink( boolean canShrink ) {
        this.canShrink = canShrink;
    }

    /**
     * Return the formula for the can shrink property.
     *
     * @return the formula
     */
    public FormulaField getCanShrinkFormula() {
        return canShrinkFormula;
    }

    /**
     * Set the formula for the can shrink property.
     *
     * @param formula formula used for the can shrink property
     */
    public void setCanShrinkFormula( FormulaField formula ) {
        FormulaField.clearFormula( canShrinkFormula );
        canShrinkFormula = registerFormula( formula, 1809, "can shrink" );
    }

    /**
     * Write all specific properties of a {@link PictureElement} to the serialization file.
     *
     * @param pw destination stream
     * @param level current indent level
     */
    final void writeProperties( PrintWriter pw, int level ) {
        String padding = BaseUtils.getSpaces( level );
        level++;
        StringBuffer buffer = new StringBuffer();
        // write the subclass properties first
        appendBaseProperties( buffer, level );
        if( !defaults.matchesDouble( 1804, widthScalingFactor ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.ScaleWidth.name(), XmlWriter.doubleToString( widthScalingFactor ) );
        }
        if( !defaults.matchesDouble( 1805, heightScalingFactor ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.ScaleHeight.name(), XmlWriter.doubleToString( heightScalingFactor ) );
        }
        if( !defaults.matchesInt( 1808, scalingOption ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.ScaleOption.name(), XmlWriter.intToString( scalingOption ) );
        }

        if( !defaults.matchesInt( 1806, vAlign ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.VerticalAlign.name(), XmlWriter.intToString( vAlign ) );
        }
        if( !defaults.matchesBoolean( 1809, canShrink ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.CanShrink.name(), XmlWriter.booleanToString( canShrink ) );
        }

        if( !defaults.matchesInt( 1801, rightCropping ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.CroppingRight.name(), XmlWriter.intToString( rightCropping ) );
        }
        if( !defaults.matchesInt( 1800, leftCropping ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.CroppingLeft.name(), XmlWriter.intToString( leftCropping ) );
        }
        if( !defaults.matchesInt( 1802, topCropping ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.CroppingTop.name(), XmlWriter.intToString( topCropping ) );
        }
        if( !defaults.matchesInt( 1803, bottomCropping ) ) {
            XmlWriter.appendValueElement( buffer, level, PictureAttribute.CroppingBottom.name(), XmlWriter.intToString( bottomCropping ) );
        }
        // property formulas
        if( canShrinkFormula != null ) {
            canShrinkFormula.saveProperty( buffer, level, "can shrink" );
        }
        if( canGrowFormula != null ) {
            canGrowFormula.saveProperty( buffer, level, "can grow" );
        }
        if( verAlignFormula != null ) {
            verAlignFormula.saveProperty( buffer, level, "vertical align" );
        }
        if( horAlignFormula != null ) {
            horAlignFormula.saveProperty( buffer, level, "horizontal align" );
        }
        // picture properties
        if( imageLocationFormula != null ) {
            imageLocationFormula.saveProperty( buffer, level, "image location" );
        }
        if( imageKeyFormula != null ) {
            imageKeyFormula.saveProperty( buffer, level, "image key" );
        }
        if( buffer.length() > 0 ) {
            pw.print( padding + "<" + "PictureProperties" + ">\n" );
            pw.print( buffer.toString() );
            pw.print( padding + "<" + "/" + "PictureProperties" + ">\n" );
        }
    }

    /**
     * Extra properties of subclasses; empty here.
     *
     * @param buffer the destination format buffer
     * @param level current indent level for XmlWriter
     */
    void appendExtraProperties( StringBuffer buffer, int level ) {
        // Picture without extra
    }

    /**
     * Subclass properties that are written at the start of the picture properties; empty here.
     *
     * @param buffer destination stream for element description
     * @param level current indent level
     */
    void appendBaseProperties( StringBuffer buffer, int level ) {
        // Empty to be override by child
    }

    /**
     * Set a formula to the property given by its property token.
     *
     * @param formula the formula with the property id.
     */
    @Override
    void applyFormula( FormulaField formula ) {
        switch( formula.propertyToken ) {
            case 1806:
                verAlignFormula = formula;
                break;
            case 1809:
                canShrinkFormula = formula;
                break;
            case 1810:
                imageLocationFormula = formula;
                break;
            case 1811:
                imageKeyFormula = formula;
                break;
            default:
                super.applyFormula( formula );
        }
    }

    /**
     * Set the attribute properties. All standard properties of a picture are saved in this method
     *
     * @param name the property id
     * @param value the attribute value
     */
    void applyProperty( int name, String value ) {
        switch( name ) {
            case 1800:
                this.leftCropping = Integer.parseInt( value );
                break;
            case 1801:
                this.rightCropping = Integer.parseInt( value );
                break;
            case 1802:
                this.topCropping = Integer.parseInt( value );
                break;
            case 1803:
                this.bottomCropping = Integer.parseInt( value );
                break;
            case 1804:
                this.widthScalingFactor = Double.parseDouble( value );
                break;
            case 1805:
                this.heightScalingFactor = Double.parseDouble( value );
                break;
            case 1806:
                this.vAlign = Integer.parseInt( value );
                break;
            case 1808:
                this.scalingOption = Integer.parseInt( value );
                break;
            case 1809:
                this.canShrink = Boolean.valueOf( value );
                break;
            default:
                break;
        }
    }

    /**
     * Enumeration for all attribute names in {@link AbstractPictureElement}.
     * 
     */
    public static enum PictureAttribute {
        /**
         * An attribute not found in this enumeration.
         */
        DefaultAttribute,

        /**
         * Left cropping.
         */
        CroppingLeft,
        /**
         * Right cropping.
         */
        CroppingRight,
        /**
         * Top cropping.
         */
        CroppingTop,
        /**
         * Bottom cropping.
         */
        CroppingBottom,
        /**
         * Width scaling factor.
         */
        ScaleWidth,
        /**
         * Height scaling factor.
         */
        ScaleHeight,
        /**
         * Scaling option.
         */
        ScaleOption,
        /**
         * Scale method.
         */
        ScaleMethod,
        /**
         * Zoom method.
         */
        ZoomMethod,
        /**
         * Can shrink.
         */
        CanShrink,
        /**
         * Vertical align.
         */
        VerticalAlign,
        /**
         * Image location.
         */
        ImageLocation,
        /**
         * Image key.
         */
        ImageKey;

    };

    /**
     * Set the named attribute properties. All standard properties of a picture are saved in this method.
     *
     * @param name current attribute
     * @param value the attribute value
     */
    void applyAttribute( String name, String value ) {
        PictureAttribute inlineAttribute = PictureAttribute.DefaultAttribute;
        try {
            inlineAttribute = AbstractPictureElement.PictureAttribute.valueOf( name );
        } catch( IllegalArgumentException e ) {
            //ignore
        }
        switch( inlineAttribute ) {
            case CroppingLeft:
                this.leftCropping = Integer.parseInt( value );
                break;
            case CroppingRight:
                this.rightCropping = Integer.parseInt( value );
                break;
            case CroppingTop:
                this.topCropping = Integer.parseInt( value );
                break;
            case CroppingBottom:
                this.bottomCropping = Integer.parseInt( value );
                break;
            case ScaleWidth:
                this.widthScalingFactor = Double.parseDouble( value );
                break;
            case ScaleHeight:
                this.heightScalingFactor = Double.parseDouble( value );
                break;
            case ScaleOption:
                this.scalingOption = Integer.parseInt( value );
                break;
            case VerticalAlign:
                this.vAlign = Integer.parseInt( value );
                break;
            case CanShrink:
                this.canShrink = Boolean.valueOf( value );
                break;
            default:
                break; //nothing to do
        }
    }

    /**
     * Returns a list of all formula definitions that are used by this element.
     *
     * @return all used formula fields
     */
    @Override
    public List getPropertyFormulas() {
        List list = super.getPropertyFormulas();
        if( verAlignFormula != null ) {
            list.add( verAlignFormula );
        }
        if( canShrinkFormula != null ) {
            list.add( canShrinkFormula );
        }
        if( imageLocationFormula != null ) {
            list.add( imageLocationFormula );
        }
        if( imageKeyFormula != null ) {
            list.add( imageKeyFormula );
        }
        return list;
    }

    /**
     * Sets Horizontal Alignment.
     *
     * @param align
     *            Horizontal Alignment, a value in the range 0 ... 3
     */
    @Override
    public void setHorAlign( int align ) {
        switch( align ) {
            case 0:
            case 1:
            case 2:
            case 3:
                horAlign = align;
                break;
            default:
                throw ArgumentErrors.invalidValue( "value", align, null );
        }
    }

    /**
     * Gets the image path for this picture.
     *
     * @param context the engine context
     * @return the image path
     */
    abstract String getImagePath( EngineContext context );

    /**
     * Gets the formula used to compute the image key.
     *
     * @return the formula
     */
    public FormulaField getImageKeyFormula() {
        return imageKeyFormula;
    }

    /**
     * Set the formula used to compute the image key.
     *
     * @param formula the formula
     * @see #getImageKeyFormula()
     */
    public void setImageKeyFormula( FormulaField formula ) {
        FormulaField.clearFormula( imageKeyFormula );
        imageKeyFormula = registerFormula( formula, 1811, "image key" );
    }
}
