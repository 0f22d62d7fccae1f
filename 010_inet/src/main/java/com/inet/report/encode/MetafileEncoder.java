package com.inet.report.encode;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;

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
import java.awt.image.Raster;

/**
 * This is the base class for metafile encoders.<br>
 * This class manages the gdi objects and the drawing state; the subclasses write the records.
 */
public abstract class MetafileEncoder {

    /**
     * The default font that is used, when no font is specified.
     */
    private static final Font defaultFont = new Font( "Arial", Font.PLAIN, 12 );

    /**
     * Handles of the currently selected brush, pen and font, or -1 if unknown.
     */
    private int mBrushHandle = -1, mPenHandle = -1, mFontHandle = -1;

    /**
     * All gdi objects; the index is the handle.
     */
    private ObjectList objects;

    /**
     * The current state of drawing operations.
     */
    DrawState state = new DrawState();

    /**
     * When true, setStroke divides the line width by 15.
     */
    private boolean scaleStrokes;

    /**
     * Initialize the object list.
     */
    void init() {
        // Must run before any other method. Every index lookup relies on slot 0 existing, so real
        // handles start at 1.
        objects = new ObjectList();
        objects.addElement( null ); // this is reserved for zero handle
    }

    public void setFont( Font font ) {
        state.font = font;
    }

    public void drawString( int rasterOp, String text, int x, int y ) {
        // The default font is kept in the state, so the error is logged only once until a null
        // font is set again.
        if( state.font == null ) {
            BaseUtils.error( "MF Encoder: font not defined; default will be used" );
            state.font = defaultFont;
        }

        state.rasterOp = rasterOp;

        int iFont = 0, iLastFont = 0;

        // save old values
        boolean msb = fontColorChanged();
        boolean fontWasPushed = false;
        // The font is pushed only when the selected one does not already fit the state. iLastFont
        // is -1 when the chosen font was already selected.
        if( isSlotFree( 1 ) ) {
            iFont = findOrCreateObject( 1 );
            iLastFont = selectIndex( iFont );
            fontWasPushed = true;
        }
        // msb was computed against the font selected before this call. saveFontColor then stores
        // state.color on the font selected afterwards, so the next call compares against that
        // color.
        if( msb ) {
            saveFontColor();
        }

        // check the state of the pen
        int iPen = 0, iLastPen = 0;
        boolean penWasPushed = false;
        if( isSlotFree( 2 ) ) {
            iPen = findOrCreateObject( 2 );
            iLastPen = selectIndex( iPen );
            penWasPushed = true;
        }

        // draw text
        drawTextRecord( x, y, 0, 0, 2, 1.0f, 1.0f, x, y, text );

        // restore the initial state
        state.rasterOp = 0;
        // Text settings go back to raster operation 0 and opaque mode after every call, so they
        // never carry over into the next text record.
        state.textOpaque = true;

        // release the pen
        if( penWasPushed ) {
            // Objects are released in reverse order of selection: the pen first, then the font.
            releaseObject( iPen, iLastPen );
        }

        // release the font
        if( fontWasPushed ) {
            releaseObject( iFont, iLastFont );
        }
    }

    public boolean drawImage( Image img, int dstx1, int dsty1, int dstx2, int dsty2, int srcx1, int srcy1, int srcx2, int srcy2, Color bgcolor, ImageObserver imgObserver, boolean keepAspect, boolean highQuality ) {
        if( srcx1 < 0 || srcy1 < 0 ) {
            BaseUtils.error( "error coordinates in image parameters " + srcx1 + "," + srcy1 );
            return false;
        }

        int w, h;
        // A negative srcx2 or srcy2 selects the full image size. Otherwise the corners may come in
        // either order: (10,5)-(2,20) gives w 8, h 15 and origin (2,5).
        if( srcx2 < 0 || srcy2 < 0 ) {
            w = img.getWidth( imgObserver );
            h = img.getHeight( imgObserver );
        } else {
            w = Math.abs( srcx2 - srcx1 );
            h = Math.abs( srcy2 - srcy1 );
            srcx1 = Math.min( srcx1, srcx2 );
            srcy1 = Math.min( srcy1, srcy2 );
        }

        int size = 0;
        byte[] p = null;
        int usePalette = 0;
        int length = w * h;

        // grab pixels
        Object[] pixels = new Object[2];
        ColorModel cm_src = grabPixels( pixels, length, img, srcx1, srcy1, w, h );
        if( cm_src == null ) {
            return false;
        }
        int bpp = cm_src.getPixelSize();
        // grabPixels must store a Boolean in pixels[1]; the unboxing here depends on it.
        boolean hasAlpha = ( (Boolean)pixels[1] ).booleanValue();

        // create palette
        if( cm_src instanceof IndexColorModel ) {
            // Only indexed models get a palette; otherwise usePalette stays 0 and p stays null.
            IndexColorModel cm = (IndexColorModel)cm_src;
            size = cm.getMapSize();
            p = buildPalette( cm, bpp, size );
            usePalette = 1;
        }

        // 0xcc0020 is the raster operation SRCCOPY
        drawPixels( pixels[0], bpp, w, h, 0xcc0020, usePalette, p, size, dstx1 * 15, dsty1 * 15, dstx2 - dstx1, dsty2 - dsty1, 0, 0, 0, 0, keepAspect, highQuality, cm_src, hasAlpha, null );

        cm_src = null;
        return true;
    }

    /**
     * Return true if handle corresponds real gdi handler
     */
    private boolean isValid( int iHandle ) {
        // -1 means the selection is unknown and 0 is the reserved null slot; neither names an
        // object in the list.
        return iHandle != -1 && iHandle != 0;
    }

    /**
     * Finds the first object of the given type that is not deleted and can be used for the current state.<br>
     * Otherwise the first deleted object of this type is reused, or a new object is created.<br>
     *
     * @return Return index in gdi objects
     */
    private int findOrCreateObject( int i_iType ) {
        GdiObject fo = null;
        GdiObject o = null;

        int iFree = objects.size();
        int i;
        // Slot 0 is the reserved null entry, so the scan starts at 1. It stops at the first live
        // object of this type that fits the current state. Deleted slots of the type are
        // remembered, and the lowest index wins.
        for( i = 1; i < objects.size(); ++i ) {
            o = (GdiObject)objects.elementAt( i );

            if( i_iType != o.getType() ) {
                continue;
            }

            if( !o.isDeleted() ) {
                if( o.isInUse() ) {
                    break;
                }
            } else {
                if( i < iFree ) { // found free gdi object => available for recycling
                    iFree = i;
                    fo = o;
                }
            }
        }

        // create new object if needed
        if( i == objects.size() ) {
            // No live object of this type fits the state. Reuse the lowest deleted slot of this
            // type with the current parameters, or else append a new object at index size().
            // create() runs only on this path, never for a match found by the loop.
            if( iFree < i ) {
                i = iFree;
                o = fo;
                o.setParams();
                o.setDeleted( false );
            } else {
                // create new object
                o = createObject( i_iType, i );
                objects.addElement( o );
            }
            o.create();
        }

        return i;
    }

    /**
     * Create default object
     */
    private int createDefaultObject( int i_iType ) {
        // The default objects are built from white and no stroke, and the caller's state keeps
        // these values afterwards.
        state.color = Color.white;
        state.stroke = null;

        int iFree = objects.size();
        // Always appends and never recycles, so each call grows the table by one.
        GdiObject o = createObject( i_iType, iFree );
        objects.addElement( o );
        o.create();
        return iFree;
    }

    /**
     * Use the specified object for painting
     *
     * @param $iHandle Handle of the object in object list To be selected
     * @return the handle that was selected before, or -1
     */
    private int selectIndex( int $iHandle ) {
        // An out-of-range handle selects nothing and reports -1, which callers treat as no
        // previous handle.
        if( $iHandle >= objects.size() || $iHandle < 0 ) {
            return -1;
        }

        GdiObject o = (GdiObject)objects.elementAt( $iHandle );
        return selectObject( o );
    }

    /**
     * Select gdi object
     *
     * @param $Object the object to select
     * @return return last selected, or -1
     */
    private int selectObject( GdiObject $Object ) {
        int iType = $Object.type;
        int iHandle = $Object.handle;
        int iLastHandle = -1;

        // A deleted slot is never selected; -1 makes the later release a no-op.
        if( $Object.isDeleted() ) {
            return -1;
        }

        // Returning -1 tells callers there is no previous handle, so releaseObject deletes nothing
        // after a redundant selection.
        if( isSelected( iHandle, iType ) ) {
            // already selected; nothing to write
            return -1;
        }

        onSelect( iHandle );

        // set current handle of object type and corresponding table
        switch( iType ) {
        case 3: // brush
            iLastHandle = mBrushHandle;
            mBrushHandle = iHandle;
            break;

        case 2: // pen
            iLastHandle = mPenHandle;
            mPenHandle = iHandle;
            break;

        case 1: // font
            iLastHandle = mFontHandle;
            // check if we can optimise color settings and group them under font selection
            if( !state.color.equals( state.selectedColor ) ) {
                setColor( state.color );
                state.selectedColor = state.color;
            }
            mFontHandle = iHandle;
            break;

        default:
            BaseUtils.warning( "select: unknown type of gdi object" );
            break;
        }

        return iLastHandle;
    }

    /**
     * Returns true if the specified gdi object is selected
     */
    private boolean isSelected( int i_iHandle, int i_iObjType ) {
        boolean bRet = false;

        switch( i_iObjType ) {
        case 3: // brush
            bRet = ( i_iHandle == mBrushHandle );
            break;

        case 2: // pen
            bRet = ( i_iHandle == mPenHandle );
            break;

        case 1: // font
            bRet = ( i_iHandle == mFontHandle );
            break;

        default:
            BaseUtils.warning( "selected: unknown type of gdi object" );
            break;
        }

        return bRet;
    }

    /**
     * @param indexObject object that must be removed from list
     * @param warnSelected log a warning if the object is currently selected
     * @return Return true if object was be deleted. Otherwise - false
     */
    private boolean deleteHandle( int indexObject, boolean warnSelected ) {
        GdiObject pObj = null;

        // Index 0 is also rejected with the out-of-range warning, so the reserved slot is never
        // deleted.
        if( indexObject > 0 && indexObject < objects.size() ) {
            pObj = (GdiObject)objects.elementAt( indexObject );
        } else {
            BaseUtils.warning( "WMEncoder: handle is out of range=" + indexObject );
            return false;
        }
        return deleteGdiObject( pObj, warnSelected );
    }

    /**
     * Deletes the object; the slot keeps its index and can be reused later.<br>
     * A selected object is marked as deleted too, and the selection is reset.
     */
    private boolean deleteGdiObject( GdiObject o, boolean warnSelected ) {
        int iType = o.type;
        int iHandle = o.handle;

        if( o.isDeleted() ) {
            return false;
        }

        // onDelete is called before the selection check, so a selected object is marked deleted
        // too.
        onDelete( iHandle );
        o.setDeleted( true );

        // inspect currently selected pen, brush e.t.c and set current to unknown if deleting current object
        switch( iType ) {
        case 1: // font
            if( mFontHandle == iHandle ) {
                // state is unknown
                mFontHandle = -1;
                if( warnSelected ) {
                    BaseUtils.warning( "selected font is deleted" );
                }
                // A selected object also sets the tracked handle to -1 (state unknown). Its slot
                // is marked deleted, so findOrCreateObject can recycle it.
                return false; // no object was deleted
            }
            break;

        case 2: // pen
            if( mPenHandle == iHandle ) {
                // state is unknown
                mPenHandle = -1;
                if( warnSelected ) {
                    BaseUtils.warning( "selected pen is deleted" );
                }
                return false; // no object was deleted
            }
            break;

        case 3: // brush
            if( mBrushHandle == iHandle ) {
                // state is unknown
                mBrushHandle = -1;
                if( warnSelected ) {
                    BaseUtils.warning( "selected brush is deleted" );
                }
                return false; // no object was deleted
            }
            break;
        }

        // set that object is not used => select this object to reuse
        o.setDeleted( true );
        return true;
    }

    /**
     * Returns true if the current object is free to be replaced.
     */
    private boolean isSlotFree( int i_iObjectType ) {
        boolean bRet = true;
        int iHandle = -1;

        switch( i_iObjectType ) {
        case 1: // font
            iHandle = mFontHandle;
            break;
        case 2: // pen
            iHandle = mPenHandle;
            break;
        case 3: // brush
            iHandle = mBrushHandle;
            break;
        default:
            return bRet;
        }
        // Handles -1 and 0 name no object, so an unknown selection always counts as free.
        // Otherwise the slot is free only when the selected object does not fit the current state.
        // An object that fits is kept and nothing is pushed.
        if( isValid( iHandle ) ) {
            GdiObject o = (GdiObject)objects.elementAt( iHandle );
            if( o.isInUse() ) {
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Sets the current color if it differs from the color of the selected font.
     *
     * @return true if the color was set
     */
    private boolean fontColorChanged() {
        // Only WmfEncoder.FontObject carries a color; for any other object this returns false. A
        // null font color counts as a change.
        if( isValid( mFontHandle ) ) {
            GdiObject obj = (GdiObject)objects.elementAt( mFontHandle );
            if( obj instanceof WmfEncoder.FontObject ) {
                Color rgb = ( (WmfEncoder.FontObject)obj ).color;
                if( rgb == null || !rgb.equals( state.color ) ) {
                    setColor( state.color );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pairs with fontColorChanged: it records the color just written, so an unchanged color is not
     * set again for this font.
     */
    private void saveFontColor() {
        if( isValid( mFontHandle ) ) {
            GdiObject obj = (GdiObject)objects.elementAt( mFontHandle );
            if( obj instanceof WmfEncoder.FontObject ) {
                ( (WmfEncoder.FontObject)obj ).color = state.color;
            }
        }
    }

    /**
     * Deletes the previously selected object if the object table has at least 10 entries.
     *
     * @param $iHandle the object that was selected
     * @param $iLast the object that was selected before
     */
    private void releaseObject( int $iHandle, int $iLast ) {
        // The size includes the reserved slot 0, so deletion starts once 9 real objects exist.
        // $iLast was replaced by the selection just made, so it is no longer selected and is
        // marked deleted for reuse. A value of -1 or 0 leaves everything unchanged.
        if( isValid( $iLast ) && objects.size() >= 10 ) {
            deleteHandle( $iLast, true );
        }
    }

    /**
     * Use it for retrieve pixels from buffered image
     */
    ColorModel grabImagePixels( Object[] pixels, int length, Image img, int srcx1, int srcy1, int w, int h ) {
        ColorModel cm = null;

        // Images that are not BufferedImage are grabbed for the source rectangle only, with
        // scansize w, so the int[] holds w*h pixels row by row. Returns null on interruption or
        // abort.
        if( !( img instanceof BufferedImage ) ) {
            int[] p = new int[length];
            pixels[0] = p;
            PixelGrabber g = new PixelGrabber( img, srcx1, srcy1, w, h, p, 0, w );
            try {
                g.grabPixels();
            } catch( InterruptedException e ) {
                BaseUtils.error( "metafile: pixel greabbing interrupted" );
                return null;
            }
            if( ( g.getStatus() & ImageObserver.ABORT ) != 0 ) {
                BaseUtils.error( "metafile: image fetch aborted or errored" );
                return null;
            }

            cm = g.getColorModel();

        } else {
            BufferedImage bi = (BufferedImage)img;
            cm = bi.getColorModel();

            Raster raster = bi.getRaster();
            DataBuffer buffer = raster.getDataBuffer();

            if( cm instanceof IndexColorModel ) {
                IndexColorModel cim = (IndexColorModel)cm;
                BufferedImage converted = cim.convertToIntDiscrete( raster, true );
                cm = converted.getColorModel();
                buffer = converted.getRaster().getDataBuffer();
            }

            // An unknown data type only logs a warning and leaves pixels[0] as it was.
            int type = buffer.getDataType();
            switch( type ) {
            case DataBuffer.TYPE_BYTE:
                pixels[0] = ( (DataBufferByte)buffer ).getData();
                break;
            case DataBuffer.TYPE_USHORT:
                pixels[0] = ( (DataBufferUShort)buffer ).getData();
                break;
            case DataBuffer.TYPE_INT:
                pixels[0] = ( (DataBufferInt)buffer ).getData();
                break;
            default:
                BaseUtils.warning( "data type not implemented " + type );
            }
        }
        return cm;
    }

    /**
     * Using PixelGrabber for pixel fetching. It can be used for any images. The pixels are fetched as RGB.
     * @return the color model of the fetched pixels
     */
    ColorModel grabPixels( Object[] pixels, int length, Image img, int srcx1, int srcy1, int w, int h ) {
        int dstx1 = srcx1, dsty1 = srcy1;
        // Width and height are -1 while the image is not yet loaded. In that case they are taken
        // from the grabber after grabbing.
        int dstwidth = w;
        int dstheight = h;
        boolean forceRGB = true;
        // With forceRGB every pixel arrives as an int in the default ARGB model, whatever the
        // source model is, so pixels[0] is always an int[] here.
        PixelGrabber g = new PixelGrabber( img, dstx1, dsty1, dstwidth, dstheight, forceRGB );
        // Interruption and abort are only logged; the method goes on with whatever pixels were
        // delivered.
        try {
            g.grabPixels();
        } catch( InterruptedException e ) {
            BaseUtils.error( "interrupted waiting for pixels!" );
        }
        if( ( g.getStatus() & ImageObserver.ABORT ) != 0 ) {
            BaseUtils.error( "image fetch aborted or errored" );
        }

        if( dstwidth < 0 || dstheight < 0 ) {
            dstwidth = g.getWidth();
            dstheight = g.getHeight();
        }

        int[] p = (int[])g.getPixels();
        if( p == null ) {
            return null;
        }

        // A length mismatch is only logged, and the array is still returned.
        if( p.length != dstwidth * dstheight ) {
            BaseUtils.error( "invalid image size " + p.length );
        }

        ColorModel cm = g.getColorModel();

        boolean hasAlpha = false;
        // TRANSLUCENT models scan until the first pixel with alpha below 255. BITMASK models test
        // only the first pixel. OPAQUE models never report alpha.
        if( cm.hasAlpha() ) {
            int transparency = cm.getTransparency();
            if( transparency == Transparency.TRANSLUCENT ) {
                for( int ip = 0; ip < p.length; ip++ ) {
                    int alpha = cm.getAlpha( p[ip] );
                    if( alpha < 255 ) {
                        hasAlpha = true;
                        break;
                    }
                }
            } else if( transparency == Transparency.BITMASK ) {
                int alpha = cm.getAlpha( p[0] );
                if( alpha < 255 ) {
                    hasAlpha = true;
                }
            }
        }

        pixels[0] = p;
        pixels[1] = new Boolean( hasAlpha );
        return cm;
    }

    /**
     * Builds the palette as blue, green, red and a reserved byte that is always 0xff.
     */
    private byte[] buildPalette( IndexColorModel cm, int bpp, int size ) {
        byte[] p = null;
        byte[] reds = new byte[size];
        byte[] greens = new byte[size];
        byte[] blues = new byte[size];
        int cc = 0;

        // The table is sized for the full depth: 2, 16 or 256 entries of 4 bytes each, so bpp 4
        // gives 64 bytes. Entries past the map size stay 0.
        if( bpp == 1 ) { // 1-bits per pixel
            cc = 2;
        } else if( bpp == 4 ) { // 4-bits per pixel
            cc = 16;
        } else if( bpp == 8 ) { // 8-bits per pixel
            cc = 256;
        }
        p = new byte[4 * cc];
        cm.getReds( reds );
        cm.getGreens( greens );
        cm.getBlues( blues );
        for( int i = 0; i < size; i++ ) {
            p[4 * i] = (byte)blues[i];
            p[4 * i + 1] = (byte)greens[i];
            p[4 * i + 2] = (byte)reds[i];
            p[4 * i + 3] = (byte)0xff;
        }
        return p;
    }

    /**
     * Reset encoder state, create and select the default objects and delete all objects.
     */
    protected void resetState() {
        // reset the current state
        state.color = Color.cyan;
        // The state.color set above is overwritten with white by each createDefaultObject call
        // below.
        state.paint = Color.cyan;
        state.font = defaultFont;

        // create default objects
        int iPen = createDefaultObject( 2 );
        int iBrush = createDefaultObject( 3 );
        int iFont = createDefaultObject( 1 );

        // The font is selected last, so selectObject writes the color when state.color differs
        // from selectedColor. createDefaultObject has already set state.color to white, so only
        // state.paint keeps cyan.
        selectIndex( iPen );
        selectIndex( iBrush );
        selectIndex( iFont );

        // no warnings for the last three objects
        int smallTable = 3;

        // destroy all gdi objects
        for( int i = objects.size() - 1; i > 0; --i ) {
            // Walks from the top down to slot 1, so the first three calls reach the default font,
            // brush and pen just added. They are selected, so they also reset the tracked handle
            // to -1, and no warning is logged while smallTable is still
            // positive. Example: 5 older objects plus the 3 defaults give size 9; indices 8, 7 and
            // 6 run without warnings, and 5 to 1 run with them.
            deleteHandle( i, smallTable <= 0 );
            --smallTable;
        }
    }

    /**
     * Returns number of object slots, including deleted objects.
     */
    protected int getObjectCount() {
        // Leaves out the reserved slot 0, so a list of 4 entries reports 3.
        return objects.size() - 1;
    }

    /**
     * Sets the current paint.
     *
     * @return 0 for an opaque color, 1 for a transparent color, 2 for a gradient, 3 for a texture, otherwise -1
     */
    public int setPaint( Paint paint, AlphaComposite c ) {
        int paintType = 0;
        Color color = null;

        if( paint instanceof Color ) {
            color = (Color)paint;
            if( c != null ) {
                float alpha = c.getAlpha();
                // The composite alpha scales the color's own alpha. Alpha 200 with a composite of
                // 0.5 gives 100, which then reports paint type 1.
                if( alpha != 1.0f ) {
                    int alphaColor = Math.round( color.getAlpha() * alpha );
                    int r = color.getRed() & 0xff, g = color.getGreen() & 0xff, b = color.getBlue() & 0xff;
                    color = new Color( r, g, b, alphaColor );
                    paint = color;
                }
            }
            if( color.getAlpha() != 255 ) {
                paintType = 1;
            }
            // Only a Color updates state.color. Gradients, textures, unknown paints and null keep
            // the previous color, and null reports -1.
            state.color = color;
        } else if( paint instanceof GradientPaint ) {
            paintType = 2;
        } else if( paint instanceof TexturePaint ) {
            paintType = 3;
        } else {
            paintType = -1;
        }
        state.paint = paint;
        return paintType;
    }

    public void setStroke( Stroke stroke, AlphaComposite c ) {
        state.stroke = stroke;

        // Other Stroke types are stored but leave strokeWidth and penFlags unchanged.
        if( stroke instanceof BasicStroke ) {
            BasicStroke bs = (BasicStroke)stroke;
            // Scaled widths are divided by 15 and rounded, so 30 gives 2 and any width below 7.5
            // gives 0. Unscaled, a width of 2.4 gives 2.
            if( isScaleStrokes() ) {
                state.strokeWidth = Math.round( bs.getLineWidth() / 15f );
            } else {
                state.strokeWidth = Math.round( bs.getLineWidth() );
            }

            updateStrokeFlags( bs );
        }
    }

    public void setAntiAlias( boolean antiAlias ) {
        state.antiAlias = antiAlias;
    }

    private void updateStrokeFlags( BasicStroke s ) {
        if( s == null ) {
            return;
        }

        int penFlags = 0x10000; // geometric pen
        int dashType = 0;
        float[] dashArray = s.getDashArray();
        int endCap = s.getEndCap();
        int joinStyle = s.getLineJoin();
        int dashSize = dashArray != null ? dashArray.length : 0;
        int lineCap;
        switch( endCap ) {
        case BasicStroke.CAP_BUTT:
            lineCap = 0x200; // flat end cap
            break;
        case BasicStroke.CAP_SQUARE:
            lineCap = 0x100; // square end cap
            break;
        default:
            lineCap = 0; // round end cap
        }

        int lineJoin;
        switch( joinStyle ) {
        case BasicStroke.JOIN_MITER:
            lineJoin = 0x2000; // miter join
            break;
        case BasicStroke.JOIN_BEVEL:
            lineJoin = 0x1000; // bevel join
            break;
        default:
            lineJoin = 0; // round join
        }
        penFlags |= dashType | lineCap | lineJoin | ( dashSize != 0 ? 0x10000 : 0 );
        state.penFlags = penFlags;
    }

    public void beginPath() {
        onBeginPath();
    }

    public void endPath() {
        onEndPath();
    }

    public void moveTo( float x, float y ) {
        moveToPoint( x, y );
    }

    public void lineTo( float x, float y ) {
        lineToPoint( x, y );
    }

    public void curveTo( float ctrlx1, float ctrly1, float ctrlx2, float ctrly2, float x, float y ) {
        curveToPoints( ctrlx1, ctrly1, ctrlx2, ctrly2, x, y );
    }

    private int[] pathHandles = new int[2];

    private boolean pushPen() {
        boolean bPushed = false;
        int iFree = 0;

        // save present pen
        if( ( bPushed = isSlotFree( 2 ) ) ) {
            pathHandles[0] = iFree = findOrCreateObject( 2 );
            pathHandles[1] = selectIndex( iFree );
        }
        return bPushed;
    }

    /**
     * Selects a brush for the current state if the slot is free.
     * @param result receives the handle of the brush and the handle that was selected before
     * @return true if a brush was selected
     */
    private boolean pushBrush( int[] result ) {
        boolean bPushed = false;
        int iFree = 0;

        // save present brush
        if( ( bPushed = isSlotFree( 3 ) ) ) {
            result[0] = iFree = findOrCreateObject( 3 );
            result[1] = selectIndex( iFree );
        }
        return bPushed;
    }

    public void strokePath() {
        boolean bPushed = false;

        bPushed = pushPen();
        onStrokePath();
        if( bPushed ) {
            // pushPen stores its handles in the pathHandles field, while fillPath uses a local
            // array of the same name.
            releaseObject( pathHandles[0], pathHandles[1] );
        }
    }

    public void fillPath() {
        int[] pathHandles = new int[2];
        boolean bPushed = pushBrush( pathHandles );
        onFillPath();
        if( bPushed ) {
            releaseObject( pathHandles[0], pathHandles[1] );
        }
    }

    public void clipPath( boolean doClip ) {
        doClipPath( doClip );
    }

    public void setTransform( double[] t ) {
        doSetTransform( t );
    }

    boolean isSamePaint( Paint p1, Paint p2, Color c1, Color c2 ) {
        // When neither side has a paint, the colors decide. Two missing colors count as equal, and
        // a missing color on either side alone counts as different. A null p1 against a non-null
        // p2 is always different.
        if( p1 == null ) {
            if( p2 == null ) {
                if( c1 != null ) {
                    if( c2 == null ) {
                        BaseUtils.warning( "new color is not defined" );
                        return false;
                    }
                    return c1.equals( c2 );
                } else {
                    if( c2 == null ) {
                        BaseUtils.warning( "color is not set" );
                        return true;
                    }
                }
            }
        } else if( p1 instanceof Color ) {
            if( p2 instanceof Color ) {
                return ( (Color)p1 ).equals( p2 );
            }

        } else if( p1 instanceof GradientPaint ) {
            if( p2 instanceof GradientPaint ) {
                GradientPaint g1 = (GradientPaint)p1;
                GradientPaint g2 = (GradientPaint)p2;
                if( g1.getPoint1().equals( g2.getPoint1() ) && g1.getPoint2().equals( g2.getPoint2() ) &&
                        g1.getColor1().equals( g2.getColor1() ) && g1.getColor2().equals( g2.getColor2() ) ) {
                    return true;
                }
            }

        } else if( p1 instanceof TexturePaint ) {
            if( p2 instanceof TexturePaint ) {
                TexturePaint t1 = (TexturePaint)p1;
                TexturePaint t2 = (TexturePaint)p2;
                if( t1.getAnchorRect().equals( t2.getAnchorRect() ) && t1.getImage().equals( t2.getImage() ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * check if stroke is the same
     */
    boolean isSameStroke( Stroke s1, Stroke s2, int lineColor, int lineColor2, int lineWidth, int lineWidth2, int rop, int rop2 ) {

        // When neither side has a stroke, line color, width and raster operation decide. A stroke
        // on one side only never matches.
        if( s1 == null ) {
            if( s2 == null ) {
                return lineColor == lineColor2 && lineWidth == lineWidth2 && rop == rop2;
            }
            BaseUtils.warning( "stroke was not set" );
            return false;

        } else if( s2 == null ) {
            BaseUtils.warning( "new stroke is not defined" );
            return false;

        } else if( s1 instanceof BasicStroke && s2 instanceof BasicStroke ) {
            BasicStroke b1 = (BasicStroke)s1;
            BasicStroke b2 = (BasicStroke)s2;

            if( b1.getLineWidth() != b2.getLineWidth() ) {
                return false;
            }
            if( b1.getDashPhase() != b2.getDashPhase() ) {
                return false;
            }

            float[] d1 = b1.getDashArray();
            float[] d2 = b2.getDashArray();
            // A null dash array and an empty one count as equal.
            if( d1 != null && d1.length != 0 ) {
                if( d2 == null || d2.length == 0 ) {
                    return false;
                }

                if( d1.length != d2.length ) {
                    return false;
                }
                for( int i = 0; i < d1.length; i++ ) {
                    if( d1[i] != d2[i] ) {
                        return false;
                    }
                }
            } else if( d2 != null && d2.length > 0 ) {
                return false;
            }

            if( b1.getEndCap() != b2.getEndCap() ) {
                return false;
            }
            if( b1.getLineJoin() != b2.getLineJoin() ) {
                return false;
            }
            if( b1.getMiterLimit() != b2.getMiterLimit() ) {
                return false;
            }
            return true;
        }
        // Strokes that are not both BasicStroke never match, even when they are the same instance.
        return false;
    }

    class DrawState {

        /**
         * The mapping mode.
         */
        int                   mapMode                   = 0;

        Font                  font                      = defaultFont;

        boolean               antiAlias                 = true;

        /**
         * The raster operation for text output.
         */
        int                   rasterOp                  = 0;

        /**
         * Current transparency mode: true for opaque state
         */
        boolean               textOpaque                = true;

        /**
         * The current color.
         */
        Color                 color                     = Color.black;

        /**
         * The color that was set at the last font selection.
         */
        Color                 selectedColor             = Color.black;

        /**
         * The selected width of a line
         */
        int             strokeWidth               = 1;

        int              dashStyle       = 0;

        /**
        * The pen style flags.
        */
        int          penFlags             = 0;

        int             paletteSize;

        Paint                   paint;

        Stroke                  stroke;
    }

    /**
     * One handled gdi object
     */
    abstract class GdiObject {

        /**
         * Type of object; negative for deleted objects.
         */
        int                   type;

        int                  handle;

        int getType() {
            return type < 0 ? -type : type;
        }

        /**
         * The sign encodes deletion, so type codes must be non-zero, since 0 could not be marked
         * deleted. Calling this twice with the same value changes nothing.
         */
        void setDeleted( boolean value ) {
            if( value ) {
                type = -Math.abs( type );
            } else {
                type = Math.abs( type );
            }
        }

        boolean isDeleted() {
            return type < 0;
        }

        /**
         * return true if gdi object can be used for the current drawing state
         */
        abstract boolean isInUse();

        /**
         * Set params for current object type to the object.
         */
        abstract void setParams();

        /**
         * Create the gdi object itself.
         */
        abstract void create();
    }

    abstract GdiObject createObject( int typeOfRecord, int indexInList );

    abstract void onSelect( int handle );

    abstract void onDelete( int handle );

    abstract void setColor( Color color );

    abstract void drawTextRecord( int colRef, int size, int flags, int points, int textOpaque, float xscale, float yscale, int x, int y, String text );

    abstract void drawPixels( Object pixels, int bpp, int width, int height, int rasterOp, int usePalette, byte[] palette, int paletteSize, int x, int y, int target_width, int target_heigth, int source_x, int source_y, int source_width, int source_height, boolean keepAspect, boolean highQuality, ColorModel cm, boolean hasAlpha, Color bg_color );

    // ---------------------------------------------------------
    // interface to the encoder implementation
    // ---------------------------------------------------------

    /**
     * This method is called, when a new path should be started.
     */
    void onBeginPath() {
    }

    /**
     * This method is called, when the current path should be ended.
     */
    void onEndPath() {
    }

    /**
     * This method is called, when a moveTo sub operation should be performed.
     */
    void moveToPoint( float x, float y ) {
    }

    /**
     * This method is called, when a lineTo sub operation should be performed.
     */
    void lineToPoint( float x, float y ) {
    }

    /**
     * This method is called, when a curveTo sub operation should be performed.
     */
    void curveToPoints( float ctrlx1, float ctrly1, float ctrlx2, float ctrly2, float x, float y ) {
    }

    /**
     * This method is called, when the shape should be stroked.
     */
    void onStrokePath() {
    }

    /**
     * This method is called, when the shape should be filled.
     */
    void onFillPath() {
    }

    /**
     * This method is called, when a new shape should be used as the clip or the current clip should be extended.
     */
    void doClipPath( boolean extendClip ) {
    }

    /**
     * This method is called, when a new transformation matrix should be set for all subsequent objects.
     */
    void doSetTransform( double[] matrix ) {
    }

    /**
     * Returns the encoded metafile.
     */
    public abstract byte[] encode();

    protected void setScaleStrokes( boolean bScaleStrokes ) {
        scaleStrokes = bScaleStrokes;
    }

    protected boolean isScaleStrokes() {
        return scaleStrokes;
    }

}
