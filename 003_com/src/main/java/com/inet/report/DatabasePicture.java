package com.inet.report;

import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.awt.Image;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Picture element whose image comes from database bytes rather than a file path; it keeps the
 * resolution scale of the last decoded image.
 */
public class DatabasePicture extends AbstractPictureElement {
    private static final long serialVersionUID = -5277878167916937629L;

    /**
     * Stay 1.0 until getImage decodes a picture, so an element that never decoded one renders
     * unscaled.
     */
    private double imageScaleX = 1.0;
    private double imageScaleY = 1.0;

    /**
     * Preset by the renderer before rendering so the rendering factors can read the resolution;
     * null means no resolution scaling is applied.
     */
    private BlobImage decodedImage;

    /**
     * INTERNAL
     *
     * @param report The report the element is related to.
     * @param parent Parent section.
     */
    DatabasePicture(ReportRenderer report, Section parent) {
        super(48, report, parent);
    }

    /**
     * Gets the image from a blob
     *
     * @param dbImage a byte[] with image.
     * @param errorImage true to create an error image.
     * @return the generated image or null if no image could be created.
     */
    public Image getImage(byte[] dbImage, boolean errorImage) {
        if (dbImage != null) {
            // Decodes the whole array; a null result means the bytes could not be read as an
            // image.
            BlobImage img = ImageFactory.decodeBytes(dbImage, 0, dbImage.length);
            if (img != null) {
                // The scale is stored before getImage is called, so it stays even when getImage
                // then throws.
                imageScaleX = img.getResolutionScaleX();
                imageScaleY = img.getResolutionScaleY();
                try {
                    return img.getImage();
                } catch (Exception ex) {
                    BaseUtils.printStackTrace(ex);
                }
            }
        }
        if (errorImage) {
            // The error image here has an empty text and is sized to a fifteenth of the element's
            // width and height.
            return ImageFactory.createTextImage("", width / 15, height / 15);
        }
        // Null bytes, undecodable bytes or a failed decode with errorImage false all end here.
        return null;
    }

    /**
     * Gets the image from a blob, with an error image showing a message if it can not be decoded
     *
     * @param dbImage a byte array with the image data
     * @param errorImage true to create an error image.
     * @return the image, the error image or null
     */
    public static Image getImageStatic(byte[] dbImage, boolean errorImage) {
        // Static form that keeps no scale; every failure path sets the same message so the error
        // image always has text.
        String errorMessage;
        if (dbImage == null) {
            errorMessage = Msg.getMsg("UnknownBlobData");
        } else {
            BlobImage dbImageTemp = ImageFactory.decodeBytes(dbImage, 0, dbImage.length);
            if (dbImageTemp != null) {
                try {
                    return dbImageTemp.getImage();
                } catch (Exception ex) {
                    BaseUtils.printStackTrace(ex);
                    errorMessage = Msg.getMsg("UnknownBlobData");
                }
            } else {
                errorMessage = Msg.getMsg("UnknownBlobData");
            }
        }
        if (errorImage) {
            // Fixed 200 by 100 size, because no element dimensions are available in a static
            // context.
            return ImageFactory.createTextImage(errorMessage, 200, 100);
        }
        return null;
    }

    /**
     * gets the scale factor for a preview according to picture resolution if available and given scaling
     *
     * @return the factor
     */
    public double getWidthRenderingFactor() {
        double factor = 1.0;
        // Resolution scaling applies only when an image was preset and the report enables image
        // resolution.
        if (getDecodedImage() != null && report.isUseImageResolution()) {
            factor = getDecodedImage().getResolutionScaleX();
        }
        // Combined with the element's own scaling, e.g. scaling 2.0 and resolution scale 0.5 give
        // 1.0.
        return getWidthScalingFactor() * factor;
    }

    /**
     * gets the scale factor for a preview according to picture resolution if available and given scaling
     *
     * @return the factor
     */
    public double getHeightRenderingFactor() {
        double factor = 1.0;
        if (getDecodedImage() != null && report.isUseImageResolution()) {
            factor = getDecodedImage().getResolutionScaleY();
        }
        return getHeightScalingFactor() * factor;
    }

    /**
     * Gets the image set for decoding, e.g. for retrieving resolution before rendering
     *
     * @return image the preselected image
     */
    BlobImage getDecodedImage() {
        return this.decodedImage;
    }

    /**
     * Set the image for decoding, e.g. for retrieving resolution before rendering
     *
     * @param image the preselected image
     */
    void setDecodedImage(BlobImage image) {
        this.decodedImage = image;
    }

    /**
     * Provides the key for retrieving the image from database
     */
    @Override
    String getImagePath(ReportRenderer report) {
        // The image key formula is evaluated as a string with an empty default; the report
        // argument is not used.
        String keyVal = FormulaEvaluator.evaluateString(getImageKeyFormula(), "", null);
        return keyVal;
    }

    /**
     * INTERNAL
     *
     * @param out determinates the output to use
     * @param level identifies the current recursion level.
     */
    @Override
    void writeXml(PrintWriter out, int level) {
        String space = BaseUtils.getSpaces(level);
        level++;
        out.print(space + "<" + "Element" + XmlWriter.attribute("type", getTypeAsString()) + getXmlAttributes() + ">\n");
        // Clearing hidden before writing makes sure the referenced field is saved as visible.
        if (parentField != null) {
            parentField.hidden = false;
        }
        writeCommonProperties(out, level, Element.DEFAULT_XML_FLAGS);
        writeBorderProperties(out, level, Element.DEFAULT_XML_FLAGS);
        writeProperties(out, level);
        writeHyperlinkProperties(out, level);
        // The field reference is written last, after all property blocks and just before the
        // closing tag.
        if (parentField != null) {
            StringBuffer sb = new StringBuffer();
            XmlWriter.appendFieldReference(sb, level, parentField, "field");
            out.print(sb);
        }
        out.print(space + "<" + "/" + "Element" + ">\n");
    }

    /**
     * INTERNAL
     *
     * @param t The type that was identified by <code>assignKnownElement()</code>.
     * @param n The name of the tag - can be used if <code>t</code> is null.
     * @param a The current set of attributes.
     * @param keys A map of the keys and their parsers/bindings.
     * @return A <code>NodeParser</code> which is activated for the next section of the XML file.
     * @throws FatalParserException Thrown if a fatal gathering error occurs.
     */
    @Override
    public NodeParser parseElement(ReportElementType t, String n, Attributes a, Map<String, Object> keys)
            throws FatalParserException {
        if (t != null) {
            switch (t) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement(t, n, a, keys);
                case PictureProperties:
                    String value;
                    value = a.getValue("value");
                    // A PictureProperties tag without a value attribute is ignored.
                    if (value != null) {
                        applyAttribute(n, value);
                    }
                    return null;
                default:
                    // handled below
                    break;
            }
        }
        // Tags not handled by the known type are looked up again by name, so a Reference tag is
        // still found.
        t = ReportElementType.fromName(n);
        switch (t) {
            case Reference:
                String value;
                int symbol;
                value = a.getValue("type");
                symbol = XmlWriter.symbols.get(value);
                switch (symbol) {
                    case 13:
                    case 14:
                    case 17:
                        // These reference kinds require a value; a missing one aborts parsing.
                        if (a.getValue("value") == null) {
                            throw new FatalParserException(n, a, "Reference: value is empty ", 0);
                        }
                        try {
                            Field fld = Fields.getFieldFromReference(a, report);
                            if (fld != null) {
                                parentField = fld;
                            }
                        } catch (Exception e) {
                            // A field that cannot be resolved is only logged, and the previous
                            // parentField is kept.
                            BaseUtils.error(e);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return null;
    }
}
