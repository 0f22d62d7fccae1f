/*
 * Holds the cropping, scaling, vertical alignment and shrink settings of a picture element, plus
 * the formulas that can override vertical alignment, shrink, image location and image key. Values
 * arrive through the public setters, through applyParsedProperty (numeric property keys) or
 * applyAttribute (attribute names) while reading, and through assignFormula for formulas.
 * writePictureProperties writes only values that differ from the defaultValues table, so each key
 * in the static block must match the key the same field uses when reading. renderImage turns an
 * EncodedPicture into an AWT Image sized from the element's twip dimensions, and
 * createPreviewImage is its public entry point.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EncodedPicture;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.list.ListHelper;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.List;

/**
 * Base class for picture elements.
 */
@PublicApi
public abstract class AbstractPictureElement extends Element implements BorderProperties, HyperlinkProperties, PictureProperties {

    /**
     * Helper to check the default values. The key is the primary key of the element field and the value is an instance
     * for the object.
     */
    static final ListHelper defaultValues = new ListHelper();

    /**
     * Cropping values are stored exactly as given; neither the setters nor the parsers check their
     * range, so negative numbers are kept.
     */
    private int bottomCropping = 0;
    private int leftCropping = 0;
    private int rightCropping = 0;
    private int topCropping = 0;
    /**
     * Both scaling factors start at 1.0, the value registered as default under keys 1804 and 1805,
     * so an untouched element writes no scale entries.
     */
    private double widthScalingFactor = 1.0;
    private double heightScalingFactor = 1.0;
    /**
     * Starts at 1, matching the default for key 1806; setVerAlign accepts only 0 to 3, but the
     * parsing paths store any integer read.
     */
    private int vAlign = 1;
    private int scalingOption = 0;

    private boolean canShrink = false;

    private FormulaField verAlignFormula;

    private FormulaField canShrinkFormula;

    private FormulaField imageKeyFormula;

    /**
     * Package-visible, with no setter in this class; assignFormula fills it for key 1810 and
     * writePictureProperties writes it as "image location".
     */
    FormulaField imageLocationFormula;

    static {
        // add all default values
        defaultValues.put( 1804, new Double( 1.0 ) );
        // Defaults that writePictureProperties compares against: 1804 and 1805 are the scaling
        // factors, 1806 vertical alignment, 1808 scaling option, 1809 can shrink, and 1800 to 1803
        // the left, right, top and bottom cropping, the same keys applyParsedProperty uses.
        defaultValues.put( 1805, new Double( 1.0 ) );
        defaultValues.put( 1806, new Integer( 1 ) );
        defaultValues.put( 1808, new Integer( 0 ) );
        defaultValues.put( 1809, new Boolean( false ) );
        defaultValues.put( 1800, new Integer( 0 ) );
        defaultValues.put( 1801, new Integer( 0 ) );
        defaultValues.put( 1802, new Integer( 0 ) );
        defaultValues.put( 1803, new Integer( 0 ) );

    }

    /**
     * Passes the element type, owning report and section straight to Element; every field here
     * keeps its declared default.
     */
    AbstractPictureElement( int type, ReportModel report_, Section sect_ ) {
        super( type, report_, sect_ );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSuppressIfDuplicated( boolean suppressIfDuplicated ) {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSuppressIfDuplicatedFormula( FormulaField formula ) {
        // not used
    }

    @Override
    public void setBottomCropping( int bottomCropping ) {
        this.bottomCropping = bottomCropping;
    }

    @Override
    public int getBottomCropping() {
        return bottomCropping;
    }

    @Override
    public void setLeftCropping( int leftCropping ) {
        this.leftCropping = leftCropping;
    }

    @Override
    public int getLeftCropping() {
        return leftCropping;
    }

    @Override
    public void setRightCropping( int rightCropping ) {
        this.rightCropping = rightCropping;
    }

    @Override
    public int getRightCropping() {
        return rightCropping;
    }

    @Override
    public void setTopCropping( int topCropping ) {
        this.topCropping = topCropping;
    }

    @Override
    public int getTopCropping() {
        return topCropping;
    }

    @Override
    public void setWidthScalingFactor( double widthScalingFactor ) {
        if( widthScalingFactor < 0 ) {
            // The cast truncates the fraction, so a factor such as -0.5 is reported in the error
            // as 0.
            throw ArgumentErrors.illegalValue( (int)widthScalingFactor, "widthScalingFactor", null );
        }
        this.widthScalingFactor = widthScalingFactor;
    }

    @Override
    public double getWidthScalingFactor() {
        return widthScalingFactor;
    }

    @Override
    public void setHeightScalingFactor( double heightScalingFactor ) {
        if( heightScalingFactor < 0 ) {
            throw ArgumentErrors.illegalValue( (int)heightScalingFactor, "heightScalingFactor", null );
        }
        this.heightScalingFactor = heightScalingFactor;
    }

    @Override
    public double getHeightScalingFactor() {
        return heightScalingFactor;
    }

    @Override
    public FormulaField getVerAlignFormula() {
        return verAlignFormula;
    }

    @Override
    public void setVerAlignFormula( FormulaField formula ) {
        // The old formula is detached before the new one is bound under key 1806, the key
        // assignFormula uses to route a parsed formula back to this field.
        FormulaField.detach( this.verAlignFormula );
        this.verAlignFormula = initFormula( formula, 1806, "vertical align" );
    }

    @Override
    public void setVerAlign( int verAlign ) {
        // Any value outside 0 to 3 throws before vAlign changes, so a failed call leaves the
        // previous alignment in place.
        if( verAlign != 0 && verAlign != 1 && verAlign != 2 && verAlign != 3 ) {
            throw ArgumentErrors.invalidArgument( "value", verAlign, null );
        }
        this.vAlign = verAlign;
    }

    @Override
    public int getVerAlign() {
        return vAlign;
    }

    @Override
    public int getScalingOption() {
        return scalingOption;
    }

    @Override
    public void setScalingOption( int scalingOption ) {
        // The seven accepted values are exactly 0 through 6; anything else throws and the stored
        // option stays as it was.
        if( scalingOption != 6 && scalingOption != 5 && scalingOption != 0 && scalingOption != 2
                && scalingOption != 4 && scalingOption != 3 && scalingOption != 1 ) {
            throw ArgumentErrors.illegalValue( scalingOption, "scalingOption", null );
        }
        this.scalingOption = scalingOption;
    }

    /**
     * @see PictureProperties#isCanShrink()
     */
    @Override
    public boolean isCanShrink() {
        return canShrink;
    }

    /**
     * @see PictureProperties#setCanShrink(boolean)
     */
    @Override
    public void setCanShrink( boolean flag ) {
        canShrink = flag;
    }

    /**
     * @see PictureProperties#getCanShrinkFormula()
     */
    @Override
    public FormulaField getCanShrinkFormula() {
        return canShrinkFormula;
    }

    /**
     * @see PictureProperties#setCanShrinkFormula(FormulaField)
     */
    @Override
    public void setCanShrinkFormula( FormulaField formula ) {
        FormulaField.detach( canShrinkFormula );
        // Key 1809 is shared with the canShrink default and with the assignFormula case, so a
        // written formula is read back into this same field.
        this.canShrinkFormula = initFormula( formula, 1809, "can shrink" );
    }

    /**
     * Writes the picture properties that differ from the defaults as XML.
     *
     * @param sb the output stream
     * @param report_indent the indent of the elements
     */
    final void writePictureProperties( PrintWriter sb, int report_indent ) {
        String indent = BaseUtils.indent( report_indent );
        int iIndent = report_indent + 1;
        StringBuilder attr = new StringBuilder();

        // Subclasses may write their own properties first; here the method is empty and appends
        // nothing.
        appendBaseProperties( attr, iIndent );

        // A value is written only when it differs from its default. Example: a widthScalingFactor
        // of 1.0 is skipped, while 1.5 produces a ScaleWidth entry.
        if( !defaultValues.isDefault( 1804, widthScalingFactor ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.ScaleWidth.name(), XmlHelper.printDouble( widthScalingFactor ) );
        }
        if( !defaultValues.isDefault( 1805, heightScalingFactor ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.ScaleHeight.name(), XmlHelper.printDouble( heightScalingFactor ) );
        }

        if( !defaultValues.isDefault( 1808, scalingOption ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.ScaleOption.name(), XmlHelper.printInt( scalingOption ) );
        }
        if( !defaultValues.isDefault( 1806, vAlign ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.VerticalAlign.name(), XmlHelper.printInt( vAlign ) );
        }
        if( !defaultValues.isDefault( 1809, canShrink ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.CanShrink.name(), XmlHelper.printBoolean( canShrink ) );
        }

        if( !defaultValues.isDefault( 1801, rightCropping ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.CroppingRight.name(), XmlHelper.printInt( rightCropping ) );
        }
        if( !defaultValues.isDefault( 1800, leftCropping ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.CroppingLeft.name(), XmlHelper.printInt( leftCropping ) );
        }
        if( !defaultValues.isDefault( 1802, topCropping ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.CroppingTop.name(), XmlHelper.printInt( topCropping ) );
        }
        if( !defaultValues.isDefault( 1803, bottomCropping ) ) {
            XmlHelper.appendProperty( attr, iIndent, PictureAttribute.CroppingBottom.name(), XmlHelper.printInt( bottomCropping ) );
        }

        // Formulas are written whenever they are set, with no default check; canGrowFormula and
        // horAlignFormula are not declared in this class and come from the superclass.
        if( canShrinkFormula != null ) {
            canShrinkFormula.appendXml( attr, iIndent, "can shrink" );
        }
        if( canGrowFormula != null ) {
            canGrowFormula.appendXml( attr, iIndent, "can grow" );
        }
        if( verAlignFormula != null ) {
            verAlignFormula.appendXml( attr, iIndent, "vertical align" );
        }
        if( horAlignFormula != null ) {
            horAlignFormula.appendXml( attr, iIndent, "horizontal align" );
        }
        if( imageLocationFormula != null ) {
            imageLocationFormula.appendXml( attr, iIndent, "image location" );
        }
        if( imageKeyFormula != null ) {
            imageKeyFormula.appendXml( attr, iIndent, "image key" );
        }

        // The PictureProperties wrapper is printed only if something was appended, so an element
        // with all defaults and no formulas writes nothing at all.
        if( attr.length() > 0 ) {
            sb.print( indent + "<" + "PictureProperties" + ">\n" );
            sb.print( attr.toString() );
            sb.print( indent + "<" + "/" + "PictureProperties" + ">\n" );
        }
    }

    /**
     * Add common properties to the buffer
     *
     * @param attr the StringBuilder to write the properties to
     * @param iIndent the current indent level to use
     */
    void appendBaseProperties( StringBuilder attr, int iIndent ) {
        // empty body
    }

    /**
     * Sets the {@link FormulaField} for a special property
     *
     * @param field FormulaField
     */
    @Override
    void assignFormula( FormulaField field ) {
        // Routes a formula by its formulaType: keys 1806, 1809, 1810 and 1811 are kept here, and
        // every other key goes to Element.
        switch( field.formulaType ) {
        case 1806:
            verAlignFormula = field;
            break;
        case 1809:
            canShrinkFormula = field;
            break;
        case 1810:
            imageLocationFormula = field;
            break;
        case 1811:
            imageKeyFormula = field;
            break;
        default:
            super.assignFormula( field );
            break;
        }
    }

    /**
     * Sets a property on this element from its key and its value as read from the XML.
     *
     * @param formulaType key of the property
     * @param formulaText the value of the property
     */
    void applyParsedProperty( int formulaType, String formulaText ) {
        // Fields are assigned directly, without the setter checks, so a vAlign of 7 or a negative
        // scale is stored as read. Malformed numbers make parseInt or parseDouble throw
        // NumberFormatException, which reaches the caller. Keys with no case, including 1807, are
        // ignored.
        switch( formulaType ) {
        case 1800:
            leftCropping = Integer.parseInt( formulaText );
            break;
        case 1801:
            rightCropping = Integer.parseInt( formulaText );
            break;
        case 1802:
            topCropping = Integer.parseInt( formulaText );
            break;
        case 1803:
            bottomCropping = Integer.parseInt( formulaText );
            break;
        case 1804:
            widthScalingFactor = Double.parseDouble( formulaText );
            break;
        case 1805:
            heightScalingFactor = Double.parseDouble( formulaText );
            break;
        case 1806:
            vAlign = Integer.parseInt( formulaText );
            break;
        case 1808:
            scalingOption = Integer.parseInt( formulaText );
            break;
        case 1809:
            canShrink = Boolean.valueOf( formulaText );
            break;
        default:
            break;
        }
    }

    /**
     * Attributes for pictures
     */
    public static enum PictureAttribute {
        DefaultAttribute,
        CroppingLeft,
        CroppingRight,
        CroppingTop,
        CroppingBottom,
        ScaleWidth,
        ScaleHeight,
        ScaleOption,
        ScaleMethod,
        ZoomMethod,
        CanShrink,
        VerticalAlign,
        ImageLocation,
        ImageKey
    }

    /**
     * Sets a picture property from its attribute name and value.
     *
     * @param key the attribute name
     * @param val the attribute value
     */
    void applyAttribute( String key, String val ) {
        // An unknown name makes valueOf throw IllegalArgumentException, which is caught, so attr
        // stays DefaultAttribute and falls to the ignoring default case. A null key throws
        // NullPointerException, which is not caught.
        PictureAttribute attr = PictureAttribute.DefaultAttribute;
        try {
            attr = PictureAttribute.valueOf( key );
        } catch( IllegalArgumentException e ) {
            // not defined attribute
        }
        // ScaleMethod, ZoomMethod, ImageLocation and ImageKey have no case here, so those
        // attributes are accepted but change nothing.
        switch( attr ) {
        case CroppingLeft:
            leftCropping = Integer.parseInt( val );
            break;
        case CroppingRight:
            rightCropping = Integer.parseInt( val );
            break;
        case CroppingTop:
            topCropping = Integer.parseInt( val );
            break;
        case CroppingBottom:
            bottomCropping = Integer.parseInt( val );
            break;
        case ScaleWidth:
            widthScalingFactor = Double.parseDouble( val );
            break;
        case ScaleHeight:
            heightScalingFactor = Double.parseDouble( val );
            break;
        case ScaleOption:
            scalingOption = Integer.parseInt( val );
            break;
        case VerticalAlign:
            vAlign = Integer.parseInt( val );
            break;
        case CanShrink:
            canShrink = Boolean.valueOf( val );
            break;
        default:
            break;
        }
    }

    /**
     * Returns the formulas of the Element
     *
     * @return list of formulas of the Element
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // All four formulas are appended after the superclass entries even when unset, so the list
        // can contain null entries.
        List<FormulaField> formulas = super.getPropertyFormulas();
        formulas.add( getVerAlignFormula() );
        formulas.add( getCanShrinkFormula() );
        formulas.add( imageLocationFormula );
        formulas.add( imageKeyFormula );
        return formulas;
    }

    /**
     * Sets the horizontal alignment of the element in its bounding box (container).
     *
     * @param horAlign the horizontal alignment, a value from 0 to 3
     */
    @Override
    public void setHorAlign( int horAlign ) {
        switch( horAlign ) {
        case 0:
        case 1:
        case 2:
        case 3:
            // hAlign is inherited from Element; values outside 0 to 3 throw and leave the current
            // alignment unchanged.
            hAlign = horAlign;
            break;
        default:
            throw ArgumentErrors.invalidArgument( "value", horAlign, null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getImageKeyFormula() {
        return imageKeyFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageKeyFormula( FormulaField formula ) {
        FormulaField.detach( imageKeyFormula );
        // Key 1811 matches the assignFormula case, so a formula set here lands in the same field
        // after writing and reading back.
        this.imageKeyFormula = initFormula( formula, 1811, "image key" );
    }

    Image renderImage( EncodedPicture picture ) {
        // Converts twips to pixels at 15 twips per pixel, using integer division. Example: 1000
        // twips gives 66 pixels, and anything under 15 twips gives 0.
        int width = getWidth() / 15;
        int height = getHeight() / 15;

        if( picture instanceof Decoder2 ) {
            // A BufferedImage needs a positive size, so a zero pixel width or height returns null
            // instead of an image.
            if( width != 0 && height != 0 ) {
                BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                Decoder2 decoder2 = (Decoder2)picture;
                decoder2.reset();
                // The decoder draws into a pixel-sized ARGB image but is passed the element's size
                // in twips.
                decoder2.draw( image.createGraphics(), this, getWidth(), getHeight() );
                return image;
            }

            return null;
        }

        // Other picture kinds scale themselves through getImage, which receives the pixel size
        // even when it is zero.
        return picture.getImage( width, height );
    }

    /**
     * Creates a preview image of this element for the given picture meta data.
     *
     * @param metaData the picture meta data
     * @return the preview image or null
     */
    public Image createPreviewImage( PictureMetaData metaData ) {
        // instanceof is false for null too, so both null and any PictureMetaData that is not an
        // EncodedPicture throw IllegalArgumentException.
        if( !( metaData instanceof EncodedPicture ) ) {
            throw new IllegalArgumentException( "The specified meta data instance is not valid" );
        }

        return renderImage( (EncodedPicture)metaData );
    }

    /**
     * Returns the supported image file suffixes.
     *
     * @return the list of suffixes
     */
    public static List<String> getSupportedImageSuffixes() {
        // The suffix lists come straight from DecoderFactory, split by data type into images and
        // documents.
        return DecoderFactory.getSupportedSuffixes( DecoderFactory.DataType.IMAGE );
    }

    /**
     * Returns the supported document file suffixes.
     *
     * @return the list of suffixes
     */
    public static List<String> getSupportedDocumentSuffixes() {
        return DecoderFactory.getSupportedSuffixes( DecoderFactory.DataType.DOCUMENT );
    }

}
