/*
 * Parses a binary report definition into a ReportModel: its field lists, selection formulas, sort
 * fields, groups, areas, sections, elements, charts, crosstabs and page properties. The stream is
 * a sequence of blocks, each with a four-byte header, an optional length field and a payload
 * masked with the second header byte. readValueWithId decodes one block and uses its 14-bit id to
 * choose a reader. Readers parse their payload, often by decoding an embedded block through
 * readNestedValue, which briefly points the shared data and pos cursor at that payload. Many
 * readers then keep reading stream blocks until a matching closing id. Context fields such as
 * currentObject, currentElement, currentSection, currentField and crossTab tell later blocks which
 * object they belong to, so the order of blocks in the stream decides where each property lands.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.util.AttributeIds;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Instances of ReportBlockReader2 are used temporarily during reading.
 */
class ReportBlockReader2 {

    /**
     * Buffer being parsed, paired with the cursor pos below. readNestedValue and readDatabaseField
     * temporarily point both at a decoded payload and restore them afterwards. Any reader that
     * calls readValue therefore reads from whichever buffer is current at that moment.
     */
    private byte[] data;
    private int pos;
    /**
     * Object that group-detail, sort-field, group-summary and specified-order blocks attach to. It
     * is set to a Group by readGroup, to a Chart inside readChart, and to a crosstab row or column
     * by their readers. readGroupDetails and readSpecifiedOrder branch on its runtime type.
     */
    private Object currentObject;
    /**
     * Chart group selected by the chart branch of readGroupDetails. readSpecifiedOrder stores a
     * chart's specified order on it. readSortField and readChartGroupSummary declare a local
     * variable with the same name, which hides this field inside those methods.
     */
    private Group currentGroup;
    /**
     * Model that receives everything parsed. Its field arrays must be filled by readDatabaseFields
     * before resolveField can turn stored field indexes into objects.
     */
    private ReportModel report;
    /**
     * Element that property blocks apply to: position, size, style, font, value formats, picture
     * scaling and bounds. Each element reader sets it. Paragraph and part readers replace it while
     * they run and put the previous element back when done.
     */
    private Element currentElement;
    /**
     * Section handed to every element constructor. readSection sets it, and it stays in place
     * until the next section begins.
     */
    private Section currentSection;
    /**
     * Field whose valueType readTextValue sets. Each field reader assigns it before decoding its
     * embedded name block, so the type lands on the right field.
     */
    private Field currentField;
    /**
     * Last subreport element read. readSection checks its onDemand flag to choose the section
     * width when the report being read is a subreport.
     */
    private Subreport currentSubreport;
    /**
     * Number of visible summary fields counted by readDatabaseFields. resolveField adds it to
     * indexes of kind 9, which makes them point at the hidden summaries stored behind the visible
     * ones.
     */
    private int summaryCount;
    /**
     * Number of hidden summary fields. Together with summaryCount it marks the stretch of
     * summaryFields that readReportOptions scans for placeholder references.
     */
    private int hiddenSummaryCount;

    /**
     * Formats a byte as two uppercase hexadecimal digits. A nibble below 10 becomes its decimal
     * digit; a larger nibble adds 55 to get an ASCII capital letter. Example: 0xAF gives "A"
     * (55+10=65) followed by "F" (55+15=70).
     */
    private static String toHex(byte b) {

        int i;
        String ret = "";
        // Masking before dividing takes the high nibble without sign trouble. A negative byte such
        // as 0xAF first becomes 175, and 175/16 is 10.
        i = (b & 0xf0) / 16;

        if (i < 10) {
            ret += String.valueOf(i);
        } else {
            ret += (char) (55 + i);
        }

        i = b & 0xf;

        if (i < 10) {
            ret += String.valueOf(i);
        } else {
            ret += (char) (55 + i);
        }

        return ret;
    }

    /**
     * Logs one dump row: the prefix, l bytes as hex, three spaces for each missing byte up to 16,
     * then the same bytes as text. It overwrites every byte below 32 with '.', in place. Because
     * Java bytes are signed, this also hits bytes of 0x80 and above, so the caller must pass a
     * copy.
     */
    private static void appendHexRow(String prefix, byte[] data, int p, int l) {
        StringBuilder sb = new StringBuilder(prefix);
        int i = p;

        for (; i < p + l; i++) {
            sb.append(toHex(data[i]) + " ");

            if (data[i] < 32) {
                data[i] = (byte) '.';
            }
        }

        // For a short last row, i continues from p+l up to p+16. Example: l=5 adds 11 blanks of
        // three spaces each, so the text column lines up with full rows.
        for (; i < p + 16; i++) {
            sb.append("   ");
        }

        // The text part is built with the platform default charset.
        sb.append(new String(data, p, l));
        BaseUtils.debug(sb);
    }

    /**
     * Writes data[start .. start+lenght) to the debug log in rows of 16 bytes. Each row starts
     * with the low 16 bits of its offset as four hex digits. Example: start 0 and lenght 40 give
     * rows 0000, 0010 and 0020 holding 16, 16 and 8 bytes.
     */
    static void hexDump(byte[] data, int start, int lenght) {
        int i;

        // The copy leaves the caller's buffer unchanged, since appendHexRow replaces control bytes
        // in place.
        byte[] data2 = new byte[data.length];
        System.arraycopy(data, 0, data2, 0, data.length);

        for (i = start; i < start + lenght; i += 16) {
            String prefix = toHex((byte) (i >> 8)) + toHex((byte) i) + "  ";
            // The row length is the smaller of 16 and the bytes left. Example: with 40 bytes, the
            // row at 32 gets 40-32 = 8.
            appendHexRow(prefix, data2, i, start + lenght - i > 16 ? 16 : start + lenght - i);
        }
    }

    /**
     * Parses the whole stream from _pos into _report as a side effect of construction. Top-level
     * blocks are dispatched until fewer than five bytes remain. Then the model is validated,
     * database fields that were linked elsewhere are dropped, group fields pointing at incomplete
     * groups are removed, and afterRead completes the model. Field references are resolved during
     * the loop, so the list cleanups must come after it.
     */
    ReportBlockReader2(ReportModel _report, byte[] _data, int _pos) {
        report = _report;
        data = _data;
        pos = _pos;

        // pos + 4 < data.length holds while at least five bytes remain, one more than the fixed
        // four-byte block header. A shorter tail is left unread.
        while (pos + 4 < data.length) {
            readValue();
        }

        RDC.validate(_report);
        RDC.validateEngine(_report.getEngine());

        // Parsed references to a linked database field already resolve to its linkedField through
        // resolveField, so the linked originals can leave the list at this point.
        keepUnlinkedFields(_report);
        removeInvalidGroupFields(_report);
        _report.afterRead();
    }

    /**
     * Removes every group field whose group is missing or lacks a header or footer area, by
     * building a one-shorter array around the bad entry. Example: with three fields and index 1
     * invalid, entries 0 and 2 are copied into a new two-element array. A null array is left as it
     * is.
     */
    static void removeInvalidGroupFields(ReportModel report2) {
        if (report2.groupFields == null) {
            return;
        }

        GroupField gfs;

        for (int i = 0; i < report2.groupFields.length; i++) {
            gfs = report2.groupFields[i];

            if ((gfs.getGroup() == null) || (gfs.getGroup().headerArea == null) || (gfs.getGroup().footerArea == null)) {
                // Now there is a
                // group field with
                // an invalid
                // reference

                if (report2.groupFields.length == 1) {
                    // Only one group field which is referencing an
                    // invalid group
                    report2.groupFields = new GroupField[0];
                    // When the single remaining entry is invalid, the array becomes empty and
                    // nothing is left to check.
                    return;
                }
                // Delete the group field
                GroupField[] newGroupFields = new GroupField[report2.groupFields.length - 1];
                // Entries before i are copied unchanged and the tail after i moves down one place.
                // The i-- below makes the loop re-examine index i, which now holds the entry that
                // followed the removed one.
                System.arraycopy(report2.groupFields, 0, newGroupFields, 0, i);
                System.arraycopy(report2.groupFields, i + 1, newGroupFields, i, newGroupFields.length - i);

                report2.groupFields = newGroupFields;
                i--;
            }
        }
    }

    /**
     * Replaces the report's database field list with a new list holding, in their order, only
     * fields whose linkedField is null. resolveDatabaseField sets linkedField when a column or
     * type map supplies a replacement field.
     */
    static void keepUnlinkedFields(ReportModel report2) {
        DatabaseField dbf;

        DatabaseFieldList newDbfl = new DatabaseFieldList();

        for (int i = 0; i < report2.getDatabaseFields().size(); i++) {
            dbf = report2.getDatabaseFields().get(i);

            if (dbf.linkedField == null) {
                newDbfl.add(dbf);
            }
        }

        report2.setDatabaseFields(newDbfl);
    }

    /**
     * Reads and dispatches the next block at the cursor and returns its reader's result. Closing
     * blocks and blocks without a reader return null.
     */
    Object readValue() {
        return readValueWithId(null);
    }

    /**
     * Decodes one block at pos. The top two bits of b1 give the length-field width: none, one
     * unsigned byte, two bytes or four bytes. The payload is then unmasked, and the 14-bit id from
     * the low six bits of b1 plus all of b2 selects a reader. Example: b1 0x78 and b2 0x01 give a
     * one-byte length, since 0x78&0xC0 is 0x40, and id (0x38<<8)+1 = 14337. idOut, when given,
     * receives the id so callers can loop until a closing block.
     */
    private Object readValueWithId(int[] idOut) {
        // block header: two id bytes (the second is also the xor key), two skipped bytes, then the length
        byte b1 = data[pos++];
        byte b2 = data[pos++];
        pos += 2;

        int vlen;

        switch ((b1 & 0xC0)) {
            case 0x00:
                vlen = 0;
                break;
            case 0x40:
                // A one-byte length is masked to 0..255.
                vlen = data[pos++] & 0xff;
                break;
            case 0x80:
                // The & 0xffff turns the sign-extended high byte from readU16 into an unsigned
                // length of 0..65535. Example: bytes 0x80 0x10 give 32784 rather than a negative
                // number.
                vlen = readU16(data, pos) & 0xffff;
                pos += 2;
                break;
            case 0xC0:
                // A four-byte length can come out negative or too large. readBlockBytes rejects
                // both through checkCount before allocating.
                vlen = readI32(data, pos);
                pos += 4;
                break;
            default:
                throw new RuntimeException("Unknown Block Coding:" + b1 + ' ' + b2);
        }

        // The payload is consumed before dispatch. Ids without a reader, or whose reader ignores
        // the payload, still leave pos at the next block header.
        byte[] bytes = readBlockBytes(vlen, b2);

        int id = ((b1 & 0x3f) << 8) + (b2 & 0xff);

        if (idOut != null) {
            idOut[0] = id;
        }

        // Ids that return null without reading anything are closing blocks. They let
        // readUntilBlock and the loops in readGroup, readArea, readSection and readLineOrBox stop.
        // Readers for opening ids usually consume their inner blocks up to the matching closing id
        // themselves.
        switch (id) {
            // When the payload's first u16 is zero, the configured default paper size is applied
            // first. Inner blocks are then dispatched through 14338, just as 14341 continues
            // through 14342.
            case 14337:
                applyDefaultPaperSize(bytes);
                readUntilBlock(14338);
                return null;
            case 14338:
                return null;
            // Only dispatches the inner blocks, for their side effects, up to and including 14340.
            case 14339:
                readUntilBlock(id + 1);
                return null;
            case 14340:
                return null;
            case 14341:
                applyDefaultPaperSize(bytes);
                readUntilBlock(14342);
                return null;
            case 14342:
                return null;
            case 14343:
                return readPaperSize(bytes);
            // Ids that return the bare payload let an enclosing reader, such as readArea or
            // readFormulaField, receive the decoded bytes and parse them itself.
            case 14344:
                return bytes;
            case 14345:
                return readPictureScale(bytes);
            case 14377:
                return readSortField(bytes);
            case 14436:
                return readReportHeader(bytes);
            case 14437:
                return null;
            case 14438:
                return readReportOptions(bytes);
            case 14439:
                return null;
            case 14440:
                return readWrappedBlock(bytes);
            case 14441:
                return null;
            case 14442:
                return readReportInfo(bytes);
            case 14444:
                return readReportLabels(bytes);
            case 14446:
                return readIntArray(bytes);
            case 14447:
                return readDatabaseFields(bytes);
            case 14448:
                return null;
            case 14449:
                return readTextValue(bytes);
            case 14450:
                return readRawValue(bytes);
            case 14451:
                return readDatabaseField(bytes);
            case 14454:
                return bytes;
            case 14455:
                return readFormulaField(bytes);
            case 14456:
                return readSpecialField(bytes);
            case 14457:
                return readGroupField(bytes);
            case 14458:
                return readPromptField(bytes);
            case 14459:
                return readWrappedValue(bytes);
            case 14460:
                return readRawBlock(bytes);
            case 14461:
                return readRawBlockAlt(bytes);
            case 14462:
                return bytes;
            // Both ids share one summary reader. readDatabaseFields relies on either one yielding
            // a SummaryField.
            case 14463:
            case 14464:
                return readSummaryField(bytes);
            case 14465:
                return readSqlField(bytes);
            // Group ids pass a group kind to setGroupKind. readReportOptions treats kind 30 as an
            // ordinary report group when it orders sections. Each group reader reads on to id+1.
            case 14466:
                return readGroup(bytes, id, 27);
            case 14467:
                return null;
            case 14468:
                return readGroup(bytes, id, 24);
            case 14469:
                return null;
            case 14470:
                return readGroup(bytes, id, 33);
            case 14471:
                return null;
            case 14472:
                return readGroup(bytes, id, 30);
            case 14473:
                return null;
            case 14474:
                return readArea(bytes);
            case 14475:
                return null;
            case 14476:
                return bytes;
            // Section ids pass a section type to the Section constructor. The reader collects
            // elements until id+1.
            case 14477:
                return readSection(bytes, id, 28);
            case 14478:
                return null;
            case 14479:
                return readSection(bytes, id, 29);
            case 14480:
                return null;
            case 14481:
                return readSection(bytes, id, 25);
            case 14482:
                return null;
            case 14483:
                return readSection(bytes, id, 26);
            case 14484:
                return null;
            case 14485:
                return readSection(bytes, id, 34);
            case 14486:
                return null;
            case 14487:
                return readSection(bytes, id, 31);
            case 14488:
                return null;
            case 14489:
                return readSection(bytes, id, 32);
            case 14490:
                return null;
            // These three ids build one int[3]. 14491 creates it, and 14492 and 14493 each decode
            // an embedded block expected to produce that array and fill slots 1 and 2.
            case 14491:
                return readChartSizes(bytes);
            case 14492:
                return readChartCounts(bytes);
            case 14493:
                return readChartSubCounts(bytes);
            case 14494:
                return applyDataSize(bytes);
            case 14495:
                return readFieldElement(bytes);
            case 14496:
                return null;
            case 14497:
                return readElementBlock(bytes);
            case 14498:
                return null;
            case 14499:
                return readSubreport(bytes);
            case 14500:
                return null;
            case 14501:
                return readText(bytes);
            case 14502:
                return null;
            case 14503:
                return readTextBlock(bytes);
            case 14504:
                return null;
            case 14505:
                return bytes;
            case 14506:
                return readLineOrBox(bytes, id);
            case 14507:
                return null;
            case 14508:
                return readLineOrBox(bytes, id);
            case 14509:
                return null;
            // Returns the value of the first block inside this payload, unchanged.
            case 14510:
                return readNestedValue(bytes, 0, null);
            case 14511:
                return readPicture(bytes);
            case 14512:
                return null;
            case 14513:
                return readDatabasePicture(bytes);
            case 14514:
                return null;
            case 14515:
                return readNestedValue(bytes, 0, null);
            case 14516:
                return readChart(bytes);
            case 14517:
                return null;
            // Unsupported content. skipToBlock passes over everything through 14519 without
            // unmasking or dispatching, so no reader runs on the skipped blocks.
            case 14518:
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Map is not supported");
                }
                skipToBlock(14519);
                return null;
            case 14519:
                return null;
            case 14520:
                return readCrossTabHeader(bytes);
            case 14521:
                return readCrossTab(bytes);
            case 14522:
                return null;
            case 14525:
                return applyPictureCropping(bytes);
            case 14526:
                return applyDataPosition(bytes);
            case 14528:
                return readParagraph(bytes);
            case 14529:
                return null;
            case 14530:
                return readTextPart(bytes);
            case 14531:
                return null;
            case 14532:
                return readFieldPart(bytes);
            case 14533:
                return null;
            case 14539:
                return readElementBounds(bytes);
            case 14540:
                return skipCrossTabBlock(bytes);
            case 14541:
                return skipCrossTabRowBlock(bytes);
            case 14542:
                return readCrossTabColumn(bytes);
            case 14543:
                return null;
            case 14544:
                return readRawBlockSecond(bytes);
            case 14546:
                return readCrossTabRow(bytes);
            case 14547:
                return null;
            case 14548:
                return readWrappedOrderBlock(bytes);
            case 14549:
                return null;
            case 14550:
                return readCrossTabCellHeader(bytes);
            case 14551:
                return readCrossTabCell(bytes);
            case 14552:
                return null;
            case 14555:
                return readCrossTabCellSize(bytes);
            case 14556:
                return null;
            case 14557:
                return readFormatBlock(bytes);
            case 14558:
                return null;
            case 14561:
                return readFormatFlag(bytes);
            case 14562:
                return null;
            case 14563:
                return readStringArray(bytes);
            case 14564:
                return readBorderSpec(bytes);
            case 14565:
                return readGroupDetails(bytes);
            case 14566:
                return null;
            case 14567:
                return readSpecifiedOrder(bytes);
            case 14568:
                return null;
            case 14569:
                return readStringPair(bytes);
            // readValueElementFormats ignores this payload and instead reads the following format
            // blocks from the stream until 14571.
            case 14570:
                return readValueElementFormats();
            case 14571:
                return null;
            case 14572:
                return bytes;
            case 14573:
                return readElementStyle(bytes);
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
                // evaluated in readValueElementFormats()
                return bytes;
            case 14589:
                return readElementProperties(bytes);
            case 14590:
                return bytes;
            case 14591:
                return bytes;
            case 14592:
                return bytes;
            case 14593:
                return readFontElement(bytes);
            case 14594:
                return null;
            case 14595:
                return bytes;
            case 14596:
                return readSubreportLinks(bytes);
            case 14597:
                return null;
            case 14598:
                return readSubreportLink(bytes);
            case 14603:
                return null;
            case 14606:
                return null;
            case 14623:
                return readChartXAxis(bytes);
            case 14624:
                return null;
            case 14625:
                return readChartStyle(bytes);
            case 14626:
                return null;
            case 14630:
                return readChartSummaryFields(bytes);
            case 14631:
                return null;
            case 14655:
                return readChartGroupSummary(bytes);
            case 14658:
                return skipString(bytes);
            case 14659:
                return skipFlagBlock(bytes);
            case 14661:
                return readGridLineFormat(bytes);
            case 14662:
                return readWrappedOrder(bytes);
            case 14663:
                return null;
            case 14669:
                return readFormatFlag(bytes);
            // Unknown ids are dropped. Their payload has already been consumed, so the stream
            // stays aligned.
            default:
                return null;
        }
    }

    // Skips blocks without evaluating them until the block with the given id was passed
    private void skipToBlock(int blockId) {
        byte bo1, bo2;

        do {
            bo1 = data[pos++];
            bo2 = data[pos++];

            pos += 2;

            int vlen;
            // Here a length counts the length field too. A one-byte length skips itself plus its
            // value, two bytes skip two plus the value, and four bytes skip four plus the value.
            // Blocks coded 0x00 have neither a length field nor a payload. The payload bytes are
            // not unmasked.
            switch ((bo1 & 0xC0)) {
                case 0x40:
                    vlen = (data[pos] & 0xff) + 1;
                    pos += vlen;
                    break;
                case 0x80:
                    vlen = (readU16(data, pos) & 0xffff) + 2;
                    pos += vlen;
                    break;
                case 0xC0:
                    vlen = readI32(data, pos);
                    pos += vlen + 4;
                    break;
                default:
                    break;
            }
        } while ((((bo1 & 0x3f) << 8) + (bo2 & 0xff)) != blockId);
    }

    /**
     * Dispatches blocks one after another until a block with blockId has been consumed at this
     * level. Every block in between runs its reader with all side effects. Blocks consumed inside
     * a nested reader are never seen here, so a closing id eaten by an inner reader does not stop
     * this loop.
     */
    private void readUntilBlock(int blockId) {
        int[] blockIdOut = new int[1];

        do {
            readValueWithId(blockIdOut);
        } while (blockIdOut[0] != blockId);
    }

    /**
     * Copies vlen payload bytes, XORing each with the block's second header byte. Example: with b2
     * 0x01, a stored 0x41 becomes 0x40. checkCount throws when vlen is negative or larger than the
     * bytes left.
     */
    private byte[] readBlockBytes(int vlen, byte b2) {
        checkCount(vlen, data.length - pos);
        byte[] bytes = new byte[vlen];
        int ii = 0;

        for (ii = 0; ii < vlen; ++ii) {
            bytes[ii] = (byte) (data[pos++] ^ b2);
        }

        return bytes;
    }

    /**
     * Reads one embedded block from data2 at pos2 without reporting where it ended.
     */
    private Object readValueFrom(byte[] data2, int pos2) {
        return readNestedValue(data2, pos2, null);
    }

    /**
     * Reads exactly one block from data2 at pos2 through the normal dispatch, then restores data
     * and pos. posOut receives the offset in data2 just after that block, so a reader can go on
     * parsing raw fields behind an embedded block. If the nested reader itself calls readValue,
     * those reads also come from data2.
     */
    private Object readNestedValue(byte[] data2, int pos2, int[] posOut) {
        byte[] odata = data;
        int opos = pos;

        data = data2;
        pos = pos2;

        Object ret = readValueWithId(null);

        // data is restored while pos still holds the nested offset. That lets posOut capture the
        // position inside data2 before pos is reset.
        data = odata;

        if (posOut != null) {
            posOut[0] = pos;
        }

        pos = opos;

        return ret;
    }

    /**
     * Sets header length and format version from the payload, marks the properties unchanged and
     * turns on their defaults. For the main report (reportKind 0) it then skips an i32 entry; a
     * subreport instead takes its title from a prefixed string. Inner blocks are consumed through
     * 14437.
     */
    private Object readReportHeader(byte[] bs) {
        int[] ai = new int[1];

        report.reportProperties.setHeaderLength(readU16Ref(bs, ai));
        report.reportProperties.setChanged(false);
        report.reportProperties.useDefaults = true;
        // One byte between the header length and the format version is skipped, and two more after
        // the version.
        ai[0]++;

        report.reportProperties.setFormatVersion(readU16Ref(bs, ai));
        ai[0] += 2;
        if (report.reportKind == 0) {
            ai[0] += readI32Ref(bs, ai);
        } else {
            report.reportInfo.setReportTitle(readPrefixedString(bs, ai));
        }

        readUntilBlock(14437);

        return null;
    }

    /**
     * Central reader of the report options block. The payload supplies margins and the counts of
     * sort fields, chart or crosstab sort fields and groups. The stream that follows supplies the
     * field lists (via block 14447), the record and group selection formulas, the sort fields and
     * the groups. After consuming blocks through 14439 it links line end sections, resolves
     * summary placeholders, post-processes the report, names sort fields, sets by-summary orders
     * and drops crosstab cell summaries. A ReportException from any of this is rethrown unchecked
     * with its cause attached.
     */
    private Object readReportOptions(byte[] bs) {

        try {
            int top, bottom, left, right;
            report.reportProperties.reportOptionFlag = (bs[0] != 0);

            // Margins are four big-endian i32 values at offsets 3, 7, 11 and 15.
            left = readI32(bs, 3);
            right = readI32(bs, 7);
            top = readI32(bs, 11);
            bottom = readI32(bs, 15);

            report.reportProperties.setSuppressIfNoRows(bs[46] != 0);

            // A negative margin counts as unset. The main report then uses 360 and a subreport
            // takes its parent's margin. Example: left -1 in a subreport whose parent has left 500
            // gives 500.
            if (report.reportKind == 0) {
                report.reportProperties.setMarginLeft(left < 0 ? 360 : left);
                report.reportProperties.setMarginRight(right < 0 ? 360 : right);
                report.reportProperties.setMarginTop(top < 0 ? 360 : top);
                report.reportProperties.setMarginBottom(bottom < 0 ? 360 : bottom);
            } else {
                ReportProperties rp = report.getParentReport().reportProperties;

                report.reportProperties.setMarginLeft(left < 0 ? rp.getMarginLeft() : left);
                report.reportProperties.setMarginRight(right < 0 ? rp.getMarginRight() : right);
                report.reportProperties.setMarginTop(top < 0 ? rp.getMarginTop() : top);
                report.reportProperties.setMarginBottom(bottom < 0 ? rp.getMarginBottom() : bottom);
            }

            // Only the main report has one extra stream block here, which is read and discarded.
            if (report.reportKind == 0) {
                readValue();
            }

            // reach the field data
            readUntilBlock(14447);

            // One block is discarded. The next must yield the record selection FormulaField, since
            // it is cast without a check.
            readValue();
            Object rsField = readValue(); // read in Selection Formula
            FormulaField currentRsField = (FormulaField) rsField;
            String selectionFormula = currentRsField.getFormula();
            int savedSyntax = currentRsField.valueType;

            // A formula made only of whitespace is treated as no formula.
            if (selectionFormula != null) {
                selectionFormula = selectionFormula.trim();
                if (selectionFormula.length() == 0) {
                    selectionFormula = null;
                }
            }
            currentRsField.setFormula(selectionFormula);
            // The new formula is combined with a selection formula already on the report. If the
            // new one counts as empty (the check is told whether its syntax code is 1002), the old
            // one is taken alone or appended after a newline. Otherwise the result is
            // "new\nAND\nold". Example: "{a} > 1" and "{b} < 2" give "{a} > 1\nAND\n{b} < 2".
            if (report.recordSelection != null) {
                try {
                    if (FormulaField.isEmpty(currentRsField.getFormula(), currentRsField.getSyntax() == 1002, report.getEngine())) {
                        if (currentRsField.getFormula() == null) {
                            currentRsField.setFormula(report.recordSelection.getFormula());
                        } else {
                            currentRsField.setFormula(currentRsField.getFormula() + "\n" + report.recordSelection.getFormula());
                        }
                    } else {
                        currentRsField.setFormula(currentRsField.getFormula() + "\nAND\n" + report.recordSelection.getFormula());
                    }
                } catch (ReportException e) {
                    // If the emptiness check throws, the AND form is used as well.
                    currentRsField.setFormula(currentRsField.getFormula() + "\nAND\n" + report.recordSelection.getFormula());
                }
            }
            currentRsField.name = "Record_Selection";
            report.recordSelection = currentRsField;

            // next block is Group Selection Formula
            rsField = readValue();
            currentRsField = (FormulaField) rsField;
            String selectGroupFormula = currentRsField.getFormula();
            if (selectGroupFormula != null) {
                selectGroupFormula = selectGroupFormula.trim();
                if (selectGroupFormula.length() == 0) {
                    selectGroupFormula = null;
                }
            }
            currentRsField.setFormula(selectGroupFormula);
            currentRsField.valueType = savedSyntax;
            report.groupSelection = currentRsField;

            // now we read the sort fields.
            int nbOfBlocks = 0;
            // New sort fields fill the front of the array and any already on the report follow.
            // Example: a count of 2 at offset 37 and 1 existing field give three slots, with the
            // existing one at index 2.
            if (report.sortFields != null) {
                nbOfBlocks = report.sortFields.length;
            }
            int lengthArray = readU16(bs, 37);
            SortField[] sortFieldsNew = new SortField[lengthArray + nbOfBlocks];
            int i = 0;
            while (i < lengthArray) {
                sortFieldsNew[i++] = (SortField) readValueWithId(null);
            }
            if (nbOfBlocks > 0) {
                System.arraycopy(report.sortFields, 0, sortFieldsNew, lengthArray, nbOfBlocks);
            }
            report.sortFields = sortFieldsNew;

            // now we read the sort fields which are depending on chart or
            // crosstab.
            SortField[] rptHelpField = null;
            // Sort fields that depend on a chart or crosstab are counted at offset 39. They are
            // read now but applied only further down, after post-processing.
            int l = readU16(bs, 39);
            rptHelpField = new SortField[l];
            i = 0;
            while (i < rptHelpField.length) {
                rptHelpField[i++] = (SortField) readValueWithId(null);
            }

            // The group count is the u16 at offset 41. Each following stream block must yield a
            // Group.
            report.reportGroups = new Group[readU16(bs, 41)];

            for (int ii = 0; ii < report.reportGroups.length; ++ii) {
                Object obj = readValueWithId(null);
                Group group = (Group) obj;

                report.reportGroups[ii] = group;
            }

            readUntilBlock(14439);

            i = 0;

            report.resetPendingState();

            // all sections in print order
            ArrayList<Section> sections = new ArrayList<Section>();
            Section[] sec;

            if (report.reportHeaderArea != null) {
                sec = report.reportHeaderArea.sections;
                int i2 = 0;

                while (i2 < sec.length) {
                    sections.add(sec[i2++]);
                }
            }
            if (report.pageHeaderArea != null) {
                sec = report.pageHeaderArea.sections;
                int i2 = 0;

                while (i2 < sec.length) {
                    sections.add(sec[i2++]);
                }
            }
            for (int i1 = 0; i1 < report.reportGroups.length; i1++) {
                Group std = report.reportGroups[i1];

                if (std.getGroupType() != 30) {
                    continue;
                }
                if (std.headerArea != null) {
                    sec = std.headerArea.sections;
                    int i2 = 0;

                    while (i2 < sec.length) {
                        sections.add(sec[i2++]);
                    }
                }
            }
            if (report.detailArea != null) {
                sec = report.detailArea.sections;
                int i2 = 0;

                while (i2 < sec.length) {
                    sections.add(sec[i2++]);
                }
            }
            for (int i1 = report.reportGroups.length - 1; i1 >= 0; i1--) {
                Group std = report.reportGroups[i1];

                if (std.getGroupType() != 30) {
                    continue;
                }
                if (std.footerArea != null) {
                    sec = std.footerArea.sections;
                    int i2 = 0;

                    while (i2 < sec.length) {
                        sections.add(sec[i2++]);
                    }
                }
            }
            if (report.reportFooterArea != null) {
                sec = report.reportFooterArea.sections;
                int i2 = 0;

                while (i2 < sec.length) {
                    sections.add(sec[i2++]);
                }
            }
            if (report.pageFooterArea != null) {
                sec = report.pageFooterArea.sections;
                int i2 = 0;

                while (i2 < sec.length) {
                    sections.add(sec[i2++]);
                }
            }

            Element[] secelements;
            Element element;

            for (int ii = 0; ii < sections.size(); ii++) {
                secelements = sections.get(ii).getElements();

                for (int jj = 0; jj < secelements.length; jj++) {
                    element = secelements[jj];

                    switch (element.kind) {
                        case 37:
                        case 38:
                            // For lines (37) and boxes (38) the stored index becomes a Section
                            // reference. -99 marks a line flattened by readLineOrBox, which has no
                            // end section.
                            if (element.sectionIndex != -99) {
                                ((AbstractLineElement) element).endSection = sections.get(element.sectionIndex);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // fix the refences to the summary fields which are referencing another summary field
            for (i = 0; i < (summaryCount + hiddenSummaryCount); i++) {
                // Only summaries read from this stream are checked. Summaries carried over from an
                // earlier list sit from summaryCount + hiddenSummaryCount onward. A placeholder's
                // kind goes through mapFieldType and the field is looked up by name; lookup errors
                // are logged and the placeholder stays.
                SummaryField summaryField = report.summaryFields[i];

                if (summaryField.getField() instanceof InternalErrorField) {
                    InternalErrorField isef = (InternalErrorField) summaryField.getField();

                    try {
                        summaryField.setField(report.lookupField(false, mapFieldType(isef.kind), isef.getName()));
                        summaryField.updateName();
                    } catch (ReportException e) {
                        BaseUtils.error(e);
                    }
                }
            }

            ReportReaderSupport.postProcess(report);

            // and now the short names of the sort fields:
            for (i = 0; i < report.sortFields.length; i++) {
                SortField sf = report.sortFields[i];
                Field field = sf.getField();

                // A sort field whose field did not resolve keeps its previous names.
                if (field != null) {
                    sf.name = field.name;
                    sf.shortName = field.shortName;
                }
            }

            // sort fields which are depending on the chart or crosstab
            for (i = 0; i < rptHelpField.length; i++) {
                SortField sf = rptHelpField[i];
                SummaryField currentSummaryField = (SummaryField) sf.getField();
                Group grp = currentSummaryField.getGroup();

                BySummaryOrder bySummaryOrder = grp.bySummaryOrder;

                // sortOrder 0 maps to direction 1 and anything else to 2. The group switches to
                // sort direction 4. It gets a new BySummaryOrder of type 51 with that direction if
                // it had none; otherwise its existing order becomes type 53 for direction 1 or 52
                // for direction 2. Example: sortOrder 1 on a group that already has an order gives
                // type 52.
                int sortDirecton = sf.sortOrder == 0 ? 1 : 2;

                grp.setSortDirection(4);
                if (bySummaryOrder == null) {
                    grp.setBySummaryOrder(bySummaryOrder = new BySummaryOrder());
                    bySummaryOrder.setSortType(51);
                    bySummaryOrder.setSortDirection(sortDirecton);
                } else {
                    if (sortDirecton == 1) {
                        bySummaryOrder.setSortType(53);
                    } else {
                        bySummaryOrder.setSortType(52);
                    }
                }

                if (currentSummaryField != null) {
                    bySummaryOrder.addSummaryField(currentSummaryField);
                }
            }

            // removes the summary fields with an extra value from the summary fields array
            FieldList fl = new FieldList();

            for (i = 0; i < report.summaryFields.length; i++) {
                SummaryField summaryField = report.summaryFields[i];
                // In this reader, extraValue is set only by readCrossTabCell, to the owning
                // crosstab. This pass therefore drops the summaries of crosstab cells and keeps
                // the rest in their order.
                if (summaryField.extraValue == null) {
                    fl.add(summaryField);
                }
            }
            report.summaryFields = new SummaryField[fl.size()];
            fl.copyInto(report.summaryFields);

        } catch (ReportException e) {
            // The checked ReportException becomes a RuntimeException with the original as cause,
            // so the constructor's call chain needs no throws clause.
            throw (RuntimeException) new RuntimeException(e.getMessage()).initCause(e);
        }

        return null;
    }

    /**
     * Paper size and orientation are the u16 values at offsets 4 and 6. A rejected combination is
     * only logged at debug level.
     */
    private Object readPaperSize(byte[] bytes) {
        int paperSize = readU16(bytes, 4);
        int paperOrientation = readU16(bytes, 6);

        try {
            report.reportProperties.setPaperSize(paperSize, paperOrientation);
        } catch (ReportException e) {
            BaseUtils.debug((Object) e.getMessage());
        }

        return null;
    }

    /**
     * Acts only when the payload has at least two bytes and its first u16 is zero. Size and
     * orientation then come from the default_PaperSize and default_Orientation settings, each
     * defaulting to "1". If a setting is not numeric, 1 and 1 are set and a warning is logged.
     */
    private void applyDefaultPaperSize(byte[] bytes) {
        if (bytes.length < 2) {
            return;
        }
        int paperSize = readU16(bytes, 0);

        if (paperSize != 0) {
            return;
        }
        try {
            paperSize = Integer.parseInt(ReportReaderSupport.config.get("default_PaperSize", "1"));
            int paperOrientation = Integer.parseInt(ReportReaderSupport.config.get("default_Orientation", "1"));

            try {
                report.reportProperties.setPaperSize(paperOrientation, paperSize);
            } catch (ReportException e) {
                BaseUtils.debug((Object) e.getMessage());
            }
        } catch (Exception e) {
            try {
                report.reportProperties.setPaperSize(1, 1);
            } catch (ReportException e1) {
                BaseUtils.debug((Object) e1.getMessage());
            }
            BaseUtils.debug((Object) ("printer properties in Example Reports configuration misconfigured:" + e));
            BaseUtils.warning(e);
        }
    }

    /**
     * Builds all of the report's field lists. The payload's first block yields nine counts through
     * readIntArray. Stream blocks are then read in a fixed order: database fields, formulas,
     * special fields, visible summaries, group fields, prompts, hidden summaries, SQL fields, and
     * finally everything through 14448. The order matters because later references are indexes
     * into these arrays.
     */
    private Object readDatabaseFields(byte[] bytes) {
        int[] sizes = (int[]) readValueFrom(bytes, 0); // header with the counts of the field lists
        int nbOfBlocks = 0;

        if (report.getDatabaseFields() != null) {
            nbOfBlocks = report.getDatabaseFields().size();
        }

        DatabaseField field;
        // Count slots: [1] database, [2] formula, [3] special, [4] visible summary, [5] group, [6]
        // prompt, [7] hidden summary, [8] SQL. Slot [0] is not used here.
        int lengthArray = sizes[1];
        DatabaseFieldList list = new DatabaseFieldList(lengthArray + nbOfBlocks);
        DatabaseTables database = report.getDatabases();

        for (int i = 0; i < lengthArray; i++) {
            field = (DatabaseField) readValue();
            list.add(field);

            TableSource table = null;
            String tableName = field.name;
            int dotPos;

            // When the first table of the first datasource has the alias "Query", a name not
            // already starting with "Query." gets its table part replaced. Example: "Orders.Id"
            // becomes "Query.Id". Exceptions, such as when no table exists, are swallowed.
            if (!tableName.startsWith("Query.") && report.getDatabases().getDatasourceCount() > 0) {
                try {
                    Datasource ds = report.getDatabases().getDatasource(0);
                    TableSource tbl = ds.getTableSource(0);
                    String name = tbl.getAlias();

                    if (name.equals("Query")) {
                        tableName = field.name = "Query" + tableName.substring(tableName.indexOf('.'), tableName.length());
                    }
                } catch (Exception aix) {
                    // may happen, if no TableSource is in the report
                }
            }

            // The table name is the text before the first dot. A null name skips table
            // registration, but the field stays in the list.
            if (tableName != null) {
                dotPos = tableName.indexOf('.');
                if (dotPos != -1) {
                    tableName = tableName.substring(0, tableName.indexOf('.'));
                }
            } else {
                continue;
            }
            // A table the report does not know is created in the first datasource, with the name
            // used as both name and alias. The field is then added to the table, or updated if its
            // short name already exists there.
            try {
                table = database.getTablesource(tableName);
            } catch (ReportException e) {
                Datasource ds = database.getDatasource(0);
                table = ds.getOrCreateTableSource(tableName, tableName);
            }

            DatabaseField dField = table.getDatabaseField(field.shortName);

            if (dField == null) {
                table.addDatabaseField(field);
            } else {
                table.updateDatabaseField(field);
            }

        }
        // Existing report fields whose names are not in the new list are appended after it. If no
        // new fields were read, the old list stays unchanged.
        if (list.size() > 0) {
            for (int i = 0; i < report.getDatabaseFields().size(); i++) {
                field = report.getDatabaseFields().get(i);
                if (list.indexOfName(field.getName()) == -1) {
                    list.add(field);
                }
            }
            report.setDatabaseFields(list);
        }

        int lengthArrays = sizes[2];

        report.formulaFields = new FormulaField[lengthArrays];
        for (int iv = 0; iv < lengthArrays; iv++) {
            report.formulaFields[iv] = (FormulaField) readValue();
        }

        lengthArrays = sizes[3];
        report.specialFields = new SpecialField[lengthArrays];
        for (int iv = 0; iv < lengthArrays; iv++) {
            report.specialFields[iv] = (SpecialField) readValue();
        }

        nbOfBlocks = 0;
        if (report.summaryFields != null) {
            nbOfBlocks = report.summaryFields.length;
        }
        // Summary array layout: visible summaries at [0, summaryCount), hidden ones at
        // [summaryCount, summaryCount+hidden), then those already on the report. Example: 3
        // visible, 2 hidden and 1 old give length 6 with the old one at 5. The hidden slots stay
        // null until they are read after the prompts.
        summaryCount = sizes[4];
        hiddenSummaryCount = sizes[7];
        SummaryField[] sf = new SummaryField[summaryCount + hiddenSummaryCount + nbOfBlocks];

        for (int iv = 0; iv < summaryCount; iv++) {
            sf[iv] = (SummaryField) readValue();
        }
        if (nbOfBlocks > 0) {
            System.arraycopy(report.summaryFields, 0, sf, summaryCount + hiddenSummaryCount, nbOfBlocks);
        }
        report.summaryFields = sf;

        lengthArrays = sizes[5];
        report.groupFields = new GroupField[lengthArrays];
        for (int iv = 0; iv < lengthArrays; iv++) {
            report.groupFields[iv] = (GroupField) readValue();
        }

        lengthArrays = sizes[6];

        // The previous prompts are kept so their current values can carry over to the new ones.
        PromptField[] prompts = report.getPromptFields();

        report.setPromptFields(new PromptField[lengthArrays]);
        // A new prompt whose field text equals an earlier prompt's field takes over that prompt's
        // current value. Otherwise both field and currentValue are cleared. The labelled continue
        // skips the clearing on a match.
        PROMPTSFOR:
        for (int iv = 0; iv < lengthArrays; iv++) {
            PromptField lastField = report.getPromptFields()[iv] = (PromptField) readValue();

            if (prompts != null) {
                for (int jj = 0; jj < prompts.length; jj++) {
                    if (prompts[jj].field.equals(lastField.field)) {
                        lastField.currentValue = prompts[jj].currentValue;
                        continue PROMPTSFOR;
                    }
                }
            }
            lastField.field = null;
            lastField.currentValue = null;
        }

        // Hidden summaries come after the prompts in the stream, but fill the slots reserved
        // behind the visible ones.
        for (int iv = summaryCount; iv < summaryCount + hiddenSummaryCount; iv++) {
            report.summaryFields[iv] = (SummaryField) readValue();
        }

        nbOfBlocks = 0;
        if (report.sqlFields != null) {
            nbOfBlocks = report.sqlFields.length;
        }
        // SQL fields follow the same pattern as sort fields: new ones first, existing ones
        // appended.
        int ll = sizes[8];
        SQLField[] sf2 = new SQLField[ll + nbOfBlocks];

        for (int iv = 0; iv < ll; iv++) {
            sf2[iv] = (SQLField) readValue();
        }
        if (nbOfBlocks > 0) {
            System.arraycopy(report.sqlFields, 0, sf2, ll, nbOfBlocks);
        }
        report.sqlFields = sf2;

        readUntilBlock(14448);

        return null;
    }

    /**
     * Nine big-endian u16 values at offsets 0, 2, … 16, used as the count header of
     * readDatabaseFields.
     */
    private Object readIntArray(byte[] bytes) {
        int[] ai = new int[9];

        for (int i = 0; i < 9; i++) {
            ai[i] = readU16(bytes, i * 2);
        }

        return ai;
    }

    /**
     * Turns a field kind and index into a field from the report's lists. A negative index gives
     * null; a stored 0xFFFF reads as -1 (see readU16). Unknown kinds also give null, and database
     * fields resolve to their linkedField when one was set. Kinds 2 and 9 both index summaries;
     * kind 9 is offset past the visible ones. Example: with summaryCount 3, kind 9 index 1 gives
     * summaryFields[4].
     */
    private static Field resolveField(int fieldKind, int fieldId, ReportModel report2, int summaryCount2) {
        if (fieldId < 0) {
            return null;
        }
        switch (fieldKind) {
            case 0: {
                DatabaseField field = report2.getDatabaseFields().get(fieldId);

                if (field.linkedField != null) {
                    return field.linkedField;
                } else {
                    return field;
                }
            }
            case 1:
                return report2.formulaFields[fieldId];
            case 2:
                return report2.summaryFields[fieldId];
            case 3:
                return report2.specialFields[fieldId];
            case 4:
                return report2.groupFields[fieldId];
            case 5:
                return report2.getPromptFields()[fieldId];
            case 9:
                return report2.summaryFields[fieldId + summaryCount2];
            case 10:
                return report2.sqlFields[fieldId];
            default:
                return null;
        }
    }

    /**
     * Reads a reference stored as an i32-prefixed name, one kind byte and a u16 index, and
     * advances pos past all three. The name is discarded and the object comes from resolveField,
     * so the list it points into must already be filled.
     */
    private Field readFieldReference(byte[] bytes, int[] pos) {
        readPrefixedString(bytes, pos);
        // Java evaluates arguments left to right, so the kind byte is consumed before the index.
        return resolveField(bytes[pos[0]++], readU16Ref(bytes, pos), report, summaryCount);
    }

    /**
     * Same layout as readFieldReference, but returns an InternalErrorField placeholder carrying
     * the name and kind; the index is dropped. readReportOptions and readChartSummaryFields later
     * replace it by looking the name up, so the target may be parsed after this reference.
     */
    private InternalErrorField readSummaryFieldReference(byte[] bytes, int[] pos) {
        String name;
        name = readPrefixedString(bytes, pos);
        InternalErrorField sf = new InternalErrorField();

        sf.kind = bytes[pos[0]++];
        sf.setName(name);
        readU16Ref(bytes, pos);

        return sf;
    }

    /**
     * The payload's first block yields the field body as bytes. The body holds a nested name
     * block, then a u16 alias count whose entries (string, byte, u16) are skipped, then the
     * formula text with aliases substituted, and then a type byte. A syntax byte 16 bytes after
     * the type byte selects 1002 when it equals 1; any other value, or a body too short to hold
     * it, gives 1001.
     */
    private Field readFormulaField(byte[] bytes) {
        FormulaField currentField2 = new FormulaField(report);

        // currentField must be set before the nested reads, so a text value block inside can store
        // its valueType on this field.
        currentField = currentField2;

        int[] pos = new int[1];
        byte[] converted = (byte[]) readNestedValue(bytes, 0, pos);

        currentField2.name = currentField2.shortName = (String) readNestedValue(converted, 0, pos);

        int aliasCount = readU16Ref(converted, pos);
        for (int i = 0; i < aliasCount; i++) {
            readPrefixedString(converted, pos);
            pos[0]++;
            readU16Ref(converted, pos);
        }

        currentField2.setFormulaText(substituteParameters(readPrefixedString(converted, pos), report.getDatabases().getAliasMap()));
        byte type = converted[pos[0]];

        // Type codes below 3 are kept and anything higher becomes 3. Example: a stored 5 yields 3.
        currentField2.formulaType = type < 3 ? type : 3;

        int syntaxOffset = pos[0] + 16;
        if (converted.length > syntaxOffset) {
            currentField2.setSyntax(converted[syntaxOffset] == 1 ? 1002 : 1001);
        } else {
            currentField2.setSyntax(1001);
        }

        return currentField2;
    }

    /**
     * Replaces every "{key}" in formula with "{value}" for each key in params, searching from the
     * start again after each replacement. Example: key "T1" with value "Orders" turns "{T1}.Id"
     * into "{Orders}.Id". With null params the formula is returned unchanged.
     */
    static final String substituteParameters(String formula, HashMap params) {
        new StringBuffer().replace(0, 4, "");
        if (params == null) {
            return formula;
        }
        StringBuffer result = new StringBuffer(formula);
        String[] paramIdentifier = (String[]) params.keySet().toArray(new String[params.size()]);

        for (int iv = 0; iv < paramIdentifier.length; iv++) {
            String keypraefix = "{" + paramIdentifier[iv] + "}";

            int start;

            while ((start = result.indexOf(keypraefix)) >= 0) {
                // The replaced span is the key length plus 2, covering both braces.
                result = result
                        .replace(start, start + paramIdentifier[iv].length() + 2, "{" + (String) params.get(paramIdentifier[iv]) + "}");
            }
        }

        return result.toString();
    }

    /**
     * Points data and pos at the payload so readValue can read the short-name block from it. The
     * full name follows: its length is the u16 two bytes after that block, it starts four bytes
     * after the block, and it is decoded as Cp1252 without its last byte. data and pos are
     * restored before the datasource checks.
     */
    private DatabaseField readDatabaseField(byte[] bytes) {
        DatabaseField field = new DatabaseField(report);

        currentField = field;

        byte[] odata = data;
        int opos = pos;

        data = bytes;
        pos = 0;

        field.shortName = (String) readValue();  // "Short Field Name"

        int blockLen = readU16(bytes, pos + 2);

        pos += 4;

        // Leading bytes below 32 are skipped and the name ends at the next such byte. Because
        // bytes are signed, this range also covers 0x80 and above. blockLen is then recalculated
        // so that blockLen - 1 counts only the kept bytes. Example: 0x01 'A' 'B' 0x00 with
        // blockLen 4 gives "AB".
        if (bytes[pos] < 32) {
            // skip leading control characters and end the name at the next control character
            int end = pos + blockLen;

            while ((pos < end) && (bytes[pos] < 32)) {
                pos++;
            }

            int remaining = end - pos;
            int i;

            for (i = pos; i < pos + remaining && bytes[i] >= 32; i++) {
            }

            blockLen = i - pos + 1;
        }

        String name;

        // If Cp1252 decoding fails for any reason, the platform default charset is used instead.
        try {
            name = new String(bytes, pos, blockLen - 1, "Cp1252");
        } catch (Throwable ex) {
            name = new String(bytes, pos, blockLen - 1);
        }

        // When setName rejects the name, it is stored in the field directly.
        try {
            field.setName(name);
        } catch (ReportException e) {
            field.name = name;
        }

        data = odata;
        pos = opos;

        // When the first datasource has exactly one table and that table has non-empty SQL, the
        // field is returned without alias or type mapping. Every other case goes through
        // resolveDatabaseField.
        Datasource ds = report.getDatabases().getDatasource(0);

        if (ds.getTableSourceCount() == 1) {
            TableSource tbl = ds.getTableSource(0);

            if ((tbl.getSql() != null) && (tbl.getSql().length() > 0)) {
                return field;
            }

            return resolveDatabaseField(report.getDatabases(), field);
        }

        return resolveDatabaseField(report.getDatabases(), field);
    }

    /**
     * Renames the field first if the alias map has an entry for its name. Then, only when both a
     * column map and a type map exist, it looks the possibly new name up in the column map,
     * falling back to the type map, and stores a hit as linkedField. It returns the same field
     * object it was given.
     */
    static DatabaseField resolveDatabaseField(DatabaseTables tables, DatabaseField field) {
        String replace = null;

        if (tables.getAliasMap() != null) {
            replace = (String) tables.getAliasMap().get(field.name);
        }
        if (replace != null) {
            try {
                field.setName(replace);
            } catch (ReportException e) {
                field.name = replace;
            }
        }
        if (tables.getColumnMap() != null) {
            if (tables.getTypeMap() != null) {
                Field f = (Field) tables.getColumnMap().get(field.name);

                if (f == null) {
                    f = (Field) tables.getTypeMap().get(field.name);
                }
                if (f != null) {
                    field.linkedField = f;
                }
            }
        }

        return field;
    }

    private Object readRawValue(byte[] bytes) {
        return readValueFrom(bytes, 0);
    }

    /**
     * The payload holds an i32 length, that many UTF-8 bytes (a trailing zero is dropped) and then
     * a type code. The u16 at offset length+3 goes through AttributeIds.toValueType onto
     * currentField, so this block only works after a field reader has set currentField. Example:
     * length 6 means text bytes 4..9 and a type read from bytes 9 and 10.
     */
    private Object readTextValue(byte[] bytes) {
        int valueLength = readI32(bytes, 0);
        String value = decodeUtf8(bytes, 4, valueLength);

        currentField.valueType = AttributeIds.toValueType(readU16(bytes, valueLength + 3));

        return value;
    }

    /**
     * The nested block's result is discarded; it matters only through its side effects on
     * currentField. The special type is the payload's last byte.
     */
    private Field readSpecialField(byte[] bytes) {
        int[] pos = new int[1];

        SpecialField field = new SpecialField(report);

        currentField = field;
        readNestedValue(bytes, 0, pos);
        field.specialType = bytes[bytes.length - 1];

        return field;
    }

    /**
     * After the nested block, the byte at the cursor is stored as groupNumber, and the byte two
     * places further on is passed to setGroupNumber.
     */
    private Field readGroupField(byte[] bytes) {
        GroupField field = new GroupField(report);

        currentField = field;

        int[] ai = new int[1];

        readNestedValue(bytes, 0, ai);

        field.groupNumber = bytes[ai[0]];
        field.setGroupNumber(bytes[ai[0] + 2]);

        return field;
    }

    /**
     * Walks the prompt layout with one cursor: name block, u16 id, description, skipped fields,
     * value type byte, default values, range values, option flags, field name, and an optional
     * tail with descriptions. Every range value is read even when unused, which keeps the cursor
     * aligned for the flags that follow.
     */
    private Object readPromptField(byte[] bytes) {
        PromptField field = new PromptField(report);

        currentField = field;

        int[] pos = new int[1];
        String id = (String) readNestedValue(bytes, 0, pos);

        field.name = id;

        int intId = readU16Ref(bytes, pos);
        field.id = new Integer(intId);
        field.description = readPrefixedString(bytes, pos);
        pos[0] += 2;
        readPrefixedString(bytes, pos);
        pos[0] += 3;
        field.valueType = AttributeIds.toValueType(bytes[pos[0]]);
        pos[0]++;

        int iv = 0;
        int defaultValueBlocks = readU16Ref(bytes, pos);

        // Each default value is preceded by a u16 length. Known types ignore it and read their own
        // width: 8 bytes for numbers, 2 for booleans, 4 for dates and times, 8 for timestamps, and
        // a prefixed string for text. Other types skip the length and log the unknown type.
        // Numbers are divided by 100; for example a stored 1250.0 becomes 12.5.
        if (defaultValueBlocks > 0) {
            Object[] defaultValues = new Object[defaultValueBlocks];

            for (iv = 0; iv < defaultValueBlocks; iv++) {
                int l = readU16Ref(bytes, pos);

                switch (field.valueType) {
                    case 6: {
                        defaultValues[iv] = new Double(Double.longBitsToDouble(readI64(bytes, pos)) / 100.0);
                    }
                    break;
                    case 7: {
                        defaultValues[iv] = new Double(Double.longBitsToDouble(readI64(bytes, pos)) / 100.0);
                    }
                    break;
                    case 8: {
                        defaultValues[iv] = (readU16Ref(bytes, pos) != 0);
                    }
                    break;
                    case 9: {
                        defaultValues[iv] = readDate(bytes, pos);
                    }
                    break;
                    case 10: {
                        defaultValues[iv] = readTime(bytes, pos);
                    }
                    break;
                    case 11: {
                        defaultValues[iv] = readPrefixedString(bytes, pos);
                    }
                    break;
                    case 15: {
                        defaultValues[iv] = readTimestamp(bytes, pos);
                    }
                    break;
                    default: {
                        pos[0] += l;
                        BaseUtils.debug((Object) report.getEngine().getMsg("UnknownDatatype", new Integer(field.valueType), new Integer(l)));
                        break;
                    }
                }
            }
            // If the defaults are rejected, the error is logged and they are dropped.
            try {
                field.setDefaultPromptValues(defaultValues);
            } catch (ReportException e) {
                BaseUtils.error("Default values had to be ignored");
                BaseUtils.warning(e);
            }
        }

        field.useRange = readU16Ref(bytes, pos) == 1;

        Double rangeNumber1 = new Double(Double.longBitsToDouble(readI64(bytes, pos)));
        Double rangeNumber2 = new Double(Double.longBitsToDouble(readI64(bytes, pos)));
        readPrefixedString(bytes, pos);
        Date rangeDate1 = readDate(bytes, pos);
        Date rangeDate2 = readDate(bytes, pos);
        Time rangeTime1 = readTime(bytes, pos);
        Time rangeTime2 = readTime(bytes, pos);
        Timestamp rangeDateTime1 = readTimestamp(bytes, pos);
        Timestamp rangeDateTime2 = readTimestamp(bytes, pos);

        // For types 6, 7 and 11 the minimum is the second stored number and the maximum the first.
        // Dates, times and timestamps use the first value as minimum.
        if (field.useRange) {
            switch (field.valueType) {
                case 6:
                case 7:
                case 11:
                    field.rangeMin = rangeNumber2;
                    field.rangeMax = rangeNumber1;
                    break;
                case 9:
                    field.rangeMin = rangeDate1;
                    field.rangeMax = rangeDate2;
                    break;
                case 10:
                    field.rangeMin = rangeTime1;
                    field.rangeMax = rangeTime2;
                    break;
                case 15:
                    field.rangeMin = rangeDateTime1;
                    field.rangeMax = rangeDateTime2;
                    break;
                default:
                    break;
            }
        }

        pos[0] += 3;
        // The prompt is editable unless the flag equals 1. The next two flags set selectionMode to
        // 0 and then to 1, so when both are 1 the later wins.
        field.setEditable(readU16Ref(bytes, pos) != 1);
        field.allowMultiple = readU16Ref(bytes, pos) == 1;
        if (readU16Ref(bytes, pos) == 1) {
            field.selectionMode = 0;
        }
        if (readU16Ref(bytes, pos) == 1) {
            field.selectionMode = 1;
        }
        field.required = readU16Ref(bytes, pos) == 1;
        field.valueCount = readU16Ref(bytes, pos);
        field.allowCustom = readU16Ref(bytes, pos) == 1;
        field.field = readPrefixedString(bytes, pos);
        // Only longer payloads carry this tail: a third selection mode flag, the use-descriptions
        // flag, the description type and one description string per default value.
        if (bytes.length > pos[0]) {
            if (readU16Ref(bytes, pos) == 1) {
                field.selectionMode = 2;
            }
            pos[0] += 2;
            field.useDescriptions = (bytes[pos[0]] == 1);
            pos[0]++;
            field.descriptionType = bytes[pos[0]];
            pos[0] += 3;

            String[] promptValuesDescriptions = new String[defaultValueBlocks];

            for (iv = 0; iv < defaultValueBlocks; iv++) {
                promptValuesDescriptions[iv] = readPrefixedString(bytes, pos);
            }
            field.setPromptValueDescriptions(promptValuesDescriptions);
        }

        // Default values are loaded for subreports (reportKind > 0), or when the PromptBehavior
        // setting is TAKE_VALUE_FROM_DEFAULT_VALUES in any letter case.
        try {
            String promptBehavior = ReportReaderSupport.config.get("PromptBehavior");

            if (report.reportKind > 0
                    || ((promptBehavior != null) && promptBehavior.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES"))) {
                field.loadDefaultValues();
            }
        } catch (ReportException e) {
            BaseUtils.debug(e);
        }

        return field;
    }

    /**
     * Reads a field reference followed by a sort order byte. Inside a chart, it also updates the
     * chart group at groupIndex and then advances groupIndex, so the next sort field targets the
     * next chart group.
     */
    private Object readSortField(byte[] bytes) {
        SortField field = new SortField(report);

        currentField = field;
        int[] ai = new int[1];

        field.setField(readFieldReference(bytes, ai));
        field.sortOrder = bytes[ai[0]];

        // Order 0 maps to direction 1 and any other value to 2.
        int sortDirecton = field.sortOrder == 0 ? 1 : 2;

        // special case: we are reading a chart
        if (currentObject != null) {
            if (currentObject instanceof Chart) {
                Chart chart = (Chart) currentObject;
                Group currentGroup = chart.getGroup(groupIndex);
                BySummaryOrder bySummaryOrder = currentGroup.bySummaryOrder;

                bySummaryOrder.setSortDirection(sortDirecton);
                // Only an order that already has a positive N gets a sort type: 52 for direction 2
                // and 53 for direction 1.
                if (bySummaryOrder.getN() > 0) {
                    if (bySummaryOrder.getSortDirection() == 2) {
                        bySummaryOrder.setSortType(52);
                    } else {
                        if (bySummaryOrder.getSortDirection() == 1) {
                            bySummaryOrder.setSortType(53);
                        }
                    }
                }
                currentGroup.setBySummaryOrder(bySummaryOrder);
                ((Chart) currentObject).setGroup(currentGroup, groupIndex);
                groupIndex++;
            }
        }

        return field;
    }

    /**
     * Starts the three-slot array filled by the chart count blocks. Slot 0 is the high byte of the
     * first u16; for example 0x0300 gives 768/256 = 3.
     */
    private Object readChartSizes(byte[] bytes) {
        int[] ai = new int[3];

        ai[0] = readU16(bytes, 0) / 0x100;

        return ai;
    }

    /**
     * The payload starts with an embedded block that must yield an int array, normally the one
     * from readChartSizes. The u16 after it fills slot 1, and the same array is returned.
     */
    private Object readChartCounts(byte[] bytes) {
        int[] ai = new int[1];
        int[] ret = (int[]) readNestedValue(bytes, 0, ai);

        ret[1] = readU16Ref(bytes, ai);

        return ret;
    }

    /**
     * Same as readChartCounts, but the u16 after the embedded block fills slot 2.
     */
    private Object readChartSubCounts(byte[] bytes) {
        int[] ai = new int[1];
        int[] ret = (int[]) readNestedValue(bytes, 0, ai);

        ret[2] = readU16Ref(bytes, ai);

        return ret;
    }

    /**
     * The payload's first block yields the summary body as bytes. Two selector bytes follow in the
     * payload, each with optional extra data. The name, operation and field references are then
     * read from the body. The field is attached to the report's summary list before its name may
     * be generated.
     */
    private Field readSummaryField(byte[] bytes) {
        SummaryField field = new SummaryField(report);

        currentField = field;

        int[] pos = new int[1];
        byte[] converted = (byte[]) readNestedValue(bytes, 0, pos);
        byte sumValue = bytes[pos[0]++];

        // sumValue 3, or sumValue 1 with at least four bytes left, reads a reset formula
        // reference. sumValue 2, or 1 with fewer bytes left, reads a group index. Other values
        // read nothing.
        switch (sumValue) {
            case 1:
                if (bytes.length - pos[0] >= 4) {
                    field.resetField = FormulaField.fromField(readFieldReference(bytes, pos));
                } else {
                    field.groupIndex = readU16Ref(bytes, pos);
                }
                break;
            case 2:
                field.groupIndex = readU16Ref(bytes, pos);
                break;
            case 3:
                field.resetField = FormulaField.fromField(readFieldReference(bytes, pos));
                break;
            default:
                break;
        }

        byte changeValue = bytes[pos[0]++];

        // summaryType packs both selector bytes. Example: sumValue 2 and changeValue 1 give
        // (2<<8)|1 = 513.
        field.summaryType = (sumValue << 8) | changeValue;

        switch (changeValue) {
            case 1:
                if (bytes.length - pos[0] >= 4) {
                    field.changeField = FormulaField.fromField(readFieldReference(bytes, pos));
                } else {
                    field.sortOrder = readU16Ref(bytes, pos);
                }
                break;
            case 2:
                field.sortOrder = readU16Ref(bytes, pos);
                break;
            case 3:
                field.changeField = FormulaField.fromField(readFieldReference(bytes, pos));
                break;
            default:
                break;
        }

        // The name comes from the body. pos now points inside converted, and all reads below use
        // the body.
        field.name = (String) readNestedValue(converted, 0, pos);

        // Without an existing array the field becomes the only entry. Otherwise it is passed with
        // the current array to Fields.appendSummaryField.
        if (report.summaryFields == null) {
            report.summaryFields = new SummaryField[1];
            report.summaryFields[0] = field;
        } else {
            Fields.appendSummaryField(report.summaryFields, field);
        }

        if ((field.name == null) || (field.name.length() == 0)) {
            field.updateName();
        }

        // operation is the high byte of the u16. Example: 0x0500 gives 5.
        field.operation = readU16Ref(converted, pos) >> 8;
        field.summaryNth = readU16Ref(converted, pos);
        // A placeholder is stored here because the referenced field may not have been parsed yet.
        field.setField(readSummaryFieldReference(converted, pos));
        field.secondField = readFieldReference(converted, pos);
        // The percent flag is read at the cursor when bytes remain, and then replaced by the byte
        // four from the end whenever the body is longer than four bytes.
        if (pos[0] < converted.length) {
            field.setShowPercentVal(converted[pos[0]] == 1);
        }
        if (converted.length - 4 > 0) {
            field.setShowPercentVal(converted[converted.length - 4] == 1);
        }

        return field;
    }

    /**
     * Name from the nested block, SQL text from the string after it, trimmed when present.
     */
    private Field readSqlField(byte[] bytes) {
        SQLField field = new SQLField(report);

        currentField = field;

        int[] ai = new int[1];
        String name = (String) readNestedValue(bytes, 0, ai);

        field.name = name;
        field.shortName = name;
        field.sqlText = readPrefixedString(bytes, ai);
        if (field.sqlText != null) {
            field.sqlText = field.sqlText.trim();
        }

        return field;
    }

    /**
     * Makes the new group the currentObject so detail and order blocks attach to it, then reads
     * blocks until id+1. The first Area becomes the header and every later Area the footer, so
     * with three areas the third overwrites the second. Afterwards the areas are installed on the
     * report according to id; for 14472, group options come from the payload.
     */
    private Object readGroup(byte[] bytes, int id, int type) {
        int[] ai = new int[1];
        Group group = new Group(report.getEngine());

        currentObject = group;
        group.setGroupKind(type);
        boolean doFooter = true;

        // the first area is the header, the next one the footer
        do {
            Object obj = readValueWithId(ai);

            if (obj instanceof Area) {
                if (doFooter) {
                    group.headerArea = (Area) obj;
                } else {
                    group.footerArea = (Area) obj;
                }
                doFooter = false;
            }
        } while (ai[0] != id + 1);

        switch (id) {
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
            case 14472: {
                // printDetails comes from u16 0. keepTogether is -1 when u16 2 is nonzero and 0
                // otherwise. orderIndex comes from u16 6 when the payload is longer than four
                // bytes.
                group.printDetails = (readU16(bytes, 0) != 0);
                int keepTogether = 0;

                if (readU16(bytes, 2) != 0) {
                    keepTogether = -1;
                }
                group.setKeepTogether(keepTogether);
                if (bytes.length > 4) {
                    group.orderIndex = readU16(bytes, 6);
                }
                break;
            }
            default:
                break;
        }

        return group;
    }

    /**
     * Reads the same kind of payload in three ways, depending on currentObject: a report group, a
     * chart's x-axis grouping, or a crosstab row or column element. Each path ends by consuming
     * blocks through 14566, except the early return below.
     */
    private Object readGroupDetails(byte[] bytes) {
        int[] pos = new int[1];

        if (currentObject instanceof Group) {
            Group group = (Group) currentObject;

            group.valueField = readFieldReference(bytes, pos);
            // A group without a value field adds a warning only when it is of kind 30, and returns
            // at once. The remaining blocks up to 14566 are then left to the enclosing loop.
            if (group.valueField == null) {
                if (group.getGroupType() == 30) {
                    ArrayList messages = report.getEngine().warnings;

                    if (messages == null) {
                        messages = report.getEngine().warnings = new ArrayList<>();
                    }
                    messages.add(Warnings.createExceptionForMessage("Group without grupping field."));
                }
                return null;
            }

            group.setSortType(bytes[pos[0]]);
            // Value fields of types 9 and 15 get a back-reference to their group.
            if ((group.valueField.valueType == 9) || (group.valueField.valueType == 15)) {
                group.valueField.setGroup(group);
            }
            pos[0]++;
            group.setSortDirection(bytes[pos[0]]);
            pos[0] += 2;

            String otherFolderText = readPrefixedString(bytes, pos);
            // The other-folder text is kept only when the sort type is 3, creating the specified
            // order if needed.
            if (group.getSort() == 3) {
                if (group.specifiedOrder == null) {
                    group.specifiedOrder = new SpecifiedOrder();
                }
                group.specifiedOrder.setOtherName(otherFolderText);
            }

            int numGroupedItems = readU16Ref(bytes, pos);
            boolean separateOthers = (readU16Ref(bytes, pos) != 0);
            String otherFolderName = readPrefixedString(bytes, pos);

            // A positive item count creates a BySummaryOrder with N equal to that count. A blank
            // other-folder name becomes "Other", and the other flag is 1 when separate-others is
            // nonzero.
            if (numGroupedItems > 0) {
                group.setBySummaryOrder(new BySummaryOrder());
                if ((otherFolderName == null) || (otherFolderName.length() == 0)) {
                    otherFolderName = "Other";
                }
                group.bySummaryOrder.setOtherName(otherFolderName);
                if (numGroupedItems < 0) {
                    numGroupedItems = 0;
                }
                group.bySummaryOrder.setN(numGroupedItems);
                group.bySummaryOrder.setOther(separateOthers ? 1 : 0);
            }

            // The group field takes the value field, this group and the value field's type.
            group.groupField = (GroupField) readFieldReference(bytes, pos);

            if (group.groupField != null) {
                group.groupField.setField(group.valueField);
                group.groupField.setGroup(group);
                group.groupField.valueType = group.valueField.valueType;
            }
            // One reference and 12 bytes are skipped before the optional tail with name formula,
            // repeat flag, condition, reset and flags.
            readFieldReference(bytes, pos);
            pos[0] += 12;

            if (bytes.length > pos[0]) {
                group.setGroupNameFormula((FormulaField) readFieldReference(bytes, pos));
                group.repeatHeader = readU16Ref(bytes, pos) != 0;
                group.conditionField = readFieldReference(bytes, pos);

                group.resetField = readFieldReference(bytes, pos);
                group.flags = bytes[bytes.length - 1];
            }
        } else {
            if (currentObject instanceof Chart) {
                Chart c = (Chart) currentObject;

                // The field becomes an x-axis source. For a non-summary source, the chart group
                // built for that field receives sort settings, other text and top-N settings as in
                // the group branch. groupIndex returns to 0 and currentGroup points at this group
                // for the specified-order block.
                Field f = readFieldReference(bytes, pos);
                c.addXAxisSource(f);
                if (!(f instanceof SummaryField)) {

                    Group xAxisGroup = c.getGroup(f);

                    groupIndex = 0;
                    if (xAxisGroup != null) {
                        // The sort type is applied only when the chart group has a sourceField,
                        // but its byte is skipped either way.
                        if (xAxisGroup.sourceField != null) {
                            xAxisGroup.setSortType(bytes[pos[0]]);
                        }
                        pos[0]++;
                        xAxisGroup.setSortDirection(bytes[pos[0]]);

                        pos[0] += 2;

                        String otherFolderText = readPrefixedString(bytes, pos);

                        if (xAxisGroup.getSort() == 3) {
                            if (xAxisGroup.specifiedOrder == null) {
                                xAxisGroup.specifiedOrder = new SpecifiedOrder();
                            }
                            xAxisGroup.specifiedOrder.setOtherName(otherFolderText);
                        }

                        currentGroup = xAxisGroup;

                        int numGroupedItems = readU16Ref(bytes, pos);
                        boolean separateOthers = (readU16Ref(bytes, pos) != 0);
                        String otherFolderName = readPrefixedString(bytes, pos);

                        if (numGroupedItems > 0) {
                            xAxisGroup.setBySummaryOrder(new BySummaryOrder());
                            if ((otherFolderName == null) || (otherFolderName.length() == 0)) {
                                otherFolderName = "Other";
                            }
                            xAxisGroup.bySummaryOrder.setOtherName(otherFolderName);
                            if (numGroupedItems < 0) {
                                numGroupedItems = 0;
                            }
                            xAxisGroup.bySummaryOrder.setN(numGroupedItems);
                            xAxisGroup.bySummaryOrder.setOther(separateOthers ? 1 : 0);
                        }
                    }
                }
                // The items vector is created on first use. Of the two references that follow,
                // only the second is added.
                if (c.getItems() == null) {
                    c.setItems(new Vector());
                }

                readFieldReference(bytes, pos);
                f = readFieldReference(bytes, pos);
                if (f != null) {
                    c.getItems().addElement(f);
                }
            } else {
                // The crosstab suppression flags are first taken from fixed distances to the
                // payload end (30 and 34 bytes). The bytes at the cursor positions below overwrite
                // them later.
                if (((Element) currentObject).kind == 51) {
                    ((CrossTabRow) currentObject).setSuppressGroupLabel(bytes[bytes.length - 30] == 1);
                    ((CrossTabRow) currentObject).setSuppressSubTotal(bytes[bytes.length - 34] == 1);
                }
                if (((Element) currentObject).kind == 52) {
                    ((CrossTabColumn) currentObject).suppressGroupLabel = (bytes[bytes.length - 30] == 1);
                    ((CrossTabColumn) currentObject).suppressSubTotal = (bytes[bytes.length - 34] == 1);
                }

                ((Element) currentObject).dataField = readFieldReference(bytes, pos);

                // A fresh Group holds the sort settings for the crosstab data field. Its group
                // field is pointed at that data field.
                Group grp = new Group(report.getEngine());

                if (((Element) currentObject).dataField != null) {
                    ((Element) currentObject).dataField.setGroup(grp);
                }
                grp.setSortType(bytes[pos[0]]);
                pos[0]++;
                grp.setSortDirection(bytes[pos[0]]);
                pos[0] += 2;

                readPrefixedString(bytes, pos);
                pos[0] += 4;

                readPrefixedString(bytes, pos);

                grp.groupField = (GroupField) readFieldReference(bytes, pos);
                if (((Element) currentObject).dataField != null) {
                    grp.groupField.setField(((Element) currentObject).dataField);
                }

                readFieldReference(bytes, pos);
                pos[0] += 5;

                if (((Element) currentObject).kind == 52) {
                    ((CrossTabColumn) currentObject).suppressSubTotal = (bytes[pos[0]] == 1);
                }

                if (((Element) currentObject).kind == 51) {
                    ((CrossTabRow) currentObject).setSuppressSubTotal(bytes[pos[0]] == 1);
                }

                pos[0] += 4;

                if (((Element) currentObject).kind == 52) {
                    ((CrossTabColumn) currentObject).suppressGroupLabel = (bytes[pos[0]] == 1);
                }
                if (((Element) currentObject).kind == 51) {
                    ((CrossTabRow) currentObject).setSuppressGroupLabel(bytes[pos[0]] == 1);
                }

                pos[0] += 3;

                // The name formula and flags are read only when the last payload byte is positive
                // and bytes remain at the cursor.
                if (bytes[bytes.length - 1] > 0) {
                    if (bytes.length > pos[0]) {
                        grp.setGroupNameFormula((FormulaField) readFieldReference(bytes, pos));
                        grp.flags = bytes[bytes.length - 1];
                    }
                }
            }
        }

        readUntilBlock(14566);

        return null;
    }

    /**
     * The payload gives the section count as the i32 at offset 2. Two stream blocks follow: the
     * first is discarded, and the second yields a body. That body's first embedded block is a
     * flags record, and formula references follow it. Sections are then read until 14475 and
     * stored in stream order.
     */
    private Object readArea(byte[] bytes) {
        int[] pos = new int[1];
        int sectionsPos = 0;
        int blocks = readI32(bytes, 2);

        readValue();

        int[] ai = new int[1];
        byte[] converted = (byte[]) readValue();
        byte[] converted2 = (byte[]) readNestedValue(converted, 0, ai);

        // Every block needs at least a four-byte header, so a count above a quarter of the
        // remaining bytes cannot fit. checkCount rejects such a count before the array is
        // allocated.
        checkCount(blocks, (data.length - this.pos) / 4);
        Section[] sectionsValue = new Section[blocks];
        int intValue = readU16(converted2, 0);
        int height = readU16(converted2, 2);
        readU16(converted2, 4);
        // The area type comes from the high bytes of the first two u16 values. Example: 0x0100 and
        // 0x0200 give 1 and 2.
        Area area = new Area(AttributeIds.toAreaType(intValue / 0x100, height / 0x100), report);

        area.sections = sectionsValue;

        // folder and lastInGroup are true when their u16 is zero.
        boolean folder = readU16(converted2, 6) == 0;
        boolean lastInGroup = readU16(converted2, 8) == 0;

        area.setGrowFlags(folder, lastInGroup);
        area.setShrinkFlags(folder, lastInGroup);

        area.canGrow = readU16(converted2, 10) != 0;
        area.canShrink = readU16(converted2, 12) != 0;
        area.hideWhenBlank = readU16(converted2, 14) != 0;
        area.newPageBefore = readU16(converted2, 18) != 0;
        area.newPageAfter = readU16(converted2, 20) != 0;
        area.keepTogether = readU16(converted2, 22) != 0;
        area.setBackColor(readI32(converted2, 24));

        if (converted2.length >= 32) {
            area.spacing = readU16(converted2, 30);
        }

        area.backColorFormula = (FormulaField) readFieldReference(converted, ai);
        readFieldReference(converted, ai);
        ReportReaderSupport.adjustArea(area, report.getEngine());

        area.suppressFormula = (FormulaField) readFieldReference(converted, ai);
        area.newPageBeforeFormula = (FormulaField) readFieldReference(converted, ai);
        area.newPageAfterFormula = (FormulaField) readFieldReference(converted, ai);
        area.repeatFormula = (FormulaField) readFieldReference(converted, ai);
        area.printFormula = (FormulaField) readFieldReference(converted, ai);
        area.keepTogetherFormula = (FormulaField) readFieldReference(converted, ai);
        area.suppressBlankFormula = (FormulaField) readFieldReference(converted, ai);
        area.hideFormula = (FormulaField) readFieldReference(converted, ai);
        if (converted.length > ai[0]) {
            readFieldReference(converted, ai);
        }

        do {
            Object obj = readValueWithId(pos);

            if (obj instanceof Section) {
                sectionsValue[sectionsPos++] = (Section) obj;
            }
        } while (pos[0] != 14475);

        // With a single section, the area counts as empty only if that section is empty too, and
        // the section's grow and shrink flags are ORed into the area's.
        if (area.sections.length == 1) {
            area.emptyFlag = area.emptyFlag && sectionsValue[0].emptyFlag;
            area.canGrow |= sectionsValue[0].canGrow;
            area.canShrink |= sectionsValue[0].canShrink;
        }

        return area;
    }

    /**
     * Sets currentSection for the element constructors. Sections of a subreport whose last
     * subreport element is not on demand get the full paper width. All others get the paper width
     * minus the left and right margins; for example 12240 - 360 - 360 = 11520. After the flags,
     * formulas and height, elements are collected until id+1.
     */
    private Object readSection(byte[] bytes, int id, int type) {
        Section section = currentSection = new Section(type, report);
        int[] pos = new int[1];
        byte[] dimension = (byte[]) readValueFrom(bytes, 0);

        if ((report.reportKind != 0) && (currentSubreport != null) && !currentSubreport.onDemand) {
            section.width = report.reportProperties.getPaperWidth();
        } else {
            section.width = report.reportProperties.getPaperWidth() - report.reportProperties.getMarginLeft()
                    - report.reportProperties.getMarginRight();
        }
        section.height = readI32(dimension, 0);
        id++; // id of the end block
        readValue();
        byte[] converted = (byte[]) readValue();
        int[] ai = new int[1];
        byte[] converted2 = (byte[]) readNestedValue(converted, 0, ai);
        // Flags are single bytes at even offsets 6 to 22 of the record, and the back color is the
        // i32 at offset 23.
        boolean folder = converted2[6] == 0;
        boolean lastInGroup = converted2[8] == 0;

        section.setGrowFlags(folder, lastInGroup);
        section.setShrinkFlags(folder, lastInGroup);
        section.canGrow = converted2[10] != 0;
        section.canShrink = converted2[12] != 0;
        section.hideWhenBlank = converted2[14] != 0;
        section.repeatOnPage = converted2[16] != 0;
        section.newPageBefore = converted2[18] != 0;
        section.newPageAfter = converted2[20] != 0;
        section.keepTogether = converted2[22] != 0;
        section.setBackColor(readI32(converted2, 23));
        section.backColorFormula = (FormulaField) readFieldReference(converted, ai);
        ReportReaderSupport.adjustSection(section, report.getEngine());
        readFieldReference(converted, ai);
        section.suppressFormula = (FormulaField) readFieldReference(converted, ai);
        section.newPageBeforeFormula = (FormulaField) readFieldReference(converted, ai);
        section.newPageAfterFormula = (FormulaField) readFieldReference(converted, ai);
        section.repeatFormula = (FormulaField) readFieldReference(converted, ai);
        section.printFormula = (FormulaField) readFieldReference(converted, ai);
        section.keepTogetherFormula = (FormulaField) readFieldReference(converted, ai);
        section.suppressBlankFormula = (FormulaField) readFieldReference(converted, ai);
        section.hideFormula = (FormulaField) readFieldReference(converted, ai);
        if (converted.length > ai[0]) {
            readFieldReference(converted, ai);
        }
        do {
            Object obj = readValueWithId(pos);

            if (obj instanceof Element) {
                section.addElement((Element) obj);
            }
        } while (pos[0] != id);

        return section;
    }

    /**
     * Becomes currentElement so the following property blocks apply to it. When the stream ends
     * right after this block, the closing loop is skipped; otherwise blocks are consumed through
     * 14496.
     */
    private Object readFieldElement(byte[] bytes) {
        FieldElement element = new FieldElement(report, currentSection);
        currentElement = element;
        element.hasData = true;

        int[] pos = new int[1];

        readNestedValue(bytes, 0, pos);

        element.dataField = readFieldReference(bytes, pos);

        if (data.length == this.pos) {
            return element;
        }
        readUntilBlock(14496);

        return element;
    }

    /**
     * reportId is the i32 after the nested block, and the on-demand flag is the u16 six bytes
     * later. Link and tab labels follow after 8 bytes. currentSubreport is assigned only after the
     * closing block, so it affects sections read later, not the blocks inside.
     */
    private Object readSubreport(byte[] bytes) {
        Subreport element = new Subreport(report, currentSection, false);
        currentElement = element;

        int[] ai = new int[1];
        readNestedValue(bytes, 0, ai);
        element.reportId = readI32(bytes, ai[0]);
        element.onDemand = (readU16(bytes, ai[0] + 6) == 1);
        ai[0] += 8;
        element.onDemandLinkLabel = (FormulaField) readFieldReference(bytes, ai);
        element.onDemandTabLabel = (FormulaField) readFieldReference(bytes, ai);

        readUntilBlock(14500);

        currentSubreport = element;

        return element;
    }

    /**
     * The link count is the u16 at offset 0 of the nested body, and that many link blocks are read
     * from the stream. It casts currentElement to Subreport, so it must come after readSubreport.
     */
    private Object readSubreportLinks(byte[] bytes) {
        byte[] converted = (byte[]) readValueFrom(bytes, 0);
        SubreportLink[] sls = ((Subreport) currentElement).subreportLinks = new SubreportLink[readU16(converted, 0)];

        for (int iv = 0; iv < sls.length; iv++) {
            sls[iv] = (SubreportLink) readValue();
        }

        readUntilBlock(14597);

        return sls;
    }

    /**
     * Reads only its own payload, so it changes no state.
     */
    private Object skipString(byte[] bytes2) {
        readPrefixedString(bytes2, new int[1]);
        return null;
    }

    /**
     * Reads the prompt id and the main field reference. When exactly five bytes remain, the
     * sub-field type and index come from the last four; otherwise the type stays 0 and the index
     * null. Setter failures are only logged, and the link is returned anyway.
     */
    private SubreportLink readSubreportLink(byte[] bytes) {
        SubreportLink l = new SubreportLink((Subreport) currentElement);
        int pos[] = {0};

        int promptId = readU16Ref(bytes, pos);
        Field f = readFieldReference(bytes, pos);
        Integer subindex = null;
        int type = 0;

        if ((bytes.length - pos[0]) == 5) {
            pos[0] = bytes.length - 4;
            type = readU16Ref(bytes, pos);
            subindex = new Integer(readU16Ref(bytes, pos));
        }

        try {
            l.setPromptFieldId(promptId);
            l.setMainField(f, false);
            l.setSubFieldIndex(subindex);
            l.setSubFieldType(mapLinkFieldType(type));
        } catch (Exception e) {
            BaseUtils.warning(e);
        }

        return l;
    }

    /**
     * Maps field kinds 0, 1, 2, 4, 9 and 10 to link field types; every other kind gives -1. For
     * kinds 2 and 4 the codes differ from mapFieldType (12 and 16 here, 11 and 12 there).
     */
    private int mapLinkFieldType(int fieldKind) {
        switch (fieldKind) {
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

    /**
     * After the nested block, 6 bytes are skipped; the orientation and paragraph count follow.
     * Paragraphs are read only when the stream has not ended at this point, followed by blocks
     * through 14502.
     */
    private Object readText(byte[] bytes) {
        int[] pos = new int[1];
        Text element;

        currentElement = element = new Text(report, currentSection);
        readNestedValue(bytes, 0, pos);
        pos[0] += 6;
        element.orientation = readU16Ref(bytes, pos);

        int paragrphs = readU16Ref(bytes, pos);

        element.paragraphs = new Paragraph[paragrphs];
        if (data.length == this.pos) {
            return element;
        }
        readParagraphs(element);
        readUntilBlock(14502);

        return element;
    }

    /**
     * Discards three blocks, then reads one Paragraph block per slot. A part of kind 60 in any
     * paragraph sets hasLineBreak.
     */
    private void readParagraphs(Text element) {
        readValue();
        readValue();
        int pLen = element.paragraphs.length;

        readValue();
        for (int i = 0; i < pLen; i++) {
            Paragraph paragraph = element.paragraphs[i] = (Paragraph) readValue();

            Element[] elements = paragraph.elements;

            for (int jj = 0; jj < elements.length; jj++) {
                if (elements[jj].kind == 60) {
                    element.hasLineBreak = true;
                    break;
                }
            }
        }
    }

    /**
     * Makes the paragraph currentElement while its parts are read, because the part constructors
     * cast currentElement to Paragraph. The previous element comes back after the closing 14529.
     * Indents are i32 at 0, 4 and 8; alignment is the u16 at 11; the tab and part counts are u16
     * at 13 and 15.
     */
    private Object readParagraph(byte[] bytes) {
        Element old = currentElement;
        Paragraph paragraph;

        currentElement = paragraph = new Paragraph((Text) currentElement);
        paragraph.section = currentSection;
        paragraph.setLeftIndent(readI32(bytes, 0));
        paragraph.setRightIndent(readI32(bytes, 4));
        paragraph.setFirstLineIndent(readI32(bytes, 8));
        paragraph.horizontalAlignment = readU16(bytes, 11);

        int tabColumns = readU16(bytes, 13);

        for (int i = 0; i < tabColumns; i++) {
            readValue();  // skip tablist entry
        }

        int partLength = readU16(bytes, 15);

        paragraph.elements = new AbstractFontElement[partLength];

        for (int i = 0; i < partLength; i++) {
            paragraph.elements[i] = (AbstractFontElement) readValue();

        }

        // Byte 17 equal to 1 selects absolute spacing from u16 20; any other value selects
        // relative spacing from u16 18. Each is applied only if the payload is long enough.
        if (bytes.length > 17) {
            if (bytes[17] == 1) {

                if (bytes.length > 20) {
                    paragraph.setLineSpacingAbsolute(readU16(bytes, 20));
                }
            } else {
                if (bytes.length > 18) {
                    paragraph.setLineSpacingRelative(readU16(bytes, 18));
                }
            }
        }

        readUntilBlock(14529);

        currentElement = old;

        return paragraph;
    }

    /**
     * Inner blocks through 14531 are read before the content is decoded, so a font block can set
     * this part's charset first. The content has an i32 length at offset 0 and the text from
     * offset 4.
     */
    private Object readTextPart(byte[] bytes) {
        Element old = currentElement;
        Element part;

        currentElement = part = new TextPart((Paragraph) currentElement, report);
        readUntilBlock(14531);

        part.content = decodeString(bytes, 4, readI32(bytes, 0), currentElement.charset);

        currentElement = old;

        return part;
    }

    /**
     * Its field reference sits at payload offset 0; inner blocks through 14533 apply to the part.
     */
    private Object readFieldPart(byte[] bytes) {
        Element old = currentElement;
        FieldPart part;

        currentElement = part = new FieldPart((Paragraph) currentElement, report);
        part.hasData = true;
        part.dataField = readFieldReference(bytes, new int[]{0});
        readUntilBlock(14533);
        currentElement = old;

        return part;
    }

    /**
     * Id 14508 creates a Box and anything else a Line. The payload's body starts with an element
     * block, followed by the end section index, the end point as variable-length ints and an
     * extend flag. Inner stream blocks up to id+1 then apply position, size and style through
     * currentElement.
     */
    private Object readLineOrBox(byte[] bytes, int id) {
        int[] pos = new int[1];
        AbstractLineElement element;

        if (id == 14508) {
            currentElement = element = new Box(report, currentSection);

        } else {
            currentElement = element = new Line(report, currentSection);
        }

        byte[] data2 = (byte[]) readValueFrom(bytes, 0);

        readNestedValue(data2, 0, pos);
        element.sectionIndex = readU16Ref(data2, pos);
        element.x2 = readVarInt(data2, pos);
        element.y2 = readVarInt(data2, pos);
        element.extendToBottomOfSectionWhenPrinting = (readU16Ref(data2, pos) == 1);
        // This re-reads the body's first block and discards the result.
        readValueFrom(data2, 0);
        pos = new int[1];
        int id2 = id + 1;  // id of the end block

        do {
            readValueWithId(pos);
        } while (pos[0] != id2);

        // A Line whose end x differs from its left, and whose end y differs from its top or whose
        // height is negative, is flattened. It becomes horizontal with height 0 and sectionIndex
        // -99, so readReportOptions gives it no end section. Example: left 0, x2 100, top 10, y2
        // 20 gives y2 10.
        if ((element.kind == 37) && (element.left != element.x2)) {
            if ((element.top != element.y2) || element.height < 0) { // we have a degenerated line
                element.y2 = element.top;
                element.height = 0;
                element.sectionIndex = -99;
            }
        }

        return element;
    }

    /**
     * Becomes currentElement for its property blocks, then consumes blocks through 14512.
     */
    private Object readPicture(byte[] bytes) {
        Picture picture = (Picture) (currentElement = new Picture(report, currentSection));

        readValueFrom(bytes, 0);
        readUntilBlock(14512);

        return picture;
    }

    /**
     * Acts only for picture elements. Cropping comes from u16 values at 0..6, or from i32 values
     * at 16..28 when the payload is longer than 16 bytes. Scaling is stored in tenths of a
     * percent: 1000 becomes 100.0 and then factor 1.0.
     */
    private Object readPictureScale(byte[] bytes) {
        if ((currentElement instanceof Picture) || (currentElement instanceof DatabasePicture)) {
            int lCr = readU16(bytes, 0);
            int tCr = readU16(bytes, 2);
            int rCr = readU16(bytes, 4);
            int bCr = readU16(bytes, 6);
            if (bytes.length > 16) {
                lCr = readI32(bytes, 16);
                tCr = readI32(bytes, 20);
                rCr = readI32(bytes, 24);
                bCr = readI32(bytes, 28);
            }

            double wSr = (readI32(bytes, 8) / 10.0);
            double hSr = (readI32(bytes, 12) / 10.0);

            ((AbstractPictureElement) currentElement).setLeftCropping(lCr);
            ((AbstractPictureElement) currentElement).setTopCropping(tCr);
            ((AbstractPictureElement) currentElement).setRightCropping(rCr);
            ((AbstractPictureElement) currentElement).setBottomCropping(bCr);

            ((AbstractPictureElement) currentElement).setWidthScalingFactor(wSr / 100.0);
            ((AbstractPictureElement) currentElement).setHeightScalingFactor(hSr / 100.0);
        }
        return null;
    }

    /**
     * Sets sizeMode from the u16 at offset 2. It requires currentElement to be a Picture.
     */
    private Object applyPictureCropping(byte[] bytes) {
        ((Picture) currentElement).sizeMode = readU16(bytes, 2);

        return null;
    }

    /**
     * Like readFieldElement, but for a picture bound to a field; it consumes blocks through 14514.
     */
    private Object readDatabasePicture(byte[] bytes) {
        Element element = currentElement = new DatabasePicture(report, currentSection);
        int[] pos = new int[1];

        readNestedValue(bytes, 0, pos);
        element.dataField = readFieldReference(bytes, pos);
        readUntilBlock(14514);

        return element;
    }

    /**
     * Formula references follow the nested block in the payload, and the fixed flags come from the
     * nested body. The body cursor is then reset to offset 10, a string is skipped, and a
     * hyperlink string is read for HyperlinkProperties. A rotation value is read if bytes remain.
     */
    private Object readElementProperties(byte[] bytes) {
        int[] pos = new int[1];
        byte[] converted = (byte[]) readNestedValue(bytes, 0, pos);

        currentElement.printFormula = (FormulaField) readFieldReference(bytes, pos);
        currentElement.tooltipFormula = (FormulaField) readFieldReference(bytes, pos);
        readFieldReference(bytes, pos);
        currentElement.urlFormula = (FormulaField) readFieldReference(bytes, pos);
        currentElement.fontFormula = (FormulaField) readFieldReference(bytes, pos);
        currentElement.sizeFormula = (FormulaField) readFieldReference(bytes, pos);
        currentElement.styleFormula = (FormulaField) readFieldReference(bytes, pos);
        currentElement.colorFormula = (FormulaField) readFieldReference(bytes, pos);

        if (bytes.length > pos[0]) {
            readFieldReference(bytes, pos);
        }

        // The element is printable when this u16 is zero, so the stored flag means the opposite of
        // printable.
        currentElement.printable = (readU16(converted, 0) == 0);
        currentElement.horizontalAlignment = converted[2];

        int canGrow = readU16(converted, 4);

        currentElement.canGrow = (canGrow != 0);

        int canShrink = readU16(converted, 6);

        currentElement.canShrink = (canShrink != 0);
        currentElement.hideDuplicates = (readU16(converted, 8) != 0);
        pos[0] = 10;
        readPrefixedString(converted, pos);
        if (currentElement instanceof HyperlinkProperties) {
            String tipText = readPrefixedString(converted, pos);

            currentElement.setHyperlinkUrl(tipText);
        }
        if (converted.length > pos[0]) {
            int rotation = readU16Ref(converted, pos);

            if (currentElement instanceof TextProperties) {
                ((TextProperties) currentElement).setTextRotation(rotation);
            }
        }

        return null;
    }

    /**
     * Registers the chart with the report. currentObject is swapped to the chart while its inner
     * blocks are read through 14517, so sort, group and order blocks target it, and restored
     * afterwards.
     */
    private Object readChart(byte[] bytes) {
        Chart chart = (Chart) (currentElement = new Chart(currentSection, report.getEngine()));
        // add a new Chart to the list
        report.addChart((Chart) chart);
        readNestedValue(bytes, 0, null);
        Object old = currentObject;

        currentObject = chart;
        readUntilBlock(14517);
        currentObject = old;

        return chart;
    }

    /**
     * Maps a stored field kind to the type code used by report.lookupField. Kinds 2 and 9 both map
     * to 11, and unknown kinds give 0.
     */
    private int mapFieldType(int fieldKind) {
        switch (fieldKind) {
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

    /**
     * The i32 at offset 0 is the number of summary blocks that follow, bounded by checkCount. Each
     * summary holds a placeholder, which is resolved at once, since the report's field lists are
     * complete by now. Payload flags set how each summary is selected and whether its operation
     * becomes 20. Blocks are consumed through 14631.
     */
    private Object readChartSummaryFields(byte[] bytes2) {
        int number = readI32(bytes2, 0);
        checkCount(number, (data.length - pos) / 4);
        Chart chart = (Chart) currentElement;

        chart.setDataType(44);
        chart.summaryFields = new SummaryField[number];
        for (int i = 0; i < number; i++) {
            SummaryField field = chart.summaryFields[i] = (SummaryField) readValueWithId(null);

            InternalErrorField isef = (InternalErrorField) field.getField();

            try {
                field.setField(report.lookupField(false, mapFieldType(isef.kind), isef.getName()));
            } catch (ReportException e) {
                BaseUtils.error(e);
            }

            // A last byte of 1 gives selection 0. Otherwise byte 9 set gives 1, and failing that
            // byte 7 set gives 2. When none apply, the value is left unchanged.
            if (bytes2[bytes2.length - 1] == 1) {
                field.chartFieldSelect = 0;
            } else {
                if (bytes2[9] == 1) {
                    field.chartFieldSelect = 1;
                } else {
                    if (bytes2[7] == 1) {
                        field.chartFieldSelect = 2;
                    }
                }
            }
            // Each summary has its own flag every four bytes from offset 17. Example: summary 2
            // checks byte 25.
            if ((bytes2.length > 17) && (bytes2[17 + i * 4] == 1)) {
                field.operation = 20;
            }

            field.setChartSourceIndex(i);
            chart.summaryFields[i].setSummaryFieldType(3);
        }
        readUntilBlock(14631);

        return chart.summaryFields;
    }

    /**
     * The string at offset 6 is read and dropped. The cursor is then put back to 6 and the same
     * bytes read as a field reference, whose leading name is that string. The double-group flag
     * sits three bytes after the reference.
     */
    private Object readChartXAxis(byte[] bytes) {
        Chart chart = (Chart) currentElement;

        chart.setDataType(43);

        int[] ai = new int[1];

        ai[0] = 6;
        readPrefixedString(bytes, ai).trim();

        ai[0] = 6;
        chart.addXAxisSource(readFieldReference(bytes, ai));

        ai[0] += 3;
        chart.setIsDoubleGroup(bytes[ai[0]] == 2);

        readUntilBlock(14624);

        return null;
    }

    /**
     * Parses chart style, titles and layout bytes in a fixed order. Optional fields depend on the
     * chart type byte, so the offsets after them shift. The older layout stops after the fixed
     * part, while the newer one adds name, auto-text and 3D settings when bytes remain.
     */
    private Object readChartStyle(byte[] bytes) {
        Chart chart = (Chart) currentElement;
        int[] pos = {2};
        boolean olderFormat = false;
        byte type;

        // The older layout is recognised by bytes 1 and 2 being 0x83 and 0xE8. Its type byte is
        // translated through the table below, and unlisted types leave the style alone.
        if ((bytes[1] == (byte) 0x83) && (bytes[2] == (byte) 0xE8)) { // older format
            olderFormat = true;
            type = bytes[0];
            switch (type) {
                case 0:
                    chart.setStyle(0, false);
                    break;
                case 1:
                    chart.setStyle(266, false);
                    break;
                case 2:
                    chart.setStyle(532, false);
                    break;
                case 3:
                    chart.setStyle(798, false);
                    break;
                case 4:
                    chart.setStyle(1064, false);
                    break;
                case 5:
                    chart.setStyle(1330, false);
                    break;
                case 6:
                    chart.setStyle(1596, false);
                    break;
                case 7:
                    chart.setStyle(1862, false);
                    break;
                case 8:
                    chart.setStyle(2129, false);
                    break;
                case 9:
                    chart.setStyle(2394, false);
                    break;
                case 10:
                    chart.setStyle(2660, false);
                    break;
                case 50:
                    chart.setStyle(266, false);
                    break;
                default:
                    break;
            }
            // In the older layout byte 1 is 0x83, whose high bit is set, so the titles always
            // start at offset 3 there.
            if ((bytes[1] & 0x80) > 0) {
                pos[0]++;
            }
        } else {
            type = bytes[0];
            chart.setStyle(readU16(bytes, 0), false);
        }

        chart.setTitle(readPrefixedString(bytes, pos));

        chart.setSubTitle(readPrefixedString(bytes, pos));

        chart.setFootnoteTitle(readPrefixedString(bytes, pos));

        chart.setDataTitle(readPrefixedString(bytes, pos));

        chart.setSeriesTitle(readPrefixedString(bytes, pos));
        chart.setGroupTitle(readPrefixedString(bytes, pos));
        chart.setYAxisTitle(readPrefixedString(bytes, pos));

        chart.setXAxisTitle(readPrefixedString(bytes, pos));
        chart.setZAxisTitle(readPrefixedString(bytes, pos));
        chart.setY2AxisTitle(readPrefixedString(bytes, pos));
        chart.setXAxisSubTitle(readPrefixedString(bytes, pos));
        chart.setYAxisSubTitle(readPrefixedString(bytes, pos));

        chart.setZAxisSubTitle(readPrefixedString(bytes, pos));
        chart.setChartName(readPrefixedString(bytes, pos));
        chart.setLegendTitle(readPrefixedString(bytes, pos));
        chart.setNoteText(readPrefixedString(bytes, pos));

        pos[0]++;
        chart.setShowLegend(bytes[pos[0]++] != 0);

        chart.setLegendPosition(bytes[pos[0]++]);

        // With paper size code 8 and isCCFormat false, legend positions are remapped: 0 to 3, 1 to
        // 4, 2 to 1, and everything else to 0.
        if ((report.reportProperties.getPaperSize() == 8)
                && !report.reportProperties.isCCFormat()) {
            switch (chart.getLegendPosition()) {
                case 0:
                    chart.setLegendPosition(3);
                    break;
                case 1:
                    chart.setLegendPosition(4);
                    break;
                case 2:
                    chart.setLegendPosition(1);
                    break;
                default:
                    chart.setLegendPosition(0);
                    break;
            }
        }

        pos[0]++;
        chart.setHorizontal(bytes[pos[0]++] == 0);
        pos[0]++;

        // Pie size and detach are present only for types 3 and 4, and area style only for 5 and 6.
        if ((type == 3) || (type == 4)) {
            chart.setPieSize(bytes[pos[0]++]);
            chart.setPieDetach(bytes[pos[0]++]);
        }

        chart.setMarkerSize(bytes[pos[0]++]);

        chart.setMarkerShape(false, bytes[pos[0]++]);

        chart.rowCount = bytes[pos[0]++];
        chart.columnCount = bytes[pos[0]++];
        chart.gap = bytes[pos[0]++];

        // Data gridlines follow a nonzero gap, and group gridlines a nonzero rowCount.
        chart.setShowDataGridlines(chart.gap != 0);
        chart.setShowGroupGridlines(chart.rowCount != 0);

        pos[0]++;

        chart.setMinValue(Double.longBitsToDouble(readI64(bytes, pos)));
        chart.setMaxValue(Double.longBitsToDouble(readI64(bytes, pos)));
        pos[0] += 32;
        chart.setGridLineStyle(false, bytes[pos[0]++]);
        pos[0] += 2;

        chart.setAutoRange(bytes[pos[0]++] != 0);

        pos[0] += 2;

        chart.setNodManual(bytes[pos[0]++] != 0);
        pos[0] += 5;

        chart.setNumberOfDivisions(bytes[pos[0]++]);
        pos[0] += 8;
        chart.setUseBlackWhite(bytes[pos[0]++] != 0);

        chart.setBarSize(false, bytes[pos[0]++]);
        chart.setBarGap(false, bytes[pos[0]++]);

        if ((type == 5) || (type == 6)) {
            chart.setAreaStyle(bytes[pos[0]++]);
        }

        pos[0] += 26;

        if (olderFormat) { // nothing more in older format
            return null;
        }

        // The chart name read here replaces the one taken from the title strings.
        chart.setChartName(readPrefixedString(bytes, pos));
        readPrefixedString(bytes, pos);
        pos[0] += 73;

        // The auto-text flags sit at the cursor plus 0, 2, 4, 10 and 12.
        if (pos[0] < bytes.length) {
            chart.setChartTitleAutoText(bytes[pos[0]] == 1);
            chart.setSubTitleAutoText(bytes[pos[0] + 2] == 1);
            chart.setFooterAutoText(bytes[pos[0] + 4] == 1);
            chart.setGroupTitleAutoText(bytes[pos[0] + 10] == 1);
            chart.setDataTitleAutoText(bytes[pos[0] + 12] == 1);
        }

        pos[0] += 17;

        if (pos[0] < bytes.length) {
            chart.setViewingAngle(false, bytes[pos[0]++]);
            pos[0] += 4;
            if (pos[0] < bytes.length) {

                chart.setTransparentBackground(bytes[pos[0]++] != 0);
                chart.setAutoScaleDataAxis(bytes[bytes.length - 5] == 1);
            }
        }

        return null;
    }

    // index of the chart group which is read next
    private int groupIndex = 0;
    /**
     * Crosstab being read. Rows, columns and cells fill its arrays through their position
     * counters, and readElementBounds and readGridLineFormat use it. It stays set after the
     * crosstab ends.
     */
    private CrossTab crossTab;

    /**
     * Reads a u16 count and then that many indexes into the chart's summaries; indexes past the
     * end, or with no summaries at all, are skipped. The chart group at groupIndex gets direction
     * 4 and a BySummaryOrder (type 51, N 0 if new) holding those summaries, and groupIndex is not
     * advanced. A zero count, a non-chart context or a missing group advance groupIndex instead.
     */
    private Object readChartGroupSummary(byte[] bytes) {
        int pos[] = new int[1];

        pos[0] = 0;
        int numberOfGroupSummarys = readU16Ref(bytes, pos);

        if (numberOfGroupSummarys != 0) {
            if ((currentObject != null) && (currentObject instanceof Chart)) {
                Chart chart = (Chart) currentObject;
                Group currentGroup = null;

                currentGroup = chart.getGroup(groupIndex);

                if (currentGroup != null) {
                    currentGroup.setSortDirection(4);
                    BySummaryOrder bySummaryOrder = currentGroup.bySummaryOrder;

                    if (bySummaryOrder == null) {
                        bySummaryOrder = new BySummaryOrder();
                        bySummaryOrder.setSortType(51);
                        bySummaryOrder.setN(0);
                    }


                    for (int i = 0; i < numberOfGroupSummarys; i++) {
                        int summaryIndex = readU16Ref(bytes, pos);

                        if (chart.summaryFields == null || summaryIndex >= chart.summaryFields.length) {
                            continue;
                        }
                        SummaryField field = chart.summaryFields[summaryIndex];
                        field.setGroup(currentGroup);
                        if (field != null) {
                            bySummaryOrder.addSummaryField(field);
                        }
                    }
                    currentGroup.setBySummaryOrder(bySummaryOrder);
                    chart.setGroup(currentGroup, groupIndex);
                } else {
                    groupIndex++;
                }
            } else {
                groupIndex++;
            }
        } else {
            groupIndex++;
        }


        return null;
    }

    /**
     * The font color and formulas come from the payload; the five extra formulas are read only if
     * bytes remain. The next stream block holds the font record: an i32 name length, the UTF-8
     * name, flag bytes, the size, the style flags and the weight. One further block is consumed at
     * the end.
     */
    private Object readFontElement(byte[] bytes) {
        int pos[] = new int[1];
        byte[] converted = (byte[]) readNestedValue(bytes, 0, pos);

        AbstractFontElement element = (AbstractFontElement) currentElement;

        element.fontColor = readI32(converted, 0);
        element.fontColorFormula = (FormulaField) readFieldReference(bytes, pos);

        if (bytes.length > pos[0]) {
            element.fontSizeFormula = (FormulaField) readFieldReference(bytes, pos);
            element.strikeoutFormula = (FormulaField) readFieldReference(bytes, pos);
            element.underlineFormula = (FormulaField) readFieldReference(bytes, pos);
            element.fontStyleFormula = (FormulaField) readFieldReference(bytes, pos);
            element.fontNameFormula = (FormulaField) readFieldReference(bytes, pos);
        }

        byte[] converted2 = (byte[]) readValue();

        int iv = 0;
        int l = readI32(converted2, iv);

        iv += 4;
        element.fontName = decodeUtf8(converted2, iv, l);
        iv += l;

        // The first two flag bytes are ORed together. A high bit in the next byte means one extra
        // byte to skip. The byte after that lands in bits 8..15, which later become the charset.
        int flags = converted2[iv++] | converted2[iv++];

        if ((converted2[iv] & 0x80) > 0) {
            iv++;
        }
        flags |= converted2[iv++] << 8;

        // The size is stored in points and kept in twips by multiplying by 20; 10 becomes 200.
        element.fontSizeTwips = (readU16(converted2, iv) & 0xffff) * 20;
        iv += 2;

        iv++;
        // Italic, underline and strikeout each follow one skipped byte.
        element.italic = converted2[iv++] != 0;
        iv++;
        element.underline = converted2[iv++] != 0;
        iv++;
        element.strikeout = converted2[iv++] != 0;

        // Bold when the weight is at least 700: 400/700 is 0, while 700/700 is 1.
        element.bold = readU16(converted2, iv) / 700 != 0;
        iv += 2;

        element.charset = (flags & 0xff00) >> 8;

        readValue();

        return null;
    }

    /**
     * Reads format blocks from the stream until 14571. For each non-null payload, its first
     * embedded block gives the format record (converted3), and ai2 points at the formula
     * references after it. The block id selects the layout. A default-format block (14577) sets
     * state that later date and number blocks in the same run depend on.
     */
    private Object readValueElementFormats() {
        int[] idOut = new int[1];
        int[] ai = new int[1];
        int[] ai2 = new int[1];
        byte[] converted2 = null, converted3 = null;
        AbstractValueElement element = (AbstractValueElement) currentElement;
        boolean useDefaultFormat = false;

        do {
            converted2 = (byte[]) readValueWithId(idOut);
            // When a block has no payload, converted3 keeps the record from the previous block.
            if (converted2 != null) {
                converted3 = (byte[]) readNestedValue(converted2, 0, ai2);
            }

            switch (idOut[0]) {
                // The indents are i32 at 1, 5 and 9 and apply only to paragraph-capable elements.
                // Precision is u16 13, zero digits byte 15, and byte 16 selects absolute or
                // relative line spacing. Five formula references are skipped; an optional sixth
                // becomes extraFormula.
                case 14587: {
                    int innerIntValue1 = readI32(converted3, 1);
                    int innerIntValue2 = readI32(converted3, 5);
                    int innerIntValue3 = readI32(converted3, 9);

                    if (element instanceof ParagraphProperties) {
                        ((ParagraphProperties) element).setFirstLineIndent(innerIntValue1);
                        ((ParagraphProperties) element).setLeftIndent(innerIntValue2);
                        ((ParagraphProperties) element).setRightIndent(innerIntValue3);
                    }

                    element.precision = readU16(converted3, 13);
                    if (converted3.length > 15) {
                        element.zeroDigits = converted3[15];
                        if (converted3.length > 16) {
                            if (converted3[16] == 1) {
                                int v = readU16(converted3, 19);

                                if (element instanceof ParagraphProperties) {
                                    ((ParagraphProperties) element).setLineSpacingAbsolute(v);
                                }
                            } else {
                                int v = readU16(converted3, 17);

                                if (element instanceof ParagraphProperties) {
                                    ((ParagraphProperties) element).setLineSpacingRelative(v);
                                }
                            }
                        }
                    }

                    readFieldReference(converted2, ai2);
                    readFieldReference(converted2, ai2);
                    readFieldReference(converted2, ai2);
                    readFieldReference(converted2, ai2);
                    readFieldReference(converted2, ai2);

                    if (converted2.length > ai2[0]) {
                        element.extraFormula = (FormulaField) readFieldReference(converted2, ai2);
                    }
                    break;
                }
                // useDefaultFormat controls whether a later date block in this run applies its
                // format type. hasDefaultFormat, together with the hasData reset, steers the next
                // number format in readConditionalFormat.
                case 14577:
                    element.useSystemDefault = (readU16(converted3, 0) != 0);
                    useDefaultFormat = (readU16(converted3, 2) != 0);
                    element.setUseSystemDefaultFormat(useDefaultFormat);
                    element.useSystemFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.hasData = false;
                    hasDefaultFormat = true;
                    break;
                case 14575:
                    element.booleanFormatOutputType = converted3[0];
                    readNestedValue(converted2, 0, ai2);
                    element.booleanFormatOutputTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                    break;
                case 14579:
                    // Nothing, not even the formula references, is read unless one of the first
                    // four bytes is nonzero.
                    if ((converted3[0] != 0) || (converted3[1] != 0) || (converted3[2] != 0) || (converted3[3] != 0)) {
                        // we add the formats only, if something is set
                        element.dateOrder = converted3[0];
                        element.yearType = converted3[1];
                        element.monthType = converted3[2];
                        element.dayType = converted3[3];
                        element.dayOfWeekType = converted3[4];
                        if (useDefaultFormat) {
                            element.setDateFormatType(converted3[5]);
                        }
                        element.dateEraType = converted3[6];
                        element.dateCalendarType = converted3[7];

                        ai[0] = 8;
                        element.datePrefixSeparator = readPrefixedString(converted3, ai);
                        element.dateFirstSeparator = readPrefixedString(converted3, ai);
                        element.dateSecondSeparator = readPrefixedString(converted3, ai);
                        element.dateSuffixSeparator = readPrefixedString(converted3, ai);
                        element.dayOfWeekSeparator = readPrefixedString(converted3, ai);

                        // With more than three bytes left after the separators, two are skipped.
                        // Example: 4 left puts the position at +2 and the enclosure at +3; 2 left
                        // puts them at +0 and +1.
                        int remAream = converted3.length - ai[0];

                        if (remAream > 3) {
                            ai[0] += 2;
                        }
                        element.dayOfWeekPosition = converted3[ai[0]++];
                        if (remAream > 1) {
                            element.dayOfWeekEnclosure = converted3[ai[0]];
                        }

                        element.dateOrderFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.yearTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.monthTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dayTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dayOfWeekTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.setDateFormatTypeFormula((FormulaField) readFieldReference(converted2, ai2));
                        element.dateEraTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dateCalendarTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.datePrefixSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dateFirstSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dateSecondSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dateSuffixSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dayOfWeekSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);
                        element.dayOfWeekPositionFormula = (FormulaField) readFieldReference(converted2, ai2);
                        if (converted2.length > ai2[0]) {
                            element.dayOfWeekEnclosureFormula = (FormulaField) readFieldReference(converted2, ai2);
                        }
                    }
                    break;
                case 14581: {
                    // The body is re-read only to place ai2 after its first block before the two
                    // formula references.
                    readNestedValue(converted2, 0, ai2);
                    element.dateTimeOrderFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.dateTimeSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);

                    element.dateTimeOrder = converted3[0];
                    int separatorLen = readI32(converted3, 1);

                    // The separator has an i32 length at offset 1 and its text from offset 5.
                    element.dateTimeSeparator = decodeUtf8(converted3, 5, separatorLen);
                    break;
                }
                case 14583:

                    element.timeBase = converted3[0];
                    element.amPmOrder = converted3[1];
                    element.hourType = converted3[2];
                    element.minuteType = converted3[3];
                    element.secondType = converted3[4];

                    // The separators and AM/PM strings follow the five single-byte settings,
                    // starting at offset 5.
                    ai[0] = 5;
                    element.hourMinuteSeparator = readPrefixedString(converted3, ai);
                    element.minuteSecondSeparator = readPrefixedString(converted3, ai);
                    element.amString = readPrefixedString(converted3, ai); // symbol string
                    element.pmString = readPrefixedString(converted3, ai); // symbol string

                    element.timeBaseFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.amPmOrderFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.hourTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.minuteTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.secondTypeFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.hourMinuteSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.minuteSecondSeparatorFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.amStringFormula = (FormulaField) readFieldReference(converted2, ai2);
                    element.pmStringFormula = (FormulaField) readFieldReference(converted2, ai2);
                    break;
                case 14585:
                    // Numeric formats are parsed in readConditionalFormat, which also uses the
                    // default-format state from this run.
                    readConditionalFormat(converted3, converted2, ai2, ai);
                    break;
                default:
                    break;
            }
        } while (idOut[0] != 14571);

        return null;
    }

    /**
     * Left and top are the u16 values at 0 and 2.
     */
    private Object applyDataPosition(byte[] bytes) {
        currentElement.left = readU16(bytes, 0);
        currentElement.top = readU16(bytes, 2);

        return null;
    }

    /**
     * Width and height are the i32 values at 0 and 4.
     */
    private Object applyDataSize(byte[] bytes) {
        currentElement.width = readI32(bytes, 0);
        currentElement.height = readI32(bytes, 4);

        return null;
    }

    /**
     * True for a vertical line: zero width with nonzero height, or equal left and x2 with
     * differing top and y2. Example: left 50, x2 50, top 0, y2 100 is degenerate.
     */
    static final boolean isDegenerateLine(Line el) {

        return ((el.width == 0) && (el.height != 0)) || ((el.left - el.x2 == 0) && (el.top - el.y2 != 0));
    }

    /**
     * Style bytes come from the nested body. Vertical lines take their style from byte 0 and other
     * lines from byte 2, with 0 replaced by 1. Boxes use byte 2, and other elements take their
     * four border styles from bytes 0..3. Common flags, width, color, alignment and optional
     * paddings follow, then formula references from the payload.
     */
    private Object readElementStyle(byte[] bytes) {
        int[] ai = new int[1];
        byte[] converted = (byte[]) readNestedValue(bytes, 0, ai);

        if (currentElement.kind == 37) {
            Line line = (Line) currentElement;

            if (isDegenerateLine(line)) {
                line.lineStyle = converted[0];

            } else {
                line.lineStyle = converted[2];

            }
            if (line.lineStyle == 0) {
                line.lineStyle = 1;
            }
        } else {
            if (currentElement.kind == 38) {
                ((Box) currentElement).lineStyle = converted[2];

            } else {
                currentElement.borderTop = converted[0];
                currentElement.borderLeft = converted[1];
                currentElement.borderBottom = converted[2];
                currentElement.borderRight = converted[3];

            }
        }
        int hasBorder = readU16(converted, 4);

        currentElement.hasBorder = (hasBorder != 0);
        int hasShadow = readU16(converted, 6);

        currentElement.hasShadow = (hasShadow != 0);
        int hasbackground = readU16(converted, 8);

        currentElement.hasBackground = (hasbackground != 0);
        currentElement.borderWidth = readI32(converted, 10);
        currentElement.setBackColor(readI32(converted, 14));
        currentElement.alignment = readU16(converted, 20);

        if (converted.length > 26) {
            currentElement.leftPadding = readU16(converted, 26);
        }
        if (converted.length > 28) {
            currentElement.rightPadding = readU16(converted, 28);
        }
        currentElement.borderTopFormula = (FormulaField) readFieldReference(bytes, ai);
        currentElement.borderLeftFormula = (FormulaField) readFieldReference(bytes, ai);
        currentElement.borderBottomFormula = (FormulaField) readFieldReference(bytes, ai);
        currentElement.borderRightFormula = (FormulaField) readFieldReference(bytes, ai);
        currentElement.backColorFormula = (FormulaField) readFieldReference(bytes, ai);
        readFieldReference(bytes, ai);
        currentElement.hasBorderFormula = (FormulaField) readFieldReference(bytes, ai);

        currentElement.alignmentFormula = (FormulaField) readFieldReference(bytes, ai);

        currentElement.hideFormula = (FormulaField) readFieldReference(bytes, ai);
        readFieldReference(bytes, ai);
        readFieldReference(bytes, ai);

        return null;
    }

    /**
     * Big-endian 16-bit read whose high byte stays signed, so results run from -32768 to 32767.
     * Example: 0x01 0x02 gives 258 and 0xFF 0xFF gives -1. Callers that need 0..65535 mask with
     * 0xffff.
     */
    private int readU16(byte[] data2, int pos2) {
        return (data2[pos2 + 1] & 0xff) + (data2[pos2] << 8);
    }

    // a length or count read from the file must fit into the data that is still available
    private static void checkCount(int count, int available) {
        if (count < 0 || count > available) {
            throw new RuntimeException("Invalid length or count:" + count);
        }
    }

    /**
     * Same value as readU16, read at pos[0], and advances the cursor by 2.
     */
    private int readU16Ref(byte[] data2, int[] pos) {
        int pos2 = pos[0];
        int ret = (data2[pos2 + 1] & 0xff) + (data2[pos2] << 8);
        pos[0] += 2;
        return ret;
    }

    /**
     * Big-endian signed 32-bit read. Example: 0x00 0x00 0x01 0x00 gives 256.
     */
    private int readI32(byte[] data2, int pos2) {
        return (data2[pos2 + 3] & 0xff) + ((data2[pos2 + 2] & 0xff) << 8) + ((data2[pos2 + 1] & 0xff) << 16) + (data2[pos2] << 24);
    }

    /**
     * Same value as readI32, read at pos[0], and advances the cursor by 4.
     */
    private int readI32Ref(byte[] data2, int[] pos) {
        int pos2 = pos[0];
        int ret = (data2[pos2 + 3] & 0xff) + ((data2[pos2 + 2] & 0xff) << 8) + ((data2[pos2 + 1] & 0xff) << 16) + (data2[pos2] << 24);

        pos[0] += 4;
        return ret;
    }

    // 2 bytes, or 4 bytes if the highest bit of the first byte is set
    int readVarInt(byte[] data2, int[] pos) {
        // A nonnegative first word is the value itself. Otherwise its low 15 bits form the high
        // half and the next two bytes the low half. Example: 0x80 0x01 0x00 0x02 gives (1<<16)+2 =
        // 65538 and advances by 4.
        int pos2 = pos[0];
        int ret = (data2[pos2 + 1] & 0xff) + (data2[pos2] << 8);

        pos[0] += 2;
        if (ret < 0) {
            ret = ((ret & 0x7FFF) << 16) + ((data2[pos2 + 3] & 0xff) + ((data2[pos2 + 2] & 0xff) << 8));
            pos[0] += 2;
        }
        return ret;
    }

    /**
     * Big-endian 64-bit read that advances by 8. Callers turn the bits into a double with
     * Double.longBitsToDouble.
     */
    private long readI64(byte[] data2, int[] pos) {
        int pos2 = pos[0];

        long ret = (data2[pos2 + 7] & 0xff) + ((data2[pos2 + 6] & 0xff) << 8) + ((data2[pos2 + 5] & 0xff) << 16)
                + (((long) (data2[pos2 + 4] & 0xff)) << 24) + (((long) (data2[pos2 + 3] & 0xff)) << 32) + (((long) (data2[pos2 + 2] & 0xff)) << 40)
                + (((long) (data2[pos2 + 1] & 0xff)) << 48) + (((long) data2[pos2]) << 56);

        pos[0] += 8;
        return ret;
    }

    /**
     * An i32 length followed by that many bytes decoded as UTF-8. Length 0 gives null and advances
     * only past the length.
     */
    private String readPrefixedString(byte[] data2, int[] pos) {

        int l = readI32Ref(data2, pos);
        String s = decodeUtf8(data2, pos[0], l);

        pos[0] += l;
        return s;
    }

    /**
     * Returns null for length 0 and drops one trailing zero byte. It decodes through Codepages
     * with currentElement's charset, falling back to the default charset with a warning if
     * decoding fails.
     */
    private String decodeString(byte[] data2, int p, int l, int encoding) {
        if (l == 0) {
            return null;
        }
        if (data2[p + l - 1] == 0) {
            l--;
        }

        String res;

        try {
            res = Codepages.decode(data2, p, l, currentElement.charset);
        } catch (Throwable ex) {
            res = new String(data2, p, l);
            BaseUtils.warning(ex);
        }

        return res;
    }

    /**
     * Returns null for length 0 and drops one trailing zero byte; the platform default charset is
     * used if UTF-8 decoding fails.
     */
    private String decodeUtf8(byte[] data2, int p, int l) {

        if (l == 0) {
            return null;
        }
        if (data2[p + l - 1] == 0) {
            l--;
        }

        String res;

        try {
            res = new String(data2, p, l, "UTF8");
        } catch (Throwable ex) {
            res = new String(data2, p, l);
        }

        return res;
    }

    /**
     * A day number minus 2440587, times a day in milliseconds, gives the GMT instant. Its year,
     * month and day then build a local java.sql.Date. Example: 2440588 gives 2 January 1970.
     */
    private Date readDate(byte[] data2, int[] pos) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // java Date counts milliseconds in GMT from 0:0:0 1/1/1970
        calendar.setTime(new java.util.Date((readI32Ref(data2, pos) - 2440587L) * 86400000L));

        return new Date(calendar.get(Calendar.YEAR) - 1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Example: 3661 seconds gives 01:01:01.
     */
    private Time readTime(byte[] data2, int[] pos) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // the time is stored as seconds, evaluated in GMT
        calendar.setTime(new java.util.Date(readI32Ref(data2, pos) * 1000L));

        return new Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * A date followed by a time, 8 bytes in all, with nanoseconds 0.
     */
    private Timestamp readTimestamp(byte[] data2, int[] pos) {
        Date date = readDate(data2, pos);
        Time time = readTime(data2, pos);

        return new Timestamp(date.getYear(), date.getMonth(), date.getDate(), time.getHours(), time.getMinutes(),
                time.getSeconds(), 0);
    }

    /**
     * The payload's embedded block must yield the CrossTab created by readCrossTabHeader; it
     * becomes crossTab and currentElement. Grand-total flags are the u16 values at the cursor and
     * 2 after it. Five stream blocks follow and are discarded, blocks through 14522 are consumed,
     * and afterRead completes the crosstab.
     */
    private Object readCrossTab(byte[] bytes) {
        int[] pos = new int[1];
        CrossTab element = crossTab = (CrossTab) readNestedValue(bytes, 0, pos);

        currentElement = element;
        crossTab.setSuppressColumnGrandTotals(readU16(bytes, pos[0]) != 0);
        crossTab.setSuppressRowGrandTotals(readU16(bytes, pos[0] + 2) != 0);

        readValue();
        readValue();
        readValue();
        readValue();
        readValue();
        readUntilBlock(14522);

        element.afterRead();
        return element;
    }

    /**
     * Creates the crosstab and reads its flags and position at fixed steps from the cursor. The
     * column, row and cell counts size the arrays that the later row, column and cell readers
     * fill. Total placement and label indent are read only when enough bytes remain.
     */
    private Object readCrossTabHeader(byte[] bytes) {
        CrossTab element;

        currentElement = element = new CrossTab(report, currentSection);

        int[] pos = new int[1];
        readNestedValue(bytes, 0, pos);
        element.setShowGrid(readU16(bytes, pos[0]) != 0);
        pos[0] += 16;
        element.left = readU16Ref(bytes, pos);
        element.top = readU16Ref(bytes, pos);
        pos[0] += 4;
        element.setRepeatRowLabels(bytes[pos[0]] == 1);
        pos[0] += 2;
        element.setSuppressEmptyColumns(bytes[pos[0]] == 1);
        pos[0] += 2;
        element.setSuppressEmptyRows(bytes[pos[0]] == 1);
        pos[0]++;
        element.columns = new CrossTabColumn[readU16Ref(bytes, pos)];
        element.rows = new CrossTabRow[readU16Ref(bytes, pos)];
        element.cells = new CrossTabCell[readU16Ref(bytes, pos)];
        if (bytes.length >= pos[0] + 4) {
            element.setRowTotalOnTop(readU16Ref(bytes, pos) != 0);
            element.setColumnTotalOnLeft(readU16Ref(bytes, pos) != 0);
        }
        if (bytes.length >= pos[0] + 5) {
            element.indentRowLabel = (readU16Ref(bytes, pos) != 0);
            element.indentRowLabelSize = readI32Ref(bytes, pos);
        }

        return element;
    }

    /**
     * Stores the column at crossTab.columns[columnPos++] and makes it currentObject, so the
     * group-details block in its inner stream sets its dataField and group. The fourth block is a
     * Text label (35), or a field element (36) followed by the label. If the data field's group
     * offers a field for the field element, that field replaces dataField.
     */
    private Object readCrossTabColumn(byte[] bytes) {
        CrossTabColumn element = new CrossTabColumn(report, currentSection);

        element.engine = report.getEngine();
        currentElement = element;

        Object old = currentObject;

        currentObject = element;
        crossTab.columns[crossTab.columnPos++] = element;
        readNestedValue(bytes, 0);
        readValue();
        readValue();
        readValue();
        Element el = (Element) readValue();

        if (el.kind == 35) {
            element.labelText = (Text) el;
        } else {
            if (el.kind == 36) {
                element.fieldElement = (FieldElement) el;
                if (element.dataField.getGroup() != null) {
                    el.dataField.setGroup(element.dataField.getGroup());
                    el.dataField.getGroup().valueField = element.dataField;
                }
                element.labelText = (Text) readValue();
            }
        }

        readUntilBlock(14543);
        currentObject = old;

        Field sf = null;

        if (element.dataField != null && element.dataField.getGroup() != null) {
            sf = element.dataField.getGroup().getFieldFor(element.fieldElement);
        }

        if (sf != null) { // it's possible that two or more crosstabs are
            // referencing to each other when at least one cell
            // value is referencing to another crosstab via
            // summary
            element.dataField = sf;
        }
        return element;
    }

    /**
     * Two-argument form, equivalent to readValueFrom.
     */
    private Object readNestedValue(byte[] bytes, int start) {
        return readValueFrom(bytes, start);
    }

    /**
     * Runs the first block of the payload for its side effects and returns null.
     */
    private Object skipCrossTabBlock(byte[] bytes) {
        readValueFrom(bytes, 0);
        return null;
    }

    /**
     * Mirror of readCrossTabColumn for rows: it stores at crossTab.rows[rowPos++], marks hasData,
     * reads through 14547 and applies the same label and data-field handling.
     */
    private Object readCrossTabRow(byte[] bytes) {
        CrossTabRow element = new CrossTabRow(report, currentSection);

        element.hasData = true;
        element.engine = report.getEngine();
        currentElement = element;
        crossTab.rows[crossTab.rowPos++] = element;
        Object old = currentObject;

        currentObject = element;
        readValueFrom(bytes, 0);
        readValue();
        readValue();
        readValue();
        Element el = (Element) readValue();

        if (el.kind == 35) {
            element.textElement = (Text) el;
        } else {
            if (el.kind == 36) {
                element.fieldElement = (FieldElement) el;
                if (element.dataField.getGroup() != null) {
                    el.dataField.setGroup(element.dataField.getGroup());
                    el.dataField.getGroup().valueField = element.dataField;
                }
                element.textElement = (Text) readValue();
            }
        }
        readUntilBlock(14547);
        currentObject = old;

        Field sf = null;

        if (element.dataField != null && element.dataField.getGroup() != null) {
            sf = element.dataField.getGroup().getFieldFor(element.fieldElement);
        }

        if (sf != null) { // it's possible that two or more crosstabs are
            // referencing to each other when at least one cell
            // value is referencing to another crosstab via
            // summary
            element.dataField = sf;
        }

        return element;
    }

    /**
     * Runs the first block of the payload for its side effects and returns null.
     */
    private Object skipCrossTabRowBlock(byte[] bytes) {
        readValueFrom(bytes, 0);
        return null;
    }

    /**
     * The payload's embedded block yields the cell from readCrossTabCellHeader, stored at
     * crossTab.cells[cellPos++]. One block is discarded. crossTabCellCount field elements are then
     * read, using the count from the last size block read so far. The first element's summary is
     * tagged with crossTab, which makes readReportOptions remove it from the report list.
     */
    private Object readCrossTabCell(byte[] bytes) {
        CrossTabCell element = (CrossTabCell) readValueFrom(bytes, 0);

        currentElement = element;
        crossTab.cells[crossTab.cellPos++] = element;
        readValue();
        int extraDataFields = crossTabCellCount;

        for (int i = 0; i < extraDataFields; i++) {

            FieldElement field = (FieldElement) readValue();

            field.cell = element;
            element.addFieldElement(field);
        }

        SummaryField summary = (SummaryField) element.getFieldElement(0).dataField;
        summary.extraValue = crossTab;

        readUntilBlock(14552);

        return element;
    }

    /**
     * Reads u16 values at 2 and 6 (row and column index), 8..14 (bounds) and 16, 18 (spans). It
     * creates the cell bound to the current crosstab.
     */
    private Object readCrossTabCellHeader(byte[] bytes) {
        CrossTabCell element;

        currentElement = element = new CrossTabCell(report, currentSection, crossTab);

        element.rowIndex = readU16(bytes, 2);
        element.columnIndex = readU16(bytes, 6);
        currentElement.left = readU16(bytes, 8);
        currentElement.top = readU16(bytes, 10);
        currentElement.width = readU16(bytes, 12);
        currentElement.height = readU16(bytes, 14);
        element.rowSpan = readU16(bytes, 16);
        element.columnSpan = readU16(bytes, 18);

        return element;
    }

    /**
     * Reads cell width and height from u16 2 and 6. The u16 at 8 sets how many field elements the
     * next readCrossTabCell attaches.
     */
    private Object readCrossTabCellSize(byte[] bytes) {
        CrossTabCell element = (CrossTabCell) currentElement;

        element.cellWidth = readU16(bytes, 2);
        element.cellHeight = readU16(bytes, 6);

        crossTabCellCount = readU16(bytes, 8);

        return null;
    }

    /**
     * The embedded block must yield the Text; its paragraphs follow in the stream, then blocks
     * through 14504.
     */
    private Object readTextBlock(byte[] bytes) {
        Text text = (Text) readValueFrom(bytes, 0);

        readParagraphs(text);
        readUntilBlock(14504);

        return text;
    }

    /**
     * Returns the element from the embedded block after consuming blocks through 14498.
     */
    private Object readElementBlock(byte[] bytes) {
        Element result = (Element) readValueFrom(bytes, 0);

        readUntilBlock(14498);

        return result;
    }

    /**
     * The back color is the i32 at 0, followed by four u16 edge values. Once a crosstab has been
     * read, its left and top replace the element's own as base. Rows (51) take top from the fourth
     * value and width as third minus base; other elements take left from the third value and
     * height as fourth minus base. Example: a row with base left 100 and third value 500 gets
     * width 400.
     */
    private Object readElementBounds(byte[] bytes) {
        int backColor = readI32(bytes, 0);

        currentElement.setBackColor(backColor);

        int left = readU16(bytes, 4);
        int top = readU16(bytes, 6);
        int right = readU16(bytes, 8);
        int bottom = readU16(bytes, 10);

        int newLeft = currentElement.left;
        int newTop = currentElement.top;

        if (crossTab != null) {
            newLeft = crossTab.left;
            newTop = crossTab.top;
        }

        if (currentElement.kind == 51) {
            currentElement.left = newLeft;
            currentElement.top = bottom;
            currentElement.width = right - newLeft;
            currentElement.height = top;
        } else {
            currentElement.left = right;
            currentElement.top = newTop;
            currentElement.width = left;
            currentElement.height = bottom - newTop;
        }

        String s = "";

        // Only payloads longer than 32 bytes carry a caption, starting at offset 27; shorter ones
        // get "".
        if (bytes.length > 32) {
            int[] pos = new int[1];

            pos[0] = 27;

            s = readPrefixedString(bytes, pos);
        }
        currentElement.caption = s;

        return null;
    }

    /**
     * Reads the header label and value as i32-prefixed strings; if both are empty, the label
     * becomes "User-Defined Label". Four i32 dimensions follow. showFooter is true when the next
     * u16 is zero, and showHeader comes from the byte after it.
     */
    private Object readReportLabels(byte[] bytes) {
        int offset = 0;
        int len = readI32(bytes, offset);

        offset += 4;

        report.reportProperties.headerLabel = decodeUtf8(bytes, offset, len);

        int offset2 = offset + len;
        int len2 = readI32(bytes, offset2);

        offset2 += 4;

        report.reportProperties.headerValue = decodeUtf8(bytes, offset2, len2);

        if ((report.reportProperties.headerLabel == null || report.reportProperties.headerLabel.length() == 0)
                && (report.reportProperties.headerValue == null || report.reportProperties.headerValue.length() == 0)) {
            report.reportProperties.headerLabel = "User-Defined Label";
        }

        int offset3 = offset2 + len2;

        report.reportProperties.labelWidth = readI32(bytes, offset3);
        offset3 += 4;
        report.reportProperties.labelHeight = readI32(bytes, offset3);
        offset3 += 4;
        report.reportProperties.horizontalGap = readI32(bytes, offset3);
        offset3 += 4;
        report.reportProperties.verticalGap = readI32(bytes, offset3);
        offset3 += 4;

        report.reportProperties.showFooter = false;
        if (readU16(bytes, offset3) == 0) {
            report.reportProperties.showFooter = true;
        }
        offset3 += 2;
        report.reportProperties.showHeader = (bytes[offset3] != 0);

        return null;
    }

    /**
     * Dispatches one block, then consumes blocks through 14441.
     */
    private Object readWrappedBlock(byte[] bytes) {
        readValue();
        readUntilBlock(14441);

        return null;
    }

    private Object readReportInfo(byte[] bytes) {
        int[] ai = new int[1];

        // the report information strings are skipped
        readPrefixedString(bytes, ai);
        // All reads here work on the payload only and their results are discarded, so no state
        // changes.
        ai[0] += 4;

        readPrefixedString(bytes, ai);

        readPrefixedString(bytes, ai);

        readPrefixedString(bytes, ai);

        ai[0] += 4;
        readPrefixedString(bytes, ai);

        return null;
    }

    /**
     * Returns the embedded block's value; the string that follows it is read and dropped.
     */
    private Object readWrappedValue(byte[] bytes) {
        int[] ai = new int[1];
        Object ret = readNestedValue(bytes, 0, ai);

        readPrefixedString(bytes, ai);
        return ret;
    }

    /**
     * Returns the value of the first embedded block; the end offset is not used.
     */
    private Object readRawBlock(byte[] bytes) {
        return readNestedValue(bytes, 0, new int[1]);
    }

    private Object readRawBlockAlt(byte[] bytes) {
        return readNestedValue(bytes, 0, new int[1]);
    }

    private Object readRawBlockSecond(byte[] bytes) {
        return readNestedValue(bytes, 0, new int[1]);
    }

    /**
     * Returns the embedded block's value after consuming blocks through 14549.
     */
    private Object readWrappedOrderBlock(byte[] bytes) {
        Object ret = readNestedValue(bytes, 0, new int[1]);

        readUntilBlock(14549);

        return ret;
    }

    /**
     * Reads only its payload, then consumes blocks through 14558.
     */
    private Object readFormatBlock(byte[] bytes) {
        int[] pos = new int[1];

        readPrefixedString(bytes, pos);
        pos[0]++;
        readU16Ref(bytes, pos);

        readUntilBlock(14558);

        return null;
    }

    /**
     * Handles both 14561 and 14669: one stream block is dispatched, then blocks through 14562.
     */
    private Object readFormatFlag(byte[] bytes) {
        readPrefixedString(bytes, new int[1]);

        readValue();

        readUntilBlock(14562);

        return null;
    }

    /**
     * A u16 count, then that many prefixed strings, each followed by one skipped byte.
     */
    private Object readStringArray(byte[] bytes) {
        int[] idx = new int[1];
        int arraySize = readU16Ref(bytes, idx);
        String[] result = new String[arraySize];
        for (int i = 0; i < arraySize; i++) {
            result[i] = readPrefixedString(bytes, idx);
            idx[0]++;
        }
        return result;
    }

    /**
     * Reads two strings from its payload and stores nothing.
     */
    private Object readBorderSpec(byte[] bytes) {
        int[] pos = new int[1];

        readPrefixedString(bytes, pos);
        pos[0] += 5;
        readPrefixedString(bytes, pos);

        return null;
    }

    /**
     * Reads one u16 from its payload and stores nothing.
     */
    private Object skipFlagBlock(byte[] bytes2) {
        int[] pos = new int[1];
        pos[0] = 0;
        readU16Ref(bytes2, pos);
        return null;
    }

    /**
     * Reads width (u16 at 2), style byte, color (i32) and an enable flag. Any value other than 1
     * sets style 0. The format is applied to the current crosstab when there is one.
     */
    private Object readGridLineFormat(byte[] bytes2) {
        CrossTabGridLineFormat format = new CrossTabGridLineFormat();
        int[] pos = new int[1];
        pos[0] = 2;
        format.width = readU16Ref(bytes2, pos);
        format.style = bytes2[pos[0]];
        pos[0] += 1;
        format.color = readI32Ref(bytes2, pos);
        int enableGridLine = readU16Ref(bytes2, pos);
        if (enableGridLine != 1) //the gridline are disabled.
        {
            format.style = 0; // no gridlines
        }
        if (crossTab != null) {
            format.applyTo(crossTab);
        }
        return null;
    }

    /**
     * Returns the embedded block's value. The rest of its payload is read and dropped, then blocks
     * are consumed through 14663.
     */
    private Object readWrappedOrder(byte[] bytes2) {
        int[] pos = new int[1];
        Object ret = readNestedValue(bytes2, 0, pos);
        pos[0] += 1;
        readI32Ref(bytes2, pos);
        readI32Ref(bytes2, pos);
        pos[0] += 6;
        readI32Ref(bytes2, pos);
        readUntilBlock(14663);
        return ret;
    }

    /**
     * Reuses the specified order of the current group, or of the chart's currentGroup, or creates
     * a new one. A leading byte gives the other type and a u16 the number of item blocks, each a
     * string pair from readStringPair. The order is stored back on the group or chart group; in
     * any other context it is only returned.
     */
    private Object readSpecifiedOrder(byte[] bytes) {
        int[] pos = new int[1];
        SpecifiedOrder order = null;
        if (currentObject instanceof Group) {
            if (((Group) currentObject).specifiedOrder != null) {
                order = ((Group) currentObject).specifiedOrder;
            }
        } else {
            if (currentObject instanceof Chart) {
                if (currentGroup != null && currentGroup.specifiedOrder != null) {
                    order = currentGroup.specifiedOrder;
                }
            }
        }
        if (order == null) {
            order = new SpecifiedOrder();
        }
        order.setEngine(report.getEngine());
        byte orderedOthers = 0;
        orderedOthers = bytes[pos[0]];
        order.setOtherType(orderedOthers);
        pos[0]++;

        String[] v;
        int specifiedItems = readU16Ref(bytes, pos);

        for (int ii = 0; ii < specifiedItems; ++ii) {
            v = (String[]) readValue();  // string pair
            try {
                // A pair the order rejects is logged and skipped.
                order.add(v[0], v[1]);
            } catch (ReportException e) {
                BaseUtils.debug(e);
            }
        }
        if (currentObject != null) {
            if (currentObject instanceof Group) {
                ((Group) currentObject).specifiedOrder = order;
            } else {
                if (currentObject instanceof Chart) {
                    if (currentGroup != null) {
                        currentGroup.specifiedOrder = order;
                    }
                }
            }
        }
        readUntilBlock(14568);
        return order;
    }

    /**
     * Two consecutive prefixed strings returned as a two-element array.
     */
    private Object readStringPair(byte[] bytes) {
        int pos[] = new int[1];
        String[] pair = new String[2];

        pair[0] = readPrefixedString(bytes, pos);
        pair[1] = readPrefixedString(bytes, pos);

        return pair;
    }

    // number format block of a default format; the separators ",", "." and "$" and the zero value text
    // "<Default Format>" are stored as length-prefixed strings
    private static final byte[] DEFAULT_FORMAT_LEADING = new byte[]{0, 0, 1, 0, 1, 0, 1, 0, 2, 9, 0, 0, 0, 0, 0, 0,
            0, 2, 44, 0, 0, 0, 0, 2, 46, 0, 0, 0, 0, 2, 36, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 17, 60, 68, 101, 102, 97,
            117, 108, 116, 32, 70, 111, 114, 109, 97, 116, 62, 0};
    // repeated trailer of a block without formulas
    private static final byte[] DEFAULT_FORMAT_TRAILER = new byte[]{
            0x00, 0x00, 0x00, 0x01,
            0x00, 0x00, (byte) 0xff, (byte) 0xff
    };
    /**
     * Number of field elements in the next crosstab cell, set by readCrossTabCellSize and used by
     * readCrossTabCell.
     */
    private int crossTabCellCount;
    /**
     * True after a default-format block (14577) until the next number format has been handled.
     * readConditionalFormat reads it and then clears it.
     */
    private boolean hasDefaultFormat;

    /**
     * Applies a number format record to the current value element. The record counts as default
     * only if it matches DEFAULT_FORMAT_LEADING byte for byte and every 8-byte chunk left in the
     * block matches DEFAULT_FORMAT_TRAILER. A non-default record is always applied. A default one
     * is applied only when no default-format block came before it and the element has no data yet.
     */
    private void readConditionalFormat(byte[] format, byte[] block, int[] blockPos, int[] formatPos) {
        boolean defaultProperty = true;

        for (int i = 0; i < format.length; i++) {
            if (format[i] != DEFAULT_FORMAT_LEADING[i]) {
                defaultProperty = false;
                break;
            }
        }

        // Only whole chunks are compared. Example: 20 bytes left give 2 chunks, and the last 4
        // bytes are ignored.
        int trailerArray = (block.length - blockPos[0]) / 8;

        for (int i = 0; i < trailerArray; i++) {
            int trailerStart = i * 8 + blockPos[0];

            for (int i2 = 0; i2 < 8; i2++) {
                if (block[i2 + trailerStart] != DEFAULT_FORMAT_TRAILER[i2]) {
                    defaultProperty = false;
                }
            }
        }

        if (!defaultProperty
                || (defaultProperty && !hasDefaultFormat && !currentElement.hasData)) {
            AbstractValueElement element = (AbstractValueElement) currentElement;

            // Single-byte settings sit at offsets 1..13. The separator and currency strings start
            // at 14, followed by the clipping, sign and zero-value fields if the record is long
            // enough.
            element.suppressIfZero = (format[1] != 0);
            element.negativeType = format[2];
            element.useThousandSeparators = (format[4] != 0);
            element.useLeadingZero = (format[6] != 0);
            element.nDecimalPlaces = format[8];
            element.roundingType = format[9];
            element.currencySymbolType = format[10];
            element.useOneCurrencySymbolPerPage = (format[12] != 0);
            element.currencyPosition = format[13];

            formatPos[0] = 14;
            element.thousandsSeparatorSymbol = readPrefixedString(format, formatPos); // symbol string
            element.decimalSeparatorSymbol = readPrefixedString(format, formatPos); // symbol string
            element.currencySymbol = readPrefixedString(format, formatPos); // symbol string
            formatPos[0]++;
            if (format.length > formatPos[0]) {
                element.allowFieldClipping = format[formatPos[0]] != 0;
            }
            formatPos[0] += 4;

            element.reverseSignForDisplay = false;
            if (format.length > formatPos[0]) {
                element.reverseSignForDisplay = format[formatPos[0]] != 0;
            }

            formatPos[0]++;
            // A zero-value text equal to "<Default Format>", whether read or kept as the default,
            // becomes null.
            element.zeroValueString = "<Default Format>";

            if (formatPos[0] < format.length) {
                element.zeroValueString = readPrefixedString(format, formatPos);
            }
            if (element.zeroValueString.equals("<Default Format>")) {
                element.zeroValueString = null;
            }
            element.suppressIfZeroFormula = (FormulaField) readFieldReference(block, blockPos);
            element.negativeTypeFormula = (FormulaField) readFieldReference(block, blockPos);
            element.useThousandSeparatorsFormula = (FormulaField) readFieldReference(block, blockPos);
            element.useLeadingZeroFormula = (FormulaField) readFieldReference(block, blockPos);
            element.nDecimalPlacesFormula = (FormulaField) readFieldReference(block, blockPos);
            element.roundingTypeFormula = (FormulaField) readFieldReference(block, blockPos);
            element.currencySymbolTypeFormula = (FormulaField) readFieldReference(block, blockPos);
            element.useOneCurrencySymbolPerPageFormula = (FormulaField) readFieldReference(block, blockPos);
            element.currencyPositionFormula = (FormulaField) readFieldReference(block, blockPos);
            element.thousandsSeparatorSymbolFormula = (FormulaField) readFieldReference(block, blockPos);
            element.decimalSeparatorSymbolFormula = (FormulaField) readFieldReference(block, blockPos);
            element.currencySymbolFormula = (FormulaField) readFieldReference(block, blockPos);
            element.allowFieldClippingFormula = (FormulaField) readFieldReference(block, blockPos);
            element.zeroValueFormula = null;
            if (block.length > blockPos[0]) {
                element.zeroValueFormula = (FormulaField) readFieldReference(block, blockPos);
            }
            // hasData marks the element's format as set, so a later default record for it is
            // skipped.
            element.hasData = true;
        }

        // The flag is cleared whether or not the record was applied, so a default-format block
        // affects only the next number format.
        hasDefaultFormat = false;
    }

}
