package com.inet.report.config.font;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;

import java.awt.Font;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * This class reads Open Type and True Type fonts and font collections: the table directory,
 * the font names and some data of the OS/2 table of each font face.
 */
public class TrueTypeFontReader {

    /**
     * Tag expected in the first four bytes of a collection file; it is only checked when the path
     * ends with ".ttc".
     */
    private static final byte[] TTC_TAG_BYTES = BaseUtils.getBytes("ttcf");

    /**
     * Minimum number of bytes the first read must return; shorter files are rejected before any
     * header field is read.
     */
    private static final int FONT_HEADER_MIN_SIZE = 0x20;

    /**
     * The full path pointing to the font file.
     */
    private String fontPath;

    /**
     * One entry per face, in directory order; stays null when parsing returns false.
     */
    private FontFace[] fontFaces;

    /**
     * Per face, familyNames holds the distinct name ID 1 strings and styleNames holds the name ID
     * 4 strings plus each family name that none of them contains.
     */
    private String[][] familyNames, styleNames;

    /**
     * Scratch list for the face being read; it is emptied before and after each name table and set
     * to null once all faces are parsed.
     */
    private StringList nameList = new StringList();

    private StringList altNameList = new StringList();

    /**
     * Per face, derived from the OS/2 fsType field: it is false only when fsType is exactly 2.
     */
    private boolean[] embedded;

    /**
     * The initial index within the {@link #fontFile font file} where
     * this class reads to read sub/table directory metadata.
     */
    private int directoryOffset;

    /**
     * Allocated only for collections: the start of each face's table directory, read from the
     * collection header.
     */
    private int[] ttcOffsets;

    /**
     * The number of font-faces in this truetype collection file.
     * Value is 1 for ttf, otherwise the number of ttcs included.
     */
    private int numFonts = 1;

    private boolean isTtc;

    /**
     * The collection header is read only from this buffer, so its offsets must lie within the
     * first 1024 bytes: at most (1024 - 12) / 4 = 253 faces.
     */
    private static final int BUFFER_SIZE0 = 1024;

    /**
     * Default encoding for table names stored in a ttf file.
     */
    private static final String STANDARD_ENCODING = "ISO-8859-1";

    /**
     * Bit flags combined by readCmapFlags; loadUnicodeRanges only acts on the values 5 and 7, both
     * of which contain CMAP3_0 and SYMBOLIC_CODE_RANGE.
     */
    private static final int CMAP3_0 = 1, CMAP0_0 = 2, SYMBOLIC_CODE_RANGE = 4;

    /**
     * Per face, the four 32-bit UnicodeRange words of the OS/2 table, in the order read.
     */
    private int[][] unicodeRanges;

    /**
     * The RandomAccessFile which provides the read-only access to the font file.
     */
    private RandomAccessFile fontFile;

    /**
     * A byte buffer is used to temporarily store (read) the file header bytes.
     */
    private byte[] buffer = new byte[BUFFER_SIZE0];

    /**
     * Per face, directory positions ordered like TrueTypeFontSubsetter.ALL_TABLE_NAMES; filled at
     * the end of readTableDirectory.
     */
    private int[][] tableIndexes;

    /**
     * Per face, the position of the tag in the table directory, or NOT_INITIATED when the
     * directory has no such tag.
     */
    private int[] cmapIndex, headIndex, hheaIndex, hmtxIndex, maxpIndex, nameIndex, os2Index, postIndex;

    private int[] cvtIndex, fpgmIndex, glyfIndex, locaIndex, prepIndex, kernIndex;

    /**
     * Per face and directory entry; this array and the next three are parallel and indexed by
     * directory position.
     */
    private int[][] tableOffsets;

    private int[][] tableLengths;

    private int[][] tableChecksums;

    private String[][] tableTags;

    /**
     * Mark to indicate that an index variable has not yet been initiated.
     */
    private static final int NOT_INITIATED = -1;

    /**
     * Mark to indicate that an index variable is undefined.
     */
    private static final int UNDEFINED = 0x00;

    /**
     * Score for platform id 0 and 1.
     */
    private static final int MAC_APPLE = 0x04;

    /**
     * Score for platform id 3, windows encoding id 0 = symbol.
     */
    private static final int WIN_SYMBOL = 0x06;

    /**
     * The literal should only be used to indicate the highest scores.
     * Score for platform id 3, windows encoding id = 1.
     */
    private static final int WIN_UNICODE = 0x08;

    /**
     * A variable index to indicate, which entry in the list of family names is choosen as the font
     * name of a font face to load at the registration time.
     */
    private int[] familyNameIndex;

    /**
     * Highest platform score among the current face's family names. Starting at -1 lets the first
     * record, whose score is at least 0, always win. It is reset after each face.
     */
    private int bestNameScore = NOT_INITIATED;

    /**
     * Locale id for English ([US]).
     */
    private static final int BASE_LANGUAGE_ID = 1033;

    /**
     * A variable to indicate, which entry in the list of family names is choosen as the localized
     * name of a font face.
     */
    private int[] styleNameIndex;

    /**
     * Same as bestNameScore, but only for names in a language of the default locale.
     */
    private int bestStyleScore = NOT_INITIATED;

    /**
     * Computed once from the default locale when the class loads; when it is empty, no name counts
     * as localized.
     */
    private static IntList localeIds = WindowsLcidMap.getLcids(Locale.getDefault());

    /**
     * A combination of several font style flags.
     */
    private int fontStyleFlags;

    /**
     * Cache for loadUnicodeRanges: rangesLoaded marks a face as computed, and rangesResult holds
     * its answer.
     */
    private boolean[] rangesResult;

    private boolean[] rangesLoaded;

    /**
     * Constructor. Reads metadata of the given font file
     * and scan subtable indices, offsets and lengths.
     *
     * @param path String, full pathname/filename of a font file.
     */
    TrueTypeFontReader( final String path ) {
        setFontPath( path );

        if( parseFontFile() ) {
            buildFontFaces();
        }

        try {
            // The file is closed once parsing and face building finish; after this, fontFile is
            // null for every later caller of this reader.
            fontFile.close();
            fontFile = null; // GC
        }
        catch( Throwable t) {}
    }

    /**
     * Parses given font file and create FontFace for each font found.
     *
     * @param path absolute path to the file to parse.
     * @return an array of FontFaces or null if the file could not be read.
     */
    static FontFace[] loadFontFaces( String path ) {
        // A short header or a wrong sfnt version yields null; other read failures throw a
        // RuntimeException.
        return new TrueTypeFontReader( path ).fontFaces;
    }

    /**
     * Create font faces from the read resources.
     */
    private void buildFontFaces() {
        int nFonts = 0;
        for (int j = 0; j < numFonts; j++) {
            if (!embedded[j])
                nFonts++;
        }

        // The array is sized numFonts and k advances on every pass, so fontFaces[k] always belongs
        // to face l.
        fontFaces = new FontFace[numFonts];
        int k = 0;
        for (int l = 0; l < numFonts; l++) {
            if (!embedded[l]) {
                if (getFamilyNames() != null && getFamilyNames().length != 0 && l < getFamilyNames().length) {
                    if (getFamilyNames()[l] != null && getFamilyNames()[l].length != 0) {
                        BaseUtils.info("font " + getFamilyNames()[l][0] + " is not licensed for embedding");
                    }
                }
            }
            // Falls back to the first family name when no record was chosen.
            int i = familyNameIndex[l] != NOT_INITIATED ? familyNameIndex[l] : 0;
            String familyName = familyNames[l][i];
            // styleNameIndex holds positions in the name ID 1 list, so it indexes familyNames, not
            // styleNames.
            String styleName = styleNameIndex[l] != NOT_INITIATED ? familyNames[l][styleNameIndex[l]] : null;

            FontFamily family = new FontFamily(styleName, familyName);
            // set ranges and embedded flag immediately, because ranges are stored in intermediate members.
            if (embedded[l]) {
                family.setEmbedded(true);
                // Ranges are set on the family only when the face's embedded flag is true.
                family.setRanges(getUnicodeRanges(l));
            }

            fontStyleFlags = 0;
            readOs2Style(l);
            fontFaces[k] = new FontFace(family, fontStyleFlags, getFamilyNames()[l], this, l, familyNames[l]);
            if (ttcOffsets != null) {
                // The next face's directory offset bounds this face; the last face keeps
                // nextOffset at -1.
                fontFaces[k].setTtcOffset(ttcOffsets[l]);
                if (l < numFonts - 1)
                    fontFaces[k].setNextOffset(ttcOffsets[l + 1]);
            }
            fontFaces[k].setSupportsUnicode(loadUnicodeRanges(k));
            // set face's ranges ( for non-embedded fonts ).
            fontFaces[k].setRanges(unicodeRanges[l]);
            k++;
        }
    }

    /**
     * Opens the given font file (TTC or TTF) and stores the load names in the name list.
     * Additionally reset the font name (and style) score for every font entry
     * to find the best word name again.
     *
     * @return true, if the font file could be read.
     */
    private boolean parseFontFile() {
        int pos = 0, headerLength;

        try {
            fontFile = new RandomAccessFile( getFontPath(), "r");
            // The collection header and its offset table are parsed from this single read.
            int read = fontFile.read(buffer, 0, BUFFER_SIZE0);
            if (read < FONT_HEADER_MIN_SIZE) {
                BaseUtils.error("invalid font size: " + read + "< " + FONT_HEADER_MIN_SIZE);
                return false;
            }
        }
        catch (Throwable t) {
            BaseUtils.printStackTrace(t);
            try {
                fontFile.close();
            }
            catch( Throwable t1) {}
            // A failure to open or read throws, unlike a too-short file, which returns false.
            throw new RuntimeException();
        }

        int pos0 = 0;
        int ttfStart = 0;
        // Collection handling depends only on the file extension; any other name is parsed as one
        // face at offset 0.
        if (getFontPath().toLowerCase().endsWith(".ttc")) {
            isTtc = true;
            if (!TrueTypeFontInfo.matchesTag(buffer, pos, TTC_TAG_BYTES, true)) {
                throw new RuntimeException("invalid ttc file name ");
            }
            // skip the tag and version entry.
            pos = 8;

            numFonts = readInt(pos);
            // pos becomes 12, the start of the per-face offset table.
            ttfStart = pos += 4;

            if (numFonts < 1) {
                throw new RuntimeException("invalid ttc directory count: " + numFonts);
            }
            ttcOffsets = new int[numFonts];
        }

        tableOffsets = new int[numFonts][];
        tableLengths = new int[numFonts][];
        tableChecksums = new int[numFonts][];
        tableTags = new String[numFonts][];
        cmapIndex = new int[numFonts];
        headIndex = new int[numFonts];
        hheaIndex = new int[numFonts];
        hmtxIndex = new int[numFonts];
        maxpIndex = new int[numFonts];
        nameIndex = new int[numFonts];
        os2Index = new int[numFonts];
        postIndex = new int[numFonts];

        cvtIndex = new int[numFonts];
        fpgmIndex = new int[numFonts];
        glyfIndex = new int[numFonts];
        locaIndex = new int[numFonts];
        prepIndex = new int[numFonts];

        this.kernIndex = new int[numFonts];
        this.tableIndexes = new int[numFonts][TrueTypeFontSubsetter.ALL_TABLE_NAMES.length];
        this.embedded = new boolean[numFonts];

        this.unicodeRanges = new int[numFonts][4];
        this.familyNames = new String[numFonts][];
        this.styleNames = new String[numFonts][];
        familyNameIndex = new int[numFonts];
        styleNameIndex = new int[numFonts];

        this.rangesResult = new boolean[numFonts];
        this.rangesLoaded = new boolean[numFonts];

        for (int i = 0; i < numFonts; i++) {
            familyNameIndex[i] = NOT_INITIATED;
            styleNameIndex[i] = NOT_INITIATED;
        }

        for (int i = 0; i < numFonts; i++) {
            getCmapIndexes()[i] = NOT_INITIATED;
            getHeadIndexes()[i] = NOT_INITIATED;
            getHheaIndexes()[i] = NOT_INITIATED;
            getHmtxIndexes()[i] = NOT_INITIATED;
            getMaxpIndexes()[i] = NOT_INITIATED;
            nameIndex[i] = NOT_INITIATED;
            getOs2Indexes()[i] = NOT_INITIATED;
            getPostIndexes()[i] = NOT_INITIATED;

            cvtIndex[i] = NOT_INITIATED;
            fpgmIndex[i] = NOT_INITIATED;
            getGlyfIndexes()[i] = NOT_INITIATED;
            getLocaIndexes()[i] = NOT_INITIATED;
            prepIndex[i] = NOT_INITIATED;
            kernIndex[i] = NOT_INITIATED;

            if (isTtc) {
                // For a single font, directoryOffset stays 0, so the directory starts at the
                // beginning of the file.
                directoryOffset = readInt(ttfStart + i * 4);
                ttcOffsets [i] = directoryOffset;
            }
            pos0 = directoryOffset;

            int version= readIntAt(pos0);
            // Any other sfnt version stops parsing of the whole file, including faces not read
            // yet.
            if(version != 0x00010000 ) {
                String msg= "invalid ttf version " +version;
                if(getFontPath().length() != 0)
                    msg += "  in font " +getFontPath();
                BaseUtils.info(msg);
                return false;
            }
            pos= (pos0 + 4);

            int nTables= readUnsignedShortAt( pos );

            // Skip the SearchRange, EntrySelector and RangeShift entries.
            headerLength = 8;
            // pos points at numTables, 4 bytes into the offset table; 2 bytes of numTables plus 6
            // bytes of search fields put the first entry 12 bytes after the table start.
            pos += headerLength;

            readTableDirectory(pos, nTables, i);

            // Must follow readTableDirectory, which sets the name and OS/2 directory indexes these
            // reads need.
            readNameTable(i);

            readOs2Table(i);
            // Without this reset, a later face would have to beat the previous face's best score.
            resetScores();
        }
        // Each face's fsSelection is read again when the faces are built.
        readOs2Style(0);

        // Destroy temporary structures and support vectors, as they're no longer used (GC).
        nameList = null;
        altNameList = null;

        return true;
    }

    /**
     * Reads permission to embedding and the unicode ranges from OS/2 table.
     *
     * @param fontIndex index of the font face.
     */
    private void readOs2Table( int fontIndex ) {
        int tableIdx = getOs2Indexes()[fontIndex];
        // A face without an OS/2 table aborts parsing with an exception that leaves the
        // constructor.
        if (tableIdx == NOT_INITIATED )
            throw new RuntimeException( "Table OS/2 not found" );

        int pos= getTableOffsets()[fontIndex][tableIdx];
        if( pos == NOT_INITIATED )
            throw new RuntimeException( "Table OS/2 not found" );

        // fsType is stored at offset 8
        embedded[fontIndex] = false;
        try {
            // fsType follows version, xAvgCharWidth, usWeightClass and usWidthClass, 2 bytes each.
            fontFile.seek(pos + 8);
            int fsType = fontFile.readShort();
            // Only a value of exactly 2 leaves the flag false; every other value, including 2
            // combined with other bits, sets it.
            if (fsType != 2) {
                embedded[fontIndex] = true;
            }
        }
        catch (Throwable t) {
            BaseUtils.info("can not resolve permission for embedding:");
            BaseUtils.printStackTrace(t);
        }

        try {
            // The pointer is at table offset 10 after reading fsType; 10 + 32 = 42, where
            // ulUnicodeRange1 starts.
            fontFile.skipBytes(32);

            // UnicodeRange1
            unicodeRanges[fontIndex][0] = fontFile.readInt(); // 32
            // UnicodeRange2
            unicodeRanges[fontIndex][1] = fontFile.readInt(); // 64
            // UnicodeRange3
            unicodeRanges[fontIndex][2] = fontFile.readInt(); // 96
            // UnicodeRange4
            unicodeRanges[fontIndex][3] = fontFile.readInt(); // 128
        }
        catch (Throwable t) {
            BaseUtils.info("can not read unicode intervals");
            BaseUtils.printStackTrace(t);
        }
        // Computes the cmap check once per face; later calls return the cached result.
        loadUnicodeRanges(fontIndex);
    }

    /**
     * Reading the font names from the name table. The font names are stored sort by the IDs.
     */
    private void readNameTable( int fontIndex ) {
        int tableOffset = getTableOffsets()[fontIndex][nameIndex[fontIndex]];
        if( tableOffset == NOT_INITIATED) {
            BaseUtils.info("Table name not found");
            return;
        }

        // Clears the scratch lists so names from the previous face do not leak in.
        truncateNames(0);

        int platformId;
        int encodingId;
        int languageId;
        int nameId;
        int nameLength;
        int nameOffset;
        int stringStorage;
        int pos= 0;

        try {
            // Skips the 2-byte format field; count and the string storage offset follow.
            pos= tableOffset + 2;
            fontFile.seek( pos );
            int count= fontFile.readUnsignedShort();
            stringStorage= fontFile.readUnsignedShort();

            // A count outside 1..1000 is treated as corrupt. Both name arrays get one empty name
            // so later [0] lookups succeed.
            if( count < 1 || count > 1000) {
                BaseUtils.error("invalid names number " +count +" in font " +fontIndex);
                familyNames[fontIndex]= new String[1];
                familyNames[fontIndex][0]= "";
                getFamilyNames()[fontIndex]= new String[1];
                getFamilyNames()[fontIndex][0]= "";
                return;
            }

            long filePos = 0;
            // Each record is 12 bytes: the four IDs, then either length and offset are read or
            // their 4 bytes are skipped.
            for (int i = 0; i < count; i++) {
                // get this name record
                platformId = fontFile.readUnsignedShort();
                encodingId = fontFile.readUnsignedShort();
                languageId = fontFile.readUnsignedShort();
                nameId = fontFile.readUnsignedShort();

                switch (nameId) {
                    case 1: // font family name
                    case 4: { // full font name
                        nameLength = fontFile.readUnsignedShort();
                        nameOffset = fontFile.readUnsignedShort();
                        filePos = fontFile.getFilePointer();
                        // The record's offset is relative to the string storage, which is itself
                        // relative to the table start.
                        nameOffset = tableOffset + stringStorage + nameOffset;
                        String newName = "";
                        // && binds tighter than ||. Platforms 0 and 3, and platform 2 with
                        // encoding 1, are decoded as 2-byte big-endian chars; all others as
                        // ISO-8859-1.
                        if (platformId == 0 || platformId == 3 || platformId == 2 && encodingId == 1) {
                            newName = readUtf16String(nameOffset, nameLength);
                        } else {
                            newName = readAsciiString(nameOffset, nameLength);
                        }
                        recordName(platformId, encodingId, languageId, nameId, newName, fontIndex);

                        // seek back to the next record
                        fontFile.seek(filePos);
                        break;
                    }
                    default:
                        skip(4);
                        break;
                }
            }
        }
        catch (Throwable t) {
            // Names recorded before the failure are kept and still published below.
            BaseUtils.error("by reading font names:");
            BaseUtils.printStackTrace(t);
        }


        removeDuplicateNames();

        familyNames[fontIndex] = nameList.toArray();
        styleNames[fontIndex] = altNameList.toArray();

        truncateNames( 0 );
    }

    /**
     * Adds each font name (family name) to the alternative name list,
     * unless an alternative name already contains it.
     */
    private void removeDuplicateNames() {
        int nSize= nameList.size();
        if (nSize == 0) {
            return;
        }

        for( int i=0; i<nSize; ++i) {
            String fontName= nameList.elementAt(i);
            int j= 0;

            for( ; j<altNameList.size(); ++j) {
                String styleName= altNameList.elementAt(j);
                // Substring containment: the family "Arial" is not added when "Arial Bold" is
                // already listed.
                if( styleName.indexOf(fontName) != -1) {
                    break;
                }
            }

            // Add family name to the style/alt list iff they are different,
            if( j == altNameList.size() ) {
                addAltName(fontName);
            }
        }
    }

    /**
     * Truncate the alt and base name list to given size.
     *
     * @param i int, new size.
     */
    private void truncateNames( int i ) {
        nameList.setSize(i);
        altNameList.setSize(i);
    }

    private void addAltName( String name) {
        altNameList.addElement( name );
    }

    private void readTableDirectory(int pos, int nTables, int fontIndex) {
        tableOffsets[fontIndex] = new int[nTables];
        tableLengths[fontIndex] = new int[nTables];
        tableChecksums[fontIndex] = new int[nTables];
        tableTags[fontIndex] = new String[nTables];

        for (int i = 0; i < nTables; i++) {
            // Each directory entry is 16 bytes long.
            if (i > 0)
                pos += 16;

            // each directory entry starts with the tag, followed by checksum, offset and length.
            String name = readAsciiString(pos, 4);
            tableTags[fontIndex][i] = name;
            if (name.equals("cmap"))
                cmapIndex[fontIndex] = i;
            else if (name.equals("head"))
                headIndex[fontIndex] = i;
            else if (name.equals("hhea"))
                hheaIndex[fontIndex] = i;
            else if (name.equals("hmtx"))
                hmtxIndex[fontIndex] = i;
            else if (name.equals("maxp"))
                maxpIndex[fontIndex] = i;
            else if (name.equals("name"))
                nameIndex[fontIndex] = i;
            else if (name.equals("OS/2"))
                os2Index[fontIndex] = i;
            else if (name.equals("post"))
                postIndex[fontIndex] = i;
            else if (name.equals("cvt ")) // don't trim this tag, it's a published name.
                cvtIndex[fontIndex] = i;
            else if (name.equals("fpgm"))
                fpgmIndex[fontIndex] = i;
            else if (name.equals("glyf"))
                glyfIndex[fontIndex] = i;
            else if (name.equals("loca"))
                locaIndex[fontIndex] = i;
            else if (name.equals("prep"))
                prepIndex[fontIndex] = i;
            else if (name.equals("kern"))
                this.kernIndex[fontIndex] = i;

            // The checksum, offset and length follow the tag at +4, +8 and +12, each a big-endian
            // int.
            this.tableChecksums[fontIndex][i] = readIntAt(pos + 4);
            this.tableOffsets[fontIndex][i] = readIntAt(pos + 8);
            this.tableLengths[fontIndex][i] = readIntAt(pos + 12);
        }

        // index array has to correspond with TrueTypeFontSubsetter.ALL_TABLE_NAMES
        this.getTableIndexes()[fontIndex][0] = cmapIndex[fontIndex];
        this.getTableIndexes()[fontIndex][1] = cvtIndex[fontIndex];
        this.getTableIndexes()[fontIndex][2] = fpgmIndex[fontIndex];
        this.getTableIndexes()[fontIndex][3] = glyfIndex[fontIndex];
        this.getTableIndexes()[fontIndex][4] = headIndex[fontIndex];
        this.getTableIndexes()[fontIndex][5] = hheaIndex[fontIndex];
        this.getTableIndexes()[fontIndex][6] = hmtxIndex[fontIndex];
        this.getTableIndexes()[fontIndex][7] = locaIndex[fontIndex];
        this.getTableIndexes()[fontIndex][8] = maxpIndex[fontIndex];
        this.getTableIndexes()[fontIndex][9] = prepIndex[fontIndex];
        this.getTableIndexes()[fontIndex][10] = nameIndex[fontIndex];
        this.getTableIndexes()[fontIndex][11] = postIndex[fontIndex];
        this.getTableIndexes()[fontIndex][12] = os2Index[fontIndex];
    }

    /**
     * Reads 4 bytes from the font file, starting from the given offset.
     *
     * @param pos index where to start reading.
     * @return the first 4 byte which have been read form the font file.
     */
    private int readIntAt( int pos ) {
        int value;
        try {
            fontFile.seek(pos);
            value = fontFile.readInt();
        }
        catch( Throwable t) {
            BaseUtils.printStackTrace( t );
            // I/O errors become an unchecked exception without a message; the cause is only
            // printed.
            throw new RuntimeException();
        }
        return value;
    }

    /**
     * Reads an unsigned short value (2 bytes) from the font file,
     * starting at the given index..
     *
     * @param pos index where to start reading.
     * @return an unsigned short ( 0x00 to 0xFFFF ), read two bytes.
     */
    private int readUnsignedShortAt( int pos ) {
        int value;
        try {
            fontFile.seek( pos );
            value = fontFile.readUnsignedShort();
        }
        catch( Throwable t) {
            BaseUtils.printStackTrace( t );
            throw new RuntimeException();
        }
        return value;
    }

    /**
     * Reads a character at the given index.
     * @param pos
     * @return Read character.
     */
    private char readCharAt( int pos ) {
        char value;
        try {
            fontFile.seek( pos );
            // RandomAccessFile.readChar reads two bytes big-endian, which matches UTF-16BE name
            // strings.
            value = fontFile.readChar();
         }
        catch( Throwable t) {
            BaseUtils.printStackTrace( t );
            throw new RuntimeException();
        }
        return value;
    }

    private String readAsciiString( int pos, int length ) {
        String value;
        int n;
        byte[] bytes = new byte[length];

        try {
            fontFile.seek( pos );
            n= fontFile.read( bytes, 0, length );
            // A short read fails instead of returning a string padded with zero bytes.
            if( n < length )
                throw new RuntimeException( "unexpected end of font file" );
            value= new String( bytes, STANDARD_ENCODING );
        }
        catch( Exception e) {
            throw new RuntimeException( "can't read string: " +e.getMessage());
        }
        return value;
    }

    private String readUtf16String( int pos, int length ) {
        StringBuffer sb = new StringBuffer();
        // An odd trailing byte is dropped: a length of 7 gives 3 chars.
        int length2 = length / 2;
        for (int i = 0; i < length2; i++) {
            char ch = readCharAt(pos);
            sb.append(ch);
            pos = pos + 2;
        }
        return sb.toString();
    }

    /**
     * Reads 4 bytes from the {@link #buffer} beginning with the provided index.
     *
     * @param index index in the buffer to start reading from.
     * @return an int read from the buffer
     */
    private int readInt( int index ) {
        // Big-endian; index + 3 must stay below BUFFER_SIZE0.
        return ((buffer[index] & 0xff) << 24) | ((buffer[index + 1] & 0xff) << 16) | ((buffer[index + 2] & 0xff) << 8)
                | (buffer[index + 3] & 0xff);
    }

    /**
     * Returns a score for the platform and encoding of a 'name' table entry. These scores help to find the
     * best font name; a higher score is preferred.
     *
     * @param platformID platform ID of the name record
     * @param encodingID encoding ID of the name record
     * @return the score, 0 for unknown platforms
     */
    private int platformScore( int platformID, int encodingID ) {
        // Ranking: Windows Unicode 8 > Windows symbol 6 > Unicode or Macintosh 4 > anything else
        // 0.
        int score= 0;

        switch( platformID ) {
            case 0: // Unicode
            case 1: // Macintosh
                score= MAC_APPLE;
                break;
            case 3: // Microsoft
				if( encodingID == 0) {
                    score= WIN_SYMBOL;
                }
				else if( encodingID == 1) {
                    score= WIN_UNICODE;
                }
                break;
            default:
        }
        return score;
    }

    private void recordName( int platformID, int encodingID, int languageID, int nameID, String newName, int fontIndex) {
        // Blank names are ignored and never influence the scores.
        if( newName.trim().length() == 0) {
            BaseUtils.error("true type fonts: name not found");
            return;
        }

        boolean isUs = ( BASE_LANGUAGE_ID == languageID );

        // Get the detected, localized language too
        boolean isLocalized= !isUs && localeIds != null && localeIds.contains(languageID );

        int  score=  platformScore( platformID, encodingID );
        int newIndex= NOT_INITIATED;
        StringList list= null;

        switch( nameID ) {
            case 1:  // Family Name
                list= nameList;
                // Check, if the readed family name is stored in list.
                newIndex= list.indexOf( newName );

                // NOT_INITIATED is -1, the value indexOf returns when the name is absent.
                if( newIndex == NOT_INITIATED) {
                    // It's not stored, then append it on the end of the list
                    newIndex= list.size();
                    list.addElement( newName );
                }

                // Save the index of the family name which has the best score.
                // If the score's are equal, follow the ordering of the name ids (last ID wins).
                if( ( isUs && score >= bestNameScore ) ||
                       score > bestNameScore
                  ) {
                    familyNameIndex[fontIndex]= newIndex;
                    bestNameScore= score;
                }

                // Only family names in a language of the default locale are considered; equal
                // scores let the later record win.
                if( isLocalized && score >= bestStyleScore ) {
                    styleNameIndex[fontIndex]= newIndex;
                    bestStyleScore= score;
                }
                break;

            case 4: // Alt Name
                // If names is not stored, add it to the list.
                list= altNameList;
                if( list.indexOf( newName ) == NOT_INITIATED ) {
                    list.addElement( newName );
                }
                break;

            default: // Other ids are irrelevant
                return;
        }
    }

    private void resetScores() {
        bestNameScore= NOT_INITIATED;
        bestStyleScore= NOT_INITIATED;
    }

    /**
     * Read the font style from the OS/2 table:
     *
     * .fsSelection bit 0 if set font is italic
     * .fsSelection bit 5 if set font is bold weight
     * .fsSelection bit 6 if set font is regular
     */
    private void readOs2Style(int fontIndex) {
        int tableIndex = getTableOffsets()[fontIndex][getOs2Indexes()[fontIndex]];
        if (tableIndex == NOT_INITIATED) {
            BaseUtils.info("Table OS_2 not found");
            return;
        }

        try {
            // Version 2 bytes plus 60 skipped bytes puts the pointer at offset 62, where
            // fsSelection lies.
            fontFile.seek(tableIndex + 2); // bypass version
            skip(60); //  bypass xAvgCharWidth, usWeightClass, usWidthClass, fsType, subscript, superscript, strikeout, panose, ulUnicodeRange and achVendID.
            int fsSelection = fontFile.readUnsignedShort();  // fsSelection
            boolean italic = (fsSelection & 1) == 1;
            boolean bold = ((fsSelection >> 5) & 1) == 1;
            boolean regular = ((fsSelection >> 6) & 1) == 1;
            // With conflicting bits, the face is treated as neither bold nor italic.
            if (regular && (italic || bold)) {
                // the regular bit must not be combined with the italic or bold bit
                BaseUtils.warning("font  is bad defined");
                italic = false;
                bold = false;
            }
            if (bold)
                this.fontStyleFlags |= Font.BOLD;
            if (italic)
                this.fontStyleFlags |= Font.ITALIC;
        }
        catch( IOException iox) {
            BaseUtils.error("can not read font style");
        }
    }

    private boolean loadUnicodeRanges( int fontIndex ) {
        if (rangesLoaded[fontIndex])
            return rangesResult[fontIndex];
        rangesLoaded[fontIndex] = true;
        boolean result = false;
        // only fonts with a symbolic (3,0) cmap and the symbol code page are checked.
        try {
            // A flag set without the symbol code page, or with only a (0,0) cmap, leaves the
            // result false.
            switch( readCmapFlags(fontIndex) ) {
                case CMAP3_0|SYMBOLIC_CODE_RANGE:
                    result = TrueTypeFont.hasSymbolicCmap(this, fontIndex, fontFile);
                    break;
                case CMAP3_0|CMAP0_0|SYMBOLIC_CODE_RANGE: {
                    result = TrueTypeFont.hasSymbolicCmap(this, fontIndex, fontFile);
                }
                break;
            }
        }
        catch( Exception e ) {
            // A failure leaves the result false, and that result is still cached.
            BaseUtils.error( "font reading: " +e.getMessage() );
        }
        rangesResult[fontIndex] = result;
        return result;
    }

    /**
     * Retrieves the offset of the given table name from the index.
     *
     * @param  tag table name to be retrieved the offset
     * @return the offset value in bytes
     * @throws IOException               on file read error
     * @throws IllegalArgumentException  if the given string matches no known table name
     */
    private int getTableOffset(int fontIndex, String tag) throws IOException, IllegalArgumentException {
        // -2 marks an unsupported tag, kept apart from -1, which means the table is missing; only
        // "cmap" and "OS/2" are supported.
        int name = -2;
        if( tag.equals( "cmap") ) {
            name = getCmapIndexes()[fontIndex];
        }
        else if( tag.equals( "OS/2") ) {
            name = getOs2Indexes()[fontIndex];
        }

        if( name == -2 ) {
            throw new IllegalArgumentException("invalid table name: " +tag );
        }
        if( name == -1 ) {
            throw new IllegalArgumentException("invalid index of " +tag);
        }
        if( getTableOffsets()[fontIndex][name] == NOT_INITIATED) {
            throw new IOException( "Font tabel " + tag + " not found" );
        }
        return getTableOffsets()[fontIndex][name];
    }

    /**
     * Reads the 'cmap' table and returns flags of the found subtables.
     *  Values are combined ORs, see static values above.
     *
     * @throws IOException if the data can not be read
     */
    private int readCmapFlags(int fontIndex) throws IOException {
        int flags = 0;
        int offset = getTableOffset(fontIndex, "cmap");
        fontFile.seek(offset);
        int cmapVersion = fontFile.readUnsignedShort();
        if (cmapVersion != 0) {
            BaseUtils.info("cmap version " + cmapVersion); // indicator to check if there is some problems in future, not an error.
        }
        int numTables = fontFile.readUnsignedShort();
        // A table count above 5 is only logged; all records are still scanned.
        if (numTables < 0 || numTables > 5) {
            BaseUtils.info("tables_number=" + numTables); //  indicator to check if there is some problems in future, not an error.
        }
        int platformId, encodingId;
        // Each encoding record is 8 bytes: platform, encoding, then a 4-byte subtable offset that
        // is skipped.
        for (int i = 0; i < numTables; i++) {
            platformId = fontFile.readUnsignedShort();
            encodingId = fontFile.readUnsignedShort();
            skip(4);
            switch (platformId) {
                case 3: // Microsoft platform
                    if (encodingId == 0) {
                        flags |= CMAP3_0;
                    }
                    break;
                case 0: // Unicode
                    if (encodingId == 0) {
                        flags |= CMAP0_0;
                    }
                    break;
                default: // otherwise unsupported
            }
        }
        // The OS/2 table is only read when at least one wanted cmap was found.
        if (flags != 0) {
            // if a symbolic cmap is found, also check the OS/2 codepage registry
            if (hasSymbolRange(fontIndex)) {
                flags |= SYMBOLIC_CODE_RANGE;
            }
        }
        return flags;
    }

    private boolean hasSymbolRange(int fontIndex) throws IOException {
        int offset = getTableOffset(fontIndex, "OS/2");
        fontFile.seek(offset);
        int version = fontFile.readUnsignedShort();
        // Version 2 bytes plus 76 skipped bytes puts the pointer at offset 78, where
        // ulCodePageRange1 lies.
        skip(76);
        // A version 0 table has no code page fields, so the symbol range is assumed to be present.
        if (version > 0) {
            // bit 31 of ulCodePageRange1 marks the symbol character set
            int sflag = fontFile.readInt() & 0x80000000;
            return sflag != 0;
        }
        return true;
    }

    FontFace getFontFace(int i) {
        return fontFaces[i];
    }

    /**
     * Skip the specified count of bytes, attention it has no range validation.
     *
     * @param i count of bytes to skip.
     * @throws IOException if end of file is reached.
     */
    private void skip( int i ) throws IOException {
        // skipBytes may skip fewer bytes at the end of the file; a shortfall becomes an
        // IOException.
        int x= fontFile.skipBytes( i );
        if( x < i )
            throw new IOException("expected longer font file");
    }

    /**
     * Create a UnicodeBlockSet based on the read range bits for a concrete font face.
     *
     * @param index index of the font face for which UnicodeBlockSet should be constructed.
     * @return a UnicodeBlockSet which depends on the Unicode_Range bits of given font face.
     */
    UnicodeBlockSet getUnicodeRanges( int index ) {
        return UnicodeBlockSet.fromBits( unicodeRanges[index] );
    }

    /**
     * Set the full path pointing to the font file.
     *
     * @param fontPath The full path pointing to the font file.
     */
    void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    /**
     * Get the full path pointing to the font file.
     *
     * @return String the name of the path of the font file's location.
     */
    String getFontPath() {
        return fontPath;
    }

    /**
     * Holds the full names of a font and the family names which are not part of a full name.
     *
     * @return two dimensional array, first index indicates the font index, inner (second) array is
     *         the list of font's names.
     */
    String[][] getFamilyNames() {
        // Returns styleNames, the name ID 4 list with family names merged in.
        return styleNames;
    }

    int[][] getTableIndexes() {
        return this.tableIndexes;
    }

    int[] getCmapIndexes() {
        return cmapIndex;
    }

    int[] getHeadIndexes() {
        return headIndex;
    }

    int[] getHheaIndexes() {
        return hheaIndex;
    }

    int[] getHmtxIndexes() {
        return hmtxIndex;
    }

    int[] getMaxpIndexes() {
        return maxpIndex;
    }

    int[] getOs2Indexes() {
        return os2Index;
    }

    int[] getPostIndexes() {
        return postIndex;
    }

    int[] getGlyfIndexes() {
        return glyfIndex;
    }

    int[] getLocaIndexes() {
        return locaIndex;
    }

    int[][] getTableOffsets() {
        return tableOffsets;
    }

    int[][] getTableLengths() {
        return tableLengths;
    }

    int[][] getTableChecksums() {
        return tableChecksums;
    }

    String[][] getTableTags() {
        return tableTags;
    }
}
