/*
 * Parses a TrueType or OpenType font file, or a TrueType collection holding several sub-fonts, and
 * builds one FontFactory per sub-font that passes the embedding and cmap checks. The constructor
 * opens the file, readFontDirectory fills parallel per-font arrays (indexed by font index) with
 * table positions, names, embedding flags, Unicode ranges and family classes, and
 * createFontFactories then turns that data into factories. All file reading happens inside the
 * constructor, because the finally block closes the file and nulls the field. After construction,
 * package and public accessors hand the table offsets, lengths, checksums and cmap choices to
 * FontFactory and related classes. Byte-array input is first written to a temporary file and then
 * read through the same path-based code.
 */
package com.inet.font.truetype;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.font.CharGlyphMap;
import com.inet.font.FontFamily;
import com.inet.font.FontUtils;
import com.inet.font.unicode.UnicodeBlockHandler;
import com.inet.font.unicode.UnicodeBlockOnePointChecker;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.logging.LogManager;

import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.SuppressFBWarnings;

public class FontCollection
{
    /**
     * Tag bytes compared against offset 0 of the first buffer to recognise a collection header.
     */
    private static final byte[] ttcTag = FontUtils.getBytes( "ttcf" );
    /**
     * Smallest byte count the first read may return; readFontDirectory rejects anything shorter
     * before parsing any header.
     */
    private static final int FONT_HEADER_MIN_SIZE = 32;

    /**
     * Returns null instead of throwing when the collection could not be read or produced no
     * factory list.
     */
    public static FontFactory[] getFontFactories( final String fontPath )
    {
        return readFontFactories( fontPath, false );
    }

    private static FontFactory[] readFontFactories( final String fontPath, final boolean deleteOnFinalize )
    {
        try
        {
            FontCollection fontCollection = new FontCollection( fontPath, false );
            List<FontFactory> list = fontCollection.factories;
            // factories stays null when the constructor returned early or logged an exception
            // before createFontFactories ran, so callers get null rather than an empty array.
            if( list == null )
            {
                return null;
            }
            FontFactory[] ff = new FontFactory[list.size()];
            return list.toArray( ff );
        }
        catch( Exception e )
        {
            // Any exception from construction or array copying is logged to the Reporting logger
            // and ends in a null result.
            LogManager.getLogger( "Reporting" ).error( e );
        }
        return null;
    }

    /**
     * Writes the bytes to a uniquely named .ttf file in the cache directory and parses that file,
     * because the parser works on a RandomAccessFile path. A directory that cannot be created only
     * causes a warning; createTempFile then decides whether an IOException reaches the caller.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    public static FontFactory[] getFontFactories( final byte[] bytes ) throws IOException
    {
        File tempDir = HardDiskExternalDataWriterFactory.getDefaultDir();
        if( !tempDir.isDirectory() && !tempDir.mkdirs() )
        {
            LogManager.getLogger( "Reporting" ).warn(
                    "Unable to create temp '" + tempDir + "'folder for fonts. Font embedding in PDF files may be incorrect." );
        }
        File tempFile = File.createTempFile( "FontPool_TTFont", ".ttf", tempDir );
        BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( tempFile ) );
        out.write( bytes );
        // Closing flushes the buffered stream, so the whole font is on disk before the parser
        // opens the file.
        out.close();
        String tmpPath = tempFile.getAbsolutePath();
        // The temporary file is registered for deletion at shutdown, so it does not outlive the
        // process.
        ShutdownManager.deleteOnShutdown( tmpPath );

        return readFontFactories( tmpPath, true );
    }

    /**
     * Deletes the font file when this instance owns it, which only matters for temporary copies.
     */
    @Override
    protected void finalize()
    {
        if( deleteOnFinalize )
        {
            ShutdownManager.delete( fontPath );
        }
    }

    private String fontPath;

    /**
     * <code><b>true</b></code> means the font file should be deleted on finalize.
     */
    private boolean deleteOnFinalize;

    /**
     * Null until createFontFactories runs. Sub-fonts that fail the embedding or cmap checks add no
     * entry, so list positions need not match font indexes.
     */
    private List<FontFactory> factories;

    /**
     * Per font, the unique family-name strings (name ID 1) in the order they were read;
     * familyNameIndex and localizedFamilyIndex point into these arrays.
     */
    private String[][] familyNames;

    /**
     * Per font, the unique full names (name ID 4), plus each family name that no full name
     * contains.
     */
    private String[][] fullNames;

    /**
     * Scratch lists for the sub-font being read. They are emptied before and after each name table
     * and set to null once the directory has been read.
     */
    private StringList familyNameList = new StringList();

    private StringList fullNameList = new StringList();

    /**
     * Whether family name or full name should be used
     */
    private boolean nonStandardStyle;

    /**
     * Unique Postscript name.
     */
    private String postscriptName;

    /**
     * Set true by readFontDescription when the OS/2 fsType short is not exactly 2.
     * createFontFactories builds factories only for fonts where this is true.
     */
    private boolean[] restrictedEmbedding;

    /**
     * Start offset of each sub-font's offset table, taken from the collection header; stays null
     * for a single-font file.
     */
    private int[] ttcOffsets;

    /**
     * Stays 1 for a single font and is replaced by the header count for a collection.
     */
    private int fontCount = 1;

    private boolean isTtc;

    private static final int BUFFER_SIZE0 = 1024;

    private static final String STANDARD_ENCODING = "ISO-8859-1";

    /**
     * Bit flags that readCmapFlags ORs together. CMAP0_0 and CMAP0_3 share the value 2, so both
     * Unicode-platform encodings set the same bit.
     */
    private static final int CMAP3_0 = 1;

    private static final int CMAP0_0 = 2;

    private static final int CMAP0_3 = 2;

    private static final int SYMBOLIC_CODE_RANGE = 4;

    /**
     * For each sub-font, checks the embedding flag, picks a base family name and an optional
     * localized one, reads the style, and builds a FontFactory only when the cmap offers a usable
     * subtable. The readers it calls use fontFile, so it must run while the file is still open
     * inside the constructor.
     */
    private void createFontFactories()
    {
        factories = new ArrayList<>();

        for( int fontIndex = 0; fontIndex < fontCount; fontIndex++ )
        {
            if( !restrictedEmbedding[fontIndex] )
            {
                // Fonts without usable full names are skipped silently; the others are skipped
                // with an info log.
                if( fullNames == null || fullNames.length == 0 || fontIndex >= getFullNames().length || getFullNames()[fontIndex] == null
                        || getFullNames()[fontIndex].length == 0 )
                {
                    continue;
                }
                LogManager.getApplicationLogger().info( "font " + getFullNames()[fontIndex][0] + " is not licensed for embedding" ); //$NON-NLS-1$ //$NON-NLS-2$ 
                continue;
            }

            // nonStandardStyle is a collection-wide field. Once any primary-language face name
            // outside the standard style list has been seen, the full names serve as base family
            // names for every sub-font.
            String[][] names = nonStandardStyle ? fullNames : familyNames;

            // familyNameIndex points into familyNames, while names may be fullNames, so an index
            // of -1 or one past the end of the chosen array falls back to 0. Example: index 2 with
            // only two full names gives 0.
            int familyNameIdx = familyNameIndex[fontIndex] != -1 ? familyNameIndex[fontIndex] : 0;
            if( familyNameIdx >= names[fontIndex].length )
            {
                familyNameIdx = 0;
            }

            String baseFamilyName = names[fontIndex][familyNameIdx];

            String lFontFamilyName;

            // A localized family name exists only when addNameRecord found a record in one of the
            // default-locale language IDs; otherwise the FontFamily gets null.
            lFontFamilyName = ( localizedFamilyIndex[fontIndex] != -1 ) //
                    ? familyNames[fontIndex][localizedFamilyIndex[fontIndex]] //
                    : null;

            FontFamily lFontFamily = new FontFamily( lFontFamilyName, baseFamilyName );
            lFontFamily.setEmbedded( true );
            lFontFamily.setFamilyClass( familyClasses[fontIndex] );
            lFontFamily.setFontRank( FontUtils.getFontRank( baseFamilyName ) );
            lFontFamily.setType1( isType1() );
            lFontFamily.setProblematic( problematic );

            // Reset before each font because readFontStyle only ORs bits into fontStyle.
            fontStyle = java.awt.Font.PLAIN;
            readFontStyle( fontIndex );
            if( fontStyle != java.awt.Font.PLAIN )
            {
                int familyNamesCount = fullNames[fontIndex].length;
                // Clamps the index to the last full name. Example: familyNameIdx 3 with two full
                // names gives lang 1.
                int lang = familyNamesCount > familyNameIdx ? familyNameIdx : familyNamesCount - 1;
                String lFaceName = fullNames[fontIndex][lang];
                lFontFamily.setStyle( fontStyle );
                lFontFamily.setFaceName( lFaceName );
            }

            // One-element out parameter; readCmapSubTables fills it only when a format 12 subtable
            // exists under platform 3 encoding 10, otherwise it stays null.
            CharGlyphMap[] cgm = new CharGlyphMap[1];
            if( readCmapSubTables( fontIndex, cgm ) )
            {
                FontFactory factory = new FontFactory( lFontFamily, fontStyle, fullNames[fontIndex], this, fontIndex, familyNames[fontIndex] );
                // The symbolic result is cached per font by checkFontData, so repeated factories
                // for the same index do not reread the cmap.
                factory.setSymbolic( checkFontData( fontIndex ) );
                factories.add( factory );

                // The four OS/2 Unicode range words choose candidate blocks, and the handler
                // checks them against the glyph map before the blocks are stored on the family.
                UnicodeCharBlockGroupList uCharBlockGroupList = UnicodeCharBlockGroupList.getUnicodeCharBlockGroupList( unicodeRanges[fontIndex] );
                CharGlyphMap charGlyphMap = cgm[0];

                UnicodeBlockOnePointChecker charChecker = new UnicodeBlockOnePointChecker( charGlyphMap );
                UnicodeBlockHandler blockHandler = new UnicodeBlockHandler( uCharBlockGroupList, charChecker );

                ArrayList lBlockList = new ArrayList<>();

                blockHandler.handle( uCharBlockGroupList, lBlockList );

                lFontFamily.setUnicodeCharBlocks( lBlockList );
            }
        }
    }

    private String[][] tableNames;

    /**
     * NOT_INITIATED (-1) marks absent tables, unset name indexes and unset ranks; UNDEFINED (0) is
     * the neutral start value for positions and name ranks.
     */
    private static final int NOT_INITIATED = -1;

    private static final int UNDEFINED = 0;

    /**
     * Rank values returned by getCmapHeaderLength and used to choose family names: MS Unicode 8
     * beats MS Symbol 6, which beats Unicode or Macintosh 4, which beats anything else at 0.
     */
    private static final int MAC_APPLE = 4;

    private static final int WIN_SYMBOL = 6;

    private static final int WIN_UNICODE = 8;

    /**
     * Index of the preferred family name in the family names of each font
     */
    private int[] familyNameIndex;

    /**
     * Highest rank accepted so far for the current sub-font's family name; resetFamilyRanks clears
     * it after each font.
     */
    private int familyNameRank = NOT_INITIATED;

    /**
     * Windows language ID for US English. A language ID of 0 counts as primary as well.
     */
    private static final int BASE_LANGUAGE_ID = 1033;

    /**
     * Per font, the index into familyNames of the best family name in a default-locale language,
     * or -1 when none was found.
     */
    private int[] localizedFamilyIndex;

    private int localizedFamilyRank = NOT_INITIATED;

    /**
     * Ranges of unicodes. <p> The range is from 0 to 127 <br>
     */
    private int[][] unicodeRanges;

    /**
     * Records the path and the delete flag, opens the file, reads the directory and builds
     * factories, then closes the file in finally. Exceptions are logged rather than thrown, which
     * can leave factories null or partly filled.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    FontCollection( final String pFontPath, final boolean pFinalizeDelete ) throws FileNotFoundException, IllegalStateException, UnsupportedOperationException
    {
        setFontPath( pFontPath );
        deleteOnFinalize = pFinalizeDelete;

        try
        {
            fontFile = new RandomAccessFile( getFontPath(), "r" ); //$NON-NLS-1$

            if( readFontDirectory() )
            {
                // A CFF-based font that java.awt rejects as problematic gets no factories, so
                // factories stays null.
                if( isType1() && FontUtils.isProblematicFont( Font.createFont( Font.TRUETYPE_FONT, new File( pFontPath ) ) ) )
                {
                    // problematic Type1 fonts get no factories
                    return;
                }
                createFontFactories();
                if( isType1() && FontUtils.isProblematicFont( Font.createFont( Font.TRUETYPE_FONT, new File( pFontPath ) ) ) )
                {
                    problematic = true;
                }
            }
        }
        catch( Exception exept )
        {
            LogManager.getLogger( "Reporting" ).error( "Error by processing the font file '" + pFontPath + "':" ); //$NON-NLS-1$ //$NON-NLS-2$ 
            LogManager.getLogger( "Reporting" ).error( exept ); //$NON-NLS-1$ 
        }
        finally
        {
            // Closing is attempted even when the file never opened; the resulting exception is
            // caught and ignored.
            try
            {
                fontFile.close();
                fontFile = null;
            }
            catch( Throwable e )
            {
                // ignore
            }
        }
    }

    private RandomAccessFile fontFile;

    /**
     * Holds the first bytes of the file (up to BUFFER_SIZE0). readBufferInt parses the collection
     * header from it, not from the file.
     */
    private byte[] buffer = new byte[BUFFER_SIZE0];

    /**
     * Indexes of table in TTC <p> The first index is the font index, the second index is the index into <code>entriesOffsets</code>
     */
    private int[][] tableIndexes;

    /**
     * Per-font directory indexes of individual tables. The cmap to CFF arrays are preset to -1 so
     * a missing table is detectable; the getters return these arrays themselves.
     */
    private int[] cmapTableIndex;

    private int[] headTableIndex;

    private int[] hheaTableIndex;

    private int[] hmtxTableIndex;

    private int[] maxpTableIndex;

    private int[] nameTableIndex;

    private int[] os2TableIndex;

    private int[] postTableIndex;

    private int[] cvtTableIndex;

    private int[] fpgmTableIndex;

    private int[] glyfTableIndex;

    private int[] locaTableIndex;

    private int[] prepTableIndex;

    private int[] kernTableIndex;

    private int[] cffTableIndex;

    private int[] dsigTableIndex;

    private int[] gdefTableIndex;

    private int[] gposTableIndex;

    private int[] gsubTableIndex;

    private int[] ltshTableIndex;

    private int[] gaspTableIndex;

    private int[] hdmxTableIndex;

    /**
     * Per font and per directory entry, the table's absolute file offset, its length and its
     * checksum, as read from the 16-byte table records.
     */
    private int[][] entriesOffsets;

    private int[][] entriesLengths;

    private int[][] entriesCheckSums;

    /**
     * Computed once when the class loads, from the JVM default locale; these IDs decide which name
     * records count as secondary-language names.
     */
    private static IntList defaultLanguageIds = FontLanguageID.getWindowsLanguageIds( Locale.getDefault() );

    /**
     * Scratch style bits for the font being processed; readFontStyle ORs into it and
     * createFontFactories resets it.
     */
    private int fontStyle;

    /**
     * Together with fontDataChecked, this memoizes checkFontData per font index.
     */
    private boolean[] fontDataValid;

    private boolean[] fontDataChecked;

    private CmapSubTableList[] cmapSubTables;

    private String[] familyClasses;

    /**
     * Collection-wide flag set when any sub-font has a CFF table, and it changes the tableIndexes
     * order for fonts read after that point.
     */
    private boolean type1;

    private boolean problematic;

    /**
     * Reads the header from the buffer, sizes every per-font array to fontCount, and for each
     * sub-font reads the table directory, names and OS/2 data. Read errors on the first block
     * become IllegalStateException, and unknown versions also throw, which abandons the whole
     * file.
     */
    private boolean readFontDirectory() throws IllegalStateException, UnsupportedOperationException
    {
        int pos = NOT_INITIATED;
        int fileLength = NOT_INITIATED;
        try
        {
            pos = UNDEFINED;
            fileLength = fontFile.read( buffer, 0, BUFFER_SIZE0 );
            if( fileLength < FONT_HEADER_MIN_SIZE )
            {
                LogManager.getApplicationLogger().error( "invalid font size: " + fileLength + "< " + FONT_HEADER_MIN_SIZE ); //$NON-NLS-1$ //$NON-NLS-2$ 
                return false;
            }
        }
        catch( Throwable e )
        {
            throw new IllegalStateException( e.getMessage() );
        }

        // The .ttc extension forces collection handling, so a .ttc file without the tag is
        // rejected instead of being read as a single font.
        if( getFontPath().toLowerCase().endsWith( ".ttc" ) || TTFont.checkTag( buffer, UNDEFINED, ttcTag, true ) ) //$NON-NLS-1$
        {
            isTtc = true;
            if( !TTFont.checkTag( buffer, UNDEFINED, ttcTag, true ) )
            {
                throw new IllegalStateException( "invalid ttc file name " ); //$NON-NLS-1$
            }
            // Collection header layout: tag at 0, version at 4, font count at 8, and big-endian
            // offsets from 12.
            pos = 8;
            fontCount = readBufferInt( pos );
            pos += 4;
            // The count must fit in the bytes actually read. Example: with 1024 bytes read, (1024
            // - 12) / 4 allows at most 253 fonts, so every offset lies inside the buffer.
            if( fontCount < 1 || fontCount > ( fileLength - pos ) / ( Integer.SIZE / Byte.SIZE ) )
            {
                throw new IllegalStateException( "invalid ttc directory count: " + fontCount ); //$NON-NLS-1$
            }
            ttcOffsets = new int[fontCount];
        }

        // For a single font pos is 0 here, and offsetTableEntry is only used for collections.
        int offsetTableEntry = pos;
        entriesOffsets = new int[fontCount][];
        entriesLengths = new int[fontCount][];
        entriesCheckSums = new int[fontCount][];
        tableNames = new String[fontCount][];
        cmapTableIndex = new int[fontCount];
        headTableIndex = new int[fontCount];
        hheaTableIndex = new int[fontCount];
        hmtxTableIndex = new int[fontCount];
        maxpTableIndex = new int[fontCount];
        nameTableIndex = new int[fontCount];
        os2TableIndex = new int[fontCount];
        postTableIndex = new int[fontCount];
        cvtTableIndex = new int[fontCount];
        fpgmTableIndex = new int[fontCount];
        glyfTableIndex = new int[fontCount];
        locaTableIndex = new int[fontCount];
        prepTableIndex = new int[fontCount];
        kernTableIndex = new int[fontCount];
        cffTableIndex = new int[fontCount];
        dsigTableIndex = new int[fontCount];
        gdefTableIndex = new int[fontCount];
        gposTableIndex = new int[fontCount];
        gsubTableIndex = new int[fontCount];
        ltshTableIndex = new int[fontCount];
        gaspTableIndex = new int[fontCount];
        hdmxTableIndex = new int[fontCount];
        tableIndexes = new int[fontCount][SubFontTT.TABLE_TAGS.length];
        restrictedEmbedding = new boolean[fontCount];
        familyClasses = new String[fontCount];
        unicodeRanges = new int[fontCount][4];
        familyNames = new String[fontCount][];
        fullNames = new String[fontCount][];
        familyNameIndex = new int[fontCount];
        localizedFamilyIndex = new int[fontCount];
        fontDataValid = new boolean[fontCount];
        fontDataChecked = new boolean[fontCount];
        // -1 signals that no preferred or localized family name has been chosen yet; addNameRecord
        // overwrites it.
        for( int i3 = 0; i3 < fontCount; i3++ )
        {
            familyNameIndex[i3] = NOT_INITIATED;
            localizedFamilyIndex[i3] = NOT_INITIATED;
        }
        cmapSubTables = new CmapSubTableList[fontCount];
        for( int i3 = 0; i3 < fontCount; i3++ )
        {
            cmapSubTables[i3] = new CmapSubTableList();
        }

        for( int fontIndex = 0; fontIndex < fontCount; fontIndex++ )
        {
            getCmapTableIndex()[fontIndex] = NOT_INITIATED;
            getHeadTableIndex()[fontIndex] = NOT_INITIATED;
            getHheaTableIndex()[fontIndex] = NOT_INITIATED;
            getHmtxTableIndex()[fontIndex] = NOT_INITIATED;
            getMaxpTableIndex()[fontIndex] = NOT_INITIATED;
            nameTableIndex[fontIndex] = NOT_INITIATED;
            getOs2TableIndex()[fontIndex] = NOT_INITIATED;
            getPostTableIndex()[fontIndex] = NOT_INITIATED;
            cvtTableIndex[fontIndex] = NOT_INITIATED;
            fpgmTableIndex[fontIndex] = NOT_INITIATED;
            getGlyfTableIndex()[fontIndex] = NOT_INITIATED;
            getLocaTableIndex()[fontIndex] = NOT_INITIATED;
            prepTableIndex[fontIndex] = NOT_INITIATED;
            kernTableIndex[fontIndex] = NOT_INITIATED;
            cffTableIndex[fontIndex] = NOT_INITIATED;

            // A single font's offset table starts at byte 0.
            int baseFontOffset = UNDEFINED;
            if( isTtc )
            {
                baseFontOffset = readBufferInt( offsetTableEntry + fontIndex * ( Integer.SIZE / Byte.SIZE ) );
                ttcOffsets[fontIndex] = baseFontOffset;
            }
            pos = baseFontOffset;

            // 0x00010000 marks TrueType outlines and 0x4F54544F marks CFF outlines; any other
            // value throws and stops processing of every remaining sub-font.
            int sfntVersion = readIntAt( pos );
            if( sfntVersion == 0x00010000 )
            {
                // TrueType font
            }
            else if( sfntVersion == 0x4f54544f )
            {
                LogManager.getApplicationLogger().debug( "OTF Font " + getFontPath() ); //$NON-NLS-1$
            }
            else
            {
                throw new IllegalStateException( "UNKNOWN FONT TYPE VERSION: " + sfntVersion ); //$NON-NLS-1$
            }

            pos += ( Integer.SIZE / Byte.SIZE );

            int tableCount = readUnsignedShortAt( pos );
            // Moves from numTables at offset 4 past searchRange, entrySelector and rangeShift to
            // the first table record at offset 12.
            pos += 2 * ( Integer.SIZE / Byte.SIZE );

            // The table directory must be read first because the name and OS/2 readers look up
            // offsets from it; the ranks are reset afterwards so the next sub-font starts fresh.
            readTableDirectory( pos, tableCount, fontIndex );
            readNameTable( fontIndex );
            readFontDescription( fontIndex );
            resetFamilyRanks();
        }
        // The style is read again for each font when the factories are created.
        readFontStyle( 0 );

        // The name lists are only needed while directories are read, so they are dropped here.
        familyNameList = null;
        fullNameList = null;

        return true;
    }

    /**
     * Reads the embedding flag, the Unicode ranges and the family-class inputs for one sub-font
     * and returns an empty FontDescription. A missing OS/2 table throws a RuntimeException, which
     * the constructor logs. Read failures in later steps only log and leave defaults of -1, 0 or
     * false.
     */
    private FontDescription readFontDescription( final int subfontIndex )
    {

        FontDescription fd = new FontDescription();
        int offsetos2Table = getOs2TableIndex()[subfontIndex];
        if( offsetos2Table == -1 )
        {
            throw new RuntimeException( "Table OS/2 not found" );
        }

        int os2FontDirectoryOffset = getEntriesOffsetsTTC()[subfontIndex][offsetos2Table];
        if( os2FontDirectoryOffset == -1 )
        {
            throw new RuntimeException( "Table OS/2 not found" );
        }
        else
        {
            restrictedEmbedding[subfontIndex] = false;
            try
            {
                // Offset 8 of OS/2 holds fsType; only the exact value 2 leaves the flag false.
                fontFile.seek( os2FontDirectoryOffset + 8 );
                if( fontFile.readShort() != 2 )
                {
                    restrictedEmbedding[subfontIndex] = true;
                }
            }
            catch( Throwable thr )
            {
                LogManager.getApplicationLogger().info( "can not resolve permission for embedding:" );
                LogManager.getApplicationLogger().error( thr );
            }

            short fontWeightHeader = -1;
            int panoseWeight = -1;
            int panoseProportion = -1;
            try
            {
                // Reads the short at offset 30, skips byte 32, takes byte 33, skips byte 34, takes
                // byte 35, then skips 6 bytes so the four range words are read from offsets 42 to
                // 57.
                fontFile.seek( os2FontDirectoryOffset + 2 + 28 );

                fontWeightHeader = fontFile.readShort();

                fontFile.read();

                panoseWeight = fontFile.read();

                fontFile.read();

                panoseProportion = fontFile.read();

                fontFile.skipBytes( 6 );

                unicodeRanges[subfontIndex][0] = fontFile.readInt();
                unicodeRanges[subfontIndex][1] = fontFile.readInt();
                unicodeRanges[subfontIndex][2] = fontFile.readInt();
                unicodeRanges[subfontIndex][3] = fontFile.readInt();
            }
            catch( Throwable thr )
            {
                LogManager.getApplicationLogger().info( "can not read unicode intervals" );
                LogManager.getApplicationLogger().error( thr );
            }

            boolean isFixedPitch = false;
            boolean fontHeaderInitialized = false;
            try
            {
                // post offset 12 holds isFixedPitch. A missing post table leaves
                // fontHeaderInitialized false, which tells getFontFamilyClass that the pitch is
                // unknown.
                int offsetPostTable = postTableIndex[subfontIndex];
                if( offsetPostTable == -1 )
                {
                    LogManager.getApplicationLogger().error( "Table POST not found" );
                }
                else
                {
                    int offsetPostFontDir = getEntriesOffsetsTTC()[subfontIndex][offsetPostTable];
                    if( offsetPostFontDir == -1 )
                    {
                        LogManager.getApplicationLogger().error( "Table POST not found" );
                    }
                    else
                    {
                        fontFile.seek( offsetPostFontDir + 12 );

                        isFixedPitch = fontFile.readInt() != 0;

                        fontHeaderInitialized = true;
                    }
                }
            }
            catch( Throwable thr )
            {
                LogManager.getApplicationLogger().info( "can not read post table" );
                LogManager.getApplicationLogger().error( thr );
            }
            familyClasses[subfontIndex] = FontDescription.getFontFamilyClass( fontWeightHeader, panoseWeight, panoseProportion, fontHeaderInitialized, isFixedPitch );

            return fd;
        }

    }

    /**
     * Reads the name table header (format, count, string offset) and then 12-byte records,
     * decoding only name IDs 1, 2, 4 and 6 into the scratch lists. A read failure partway keeps
     * the names collected so far; they are still copied into familyNames and fullNames.
     */
    private void readNameTable( final int subfontIndex )
    {
        int nameTableDir = getEntriesOffsetsTTC()[subfontIndex][nameTableIndex[subfontIndex]];
        if( nameTableDir == -1 )
        {
            LogManager.getApplicationLogger().info( "Table name not found" );
            return;
        }

        // Empties whatever the previous sub-font left in the scratch lists.
        truncateNameLists( UNDEFINED );

        int namesNumber = UNDEFINED;
        try
        {
            fontFile.seek( nameTableDir + 2 );

            namesNumber = fontFile.readUnsignedShort();

            int namesPoolOffset = fontFile.readUnsignedShort();

            // A count outside 1 to 1000 gives the font a single empty family name and full name
            // and returns before the lists are used.
            if( namesNumber < 1 || namesNumber > 1000 )
            {
                LogManager.getApplicationLogger().error( "invalid names number " + namesNumber + " in font " + subfontIndex ); //$NON-NLS-1$ //$NON-NLS-2$ 

                // fallback: do not throw exception

                familyNames[subfontIndex] = new String[1];
                familyNames[subfontIndex][0] = ""; //$NON-NLS-1$
                fullNames[subfontIndex] = new String[1];
                fullNames[subfontIndex][0] = ""; //$NON-NLS-1$
                return;
            }

            long lOldPosition = 0;
            for( int nameIndex = 0; nameIndex < namesNumber; nameIndex++ )
            {
                int platformID = fontFile.readUnsignedShort();
                int encodingID = fontFile.readUnsignedShort();
                int languageID = fontFile.readUnsignedShort();

                int nameID = fontFile.readUnsignedShort();

                switch( nameID )
                {
                    case 1:
                        // family name
                    case 2:
                        // face name
                    case 4:
                        // full name
                    case 6:
                        // postscript name
                        int nameLength = fontFile.readUnsignedShort();

                        int entryOffset = fontFile.readUnsignedShort();

                        // The current position is saved because reading the string seeks away from
                        // the record list.
                        lOldPosition = fontFile.getFilePointer();

                        // The string offset is relative to the string pool. Example: table at
                        // 1000, pool offset 78, entry offset 20 gives byte 1098.
                        int offset = nameTableDir + namesPoolOffset + entryOffset;

                        String name;
                        // && binds tighter than ||, so platforms 0 and 3, and platform 2 only with
                        // encoding 1, are read as two-byte big-endian characters; all others are
                        // read one byte per character.
                        if( platformID == 0 || platformID == 3 || platformID == 2 && encodingID == 1 )
                        {
                            name = readUtf16StringAt( offset, nameLength );
                        }
                        else
                        {
                            name = readStringAt( offset, nameLength );
                        }
                        // Check if this (English) or device language
                        addNameRecord( platformID, encodingID, languageID, nameID, name, subfontIndex );

                        fontFile.seek( lOldPosition );
                        break;
                    default:
                        // skip length and offset
                        skipFully( 4 );
                        break;
                }
            }
        }
        catch( Throwable thr )
        {
            LogManager.getApplicationLogger().error( "by reading font names:" );
            LogManager.getApplicationLogger().error( thr );
        }

        // Runs before the copy so family names without a matching full name also become full
        // names.
        addMissingFullNames();

        familyNames[subfontIndex] = familyNameList.toArray();
        fullNames[subfontIndex] = fullNameList.toArray();

        truncateNameLists( UNDEFINED );
    }

    /**
     * Appends each family name that no full name contains as a substring. Example: family names
     * Foo and Bar with full names [Foo Bold] add Bar only. Names appended earlier in the loop are
     * included in later checks, because the size is read each time.
     */
    private void addMissingFullNames()
    {
        int familyNameNumber = familyNameList.size();
        if( familyNameNumber == 0 )
        {
            return;
        }

        for( int familyNameIndex = 0; familyNameIndex < familyNameNumber; familyNameIndex++ )
        {
            String familyName = familyNameList.elementAt( familyNameIndex );

            int fullNameIndex = 0;
            while( fullNameIndex < fullNameList.size() )
            {
                String fullName = fullNameList.elementAt( fullNameIndex );
                if( fullName.indexOf( familyName ) != -1 )
                {
                    break;
                }
                fullNameIndex++;
            }

            if( fullNameIndex == fullNameList.size() )
            {
                addFullName( familyName );
            }
        }
    }

    /**
     * Setting the size to 0 empties both lists between sub-fonts.
     */
    private void truncateNameLists( final int length )
    {
        familyNameList.setSize( length );
        fullNameList.setSize( length );
    }

    private void addFullName( final String fullName )
    {
        fullNameList.addElement( fullName );
    }

    /**
     * Each 16-byte record holds a tag, checksum, offset and length. Known tags store their
     * directory index; a repeated tag keeps the last index, and a CFF tag marks the collection as
     * Type1. The chosen indexes are then copied into tableIndexes in an order that depends on
     * isType1.
     */
    private void readTableDirectory( final int pos, final int tableCount, final int fontIndex ) throws UnsupportedOperationException
    {
        getEntriesOffsetsTTC()[fontIndex] = new int[tableCount];
        getEntriesLengthsTTC()[fontIndex] = new int[tableCount];
        getEntriesCheckSumTTC()[fontIndex] = new int[tableCount];
        getTableNames()[fontIndex] = new String[tableCount];

        int lPos = pos;
        for( int tableIndex = 0; tableIndex < tableCount; tableIndex++ )
        {
            if( tableIndex > 0 )
            {
                lPos += 4 * ( Integer.SIZE / Byte.SIZE );
            }
            String name = readStringAt( lPos, Integer.SIZE / Byte.SIZE );
            getTableNames()[fontIndex][tableIndex] = name;
            if( name.equals( "cmap" ) ) //$NON-NLS-1$
            {
                getCmapTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "head" ) ) //$NON-NLS-1$
            {
                getHeadTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "hhea" ) ) //$NON-NLS-1$
            {
                getHheaTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "hmtx" ) ) //$NON-NLS-1$
            {
                getHmtxTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "maxp" ) ) //$NON-NLS-1$
            {
                getMaxpTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "name" ) ) //$NON-NLS-1$
            {
                nameTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "OS/2" ) ) //$NON-NLS-1$
            {
                getOs2TableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "post" ) ) //$NON-NLS-1$
            {
                getPostTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "cvt " ) ) //$NON-NLS-1$
            {
                cvtTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "fpgm" ) ) //$NON-NLS-1$
            {
                fpgmTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "glyf" ) ) //$NON-NLS-1$
            {
                getGlyfTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "loca" ) ) //$NON-NLS-1$
            {
                getLocaTableIndex()[fontIndex] = tableIndex;
            }
            else if( name.equals( "prep" ) ) //$NON-NLS-1$
            {
                prepTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "kern" ) ) //$NON-NLS-1$
            {
                kernTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "DSIG" ) ) //$NON-NLS-1$
            {
                dsigTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "GDEF" ) ) //$NON-NLS-1$
            {
                gdefTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "GPOS" ) ) //$NON-NLS-1$
            {
                gposTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "GSUB" ) ) //$NON-NLS-1$
            {
                gsubTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "LTSH" ) ) //$NON-NLS-1$
            {
                ltshTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "gasp" ) ) //$NON-NLS-1$
            {
                gaspTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "hdmx" ) ) //$NON-NLS-1$
            {
                hdmxTableIndex[fontIndex] = tableIndex;
            }
            else if( name.equals( "CFF " ) ) //$NON-NLS-1$
            {
                cffTableIndex[fontIndex] = tableIndex;
                setType1( true );
            }

            getEntriesCheckSumTTC()[fontIndex][tableIndex] = readIntAt( lPos + 1 * ( Integer.SIZE / Byte.SIZE ) );

            int tableOffset = readIntAt( lPos + 2 * ( Integer.SIZE / Byte.SIZE ) );
            // An offset of 2^31 or more reads as negative here and stops parsing with
            // UnsupportedOperationException.
            if( tableOffset < 0 )
            {
                throw new UnsupportedOperationException( "Offset of table is negative: " + name );
            }
            getEntriesOffsetsTTC()[fontIndex][tableIndex] = tableOffset;

            getEntriesLengthsTTC()[fontIndex][tableIndex] = readIntAt( lPos + 3 * ( Integer.SIZE / Byte.SIZE ) );
        } // end for

        if( isType1() )
        {
            tableIndexes[fontIndex][0] = cffTableIndex[fontIndex];
            tableIndexes[fontIndex][1] = getCmapTableIndex()[fontIndex];
            tableIndexes[fontIndex][2] = getHeadTableIndex()[fontIndex];
            tableIndexes[fontIndex][3] = getHheaTableIndex()[fontIndex];
            tableIndexes[fontIndex][4] = getHmtxTableIndex()[fontIndex];
            tableIndexes[fontIndex][5] = getMaxpTableIndex()[fontIndex];
            tableIndexes[fontIndex][6] = nameTableIndex[fontIndex];
            tableIndexes[fontIndex][7] = getPostTableIndex()[fontIndex];
            tableIndexes[fontIndex][8] = getOs2TableIndex()[fontIndex];
        }
        else
        {
            tableIndexes[fontIndex][0] = getCmapTableIndex()[fontIndex];
            tableIndexes[fontIndex][1] = cvtTableIndex[fontIndex];
            tableIndexes[fontIndex][2] = fpgmTableIndex[fontIndex];
            tableIndexes[fontIndex][3] = getGlyfTableIndex()[fontIndex];
            tableIndexes[fontIndex][4] = getHeadTableIndex()[fontIndex];
            tableIndexes[fontIndex][5] = getHheaTableIndex()[fontIndex];
            tableIndexes[fontIndex][6] = getHmtxTableIndex()[fontIndex];
            tableIndexes[fontIndex][7] = getLocaTableIndex()[fontIndex];
            tableIndexes[fontIndex][8] = getMaxpTableIndex()[fontIndex];
            tableIndexes[fontIndex][9] = prepTableIndex[fontIndex];
            tableIndexes[fontIndex][10] = nameTableIndex[fontIndex];
            tableIndexes[fontIndex][11] = getPostTableIndex()[fontIndex];
            tableIndexes[fontIndex][12] = getOs2TableIndex()[fontIndex];
        }
    }

    /**
     * Moves the file pointer and reads a big-endian int. Failures are logged and rethrown as a
     * RuntimeException without a message.
     */
    private int readIntAt( final int pos )
    {
        try
        {
            fontFile.seek( pos );
            return fontFile.readInt();
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger().error( e );
            throw new RuntimeException();
        }
    }

    private int readUnsignedShortAt( final int pos )
    {
        try
        {
            fontFile.seek( pos );
            return fontFile.readUnsignedShort();
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger().error( e );
            throw new RuntimeException();
        }
    }

    /**
     * Reads one two-byte big-endian char at the given position, moving the file pointer.
     */
    private char readCharAt( final int pos )
    {
        try
        {
            fontFile.seek( pos );
            return fontFile.readChar();
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger().error( e );
            throw new RuntimeException();
        }
    }

    /**
     * Decodes each byte as one ISO-8859-1 character; a short read is turned into a
     * RuntimeException.
     */
    private String readStringAt( final int pos, final int length )
    {
        byte[] data = new byte[length];
        try
        {
            fontFile.seek( pos );
            if( fontFile.read( data, 0, length ) < length )
            {
                throw new RuntimeException( "unexpected end of font file" );
            }

            return new String( data, STANDARD_ENCODING );
        }
        catch( Exception e )
        {
            throw new RuntimeException( "can't read string: " + e.getMessage() );
        }
    }

    /**
     * length is in bytes, so an odd length drops the last byte. Example: 11 bytes give 5 chars.
     * Each char is fetched with its own seek.
     */
    private String readUtf16StringAt( final int pos, final int length )
    {
        StringBuilder rString = new StringBuilder();
        int currentPos = pos;
        int charNumber = length / ( Character.SIZE / Byte.SIZE );

        for( int charIndex = 0; charIndex < charNumber; charIndex++ )
        {
            char c = readCharAt( currentPos );

            rString.append( c );

            currentPos += Character.SIZE / Byte.SIZE;
        }

        return rString.toString();
    }

    /**
     * Big-endian int from the header buffer; pos + 3 must lie inside the bytes actually read.
     */
    private int readBufferInt( final int pos )
    {
        return ( buffer[pos] & 0xff ) << 24 | ( buffer[pos + 1] & 0xff ) << 16 | ( buffer[pos + 2] & 0xff ) << 8 | buffer[pos + 3] & 0xff;
    }

    /**
     * Despite the name, it only supplies the ranking for name records: platforms 0 and 1 give 4,
     * platform 3 with encoding 0 gives 6, platform 3 with encoding 1 gives 8, and anything else
     * gives 0.
     */
    private int getCmapHeaderLength( final int platformID, final int encodingID )
    {
        int headerLength = UNDEFINED;

        switch( platformID )
        {
            case 0:
                // Unicode
            case 1:
                // Macintosh
                headerLength = MAC_APPLE;
                break;
            case 3:
                if( encodingID == 0 )
                {
                    // MS Symbol
                    headerLength = WIN_SYMBOL;
                }
                else if( encodingID == 1 )
                {
                    // MS Unicode
                    headerLength = WIN_UNICODE;
                }
                break;
            default:
                break;
        }
        return headerLength;
    }

    /**
     * Routes one decoded name record into the scratch lists or collection fields by name ID. Blank
     * names are logged and ignored.
     */
    private void addNameRecord( final int platformID, final int encodingID, final int languageID, final int nameID, final String nameRecord,
                                final int fontIndex )
    {
        if( nameRecord.trim().length() == 0 )
        {
            LogManager.getApplicationLogger().error( "true type fonts: name not found" ); //$NON-NLS-1$
            return;
        }

        // Primary means language 1033 or 0; secondary means any other language listed for the
        // default locale.
        boolean isPrimaryLanguage = languageID == BASE_LANGUAGE_ID || languageID == UNDEFINED;
        boolean isSecondaryLanguage = !isPrimaryLanguage && defaultLanguageIds != null && defaultLanguageIds.contains( languageID );

        int nameHeaderLength = getCmapHeaderLength( platformID, encodingID );
        String finalNameRecord = null;
        StringList nameRecords;

        switch( nameID )
        {
            case 1: // font family name
                nameRecords = familyNameList;
                // Duplicates reuse the existing index, so familyNameIndex can point at a name
                // first added by another record.
                int ownNameIndex = nameRecords.indexOf( nameRecord );
                if( ownNameIndex == -1 )
                { // add if not stored
                    ownNameIndex = nameRecords.size();
                    nameRecords.addElement( nameRecord ); // add only unique names
                }

                // Read as (primary and rank >= best) or rank > best. Example: Mac English (4) wins
                // over -1, then MS Unicode English (8) replaces it, and a later Mac record in
                // another language (4) does not. A non-primary record wins whenever its rank is
                // strictly higher.
                if( isPrimaryLanguage && nameHeaderLength >= familyNameRank //
                        || nameHeaderLength > familyNameRank )
                {
                    familyNameIndex[fontIndex] = ownNameIndex;
                    familyNameRank = nameHeaderLength;
                }

                // Among secondary-language records, a later record of equal rank replaces the
                // earlier one.
                if( isSecondaryLanguage && nameHeaderLength >= localizedFamilyRank )
                {
                    localizedFamilyIndex[fontIndex] = ownNameIndex;
                    localizedFamilyRank = nameHeaderLength;
                }

                break;
            case 2: // font face name
                // check if it is non standard style
                if( isPrimaryLanguage )
                {
                    // Only primary-language face names are tested, and a single unlisted style
                    // such as Light sets the collection-wide flag.
                    switch( nameRecord ) // switch string
                    {
                        case "": // ok
                        case "Regular": // ok
                        case "Bold": // ok
                        case "Bold Italic": // ok
                        case "Bold Oblique":
                        case "Italic":
                        case "Oblique":
                            // do nothing: it has a standard style
                            break;
                        default:
                            nonStandardStyle = true;
                    }
                }
                break;
            case 4: // font full names stored
                finalNameRecord = nameRecord;

                nameRecords = this.fullNameList;

                // Only unique full names are kept, in first-seen order.
                if( nameRecords.indexOf( finalNameRecord ) == -1 )
                { // add if not stored
                    nameRecords.addElement( finalNameRecord ); // add only unique names
                }
                break;
            case 6: // postscript name
                // The first postscript name is taken from any platform, and later ones replace it
                // only when they come from platform 3 encoding 1. The field is shared, so later
                // sub-fonts can overwrite it.
                if( postscriptName != null //
                        && ( platformID != 3 //
                                || encodingID != 1 ) )
                {
                    break;
                }

                postscriptName = nameRecord;
                break;
            default:
        }
    }

    /**
     * Called after each sub-font so rank comparisons never carry over between fonts of a
     * collection.
     */
    private void resetFamilyRanks()
    {
        familyNameRank = NOT_INITIATED;
        localizedFamilyRank = NOT_INITIATED;
    }

    /**
     * Reads OS/2 fsSelection at offset 62 (2 + 60) and ORs BOLD and ITALIC into fontStyle, so
     * callers must reset fontStyle first. Bit 0 is italic and bit 5 is bold; bit 6 set together
     * with either of them clears both.
     */
    private void readFontStyle( final int sfntIndex )
    {
        int offsetOs2Table = getOs2TableIndex()[sfntIndex];
        int os2FontDirectoryOffset = getEntriesOffsetsTTC()[sfntIndex][offsetOs2Table];
        if( os2FontDirectoryOffset == -1 )
        {
            LogManager.getApplicationLogger().info( "Table OS_2 not found" );
            return;
        }

        try
        {
            fontFile.seek( os2FontDirectoryOffset + 2 );
            skipFully( 60 );
            int fsSelection = fontFile.readUnsignedShort();

            boolean italic = ( fsSelection & 0b0000_0000_0000_0001 ) > 0;
            boolean bold = ( fsSelection & 0b0000_0000_0010_0000 ) > 0;
            boolean inconsistent = ( fsSelection & 0b0000_0000_0100_0000 ) > 0;
            if( inconsistent && ( italic || bold ) )
            {
                LogManager.getApplicationLogger().warn( "font  is bad defined" );
                bold = false;
                italic = false;
            }

            if( bold )
            {
                fontStyle |= Font.BOLD;
            }
            if( italic )
            {
                fontStyle |= Font.ITALIC;
            }
        }
        catch( IOException ex )
        {
            LogManager.getApplicationLogger().error( "can not read font style" );
        }
    }

    /**
     * Computed once per font and then served from the cache. The result is true only when the cmap
     * flags equal 5, 6 or 7 (a cmap flag plus the symbolic bit) and TTFontData.hasSymbolicCmap
     * confirms it. Example: a font with only a 3,1 subtable has flags 0 and gives false.
     */
    private boolean checkFontData( final int index )
    {
        if( fontDataChecked[index] )
        {
            return fontDataValid[index];
        }
        fontDataChecked[index] = true;
        boolean result = false;
        try
        {
            switch( readCmapFlags( index ) )
            {
                // symbolic fonts with a 3.0 and/or 0.x cmap
                case CMAP3_0 | SYMBOLIC_CODE_RANGE:
                case CMAP0_0 | SYMBOLIC_CODE_RANGE:
                case CMAP0_0 | CMAP3_0 | SYMBOLIC_CODE_RANGE:
                    result = TTFontData.hasSymbolicCmap( this, index, fontFile );
                    break;
                default:
            }
        }
        catch( Exception ex )
        {
            LogManager.getApplicationLogger().error( "font reading: " + ex.getMessage() );
        }
        fontDataValid[index] = result;
        return result;
    }

    /**
     * Only cmap and OS/2 are understood: -2 marks an unknown name, -1 marks a table absent from
     * the directory, and each case throws. It returns the absolute file offset of the table.
     */
    private int getTableOffset( final int subfontIndex, final String tableName ) throws IOException, IllegalArgumentException
    {
        int index = -2;
        if( tableName.equals( "cmap" ) )
        {
            index = getCmapTableIndex()[subfontIndex];
        }
        else if( tableName.equals( "OS/2" ) )
        {
            index = getOs2TableIndex()[subfontIndex];
        }
        if( index == NOT_INITIATED - 1 )
        {
            throw new IllegalArgumentException( "invalid table name: " + tableName );
        }
        if( index == NOT_INITIATED )
        {
            throw new IllegalArgumentException( "invalid index of " + tableName );
        }
        if( getEntriesOffsetsTTC()[subfontIndex][index] == -1 )
        {
            throw new IOException( "Font tabel " + tableName + " not found" );
        }
        return getEntriesOffsetsTTC()[subfontIndex][index];
    }

    /**
     * Walks the 8-byte cmap records, skipping each subtable offset, and ORs a flag for subtables
     * 0,0, 0,3 and 3,0. The OS/2 table is only consulted when at least one flag was set.
     */
    private int readCmapFlags( final int subfontIndex ) throws IOException
    {
        int result = 0;
        int offset = getTableOffset( subfontIndex, "cmap" );
        fontFile.seek( offset );
        fontFile.readUnsignedShort(); // version

        int subtableCount = fontFile.readUnsignedShort();
        for( int subtableIndex = 0; subtableIndex < subtableCount; subtableIndex++ )
        {
            int platformId = fontFile.readUnsignedShort();
            int encodingId = fontFile.readUnsignedShort();
            skipFully( Integer.SIZE / Byte.SIZE );

            switch( platformId )
            {
                case 0: // Unicode
                    switch( encodingId )
                    {
                        case 0: // <- Unicode, not defined semantics
                            result |= CMAP0_0;
                            break;
                        case 3: // Unicode 2.0 or later semantics
                            result |= CMAP0_3;
                            break;
                    }
                    break;
                case 3: // MS
                    if( encodingId == 0 )
                    {
                        result |= CMAP3_0;
                    }
                    break;
                default:
                    break;
            }
        }

        // check 'OS/2' version and symbolic flag if neccessary
        if( result != 0 && hasOs2SymbolFlag( subfontIndex ) )
        {
            result |= SYMBOLIC_CODE_RANGE;
        }
        return result;
    }

    /**
     * Skips from the version at offset 0 to offset 78, where ulCodePageRange1 starts when the
     * version is above 0, and tests its top bit. Version 0 tables lack that field and are treated
     * as symbolic.
     */
    private boolean hasOs2SymbolFlag( final int subfontIndex ) throws IOException
    {
        int offset = getTableOffset( subfontIndex, "OS/2" );
        fontFile.seek( offset );
        int version = fontFile.readUnsignedShort();
        skipFully( 76 );
        if( version > 0 )
        {
            int codePageRange = fontFile.readInt();
            return ( codePageRange & 0x80000000 ) != 0;
        }
        return true;
    }

    /**
     * index is a position in the factory list, which can differ from the font index when fonts
     * were skipped.
     */
    FontFactory getFactory( final int index )
    {
        return factories.get( index );
    }

    /**
     * skipBytes may skip fewer bytes near end of file; that case becomes an IOException so parsing
     * stops instead of reading the wrong fields.
     */
    private void skipFully( final int len ) throws IOException
    {
        int skipped = fontFile.skipBytes( len );
        if( skipped < len )
        {
            throw new IOException( "expected longer font file" );
        }
    }

    void setFontPath( final String path )
    {
        fontPath = path;
    }

    public String getFontPath()
    {
        return fontPath;
    }

    String[][] getFullNames()
    {
        return fullNames;
    }

    int[][] getTableIndexes()
    {
        return tableIndexes;
    }

    int[] getCmapTableIndex()
    {
        return cmapTableIndex;
    }

    int[] getHeadTableIndex()
    {
        return headTableIndex;
    }

    int[] getHheaTableIndex()
    {
        return hheaTableIndex;
    }

    int[] getHmtxTableIndex()
    {
        return hmtxTableIndex;
    }

    int[] getMaxpTableIndex()
    {
        return maxpTableIndex;
    }

    int[] getOs2TableIndex()
    {
        return os2TableIndex;
    }

    int[] getPostTableIndex()
    {
        return postTableIndex;
    }

    int[] getGlyfTableIndex()
    {
        return glyfTableIndex;
    }

    int[] getLocaTableIndex()
    {
        return locaTableIndex;
    }

    public int[] getCffIndexesInTTC()
    {
        return cffTableIndex;
    }

    public int[][] getEntriesOffsetsTTC()
    {
        return entriesOffsets;
    }

    public int[][] getEntriesLengthsTTC()
    {
        return entriesLengths;
    }

    public int[][] getEntriesCheckSumTTC()
    {
        return entriesCheckSums;
    }

    String[][] getTableNames()
    {
        return tableNames;
    }

    /**
     * Registers every cmap subtable of one font with its CmapSubTableList and reads a format 12
     * map from a 3,10 subtable into cgmap[0]. It returns whether selectSubTable finds a preferred
     * subtable. No subtables, or an IOException, give false.
     */
    private boolean readCmapSubTables( final int subfontIndex, final CharGlyphMap[] cgmap )
    {
        try
        {
            int directoryPosition = getEntriesOffsetsTTC()[subfontIndex][getCmapTableIndex()[subfontIndex]]; // directory position

            fontFile.seek( directoryPosition ); // version:short, subtables:short
            int version = fontFile.readUnsignedShort();
            if( version != 0 )
            {
                LogManager.getApplicationLogger().info( "cmap version " + version );
            }

            int subtableCount = fontFile.readUnsignedShort();
            if( subtableCount == 0 )
            {
                LogManager.getApplicationLogger().info( "no cmap subtables found" );
                return false;
            }

            for( int subtableIndex = 0; subtableIndex < subtableCount; subtableIndex++ )
            {
                int platformId = fontFile.readUnsignedShort();
                int encodingId = fontFile.readUnsignedShort();
                int offset = fontFile.readInt();
                cmapSubTables[subfontIndex].addSubTable( platformId, encodingId, offset );
                // add Format 12 cmap to char to glyph map
                if( platformId == 3 && encodingId == 10 )
                {
                    long oldPosition = fontFile.getFilePointer();
                    // Subtable offsets are relative to the cmap table start; the saved position is
                    // restored so the next 8-byte record is read correctly.
                    fontFile.seek( directoryPosition + offset );
                    if( fontFile.readUnsignedShort() == 12 )
                    {
                        cgmap[0] = TTFontData.readFormat12Table( fontFile );
                    }
                    fontFile.seek( oldPosition );
                }
            }
            CmapSubTableInfo preferredSubTable = cmapSubTables[subfontIndex].selectSubTable();
            return preferredSubTable != null;
        }
        catch( IOException ex )
        {
            LogManager.getApplicationLogger().error( ex );
        }
        return false;

    }

    /**
     * The selection is recomputed from the stored subtables on every call and needs no open file.
     */
    public CmapSubTableInfo getPreferredSubTableInfo( final int indexInTTC )
    {
        return cmapSubTables[indexInTTC].selectSubTable();
    }

    public String getFamilyClass( final int ttcFontIndex )
    {
        return familyClasses[ttcFontIndex];
    }

    private void setType1( final boolean onOff )
    {
        type1 = onOff;
    }

    public boolean isType1()
    {
        return type1;
    }

    /**
     * Holds the last postscript name accepted by addNameRecord across all sub-fonts, or null if
     * none was found.
     */
    public String getPostscriptName()
    {
        return postscriptName;
    }

    /**
     * Read by createFontFactories when it builds each FontFamily.
     */
    public boolean isProblematic()
    {
        return problematic;
    }
}
