/*
 * Holds the picture settings shared by report picture elements: cropping on four sides, width and
 * height scale factors, a scaling option, vertical alignment and a shrink flag, each of the last
 * two optionally driven by a formula. Values reach the fields through setters, through
 * loadAttribute by numeric property id, or through loadNamedAttribute by PictureAttribute name.
 * writeXml goes the other way, writing only values that differ from defaultAttributes plus any
 * formulas that are set. The numeric ids tie these paths together, since the same id keys the
 * defaults map, the formula setters and assignFormula. The rendering methods turn a
 * RenderableMetaData into an AWT image, run through ThreadPool with a RenderSession for the
 * element's report.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.ErrorCode;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.MetaData;
import com.inet.report.encode.PictureRenderer;
import com.inet.report.encode.RenderableMetaData;
import com.inet.report.list.PropertyMap;
import com.inet.report.renderer.base.RenderSession;
import com.inet.thread.ThreadPool;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.List;

/**
 * Base class for picture elements. Contains basic picture properties.
 */
@PublicApi
public abstract class AbstractPictureElement extends Element implements BorderProperties, HyperlinkProperties, PictureProperties {

    /**
     * Default values keyed by the same property ids that loadAttribute reads. writeXml compares
     * against them to leave out unchanged values, so each entry must match the matching field
     * initialiser below, or a default value would be written or a changed one dropped.
     */
    static final PropertyMap defaultAttributes;

    static {
        defaultAttributes = new PropertyMap();
        // By the mapping in loadAttribute, 1804 and 1805 are the width and height scale factors,
        // 1806 vertical alignment, 1808 the scaling option, 1809 can shrink and 1800 to 1803 left,
        // right, top and bottom cropping.
        defaultAttributes.put(1804, new Double(1.0));
        defaultAttributes.put(1805, new Double(1.0));
        defaultAttributes.put(1806, new Integer(1));
        defaultAttributes.put(1808, new Integer(0));
        defaultAttributes.put(1809, new Boolean(false));
        defaultAttributes.put(1800, new Integer(0));
        defaultAttributes.put(1801, new Integer(0));
        defaultAttributes.put(1802, new Integer(0));
        defaultAttributes.put(1803, new Integer(0));
    }
    /**
     * Attributes
     */
    private int bottomCropping = 0;
    /**
     * Cropping amounts are stored as their setters receive them; no range is checked in this
     * class.
     */
    private int leftCropping = 0;
    private int rightCropping = 0;
    private int topCropping = 0;
    /**
     * A factor of 1 means unscaled. The setters reject negative factors but accept zero.
     */
    private double widthScalingFactor = 1;
    private double heightScalingFactor = 1;

    /**
     * Starts at 1, matching the 1806 default; setVerAlign accepts only 0 to 3.
     */
    private int verAlign = 1;
    private int scalingOption = 0;
    private boolean canShrink = false;

    private FormulaField verAlignFormula;
    private FormulaField canShrinkFormula;
    private FormulaField imageKeyFormula;
    /**
     * Package visible, unlike the other formulas. In this class it is assigned only through
     * assignFormula with id 1810.
     */
    FormulaField imageLocationFormula;

    AbstractPictureElement( int elementType, ReportContext2 context, Section section ) {
        super( elementType, context, section );
    }

    /**
     * Duplicate suppression does not apply to pictures, so both setters do nothing and the
     * inherited state stays as it was.
     */
    @Override
    public void setSuppressIfDuplicated( boolean isSuppressedIfDuplicated ) {
        // not supported
    }

    @Override
    public void setSuppressIfDuplicatedFormula( FormulaField newFormula ) {
        // not supported
    }

    @Override
    public void setBottomCropping( int newBottomCropping ) {
        bottomCropping = newBottomCropping;
    }

    @Override
    public int getBottomCropping() {
        return bottomCropping;
    }

    @Override
    public void setLeftCropping( int newLeftCropping ) {
        leftCropping = newLeftCropping;
    }

    @Override
    public int getLeftCropping() {
        return leftCropping;
    }

    @Override
    public void setRightCropping( int newRightCropping ) {
        rightCropping = newRightCropping;
    }

    @Override
    public int getRightCropping() {
        return rightCropping;
    }

    @Override
    public void setTopCropping( int newTopCropping ) {
        topCropping = newTopCropping;
    }

    @Override
    public int getTopCropping() {
        return topCropping;
    }

    @Override
    public void setWidthScalingFactor( double newWidthScalingFactor ) {
        if( newWidthScalingFactor < 0 ) {
            // The rejected value is reported cast to int, so -0.5 shows up as 0 in the exception.
            throw FieldExceptions.createValueException( (int)newWidthScalingFactor, "widthScalingFactor", null );
        }
        widthScalingFactor = newWidthScalingFactor;
    }

    @Override
    public double getWidthScalingFactor() {
        return widthScalingFactor;
    }

    @Override
    public void setHeightScalingFactor( double newHeightScalingFactor ) {
        if( newHeightScalingFactor < 0 ) {
            throw FieldExceptions.createValueException( (int)newHeightScalingFactor, "heightScalingFactor", null );
        }
        heightScalingFactor = newHeightScalingFactor;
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
        // The old formula is released before the new one is set up with id 1806, the same id
        // assignFormula uses to route a loaded vertical-align formula into this field.
        FormulaField.release( verAlignFormula );
        verAlignFormula = initFormula( formula, 1806, "vertical align" );
    }

    @Override
    public void setVerAlign( int newVerAlign ) {
        // Only 0, 1, 2 and 3 are accepted; any other value throws before the field changes.
        if( newVerAlign != 0 && newVerAlign != 1 && newVerAlign != 2 && newVerAlign != 3 ) {
            throw FieldExceptions.createParameterException( "value", newVerAlign, null );
        }
        verAlign = newVerAlign;
    }

    @Override
    public int getVerAlign() {
        return verAlign;
    }

    @Override
    public int getScalingOption() {
        return scalingOption;
    }

    @Override
    public void setScalingOption( int newScalingOption ) {
        // Accepts the seven values 0 through 6; anything else throws a value exception and leaves
        // the option unchanged.
        if( newScalingOption != 6 && newScalingOption != 5 && newScalingOption != 0 && newScalingOption != 2 && newScalingOption != 4 && newScalingOption != 3 && newScalingOption != 1 ) {
            throw FieldExceptions.createValueException( newScalingOption, "heightScalingFactor", null );
        }
        scalingOption = newScalingOption;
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
        // Same release-then-init pattern as the vertical-align formula, here under id 1809.
        FormulaField.release( canShrinkFormula );
        canShrinkFormula = initFormula( formula, 1809, "can shrink" );
    }

    /**
     * Writes the picture properties that differ from their defaults as XML.
     */
    final void writeXml(PrintWriter pw, int indent)
    {
        // The indent is taken before it is increased, so the PictureProperties tags sit one level
        // further out than the attributes inside them.
        final String indentBegin = BaseUtils.getIndent(indent);
        indent++;
        StringBuilder attributes = new StringBuilder();
        // Subclass properties are written first, ahead of the standard ones.
        appendExtraProperties( attributes, indent );
        // For example, a width factor of 1.0 equals the default and is skipped, while 1.5 is
        // written as ScaleWidth.
        if (!defaultAttributes.isDefaultDouble(1804, widthScalingFactor)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.ScaleWidth.name(), AttributeWriter.formatDouble(widthScalingFactor));
        }
        if (!defaultAttributes.isDefaultDouble(1805, heightScalingFactor)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.ScaleHeight.name(), AttributeWriter.formatDouble(heightScalingFactor));
        }
        if (!defaultAttributes.isDefaultInt(1808, scalingOption)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.ScaleOption.name(), AttributeWriter.formatInt(scalingOption));
        }
        if (!defaultAttributes.isDefaultInt(1806, verAlign)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.VerticalAlign.name(), AttributeWriter.formatInt(verAlign));
        }
        if (!defaultAttributes.isDefaultBoolean(1809, canShrink)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.CanShrink.name(), AttributeWriter.formatBoolean(canShrink));
        }
        if (!defaultAttributes.isDefaultInt(1801, rightCropping)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.CroppingRight.name(), AttributeWriter.formatInt(rightCropping));
        }
        if (!defaultAttributes.isDefaultInt(1800, leftCropping)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.CroppingLeft.name(), AttributeWriter.formatInt(leftCropping));
        }
        if (!defaultAttributes.isDefaultInt(1802, topCropping)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.CroppingTop.name(), AttributeWriter.formatInt(topCropping));
        }
        if (!defaultAttributes.isDefaultInt(1803, bottomCropping)) {
            AttributeWriter.appendAttribute(attributes, indent, PictureAttribute.CroppingBottom.name(), AttributeWriter.formatInt(bottomCropping));
        }
        // Formulas come after the plain attributes and only when set; canGrowFormula and
        // horAlignFormula are inherited fields written in this same block.
        if (canShrinkFormula != null) {
            canShrinkFormula.appendXml(attributes, indent, "can shrink");
        }
        if (canGrowFormula != null) {
            canGrowFormula.appendXml(attributes, indent, "can grow");
        }
        if (verAlignFormula != null) {
            verAlignFormula.appendXml(attributes, indent, "vertical align");
        }
        if (horAlignFormula != null) {
            horAlignFormula.appendXml(attributes, indent, "horizontal align");
        }
        if (imageLocationFormula != null) {
            imageLocationFormula.appendXml(attributes, indent, "image location");
        }
        if (imageKeyFormula != null) {
            imageKeyFormula.appendXml(attributes, indent, "image key");
        }

        // When every value is at its default and no formula is set, no PictureProperties element
        // is written, so a reader has to leave the field initialisers in place.
        if (attributes.length() > 0)
        {
            pw.print(indentBegin + "<" + "PictureProperties" + ">\n");
            pw.print(attributes.toString());
            pw.print(indentBegin + "<" + "/" + "PictureProperties" + ">\n");
        }
    }

    /**
     * Hook for subclasses to append their own attributes to the same builder, with the same
     * indent; the base version adds nothing.
     */
    void appendExtraProperties( StringBuilder attributes, int indent ) {
        // just for override
    }

    //--Formulas---------------------------------------------------------------------------
    @Override
    void assignFormula( FormulaField config ) {
        // Routes a loaded formula into its field by property id: 1806, 1809, 1810 and 1811 are
        // kept here and every other id goes to the superclass.
        switch( config.propertyId ) {
            case 1806: {
                verAlignFormula = config;
                break;
            }
            case 1809: {
                canShrinkFormula = config;
                break;
            }
            case 1810: {
                imageLocationFormula = config;
                break;
            }
            case 1811: {
                imageKeyFormula = config;
                break;
            }
            default: {
                super.assignFormula( config );
            }
        }
    }

    /**
     * writeXml uses these constant names as attribute names via name(), and loadNamedAttribute
     * parses them back with valueOf, so renaming a constant changes the stored format.
     * DefaultAttribute is the fallback for unknown names.
     */
    public enum PictureAttribute {
        DefaultAttribute, CroppingLeft, CroppingRight, CroppingTop, CroppingBottom, ScaleWidth, ScaleHeight, ScaleOption, ScaleMethod, ZoomMethod, CanShrink, VerticalAlign, ImageLocation, ImageKey
    }

    /**
     * Sets the picture property with the given id from its string value.
     */
    void loadAttribute(int id, String value)
    {
        // Values are parsed and stored directly, bypassing the setters' range checks. A malformed
        // number throws NumberFormatException, and ids not listed, including the formula ids 1810
        // and 1811, are ignored.
        switch (id)
        {
            case 1800:
                leftCropping = Integer.parseInt(value);
                break;
            case 1801:
                rightCropping = Integer.parseInt(value);
                break;
            case 1802:
                topCropping = Integer.parseInt(value);
                break;
            case 1803:
                bottomCropping = Integer.parseInt(value);
                break;
            case 1804:
                widthScalingFactor = Double.parseDouble(value);
                break;
            case 1805:
                heightScalingFactor = Double.parseDouble(value);
                break;
            case 1808:
                scalingOption = Integer.parseInt(value);
                break;
            case 1806:
                verAlign = Integer.parseInt(value);
                break;
            case 1809:
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // including null, gives false.
                canShrink = Boolean.valueOf(value);
                break;
        }
    }

    void loadNamedAttribute( String name, String value ) {
        // Starting from DefaultAttribute means an unrecognised name lands in the ignoring default
        // branch instead of failing the load.
        PictureAttribute attribute = PictureAttribute.DefaultAttribute;
        try {
            attribute = PictureAttribute.valueOf( name );
        } catch( IllegalArgumentException e ) {
            // unknown names are treated as DefaultAttribute
        }
        // ScaleMethod, ZoomMethod, ImageLocation and ImageKey fall through to the default branch
        // and are not stored by this method.
        switch( attribute ) {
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
                verAlign = Integer.parseInt( value );
                break;
            case CanShrink:
                canShrink = Boolean.valueOf( value );
                break;
            default:
            // ignore
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Appends this class's four formulas to the superclass list, so the list has to be
        // mutable. Entries are null for formulas that were never set.
        List<FormulaField> formulas = super.getPropertyFormulas();
        formulas.add(getVerAlignFormula());
        formulas.add(getCanShrinkFormula());
        formulas.add(imageLocationFormula);
        formulas.add(imageKeyFormula);
        return formulas;
    }

    @Override
    public void setHorAlign( int newHorAlign ) {
        // Same 0 to 3 range as vertical alignment, written to the inherited horAlign field; other
        // values throw without changing it.
        switch( newHorAlign ) {
            case 0:
            case 1:
            case 2:
            case 3:
                horAlign = newHorAlign;
                break;
            default:
                throw FieldExceptions.createParameterException( "value", newHorAlign, null );

        }
    }

    @Override
    public FormulaField getImageKeyFormula() {
        return imageKeyFormula;
    }

    @Override
    public void setImageKeyFormula( FormulaField formula ) {
        // Released and re-initialised under id 1811, the id assignFormula maps to this field.
        FormulaField.release( imageKeyFormula );
        imageKeyFormula = initFormula( formula, 1811, "image key" );
    }

    /**
     * Render the image to an image.
     *
     * @param metaData the meta data about the picture (the image or image resource).
     * @return Image the rendered image
     */
    Image renderImage(RenderableMetaData metaData){
        // start creation, size in twips converted to pixels
        int scaledWidth = getWidth()/15;
        // Element sizes are in twips; dividing by 15 gives pixels at 96 per inch, so 1440 twips
        // becomes 96 pixels. Integer division means anything under 15 twips becomes 0.
        int scaledHeight = getHeight()/15;
        if(metaData instanceof PictureRenderer){
            // A zero width or height would make the BufferedImage constructor throw, so the
            // renderer path returns null instead. The other path hands zero sizes on to
            // createImage unchanged.
            if(scaledWidth == 0 || scaledHeight == 0){
                return null;
            }
            BufferedImage tempImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
            PictureRenderer pictureRenderer = (PictureRenderer)metaData;
            // The renderer is reset before every draw, since the same metadata object can be
            // rendered more than once.
            pictureRenderer.reset();
            // The target image is sized in pixels, while the renderer is given the element itself
            // and its size in twips.
            pictureRenderer.draw(tempImage.createGraphics(), this, getWidth(), getHeight());

            return tempImage;
        }else{
            return metaData.createImage(scaledWidth, scaledHeight);
        }
    }

    /**
     * Creates a preview image of the picture described by the given meta data.
     *
     * @param metaData the meta data about the picture
     * @return the rendered preview image
     */
    public Image createPreviewImage(MetaData metaData) {
        // A null argument also fails this instanceof check and gets the same exception.
        if (!(metaData instanceof RenderableMetaData))
        {
            throw new IllegalArgumentException("The specified meta data instance is not valid");
        }
        try
        {
            // The rendering runs through ThreadPool.executeImmediate inside a new RenderSession
            // for this element's report, and its result is cast back to Image.
            return (Image)ThreadPool.executeImmediate(() -> renderImage((RenderableMetaData)metaData), new RenderSession(report));
        }
        catch (Exception e)
        {
            // Any failure is passed to ErrorCode.throwAny; null is returned only if that call
            // comes back normally.
            ErrorCode.throwAny(e);

            return null;
        }
    }

    /**
     * Returns the list of all supported image formats.
     *
     * @return a <code>List</code> of strings being type infos delivered from the common file extension of the image format
     */
    public static List<String> getSupportedImageSuffixes() {
        // Delegates to DecoderFactory, asking only for suffixes registered for the IMAGE data
        // type.
        return DecoderFactory.getSupportedSuffixes(DecoderFactory.DataType.IMAGE);
    }

    /**
     * Returns the list of all supported typed-document formats.
     *
     * @return a <code>List</code> of strings being type infos delivered from the common file extension of the document format
     */
    public static List<String> getSupportedDocumentSuffixes() {
        // Same lookup as the image suffixes, but for the DOCUMENT data type.
        return DecoderFactory.getSupportedSuffixes(DecoderFactory.DataType.DOCUMENT);
    }
}
