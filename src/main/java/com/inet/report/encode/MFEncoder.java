package com.inet.report.encode;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.util.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/**
 * This class is responsible for recording GDI objects.
 * Main use if to store GDI objects before generating and storing them in a
 * metafile. It is usually used when function flow jumps sequentally but one
 * needs to store state changes of different objects.
 */
public abstract class MFEncoder {

    private static final int BASEHANDLE = 1;
    private static final int DEFAULTHANDLE = 0;
    private static final int INVALIDHANDLE = -1;
    static final int FONT_TYPE = 1;
    static final int PEN_TYPE = 2;
    static final int BRUSH_TYPE = 3;
    // pen styles
    private static final int PS_GEOMETRIC = 0x10000;
    static final int PS_SOLID = 0; // default
    private static final int PS_NULL = 0x00000005;
    static final int PS_USERSTYLE = 0x00000007;
    // end cap
    private static final int PS_ENDCAP_ROUND = 0x00000000;
    private static final int PS_ENDCAP_SQUARE = 0x00000100;
    private static final int PS_ENDCAP_FLAT = 0x00000200;
    // line join
    private static final int PS_JOIN_ROUND = 0x00000000;
    private static final int PS_JOIN_BEVEL = 0x00001000;
    private static final int PS_JOIN_MITER = 0x00002000;
    // types of paint returned by refreshPaint
    public static final int TYPE_COLOR_OPAQUE = 0;

    // check alpha channel of chosen color
    public static final int TYPE_COLOR_TRANSPARENT = 1;

    public static final int TYPE_GRADIENT_PAINT = 2; // gradient fill pattern

    public static final int TYPE_TEXTURE_PAINT = 3; // texture and patern fill

    public static final int TYPE_STROKE_PAINT = 5;

    // brush styles
    static final int BS_SOLID = 0;
    static final int BS_NULL = 1;

    // raster operations
    static final int SRCCOPY = 0x00CC0020;

    // define device color mode
    static final int DIB_RGB_COLORS = 0; // color table is rgb colors

    static final int DIB_PAL_COLORS = 1; // color table is pal indices

    private final static Font defaultFont = new Font("Arial", Font.PLAIN, 12);

    private int selectedBrushHandle = INVALIDHANDLE;

    private int selectedPenHandle = INVALIDHANDLE;

    private int selectedFontHandle = INVALIDHANDLE;

    private ObjectList mfObjects;

    private final static int MAX_OBJECTS = 10;

    MFState currentState = new MFState();

    private boolean isChartData;
    /**
     * Initializes this object.
     */
    void init() {
        mfObjects = new ObjectList();
        // Slot 0 is kept empty so that real handles start at BASEHANDLE and handle 0 can mean
        // DEFAULTHANDLE; every loop and range check relies on this.
        mfObjects.addElement(null); /* invalid handle */
    }

    /**
     * Sets the font to the specified font.
     * @param fnt Font to set.
     */
    public void setFont(Font fnt) {
        currentState.font = fnt;
    }

    /**
     * Returns the current color.
     * @return Current color.
     */
    public Color getColor() {
        return currentState.color;
    }

    /**
     * Draws the specified string at the given coordinates.
     * @param rotationAngle Angle of the rotated string.
     * @param str String to draw.
     * @param x x-position.
     * @param y y-position.
     */
    public void drawRotateString(int rotationAngle, String str, int x, int y) {
        if (currentState.font == null) {
            BaseUtils.error("MF Encoder: font not defined; default will be used");
            currentState.font = defaultFont;
        }

        currentState.rotation = rotationAngle;

        // DEFAULTHANDLE is the starting value so a step that is skipped leaves nothing for
        // deselectObj to delete.
        int oldFontHandle = DEFAULTHANDLE, fontHandle = DEFAULTHANDLE, oldPenHandle = DEFAULTHANDLE, penHandle = DEFAULTHANDLE;

        // Runs before the font is selected, so a colour change on an already selected font is
        // recorded even when no reselect follows.
        boolean refreshFont = setFontColor();

        boolean mustRefresh = mustBeRefreshed(FONT_TYPE);

        if (mustRefresh) {
            fontHandle = getObjHandle(FONT_TYPE);
            oldFontHandle = selectObj(fontHandle);
        }

        if (refreshFont) {
            updateFontColor();
        }

        boolean refreshPen = mustBeRefreshed(PEN_TYPE);

        if (refreshPen) {
            penHandle = getObjHandle(PEN_TYPE);
            oldPenHandle = selectObj(penHandle);
        }

        // Pen and font have to be selected before the text record, so it is drawn with the current
        // state.
        recordTextOut(x, y, 0, 0, 2, 1, 1, x, y, str);

        // Rotation only applies to this single call; resetting it keeps later font matches
        // unrotated.
        currentState.rotation = 0;

        currentState.rotateLetterWithBaseLine = true;
        // Deselection runs in reverse order of selection, pen first and font second.
        if (refreshPen) {
            deselectObj(penHandle, oldPenHandle);
        }

        if (mustRefresh) {
            deselectObj(fontHandle, oldFontHandle);
        }
    }

    /**
     * Draws the specified image at the given coordinates.
     * @param img image to draw.
     * @param src0x x-position or x-image src0 point.
     * @param src0y y-position or y-image src0 point.
     * @param src1x x-image src1 point.
     * @param src1y y-image src1 point.
     * @param src0wx x offset of the cutting part
     * @param src0wy y offset of the cutting part
     * @param src1wx x end of the cutting part
     * @param src1wy y end of the cutting part
     * @param bgcolor background color
     * @param observer Image observer.
     * @param paint boolean value to indicated if the image was drawn as paint
     *        or as drawImage method
     * @param transparent boolean value to indicate if the alpha channel of ARGB
     *        should be transparent or not
     * @return true The image is drawn.<br>
     * false The image coordinates are invalid.
     */
    public boolean drawImageEx(Image img, int src0x, int src0y, int src1x, int src1y, int src0wx, int src0wy,
            int src1wx, int src1wy, Color bgcolor, ImageObserver observer, boolean paint, boolean transparent) {

        int srcWidth;
        int srcHeight;

        // Only negative start offsets are rejected; a negative end offset means the whole image
        // size is used.
        if (src0wx < 0 || src0wy < 0) {
            BaseUtils.error("error coordinates in image parameters " + src0wx + "," + src0wy);
            return false;
        }

        // The two corners may come in either order; for example 30 and 10 give width 20 starting
        // at 10.
        if (src1wx >= 0 && src1wy >= 0) {
            srcWidth = Math.abs(src1wx - src0wx);
            srcHeight = Math.abs(src1wy - src0wy);
            src0wx = Math.min(src0wx, src1wx);
            src0wy = Math.min(src0wy, src1wy);
        } else {
            srcWidth = img.getWidth(observer);
            srcHeight = img.getHeight(observer);
        }
        int numcolors = 0;
        byte[] colorTable = null;
        int deviceColor = DIB_RGB_COLORS;

        // define image data
        Object[] result = new Object[2];

        // Product of the clipped width and height, for example 20 by 10 gives 200;
        // getColorModelGen does not use it, since it grabs the same region itself.
        int imagePixCount = srcWidth * srcHeight;

        ColorModel model = getColorModelGen(result, imagePixCount, img, src0wx, src0wy, srcWidth, srcHeight);
        if (model == null) {
            return false;
        }

        Object modifyImageData = result[0];

        boolean isTransparent = ((Boolean)result[1]).booleanValue();

        int numberOfBits = model.getPixelSize();

        // define color table
        if (model instanceof IndexColorModel) {

            IndexColorModel indexModel = (IndexColorModel)model;

            numcolors = indexModel.getMapSize();
            colorTable = getColorTable(indexModel, numberOfBits, numcolors);

            // color table holds palette entries
            deviceColor = DIB_PAL_COLORS;
        }

        // convert into device indepedent bitmap
        recordDIBits(modifyImageData, numberOfBits, srcWidth, srcHeight, SRCCOPY, deviceColor, colorTable,
                numcolors, src0x * 15, src0y * 15, src1x - src0x, src1y - src0y, 0, 0, 0, 0, paint, transparent,
                model, isTransparent, null);

        modifyImageData = null;
        return true;
    }

    /**
     * Check if handle is valid.
     * @param handle Handler value.
     * @return True if handle is valid, false otherwise.
     */
    private boolean isValid(int handle) {
        return handle != INVALIDHANDLE && handle != DEFAULTHANDLE;
    }

    /**
     * Find specified object in table and returns its index.<br>
     * The following logic is used:<br>
     * If matching object is found, its handle is returned.<br>
     * Otherwise a deleted handle is reused or a new handle is created and returned.
     * @param type Type of handle to search for.
     * @return Handle.
     */
    private int getObjHandle(int type) {
        MFObj obj = null;
        int len, i, matchingHandle = DEFAULTHANDLE, dHandle, currenHandle, handle;

        /* search for matching object */
        len = mfObjects.size();
        // Both handle and dHandle start at the list size, meaning "append a new object"; either is
        // lowered only when a match or a deleted slot of the same type is found.
        handle = len;
        dHandle = len;
        for (i = BASEHANDLE; i < mfObjects.size(); i++) {
            obj = (MFObj)mfObjects.elementAt(i);
            currenHandle = obj.getType();

            /* map any gdi type to list of handles of given type */
            if (type == currenHandle) {
                // make candidate for deleted handles
                if (obj.deleted()) {
                    // Keeps the lowest deleted slot of this type, but the loop goes on, because a
                    // live matching object found later is preferred over reuse.
                    if (i < dHandle) {
                        dHandle = i;
                    }
                } else if (obj.match()) {
                    /* store matching handle */
                    matchingHandle = i;
                    handle = i;
                    break;
                }
            }
        }

        /* make new handle if not available */
        if (matchingHandle == DEFAULTHANDLE) {
            // A deleted slot is reused only when no match was found; setParams reloads it from
            // currentState before the GDI object is created again.
            if (dHandle < handle) {
                obj = (MFObj)mfObjects.elementAt(dHandle);
                obj.setParams();
                handle = dHandle;
                obj.setDeleted(false);
            } else {
                // The new handle equals the current size, so after addElement the object's index
                // and its handle agree.
                obj = createObj(type, handle);
                mfObjects.addElement(obj);
            }
            // Runs for both reused and new objects, so each handle handed out without a match has
            // a freshly recorded creation.
            obj.createGdiObject();
        }

        return handle;
    }

    /**
     * <i>Purpose</i><br>
     * Always creates new dummy gdi object in records only.
     * @param type Type of object.
     * @return Handler of newly created object.
     */
    private int getDummyHandle(int type) {
        // Unlike getObjHandle this never searches or reuses, so each call adds exactly one new
        // slot at the end of the list.
        MFObj obj;
        int handle;

        /* save color and clear stroke */
        currentState.color = Color.white;
        currentState.stroke = null;

        handle = mfObjects.size();
        obj = createObj(type, handle);
        mfObjects.addElement(obj);
        obj.createGdiObject();

        return handle;
    }

    /**
     * Calls protected selectObj(MFObj).
     * @param handle new selection.
     * @return Handle of old selection.
     */
    private int selectObj(int handle) {

        // Out-of-range handles give INVALIDHANDLE instead of throwing, so deselectObj later treats
        // the old selection as nothing to delete.
        if (handle < mfObjects.size() && handle >= 0) {
            return selectObj((MFObj)mfObjects.elementAt(handle));
        }

        return INVALIDHANDLE;
    }

    /**
     * Change class state of object and record selection.
     * @param obj Object whose memory is references in object table.
     * @return Handle of old selection, based on given type.
     */
    private int selectObj(MFObj obj) {

        int oldHandle = INVALIDHANDLE;
        int type = obj.type;
        int handle = obj.handle;

        // A deleted or already selected object records nothing and returns INVALIDHANDLE, so the
        // caller will not delete the previous selection.
        if (obj.deleted()) {
            return INVALIDHANDLE;
        }

        if (selected(handle, type)) {
            return INVALIDHANDLE;
        }

        recordSelectHandle(handle);

        switch (type) {
            case PEN_TYPE:
                oldHandle = selectedPenHandle;
                selectedPenHandle = handle;
                break;
            case FONT_TYPE:
                oldHandle = selectedFontHandle;
                // The text colour record is written only when the colour differs from the last one
                // written, which keeps repeated font selections from adding records.
                if (!currentState.color.equals(currentState.fontColorSet)) {
                    recordSetTextColor(currentState.color);
                    currentState.fontColorSet = currentState.color;
                }
                selectedFontHandle = handle;
                break;
            case BRUSH_TYPE:
                oldHandle = selectedBrushHandle;
                selectedBrushHandle = handle;
                break;
            default:
                BaseUtils.warning("select: unknown type of gdi object");
                break;
        }

        return oldHandle;
    }

    /**
     * Check if object is already selected.
     * @param handle Handler of object to select.
     * @param type Type of this object (PEN_TYPE, FONT_TYPE or BRUSH_TYPE).
     * @return True if object is already selected, false otherwise.
     */
    private boolean selected(int handle, int type) {

        boolean isSelected = false;

        switch (type) {
            case FONT_TYPE:
                isSelected = (handle == selectedFontHandle);
                break;
            case PEN_TYPE:
                isSelected = (handle == selectedPenHandle);
                break;
            case BRUSH_TYPE:
                isSelected = (handle == selectedBrushHandle);
                break;
            default:
                BaseUtils.warning("selected: unknown type of gdi object");
                break;
        }

        return isSelected;
    }

    /**
     * Deletes the specified object.
     * @return result.
     */
    private boolean deleteObj(int handle, boolean delete) {

        // Handle 0 is the empty slot and is rejected here along with out-of-range values.
        if (handle <= 0 || handle >= mfObjects.size()) {
            BaseUtils.warning("WMEncoder: handle is out of range=" + handle);
            return false;
        }

        return deleteObj((MFObj)mfObjects.elementAt(handle), delete);
    }

    /**
     * Change class state of object and record deletion.
     * @param obj object whose memory is referenced in object table.
     * @param delete whether to warn if a selected object is deleted.
     * @return result.
     */
    private boolean deleteObj(MFObj obj, boolean delete) {

        int type, handle;

        type = obj.type;
        handle = obj.handle;

        if (obj.deleted()) {
            return false;
        }

        // The delete record is written before the selection check, so a selected object is marked
        // deleted too, and false is returned.
        recordDeleteObj(handle);
        obj.setDeleted(true);

        switch (type) {
            case FONT_TYPE:
                if (selectedFontHandle == handle) {
                    selectedFontHandle = INVALIDHANDLE;
                    if (delete) {
                        BaseUtils.warning("selected font is deleted");
                    }
                    return false;
                }
                break;
            case PEN_TYPE:
                if (selectedPenHandle == handle) {
                    selectedPenHandle = INVALIDHANDLE;
                    if (delete) {
                        BaseUtils.warning("selected pen is deleted");
                    }
                    return false;
                }
                break;
            case BRUSH_TYPE:
                if (selectedBrushHandle == handle) {
                    selectedBrushHandle = INVALIDHANDLE;
                    if (delete) {
                        BaseUtils.warning("selected brush is deleted");
                    }
                    return false;
                }
                break;
        }

        /* mark as deleted */
        obj.setDeleted(true);
        return true;
    }

    /**
     * Checks if the of the specified type must be refreshed.
     * @param type Type to check.
     * @return rv rv = true if the object with the parent type must be refreshed.
     */
    private boolean mustBeRefreshed(int type) {

        int handle = INVALIDHANDLE;
        boolean rv = true;

        switch (type) {
            case FONT_TYPE:
                handle = selectedFontHandle;
                break;
            case PEN_TYPE:
                handle = selectedPenHandle;
                break;
            case BRUSH_TYPE:
                handle = selectedBrushHandle;
                break;
        }

        // With nothing valid selected the answer is always true, so the first draw after start or
        // after a delete always selects an object.
        if (isValid(handle)) {

            // match() compares the selected object with currentState; when they agree no new
            // selection is needed.
            if (((MFObj)mfObjects.elementAt(handle)).match()) {
                rv = false;
            }
        }

        return rv;
    }

    /**
     * Sets the text color of the selected font. The check if color
     * changed is performed.
     * @return true if color changed.
     */
    private boolean setFontColor() {
        // Only EMF font objects remember their last text colour; for other encoders this never
        // records and returns false.
        if (isValid(selectedFontHandle)) {
            MFObj obj = (MFObj)mfObjects.elementAt(selectedFontHandle);
            if (obj instanceof EMFEncoder.EMFFontObj) {
                Color fC = ((EMFEncoder.EMFFontObj)obj).lastTextColor;
                if (fC == null || !fC.equals(currentState.color)) {
                    recordSetTextColor(currentState.color);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates the last used color to a font object
     */
    private void updateFontColor() {
        if (isValid(selectedFontHandle)) {
            MFObj obj = (MFObj)mfObjects.elementAt(selectedFontHandle);
            if (obj instanceof EMFEncoder.EMFFontObj) {
                ((EMFEncoder.EMFFontObj)obj).lastTextColor = currentState.color;
            }
        }
    }

    /**
     * Deselect object just selected. If number of objects is exeeded, delete
     * the previously selected GDI object.
     */
    private void deselectObj(int currentHandle, int oldHandle) {

        // The previous object is deleted only once the table holds at least MAX_OBJECTS entries
        // (slot 0 counts), so small tables keep old objects for reuse.
        if (isValid(oldHandle) && mfObjects.size() >= MAX_OBJECTS) {
            deleteObj(oldHandle, true);
        }
    }

    /**
     * Return the colormodel of an given image.
     * @param result an generic array where the image data is stored.
     * @param imagePixCount number of pixels needed for the image.
     * @param img image for which the color model should be returned.
     * @param src0wx x offset of image
     * @param src0wy y offset of image
     * @param srcWidth width of image
     * @param srcHeight height of image
     * @return a color model of the image.
     */
    ColorModel getColorModelNew(Object[] result, int imagePixCount, Image img, int src0wx, int src0wy, int srcWidth,
            int srcHeight) {
        ColorModel model = null;
        if (img instanceof BufferedImage) {
            BufferedImage bufImg = (BufferedImage)img;
            model = bufImg.getColorModel();
            DataBuffer buf = bufImg.getRaster().getDataBuffer();
            if (model instanceof IndexColorModel) {
                // An indexed image is expanded to direct colour, and buf is taken from the
                // converted image, so result[0] holds the colour data.
                bufImg = ((IndexColorModel)model).convertToIntDiscrete(bufImg.getRaster(), true);
                model = bufImg.getColorModel();
                buf = bufImg.getRaster().getDataBuffer();
            }

            switch (buf.getDataType()) {
                case DataBuffer.TYPE_BYTE:
                    result[0] = ((DataBufferByte)buf).getData();
                    break;
                case DataBuffer.TYPE_USHORT:
                    result[0] = ((DataBufferUShort)buf).getData();
                    break;
                case DataBuffer.TYPE_INT:
                    result[0] = ((DataBufferInt)buf).getData();
                    break;
                default:
                    BaseUtils.warning("data type not implemented " + buf.getDataType());
            }
        } else {
            // Non-buffered images are grabbed only in the requested region, row stride srcWidth,
            // into a new int array of imagePixCount entries.
            result[0] = new int[imagePixCount];
            PixelGrabber grabber = new PixelGrabber(img, src0wx, src0wy, srcWidth, srcHeight, (int[])result[0], 0,
                    srcWidth);

            try {
                grabber.grabPixels();
            } catch (InterruptedException e) {
                BaseUtils.error("metafile: pixel greabbing interrupted");
                model = null;
                return model;
            }
            if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
                BaseUtils.error("metafile: image fetch aborted or errored");
                model = null;
                return model;
            }
            model = grabber.getColorModel();
        }
        return model;
    }

    ColorModel getColorModelGen(Object[] result, int imagePixCount, Image img, int src0wx, int src0wy, int srcWidth,
            int srcHeight) {
        // grab the requested region as default RGB pixels
        int width = src0wx;
        int height = src0wy;

        int imageWidth = srcWidth;
        int imageHeight = srcHeight;
        // Grabs the requested region with forceRGB true, so pixels arrive as default ARGB ints
        // whatever the source format.
        PixelGrabber pg = new PixelGrabber(img, width, height, imageWidth, imageHeight, true);

        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            BaseUtils.error("interrupted waiting for pixels!");
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            BaseUtils.error("image fetch aborted or errored");
        }
        // A size that is not yet known (-1) is taken from the grabber after grabbing.
        if (imageWidth < 0 || imageHeight < 0) {
            imageWidth = pg.getWidth();
            imageHeight = pg.getHeight();
        }
        int[] pixels = (int[])pg.getPixels();
        if (pixels == null) {
            return null;
        }
        // A size mismatch is logged only; processing continues with the pixels as they are.
        if (pixels.length != imageWidth * imageHeight) {
            BaseUtils.error("invalid image size " + pixels.length);
        }

        ColorModel model = pg.getColorModel();

        boolean isTransparent = false;

        if (model.hasAlpha()) {
            int trans = model.getTransparency();

            switch (trans) {
                case Transparency.TRANSLUCENT:
                    // check whether any pixel is not fully opaque
                    for (int i = 0; i < pixels.length; i++) {
                        int alpha = model.getAlpha(pixels[i]);

                        if (alpha < 0xff) {
                            isTransparent = true;
                            break;
                        }
                    }
                    break;
                case Transparency.BITMASK:
                    // A bitmask model is judged only by its first pixel.
                    isTransparent = (model.getAlpha(pixels[0]) < 0xff);
                    break;
            }
        }

        result[0] = pixels;
        // result[1] must always be a Boolean, because drawImageEx unboxes it without a null check.
        result[1] = new Boolean(isTransparent);
        return model;
    }

    /**
     * Retuns a ColorTable of the given IndexColorModel.
     * @param model the color model which is used
     * @param numberOfBits number of Bits per color
     * @param numcolors number of colors
     * @return an color table which is compatible to the device
     *         independend bitmap format
     */
    private byte[] getColorTable(IndexColorModel model, int numberOfBits, int numcolors) {
        byte[] colorTable = null;
        byte[] reds;
        byte[] greens;
        byte[] blues;
        int dlen = 0;// dlut entries in color table

        reds = new byte[numcolors];
        greens = new byte[numcolors];
        blues = new byte[numcolors];

        // The table is sized from the bit depth (1 gives 2, 4 gives 16, 8 gives 256 entries); any
        // other depth gives an empty table.
        if (numberOfBits == 1) {
            dlen = 2;
        }
        if (numberOfBits == 4) {
            dlen = 16;
        } else if (numberOfBits == 8) {
            dlen = 256;
        }

        colorTable = new byte[4 * dlen];

        model.getReds(reds);
        model.getGreens(greens);
        model.getBlues(blues);

        // Each entry is written blue, green, red and then 0xff, four bytes per colour; for 16
        // entries that makes 64 bytes.
        for (int i = 0; i < numcolors; i++) {
            colorTable[4 * i] = blues[i];
            colorTable[4 * i + 1] = greens[i];
            colorTable[4 * i + 2] = reds[i];
            colorTable[4 * i + 3] = (byte)0xff;
        }

        return colorTable;
    }

    /**
     * register some default objects. The initial handle indices are fixed this
     * way.
     */
    protected void addDummyObjects() {
        // used as dummys for later processing of pens and brushes
        currentState.color = Color.cyan;
        currentState.paint = Color.cyan;
        currentState.font = defaultFont;
        // Creating the three dummies first fixes the pen, brush and font at handles 1, 2 and 3 in
        // a fresh table.
        int penHandle = getDummyHandle( PEN_TYPE );
        int brushHandle = getDummyHandle( BRUSH_TYPE );
        int fontHandle = getDummyHandle( FONT_TYPE );

        // select brush,pen and font to make updates
        selectObj(penHandle);
        selectObj(brushHandle);
        selectObj(fontHandle);

        // delete all existing handles
        int numberObjects = 3;
        // Runs from the highest handle down to 1; the first three deletions hit the selected
        // dummies and pass false so no warning is given.
        for (int i = mfObjects.size() - 1; i > 0; i--) {
            // Selected objects are deleted too and their selection is cleared, so the next draw
            // must select new objects.
            this.deleteObj(i, numberObjects <= 0);
            numberObjects--;
        }
    }

    protected int getMaxHandle() {
        // Slot 0 is excluded, so this is the highest handle number in use.
        return mfObjects.size() - 1;
    }

    /**
     * Recordset to new paint and return the type of it
     * @param newPaint paint to change this.currentState.paint
     * @param composite additional alpha channel of composite has to be used in
     *        the paint generation
     * @return type
     */
    public int refreshPaint(Paint newPaint, AlphaComposite composite) {
        int type = 0;

        if (newPaint instanceof Color) {
            Color oldColor = (Color)newPaint;
            if (composite != null) {
                float compositeAlpha = composite.getAlpha();
                // A composite alpha of 1 leaves the colour unchanged; for example alpha 200 with
                // 0.5 gives 100.
                if (compositeAlpha != 1) {
                    int newAlpha = Math.round(((Color)newPaint).getAlpha() * compositeAlpha);
                    newPaint = new Color(oldColor.getRed() & 0xff, oldColor.getGreen() & 0xff, oldColor.getBlue() & 0xff, newAlpha);
                    oldColor = (Color)newPaint;
                }
            }
            // Any alpha below 255, including one lowered by the composite, reports the colour as
            // transparent.
            if (oldColor.getAlpha() != 255) {
                type = TYPE_COLOR_TRANSPARENT;
            } else {
                type = TYPE_COLOR_OPAQUE;
            }
            currentState.color = oldColor;
        } else if (newPaint instanceof GradientPaint) {
            type = TYPE_GRADIENT_PAINT;
        } else if (newPaint instanceof TexturePaint) {
            type = TYPE_TEXTURE_PAINT;
        } else {
            // Unknown paint kinds give -1 but are still stored as the current paint.
            type = -1;
        }

        currentState.paint = newPaint;

        return type;

    }

    /**
     * Based on an given basic stroke this.currentState.stroke width will be set
     * @param newStroke a basic stroke which holds the style and width of an pen
     * @param composite additional alpha channel of composite has to be used in
     *        the paint generation
     */
    public void refreshStroke(Stroke newStroke, AlphaComposite composite) {
        currentState.stroke = newStroke;
        if (newStroke instanceof BasicStroke) {
            BasicStroke bs = (BasicStroke)newStroke;
            if (isChartData()) {
                // Chart line widths are divided by 15 before rounding, for example 30 gives 2;
                // other widths are only rounded.
                currentState.penWidth = Math.round(bs.getLineWidth() / 15);
            } else {
                currentState.penWidth = Math.round(bs.getLineWidth());
            }
            this.setExtPenStyle(bs);
        }

        return;
    }

    /**
     * Set the member if a meta file record concerning a text should use twips
     * or not as logical size
     * @param twipsAsUnits boolean value to set the member
     *        currentState.twipsAsUnits
     */
    public void setFontSizeUnitsTwips(boolean twipsAsUnits) {
        currentState.twipsAsUnits = twipsAsUnits;
    }

    /**
     * <pre>
     *           In MF a style should be an bitwise combination of the following flags.
     *
     *           PenStyle:
     *           PS_GEOMETRIC   0x00010000
     *           PS_SOLID       0x00000000 (default)
     *           ..
     *
     *           Endcap Style:
     *
     *           PS_ENDCAP_ROUND  0x00000000 (default)
     *           PS_ENDCAP_SQUARE 0x00000100
     *           ..
     *
     *           Line Join:
     *
     *           PS_JOIN_ROUND  0x00000000 (default)
     *           ..
     *
     *           For any other combinations the style record will be invalid.
     * </pre>
     *
     * @param bs stroke whose dashes, linecaps and -joins are combined into
     *        the pen style.
     */
    private void setExtPenStyle(BasicStroke bs) {

        if (bs == null) {
            return;
        }
        // The style always includes PS_GEOMETRIC, and dash arrays do not change it, so dashes are
        // never expressed as a pen style.
        int penStyle = PS_GEOMETRIC;
        int linecap = PS_ENDCAP_ROUND;
        int linejoin = PS_JOIN_ROUND;
        int style = PS_SOLID;

        float[] dashes = null;
        int cap, join;
        int length = 0;

        dashes = bs.getDashArray();
        cap = bs.getEndCap();
        join = bs.getLineJoin();

        if (dashes != null) {
            length = dashes.length;
        }

        // decode [linecap]
        switch (cap) {
            case BasicStroke.CAP_ROUND:
                linecap = PS_ENDCAP_ROUND;
                break;
            case BasicStroke.CAP_BUTT:
                linecap = PS_ENDCAP_FLAT;
                break;
            case BasicStroke.CAP_SQUARE:
                linecap = PS_ENDCAP_SQUARE;
                break;
        }

        // decode [join]
        switch (join) {
            case BasicStroke.JOIN_BEVEL:
                linejoin = PS_JOIN_BEVEL;
                break;
            case BasicStroke.JOIN_ROUND:
                linejoin = PS_JOIN_ROUND;
                break;
            case BasicStroke.JOIN_MITER:
                linejoin = PS_JOIN_MITER;
                break;
        }

        // get corresponding 32bit value
        if (length != 0) {
            penStyle = PS_GEOMETRIC;
        }

        // Combines the flags with OR; for example butt caps and miter joins give 0x10000 | 0x200 |
        // 0x2000.
        currentState.penStyle = penStyle | style | linecap | linejoin;
    }

    /**
     * Starts building path using the current style.
     */
    public void beginPath() {
        this.recordBeginPath();
    }

    /**
     * Finish path building. Make sure to call this method one time when you
     * finished path building and before using this path in methods like
     * strokePath
     */
    public void endPath() {
        this.recordEndPath();
    }

    /**
     * Moves the current position of the path to the given point.
     * @param x of transform.currentX
     * @param y of transform.currentY
     */
    public void moveTo(float x, float y) {
        recordMoveTo(x, y);
    }

    /**
     * New line from the current point to the given point.
     * @param x of new point to move to.
     * @param y of new point to move to.
     */
    public void lineTo(float x, float y) {

        this.recordLineTo(x, y);
    }

    /**
     * Create cubic curve from the current point to a new point.
     * @param x1 of first control point.
     * @param y1 of first control point.
     * @param x2 of second control point.
     * @param y2 of second control point.
     * @param x3 of new point to move to.
     * @param y3 of new point to move to.
     */
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {

        recordCubicTo(x1, y1, x2, y2, x3, y3);
    }

    private int[] handles = new int[2];

    /**
     * Get pen information and set state to record.
     * @return true if pen state must be refreshed, false otherwiese.
     */
    private boolean updatePen() {
        int index = 0;

        boolean doit = mustBeRefreshed(PEN_TYPE);
        if (doit) {
            // The selected pen and its predecessor are kept in the shared handles field so
            // strokePath can pass them to deselectObj later.
            index = 0;
            handles[index++] = getObjHandle(PEN_TYPE);
            handles[index++] = selectObj(handles[0]);
        }

        return doit;
    }

    /**
     * Get brush information and set state to record.
     * @param handles Array of integers which will hold handles for later
     *        restoring if needed.
     * @return true if brush state must be refreshed, false otherwiese.
     */
    private boolean updateBrush(int[] handles) {
        int index = 0;

        boolean doit = mustBeRefreshed(BRUSH_TYPE);
        if (doit) {
            handles[index++] = getObjHandle(BRUSH_TYPE);
            handles[index++] = selectObj(handles[0]);
        }

        return doit;
    }

    /**
     * Strokes the path. Needs an beginpath and an correct filled generalpath
     * before using it.
     */
    public void strokePath() {
        boolean doit = updatePen();
        this.recordStrokePath();
        if (doit) {
            deselectObj(handles[0], handles[1]);
        }
    }

    /**
     * fill the path. Needs an beginpath and an correct filled generalpath
     * before using it.
     */
    public void fillPath() {
        // A local array is used here, unlike the shared field used for pens.
        int[] handles = new int[2];
        boolean doit = updateBrush(handles);
        this.recordFillPath();
        if (doit) {
            deselectObj(handles[0], handles[1]);
        }
    }

    /**
     * Clip path. Needs an beginpath and an correct filled generalpath before
     * using it.
     */
    public void selectClip(boolean defaultPath) {
        this.recordSelectClipPath(defaultPath);
    }

    /**
     * Set the world coordinate system.
     * @param matrix2D should be grouped in the format: M11=matrix2D[0],
     *        M12=matrix2D[1], M21=matrix2D[2], M22=matrix2D[3], Dx=matrix2D[4],
     *        Dy=matrix2D[5]
     */
    public void setWorldTransform(double[] matrix2D) {
        recordSetWorldTransform(matrix2D);
    }

    /*
     * *****************************************************************
     * helper methods
     */

    boolean matchPaint(Paint old, Paint newPaint, Color oldColor, Color newColor) {
        // Two null paints match by their plain colours; when both colours are null a warning is
        // logged and a match is reported.
        if (old == null) {
            if (newPaint == null) {
                if (oldColor != null) {
                    if (newColor == null) {
                        BaseUtils.warning("new color is not defined");
                    } else if (oldColor.equals(newColor)) {
                        return true;
                    }
                } else if (newColor == null) {
                    BaseUtils.warning("color is not set");
                    return true;
                }
            }
        } else if (old instanceof Color) {
            if (newPaint instanceof Color) {
                return old.equals(newPaint);
            }
        } else if (old instanceof GradientPaint) {
            if (newPaint instanceof GradientPaint) {
                GradientPaint oldPaint = (GradientPaint)old;
                GradientPaint toPaint = (GradientPaint)newPaint;
                if (oldPaint.getPoint1().equals(toPaint.getPoint1())
                        && oldPaint.getPoint2().equals(toPaint.getPoint2())
                        && oldPaint.getColor1().equals(toPaint.getColor1())
                        && oldPaint.getColor2().equals(toPaint.getColor2())) {
                    return true;
                }
            }
        } else if (old instanceof TexturePaint) {
            if (newPaint instanceof TexturePaint) {
                TexturePaint oldPaint = (TexturePaint)old;
                TexturePaint toPaint = (TexturePaint)newPaint;
                if (oldPaint.getAnchorRect().equals(toPaint.getAnchorRect())
                        && oldPaint.getImage().equals(toPaint.getImage())) {
                    return true;
                }
            }

        }
        return false;
    }

    boolean matchStroke(Stroke old, Stroke newStroke, int oldCapType, int newCapType, int oldJoinType, int newJoinType,
            int oldStyle, int newStyle) {
        // With no strokes on either side, cap, join and style values decide the match.
        if (old == null) {
            if (newStroke == null) {
                return oldCapType == newCapType && oldJoinType == newJoinType && oldStyle == newStyle;
            }
            BaseUtils.warning("stroke was not set");
            return false;
        }
        if (newStroke == null) {
            BaseUtils.warning("new stroke is not defined");
            return false;
        }
        if (old instanceof BasicStroke && newStroke instanceof BasicStroke) {
            BasicStroke oldStroke = (BasicStroke)old;
            BasicStroke toStroke = (BasicStroke)newStroke;

            if (oldStroke.getLineWidth() != toStroke.getLineWidth()) {
                return false;
            }
            if (oldStroke.getDashPhase() != toStroke.getDashPhase()) {
                return false;
            }
            float[] oldArray = oldStroke.getDashArray();
            float[] toArray = toStroke.getDashArray();
            // A null and an empty dash array count as the same solid stroke.
            if (oldArray != null && oldArray.length != 0) {
                if (toArray != null && oldArray.length != 0) {
                    if (oldArray.length != toArray.length) {
                        return false;
                    }
                    for (int i = 0; i < oldArray.length; i++) {
                        if (oldArray[i] != toArray[i]) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            } else if (toArray != null && toArray.length > 0) {
                return false;
            }

            if (oldStroke.getEndCap() != toStroke.getEndCap()) {
                return false;
            }
            if (oldStroke.getLineJoin() != toStroke.getLineJoin()) {
                return false;
            }
            // Every BasicStroke property has to agree for a match; strokes of any other class
            // never match.
            if (oldStroke.getMiterLimit() != toStroke.getMiterLimit()) {
                return false;
            }
            return true;
        }
        return false;
    }

    class MFState {

        Font font = defaultFont;

        boolean twipsAsUnits = true;

        int rotation = 0;

        boolean rotateLetterWithBaseLine = true;

        Color color = Color.black;

        Color fontColorSet = Color.black;

        int penWidth = 1;

        int penHeight = 0;

        int penStyle = PS_SOLID;

        int hatch = 0;

        int brushStyle;

        Paint paint;

        Stroke stroke;

    }

    abstract class MFObj {

        int handle;

        int type;

        int getType() {
            // The sign of type doubles as the deleted flag, so getType strips it; a deleted pen
            // still compares equal to PEN_TYPE when searching for reusable slots.
            return type < 0 ? -type : type;
        }

        void setDeleted(boolean delete) {
            if (delete) {
                // Deletion flips type negative instead of removing the entry, so handle numbers
                // stay equal to list indices and can be reused later by getObjHandle.
                type = -Math.abs(type);
            } else {
                type = Math.abs(type);
            }
        }

        boolean deleted() {
            return type < 0;
        }

        abstract boolean match();

        abstract void setParams();

        abstract void createGdiObject();
    }

    void recordBeginPath() {
    };

    void recordEndPath() {
    };

    void recordMoveTo(float x, float y) {
    };

    void recordLineTo(float x, float y) {
    };

    void recordCubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    };

    void recordStrokePath() {
    };

    void recordFillPath() {
    };

    void recordSelectClipPath(boolean defaultPath) {
    }

    void recordSetWorldTransform(double[] matrix2D) {
    };

    protected void setIsChartData(boolean isChartData) {
        this.isChartData = isChartData;
    }

    protected boolean isChartData() {
        return isChartData;
    }

    /*
     * *****************************************************************
     * methods to be overwritten by sub-classes
     */

    /**
     * create new MFObject.
     * @param type object must be of fixed type.
     * @param handle GDI object handle specifies which handle to use.
     * @return ref Instance of requested type.
     */
    abstract MFObj createObj(int type, int handle);

    /**
     * Record the selection of a GDI object.
     * @param handle Handle number to record.
     */
    abstract void recordSelectHandle(int handle);

    /**
     * Records the deletion of a GDI object.
     * @param handle Handle number to record.
     */
    abstract void recordDeleteObj(int handle);

    /**
     * Sets current text color for block.
     * @param color Color to justify for record set.
     */
    abstract void recordSetTextColor(Color color);

    /**
     * Records a text output.
     * @param x x-coordinate.
     * @param y y-coordinate.
     * @param clipRegionX (x1).
     * @param clipRegionY (y1).
     * @param ETO text output options.
     * @param refx x scale.
     * @param refy y scale.
     * @param dxp0 reference x-coordinate.
     * @param dyp0 reference y-coordinate.
     * @param str String to record.
     */
    abstract void recordTextOut(int x, int y, int clipRegionX, int clipRegionY, int ETO, float refx, float refy,
            int dxp0, int dyp0, String str);

    /**
     * Writes device-indepedent bitmap in DIB format to the specified device.
     * @param imageData Internal representation of image data.
     * @param bitCount Number of color bits per pixel.
     * @param width Width of the source image part.
     * @param height Height of the source image part.
     * @param rasterOps Raster operations mix.
     * @param dibType DIB_PAL_COLORS or DIB_RGB_COLORS.
     * @param ctData color table.
     * @param colorTableLength number of colors in the color table.
     * @param src0w Dest. x-coordinate.
     * @param src0h Dest. y-coordinate.
     * @param src1w Dest. width.
     * @param src1h Dest. height.
     */
    abstract void recordDIBits(Object imageData, int bitCount, int width, int height, int rasterOps, int dibType,
            byte[] ctData, int colorTableLength, int src0w, int src0h, int src1w, int src1h, int src0x, int src0y,
            int src1x, int src1y, boolean paint, boolean transparent, ColorModel model, boolean isTransparent,
            Color bgcolor);

    /**
     * Get metafile converted into byte[].
     * @return metafile in byte format
     */
    public abstract byte[] encode();
}
