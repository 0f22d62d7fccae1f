/*
 * Writes a signature form as a chain of PDF form XObjects: this stream draws btF, btF draws a
 * blank layer fldBbnF and a text layer blnF, and the text layer is filled by laying out the form's
 * signature text through the shared PdfFormatContext. writeForm is the entry point and sets the
 * box size before any layer is written, because the outer and text-layer boxes read the bounds
 * fields. While text is laid out, writeFields swaps its own content and resource objects into the
 * writer's special slots, along with its text, offset and line height levels. It restores all of
 * them afterwards, so the page's layout state is left as it was. Last, the signature field is
 * registered with the writer for the current page.
 */
package com.inet.report;

import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LayoutFont;
import com.inet.report.list.ElementList;
import com.inet.report.permissions.PermissionException;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.util.BinaryWriter;

import java.util.List;

/**
 * A PdfStream whose buffer receives the outer form XObject of a signature appearance; the other
 * layers go into the buffers of the form objects passed to writeForm.
 */
public class PdfSignatureForm extends PdfStream {
    /**
     * When true, layoutElement truncates the computed font size to whole points.
     */
    private static final boolean ROUND_FONT_SIZE = true;
    /**
     * Twips taken off each signature Text's width before it is laid out; 20 twips is one point.
     */
    private static final int WIDTH_CORRECTION_TWIPS = 20;
    private static final long serialVersionUID = -4988480082760091147L;
    /**
     * Lower bound handed to FontSizeCalculator when it picks the common font size.
     */
    public static final int LEAST_FONT_SIZE_TWIPS = 0;
    /**
     * Insets of the text layer's BBox inside the form, in twips (20 is one point, 40 two points):
     * a 2000 by 1000 twip form gives a text box of 2000 - 20 - 20 = 1960 by 1000 - 40 = 960 twips.
     */
    public static final int INSET_LEFT = 20;
    public static final int INSET_RIGHT = 20;
    public static final int INSET_TOP = 40;
    public static final int INSET_BOTTOM = 20;
    /**
     * Within this class these are only quoted in the warning for a negative element size.
     */
    static final int MIN_WIDTH_TWIPS = 0;
    static final int MIN_HEIGHT_TWIPS = 0;
    /**
     * Origin of the form box in twips; it is added to the outer box, to the text box position and
     * to picture positions while pictures are laid out.
     */
    private int boundsX;
    private int boundsY;
    /**
     * Box size in twips, taken from the form at the start of writeForm.
     */
    private int boundsWidth;
    private int boundsHeight;
    /**
     * Pictures laid out after the text, each moved by the bounds origin only for the duration of
     * its own layout call.
     */
    private List<AbstractPictureElement> pictureElements;

    PdfSignatureForm(PdfFormatContext pdfFormatContext, int objNumber, int type, PdfStream pdfStream, boolean flag,
            int i) {
        super(pdfFormatContext, objNumber, type, pdfStream, flag, i);
    }

    /**
     * Writes the outer XObject and then its three layers. btF is listed in this object's resources
     * under the name from getFormBytes, and the content stream is just that name followed by Do,
     * so this form draws only btF.
     */
    void writeForm(SignatureForm form, PdfFormXObject btF, PdfFormXObject fldBbnF, PdfFormXObject blnF)
            throws ReportException {
        boundsWidth = form.getWidth();
        boundsHeight = form.getHeight();
        writeBBox(boundsX, boundsY, boundsWidth, boundsHeight);

        buffer.write(BaseUtils.getBytes(" /Type /XObject /Subtype/Form /FormType 1 "));
        buffer.write(BaseUtils.getBytes(" /Resources<</XObject<<"));
        buffer.write(btF.getFormBytes());
        buffer.write(' ');
        buffer.write(btF.objectHeader);
        buffer.write(BaseUtils.getBytes(">>>>"));

        BinaryWriter contents = new BinaryWriter();
        contents.write(btF.getFormBytes());
        contents.write(BaseUtils.getBytes(" Do"));
        writer.encodeStream(buffer, contents, objectNumber, 0, false);

        writeResources(btF, fldBbnF, blnF);
        writeBlank(fldBbnF);
        writeFields(blnF, form);
    }

    /**
     * Makes btF a container: its resources name the blank layer /n0 and the text layer /n2, and
     * its content draws /n0 first and /n2 on top, each inside q/Q with an identity matrix so
     * neither changes the graphics state of the other.
     */
    private void writeResources(PdfFormXObject btF, PdfFormXObject fldBbnF, PdfFormXObject blnF) {
        btF.writeBBox(boundsX, boundsY, boundsWidth, boundsHeight);
        BinaryWriter btS = btF.buffer;
        btS.write(BaseUtils.getBytes("/Resources<</XObject<<"));
        btS.write(BaseUtils.getBytes("/n0 "));
        btS.write(fldBbnF.objectHeader);
        btS.write(BaseUtils.getBytes("/n2 "));
        btS.write(blnF.objectHeader);
        btS.write(BaseUtils.getBytes(">>>>"));
        BinaryWriter contents = new BinaryWriter();
        contents.write(BaseUtils.getBytes("q 1 0 0 1 0 0 cm /n0 Do Q\n"));
        contents.write(BaseUtils.getBytes("q 1 0 0 1 0 0 cm /n2 Do Q\n"));
        writer.encodeStream(btS, contents, btF.objectNumber, 0, false);
    }

    private void writeBlank(PdfFormXObject fldBbnF) {
        // The blank layer gets a fixed 2000 by 2000 twip box, 100 by 100 points, whatever the form
        // size.
        fldBbnF.writeBBox(0, 0, 2000, 2000);
        BinaryWriter contents = new BinaryWriter();
        // The stream holds only a PDF comment line ending in a newline byte (10), so it paints
        // nothing.
        contents.write("% DSBlank".getBytes());
        contents.write(10);
        writer.encodeStream(fldBbnF.buffer, contents, fldBbnF.objectNumber, 0, false);
    }

    /**
     * The text box is the form box shifted right by INSET_LEFT and up by INSET_BOTTOM; for a form
     * at 0,0 of 2000 by 1000 twips it starts at 20,20 with size 1960 by 960 twips.
     */
    private void writeFields(PdfFormXObject blnF, SignatureForm form) throws ReportException {
        blnF.writeBBox(boundsX + INSET_LEFT, boundsY + INSET_BOTTOM, boundsWidth - INSET_RIGHT - INSET_LEFT,
                boundsHeight - INSET_TOP);
        ElementList text = form.buildSignatureText();
        BinaryWriter out = blnF.buffer;
        BinaryWriter contents = new BinaryWriter();
        // With no signature text the layer becomes the same comment-only stream as the blank
        // layer, and none of the writer state below is touched.
        if (text.size() == 0) {
            contents.write("% DSBlank".getBytes());
            contents.write(10);
            writer.encodeStream(out, contents, blnF.objectNumber, 0, false);
            return;
        }
        // From here until the restore block, slots 5 to 9 of the writer point at this layer's
        // content and resource objects and the text, offset and line height levels are reset, so
        // layout output lands in blnF rather than the page; each swap returns the previous value,
        // which is kept for the restore.
        PdfStream fData = writer.createDetachedObject(5, blnF, true, 1);
        PdfStream fDataTemp = writer.swapSpecialObject(5, fData);
        int savedLevel = writer.swapTextLevel(form.getHeight());
        int savedOffsetX = writer.swapOffsetXLevel(0);
        int savedLineHeight = writer.swapLineHeightLevel(0);
        int savedOffsetY = writer.swapOffsetYLevel(0);
        PdfStream fResourcesMain = writer.createDetachedObject(6, blnF, false, 0);
        PdfStream fResourcesMainTemp = writer.swapSpecialObject(6, fResourcesMain);

        PdfStream fResourcesChild = writer.createDetachedObject(7, blnF, false, 0);
        PdfStream fResourcesChildTemp = writer.swapSpecialObject(7, fResourcesChild);

        // The XObject and font dictionaries are created with the main resources object as their
        // parent.
        PdfStream xObjectDict = writer.createDetachedObject(8, fResourcesMain, true, 0);
        PdfStream xObjectDictTemp = writer.swapSpecialObject(8, xObjectDict);

        PdfStream fontDict = writer.createDetachedObject(9, fResourcesMain, true, 0);
        PdfStream fontDictTemp = writer.swapSpecialObject(9, fontDict);

        // No graphics state, pattern or shading dictionaries are created for this layer, so null
        // is passed for them when the resources are closed.
        PdfStream gStatesDict = null;

        PdfStream patternDict = null;

        PdfStream shadingDict = null;

        // The layout limit in twips is the full form height, the same value given to
        // swapTextLevel.
        int textYMax = form.getHeight();

        // Null entries are skipped and only elements of type 35 are laid out; a
        // PermissionException for one element is dropped so the remaining elements still get
        // written.
        for (int i = 0; i < text.size(); i++) {
            Element element = text.getElement(i);
            if (element == null) {
                continue;
            }
            switch (element.getType()) {
                case 35: {
                    try {
                        layoutElement(element, textYMax, true);
                    } catch (PermissionException e1) {
                        // Do nothing
                    }
                    break;
                }
            }
        }

        PdfFormatContext.closeResourcesCompact(fResourcesMain, fResourcesChild, xObjectDict, fontDict,
                gStatesDict, patternDict, shadingDict);

        out.write(BaseUtils.getBytes(" /Matrix [1 0 0 1 0 0] "));
        out.write(BaseUtils.getBytes(" /Resources"));
        // A resources object with object number 0 is direct, so its dictionary bytes are copied
        // inline; otherwise only its reference is written.
        if (!fResourcesMain.isDirectObject()) {
            out.write(fResourcesMain.objectHeader);
        } else {
            fResourcesMain.buffer.writeTo(out);
        }

        // The content blocks collected in fData are joined in order, null blocks skipped, and
        // encoded as the layer's stream; when layout produced no blocks, no stream is written
        // here.
        if (fData.children != null && fData.children.size() > 0) {
            BinaryWriter childrenData = new BinaryWriter();
            for (int i = 0; i < fData.children.size(); i++) {
                PdfFormatContext.ContentBlock block = (PdfFormatContext.ContentBlock) fData.children.elementAt(i);
                if (block != null) {
                    block.copyTo(childrenData);
                }
            }
            writer.encodeStream(out, childrenData, blnF.objectNumber, 0, false);
            childrenData = null;
        }

        // Restores every swapped writer slot and level to the value saved above, so later page
        // layout resumes where it was.
        writer.swapSpecialObject(5, fDataTemp);
        writer.swapTextLevel(savedLevel);
        writer.swapSpecialObject(6, fResourcesMainTemp);
        writer.swapSpecialObject(7, fResourcesChildTemp);
        writer.swapSpecialObject(8, xObjectDictTemp);
        writer.swapSpecialObject(9, fontDictTemp);
        writer.swapOffsetXLevel(savedOffsetX);
        writer.swapLineHeightLevel(savedLineHeight);
        writer.swapOffsetYLevel(savedOffsetY);

        // Each picture is moved into form coordinates for its layout call and moved back
        // afterwards, so its stored position is unchanged: with boundsX 100, a picture at x 40 is
        // laid out at 140 and reset to 40.
        if (pictureElements != null) {
            for (AbstractPictureElement picture : pictureElements) {
                picture.setX(picture.getX() + boundsX);
                picture.setY(picture.getY() + boundsY);
                if (picture instanceof Picture) {
                    writer.layoutPicture((Picture) picture);
                } else if (picture instanceof DatabasePicture) {
                    writer.layoutDatabasePicture((DatabasePicture) picture);
                }
                picture.setX(picture.getX() - boundsX);
                picture.setY(picture.getY() - boundsY);
            }
        }

        // Registered last, after all layers are written, with the form's position and size on the
        // writer's current page.
        writer.addSignatureField(form.getX(), form.getY(), form.getWidth(), form.getHeight(), form, writer.currentPage);
    }

    /**
     * Opens a dictionary with a BBox entry from twip values, dividing by 20 to get points with
     * three decimals: x 0 and w 2000 become 0.000 and 100.000. Only the opening << is written
     * here; callers append the remaining keys.
     */
    private void writeBBox(int x, int y, int w, int h) {
        buffer.write(BaseUtils.getBytes("<</BBox["));

        buffer.writeDecimal(x / 20., 3);

        buffer.write(' ');
        buffer.writeDecimal(y / 20., 3);

        buffer.write(' ');
        buffer.writeDecimal(w / 20., 3);

        buffer.write(' ');
        buffer.writeDecimal(h / 20., 3);

        buffer.write(']');
    }

    /**
     * Lays out one signature element in form coordinates: its position is shifted by the writer's
     * offset, band offset and margin before layout and shifted back at the end.
     */
    private void layoutElement(Element element, int textYMax, boolean showError)
            throws ReportException {
        int offsetXDialog = writer.getOffsetX() + writer.bandOffsetX + writer.marginX;
        int offsetYDialog = writer.getOffsetY() + writer.bandOffsetY + writer.marginY;

        element.setX(element.getX() - offsetXDialog);
        element.setY(element.getY() - offsetYDialog);
        // Growing is switched off: an error is logged, then the can-grow formula and flag are
        // cleared.
        if (ScalingAttributes.canGrowElement(element)) {
            String message = "text in signature form can not be expanded";
            BaseUtils.error(message);
            element.setCanGrowFormula(null);
            element.setCanGrow(false);
        }

        // A negative width or height stops here, with a warning if warnings are on, before any
        // font or layout work.
        if (element.getWidth() < 0 || element.getHeight() < 0) {
            if (BaseUtils.isWarn()) {
                BaseUtils.warning(
                        "the size of the signature field is too small: " + "min size is " + MIN_WIDTH_TWIPS / 20 + ","
                                + MIN_HEIGHT_TWIPS / 20 + " " + "points");
            }

            return;
        }

        // compute a common font size for the signature text
        int computedFontSize = new FontSizeCalculator(writer, element, LEAST_FONT_SIZE_TWIPS)
                .computeTextFontSize(element);

        // Integer division truncates to whole points: 250 twips becomes 12 * 20 = 240 twips, which
        // is 12 points.
        if (ROUND_FONT_SIZE) {
            computedFontSize = (computedFontSize / 20) * 20;
        }

        int fontSizeTwips = computedFontSize;
        int fontStyle = 0;
        int textFlags = 0;

        switch (element.getType()) {
            case 35: {
                Text text = (Text) element;

                // The width shrinks by WIDTH_CORRECTION_TWIPS before layout.
                text.setWidth(text.getWidth() - WIDTH_CORRECTION_TWIPS);

                Paragraph[] paragraphs = text.paragraphs;
                // Every non-null part of every paragraph gets the same size, with its size formula
                // removed so the fixed size is kept, and a layout context for a plain SansSerif
                // font of that size, so the whole text uses one font.
                for (int j = 0; j < paragraphs.length; j++) {
                    AbstractFontElement[] textElements = paragraphs[j].parts;
                    for (int k = 0; k < textElements.length; k++) {
                        AbstractFontElement textElement = textElements[k];

                        if (textElement != null) {
                            textElement.setFontSizeFormula(null);
                            textElement.setFontSizeTwips(computedFontSize);

                            String text2 = textElement.text;
                            LayoutFont font = writer.getFont("SansSerif", 0, fontSizeTwips, text2);

                            FontStyleKey key = new FontStyleKey(font, fontStyle, textFlags);
                            textElement.setLayoutContext(key);
                        }
                    }
                }

                // Layout is disabled around layoutText; the flag is set to true after the call
                // whatever it was before.
                writer.setLayoutEnabled(false);
                writer.layoutText(text, textYMax);
                writer.setLayoutEnabled(true);

                break;
            }
            // Field elements are laid out directly, without any font adjustment.
            case 36: {
                writer.layoutField((FieldElement) element, textYMax);
                break;
            }
        }

        // Undoes the shift from the start, moving the element back to its original position.
        element.setX(element.getX() + offsetXDialog);
        element.setY(element.getY() + offsetYDialog);

    }

}
