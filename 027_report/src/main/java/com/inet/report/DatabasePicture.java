package com.inet.report;

import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageDecoders;

import java.awt.Image;
import java.io.PrintWriter;

/**
 * A picture element whose image is loaded from database data.
 */
public class DatabasePicture extends AbstractPictureElement {

    /**
     * Constructor with report and section reference.
     *
     * @param context the report context
     * @param pparent the section containing this element
     */
    DatabasePicture(ReportContext context, Section pparent) {
        super(48, context, pparent);
    }

    /**
     * Returns the image for a BLOB object. The returned object must support
     * <code>java.io.Serializable</code>.
     *
     * @param blob    the blob data
     * @param createErrorImage if true, a error picture is created, if the blob is not an encoded image.
     *          If false, the method will return <code>null</code> in that case.
     * @return the Buffered Image or <code>null</code>.
     */
    public Image getImage(byte[] blob, boolean createErrorImage) {
        EncodedImage si;
        // A null blob, or data no decoder recognizes, falls through to the error handling below.
        // So does a decode exception, after it is logged.
        if (blob != null && (si = ImageDecoders.createDecoder(blob, 0, blob.length)) != null) {
            try {
                return si.getImage();
            } catch (Exception e) {
                ReportLogger.logTrace(e);
            }
        }
        if (createErrorImage) {
            // The error box has no text and measures a fifteenth of the element size. Example:
            // 3000 by 1500 gives 200 by 100.
            return ImageDecoders.createTextBox("", width / 15, height / 15);
        }
        return null;
    }

    /**
     * Returns the image for a BLOB object. The returned object must support <code>java.io.Serializable</code>.
     *
     * @param blob the data
     * @param createErrorImage if true, a error picture is created, if the blob is not an encoded image.
     *          If false, the method will return <code>null</code> in that case.
     * @return a standard Java component or <code>null</code>.
     */
    public static Image getImageStatic(byte[] blob, boolean createErrorImage) {
        EncodedImage si = null;
        String errorMessage = null;
        // Both failure paths use the "UnknownBlobData" message. The box has a fixed size of 200 by
        // 100, since a static call has no element size.
        if (blob == null) {
            errorMessage = Engine.defaultMsg.getMsg("UnknownBlobData");
        } else if ((si = ImageDecoders.createDecoder(blob, 0, blob.length)) != null) {
            try {
                return si.getImage();
            } catch (Exception e) {
                ReportLogger.logTrace(e);
            }
        }
        if (errorMessage == null) {
            errorMessage = Engine.defaultMsg.getMsg("UnknownBlobData");
        }
        if (createErrorImage) {
            return ImageDecoders.createTextBox(errorMessage, 200, 100);
        }
        return null;
    }

    /**
     * Add this element as XML to the passed writer. Used to save the report as
     * Xml.
     *
     * @param pw     the open PrintWriter to write to
     * @param deepth the count of white spaces to write before the tag
     */
    final void writeElement(PrintWriter pw, int deepth) {
        // The post-increment gives this element's own tags the original indent and its nested
        // content one level deeper.
        String spaces = XmlUtil.indent(deepth++);
        StringBuffer buffer;
        pw.println(buffer = new StringBuffer().append(spaces).append("<").append("Element").append(XmlUtil.attributeXml("type", getTypeAsString())).append(getPositionAttributes()).append(">"));
        if (dataField != null && inCrossTab) { // a crosstab field is written in the cross tab
            dataField.embedded = true;
        }
        writeCommonProperties(pw, deepth, Element.defaultProperties);
        writeBorderProperties(pw, deepth, Element.defaultProperties);
        writeProperties(pw, deepth);
        writeHyperlinkProperties(pw, deepth);
        // The field reference is written after all property groups, inside the element tag.
        if (dataField != null) {
            buffer = new StringBuffer();
            XmlUtil.writeFieldReference(buffer, deepth, dataField, "field");
            pw.print(buffer);
        }
        pw.println(buffer = new StringBuffer().append(spaces).append("<").append("/").append("Element").append(">"));
    }
}
