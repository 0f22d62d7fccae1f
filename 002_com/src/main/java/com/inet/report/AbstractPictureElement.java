/*
 * Holds the layout state shared by picture-like report elements: cropping on four sides, width and
 * height scaling factors, vertical alignment, a scaling option, a can-shrink flag and the formulas
 * that may override them. Public setters validate and store these values. When loading,
 * package-level methods restore them either by numeric key through setAttributeValue or by
 * attribute name through setNamedAttribute, and formulas come back through addFormula. writeXml
 * serializes only the values that differ from the defaultValues table, plus any formulas that are
 * set, into one PictureProperties tag. decodeImage and createPreviewImage turn an ImageSource into
 * an AWT image sized from the element's width and height.
 */
package com.inet.report;

import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ImageSource;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.list.IntBooleanMap;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.List;

public abstract class AbstractPictureElement extends Element implements BorderProperties, HyperlinkProperties, PictureProperties {

    /**
     * Default value for each numeric attribute key, shared by all instances; writeXml skips any
     * value equal to its entry here. The entries mirror the field initializers below, e.g. key
     * 1806 maps to 1 like vAlign and key 1804 maps to 1.0 like widthScalingFactor, so a freshly
     * created element writes no scalar attributes.
     */
    static final IntBooleanMap defaultValues = new IntBooleanMap();
    static {
        defaultValues.put(1804, Double.valueOf(1.0));
        defaultValues.put(1805, Double.valueOf(1.0));
        defaultValues.put(1806, Integer.valueOf(1));
        defaultValues.put(1808, Integer.valueOf(0));
        defaultValues.put(1809, Boolean.valueOf(false));
        defaultValues.put(1800, Integer.valueOf(0));
        defaultValues.put(1801, Integer.valueOf(0));
        defaultValues.put(1802, Integer.valueOf(0));
        defaultValues.put(1803, Integer.valueOf(0));
    }

    /**
     * Cropping amounts are stored exactly as given, with no range check in the setters; 0 is the
     * default for all four sides.
     */
    private int bottomCropping = 0;

    private int leftCropping = 0;

    private int rightCropping = 0;

    private int topCropping = 0;

    /**
     * Scaling factors default to 1.0; the setters reject negative values but accept zero.
     */
    private double widthScalingFactor = 1.0;

    private double heightScalingFactor = 1.0;

    /**
     * Vertical alignment code, limited to 0 through 3 by setVerAlign; the default 1 matches the
     * defaultValues entry for key 1806.
     */
    private int vAlign = 1;

    /**
     * Scaling option code, limited to 0 through 6 by setScalingOption; the default is 0.
     */
    private int scalingOption = 0;

    private boolean canShrink = false;

    /**
     * Formula overrides are null when unset, and a null formula is then left out of both the XML
     * output and getPropertyFormulas.
     */
    private FormulaField verAlignFormula;

    private FormulaField canShrinkFormula;

    private FormulaField imageKeyFormula;

    /**
     * Unlike the other formula fields this one is package-visible, so code in the same package can
     * read or assign it directly; addFormula stores formulas with index 1810 here.
     */
    FormulaField imageLocationFormula;

    AbstractPictureElement( int id, ReportContext context, Section section ) {
        super( id, context, section );
    }

    /**
     * Suppress-if-duplicated is discarded for picture elements: both this setter and the formula
     * setter below do nothing, so the inherited state stays unchanged.
     */
    @Override
    public void setSuppressIfDuplicated( boolean suppress ) {
        //ignore
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.inet.report.Element#setSuppressIfDuplicatedFormula(com.inet.report
     * .FormulaField)
     */
    @Override
    public void setSuppressIfDuplicatedFormula( FormulaField formula ) {
        //ignore
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#setBottomCropping(int)
     */
    @Override
    public void setBottomCropping( int bottomCropping ) {
        this.bottomCropping = bottomCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#getBottomCropping()
     */
    @Override
    public int getBottomCropping() {
        return bottomCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#setLeftCropping(int)
     */
    @Override
    public void setLeftCropping( int leftCropping ) {
        this.leftCropping = leftCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#getLeftCropping()
     */
    @Override
    public int getLeftCropping() {
        return leftCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#setRightCropping(int)
     */
    @Override
    public void setRightCropping( int rightCropping ) {
        this.rightCropping = rightCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#getRightCropping()
     */
    @Override
    public int getRightCropping() {
        return rightCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#setTopCropping(int)
     */
    @Override
    public void setTopCropping( int topCropping ) {
        this.topCropping = topCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#getTopCropping()
     */
    @Override
    public int getTopCropping() {
        return topCropping;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#setWidthScalingFactor(double)
     */
    @Override
    public void setWidthScalingFactor( double widthScalingFactor ) {
        // A negative factor throws before the assignment, so the previous value is kept; zero and
        // any positive value pass.
        if (widthScalingFactor < 0) {
            throw FieldErrors.invalidValue((int)widthScalingFactor, "widthScalingFactor", null);
        }
        this.widthScalingFactor = widthScalingFactor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#getWidthScalingFactor()
     */
    @Override
    public double getWidthScalingFactor() {
        return widthScalingFactor;
    }

    /**
     * Picture elements report a default offset of zero; subclasses in the package may override
     * this non-final method.
     */
    int getDefaultOffset() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#setHeightScalingFactor(double)
     */
    @Override
    public void setHeightScalingFactor( double heightScalingFactor ) {
        // Same check as for the width factor: a negative value throws and leaves the field
        // unchanged.
        if (heightScalingFactor < 0) {
            throw FieldErrors.invalidValue((int)heightScalingFactor, "heightScalingFactor", null);
        }
        this.heightScalingFactor = heightScalingFactor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.PictureProperties#getHeightScalingFactor()
     */
    @Override
    public double getHeightScalingFactor() {
        return heightScalingFactor;
    }

    /*
     * Formula controlling how to align object vertical within a Section.
     */
    @Override
    public FormulaField getVerAlignFormula() {
        return verAlignFormula;
    }

    @Override
    public void setVerAlignFormula( FormulaField formula ) {
        // The formula currently held is released before the replacement is prepared under key
        // 1806, which is the same key addFormula routes back into this field when loading.
        FormulaField.release( verAlignFormula );
        verAlignFormula = prepareFormula( formula, 1806, "vertical align" );
    }

    @Override
    public void setVerAlign( int align ) {
        // Only the codes 0, 1, 2 and 3 are accepted; for example 4 throws, and vAlign keeps its
        // previous value.
        if (align != 0 && align != 1 && align != 2 && align != 3) {
            throw FieldErrors.invalidParameter("value", align, null);
        }
        vAlign = align;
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
        // Accepts exactly the codes 0 through 6, whatever order they are tested in; 7 or -1 throws
        // and leaves the stored option unchanged.
        if (scalingOption == 6 || scalingOption == 5 || scalingOption == 0 || scalingOption == 2 || scalingOption == 4 || scalingOption == 3 || scalingOption == 1) {
            this.scalingOption = scalingOption;
        } else {
            throw FieldErrors.invalidValue(scalingOption, "scalingOption", null);
        }
    }

    @Override
    public boolean isCanShrink() {
        return canShrink;
    }

    @Override
    public void setCanShrink( boolean canShrink ) {
        this.canShrink = canShrink;
    }

    @Override
    public FormulaField getCanShrinkFormula() {
        return canShrinkFormula;
    }

    @Override
    public void setCanShrinkFormula( FormulaField formula ) {
        FormulaField.release( canShrinkFormula );
        // Key 1809 matches the case in addFormula, so a can-shrink formula loaded from XML lands
        // in this same field.
        canShrinkFormula = prepareFormula( formula, 1809, "can shrink" );
    }

    /*
     * Controls XML serialization
     */

    /**
     * The attributes of the &lt;PictureProperties&gt; XML tag.
     */
    public static enum PictureAttribute {
                        /**
                         * For wrong settings.<br>
                         * Internal only.
                         */
                        DefaultAttribute,
                        /**
                         * The left cropping of the picture.
                         */
                        CroppingLeft,
                        /**
                         * The right cropping of the picture.
                         */
                        CroppingRight,
                        /**
                         * The top cropping of the picture.
                         */
                        CroppingTop,
                        /**
                         * The bottom cropping of the picture.
                         */
                        CroppingBottom,
                        /**
                         * The scaling factor for the width of the picture.
                         */
                        ScaleWidth,
                        /**
                         * The scaling factor for the height of the picture.
                         */
                        ScaleHeight,
                        /**
                         * The scaling option of the picture.
                         */
                        ScaleOption,
                        /**
                         * OLD Styling
                         */
                        ScaleMethod,

                        /**
                        * OLD Styling, use scaleOption instead
                        */
                        ZoomMethod,

                        /**
                         * A value indicates if the picture can shrink.
                         */
                        CanShrink,
                        /**
                         * The vertical alignment of the picture.
                         */
                        VerticalAlign,
                        /**
                         * The location of the picture for dynamic pictures.
                         */
                        ImageLocation,
                        /**
                         * The image key for static pictures.
                         */
                        ImageKey
    }

    /**
     * Subclass attributes go into the buffer first through writeAttributes, then the scalar
     * values, then the formulas. Everything is built in the buffer before anything is printed, so
     * the enclosing tag can be skipped when nothing differs from the defaults.
     */
    final void writeXml( PrintWriter out, int shift ) {
        String shiftString = BaseUtils.getIndent( shift );
        // Attributes are indented one level deeper than the opening and closing tags, which keep
        // the original shift held in shiftString.
        shift++;
        StringBuilder attributes = new StringBuilder();
        writeAttributes( attributes, shift );
        // Each scalar is written only when it differs from its defaultValues entry; for instance a
        // widthScalingFactor of 1.0 is omitted, while 1.5 adds a ScaleWidth attribute.
        if (!defaultValues.isDefaultDouble( 1804, widthScalingFactor )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.ScaleWidth.name(), XmlUtil.printDouble( widthScalingFactor ) );
        }
        if (!defaultValues.isDefaultDouble( 1805, heightScalingFactor )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.ScaleHeight.name(), XmlUtil.printDouble( heightScalingFactor ) );
        }
        if (!defaultValues.isDefaultInt( 1808, scalingOption )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.ScaleOption.name(), XmlUtil.printInt( scalingOption ) );
        }
        if (!defaultValues.isDefaultInt( 1806, vAlign )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.VerticalAlign.name(), XmlUtil.printInt( vAlign ) );
        }
        if (!defaultValues.isDefaultBoolean( 1809, canShrink )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.CanShrink.name(), XmlUtil.printBoolean( canShrink ) );
        }

        if (!defaultValues.isDefaultInt( 1801, rightCropping )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.CroppingRight.name(), XmlUtil.printInt( rightCropping ) );
        }
        if (!defaultValues.isDefaultInt( 1800, leftCropping )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.CroppingLeft.name(), XmlUtil.printInt( leftCropping ) );
        }
        if (!defaultValues.isDefaultInt( 1802, topCropping )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.CroppingTop.name(), XmlUtil.printInt( topCropping ) );
        }
        if (!defaultValues.isDefaultInt( 1803, bottomCropping )) {
            XmlUtil.appendAttribute( attributes, shift, PictureAttribute.CroppingBottom.name(), XmlUtil.printInt( bottomCropping ) );
        }

        // Formulas are written after all scalar attributes, and each is labeled with the same name
        // that was passed to prepareFormula when it was set.
        if (canShrinkFormula != null) {
            canShrinkFormula.appendXml( attributes, shift, "can shrink" );
        }
        // canGrowFormula and horAlignFormula are inherited from Element, but they are serialized
        // inside this tag along with the picture formulas.
        if (canGrowFormula != null) {
            canGrowFormula.appendXml( attributes, shift, "can grow" );
        }
        if (verAlignFormula != null) {
            verAlignFormula.appendXml( attributes, shift, "vertical align" );
        }
        if (horAlignFormula != null) {
            horAlignFormula.appendXml( attributes, shift, "horizontal align" );
        }
        if (imageLocationFormula != null) {
            imageLocationFormula.appendXml( attributes, shift, "image location" );
        }
        if (imageKeyFormula != null) {
            imageKeyFormula.appendXml( attributes, shift, "image key" );
        }

        // An empty buffer means every value is at its default and no formula is set, so no
        // PictureProperties tag is printed at all.
        if (attributes.length() > 0) {
            out.print( shiftString + "<" + "PictureProperties" + ">\n" );
            out.print( attributes.toString() );
            out.print( shiftString + "<" + "/" + "PictureProperties" + ">\n" );
        }
    }

    /**
     * Adds additional element specific attributes to the PictureProperties tag
     *
     * @param buffer string buffer to serialize attributes
     * @param shift the shift offset for serialization
     */
    void writeAttributes( StringBuilder buffer, int shift ) {
        // Overload in subclasses if required
    }

    @Override
    void addFormula( FormulaField formula ) {
        // Formula indices 1806, 1809, 1810 and 1811 are kept in this class's fields; every other
        // index is handed to Element, so inherited formulas still load.
        switch (formula.index) {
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
            super.addFormula( formula );
            break;
        }
    }

    /**
     * Restores a scalar by its numeric key, using the same keys as defaultValues. Unlike the
     * public setters it performs no range check, and a malformed number makes the parse throw
     * NumberFormatException. Unknown keys are ignored.
     */
    void setAttributeValue( int type, String value ) {
        switch (type) {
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
            vAlign = Integer.parseInt( value );
            break;
        case 1808:
            scalingOption = Integer.parseInt( value );
            break;
        case 1809:
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text,
            // including null, sets false.
            canShrink = Boolean.valueOf( value ).booleanValue();
            break;
        default:
            // should not exist
            break;
        }
    }

    void setNamedAttribute( String name, String value ) {
        // An unknown name makes valueOf throw IllegalArgumentException; the exception is
        // swallowed, so attr stays DefaultAttribute and the switch ignores the value.
        PictureAttribute attr = PictureAttribute.DefaultAttribute;
        try {
            attr = PictureAttribute.valueOf( name );
        } catch (IllegalArgumentException e) {
            // Nothing to do here
        }
        switch (attr) {
        case CroppingLeft:
            leftCropping = Integer.parseInt( value );
            break;
        case CroppingRight:
            rightCropping = Integer.parseInt( value );
            break;
        case CroppingTop:
            topCropping = Integer.parseInt( value );
            break;
        case CroppingBottom:
            bottomCropping = Integer.parseInt( value );
            break;
        case ScaleWidth:
            widthScalingFactor = Double.parseDouble( value );
            break;
        case ScaleHeight:
            heightScalingFactor = Double.parseDouble( value );
            break;
        case ScaleOption:
            scalingOption = Integer.parseInt( value );
            break;
        case VerticalAlign:
            vAlign = Integer.parseInt( value );
            break;
        case CanShrink:
            canShrink = Boolean.valueOf( value ).booleanValue();
            break;
        // Besides unknown names, ImageLocation, ImageKey, ScaleMethod, ZoomMethod and
        // DefaultAttribute also end up here, so this method does not set them.
        default:
            // should not exist
            break;
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // The picture formulas are appended after the ones Element reports, and null ones are
        // skipped, so the list holds only formulas that are actually set.
        List<FormulaField> range = super.getPropertyFormulas();
        if (verAlignFormula != null) {
            range.add( verAlignFormula );
        }
        if (canShrinkFormula != null) {
            range.add( canShrinkFormula );
        }
        if (imageLocationFormula != null) {
            range.add( imageLocationFormula );
        }
        if (imageKeyFormula != null) {
            range.add( imageKeyFormula );
        }
        return range;
    }

    @Override
    public void setHorAlign( int align ) {
        // Horizontal alignment follows the same 0 to 3 rule as vertical alignment; the value is
        // stored in the field inherited from Element.
        switch (align) {
        case 0:
        case 1:
        case 2:
        case 3:
            horAlign = align;
            break;
        default:
            throw FieldErrors.invalidParameter("value", align, null);
        }
    }

    @Override
    public FormulaField getImageKeyFormula() {
        return imageKeyFormula;
    }

    @Override
    public void setImageKeyFormula( FormulaField imageKeyFormula ) {
        FormulaField.release( this.imageKeyFormula );
        // Uses key 1811, matching addFormula, after releasing the previously held formula.
        this.imageKeyFormula = prepareFormula( imageKeyFormula, 1811, "image key" );
    }

    Image decodeImage( ImageSource imageSource ) {
        // The element size is divided by 15 to get pixel dimensions; for example a width of 1500
        // and a height of 750 give a 100 by 50 image. Integer division truncates, so any size
        // below 15 becomes 0.
        int width = getWidth() / 15;
        int height = getHeight() / 15;
        if (imageSource instanceof Decoder2) {
            // A BufferedImage cannot be created with a zero dimension, so a Decoder2 source then
            // falls through and the method returns null; other sources get the zero size passed to
            // getImage unchanged.
            if (width != 0 && height != 0) {
                // Since decoder2 does not return directly an images return a manually created one
                BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                Decoder2 decoder2 = (Decoder2)imageSource;
                // The decoder is reset before drawing. It then receives a graphics context on the
                // ARGB image together with the undivided element width and height.
                decoder2.reset();
                decoder2.draw( img.createGraphics(), this, getWidth(), getHeight() );
                return img;
            }
        } else {
            return imageSource.getImage( width, height );
        }
        return null;
    }


    /**
     * Creates a preview image for the specified picture meta data instance using the given size of this element and
     * taking any cropping and scaling properties into account.
     *
     * @param metaData a valid PictureMetaData instance
     * @return the preview image
     */
    public Image createPreviewImage( PictureMetaData metaData ) {
        // Any PictureMetaData that is not also an ImageSource, including null, is rejected with
        // IllegalArgumentException before decoding.
        if (!(metaData instanceof ImageSource)) {
            throw new IllegalArgumentException( "The specified meta data instance is not valid" );
        }

        return decodeImage( (ImageSource)metaData );
    }

    /**
     * Returns a list with all image suffixes supported by the report library. This list contains all
     * filename extensions which can be used for images like png, jpg, etc.
     *
     * @return a list with all supported image filename extensions
     */
    public static List<String> getSupportedImageSuffixes() {
        // Delegates to DecoderFactory, so the list reflects whichever image decoders the factory
        // reports.
        return DecoderFactory.getSupportedSuffixes( DecoderFactory.DecoderType.IMAGE );
    }

    /**
     * Returns a list with all document suffixes supported by the report library. This list contains all
     * filename extensions which can be used for documents like pdf, xls, etc.
     *
     * @return a list with all supported document filename extensions
     */
    public static List<String> getSupportedDocumentSuffixes() {
        // Same lookup as above, but for document decoders.
        return DecoderFactory.getSupportedSuffixes( DecoderFactory.DecoderType.DOCUMENT );
    }

}
