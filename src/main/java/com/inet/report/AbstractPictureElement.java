package com.inet.report;

import com.inet.report.encode.Decoder;
import com.inet.report.encode.Decoder2;
import com.inet.report.list.IntPropertyMap;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.List;

/**
 * Base class of the elements that show a picture. Holds the cropping, scaling, vertical alignment, can shrink and
 * image key properties with their formulas and writes them as PictureProperties XML tag.
 */
public abstract class AbstractPictureElement extends Element implements PictureProperties, HyperlinkProperties, BorderProperties {

    /**
     * Default values by property id; printPicturePropertiesXML2 writes only values that differ from them.
     */
    static final IntPropertyMap defaultPictureAttributes = new IntPropertyMap();
    static {
        defaultPictureAttributes.put( 1800, Integer.valueOf( 0 ) );
        defaultPictureAttributes.put( 1801, Integer.valueOf( 0 ) );
        defaultPictureAttributes.put( 1802, Integer.valueOf( 0 ) );
        defaultPictureAttributes.put( 1803, Integer.valueOf( 0 ) );
        defaultPictureAttributes.put( 1804, Double.valueOf( 1.0 ) );
        defaultPictureAttributes.put( 1805, Double.valueOf( 1.0 ) );
        defaultPictureAttributes.put( 1806, Integer.valueOf( 1 ) );
        defaultPictureAttributes.put( 1807, Integer.valueOf( 0 ) );
        defaultPictureAttributes.put( 1808, Integer.valueOf( 0 ) );
        defaultPictureAttributes.put( 1809, Boolean.FALSE );
    }

    private int leftCropping;

    private int rightCropping;

    private int topCropping;

    private int bottomCropping;

    private double widthScalingFactor = 1.0;

    private double heightScalingFactor = 1.0;

    private int verAlign = 1;

    private int scaleMethod;

    private int scalingOption;

    private boolean canShrink;

    private FormulaField verAlignFormula;

    private FormulaField canShrinkFormula;

    private FormulaField imageKeyFormula;

    /** The formula for the location of the image, used by {@link Picture}. */
    FormulaField imageLocation;

    /**
     * Creates a picture element.
     *
     * @param type the element type
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    AbstractPictureElement( int type, RendererBase renderer, Section section ) {
        super( type, renderer, section );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeftCropping( int leftCropping ) {
        this.leftCropping = leftCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeftCropping() {
        return leftCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRightCropping( int rightCropping ) {
        this.rightCropping = rightCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRightCropping() {
        return rightCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTopCropping( int topCropping ) {
        this.topCropping = topCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTopCropping() {
        return topCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBottomCropping( int bottomCropping ) {
        this.bottomCropping = bottomCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBottomCropping() {
        return bottomCropping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidthScalingFactor( double widthScalingFactor ) {
        if( widthScalingFactor < 0 ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "widthScalingFactor", (int)widthScalingFactor, null );
        }
        this.widthScalingFactor = widthScalingFactor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthScalingFactor() {
        return widthScalingFactor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeightScalingFactor( double heightScalingFactor ) {
        if( heightScalingFactor < 0 ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "heightScalingFactor", (int)heightScalingFactor, null );
        }
        this.heightScalingFactor = heightScalingFactor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightScalingFactor() {
        return heightScalingFactor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScalingOption() {
        return scalingOption;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScalingOption( int scalingOption ) {
        if( scalingOption < SCALE_FIT_WIDTH_FIT_HEIGHT || scalingOption > SCALE_BEST_FIT_KEEP_ASPECT_RATIO ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "scalingOption", scalingOption, null );
        }
        this.scalingOption = scalingOption;
    }

    /**
     * Returns the scale method of the image as read from older report files; the scaling is set with
     * {@link #setScalingOption(int)}.
     *
     * @return the scale method, 0 by default
     */
    public int getScaleMethod() {
        return scaleMethod;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlign( int verAlign ) {
        switch( verAlign ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.verAlign = verAlign;
                break;
            default:
                throw ExceptionFactory.createInvalidPropertyArgumentException( "value", verAlign, null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVerAlign() {
        return verAlign;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getVerAlignFormula() {
        return PropertyConstants.setPropertyDefault( verAlignFormula, verAlign );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlignFormula( FormulaField formula ) {
        FormulaField.resetOldFormulaReferences( verAlignFormula );
        verAlignFormula = setPropertyFormulaType( formula, 1806, "vertical align" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrink( boolean canShrink ) {
        this.canShrink = canShrink;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanShrink() {
        return canShrink;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanShrinkFormula() {
        return PropertyConstants.setPropertyDefault( canShrinkFormula, canShrink );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrinkFormula( FormulaField formula ) {
        FormulaField.resetOldFormulaReferences( canShrinkFormula );
        canShrinkFormula = setPropertyFormulaType( formula, 1809, "can shrink" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageKeyFormula( FormulaField formula ) {
        FormulaField.resetOldFormulaReferences( imageKeyFormula );
        imageKeyFormula = setPropertyFormulaType( formula, 1811, "image key" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getImageKeyFormula() {
        return imageKeyFormula;
    }

    /**
     * Creates the image of the decoder in the size of this element.
     *
     * @param decoder the decoder of the image data
     * @return the image or null if the element is smaller than one pixel and the decoder draws itself
     */
    Image getImage( Decoder decoder ) {
        // the element size is in twips, 15 twips are one pixel
        int width = getWidth() / 15;
        int height = getHeight() / 15;
        if( decoder instanceof Decoder2 ) {
            if( width <= 0 || height <= 0 ) {
                return null;
            }
            // a Decoder2 draws itself with the properties of this element
            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Decoder2 decoder2 = (Decoder2)decoder;
            decoder2.reset();
            decoder2.draw( image.createGraphics(), this, getWidth(), getHeight() );
            return image;
        }
        return decoder.getImage( width, height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setPropertyFormulaNew( final FormulaField formula ) {
        switch( formula.propertyType ) {
            case 1806:
                verAlignFormula = formula;
                break;
            case 1809:
                canShrinkFormula = formula;
                break;
            case 1810:
                imageLocation = formula;
                break;
            case 1811:
                imageKeyFormula = formula;
                break;
            default:
                super.setPropertyFormulaNew( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> formulas = super.getPropertyFormulas();
        formulas.add( getVerAlignFormula() );
        formulas.add( getCanShrinkFormula() );
        formulas.add( imageLocation );
        formulas.add( imageKeyFormula );
        return formulas;
    }

    /**
     * Writes the horizontal and, for pictures, the vertical alignment into the CommonProperties tag, where
     * {@link Element} reads both.
     *
     * @param attributes the content of the tag
     * @param indentLevel the indent of the values
     * @param defaultValues the default values of the common properties
     */
    @Override
    void printCommonAlignProperty_XML2( StringBuilder attributes, final int indentLevel, IntPropertyMap defaultValues ) {
        super.printCommonAlignProperty_XML2( attributes, indentLevel, defaultValues );
        if( !defaultPictureAttributes.checkInteger( 1806, verAlign ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.VerticalAlign.name(), CoderXML.printInteger( verAlign ) );
        }
    }

    /**
     * Reads a picture property of the old file format by its numeric id. The values are set directly without range
     * checks; unknown ids are ignored.
     *
     * @param name the property id
     * @param value the value
     */
    void readPictureProps( int name, String value ) {
        switch( name ) {
            case 1800:
                leftCropping = Integer.parseInt( value );
                break;
            case 1801:
                rightCropping = Integer.parseInt( value );
                break;
            case 1802:
                topCropping = Integer.parseInt( value );
                break;
            case 1803:
                bottomCropping = Integer.parseInt( value );
                break;
            case 1804:
                widthScalingFactor = Double.parseDouble( value );
                break;
            case 1805:
                heightScalingFactor = Double.parseDouble( value );
                break;
            case 1806:
                verAlign = Integer.parseInt( value );
                break;
            case 1807:
                scaleMethod = Integer.parseInt( value );
                break;
            case 1808:
                scalingOption = Integer.parseInt( value );
                break;
            case 1809:
                canShrink = Boolean.valueOf( value ).booleanValue();
                break;
        }
    }

    /**
     * The names of the values in the PictureProperties XML tag.
     */
    public enum PictureProps {
        /** For unknown names, ignored. */
        DefaultAttribute,
        /** The left cropping in twips. */
        CroppingLeft,
        /** The right cropping in twips. */
        CroppingRight,
        /** The top cropping in twips. */
        CroppingTop,
        /** The bottom cropping in twips. */
        CroppingBottom,
        /** The scaling factor of the width. */
        ScaleWidth,
        /** The scaling factor of the height. */
        ScaleHeight,
        /** The scaling option. */
        ScaleOption,
        /** The scale method of older files. */
        ScaleMethod,
        /** Older name of ScaleMethod. */
        ZoomMethod,
        /** Whether the picture can shrink. */
        CanShrink,
        /** The vertical alignment, written in the CommonProperties tag. */
        VerticalAlign
    }

    /**
     * Reads a value of the PictureProperties XML tag by its name. Unknown names are ignored.
     *
     * @param name the name of the value
     * @param value the value
     */
    void readPictureProps( String name, String value ) {
        if( name == null || value == null ) {
            return;
        }
        PictureProps property = PictureProps.DefaultAttribute;
        try {
            property = PictureProps.valueOf( name );
        } catch( IllegalArgumentException e ) {
            // ignore unknown names
        }
        switch( property ) {
            case CroppingLeft:
                readPictureProps( 1800, value );
                break;
            case CroppingRight:
                readPictureProps( 1801, value );
                break;
            case CroppingTop:
                readPictureProps( 1802, value );
                break;
            case CroppingBottom:
                readPictureProps( 1803, value );
                break;
            case ScaleWidth:
                readPictureProps( 1804, value );
                break;
            case ScaleHeight:
                readPictureProps( 1805, value );
                break;
            case VerticalAlign:
                readPictureProps( 1806, value );
                break;
            case ScaleMethod:
            case ZoomMethod:
                readPictureProps( 1807, value );
                break;
            case ScaleOption:
                readPictureProps( 1808, value );
                break;
            case CanShrink:
                readPictureProps( 1809, value );
                break;
            default:
        }
    }

    /**
     * Adds element specific values to the PictureProperties XML tag, for example the reference to the image data.
     * Does nothing by default.
     *
     * @param builder the content of the tag
     * @param indent the indent of the values
     */
    void printReference( StringBuilder builder, int indent ) {
        // nothing to add
    }

    /**
     * Writes the PictureProperties XML tag with the values that differ from the defaults and the picture formulas.
     * Nothing is written if all values are default.
     *
     * @param orb the target
     * @param indentLevel the indent of the tag
     */
    void printPicturePropertiesXML2( PrintWriter orb, int indentLevel ) {
        final String indent = BaseUtils.getIndent( indentLevel );
        StringBuilder attributes = new StringBuilder();
        indentLevel++;
        // element specific values come first
        printReference( attributes, indentLevel );
        IntPropertyMap defaults = defaultPictureAttributes;
        if( !defaults.checkInteger( 1800, leftCropping ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.CroppingLeft.name(), CoderXML.printInteger( leftCropping ) );
        }
        if( !defaults.checkInteger( 1801, rightCropping ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.CroppingRight.name(), CoderXML.printInteger( rightCropping ) );
        }
        if( !defaults.checkInteger( 1802, topCropping ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.CroppingTop.name(), CoderXML.printInteger( topCropping ) );
        }
        if( !defaults.checkInteger( 1803, bottomCropping ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.CroppingBottom.name(), CoderXML.printInteger( bottomCropping ) );
        }
        if( !defaults.checkDouble( 1804, widthScalingFactor ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.ScaleWidth.name(), CoderXML.printDouble( widthScalingFactor ) );
        }
        if( !defaults.checkDouble( 1805, heightScalingFactor ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.ScaleHeight.name(), CoderXML.printDouble( heightScalingFactor ) );
        }
        if( !defaults.checkInteger( 1807, scaleMethod ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.ScaleMethod.name(), CoderXML.printInteger( scaleMethod ) );
        }
        if( !defaults.checkInteger( 1808, scalingOption ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.ScaleOption.name(), CoderXML.printInteger( scalingOption ) );
        }
        if( !defaults.checkBoolean( 1809, canShrink ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, PictureProps.CanShrink.name(), CoderXML.printBoolean( canShrink ) );
        }

        if( verAlignFormula != null ) {
            verAlignFormula.savePropertyFormulaXML2( attributes, indentLevel, "vertical align" );
        }
        if( canShrinkFormula != null ) {
            canShrinkFormula.savePropertyFormulaXML2( attributes, indentLevel, "can shrink" );
        }
        if( imageLocation != null ) {
            imageLocation.savePropertyFormulaXML2( attributes, indentLevel, "image location" );
        }
        if( imageKeyFormula != null ) {
            imageKeyFormula.savePropertyFormulaXML2( attributes, indentLevel, "image key" );
        }

        if( attributes.length() > 0 ) {
            orb.print( indent + "<" + "PictureProperties" + ">\n" );
            orb.print( attributes.toString() );
            orb.print( indent + "<" + "/" + "PictureProperties" + ">\n" );
        }
    }
}
