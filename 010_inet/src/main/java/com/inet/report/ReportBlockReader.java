/*
 * Parses a binary report definition, built from nested blocks, into the report model held by a
 * ReportContext. The constructor calls readNextBlock repeatedly, and readBlock decodes each block
 * header and hands the payload to a reader method chosen by block type. Many start types have a
 * matching end type (start + 1); readUntilBlock dispatches everything up to that end type, so
 * child blocks are handled by their own readers on the way. The reader methods share mutable
 * cursor state: the current buffer and position, which readBlockAt swaps to parse a block nested
 * inside a payload, and the current field, element, section, group, context and cross tab, which
 * child blocks use to find their owner. The field tables must be filled by readDatabaseTables
 * before any field reference is resolved, because readFieldRef indexes straight into those arrays.
 */
package com.inet.report;

import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.util.ReportParsingUtils;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads the XOR encoded block structure of a report definition and builds the report model from it.
 */
class ReportBlockReader
{
    /**
     * The report being filled. Block readers write its field arrays, areas and properties, and
     * readFieldRef reads those arrays back when it resolves references.
     */
    private ReportContext report;
    /**
     * Buffer that block headers are read from. readBlockAt and readDatabaseField temporarily
     * replace it with a payload, so nested blocks can be parsed by the same code, and then restore
     * the outer buffer.
     */
    private byte[] data;
    /**
     * Read position in data. Every header, length and payload read advances it, so blocks can only
     * be consumed in the order they are stored.
     */
    private int idx;
    /**
     * Owner that group detail, sort, section size and specified order blocks apply to. It holds a
     * Group set by readGroup, a SummaryGrid set by readChart, or a row or column header element
     * while a cross tab header is read; readGroupDetails picks its branch from the class of this
     * value.
     */
    private Object currentContext;
    /**
     * Group that readGroupDetails found for a SummaryGrid field, kept so that readSpecifiedOrder
     * can attach a specified order to it while the grid is the context.
     */
    private Group currentGroup;
    /**
     * Element that the following format, size, location, border, font and formula blocks are
     * applied to. Each element reader sets it before its child blocks are dispatched; the
     * paragraph, text part and field part readers put the previous value back afterwards.
     */
    private Element currentElement;
    /**
     * Last subreport read by readSubreport. readSection uses it, together with its onDemand flag,
     * to choose between the full paper width and the width inside the margins.
     */
    private Subreport currentSubreport;
    /**
     * Section being read. It is passed as the owner to every element constructor and is stored on
     * paragraphs.
     */
    private Section currentSection;
    /**
     * Number of plain summaries, taken from the count block. Running summaries follow them in
     * report.summaryFields, so readFieldRef adds this value to a running summary index.
     */
    private int summaryFieldCount;
    /**
     * Number of running summaries. Together with summaryFieldCount it bounds the slice of
     * summaryFields whose placeholder fields readPageSetup resolves.
     */
    private int runningSummaryCount;
    /**
     * Field most recently created by a field reader. The nested name block (readRawObject) stores
     * the value type on it, so a field reader has to set it before it dispatches that block.
     */
    private Field currentField;


    /**
     * Parses blocks from start until fewer than five bytes remain, then runs the post steps in a
     * fixed order: RDC.applyTo with the engine, linkUnboundDatabaseFields,
     * removeInvalidGroupFields and finishLoading. The loop condition means a trailing run of four
     * bytes or fewer is never taken as a block.
     */
    ReportBlockReader( ReportContext report, byte[] data, int start )
    {
        this.report = report;
        this.data = data;
        idx = start;
        while( idx + 4 < this.data.length )
        {
            readNextBlock();
        }
        // The post steps run only after the whole stream has been read, because they work on the
        // complete field and group tables.
        RDC.applyTo( report.getEngine() );
        linkUnboundDatabaseFields( report );
        removeInvalidGroupFields( report );
        report.finishLoading();
    }

    /**
     * Drops each group field whose group is missing or lacks a header or footer area, rebuilding
     * the array for every removal. A null array is left as it is.
     */
    static void removeInvalidGroupFields( ReportContext report )
    {
        if( report.groupFields == null )
        {
            return;
        }

        for( int i = 0; i < report.groupFields.length; i++ )
        {
            GroupField groupField = report.groupFields[i];
            if( groupField.getGroup() == null || groupField.getGroup().header == null
                || groupField.getGroup().footer == null
                )
            {
                // A single invalid entry leaves an empty array, which avoids the copy arithmetic
                // for a length of one.
                if( report.groupFields.length == 1 )
                {
                    report.groupFields = new GroupField[0];
                    return;
                }

                GroupField[] newGroupFields = new GroupField[report.groupFields.length - 1];
                System.arraycopy( report.groupFields, 0, newGroupFields, 0, i );
                System.arraycopy( report.groupFields, i + 1, newGroupFields, i, newGroupFields.length - i );

                report.groupFields = newGroupFields;
                // The index is stepped back so the entry moved into this slot is checked too.
                // Example: [A, B, C] with B invalid becomes [A, C], and C, now at index 1, is
                // checked in the next round.
                i--;
            }
        }
    }

    /**
     * Replaces the report's database field list with a new list holding only the fields that have
     * no parentField. Fields with a parent can be left out here because readFieldRef already
     * returns the parent in their place.
     */
    static void linkUnboundDatabaseFields( ReportContext report )
    {
        DatabaseFieldList unboundFields = new DatabaseFieldList();
        for( int i = 0; i < report.getDatabaseFields().size(); i++ )
        {
            DatabaseField f = report.getDatabaseFields().get( i );
            if( f.parentField == null )
            {
                unboundFields.add( f );
            }
        }

        report.setDatabaseFields( unboundFields );
    }

    /**
     * Reads one block at the current position of the current buffer and returns whatever its type
     * handler produces: null for end markers and unknown types, otherwise a model object, a raw
     * payload or an array.
     */
    Object readNextBlock() {
        return readBlock(null);
    }

    /**
     * Header layout: byte b1, byte b2, two ignored bytes, then a length whose size is chosen by
     * the top two bits of b1 (none, 1, 2 or 4 bytes). The payload is XORed with b2, and the type
     * is the low six bits of b1 followed by b2. Example: b1 0x78 and b2 0x64 give coding 0x40, so
     * a one byte length, and type 0x3864, which calls readReportInfo. When results is given, its
     * first slot receives the type before the handler runs; this is how readUntilBlock and the
     * area and section loops detect their end markers.
     */
    private Object readBlock( int[] results ) {
        byte b1 = data[idx++];
        byte b2 = data[idx++];
        idx += 2;
        int len;
        switch( b1 & 0xC0 ) {
            case 0:
                len = 0;
                break;
            case 0x40:
                len = 255 & data[idx++];
                break;
            case 0x80:
                // The 2 byte length is masked to 0..65535, so a length with the high bit set is
                // not turned negative by the sign extension in readUShort.
                len = 0xFFFF & readUShort( data, idx );
                idx += 2;
                break;
            case 0xC0:
                // A 4 byte length is taken as signed; xorBytes rejects a negative value or one
                // larger than the bytes left.
                len = readInt( data, idx );
                idx += 4;
                break;
            default:
                throw new RuntimeException( "Unknown Block Coding:" + b1 + " " + b2 );
        }
        // xorBytes consumes the payload, so idx already points at the next header when a handler
        // runs, and handlers that read further blocks continue from there.
        byte[] block = xorBytes( len, b2 );
        int type = ((b1 & 0x3F) << 8) + (b2 & 0xFF);
        if( results != null ) {
            results[0] = type;
        }

        // return block data as objects
        switch( type ) {
            // Defaults are applied first, then nested blocks are dispatched up to 0x3802; any
            // 0x3807 block met on the way sets the paper size from its own values.
            case 0x3801:
                applyDefaultPaperSize( block );
                readUntilBlock( 0x3802 );
                return null;
            case 0x3802:
                return null;

            case 0x3803:
                readUntilBlock( type + 1 );
                return null;
            case 0x3804:
                return null;

            case 0x3805:
                applyDefaultPaperSize( block );
                readUntilBlock( 0x3806 );
                return null;
            case 0x3806:
                return null;

            case 0x3807:
                return readPaperSize( block );

            case 0x3808:
                return block;
            case 0x3809:
                return readPictureCrop( block );

            case 0x3829:
                return readSortField( block );

            case 0x3864:
                return readReportInfo( block );
            case 0x3865:
                return null;

            case 0x3866:
                return readPageSetup( block );
            case 0x3867:
                return null;

            case 0x3868:
                return skipBlockData( block );
            case 0x3869:
                return null;

            case 0x386a:
                return skipReportHeader( block );

            case 0x386c:
                return readReportLabels( block );

            case 0x386e:
                return readIntArray( block );

            case 0x386f:
                return readDatabaseTables( block );
            case 0x3870:
                return null;

            case 0x3871:
                return readRawObject( block );

            case 0x3872:
                return readWrappedObject( block );

            case 0x3873:
                return readDatabaseField( block );

            case 0x3876:
                return block;

            case 0x3877:
                return readFormulaField( block );

            case 0x3878:
                return readSpecialField( block );

            case 0x3879:
                return readGroupField( block );

            case 0x387a:
                return readPromptField( block );

            case 0x387b:
                return readObjectBlock( block );

            case 0x387c:
                return readFieldValueBlock( block );

            case 0x387d:
                return readRawObjectB( block );

            case 0x387e:
                return block;

            case 0x387f:
            case 0x3880:
                return readSummaryField( block );

            case 0x3881:
                return readSQLField( block );

            case 0x3882:
                return readGroup( block, type, 27 );
            case 0x3883:
                return null;

            case 0x3884:
                return readGroup( block, type, 24 );
            case 0x3885:
                return null;

            case 0x3886:
                return readGroup( block, type, 33 );
            case 0x3887:
                return null;

            case 0x3888:
                return readGroup( block, type, 30 );
            case 0x3889:
                return null;

            case 0x388a:
                return readArea( block );
            case 0x388b:
                return null;

            case 0x388c:
                return block;

            case 0x388d:
                return readSection( block, type, 28 );
            case 0x388e:
                return null;

            case 0x388f:
                return readSection( block, type, 29 );
            case 0x3890:
                return null;

            case 0x3891:
                return readSection( block, type, 25 );
            case 0x3892:
                return null;

            case 0x3893:
                return readSection( block, type, 26 );
            case 0x3894:
                return null;

            case 0x3895:
                return readSection( block, type, 34 );
            case 0x3896:
                return null;

            case 0x3897:
                return readSection( block, type, 31 );
            case 0x3898:
                return null;

            case 0x3899:
                return readSection( block, type, 32 );
            case 0x389a:
                return null;

            case 0x389b:
                return readIntTriple( block );
            case 0x389c:
                return readIntArrayCount1( block );

            case 0x389d:
                return readIntArrayCount2( block );

            case 0x389e:
                return readElementSize( block );

            case 0x389f:
                return readFieldElement( block );
            case 0x38a0:
                return null;

            case 0x38a1:
                return readElementBlock( block );
            case 0x38a2:
                return null;

            case 0x38a3:
                return readSubreport( block );
            case 0x38a4:
                return null;

            case 0x38a5:
                return readText( block );
            case 0x38a6:
                return null;

            case 0x38a7:
                return readTextContent( block );
            case 0x38a8:
                return null;

            case 0x38a9:
                return block;

            case 0x38aa:
                return readLineOrBox( block, type );
            case 0x38ab:
                return null;

            case 0x38ac:
                return readLineOrBox( block, type );
            case 0x38ad:
                return null;

            case 0x38ae:
                return readBlockAt(block, 0, null);

            case 0x38af:
                return readPicture( block );
            case 0x38b0:
                return null;

            case 0x38b1:
                return readDatabasePicture( block );
            case 0x38b2:
                return null;

            case 0x38b3:
                return  readBlockAt(block, 0, null);
            case 0x38b4:
                return readChart( block );
            case 0x38b5:
                return null;

            // Blocks up to 0x38b7 are skipped without being decoded or dispatched, so nothing
            // inside is interpreted.
            case 0x38b6:
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Map is not supported");
                }
                skipUntilBlock( 0x38b7 );
                return null;
            case 0x38b7:
                return null;

            case 0x38b8:
                return readCrossTabOptions( block );
            case 0x38b9:
                return readCrossTab( block );
            case 0x38ba:
                return null;

            case 0x38bd:
                return readPictureFlag( block );
            case 0x38be:
                return readElementLocation( block );

            case 0x38c0:
                return readParagraph( block );
            case 0x38c1:
                return null;

            case 0x38c2:
                return readTextPart( block );
            case 0x38c3:
                return null;

            case 0x38c4:
                return readFieldPart( block );
            case 0x38c5:
                return null;

            case 0x38cb:
                return readElementFormulas( block );
            case 0x38cc:
                return readCrossTabSection( block );
            case 0x38cd:
                return readCrossTabSubSection( block );
            case 0x38ce:
                return readCrossTabColumns( block );
            case 0x38cf:
                return null;

            case 0x38d0:
                return readRawObjectC( block );

            case 0x38d2:
                return readCrossTabRows( block );
            case 0x38d3:
                return null;

            case 0x38d4:
                return readRawObjectSkip( block );
            case 0x38d5:
                return null;

            case 0x38d6:
                return readCrossTabCell( block );
            case 0x38d7:
                return readCrossTabCellGroup( block );
            case 0x38d8:
                return null;

            case 0x38db:
                return readCrossTabCellPlacement( block );
            case 0x38dc:
                return null;

            case 0x38dd:
                return readSkipStringField( block );
            case 0x38de:
                return null;

            case 0x38e1:
                return skipNamedBlock( block );
            case 0x38e2:
                return null;

            case 0x38e3:
                return readStringArray( block );
            case 0x38e4:
                return readSkipStrings( block );
            case 0x38e5:
                return readGroupDetails( block );
            case 0x38e6:
                return null;

            case 0x38e7:
                return readSpecifiedOrder( block );
            case 0x38e8:
                return null;

            case 0x38e9:
                return readStringPair( block );
            case 0x38ea:
                // readValueFormat ignores this payload and reads the following blocks itself until
                // 0x38eb.
                return readValueFormat();
            case 0x38eb:
                return null;

            case 0x38ec:
                return block;
            case 0x38ed:
                return readBorderStyle( block );
            case 0x38ee:
            case 0x38ef:
            case 0x38f0:
            case 0x38f1:
            case 0x38f2:
            case 0x38f3:
            case 0x38f4:
            case 0x38f5:
            case 0x38f6:
            case 0x38f7:
            case 0x38f8:
            case 0x38f9:
            case 0x38fa:
            case 0x38fb:
            case 0x38fc:
                return block;

            case 0x38fd:
                return readElementFormulasSection( block );

            case 0x38fe:
                return block;

            case 0x38ff:
                return block;

            case 0x3900:
                return block;

            case 0x3901:
                    return readFontElement( block );
            case 0x3902:
                    return null;
            case 0x3903:
                return block;
            case 0x3904:
                    return readSubreportLinks(block);
            case 0x3905:
                return null;
            case 0x3906:
                return readSubreportLink(block);
            case 0x390b:
                return null;
            case 0x390e:
                return null;
            case 0x391f:
                    return readChartSettings(block);
            case 0x3920:
                    return null;
            case 0x3921:
                    return readCrossTabTitles( block );
            case 0x3922:
                    return null;
            case 0x3926:
                    return readSummaryFieldsBlock( block );
            case 0x3927:
                    return null;
            case 0x393f:
                    return readCrossTabSectionSize( block );
            case 0x3942:
                return readChartSkip(block);
            case 0x3943:
                return readSkipIntPos(block);
            case 0x3945:
                    return readGridLineFormat( block );
            case 0x3946:
                return readObjectTrailer(block);
            case 0x3947:
                return null;
            case 0x394d:
                    return skipNamedBlock( block );
            // Unknown types have already had their payload consumed, so they are simply ignored.
            default:
                return null;
        }
    }

    /**
     * Advances over whole blocks, without XOR decoding or dispatching, until a header of the given
     * type has been passed, so start types inside are not followed. Each length field is skipped
     * together with its own size; e.g. a 2 byte length of 10 moves idx by 12 past the header.
     */
    private void skipUntilBlock( final int type )
    {
        byte b1;
        byte b2;
        do
        {
            b1 = data[idx++];
            b2 = data[idx++];
            idx += 2;

            switch( b1 & 0xC0 )
            {
                case 0x40:
                    idx += (data[idx] & 0xFF) + 1;
                    break;
                case 0x80:
                    idx += (readUShort( data, idx ) & 0xFFFF) + 2;
                    break;
                case 0xC0:
                    idx += readInt( data, idx ) + 4;
                    break;
                default:
                    break;
            }
        }
        while( (((b1 & 0x3F) << 8) + (b2 & 0xFF)) != type );
    }

    /**
     * Dispatches blocks one after another, letting each handler build its objects, until a block
     * of the given type has been read; that end block is consumed as well. If the type never
     * appears, the loop runs past the end of the buffer and the array access throws.
     */
    private void readUntilBlock( final int type )
    {
        int[] results = new int[1];

        do
        {
            readBlock( results );
        }
        while( results[0] != type );
    }

    /**
     * Copies len payload bytes from the current position, XORing each one with the key, and
     * advances idx past them. A negative length, or one longer than what remains, raises a
     * RuntimeException before any array is allocated.
     */
    private byte[] xorBytes( int len, byte xor ) {
        if( len < 0 || len > data.length - idx ) {
            throw new RuntimeException( "Invalid block length:" + len );
        }
        byte[] block = new byte[len];
        for( int i = 0; i < len; i++ ) {
            block[i] = (byte)(data[idx++] ^ xor);
        }
        return block;
    }

    /**
     * Dispatches the block that starts at the given offset inside a payload and drops the end
     * position.
     */
    private Object readSubBlock( byte[] b, int idx )
    {
        return readBlockAt(b, idx, null);
    }

    /**
     * Checks a count of following blocks against the remaining data; every block needs at least 4 bytes.
     */
    private int checkBlockCount( int count )
    {
        // Example: with 40 bytes left after idx, counts from 0 to 10 pass and 11 fails. This stops
        // a corrupt count from sizing a huge array; note that it measures the buffer currently in
        // use.
        if( count < 0 || count > (data.length - idx) / 4 ) {
            throw new RuntimeException( "Invalid block count:" + count );
        }
        return count;
    }

    /**
     * Parses one block from buffer b at offset idx by swapping b in as data, then restores the
     * previous buffer and position. argIdx, when given, receives the offset in b just past that
     * block; callers use it to go on reading the fields that follow the nested block in the same
     * payload. Blocks a handler reads with readNextBlock during the swap come from b, not from the
     * outer stream.
     */
    private Object readBlockAt( byte[] b, int idx, int[] argIdx ) {
        byte[] t = data;
        int i = this.idx;
        data = b;
        this.idx = idx;
        Object o1 = readBlock(null);
        data = t;
        if( argIdx != null ) {
            argIdx[0] = this.idx;
        }
        this.idx = i;
        return o1;
    }

    /**
     * Reads the major version, skips one byte, reads the minor version and skips two more, then
     * handles an int-prefixed field: the main report (id 0) skips it and a subreport takes it as
     * its report title. The version is marked as read and the properties as unmodified, and blocks
     * are consumed up to 0x3865.
     */
    private Object readReportInfo( byte[] data )
    {
        int[] arg = new int[1];
        report.getReportProperties().setMajorVersion( readUShortAt( data, arg ) );
        report.getReportProperties().setModified(false);
        report.getReportProperties().versionRead = true;
        arg[0]++;
        report.getReportProperties().setMinorVersion( readUShortAt( data, arg ) );
        arg[0] += 2;

        if( report.id == 0 )
        {
            int len = readIntAt( data, arg );
            arg[0] += len;
        }
        else
        {
            report.getSummaryInfo().setReportTitle( readString( data, arg ) );
        }

        readUntilBlock( 0x3865 );

        return null;
    }

    /**
     * Reads margins and counts from its payload and then drives most of the report body: the field
     * tables (through the blocks up to 0x386f), the record and group selection formulas, sort
     * fields, groups and the remaining blocks up to 0x3867. It then resolves cross references that
     * need everything loaded: line and box end sections, summary placeholder fields, sort field
     * names and summary sorts of groups. A ReportException from any step is rethrown as a
     * RuntimeException with the original as cause.
     */
    private Object readPageSetup( byte[] b ) {
        try {
            report.getReportProperties().noPrinter = (b[0]!=0);
            int lm = readInt( b, 3 );
            int rm = readInt( b, 7 );
            int tm = readInt( b, 11 );
            int bm = readInt( b, 15 );
            report.getReportProperties().setSuppressIfNoRows(b[46] != 0);

            // Negative margins count as unset: the main report falls back to 360 on each side and
            // a subreport to its parent's margin. Example: lm -1 in a subreport whose parent has a
            // left margin of 720 gives 720.
            if (report.id == 0) {
                report.getReportProperties().setMarginLeft( lm < 0 ? 360 : lm );
                report.getReportProperties().setMarginRight( rm < 0 ? 360 : rm );
                report.getReportProperties().setMarginTop( tm < 0 ? 360 : tm );
                report.getReportProperties().setMarginBottom( bm < 0 ? 360 : bm );
            }
            else {
                ReportProperties p = report.getParentReport().getReportProperties();
                report.getReportProperties().setMarginLeft( lm < 0 ? p.getMarginLeft() : lm );
                report.getReportProperties().setMarginRight( rm < 0 ? p.getMarginRight() : rm );
                report.getReportProperties().setMarginTop( tm < 0 ? p.getMarginTop() : tm );
                report.getReportProperties().setMarginBottom( bm < 0 ? p.getMarginBottom() : bm );
            }
            // Only the main report has an extra block at this point, which is dispatched and its
            // result ignored.
            if (report.id == 0) {
                readNextBlock();
            }
            // readUntilBlock stops only after the 0x386f handler has run, so all field tables are
            // filled before the selection formulas below refer to them.
            readUntilBlock( 0x386f );
            readNextBlock();

            // The next two blocks have to be formula field blocks, the record selection first and
            // then the group selection; any other result makes the cast fail.
            FormulaField srf = (FormulaField)readNextBlock(); // Selection formula
            String recordFormula = srf.getFormula();
            int binaryType = srf.valueType;
            // Blank formulas are stored as null; e.g. "  \n" becomes null after trimming.
            if (recordFormula != null)
            {
                recordFormula = recordFormula.trim();
                if (recordFormula.length() == 0)
                {
                    recordFormula = null;
                }
            }
            srf.setFormula(recordFormula);

            // A record selection already set on the report is merged into the new one. With an
            // empty new formula it is used alone, or appended after a newline; otherwise both are
            // joined with a separate AND line, e.g. "A" and "B" give "A\nAND\nB". If the emptiness
            // test throws, the AND join is used.
            if( report.getRecordSelection() != null )
            {
                try
                {
                    if( FormulaField.isEmpty( srf.getFormula(), srf.getSyntax() == 1002, report.getEngine() ) ) {
                        if( srf.getFormula() == null )
                        {
                            srf.setFormula( report.getRecordSelection().getFormula() );
                        }
                        else
                        {
                            srf.setFormula( srf.getFormula() + '\n' + report.getRecordSelection().getFormula() );
                        }
                    }
                    else
                    {
                        srf.setFormula( srf.getFormula() + "\nAND\n" + report.getRecordSelection().getFormula() );
                    }
                }
                catch( ReportException e )
                {
                    srf.setFormula( srf.getFormula() + "\nAND\n" + report.getRecordSelection().getFormula() );
                }
            }
            srf.name = "Record_Selection";
            report.setRecordSelection(srf);

            srf = (FormulaField)readNextBlock();

            recordFormula = srf.getFormula();
            if (recordFormula != null)
            {
                recordFormula = recordFormula.trim();
                if (recordFormula.length() == 0)
                {
                    recordFormula = null;
                }
            }
            srf.setFormula(recordFormula);

            // The group selection takes the value type of the record selection as read, before any
            // merging.
            srf.valueType = binaryType;
            report.setGroupSelection(srf);

            int sl = 0;
            if (report.sortFields != null)
            {
                 sl = report.sortFields.length;
            }

            // New sort fields come first and those already on the report are appended after them;
            // e.g. 2 read plus 1 existing give [new0, new1, old0].
            int smpSize = readUShort(b, 37); // Get the number of sorting records
            SortField[] sms = new SortField[smpSize + sl];

            for( int i = 0; i < smpSize; i++ )
            {
                sms[i] = (SortField)readBlock( null ); // Read a sort record
            }

            if (sl > 0)
            {
                System.arraycopy(report.sortFields,0,sms,smpSize,sl);
            }
            report.sortFields = sms;

            // A second count at 39 gives sort entries that sort groups by summaries; they are kept
            // in sms for the pass after finalizeReport.
            smpSize = readUShort( b, 39 );
            sms = new SortField[smpSize];
            for( int i = 0; i < sms.length; ) {
                sms[i++] = (SortField)readBlock( null );
            }

            // Group count at offset 41; each following block has to produce a Group.
            report.setGroups(new Group[readUShort(b, 41)]);
            for (int i = 0; i < report.getGroups().length; i++ )
            {
                Group srg = (Group)readBlock( null );
                report.getGroups()[i] = srg;
            }

            // Remaining blocks up to the end marker are dispatched, and readGroup stores the
            // report header and footer, page header and footer and details areas on the report as
            // their blocks appear.
            readUntilBlock( 0x3867 );

            // collect all sections in print order to resolve the end sections of lines and boxes
            report.prepareSections();
            java.util.ArrayList allSections = new java.util.ArrayList();

            // List order: report header, page header, headers of pair type 30 groups from first to
            // last, details, footers of those groups from last to first, report footer, page
            // footer. lineEndSection values count positions in this list.
            if (report.reportHeader != null) {
                Section[] list = report.reportHeader.sections;
                for (int si=0;si<list.length;) {
                    allSections.add(list[si++]);
                }
            }
            if (report.pageHeader != null) {
                Section[] list = report.pageHeader.sections;
                for (int si=0;si<list.length;) {
                    allSections.add(list[si++]);
                }
            }
            for (int si=0;si<report.getGroups().length;si++) {
                Group sig = report.getGroups()[si];
                if (sig.getPairType() == 30) {
                    if (sig.header!=null) {
                        Section[] list = sig.header.sections;
                        for (int sj=0;sj<list.length;) {
                            allSections.add(list[sj++]);
                        }
                    }
                }
            }

            if (report.details != null) {
                Section[] list = report.details.sections;
                for (int si=0;si<list.length;) {
                    allSections.add(list[si++]);
                }
            }

            for (int si=report.getGroups().length-1;si>=0;si--) {
                Group sig = report.getGroups()[si];
                if (sig.getPairType() == 30) {
                    if (sig.footer!=null) {
                        Section[] list = sig.footer.sections;
                        for (int sj=0;sj<list.length;) {
                            allSections.add(list[sj++]);
                        }
                    }
                }
            }

            if (report.reportFooter != null) {
                Section[] list = report.reportFooter.sections;
                for (int si=0;si<list.length;) {
                    allSections.add(list[si++]);
                }
            }
            if (report.pageFooter != null) {
                Section[] list = report.pageFooter.sections;
                for (int si=0;si<list.length;) {
                    allSections.add(list[si++]);
                }
            }


            // Only type 37 and 38 elements are linked, and -99 marks a line without an end
            // section. Example: with one report header section and one page header section, an
            // index of 2 refers to the first section after them in the order above.
            for (int si=0;si<allSections.size();si++) {
                Element[] elements = ((Section)allSections.get(si)).getElements();
                for (int ei=0;ei<elements.length;ei++) {
                    Element elem = elements[ei];
                    switch (elem.type)
                    {
                        case 37:
                        case 38:
                            if (elem.lineEndSection!=-99) {
                                ((AbstractLineElement)elem).setEndSection(((Section)allSections.get(elem.lineEndSection)));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Summaries whose field is still a ParameterField placeholder from readSummaryField
            // are looked up by name, with the stored type mapped through mapSummaryPosition. A
            // failed lookup keeps the placeholder and only logs a warning.
            for( int i = 0; i < summaryFieldCount + runningSummaryCount; i++ )
            {
                SummaryField srsf = report.summaryFields[i];
                if( srsf.getField() instanceof ParameterField )
                {
                    ParameterField srpf = (ParameterField)srsf.getField();
                    try
                    {
                        srsf.setField( report.lookupField( false, mapSummaryPosition(srpf.fieldType),
                                                           srpf.getName() ) );
                        srsf.ensureName();
                    }
                    catch( ReportException e )
                    {
                        BaseUtils.warning( e );
                    }
                }
            }

            // finalizeReport runs before sort names are copied, so the names come from fields in
            // their final state.
            ReportStartup.finalizeReport( report );

            for( int i = 0; i < report.sortFields.length; i++ )
            {
                SortField srsf = report.sortFields[i];
                Field f = srsf.getField();
                if( f != null )
                {
                    srsf.name = f.name;
                }
            }

            // Each summary sort entry switches its summary's group to raw sort type 4 and fills
            // that group's BySummaryOrder. Direction byte 0 maps to 1 and anything else to 2; a
            // new order gets sort type 51 with that direction, and an existing one (from
            // readGroupDetails) gets 53 for 1 or 52 for 2.
            for( int i = 0; i < sms.length; i++ )
            {
                SortField srsf = sms[i];
                SummaryField summary = (SummaryField)srsf.getField();
                Group g = summary.getGroup();
                BySummaryOrder bsso = g.bySummaryOrder;
                int index = srsf.direction == 0 ? 1 : 2;
                g.setSortTypeRaw( 4 );
                if( bsso == null )
                {
                    g.setBySummaryOrder( bsso = new BySummaryOrder() );
                    bsso.setSortType( 51 );
                    bsso.setSortDirection( index );
                }
                else
                {
                    if( index == 1 )
                    {
                        bsso.setSortType( 53 );
                    }
                    else
                    {
                        bsso.setSortType( 52 );
                    }
                }
                if( summary != null )
                {
                    bsso.addSummaryField( summary );
                }
            }

            // keep only the summaries that do not belong to a cross tab
            List list = new ArrayList();
            for( int i = 0; i < report.summaryFields.length; i++ )
            {
                SummaryField sf = report.summaryFields[i];
                // readCrossTabCellGroup sets cachedValue on the summaries of cross tab cells, so a
                // non-null value marks a summary for removal from the report list.
                if( sf.cachedValue == null )
                {
                    list.add( sf );
                }
            }
            report.summaryFields = (SummaryField[])list.toArray( new SummaryField[list.size()] );
            return null;
        } catch (ReportException e) {
            throw (RuntimeException)new RuntimeException(e.getMessage()).initCause(e);
        }
    }

    /**
     * Width and height are 16 bit values at offsets 4 and 6; a value that setPaperSize rejects is
     * only logged at info level.
     */
    private Object readPaperSize( byte[] b ) {
        int w = readUShort( b, 4 );
        int h = readUShort( b, 6 );

        try
        {
            report.getReportProperties().setPaperSize( w, h );
        }
        catch( ReportException e2 )
        {
            BaseUtils.info( e2.getMessage() );
        }

        return null;
    }

    /**
     * Applies the configured default paper size and orientation only when the block has at least
     * two bytes and its first 16 bit value is 0. If a configuration value is not a number, the
     * paper size falls back to setPaperSize(1, 1) and the problem is logged with its stack trace.
     */
    private void applyDefaultPaperSize( byte[] b )
    {
        if( b.length >= 2 )
        {
            if( readUShort( b, 0 ) == 0 )
            {
                try
                {
                    int paperSize = Integer.parseInt( ReportStartup.configuration
                        .get( ConfigKey.DEFAULT_PAPERSIZE.getKey(), ConfigKey.DEFAULT_PAPERSIZE.getDefault() ) );
                    int orientation = Integer.parseInt( ReportStartup.configuration
                        .get( ConfigKey.DEFAULT_ORIENTATION.getKey(), ConfigKey.DEFAULT_ORIENTATION.getDefault() ) );
                    try
                    {
                        report.getReportProperties().setPaperSize( orientation, paperSize );
                    }
                    catch( ReportException e2 )
                    {
                        BaseUtils.info( e2.getMessage() );
                    }
                }
                catch( Exception e )
                {
                    try
                    {
                        report.getReportProperties().setPaperSize( 1, 1 );
                    }
                    catch( ReportException e1 )
                    {BaseUtils.info( e1.getMessage() );}

                    BaseUtils.info( "printer properties in Sample Suite configuration misconfigured:" + e );
                    BaseUtils.printStackTrace( e );
                }
            }
        }
    }

    /**
     * Reads the field tables in a fixed order, with sizes from the nested count block: database
     * fields [1], formulas [2], special fields [3], summaries [4], group fields [5], prompts [6],
     * running summaries [7] and SQL fields [8]. Each entry is one following block. Database
     * fields, summaries and SQL fields already on the report are kept after the new ones, and
     * earlier prompt fields pass on their table source. Reading ends at the 0x3870 end marker.
     */
    private Object readDatabaseTables( byte[] b ) {
        // The first nested block has to be the 0x386e count block, which yields nine 16 bit
        // counts.
        int[] counts = (int[])readSubBlock( b, 0 );

        int ol = 0;
        if (report.getDatabaseFields() != null)
        {
            ol = report.getDatabaseFields().size();
        }

        int len = counts[1];
        DatabaseFieldList newFields = new DatabaseFieldList( len + ol);
        for( int i = 0; i < len; i++ ) {
            DatabaseField field = (DatabaseField)readNextBlock();
            newFields.add( field );

            String name = field.name;

            // Fields of a table source with the alias "Query" carry that alias as prefix.
            if( !name.startsWith( "Query." ) && report.getDatabaseTables().getTableCount() > 0 )
            {
                // Example: when the first table source has the alias Query, "Orders.Amount"
                // becomes "Query.Amount". Any failure while reading the alias is ignored and the
                // name is kept.
                try
                {
                    Datasource ds = report.getDatabaseTables().getDatasource( 0 );
                    TableSource ts = ds.getTableSource( 0 );
                    String alias = ts.getAlias();

                    if( alias.equals( "Query" ) )
                    {
                        field.name = "Query" + name.substring( (name.indexOf( '.' )), name.length() );
                        name = field.name;
                    }
                }
                catch( Exception e )
                {
                }
            }


            // The table name is the part before the first dot, e.g. "Query" from "Query.Amount". A
            // missing table is created on the first datasource, or on a new datasource if there is
            // none.
            if( name != null ) {
                if( name.indexOf( '.' ) != -1 ) {
                    name = name.substring( 0, name.indexOf( '.' ) );
                }
                TableSource src = null;
                try
                {
                    src = report.getDatabaseTables().getTablesource( name );
                }
                catch( ReportException e )
                {
                    try
                    {
                        DatabaseTables dbTables = report.getDatabaseTables();
                        Datasource datasource = dbTables.getDatasourceCount()>0 ?  dbTables.getDatasource( 0 ) : dbTables.createDatasource(null, null, null, null, null, null);
                        src = datasource.getOrCreateTableSource(name, name);
                    }
                    catch( ReportException e1 )
                    {
                        BaseUtils.printStackTrace( e1 );
                    }
                }

                // A field whose short name is already on the table updates that field; otherwise
                // it is attached as a new one.
                boolean found = src.getDatabaseField(field.shortName) != null;
                if (!found) {
                    src.attachField(field);
                } else {
                    src.updateField(field);
                }
            }
        }
        // Existing database fields whose names are not among the new ones are appended, so the new
        // fields keep the stored positions that readFieldRef indexes.
        if (newFields.size()>0) {
            for (int i = 0; i < report.getDatabaseFields().size(); i++)
            {
                DatabaseField field = report.getDatabaseFields().get( i );
                if (newFields.indexOf(field.getName())==-1) {
                    newFields.add(field);
                }
            }
            report.setDatabaseFields(newFields);
        }

        len = counts[2];
        report.formulaFields = new FormulaField[len];
        for( int i = 0; i < len; i++ ) {
            report.formulaFields[i] = (FormulaField)readNextBlock();
        }

        len = counts[3];
        report.specialFields = new SpecialField[len];
        for( int i = 0; i < len; i++ ) {
            report.specialFields[i] = (SpecialField)readNextBlock();
        }

        int ssl = 0;
        if (report.summaryFields != null)
        {
            ssl = report.summaryFields.length;
        }

        // Summary array layout: plain summaries, then running summaries (filled later, after the
        // prompts), then summaries already on the report. Example: 3 plain, 2 running and 1
        // existing give indexes 0-2, 3-4 and 5.
        summaryFieldCount = counts[4];
        runningSummaryCount = counts[7];
        SummaryField[] summaries = new SummaryField[summaryFieldCount + runningSummaryCount+ssl];
        for( int i = 0; i < summaryFieldCount; i++ ) {
            summaries[i] = (SummaryField)readNextBlock();
        }
        if (ssl>0)
        {
            System.arraycopy(report.summaryFields,0,summaries,summaryFieldCount+runningSummaryCount,ssl);
        }
        report.summaryFields = summaries;

        len = counts[5];
        report.groupFields = new GroupField[len];
        for( int i = 0; i < len; i++ ) {
            report.groupFields[i] = (GroupField)readNextBlock();
        }

        len = counts[6];
        // Prompt fields from an earlier load are matched by stored procedure parameter name. A
        // match keeps its table source; any other new prompt has both parameter name and table
        // source cleared.
        PromptField[] pfl = report.getPromptFields();
        report.setPromptFields(new PromptField[len]);
        outer:
        for( int i = 0; i < len; i++ ) {
            PromptField spf = (PromptField)readNextBlock();
            report.getPromptFields()[i] = spf;
            if (pfl != null) {
                for (int j=0;j<pfl.length;j++) {
                    if (pfl[j].storedProcedureParameterName.equals(spf.storedProcedureParameterName)) {
                        spf.tableSource = pfl[j].tableSource;
                        continue outer;
                    }
                }
            }
            spf.storedProcedureParameterName = null;
            spf.tableSource = null;
        }

        // Running summaries come after the prompts in the stream and go into the slots reserved
        // after the plain summaries.
        for( int i = summaryFieldCount; i < summaryFieldCount + runningSummaryCount; i++ ) {
            report.summaryFields[i] = (SummaryField)readNextBlock();
        }

        int sfl = 0;
        if (report.sqlFields != null)
        {
            sfl = report.sqlFields.length;
        }
        // SQL fields follow the same pattern: new ones first, existing ones appended.
        len = counts[8];
        SQLField[] ss = new SQLField[len+sfl];
        for( int i = 0; i < len; i++ ) {
            ss[i] = (SQLField)readNextBlock();
        }
        if (sfl>0)
        {
            System.arraycopy(report.sqlFields,0,ss,len,sfl);
        }
        report.sqlFields = ss;

        readUntilBlock( 0x3870 );
        return null;
    }

    /**
     * Nine big endian 16 bit counts at even offsets from 0 to 16; readDatabaseTables uses slots 1
     * to 8.
     */
    private Object readIntArray( byte[] b ) {
        int[] ia = new int[9];
        for( int i = 0; i < 9; i++ ) {
            ia[i] = readUShort( b, 2 * i );
        }
        return ia;
    }

    /**
     * A field reference is a skipped string, a type byte and a 16 bit index into the matching
     * report array. A negative index, such as bytes FF FF read as -1, yields null, as does an
     * unknown type. Type 9 indexes running summaries, which sit after the plain ones: index 1 with
     * summaryFieldCount 4 gives summaryFields[5]. The arrays have to be filled already, so
     * references resolve only after readDatabaseTables.
     */
    private Field readFieldRef( byte[] b, int[] idx ) {
        readString(b, idx);

        int typ = b[idx[0]++];

        int fidx = readUShortAt( b, idx );
        if( fidx < 0 ) {
            return null;
        }
        switch (typ) {
            case 0:
                DatabaseField databaseField = report.getDatabaseFields().get( fidx );
                // A database field bound to a parent resolves to that parent.
                if( databaseField.parentField != null ) {
                    return databaseField.parentField;
                } else {
                    return databaseField;
                }

            case 1:
                return report.formulaFields[fidx];

            case 2:
                return report.summaryFields[fidx];

            case 3:
                return report.specialFields[fidx];

            case 4:
                return report.groupFields[fidx];

            case 5:
                return report.getPromptFields()[fidx];

            case 9://running summaries
                return report.summaryFields[fidx + summaryFieldCount];

            case 10:
                return report.sqlFields[fidx];

            default:
                return null;
        }
    }

    /**
     * Reads a name and a type byte and skips a 16 bit value. The result is only a placeholder,
     * which readPageSetup or readSummaryFieldsBlock replaces with the real field.
     */
    private ParameterField readParameterField( byte[] b, int[] idx ) {
        String name = readString(b, idx);
        ParameterField field = new ParameterField();
        field.fieldType = b[idx[0]++];
        field.setName( name );
        readUShortAt( b, idx );
        return field;
    }

    /**
     * The payload holds a nested block whose own payload b carries, in order: the name block, a
     * count of referenced fields with one skipped entry each (string, one byte, 16 bit value), the
     * formula text and a result type byte. Result types of 3 and above are stored as 3; e.g. 7
     * gives 3. A syntax flag sits 16 bytes after the type byte: 1 selects 1002, and anything else
     * or a shorter payload gives 1001.
     */
    private Field readFormulaField( byte[] data ) {
        FormulaField field = new FormulaField(report);
        currentField = field;

        int[] arg = new int[1];
        byte[] b = (byte[])readBlockAt( data, 0, arg );

        field.name = (String)readBlockAt( b, 0, arg );
        int refLen = readUShortAt( b, arg );
        for( int i = 0; i < refLen; i++ ) {
            readString( b, arg );
            arg[0] += 1;
            readUShortAt( b, arg );
        }
        field.initFormula( readString( b, arg ) );
        int type = b[arg[0]];
        field.resultType = (type < 3 ? type : 3);

        if (b.length > arg[0] + 16)
        {
            int flag = b[arg[0]+16];
            field.setSyntax( flag == 1 ? 1002 : 1001 );
        }
        else
        {
            field.setSyntax( 1001 );
        }

        return field;
    }

    /**
     * Switches the reader to the payload by hand so that readNextBlock reads the nested short name
     * block, then reads the full name that follows it. The stored length includes a terminating
     * byte, which is dropped when the name is decoded as Cp1252.
     */
    private DatabaseField readDatabaseField( byte[] b ) {
        DatabaseField f = new DatabaseField(report);
        currentField = f;
        byte[] saved = data;
        int offset = idx;

        data = b;
        idx = 0;
        f.shortName = (String)readNextBlock();

        // The name length is a 16 bit value two bytes past the current position, and the name
        // bytes start four bytes past it.
        int len = readUShort( b, idx + 2 );

        idx += 4;
        // When the name starts with control characters they are skipped, and the name ends at the
        // first control character after them. Example: bytes 01 'A' '.' 'B' 00 with length 8 skip
        // one byte, find a printable run of 3, set len to 4, and decode the three bytes "A.B".
        if (b[idx] < 0x20) {
            int j = idx + len;
            // skip leading control characters
            while (idx < j && b[idx]<0x20) {
                idx++;
            }
            len = j - idx;
            // search for the end of the printable text
            j = idx;
            while (idx < j+len && b[idx]>=0x20) {
                idx++;
            }
            len = idx-j+1;
            idx = j;
        }

        String s;
        try {
            s = new String(b, idx, len-1, "Cp1252");
        } catch (Throwable th) {
            s = new String(b, idx, len-1);
        }
        // If setName rejects the string, it is stored directly in the name field.
        try {
            f.setName( s );
        } catch( Exception e ) {
            f.name = s;
        }

        // The outer buffer and position are restored before the table lookups, so later blocks are
        // read from the outer stream again.
        data = saved;
        idx = offset;
        // When the only table source of the first datasource has SQL text, the field is returned
        // without going through resolveDatabaseField.
        if( report.getDatabaseTables().getDatasourceCount() > 0 )
        {
            Datasource ds = report.getDatabaseTables().getDatasource( 0 );
            if( ds.getTableSourceCount() == 1 )
            {
                TableSource ts = ds.getTableSource( 0 );
                if( ts.getSql() != null && ts.getSql().length() > 0 )
                {
                    return f;
                }
            }
        }

        return resolveDatabaseField( report.getDatabaseTables(), f );        
    }

    /**
     * Returns the field it is given, unchanged.
     */
    static DatabaseField resolveDatabaseField( DatabaseTables tables, DatabaseField f )
    {
        return f;
    }

    /**
     * Unwraps a block that only contains another block and returns that block's result.
     */
    private Object readWrappedObject( byte[] b ) {
        return readSubBlock( b, 0 );
    }

    /**
     * Layout: a 4 byte length, that many UTF-8 name bytes, and a 16 bit value type at offset
     * length + 3 from the payload start. The type is normalized and stored on currentField, so
     * this block has to be read inside a field reader; the name is returned to that reader.
     */
    private Object readRawObject( byte[] b ) {
        int skip = readInt( b, 0 );
        String fullName = decodeUtf8(b, 4, skip);
        currentField.valueType = ReportParsingUtils.normalizeReportType( readUShort( b, skip + 3 ) );

        return fullName;
    }

    /**
     * The nested name block is dispatched only for its effect on currentField; the special type is
     * the last payload byte.
     */
    private Field readSpecialField( byte[] data ) {
        int[] arg = new int[1];
        SpecialField field = new SpecialField(report);
        currentField = field;
        readBlockAt( data, 0, arg );
        field.specialType = data[data.length - 1];
        return field;
    }

    /**
     * The group number type is the byte right after the nested block, and the sort flag sits two
     * bytes after that.
     */
    private Field readGroupField( byte[] data ) {
        GroupField field = new GroupField(report);
        currentField = field;
        int[] arg = new int[1];
        readBlockAt( data, 0, arg );
        field.groupNumberType = data[arg[0]];
        field.setSortFlag(data[arg[0] + 2]);
        return field;
    }

    /**
     * Reads, in order: the name block, a 16 bit link id, the prompt text, two skipped bytes, a
     * skipped string, three skipped bytes, the value type byte, the default values, the range
     * limits, the option flags and an optional extension.
     */
    private Object readPromptField( byte[] data ) {
        PromptField field = new PromptField(report);
        currentField = field;
        int[] arg = new int[1];
        field.name = (String)readBlockAt( data, 0, arg );
        field.linkId = new Integer(readUShortAt( data, arg ));
        field.promptText = readString( data, arg );
        arg[0] += 2;
        readString( data, arg );
        arg[0] += 3;
        field.valueType = ReportParsingUtils.normalizeReportType(data[arg[0]]);
        arg[0]++;

        int count = readUShortAt( data, arg );
        if( count > 0 ) {
            Object[] defaultValues = new Object[count];
            // Each default value has a 16 bit length, but only the unknown-type branch uses it to
            // skip; known types read their own size. Types 6 and 7 are doubles divided by 100,
            // e.g. a stored 12345.0 becomes 123.45, and type 8 is a 16 bit flag.
            for( int i = 0; i < count; i++ ) {
                int len = readUShortAt( data, arg );
                switch( field.valueType ) {
                    case 6:
                        defaultValues[i] = new Double(Double.longBitsToDouble(readLong( data, arg))/100.0);
                        break;
                    case 7:
                        defaultValues[i] = new Double(Double.longBitsToDouble(readLong( data, arg))/100.0);
                        break;
                    case 8:
                        defaultValues[i] = readUShortAt(data, arg) != 0;
                        break;
                    case 9:
                        defaultValues[i] = readDate( data, arg );
                        break;
                    case 10:
                        defaultValues[i] = readTime( data, arg );
                        break;
                    case 11:
                        defaultValues[i] = readString( data, arg );
                        break;
                    case 15:
                        defaultValues[i] = readTimestamp( data, arg );
                        break;
                    default:
                        arg[0] += len;
                        BaseUtils.info( Msg.getMsg( "UnknownDatatype", new Integer( field.valueType ), new Integer( len ) ) );
                        break;
                }
            }

            // If DefaultValue rejects any value, all default values are dropped and an error is
            // logged.
            try
            {
                DefaultValue[] defs = new DefaultValue[defaultValues.length];

                for( int i = 0; i < defs.length; i++ )
                {
                    defs[i] = new DefaultValue(defaultValues[i], null, field.getValueType());
                }

                field.setDefaultValues( defs );
            }
            catch( IllegalArgumentException iae )
            {
                BaseUtils.error("Default values had to be ignored");
                BaseUtils.printStackTrace( iae );

            }
        }

        field.range = (readUShortAt( data, arg ) == 1);

        // Max comes before min in the stream. The doubles and the date, time and timestamp limits
        // are read whatever the type, to keep later offsets aligned; when range is set, only the
        // pair matching the value type is kept, with types 6, 7 and 11 taking the doubles.
        final Double max = new Double( Double.longBitsToDouble( readLong( data, arg ) ) );
        final Double min = new Double( Double.longBitsToDouble( readLong( data, arg ) ) );

        readString( data, arg );

        final Date minDate = readDate( data, arg );
        final Date maxDate = readDate( data, arg );
        final Time minTime = readTime( data, arg );
        final Time maxTime = readTime( data, arg );
        final Timestamp minDateTime = readTimestamp( data, arg );
        final Timestamp maxDateTime = readTimestamp( data, arg );

        if( field.range )
        {
            switch( field.valueType )
            {
                case 6:
                case 7:
                case 11:
                    field.minRangeValue = min;
                    field.maxRangeValue = max;
                    break;
                case 9:
                    field.minRangeValue = minDate;
                    field.maxRangeValue = maxDate;
                    break;
                case 10:
                    field.minRangeValue = minTime;
                    field.maxRangeValue = maxTime;
                    break;
                case 15:
                    field.minRangeValue = minDateTime;
                    field.maxRangeValue = maxDateTime;
                    break;
                default:
                    break;
            }
        }

        // After three skipped bytes come the flags: editable when the first value is not 1, then
        // two discrete or range flags applied in order, so a later 1 overrides an earlier one.
        arg[0] += 3;
        field.setEditable( (readUShortAt( data, arg ) != 1) );
        field.allowMultipleValues = (readUShortAt( data, arg ) == 1);
        if( readUShortAt( data, arg ) == 1 ) {
            field.discreteOrRangeType = 0;
        }
        if( readUShortAt( data, arg ) == 1 ) {
            field.discreteOrRangeType = 1;
        }
        field.hidden = (readUShortAt( data, arg ) == 1);
        field.sortOrder = readUShortAt( data, arg );
        field.initialized = (readUShortAt( data, arg ) == 1);
        field.storedProcedureParameterName = readString( data, arg );

        // Optional extension: a flag for discrete or range type 2, two skipped bytes, the required
        // byte, four more skipped bytes, then one description string per default value (none when
        // count is 0).
        if( data.length > arg[0] ) {
            if( readUShortAt( data, arg ) == 1 ) {
                field.discreteOrRangeType = 2;
            }
            arg[0] += 2;
            field.required = data[arg[0]] == 1;
            arg[0] += 4;

            String[] ss = new String[count];
            for( int k = 0; k < count; k++ ) {
                ss[k] = readString( data, arg );
            }
            field.setPromptValueDescriptions( ss );
        }
        // The defaults become the current value for subreports (id above 0), or when the prompt
        // behavior setting equals TAKE_VALUE_FROM_DEFAULT_VALUES ignoring case.
        try {
            String p = ReportStartup.configuration.get( ConfigKey.PROMPT_BEHAVIOR.getKey() );
            if (report.id > 0 || (p != null && p.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES"))) {
                field.setValueFromDefaults();
            }
        } catch (ReportException e) {
            BaseUtils.error(e);
        }
        return field;
    }

    /**
     * A sort field is a field reference followed by a direction byte. Inside a chart, where
     * currentContext is a SummaryGrid, it also sets the direction on the BySummaryOrder of the
     * group at currentGroupIndex and then advances that index, so sort blocks have to come in the
     * grid's group order. That group needs an order already, from readGroupDetails or
     * readCrossTabSectionSize.
     */
    private Object readSortField( byte[] data ) {
        SortField field = new SortField(report);
        currentField = field;
        int[] idx = new int[1];
        Field srsf = readFieldRef( data, idx );
        field.setField( srsf );
        field.direction = data[idx[0]];
        // Direction byte 0 maps to 1 and any other value to 2. When N is positive the sort type
        // follows the direction: 2 gives 52 and 1 gives 53.
        int direction = field.direction == 0 ? 1 : 2;
        if( currentContext != null ) {
            if( currentContext instanceof SummaryGrid ) {
                Group srg = ((SummaryGrid)currentContext).getGroup( currentGroupIndex );
                BySummaryOrder order = srg.bySummaryOrder;
                order.setSortDirection( direction );
                if( order.getN() > 0 ) {
                    if( order.getSortDirection() == 2 ) {
                        order.setSortType( 52 );
                    } else if( order.getSortDirection() == 1 ) {
                        order.setSortType( 53 );
                    }
                }
                srg.setBySummaryOrder( order );
                ((SummaryGrid)currentContext).setGroupAt( srg, currentGroupIndex );
                currentGroupIndex++;
            }
        }
        return field;
    }

    /**
     * Starts an int[3] whose first slot is the high byte of the first 16 bit value, e.g. 0x0300
     * gives 3; readIntArrayCount1 and readIntArrayCount2 fill slots 1 and 2 from the blocks that
     * wrap it.
     */
    private Object readIntTriple( byte[] data ) {
        int[] ia = new int[3];
        ia[0] = (readUShort( data, 0 ) / 256);
        return ia;
    }

    /**
     * The nested block has to yield an int array with at least two entries; slot 1 is set from the
     * 16 bit value after that block.
     */
    private Object readIntArrayCount1( byte[] data ) {
        int[] arg = new int[1];
        int[] ia = (int[])readBlockAt( data, 0, arg );
        ia[1] = (readUShortAt( data, arg ));
        return ia;
    }

    /**
     * Same pattern as readIntArrayCount1 but for slot 2, so the nested array needs three entries.
     */
    private Object readIntArrayCount2( byte[] data ) {
        int[] arg = new int[1];
        int[] ia = (int[])readBlockAt( data, 0, arg );
        ia[2] = (readUShortAt( data, arg ));
        return ia;
    }

    //-- Summaries and their children ---------------------------------------------

    private Field readSummaryField( byte[] data ) {
        SummaryField field = new SummaryField(report);
        currentField = field;
        int[] arg = new int[1];
        byte[] b = (byte[])readBlockAt( data, 0, arg );

        int resetCond = data[arg[0]++];
        switch( resetCond )
        {
            case 1:
                if( data.length - arg[0] >= 4 )
                {
                    field.resetField = FormulaField.ofField( readFieldRef( data, arg ) );
                }
                else
                {
                    field.resetGroupNumber = readUShortAt( data, arg );
                }
                break;
            case 2:
                field.resetGroupNumber = readUShortAt( data, arg );
                break;
            case 3:
                field.resetField = FormulaField.ofField( readFieldRef( data, arg ) );
                break;
            default:
                break;
        }
        int changeCond = data[arg[0]++];
        // Both conditions are kept in one value; e.g. reset 2 and change 1 give 0x201, that is
        // 513.
        field.changeResetType = (resetCond << 8) | changeCond;
        switch( changeCond )
        {
            case 1:
                if( data.length - arg[0] >= 4 )
                {
                    field.changeField = FormulaField.ofField( readFieldRef( data, arg ) );
                }
                else
                {
                    field.groupNumber = readUShortAt( data, arg );
                }
                break;
            case 2:
                field.groupNumber = readUShortAt( data, arg );
                break;
            case 3:
                field.changeField = FormulaField.ofField( readFieldRef( data, arg ) );
                break;
            default:
                break;
        }
        field.name = (String)readBlockAt( b, 0, arg );

        if (report.summaryFields==null) {
            report.summaryFields = new SummaryField[1];
            report.summaryFields[0] = field;
        } else
            Fields.appendField(report.summaryFields, field);

        if( field.name == null || field.name.length() == 0 ) {
            field.ensureName();
        }

        // The operation is the high byte of a 16 bit value, e.g. 0x0500 gives 5, followed by the
        // 16 bit Nth value.
        field.summaryOperation = (readUShortAt( b, arg ))>>8;
        field.summaryNth = readUShortAt( b, arg );

        // The summarized field is only a placeholder here; readPageSetup or readSummaryFieldsBlock
        // resolves it later.
        field.setField( readParameterField( b, arg ) );
        field.field2nd = readFieldRef( b, arg );

        // The byte four from the end overrides the show-percentage byte at the current position
        // whenever the payload is longer than four bytes.
        if( arg[0] < b.length )
        {
            field.setShowPercentVal(b[arg[0]] == 1);
        }

        if (b.length-4>0)
        {
            field.setShowPercentVal(b[b.length-4] == 1);
        }

        return field;
    }

    /**
     * Reads the name block and the SQL expression, which is trimmed when present.
     */
    private Field readSQLField( byte[] data ) {
        SQLField field = new SQLField(report);
        currentField = field;
        int[] arg = new int[1];
        field.name = (String)readBlockAt( data, 0, arg );
        field.sqlExpression = readString( data, arg );
        if (field.sqlExpression!=null) {
            field.sqlExpression = field.sqlExpression.trim();
        }
        return field;
    }

    /**
     * Dispatches child blocks until the matching end type (flag + 1). The first Area becomes the
     * header and any later Area the footer, so a group with one area has no footer. currentContext
     * is set to the group so that group detail and specified order blocks among the children
     * attach to it, and it is not restored afterwards.
     */
    private Object readGroup( byte[] data, int flag, int pairType ) {
        int[] idx = new int[1];

        Group group = new Group(report);
        currentContext = group;

        group.setPairType(pairType);

        boolean header = true;
        do { // the first area is the header, the next one the footer
            Object o = readBlock( idx );
            if( o instanceof Area ) {
                if( header ) {
                    group.header = (Area)o;
                } else {
                    group.footer = (Area)o;
                }
                header = false;
            }
        } while( idx[0] != flag + 1 );

        // flag selects where the areas go: report header and footer, page header and footer,
        // details (header only), or, for 0x3888, group options read from the start payload.
        switch( flag ) {
            case 0x3882:
                report.reportHeader = group.header;
                report.reportFooter = group.footer;
                break;
            case 0x3884:
                report.pageHeader = group.header;
                report.pageFooter = group.footer;
                break;
            case 0x3886:
                report.details = group.header;
                break;
            case 0x3888: {
                // Group options: a repeat header flag at 0, keep together at 2 stored as -1 when
                // set and 0 otherwise, and indentation at 6 when the payload is longer than 4
                // bytes.
                group.repeatGroupHeader = (readUShort( data, 0 ) != 0);
                int keepTogetherLength = 0;
                if(readUShort( data, 2 ) != 0) {
                    keepTogetherLength = -1;
                }
                group.setKeepTogether(keepTogetherLength);
                if( data.length > 4 ) {
                    group.indentation = readUShort( data, 6 );
                }
            }
            break;
            default:
                break;
        }

        return group;
    }

    /**
     * Applies a group detail block to whatever currentContext holds: a Group, a SummaryGrid, or
     * otherwise a cross tab row or column header element. Each branch reads the grouping field
     * reference, a print flag byte and a raw sort type byte, then strings and counts whose layout
     * differs per branch. Children are read up to the 0x38e6 end marker; the one exception is a
     * Group without a field, where the method returns early and the end marker is left to the loop
     * reading around it.
     */
    private Object readGroupDetails( byte[] data ) {
        int[] idx = new int[1];
        String fieldNameAndTableName = "";

        if( currentContext instanceof Group) {
            Group group = (Group)currentContext;
            Field gf = readFieldRef( data, idx );
            group.setField( gf );
            if( group.getField() == null )
            {
                // empty group, show warnings
                if( group.getPairType() == 30 )
                {
                    report.addException( ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, "Group without grupping field." ) );
                }
                return null; // ignore
            }

            group.setSectionWillBePrinted( data[idx[0]] );
            group.getField().setGroup( group );
            idx[0]++;
            group.setSortTypeRaw( data[idx[0]] );
            idx[0] += 2;

            String descending = readString( data, idx );
            // For sort type 3 the string becomes the other name of the specified order, which is
            // created if needed.
            if( group.getSort() == 3 )
            {
                if( group.specifiedOrder == null )
                {
                    group.specifiedOrder = new SpecifiedOrder();
                }

                group.specifiedOrder.setOtherName( descending );
            }

            // A positive item count creates a BySummaryOrder with N set to that count. Its other
            // flag is 1 when the next value is non-zero, and its other name defaults to "Other"
            // when the string is empty.
            int itemsCount = readUShortAt( data, idx );
            int descendingIntArgument = readUShortAt( data, idx );
            boolean includeOtherBySumSort = false;
            if( descendingIntArgument != 0 )
            {
                includeOtherBySumSort = true;
            }
            String sortOnSummaries = readString( data, idx );
            if( itemsCount > 0 ) {
                group.setBySummaryOrder( new BySummaryOrder() );
                if( sortOnSummaries == null || sortOnSummaries.length() == 0 ) {
                    sortOnSummaries = "Other";
                }
                group.bySummaryOrder.setOtherName( sortOnSummaries );
                if( itemsCount < 0 ) {
                    itemsCount = 0;
                }
                group.bySummaryOrder.setN( itemsCount );
                group.bySummaryOrder.setOther( includeOtherBySumSort ? 1 : 0 );
            }

            // The group name field is linked to this group and its field, and copies that field's
            // value type.
            group.groupNameField = (GroupField)readFieldRef( data, idx );
            if( group.groupNameField != null )
            {
                group.groupNameField.setField( group.getField() );
                group.groupNameField.setGroup( group );
                group.groupNameField.valueType = group.getField().valueType;
            }

            // One reference and twelve bytes are skipped. The rest is read only if the payload
            // goes on: name formula, hierarchical flag, parent field, one skipped reference, and
            // the customize flag in the last byte.
            readFieldRef( data, idx );
            idx[0] += 12;

            if( data.length > idx[0] ) {
                group.setGroupNameFormula( (FormulaField)readFieldRef( data, idx ) );
                group.hierarchicalGrouping = readUShortAt( data, idx ) != 0;
                group.parentField = readFieldRef( data, idx );
                readFieldRef( data, idx );
                group.customizeGroupName = data[data.length - 1];
            }
        } else if( currentContext instanceof SummaryGrid) {
            Group group = null;
            SummaryGrid summaryGrid = (SummaryGrid)currentContext;
            // The field is registered on the grid. For a non-summary field the grid group is
            // looked up, and currentGroupIndex restarts at 0 for the sort and section size blocks
            // that follow.
            Field f = readFieldRef( data, idx );
            summaryGrid.registerField( f );
            if( !(f instanceof SummaryField) ) {
                group = summaryGrid.findGroup( f );
                currentGroupIndex = 0;
                if( group != null ) {
                    // The print flag byte is applied only to date groups, but the position moves
                    // past it in both cases.
                    if (group.isDate())
                    {
                        group.setSectionWillBePrinted( data[idx[0]] );
                    }
                    idx[0]++;
                    group.setSortTypeRaw( data[idx[0]] );
                    idx[0] += 2;

                    String descending = readString( data, idx );
                    if( group.getSort() == 3 )
                    {
                        if( group.specifiedOrder == null )
                        {
                            group.specifiedOrder = new SpecifiedOrder();
                        }

                        group.specifiedOrder.setOtherName( descending );
                    }
                    currentGroup = group;
                    int itemsCount = readUShortAt( data, idx );
                    int descendingIntArgument = readUShortAt( data, idx );
                    boolean includeOtherBySumSort = false;
                    if( descendingIntArgument != 0 )
                    {
                        includeOtherBySumSort = true;
                    }
                    String sortOnSummaries = readString( data, idx );
                    if( itemsCount > 0 ) {
                        group.setBySummaryOrder( new BySummaryOrder() );
                        if( sortOnSummaries == null || sortOnSummaries.length() == 0 ) {
                            sortOnSummaries = "Other";
                        }
                        group.bySummaryOrder.setOtherName( sortOnSummaries );
                        if( itemsCount < 0 ) {
                            itemsCount = 0;
                        }
                        group.bySummaryOrder.setN( itemsCount );
                        group.bySummaryOrder.setOther( includeOtherBySumSort ? 1 : 0 );
                    }
                }
            }
            readFieldRef( data, idx );
            readFieldRef( data, idx );

        } else {
            // Header element branch: the field is set on the element, and the group comes from the
            // row or column header, or is a new Group that is not attached to the report when
            // there is none.
            Field f = readFieldRef( data, idx );
            if( f != null )
            {
                ((Element)currentContext).setField( f );
            }

            Group group = null;
            switch( ((Element)currentContext).type ) {
                // Label flags are first read at fixed distances from the end (30 and 34 bytes
                // back) and are read again further down from positional offsets, which override
                // them.
                case 51:
                    ((RowHeaderElement)currentContext).setSuppressGroupLabel( data[data.length - 30] == 1 );
                    ((RowHeaderElement)currentContext).setShowGroupName( data[data.length - 34] == 1 );
                    group = ((RowHeaderElement)currentContext).getGroup();
                    break;
                case 52:
                    ((ColumnHeaderElement)currentContext).setSuppressGroupLabel( data[data.length - 30] == 1 );
                    ((ColumnHeaderElement)currentContext).setShowGroupName( data[data.length - 34] == 1 );
                    group = ((ColumnHeaderElement)currentContext).getGroup();
                    break;
                default:
                    break;
            }
            if( group == null )
            {
                group = new Group(report);
            }

            if( ((Element)currentContext).getField() != null )
            {
                ((Element)currentContext).getField().setGroup( group );
            }
            group.setSectionWillBePrinted( data[idx[0]] );
            idx[0]++;
            group.setSortTypeRaw( data[idx[0]] );
            idx[0] += 2;

            readString( data, idx );

            // Four bytes are skipped, then a string is skipped before the group name field is
            // read.
            idx[0] += 4;

            readString( data, idx );
            group.groupNameField = (GroupField)readFieldRef( data, idx );
            if( ((Element)currentContext).fieldRef != null )
                group.groupNameField.setField( ((Element)currentContext).fieldRef );

            readFieldRef( data, idx );

            idx[0] += 5;

            if( ((Element)currentContext).type == 52 )
            {
                ((ColumnHeaderElement)currentContext).setShowGroupName( data[idx[0]] == 1 );
            }

            if( ((Element)currentContext).type == 51 )
            {
                ((RowHeaderElement)currentContext).setShowGroupName( data[idx[0]] == 1 );
            }

            idx[0] += 4;
            if( ((Element)currentContext).type == 52 )
            {
                ((ColumnHeaderElement)currentContext).setSuppressGroupLabel( data[idx[0]] == 1 );
            }
            if( ((Element)currentContext).type == 51 )
            {
                ((RowHeaderElement)currentContext).setSuppressGroupLabel( data[idx[0]] == 1 );
            }

            idx[0] += 3;
            // A group name formula is read only when the last byte is positive and the payload
            // reaches past the current position; that byte is stored as customizeGroupName.
            if( data[data.length - 1] > 0 && data.length > idx[0] ) {
                group.setGroupNameFormula( (FormulaField)readFieldRef( data, idx ) );
                group.customizeGroupName = data[data.length - 1];
            }

        }
        readUntilBlock( 0x38e6 );
        return null;
    }

    /**
     * The start payload holds the section count at offset 2. One block is skipped; the next
     * block's payload b holds a nested flag block b2 followed by formula references. Sections are
     * then collected from child blocks until 0x388b, in stream order.
     */
    private Object readArea( byte[] data ) {
        int[] idx = new int[1];
        int count = readInt( data, 2 );
        readNextBlock();
        int[] arg = new int[1];
        byte[] b = (byte[])readNextBlock();
        byte[] b2 = (byte[])readBlockAt( b, 0, arg );
        // checkBlockCount rejects a count that cannot fit in the remaining data, since each
        // section needs at least one 4 byte header.
        Section[] sections = new Section[checkBlockCount( count )];
        // The area type comes from the high bytes of the first two 16 bit values, e.g. 0x0200 and
        // 0x0100 give 2 and 1, and is mapped by toAreaType.
        int typeHigh = readUShort( b2, 0 ) / 256;
        int typeLow = readUShort( b2, 2 ) / 256;
        readUShort( b2, 4 );
        Area area = new Area( ReportParsingUtils.toAreaType( typeHigh, typeLow ), report );
        area.sections = sections;
        // Visibility flags are true when the stored value is 0, the remaining flags when it is
        // non-zero; back color is a 4 byte value at 24.
        boolean visibleBeforeSuppress = readUShort( b2, 6 ) == 0;
        boolean visibleAfterSuppress = readUShort( b2, 8 ) == 0;
        area.setVisibilityFlags( visibleBeforeSuppress, visibleAfterSuppress );
        area.setPaintFlags( visibleBeforeSuppress, visibleAfterSuppress );
        area.setNewPageBefore( readUShort( b2, 10 ) != 0 );
        area.setNewPageAfter( readUShort( b2, 12 ) != 0 );
        area.keepTogether = readUShort( b2, 14 ) != 0;
        area.setResetPageNumber( readUShort( b2, 18 ) != 0 );
        area.setAtBottomOfPage( readUShort( b2, 20 ) != 0 );
        area.setBackColor( readInt( b2, 24 ) );
        area.backColorFormula = (FormulaField)readFieldRef( b, arg );
        readFieldRef( b, arg );
        ReportStartup.addDrillDownFormula( area, report.getEngine() );
        area.setNewPageBeforeFormula( (FormulaField)readFieldRef( b, arg ) );
        area.setNewPageAfterFormula( (FormulaField)readFieldRef( b, arg ) );
        area.pageBreakFormula = (FormulaField)readFieldRef( b, arg );
        readFieldRef( b, arg );
        area.setResetPageNumberFormula( (FormulaField)readFieldRef( b, arg ) );
        area.setAtBottomOfPageFormula( (FormulaField)readFieldRef( b, arg ) );
        readFieldRef( b, arg );
        area.suppressFormula = (FormulaField)readFieldRef( b, arg );
        // The last reference is optional and is discarded.
        if( b.length > arg[0] ) {
            readFieldRef( b, arg );
        }

        // read the sections of the area
        int sectionIndex = 0;
        do {
            Object o = readBlock( idx );
            if( o instanceof Section ) {
                sections[sectionIndex++] = (Section)o;
            }
        } while( idx[0] != 0x388b );

        // An area with one section takes over that section's settings: drill-down suppression only
        // if both have it, and a page break if either has it.
        if( area.sections.length == 1 ) {
            area.setSuppressOnDrillDown( area.isSuppressOnDrillDown() & sections[0].isSuppressOnDrillDown() );
            area.setNewPageBefore( area.isNewPageBefore() | sections[0].isNewPageBefore() );
            area.setNewPageAfter( area.isNewPageAfter() | sections[0].isNewPageAfter() );
        }
        return area;
    }

    /**
     * Reads the section height from the nested block, then flags and formula references from the
     * next two blocks, then attaches each Element among the children until the end type. error
     * starts as the start type and is incremented to its end type, e.g. 0x388d gives 0x388e; type
     * is the section kind passed to Section. currentSection is set first so that element
     * constructors receive it.
     */
    private Object readSection( byte[] data, int error, int type ) {
        Section section = currentSection = new Section( type, report );
        int[] idx = new int[1];
        byte[] b = (byte[])readSubBlock( data, 0 );
        // Main reports, sections read before any subreport, and sections after an on-demand
        // subreport use the paper width minus the left and right margins, e.g. 12240 - 360 - 360 =
        // 11520. Otherwise the full paper width is used.
        if (report.id == 0 || currentSubreport==null || currentSubreport.onDemand) {
            section.width = report.getReportProperties().getPaperWidth() - report.getReportProperties().getMarginLeft() - report.getReportProperties().getMarginRight();
        } else {
            section.width = report.getReportProperties().getPaperWidth();
        }
        section.height = readInt( b, 0 );
        error++;

        readNextBlock();
        b = (byte[])readNextBlock();
        byte[] b2 = (byte[])readBlockAt( b, 0, idx );

        // Flags are single bytes at even offsets of b2; visibility is true for 0 and the others
        // for non-zero. Back color is a 4 byte value at offset 23.
        boolean visibleBeforeSuppress =  b2[6] == 0;
        boolean visibleAfterSuppress =  b2[8] == 0;
        section.setVisibilityFlags(visibleBeforeSuppress, visibleAfterSuppress);
        section.setPaintFlags(visibleBeforeSuppress, visibleAfterSuppress);
        section.setNewPageBefore( b2[10] != 0 );
        section.setNewPageAfter( b2[12] != 0 );
        section.keepTogether =  b2[14] != 0;
        section.setSuppressIfBlank( b2[16] != 0 );
        section.setResetPageNumber( b2[18] != 0 );
        section.setAtBottomOfPage( b2[20] != 0 );
        section.setUnderlayFollow( b2[22] != 0 );
        section.setBackColor( readInt( b2, 23 ) );
        section.backColorFormula = (FormulaField)readFieldRef( b, idx );
        ReportStartup.addDrillDownFormula(section,report.getEngine());

        readFieldRef( b, idx );
        section.setNewPageBeforeFormula( (FormulaField)readFieldRef( b, idx ) );
        section.setNewPageAfterFormula( (FormulaField)readFieldRef( b, idx ) );
        section.pageBreakFormula = (FormulaField)readFieldRef( b, idx );
        section.setSuppressIfBlankFormula( (FormulaField)readFieldRef( b, idx ) );
        section.setResetPageNumberFormula( (FormulaField)readFieldRef( b, idx ) );
        section.setAtBottomOfPageFormula( (FormulaField)readFieldRef( b, idx ) );
        section.setUnderlayFollowFormula( (FormulaField)readFieldRef( b, idx ) );
        section.suppressFormula = (FormulaField)readFieldRef( b, idx );

        // The trailing reference is read only when present, and is discarded.
        if( b.length > idx[0] ) {
            readFieldRef( b, idx ); // discard
        }

        // Read elements and attach them to the section
        Object o;
        do {
            o = readBlock( idx );

            if( o instanceof Element ) {
                section.attachElement( (Element)o );
            }
        } while( idx[0] != error );
        return section;
    }

    /**
     * Creates a field element using the default format, and reads its common nested block and the
     * field reference after it. Children such as format, border and size blocks are then
     * dispatched with this element as currentElement.
     */
    private Object readFieldElement( byte[] data ) {
        FieldElement field = new FieldElement(report, currentSection);
        currentElement = field;
        field.useDefaultFormat = true;
        int[] idx = new int[1];
        readBlockAt( data, 0, idx );
        field.fieldRef = readFieldRef( data, idx );

        // At the end of the current buffer, as when this block is itself parsed from inside
        // another payload, the method returns without looking for the 0x38a0 end marker.
        if( this.data.length == this.idx )
        {
            return field;
        }

        readUntilBlock( 0x38a0 );
        return field;
    }

    /**
     * After the nested block come a 4 byte subreport id, an on-demand flag six bytes after the id
     * that counts only when it equals 1, and, starting 8 bytes after the id, two formula
     * references for the link and tab labels.
     */
    private Object readSubreport( byte[] data ) {
        Subreport sub = new Subreport(report, currentSection, false);
        currentElement = sub;
        int[] arg = new int[1];
        readBlockAt( data, 0, arg );
        sub.subreportId = (readInt( data, arg[0] ));
        sub.onDemand = readUShort( data, arg[0]+6) == 1;

        arg[0]+=8;
        sub.onDemandLinkLabel = (FormulaField)readFieldRef(data,arg);
        sub.onDemandTabLabel = (FormulaField)readFieldRef(data,arg);

        readUntilBlock( 0x38a4 );

        // currentSubreport is set only after the children up to 0x38a4 have been read, so it
        // affects sections that readSection reads later.
        currentSubreport = sub;

        return sub;
    }

    /**
     * The count is the first 16 bit value of the nested block's payload. Each link is the next
     * block and has to produce a SubreportLink, and currentElement has to be the Subreport from
     * readSubreport.
     */
    private Object readSubreportLinks( byte[] data ) {
        byte[] b = (byte[])readSubBlock( data, 0 );
        SubreportLink[] links = ((Subreport)currentElement).subreportLinks = new SubreportLink[readUShort( b, 0 )];
        for( int i = 0; i < links.length; i++ ) {
            links[i] = (SubreportLink)readNextBlock();
        }
        readUntilBlock( 0x3905 );
        return links;
    }

    /**
     * Consumes a string and ignores it.
     */
    private Object readChartSkip( byte[] data ) {
        readString(data, new int[1]);
        return null;
    }

    /**
     * Reads a link type and the main report field. Position and sort index are read only when
     * exactly five bytes remain, from the last four, skipping the byte in between. Any exception
     * from the link setters is printed, and the partly set link is returned.
     */
    private SubreportLink readSubreportLink( byte[] data ) {
        SubreportLink link = new SubreportLink((Subreport)currentElement);
        int[] idx = new int[] { 0 };
        int linktype = readUShortAt( data, idx );

        Field mainLinkField = readFieldRef( data, idx );
        Integer sortIndex = null;
        int positionInt = 0;
        if( data.length - idx[0] == 5 )
        {
            idx[0] = data.length - 4;
            positionInt = readUShortAt( data, idx );
            sortIndex = new Integer( readUShortAt( data, idx ) );
        }
        try
        {
            link.setLinkType(linktype);
            link.setMainField( mainLinkField, false );
            link.setSortIndex( sortIndex );
            link.setLinkCode( mapPrintPosition( positionInt ) );
        }
        catch( Exception x )
        {
            BaseUtils.printStackTrace( x );
        }
        return link;
    }

    /**
     * Maps a stored position value to a link code, e.g. 2 gives 12 and 10 gives 17; a value
     * without a case gives -1.
     */
    private int mapPrintPosition(int positionInt)
    {
        int result = -1;
        switch( positionInt )
        {
            case 0:
                result = 14;
                break;
            case 1:
                result = 13;
                break;
            case 2:
                result = 12;
                break;
            case 4:
                result = 16;
                break;
            case 9:
                result = 11;
                break;
            case 10:
                result = 17;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * After the nested block six bytes are skipped, then the text flags and the paragraph count,
     * which sizes the array.
     */
    private Object readText( byte[] data ) {
        int[] idx = new int[1];
        Text text;
        currentElement = text = new Text(report, currentSection);
        readBlockAt( data, 0, idx );
        idx[0] += 6;

        text.textFlags = readUShortAt( data, idx );
        text.paragraphs = new Paragraph[readUShortAt( data, idx )];
        // At the end of the current buffer (the block parsed from inside a 0x38a7 payload) the
        // paragraphs are left for readTextContent to read from the outer stream.
        if( this.data.length == this.idx )
        {
            return text;
        }
        readTextParagraphs( text );
        readUntilBlock( 0x38a6 );
        return text;
    }

    /**
     * Dispatches three blocks that come before the paragraphs, then reads one paragraph block per
     * array slot. hasSpecialPart is set once any font element of type 60 is seen; the break only
     * ends the scan of that paragraph.
     */
    private void readTextParagraphs( Text text )
    {
        readNextBlock();
        readNextBlock();
        int len = text.paragraphs.length;
        readNextBlock();
        for( int pi = 0; pi < len; pi++ )
        {
            Paragraph para = text.paragraphs[pi] = (Paragraph)readNextBlock();
            for( int fi = 0; fi < para.fontElements.length; fi++ )
            {
                if( para.fontElements[fi].type == 60 )
                {
                    text.hasSpecialPart = true;
                    break;
                }
            }
        }
    }

    /**
     * Indents are 4 byte values at 0, 4 and 8, alignment is a 16 bit value at 11, the tab count is
     * at 13 and the font element count at 15. Tab blocks are dispatched and discarded.
     * currentElement is the Paragraph while its font element blocks are read, so text and field
     * parts can cast it to their owner; the Text is put back at the end.
     */
    private Object readParagraph( byte[] data ) {
        Element text = currentElement;
        Paragraph p;
        currentElement = p = new Paragraph((Text)currentElement);
        p.owningSection = currentSection;
        p.setLeftIndent( readInt( data, 0 ) );
        p.setRightIndent( readInt( data, 4 ) );
        p.setFirstLineIndent( readInt( data, 8 ) );
        p.alignment = readUShort( data, 11 );
        int tabCount = readUShort( data, 13 );
        for( int i = 0; i < tabCount; i++ )
        {
            readNextBlock();
        }
        p.fontElements = new AbstractFontElement[readUShort( data, 15 )];
        for( int i = 0; i < p.fontElements.length; i++ )
        {
            p.fontElements[i] = (AbstractFontElement)readNextBlock();
        }
        
        // Line spacing: byte 17 equal to 1 selects an absolute value at 20, otherwise a relative
        // value at 18, each read only when the payload is long enough.
        if (data.length > 17)
        {
            if (data[17] == 1)
            {
                if (data.length > 20)
                {
                    p.setLineSpacingAbsolute( readUShort( data, 20 ) );
                }
            }
            else
            {
                if (data.length > 18)
                {
                    p.setLineSpacingRelative( readUShort( data, 18 ) );
                }
            }
        }        
    
        readUntilBlock( 0x38c1 );
        currentElement = text;
        return p;
    }

    /**
     * Children are read before the text is decoded, because a font block among them
     * (readFontElement) sets currentElement.charset, which decodeString needs. The text is a 4
     * byte length at 0 and the bytes after it; a zero length gives null.
     */
    private Object readTextPart( byte[] data ) {
        Element text = currentElement;
        Element t = currentElement = new TextPart((Paragraph)currentElement, report);
        readUntilBlock( 0x38c3 );
        t.text = decodeString(data, 4, readInt( data, 0 ), currentElement.charset);
        currentElement = text;
        return t;
    }

    /**
     * The field reference is read from offset 0. currentElement is the FieldPart while its
     * children are read and is set back to the paragraph afterwards.
     */
    private Object readFieldPart( byte[] data ) {
        Element para = currentElement;
        FieldPart f = new FieldPart((Paragraph)currentElement, report);
        currentElement = f;
        f.useDefaultFormat = true;

        f.fieldRef = readFieldRef( data, new int[]{0} );
        readUntilBlock( 0x38c5 );
        currentElement = para;
        return f;
    }

    /**
     * Type 0x38ac creates a Box, the other type a Line. The nested payload raw starts with a
     * common block, followed by the end section index, the end coordinates as variable size values
     * and an extend-to-bottom flag that counts when it equals 1. Children are read up to type + 1.
     */
    private Object readLineOrBox( byte[] data, int type ) {
        int[] arg = new int[1];
        AbstractLineElement element;
        if (type == 0x38ac) {
            currentElement = element = new Box(report, currentSection);
        } else {
            currentElement = element = new Line(report, currentSection);
        }
        byte[] raw = (byte[])readSubBlock( data, 0 );
        readBlockAt( raw, 0, arg );
        element.lineEndSection = (readUShortAt( raw, arg ));
        element.setX2( readVarUShort( raw, arg ) );
        element.setY2( readVarUShort( raw, arg ) );
        element.setExtendToBottomOfSectionWhenPrinting( readUShortAt( raw, arg ) == 1 );
        readSubBlock( raw, 0 );

        int[] idx = new int[1];
        type++;
        do {
            readBlock( idx );
        } while( idx[0] != type );

        // Only lines (type 37) are checked. A line whose end differs in both x and y, or whose
        // height is negative, is flattened to its start y with height 0, and -99 tells
        // readPageSetup not to link an end section.
        if (element.type == 37 && element.left!=element.getX2() && (element.y!=element.getY2() || element.height<0)) {
            // a sloped line is made horizontal
            element.setY2(element.y);
            element.height = 0;
            element.lineEndSection = -99;
        }
        return element;
    }

    /**
     * The picture becomes currentElement before its nested and child blocks are read, so crop and
     * image number blocks among them apply to it.
     */
    private Object readPicture( byte[] data ) {
        Picture pic = (Picture)(currentElement = new Picture(report, currentSection));
        readSubBlock( data, 0 );
        readUntilBlock( 0x38b0 );
        return pic;
    }

    /**
     * Applies only when currentElement is a picture of either kind. Crop values are 16 bit at 0,
     * 2, 4 and 6 and are replaced by 4 byte values at 16 to 28 when the block is longer than 16
     * bytes. Sizes at 8 and 12 are divided by 10 and then by 100 for the scaling factor; e.g. 1000
     * gives 1.0.
     */
    private Object readPictureCrop( byte[] block ) {
        if( currentElement instanceof Picture || currentElement instanceof DatabasePicture) {
            int left    = (readUShort( block, 0 ) );
            int top     = (readUShort( block, 2 ) );
            int right   = (readUShort( block, 4 ) );
            int bottom  = (readUShort( block, 6 ) );

            if( block.length > 16 )
            {
                left    = (readInt( block, 16 ) );
                top     = (readInt( block, 20 ) );
                right   = (readInt( block, 24 ) );
                bottom  = (readInt( block, 28 ) );
            }

            double origW = (readInt( block, 8  )/10.0 );
            double origH = (readInt( block, 12 )/10.0 );

            ((AbstractPictureElement)currentElement).setLeftCropping( left );
            ((AbstractPictureElement)currentElement).setTopCropping( top );
            ((AbstractPictureElement)currentElement).setRightCropping( right );
            ((AbstractPictureElement)currentElement).setBottomCropping( bottom );
            ((AbstractPictureElement)currentElement).setWidthScalingFactor( origW / 100 );
            ((AbstractPictureElement)currentElement).setHeightScalingFactor( origH / 100 );
        }
        return null;
    }

    /**
     * The image number is the 16 bit value at offset 2; currentElement has to be a Picture.
     */
    private Object readPictureFlag( byte[] block ) {
        ((Picture)currentElement).imageNumber = readUShort( block, 2 );
        return null;
    }

    /**
     * Reads the field reference that follows the nested block, then the children up to 0x38b2.
     */
    private Object readDatabasePicture( byte[] data ) {
        DatabasePicture db = (DatabasePicture)(currentElement = new DatabasePicture(report, currentSection));
        int[] arg = new int[1];
        readBlockAt( data, 0, arg );
        db.fieldRef = readFieldRef( data, arg );
        readUntilBlock( 0x38b2 );
        return db;
    }

    /**
     * The nested block's payload b carries the flag values, while the formula references follow
     * the nested block in the outer payload and are read first. The element is visible when the
     * value at 0 is 0; alignment is the byte at 2; keep together, close border and can grow are 16
     * bit flags at 4, 6 and 8.
     */
    private Object readElementFormulasSection( byte[] data ) {
        int[] arg = new int[1];
        byte[] b = (byte[])readBlockAt( data, 0, arg );

        currentElement.backColorFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.fontFormula = (FormulaField)readFieldRef( data, arg );
        readFieldRef( data, arg );

        currentElement.pageBreakFormula = (FormulaField)readFieldRef( data, arg );

        currentElement.closeBorderFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.canGrowFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.toolTipFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.rotationFormula = (FormulaField)readFieldRef( data, arg );

        if( data.length > arg[0] ) {
            readFieldRef( data, arg ); // discard
        }

        currentElement.visibleFlag = readUShort( b, 0 ) == 0;
        currentElement.alignment = b[2];
        currentElement.keepTogether = readUShort( b, 4 ) != 0;
        currentElement.closeBorder = readUShort( b, 6 ) != 0;
        currentElement.canGrow = readUShort( b, 8 ) != 0;
        arg[0] = 10;

        // The string at 10 is always skipped, and the hyperlink string after it is read only for
        // elements with hyperlink properties, so for other elements a following rotation value is
        // read from a different offset.
        readString( b, arg );
        if( currentElement instanceof HyperlinkProperties ) {
            currentElement.setHyperlinkUrl(readString( b, arg ));
        }

        if( b.length > arg[0] ) {
            int anInt = readUShortAt( b, arg );
            if( currentElement instanceof TextProperties )
            {
                ((TextProperties)currentElement).setTextRotation( anInt );
            }
        }
        return null;
    }

    /**
     * Registers a new SummaryGrid, dispatches its nested block, and reads the children up to
     * 0x38b5 with currentContext set to the grid, so sort, group detail and section size blocks
     * apply to it. The previous context is restored afterwards.
     */
    private Object readChart( byte[] data ) {
        SummaryGrid summaryGrid = (SummaryGrid)(currentElement = new SummaryGrid(currentSection, report.getEngine()));
        report.addSummaryGrid( summaryGrid );
        readBlockAt( data, 0, null );
        Object key = currentContext;
        currentContext = summaryGrid;
        readUntilBlock( 0x38b5 );
        currentContext = key;

        return summaryGrid;
    }

    // maps a stored summary field type to the code used for the field lookup
    private int mapSummaryPosition (int positionInt)
    {
        // Example: 3 gives 10, both 2 and 9 give 11, and any unlisted value gives 0.
        int result = 0;
        switch( positionInt )
        {
            case 0:
                result = 14;
                break;
            case 1:
                result = 13;
                break;
            case 2:
                result = 11;
                break;
            case 3:
                result = 10;
                break;
            case 4:
                result = 12;
                break;
            case 5:
                result = 16;
                break;
            case 9:
                result = 11;
                break;
            case 10:
                result = 17;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Marks the grid as type 44 and reads count summary blocks, resolving each placeholder field
     * as readPageSetup does. For summary i, the byte at 17 + 4 * i equal to 1 sets operation 20.
     * Children are then read up to 0x3927.
     */
    private Object readSummaryFieldsBlock( byte[] data ) {
        int count = readInt( data, 0 );
        SummaryGrid grid = (SummaryGrid)currentElement;
        grid.setGridType( 44 );
        grid.setSummaryFields( new SummaryField[checkBlockCount( count )] );
        for( int i = 0; i < count; i++ ) {
            grid.getSummaryFields()[i] = (SummaryField)readBlock( null );
            SummaryField summaryField = grid.getSummaryFields()[i];
            ParameterField parameterField = (ParameterField)summaryField.getField();
            try
            {
                summaryField.setField( report.lookupField( false, mapSummaryPosition( parameterField.fieldType ), parameterField.getName() ) );
            }
            catch( ReportException ex )
            {
                BaseUtils.warning( ex );
            }
            
            int sumLocation = 0;
            // Summary location is 0 when the last payload byte is 1, otherwise 1 when byte 9 is 1,
            // otherwise 2 when byte 7 is 1, and 0 otherwise; it is set again for each summary with
            // the same result.
            if (data[data.length-1] == 1)
            {
                sumLocation = 0;
            }
            else if ( data[9] == 1 )
            {
                sumLocation = 1;
            } else if (data[7] == 1)
            {
                sumLocation = 2;
            }
            
            grid.setSummaryLocation( sumLocation );
            
            if (data.length>17) {
                if (data[17+i*4] == 1) {
                    summaryField.summaryOperation = 20;
                }
            }
            
            grid.getSummaryFields()[i].setSummaryFieldType(3);
            
        }
        readUntilBlock( 0x3927 );

        return grid.getSummaryFields();
    }

    /**
     * Marks the grid as type 43. The string at 6 is read and discarded, then the position is reset
     * to 6 so that readFieldRef skips that same string and reads the field reference after it.
     * Three bytes later a value of 2 turns on 3D.
     */
    private Object readChartSettings( byte[] data ) {
        SummaryGrid grid = (SummaryGrid)currentElement;
        grid.setGridType( 43 );
        int[] arg = new int[1];
        arg[0] = 6;
        readString( data, arg );

        arg[0] = 6;
        grid.registerField( readFieldRef( data, arg ) );
        arg[0] += 3;
        boolean is3D = (data[arg[0]] == 2);
        grid.set3D( is3D );
        readUntilBlock( 0x3920 );
        return null;
    }

    /**
     * Detects the layout from bytes 1 and 2. 0x83 followed by 0xE8 selects the form the code calls
     * old: byte 0 picks a page width from a table, e.g. 3 gives 798, and strings start at offset 3
     * because byte 1 has its high bit set. Otherwise the page width is the 16 bit value at 0 and
     * strings start at 2.
     */
    private Object readCrossTabTitles( byte[] data ) {
        SummaryGrid summaryGrid = (SummaryGrid)currentElement;
        int paperSize;
        int[] a2 = {2};
        boolean old = false;
        if (data[1] == (byte)0x83 && data[2] == (byte)0xe8) {
            old = true; // old and new format
            paperSize = data[0];
            switch (paperSize) {
                case 0: summaryGrid.setPageWidth( 0, false );break;
                case 1: summaryGrid.setPageWidth( 266, false );break;
                case 2: summaryGrid.setPageWidth( 532, false );break;
                case 3: summaryGrid.setPageWidth( 798, false );break;
                case 4: summaryGrid.setPageWidth( 1064, false );break;
                case 5: summaryGrid.setPageWidth( 1330, false );break;
                case 6: summaryGrid.setPageWidth( 1596, false );break;
                case 7: summaryGrid.setPageWidth( 1862, false );break;
                case 8: summaryGrid.setPageWidth( 2129, false );break;
                case 9: summaryGrid.setPageWidth( 2394, false );break;
                case 10: summaryGrid.setPageWidth( 2660, false );break;
                case 50: summaryGrid.setPageWidth( 266, false );break;
                default: break;
            }
            if ((data[1]&0x80) > 0) {
                a2[0]++;
            }
        } else {
            // new format only
            paperSize = data[0];
            summaryGrid.setPageWidth( readUShort( data, 0 ), false );
        }

        // Title, author, subject, keywords, comments and five info properties are read among
        // skipped strings; the option bytes follow at offsets relative to the end of the last
        // string.
        summaryGrid.setTitle( (readString( data, a2 )) );
        summaryGrid.setAuthor( (readString( data, a2 )) );
        summaryGrid.setSubject( (readString( data, a2 )) );
        readString( data, a2 );
        readString( data, a2 );
        summaryGrid.setKeywords( (readString( data, a2 )) );
        summaryGrid.setComments( (readString( data, a2 )) );
        readString( data, a2 );
        summaryGrid.setInfoProperty( (readString( data, a2 )), 389);
        summaryGrid.setInfoProperty( (readString( data, a2 )), 390);
        summaryGrid.setInfoProperty( (readString( data, a2 )), 391);
        summaryGrid.setInfoProperty( (readString( data, a2 )), 394);
        summaryGrid.setInfoProperty( (readString( data, a2 )), 395);
        readString( data, a2 );
        summaryGrid.setInfoProperty( (readString( data, a2 )), 393);
        readString( data, a2 );
        
        a2[0]++;
        summaryGrid.setHasOptions( (data[a2[0]++] != 0) );
        
        summaryGrid.setOrientation(data[a2[0]++]) ;
        // For paper format 8 without CC format, the orientation is replaced by one derived from
        // the template type: 0 gives 3, 1 gives 4, 2 gives 1, and anything else 0.
        if( report.getReportProperties().getPaperFormat() == 8 && !report.getReportProperties().isCCFormat() )
        {
            switch( summaryGrid.getTemplateType() )
            {
                case 0:
                    summaryGrid.setOrientation(3);
                    break;
                case 1:
                    summaryGrid.setOrientation(4);
                    break;
                case 2:
                    summaryGrid.setOrientation(1);
                    break;
                default:
                    summaryGrid.setOrientation(0);
                    break;
            }
        }            
        
        a2[0]++;
        summaryGrid.setPrintOnce( data[a2[0]++] == 0 );
        a2[0]++;

        // paperSize is byte 0 in both forms and also shifts the layout: values 3 and 4 add two
        // bytes here, and 5 and 6 add one byte further down.
        if( paperSize == 3 || paperSize == 4 ) {
            a2[0]++;
            a2[0]++;
        }

        summaryGrid.setPaperType( data[a2[0]++] );
        summaryGrid.setFontSetting( false, data[a2[0]++] );
        summaryGrid.setShowLegend( (data[a2[0]++] != 0) );
        a2[0]++;
        summaryGrid.setShowDataLabels( (data[a2[0]++] != 0) );
        a2[0]++;

        // The scale values are two big endian 8 byte doubles.
        summaryGrid.setScaleX( Double.longBitsToDouble( readLong( data, a2 ) ) );
        summaryGrid.setScaleY( Double.longBitsToDouble( readLong( data, a2 ) ) );
        a2[0] += 32;
        summaryGrid.setLegendPosition( false, data[a2[0]++] );
        a2[0] += 2;
        summaryGrid.setAutoRange( data[a2[0]++] != 0 );
        a2[0] += 2;
        summaryGrid.setSmartAxis( data[a2[0]++] != 0 );
        a2[0] += 5;
        summaryGrid.setSignificantFigures( data[a2[0]++] );
        a2[0] += 8;
        summaryGrid.setSummaryBelowGroup( data[a2[0]++] != 0 );
        summaryGrid.setBarDistance( false, data[a2[0]++] );
        summaryGrid.setOverlap( false, data[a2[0]++] );
        if( paperSize == 5 || paperSize == 6 ) {
            a2[0]++;
        }
        a2[0] += 26;

        // The old form stops here; only the other form carries the trailing strings and settings.
        if( old )
        {
            return null;
        }

        readString( data, a2 );
        readString( data, a2 );
        a2[0] += 73;

        // The trailing flags are read only as far as the payload reaches, each byte compared with
        // 1.
        if( a2[0] < data.length )
        {
            summaryGrid.setFillBackground( data[a2[0]] == 1 );
            summaryGrid.setShowLineSeparators( data[a2[0] + 2] == 1 );
            summaryGrid.setDisplayAsDate( data[a2[0] + 4] == 1 );
            summaryGrid.setRememberAdjustment( data[a2[0] + 10] == 1 );
            summaryGrid.setPointsFixed( data[a2[0] + 12] == 1 );
        }
        a2[0] += 17;
        if( a2[0] < data.length )
        {
            summaryGrid.setDataAlignment( false, data[a2[0]++] );
            a2[0] += 4;
            if( a2[0] < data.length )
            {
                a2[0]++;
                summaryGrid.setBarChart( data[data.length - 5] == 1 );
            }
        }
        return null;
    }

    /**
     * Index into the current grid's groups; readCrossTabSectionSize and readSortField advance it,
     * and readGroupDetails resets it to 0.
     */
    private int currentGroupIndex = 0;
    /**
     * Cross tab being read. Header, cell, grid line and element formula readers use it, and
     * readElementFormulas takes its position instead of the element's once it is set.
     */
    private CrossTab currentCrossTab;
    /**
     * Set by the 0x38f1 format block so that the next number format is applied even when it equals
     * the default; applyNumberFormat clears it.
     */
    private boolean formulaOverride;

    /**
     * Inside a SummaryGrid, a non-zero count lists summary indexes for the group at
     * currentGroupIndex. That group gets raw sort type 4 and a BySummaryOrder holding those
     * summaries, where a new order has sort type 51 and N 0; indexes beyond the grid's summary
     * array are skipped.
     */
    private Object readCrossTabSectionSize( byte[] data ) {
        int[] arg = new int[1];
        int count = readUShortAt( data, arg );
        if( count != 0 && currentContext != null && currentContext instanceof SummaryGrid ) {
            SummaryField sf;
            SummaryGrid sg = (SummaryGrid)currentContext;
            Group group = sg.getGroup( currentGroupIndex );
            if (group!=null) {
                group.setSortTypeRaw( 4 );
                BySummaryOrder bsso = group.bySummaryOrder;
                if (bsso == null)
                {
                    bsso = new BySummaryOrder();
                    bsso.setSortType( 51 );
                    bsso.setN( 0 );
                }
                
                for( int c = 0; c < count; c++ ) {
                    int index = (readUShortAt( data, arg ));
                    if( sg.getSummaryFields() != null && index < sg.getSummaryFields().length)
                    {
                        sf = sg.getSummaryFields()[index];
                        sf.setGroup( group );
                        if( sf != null ) {
                            bsso.addSummaryField( sf );
                        }
                    }
                }
                // When a group was found the index stays unchanged, so the following sort block
                // for the same group advances it; in every other case the index advances here.
                group.setBySummaryOrder( bsso );
                sg.setGroupAt( group, currentGroupIndex );
                return null;
            }
            currentGroupIndex++;
            return null;
        }
        currentGroupIndex++;
        return null;
    }

    /**
     * The nested block's payload gives the font size as a 4 byte value; after it the outer payload
     * holds the size formula and, when more bytes remain, the bold, italic, underline, strike and
     * color formulas. currentElement has to be a font element.
     */
    private Object readFontElement( byte[] data ) {
        int[] arg = new int[1];
        byte[] fontData = (byte[])readBlockAt( data, 0, arg );

        AbstractFontElement element = (AbstractFontElement)currentElement;
        element.fontSize = readInt( fontData, 0 );
        element.fontSizeFormula = (FormulaField)readFieldRef( data, arg );
        if( data.length > arg[0] ) {
            element.boldFormula = (FormulaField)readFieldRef( data, arg );
            element.italicFormula = (FormulaField)readFieldRef( data, arg );
            element.underlineFormula = (FormulaField)readFieldRef( data, arg );
            element.strikeFormula = (FormulaField)readFieldRef( data, arg );
            element.colorFormula = (FormulaField)readFieldRef( data, arg );
        }

        // The next block holds the font description: a 4 byte length and UTF-8 name, flag bytes,
        // the size in points, italic, underline and strikeout bytes each after a skipped byte, and
        // a 16 bit weight.
        byte[] b = (byte[])readNextBlock();
        int idx = 0;
        int len = readInt( b, idx );
        idx += 4;
        element.fontName = decodeUtf8(b, idx, len);
        idx += len;
        int flags = b[idx++] | b[idx++];
        // An extra byte is skipped when the next byte has its high bit set; the byte after that
        // supplies the high byte of flags, which becomes the charset, e.g. a byte of 2 after
        // non-negative flag bytes gives charset 2.
        if ((b[idx]&0x80) > 0)
        {
            idx++;
        }
        flags = flags | b[idx++] << 8;
        // Points are converted to twips by multiplying by 20; e.g. 10 gives 200.
        element.fontSizeTwips = ((readUShort( b, idx ) & 0xFFFF) * 20);
        idx += 2;
        idx += 1;
        element.italic = (b[idx++] != 0);
        idx += 1;
        element.underline = (b[idx++] != 0);
        idx += 1;
        element.strikeout = (b[idx++] != 0);
        // font weight 700 and above is bold
        element.bold = (readUShort( b, idx ) / 700 != 0);
        idx += 2;

        element.charset = (flags & 0xFF00) >> 8;

        // One further block is dispatched and its result ignored.
        readNextBlock();
        return null;
    }

    /**
     * Reads format blocks from the stream until 0x38eb and applies each one to currentElement,
     * which has to be a value element. Each format payload holds a nested settings block
     * (fieldData) followed by formula references, which are read from arg2 onward. Handled types
     * are boolean 0x38ef, common 0x38f1, date 0x38f3, date-time 0x38f5, time 0x38f7, number 0x38f9
     * and paragraph 0x38fb; others are consumed without effect.
     */
    private Object readValueFormat() {
        int[] arg = new int[1];
        int[] arg3 = new int[1];
        int[] arg2 = new int[1];
        byte[] fomatData;
        byte[] fieldData = null;

        AbstractValueElement field = (AbstractValueElement)currentElement;

        boolean b2 = false;
        do
        {
            fomatData = (byte[])readBlock( arg );
            if( fomatData != null ) {
                fieldData = (byte[])readBlockAt( fomatData, 0, arg2 );
            }
            switch( arg[0] ) {
                case 0x38ef: // Boolean Format
                    field.setBooleanFormatOutputType( fieldData[0] );
                    readBlockAt( fomatData, 0, arg2 );
                    FormulaField formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setBooleanFormatOutputTypeFormula( formulaField1 );

                    break;
                case 0x38f1:
                    // b2 keeps the extended format flag for the rest of this loop; a later date
                    // block in the same list reads the date format type only when it is set.
                    field.closeBorder = readUShort( fieldData, 0 )!=0;
                    b2 = readUShort( fieldData, 2 )!=0;
                    field.setExtendedFormat( b2 );
                    FormulaField formulaField = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.booleanOutputFormula = formulaField;
                    field.useDefaultFormat = false;
                    formulaOverride = true;
                    break;
                case 0x38f3: // Date Format
                    // A date block whose first four setting bytes are all 0 is ignored entirely,
                    // including its formula references.
                    if (fieldData[0] == 0 && fieldData[1] == 0 && fieldData[2] == 0 && fieldData[3] == 0)
                    {
                        break;
                    }
                    field.setDateOrder( fieldData[0] );
                    field.setYearType( fieldData[1] );
                    field.setMonthType( fieldData[2] );
                    field.setDayType( fieldData[3] );
                    field.setDayOfWeekType( fieldData[4] );
                    if (b2)
                    {
                        field.setDateFormatType(fieldData[5]);
                    }
                    
                    field.setDateEraType( fieldData[6] );
                    field.setDateCalendarType( fieldData[7] );

                    // Five separator strings start at 8. After them, when more than three bytes
                    // remain, two are skipped before the day-of-week position. Example: with 5
                    // left the position is at +2 and the enclosure right after it; with 1 left
                    // only the position is read.
                    arg3[0] = 8;
                    
                    field.setDatePrefixSeparator( readString( fieldData, arg3 ) );
                    field.setDateFirstSeparator( readString( fieldData, arg3 ) );
                    field.setDateSecondSeparator( readString( fieldData, arg3 ) );
                    field.setDateSuffixSeparator( readString( fieldData, arg3 ) );
                    field.setDayOfWeekSeparator( readString( fieldData, arg3 ) );

                    int fieldDataLen = fieldData.length - arg3[0];
                    if (fieldDataLen > 3)
                    {
                        arg3[0] += 2;
                    }
                    field.setDayOfWeekPosition( fieldData[arg3[0]++] );

                    if (fieldDataLen > 1)
                    {
                        field.setDayOfWeekEnclosure( fieldData[arg3[0]] );
                    }

                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateOrderFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setYearTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setMonthTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDayTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDayOfWeekTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateFormatTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateEraTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateCalendarTypeFormula( formulaField1 );

                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDatePrefixSeparatorFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateFirstSeparatorFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateSecondSeparatorFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateSuffixSeparatorFormula( formulaField1 );

                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDayOfWeekSeparatorFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDayOfWeekPositionFormula( formulaField1 );

                    if( fomatData.length > arg2[0] )
                    {
                        formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                        field.setDayOfWeekEnclosureFormula( formulaField1 );
                    }
                    break;
                case 0x38f5: { // DateTime Format
                    // The formula references are read first here; the order is byte 0, and the
                    // separator is a 4 byte length at 1 with UTF-8 text from 5.
                    readBlockAt( fomatData, 0, arg2 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateTimeOrderFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );
                    field.setDateTimeSeparatorFormula( formulaField1 );

                    field.setDateTimeOrder( fieldData[0] );
                    int valLen = (readInt( fieldData, 1 ));
                    String value = decodeUtf8(fieldData, 5, valLen);
                    field.setDateTimeSeparator( value );
                }
                break;
                case 0x38f7: { // Time Format
                    // Five setting bytes, then the AM, PM and two separator strings from offset 5,
                    // then nine formula references in setter order.
                    field.setTimeBase( fieldData[0] );
                    field.setAmPmOrder( fieldData[1] );
                    field.setHourType( fieldData[2] );
                    field.setMinuteType( fieldData[3] );
                    field.setSecondType( fieldData[4] );

                    arg3[0] = 5;
                    field.setAmString( readString( fieldData, arg3 ) );
                    field.setPmString( readString( fieldData, arg3 ) );
                    field.setHourMinuteSeparator( readString( fieldData, arg3 ) );
                    field.setMinuteSecondSeparator( readString( fieldData, arg3 ) );

                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setTimeBaseFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setAmPmOrderFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setHourTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setMinuteTypeFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setSecondTypeFormula( formulaField1 );

                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setHourMinuteSeparatorFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setMinuteSecondSeparatorFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setAmStringFormula( formulaField1 );
                    formulaField1 = (FormulaField)readFieldRef( fomatData, arg2 );

                    field.setPmStringFormula( formulaField1 );
                }
                break;
                case 0x38f9: { // Number or currency format
                    applyNumberFormat( fieldData, fomatData, arg2, arg3 );
                }
                break;
                case 0x38fb: { // Paragraph format
                    // The values at 1, 5 and 9 go to first-line, left and right indent in that
                    // order, and the text flags are 16 bit at 13. Line spacing follows the
                    // readParagraph rule one byte earlier: byte 16 equal to 1 picks an absolute
                    // value at 19, otherwise a relative value at 17.
                    int left = readInt( fieldData, 1 );
                    int right = readInt( fieldData, 5 );
                    int line = readInt( fieldData, 9 );
                    if( field instanceof ParagraphProperties )
                    {
                        ((ParagraphProperties)field).setFirstLineIndent(left);
                        ((ParagraphProperties)field).setLeftIndent(right);
                        ((ParagraphProperties)field).setRightIndent(line);
                    }
                    field.textFlags = readUShort( fieldData, 13 );

                    if (fieldData.length > 15)
                    {
                        field.layoutFlag = fieldData[15];
                        if (fieldData.length > 16)
                        {
                            if (fieldData[16] == 1)
                            {
                                int s = readUShort( fieldData, 19 );
                                if( field instanceof ParagraphProperties )
                                {
                                    ((ParagraphProperties)field).setLineSpacingAbsolute( s );
                                }
                            }
                            else
                            {
                                int s = readUShort( fieldData, 17 );
                                if( field instanceof ParagraphProperties )
                                {
                                    ((ParagraphProperties)field).setLineSpacingRelative( s );
                                }
                            }
                        }
                    }

                    // Five references are skipped; a sixth, when present, is the paragraph
                    // formula.
                    readFieldRef( fomatData, arg2 );
                    readFieldRef( fomatData, arg2 );
                    readFieldRef( fomatData, arg2 );
                    readFieldRef( fomatData, arg2 );
                    readFieldRef( fomatData, arg2 );

                    if( fomatData.length > arg2[0] ) {
                      field.paragraphFormula = (FormulaField)readFieldRef( fomatData, arg2 );
                    }
                    break;
                    }
                default:
                    break;
            }
        } while( arg[0] != 0x38eb );

        return null;
    }

    /**
     * Left and top are variable size values, decoded by readVarUShort.
     */
    private Object readElementLocation( byte[] data ) {
        int[] arg = new int[1];
        currentElement.left = readVarUShort( data, arg );
        currentElement.y = readVarUShort( data, arg );
        return null;
    }

    /**
     * Width and height are 4 byte values at 0 and 4.
     */
    private Object readElementSize( byte[] data ) {
        currentElement.width = readInt( data, 0 );
        currentElement.height = readInt( data, 4 );
        return null;
    }

    /**
     * True when the line has zero width and non-zero height, or when its start and end x match
     * while its y values differ.
     */
    static final boolean isVertical( Line line ) {
        return line.getWidth() == 0 && line.height != 0 || line.left - line.getX2() == 0 && line.y - line.getY2() != 0;
    }

    /**
     * Lines take one style byte (byte 0 when vertical, otherwise byte 2), boxes take byte 2, and
     * other elements take four bytes for left, right, top and bottom. Common border settings
     * follow at fixed offsets, with rounding width and height only in longer payloads. Eleven
     * formula references follow the nested block, and three of them are discarded.
     */
    private Object readBorderStyle( byte[] data ) {
        int[] arg = new int[1];
        byte[] b = (byte[])readBlockAt( data, 0, arg );
        if( currentElement.type == 37 ) {
            Line line = (Line)currentElement;
            byte style;
            if( isVertical( line ) ) {
                style = b[0];
            } else {
                style = b[2];
            }
            if( style == 0 ) {
                // a line without style is shown as suppressed single line
                style = 1;
                line.setSuppress( true );
            }
            line.setLineStyle( style );
        } else if( currentElement.type == 38 ) {
            ((Box)currentElement).setLineStyle( b[2] );
        } else {
            currentElement.leftLineStyle = b[0];
            currentElement.rightLineStyle = b[1];
            currentElement.topLineStyle = b[2];
            currentElement.bottomLineStyle = b[3];
        }
        currentElement.tightHorizontal = readUShort( b, 4 ) != 0;
        currentElement.dropShadow = readUShort( b, 6 ) != 0;
        currentElement.borderFlag = readUShort( b, 8 ) != 0;
        currentElement.borderColor = readInt( b, 10 );
        currentElement.setBackColor( readInt( b, 14 ) );
        currentElement.rounding = readUShort( b, 20 );
        if( b.length > 26 ) {
            currentElement.roundingWidth = readUShort( b, 26 );
        }
        if( b.length > 28 ) {
            currentElement.roundingHeight = readUShort( b, 28 );
        }
        currentElement.leftLineStyleFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.rightLineStyleFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.topLineStyleFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.bottomLineStyleFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.tightHorizontalFormula = (FormulaField)readFieldRef( data, arg );
        readFieldRef( data, arg );
        currentElement.dropShadowFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.borderColorFormula = (FormulaField)readFieldRef( data, arg );
        currentElement.suppressFormula = (FormulaField)readFieldRef( data, arg );
        readFieldRef( data, arg );
        readFieldRef( data, arg );
        return null;
    }

    /**
     * The nested block has to be the options block, which creates the CrossTab. It becomes
     * currentCrossTab and currentElement before five blocks and the children up to 0x38ba are
     * dispatched, and those add headers, cells and grid line formats. Two 16 bit suppress flags
     * for the row and column grand totals follow the nested block in the start payload.
     */
    private Object readCrossTab( byte[] data ) {
        int[] arg = new int[1];
        CrossTab crossTab = currentCrossTab = (CrossTab)readBlockAt( data, 0, arg );
        currentElement = crossTab;
        readNextBlock();
        readNextBlock();
        readNextBlock();
        readNextBlock();
        readNextBlock();
        readUntilBlock( 0x38ba );

        currentCrossTab.getRows().getGrandTotal().setSuppressTotal( readUShort( data, arg[0] ) != 0 );
        currentCrossTab.getColumns().getGrandTotal().setSuppressTotal( readUShort( data, arg[0] + 2 ) != 0 );
        crossTab.applyPendingGrandTotals();
        return crossTab;
    }

    /**
     * Layout after the nested block: a show grid flag, 16 skipped bytes, 16 bit left and top
     * positions, four skipped bytes, repeat row labels, the column and row suppress-empty bytes
     * with gaps between them, and three skipped 16 bit values. Then come total-on-start flags for
     * rows and columns when at least four bytes remain, and an indent flag with a 4 byte indent
     * size when the payload is long enough.
     */
    private Object readCrossTabOptions( byte[] data ) {
        CrossTab crossTab;
        currentElement = crossTab = new CrossTab(report, currentSection);
        int[] arg = new int[1];
        readBlockAt( data, 0, arg );
        CrossTabOptions o = crossTab.getOptions();

        o.setShowGrid( (readUShort( data, arg[0]) != 0) );
        arg[0] += 16;

        crossTab.left = readUShortAt( data, arg );
        crossTab.y = readUShortAt( data, arg );
        arg[0] += 4;

        o.setRepeatRowLabels( data[arg[0]] == 1 );
        arg[0] += 2;
        CrossTabHeaderList columns = crossTab.getColumns();
        columns.setSuppressEmptyLines( data[arg[0]] == 1 );
        arg[0] += 2;
        CrossTabHeaderList rows = crossTab.getRows();
        rows.setSuppressEmptyLines( data[arg[0]] == 1 );
        arg[0]++;

        readUShortAt( data, arg );
        readUShortAt( data, arg );

        readUShortAt( data, arg );

        if (data.length >= arg[0]+4) {
            rows.setTotalOnStart( readUShortAt( data, arg ) != 0 );
            columns.setTotalOnStart( readUShortAt( data, arg ) != 0 );
        }
        if (data.length >= arg[0]+5) {
           rows.setIndentLabel( readUShortAt( data, arg ) != 0 );
           rows.setIndentLabelSize( readIntAt( data, arg ) );
        }

        return crossTab;
    }

    /**
     * Adds an empty column header and makes its cell both currentElement and currentContext, so
     * group detail blocks configure it, then reads four blocks. The previous context is restored
     * after the 0x38cf end marker.
     */
    private Object readCrossTabColumns( byte[] data ) {
        ColumnHeaderElement colHeaderElement = (ColumnHeaderElement)currentCrossTab.getColumns().addEmptyHeader().createCell();
        currentElement = colHeaderElement;

        Object oldContext = currentContext;
        currentContext = colHeaderElement;
        readSubBlock( data, 0 );
        readNextBlock();

        readNextBlock();
        readNextBlock();
        Element elem = (Element)readNextBlock();
        // The fourth block is either a Text (type 35), used as header text, or a FieldElement
        // (type 36), used as header field and followed by a Text block; any other type sets
        // neither.
        if( elem.type == 35 )
        {
            colHeaderElement.setHeaderText( (Text)elem );
        }
        else if( elem.type == 36 )
        {
            colHeaderElement.setHeaderField( (FieldElement)elem );
            // The header field element shares the header's group, and that group's field is set to
            // the header's field.
            if( colHeaderElement.getField().getGroup() != null )
            {
                elem.getField().setGroup( colHeaderElement.getField().getGroup() );
                elem.getField().getGroup().setField( colHeaderElement.getField() );
            }
            colHeaderElement.setHeaderText( (Text)readNextBlock() );
        }

        readUntilBlock( 0x38cf ); // end header entry
        currentContext = oldContext;

        return colHeaderElement;
    }

    /**
     * Dispatches the nested block only and returns nothing.
     */
    private Object readCrossTabSection( byte[] data ) {
        readSubBlock( data, 0 );
        return null;
    }

    /**
     * Same sequence as readCrossTabColumns, for a row header that also starts with the default
     * format, ending at 0x38d3.
     */
    private Object readCrossTabRows( byte[] data ) {
        RowHeaderElement element = (RowHeaderElement)currentCrossTab.getRows().addEmptyHeader().createCell();
        element.useDefaultFormat = true;
        currentElement = element;
        Object oldContext = currentContext;
        currentContext = element;

        readSubBlock( data, 0 );
        readNextBlock();
        readNextBlock();
        readNextBlock();
        Element elem = (Element)readNextBlock();
        if( elem.type == 35 )
        {
            element.setHeaderText( (Text)elem );
        }
        else if( elem.type == 36 )
        {
            element.setHeaderField( (FieldElement)elem );
            if( element.getField().getGroup() != null )
            {
                elem.getField().setGroup( element.getField().getGroup() );
                elem.getField().getGroup().setField( element.getField() );
            }
            element.setHeaderText( (Text)readNextBlock() );
        }

        readUntilBlock( 0x38d3 ); // end header entry
        currentContext = oldContext;

        return element;
    }

    /**
     * Dispatches the nested block only and returns nothing.
     */
    private Object readCrossTabSubSection( byte[] data )
    {
        readSubBlock( data, 0 );
        return null;
    }

    /**
     * The nested block has to be a cell block, which adds the cell to the cross tab body. The
     * first field's summary gets the cross tab as cachedValue, which later removes it from the
     * report's summary list, so the first field has to be a summary.
     */
    private Object readCrossTabCellGroup( byte[] data ) {
        CrossTabCellGroup cell = (CrossTabCellGroup)readSubBlock( data, 0 );
        currentElement = cell;
        readNextBlock();
        // The field count is taken from currentGroupCount, which only readCrossTabCellPlacement
        // sets, so a placement block has to be read before this point.
        int count = currentGroupCount;
        for( int i = 0; i < count; i++ ) {
            FieldElement ff = (FieldElement)readNextBlock();
            ff.parentCell = cell;
            cell.addField( ff );
        }
        ((SummaryField)cell.getFieldElement( 0 ).getField()).cachedValue = currentCrossTab;
        readUntilBlock( 0x38d8 ); // end cell entry
        return cell;
    }

    /**
     * Row and column positions are 16 bit values at 2 and 6, and the bounds are four 16 bit values
     * from 8; the values at 16 and 18 are read and ignored.
     */
    private Object readCrossTabCell( byte[] data ) {
        CrossTabCellGroup cell;
        currentElement = cell = currentCrossTab.getBody().getCellList().addCell();
        cell.setRowPosition( readUShort( data, 2 ) );
        cell.setColumnPosition( readUShort( data, 6 ) );
        cell.setBounds( readUShort( data, 8 ), readUShort( data, 10 ), readUShort( data, 12 ), readUShort( data, 14 ) );
        readUShort( data, 16 );
        readUShort( data, 18 );
        return cell;
    }

    /**
     * Only the count at offset 8 is kept, in currentGroupCount, for readCrossTabCellGroup.
     */
    private Object readCrossTabCellPlacement( byte[] data ) {
        CrossTabCellGroup cell = (CrossTabCellGroup)currentElement;
        readUShort( data, 2 );
        readUShort( data, 6 );
        currentGroupCount = readUShort( data, 8 );
        return null;
    }

    /**
     * The nested block yields a Text whose own reader returned early at the end of that payload;
     * its paragraphs are then read here from the outer stream.
     */
    private Object readTextContent( byte[] data ) {
        Text text = (Text)readSubBlock( data, 0 );
        readTextParagraphs( text );
        readUntilBlock( 0x38a8 );
        return text;
    }

    /**
     * Returns the element from the nested block after reading its children up to 0x38a2.
     */
    private Object readElementBlock( byte[] data ) {
        Element element = (Element)readSubBlock( data, 0 );
        readUntilBlock( 0x38a2 );
        return element;
    }

    /**
     * Used for cross tab header elements: back color at 0, then four 16 bit values l, t, r and b.
     * The origin is the element's position, or the cross tab's once one is being read. The field
     * name is a string at 27 when the payload is longer than 32 bytes, and empty otherwise.
     */
    private Object readElementFormulas( byte[] data ) {
        currentElement.setBackColor( readInt( data, 0 ) );
        int l = readUShort( data, 4 );
        int t = readUShort( data, 6 );
        int r = readUShort( data, 8 );
        int b = readUShort( data, 10 );
        int x = currentElement.left;
        int y = currentElement.y;
        if (currentCrossTab != null)
        {
            x = currentCrossTab.left;
            y = currentCrossTab.y;
        }

        // A row header (type 51) gets bounds (x, b, r - x, t), and any other element is treated as
        // a column header with (r, y, l, b - y); e.g. x 100 and r 400 give a row header width of
        // 300.
        if( currentElement.type == 51 )
        {
            ((RowHeaderElement)currentElement).setBounds( x, b, r - x, t );
        }
        else
        {
            ((ColumnHeaderElement)currentElement).setBounds( r, y, l, b - y );
        }

        String s = "";
        if( data.length > 32 )
        {
            int[] idx = new int[1];
            idx[0] = 27;
            s = readString( data, idx );
        }
        currentElement.fieldName = s;

        return null;
    }

    /**
     * The label name and description are each a 4 byte length and UTF-8 text; when both are empty,
     * the name becomes "User-Defined Label". Then come four 4 byte values for width, height and
     * the two gaps, a 16 bit value that means across-first when it is 0, and the enabled byte.
     */
    private Object readReportLabels( byte[] data ) {
        int idx = 0;

        int len = readInt( data, idx );
        idx += 4;
        report.getReportProperties().labelName = (decodeUtf8(data, idx, len));
        idx += len;

        len = readInt( data, idx );
        idx += 4;
        report.getReportProperties().labelDescription = (decodeUtf8(data, idx, len));

        if( ( report.getReportProperties().labelName == null || report.getReportProperties().labelName.length() == 0 ) && ( report.getReportProperties().labelDescription == null || report.getReportProperties().labelDescription.length() == 0 ) )
        {
            report.getReportProperties().labelName = "User-Defined Label";
        }

        idx += len;
        report.getReportProperties().labelWidth = (readInt( data, idx ));
        idx += 4;
        report.getReportProperties().labelHeight = (readInt( data, idx ));
        idx += 4;
        report.getReportProperties().labelHorizontalGap = (readInt( data, idx ));
        idx += 4;
        report.getReportProperties().labelVerticalGap = (readInt( data, idx ));
        idx += 4;
        report.getReportProperties().printLabelsAcrossFirst = false;
        if( readUShort( data, idx ) == 0 ) {
            report.getReportProperties().printLabelsAcrossFirst = true;
        }

        idx += 2;

        report.getReportProperties().labelsEnabled = data[idx] != 0;
        return null;
    }

    /**
     * Ignores the payload, dispatches one block and then the children up to 0x3869.
     */
    private Object skipBlockData( byte[] b )
    {
        readNextBlock();
        readUntilBlock( 0x3869 );
        return null;
    }

    /**
     * Reads and discards the payload's strings, with four skipped bytes after the first and the
     * fourth, and stores nothing.
     */
    private Object skipReportHeader( byte[] data ) {
        int[] array = new int[1];
        readString( data, array );
        array[0] += 4;
        readString( data, array );
        readString( data, array );
        readString( data, array );
        array[0] += 4;
        readString( data, array );
        return null;
    }

    /**
     * Returns the nested block's result; a string after it is read and discarded.
     */
    private Object readObjectBlock( byte[] data ) {
        int[] arg = new int[1];
        Object b = readBlockAt( data, 0, arg );
        readString( data, arg );

        return b;
    }

    /**
     * Returns the nested block's result.
     */
    private Object readFieldValueBlock( byte[] block ) {
        return readBlockAt( block, 0, new int[1] );
    }

    private Object readRawObjectB( byte[] data )
    {
        return readBlockAt( data, 0, new int[1] );
    }

    private Object readRawObjectC( byte[] data ) {
        return readBlockAt( data, 0, new int[1] );
    }

    /**
     * Returns the nested block's result after reading the children up to 0x38d5.
     */
    private Object readRawObjectSkip( byte[] data ) {
        Object b = readBlockAt( data, 0, new int[1] );
        readUntilBlock( 0x38d5 );
        return b;
    }

    /**
     * Skips a string, a byte and a 16 bit value, then the children up to 0x38de.
     */
    private Object readSkipStringField( byte[] data ) {
        int[] idx = new int[1];
        readString( data, idx );
        idx[0]++;
        readUShortAt( data, idx );
        readUntilBlock( 0x38de );
        return null;
    }

    /**
     * Skips a string, dispatches one block and reads up to 0x38e2; two block types share this
     * reader.
     */
    private Object skipNamedBlock( byte[] data ) {
        readString( data, new int[1] );
        readNextBlock();
        readUntilBlock( 0x38e2 );
        return null;
    }

    /**
     * A 16 bit count followed by that many strings, each followed by one skipped byte.
     */
    private Object readStringArray( byte[] data ) {
        int[] arg = new int[1];
        int count = readUShortAt( data, arg );
        String[] a = new String[count];
        for( int i = 0; i < count; i++ ) {
            a[i] = readString( data, arg );
            arg[0]++;
        }

        return a;
    }

    /**
     * Reads two strings with five bytes between them and keeps nothing.
     */
    private Object readSkipStrings( byte[] data ) {
        int[] idx = new int[1];
        readString( data, idx );
        idx[0] += 5;
        readString( data, idx );
        return null;
    }

    /**
     * Reads one 16 bit value and keeps nothing.
     */
    private Object readSkipIntPos( byte[] data ) {
        int[] idx = new int[1];

        idx[0] = 0;
        readUShortAt( data, idx );

        return null;
    }

    /**
     * Width is the 16 bit value at 2, raised to at least 10 (e.g. 5 becomes 10); style is the next
     * byte and color a 4 byte value after it. The format is ignored when no cross tab is being
     * read.
     */
    private Object readGridLineFormat( byte[] data ) {
        CrossTabGridLineFormat gt = new CrossTabGridLineFormat();
        int[] arg = new int[1];
        arg[0] = 2;

        gt.width = Math.max(readUShortAt( data, arg ), 10);
        gt.style = data[arg[0]];

        arg[0]+=1;
        gt.color = readIntAt( data, arg );

        // The style is forced to 0 unless the following 16 bit value is 1.
        if (readUShortAt( data, arg ) != 0x01)
        {
            gt.style = 0;
        }

        if (currentCrossTab != null)
        {
            currentCrossTab.addGridLineFormat( gt );
        }
        return null;
    }

    /**
     * Returns the nested block's result; the values after it are read and discarded before the
     * children up to 0x3947.
     */
    private Object readObjectTrailer( byte[] data )
    {
        int[] idx = new int[1];
        Object b = readBlockAt( data, 0, idx );
        idx[0] += 1;

        readIntAt( data, idx );
        readIntAt( data, idx );
        idx[0] += 6;
        readIntAt( data, idx );
        readUntilBlock( 0x3947 );
        return b;
    }

    /**
     * Reuses the specified order already on the current group, or on the grid's current group
     * inside a SummaryGrid, and creates one otherwise. It reads the other type byte and a count of
     * entries; each entry is the next block, must be a string pair, and its two strings go to add,
     * with a rejected pair logged and skipped. The order is stored back on the same owner, and the
     * children up to 0x38e8 are read.
     */
    private Object readSpecifiedOrder( byte[] data )
    {
        int[] idx = new int[1];
        SpecifiedOrder specifiedOrder = null;

        if (currentContext instanceof Group)
        {
            if (((Group)currentContext).specifiedOrder != null)
            {
                specifiedOrder = ((Group)currentContext).specifiedOrder;
            }
        }
        else if (currentContext instanceof SummaryGrid && currentGroup != null && currentGroup.specifiedOrder != null)
        {
            specifiedOrder = currentGroup.specifiedOrder;
        }

        if (specifiedOrder == null)
        {
            specifiedOrder = new SpecifiedOrder();
        }

        specifiedOrder.setFieldRegistry( report );

        specifiedOrder.setOtherType( data[idx[0]] );
        idx[0]++;
        int count = readUShortAt( data, idx );
        for( int a = 0; a < count; a++ )
        {
            String dataString[]= (String[])readNextBlock();
            try
            {
                specifiedOrder.add( dataString[0], dataString[1] );
            }
            catch( ReportException e )
            {
                BaseUtils.error(e);
            }
        }

        if (currentContext != null)
        {
            if (currentContext instanceof Group)
            {
                ((Group)currentContext).specifiedOrder = specifiedOrder;
            }
            else if (currentContext instanceof SummaryGrid && currentGroup != null)
            {
                currentGroup.specifiedOrder = specifiedOrder;
            }
        }

        readUntilBlock( 0x38e8 );

        return specifiedOrder;
    }

     /**
      * Two consecutive strings returned as an array; readSpecifiedOrder uses them as name and
      * value of an entry.
      */
     private Object readStringPair( byte[] data ) {
        int[] arg = new int[1];
        String[] array = new String[2];
        array[0] = readString( data, arg );
        array[1] = readString( data, arg );

        return array;
    }

    /**
     * Setting bytes of the number format that counts as default; applyNumberFormat compares a
     * format's settings with it byte by byte.
     */
    private static final byte[] defaultFormatBytes = new byte[] { 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00,
            0x02, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x02, 0x2E,
            0x00, 0x00, 0x00, 0x00, 0x02, 0x24, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11,
            0x3C, 0x44, 0x65, 0x66, 0x61, 0x75, 0x6C, 0x74, 0x20, 0x46, 0x6F, 0x72, 0x6D, 0x61, 0x74, 0x3E, 0x00 };

    /**
     * Eight byte pattern that each formula reference slot of a default number format has to match.
     */
    private static final byte[] numberFormatMarker = new byte[] { 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, (byte)0xFF,
            (byte)0xFF
    };

    /**
     * Field count for the next cross tab cell group, set by readCrossTabCellPlacement.
     */
    private int currentGroupCount;

    /**
     * Applies the number settings when they differ from the default bytes, when a formula slot
     * differs from the marker, or when neither formulaOverride nor the element's default-format
     * flag is set. Otherwise nothing changes. formulaOverride is cleared in both cases, so it only
     * affects one number format.
     */
    private void applyNumberFormat( byte[] fieldData, byte[] formatData, int[] arg2, int[] arg3 )
    {
        // compare with "default" format to see if we have to copy the default settings
        boolean setDefault = true;

        for( int k = 0; k < fieldData.length; k++) {
            if( fieldData[k] != defaultFormatBytes[k] ) {
                setDefault = false;
                break;
            }
        }

        // every formula reference must match the marker as well
        int numProblematicNumbers = (formatData.length - arg2[0]) / 8;
        for( int k = 0; k < numProblematicNumbers; k++) {
            int pos = k * 8 + arg2[0];
            for( int l = 0; l < 8; l++) {
                if( formatData[l + pos] != numberFormatMarker[l] )
                    setDefault = false;
            }
        }

        if( !setDefault
            || ( !formulaOverride && !currentElement.useDefaultFormat )
            )
        {
            AbstractValueElement field = (AbstractValueElement)currentElement;

            // A suppress-if-zero byte also sets number format type 2.
            boolean suppressZero = (fieldData[1] != 0);
            field.setSuppressIfZero( suppressZero );
            if (suppressZero)
            {
                field.setNumberFormatType( 2 );
            }
            field.setNegativeType( fieldData[2] );
            field.setUseThousandsSeparator( fieldData[4] != 0 );
            field.setUseLeadingZero( fieldData[6] != 0 );
            field.setNDecimalPlaces( fieldData[8] );

            // Rounding is stored offset by 0x0b; e.g. a byte of 0x0d gives 2.
            field.setRounding( fieldData[9] - 0x0b );
            field.setCurrencySymbolType( fieldData[10] );
            field.setUseOneCurrencySymbolPerPage( fieldData[12] != 0 );
            field.setCurrencyPosition( fieldData[13] );

            // The separator and currency strings start at 14, and the clipping, reverse-sign and
            // zero-value entries follow only as far as the payload reaches.
            arg3[0] = 14;
            String thousandsSeparator = readString( fieldData, arg3 );
            field.setThousandsSeparatorSymbol( thousandsSeparator );

            thousandsSeparator = readString( fieldData, arg3 );
            field.setDecimalSeparatorSymbol( thousandsSeparator );

            field.setCurrencySymbol( readString( fieldData, arg3 ) );
            arg3[0]++;

            if( fieldData.length > arg3[0] )
            {
                field.setAllowFieldClipping( fieldData[arg3[0]] != 0 );
            }

            arg3[0] += 4;

            field.setReverseSignForDisplay( false );

            if( fieldData.length > arg3[0] )
            {
                field.setReverseSignForDisplay( fieldData[arg3[0]] != 0 );
            }

            arg3[0]++;

            // The zero-value string ends up null when it is missing or equal to "<Default
            // Format>".
            field.setZeroValueString( "<Default Format>" );

            if( arg3[0] < fieldData.length )
            {
                field.setZeroValueString( readString( fieldData, arg3 ) );
            }
            if( field.getZeroValueString().equals( "<Default Format>" ) )
            {
                field.setZeroValueString( null );
            }


            FormulaField ff;

            // Thirteen formula references are read in setter order, followed by an optional
            // reverse-sign formula.
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setSuppressIfZeroFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setNegativeTypeFormula( ff );

            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setUseThousandsSeparatorFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setUseLeadingZeroFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setNDecimalPlacesFormula( ff );

            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setRoundingFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setCurrencySymbolTypeFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setUseOneCurrencySymbolPerPageFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setCurrencyPositionFormula( ff );

            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setThousandsSeparatorSymbolFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setDecimalSeparatorSymbolFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setCurrencySymbolFormula( ff );
            ff = (FormulaField)readFieldRef( formatData, arg2 );
            field.setAllowFieldClippingFormula( ff );

            field.setReverseSignForDisplayFormula( null );

            if( formatData.length > arg2[0] )
            {
                field.setReverseSignForDisplayFormula( (FormulaField) readFieldRef( formatData, arg2 ) );
            }

            field.useDefaultFormat = true;
        }
        formulaOverride = false;
    }

    /**
     * Reads a big endian 16 bit value at the given position; the high byte is sign extended.
     */
    private int readUShort( byte[] b, int idx ) {
        // Example: bytes 01 02 give 258, and FF FF give -1.
        return (0xFF & b[idx + 1]) + (b[idx] << 8);
    }

    /**
     * Reads a big endian 16 bit value at the position in idxArg[0] and advances the position by 2.
     */
    private int readUShortAt( byte[] b, int[] idxArg )
    {
        int idx = idxArg[0];
        int num = (0xFF & b[idx + 1]) + (b[idx] << 8);
        idxArg[0] += 2;

        return num;
    }

    /**
     * Big endian 32 bit value, e.g. 00 00 01 00 gives 256; the top byte keeps its sign.
     */
    private int readInt( byte[] b, int idx )
    {
        return (0xFF & b[idx + 3]) + ((0xFF & b[idx + 2]) << 8) +
            ((0xFF & b[idx + 1]) << 16) + (b[idx] << 24);
    }


    /**
     * Same decoding as readInt, read at idxArg[0], which then advances by 4.
     */
    private int readIntAt( byte[] b, int[] idxArg )
    {
        int idx = idxArg[0];
        int num = (0xFF & b[idx + 3]) + ((0xFF & b[idx + 2]) << 8) +
                  ((0xFF & b[idx + 1]) << 16) + (b[idx] << 24);
        idxArg[0] += 4;

        return num;
    }

    /**
     * Reads a 16 bit value and advances by 2; a negative value switches to the 4 byte form.
     * Example: 80 01 00 10 gives ((0x8001 & 0x7FFF) << 16) + 0x0010 = 65552 and advances by 4 in
     * total.
     */
    int readVarUShort( byte[] b, int[] arg )
    {
        int result;
        int idx = arg[0];
        result = (0xFF & b[idx + 1]) + (b[idx] << 8);
        arg[0] += 2;

        // a negative value marks a 31 bit value stored in 4 bytes
        if (result < 0) {
            result = ((0x7FFF & result) << 16) +
                ((0xFF & b[idx+3]) + ((0xFF & b[idx+2]) << 8));
            arg[0] += 2;
        }

        return result;
    }

    /**
     * Big endian 64 bit value; callers pass it to Double.longBitsToDouble to get stored doubles.
     */
    private long readLong( byte[] b, int[] arg )
    {
        int idx = arg[0];
        long result = (0xFF & b[idx + 7]) + ((0xFF & b[idx + 6]) << 8) +
                      ((0xFF & b[idx + 5]) << 16) + ((0xFFL & b[idx + 4]) << 24) +
                      ((0xFFL & b[idx + 3]) << 32) + ((0xFFL & b[idx + 2]) << 40) +
                      ((0xFFL & b[idx + 1]) << 48) + (((long)b[idx]) << 56);
        arg[0] += 8;

        return result;
    }

    /**
     * A 4 byte length, then that many bytes decoded as UTF-8. The position advances by the full
     * length, including a terminating zero that decodeUtf8 drops; a zero length gives null.
     */
    private String readString( byte[] b, int[] arg ) {
        int len = readIntAt( b, arg );
        String s = decodeUtf8(b, arg[0], len);
        arg[0] += len;
        return s;
    }

    /**
     * Returns null for a zero length and drops one trailing zero byte. Decoding uses the given
     * charset through StringDecoder and falls back to the platform default charset, with the error
     * printed, if that fails.
     */
    private String decodeString( byte[] data, int offset, int length, int charset )
    {
        if( length == 0 )
        {
            return null;
        }

        int len = length;

        if( data[offset + len - 1] == 0 )
        {
            len--;
        }
        String s;
        try
        {
            s = StringDecoder.decode(data, offset, len, charset);
        }
        catch( Throwable e )
        {
            s = new String( data, offset, len );
            BaseUtils.printStackTrace( e );
        }
        return s;
    }

    /**
     * Same trimming as decodeString, decoding as UTF-8 with the platform default charset as
     * fallback.
     */
    private String decodeUtf8( byte[] data, int offset, int length )
    {
        if( length == 0 )
        {
            return null;
        }

        int len = length;

        if( data[offset + len - 1] == 0 )
        {
            len--;
        }
        String s;
        try
        {
            s = new String( data, offset, len, "UTF8" );
        }
        catch( Throwable e )
        {
            s = new String( data, offset, len );
        }
        return s;
    }

    // the value is a julian day number
    private java.sql.Date readDate( byte[] b, int[] arg ) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Day 2440587 maps to 0 milliseconds, that is 1970-01-01 GMT, and each further day adds
        // 86400000 ms; e.g. 2440588 gives 1970-01-02. The date is rebuilt from the GMT calendar
        // fields.
        c.setTime(new java.util.Date(86400000L * ((long)readIntAt( b, arg ) - 2440587)));
        return new java.sql.Date( c.get( Calendar.YEAR ) - 1900, c.get( Calendar.MONTH ), c.get( Calendar.DATE ) );
    }

    /**
     * Seconds since midnight, read in GMT; e.g. 3661 gives 01:01:01.
     */
    private java.sql.Time readTime(byte[] b, int[] arg) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new java.util.Date(1000L * readIntAt( b, arg )));
        return new java.sql.Time( c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ), c.get( Calendar.SECOND ) );
    }

    /**
     * A date followed directly by a time, 8 bytes in total, combined with zero milliseconds.
     */
    private Timestamp readTimestamp(byte[] b, int[] arg) {
        java.sql.Date d = readDate( b, arg );
        java.sql.Time t = readTime( b, arg );
        int millis = 0;
        return new Timestamp( d.getYear(), d.getMonth(), d.getDate(), t.getHours(), t.getMinutes(), t.getSeconds(),
                              millis );
    }

}
