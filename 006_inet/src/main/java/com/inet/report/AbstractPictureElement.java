/*
 * Holds the picture settings shared by report picture elements: cropping on four sides, width and
 * height scaling factors, vertical alignment, a scaling option and a can-shrink flag, plus
 * formulas that can override some of them. Public setters check and store values, and formula
 * setters release the old formula before attaching the new one under a numeric tag. writeXml saves
 * only the values that differ from defaultValues, and any set formulas. applyAttribute and
 * applyNamedAttribute read values back by numeric tag or by PictureAttribute name, and setFormula
 * routes loaded formulas by their tag. createPreviewImage runs createImage on a thread pool inside
 * a render session to draw a decoder's picture at the element's size.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.ErrorCode;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.list.FieldValueMap;
import com.inet.report.renderer.base.RenderSession;
import com.inet.thread.ThreadPool;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.List;

/**
 * The abstract base class for all picture element implementations.
 */
@PublicApi
abstract public class AbstractPictureElement extends Element implements BorderProperties, HyperlinkProperties, PictureProperties {

    /**
     * Default value for each property tag. writeXml skips any property equal to its entry here, so
     * each entry must match the field initialiser below. Otherwise a value equal to the default is
     * not written, and a fresh element reading the file back keeps a different initial value.
     */
    static final FieldValueMap defaultValues = new FieldValueMap();
    static {
        // applyAttribute maps these tags to fields: 1804 is the width factor, 1805 the height
        // factor, 1806 vertical alignment, 1808 the scaling option, 1809 can shrink, and 1800 to
        // 1803 the left, right, top and bottom cropping.
        defaultValues.put( 1804, Double.valueOf( 1.0 ) );
        defaultValues.put( 1805, Double.valueOf( 1 ) );
        defaultValues.put( 1806, Integer.valueOf( 1 ) );
        defaultValues.put( 1808, Integer.valueOf( 0 ) );
        defaultValues.put( 1809, Boolean.valueOf( false ) );
        defaultValues.put( 1800, Integer.valueOf( 0 ) );
        defaultValues.put( 1801, Integer.valueOf( 0 ) );
        defaultValues.put( 1802, Integer.valueOf( 0 ) );
        defaultValues.put( 1803, Integer.valueOf( 0 ) );
    }

    // properties
    private int bottomCropping = 0;
    /**
     * The cropping setters accept any int, negative ones included, and store it unchanged.
     */
    private int leftCropping = 0;
    private int rightCropping = 0;
    private int topCropping = 0;
    /**
     * Both factors start at 1.0. Their setters reject only negative values, so 0.0 is accepted.
     */
    private double widthScalingFactor = 1.0;
    private double heightScalingFactor = 1.0;
    /**
     * setVerAlign allows only 0 to 3, but the two loaders assign any parsed int without that
     * check.
     */
    private int verAlign = 1;
    /**
     * setScalingOption allows only 0 through 6.
     */
    private int scalingOption = 0;
    private boolean canShrink = false;

    //formulas
    private FormulaField verAlignFormula;
    private FormulaField canShrinkFormula;
    private FormulaField imageKeyFormula;
    /**
     * Package-private and without a setter here. setFormula fills it under tag 1810, and it is
     * written and listed like the other formulas.
     */
    FormulaField imageLocationFormula;

    /**
     * Creates a new picture element.
     *
     * @param kind the type of the picture element.
     * @param re the report engine.
     * @param sec the section to which this picture element is added.
     */
    AbstractPictureElement( int kind, AbstractReportEngine re, Section sec ) {
        super( kind, re, sec );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSuppressIfDuplicated( boolean newValue ) {
        // pictures cannot be suppressed if they went multiple
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSuppressIfDuplicatedFormula( FormulaField f ) {
        // pictures cannot be suppressed if they went multiple
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBottomCropping( int value ) {
        bottomCropping = value;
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
    public void setLeftCropping( int value ) {
        leftCropping = value;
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
    public void setRightCropping( int value ) {
        rightCropping = value;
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
    public void setTopCropping( int value ) {
        topCropping = value;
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
    public void setWidthScalingFactor( double factor ) {
        // Only negative factors throw. 0.0 and any positive value, such as 2.5, are stored as
        // given.
        if( factor < 0.0 ) {
            throw ArgumentErrors.invalidValue( (int)factor, "widthScalingFactor", null );
        }
        this.widthScalingFactor = factor;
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
    public void setHeightScalingFactor( double factor ) {
        if( factor < 0.0 ) {
            throw ArgumentErrors.invalidValue( (int)factor, "heightScalingFactor", null );
        }
        this.heightScalingFactor = factor;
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
    public FormulaField getVerAlignFormula() {
        return verAlignFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlignFormula( FormulaField newFormula ) {
        // The previous formula is released before the new one is attached under tag 1806.
        // setFormula uses the same tag to route a loaded vertical-alignment formula back into this
        // field.
        FormulaField.release( verAlignFormula );
        this.verAlignFormula = attachFormula( newFormula, 1806, "vertical align" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlign( int value ) {
        // Exactly 0, 1, 2 and 3 pass. Anything else throws before the field changes, so a failed
        // call keeps the old alignment.
        if( value != 0 && value != 1 && value != 2 && value != 3 ) {
            throw ArgumentErrors.invalidArgument( "value", value, null );
        }
        verAlign = value;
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
    public int getScalingOption() {
        return scalingOption;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScalingOption( int option ) {
        // Accepts exactly the seven values 0 through 6, listed out of order. The field changes
        // only when the check passes.
        if( option != 6 && option != 5 && option != 0
                && option != 2 && option != 4 && option != 3
                && option != 1 ) {
            throw ArgumentErrors.invalidValue( option, "scalingOption", null );
        }
        scalingOption = option;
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
    public void setCanShrink( boolean canShrink ) {
        this.canShrink = canShrink;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanShrinkFormula() {
        return canShrinkFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrinkFormula( FormulaField newFormula ) {
        FormulaField.release( canShrinkFormula );
        // Tag 1809 is also the can-shrink key in defaultValues and in setFormula, so the formula
        // round-trips through saving and loading.
        this.canShrinkFormula = attachFormula( newFormula, 1809, "can shrink" );
    }

    /**
     * Collects the child lines in a buffer one indent level deeper. The PictureProperties wrapper
     * is printed only if at least one value differs from its default or a formula is set, so an
     * element with all defaults writes nothing.
     */
    final void writeXml( PrintWriter pw, int indent ) {
        String indentString = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder attributesBuffer = new StringBuilder();
        // The subclass hook runs first, so its lines come before the shared properties inside the
        // same wrapper.
        appendAttributes( attributesBuffer, indent );
        // Each property is written only when it differs from its defaultValues entry: a width
        // factor of 1.0 writes nothing, while 1.5 writes a ScaleWidth line. The enum constant's
        // name is the property name, which applyNamedAttribute later maps back through
        // PictureAttribute.valueOf.
        if( !defaultValues.matchesDouble( 1804, widthScalingFactor ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.ScaleWidth.name(), XmlWriteUtil.formatDouble( widthScalingFactor ) );
        }
        if( !defaultValues.matchesDouble( 1805, heightScalingFactor ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.ScaleHeight.name(), XmlWriteUtil.formatDouble( heightScalingFactor ) );
        }
        // Integer properties use matchesInt against the same tags applyAttribute reads. A scaling
        // option of 0 or a vertical alignment of 1 is skipped as default.
        if( !defaultValues.matchesInt( 1808, scalingOption ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.ScaleOption.name(), XmlWriteUtil.formatInt( scalingOption ) );
        }
        if( !defaultValues.matchesInt( 1806, verAlign ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.VerticalAlign.name(), XmlWriteUtil.formatInt( verAlign ) );
        }
        if( !defaultValues.matchesBoolean( 1809, canShrink ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.CanShrink.name(), XmlWriteUtil.formatBoolean( canShrink ) );
        }
        if( !defaultValues.matchesInt( 1801, rightCropping ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.CroppingRight.name(), XmlWriteUtil.formatInt( rightCropping ) );
        }
        if( !defaultValues.matchesInt( 1800, leftCropping ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.CroppingLeft.name(), XmlWriteUtil.formatInt( leftCropping ) );
        }
        if( !defaultValues.matchesInt( 1802, topCropping ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.CroppingTop.name(), XmlWriteUtil.formatInt( topCropping ) );
        }
        if( !defaultValues.matchesInt( 1803, bottomCropping ) ) {
            XmlWriteUtil.appendProperty( attributesBuffer, indent, PictureAttribute.CroppingBottom.name(), XmlWriteUtil.formatInt( bottomCropping ) );
        }
        // Formulas come after the plain values, each labelled with the same name its setter passes
        // to attachFormula. canGrowFormula and horAlignFormula are inherited fields.
        if( canShrinkFormula != null ) {
            canShrinkFormula.appendXml( attributesBuffer, indent, "can shrink" );
        }
        if( canGrowFormula != null ) {
            canGrowFormula.appendXml( attributesBuffer, indent, "can grow" );
        }
        if( verAlignFormula != null ) {
            verAlignFormula.appendXml( attributesBuffer, indent, "vertical align" );
        }
        if( horAlignFormula != null ) {
            horAlignFormula.appendXml( attributesBuffer, indent, "horizontal align" );
        }
        if( imageLocationFormula != null ) {
            imageLocationFormula.appendXml( attributesBuffer, indent, "image location" );
        }
        if( imageKeyFormula != null ) {
            imageKeyFormula.appendXml( attributesBuffer, indent, "image key" );
        }
        // An empty buffer means every value is at its default and no formula is set, so neither
        // the opening nor the closing tag is printed.
        if( attributesBuffer.length() > 0 ) {
            pw.print( indentString + "<" + "PictureProperties" + ">\n" );
            pw.print( attributesBuffer.toString() );
            pw.print( indentString + "<" + "/" + "PictureProperties" + ">\n" );
        }
    }

    /**
     * Empty hook. Subclasses may override it to add their own lines, which writeXml places before
     * the shared picture properties.
     */
    void appendAttributes( StringBuilder sb, int indent ) {
    }

    @Override
    void setFormula( FormulaField f ) {
        // Routes a loaded formula to its field by its Ft tag. Tags 1806, 1809 and 1811 match those
        // the setters pass to attachFormula, and 1810 fills the image location, which has no
        // setter here. Any other tag goes to Element.
        switch( f.Ft ) {
            case 1809:
                canShrinkFormula = f;
                break;
            case 1810:
                imageLocationFormula = f;
                break;
            case 1811:
                imageKeyFormula = f;
                break;
            case 1806:
                verAlignFormula = f;
                break;
            default:
                super.setFormula( f ); // maybe border, hyperlink
        }
    }

    /**
     * Sets a stored value by numeric tag, parsing the string with none of the setters' range
     * checks, so a vertical alignment of "7" is stored as 7. Non-numeric text makes parseInt or
     * parseDouble throw NumberFormatException. Boolean.valueOf gives false for anything but
     * "true", ignoring case. Unknown tags, 1807 included, are ignored.
     */
    void applyAttribute( int tag, String val ) {
        switch( tag ) {
            case 1800:
                leftCropping = Integer.parseInt( val );
                break;
            case 1801:
                rightCropping = Integer.parseInt( val );
                break;
            case 1802:
                topCropping = Integer.parseInt( val );
                break;
            case 1803:
                bottomCropping = Integer.parseInt( val );
                break;
            case 1804:
                widthScalingFactor = Double.parseDouble( val );
                break;
            case 1805:
                heightScalingFactor = Double.parseDouble( val );
                break;
            case 1806:
                verAlign = Integer.parseInt( val );
                break;
            case 1808:
                scalingOption = Integer.parseInt( val );
                break;
            case 1809:
                canShrink = Boolean.valueOf( val ).booleanValue();
                break;
            default:
                break;
        }
    }

    /**
     * writeXml uses these names as property names and applyNamedAttribute uses them as lookup
     * keys, so renaming a constant changes the written format. Values saved under the old name
     * would then be ignored on load. ScaleMethod, ZoomMethod, ImageLocation and ImageKey are valid
     * names but fall to the ignoring default branch.
     */
    public enum PictureAttribute {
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
     * Same mapping as applyAttribute, but keyed by the name writeXml wrote, with the same lack of
     * range checks and the same parse failures.
     */
    void applyNamedAttribute( String tag, String val ) {
        PictureAttribute pictureAttr = PictureAttribute.DefaultAttribute;
        try {
            // valueOf throws IllegalArgumentException for an unknown name. The catch leaves
            // DefaultAttribute in place, so the switch ignores the value. A null tag makes valueOf
            // throw NullPointerException instead, which is not caught here.
            PictureAttribute tempPictureAttr = PictureAttribute.valueOf( tag );
            pictureAttr = tempPictureAttr;
        } catch( IllegalArgumentException iae ) {
            // not valid tag
        }
        switch( pictureAttr ) {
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
            case VerticalAlign:
                verAlign = Integer.parseInt( val );
                break;
            case ScaleOption:
                scalingOption = Integer.parseInt( val );
                break;
            case CanShrink:
                canShrink = Boolean.valueOf( val ).booleanValue();
                break;
            default:
                // all other attributes are ignored
                break;
        }
    }

    /**
     * @return list of formulas
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Adds this class's four formula fields even when they are null, so callers get null
        // entries for unset formulas. add is called on the superclass's list, so that list has to
        // be mutable.
        List<FormulaField> formulas = super.getPropertyFormulas();
        formulas.add( getVerAlignFormula() );
        formulas.add( getCanShrinkFormula() );
        formulas.add( imageLocationFormula );
        formulas.add( imageKeyFormula );
        return formulas;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int value ) {
        // Same 0 to 3 range as setVerAlign, checked before the inherited horAlign field is
        // changed.
        switch( value ) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            default:
                throw ArgumentErrors.invalidArgument( "value", value, null );
        }
        horAlign = value;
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
    public void setImageKeyFormula( FormulaField newFormula ) {
        FormulaField.release( imageKeyFormula );
        // Tag 1811 is the one setFormula uses to route a loaded image-key formula back into this
        // field.
        imageKeyFormula = attachFormula( newFormula, 1811, "image key" );
    }

    /**
     * Creates an image of this element's size in pixels from the given decoder.
     */
    Image createImage( ImageDecoder decoder ) {
        // Integer division of the element size by 15 gives the pixel size. For example, 1500 by
        // 750 becomes 100 by 50, and any side under 15 becomes 0.
        int width = getWidth() / 15;
        int height = getHeight() / 15;
        // A Decoder2 draws itself into a new ARGB image. A zero side returns null first, because
        // BufferedImage rejects zero dimensions. Other decoders are simply asked for an image at
        // the pixel size, with no zero check here.
        if( decoder instanceof Decoder2 ) {
            if( width == 0 || height == 0 ) {
                return null;
            }
            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = image.createGraphics();
            Decoder2 md2 = (Decoder2)decoder;
            // The decoder is reset before drawing. draw receives the element itself and its
            // unscaled width and height, not the pixel size used for the image.
            md2.reset();
            md2.draw( g, this, getWidth(), getHeight() );
            return image;
        }
        return decoder.getImage( width, height );
    }

    /**
     * Only metadata that is also an ImageDecoder is accepted, since createImage needs a decoder.
     * Anything else, including null, throws IllegalArgumentException.
     */
    public Image createPreviewImage( PictureMetaData meta ) {
        if( !(meta instanceof ImageDecoder) ) {
            throw new IllegalArgumentException( "The specified meta data instance is not valid" );
        }
        ImageDecoder decoder = (ImageDecoder)meta;
        // createImage runs through ThreadPool.executeImmediate inside a RenderSession built on
        // this element's engine. Any exception is handed to ErrorCode.throwAny to be rethrown to
        // the caller.
        try {
            //render
            return (Image)ThreadPool.executeImmediate( () -> createImage( decoder ), new RenderSession( engine ) );
        } catch( Exception e ) {
            ErrorCode.throwAny( e );
            //won't happen
            return null;
        }
    }

    /**
     * @return the supported image suffixes
     */
    public static List<String> getSupportedImageSuffixes() {
        // The suffix list comes from DecoderFactory for its IMAGE data type.
        return DecoderFactory.getSupportedSuffixes( DecoderFactory.DataType.IMAGE );
    }

    /**
     * @return the supported document suffixes
     */
    public static List<String> getSupportedDocumentSuffixes() {
        // The same lookup as the image list, but for the DOCUMENT data type.
        return DecoderFactory.getSupportedSuffixes( DecoderFactory.DataType.DOCUMENT );
    }

}
