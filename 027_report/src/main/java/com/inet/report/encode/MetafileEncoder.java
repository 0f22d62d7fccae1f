package com.inet.report.encode;

import com.inet.report.ReportContext;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ObjectList;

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

public abstract class MetafileEncoder
{
    private final static Font defaultFont = new Font( "Arial", Font.PLAIN, 12 );

    /**
     * not set value
     */
    private static final int NOT_SET = -1;

    /*
     * METAFILE OBJECTS constants
     */
    protected final static int BRUSH = 3;

    protected final static int PEN = 2;

    private final static int FONT = 1;

    /**
     * when true, discrete colors will be converted to int
     */
    private boolean useDiscreteColors = false;

    /**
     * handles for metafile objects
     */
    private int selectedBrush = NOT_SET;

    private int selectedPen = NOT_SET;

    private int selectedFont = NOT_SET;

    private ObjectList objects;

    MFState state = new MFState();

    int[] savedHandles = new int[2];

    /*
     * FUNCTIONS
     */

    /**
     * Initialize metafile for drawing - clearing old objects
     */
    final void initObjects()
    {
        objects = new ObjectList();
        // Slot 0 holds null so that real handles start at 1; isValidHandle treats 0 as "no
        // object", and deleteHandle accepts only handles above 0.
        objects.add( (Object)null );
    }

    /**
     * Define a color for text and line
     * 
     * @param newcolor
     *            color for future draws
     */
    public final void setColor( Color newcolor )
    {
        state.color = newcolor;
    }

    /**
     * Define a font (used after next call of drawText)
     * 
     * @param f
     *            the font
     */
    public final void setFont( Font f )
    {
        state.font = f;
    }

    /**
     * Get currently used color
     * 
     * @return set color
     */
    public final Color getColor()
    {
        return state.color;
    }

    /**
     * @param align
     *            text align flags
     * @param s
     *            String to be drawn
     * @param x
     *            x position of the string
     * @param y
     *            y position of the string
     */
    public final void drawText( int align, String s, int x, int y )
    {

        // Falls back to the shared static default font and logs a warning, so drawText never works
        // with a null font.
        if( state.font == null )
        {
            ReportViewerSupport.logWarning( "MF Encoder: font not defined; default will be used" );
            state.font = defaultFont;
        }

        state.textAlign = align;

        // font
        int fontHandle = 0;
        int oldFont = 0;
        boolean fontChanged = hasPendingFont();
        boolean selectFont = hasSelected( FONT );
        if( selectFont )
        {
            fontHandle = selectObject( FONT );
            oldFont = selectHandle( fontHandle );
        }

        if( fontChanged )
        {
            updateFontColor();
        }

        // pen
        int penHandle = 0;
        int oldPen = 0;

        boolean selectPen = hasSelected( PEN );
        if( selectPen )
        {
            penHandle = selectObject( PEN );
            oldPen = selectHandle( penHandle );
        }

        // text
        emitText( x, y, 0, 0, 2, 1.0F, 1.0F, x, y, s );
        // After each text record the alignment is reset to 0 and clipping is re-enabled, so the
        // next draw starts from these defaults regardless of what was passed in.
        state.textAlign = 0;
        state.clipEnabled = true;

        // restore gdi objects
        if( selectPen )
        {
            restoreSelected( penHandle, oldPen );
        }
        if( selectFont )
        {
            restoreSelected( fontHandle, oldFont );
        }
    }

    /**
     * @param img
     *            image object
     * @param dx1
     *            destination X1
     * @param dy1
     *            destination Y1
     * @param dx2
     *            destination X2
     * @param dy2
     *            destination Y2
     * @param sx1
     *            source X1
     * @param sy1
     *            source Y1
     * @param sx2
     *            source X2
     * @param sy2
     *            source Y2
     * @param observer
     *            observer used to get the image size
     * @param fullPagePrinting
     *            unused
     * @param stretch
     *            true for image stretching
     *
     * @return <CODE>true</CODE> if the image was emitted
     */

    public final boolean drawImage(
            Image img,
            int dx1,
            int dy1,
            int dx2,
            int dy2,
            int sx1,
            int sy1,
            int sx2,
            int sy2,
            ImageObserver observer,
            boolean fullPagePrinting,
            boolean stretch )
    {
        int iw;
        int ih;
        int usg = 0;
        int colorCount = 0;
        int crast = 13369376;

        // A negative source origin is rejected before any pixels are read, so the image is not
        // emitted and the method returns false.
        if( sx1 < 0 || sy1 < 0 )
        {
            ReportViewerSupport.logWarning( "error coordinates in image parameters " + sx1 + "," + sy1 );
            return false;
        }

        // When both source end coordinates are non-negative, the size is taken from the corners in
        // either order. For example, sx1=30 and sx2=10 give iw=20 and sx1=10. A negative end
        // coordinate falls back to the full image size reported through the observer.
        if( sx2 >= 0 && sy2 >= 0 )
        {
            iw = Math.abs( sx2 - sx1 );
            ih = Math.abs( sy2 - sy1 );
            sx1 = Math.min( sx1, sx2 );
            sy1 = Math.min( sy1, sy2 );
        }
        else
        {
            iw = img.getWidth( observer );
            ih = img.getHeight( observer );
        }

        byte[] palette = null;
        ColorModel cm;

        Object[] data = new Object[2];

        // grabPixels returns the full image as default-RGB ints in data[0] and a Boolean
        // transparency flag in data[1], or null when no pixels could be grabbed. data[1] is later
        // unboxed without a null check, and it is never null once a color model was returned.
        cm = grabPixels( data, img );
        if( cm == null )
        {
            return false;
        }
        if( sx2 >= 0 && sy2 >= 0 )
        {
            data[0] = cropPixels( (int[])data[0], img.getWidth( observer ), sx1, sy1, iw, ih );
        }

        int depth = cm.getPixelSize();

        Boolean transparent = (Boolean)data[1];

        if( cm instanceof IndexColorModel )
        {
            IndexColorModel icm = (IndexColorModel)cm;
            // BufferedImage discrete
            if( useDiscreteColors && img instanceof BufferedImage )
            {
                icm.convertToIntDiscrete( ( (BufferedImage)img ).getData(), false );
                cm = extractPixels( data, iw * ih, img, sx1, sy1, iw, ih );
            }
            else
            {
                colorCount = icm.getMapSize();
                palette = buildPalette( icm, depth, colorCount );
                usg = 1;
            }
        }

        emitImage(
                data[0],
                depth,
                iw,
                ih,
                crast,
                usg,
                palette,
                colorCount,
                dx1 * 15,
                dy1 * 15,
                dx2 - dx1,
                dy2 - dy1,
                0,
                0,
                0,
                0,
                stretch,
                cm,
                transparent.booleanValue(),
                null );
        return true;
    }

    private static int[] cropPixels( int[] src, int srcWidth, int x, int y, int w, int h )
    {
        int[] dst = new int[w * h];
        for( int row = 0; row < h; row++ )
        {
            System.arraycopy( src, ( y + row ) * srcWidth + x, dst, row * w, w );
        }
        return dst;
    }

    private static boolean isValidHandle( int handle )
    {
        if( handle == NOT_SET || handle == 0 )
        {
            return false;
        }
        return true;
    }

    /**
     * Select an object from the current metafile, reusing a deleted object of the same type or creating a new one.
     * 
     * @param type
     *            type of object: Brush, Font or Pen
     * @return handle of the object
     */
    private int selectObject( int type )
    {
        Object objectIter = null;
        MFObj currentObj = null;
        int maxIndex = objects.size();
        int i;

        // Scans every object of the requested type and remembers the lowest deleted slot for
        // reuse. The loop stops early only at a live object that reports itself in use; that
        // object's index is returned unchanged and nothing is activated.
        for( i = 1; i < objects.size(); i++ )
        {
            objectIter = objects.get( i );
            if( type == ( (MFObj)objectIter ).getType() )
            {
                boolean isIndexDeleted = ( (MFObj)objectIter ).isDeleted();
                if( isIndexDeleted == true )
                {
                    if( i < maxIndex )
                    {
                        maxIndex = i;
                        currentObj = (MFObj)objectIter;
                    }
                }
                else if( ( (MFObj)objectIter ).isInUse() )
                {
                    break;
                }
            }
        }

        // Reached only when no in-use object of this type was found. A deleted slot is revived in
        // place if one was seen, otherwise a new object is appended at index i, which equals the
        // current size.
        if( i == objects.size() )
        {
            // maxIndex drops below the size only when a deleted object of this type was recorded,
            // so currentObj is not null on this branch.
            if( maxIndex < i )
            {
                currentObj.reset();
                ( (MFObj)currentObj ).setDeleted( false );
                i = maxIndex;
            }
            else
            {
                currentObj = createObject( type, i );
                objects.add( currentObj );
            }
            ( (MFObj)currentObj ).activate();
        }

        return i;
    }

    /**
     * reserve a handle for new object
     * 
     * @param type
     *            type of object to be applied to new handle
     * @return handle for new object
     */
    private int addObject( int type )
    {
        // Reserving an object resets the current color to white and clears the stroke as a side
        // effect. resetState relies on this order before it selects the new objects.
        state.color = Color.white;
        state.stroke = null;

        int handle = objects.size();

        MFObj obj = createObject( type, handle );
        objects.add( obj );
        obj.activate();

        return handle;
    }

    /**
     * Select the object with the given handle.
     * 
     * @param handle
     *            identify an object
     * @return handle of the previously selected object of the same type, or -1
     */

    private int selectHandle( int handle )
    {
        if( handle < objects.size() && handle >= 0 )
        {
            return selectObject( (MFObj)objects.get( handle ) );
        }
        else
        {
            return -1;
        }
    }

    /**
     * Select an object.
     * 
     * @param currentObj
     *            object to be selected
     * @return handle of the previously selected object of the same type, or -1
     */
    private int selectObject( MFObj currentObj )
    {

        int type = currentObj.typeCode;
        int handle = currentObj.handle;
        int oldType = -1;

        if( currentObj.isDeleted() )
        {
            return -1;
        }

        // Selecting the object that is already selected emits nothing and returns -1, so
        // restoreSelected later treats the previous handle as invalid and skips the restore.
        if( isSelected( handle, type ) )
        {
            return -1;
        }

        // this event record sets the current object in the EMF playback device context
        onSelect( handle );

        switch( type )
        {
            case FONT:
                oldType = selectedFont;
                // The font color goes out only when it differs from the color sent at the last
                // font selection. appliedColor tracks that value so repeated selections do not
                // emit redundant color records.
                if( !state.color.equals( state.appliedColor ) )
                {
                    onColorChange( state.color );
                    state.appliedColor = state.color;
                }

                selectedFont = handle;
                break;

            case PEN:
                oldType = selectedPen;
                selectedPen = handle;
                break;

            case BRUSH:
                oldType = selectedBrush;
                selectedBrush = handle;
                break;

            default:
                ReportViewerSupport.logError( "select: unknown type of gdi object" );
                break;
        }
        return oldType;

    }

    private boolean isSelected( int handle, int type )
    {
        boolean sel = false;

        switch( type )
        {
            case FONT:
                if( handle == selectedFont )
                {
                    sel = true;
                }
                break;

            case PEN:
                if( handle == selectedPen )
                {
                    sel = true;
                }
                break;

            case BRUSH:
                if( handle == selectedBrush )
                {
                    sel = true;
                }
                break;

            default:
                ReportViewerSupport.logError( "selected: unknown type of gdi object" );
                break;
        }

        return sel;
    }

    private boolean deleteHandle( int handle, boolean log )
    {
        int currentObj;
        if( handle > 0 && handle < objects.size() )
        {
            currentObj = (int)handle;
            return deleteObject( (MFObj)objects.get( currentObj ), log );
        }
        else
        {
            ReportViewerSupport.logError( "WMEncoder: handle is out of range=" + handle );
        }
        return false;
    }

    /**
     * Delete selected object.
     * 
     * @param currentObj
     *            object to be deleted
     * @param log
     *            log an error if the object is currently selected
     * @return true if the object have been deleted
     */
    private boolean deleteObject( MFObj currentObj, boolean log )
    {
        boolean success = false;

        int type = currentObj.typeCode;
        int handle = currentObj.handle;

        if( currentObj.isDeleted() )
        {
            return false;
        }

        // delete object
        onDelete( handle );
        currentObj.setDeleted( true );

        // onDelete has already been emitted at this point. An object that is currently selected
        // is marked deleted and has its selection cleared, and the method returns false.
        switch( type )
        {
            case FONT:
                if( selectedFont == handle )
                {
                    selectedFont = -1;
                    if( log )
                    {
                        ReportViewerSupport.logError( "selected font is deleted" );
                    }
                    return false;
                }
                break;

            case PEN:
                if( selectedPen == handle )
                {
                    selectedPen = -1;
                    if( log )
                    {
                        ReportViewerSupport.logError( "selected pen is deleted" );
                    }
                    return false;
                }
                break;

            case BRUSH:
                if( selectedBrush == handle )
                {
                    selectedBrush = -1;
                    if( log )
                    {
                        ReportViewerSupport.logError( "selected brush is deleted" );
                    }
                    return false;
                }
                break;

            default:
                break;
        }

        currentObj.setDeleted( true ); // remove content of handler
        success = true;

        return success;
    }

    /**
     * Look if a type of handle is actually used for draw
     * 
     * @param type
     *            identify type of handle
     * @return true if object must be restored
     */
    private boolean hasSelected( int type )
    {
        int selected;
        MFObj obj;
        boolean restorePen = true;

        switch( type )
        {
            case FONT:
                selected = selectedFont;
                break;

            case BRUSH:
                selected = selectedBrush;
                break;

            case PEN:
                selected = selectedPen;
                break;
            default:
                return true;
        }

        // Returns true, meaning a fresh object must be selected, unless a valid handle of this
        // type is selected and its object reports itself in use. Unknown types always return true.
        if( isValidHandle( selected ) )
        {
            obj = (MFObj)objects.get( selected );
            if( obj.isInUse() )
            {
                restorePen = false;
            }
        }

        return restorePen;
    }

    private boolean hasPendingFont()
    {
        Color color;
        if( isValidHandle( selectedFont ) )
        {
            MFObj obj = (MFObj)objects.get( selectedFont );
            boolean colorChanged = false;
            if( obj instanceof EmfEncoder.EMFFontObj )
            {
                color = ( (EmfEncoder.EMFFontObj)obj ).color;
                // A null font color counts as changed. The color-change record is emitted here,
                // before updateFontColor stores state.color into the font object, so the next call
                // with the same color reports no change.
                if( color == null || !color.equals( state.color ) )
                {
                    colorChanged = true;
                    onColorChange( state.color );
                }
                return colorChanged;
            }
        }
        return false;
    }

    /**
     * Update current color for applied font
     */
    private void updateFontColor()
    {
        if( isValidHandle( selectedFont ) )
        {
            MFObj obj = (MFObj)objects.get( selectedFont );

            if( obj instanceof EmfEncoder.EMFFontObj )
            {
                ( (EmfEncoder.EMFFontObj)obj ).color = state.color;
            }
        }
    }

    /**
     * Restore original state
     * 
     * @param currentObj
     *            putted object
     * @param oldType
     *            previous object
     */
    private void restoreSelected( int currentObj, int oldType )
    {
        if( !isValidHandle( oldType ) )
        {
            return;
        }

        // The old object is re-selected and the temporary one deleted only once the table holds at
        // least 10 entries, counting the null slot. Below that, the temporary object stays
        // selected and its slot stays live.
        if( objects.size() >= 10 )
        {
            selectHandle( oldType );
            deleteHandle( currentObj, true );
        }
    }

    /**
     * Get java specific data buffer and color model from BufferedImage.
     * 
     * @param dbs
     *            optimized data
     * @param n
     *            number of pixels
     * @param img
     *            data source
     * @param sx
     *            source x
     * @param sy
     *            source y
     * @param bw
     *            width
     * @param bh
     *            height
     * @return image color model
     */
    static ColorModel extractPixels( Object dbs[], int n, Image img, int sx, int sy, int bw, int bh )
    {
        int data[] = null;

        ColorModel cm;

        if( img instanceof BufferedImage )
        {
            BufferedImage buffI = (BufferedImage)img;
            cm = buffI.getColorModel();
            DataBuffer buf = buffI.getRaster().getDataBuffer();

            if( cm instanceof IndexColorModel )
            {
                BufferedImage buffDiscrete;
                IndexColorModel icm = (IndexColorModel)cm;
                buffDiscrete = icm.convertToIntDiscrete( buffI.getRaster(), true );
                cm = buffDiscrete.getColorModel();
                buf = buffDiscrete.getRaster().getDataBuffer();
            }

            // The returned array is the raster's backing array. For an indexed image, cm and the
            // buffer are those of the converted image.
            int dataType = buf.getDataType();
            switch( dataType )
            {
                case DataBuffer.TYPE_BYTE:
                    dbs[0] = ( (DataBufferByte)buf ).getData();
                    break;

                case DataBuffer.TYPE_INT:
                    dbs[0] = ( (DataBufferInt)buf ).getData();
                    break;

                case DataBuffer.TYPE_USHORT:
                    dbs[0] = ( (DataBufferUShort)buf ).getData();
                    break;

                default:
                    ReportViewerSupport.logError( "data type not implemented " + dataType );
                    break;

            }

        }
        else
        {
            // get the BYTES
            data = new int[n];
            dbs[0] = data;
            PixelGrabber pgb = new PixelGrabber( img, sx, sy, bw, bh, data, 0, bw );
            try
            {
                pgb.grabPixels();
            }
            catch( InterruptedException e )
            {
                ReportViewerSupport.logWarning( "metafile: pixel greabbing interrupted" );
                return null;
            }
            if( ( pgb.getStatus() & java.awt.image.ImageObserver.ABORT ) != 0 )
            {
                ReportViewerSupport.logWarning( "metafile: image fetch aborted or errored" );
                return null;
            }

            cm = pgb.getColorModel();
        }

        return cm;
    }

    /**
     * Grab the pixels of an image into dbs[0] and the transparency flag into dbs[1].
     * 
     * @param dbs
     *            image data
     * @param img
     *            source image
     * @return color model of source image
     */
    static ColorModel grabPixels( Object dbs[], Image img )
    {
        int data[];
        boolean transparent = true;

        if( img instanceof BufferedImage )
        {
            BufferedImage buffI = (BufferedImage)img;
            ColorModel cm = buffI.getColorModel();
            // Only a BufferedImage whose color model has alpha and is TRANSLUCENT is reported as
            // opaque-free. Any other image keeps the initial value, true.
            transparent = cm.hasAlpha() && cm.getTransparency() == Transparency.TRANSLUCENT;
        }

        int w = img.getWidth( ReportContext.imageObserver );
        int h = img.getHeight( ReportContext.imageObserver );

        // With forceRGB set to true, the pixels come back as int ARGB whatever the source color
        // model is, so the cast to int[] holds. Interruption and abort are only logged and do not
        // stop the method.
        PixelGrabber pgb = new PixelGrabber( img, 0, 0, w, h, true );
        try
        {
            pgb.grabPixels();
        }
        catch( InterruptedException e )
        {
            ReportViewerSupport.logWarning( "interrupted waiting for pixels!" );
        }
        if( ( pgb.getStatus() & ImageObserver.ABORT ) != 0 )
        {
            ReportViewerSupport.logWarning( "image fetch aborted or errored" );
        }
        // A negative size means the observer did not know the size yet, so the size is taken from
        // the grabber after the grab has finished.
        if( w < 0 || h < 0 )
        {
            w = pgb.getWidth();
            h = pgb.getHeight();
        }

        data = (int[])pgb.getPixels();
        if( data == null )
        {
            return null;
        }
        if( data.length != ( w * h ) )
        {
            ReportViewerSupport.logWarning( "invalid image size " + data.length );
        }
        ColorModel cm = pgb.getColorModel();

        dbs[0] = data;
        dbs[1] = new Boolean( transparent );
        return cm;
    }

    /**
     * Build bitmap palette.
     * 
     * @param icm
     *            source palette
     * @param bpp
     *            bits per plane
     * @param ncol
     *            number of colors
     * @return palette as blue, green, red and reserved bytes per color
     */
    private static byte[] buildPalette( IndexColorModel icm, int bpp, int ncol )
    {
        byte[] r = null;
        byte[] g = new byte[ncol];
        byte[] b = new byte[ncol];
        int destSize = 0;

        // The palette is sized for the full range of the bit depth: 2, 16 or 256 entries. For any
        // other depth destSize stays 0, so the array is empty and an ncol above zero would overrun
        // it.
        if( bpp == 1 )
        {
            destSize = 2;
        }
        else if( bpp == 4 )
        {
            destSize = 16;
        }
        else if( bpp == 8 )
        {
            destSize = 256;
        }

        // GDI palette
        byte[] ct = new byte[destSize * 4];

        icm.getReds( r = new byte[ncol] );
        icm.getGreens( g );
        icm.getBlues( b );
        // Each entry is written as 4 bytes in blue, green, red, reserved order, with the reserved
        // byte set to 255. For example, red (255,0,0) becomes 00 00 FF FF.
        for( int i = 0; i < ncol; i++ )
        {
            ct[4 * i] = b[i];
            ct[4 * i + 1] = g[i];
            ct[4 * i + 2] = r[i];
            ct[4 * i + 3] = (byte)255;
        }

        return ct;
    }

    // -----------------------------------------------------------------------
    /**
     * Metafile Object
     */
    abstract class MFObj
    {
        int handle;

        int typeCode;

        /*
         * return type of object without delete
         */
        final int getType()
        {
            // obj can be deleted
            return typeCode < 0 ? -typeCode : typeCode;
        }

        final void setDeleted( boolean deleted )
        {
            if( deleted )
            {
                // Math.abs keeps this idempotent: deleting twice, or undeleting an object that is
                // live, leaves the sign as asked and never flips it back.
                typeCode = -Math.abs( typeCode );
            }
            else
            {
                typeCode = Math.abs( typeCode );
            }
        }

        final boolean isDeleted()
        {
            // obj can be deleted
            return typeCode < 0 ? true : false;
        }

        abstract boolean isInUse();

        abstract void reset();

        abstract void activate();
    }

    abstract MFObj createObject( int type, int handle );

    final class MFState
    {
        Font font = getDefaultFont();

        boolean backgroundMode = true;

        int textAlign = 0;

        boolean clipEnabled = true;

        /** current color */
        Color color = Color.black;

        /** color applied at the last font selection */
        Color appliedColor = Color.black;

        int lineWidth = 1;

        int extraFlags = 0;

        int strokeFlags = 0;

        int spareValue;

        int spareFlags = 0;

        Paint paint;

        Stroke stroke;
    }

    /**
     * @param handle
     *            object handle
     */
    abstract void onSelect( int handle );

    /**
     * @param handle
     *            object handle
     */
    abstract void onDelete( int handle );

    /**
     * Call when current text color attribute is changed.
     * 
     * @param newColor
     *            new font color
     */
    abstract void onColorChange( Color newColor );

    /**
     * Emit text to metafile
     * 
     * @param px
     *            x position
     * @param py
     *            y position
     * @param text
     *            string to be drawn
     */
    abstract void emitText( int px, int py, int lx, int ly, int valign, float clipWidth, float clipHeight, int hshear,
            int s, String text );

    /**
     * Emit image
     * 
     * @param data
     *            for pixels
     * @param depth
     *            pixels deepth
     * @param iw
     *            image width
     * @param ih
     *            image height
     * @param cmap
     *            indexed palette
     * @param cmapLen
     *            palette length
     * @param bdb
     *            destination X
     * @param bh
     *            destination Y
     * @param bw
     *            destination width
     * @param bhb
     *            destination height
     * @param sx
     *            source start X
     * @param sy
     *            source start Y
     * @param sw
     *            source image width
     * @param sh
     *            source image height
     * @param noRotPrinting
     *            stretching flag
     * @param cm
     *            color model
     * @param transparent
     *            if image contains transparent alhpa map
     * @param bgColor
     *            background color
     */
    abstract void emitImage( Object data, int depth, int iw, int ih, int crast, int solidPenObj, byte[] cmap,
            int cmapLen, int bdb, int bh, int bw, int bhb, int sx, int sy, int sw, int sh, boolean noRotPrinting,
            ColorModel cm, boolean transparent, Color bgColor );

    /**
     * @return returns byte array with encoded image
     */
    public abstract byte[] toByteArray();

    /**
     * Initialize new state
     */
    protected final void resetState()
    {
        state.color = Color.cyan;
        state.paint = Color.cyan;
        state.font = getDefaultFont();
        int pen = addObject( PEN );
        int brush = addObject( BRUSH );
        int font = addObject( FONT );

        selectHandle( pen );
        selectHandle( brush );
        selectHandle( font );

        int encLevel = 3;
        // Handles are deleted from the highest down to 1; only the fourth and later deletions log
        // an error when the object is still selected, so the three objects just created and
        // selected are deleted quietly. Slot 0 is never touched.
        for( int i = objects.size() - 1; i > 0; i-- )
        {
            deleteHandle( i, encLevel <= 0 ? true : false );
            --encLevel;
        }
    }

    /**
     * Metafile features
     * 
     * @return number of objects in metafile.
     */
    protected final int getLastHandle()
    {
        // The highest handle equals the size minus one because slot 0 is the null placeholder. An
        // empty table after initObjects returns 0.
        return objects.size() - 1;
    }

    /**
     * Set a paint option
     * 
     * @param paint
     *            the paint
     * @param comp
     *            optional alpha composite applied to a color
     * @return 0 for an opaque color, 1 for a translucent color, 2 for a gradient, 3 for a texture
     */
    public final int setPaint( Paint paint, AlphaComposite comp )
    {
        int paintType = 0;
        Color color = null;

        if( paint instanceof Color )
        {
            color = (Color)paint;
            float alpha;

            // A composite alpha other than 1 scales the color's own alpha. For example, a color
            // alpha of 200 with a composite alpha of 0.5 gives 100, which makes the paint type 1.
            if( comp != null && ( alpha = comp.getAlpha() ) != 1.0F )
            {
                int al = Math.round( color.getAlpha() * alpha );
                int r = color.getRed() & 0xff;
                int g = color.getGreen() & 0xff;
                int b = color.getBlue() & 0xff;
                paint = color = new Color( r, g, b, al );
            }

            if( color.getAlpha() != 0xff )
            {
                paintType = 1;
            }
            state.color = color;
        }
        else if( paint instanceof GradientPaint )
        {
            paintType = 2;
        }
        else if( paint instanceof TexturePaint )
        {
            paintType = 3;
        }

        state.paint = paint;
        return paintType;
    }

    /**
     * Stroke option
     * 
     * @param p
     *            <code>Stroke</code>
     */
    public final void setStroke( Stroke p )
    {
        state.stroke = p;

        if( p instanceof BasicStroke )
        {
            BasicStroke stroke = (BasicStroke)p;
            // The BasicStroke width is divided by 15 and rounded. For example, 30 gives 2 and 7
            // gives 0, so widths under 7.5 become 0.
            int lwidth = Math.round( stroke.getLineWidth() / 15.0F );
            state.lineWidth = lwidth;
            updatePenStyle( stroke );
        }
    }

    public final void setBackgroundMode( boolean backgroundMode )
    {
        state.backgroundMode = backgroundMode;
    }

    private void updatePenStyle( BasicStroke stroke )
    {
        if( stroke == null )
        {
            return;
        }

        // The style bit 65536 is set whether or not the stroke is dashed, and the dash count does
        // not change it. Cap and join values are ORed into strokeFlags together with the style.
        int style = 65536;
        int dashCount = 0;
        int capType = 0;
        int joinType = 0;

        float[] dashArray = stroke.getDashArray();
        int endCap = stroke.getEndCap();
        int lineJoin = stroke.getLineJoin();

        if( dashArray != null )
        {
            dashCount = dashArray.length;
        }

        switch( endCap )
        {
            case BasicStroke.CAP_BUTT:
                capType = 512;
                break;
            case BasicStroke.CAP_SQUARE:
                capType = 256;
                break;
            default:
                capType = 0;
                break;
        }

        switch( lineJoin )
        {
            case BasicStroke.JOIN_MITER:
                joinType = 8192;
                break;
            case BasicStroke.JOIN_BEVEL:
                joinType = 4096;
                break;
            default:
                joinType = 0;
                break;
        }

        if( dashCount != 0 )
        {
            style = 65536;
        }

        state.strokeFlags = style | capType | joinType;
    }

    /**
     * State - begin rendering
     */
    public final void beginRender()
    {
        onBeginRender();
    }

    /**
     * State - end rendering
     */
    public final void endRender()
    {
        onEndRender();
    }

    /**
     * Path - move to cursor content
     * 
     * @param x
     * @param y
     */
    public final void moveTo( float x, float y )
    {
        onMoveTo( x, y );
    }

    /**
     * Path - add a line to the last point
     * 
     * @param x
     * @param y
     */
    public final void lineTo( float x, float y )
    {
        onLineTo( x, y );
    }

    /**
     * Path - add a Bezier line to the last point
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param x3
     * @param y3
     */
    public final void curveTo( float x1, float y1, float x2, float y2, float x3, float y3 )
    {
        onCurveTo( x1, y1, x2, y2, x3, y3 );
    }

    // ---------------------------- metafile draw methods ---------------------------

    /**
     * Select previously selected pen
     * 
     * @return true if the previous pen must be restored
     */
    private boolean saveSelectedPen()
    {
        // strokeFlags is cleared before a pen is saved, so the flags from the last setStroke are
        // not carried into the restored pen.
        state.strokeFlags = 0;

        boolean restorePen = false;

        if( hasSelected( PEN ) )
        {
            // savedHandles is an instance field, so the pen handle and the previous handle saved
            // here stay valid only until the next saveSelectedPen call.
            int pt = savedHandles[0] = selectObject( PEN );
            savedHandles[1] = selectHandle( pt );
            restorePen = true;
        }
        return restorePen;
    }

    private boolean saveSelectedBrush( int handles[] )
    {
        boolean restoreBr = false;

        if( hasSelected( BRUSH ) )
        {
            int pt = handles[0] = selectObject( BRUSH );
            handles[1] = selectHandle( pt );
            restoreBr = true;
        }
        return restoreBr;
    }

    /**
     * Write pen content
     */
    public final void restorePen()
    {
        // save selected pen
        boolean restorePen = saveSelectedPen();

        onRestorePen();

        if( restorePen )
        {
            restoreSelected( savedHandles[0], savedHandles[1] );
        }
    }

    /**
     * Write brush content
     */
    public final void restoreBrush()
    {
        int[] handles = new int[2];
        // save selected brush
        boolean restoreBr = saveSelectedBrush( handles );
        onRestoreBrush();
        if( restoreBr )
        {
            restoreSelected( handles[0], handles[1] );
        }

    }

    /**
     * Define draw option
     * 
     * @param clip
     *            true when clip region is active
     */
    public final void setClipEnabled( boolean clip )
    {
        onClipChange( clip );
    }

    /**
     * Emit transformation matrix
     * 
     * @param transformArray
     */
    public final void setTransform( final double[] transformArray )
    {
        onTransform( transformArray );
    }

    // -------- method implemented into child encoders

    /**
     * State - begin rendering
     */
    void onBeginRender()
    {
        // nothing
    }

    /**
     * State - end rendering
     */
    void onEndRender()
    {
        // nothing
    }

    /**
     * Path - move to cursor content
     * 
     * @param x
     * @param y
     */
    void onMoveTo( float x, float y )
    {
        // nothing
    }

    /**
     * Path - add a line to the last point
     * 
     * @param x
     * @param y
     */
    void onLineTo( float x, float y )
    {
        // nothing
    }

    /**
     * Path - add a Bezier line to the last point
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param x3
     * @param y3
     */
    void onCurveTo( float x1, float y1, float x2, float y2, float x3, float y3 )
    {
        // nothing
    }

    /**
     * Update on new pen
     */
    void onRestorePen()
    {
        // nothing
    }

    /**
     * Update on new brush
     */
    void onRestoreBrush()
    {
        // nothing
    }

    /**
     * Set clip region change
     * 
     * @param clip
     */
    void onClipChange( boolean clip )
    {
        // nothing
    }

    /**
     * Set transform
     * 
     * @param transformArray
     */
    void onTransform( final double[] transformArray )
    {
        // nothing
    }

    // -------- helper functions

    /**
     * Check equal paints
     * 
     * @param newPaint
     * @param ownPaint
     * @param ownColor
     * @param newColor
     * @return true if equal
     */
    static boolean paintEquals( Paint newPaint, Paint ownPaint, Color ownColor, Color newColor )
    {
        // Two null paints are compared by their colors. Both colors null counts as equal and is
        // logged; an own color present with no new color counts as unequal. A null new paint with
        // a non-null own paint falls through to false.
        if( newPaint == null )
        {
            if( ownPaint == null )
            {
                if( ownColor != null )
                {
                    if( newColor == null )
                    {
                        ReportViewerSupport.logError( "new color is not defined" );
                        return false;
                    }

                    return ownColor.equals( newColor );
                }

                if( newColor == null )
                {
                    ReportViewerSupport.logError( "color is not set" );
                    return true;
                }
            }
        }
        else
        {
            if( newPaint instanceof Color )
            {
                if( ownPaint instanceof Color )
                {
                    return ( (Color)newPaint ).equals( ownPaint );
                }
            }
            else if( newPaint instanceof GradientPaint )
            {
                if( ownPaint instanceof GradientPaint )
                {
                    GradientPaint gp = (GradientPaint)newPaint;
                    GradientPaint p = (GradientPaint)ownPaint;
                    // Gradients are compared only by their two points and two colors. The cyclic
                    // flag is not compared.
                    if( gp.getPoint1().equals( p.getPoint1() ) && gp.getPoint2().equals( p.getPoint2() )
                            && gp.getColor1().equals( p.getColor1() ) && gp.getColor2().equals( p.getColor2() ) )
                    {
                        return true;
                    }
                }
            }
            else if( newPaint instanceof TexturePaint )
            {
                if( ownPaint instanceof TexturePaint )
                {
                    TexturePaint tp = (TexturePaint)newPaint;
                    TexturePaint op = (TexturePaint)ownPaint;
                    // Textures are equal only when the anchor rectangles match and the image
                    // objects are equal.
                    if( tp.getAnchorRect().equals( op.getAnchorRect() ) && tp.getImage().equals( op.getImage() ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean strokeEquals( Stroke newStroke, Stroke ownStroke, int dashStyle, int lineWidth, int endCap, int lineJoin,
            int ownEndCap, int ownLineJoin )
    {
        if( newStroke == null )
        {
            if( ownStroke == null )
            {
                // When both strokes are null, the result depends only on these pairwise
                // comparisons of the int arguments.
                return dashStyle == lineWidth && endCap == lineJoin && ownEndCap == ownLineJoin;
            }
            else
            {
                ReportViewerSupport.logError( "stroke was not set" );
                return false;
            }
        }
        else
        {
            if( ownStroke == null )
            {
                ReportViewerSupport.logError( "new stroke is not defined" );
                return false;
            }

            if( newStroke instanceof BasicStroke && ownStroke instanceof BasicStroke )
            {
                BasicStroke bs = (BasicStroke)newStroke;
                BasicStroke op = (BasicStroke)ownStroke;

                if( bs.getLineWidth() != op.getLineWidth() )
                {
                    return false;
                }

                if( bs.getDashPhase() != op.getDashPhase() )
                {
                    return false;
                }

                // A null dash array and an empty one are treated alike. A dashed stroke never
                // equals an undashed one.
                float dash[] = bs.getDashArray();
                float dash1[] = op.getDashArray();
                if( dash != null && dash.length != 0 )
                {
                    if( dash1 == null || dash.length == 0 )
                    {
                        return false;
                    }

                    if( dash.length != dash1.length )
                    {
                        return false;
                    }

                    for( int i = 0; i < dash.length; i++ )
                    {
                        if( dash[i] != dash1[i] )
                        {
                            return false;
                        }
                    }
                }
                else if( dash1 != null && dash1.length > 0 )
                {
                    return false;
                }

                if( bs.getEndCap() != op.getEndCap() )
                {
                    return false;
                }

                if( bs.getLineJoin() != op.getLineJoin() )
                {
                    return false;
                }

                if( bs.getMiterLimit() != op.getMiterLimit() )
                {
                    return false;
                }
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * @return the default font
     */
    static Font getDefaultFont()
    {
        return defaultFont;
    }
}
