package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.FieldList;
import com.inet.report.util.ReportUtilities;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Parses the binary blocks of a report definition and builds the fields, groups, areas, sections and elements of
 * the report.
 */
class ReportParser {

    /**
     * The byte array being parsed right now. readBlockFrom and readDatabaseField install a nested
     * payload here and put the outer array back afterwards, so every reader that calls readBlock
     * or readNextBlock reads from whichever array is installed at that moment.
     */
    private byte[] data;

    /**
     * Read offset into data. readBlock moves it past each block header and payload, and nested
     * parsing saves and restores it together with data.
     */
    private int pos;

    /**
     * The object that group settings, sort and specified-order blocks attach to: a Group set by
     * readGroup, a ChartElement set by readChart, or a cross-tab header element set by the header
     * readers. readChart and the header readers restore the previous value when they finish;
     * readGroup leaves its group here after it returns.
     */
    private Object container;

    /**
     * Chart group last configured by readGroupSettings while a chart was the container;
     * readSpecifiedOrder reads and stores the specified order on it in that case.
     */
    private Group currentGroup;

    /**
     * The report engine that receives every object built by this parser; its arrays are also where
     * resolveField looks up referenced fields.
     */
    private AbstractReportEngine report;

    /**
     * Element being built. Attribute blocks for position, size, font, border, formulas, value
     * formats and picture cropping are applied to it, so an element reader must set it before its
     * sub-blocks are read. The paragraph, text-part and field-part readers save it and restore it
     * when done.
     */
    private Element currentElement;

    /**
     * Section set by readSection before its element blocks are read; new elements are constructed
     * with it as their section.
     */
    private Section currentSection;

    /**
     * Field being read. readNamedValue writes a value type into it, so each field reader assigns
     * this before parsing its nested name block.
     */
    private Field currentField;

    /**
     * Subreport last completed by readSubreport; readSection uses its ownPageFormat flag to choose
     * the section width inside subreports.
     */
    private Subreport currentSubreport;

    /**
     * Number of regular summary fields, set by readDatabaseTables. resolveField adds it to indexes
     * of kind 9, because running summaries are stored right after the regular ones in
     * report.summaryFields.
     */
    private int summaryCount;

    /**
     * Number of running summary fields, set by readDatabaseTables; readPageSetup resolves the
     * first summaryCount + runningSummaryCount summary entries by name.
     */
    private int runningSummaryCount;

    /**
     * Index of the next chart group that receives the summary sort settings.
     */
    private int groupSummaryIndex = 0;

    /**
     * Cross tab last read. Header, cell and body readers take their targets from it, and
     * readElementBackground and readGridLine consult it; it is not cleared once that cross tab is
     * finished.
     */
    private CrossTab crossTab;

    /**
     * Set if a value format block was read for the current element before its number format.
     */
    private boolean numberFormatRead;

    /**
     * Constructs a new ReportParser object
     * 
     * @param report
     *            the report in which all FormulaFields, SummaryFields, etc. were created.
     * @param data
     *            A byte array containing the report definition
     * @param offset
     *            the offset in data from which on the parser should start
     */
    ReportParser( AbstractReportEngine report, byte[] data, int offset ) {
        // All parsing runs inside the constructor; the report and the data array are kept in
        // fields because every reader works on them.
        this.report = report;
        this.data = data;
        pos = offset;

        // read the blocks until we reach the end of the definition
        // (the size of a block is at least 4, that's why we can compare position+4 with data.length)
        while( pos + 4 < data.length ) {
            // Each call consumes one block plus any blocks that its reader pulls from the stream,
            // so the loop moves on from the end of whatever that reader consumed.
            readNextBlock();
        }
        // These post-processing steps run once, after the last block of the stream has been read.
        RDC.finishImport( report.getEngine() );
        registerDatabaseFields( report );
        removeEmptyGroupFields( report );
        report.replaceCharts();
    }

    /**
     * Removes group fields whose group is missing or lacks a header or footer area, by copying the
     * array without that entry. After a removal i is decremented, so the entry shifted into slot i
     * is checked as well: [A, B, C] with B empty becomes [A, C], and C is then examined at index
     * 1. When the last remaining entry is empty the result is an empty array, not null. A null
     * array is left untouched.
     */
    static void removeEmptyGroupFields( final AbstractReportEngine report ) {
        if( report.groupFields == null ) {
            return;
        }
        for( int i = 0; i < report.groupFields.length; i++ ) {
            GroupField gf = report.groupFields[i];
            if( gf.getGroup() == null || gf.getGroup().headerArea == null || gf.getGroup().footerArea == null ) {
                if( report.groupFields.length == 1 ) {
                    report.groupFields = new GroupField[0];
                    break;
                }
                GroupField[] ngf = new GroupField[report.groupFields.length - 1];
                System.arraycopy( report.groupFields, 0, ngf, 0, i );
                System.arraycopy( report.groupFields, i + 1, ngf, i, ngf.length - i );
                report.groupFields = ngf;
                i--;
            }
        }
    }

    /**
     * Rebuilds the database field list from only those fields that have no replacement, keeping
     * their order; fields with a replacement drop out of the list.
     */
    static void registerDatabaseFields( final AbstractReportEngine report ) {
        FieldList fields = new FieldList();
        for( int i = 0; i < report.getDatabaseFieldList().size(); i++ ) {
            DatabaseField df = report.getDatabaseFieldList().getDatabaseField( i );
            if( df.replacement == null ) {
                fields.add( df );
            }
        }
        report.setDatabaseFieldList( fields );
    }

    /**
     * Each read block will be converted to a specific Object.
     * 
     * @return an Object built from the read Block-Data
     * 
     * @see com.inet.report.Field
     * @see com.inet.report.Area
     */
    Object readNextBlock() {
        // Reads the block at pos without passing a type holder, so the caller learns only the
        // object the block produced.
        return readBlock( null );
    }

    /**
     * Reads one block at pos. The header is a coding byte, a type byte and two skipped bytes, then
     * a length field whose size the top two bits of the coding byte select: none, one, two or four
     * bytes. The payload is XORed with the type byte, and the full type is the low six coding bits
     * followed by the type byte. The switch hands the payload to a reader or returns it raw;
     * outType, when given, receives the type so that loops can stop at an end block.
     */
    private Object readBlock( int[] outType ) {
        // get the coding, class, and type of the block
        byte coding = data[pos++];
        byte typeL = data[pos++];
        pos += 2; // skip the block group

        int datalen;
        // coding is a signed byte, but after masking with 0xC0 only the four listed values can
        // remain.
        switch( coding & 0xC0 ) {
            case 0x00:
                datalen = 0;
                break;
            case 0x40:
                datalen = data[pos++] & 0xFF;
                break;
            case 0x80:
                // Masked to 0..65535 because readUInt16 sign-extends its high byte.
                datalen = readUInt16( data, pos ) & 0xFFFF;
                pos += 2;
                break;
            case 0xC0:
                // A four-byte length can come out negative; the check below rejects that case.
                datalen = readInt32( data, pos );
                pos += 4;
                break;
            default:
                throw new RuntimeException( "Unknown Block Coding:" + coding + " " + typeL );
        }
        // Rejects a length that is negative or would run past the end of the array, so a corrupt
        // block fails here with the length and type in the message instead of inside
        // readMaskedBytes.
        if( datalen < 0 || datalen > data.length - pos ) {
            throw new RuntimeException( "Invalid Block Length:" + datalen + " " + typeL );
        }

        byte[] blockdata = readMaskedBytes( datalen, typeL );
        // Worked example: coding 0x78 and typeL 0x01 give (0x38 << 8) + 1 = 14337; the same coding
        // byte has 0x40 in its top bits, so a one-byte length preceded that block's payload.
        int type = ( ( coding & 0x3f ) << 8 ) + ( typeL & 0xFF );
        // The type is stored before dispatch; nested readBlock calls made by the reader pass their
        // own holder or null, so this value stays the type of this block.
        if( outType != null ) {
            outType[0] = type;
        }

        // Types with a reader build or update objects and often consume the blocks that follow;
        // types returning null only mark that the block was seen, and the loops in readBlocksUntil
        // and the group, area and section readers stop on some of them. Types returning blockdata
        // hand the unmasked payload to the enclosing reader, which parses it itself.
        switch( type ) {
            case 14337:
                // Applies the payload as printer paper settings, then dispatches the following
                // blocks up to and including the 14338 block.
                applyPrinterPaperSize( blockdata );
                readBlocksUntil( 14338 );
                return null;
            case 14338:
                return null;
            case 14339:
                // Dispatches the following blocks until the block whose type is one higher.
                readBlocksUntil( type + 1 );
                return null;
            case 14340:
                return null;
            case 14341:
                applyPrinterPaperSize( blockdata );
                readBlocksUntil( 14342 );
                return null;
            case 14342:
                return null;
            case 14343:
                return readPaperSize( blockdata );
            case 14344:
                // Raw payload; the reader that asked for this block decodes it, for instance as a
                // flag array or as a nested block.
                return blockdata;
            case 14345:
                return readPictureCropping( blockdata );
            case 14377:
                return readSortField( blockdata );
            case 14436:
                return readReportProperties( blockdata );
            case 14437:
                return null;
            case 14438:
                return readPageSetup( blockdata );
            case 14439:
                return null;
            case 14440:
                return skipSectionBlock( blockdata );
            case 14441:
                return null;
            case 14442:
                return skipStrings( blockdata );
            case 14444:
                return readReportLabels( blockdata );
            case 14446:
                return readHeaderCounts( blockdata );
            case 14447:
                return readDatabaseTables( blockdata );
            case 14448:
                return null;
            case 14449:
                return readNamedValue( blockdata );
            case 14450:
                return readRawValue( blockdata );
            case 14451:
                return readDatabaseField( blockdata );
            case 14454:
                return blockdata;
            case 14455:
                return readFormulaField( blockdata );
            case 14456:
                return readSpecialField( blockdata );
            case 14457:
                return readGroupField( blockdata );
            case 14458:
                return readPromptField( blockdata );
            case 14459:
                return readWrappedObject( blockdata );
            case 14460:
                return readNestedObject1( blockdata );
            case 14461:
                return readNestedObject2( blockdata );
            case 14462:
                return blockdata;
            case 14463:
            case 14464:
                return readSummaryField( blockdata );
            case 14465:
                return readSqlField( blockdata );
            case 14466:
                // readGroup receives the start type so it can stop at type + 1, plus a kind number
                // stored on the new Group.
                return readGroup( blockdata, type, 27 );
            case 14467:
                return null;
            case 14468:
                return readGroup( blockdata, type, 24 );
            case 14469:
                return null;
            case 14470:
                return readGroup( blockdata, type, 33 );
            case 14471:
                return null;
            case 14472:
                return readGroup( blockdata, type, 30 );
            case 14473:
                return null;
            case 14474:
                return readArea( blockdata );
            case 14475:
                return null;
            case 14476:
                return blockdata;
            case 14477:
                // Each section start type passes its own kind number; readSection stops at the
                // type following the start type.
                return readSection( blockdata, type, 28 );
            case 14478:
                return null;
            case 14479:
                return readSection( blockdata, type, 29 );
            case 14480:
                return null;
            case 14481:
                return readSection( blockdata, type, 25 );
            case 14482:
                return null;
            case 14483:
                return readSection( blockdata, type, 26 );
            case 14484:
                return null;
            case 14485:
                return readSection( blockdata, type, 34 );
            case 14486:
                return null;
            case 14487:
                return readSection( blockdata, type, 31 );
            case 14488:
                return null;
            case 14489:
                return readSection( blockdata, type, 32 );
            case 14490:
                return null;
            case 14491:
                return readCountHeader( blockdata );
            case 14492:
                return readIntArrayWithOne( blockdata );
            case 14493:
                return readIntArrayWithTwo( blockdata );
            case 14494:
                return readElementSize( blockdata );
            case 14495:
                return readFieldElement( blockdata );
            case 14496:
                return null;
            case 14497:
                return readWrappedElement( blockdata );
            case 14498:
                return null;
            case 14499:
                return readSubreport( blockdata );
            case 14500:
                return null;
            case 14501:
                return readTextElement( blockdata );
            case 14502:
                return null;
            case 14503:
                return readParagraphBlock( blockdata );
            case 14504:
                return null;
            case 14505:
                return blockdata;
            case 14506:
                return readLineOrBox( blockdata, type );
            case 14507:
                return null;
            case 14508:
                return readLineOrBox( blockdata, type );
            case 14509:
                return null;
            case 14510:
                // The payload is itself one nested block; its result is returned as if it had been
                // read directly.
                return readBlockFrom( blockdata, 0, null );
            case 14511:
                return readPicture( blockdata );
            case 14512:
                return null;
            case 14513:
                return readDatabasePicture( blockdata );
            case 14514:
                return null;
            case 14515:
                return readBlockFrom( blockdata, 0, null );
            case 14516:
                return readChart( blockdata );
            case 14517:
                return null;
            case 14518:
                // The payload was already consumed, and everything up to the 14519 block is
                // stepped over without dispatch, so nothing inside creates objects.
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Map is not supported" );
                }
                skipBlocksUntil( 14519 );
                return null;
            case 14519:
                return null;
            case 14520:
                return readCrossTabOptions( blockdata );
            case 14521:
                return readCrossTab( blockdata );
            case 14522:
                return null;
            case 14525:
                return readPictureFormat( blockdata );
            case 14526:
                return readElementPosition( blockdata );
            case 14528:
                return readParagraph( blockdata );
            case 14529:
                return null;
            case 14530:
                return readTextPart( blockdata );
            case 14531:
                return null;
            case 14532:
                return readFieldPart( blockdata );
            case 14533:
                return null;
            case 14539:
                return readElementBackground( blockdata );
            case 14540:
                return readCrossTabSkip( blockdata );
            case 14541:
                return readCrossTabSummarySkip( blockdata );
            case 14542:
                return readCrossTabColumnHeader( blockdata );
            case 14543:
                return null;
            case 14544:
                return readWrappedObject2( blockdata );
            case 14546:
                return readCrossTabRowHeader( blockdata );
            case 14547:
                return null;
            case 14548:
                return readWrappedObjectSection( blockdata );
            case 14549:
                return null;
            case 14550:
                return readCrossTabBody( blockdata );
            case 14551:
                return readCrossTabCells( blockdata );
            case 14552:
                return null;
            case 14555:
                return readCrossTabBodyCount( blockdata );
            case 14556:
                return null;
            case 14557:
                return skipNamedEntry( blockdata );
            case 14558:
                return null;
            case 14561:
                return readSkippedBlock( blockdata );
            case 14562:
                return null;
            case 14563:
                return readStringArray( blockdata );
            case 14564:
                return readStringPairSkip( blockdata );
            case 14565:
                return readGroupSettings( blockdata );
            case 14566:
                return null;
            case 14567:
                return readSpecifiedOrder( blockdata );
            case 14568:
                return null;
            case 14569:
                return readStringPair( blockdata );
            case 14570:
                return readValueFormats();
            case 14571:
                return null;
            case 14572:
                return blockdata;
            case 14573:
                return readVerticalLine( blockdata );
            case 14574:
            case 14575:
            case 14576:
            case 14577:
            case 14578:
            case 14579:
            case 14580:
            case 14581:
            case 14582:
            case 14583:
            case 14584:
            case 14585:
            case 14586:
            case 14587:
            case 14588:
                return blockdata;
            case 14589:
                return readElementFormulas( blockdata );
            case 14590:
                return blockdata;
            case 14591:
                return blockdata;
            case 14592:
                return blockdata;
            case 14593:
                return readFontElement( blockdata );
            case 14594:
                return null;
            case 14595:
                return blockdata;
            case 14596:
                return readSubreportLinks( blockdata );
            case 14597:
                return null;
            case 14598:
                return readSubreportLink( blockdata );
            case 14603:
                return null;
            case 14606:
                return null;
            case 14623:
                return readChartGroupOptions( blockdata );
            case 14624:
                return null;
            case 14625:
                return readChartOptions( blockdata );
            case 14626:
                return null;
            case 14630:
                return readChartSummaries( blockdata );
            case 14631:
                return null;
            case 14655:
                return readChartGroupSummary( blockdata );
            case 14658:
                return readIgnoredString( blockdata );
            case 14659:
                return readGridLineBlock( blockdata );
            case 14661:
                return readGridLine( blockdata );
            case 14662:
                return readObjectAndSkip( blockdata );
            case 14663:
                return null;
            case 14669:
                return readSkippedBlock( blockdata );
            // Unknown types produce nothing; their payload has already been consumed, so parsing
            // continues with the next block.
            default:
                return null;
        }
    }

    /**
     * Moves pos over whole blocks without unmasking or dispatching them and stops right after the
     * first block of the given type. Each skip covers the length field as well as the payload: a
     * one-byte length of 5 moves pos by 6. If that type never appears, the loop runs off the array
     * and throws an index exception.
     */
    private void skipBlocksUntil( int type ) {
        byte coding;
        byte typeL;
        do {
            // get the coding, class, and type of the block
            coding = data[pos++];
            typeL = data[pos++];
            pos += 2; // skip the block group
            switch( coding & 0xC0 ) {
                case 0x40:
                    pos += ( data[pos] & 0xFF ) + 1;
                    break;
                case 0x80:
                    pos += ( readUInt16( data, pos ) & 0xFFFF ) + 2;
                    break;
                case 0xC0:
                    pos += readInt32( data, pos ) + 4;
                    break;
                default:
                    break;
            }
        } while( ( ( coding & 0x3f ) << 8 ) + ( typeL & 0xFF ) != type );
    }

    /**
     * Unlike skipBlocksUntil, each block on the way is dispatched through readBlock, so nested
     * objects are built and attach to the current state. The terminating block is read too; its
     * case in readBlock returns null.
     */
    private void readBlocksUntil( int type ) {
        int[] typeL = new int[1];
        do {
            readBlock( typeL );
        } while( typeL[0] != type );
    }

    /**
     * Checks a count of blocks that follow in the current data; every block has at least 4 bytes.
     */
    private int checkBlockCount( int count ) {
        // Every block has at least a 4-byte header, so at most remaining / 4 blocks can follow:
        // with 100 bytes left, any count above 25 or below 0 is rejected before an array of that
        // size is allocated.
        if( count < 0 || count > ( this.data.length - this.pos ) / 4 ) {
            throw new RuntimeException( "Invalid Block Count:" + count );
        }
        return count;
    }

    /**
     * Copies n bytes from the stream, XORing each with the block's type byte, and moves pos by n.
     * The local array shadows the field of the same name.
     */
    private byte[] readMaskedBytes( int n, byte mask ) {
        byte[] data = new byte[n];
        for( int i = 0; i < n; i++ ) {
            data[i] = (byte)( this.data[pos++] ^ mask );
        }
        return data;
    }

    /**
     * Parses the block at the given offset of another array and drops the position reached after
     * it.
     */
    private Object readBlockAt( byte[] data, int pos ) {
        return readBlockFrom( data, pos, null );
    }

    /**
     * Installs another array as data at the given start, parses one block from it, and then
     * restores the outer data and pos, so nested calls can be stacked. When oldPos is given it
     * receives the offset right after the nested block, so the caller can read its own fields that
     * follow. Example: a nested block at 0 with a 4-byte header, a one-byte length and a 3-byte
     * payload leaves oldPos[0] = 8.
     */
    private Object readBlockFrom( byte[] data, int newPos, int[] oldPos ) {
        byte[] bak = this.data;
        int pos = this.pos;
        this.data = data;
        this.pos = newPos;
        Object obj = readBlock( null );
        this.data = bak;
        if( oldPos != null ) {
            oldPos[0] = this.pos;
        }
        this.pos = pos;
        return obj;
    }

    /**
     * Offsets: major version in bytes 0-1, one skipped byte, minor version in bytes 3-4, two
     * skipped bytes, then a length-prefixed region at 7 that the main report steps over and a
     * subreport reads as its title. The properties are marked unmodified with the version read,
     * and the remaining blocks up to 14437 are dispatched.
     */
    private Object readReportProperties( byte[] data ) {
        int[] pos = new int[] { 0 };
        report.getReportProperties().setMajorVersion( readInt16Advance( data, pos ) );
        report.getReportProperties().setModified( false );
        report.getReportProperties().versionRead = true;
        pos[0]++;
        report.getReportProperties().setMinorVersion( readInt16Advance( data, pos ) );
        pos[0] += 2;
        if( report.subreportIndex == 0 ) {
            // readInt32Advance has already moved past the four length bytes, and adding the
            // returned length moves past the region itself.
            pos[0] += readInt32Advance( data, pos );
        } else {
            report.getSummaryInfo().setReportTitle( readPascalString( data, pos ) );
        }
        readBlocksUntil( 14437 );

        return null;
    }

    /**
     * Reads the page margins from the payload, then drives the main part of the report from the
     * stream in a fixed order: for the main report one block that is skipped, the blocks up to and
     * including the 14447 table block, one more block, the record and group selection formulas,
     * the sort fields, the by-summary sort fields and the groups. After the section blocks it
     * links what can only be resolved once everything is read. A ReportException is rethrown
     * unchecked with the original as its cause.
     */
    private Object readPageSetup( byte[] data ) {
        try {
            report.getReportProperties().pageOptionsFlag = ( data[0] != 0 );
            // Margins are big-endian 32-bit values at offsets 3, 7, 11 and 15; the flag at 46
            // controls suppression when there are no rows.
            int leftMargin = readInt32( data, 3 );
            int rightMargin = readInt32( data, 7 );
            int topMargin = readInt32( data, 11 );
            int bottomMargin = readInt32( data, 15 );

            report.getReportProperties().setSuppressIfNoRows( data[46] != 0 );

            // A negative margin counts as unset: the main report falls back to 360 and a subreport
            // to the parent's margin, so leftMargin -1 in a subreport whose parent has 720 gives
            // 720.
            if( report.subreportIndex == 0 ) {
                report.getReportProperties().setMarginLeft( leftMargin < 0 ? 360 : leftMargin );
                report.getReportProperties().setMarginRight( rightMargin < 0 ? 360 : rightMargin );
                report.getReportProperties().setMarginTop( topMargin < 0 ? 360 : topMargin );
                report.getReportProperties().setMarginBottom( bottomMargin < 0 ? 360 : bottomMargin );
            } else {
                ReportProperties lpp = report.getParent2().getReportProperties();
                report.getReportProperties().setMarginLeft( leftMargin < 0 ? lpp.getMarginLeft() : leftMargin );
                report.getReportProperties().setMarginRight( rightMargin < 0 ? lpp.getMarginRight() : rightMargin );
                report.getReportProperties().setMarginTop( topMargin < 0 ? lpp.getMarginTop() : topMargin );
                report.getReportProperties().setMarginBottom( bottomMargin < 0 ? lpp.getMarginBottom() : bottomMargin );
            }
            Object obj;
            if( report.subreportIndex == 0 ) {
                readNextBlock(); //skip reportpaper
            }
            readBlocksUntil( 14447 );
            readNextBlock();
            //Record Selection
            obj = readNextBlock();
            // The cast requires this block to be a formula field; its value type is kept here and
            // later copied to the group selection formula.
            FormulaField recordFilter = ( FormulaField )obj;
            String formula = recordFilter.getFormula();
            int odbcDateTimeType = recordFilter.valueType;
            // A formula that is only whitespace becomes null, so later checks treat it as absent.
            if( formula != null ) {
                formula = formula.trim();
                if( formula.length() == 0 ) {
                    formula = null;
                }
            }
            recordFilter.setFormula( formula );
            // An extra record selection is merged into the stored filter. If FormulaField.isEmpty
            // reports the stored filter as empty, a null filter is replaced by the extra formula
            // and any other text is joined to it with a newline; otherwise the two are joined as
            // "A\nAND\nB". If isEmpty throws, the AND form is used.
            if( report.getExtraRecordSelection() != null ) {
                try {
                    if( FormulaField.isEmpty( recordFilter.getFormula(),
                                              recordFilter.getSyntax() == 1002, report.getEngine() ) ) {
                        if( recordFilter.getFormula() == null ) {
                            recordFilter.setFormula( report.getExtraRecordSelection().getFormula() );
                        } else {
                            recordFilter.setFormula( recordFilter.getFormula() + "\n" + report.getExtraRecordSelection().getFormula() );
                        }
                    } else {
                        recordFilter.setFormula( recordFilter.getFormula() + "\nAND\n" + report.getExtraRecordSelection().getFormula() );
                    }
                } catch( ReportException re ) {
                    recordFilter.setFormula( recordFilter.getFormula() + "\nAND\n" + report.getExtraRecordSelection().getFormula() );
                }
            }
            // The record filter is stored under this fixed name whatever name its block carried.
            recordFilter.name = "Record_Selection";
            report.setRecordSelectionFormula( recordFilter );

            //Group Selection
            obj = readNextBlock();
            FormulaField groupFilter = ( FormulaField )obj;
            formula = groupFilter.getFormula();
            if( formula != null ) {
                formula = formula.trim();
                if( formula.length() == 0 ) {
                    formula = null;
                }
            }
            groupFilter.setFormula( formula );
            // The group selection formula takes over the value type read from the record selection
            // formula.
            groupFilter.valueType = odbcDateTimeType;
            report.setGroupSelectionFormula( groupFilter );

            //Sortfields
            int existingSortfieldsCount = 0;
            if( report.sortFields != null ) {
                existingSortfieldsCount = report.sortFields.length;
            }
            // The sort field count, the by-summary sort field count and the group count are 16-bit
            // values at 0x25, 0x27 and 0x29; each sort field is the next block in the stream.
            int sortfieldsCount = readUInt16( data, 0x25 );
            // Newly read sort fields come first and sort fields already on the report follow: 2
            // read plus 1 existing gives [new0, new1, old0].
            SortField[] allsortfields = new SortField[sortfieldsCount + existingSortfieldsCount];
            for( int i = 0; i < sortfieldsCount; i++ ) {
                obj = readBlock( null );
                allsortfields[i] = ( SortField )obj;
            }
            if( existingSortfieldsCount > 0 ) {
                System.arraycopy( report.sortFields,
                                  0,
                                  allsortfields,
                                  sortfieldsCount,
                                  existingSortfieldsCount );
            }
            report.sortFields = allsortfields;
            //Not definedpurpose sortfields
            SortField[] notDefinedPurpose = new SortField[readUInt16( data, 0x27 )];
            for( int i = 0; i < notDefinedPurpose.length; i++ ) {
                notDefinedPurpose[i] = ( SortField )readBlock( null );
            }
            //Groups
            report.setGroupArray( new Group[readUInt16( data, 0x29 )] );
            // Each group block is handled by readGroup, which also fills the report's header, page
            // and detail areas for those start types.
            for( int i = 0; i < report.getGroupArray().length; i++ ) {
                Group g = ( Group )readBlock( null );
                report.getGroupArray()[i] = g;
            }
            //skip until section
            readBlocksUntil( 14439 );

            // Groups are finished only after all group blocks and the remaining blocks up to 14439
            // have been read.
            report.finishGroups();

            //collect the sections in print order
            ArrayList<Section> sectionList = new ArrayList<Section>();
            Section[] sections;
            int ti;
            if( report.reportHeaderArea != null ) {
                sections = report.reportHeaderArea.sections;
                for( ti = 0; ti < sections.length; ti++ ) {
                    sectionList.add( sections[ti] );
                }
            }
            if( report.pageHeaderArea != null ) {
                sections = report.pageHeaderArea.sections;
                for( ti = 0; ti < sections.length; ti++ ) {
                    sectionList.add( sections[ti] );
                }
            }
            // Headers of groups of kind 30 follow the page header in group order, and their
            // footers come after the detail area in reverse order, so inner groups print inside
            // outer ones; endSectionIndex values below are used as positions in this list.
            for( int i = 0; i < report.getGroupArray().length; i++ ) {
                Group g = report.getGroupArray()[i];
                if( ( g.getGroupKind() == 30 ) && g.headerArea != null ) {
                    sections = g.headerArea.sections;
                    for( ti = 0; ti < sections.length; ti++ ) {
                        sectionList.add( sections[ti] );
                    }
                }
            }
            if( report.detailArea != null ) {
                sections = report.detailArea.sections;
                for( ti = 0; ti < sections.length; ti++ ) {
                    sectionList.add( sections[ti] );
                }
            }
            //End Groups in backward order
            for( int i = report.getGroupArray().length - 1; i >= 0; i-- ) {
                Group g = report.getGroupArray()[i];
                if( g.getGroupKind() == 30 && g.footerArea != null ) {
                    sections = g.footerArea.sections;
                    for( ti = 0; ti < sections.length; ti++ ) {
                        sectionList.add( sections[ti] );
                    }
                }
            }
            if( report.reportFooterArea != null ) {
                sections = report.reportFooterArea.sections;
                for( ti = 0; ti < sections.length; ti++ ) {
                    sectionList.add( sections[ti] );
                }
            }
            if( report.pageFooterArea != null ) {
                sections = report.pageFooterArea.sections;
                for( ti = 0; ti < sections.length; ti++ ) {
                    sectionList.add( sections[ti] );
                }
            }
            for( int j = 0; j < sectionList.size(); j++ ) {
                Element[] elems = sectionList.get( j ).getElements();
                for( int i = 0; i < elems.length; i++ ) {
                    Element e = elems[i];

                    // Lines (37) and boxes (38) get the section with their endSectionIndex as end
                    // section; -99, set by readLineOrBox, leaves them inside their own section.
                    switch( e.type ) {
                        case 37:
                        case 38:
                            if( e.endSectionIndex != -99 ) {
                                ( ( AbstractLineElement )e ).setEndSection( sectionList.get( e.endSectionIndex ) );
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
            // Summary fields built from a field descriptor only hold a NamedFieldRef. Here the
            // real field is looked up by kind (mapped by toSummaryOperation) and name, and the
            // summary name is regenerated; a failed lookup is logged and the reference stays.
            for( int i = 0; i < summaryCount + runningSummaryCount; i++ ) {
                SummaryField sumf = report.summaryFields[i];
                if( sumf.getField() instanceof NamedFieldRef ) {
                    NamedFieldRef ref = ( NamedFieldRef )sumf.getField();
                    try {
                        sumf.setField( report.lookupField( false,
                                                           toSummaryOperation( ref.fieldKind ),
                                                           ref.getName() ) );
                        sumf.generateName();
                    } catch( ReportException e ) {
                        BaseUtils.warning( e );
                    }
                }

            }

            // Runs after the summary fields have their real fields.
            ReportServerSetup.resolveReferences( report );

            //assign sortfields
            for( int i = 0; i < report.sortFields.length; i++ ) {
                SortField field = report.sortFields[i];
                //assign field names with correct case
                Field fieldRef = field.getField();
                if( fieldRef != null ) {
                    field.name = fieldRef.name;
                }
            }
            // Each by-summary sort field is moved to the group of its summary field: the group's
            // sort becomes 4. A new BySummaryOrder gets type 51 and the direction (typeCode 0
            // gives 1, otherwise 2); an existing one keeps its direction and gets type 53 for
            // direction 1 or 52 for direction 2. The summary field is added to the order in both
            // cases.
            for( int i = 0; i < notDefinedPurpose.length; i++ ) {
                SortField field = notDefinedPurpose[i];
                SummaryField fieldRef = ( SummaryField )field.getField();
                Group group = fieldRef.getGroup();
                BySummaryOrder sortBySummary = group.bySummaryOrder;
                int holdSortDirection = ( field.typeCode == 0 ) ? 1 : 2;
                group.setSortInternal( 4 );
                if( sortBySummary == null ) {
                    sortBySummary = new BySummaryOrder();
                    group.setBySummaryOrder( sortBySummary );
                    sortBySummary.setSortType( 51 );
                    sortBySummary.setSortDirection( holdSortDirection );
                } else {
                    if( holdSortDirection == 1 ) {
                        sortBySummary.setSortType( 53 );
                    } else {
                        sortBySummary.setSortType( 52 );
                    }
                }
                if( fieldRef != null ) {
                    sortBySummary.addSummaryField( fieldRef );
                }

            }

            //delete summary fields that belong to a cross tab
            List<SummaryField> tmp = new ArrayList<SummaryField>();
            for( int i = 0; i < report.summaryFields.length; i++ ) {
                SummaryField sf = report.summaryFields[i];
                // readCrossTabCells tags the first summary of each cell with its cross tab, so
                // those summaries leave the report's list while the order of the rest is kept.
                if( sf.crossTab == null ) {
                    tmp.add( sf );
                }
            }
            report.summaryFields = tmp.toArray( new SummaryField[tmp.size()] );
            return null;
        } catch( ReportException e ) {
            // The checked exception is wrapped because the constructor declares none; initCause
            // keeps the original for stack traces.
            throw ( RuntimeException )new RuntimeException( e.getMessage() ).initCause( e );
        }
    }

    /**
     * Paper width and height are 16-bit values at offsets 4 and 6; values the properties reject
     * are only logged, leaving the previous paper size.
     */
    private Object readPaperSize( byte[] data ) {
        int width = readUInt16( data, 4 );
        int height = readUInt16( data, 6 );
        try {
            report.getReportProperties().setPaperSize( width, height );
        } catch( ReportException e2 ) {
            //we ignore invalid paper data
            BaseUtils.info( e2.getMessage() );
        }
        return null;
    }

    /**
     * Payloads shorter than two bytes are ignored. Only when the first 16-bit value is zero is the
     * paper size taken from the configured width and height settings. If reading or casting those
     * settings fails, the size becomes 1 x 1 and the problem is logged with its stack trace.
     */
    private void applyPrinterPaperSize( byte[] data ) {

        if( data.length < 2 ) {
            return;
        }
        boolean isSet = readUInt16( data, 0 ) == 0x0000;
        if( isSet ) {
            try {
                int height = ( ( Integer )ReportProperties.paperHeightSetting.get() ).intValue();
                int width = ( ( Integer )ReportProperties.paperWidthSetting.get() ).intValue();
                try {
                    report.getReportProperties().setPaperSize( width, height );
                } catch( ReportException e2 ) {
                    //we ignore invalid paper data
                    BaseUtils.info( e2.getMessage() );
                }
            } catch( Exception ex ) { //this is printerspecific input, so errors have to be expected
                try {
                    report.getReportProperties().setPaperSize( 1, 1 );
                } catch( ReportException e2 ) {
                    BaseUtils.info( e2.getMessage() );
                }
                BaseUtils.info( "printer properties in Sample Suite configuration misconfigured:" + ex );
                BaseUtils.printStackTrace( ex );
            }
        }
    }

    /**
     * Reads all field definitions in a fixed stream order: database, formula, special, summary,
     * group and prompt fields, then running summaries and SQL fields. Each kind is a run of
     * readNextBlock calls whose count comes from the int array produced by the payload's leading
     * nested block, at indexes 1 to 8. The summary and running-summary counts are kept in fields
     * because later field references depend on them; the method ends by dispatching blocks up to
     * 14448.
     */
    private Object readDatabaseTables( byte[] data ) {
        int pos = 0;

        int[] numbers = ( int[] )readBlockAt( data, pos );
        int oldFieldCount = 0;
        if( report.getDatabaseFieldList() != null ) {
            oldFieldCount = report.getDatabaseFieldList().size();
        }
        int dbfieldsCount = numbers[1];
        FieldList dbfields = new FieldList( dbfieldsCount + oldFieldCount );
        for( int i = 0; i < dbfieldsCount; i++ ) {
            DatabaseField dbf = ( DatabaseField )readNextBlock();
            dbfields.add( dbf );
            // A name without the "Query." prefix gets it when the first table of the first
            // datasource has the alias Query: "Orders.Amount" becomes "Query.Amount". A name
            // without a dot makes substring start at -1 and throw, and the catch then leaves the
            // name unchanged.
            String queryname = dbf.name;
            if( ( !queryname.startsWith( "Query." ) ) && ( report.getTables().getTableCount() > 0 ) ) {
                try {
                    if( report.getTables().getDatasource( 0 ).getTableSource( 0 ).getAlias().equals( "Query" ) ) {
                        int aliasPos = queryname.indexOf( '.' );
                        queryname = "Query" + queryname.substring( aliasPos, queryname.length() );
                        dbf.name = queryname; //add Query prefix
                    }
                } catch( Exception e ) {
                    // keep the name unchanged
                }
            }

            // The table name is the part before the first dot. If no table source of that name
            // exists, one is created in the first datasource, creating a datasource first when
            // there is none. The field is then added to that table, or replaces the table's field
            // with the same location.
            if( ( queryname != null ) ) {
                if( queryname.indexOf( '.' ) != -1 ) {
                    queryname = queryname.substring( 0, queryname.indexOf( '.' ) );
                }
                TableSource ts = null;
                try {
                    ts = report.getTables().getTablesource( queryname );
                } catch( ReportException e ) { //query name is not found in this dbfield
                    try {
                        DatabaseTables dts = report.getTables();
                        Datasource ds = ( dts.getDatasourceCount() > 0 ) ? dts.getDatasource( 0 )
                                : dts.createDatasource( null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null );
                        ts = ds.createTableSource( queryname, queryname );
                    } catch( ReportException e1 ) {
                        BaseUtils.printStackTrace( e1 );
                    }
                }
                boolean ff = ts.getDatabaseField( dbf.location ) != null;
                if( !ff ) {
                    ts.addDatabaseField( dbf );
                } else {
                    ts.replaceDatabaseField( dbf );
                }
            }
        }
        //add other fields from previous groups and ...
        if( dbfields.size() > 0 ) {
            DatabaseField field;
            for( int i = 0; i < report.getDatabaseFieldList().size(); i++ ) {
                field = report.getDatabaseFieldList().getDatabaseField( i );
                if( dbfields.indexOfName( field.getName() ) == -1 ) {
                    dbfields.add( field );
                }
            }
            report.setDatabaseFieldList( dbfields );
        }

        // Formula and special field arrays are replaced outright, unlike the merged summary,
        // prompt and SQL arrays.
        int formulasCount = numbers[2];
        report.formulaFields = new FormulaField[formulasCount];
        for( int i = 0; i < formulasCount; i++ ) {
            report.formulaFields[i] = ( FormulaField )readNextBlock();
        }
        int specialsCount = numbers[3];
        report.specialFields = new SpecialField[specialsCount];
        for( int i = 0; i < specialsCount; i++ ) {
            report.specialFields[i] = ( SpecialField )readNextBlock();
        }
        //get already parsed summaryfield operations and append new summary fields
        int oldSummarysCount = 0;
        if( report.summaryFields != null ) {
            oldSummarysCount = report.summaryFields.length;
        }
        summaryCount = numbers[4];
        runningSummaryCount = numbers[7];
        SummaryField[] allsummary = new SummaryField[summaryCount + runningSummaryCount
                + oldSummarysCount];
        for( int i = 0; i < summaryCount; i++ ) {
            allsummary[i] = ( SummaryField )readNextBlock();
        }
        if( oldSummarysCount > 0 ) {
            System.arraycopy( report.summaryFields,
                              0,
                              allsummary,
                              summaryCount + runningSummaryCount,
                              oldSummarysCount );
        }
        report.summaryFields = allsummary;

        int groupfieldsCount = numbers[5];
        report.groupFields = new GroupField[groupfieldsCount];
        for( int i = 0; i < groupfieldsCount; i++ ) {
            report.groupFields[i] = ( GroupField )readNextBlock();
        }
        int promptfieldsCount = numbers[6];
        // A new prompt takes over the cached value of an earlier prompt with the same promptKey;
        // prompts without such a match have their cached value cleared.
        PromptField[] promptfields = report.getPromptFieldArray();
        report.setPromptFieldArray( new PromptField[promptfieldsCount] );
        for( int i = 0; i < promptfieldsCount; i++ ) {
            PromptField pf = ( PromptField )readNextBlock();
            report.getPromptFieldArray()[i] = pf;
            boolean found = false;
            if( promptfields != null ) {
                for( int j = 0; j < promptfields.length; j++ ) {
                    PromptField oldPromptField = promptfields[j];
                    if( oldPromptField.promptKey.equals( pf.promptKey ) ) {
                        found = true;
                        pf.cachedValue = oldPromptField.cachedValue;
                        break;
                    }
                }
            }
            if( !found ) {
                pf.cachedValue = null; //throw away old cached Value
            }
        }

        //Parse new running summary fieldinformation
        for( int i = summaryCount; i < summaryCount + runningSummaryCount; i++ ) {
            // Running summaries go into the slots left free between the regular and the old
            // summaries.
            report.summaryFields[i] = ( SummaryField )readNextBlock();
        }

        //Sql fields
        int oldSqlCount = 0;
        if( report.sqlFields != null ) {
            oldSqlCount = report.sqlFields.length;
        }
        int newSqlCount = numbers[8];
        // New SQL fields come first and earlier ones follow, as with the sort fields.
        SQLField[] sqlFields = new SQLField[newSqlCount + oldSqlCount];
        for( int i = 0; i < newSqlCount; i++ ) {
            sqlFields[i] = ( SQLField )readNextBlock();
        }
        if( oldSqlCount > 0 ) {
            System.arraycopy( report.sqlFields, 0, sqlFields, newSqlCount, oldSqlCount );
        }
        report.sqlFields = sqlFields;

        readBlocksUntil( 14448 );
        return null;
    }

    /**
     * Returns nine consecutive big-endian 16-bit values from offset 0; readDatabaseTables uses
     * indexes 1 to 8 as counts.
     */
    private Object readHeaderCounts( byte[] data ) {
        int[] numbers = new int[9];
        for( int i = 0; i < 9; i++ ) {
            numbers[i] = readUInt16( data, 2 * i );
        }
        return numbers;
    }

    /**
     * Maps a field kind and index to the object in the report's arrays: 0 database (its
     * replacement if it has one), 1 formula, 2 summary, 3 special, 4 group, 5 prompt, 9 running
     * summary, 10 SQL. A negative index or an unknown kind gives null. Running summaries sit after
     * the regular ones, so kind 9 index 0 with summaryCount 3 returns summaryFields[3]. The array
     * must already hold the entry when the reference is read.
     */
    private static Field resolveField( int type, int nr, AbstractReportEngine report, int summaryCount ) {
        if( nr < 0 ) {
            return null;
        }
        switch( type ) {
            case 0:
                DatabaseField db = report.getDatabaseFieldList().getDatabaseField( nr );
                return db.replacement == null ? db : db.replacement;
            case 1:
                return report.formulaFields[nr];
            case 2:
                return report.summaryFields[nr];
            case 3:
                return report.specialFields[nr];
            case 4:
                return report.groupFields[nr];
            case 5:
                return report.getPromptFieldArray()[nr];
            case 9:
                //running summary
                return report.summaryFields[nr + summaryCount];
            case 10:
                return report.sqlFields[nr];
            default:
                return null;
        }
    }

    /**
     * A field reference is a length-prefixed name, one kind byte and a signed 16-bit index; only
     * kind and index are used. An index of FF FF reads as -1 and resolves to null. pos[0] ends
     * after the whole reference.
     */
    private Field readFieldReference( byte[] data, int[] pos ) {
        readPascalString( data, pos ); // field name, the field is found by its index
        int fieldType = data[pos[0]++];
        int index = readInt16Advance( data, pos );
        return resolveField( fieldType, index, report, summaryCount );
    }

    /**
     * Keeps only the name and kind as a NamedFieldRef and steps over the index; readPageSetup and
     * readChartSummaries later resolve it by name through lookupField.
     */
    private NamedFieldRef readFieldDescriptor( byte[] data, int[] pos ) {
        String fieldName = readPascalString( data, pos );
        NamedFieldRef namedRef = new NamedFieldRef();
        namedRef.fieldKind = data[pos[0]++];
        namedRef.setName( fieldName );
        readInt16Advance( data, pos );
        return namedRef;
    }

    /**
     * The payload begins with a nested block whose raw bytes become the data parsed from here on.
     * Inside them come a nested name block, a 16-bit count of entries to skip (each a string, a
     * kind byte and a 2-byte index, the same layout as a field reference) and the formula text.
     * currentField is set first so that a nested value block storing a value type targets this
     * field.
     */
    private Field readFormulaField( byte[] data ) {
        FormulaField formulaField = new FormulaField( report );
        currentField = formulaField;
        int[] pos = new int[1];
        data = ( byte[] )readBlockFrom( data, 0, pos );
        formulaField.name = ( String )readBlockFrom( data, 0, pos );

        int subBlocks = readInt16Advance( data, pos );
        for( int i = 0; i < subBlocks; i++ ) {
            readPascalString( data, pos );//skip name
            pos[0]++; // skip kind
            readInt16Advance( data, pos );
        }
        formulaField.setFormulaText( readPascalString( data, pos ) );
        byte res = data[pos[0]];
        // Type bytes of 3 and above are stored as 3: a byte of 5 gives 3.
        formulaField.formulaType = res < 3 ? res : 3;

        //Read syntax of this field.
        int syntaxPos = pos[0] + 16;
        // The syntax byte lies 16 bytes after the start of the type byte; 1 selects 1002, any
        // other value or a payload too short to reach it selects 1001.
        if( data.length > syntaxPos ) {
            formulaField.setSyntax( data[syntaxPos] == 1 ? 1002 : 1001 );
        } else {
            formulaField.setSyntax( 1001 );
        }
        return formulaField;
    }

    /**
     * Installs the payload by hand, like readBlockFrom, because after the nested location block it
     * keeps reading at this.pos inside the payload. A 16-bit size sits two bytes after that block
     * and the name starts after a 4-byte gap; size - 1 bytes are decoded as Cp1252, falling back
     * to the platform charset. currentField is set first so the nested block can store its value
     * type on this field.
     */
    private DatabaseField readDatabaseField( byte[] data ) {
        DatabaseField field = new DatabaseField( report );
        currentField = field;
        byte[] oldData = this.data;
        int pos = this.pos;
        this.data = data;
        this.pos = 0;
        field.location = ( String )readNextBlock();
        int size = readUInt16( data, this.pos + 2 );
        this.pos += 4;
        // Java bytes are signed, so any byte of 0x80 or above also counts as below 32 in these
        // tests, not only control characters.
        if( data[this.pos] < 32 ) {
            // skip leading control characters and take the printable part only
            int maxSize = this.pos + size;
            while( this.pos < maxSize && data[this.pos] < 32 ) {
                this.pos++;
            }
            // Example: bytes 01 41 42 00 with size 4; pos skips the 01, the scan stops at the 00,
            // size becomes 3 and the two bytes "AB" are decoded.
            int n2 = maxSize - this.pos;
            int i;
            for( i = this.pos; i < this.pos + n2 && data[i] >= 32; i++ ) {
                //
            }
            size = i - this.pos + 1;
        }
        String name;
        try {
            name = new String( data, this.pos, size - 1, "Cp1252" );
        } catch( Throwable e ) {
            name = new String( data, this.pos, size - 1 );
        }
        // When setName rejects the name, the field keeps it through direct assignment.
        try {
            field.setName( name );
        } catch( Exception e ) {
            field.name = name;
        }
        // The outer data and position are restored before the table lookups below.
        this.data = oldData;
        this.pos = pos;
        // With exactly one table that has SQL text the field is returned directly;
        // resolveDatabaseField returns its argument unchanged, so both paths yield this field.
        if( report.getTables().getDatasourceCount() > 0 ) {
            Datasource datasource = report.getTables().getDatasource( 0 );
            if( datasource.getTableSourceCount() == 1 ) {
                TableSource table = datasource.getTableSource( 0 );
                if( table.getSql() != null && table.getSql().length() > 0 ) {
                    return field;
                }
            }
        }
        return resolveDatabaseField( report.getTables(), field );
    }

    static DatabaseField resolveDatabaseField( DatabaseTables tables, DatabaseField field ) {
        return field;
    }

    /**
     * The payload is just one nested block; its result is returned unchanged.
     */
    private Object readRawValue( byte[] data ) {
        return readBlockAt( data, 0 );
    }

    /**
     * Layout: 32-bit length, that many UTF-8 bytes (decodeUtf8 drops one trailing zero) and a
     * value type read as 16 bits at offset len + 3. The normalized type goes to currentField, so
     * this block only works inside a field reader that set it; the name is returned to that
     * reader.
     */
    private Object readNamedValue( byte[] data ) {
        int len = readInt32( data, 0 );
        String name = decodeUtf8( data, 4, len );
        currentField.valueType = ReportUtilities.normalizeElementType( readUInt16( data, len + 3 ) );
        return name;
    }

    /**
     * The nested block is read only for its effect on currentField, such as a value type, and the
     * special kind is the last payload byte.
     */
    private Field readSpecialField( byte[] data ) {
        int[] pos = new int[1];
        SpecialField field = new SpecialField( report );
        currentField = field;
        readBlockFrom( data, 0, pos );
        field.typeCode = data[data.length - 1];
        return field;
    }

    /**
     * The group level is the byte right after the nested block, and the group part is two bytes
     * further on.
     */
    private Field readGroupField( byte[] data ) {
        GroupField field = new GroupField( report );
        currentField = field;
        int pos[] = new int[1];
        readBlockFrom( data, 0, pos );
        field.groupLevel = data[pos[0]];
        field.setGroupPart( data[pos[0] + 2] );
        return field;
    }

    /**
     * Walks a prompt definition in fixed order: name block, 16-bit link to the default values,
     * prompt text, 2 skipped bytes, a description string that is dropped, 3 skipped bytes, the
     * value type byte, then the default values, range data, option flags, prompt key and an
     * optional tail. currentField is set first so the nested name block can store its value type
     * on this field.
     */
    private Object readPromptField( byte[] data ) {
        PromptField field = new PromptField( report );
        currentField = field;
        int[] pos = new int[1];
        field.name = ( String )readBlockFrom( data, 0, pos );
        int valueFieldLink = readInt16Advance( data, pos );
        field.defaultValueLink = new Integer( valueFieldLink ); //link to DefaultValues
        field.promptText = readPascalString( data, pos );
        pos[0] += 2;
        readPascalString( data, pos ); // description
        pos[0] += 3;
        field.valueType = ReportUtilities.normalizeElementType( data[pos[0]] );

        pos[0]++;
        // Each default value has a 16-bit length, but only unknown types use it to skip; known
        // types consume their own size: 8 bytes for numbers, 2 for booleans, 4 for dates and
        // times, 8 for timestamps and a length-prefixed string for type 11. Number bits are
        // divided by 100, so a stored 1234.0 becomes 12.34. Unknown types leave a null in the
        // array.
        int sv = readInt16Advance( data, pos );
        if( sv > 0 ) {
            Object[] obj = new Object[sv];
            for( int i = 0; i < sv; i++ ) {
                int len = readInt16Advance( data, pos );
                switch( field.valueType ) {
                    case 6:
                        obj[i] = new Double( Double.longBitsToDouble( readInt64( data, pos ) ) / 100.0 );
                        break;
                    case 7:
                        obj[i] = new Double( Double.longBitsToDouble( readInt64( data, pos ) ) / 100.0 );
                        break;
                    case 8:
                        obj[i] = readInt16Advance( data, pos ) != 0;
                        break;
                    case 9:
                        obj[i] = readDate( data, pos );
                        break;
                    case 10:
                        obj[i] = readTime( data, pos );
                        break;
                    case 11:
                        obj[i] = readPascalString( data, pos );
                        break;
                    case 15:
                        obj[i] = readTimestamp( data, pos );
                        break;
                    default:
                        pos[0] += len; //skip values, because we are not able to decode it
                        BaseUtils.info( Msg.getMsg( "UnknownDatatype",
                                                    new Integer( field.valueType ),
                                                    new Integer( len ) ) );
                        break;
                }
            }
            // If any DefaultValue rejects its value, none of the defaults are set and an error is
            // logged.
            try {
                DefaultValue[] defaultValues = new DefaultValue[obj.length];
                for( int i = 0; i < defaultValues.length; i++ ) {
                    defaultValues[i] = new DefaultValue( obj[i], null, field.getValueType() );
                }
                field.setDefaultValues( defaultValues );
            } catch(final IllegalArgumentException e) {
                BaseUtils.error( "Default values had to be ignored");
                BaseUtils.printStackTrace( e );
            }
        }

        // The range flag is true only for the value 1.
        field.range = readInt16Advance( data, pos ) == 1;

        // Both range bounds are read for every value type so that the position stays aligned; when
        // range is set, only the pair matching the value type is kept, with types 6, 7 and 11
        // taking the numbers.
        Double startrangeDouble = new Double( Double.longBitsToDouble( readInt64( data, pos ) ) );
        Double endrangeDouble = new Double( Double.longBitsToDouble( readInt64( data, pos ) ) );

        readPascalString( data, pos );

        Date startrangeDate = readDate( data, pos );
        Date endrangeDate = readDate( data, pos );

        Time startrangeTime = readTime( data, pos );
        Time endrangeTime = readTime( data, pos );

        Timestamp startrangeDateTime = readTimestamp( data, pos );
        Timestamp endrangeDateTime = readTimestamp( data, pos );

        if( field.range ) {
            switch( field.valueType ) {
                case 6:
                case 7:
                case 11:
                    field.rangeFrom = startrangeDouble;
                    field.rangeTo = endrangeDouble;
                    break;
                case 9:
                    field.rangeFrom = startrangeDate;
                    field.rangeTo = endrangeDate;
                    break;
                case 10:
                    field.rangeFrom = startrangeTime;
                    field.rangeTo = endrangeTime;
                    break;
                case 15:
                    field.rangeFrom = startrangeDateTime;
                    field.rangeTo = endrangeDateTime;
                    break;
                default:
                    break;
            }
        }
        pos[0] += 3;

        // The prompt is editable unless this flag equals 1.
        int allowInput = readInt16Advance( data, pos );
        field.setEditable( allowInput != 1 );

        int allowMultipleValues = readInt16Advance( data, pos );
        field.multipleValues = allowMultipleValues == 1;

        // Two mode flags follow; if both are 1 the later one wins and inputMode is 1.
        if( readInt16Advance( data, pos ) == 1 ) {
            field.inputMode = 0;
        }

        if( readInt16Advance( data, pos ) == 1 ) {
            field.inputMode = 1;
        }

        int allowEmptyStrings = readInt16Advance( data, pos );
        field.allowEmptyString = allowEmptyStrings == 1;

        field.valueCount = readInt16Advance( data, pos );

        int hasNoRecordLinkage = readInt16Advance( data, pos );
        field.noRecordLinkage = hasNoRecordLinkage == 1;
        field.promptKey = readPascalString( data, pos );

        // The description-only flag, the text-edit flag and one description string per default
        // value are read only when bytes remain after the prompt key; description-only overrides
        // inputMode with 2.
        if( data.length > pos[0] ) {
            int showDescriptionOnly = readInt16Advance( data, pos );
            if( showDescriptionOnly == 1 ) {
                field.inputMode = 2;
            }

            pos[0] += 2;

            field.allowTextEdit = data[pos[0]] == 1; // allow textedit

            pos[0] += 4;

            String[] promptValues = new String[sv];
            for( int i = 0; i < sv; i++ ) {
                promptValues[i] = readPascalString( data, pos );
            }
            field.setPromptValueDescriptions( promptValues );
        }
        //Initialize Default values
        try {
            // Default values are applied for every subreport, and for the main report only when
            // the takeDefaultValues setting is true; a failure is logged and the field is still
            // returned.
            if( report.subreportIndex > 0 || ( ( Boolean )PromptValidator.takeDefaultValues.get() ).booleanValue() ) {
                field.initDefaultValues();
            }
        } catch( ReportException e ) {
            BaseUtils.error( e );
        }
        return field;
    }

    /**
     * Reads a field reference and a direction byte, where 0 gives direction 1 and anything else 2.
     * Inside a chart the direction goes to the chart group at groupSummaryIndex, which must
     * already have a BySummaryOrder; when its N is positive the sort type becomes 52 for direction
     * 2 or 53 for direction 1. The index then advances, so successive sort blocks in a chart
     * address successive groups.
     */
    private Object readSortField( byte[] data ) {
        SortField field = new SortField( report );
        currentField = field;
        int[] pos = new int[1];
        field.setField( readFieldReference( data, pos ) );
        field.typeCode = data[pos[0]];
        int holdSortDirection = ( field.typeCode == 0 ) ? 1 : 2;
        if( container != null && container instanceof ChartElement ) {
            ChartElement chartElement = ( ChartElement )container;
            Group group = chartElement.getGroup( groupSummaryIndex );
            BySummaryOrder sortBySummary = group.bySummaryOrder;
            sortBySummary.setSortDirection( holdSortDirection );
            if( sortBySummary.getN() > 0 ) {
                if( sortBySummary.getSortDirection() == 2 ) {
                    sortBySummary.setSortType( 52 );
                } else if( sortBySummary.getSortDirection() == 1 ) {
                    sortBySummary.setSortType( 53 );
                }
            }
            // Assign a group with already adjusted direction
            group.setBySummaryOrder( sortBySummary );
            chartElement.replaceGroup( group, groupSummaryIndex );
            groupSummaryIndex++;
        }

        return field;
    }

    /**
     * Only slot 0 is filled, with the high byte of the first 16-bit value: 0x0300 gives 3. The
     * other two slots stay 0 for readIntArrayWithOne and readIntArrayWithTwo to fill.
     */
    private Object readCountHeader( byte[] data ) {
        int[] counts = new int[3];
        counts[0] = readUInt16( data, 0 ) / 256;
        return counts;
    }

    /**
     * Expects the nested block to produce an int array with at least two slots and stores the
     * 16-bit value that follows it in slot 1.
     */
    private Object readIntArrayWithOne( byte[] data ) {
        int[] pos = new int[1];
        int[] numbers = ( int[] )readBlockFrom( data, 0, pos );
        numbers[1] = readInt16Advance( data, pos );
        return numbers;
    }

    /**
     * Expects the nested block to produce an int array with at least three slots and stores the
     * 16-bit value that follows it in slot 2.
     */
    private Object readIntArrayWithTwo( byte[] data ) {
        int[] pos = new int[1];
        int[] numbers = ( int[] )readBlockFrom( data, 0, pos );
        numbers[2] = readInt16Advance( data, pos );
        return numbers;
    }

    /**
     * The payload holds a nested block with the main definition, kept as subdata, then two
     * parameter descriptors. Each descriptor is a kind byte followed, for kind 2, by a 16-bit
     * integer, for kind 3 by a formula reference, and for kind 1 by a reference when at least four
     * bytes remain, else an integer. Parsing then switches to subdata: name block, operation,
     * group number, a field descriptor resolved later by name, and a condition field reference.
     */
    private Field readSummaryField( byte[] data ) {
        SummaryField field = new SummaryField( report );
        currentField = field;
        int[] pos = new int[1];
        byte[] subdata = ( byte[] )readBlockFrom( data, 0, pos );

        byte b = data[pos[0]++];
        switch( b ) {
            case 1: //Variable length
                if( ( data.length - pos[0] ) >= 4 ) {
                    field.parameterFormula = FormulaField.toFormulaField( readFieldReference( data, pos ) );
                    break;
                }
                field.parameter = readInt16Advance( data, pos );
                break;
            case 2: //Int
                field.parameter = readInt16Advance( data, pos );
                break;
            case 3: //FormulaField
                field.parameterFormula = FormulaField.toFormulaField( readFieldReference( data, pos ) );
                break;
            default:
                break;
        }
        byte b1 = data[pos[0]++];
        // Both kind bytes are kept in one value: kinds 2 and 3 give 0x0203 = 515.
        field.parameterTypes = b << 8 | b1;
        switch( b1 ) {
            case 1: //Variable length
                if( ( data.length - pos[0] ) >= 4 ) {
                    field.secondParameterFormula = FormulaField.toFormulaField( readFieldReference( data, pos ) );
                    break;
                }
                field.secondParameter = readInt16Advance( data, pos );
                break;
            case 2: //Int
                field.secondParameter = readInt16Advance( data, pos );
                break;
            case 3: //FormulaField
                field.secondParameterFormula = FormulaField.toFormulaField( readFieldReference( data, pos ) );
                break;
            default:
                break;
        }
        //name of summary field (can be null)
        field.name = ( String )readBlockFrom( subdata, 0, pos );
        // The new field becomes the whole summary array when none exists yet; otherwise it is
        // handed to Fields.addField. A missing or empty name is generated afterwards.
        if( report.summaryFields == null ) {
            report.summaryFields = new SummaryField[1];
            report.summaryFields[0] = field;
        } else {
            Fields.addField( report.summaryFields, field );
        }
        if( field.name == null || field.name.length() == 0 ) {
            field.generateName();
        }
        // The operation code is the high byte of the 16-bit value: 0x0500 gives 5.
        field.typeCode = readInt16Advance( subdata, pos ) >> 8;
        field.groupNumber = readInt16Advance( subdata, pos );
        field.setField( readFieldDescriptor( subdata, pos ) );
        field.conditionField = readFieldReference( subdata, pos );

        // The percentage flag is first taken from the byte after the condition reference when one
        // exists; a subdata longer than four bytes then sets it again from the byte four before
        // its end.
        if( pos[0] < subdata.length ) {
            field.setShowPercentVal( subdata[pos[0]] == 1 );
        }
        if( ( subdata.length - 4 ) > 0 ) {
            field.setShowPercentVal( subdata[subdata.length - 4] == 1 );
        }
        return field;
    }

    /**
     * The expression text is trimmed, so surrounding whitespace in the stored SQL is dropped.
     * currentField is set first so the nested name block can store its value type on this field.
     */
    private Field readSqlField( byte[] data ) {
        SQLField field = new SQLField( report );
        currentField = field;
        int[] pos = new int[1];
        field.name = ( String )readBlockFrom( data, 0, pos );
        field.sqlExpression = readPascalString( data, pos );
        if( field.sqlExpression != null ) {
            field.sqlExpression = field.sqlExpression.trim();
        }
        return field;
    }

    /**
     * @param type
     *            start block type
     */
    private Object readGroup( byte[] data, int type, int kind ) {
        // Creates a group and makes it the container, so settings and specified-order blocks
        // inside it attach to it, then reads blocks until type + 1. The first Area becomes the
        // header and any later one the footer. Start types 14466, 14468 and 14470 copy the areas
        // into the report's report, page and detail slots; 14472 reads its repeat, keep-together
        // and option values from its own payload. container still points to this group after
        // return.
        int[] pos = new int[1];
        Group group = new Group( report );
        //Save current group to enable reading summary fields and charts
        container = group;
        group.setGroupKind( kind );

        Object obj;
        boolean firstArea = true;
        do {
            obj = readBlock( pos );
            if( obj instanceof Area ) { //header or footer
                if( firstArea ) {
                    group.headerArea = ( Area )obj;
                } else {
                    group.footerArea = ( Area )obj;
                }
                firstArea = false;
            }
        } while( pos[0] != type + 1 );

        switch( type ) {
            case 14466:
                report.reportHeaderArea = group.headerArea;
                report.reportFooterArea = group.footerArea;
                break;
            case 14468:
                report.pageHeaderArea = group.headerArea;
                report.pageFooterArea = group.footerArea;
                break;
            case 14470:
                report.detailArea = group.headerArea;
                break;
            case 14472:
                // Keep-together becomes -1 when the second value is non-zero and 0 otherwise;
                // groupOption at offset 6 is read only when the payload is longer than 4 bytes.
                group.repeatFlag = readUInt16( data, 0 ) != 0;
                int kt = 0;
                if( readUInt16( data, 2 ) != 0 ) {
                    kt = -1;
                }
                group.setKeepTogether( kt );
                if( data.length > 4 ) {
                    group.groupOption = readUInt16( data, 6 );
                }
                break;
            default:
                break;
        }
        return group;
    }

    /**
     * Applies group settings to the current container: a report group gets its field, sort, top-N
     * and naming; a chart gets a data field and the matching chart group's sort; a cross-tab
     * header element gets its field, group and suppress flags. Each branch reads the same leading
     * field reference and then its own layout. The blocks up to the 14566 end marker are
     * dispatched at the end.
     */
    private Object readGroupSettings( byte[] data ) {
        int pos[] = new int[1];

        Group group;
        if( container instanceof Group ) {
            group = ( Group )container;
            group.setField( readFieldReference( data, pos ) );
            if( group.getField() == null ) { //Field has been deleted remove group aswell
                // Only groups of kind 30 record a warning. Returning here skips the
                // readBlocksUntil at the end, so the blocks up to the 14566 end marker are left to
                // the enclosing readGroup loop.
                if( group.getGroupKind() == 30 ) {
                    report.addWarning( ReportExceptionFactory.createReportException( ReportErrorCode.Parser_Misc_Warning,
                                                                                     "Group without grupping field." ) );
                }
                return null;
            }
            // The byte after the field reference sets section printing; the sort byte follows one
            // byte later, then two skipped bytes and the specified-order name, which is used only
            // when the sort is 3.
            group.setSectionWillBePrinted( data[pos[0]] );
            group.getField().setGroup( group );

            pos[0]++;
            group.setSortInternal( data[pos[0]] );
            pos[0] += 2;
            String specifiedOrder = readPascalString( data, pos );
            if( group.getSort() == 3 ) {
                if( group.specifiedOrder == null ) {
                    group.specifiedOrder = new SpecifiedOrder();
                }
                group.specifiedOrder.setOtherName( specifiedOrder );
            }

            // Top-N sorting is set up only for a positive count; an empty name defaults to "Other"
            // and the other flag is reduced to 0 or 1.
            int groupSortN = readInt16Advance( data, pos ); //or -1
            int groupSortOther = readInt16Advance( data, pos ) != 0 ? 1 : 0;

            String fieldName = readPascalString( data, pos );
            if( groupSortN > 0 ) {
                group.setBySummaryOrder( new BySummaryOrder() );
                if( fieldName == null || fieldName.length() == 0 ) {
                    fieldName = "Other";
                }
                group.bySummaryOrder.setOtherName( fieldName );
                if( groupSortN < 0 ) {
                    groupSortN = 0;
                }
                group.bySummaryOrder.setN( groupSortN );
                group.bySummaryOrder.setOther( groupSortOther != 0 ? 1 : 0 );
            }

            // The group name field is bound to this group and its field and takes over the field's
            // value type.
            group.groupNameField = ( GroupField )readFieldReference( data, pos );
            if( group.groupNameField != null ) {
                group.groupNameField.setField( group.getField() );
                group.groupNameField.setGroup( group );
                group.groupNameField.valueType = group.getField().valueType;
            }
            // One reference and 12 bytes are skipped. The name formula, custom-name flag, linked
            // field and name order exist only in longer payloads, with the name order in the last
            // byte.
            readFieldReference( data, pos );
            pos[0] += 8 + 4;
            if( data.length > pos[0] ) {
                group.setGroupNameFormula( ( FormulaField )readFieldReference( data, pos ) );
                group.customName = readInt16Advance( data, pos ) != 0;
                group.linkedField = readFieldReference( data, pos );
                readFieldReference( data, pos );
                group.nameOrder = data[data.length - 1];
            }
        } else if( container instanceof ChartElement ) {
            //Chart group settings
            ChartElement chartElement = ( ChartElement )container;
            // Every settings block adds its field to the chart. For a non-summary field the
            // matching chart group gets the sort settings and becomes currentGroup, and
            // groupSummaryIndex restarts at 0 so the following sort and summary blocks count
            // groups from the first.
            Field field = readFieldReference( data, pos );
            chartElement.addDataField( field );
            if( !( field instanceof SummaryField ) ) {
                group = chartElement.getGroupFor( field );
                groupSummaryIndex = 0; //startover
                if( group != null ) {
                    // Only date groups take the section-print byte, but the position moves past it
                    // either way.
                    if( group.isDate() ) {
                        group.setSectionWillBePrinted( data[pos[0]] );
                    }
                    pos[0]++;
                    group.setSortInternal( data[pos[0]] );
                    pos[0] += 2;
                    String specifiedOrder = readPascalString( data, pos );
                    if( group.getSort() == 3 ) {
                        if( group.specifiedOrder == null ) {
                            group.specifiedOrder = new SpecifiedOrder();
                        }
                        group.specifiedOrder.setOtherName( specifiedOrder );
                    }
                    currentGroup = group;

                    int groupSortN = readInt16Advance( data, pos ); //or -1
                    int groupSortOther = readInt16Advance( data, pos ) != 0 ? 1 : 0;

                    String fieldName = readPascalString( data, pos );
                    if( groupSortN > 0 ) {
                        group.setBySummaryOrder( new BySummaryOrder() );
                        if( fieldName == null || fieldName.length() == 0 ) {
                            fieldName = "Other";
                        }
                        group.bySummaryOrder.setOtherName( fieldName );
                        if( groupSortN < 0 ) {
                            groupSortN = 0;
                        }
                        group.bySummaryOrder.setN( groupSortN );
                        group.bySummaryOrder.setOther( groupSortOther != 0 ? 1 : 0 );
                    }
                }
            }
            readFieldReference( data, pos );
            readFieldReference( data, pos );

        } else {
            // container is of type element
            Field field = readFieldReference( data, pos );
            // Row headers (51) and column headers (52) first read their suppress flags at fixed
            // distances before the end of the payload and reuse their existing group; any other
            // element gets a new Group.
            if( field != null ) {
                ( ( Element )container ).setField( field );
            }
            group = null;
            switch( ( ( Element )container ).type ) {
                case 51:
                    ( ( CrossTabRowHeader )container ).setSuppressGroupLabel( data[data.length - 30] == 1 );
                    ( ( CrossTabRowHeader )container ).setSuppressSubtotal( data[data.length - 34] == 1 );
                    group = ( ( CrossTabRowHeader )container ).getGroup();
                    break;
                case 52:
                    ( ( ColumnHeaderElement )container ).setSuppressGroupLabel( data[data.length - 30] == 1 );
                    ( ( ColumnHeaderElement )container ).setSuppressSubtotal( data[data.length - 34] == 1 );
                    group = ( ( ColumnHeaderElement )container ).getGroup();
                    break;
                default:
                    break;
            }
            if( group == null ) {
                group = new Group( report );
            }
            if( ( ( Element )container ).getField() != null ) {
                ( ( Element )container ).getField().setGroup( group );
            }

            // After the sort byte come two strings with a 4-byte gap between them, then the group
            // name field, which is bound to the element's source field when the element has one.
            group.setSectionWillBePrinted( data[pos[0]] );
            pos[0]++;
            group.setSortInternal( data[pos[0]] );
            pos[0] += 2;

            readPascalString( data, pos );
            pos[0] += 4;
            readPascalString( data, pos );
            group.groupNameField = ( GroupField )readFieldReference( data, pos );
            if( ( ( Element )container ).sourceField != null ) {
                group.groupNameField.setField( ( ( Element )container ).sourceField );
            }

            readFieldReference( data, pos );

            // The subtotal and group-label suppress flags are read again at offsets counted
            // forward, overwriting the values taken from the end of the payload.
            pos[0] += 5;
            if( ( ( Element )container ).type == 52 ) {
                ( ( ColumnHeaderElement )container ).setSuppressSubtotal( data[pos[0]] == 1 );
            }
            if( ( ( Element )container ).type == 51 ) {
                ( ( CrossTabRowHeader )container ).setSuppressSubtotal( data[pos[0]] == 1 );
            }
            pos[0] += 4;
            if( ( ( Element )container ).type == 52 ) {
                ( ( ColumnHeaderElement )container ).setSuppressGroupLabel( data[pos[0]] == 1 );
            }
            if( ( ( Element )container ).type == 51 ) {
                ( ( CrossTabRowHeader )container ).setSuppressGroupLabel( data[pos[0]] == 1 );
            }
            pos[0] += 3;

            // A name formula is read only when the last byte is positive and bytes remain; that
            // last byte also becomes nameOrder.
            if( data[data.length - 1] > 0 && data.length > pos[0] ) {
                group.setGroupNameFormula( ( FormulaField )readFieldReference( data, pos ) );
                group.nameOrder = data[data.length - 1];
            }
        }
        // Dispatches the nested blocks up to the settings end marker, so the enclosing loop
        // resumes after it.
        readBlocksUntil( 14566 );
        return null;
    }

    /**
     * The section count is the 32-bit value at offset 2. The next stream block is skipped, and the
     * one after it is a formula block whose leading nested block holds the 16-bit flags; the rest
     * of the formula block holds formula references in a fixed order. Sections are then read until
     * the area end type 14475.
     */
    private Object readArea( byte[] data ) {
        int[] pos = new int[1];
        int sectionCount = readInt32( data, 2 );
        readNextBlock();
        int[] formulaPos = new int[1];
        byte[] formulaBlock = ( byte[] )readNextBlock();
        byte[] flags = ( byte[] )readBlockFrom( formulaBlock, 0, formulaPos );
        Section[] sections = new Section[checkBlockCount( sectionCount )];
        // Area kind and index are the high bytes of the first two values: 0x0200 and 0x0100 give
        // kind 2 and index 1.
        int areaKind = readUInt16( flags, 0 ) / 256;
        int areaIndex = readUInt16( flags, 2 ) / 256;
        readUInt16( flags, 4 );
        Area area = new Area( ReportUtilities.toAreaType( areaKind, areaIndex ), report );
        area.sections = sections;
        // A zero flag means visible; any other value suppresses, both normally and on drill-down.
        boolean visible = readUInt16( flags, 6 ) == 0;
        boolean visibleOnDrillDown = readUInt16( flags, 8 ) == 0;
        area.initSuppress( visible, visibleOnDrillDown );
        area.initHide( visible, visibleOnDrillDown );
        area.setNewPageBefore( readUInt16( flags, 10 ) != 0 );
        area.setNewPageAfter( readUInt16( flags, 12 ) != 0 );
        area.keepTogether = readUInt16( flags, 14 ) != 0;
        area.setResetPageNumber( readUInt16( flags, 18 ) != 0 );
        area.setAtBottomOfPage( readUInt16( flags, 20 ) != 0 );
        area.setBackColor( readInt32( flags, 24 ) );
        // Formula references follow the order of the flags; unused slots in between are read and
        // dropped to keep the position aligned, and initFormat runs after the suppress formula and
        // one unused slot.
        area.suppressFormula = ( FormulaField )readFieldReference( formulaBlock, formulaPos );
        readFieldReference( formulaBlock, formulaPos );
        ReportServerSetup.initFormat( area, report.getEngine() );
        area.setNewPageBeforeFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        area.setNewPageAfterFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        area.keepTogetherFormula = ( FormulaField )readFieldReference( formulaBlock, formulaPos );
        readFieldReference( formulaBlock, formulaPos );
        area.setResetPageNumberFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        area.setAtBottomOfPageFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        readFieldReference( formulaBlock, formulaPos );
        area.backColorFormula = ( FormulaField )readFieldReference( formulaBlock, formulaPos );
        if( formulaBlock.length > formulaPos[0] ) {
            readFieldReference( formulaBlock, formulaPos );
        }
        int sectionIndex = 0;
        do {
            Object obj = readBlock( pos );
            if( obj instanceof Section ) {
                sections[sectionIndex++] = ( Section )obj;
            }
        } while( pos[0] != 14475 );
        // an area with a single section takes over the settings of the section
        if( area.sections.length == 1 ) {
            // Drill-down suppression needs both area and section to suppress, while a page break
            // set on either side is kept: area before false and section before true gives true.
            area.setSuppressOnDrillDown( area.isSuppressOnDrillDown() & sections[0].isSuppressOnDrillDown() );
            area.setNewPageBefore( area.isNewPageBefore() | sections[0].isNewPageBefore() );
            area.setNewPageAfter( area.isNewPageAfter() | sections[0].isNewPageAfter() );
        }
        return area;
    }

    private Object readSection( byte[] data, int type, int kind ) {
        // Sets currentSection first so that elements created by nested blocks belong to this
        // section. A subreport section without its own page format spans the whole paper width;
        // otherwise both margins are subtracted, so paper 12240 with margins 360 and 360 gives
        // 11520. Height comes from the nested size block.
        Section section = currentSection = new Section( kind, report );
        int[] pos = new int[1];
        byte[] sizeData = ( byte[] )readBlockAt( data, 0 );
        if( report.subreportIndex != 0 && currentSubreport != null && !currentSubreport.ownPageFormat ) {
            section.width = report.getReportProperties().getPaperWidth();
        } else {
            section.width = report.getReportProperties().getPaperWidth() - report.getReportProperties().getMarginLeft()
                    - report.getReportProperties().getMarginRight();
        }
        section.height = readInt32( sizeData, 0 );
        // The end marker is the start type plus one.
        type++;
        readNextBlock();
        byte[] formulaBlock = ( byte[] )readNextBlock();
        int[] formulaPos = new int[1];
        byte[] flags = ( byte[] )readBlockFrom( formulaBlock, 0, formulaPos );
        // Each flag is tested as a single byte at an even offset; zero at 6 and 8 means visible.
        boolean visible = flags[6] == 0;
        boolean visibleOnDrillDown = flags[8] == 0;
        section.initSuppress( visible, visibleOnDrillDown );
        section.initHide( visible, visibleOnDrillDown );
        section.setNewPageBefore( flags[10] != 0 );
        section.setNewPageAfter( flags[12] != 0 );
        section.keepTogether = flags[14] != 0;
        section.setSuppressIfBlank( flags[16] != 0 );
        section.setResetPageNumber( flags[18] != 0 );
        section.setAtBottomOfPage( flags[20] != 0 );
        section.setUnderlayFollow( flags[22] != 0 );
        section.setBackColor( readInt32( flags, 24 ) );
        section.suppressFormula = ( FormulaField )readFieldReference( formulaBlock, formulaPos );
        ReportServerSetup.initFormat( section, report.getEngine() );
        readFieldReference( formulaBlock, formulaPos );
        section.setNewPageBeforeFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        section.setNewPageAfterFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        section.keepTogetherFormula = ( FormulaField )readFieldReference( formulaBlock, formulaPos );
        section.setSuppressIfBlankFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        section.setResetPageNumberFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        section.setAtBottomOfPageFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        section.setUnderlayFollowFormula( ( FormulaField )readFieldReference( formulaBlock, formulaPos ) );
        section.backColorFormula = ( FormulaField )readFieldReference( formulaBlock, formulaPos );
        if( formulaBlock.length > formulaPos[0] ) {
            readFieldReference( formulaBlock, formulaPos );
        }
        // Results that are not elements, such as raw attribute blocks, are dropped; the loop stops
        // on the end type.
        do {
            Object obj = readBlock( pos );
            if( obj instanceof Element ) {
                section.addElement( ( Element )obj );
            }
        } while( pos[0] != type );
        return section;
    }

    private Object readFieldElement( byte[] data ) {
        // useFieldFormat starts true; value-format blocks may later change it. The nested block is
        // read first and the source field reference follows it.
        FieldElement element = new FieldElement( report, currentSection );
        currentElement = element;
        element.useFieldFormat = true;
        int[] pos = new int[1];
        readBlockFrom( data, 0, pos );
        element.sourceField = readFieldReference( data, pos );
        // When the stream is already exhausted, there are no attribute blocks and the element is
        // returned as is; otherwise everything up to the end type 14496 is dispatched, applying
        // position, size, font and format blocks to currentElement.
        if( this.data.length == this.pos ) {
            return element;
        }
        readBlocksUntil( 14496 );
        return element;
    }

    private Object readSubreport( byte[] data ) {
        // After the nested block come a 32-bit subreport id, an own-page-format flag 6 bytes later
        // that is true only for 1, an 8-byte step and two caption formula references.
        // currentSubreport is set only after the subreport's own blocks up to 14500 are read.
        Subreport subreport = new Subreport( report, currentSection, false );
        currentElement = subreport;
        int[] pos = new int[1];
        readBlockFrom( data, 0, pos );
        subreport.subreportId = readInt32( data, pos[0] );
        subreport.ownPageFormat = readUInt16( data, pos[0] + 6 ) == 1;
        pos[0] += 8;
        subreport.captionFormula = ( FormulaField )readFieldReference( data, pos );
        subreport.tabCaptionFormula = ( FormulaField )readFieldReference( data, pos );
        readBlocksUntil( 14500 );
        currentSubreport = subreport;
        return subreport;
    }

    private Object readSubreportLinks( byte[] data ) {
        // The link count is the first 16-bit value of the nested raw block; exactly that many link
        // blocks follow, each built for currentElement, which must be the subreport.
        byte[] countData = ( byte[] )readBlockAt( data, 0 );
        SubreportLink[] links = ( ( Subreport )currentElement ).links = new SubreportLink[readUInt16( countData, 0 )];
        for( int i = 0; i < links.length; i++ ) {
            links[i] = ( SubreportLink )readNextBlock();
        }
        readBlocksUntil( 14597 );
        return links;
    }

    private Object readIgnoredString( byte[] data ) {
        // A length-prefixed string is decoded and dropped; the block yields nothing.
        readPascalString( data, new int[1] );
        return null;
    }

    private SubreportLink readSubreportLink( byte[] data ) {
        // Reads the link index and the main field reference.
        SubreportLink link = new SubreportLink( ( Subreport )currentElement );
        int[] pos = { 0 };
        int linkIndex = readInt16Advance( data, pos );
        Field field = readFieldReference( data, pos );
        Integer subreportFieldIndex = null;
        int fieldType = 0;
        // Exactly five bytes after the main field reference means the field type and subreport
        // field index sit in the last four bytes; otherwise the type is 0 and the index null.
        if( data.length - pos[0] == 5 ) {
            pos[0] = data.length - 4;
            fieldType = readInt16Advance( data, pos );
            subreportFieldIndex = new Integer( readInt16Advance( data, pos ) );
        }
        // Any setter failure is logged and the partly filled link is still returned.
        try {
            link.setLinkIndex( linkIndex );
            link.setMainField( field, false );
            link.setSubreportFieldIndex( subreportFieldIndex );
            link.setFieldKind( toLinkFieldKind( fieldType ) );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return link;
    }

    private int toLinkFieldKind( int type ) {
        // Maps field kinds from the reference layout (0, 1, 2, 4, 9, 10) to link field kinds; any
        // other kind gives -1.
        switch( type ) {
            case 0:
                return 14;
            case 1:
                return 13;
            case 2:
                return 12;
            case 4:
                return 16;
            case 9:
                return 11;
            case 10:
                return 17;
            default:
                return -1;
        }
    }

    private Object readTextElement( byte[] data ) {
        // After the nested block six bytes are skipped, then the text flags and the paragraph
        // count, which sizes the array that readParagraphs fills.
        int[] pos = new int[1];
        Text text;
        currentElement = text = new Text( report, currentSection );
        readBlockFrom( data, 0, pos );
        pos[0] += 6;
        text.textFlags = readInt16Advance( data, pos );
        text.paragraphs = new Paragraph[readInt16Advance( data, pos )];
        // When the stream ends here, the paragraph array keeps its null entries.
        if( this.data.length == this.pos ) {
            return text;
        }
        readParagraphs( text );
        readBlocksUntil( 14502 );
        return text;
    }

    private void readParagraphs( Text text ) {
        // The first three blocks are read and their results dropped; then one Paragraph block
        // fills each slot. hasSpecialParts becomes true as soon as any part has type 60.
        readNextBlock();
        readNextBlock();
        int length = text.paragraphs.length;
        readNextBlock();
        for( int i = 0; i < length; i++ ) {
            Paragraph paragraph = text.paragraphs[i] = ( Paragraph )readNextBlock();
            for( int j = 0; j < paragraph.parts.length; j++ ) {
                if( paragraph.parts[j].type == 60 ) {
                    text.hasSpecialParts = true;
                    break;
                }
            }
        }
    }

    private Object readParagraph( byte[] data ) {
        // The paragraph becomes currentElement while its parts are read, so TextPart and FieldPart
        // take it as parent; the Text is restored at the end. The numbers of blocks to skip and of
        // parts are 16-bit values at 13 and 15, and the indents are 32-bit values at 0, 4 and 8.
        Element oldElement = currentElement;
        Paragraph paragraph;
        currentElement = paragraph = new Paragraph( ( Text )currentElement );
        paragraph.section = currentSection;
        paragraph.setLeftIndent( readInt32( data, 0 ) );
        paragraph.setRightIndent( readInt32( data, 4 ) );
        paragraph.setFirstLineIndent( readInt32( data, 8 ) );
        paragraph.alignment = readUInt16( data, 11 );
        int skipCount = readUInt16( data, 13 );
        for( int i = 0; i < skipCount; i++ ) {
            readNextBlock();
        }
        int partCount = readUInt16( data, 15 );
        paragraph.parts = new AbstractFontElement[partCount];
        for( int i = 0; i < partCount; i++ ) {
            paragraph.parts[i] = ( AbstractFontElement )readNextBlock();
        }
        // Line spacing is optional: a 1 at byte 17 selects absolute spacing from offset 20, any
        // other value relative spacing from offset 18, each only if the payload reaches that far.
        if( data.length > 17 ) {
            if( data[17] == 1 ) {
                if( data.length > 20 ) {
                    paragraph.setLineSpacingAbsolute( readUInt16( data, 20 ) );
                }
            } else if( data.length > 18 ) {
                paragraph.setLineSpacingRelative( readUInt16( data, 18 ) );
            }
        }
        readBlocksUntil( 14529 );
        currentElement = oldElement;
        return paragraph;
    }

    private Object readTextPart( byte[] data ) {
        Element oldElement = currentElement;
        // The text length is the 32-bit value at offset 0 and the text starts at offset 4; a
        // length of 0 gives a null text.
        Element part = currentElement = new TextPart( ( Paragraph )currentElement, report );
        readBlocksUntil( 14531 );
        // the charset is known after the font block of the part was read
        part.textValue = decodeText( data, 4, readInt32( data, 0 ), currentElement.charset );
        currentElement = oldElement;
        return part;
    }

    private Object readFieldPart( byte[] data ) {
        Element oldElement = currentElement;
        // The part becomes currentElement while its own blocks are read, so its font and format
        // blocks apply to it, and it starts out using the field format.
        FieldPart part = new FieldPart( ( Paragraph )currentElement, report );
        currentElement = part;
        part.useFieldFormat = true;
        part.sourceField = readFieldReference( data, new int[] { 0 } );
        readBlocksUntil( 14533 );
        currentElement = oldElement;
        return part;
    }

    private Object readLineOrBox( byte[] data, int type ) {
        // Type 14508 builds a Box and the other type a Line. Geometry comes from a nested raw
        // block whose own leading block is parsed first; then the end section index, the end point
        // as two variable-length integers and the extend-to-bottom flag follow. Blocks are
        // dispatched up to type + 1.
        int[] pos = new int[1];
        AbstractLineElement element;
        if( type == 14508 ) {
            currentElement = element = new Box( report, currentSection );
        } else {
            currentElement = element = new Line( report, currentSection );
        }
        byte[] lineData = ( byte[] )readBlockAt( data, 0 );
        readBlockFrom( lineData, 0, pos );
        element.endSectionIndex = readInt16Advance( lineData, pos );
        // Each coordinate takes two bytes, or four when its first value is negative.
        element.setX2( readVarInt( lineData, pos ) );
        element.setY2( readVarInt( lineData, pos ) );
        element.setExtendToBottomOfSectionWhenPrinting( readInt16Advance( lineData, pos ) == 1 );
        readBlockAt( lineData, 0 );
        int[] blockType = new int[1];
        type++;
        do {
            readBlock( blockType );
        } while( blockType[0] != type );
        // a vertical line that is not vertical is reduced to a line inside its section
        if( element.type == 37 && element.x != element.getX2() && ( element.y != element.getY2() || element.height < 0 ) ) {
            element.setY2( element.y );
            element.height = 0;
            // -99 makes readPageSetup leave the element without an end section.
            element.endSectionIndex = -99;
        }
        return element;
    }

    private Object readPicture( byte[] data ) {
        // The picture becomes currentElement before its blocks up to 14512 are dispatched, so
        // cropping and format blocks reach it.
        Picture picture = ( Picture )( currentElement = new Picture( report, currentSection ) );
        readBlockAt( data, 0 );
        readBlocksUntil( 14512 );
        return picture;
    }

    private Object readPictureCropping( byte[] data ) {
        // Applies only when the current element is a picture; otherwise the block is ignored. The
        // 16-bit crop values at 0 to 7 are replaced by 32-bit values from 16 when the payload has
        // more than 16 bytes. Scales are divided by 10 and then by 100: a stored 1000 gives 100.0
        // and a factor of 1.0.
        if( currentElement instanceof Picture || currentElement instanceof DatabasePicture ) {
            int left = readUInt16( data, 0 );
            int top = readUInt16( data, 2 );
            int right = readUInt16( data, 4 );
            int bottom = readUInt16( data, 6 );
            if( data.length > 16 ) {
                left = readInt32( data, 16 );
                top = readInt32( data, 20 );
                right = readInt32( data, 24 );
                bottom = readInt32( data, 28 );
            }
            double widthScale = readInt32( data, 8 ) / 10.0;
            double heightScale = readInt32( data, 12 ) / 10.0;
            ( ( AbstractPictureElement )currentElement ).setLeftCropping( left );
            ( ( AbstractPictureElement )currentElement ).setTopCropping( top );
            ( ( AbstractPictureElement )currentElement ).setRightCropping( right );
            ( ( AbstractPictureElement )currentElement ).setBottomCropping( bottom );
            ( ( AbstractPictureElement )currentElement ).setWidthScalingFactor( widthScale / 100.0 );
            ( ( AbstractPictureElement )currentElement ).setHeightScalingFactor( heightScale / 100.0 );
        }
        return null;
    }

    private Object readPictureFormat( byte[] data ) {
        ( ( Picture )currentElement ).pictureFormat = readUInt16( data, 2 );
        return null;
    }

    private Object readDatabasePicture( byte[] data ) {
        // Reads the nested block, then the source field reference whose value supplies the
        // picture, then the blocks up to 14514.
        Element element = currentElement = new DatabasePicture( report, currentSection );
        int[] pos = new int[1];
        readBlockFrom( data, 0, pos );
        element.sourceField = readFieldReference( data, pos );
        readBlocksUntil( 14514 );
        return element;
    }

    private Object readElementFormulas( byte[] data ) {
        // The leading nested block holds flags; the rest of the payload holds formula references
        // in a fixed order, with the third and an optional last one dropped. From the flags:
        // visible when the first 16-bit value is 0, alignment at byte 2, and keep-together,
        // can-grow and close-border from the values at 4, 6 and 8.
        int[] pos = new int[1];
        byte[] flags = ( byte[] )readBlockFrom( data, 0, pos );
        currentElement.suppressFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.alignmentFormula = ( FormulaField )readFieldReference( data, pos );
        readFieldReference( data, pos );
        currentElement.keepTogetherFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.toolTipFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.closeBorderFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.hyperlinkFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.cssClassFormula = ( FormulaField )readFieldReference( data, pos );
        if( data.length > pos[0] ) {
            readFieldReference( data, pos );
        }
        currentElement.visible = readUInt16( flags, 0 ) == 0;
        currentElement.alignment = flags[2];
        currentElement.keepTogether = readUInt16( flags, 4 ) != 0;
        currentElement.canGrow = readUInt16( flags, 6 ) != 0;
        currentElement.closeBorder = readUInt16( flags, 8 ) != 0;
        pos[0] = 10;
        // A string at offset 10 is skipped, and the hyperlink string is read only for elements
        // with hyperlink properties; the rotation, when bytes remain, is read after whichever
        // strings were consumed and applied only to elements with text properties.
        readPascalString( flags, pos );
        if( currentElement instanceof HyperlinkProperties ) {
            currentElement.setHyperlinkUrl( readPascalString( flags, pos ) );
        }
        if( flags.length > pos[0] ) {
            int rotation = readInt16Advance( flags, pos );
            if( currentElement instanceof TextProperties ) {
                ( ( TextProperties )currentElement ).setTextRotation( rotation );
            }
        }
        return null;
    }

    private Object readChart( byte[] data ) {
        // The chart is registered with the report before its blocks are read and becomes the
        // container for them; the previous container is put back after the end type 14517.
        ChartElement chart = ( ChartElement )( currentElement = new ChartElement( currentSection, report.getEngine() ) );
        report.addChart( chart );
        readBlockFrom( data, 0, null );
        Object oldContainer = container;
        container = chart;
        readBlocksUntil( 14517 );
        container = oldContainer;
        return chart;
    }

    private int toSummaryOperation( int kind ) {
        // Maps the kind stored in a NamedFieldRef to the code lookupField receives; kinds 2 and 9
        // both map to 11, and unknown kinds to 0.
        switch( kind ) {
            case 0:
                return 14;
            case 1:
                return 13;
            case 2:
                return 11;
            case 3:
                return 10;
            case 4:
                return 12;
            case 5:
                return 16;
            case 9:
                return 11;
            case 10:
                return 17;
            default:
                return 0;
        }
    }

    private Object readChartSummaries( byte[] data ) {
        // Switches the chart to mode 44 and reads count summary blocks, with count the 32-bit
        // value at offset 0, checked against the remaining stream. Each summary's name reference
        // is resolved through lookupField; a failed lookup is logged and leaves the reference in
        // place.
        int count = readInt32( data, 0 );
        ChartElement chart = ( ChartElement )currentElement;
        chart.setChartMode( 44 );
        chart.setSummaryFields( new SummaryField[checkBlockCount( count )] );
        for( int i = 0; i < count; i++ ) {
            SummaryField field = chart.getSummaryFields()[i] = ( SummaryField )readBlock( null );
            NamedFieldRef ref = ( NamedFieldRef )field.getField();
            try {
                field.setField( report.lookupField( false, toSummaryOperation( ref.fieldKind ), ref.getName() ) );
            } catch( ReportException e ) {
                BaseUtils.warning( e );
            }
            // The mode depends only on the payload, not on i: last byte 1 gives 0, otherwise byte
            // 9 set gives 1, otherwise byte 7 set gives 2, else 0.
            int mode = 0;
            if( data[data.length - 1] == 1 ) {
                mode = 0;
            } else if( data[9] == 1 ) {
                mode = 1;
            } else if( data[7] == 1 ) {
                mode = 2;
            }
            chart.setSummaryMode( mode );
            // One flag per summary every four bytes from offset 17: summary 2 checks byte 25, and
            // a 1 there sets typeCode 20.
            if( data.length > 17 && data[17 + 4 * i] == 1 ) {
                field.typeCode = 20;
            }
            chart.getSummaryFields()[i].setSummaryFieldType( 3 );
        }
        readBlocksUntil( 14631 );
        return chart.getSummaryFields();
    }

    private Object readChartGroupOptions( byte[] data ) {
        // Mode 43. The string at offset 6 is decoded and dropped, then pos goes back to 6 so the
        // same bytes are read again as the start of a field reference, whose field becomes the
        // chart's data field. Three bytes later, a 2 means descending.
        ChartElement chart = ( ChartElement )currentElement;
        chart.setChartMode( 43 );
        int[] pos = new int[1];
        pos[0] = 6;
        readPascalString( data, pos );
        pos[0] = 6;
        chart.addDataField( readFieldReference( data, pos ) );
        pos[0] += 3;
        chart.setDescending( data[pos[0]] == 2 );
        readBlocksUntil( 14624 );
        return null;
    }

    private Object readChartOptions( byte[] data ) {
        // A payload whose bytes 1 and 2 are -125 and -24 uses the legacy layout: byte 0 picks the
        // chart type from a fixed table. Otherwise the type is the 16-bit value at offset 0 and
        // the strings start at 2. Strings and single bytes then follow at fixed steps, several
        // read only to keep the offset aligned.
        ChartElement chart = ( ChartElement )currentElement;
        int[] pos = { 2 };
        boolean legacyType = false;
        byte chartType;
        if( data[1] == -125 && data[2] == -24 ) {
            legacyType = true;
            chartType = data[0];
            switch( chartType ) {
                case 0:
                    chart.setChartType( 0, false );
                    break;
                case 1:
                    chart.setChartType( 266, false );
                    break;
                case 2:
                    chart.setChartType( 532, false );
                    break;
                case 3:
                    chart.setChartType( 798, false );
                    break;
                case 4:
                    chart.setChartType( 1064, false );
                    break;
                case 5:
                    chart.setChartType( 1330, false );
                    break;
                case 6:
                    chart.setChartType( 1596, false );
                    break;
                case 7:
                    chart.setChartType( 1862, false );
                    break;
                case 8:
                    chart.setChartType( 2129, false );
                    break;
                case 9:
                    chart.setChartType( 2394, false );
                    break;
                case 10:
                    chart.setChartType( 2660, false );
                    break;
                case 50:
                    chart.setChartType( 266, false );
                    break;
                default:
                    break;
            }
            // -125 has the 0x80 bit set, so in this branch the strings start at offset 3.
            if( ( data[1] & 0x80 ) > 0 ) {
                pos[0]++;
            }
        } else {
            chartType = data[0];
            chart.setChartType( readUInt16( data, 0 ), false );
        }
        chart.setTitle( readPascalString( data, pos ) );
        chart.setSubTitle( readPascalString( data, pos ) );
        chart.setFootnote( readPascalString( data, pos ) );
        readPascalString( data, pos );
        readPascalString( data, pos );
        chart.setGroupTitle( readPascalString( data, pos ) );
        chart.setDataTitle( readPascalString( data, pos ) );
        readPascalString( data, pos );
        chart.setTitleText( readPascalString( data, pos ), 389 );
        chart.setTitleText( readPascalString( data, pos ), 390 );
        chart.setTitleText( readPascalString( data, pos ), 391 );
        chart.setTitleText( readPascalString( data, pos ), 394 );
        chart.setTitleText( readPascalString( data, pos ), 395 );
        readPascalString( data, pos );
        chart.setTitleText( readPascalString( data, pos ), 393 );
        readPascalString( data, pos );
        pos[0]++;
        chart.setLegendVisible( data[pos[0]++] != 0 );
        chart.setLegendPosition( data[pos[0]++] );
        // For source version 8 outside the CC format the legend position is remapped: 0 to 3, 1 to
        // 4, 2 to 1 and anything else to 0.
        if( report.getReportProperties().getSourceVersion() == 8 && !report.getReportProperties().isCCFormat() ) {
            switch( chart.getLegendPosition() ) {
                case 0:
                    chart.setLegendPosition( 3 );
                    break;
                case 1:
                    chart.setLegendPosition( 4 );
                    break;
                case 2:
                    chart.setLegendPosition( 1 );
                    break;
                default:
                    chart.setLegendPosition( 0 );
                    break;
            }
        }
        pos[0]++;
        chart.setHorizontal( data[pos[0]++] == 0 );
        pos[0]++;
        // Chart types 3 and 4 carry two extra bytes here, and types 5 and 6 one extra byte further
        // on.
        if( chartType == 3 || chartType == 4 ) {
            pos[0]++;
            pos[0]++;
        }
        chart.setBarSize( data[pos[0]++] );
        chart.setMarkerShape( false, data[pos[0]++] );
        chart.setShowValue( data[pos[0]++] != 0 );
        pos[0]++;
        chart.setShowLabel( data[pos[0]++] != 0 );
        pos[0]++;
        chart.setMinimum( Double.longBitsToDouble( readInt64( data, pos ) ) );
        chart.setMaximum( Double.longBitsToDouble( readInt64( data, pos ) ) );
        pos[0] += 32;
        chart.setDivisionCount( false, data[pos[0]++] );
        pos[0] += 2;
        chart.setAutoRange( data[pos[0]++] != 0 );
        pos[0] += 2;
        chart.setAutoScale( data[pos[0]++] != 0 );
        pos[0] += 5;
        chart.setNumberFormat( data[pos[0]++] );
        pos[0] += 8;
        chart.setShowGrid( data[pos[0]++] != 0 );
        chart.setMajorGrid( false, data[pos[0]++] );
        chart.setMinorGrid( false, data[pos[0]++] );
        if( chartType == 5 || chartType == 6 ) {
            pos[0]++;
        }
        pos[0] += 26;
        // The legacy layout ends here; only the newer layout carries the data-table, slice and
        // color fields.
        if( legacyType ) {
            return null;
        }
        readPascalString( data, pos );
        readPascalString( data, pos );
        pos[0] += 73;
        // Each trailing group is optional and read only while bytes remain; multiple colors comes
        // from the fifth byte before the end.
        if( pos[0] < data.length ) {
            chart.setShowDataTable( data[pos[0]] == 1 );
            chart.setShowDataValues( data[pos[0] + 2] == 1 );
            chart.setShowPercent( data[pos[0] + 4] == 1 );
            chart.setShowZeroValues( data[pos[0] + 10] == 1 );
            chart.setShowNullValues( data[pos[0] + 12] == 1 );
        }
        pos[0] += 17;
        if( pos[0] < data.length ) {
            chart.setExplodeSlice( false, data[pos[0]++] );
            pos[0] += 4;
            if( pos[0] < data.length ) {
                pos[0]++;
                chart.setUseMultipleColors( data[data.length - 5] == 1 );
            }
        }
        return null;
    }

    private Object readChartGroupSummary( byte[] data ) {
        // Lists summary indexes by which the chart group at groupSummaryIndex is sorted: the
        // group's sort becomes 4 and it gets its existing BySummaryOrder, or a new one of type 51
        // with N 0, holding the listed chart summaries. Indexes beyond the chart's summary array
        // are ignored. When a group is found the index does not advance; when the count is 0, the
        // container is not a chart, or no group exists at the index, it moves on by one.
        int[] pos = new int[1];
        pos[0] = 0;
        int count = readInt16Advance( data, pos );
        if( count != 0 && container != null && container instanceof ChartElement ) {
            ChartElement chart = ( ChartElement )container;
            Group group = chart.getGroup( groupSummaryIndex );
            if( group != null ) {
                group.setSortInternal( 4 );
                BySummaryOrder sortBySummary = group.bySummaryOrder;
                if( sortBySummary == null ) {
                    sortBySummary = new BySummaryOrder();
                    sortBySummary.setSortType( 51 );
                    sortBySummary.setN( 0 );
                }
                for( int i = 0; i < count; i++ ) {
                    int index = readInt16Advance( data, pos );
                    if( chart.getSummaryFields() != null && index < chart.getSummaryFields().length ) {
                        SummaryField field = chart.getSummaryFields()[index];
                        field.setGroup( group );
                        if( field != null ) {
                            sortBySummary.addSummaryField( field );
                        }
                    }
                }
                group.setBySummaryOrder( sortBySummary );
                chart.replaceGroup( group, groupSummaryIndex );
                return null;
            }
            groupSummaryIndex++;
            return null;
        }
        groupSummaryIndex++;
        return null;
    }

    private Object readFontElement( byte[] data ) {
        // The nested block gives the font color at offset 0, followed by the color formula and, in
        // longer payloads, five more font formulas. The font itself comes from the next stream
        // block: length-prefixed name, charset bytes, size, italic, underline, strikeout and
        // weight. One more block after it is read and dropped.
        int[] pos = new int[1];
        byte[] colorData = ( byte[] )readBlockFrom( data, 0, pos );
        AbstractFontElement element = ( AbstractFontElement )currentElement;
        element.fontColor = readInt32( colorData, 0 );
        element.fontColorFormula = ( FormulaField )readFieldReference( data, pos );
        if( data.length > pos[0] ) {
            element.fontStyleFormula = ( FormulaField )readFieldReference( data, pos );
            element.fontSizeFormula = ( FormulaField )readFieldReference( data, pos );
            element.underlineFormula = ( FormulaField )readFieldReference( data, pos );
            element.strikeoutFormula = ( FormulaField )readFieldReference( data, pos );
            element.charSpacingFormula = ( FormulaField )readFieldReference( data, pos );
        }
        byte[] fontData = ( byte[] )readNextBlock();
        int i = 0;
        int nameLength = readInt32( fontData, i );
        i += 4;
        element.fontName = decodeUtf8( fontData, i, nameLength );
        int j = i + nameLength;
        // charsetValue combines the two leading bytes with the following byte shifted left by 8,
        // after skipping one byte when that next byte has its high bit set; element.charset keeps
        // bits 8 to 15.
        int charsetLow = fontData[j++] | fontData[j++];
        if( ( fontData[j] & 0x80 ) > 0 ) {
            j++;
        }
        int charsetValue = charsetLow | fontData[j++] << 8;
        // The size is multiplied by 20: 10 becomes 200.
        element.fontSize = ( readUInt16( fontData, j ) & 0xffff ) * 20;
        j += 2;
        j++;
        element.italic = fontData[j++] != 0;
        j++;
        element.underline = fontData[j++] != 0;
        j++;
        element.strikeout = fontData[j++] != 0;
        // Bold when the weight reaches 700: 400 / 700 is 0, 700 / 700 is 1.
        element.bold = readUInt16( fontData, j ) / 700 != 0;
        j += 2;
        element.charset = ( charsetValue & 0xff00 ) >> 8;
        readNextBlock();
        return null;
    }

    private Object readValueFormats() {
        // Reads the format blocks of the current value element until the end type 14571. For each
        // block its leading nested block supplies the values, and formulaPos moves past it to the
        // formula references; the type then selects boolean, can-grow and system default, date,
        // date-time, time, number or paragraph handling. A block that yields no raw bytes leaves
        // values from the previous block unchanged.
        int[] type = new int[1];
        int[] pos = new int[1];
        int[] formulaPos = new int[1];
        byte[] values = null;
        AbstractValueElement element = ( AbstractValueElement )currentElement;
        boolean systemDefault = false;
        do {
            byte[] block = ( byte[] )readBlock( type );
            if( block != null ) {
                values = ( byte[] )readBlockFrom( block, 0, formulaPos );
            }
            switch( type[0] ) {
                case 14575:
                    element.setBooleanFormatOutputType( values[0] );
                    readBlockFrom( block, 0, formulaPos );
                    element.setBooleanFormatOutputTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    break;
                case 14577:
                    element.canGrow = readUInt16( values, 0 ) != 0;
                    // systemDefault decides below whether a date block may set the date format
                    // type, so it only counts when this block comes before the date block in the
                    // same loop.
                    systemDefault = readUInt16( values, 2 ) != 0;
                    element.setSystemDefaultFormat( systemDefault );
                    element.canGrowFormula = ( FormulaField )readFieldReference( block, formulaPos );
                    element.useFieldFormat = false;
                    // Records that a value format block was read, which readNumberFormat uses and
                    // then clears.
                    numberFormatRead = true;
                    break;
                case 14579:
                    // A date block whose first four values are all zero is ignored, including its
                    // formulas.
                    if( values[0] == 0 && values[1] == 0 && values[2] == 0 && values[3] == 0 ) {
                        break;
                    }
                    element.setDateOrder( values[0] );
                    element.setYearType( values[1] );
                    element.setMonthType( values[2] );
                    element.setDayType( values[3] );
                    element.setDayOfWeekType( values[4] );
                    if( systemDefault ) {
                        element.setDateFormatType( values[5] );
                    }
                    element.setDateEraType( values[6] );
                    element.setDateCalendarType( values[7] );
                    pos[0] = 8;
                    element.setDatePrefixSeparator( readPascalString( values, pos ) );
                    element.setDateFirstSeparator( readPascalString( values, pos ) );
                    element.setDateSecondSeparator( readPascalString( values, pos ) );
                    element.setDateSuffixSeparator( readPascalString( values, pos ) );
                    element.setDayOfWeekSeparator( readPascalString( values, pos ) );
                    // With more than three bytes left, two are skipped before the day-of-week
                    // position; the enclosure is read only when more than one byte was left.
                    int remaining = values.length - pos[0];
                    if( remaining > 3 ) {
                        pos[0] += 2;
                    }
                    element.setDayOfWeekPosition( values[pos[0]++] );
                    if( remaining > 1 ) {
                        element.setDayOfWeekEnclosure( values[pos[0]] );
                    }
                    element.setDateOrderFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setYearTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setMonthTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDayTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDayOfWeekTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateFormatTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateEraTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateCalendarTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDatePrefixSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateFirstSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateSecondSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateSuffixSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDayOfWeekSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDayOfWeekPositionFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    if( block.length > formulaPos[0] ) {
                        element.setDayOfWeekEnclosureFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    }
                    break;
                case 14581:
                    readBlockFrom( block, 0, formulaPos );
                    element.setDateTimeOrderFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateTimeSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setDateTimeOrder( values[0] );
                    // The separator is a 32-bit length at offset 1 followed by its text from
                    // offset 5.
                    element.setDateTimeSeparator( decodeUtf8( values, 5, readInt32( values, 1 ) ) );
                    break;
                case 14583:
                    element.setTimeBase( values[0] );
                    element.setAmPmOrder( values[1] );
                    element.setHourType( values[2] );
                    element.setMinuteType( values[3] );
                    element.setSecondType( values[4] );
                    pos[0] = 5;
                    element.setAmString( readPascalString( values, pos ) );
                    element.setPmString( readPascalString( values, pos ) );
                    element.setHourMinuteSeparator( readPascalString( values, pos ) );
                    element.setMinuteSecondSeparator( readPascalString( values, pos ) );
                    element.setTimeBaseFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setAmPmOrderFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setHourTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setMinuteTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setSecondTypeFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setHourMinuteSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setMinuteSecondSeparatorFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setAmStringFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    element.setPmStringFormula( ( FormulaField )readFieldReference( block, formulaPos ) );
                    break;
                case 14585:
                    // readNumberFormat decides whether the number format is applied at all.
                    readNumberFormat( values, block, formulaPos, pos );
                    break;
                case 14587:
                    // Indents are 32-bit values at 1, 5 and 9 and are applied only to elements
                    // with paragraph properties; the text flags at 13 apply to every value
                    // element.
                    int firstLineIndent = readInt32( values, 1 );
                    int leftIndent = readInt32( values, 5 );
                    int rightIndent = readInt32( values, 9 );
                    if( element instanceof ParagraphProperties ) {
                        ( ( ParagraphProperties )element ).setFirstLineIndent( firstLineIndent );
                        ( ( ParagraphProperties )element ).setLeftIndent( leftIndent );
                        ( ( ParagraphProperties )element ).setRightIndent( rightIndent );
                    }
                    element.textFlags = readUInt16( values, 13 );
                    if( values.length > 15 ) {
                        element.readingOrder = values[15];
                        if( values.length > 16 ) {
                            // Same spacing choice as readParagraph, with the offsets one lower:
                            // absolute at 19, relative at 17.
                            if( values[16] == 1 ) {
                                int spacing = readUInt16( values, 19 );
                                if( element instanceof ParagraphProperties ) {
                                    ( ( ParagraphProperties )element ).setLineSpacingAbsolute( spacing );
                                }
                            } else {
                                int spacing = readUInt16( values, 17 );
                                if( element instanceof ParagraphProperties ) {
                                    ( ( ParagraphProperties )element ).setLineSpacingRelative( spacing );
                                }
                            }
                        }
                    }
                    // Five formula references are dropped; a sixth, if present, is the
                    // reading-order formula.
                    readFieldReference( block, formulaPos );
                    readFieldReference( block, formulaPos );
                    readFieldReference( block, formulaPos );
                    readFieldReference( block, formulaPos );
                    readFieldReference( block, formulaPos );
                    if( block.length > formulaPos[0] ) {
                        element.readingOrderFormula = ( FormulaField )readFieldReference( block, formulaPos );
                    }
                    break;
                default:
                    break;
            }
        } while( type[0] != 14571 );
        return null;
    }

    private Object readElementPosition( byte[] data ) {
        int[] pos = new int[1];
        // x and y are variable-length: two bytes each, or four when the first 16-bit value is
        // negative.
        currentElement.x = readVarInt( data, pos );
        currentElement.y = readVarInt( data, pos );
        return null;
    }

    private Object readElementSize( byte[] data ) {
        // Width and height are 32-bit values at offsets 0 and 4.
        currentElement.width = readInt32( data, 0 );
        currentElement.height = readInt32( data, 4 );
        return null;
    }

    static final boolean isVerticalLine( Line line ) {
        // Vertical when the width is zero and the height is not, or when both ends share x but
        // differ in y: x 100, x2 100, y 0, y2 500 is vertical.
        return line.getWidth() == 0 && line.height != 0 || line.x - line.getX2() == 0 && line.y - line.getY2() != 0;
    }

    private Object readVerticalLine( byte[] data ) {
        // The nested block holds border settings for the current element. A Line takes its style
        // from byte 0 when vertical and byte 2 otherwise; style 0 becomes 1 and suppresses the
        // line. A Box uses byte 2, and other elements take four side styles from bytes 0 to 3.
        // Common values follow, padding only in longer blocks, then eleven formula references of
        // which three are dropped.
        int[] pos = new int[1];
        byte[] border = ( byte[] )readBlockFrom( data, 0, pos );
        if( currentElement.type == 37 ) {
            Line line = ( Line )currentElement;
            byte style;
            if( isVerticalLine( line ) ) {
                style = border[0];
            } else {
                style = border[2];
            }
            if( style == 0 ) {
                style = 1;
                line.setSuppress( true );
            }
            line.setLineStyle( style );
        } else if( currentElement.type == 38 ) {
            ( ( Box )currentElement ).setLineStyle( border[2] );
        } else {
            currentElement.leftLineStyle = border[0];
            currentElement.rightLineStyle = border[1];
            currentElement.topLineStyle = border[2];
            currentElement.bottomLineStyle = border[3];
        }
        currentElement.tightHorizontal = readUInt16( border, 4 ) != 0;
        currentElement.dropShadow = readUInt16( border, 6 ) != 0;
        currentElement.tightVertical = readUInt16( border, 8 ) != 0;
        currentElement.borderColor = readInt32( border, 10 );
        currentElement.setBackColor( readInt32( border, 14 ) );
        currentElement.lineWidth = readUInt16( border, 20 );
        if( border.length > 26 ) {
            currentElement.paddingTop = readUInt16( border, 26 );
        }
        if( border.length > 28 ) {
            currentElement.paddingBottom = readUInt16( border, 28 );
        }
        currentElement.leftLineStyleFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.rightLineStyleFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.topLineStyleFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.bottomLineStyleFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.tightHorizontalFormula = ( FormulaField )readFieldReference( data, pos );
        readFieldReference( data, pos );
        currentElement.dropShadowFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.borderColorFormula = ( FormulaField )readFieldReference( data, pos );
        currentElement.backColorFormula = ( FormulaField )readFieldReference( data, pos );
        readFieldReference( data, pos );
        readFieldReference( data, pos );
        return null;
    }

    private int readUInt16( byte[] data, int pos ) {
        // Big-endian. The high byte is not masked, so bytes FF 10 give -240 rather than 65296;
        // callers that need 0..65535 mask with 0xFFFF.
        return ( data[pos + 1] & 0xff ) + ( data[pos] << 8 );
    }

    private int readInt16Advance( byte[] data, int[] pos ) {
        // Same signed big-endian 16-bit read, moving pos[0] by 2; FF FF gives -1, which
        // resolveField treats as no field.
        int i = pos[0];
        int value = ( data[i + 1] & 0xff ) + ( data[i] << 8 );
        pos[0] += 2;
        return value;
    }

    private int readInt32( byte[] data, int pos ) {
        // Big-endian; only the top byte keeps its sign, which gives the ordinary signed 32-bit
        // value.
        return ( data[pos + 3] & 0xff ) + ( ( data[pos + 2] & 0xff ) << 8 ) + ( ( data[pos + 1] & 0xff ) << 16 ) + ( data[pos] << 24 );
    }

    private int readInt32Advance( byte[] data, int[] pos ) {
        int i = pos[0];
        int value = ( data[i + 3] & 0xff ) + ( ( data[i + 2] & 0xff ) << 8 ) + ( ( data[i + 1] & 0xff ) << 16 ) + ( data[i] << 24 );
        pos[0] += 4;
        return value;
    }

    /**
     * Reads a 2 byte value; if its sign bit is set, the value has 4 bytes.
     */
    int readVarInt( byte[] data, int[] pos ) {
        // Examples: 00 05 gives 5 and uses two bytes; 80 01 00 02 first reads -32767, so the low
        // 15 bits 1 become the high half and 2 the low half, giving 65538 from four bytes.
        int i = pos[0];
        int value = ( data[i + 1] & 0xff ) + ( data[i] << 8 );
        pos[0] += 2;
        if( value < 0 ) {
            value = ( ( value & 0x7fff ) << 16 ) + ( ( data[i + 3] & 0xff ) + ( ( data[i + 2] & 0xff ) << 8 ) );
            pos[0] += 2;
        }
        return value;
    }

    private long readInt64( byte[] data, int[] pos ) {
        // Big-endian 8-byte value; callers pass it to Double.longBitsToDouble to rebuild stored
        // doubles.
        int i = pos[0];
        long value = ( data[i + 7] & 0xff ) + ( ( data[i + 6] & 0xff ) << 8 ) + ( ( data[i + 5] & 0xff ) << 16 ) + ( ( data[i + 4] & 0xffL ) << 24 )
                + ( ( data[i + 3] & 0xffL ) << 32 ) + ( ( data[i + 2] & 0xffL ) << 40 ) + ( ( data[i + 1] & 0xffL ) << 48 )
                + ( ( long )data[i] << 56 );
        pos[0] += 8;
        return value;
    }

    private String readPascalString( byte[] data, int[] pos ) {
        // A 32-bit length followed by that many UTF-8 bytes: 00 00 00 03 61 62 00 gives "ab" and
        // moves pos by 7. A length of 0 gives null.
        int len = readInt32Advance( data, pos );
        String s = decodeUtf8( data, pos[0], len );
        pos[0] += len;
        return s;
    }

    private String decodeText( byte[] data, int offset, int len, int charset ) {
        // Same length handling as decodeUtf8, but decodes through StringDecoder with
        // currentElement.charset; any failure falls back to the platform charset and is logged.
        if( len == 0 ) {
            return null;
        }
        if( data[offset + len - 1] == 0 ) {
            len--;
        }
        String s;
        try {
            s = StringDecoder.decode( data, offset, len, currentElement.charset );
        } catch( Throwable e ) {
            s = new String( data, offset, len );
            BaseUtils.printStackTrace( e );
        }
        return s;
    }

    private String decodeUtf8( byte[] data, int offset, int len ) {
        // Length 0 gives null, not an empty string. One trailing zero byte is dropped, so "ab\0"
        // with length 3 gives "ab"; a decoding failure falls back to the platform charset.
        if( len == 0 ) {
            return null;
        }
        if( data[offset + len - 1] == 0 ) {
            len--;
        }
        String s;
        try {
            s = new String( data, offset, len, "UTF8" );
        } catch( Throwable e ) {
            s = new String( data, offset, len );
        }
        return s;
    }

    private Date readDate( byte[] data, int[] pos ) {
        // Computed in GMT: the day number minus 2440587, times 86400000, is a millisecond time
        // since the epoch, so a stored 2440588 gives 1970-01-02, which becomes a java.sql.Date of
        // that calendar day.
        Calendar instance = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        // the value is a julian day number
        instance.setTime( new java.util.Date( ( readInt32Advance( data, pos ) - 2440587L ) * 86400000L ) );
        return new Date( instance.get( Calendar.YEAR ) - 1900, instance.get( Calendar.MONTH ), instance.get( Calendar.DAY_OF_MONTH ) );
    }

    private Time readTime( byte[] data, int[] pos ) {
        // The stored value counts seconds and is read in GMT, so 3661 gives 01:01:01.
        Calendar instance = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        instance.setTime( new java.util.Date( readInt32Advance( data, pos ) * 1000L ) );
        return new Time( instance.get( Calendar.HOUR_OF_DAY ), instance.get( Calendar.MINUTE ), instance.get( Calendar.SECOND ) );
    }

    private Timestamp readTimestamp( byte[] data, int[] pos ) {
        // A timestamp is a date followed by a time, 8 bytes in all, combined with zero
        // nanoseconds.
        Date date = readDate( data, pos );
        Time time = readTime( data, pos );
        return new Timestamp( date.getYear(), date.getMonth(), date.getDate(), time.getHours(), time.getMinutes(),
                              time.getSeconds(), 0 );
    }

    private Object readCrossTab( byte[] data ) {
        // The nested block must produce the CrossTab that readCrossTabOptions creates; it is kept
        // in the crossTab field for the header, cell and body readers. Five stream blocks are read
        // in order and the rest up to 14522, then the two grand-total suppress flags come from the
        // payload right after the nested block, and finishInit completes the table.
        int[] pos = new int[1];
        CrossTab tab = crossTab = ( CrossTab )readBlockFrom( data, 0, pos );
        currentElement = tab;
        readNextBlock();
        readNextBlock();
        readNextBlock();
        readNextBlock();
        readNextBlock();
        readBlocksUntil( 14522 );
        crossTab.getRows().getGrandTotal().setSuppressTotal( readUInt16( data, pos[0] ) != 0 );
        crossTab.getColumns().getGrandTotal().setSuppressTotal( readUInt16( data, pos[0] + 2 ) != 0 );
        tab.finishInit();
        return tab;
    }

    private Object readCrossTabOptions( byte[] data ) {
        // Creates the cross tab as currentElement. After the nested block: grid flag, 16 skipped
        // bytes, x and y as 16-bit values, then repeat-row-labels and the column and row
        // suppress-empty flags with gaps between. Total-on-start needs four more bytes and the
        // indent settings five more.
        CrossTab tab;
        currentElement = tab = new CrossTab( report, currentSection );
        int[] pos = new int[1];
        readBlockFrom( data, 0, pos );
        CrossTabOptions options = tab.getOptions();
        options.setShowGrid( readUInt16( data, pos[0] ) != 0 );
        pos[0] += 16;
        tab.x = readInt16Advance( data, pos );
        tab.y = readInt16Advance( data, pos );
        pos[0] += 4;
        options.setRepeatRowLabels( data[pos[0]] == 1 );
        pos[0] += 2;
        CrossTabHeaderList columns = tab.getColumns();
        columns.setSuppressEmptyLines( data[pos[0]] == 1 );
        pos[0] += 2;
        CrossTabHeaderList rows = tab.getRows();
        rows.setSuppressEmptyLines( data[pos[0]] == 1 );
        pos[0]++;
        readInt16Advance( data, pos );
        readInt16Advance( data, pos );
        readInt16Advance( data, pos );
        if( data.length >= pos[0] + 4 ) {
            rows.setTotalOnStart( readInt16Advance( data, pos ) != 0 );
            columns.setTotalOnStart( readInt16Advance( data, pos ) != 0 );
        }
        if( data.length >= pos[0] + 5 ) {
            rows.setIndentLabel( readInt16Advance( data, pos ) != 0 );
            rows.setIndentLabelSize( readInt32Advance( data, pos ) );
        }
        return tab;
    }

    private Object readCrossTabColumnHeader( byte[] data ) {
        // Takes the header element of the last column entry, so that column must have been added
        // by earlier blocks. The header is currentElement and the container while its blocks are
        // read. After a skipped nested block and three stream blocks, the fourth is either a Text
        // (type 35) used as label, or a FieldElement (36) followed by a Text label. For a field
        // element whose header field has a group, the element's field joins that group and the
        // group takes the header field.
        ColumnHeaderElement header = ( ColumnHeaderElement )crossTab.getColumns().getLastEntry().getHeaderElement();
        currentElement = header;
        Object oldContainer = container;
        container = header;
        readBlockAt( data, 0 );
        readNextBlock();
        readNextBlock();
        readNextBlock();
        Element element = ( Element )readNextBlock();
        if( element.type == 35 ) {
            header.setLabelText( ( Text )element );
        } else if( element.type == 36 ) {
            header.setFieldElement( ( FieldElement )element );
            if( header.getField().getGroup() != null ) {
                element.getField().setGroup( header.getField().getGroup() );
                element.getField().getGroup().setField( header.getField() );
            }
            header.setLabelText( ( Text )readNextBlock() );
        }
        readBlocksUntil( 14543 );
        container = oldContainer;
        return header;
    }

    private Object readCrossTabSkip( byte[] data ) {
        // The nested block is parsed for its side effects and its result dropped.
        readBlockAt( data, 0 );
        return null;
    }

    private Object readCrossTabRowHeader( byte[] data ) {
        // Same sequence as readCrossTabColumnHeader for the last row entry, with the header set to
        // use the field format.
        CrossTabRowHeader header = ( CrossTabRowHeader )crossTab.getRows().getLastEntry().getHeaderElement();
        header.useFieldFormat = true;
        currentElement = header;
        Object oldContainer = container;
        container = header;
        readBlockAt( data, 0 );
        readNextBlock();
        readNextBlock();
        readNextBlock();
        Element element = ( Element )readNextBlock();
        if( element.type == 35 ) {
            header.setLabelText( ( Text )element );
        } else if( element.type == 36 ) {
            header.setFieldElement( ( FieldElement )element );
            if( header.getField().getGroup() != null ) {
                element.getField().setGroup( header.getField().getGroup() );
                element.getField().getGroup().setField( header.getField() );
            }
            header.setLabelText( ( Text )readNextBlock() );
        }
        readBlocksUntil( 14547 );
        container = oldContainer;
        return header;
    }

    private Object readCrossTabSummarySkip( byte[] data ) {
        // The nested block is parsed for its side effects and its result dropped.
        readBlockAt( data, 0 );
        return null;
    }

    private Object readCrossTabCells( byte[] data ) {
        // The nested block yields the cell. One block is skipped, then cellFieldCount field
        // elements, taken from the last readCrossTabBodyCount, are attached to the cell. The
        // summary of the first one is tagged with the cross tab, which makes readPageSetup drop it
        // from the report's summary list.
        CrossTabCellElement cell = ( CrossTabCellElement )readBlockAt( data, 0 );
        currentElement = cell;
        readNextBlock();
        int count = cellFieldCount;
        for( int i = 0; i < count; i++ ) {
            FieldElement element = ( FieldElement )readNextBlock();
            element.cell = cell;
            cell.addFieldElement( element );
        }
        ( ( SummaryField )cell.getFieldElement( 0 ).getField() ).crossTab = crossTab;
        readBlocksUntil( 14552 );
        return cell;
    }

    private Object readCrossTabBody( byte[] data ) {
        CrossTabCellElement cell;
        // Sizes the first cell of the first body row: width at offset 2, height at 6 and margins
        // at 8 to 14; the values at 16 and 18 are read but not used.
        currentElement = cell = crossTab.getBody().getFirstRow().getFirstCell();
        cell.setCellWidth( readUInt16( data, 2 ) );
        cell.setCellHeight( readUInt16( data, 6 ) );
        cell.setCellMargins( readUInt16( data, 8 ), readUInt16( data, 10 ), readUInt16( data, 12 ), readUInt16( data, 14 ) );
        readUInt16( data, 16 );
        readUInt16( data, 18 );
        return cell;
    }

    private Object readCrossTabBodyCount( byte[] data ) {
        // Only the value at offset 8 is kept, as the number of field elements the next
        // readCrossTabCells reads.
        CrossTabCellElement cell = ( CrossTabCellElement )currentElement;
        readUInt16( data, 2 );
        readUInt16( data, 6 );
        cellFieldCount = readUInt16( data, 8 );
        return null;
    }

    private Object readParagraphBlock( byte[] data ) {
        // The nested block yields the Text, and its paragraphs are read from the stream blocks
        // that follow, up to 14504.
        Text text = ( Text )readBlockAt( data, 0 );
        readParagraphs( text );
        readBlocksUntil( 14504 );
        return text;
    }

    private Object readWrappedElement( byte[] data ) {
        // The nested block yields the element, and the blocks up to 14498 are dispatched so its
        // attributes reach it.
        Element element = ( Element )readBlockAt( data, 0 );
        readBlocksUntil( 14498 );
        return element;
    }

    private Object readElementBackground( byte[] data ) {
        // Sets the back color and places a cross-tab header. When a cross tab has been read its
        // origin replaces the element's own x and y. A row header (type 51) gets x, y from bottom,
        // width right - x and height, so x 100, right 600, bottom 50, height 20 give (100, 50,
        // 500, 20). Any other element is cast to a column header and gets x from right, width and
        // height bottom - y.
        currentElement.setBackColor( readInt32( data, 0 ) );
        int width = readUInt16( data, 4 );
        int height = readUInt16( data, 6 );
        int right = readUInt16( data, 8 );
        int bottom = readUInt16( data, 10 );
        int x = currentElement.x;
        int y = currentElement.y;
        if( crossTab != null ) {
            x = crossTab.x;
            y = crossTab.y;
        }
        if( currentElement.type == 51 ) {
            ( ( CrossTabRowHeader )currentElement ).setBounds( x, bottom, right - x, height );
        } else {
            ( ( ColumnHeaderElement )currentElement ).setBounds( right, y, width, bottom - y );
        }
        // The display text is a string at offset 27 in payloads longer than 32 bytes, otherwise
        // empty.
        String text = "";
        if( data.length > 32 ) {
            int[] pos = new int[1];
            pos[0] = 27;
            text = readPascalString( data, pos );
        }
        currentElement.displayText = text;
        return null;
    }

    private Object readReportLabels( byte[] data ) {
        // Label name and description are length-prefixed UTF-8 strings; when both are empty the
        // name defaults to "User-Defined Label". Four 32-bit sizes and gaps follow, across-first
        // is true when the next 16-bit value is 0, and the print option is the byte after it.
        ReportProperties properties = report.getReportProperties();
        int i = 0;
        int nameLength = readInt32( data, i );
        i += 4;
        properties.labelName = decodeUtf8( data, i, nameLength );
        int j = i + nameLength;
        int descriptionLength = readInt32( data, j );
        j += 4;
        properties.labelDescription = decodeUtf8( data, j, descriptionLength );
        if( ( properties.labelName == null || properties.labelName.length() == 0 )
                && ( properties.labelDescription == null || properties.labelDescription.length() == 0 ) ) {
            properties.labelName = "User-Defined Label";
        }
        int k = j + descriptionLength;
        properties.labelWidth = readInt32( data, k );
        k += 4;
        properties.labelHeight = readInt32( data, k );
        k += 4;
        properties.labelHorizontalGap = readInt32( data, k );
        k += 4;
        properties.labelVerticalGap = readInt32( data, k );
        k += 4;
        properties.labelAcrossFirst = false;
        if( readUInt16( data, k ) == 0 ) {
            properties.labelAcrossFirst = true;
        }
        k += 2;
        properties.labelPrintOption = data[k] != 0;
        return null;
    }

    private Object skipSectionBlock( byte[] data ) {
        // Reads one block and then dispatches the blocks up to 14441, returning nothing.
        readNextBlock();
        readBlocksUntil( 14441 );
        return null;
    }

    private Object skipStrings( byte[] data ) {
        // Decodes and drops five strings with 4-byte gaps; nothing is read from the stream.
        int[] pos = new int[1];
        readPascalString( data, pos );
        pos[0] += 4;
        readPascalString( data, pos );
        readPascalString( data, pos );
        readPascalString( data, pos );
        pos[0] += 4;
        readPascalString( data, pos );
        return null;
    }

    private Object readWrappedObject( byte[] data ) {
        // Returns the nested block's result; a string after it is decoded and dropped.
        int[] pos = new int[1];
        Object obj = readBlockFrom( data, 0, pos );
        readPascalString( data, pos );
        return obj;
    }

    private Object readNestedObject1( byte[] data ) {
        // Returns the result of the nested block at the start of the payload.
        return readBlockFrom( data, 0, new int[1] );
    }

    private Object readNestedObject2( byte[] data ) {
        // Returns the result of the nested block at the start of the payload.
        return readBlockFrom( data, 0, new int[1] );
    }

    private Object readWrappedObject2( byte[] data ) {
        // Returns the result of the nested block at the start of the payload.
        return readBlockFrom( data, 0, new int[1] );
    }

    private Object readWrappedObjectSection( byte[] data ) {
        // Returns the nested block's result after dispatching the stream blocks up to 14549.
        Object obj = readBlockFrom( data, 0, new int[1] );
        readBlocksUntil( 14549 );
        return obj;
    }

    private Object skipNamedEntry( byte[] data ) {
        // Steps over a string, a byte and a 16-bit value, then dispatches the blocks up to 14558.
        int[] pos = new int[1];
        readPascalString( data, pos );
        pos[0]++;
        readInt16Advance( data, pos );
        readBlocksUntil( 14558 );
        return null;
    }

    private Object readSkippedBlock( byte[] data ) {
        // Decodes and drops a string, reads one more block and dispatches the rest up to 14562.
        readPascalString( data, new int[1] );
        readNextBlock();
        readBlocksUntil( 14562 );
        return null;
    }

    private Object readStringArray( byte[] data ) {
        // A 16-bit count, then each string followed by one skipped byte.
        int[] pos = new int[1];
        int count = readInt16Advance( data, pos );
        String[] strings = new String[count];
        for( int i = 0; i < count; i++ ) {
            strings[i] = readPascalString( data, pos );
            pos[0]++;
        }
        return strings;
    }

    private Object readStringPairSkip( byte[] data ) {
        // Decodes two strings with a 5-byte gap and drops them.
        int[] pos = new int[1];
        readPascalString( data, pos );
        pos[0] += 5;
        readPascalString( data, pos );
        return null;
    }

    private Object readGridLineBlock( byte[] data ) {
        // Reads and drops one 16-bit value.
        int[] pos = new int[1];
        pos[0] = 0;
        readInt16Advance( data, pos );
        return null;
    }

    private Object readGridLine( byte[] data ) {
        // Width is the 16-bit value at offset 2, raised to at least 10 (5 gives 10), followed by a
        // style byte and a 32-bit color. The style is forced to 0 unless the next 16-bit value is
        // 1. The format is added only when a cross tab has been read.
        CrossTabGridLineFormat format = new CrossTabGridLineFormat();
        int[] pos = new int[1];
        pos[0] = 2;
        format.width = Math.max( readInt16Advance( data, pos ), 10 );
        format.style = data[pos[0]];
        pos[0]++;
        format.color = readInt32Advance( data, pos );
        if( readInt16Advance( data, pos ) != 1 ) {
            format.style = 0;
        }
        if( crossTab != null ) {
            crossTab.addGridLineFormat( format );
        }
        return null;
    }

    private Object readObjectAndSkip( byte[] data ) {
        // Returns the nested block's result after stepping over the fixed values behind it and
        // dispatching the blocks up to 14663.
        int[] pos = new int[1];
        Object obj = readBlockFrom( data, 0, pos );
        pos[0]++;
        readInt32Advance( data, pos );
        readInt32Advance( data, pos );
        pos[0] += 6;
        readInt32Advance( data, pos );
        readBlocksUntil( 14663 );
        return obj;
    }

    private Object readSpecifiedOrder( byte[] data ) {
        // Reuses the specified order on the group container, or on currentGroup inside a chart,
        // and otherwise starts a new one. Then come the other-type byte, a 16-bit entry count and
        // that many string-pair blocks whose two strings are added; rejected entries are logged.
        // The order is stored back on the same target before the blocks up to 14568 are read.
        int[] pos = new int[1];
        SpecifiedOrder order = null;
        if( container instanceof Group ) {
            if( ( ( Group )container ).specifiedOrder != null ) {
                order = ( ( Group )container ).specifiedOrder;
            }
        } else if( container instanceof ChartElement && currentGroup != null && currentGroup.specifiedOrder != null ) {
            order = currentGroup.specifiedOrder;
        }
        if( order == null ) {
            order = new SpecifiedOrder();
        }
        order.setReportEngine( report );
        order.setOtherType( data[pos[0]] );
        pos[0]++;
        int count = readInt16Advance( data, pos );
        for( int i = 0; i < count; i++ ) {
            String[] entry = ( String[] )readNextBlock();
            try {
                order.add( entry[0], entry[1] );
            } catch( ReportException e ) {
                BaseUtils.error( e );
            }
        }
        if( container != null ) {
            if( container instanceof Group ) {
                ( ( Group )container ).specifiedOrder = order;
            } else if( container instanceof ChartElement && currentGroup != null ) {
                currentGroup.specifiedOrder = order;
            }
        }
        readBlocksUntil( 14568 );
        return order;
    }

    private Object readStringPair( byte[] data ) {
        // Two consecutive length-prefixed strings, returned as a two-element array.
        int[] pos = new int[1];
        String[] pair = new String[2];
        pair[0] = readPascalString( data, pos );
        pair[1] = readPascalString( data, pos );
        return pair;
    }

    /**
     * Reference payload that readNumberFormat compares a number-format value block against, byte
     * by byte.
     */
    private static final byte[] DEFAULT_NUMBER_FORMAT = { 0, 0, 1, 0, 1, 0, 1, 0, 2, 9, 0, 0, 0, 0, 0, 0, 0, 2, 44, 0, 0, 0, 0, 2, 46, 0, 0,
            0, 0, 2, 36, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 17, 60, 68, 101, 102, 97, 117, 108, 116, 32, 70, 111, 114, 109,
            97, 116, 62, 0 };

    /**
     * Reference 8-byte pattern that readNumberFormat compares with each remaining 8-byte chunk of
     * the formula references.
     */
    private static final byte[] DEFAULT_FORMULA_REFERENCE = { 0, 0, 0, 1, 0, 0, -1, -1 };

    /**
     * Set by readCrossTabBodyCount and read by the next readCrossTabCells as the number of field
     * elements in a cell.
     */
    private int cellFieldCount;

    /**
     * Counts the block as default when its values match DEFAULT_NUMBER_FORMAT and every remaining
     * 8-byte formula chunk matches DEFAULT_FORMULA_REFERENCE. A non-default block is always
     * applied; a default one only when numberFormatRead is false and the element does not use the
     * field format. Applying it leaves useFieldFormat true, and numberFormatRead is cleared in
     * every case.
     */
    private void readNumberFormat( byte[] values, byte[] formulas, int[] formulaPos, int[] pos ) {
        // check whether the block only contains the default number format without formulas
        boolean isDefault = true;
        for( int i = 0; i < values.length; i++ ) {
            if( values[i] != DEFAULT_NUMBER_FORMAT[i] ) {
                isDefault = false;
                break;
            }
        }
        // The formula area is checked in whole 8-byte chunks: with 20 bytes left, 2 chunks are
        // compared and the last 4 bytes are not.
        int refCount = ( formulas.length - formulaPos[0] ) / 8;
        for( int i = 0; i < refCount; i++ ) {
            int offset = i * 8 + formulaPos[0];
            for( int j = 0; j < 8; j++ ) {
                if( formulas[j + offset] != DEFAULT_FORMULA_REFERENCE[j] ) {
                    isDefault = false;
                }
            }
        }
        if( !isDefault || !numberFormatRead && !currentElement.useFieldFormat ) {
            AbstractValueElement element = ( AbstractValueElement )currentElement;
            // Suppress-if-zero also sets number format type 2.
            boolean suppressIfZero = values[1] != 0;
            element.setSuppressIfZero( suppressIfZero );
            if( suppressIfZero ) {
                element.setNumberFormatType( 2 );
            }
            element.setNegativeType( values[2] );
            element.setUseThousandsSeparator( values[4] != 0 );
            element.setUseLeadingZero( values[6] != 0 );
            element.setNDecimalPlaces( values[8] );
            // Rounding is stored offset by 11: a byte of 9 gives -2.
            element.setRounding( values[9] - 11 );
            element.setCurrencySymbolType( values[10] );
            element.setUseOneCurrencySymbolPerPage( values[12] != 0 );
            element.setCurrencyPosition( values[13] );
            // Three strings from offset 14, then a skipped byte, an optional clipping flag, four
            // bytes later an optional reverse-sign flag, and one byte after that an optional
            // zero-value string.
            pos[0] = 14;
            element.setThousandsSeparatorSymbol( readPascalString( values, pos ) );
            element.setDecimalSeparatorSymbol( readPascalString( values, pos ) );
            element.setCurrencySymbol( readPascalString( values, pos ) );
            pos[0]++;
            if( values.length > pos[0] ) {
                element.setAllowFieldClipping( values[pos[0]] != 0 );
            }
            pos[0] += 4;
            element.setReverseSignForDisplay( false );
            if( values.length > pos[0] ) {
                element.setReverseSignForDisplay( values[pos[0]] != 0 );
            }
            pos[0]++;
            // "<Default Format>" serves as a marker: when the payload has no zero-value string or
            // holds exactly this text, the zero-value string ends up null.
            element.setZeroValueString( "<Default Format>" );
            if( pos[0] < values.length ) {
                element.setZeroValueString( readPascalString( values, pos ) );
            }
            if( element.getZeroValueString().equals( "<Default Format>" ) ) {
                element.setZeroValueString( null );
            }
            // The formula references come in the same order as the values; the reverse-sign
            // formula is read only if bytes remain.
            element.setSuppressIfZeroFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setNegativeTypeFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setUseThousandsSeparatorFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setUseLeadingZeroFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setNDecimalPlacesFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setRoundingFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setCurrencySymbolTypeFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setUseOneCurrencySymbolPerPageFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setCurrencyPositionFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setThousandsSeparatorSymbolFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setDecimalSeparatorSymbolFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setCurrencySymbolFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setAllowFieldClippingFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            element.setReverseSignForDisplayFormula( null );
            if( formulas.length > formulaPos[0] ) {
                element.setReverseSignForDisplayFormula( ( FormulaField )readFieldReference( formulas, formulaPos ) );
            }
            element.useFieldFormat = true;
        }
        // Clears the flag so that a can-grow/system-default block affects only the number format
        // that follows it.
        numberFormatRead = false;
    }
}
