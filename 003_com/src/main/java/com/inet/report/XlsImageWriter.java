package com.inet.report;

import com.inet.report.encode.PngEncoder;
import com.inet.report.util.BinaryWriter;
import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * class creates OLE data for excel images
 */
public class XlsImageWriter implements Serializable
{

    /** debug switch */
    private static final boolean DEBUG_XLSImageStorage = false;

    /** in this "magical" tag BLIP must end as stated in Microsoft excel specification */
    private static final int    BSE_TAG             = 0xFF;

    // constants stored inside blip records
    /** usage flag */
    private static final int    USAGE               = 0x00;
    /** sub record size, used internally (not part of specification) */
    private static final int    CB_NAME             = 0;

    /** this unused marker is needed for each BLIP that appears in a BStoreContainer or DggContainer */
    private static final int    UNUSED              = 0;

    /** flag to check if obj id of an image was assigned */
    private static final int    UNDEFINED_OBJ_ID    = -1;

    /**
     * Colors of the split menu. There is no way to get the colors from escher, so they are set by
     * hand. There are 4 colors which are responsible for:
     * <ul>
     * <li>
     * Expand </li>
     * <li>
     * Axis </li>
     * <li>
     * Labels </li>
     * <li>
     * Selection line </li>
     * </ul>
     */
    private int[]               splitMenuColors     = new int[] {
            0x0800000D,
            0x0800000C,
            0x08000017,
            0x100000F7    };
    /**
     * utility classes holds EscherProperty records
     */
    private Vector<EscherProperty>     properties;
    /**
     * utility classes holds images related to pictures in sheets
     */
    private HashMap<Image,BlipEntry>   imageEntries;
    /**
     * utility classes records shapes related to each image placed in current sheet
     */
    private Vector<BlipBlock>          blipBlocks;
    /**
     * utility classes drawings, 1 per sheet
     */
    private Vector<PictureDrawing>     sheets;
    /** last free blip</br> */
    private int                 lastBlipId;

    /**
     * column widths of the sheet
     */
    private int[]               columnWidths;

    /**
     * supported pictures type, used for utility class
     */
    enum ImageFormat
    {
        PNG( 0x06, 0x6E0 ), JPG( 0x05, 0x462 );
        private ImageFormat( int blipType, int secondarycode )
        {
            this.blipType = blipType;
            this.secondaryCode = secondarycode;
        }

        int getBlipType()
        {
            return blipType;
        }

        int getSecondaryCode()
        {
            return secondaryCode;
        }

        private final int blipType;

        private final int secondaryCode;
    }

    /**
     * creates image writer that operates on 1 sheet
     * @param columnWidths column widths of the sheet
     */
    XlsImageWriter( int[] columnWidths )
    {
        super();
        this.columnWidths = columnWidths;
        this.imageEntries = new HashMap<Image,BlipEntry>();
        // The default properties are added once per writer and shared by the single OPT record.
        addDefaultProperties();
    }

    /**
     * add image to a current sheet
     * @param image the image to be encoded and added
     * @param format describe the type of image
     * @return index of an image to be able to find the same <code>Image</code>
     */
    private int addImage( Image image, ImageFormat format )
    {
        // The same Image object reuses its existing entry and only raises its reference count, so
        // each distinct image is stored once.
        BlipEntry blip = imageEntries.get( image );
        if( blip == null )
        {
            // add image
            byte[] bytes = PngEncoder.encodePng( image );

            // The index is taken before insertion and entries are never removed, so indices are
            // always dense from 0 to size-1. The lookups by index in computeBlipSizes and
            // buildBlipStore rely on this to find every entry.
            int pos = imageEntries.size();
            blip = new BlipEntry( format, pos, bytes );

            imageEntries.put( image, blip );
        }
        else
        {
            blip.incrementRefCount();
        }
        return blip.index;
    }

    /**
     * is called at the end of processing the object. writes blip records into given binary writer
     * @param writer system output binary writer. Adds extra Continue records when the data exceeds
     *          8224 bytes
     */
    void writeImageData( BinaryWriter writer )
    {
        final int numBlipRecords = imageEntries.size();
        // With no images, no MSODRAWINGGROUP record is written at all.
        if( numBlipRecords == 0 )
        {
            BaseUtils.warning( "xls export: no images saved" );
            return;
        }

        int[] records = new int[numBlipRecords];
        int[] bitmaps = new int[numBlipRecords];

        Collection<BlipEntry> entries = imageEntries.values();

        int allBlips = computeBlipSizes( numBlipRecords, records, bitmaps, entries );

        BinaryWriter propertiesWriter = buildPropertiesRecord();

        // compute bstore content size in bytes
        int numBlipBlocks = blipBlocks.size();
        // container + record + three ints
        final int dggSize = 16 + numBlipBlocks * 2 * 4;

        // Four colors of 4 bytes each give 16 bytes.
        final int colorsSize = splitMenuColors.length * 4;

        // The three 8s are the headers of the Dgg, BstoreContainer and split-colors records.
        // allBlips already includes every BSE header, and the properties writer holds its own OPT
        // header. The result is the body size of the outer DggContainer.
        final int tempSize = 8 + dggSize + 8 + allBlips
                + propertiesWriter.size() + 8 + colorsSize;

        // build blipstore
        BinaryWriter wr = buildBlipStore( numBlipRecords,
                                          records,
                                          bitmaps,
                                          entries,
                                          allBlips,
                                          propertiesWriter,
                                          numBlipBlocks,
                                          dggSize,
                                          colorsSize,
                                          tempSize );

        final int size = wr.size();
        int offset = 0;
        int len = size;
        while( len > 0 )
        {
            // Each record body is capped at 8224 bytes. For example, 20000 bytes of blip store go
            // out as 8224 + 8224 + 3552: the first chunk under MSODRAWINGGROUP and the rest as
            // CONTINUE records, each preceded by its own id and length.
            int l = Math.min( len, 8224 );
            if( offset == 0 )
            {
                // MSODRAWINGGROUP record
                writer.writeShort( 235 );
            }
            else
            {
                // CONTINUE record
                writer.writeShort( 60 );
            }
            writer.writeShort( l );
            wr.writeRangeTo( writer, offset, l );
            offset += l;
            len -= l;
        }
        wr = null;

    }

    /**
     * updates binary writer wr with xls "blip store" data
     * @param numBlipRecords number of blip records
     * @param records blip record sizes in bytes
     * @param bitmaps sizes of the image data records in bytes
     * @param entries collection of images stored by image utility object
     * @param allBlips all records sizes sum
     * @param propertiesWriter binary writer of properties
     * @param numBlipBlocks number of blip blocks
     * @param dggSize dgg container size in bytes
     * @param colorsSize size of the color records in bytes
     * @param tempSize temporary full size
     * @return binary writer which contains blip store data
     */
    private BinaryWriter buildBlipStore( final int numBlipRecords,
                                         int[] records,
                                         int[] bitmaps,
                                         Collection<BlipEntry> entries,
                                         final int allBlips,
                                         BinaryWriter propertiesWriter,
                                         int numBlipBlocks,
                                         final int dggSize,
                                         final int colorsSize,
                                         final int tempSize )
    {
        // The extra 8 bytes hold the DggContainer's own header, which tempSize does not count.
        BinaryWriter wr = new BinaryWriter( 8 + tempSize );

        int imagesPos = 0;
        int blipRecPos = 0;
        int recPos;
        int blipPos = 0;
        int blipSize = 0;
        int numSpidsUsed = 0;

        /* curr *image* data */
        BlipEntry b = null;
        // this record will contain 4 records
        imagesPos += new EscherRecordHeader( EscherRecordHeader.EscherRecordType.DggContainer, tempSize ).writeTo( wr );

        // Dgg holds some general document data and some information about current BLIPS
        imagesPos += new EscherRecordHeader( EscherRecordHeader.EscherRecordType.Dgg, dggSize ).writeTo( wr );
        // id of shape that was last used
        wr.writeInt( lastBlipId );
        // this will always be +1 of blip block usage (1024 shapes records)
        wr.writeInt( numBlipBlocks + 1 );
        // all shapes related to images
        int numShapes = 0;
        // The shape count sums pictures over all sheets, including the placeholder shape added for
        // each first picture.
        for( int i = 0; i < sheets.size(); i++ )
        {
            PictureDrawing d = sheets.elementAt( i );
            numShapes += d.getPictureCount();
        }
        wr.writeInt( numShapes );

        // number of used drawings (from 0),
        wr.writeInt( sheets.size() );

        // blip block usage (amount of shape drawings and their ids on each sheet)
        for( int i = 0; i < blipBlocks.size(); i++ )
        {
            BlipBlock block = blipBlocks.elementAt( i );
            // imageIndex holds the drawing id passed to addBlipBlock, so drawing ids are written
            // 1-based here.
            wr.writeInt( block.imageIndex + 1 );
            wr.writeInt( block.getUsage() );
        }

        // BstoreContainer stores the image data in BLIP records
        recPos = new EscherRecordHeader( EscherRecordHeader.EscherRecordType.BstoreContainer,
                                         numBlipRecords,
                                         allBlips ).writeTo( wr );
        imagesPos = imagesPos + recPos;
        // one BSE record for each image
        for( int i = 0; i < numBlipRecords; i++ )
        {
            b = null;
            for( BlipEntry e : entries )
            {
                if( e.index == i )
                {
                    b = e;
                    break;
                }
            }
            // b is always found, because indices are dense. The BSE header carries the blip type
            // as its instance value.
            blipPos = new EscherRecordHeader( EscherRecordHeader.EscherRecordType.BSEntry,
                                              b.format.getBlipType(),
                                              records[i] ).writeTo( wr );
            imagesPos = imagesPos + blipPos;
            blipRecPos = blipRecPos + blipPos;

            wr.write( b.format.blipType );
            wr.write( b.format.blipType );

            wr.write( b.checksumBytes );
            // "a magical tag:
            wr.writeShort( BSE_TAG );
            // This is the size of the nested BLIP record including its 8-byte header.
            wr.writeInt( bitmaps[i] + 8 );

            // counts how much times blip is referenced by spids - SpContainer
            wr.writeInt( b.refCount );
            numSpidsUsed += b.refCount;

            wr.writeInt( USAGE );
            wr.write( CB_NAME );
            // PADDING
            wr.write( UNUSED );
            wr.write( UNUSED );
            wr.write( UNUSED );

            // write BLIP
            blipPos = new EscherRecordHeader( EscherRecordHeader.EscherRecordType.BLIP_PNG,
                                              bitmaps[i] ).writeTo( wr );
            blipRecPos = blipRecPos + blipPos;
            imagesPos = imagesPos + blipPos;

            wr.write( b.checksumBytes );
            wr.write( BSE_TAG );
            wr.write( b.data );
            // The image bytes are released once written, so computeBlipSizes and buildBlipStore
            // can run only once per writer. A second call would fail on the null data.
            b.data = null;

        }

        /* end of BSTORE container */

        /* properties */
        propertiesWriter.writeTo( wr );
        propertiesWriter = null;

        // colors seem to be needed but have no effect on selection color so they are set by hand
        recPos = new EscherRecordHeader( EscherRecordHeader.EscherRecordType.SPLITMENUCOLORS,
                                         splitMenuColors.length,
                                         colorsSize ).writeTo( wr );
        imagesPos = imagesPos + recPos;
        for( int i = 0; i < splitMenuColors.length; i++ )
        {
            wr.writeInt( splitMenuColors[i] );
        }
        /* end of DGG CONTAINER */
        return wr;
    }

    /**
     * computes size of blip records and image data, fills information in given arrays
     * @param numBlipRecords number of blip records
     * @param records blip record sizes in bytes
     * @param bitmaps sizes of the image data records in bytes
     * @param entries collection of images stored by image utility object
     * @return allBlips all records sizes sum
     */
    private int computeBlipSizes( final int numBlipRecords, int[] records, int[] bitmaps, Collection<BlipEntry> entries )
    {
        BlipEntry b = null;
        int allBlips = 0;
        for( int i = 0; i < numBlipRecords; i++ )
        {
            b = null;
            for( BlipEntry e : entries )
            {
                if( e.index == i )
                {
                    b = e;
                    break;
                }
            }
            // An index that has no entry keeps size 0 in both arrays.
            if( b == null )
            {
                continue;
            }
            // 17 is the 16 checksum bytes plus the one-byte tag written before the image data. It
            // must match what buildBlipStore writes, or the record lengths are wrong.
            bitmaps[i] = 17 + CB_NAME + b.data.length;

            // img header + flags + max image usage
            records[i] = 44 + bitmaps[i];
            allBlips += 8 + records[i];
        }
        return allBlips;
    }

    /**
     * <code>BlipEntry</code> is a data holder class for properties of images stored in sheet. First
     * field tells what image format can this object hold (png, jpg), index tells its position in
     * the image list, checksum is a 16byte checksum of data, data is image data and refCount tells how
     * many times this picture occurs in a sheet
     */
    private static class BlipEntry
    {
        private BlipEntry( ImageFormat format, int index, byte[] data )
        {
            super();
            this.format = format;
            this.index = index;
            this.data = data;

            // calculate checksum
            Adler32 adler = new Adler32();
            adler.update( this.data );
            long value = adler.getValue();
            // Only the first 8 of the 16 checksum bytes are set in this loop. The remaining bytes
            // stay zero.
            int len = 8;
            for( int i = 0; i < len; i++ )
            {
                value = value >> i * 8;

                checksumBytes[i] = (byte)( value & 0xFF );
            }
        }

        private void incrementRefCount()
        {
            refCount++;
        }

        private ImageFormat format;
        /** checksum of the image data */
        private byte[] checksumBytes = new byte[16];
        /** binary image data */
        private byte[] data;
        /** counts how many shapes refer to this picture */
        private int refCount = 1;
        /** blip index from 0 - position in the image list */
        private int index;
    }

    /**
     * adds a picture to the given drawing; a new blip block is created when the current one is full (1024 blips)
     * @param image the image to be encoded and added
     * @param format describe the type of image
     * @param drawing drawing of the sheet currently processed
     * @param properties current object properties list
     * @return returns object id - the value which will be assigned to SpContainer
     */
    int addPicture( Image image, ImageFormat format, PictureDrawing drawing, ArrayList<EscherProperty> properties )
    {
        // returns index in blipEntry array
        int blipIndex = addImage( image, format );
        // tells how many *image shapes per current ADM container*
        int imageObjId = drawing.getPictureCount();
        int blockIndex = drawing.getFirstShapeId();
        int drawNum = UNDEFINED_OBJ_ID;
        if( blockIndex != UNDEFINED_OBJ_ID )
        {
            drawNum = blipBlocks.elementAt( blockIndex ).allocateBlipId();
        }
        // A new block is needed when the drawing has none yet or its current block has 1024 ids in
        // use. The drawing then points at the new block.
        if( drawNum == UNDEFINED_OBJ_ID )
        {
            BlipBlock block = addBlipBlock( drawing.getDrawingId() );
            blockIndex = block.blockIndex;
            drawing.setFirstShapeId( blockIndex );

            drawNum = block.allocateBlipId();

            // first picture on this sheet
            if( imageObjId == 0 )
            {
                // first shape on this sheet goes ad ADM with id = 0 and object id = 1
                // this is not documented! not changing any of these values forces
                // excel to lay shapes on invisible layer
                drawing.addEmptyPicture( drawNum );

                imageObjId++;
                drawNum++;
                // increment number of pictures in this block
                block.incrementUsage();
            }
        }
        // This is the first free shape id after this picture. It is written into the Dgg record.
        lastBlipId = drawNum + 1;
        drawing.addPicture( imageObjId, blipIndex, drawNum, properties );

        // Usage must rise for every picture so the next allocateBlipId returns the next id in this
        // block.
        blipBlocks.elementAt( blockIndex ).incrementUsage();

        return imageObjId;
    }

    /**
     * set default for properties field
     */
    private void addDefaultProperties()
    {
        EscherProperty p = null;
        // this is needed in order that text does not overflow filled drawings
        {
            int value = 0x80008;
            try
            {
                p = new EscherProperty( EscherProperty.EscherPropertyId.FIT_TEXT_TO_SHAPE, value, null );
                addProperty( p );
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

        final int startId = 0x08000041;
        {
            int value = (int)( startId ); // sys color
            try
            {
                p = new EscherProperty( EscherProperty.EscherPropertyId.FILL_COLOR, value, null );
                addProperty( p );
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

        // border
        {
            // The line color is one below the fill color, 0x08000040.
            int value = (int)( startId - 1 ); // sys color
            try
            {
                p = new EscherProperty( EscherProperty.EscherPropertyId.LINE_COLOR, value, null );
                addProperty( p );
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

    }

    /**
     * inserts new property at proper position, sorted by id
     * @param property the property to add
     */
    private void addProperty( EscherProperty property )
    {
        if( this.properties == null )
        {
            this.properties = new Vector<EscherProperty>();
        }
        boolean added = false;
        int id = property.getId();

        for( int i = 0; i < properties.size(); i++ )
        {
            // The strict comparison keeps the list sorted by ascending id, and a property whose id
            // already exists goes after the existing one. The OPT record is written in this order.
            if( id < ( properties.elementAt( i ) ).getId() )
            {
                this.properties.insertElementAt( property, i );
                added = true;
                break;
            }
        }
        if( !added )
        {
            this.properties.addElement( property );
        }
    }

    /**
     * export properties as single record
     * @return BinaryWriter which contains properties
     */
    private BinaryWriter buildPropertiesRecord()
    {
        final BinaryWriter writer = new BinaryWriter();
        final int numberOfProperties = properties.size();

        boolean complex = false;
        int propertiesSize = 0;

        for( EscherProperty p : properties )
        {
            propertiesSize += p.getLength();
            if( p.isComplex() )
            {
                complex = true;
            }
        }
        final EscherRecordHeader propHeader = new EscherRecordHeader( EscherRecordHeader.EscherRecordType.OPT,
                                                                      numberOfProperties,
                                                                      propertiesSize );
        propHeader.writeTo( writer );

        /* properties */
        BinaryWriter complexData = null;
        if( complex )
        {
            complexData = new BinaryWriter();
        }

        for( int i = 0; i < numberOfProperties; i++ )
        {
            properties.elementAt( i ).writeTo( writer, complexData );
        }
        // Complex property data follows all fixed-size property entries in the record.
        if( complexData != null )
        {
            complexData.writeTo( writer );
            complexData = null;
        }
        return writer;
    }

    /**
     * class holds ADM record data - information about shapes available in xls at disposal
     */
    private static class BlipBlock
    {
        // xls format specific
        private static final int MAXSIZE = 1024;

        BlipBlock( int blockIndex, int imageIndex )
        {
            super();
            this.blockIndex = blockIndex;
            this.imageIndex = imageIndex;
        }

        /**
         * returns the next free blip id of this block or UNDEFINED_OBJ_ID if the block is full
         */
        private int allocateBlipId()
        {
            int blipId = UNDEFINED_OBJ_ID;
            if( this.usage < MAXSIZE )
            {
                // blips belong to specific ADM block
                blipId = 1024 * ( blockIndex + 1 );
                blipId = blipId + usage;
            }

            return blipId;
        }

        private int getUsage()
        {
            return usage;
        }

        /**
         * counts how many drawings are in a single ADM block
         */
        private void incrementUsage()
        {
            this.usage++;
        }

        private int blockIndex;
        private int imageIndex;
        private int usage;
    }

    /**
     * adds blip record to current list of blip blocks related to drawing #
     * @param drawingId drawing identifier (number)
     * @return BlipBlock marker of blips related to current drawing id
     */
    private BlipBlock addBlipBlock( int drawingId )
    {
        if( blipBlocks == null )
        {
            blipBlocks = new Vector<BlipBlock>();
        }
        BlipBlock block = new BlipBlock( blipBlocks.size(), drawingId );
        blipBlocks.add( block );
        return block;
    }

    /**
     * add sheet drawing
     * @return drawing
     */
    PictureDrawing addSheet()
    {
        if( sheets == null )
        {
            sheets = new Vector<PictureDrawing>();
        }
        // Drawing ids are sequential from 0 and equal each drawing's position in sheets.
        int drawingId = sheets.size();
        PictureDrawing drawing = new PictureDrawing( drawingId, columnWidths );
        sheets.add( drawing );
        return drawing;
    }

    static byte[] encodeString( String str )
    {
        BinaryWriter wr = new BinaryWriter();
        for( int i = 0; i < str.length(); i++ )
        {
            // Each char is written as one 16-bit unit, followed by a 16-bit zero terminator. For
            // example, "ab" becomes 6 bytes.
            wr.writeShort( ( short )str.charAt( i ) );
        }
        wr.writeShort( (short)0 );

        byte[] data = wr.toByteArray();
        try
        {
            wr.close();
        }
        catch( Throwable e )
        {
        }
        wr = null;
        return data;
    }
}
