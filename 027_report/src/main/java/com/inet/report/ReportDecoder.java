/*
 * Decodes a binary report definition into the report model held by a ReportContext. The
 * constructor walks a byte array record by record, and each record's type selects a reader that
 * builds fields, groups, areas, sections, elements, charts or cross-tabs; unknown types are
 * skipped. Payloads are XOR-coded and often hold further records, which parseNestedTracked reads
 * by pointing the shared buffer and cursor at the payload and restoring them afterwards. Readers
 * share context through fields such as currentElement, currentSection, currentOwner and
 * currentCrossTab: a container reader sets them, then readUntil pulls in its child records, and
 * the child readers write into whatever those fields point at. Field references resolve by kind
 * and index against the arrays that readFieldDefinitions fills, so those arrays must already be
 * filled when referencing records are read; hexDump and its helpers print a buffer for inspection.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectMap;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * All decoding runs inside the constructor, and the instance fields are mutable cursor and context
 * state that record readers change as they go, so one instance must not be shared between threads.
 */
final class ReportDecoder
{
    /**
     * Buffer currently being read; parseNestedTracked points it at a payload for the duration of
     * one nested record and puts the outer buffer back before returning.
     */
    private byte[] data;
    /**
     * Read offset into data; each reader moves it past exactly the bytes it consumes, and
     * readUntil relies on it landing on the next record header.
     */
    private int position;
    /**
     * Object that group-condition, sort and specified-order records apply to: a Group set by
     * readGroup, a Chart during readChart, or a cross-tab row or column; readChart and the
     * cross-tab row and column readers restore the previous value afterwards.
     */
    private Object currentOwner;
    /**
     * Chart group matched by the last chart group-condition record; readSpecifiedOrder reuses and
     * stores its specified order when the owner is a Chart.
     */
    private Group currentChartGroup;
    private ReportContext report;
    /**
     * Element that position, size, border, font, common-property and value-format records write
     * into; set by each element reader, and temporarily replaced by the paragraph, text-part and
     * field-part readers, which restore it.
     */
    private Element currentElement;
    /**
     * Section that new elements are created in; set by readSection before its element records are
     * read.
     */
    private Section currentSection;
    /**
     * Field most recently created by a field reader; readFormulaText stores the decoded value type
     * on it, so that record must come inside the record that created the field.
     */
    private Field currentField;
    /**
     * Last subreport element read; readSection checks its onDemand flag when choosing a section
     * width inside a nested report.
     */
    private Subreport currentSubreport;
    /**
     * Number of summary fields listed first in the field definitions; lookupField adds it to kind
     * 9 indexes so those reach the extra summaries stored right after them.
     */
    private int summaryCount;
    /**
     * Number of extra summary fields, stored in the slots directly after the first summaryCount
     * entries.
     */
    private int extraSummaryCount;
    /**
     * Index of the chart group that the next chart sort or sort-order record updates; a chart
     * group-condition record for a non-summary field resets it to 0.
     */
    private int chartGroupIndex = 0;
    private CrossTab currentCrossTab;
    /**
     * Set when a value-format block carried a common-format record; readDateTimeFormat reads it
     * and clears it for the next element.
     */
    private boolean commonFormatRead;
    /**
     * Byte image that readDateTimeFormat compares a date-format values block against, byte for
     * byte, to tell whether the block holds only built-in settings.
     */
    private static final byte[] DEFAULT_DATE_FORMAT =
    {
        0, 0, 1, 0, 1, 0, 1, 0, 2, 9,
        0, 0, 0, 0, 0, 0, 0, 2, 44, 0,
        0, 0, 0, 2, 46, 0, 0, 0, 0, 2,
        36, 0, 0, 1, 0, 0, 0, 0, 0, 0,
        0, 17, 60, 68, 101, 102, 97, 117, 108, 116,
        32, 70, 111, 114, 109, 97, 116, 62, 0
    };
    /**
     * Eight-byte pattern that readDateTimeFormat compares each formula reference entry against; a
     * block whose entries all match counts as carrying no formulas.
     */
    private static final byte[] EMPTY_FORMULA_ENTRY =
    {
        0, 0, 0, 1, 0, 0, -1, -1
    };
    /**
     * Number of field elements in each cross-tab cell, set by readCellFieldCount and used by every
     * following readCrossTabCell call.
     */
    private int cellFieldCount;

    /**
     * Formats a byte as two upper-case hex digits: the high nibble is (value & 240) / 16 and the
     * low one value & 15, and digits 10 to 15 become character 55 + digit, that is 'A' to 'F'.
     * Example: -1 masks to 255, both nibbles are 15, giving "FF"; 60 gives "3C".
     */
    private static String toHex(byte value)
    {
        int digit;
        String text = ((digit = (value & 240) / 16) < 10) ? String.valueOf(digit) : ("" + (char)(55 + digit));
        return ((digit = value & 15) < 10) ? (text + String.valueOf(digit)) : (text + (char)(55 + digit));
    }

    /**
     * Prints one dump row: count bytes as hex, padding up to the width of 16 bytes so the text
     * column lines up, then the same bytes as text. Bytes below 32 are overwritten with 46, a dot,
     * in the given array before printing, which is why hexDump passes a copy.
     */
    private static void printHexLine(byte[] bytes, int start, int count)
    {
        int index;

        for (index = start; index < start + count; ++index)
        {
            System.out.print(toHex(bytes[index]) + " ");

            if (bytes[index] < 32)
            {
                bytes[index] = 46;
            }
        }

        // Pads a short final row with three spaces per missing byte, matching the "XX " width of
        // each hex cell.
        for (; index < start + 16; ++index)
        {
            System.out.print("   ");
        }

        System.out.println(new String(bytes, start, count));
    }

    /**
     * Writes a hex dump of count bytes from start to standard output in rows of 16, each prefixed
     * with the row offset as four hex digits built from its two low bytes. The caller's array
     * stays unchanged because the row printer only alters a full copy.
     */
    static void hexDump(byte[] bytes, int start, int count)
    {
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        int end = count + start;

        for (int line = start; line < end; line += 16)
        {
            System.out.print(toHex((byte)(line >> 8)) + toHex((byte)line) + "  ");
            // The last row gets only the bytes left; for example start 0 and count 40 print rows
            // of 16, 16 and 8 bytes.
            printHexLine(copy, line, end - line > 16 ? 16 : end - line);
        }

        System.out.println();
    }

    /**
     * Decodes top-level records from start for as long as more than four bytes remain after the
     * cursor, since a record needs at least its four header bytes; readers reached from this loop
     * consume their own child records. Afterwards the engine and special fields are initialized,
     * database fields linked to a parent are dropped, and group fields without a complete group
     * are removed.
     */
    ReportDecoder(ReportContext context, byte[] bytes, int start)
    {
        this.report = context;
        this.data = bytes;
        this.position = start;

        while (this.position + 4 < this.data.length)
        {
            this.readRecord();
        }

        // The removals below inspect parent links and group areas that record readers set while
        // decoding, so they run only after the loop.
        RDC.initializeEngine(context);
        RDC.initializeSpecialFields(context.getEngine());
        removeLinkedDatabaseFields(context);
        removeOrphanGroupFields(context);
    }

    /**
     * Removes every group field whose group is missing or lacks a header or footer area, shrinking
     * the array around the removed slot and stepping the index back so the entry shifted into that
     * slot is checked too. Example: [A, B, C] with B orphaned becomes [A, C] at index 1, and C is
     * tested next. A null array is left untouched.
     */
    private static void removeOrphanGroupFields(ReportContext context)
    {
        if (context.groupFields != null)
        {
            for (int index = 0; index < context.groupFields.length; ++index)
            {
                GroupField field;

                if ((field = context.groupFields[index]).getGroup() == null || field.getGroup().headerArea == null || field.getGroup().footerArea == null)
                {
                    // The only remaining entry is orphaned, so the result is an empty array and
                    // the loop ends.
                    if (context.groupFields.length == 1)
                    {
                        context.groupFields = new GroupField[0];
                        break;
                    }

                    GroupField[] remaining;
                    // Copies the entries before index into the shorter array; the next call copies
                    // those after it one slot further left.
                    System.arraycopy(context.groupFields, 0, remaining = new GroupField[context.groupFields.length - 1], 0, index);
                    System.arraycopy(context.groupFields, index + 1, remaining, index, remaining.length - index);
                    context.groupFields = remaining;
                    // Compensates for the loop increment so the entry now at this index is checked
                    // as well.
                    --index;
                }
            }
        }
    }

    /**
     * Rebuilds the database field list keeping only fields without a parentField; fields that
     * resolveTableField linked to an SQL or summary field are dropped, while during decoding
     * lookupField had already returned the parent in their place.
     */
    static void removeLinkedDatabaseFields(ReportContext context)
    {
        DatabaseFieldList fields = new DatabaseFieldList();

        for (int index = 0; index < context.databaseFields.size(); ++index)
        {
            DatabaseField field;

            if ((field = context.databaseFields.getField(index)).parentField == null)
            {
                fields.add(field);
            }
        }

        context.databaseFields = fields;
    }

    /**
     * Reads and dispatches the next record in the current buffer without reporting its type.
     */
    private Object readRecord()
    {
        return this.readRecordWithType(null);
    }

    // A record starts with a type byte, a key byte and two reserved bytes; the top two bits of the
    // type byte give the width of the length field, and the payload is XOR-coded with the key byte.
    private Object readRecordWithType(int[] recordType)
    {
        // Example header: type byte 120 with key 1 gives header & 192 = 64, so one length byte
        // follows, and the record type is ((120 & 63) << 8) + 1 = 56 * 256 + 1 = 14337. The same
        // key decodes every payload byte.
        byte header = this.data[this.position++];
        byte key = this.data[this.position++];
        // The two bytes after the key are not read by this decoder.
        this.position += 2;
        int length;

        switch (header & 192)
        {
            case 0:
                length = 0;
                break;

            // A one-byte length is masked to the range 0 to 255.
            case 64:
                length = this.data[this.position++] & 255;
                break;

            // A two-byte length is masked to 0 to 65535, since readShort sign-extends its high
            // byte.
            case 128:
                length = readShort(this.data, this.position) & 65535;
                this.position += 2;
                break;

            // A four-byte length can come out negative, which the check below rejects.
            case 192:
                length = readInt(this.data, this.position);
                this.position += 4;
                break;

            default:
                throw new RuntimeException("Unknown Block Coding:" + header + " " + key);
        }

        // Rejects lengths running past the buffer end before any payload byte is read, so a
        // corrupt length fails with this message rather than an index error deep inside a reader.
        if (length < 0 || length > this.data.length - this.position)
        {
            throw new RuntimeException("Invalid Block Length:" + length);
        }

        // Payload bytes are copied out and decoded; the cursor now sits on the next record header,
        // which child readers start from.
        byte[] payload = this.readBytes(length, key);
        int type = ((header & 63) << 8) + (key & 255);

        // Callers such as readUntil pass a one-element array to learn which record type was just
        // read.
        if (recordType != null)
        {
            recordType[0] = type;
        }

        // Readers return the built object, the raw payload for an enclosing reader to parse, or
        // null; types that return null without work are end markers that readUntil and the parent
        // loops stop on.
        switch (type)
        {
            // This record and 14341 apply the configured default paper size when their payload
            // begins with a zero short, then consume records through their end markers.
            case 14337:
                this.applyDefaultPaperSize(payload);
                this.readUntil(14338);
                return null;

            case 14338:
                return null;

            // readUntil(type + 1) consumes all contained records up to this record's own end
            // marker.
            case 14339:
                this.readUntil(type + 1);
                return null;

            case 14340:
                return null;

            case 14341:
                this.applyDefaultPaperSize(payload);
                this.readUntil(14342);
                return null;

            case 14342:
                return null;

            case 14343:
                return this.readPaperSize(payload);

            // Raw payloads like this are returned for the enclosing reader to parse itself.
            case 14344:
                return payload;

            case 14345:
                return this.readPictureCropping(payload);

            case 14377:
                return this.readSortField(payload);

            case 14436:
                return this.readReportHeader(payload);

            case 14437:
                return null;

            case 14438:
                return this.readReportOptions(payload);

            case 14439:
                return null;

            case 14440:
                return this.skipBlock();

            case 14441:
                return null;

            case 14442:
                return this.skipStrings(payload);

            case 14444:
                return this.readLabelSettings(payload);

            case 14446:
                return this.readFieldCounts(payload);

            case 14447:
                return this.readFieldDefinitions(payload);

            case 14448:
                return null;

            case 14449:
                return this.readFormulaText(payload);

            case 14450:
                return this.readWrapped(payload);

            case 14451:
                return this.readDatabaseField(payload);

            case 14454:
                return payload;

            case 14455:
                return this.readFormulaField(payload);

            case 14456:
                return this.readSpecialField(payload);

            case 14457:
                return this.readGroupField(payload);

            case 14458:
                return this.readPromptField(payload);

            case 14459:
                return this.readNamedValue(payload);

            case 14460:
                return this.readFieldWrapper(payload);

            case 14461:
                return this.readValueWrapper(payload);

            case 14462:
                return payload;

            case 14463:
            case 14464:
                return this.readSummaryField(payload);

            case 14465:
                return this.readSqlField(payload);

            case 14466:
                return this.readGroup(payload, type, 27);

            case 14467:
                return null;

            case 14468:
                return this.readGroup(payload, type, 24);

            case 14469:
                return null;

            case 14470:
                return this.readGroup(payload, type, 33);

            case 14471:
                return null;

            case 14472:
                return this.readGroup(payload, type, 30);

            case 14473:
                return null;

            case 14474:
                return this.readArea(payload);

            case 14475:
                return null;

            case 14476:
                return payload;

            case 14477:
                return this.readSection(payload, type, 28);

            case 14478:
                return null;

            case 14479:
                return this.readSection(payload, type, 29);

            case 14480:
                return null;

            case 14481:
                return this.readSection(payload, type, 25);

            case 14482:
                return null;

            case 14483:
                return this.readSection(payload, type, 26);

            case 14484:
                return null;

            case 14485:
                return this.readSection(payload, type, 34);

            case 14486:
                return null;

            case 14487:
                return this.readSection(payload, type, 31);

            case 14488:
                return null;

            case 14489:
                return this.readSection(payload, type, 32);

            case 14490:
                return null;

            case 14491:
                return this.readIntTriple(payload);

            case 14492:
                return this.readIntTripleSecond(payload);

            case 14493:
                return this.readIntTripleThird(payload);

            case 14494:
                return this.readSize(payload);

            case 14495:
                return this.readFieldElement(payload);

            case 14496:
                return null;

            case 14497:
                return this.readElementWrapper(payload);

            case 14498:
                return null;

            case 14499:
                return this.readSubreport(payload);

            case 14500:
                return null;

            case 14501:
                return this.readText(payload);

            case 14502:
                return null;

            case 14503:
                return this.readTextWrapper(payload);

            case 14504:
                return null;

            case 14505:
                return payload;

            case 14506:
                return this.readLineElement(payload, type);

            case 14507:
                return null;

            case 14508:
                return this.readLineElement(payload, type);

            case 14509:
                return null;

            case 14510:
                return this.parseNestedTracked(payload, 0, null);

            case 14511:
                return this.readPicture(payload);

            case 14512:
                return null;

            case 14513:
                return this.readDatabasePicture(payload);

            case 14514:
                return null;

            case 14515:
                return this.parseNestedTracked(payload, 0, null);

            case 14516:
                return this.readChart(payload);

            case 14517:
                return null;

            // Map content is not decoded: records up to its end marker are stepped over without
            // dispatch, so none of their readers run.
            case 14518:
                if (ReportViewerSupport.isWarningEnabled())
                {
                    ReportViewerSupport.logError("Map is not supported");
                }

                this.skipUntil(14519);
                return null;

            case 14519:
                return null;

            // createCrossTab builds the cross-tab object; readCrossTab finds that record nested at
            // the start of its own payload.
            case 14520:
                return this.createCrossTab(payload);

            case 14521:
                return this.readCrossTab(payload);

            case 14522:
                return null;

            case 14525:
                return this.readPictureFormat(payload);

            case 14526:
                return this.readPosition(payload);

            case 14528:
                return this.readParagraph(payload);

            case 14529:
                return null;

            case 14530:
                return this.readTextPart(payload);

            case 14531:
                return null;

            case 14532:
                return this.readFieldPart(payload);

            case 14533:
                return null;

            case 14539:
                return this.readCrossTabHeaderBounds(payload);

            case 14540:
                return this.readCrossTabPart(payload);

            case 14541:
                return this.readCrossTabSubPart(payload);

            case 14542:
                return this.readCrossTabColumn(payload);

            case 14543:
                return null;

            case 14544:
                return this.readCellWrapper(payload);

            case 14546:
                return this.readCrossTabRow(payload);

            case 14547:
                return null;

            case 14548:
                return this.readCellWrapperBlock(payload);

            case 14549:
                return null;

            case 14550:
                return this.createCrossTabCell(payload);

            case 14551:
                return this.readCrossTabCell(payload);

            case 14552:
                return null;

            case 14555:
                return this.readCellFieldCount(payload);

            case 14556:
                return null;

            case 14557:
                return this.skipStringBlock(payload);

            case 14558:
                return null;

            case 14561:
                return this.skipStringAndRecord(payload);

            case 14562:
                return null;

            case 14563:
                return this.readStringList(payload);

            case 14564:
                return this.skipStringPair(payload);

            case 14565:
                return this.readGroupCondition(payload);

            case 14566:
                return null;

            case 14567:
                return this.readSpecifiedOrder(payload);

            case 14568:
                return null;

            case 14569:
                return this.readStringPair(payload);

            case 14570:
                return this.readValueFormats();

            case 14571:
                return null;

            case 14572:
                return payload;

            case 14573:
                return this.readBorder(payload);

            // Value-format child records return their payload; readValueFormats reads them in its
            // own loop and parses them there.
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
                return payload;

            case 14589:
                return this.readCommonProperties(payload);

            case 14590:
                return payload;

            case 14591:
                return payload;

            case 14592:
                return payload;

            case 14593:
                return this.readFont(payload);

            case 14594:
                return null;

            case 14595:
                return payload;

            case 14596:
                return this.readSubreportLinks(payload);

            case 14597:
                return null;

            case 14598:
                return this.readSubreportLink(payload);

            case 14603:
                return null;

            case 14606:
                return null;

            case 14623:
                return this.readChartDataFields(payload);

            case 14624:
                return null;

            case 14625:
                return this.readChartStyle(payload);

            case 14626:
                return null;

            case 14630:
                return this.readChartSummaryFields(payload);

            case 14631:
                return null;

            case 14655:
                return this.readChartSortOrder(payload);

            case 14658:
                return this.skipString(payload);

            case 14659:
                return this.skipShort(payload);

            case 14661:
                return this.readGridLineFormat(payload);

            case 14662:
                return this.readNestedWithInts(payload);

            case 14663:
                return null;

            case 14669:
                return this.skipStringAndRecord(payload);

            // Unknown types are ignored; their payload was already consumed above, so the cursor
            // stays aligned.
            default:
                return null;
        }
    }

    // Skips records without decoding them until one of the given type has been passed.
    private void skipUntil(int recordType)
    {
        // Only headers are parsed here: the lengths move the cursor directly, no payload is
        // decoded and no reader runs. The record of the given type is consumed as well, leaving
        // the cursor after it.
        byte header;
        byte key;

        do
        {
            header = this.data[this.position++];
            key = this.data[this.position++];
            this.position += 2;

            switch (header & 192)
            {
                case 64:
                    // The + 1 steps over the length byte itself, just as + 2 and + 4 step over the
                    // wider length fields below.
                    this.position += (this.data[this.position] & 255) + 1;
                    break;

                case 128:
                    this.position += (readShort(this.data, this.position) & 65535) + 2;
                    break;

                case 192:
                    this.position += readInt(this.data, this.position) + 4;
                    break;

                // Length class 0 has neither a length field nor a payload.
                default:
                    break;
            }
        }
        while (((header & 63) << 8) + (key & 255) != recordType);
    }

    /**
     * Reads and dispatches records, with all their effects, until one of the given type has been
     * read; that end record is consumed. If the type never appears, the loop runs off the buffer
     * and an index exception ends decoding.
     */
    private void readUntil(int recordType)
    {
        int[] type = new int[1];

        do
        {
            this.readRecordWithType(type);
        }
        while (type[0] != recordType);
    }

    /**
     * Copies length bytes from the cursor, XOR-ing each with key, and advances the cursor; for
     * example a stored byte 65 with key 1 decodes to 64.
     */
    private byte[] readBytes(int length, byte key)
    {
        byte[] bytes = new byte[length];

        for (int index = 0; index < length; ++index)
        {
            bytes[index] = (byte)(this.data[this.position++] ^ key);
        }

        return bytes;
    }

    /**
     * Reads one record at offset of a nested buffer without reporting where that record ends.
     */
    private Object parseNested(byte[] nested, int offset)
    {
        return this.parseNestedTracked(nested, offset, null);
    }

    // Reads one record from the given buffer and reports the end position of that record in end[0].
    private Object parseNestedTracked(byte[] nested, int offset, int[] end)
    {
        // Every reader dispatched from here, including any readUntil calls it makes, reads from
        // the nested array until the outer buffer and cursor are restored. The caller uses end[0]
        // to continue parsing the bytes that follow the inner record in the same payload.
        byte[] savedData = this.data;
        int savedPosition = this.position;
        this.data = nested;
        this.position = offset;
        Object value = this.readRecordWithType(null);
        this.data = savedData;

        // The end offset is captured before the outer position is restored, because afterwards
        // position refers to the outer buffer.
        if (end != null)
        {
            end[0] = this.position;
        }

        this.position = savedPosition;
        return value;
    }

    /**
     * Reads the version and revision, then at top level skips an int-length block while a nested
     * report reads its title from the same place; records through the header's end marker are
     * consumed afterwards.
     */
    private Object readReportHeader(byte[] bs)
    {
        int[] offset = new int[1];
        // The version is a short at 0 and one byte is skipped before the revision short.
        this.report.reportVersion = nextShort(bs, offset);
        this.report.printOptions.versionLoaded = true;
        ++offset[0];
        this.report.reportRevision = nextShort(bs, offset);
        offset[0] += 2;

        // At nesting level 0 an int is read and that many following bytes skipped; in a subreport
        // the same position holds a length-prefixed string.
        if (this.report.nestingLevel == 0)
        {
            offset[0] += nextInt(bs, offset);
        }
        else
        {
            this.report.reportInfo.setReportTitle(this.nextString(bs, offset));
        }

        this.readUntil(14437);
        return null;
    }

    /**
     * Decodes page margins and options from fixed offsets, then pulls in the following records in
     * a fixed order: field definitions, record- and group-selection formulas, sort fields, summary
     * sorts and groups. Once the group structure is known it lists all sections in print order,
     * links lines and boxes to their end sections, resolves and links summaries, names sort
     * fields, turns summary sorts into group sort orders and drops cross-tab summaries. Each step
     * uses what the earlier ones set, so their order matters.
     */
    private Object readReportOptions(byte[] bs)
    {
        this.report.printOptions.optionFlag = bs[0] != 0;
        // Margins are ints at 3, 7, 11 and 15; a negative value means the margin is unset.
        this.report.topMargin = readInt(bs, 3);
        this.report.bottomMargin = readInt(bs, 7);
        this.report.leftMargin = readInt(bs, 11);
        this.report.rightMargin = readInt(bs, 15);
        this.report.printOptions.setSuppressIfNoRows(bs[46] != 0);

        // Unset margins become 360 in the main report and are copied from the parent report in a
        // subreport.
        if (this.report.nestingLevel == 0)
        {
            if (this.report.leftMargin < 0)
            {
                this.report.leftMargin = 360;
            }

            if (this.report.bottomMargin < 0)
            {
                this.report.bottomMargin = 360;
            }

            if (this.report.topMargin < 0)
            {
                this.report.topMargin = 360;
            }

            if (this.report.rightMargin < 0)
            {
                this.report.rightMargin = 360;
            }
        }
        else
        {
            ReportContext context;

            if ((context = this.report).leftMargin < 0)
            {
                context.leftMargin = context.getParentReport().leftMargin;
            }

            if (context.bottomMargin < 0)
            {
                context.bottomMargin = context.getParentReport().bottomMargin;
            }

            if (context.topMargin < 0)
            {
                context.topMargin = context.getParentReport().topMargin;
            }

            if (context.rightMargin < 0)
            {
                context.rightMargin = context.getParentReport().rightMargin;
            }
        }

        // The main report has one extra record before the field definitions, dispatched here and
        // otherwise ignored.
        if (this.report.nestingLevel == 0)
        {
            this.readRecord();
        }

        // Reads up to and including the field-definition record, which fills every field array
        // that later references index into.
        this.readUntil(14447);
        // One record is read and ignored; the one after it must be the record-selection formula
        // field, as the cast requires.
        this.readRecord();
        FormulaField selection;
        String formula = (selection = (FormulaField)this.readRecord()).getFormula();
        int valueType = selection.valueType;

        // A formula of only whitespace becomes null so the emptiness checks treat it as absent.
        if (formula != null && (formula = formula.trim()).length() == 0)
        {
            formula = null;
        }

        selection.setFormula(formula);

        // A selection formula already on the report is merged in: when the new one counts as empty
        // it is replaced by the old one, or the old one is appended after a newline; otherwise
        // both are joined with AND on separate lines. If the emptiness check throws, the AND join
        // is used.
        if (this.report.recordSelection != null)
        {
            try
            {
                if (FormulaField.isEmpty(selection.getFormula(), selection.getSyntax() == 1002, this.report.getEngine()))
                {
                    if (selection.getFormula() == null)
                    {
                        selection.setFormula(this.report.recordSelection.getFormula());
                    }
                    else
                    {
                        selection.setFormula(selection.getFormula() + "\n" + this.report.recordSelection.getFormula());
                    }
                }
                else
                {
                    selection.setFormula(selection.getFormula() + "\nAND\n" + this.report.recordSelection.getFormula());
                }
            }
            catch (ReportException ex)
            {
                selection.setFormula(selection.getFormula() + "\nAND\n" + this.report.recordSelection.getFormula());
            }
        }

        selection.name = "Record_Selection";
        this.report.recordSelection = selection;
        FormulaField groupSelection;
        String groupFormula;

        // The group-selection formula follows, trimmed the same way, and takes over the record
        // selection's value type.
        if ((groupFormula = (groupSelection = (FormulaField)this.readRecord()).getFormula()) != null && (groupFormula = groupFormula.trim()).length() == 0)
        {
            groupFormula = null;
        }

        groupSelection.setFormula(groupFormula);
        groupSelection.valueType = valueType;
        this.report.groupSelection = groupSelection;
        int existingSortCount = 0;

        if (this.report.sortFields != null)
        {
            existingSortCount = this.report.sortFields.length;
        }

        int sortCount;
        // The sort count is a short at 37; new sort fields fill the front of the array and
        // existing ones are copied after them, so 2 new and 1 existing give [new0, new1, old0].
        SortField[] sortFields = new SortField[(sortCount = readShort(bs, 37)) + existingSortCount];

        for (int index = 0; index < sortCount; ++index)
        {
            sortFields[index] = (SortField)this.readRecordWithType(null);
        }

        if (existingSortCount > 0)
        {
            System.arraycopy(this.report.sortFields, 0, sortFields, sortCount, existingSortCount);
        }

        this.report.sortFields = sortFields;
        // The summary sort count is a short at 39 and the group count a short at 41; each entry is
        // the next record in sequence.
        SortField[] summarySorts = new SortField[readShort(bs, 39)];
        int summarySortIndex = 0;

        while (summarySortIndex < summarySorts.length)
        {
            summarySorts[summarySortIndex++] = (SortField)this.readRecordWithType(null);
        }

        this.report.groups = new Group[readShort(bs, 41)];

        for (int index = 0; index < this.report.groups.length; ++index)
        {
            Group group = (Group)this.readRecordWithType(null);
            this.report.groups[index] = group;
        }

        // Consumes the remaining records through the options end marker; areas and sections read
        // meanwhile are now attached to the report and its groups.
        this.readUntil(14439);
        int sectionCount = 0;
        // Sized by sectionList, which readSection appends to, and filled in print order: report
        // header, page header, group headers first to last, detail, group footers last to first,
        // report footer, page footer. Only groups of area type 30 contribute, and absent areas are
        // skipped.
        Section[] sections = new Section[this.report.sectionList.size()];
        Section[] areaSections;
        int areaIndex;

        if (this.report.reportHeader != null)
        {
            areaIndex = 0;
            areaSections = this.report.reportHeader.sections;

            while (areaIndex < areaSections.length)
            {
                sections[sectionCount++] = areaSections[areaIndex++];
            }
        }

        if (this.report.pageHeader != null)
        {
            areaIndex = 0;
            areaSections = this.report.pageHeader.sections;

            while (areaIndex < areaSections.length)
            {
                sections[sectionCount++] = areaSections[areaIndex++];
            }
        }

        int index;
        Group group;

        for (index = 0; index < this.report.groups.length; ++index)
        {
            if ((group = this.report.groups[index]).getAreaType() == 30 && group.headerArea != null)
            {
                areaIndex = 0;
                areaSections = group.headerArea.sections;

                while (areaIndex < areaSections.length)
                {
                    sections[sectionCount++] = areaSections[areaIndex++];
                }
            }
        }

        if (this.report.detailArea != null)
        {
            areaIndex = 0;
            areaSections = this.report.detailArea.sections;

            while (areaIndex < areaSections.length)
            {
                sections[sectionCount++] = areaSections[areaIndex++];
            }
        }

        for (index = this.report.groups.length - 1; index >= 0; --index)
        {
            if ((group = this.report.groups[index]).getAreaType() == 30 && group.footerArea != null)
            {
                areaIndex = 0;
                areaSections = group.footerArea.sections;

                while (areaIndex < areaSections.length)
                {
                    sections[sectionCount++] = areaSections[areaIndex++];
                }
            }
        }

        if (this.report.reportFooter != null)
        {
            areaIndex = 0;
            areaSections = this.report.reportFooter.sections;

            while (areaIndex < areaSections.length)
            {
                sections[sectionCount++] = areaSections[areaIndex++];
            }
        }

        if (this.report.pageFooter != null)
        {
            areaIndex = 0;
            areaSections = this.report.pageFooter.sections;

            while (areaIndex < areaSections.length)
            {
                sections[sectionCount++] = areaSections[areaIndex++];
            }
        }

        Element[] elements;

        // Lines and boxes refer to the section they end in by its index.
        for (index = 0; index < sections.length; ++index)
        {
            elements = sections[index].getElements();

            for (areaIndex = 0; areaIndex < elements.length; ++areaIndex)
            {
                Element element;

                switch ((element = elements[areaIndex]).type)
                {
                    case 37:
                    case 38:
                        // -99 marks a line that readLineElement detached from any end section;
                        // other values index the print-order array built above.
                        if (element.sectionIndex != -99)
                        {
                            ((AbstractLineElement)element).targetSection = sections[element.sectionIndex];
                        }

                        break;

                    default:
                        break;
                }
            }
        }

        // Summaries were stored holding an unresolved ReferenceField; each is now replaced by the
        // real field from resolveField, with the stored kind translated by mapChartAlignment, and
        // gets a name if it lacks one. A failed lookup is logged and the reference stays. Only the
        // entries read by this decoder are resolved; existing summaries after them are left alone.
        for (index = 0; index < this.summaryCount + this.extraSummaryCount; ++index)
        {
            SummaryField summary;
            ReferenceField reference = (ReferenceField)(summary = this.report.summaryFields[index]).getField();

            try
            {
                summary.setField(this.report.resolveField(false, mapChartAlignment(reference.referenceKind), reference.getName()));
                summary.ensureName();
            }
            catch (ReportException ex)
            {
                ReportViewerSupport.logThrowable(ex);
            }
        }

        ReportViewerSupport.linkSummaryFields(this.report);

        // Each sort field takes the name and short name of the field it sorts on, when that field
        // exists.
        for (index = 0; index < this.report.sortFields.length; ++index)
        {
            SortField sortField;
            Field field;

            if ((field = (sortField = this.report.sortFields[index]).getField()) != null)
            {
                sortField.name = field.name;
                sortField.shortName = field.shortName;
            }
        }

        // Each summary sort makes the summary's group sort by summary (applySort(4)); direction
        // byte 0 maps to 1, anything else to 2. A group without an order gets a new one of sort
        // type 51 with that direction, while an existing order switches to type 53 for direction 1
        // and 52 otherwise. The summary is then appended to the order's list, created on first
        // use.
        for (index = 0; index < summarySorts.length; ++index)
        {
            SortField sortField;
            SummaryField summary;
            Group summaryGroup;
            BySummaryOrder order = (summaryGroup = (summary = (SummaryField)(sortField = summarySorts[index]).getField()).getGroup()).bySummaryOrder;
            int direction = sortField.direction == 0 ? 1 : 2;
            summaryGroup.applySort(4);

            if (order == null)
            {
                summaryGroup.setBySummaryOrder(order = new BySummaryOrder());
                order.setSortType(51);
                order.setSortDirection(direction);
            }
            else if (direction == 1)
            {
                order.setSortType(53);
            }
            else
            {
                order.setSortType(52);
            }

            if (order.summaryFieldList == null)
            {
                order.summaryFieldList = new FieldList();
            }

            order.summaryFieldList.add(summary);
        }

        // Summaries with a customValue are left out of the report list; readCrossTabCell sets that
        // value on cross-tab cell summaries, so those remain reachable only through their cells.
        FieldList remaining = new FieldList();

        for (index = 0; index < this.report.summaryFields.length; ++index)
        {
            SummaryField summary;

            if ((summary = this.report.summaryFields[index]).customValue == null)
            {
                remaining.add(summary);
            }
        }

        this.report.summaryFields = new SummaryField[remaining.size()];
        remaining.fillArray(this.report.summaryFields);
        return null;
    }

    /**
     * Paper size and orientation are shorts at 4 and 6; a ReportException from applying them is
     * logged and decoding continues.
     */
    private Object readPaperSize(byte[] bs)
    {
        int paperSize = readShort(bs, 4);
        int orientation = readShort(bs, 6);

        try
        {
            this.report.printOptions.setPaperSize(paperSize, orientation);
        }
        catch (ReportException ex)
        {
            ReportViewerSupport.logMessage(ex.getMessage());
        }

        return null;
    }

    /**
     * Acts only when the payload starts with a zero short: reads the default paper size and
     * orientation properties from the configuration, each defaulting to "1", and applies them. A
     * non-numeric property makes parseInt throw, in which case 1 and 1 are applied and the
     * misconfiguration is logged with its trace.
     */
    private void applyDefaultPaperSize(byte[] bs)
    {
        if (bs.length >= 2 && readShort(bs, 0) == 0)
        {
            try
            {
                int paperSize = Integer.parseInt(ReportViewerSupport.configProperties.getProperty("default_PaperSize", "1"));
                int orientation = Integer.parseInt(ReportViewerSupport.configProperties.getProperty("default_Orientation", "1"));

                try
                {
                    this.report.printOptions.setPaperSize(orientation, paperSize);
                }
                catch (ReportException ex)
                {
                    ReportViewerSupport.logMessage(ex.getMessage());
                }
            }
            catch (Exception ex)
            {
                try
                {
                    this.report.printOptions.setPaperSize(1, 1);
                }
                catch (ReportException inner)
                {
                    ReportViewerSupport.logMessage(inner.getMessage());
                }

                ReportViewerSupport.logMessage("printer properties in crystalclear.properties misconfigured:" + ex);
                ReportViewerSupport.logTrace(ex);
            }
        }
    }

    /**
     * The payload begins with the nested count record (readFieldCounts), and the field records
     * follow in the outer buffer in a fixed order: database, formula, special, summary, group and
     * prompt fields, then the extra summaries, then SQL fields. Count indexes: 1 database, 2
     * formula, 3 special, 4 summary, 5 group, 6 prompt, 7 extra summary, 8 SQL; index 0 is not
     * used here. Each list replaces or merges with what the report already holds, and the method
     * ends by consuming through the definitions end marker.
     */
    private Object readFieldDefinitions(byte[] bs)
    {
        int[] counts = (int[])this.parseNested(bs, 0);
        int existingCount = 0;

        if (this.report.databaseFields != null)
        {
            existingCount = this.report.databaseFields.size();
        }

        int databaseCount = counts[1];
        DatabaseFieldList fields = new DatabaseFieldList(databaseCount + existingCount);
        int index;

        for (index = 0; index < databaseCount; ++index)
        {
            DatabaseField field = (DatabaseField)this.readRecord();
            fields.add(field);
            String tableName;

            // When the first table source of the first datasource is aliased "Query", a name such
            // as "T1.Amount" is rewritten to "Query.Amount", keeping the part from the first dot.
            // Any exception here, such as a name without a dot, leaves the name unchanged.
            if (!(tableName = field.name).startsWith("Query.") && this.report.databaseTables.getDatasourceCount() > 0)
            {
                try
                {
                    TableSource tableSource;

                    if ((tableSource = this.report.databaseTables.getDatasource(0).getTableSource(0)).getAlias().equals("Query"))
                    {
                        tableName = field.name = "Query" + tableName.substring(tableName.indexOf('.'), tableName.length());
                    }
                }
                catch (Exception ex) {}
            }

            if (tableName != null)
            {
                // The table name is the part before the first dot; a name without a dot is used
                // whole.
                if (tableName.indexOf('.') != -1)
                {
                    tableName = tableName.substring(0, tableName.indexOf('.'));
                }

                TableSource tableSource;

                // A table not yet known is created in the first datasource, using its name as both
                // alias and table.
                try
                {
                    tableSource = this.report.databaseTables.getTablesource(tableName);
                }
                catch (ReportException ex)
                {
                    tableSource = this.report.databaseTables.getDatasource(0).getOrCreateTableSource(tableName, tableName);
                }

                // The field is added to its table source unless one with the same short name is
                // already there, in which case unlinkTableSource is called instead.
                if (tableSource.getDatabaseField(field.shortName) == null)
                {
                    tableSource.addTableSource(field);
                }
                else
                {
                    tableSource.unlinkTableSource(field);
                }
            }
        }

        // New fields keep their order at the front; existing report fields are appended only if no
        // new field has the same name. With no new fields the old list stays in place.
        if (fields.size() > 0)
        {
            for (index = 0; index < this.report.databaseFields.size(); ++index)
            {
                DatabaseField field = this.report.databaseFields.getField(index);

                if (fields.indexOfName(field.getName()) == -1)
                {
                    fields.add(field);
                }
            }

            this.report.databaseFields = fields;
        }

        int formulaCount = counts[2];
        this.report.formulaFields = new FormulaField[formulaCount];

        for (index = 0; index < formulaCount; ++index)
        {
            this.report.formulaFields[index] = (FormulaField)this.readRecord();
        }

        int specialCount = counts[3];
        this.report.specialFields = new SpecialField[specialCount];

        for (index = 0; index < specialCount; ++index)
        {
            this.report.specialFields[index] = (SpecialField)this.readRecord();
        }

        int existingSummaryCount = 0;

        if (this.report.summaryFields != null)
        {
            existingSummaryCount = this.report.summaryFields.length;
        }

        this.summaryCount = counts[4];
        this.extraSummaryCount = counts[7];
        // Layout of the summary array: the first summaryCount entries are read now, the next
        // extraSummaryCount slots are filled after the prompt fields, and any existing summaries
        // follow. lookupField relies on this layout for kinds 2 and 9.
        SummaryField[] summaries = new SummaryField[this.summaryCount + this.extraSummaryCount + existingSummaryCount];

        for (index = 0; index < this.summaryCount; ++index)
        {
            summaries[index] = (SummaryField)this.readRecord();
        }

        if (existingSummaryCount > 0)
        {
            System.arraycopy(this.report.summaryFields, 0, summaries, this.summaryCount + this.extraSummaryCount, existingSummaryCount);
        }

        this.report.summaryFields = summaries;
        int groupCount = counts[5];
        this.report.groupFields = new GroupField[groupCount];

        for (index = 0; index < groupCount; ++index)
        {
            this.report.groupFields[index] = (GroupField)this.readRecord();
        }

        int promptCount = counts[6];
        PromptField[] previousPrompts = this.report.promptFields;
        this.report.promptFields = new PromptField[promptCount];

        // A prompt keeps its previous value only when the earlier prompt list holds one with an
        // equal non-null key; otherwise its key and previous value are cleared. The labelled
        // continue skips that clearing once a match is found.
        prompts:

        for (index = 0; index < promptCount; ++index)
        {
            PromptField prompt = this.report.promptFields[index] = (PromptField)this.readRecord();

            if (previousPrompts != null)
            {
                for (int previous = 0; previous < previousPrompts.length; ++previous)
                {
                    if (previousPrompts[previous].key != null && previousPrompts[previous].key.equals(prompt.key))
                    {
                        prompt.previousValue = previousPrompts[previous].previousValue;
                        continue prompts;
                    }
                }
            }

            prompt.key = null;
            prompt.previousValue = null;
        }

        // Extra summaries come after the prompt fields in the record stream and fill the slots
        // reserved directly after the first summaries.
        for (index = this.summaryCount; index < this.summaryCount + this.extraSummaryCount; ++index)
        {
            this.report.summaryFields[index] = (SummaryField)this.readRecord();
        }

        int existingSqlCount = 0;

        if (this.report.sqlFields != null)
        {
            existingSqlCount = this.report.sqlFields.length;
        }

        int sqlCount;
        // SQL fields follow the same new-then-existing order as sort fields.
        SQLField[] sqlFields = new SQLField[(sqlCount = counts[8]) + existingSqlCount];

        for (index = 0; index < sqlCount; ++index)
        {
            sqlFields[index] = (SQLField)this.readRecord();
        }

        if (existingSqlCount > 0)
        {
            System.arraycopy(this.report.sqlFields, 0, sqlFields, sqlCount, existingSqlCount);
        }

        this.report.sqlFields = sqlFields;
        this.readUntil(14448);
        return null;
    }

    /**
     * Returns nine big-endian signed shorts taken from offsets 0, 2, 4 up to 16.
     */
    private Object readFieldCounts(byte[] bs)
    {
        int[] counts = new int[9];

        for (int index = 0; index < 9; ++index)
        {
            counts[index] = readShort(bs, 2 * index);
        }

        return counts;
    }

    // Resolves a field by its kind and its index in the matching field list of the report.
    private static Field lookupField(int kind, int index, ReportContext context, int summaryOffset)
    {
        // A negative index means no field. Kind 0 returns a database field's parent when
        // resolveTableField linked one, and kind 9 is shifted by summaryOffset to reach the extra
        // summaries. Unknown kinds give null, while an index past the end of its array throws.
        if (index < 0)
        {
            return null;
        }

        switch (kind)
        {
            case 0:
                DatabaseField field;

                if ((field = context.databaseFields.getField(index)).parentField != null)
                {
                    return field.parentField;
                }

                return field;

            case 1:
                return context.formulaFields[index];

            case 2:
                return context.summaryFields[index];

            case 3:
                return context.specialFields[index];

            case 4:
                return context.groupFields[index];

            case 5:
                return context.promptFields[index];

            case 9:
                return context.summaryFields[index + summaryOffset];

            case 10:
                return context.sqlFields[index];

            default:
                return null;
        }
    }

    /**
     * A field reference is a length-prefixed string, skipped here, then a kind byte and a two-byte
     * index; offset ends past all three. Example: kind 1 with index 3 returns the fourth formula
     * field, and index -1 returns null.
     */
    private Field readFieldReference(byte[] bs, int[] offset)
    {
        this.nextString(bs, offset);
        int kind = bs[offset[0]++];
        int index = nextShort(bs, offset);
        return lookupField(kind, index, this.report, this.summaryCount);
    }

    /**
     * Unlike readFieldReference, keeps the name and kind unresolved in a ReferenceField so they
     * can be resolved once all fields exist; the index short is skipped.
     */
    private ReferenceField readReferenceField(byte[] bs, int[] offset)
    {
        String name = this.nextString(bs, offset);
        ReferenceField reference;
        (reference = new ReferenceField()).referenceKind = bs[offset[0]++];
        reference.setName(name);
        nextShort(bs, offset);
        return reference;
    }

    /**
     * The payload nests a content record whose own leading nested record is the field name. After
     * the name come a count of entries (a string, a byte and a short each, all skipped), the
     * formula text with alias placeholders resolved, and the formula type byte. The byte 16 past
     * the type selects syntax 1002 when it is 1 and 1001 otherwise, including when the content is
     * too short to hold it.
     */
    private Field readFormulaField(byte[] bs)
    {
        FormulaField field = new FormulaField(this.report);
        this.currentField = field;
        int[] offset = new int[1];
        byte[] content = (byte[])this.parseNestedTracked(bs, 0, offset);
        field.name = field.shortName = (String)this.parseNestedTracked(content, 0, offset);
        int count = nextShort(content, offset);

        for (int index = 0; index < count; ++index)
        {
            this.nextString(content, offset);
            ++offset[0];
            nextShort(content, offset);
        }

        field.checkAliasName(resolveNamePlaceholders(this.nextString(content, offset), this.report.databaseTables.aliases));
        byte formulaType = content[offset[0]];
        // Type bytes of 3 or more collapse to 3, so a stored 5 becomes 3 while 1 stays 1.
        field.formulaType = formulaType < 3 ? (int)formulaType : 3;
        int syntaxIndex = offset[0] + 16;

        if (content.length > syntaxIndex)
        {
            field.setSyntax(content[syntaxIndex] == 1 ? 1002 : 1001);
        }
        else
        {
            field.setSyntax(1001);
        }

        return field;
    }

    /**
     * Replaces every "{key}" in text with "{value}" for each alias key, keeping the braces.
     * Example: aliases {Orders -> O} turn "{Orders}.Id" into "{O}.Id". With null aliases the text
     * is returned unchanged.
     */
    static final String resolveNamePlaceholders(String text, ObjectMap aliases)
    {
        StringBuffer buffer;
        (buffer = new StringBuffer()).replace(0, 4, "");

        if (aliases == null)
        {
            return text;
        }

        StringBuffer result = new StringBuffer(text);
        String[] keys = aliases.keys();

        for (int index = 0; index < keys.length; ++index)
        {
            String placeholder = "{" + keys[index] + "}";
            int found;
            String replacement;

            // Each pass searches from the start again, so every occurrence is replaced; the end
            // index spans the key plus its two braces.
            for (; (found = result.indexOf(placeholder)) >= 0; result = result.replace(found, found + keys[index].length() + 2, "{" + replacement + "}"))
            {
                replacement = (String)aliases.get(keys[index]);
            }
        }

        return result.toString();
    }

    /**
     * The payload starts with a nested record holding the short name; two bytes after it comes a
     * two-byte name length, then the name bytes, read with the cursor moved into the payload. The
     * name's last byte is left out, and Cp1252 decoding falls back to the platform charset. If
     * setName rejects the name it is assigned directly.
     */
    private DatabaseField readDatabaseField(byte[] bs)
    {
        DatabaseField field = new DatabaseField(this.report);
        this.currentField = field;
        byte[] savedData = this.data;
        int savedPosition = this.position;
        this.data = bs;
        this.position = 0;
        field.shortName = (String)this.readRecord();
        int length = readShort(bs, this.position + 2);
        this.position += 4;

        // Skip leading control characters and stop at the first one after the name.
        if (bs[this.position] < 32)
        {
            int end = this.position + length;

            while (this.position < end && bs[this.position] < 32)
            {
                ++this.position;
            }

            int remaining = end - this.position;
            int stop;

            for (stop = this.position; stop < this.position + remaining && bs[stop] >= 32; ++stop)
            {
            }

            // Example: bytes 1, 'A', 'B', 0 with length 4 skip the 1, stop at the 0, and length
            // becomes 3, so the two characters "AB" are decoded after the one-byte trim below.
            length = stop - this.position + 1;
        }

        String name;

        try
        {
            name = new String(bs, this.position, length - 1, "Cp1252");
        }
        catch (Throwable ex)
        {
            name = new String(bs, this.position, length - 1);
        }

        try
        {
            field.setName(name);
        }
        catch (ReportException ex)
        {
            field.name = name;
        }

        // Restores the outer buffer and cursor taken over above.
        this.data = savedData;
        this.position = savedPosition;
        Datasource datasource;

        // With a single table source defined by SQL the field is returned as read; otherwise
        // aliases and parent links are applied.
        if ((datasource = this.report.databaseTables.getDatasource(0)).getTableSourceCount() == 1)
        {
            TableSource tableSource;

            if ((tableSource = datasource.getTableSource(0)).getSql() != null && tableSource.getSql().length() > 0)
            {
                return field;
            }

            return resolveTableField(this.report.databaseTables, field);
        }

        return resolveTableField(this.report.databaseTables, field);
    }

    /**
     * Renames the field to its alias when the aliases map has one; then, only if both the
     * SQL-field and summary-field maps exist, links it to the SQL field of that name or, failing
     * that, the summary field. Linked fields are later removed by removeLinkedDatabaseFields and
     * redirected by lookupField.
     */
    static DatabaseField resolveTableField(DatabaseTables tables, DatabaseField field)
    {
        String alias = null;

        if (tables.aliases != null)
        {
            alias = (String)tables.aliases.get(field.name);
        }

        if (alias != null)
        {
            try
            {
                field.setName(alias);
            }
            catch (ReportException ex)
            {
                field.name = alias;
            }
        }

        if (tables.sqlFields == null)
        {
            return field;
        }

        if (tables.summaryFields == null)
        {
            return field;
        }

        Field parent;

        if ((parent = (SQLField)tables.sqlFields.get(field.name)) == null)
        {
            parent = (SummaryField)tables.summaryFields.get(field.name);
        }

        if (parent != null)
        {
            field.parentField = parent;
        }

        return field;
    }

    /**
     * Returns whatever the nested record at the start of the payload decodes to.
     */
    private Object readWrapped(byte[] bs)
    {
        return this.parseNested(bs, 0);
    }

    /**
     * The payload is an int length and UTF-8 text; the short at length + 3 gives the value type,
     * stored on currentField, which must be the field whose record encloses this one.
     */
    private Object readFormulaText(byte[] bs)
    {
        int length = readInt(bs, 0);
        String text = decodeUtf8(bs, 4, length);
        this.currentField.valueType = ReportViewerSupport.toValueType(readShort(bs, length + 3));
        return text;
    }

    /**
     * The special field kind is the last payload byte; the leading nested record is read only for
     * its effects.
     */
    private Field readSpecialField(byte[] bs)
    {
        int[] offset = new int[1];
        SpecialField field = new SpecialField(this.report);
        this.currentField = field;
        this.parseNestedTracked(bs, 0, offset);
        field.kind = bs[bs.length - 1];
        return field;
    }

    /**
     * The group order byte directly follows the nested record, and the flag byte sits two bytes
     * further on.
     */
    private Field readGroupField(byte[] bs)
    {
        GroupField field = new GroupField(this.report);
        this.currentField = field;
        int[] offset = new int[1];
        this.parseNestedTracked(bs, 0, offset);
        field.groupOrder = bs[offset[0]];
        field.groupFlag = bs[offset[0] + 2];
        return field;
    }

    /**
     * Decodes a prompt: name, index, prompt text, value type, default values, range bounds, edit
     * and selection flags and key, then optional newer data with display mode and value
     * descriptions. The layout is positional, so every value is read even when unused, to keep the
     * offset aligned.
     */
    private Object readPromptField(byte[] bs)
    {
        PromptField field = new PromptField(this.report);
        this.currentField = field;
        int[] offset = new int[1];
        field.name = (String)this.parseNestedTracked(bs, 0, offset);
        int index = nextShort(bs, offset);
        field.index = new Integer(index);
        field.promptText = this.nextString(bs, offset);
        offset[0] += 2;
        this.nextString(bs, offset);
        offset[0] += 3;
        field.valueType = ReportViewerSupport.toValueType(bs[offset[0]]);
        ++offset[0];
        int defaultCount;

        // Default values: a count, then per value a size short and a value encoded by value type.
        // Types 6 and 7 hold a double divided by 100, so a stored 1250.0 gives 12.5; 8 a short, 9
        // a day count, 10 a second count, 11 a string and 15 both day and seconds. Other types
        // skip size bytes and log a message.
        if ((defaultCount = nextShort(bs, offset)) > 0)
        {
            Object[] defaults = new Object[defaultCount];

            for (int value = 0; value < defaultCount; ++value)
            {
                int size = nextShort(bs, offset);

                switch (field.valueType)
                {
                    case 6:
                        defaults[value] = new Double(Double.longBitsToDouble(readLong(bs, offset)) / 100.0D);
                        break;

                    case 7:
                        defaults[value] = new Double(Double.longBitsToDouble(readLong(bs, offset)) / 100.0D);
                        break;

                    case 8:
                        defaults[value] = ReportViewerSupport.toBoolean(nextShort(bs, offset) != 0);
                        break;

                    case 9:
                        defaults[value] = this.nextDate(bs, offset);
                        break;

                    case 10:
                        defaults[value] = this.nextTime(bs, offset);
                        break;

                    case 11:
                        defaults[value] = this.nextString(bs, offset);
                        break;

                    case 15:
                        defaults[value] = this.nextTimestamp(bs, offset);
                        break;

                    default:
                        offset[0] += size;
                        ReportViewerSupport.logMessage(this.report.getEngine().getMsg("UnknownDatatype", new Integer(field.valueType), new Integer(size)));
                        break;
                }
            }

            // Defaults rejected by the field are dropped with a log entry and decoding continues.
            try
            {
                field.setDefaultPromptValues(defaults);
            }
            catch (ReportException ex)
            {
                ReportViewerSupport.logDetail("Default values had to be ignored");
                ReportViewerSupport.logTrace(ex);
            }
        }

        // Range data follows: a flag, two doubles, a string, and two each of date, time and
        // timestamp, read whatever the flag says. Number, currency and string prompts take the
        // second number as the start and the first as the end.
        field.hasRange = nextShort(bs, offset) == 1;
        Double firstNumber = new Double(Double.longBitsToDouble(readLong(bs, offset)));
        Double secondNumber = new Double(Double.longBitsToDouble(readLong(bs, offset)));
        this.nextString(bs, offset);
        Date firstDate = this.nextDate(bs, offset);
        Date secondDate = this.nextDate(bs, offset);
        Time firstTime = this.nextTime(bs, offset);
        Time secondTime = this.nextTime(bs, offset);
        Timestamp firstTimestamp = this.nextTimestamp(bs, offset);
        Timestamp secondTimestamp = this.nextTimestamp(bs, offset);

        if (field.hasRange)
        {
            switch (field.valueType)
            {
                case 6:
                case 7:
                case 11:
                    field.rangeStart = secondNumber;
                    field.rangeEnd = firstNumber;
                    break;

                case 9:
                    field.rangeStart = firstDate;
                    field.rangeEnd = secondDate;
                    break;

                case 10:
                    field.rangeStart = firstTime;
                    field.rangeEnd = secondTime;
                    break;

                case 15:
                    field.rangeStart = firstTimestamp;
                    field.rangeEnd = secondTimestamp;
                    break;

                default:
                    break;
            }
        }

        offset[0] += 3;
        // A short equal to 1 makes the prompt not editable; the next flags set selectionMode 0 and
        // then 1, so the second wins when both are 1.
        field.setEditable(nextShort(bs, offset) != 1);
        field.allowMultiple = nextShort(bs, offset) == 1;

        if (nextShort(bs, offset) == 1)
        {
            field.selectionMode = 0;
        }

        if (nextShort(bs, offset) == 1)
        {
            field.selectionMode = 1;
        }

        nextShort(bs, offset);
        nextShort(bs, offset);
        nextShort(bs, offset);
        field.key = this.nextString(bs, offset);

        // Longer payloads continue with a third selection-mode flag, the display mode and one
        // description per default value.
        if (bs.length > offset[0])
        {
            if (nextShort(bs, offset) == 1)
            {
                field.selectionMode = 2;
            }

            offset[0] += 2;
            ++offset[0];
            field.displayMode = bs[offset[0]];
            offset[0] += 3;
            String[] descriptions = new String[defaultCount];

            for (int value = 0; value < defaultCount; ++value)
            {
                descriptions[value] = this.nextString(bs, offset);
            }

            field.setPromptValueDescriptions(descriptions);
        }

        // In a subreport, or when the PromptBehavior property equals
        // TAKE_VALUE_FROM_DEFAULT_VALUES ignoring case, the prompt takes its default value right
        // away; a ReportException is logged.
        try
        {
            String behavior = ReportViewerSupport.configProperties.getProperty("PromptBehavior");

            if (this.report.nestingLevel > 0 || behavior != null && behavior.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES"))
            {
                field.applyDefaultValue();
            }
        }
        catch (ReportException ex)
        {
            ReportViewerSupport.logException(ex);
        }

        return field;
    }

    /**
     * Reads the sorted field and a direction byte, mapped 0 to 1 and other values to 2. Inside a
     * chart the record also sets that direction on the chart group at chartGroupIndex, picks sort
     * type 52 or 53 when that order's N is positive, and advances chartGroupIndex so the next sort
     * applies to the next group.
     */
    private Object readSortField(byte[] bs)
    {
        SortField field = new SortField(this.report);
        this.currentField = field;
        int[] offset = new int[1];
        field.setField(this.readFieldReference(bs, offset));
        field.direction = bs[offset[0]];
        int direction = field.direction == 0 ? 1 : 2;

        if (this.currentOwner != null && this.currentOwner instanceof Chart)
        {
            Group group;
            BySummaryOrder order;
            (order = (group = ((Chart)this.currentOwner).getGroup(this.chartGroupIndex)).bySummaryOrder).setSortDirection(direction);

            if (order.getN() > 0)
            {
                if (order.getSortDirection() == 2)
                {
                    order.setSortType(52);
                }
                else if (order.getSortDirection() == 1)
                {
                    order.setSortType(53);
                }
            }

            group.setBySummaryOrder(order);
            ((Chart)this.currentOwner).setGroup(group, this.chartGroupIndex);
            ++this.chartGroupIndex;
        }

        return field;
    }

    /**
     * Starts a three-int array with the first short divided by 256, which is its high byte for
     * non-negative values; 768 gives 3. Records 14492 and 14493 nest this record and fill slots 1
     * and 2.
     */
    private Object readIntTriple(byte[] bs)
    {
        int[] values;
        (values = new int[3])[0] = readShort(bs, 0) / 256;
        return values;
    }

    /**
     * Takes the array from the nested record and stores the short right after it in slot 1.
     */
    private Object readIntTripleSecond(byte[] bs)
    {
        int[] offset = new int[1];
        int[] values;
        (values = (int[])this.parseNestedTracked(bs, 0, offset))[1] = nextShort(bs, offset);
        return values;
    }

    private Object readIntTripleThird(byte[] bs)
    {
        int[] offset = new int[1];
        int[] values;
        (values = (int[])this.parseNestedTracked(bs, 0, offset))[2] = nextShort(bs, offset);
        return values;
    }

    /**
     * The payload holds a nested content record, then a reset-kind byte with its data and a
     * change-kind byte with its data. Kinds 1 to 3 read either a field reference or a short index;
     * kind 1 reads a reference only when at least four bytes remain. Both kinds are kept in
     * typeFlags, so reset 1 and change 3 give (1 << 8) | 3 = 259.
     */
    private Field readSummaryField(byte[] bs)
    {
        SummaryField field = new SummaryField(this.report);
        this.currentField = field;
        int[] offset = new int[1];
        byte[] content = (byte[])this.parseNestedTracked(bs, 0, offset);
        byte resetKind;

        switch (resetKind = bs[offset[0]++])
        {
            case 1:
                if (bs.length - offset[0] >= 4)
                {
                    field.resetField = FormulaField.resolveNameConflict(this.readFieldReference(bs, offset));
                    break;
                }

                field.extraIndex = nextShort(bs, offset);
                break;

            case 2:
                field.extraIndex = nextShort(bs, offset);
                break;

            case 3:
                field.resetField = FormulaField.resolveNameConflict(this.readFieldReference(bs, offset));
                break;

            default:
                break;
        }

        byte changeKind = bs[offset[0]++];
        field.typeFlags = resetKind << 8 | changeKind;

        switch (changeKind)
        {
            case 1:
                if (bs.length - offset[0] >= 4)
                {
                    field.changeField = FormulaField.resolveNameConflict(this.readFieldReference(bs, offset));
                    break;
                }

                field.rawIndex = nextShort(bs, offset);
                break;

            case 2:
                field.rawIndex = nextShort(bs, offset);
                break;

            case 3:
                field.changeField = FormulaField.resolveNameConflict(this.readFieldReference(bs, offset));
                break;

            default:
                break;
        }

        // The field joins the report's summary list as soon as its name is known; an empty or
        // missing name is generated right after.
        field.name = (String)this.parseNestedTracked(content, 0, offset);

        if (this.report.summaryFields == null)
        {
            this.report.summaryFields = new SummaryField[1];
            this.report.summaryFields[0] = field;
        }
        else
        {
            Fields.addField(this.report.summaryFields, field);
        }

        if (field.name == null || field.name.length() == 0)
        {
            field.ensureName();
        }

        // The operation is the high byte of its short; then come the Nth value, the summarized
        // field as an unresolved reference and a secondary field reference.
        field.summaryOperation = nextShort(content, offset) >> 8;
        field.summaryNth = nextShort(content, offset);
        field.setField(this.readReferenceField(content, offset));
        field.secondaryField = this.readFieldReference(content, offset);

        // The byte after the secondary field sets percent display, and the byte four from the end,
        // when the content is long enough, then replaces it.
        if (offset[0] < content.length)
        {
            field.setShowPercentVal(content[offset[0]] == 1);
        }

        if (content.length - 4 > 0)
        {
            field.setShowPercentVal(content[content.length - 4] == 1);
        }

        return field;
    }

    /**
     * The short name equals the name; the SQL text is trimmed and stays null when absent.
     */
    private Field readSqlField(byte[] bs)
    {
        SQLField field = new SQLField(this.report);
        this.currentField = field;
        int[] offset = new int[1];
        field.name = (String)this.parseNestedTracked(bs, 0, offset);
        field.shortName = field.name;
        field.sqlText = this.nextString(bs, offset);

        if (field.sqlText != null)
        {
            field.sqlText = field.sqlText.trim();
        }

        return field;
    }

    /**
     * Reads child records until the matching end marker, record type + 1, keeping the first Area
     * as header and later ones as footer. The record type then decides where they go: report, page
     * and detail areas go onto the report, while an ordinary group reads repeat-header,
     * keep-together and indentation from its payload. currentOwner stays this group afterwards, so
     * later group-condition records apply to it.
     */
    private Object readGroup(byte[] bs, int recordType, int areaType)
    {
        int[] type = new int[1];
        Group group = new Group(this.report.getEngine());
        this.currentOwner = group;
        group.setAreaType(areaType);
        boolean first = true;

        do
        {
            Object value;

            if ((value = this.readRecordWithType(type)) instanceof Area)
            {
                // A third Area would overwrite the footer, since first stays false after the first
                // one.
                if (first)
                {
                    group.headerArea = (Area)value;
                }
                else
                {
                    group.footerArea = (Area)value;
                }

                first = false;
            }
        }
        while (type[0] != recordType + 1);

        switch (recordType)
        {
            case 14466:
                this.report.reportHeader = group.headerArea;
                this.report.reportFooter = group.footerArea;
                break;

            case 14468:
                this.report.pageHeader = group.headerArea;
                this.report.pageFooter = group.footerArea;
                break;

            case 14470:
                this.report.detailArea = group.headerArea;
                break;

            case 14472:
                group.repeatGroupHeader = readShort(bs, 0) != 0;
                int keepTogether = 0;

                // A non-zero keep-together short maps to -1, otherwise 0.
                if (readShort(bs, 2) != 0)
                {
                    keepTogether = -1;
                }

                group.setKeepTogether(keepTogether);

                // Indentation, a short at 6, is read only from payloads longer than four bytes.
                if (bs.length > 4)
                {
                    group.indentation = readShort(bs, 6);
                }

                break;

            default:
                break;
        }

        return group;
    }

    /**
     * Decodes a grouping condition for the current owner. A Group gets its field, sort,
     * specified-order name, top-N order, name field and formulas; a Chart gets an x-axis source
     * and, for a non-summary field, the matching chart group's sort and top-N settings; otherwise
     * the owner is a cross-tab row or column and gets its data field, suppress flags and a new
     * Group. Records through the condition end marker are consumed at the end.
     */
    private Object readGroupCondition(byte[] bs)
    {
        int[] offset = new int[1];

        if (this.currentOwner instanceof Group)
        {
            Group group;
            (group = (Group)this.currentOwner).field = this.readFieldReference(bs, offset);

            // With no group field the method returns at once, without consuming up to the end
            // marker.
            if (group.field == null)
            {
                return null;
            }

            group.applySectionWillBePrinted(bs[offset[0]]);

            // Date and timestamp fields, value types 9 and 15, get a link back to the group.
            if (group.field.valueType == 9 || group.field.valueType == 15)
            {
                group.field.setGroup(group);
            }

            ++offset[0];
            group.applySort(bs[offset[0]]);
            offset[0] += 2;
            String otherName = this.nextString(bs, offset);

            // Sort 3 uses a specified order, which is created if needed and receives the
            // other-name string.
            if (group.getSort() == 3)
            {
                if (group.specifiedOrder == null)
                {
                    group.specifiedOrder = new SpecifiedOrder();
                }

                group.specifiedOrder.setOtherName(otherName);
            }

            int topCount = nextShort(bs, offset);
            int ascending = nextShort(bs, offset) != 0 ? 1 : 0;
            String summaryName = this.nextString(bs, offset);

            // A positive top count creates a by-summary order holding the summary name, the count
            // and the direction as 1 or 0.
            if (topCount > 0)
            {
                group.setBySummaryOrder(new BySummaryOrder());
                group.bySummaryOrder.name = summaryName;
                group.bySummaryOrder.count = topCount;
                group.bySummaryOrder.ascending = ascending != 0 ? 1 : 0;
            }

            group.groupNameField = (GroupField)this.readFieldReference(bs, offset);

            if (group.groupNameField != null)
            {
                group.groupNameField.setField(group.field);
                group.groupNameField.setGroup(group);
                group.groupNameField.valueType = group.field.valueType;
            }

            group.whichGroupDefinitionFormula = (FormulaField)this.readFieldReference(bs, offset);
            // Twelve bytes are skipped; longer payloads then hold the group name formula, the
            // hierarchical flag, the parent and instance id fields, and a customize value in the
            // last byte.
            offset[0] += 12;

            if (bs.length > offset[0])
            {
                group.setGroupNameFormula((FormulaField)this.readFieldReference(bs, offset));
                group.hierarchicalGrouping = nextShort(bs, offset) != 0;
                group.parentField = this.readFieldReference(bs, offset);
                group.instanceIdField = this.readFieldReference(bs, offset);
                group.customizeGroupNameField = bs[bs.length - 1];
            }
        }
        else if (this.currentOwner instanceof Chart)
        {
            Chart chart = (Chart)this.currentOwner;
            Field field = this.readFieldReference(bs, offset);
            chart.addXAxisSource(field);

            if (!(field instanceof SummaryField))
            {
                Group group = chart.getGroup(field);
                // A non-summary x-axis field restarts chart group indexing, so the following sort
                // records start from the first chart group.
                this.chartGroupIndex = 0;

                if (group != null)
                {
                    if (group.originalField != null)
                    {
                        group.applySectionWillBePrinted(bs[offset[0]]);
                    }

                    ++offset[0];
                    group.applySort(bs[offset[0]]);
                    offset[0] += 2;
                    String otherName = this.nextString(bs, offset);

                    if (group.getSort() == 3)
                    {
                        if (group.specifiedOrder == null)
                        {
                            group.specifiedOrder = new SpecifiedOrder();
                        }

                        group.specifiedOrder.setOtherName(otherName);
                    }

                    this.currentChartGroup = group;
                    int topCount = nextShort(bs, offset);
                    int ascending = nextShort(bs, offset) != 0 ? 1 : 0;
                    String summaryName = this.nextString(bs, offset);

                    if (topCount > 0)
                    {
                        group.setBySummaryOrder(new BySummaryOrder());
                        group.bySummaryOrder.name = summaryName;
                        group.bySummaryOrder.count = topCount;
                        group.bySummaryOrder.ascending = ascending != 0 ? 1 : 0;
                    }
                }
            }

            // The record then holds a skipped reference and a series field that is appended to the
            // x-axis field list when present.
            if (chart.getXAxisFields() == null)
            {
                chart.setXAxisFields(new Vector());
            }

            this.readFieldReference(bs, offset);
            Field seriesField;

            if ((seriesField = this.readFieldReference(bs, offset)) != null)
            {
                chart.getXAxisFields().addElement(seriesField);
            }
        }
        else
        {
            // Rows (type 51) and columns (type 52) read suppress flags at fixed distances from the
            // payload end first; the reads at computed offsets further down assign the same
            // properties again and are the values left in place.
            if (((Element)this.currentOwner).type == 51)
            {
                ((CrossTabRow)this.currentOwner).setSuppressGroupLabel(bs[bs.length - 30] == 1);
                ((CrossTabRow)this.currentOwner).setSuppressSubTotal(bs[bs.length - 34] == 1);
            }

            if (((Element)this.currentOwner).type == 52)
            {
                ((CrossTabColumn)this.currentOwner).suppressGroupLabel = bs[bs.length - 30] == 1;
                ((CrossTabColumn)this.currentOwner).suppressSubTotal = bs[bs.length - 34] == 1;
            }

            ((Element)this.currentOwner).dataField = this.readFieldReference(bs, offset);
            // Each cross-tab row or column gets its own Group, linked from its data field when
            // there is one.
            Group group = new Group(this.report.getEngine());

            if (((Element)this.currentOwner).dataField != null)
            {
                ((Element)this.currentOwner).dataField.setGroup(group);
            }

            group.applySectionWillBePrinted(bs[offset[0]]);
            ++offset[0];
            group.applySort(bs[offset[0]]);
            offset[0] += 2;
            this.nextString(bs, offset);
            offset[0] += 4;
            this.nextString(bs, offset);
            group.groupNameField = (GroupField)this.readFieldReference(bs, offset);

            if (((Element)this.currentOwner).dataField != null)
            {
                group.groupNameField.setField(((Element)this.currentOwner).dataField);
            }

            group.whichGroupDefinitionFormula = (FormulaField)this.readFieldReference(bs, offset);
            offset[0] += 5;

            if (((Element)this.currentOwner).type == 52)
            {
                ((CrossTabColumn)this.currentOwner).suppressSubTotal = bs[offset[0]] == 1;
            }

            if (((Element)this.currentOwner).type == 51)
            {
                ((CrossTabRow)this.currentOwner).setSuppressSubTotal(bs[offset[0]] == 1);
            }

            offset[0] += 4;

            if (((Element)this.currentOwner).type == 52)
            {
                ((CrossTabColumn)this.currentOwner).suppressGroupLabel = bs[offset[0]] == 1;
            }

            if (((Element)this.currentOwner).type == 51)
            {
                ((CrossTabRow)this.currentOwner).setSuppressGroupLabel(bs[offset[0]] == 1);
            }

            offset[0] += 3;

            // A positive last byte with data left means a group name formula and customize value
            // are present.
            if (bs[bs.length - 1] > 0 && bs.length > offset[0])
            {
                group.setGroupNameFormula((FormulaField)this.readFieldReference(bs, offset));
                group.customizeGroupNameField = bs[bs.length - 1];
            }
        }

        this.readUntil(14566);
        return null;
    }

    /**
     * The section count is an int at 2. After one skipped record, the next payload nests a flags
     * block read as shorts, and the formula references follow that block in the same payload. The
     * area type comes from the first two flag shorts divided by 256, mapped through getFormatCode;
     * section records are then collected until the area end marker.
     */
    private Object readArea(byte[] bs)
    {
        int[] type = new int[1];
        int sectionCount = readInt(bs, 2);
        this.readRecord();
        int[] offset = new int[1];
        byte[] formulas = (byte[])this.readRecord();
        byte[] flags = (byte[])this.parseNestedTracked(formulas, 0, offset);
        Section[] sections = new Section[sectionCount];
        int areaKind = readShort(flags, 0) / 256;
        int areaSubKind = readShort(flags, 2) / 256;
        Area area;
        (area = new Area(ReportViewerSupport.getFormatCode(areaKind, areaSubKind), this.report)).sections = sections;
        // A zero flag means not suppressed or not hidden, so these booleans are the inverse of the
        // stored values.
        boolean notSuppressed = readShort(flags, 6) == 0;
        boolean notHidden = readShort(flags, 8) == 0;
        area.initSuppressOnDrillDown(notSuppressed);
        area.setSuppressFlags(notSuppressed, notHidden);
        area.newPageBefore = readShort(flags, 10) != 0;
        area.newPageAfter = readShort(flags, 12) != 0;
        area.hideOnFirstPage = readShort(flags, 14) != 0;
        area.resetPageNumber = readShort(flags, 18) != 0;
        area.atBottomOfPage = readShort(flags, 20) != 0;
        area.underlayFollowingSection = readShort(flags, 22) != 0;
        area.setBackColor(readInt(flags, 24));

        // The minimal free page footer space exists only in flag blocks of 32 bytes or more.
        if (flags.length >= 32)
        {
            area.holdMinimalPageFooterFree = readShort(flags, 30);
        }

        area.backColorFormula = (FormulaField)this.readFieldReference(formulas, offset);
        // This reference is read and discarded so the later references stay aligned.
        this.readFieldReference(formulas, offset);
        ReportViewerSupport.setDrillDownFormula(area, this.report.getEngine());
        area.newPageBeforeFormula = (FormulaField)this.readFieldReference(formulas, offset);
        area.newPageAfterFormula = (FormulaField)this.readFieldReference(formulas, offset);
        area.keepTogetherFormula = (FormulaField)this.readFieldReference(formulas, offset);
        area.atBottomOfPageFormula = (FormulaField)this.readFieldReference(formulas, offset);
        area.resetPageNumberFormula = (FormulaField)this.readFieldReference(formulas, offset);
        area.suppressEmptySectionFormula = (FormulaField)this.readFieldReference(formulas, offset);
        area.underlayFollowingSectionFormula = (FormulaField)this.readFieldReference(formulas, offset);
        area.printFormula = (FormulaField)this.readFieldReference(formulas, offset);

        // Longer payloads end with one more reference that is skipped.
        if (formulas.length > offset[0])
        {
            this.readFieldReference(formulas, offset);
        }

        int sectionIndex = 0;

        do
        {
            Object value;

            if ((value = this.readRecordWithType(type)) instanceof Section)
            {
                sections[sectionIndex++] = (Section)value;
            }
        }
        while (type[0] != 14475);

        // An area with a single section takes over the flags of that section.
        if (area.sections.length == 1)
        {
            area.suppressOnDrillDown = area.suppressOnDrillDown && sections[0].suppressOnDrillDown;
            area.newPageBefore |= sections[0].newPageBefore;
            area.newPageAfter |= sections[0].newPageAfter;

            if (area.type == 34)
            {
                sections[0].underlayFollowingSection = false;
            }
        }

        return area;
    }

    /**
     * Creates the section as currentSection and appends it to the report's section list, which
     * readReportOptions sizes its print-order array from. Height is the first int of the nested
     * size record. Flags are single bytes at even offsets of a nested block with the back color an
     * int at 23, formula references follow, and element records are then added until the section's
     * end marker.
     */
    private Object readSection(byte[] bs, int recordType, int sectionType)
    {
        Section section = this.currentSection = new Section(sectionType, this.report);
        int[] type = new int[1];
        byte[] sizeData = (byte[])this.parseNested(bs, 0);
        this.report.sectionList.add(section);

        // Inline sections in a nested report take the full page width; otherwise the width is the
        // page width less the top and bottom margins.
        if (this.report.nestingLevel != 0 && this.currentSubreport != null && !this.currentSubreport.onDemand)
        {
            section.width = this.report.pageWidth;
        }
        else
        {
            section.width = this.report.pageWidth - this.report.topMargin - this.report.bottomMargin;
        }

        section.height = readInt(sizeData, 0);
        // recordType now names the end marker that stops the element loop.
        ++recordType;
        this.readRecord();
        byte[] formulas = (byte[])this.readRecord();
        int[] offset = new int[1];
        byte[] flags;
        boolean notSuppressed = (flags = (byte[])this.parseNestedTracked(formulas, 0, offset))[6] == 0;
        boolean notHidden = flags[8] == 0;
        section.initSuppressOnDrillDown(notSuppressed);
        section.setSuppressFlags(notSuppressed, notHidden);
        section.newPageBefore = flags[10] != 0;
        section.newPageAfter = flags[12] != 0;
        section.hideOnFirstPage = flags[14] != 0;
        section.suppressEmptySection = flags[16] != 0;
        section.resetPageNumber = flags[18] != 0;
        section.atBottomOfPage = flags[20] != 0;
        section.underlayFollowingSection = flags[22] != 0;
        section.setBackColor(readInt(flags, 23));
        section.backColorFormula = (FormulaField)this.readFieldReference(formulas, offset);
        ReportViewerSupport.setDrillDownFormula(section, this.report.getEngine());
        this.readFieldReference(formulas, offset);
        section.newPageBeforeFormula = (FormulaField)this.readFieldReference(formulas, offset);
        section.newPageAfterFormula = (FormulaField)this.readFieldReference(formulas, offset);
        section.keepTogetherFormula = (FormulaField)this.readFieldReference(formulas, offset);
        section.atBottomOfPageFormula = (FormulaField)this.readFieldReference(formulas, offset);
        section.resetPageNumberFormula = (FormulaField)this.readFieldReference(formulas, offset);
        section.suppressEmptySectionFormula = (FormulaField)this.readFieldReference(formulas, offset);
        section.underlayFollowingSectionFormula = (FormulaField)this.readFieldReference(formulas, offset);
        section.printFormula = (FormulaField)this.readFieldReference(formulas, offset);

        if (formulas.length > offset[0])
        {
            this.readFieldReference(formulas, offset);
        }

        do
        {
            Object value;

            if ((value = this.readRecordWithType(type)) instanceof Element)
            {
                section.addElement((Element)value);
            }
        }
        while (type[0] != recordType);

        return section;
    }

    /**
     * Starts with defaultFormat set, which readValueFormats and readDateTimeFormat check and
     * change. The data field reference follows the nested record. When this record ends the
     * current buffer, as when a wrapper parsed it nested, no children follow it there; otherwise
     * its children up to the end marker are read.
     */
    private Object readFieldElement(byte[] bs)
    {
        FieldElement element = new FieldElement(this.report, this.currentSection);
        this.currentElement = element;
        element.defaultFormat = true;
        int[] offset = new int[1];
        this.parseNestedTracked(bs, 0, offset);
        element.dataField = this.readFieldReference(bs, offset);

        if (this.data.length == this.position)
        {
            return element;
        }

        this.readUntil(14496);
        return element;
    }

    /**
     * After the nested record come an int subreport id, an on-demand flag short six bytes later,
     * and then the name and parameter formulas; currentSubreport is set only after the child
     * records are consumed.
     */
    private Object readSubreport(byte[] bs)
    {
        Subreport subreport = new Subreport(this.report, this.currentSection, false);
        this.currentElement = subreport;
        int[] offset = new int[1];
        this.parseNestedTracked(bs, 0, offset);
        subreport.subreportId = readInt(bs, offset[0]);
        subreport.onDemand = readShort(bs, offset[0] + 6) == 1;
        offset[0] += 8;
        subreport.reportNameFormula = (FormulaField)this.readFieldReference(bs, offset);
        subreport.parameterFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.readUntil(14500);
        this.currentSubreport = subreport;
        return subreport;
    }

    /**
     * The link count is the first short of the nested header; that many link records follow in the
     * outer buffer, then the end marker.
     */
    private Object readSubreportLinks(byte[] bs)
    {
        byte[] header = (byte[])this.parseNested(bs, 0);
        SubreportLink[] links = ((Subreport)this.currentElement).links = new SubreportLink[readShort(header, 0)];

        for (int index = 0; index < links.length; ++index)
        {
            links[index] = (SubreportLink)this.readRecord();
        }

        this.readUntil(14597);
        return links;
    }

    private Object skipString(byte[] bs)
    {
        this.nextString(bs, new int[1]);
        return null;
    }

    /**
     * Reads the link type and main field; when exactly five bytes remain, the operator and link
     * value come from the last four of them. Any exception while applying the values is logged and
     * the link is returned as far as it was set up.
     */
    private SubreportLink readSubreportLink(byte[] bs)
    {
        SubreportLink link = new SubreportLink((Subreport)this.currentElement);
        int[] offset = new int[]
        {
            0
        };
        int linkType = nextShort(bs, offset);
        Field field = this.readFieldReference(bs, offset);
        Integer linkValue = null;
        int operator = 0;

        if (bs.length - offset[0] == 5)
        {
            offset[0] = bs.length - 4;
            operator = nextShort(bs, offset);
            linkValue = new Integer(nextShort(bs, offset));
        }

        try
        {
            link.setLinkType(linkType);
            link.setMainField(field, false);
            link.setLinkValue(linkValue);
            link.setLinkOperator(mapSectionCode(operator));
        }
        catch (Exception ex)
        {
            ReportViewerSupport.logTrace(ex);
        }

        return link;
    }

    /**
     * Maps stored operator codes to link operator codes: 0 becomes 14, 1 becomes 13, 9 becomes 11,
     * and unknown codes become -1.
     */
    private static int mapSectionCode(int value)
    {
        switch (value)
        {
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
     * Text flags and the paragraph count are shorts six bytes past the nested record. Like
     * readFieldElement it returns early at the end of the current buffer; otherwise paragraphs and
     * the remaining children are read.
     */
    private Object readText(byte[] bs)
    {
        int[] offset = new int[1];
        Text text;
        this.currentElement = text = new Text(this.report, this.currentSection);
        this.parseNestedTracked(bs, 0, offset);
        offset[0] += 6;
        text.textFlags = nextShort(bs, offset);
        text.paragraphs = new Paragraph[nextShort(bs, offset)];

        if (this.data.length == this.position)
        {
            return text;
        }

        this.readParagraphs(text);
        this.readUntil(14502);
        return text;
    }

    /**
     * Three records precede the paragraphs and are dispatched and discarded; then exactly one
     * paragraph record is read per slot.
     */
    private void readParagraphs(Text text)
    {
        this.readRecord();
        this.readRecord();
        int count = text.paragraphs.length;
        this.readRecord();

        for (int index = 0; index < count; ++index)
        {
            text.paragraphs[index] = (Paragraph)this.readRecord();
        }
    }

    /**
     * While its children are read the paragraph is currentElement, so font and format records
     * apply to it; the previous element is restored at the end. Indents are ints at 0, 4 and 8,
     * alignment a short at 11, tab and font counts shorts at 13 and 15. Byte 17, when present,
     * selects absolute spacing at 20 if it is 1, otherwise relative spacing at 18.
     */
    private Object readParagraph(byte[] bs)
    {
        Element previous = this.currentElement;
        Paragraph paragraph;
        this.currentElement = paragraph = new Paragraph((Text)this.currentElement);
        paragraph.section = this.currentSection;
        paragraph.setLeftIndent(readInt(bs, 0));
        paragraph.setRightIndent(readInt(bs, 4));
        paragraph.setFirstLineIndent(readInt(bs, 8));
        paragraph.alignment = readShort(bs, 11);
        int tabCount = readShort(bs, 13);

        for (int index = 0; index < tabCount; ++index)
        {
            this.readRecord();
        }

        int fontCount = readShort(bs, 15);
        paragraph.fontElements = new AbstractFontElement[fontCount];

        for (int index = 0; index < fontCount; ++index)
        {
            paragraph.fontElements[index] = (AbstractFontElement)this.readRecord();
        }

        if (bs.length > 17)
        {
            if (bs[17] == 1)
            {
                if (bs.length > 20)
                {
                    paragraph.setLineSpacingAbsolute(readShort(bs, 20));
                }
            }
            else if (bs.length > 18)
            {
                paragraph.setLineSpacingRelative(readShort(bs, 18));
            }
        }

        this.readUntil(14529);
        this.currentElement = previous;
        return paragraph;
    }

    /**
     * The part becomes currentElement and its children are read before the text is decoded, so a
     * font record among them has set the charset that decodeText uses.
     */
    private Object readTextPart(byte[] bs)
    {
        Element previous = this.currentElement;
        Element part = this.currentElement = new TextPart((Paragraph)this.currentElement, this.report);
        this.readUntil(14531);
        part.text = this.decodeText(bs, 4, readInt(bs, 0));
        this.currentElement = previous;
        return part;
    }

    /**
     * The field part is currentElement with default format set while its children are read, then
     * the previous element returns.
     */
    private Object readFieldPart(byte[] bs)
    {
        Element previous = this.currentElement;
        FieldPart part = new FieldPart((Paragraph)this.currentElement, this.report);
        this.currentElement = part;
        part.defaultFormat = true;
        part.dataField = this.readFieldReference(bs, new int[]
        {
            0
        });
        this.readUntil(14533);
        this.currentElement = previous;
        return part;
    }

    /**
     * Builds a Box for record 14508 and a Line otherwise. The nested content holds, after its own
     * nested record, the end section index, start x and y as compact ints and a vertical flag.
     * Child records up to the end marker are read with this element as currentElement. A line
     * whose x differs from its start x, and whose y differs from its start y or whose height is
     * negative, becomes a zero-height line at its own y marked -99, so no end section is linked.
     */
    private Object readLineElement(byte[] bs, int recordType)
    {
        int[] offset = new int[1];
        AbstractLineElement element;

        if (recordType == 14508)
        {
            this.currentElement = element = new Box(this.report, this.currentSection);
        }
        else
        {
            this.currentElement = element = new Line(this.report, this.currentSection);
        }

        byte[] content = (byte[])this.parseNested(bs, 0);
        this.parseNestedTracked(content, 0, offset);
        element.sectionIndex = nextShort(content, offset);
        element.startX = nextCompactInt(content, offset);
        element.startY = nextCompactInt(content, offset);
        element.vertical = nextShort(content, offset) == 1;
        this.parseNested(content, 0);
        int[] type = new int[1];
        ++recordType;

        do
        {
            this.readRecordWithType(type);
        }
        while (type[0] != recordType);

        if (element.type == 37 && element.xPosition != element.startX && (element.yPosition != element.startY || element.height < 0))
        {
            element.startY = element.yPosition;
            element.height = 0;
            element.sectionIndex = -99;
        }

        return element;
    }

    /**
     * The picture becomes currentElement so cropping, format and border records among its children
     * apply to it.
     */
    private Object readPicture(byte[] bs)
    {
        Picture picture = (Picture)(this.currentElement = new Picture(this.report, this.currentSection));
        this.parseNested(bs, 0);
        this.readUntil(14512);
        return picture;
    }

    /**
     * Applies only to picture elements. Crop values are shorts at 0 to 6, replaced by ints at 16
     * to 28 in longer payloads; scale ints at 8 and 12 are divided by 10 and then by 100, so a
     * stored 1000 gives 100.0 and a factor of 1.0.
     */
    private Object readPictureCropping(byte[] bs)
    {
        if (this.currentElement instanceof Picture || this.currentElement instanceof DatabasePicture)
        {
            int left = readShort(bs, 0);
            int top = readShort(bs, 2);
            int right = readShort(bs, 4);
            int bottom = readShort(bs, 6);

            if (bs.length > 16)
            {
                left = readInt(bs, 16);
                top = readInt(bs, 20);
                right = readInt(bs, 24);
                bottom = readInt(bs, 28);
            }

            double widthScale = readInt(bs, 8) / 10.0D;
            double heightScale = readInt(bs, 12) / 10.0D;
            ((AbstractPictureElement)this.currentElement).setLeftCropping(left);
            ((AbstractPictureElement)this.currentElement).setTopCropping(top);
            ((AbstractPictureElement)this.currentElement).setRightCropping(right);
            ((AbstractPictureElement)this.currentElement).setBottomCropping(bottom);
            ((AbstractPictureElement)this.currentElement).setWidthScalingFactor(widthScale / 100.0D);
            ((AbstractPictureElement)this.currentElement).setHeightScalingFactor(heightScale / 100.0D);
        }

        return null;
    }

    /**
     * The image format is a short at 2; currentElement must be a Picture here.
     */
    private Object readPictureFormat(byte[] bs)
    {
        ((Picture)this.currentElement).imageFormat = readShort(bs, 2);
        return null;
    }

    /**
     * The data field reference follows the nested record; children up to the end marker apply to
     * this element.
     */
    private Object readDatabasePicture(byte[] bs)
    {
        Element element = this.currentElement = new DatabasePicture(this.report, this.currentSection);
        int[] offset = new int[1];
        this.parseNestedTracked(bs, 0, offset);
        element.dataField = this.readFieldReference(bs, offset);
        this.readUntil(14514);
        return element;
    }

    /**
     * Formula references follow the nested flags block, one of them skipped. The flags give
     * visibility (a zero short means visible), the alignment byte, hide-on-first-page, default and
     * read-only shorts, two strings from offset 10 of which the second is the hyperlink URL, and
     * an optional rotation for text elements.
     */
    private Object readCommonProperties(byte[] bs)
    {
        int[] offset = new int[1];
        byte[] flags = (byte[])this.parseNestedTracked(bs, 0, offset);
        this.currentElement.backColorFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.closeBorderFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.readFieldReference(bs, offset);
        this.currentElement.keepTogetherFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.toolTipFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.alignmentFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.hyperlinkFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.textRotationFormula = (FormulaField)this.readFieldReference(bs, offset);

        if (bs.length > offset[0])
        {
            this.readFieldReference(bs, offset);
        }

        this.currentElement.visible = readShort(flags, 0) == 0;
        this.currentElement.alignment = flags[2];
        this.currentElement.hideOnFirstPage = readShort(flags, 4) != 0;
        this.currentElement.hasDefault = readShort(flags, 6) != 0;
        this.currentElement.readOnly = readShort(flags, 8) != 0;
        offset[0] = 10;
        this.nextString(flags, offset);
        this.currentElement.setHyperlinkUrl(this.nextString(flags, offset));

        if (flags.length > offset[0])
        {
            int rotation = nextShort(flags, offset);

            if (this.currentElement instanceof TextProperties)
            {
                ((TextProperties)this.currentElement).setTextRotation(rotation);
            }
        }

        return null;
    }

    /**
     * The chart is both currentElement and currentOwner while its child records are read, so chart
     * group-condition, sort and sort-order records reach it; the previous owner is restored
     * afterwards.
     */
    private Object readChart(byte[] bs)
    {
        Chart chart = (Chart)(this.currentElement = new Chart(this.currentSection, this.report.getEngine()));
        this.parseNestedTracked(bs, 0, null);
        Object previousOwner = this.currentOwner;
        this.currentOwner = chart;
        this.readUntil(14517);
        this.currentOwner = previousOwner;
        return chart;
    }

    /**
     * Maps a stored reference kind to the code passed to resolveField; kinds 2 and 9 both give 11,
     * and unknown kinds give 0.
     */
    private static int mapChartAlignment(int kind)
    {
        switch (kind)
        {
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
     * The count is an int at 0; that many summary records follow, each resolved from its stored
     * reference as in readReportOptions. Chart mode is chosen from fixed flag bytes: a last byte
     * of 1 gives 0, else byte 9 gives 1, else byte 7 gives 2. In payloads longer than 17 bytes,
     * byte 17 + 4 * index equal to 1 sets operation 20, so the third field checks byte 25.
     */
    private Object readChartSummaryFields(byte[] bs)
    {
        int count = readInt(bs, 0);
        Chart chart;
        (chart = (Chart)this.currentElement).setDataType(44);
        chart.summaryFields = new SummaryField[count];

        for (int index = 0; index < count; ++index)
        {
            SummaryField field = (SummaryField)this.readRecordWithType(null);
            chart.summaryFields[index] = field;
            ReferenceField reference = (ReferenceField)field.getField();

            try
            {
                field.setField(this.report.resolveField(false, mapChartAlignment(reference.referenceKind), reference.getName()));
            }
            catch (ReportException ex)
            {
                ReportViewerSupport.logThrowable(ex);
            }

            if (bs[bs.length - 1] == 1)
            {
                field.chartMode = 0;
            }
            else if (bs[9] == 1)
            {
                field.chartMode = 1;
            }
            else if (bs[7] == 1)
            {
                field.chartMode = 2;
            }

            if (bs.length > 17 && bs[17 + 4 * index] == 1)
            {
                field.summaryOperation = 20;
            }

            field.setChartSourceIndex(index);
            chart.summaryFields[index].setSummaryFieldType(3);
        }

        this.readUntil(14631);
        return chart.summaryFields;
    }

    /**
     * The offset goes back to 6 after the string because readFieldReference skips that same string
     * itself before the kind and index. The byte three past the reference marks a double group
     * when it equals 2.
     */
    private Object readChartDataFields(byte[] bs)
    {
        Chart chart;
        (chart = (Chart)this.currentElement).setDataType(43);
        int[] offset;
        (offset = new int[1])[0] = 6;
        this.nextString(bs, offset);
        offset[0] = 6;
        chart.addXAxisSource(this.readFieldReference(bs, offset));
        offset[0] += 3;
        chart.setIsDoubleGroup(bs[offset[0]] == 2);
        this.readUntil(14624);
        return null;
    }

    /**
     * Two layouts exist. When bytes 1 and 2 hold the marker tested here, byte 0 is a small style
     * index mapped to a style code; otherwise the first short is the style code. Titles, legend,
     * axis, grid and label settings follow at fixed steps, with pie settings only for styles 3 and
     * 4 and a custom style byte only for 5 and 6. The marked layout stops after the common part,
     * while the other continues with data title, auto-text flags, legend option and transparency,
     * each guarded by the payload length.
     */
    private Object readChartStyle(byte[] bs)
    {
        Chart chart = (Chart)this.currentElement;
        int[] offset = new int[]
        {
            2
        };
        boolean legacyStyle = false;
        byte style;

        if (bs[1] == -125 && bs[2] == -24)
        {
            legacyStyle = true;

            switch (style = bs[0])
            {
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

            // The marker's byte 1 has bit 128 set, so in this layout the offset always moves one
            // byte further.
            if ((bs[1] & 128) > 0)
            {
                ++offset[0];
            }
        }
        else
        {
            style = bs[0];
            chart.setStyle(readShort(bs, 0), false);
        }

        chart.setTitle(this.nextString(bs, offset));
        chart.setSubTitle(this.nextString(bs, offset));
        chart.setFootnoteTitle(this.nextString(bs, offset));
        chart.setHeaderText(this.nextString(bs, offset));
        chart.setFooterText(this.nextString(bs, offset));
        chart.setGroupTitle(this.nextString(bs, offset));
        chart.setYAxisTitle(this.nextString(bs, offset));
        chart.setCategoryTitle(this.nextString(bs, offset));
        chart.setSeriesTitle(this.nextString(bs, offset));
        chart.setValueTitle(this.nextString(bs, offset));
        chart.setRowTitle(this.nextString(bs, offset));
        chart.setColumnTitle(this.nextString(bs, offset));
        chart.setNoteTitle(this.nextString(bs, offset));
        chart.setDataTitle(this.nextString(bs, offset));
        chart.setCornerTitle(this.nextString(bs, offset));
        chart.setFootnoteText(this.nextString(bs, offset));
        ++offset[0];
        chart.setShowLegend(bs[offset[0]++] != 0);
        chart.setLegendPosition(bs[offset[0]++]);

        // Version 8 reports remap legend positions: 0 to 3, 1 to 4, 2 to 1 and anything else to 0.
        if (this.report.reportVersion == 8)
        {
            switch (chart.getLegendPosition())
            {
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

        ++offset[0];
        chart.setHorizontal(bs[offset[0]++] == 0);
        ++offset[0];

        // style holds byte 0 in both layouts, so these checks use the raw index or the high byte
        // of the style code.
        if (style == 3 || style == 4)
        {
            chart.setPieSize(bs[offset[0]++]);
            chart.setPieDetach(bs[offset[0]++]);
        }

        chart.setMarkerSize(bs[offset[0]++]);
        chart.setAxisOption(false, bs[offset[0]++]);
        chart.groupGridlines = bs[offset[0]++];
        chart.gridlineOption = bs[offset[0]++];
        chart.dataGridlines = bs[offset[0]++];
        chart.setShowDataGridlines(chart.dataGridlines != 0);
        chart.setShowGroupGridlines(chart.groupGridlines != 0);
        ++offset[0];
        // Minimum and maximum are big-endian doubles; the 32 bytes after them are skipped.
        chart.setMinimum(Double.longBitsToDouble(readLong(bs, offset)));
        chart.setMaximum(Double.longBitsToDouble(readLong(bs, offset)));
        offset[0] += 32;
        chart.setAxisLabelStyle(false, bs[offset[0]++]);
        offset[0] += 2;
        chart.setAutoRange(bs[offset[0]++] != 0);
        offset[0] += 2;
        chart.setNodManual(bs[offset[0]++] != 0);
        offset[0] += 5;
        chart.setNumberOfDivisions(bs[offset[0]++]);
        offset[0] += 8;
        chart.setUseBlackWhite(bs[offset[0]++] != 0);
        chart.setGridOption(false, bs[offset[0]++]);
        chart.setLabelOption(false, bs[offset[0]++]);

        if (style == 5 || style == 6)
        {
            chart.setCustomStyle(bs[offset[0]++]);
        }

        offset[0] += 26;

        if (legacyStyle)
        {
            return null;
        }

        chart.setDataTitle(this.nextString(bs, offset));
        this.nextString(bs, offset);
        offset[0] += 73;

        if (offset[0] < bs.length)
        {
            chart.setChartTitleAutoText(bs[offset[0]] == 1);
            chart.setSubTitleAutoText(bs[offset[0] + 2] == 1);
            chart.setFooterAutoText(bs[offset[0] + 4] == 1);
            chart.setGroupTitleAutoText(bs[offset[0] + 10] == 1);
            chart.setDataTitleAutoText(bs[offset[0] + 12] == 1);
        }

        offset[0] += 17;

        if (offset[0] < bs.length)
        {
            chart.setLegendOption(false, bs[offset[0]++]);
            offset[0] += 4;

            if (offset[0] < bs.length)
            {
                chart.setTransparentBackground(bs[offset[0]++] != 0);
                chart.setAutoScaleDataAxis(bs[bs.length - 5] == 1);
            }
        }

        return null;
    }

    /**
     * A count of summary indexes follows. Inside a chart with a group at chartGroupIndex, that
     * group sorts by summary (4), gets a new order of type 51 if it had none, and each index
     * inside chart.summaryFields adds that summary, linked to the group. chartGroupIndex is not
     * advanced in that case; with no such group, a zero count or no chart owner it advances by
     * one.
     */
    private Object readChartSortOrder(byte[] bs)
    {
        int[] offset;
        (offset = new int[1])[0] = 0;
        int count = nextShort(bs, offset);

        if (count != 0 && this.currentOwner != null && this.currentOwner instanceof Chart)
        {
            Chart chart = (Chart)this.currentOwner;
            Group group;

            if ((group = chart.getGroup(this.chartGroupIndex)) != null)
            {
                group.applySort(4);
                BySummaryOrder order;

                if ((order = group.bySummaryOrder) == null)
                {
                    (order = new BySummaryOrder()).setSortType(51);
                    order.count = 0;
                }

                if (order.summaryFieldList == null)
                {
                    order.summaryFieldList = new FieldList();
                }

                for (int index = 0; index < count; ++index)
                {
                    int summaryIndex = nextShort(bs, offset);

                    if (chart.summaryFields != null && summaryIndex < chart.summaryFields.length)
                    {
                        SummaryField field;
                        (field = chart.summaryFields[summaryIndex]).setGroup(group);
                        order.summaryFieldList.add(field);
                    }
                }

                group.setBySummaryOrder(order);
                chart.setGroup(group, this.chartGroupIndex);
                return null;
            }

            ++this.chartGroupIndex;
            return null;
        }

        ++this.chartGroupIndex;
        return null;
    }

    /**
     * The font color is the first int of the nested color record; formula references follow, the
     * last five only when bytes remain. A separate following record holds the name as int-length
     * UTF-8, charset bytes, size, style flags and weight. Size is multiplied by 20, so 10 becomes
     * 200, and weight / 700 != 0 decides bold, so 400 is not bold and 700 is. One further record
     * is read and discarded.
     */
    private Object readFont(byte[] bs)
    {
        int[] offset = new int[1];
        byte[] colorData = (byte[])this.parseNestedTracked(bs, 0, offset);
        AbstractFontElement element;
        (element = (AbstractFontElement)this.currentElement).fontColor = readInt(colorData, 0);
        element.fontColorFormula = (FormulaField)this.readFieldReference(bs, offset);

        if (bs.length > offset[0])
        {
            element.fontSizeFormula = (FormulaField)this.readFieldReference(bs, offset);
            element.strikeoutFormula = (FormulaField)this.readFieldReference(bs, offset);
            element.underlineFormula = (FormulaField)this.readFieldReference(bs, offset);
            element.fontStyleFormula = (FormulaField)this.readFieldReference(bs, offset);
            element.fontNameFormula = (FormulaField)this.readFieldReference(bs, offset);
        }

        byte[] fontData = (byte[])this.readRecord();
        int nameLength = readInt(fontData, 0);
        element.fontName = decodeUtf8(fontData, 4, nameLength);
        int index = 4 + nameLength;
        int charsetBits = fontData[index++] | fontData[index++];

        // When bit 128 of this byte is set one byte is skipped before the byte combined into the
        // charset value.
        if ((fontData[index] & 128) > 0)
        {
            ++index;
        }

        int charset = charsetBits | fontData[index++] << 8;
        element.fontSize = (readShort(fontData, index) & 65535) * 20;
        index += 2;
        ++index;
        element.italic = fontData[index++] != 0;
        ++index;
        element.underline = fontData[index++] != 0;
        ++index;
        element.strikeout = fontData[index++] != 0;
        element.bold = readShort(fontData, index) / 700 != 0;
        // Only bits 8 to 15 of the combined value are kept, shifted down into the range 0 to 255.
        element.charset = (charset & 65280) >> 8;
        this.readRecord();
        return null;
    }

    /**
     * Reads the value-format child records of currentElement until the format end marker. Each
     * payload starts with a nested values block, and formula references follow at formulaOffset;
     * stringOffset walks strings inside the values. values carries over from the previous record
     * when a record has no payload. Types handled: 14575 value kind, 14577 common format, 14579
     * number, 14581 display string, 14583 time, 14585 date, 14587 paragraph settings.
     */
    private Object readValueFormats()
    {
        int[] type = new int[1];
        int[] stringOffset = new int[1];
        int[] formulaOffset = new int[1];
        byte[] values = null;
        AbstractValueElement element = (AbstractValueElement)this.currentElement;

        do
        {
            byte[] block;

            if ((block = (byte[])this.readRecordWithType(type)) != null)
            {
                values = (byte[])this.parseNestedTracked(block, 0, formulaOffset);
            }

            switch (type[0])
            {
                case 14575:
                    element.valueKind = values[0];
                    this.parseNestedTracked(block, 0, formulaOffset);
                    element.valueFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    break;

                case 14577:
                    element.hasDefault = readShort(values, 0) != 0;
                    element.useSystemDefaults = readShort(values, 2) != 0;
                    element.commonFormatFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    // Clearing defaultFormat and setting commonFormatRead lets a later date record
                    // in this block know an explicit format record was present.
                    element.defaultFormat = false;
                    this.commonFormatRead = true;
                    break;

                case 14579:
                    // All-zero first four bytes mean no number format; nothing is assigned and
                    // formulaOffset stays where it is.
                    if (values[0] == 0 && values[1] == 0 && values[2] == 0 && values[3] == 0)
                    {
                        break;
                    }

                    element.negativeType = values[0];
                    element.thousandsSeparatorType = values[1];
                    element.leadingZeroType = values[2];
                    element.decimalPlaces = values[3];
                    element.roundingType = values[4];
                    // Without system defaults the currency symbol type is forced to 2.
                    element.currencySymbolType = element.useSystemDefaults ? (int)values[5] : 2;
                    element.currencyPosition = values[6];
                    element.currencySymbolPerPage = values[7];
                    stringOffset[0] = 8;
                    element.thousandsSymbol = this.nextString(values, stringOffset);
                    element.decimalSymbol = this.nextString(values, stringOffset);
                    element.currencySymbol = this.nextString(values, stringOffset);
                    element.zeroValueText = this.nextString(values, stringOffset);
                    element.negativeText = this.nextString(values, stringOffset);
                    int remaining;

                    // More than three bytes left after the strings means two bytes precede the
                    // clipping type; the reverse-sign byte is read when more than one byte was
                    // left.
                    if ((remaining = values.length - stringOffset[0]) > 3)
                    {
                        stringOffset[0] += 2;
                    }

                    element.clippingType = values[stringOffset[0]++];

                    if (remaining > 1)
                    {
                        element.reverseSign = values[stringOffset[0]];
                    }

                    element.negativeTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.thousandsSeparatorTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.leadingZeroTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.decimalPlacesFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.roundingTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.currencySymbolTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.currencyPositionFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.currencySymbolPerPageFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.thousandsSymbolFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.decimalSymbolFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.currencySymbolFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.zeroValueTextFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.negativeTextFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.clippingTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);

                    if (block.length > formulaOffset[0])
                    {
                        element.reverseSignFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    }

                    break;

                case 14581:
                    this.parseNestedTracked(block, 0, formulaOffset);
                    element.displayStringFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.textInterpretationFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.textInterpretation = values[0];
                    element.displayString = decodeUtf8(values, 5, readInt(values, 1));
                    break;

                case 14583:
                    element.timeBase = values[0];
                    element.amPmPosition = values[1];
                    element.hourType = values[2];
                    element.minuteType = values[3];
                    element.secondType = values[4];
                    stringOffset[0] = 5;
                    element.amString = this.nextString(values, stringOffset);
                    element.pmString = this.nextString(values, stringOffset);
                    element.hourMinuteSeparator = this.nextString(values, stringOffset);
                    element.minuteSecondSeparator = this.nextString(values, stringOffset);
                    element.timeBaseFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.amPmPositionFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.hourTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.minuteTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.secondTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.hourMinuteSeparatorFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.minuteSecondSeparatorFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.amStringFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    element.pmStringFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    break;

                case 14585:
                    this.readDateTimeFormat(values, block, formulaOffset, stringOffset);
                    break;

                case 14587:
                    // Indents are ints at 1, 5 and 9 and apply only to paragraph-capable elements;
                    // text flags are a short at 13, reading order byte 15, and line spacing is
                    // absolute at 19 when byte 16 is 1, relative at 17 otherwise.
                    int firstLineIndent = readInt(values, 1);
                    int leftIndent = readInt(values, 5);
                    int rightIndent = readInt(values, 9);

                    if (element instanceof ParagraphProperties)
                    {
                        ((ParagraphProperties)element).setFirstLineIndent(firstLineIndent);
                        ((ParagraphProperties)element).setLeftIndent(leftIndent);
                        ((ParagraphProperties)element).setRightIndent(rightIndent);
                    }

                    element.textFlags = readShort(values, 13);

                    if (values.length > 15)
                    {
                        element.readingOrder = values[15];

                        if (values.length > 16)
                        {
                            if (values[16] == 1)
                            {
                                int spacing = readShort(values, 19);

                                if (element instanceof ParagraphProperties)
                                {
                                    ((ParagraphProperties)element).setLineSpacingAbsolute(spacing);
                                }
                            }
                            else
                            {
                                int spacing = readShort(values, 17);

                                if (element instanceof ParagraphProperties)
                                {
                                    ((ParagraphProperties)element).setLineSpacingRelative(spacing);
                                }
                            }
                        }
                    }

                    // Five references are read and discarded before the optional reading-order
                    // formula.
                    this.readFieldReference(block, formulaOffset);
                    this.readFieldReference(block, formulaOffset);
                    this.readFieldReference(block, formulaOffset);
                    this.readFieldReference(block, formulaOffset);
                    this.readFieldReference(block, formulaOffset);

                    if (block.length > formulaOffset[0])
                    {
                        element.readingOrderFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
                    }

                    break;

                default:
                    break;
            }
        }
        while (type[0] != 14571);

        return null;
    }

    /**
     * Position is two shorts, x at 0 and y at 2.
     */
    private Object readPosition(byte[] bs)
    {
        this.currentElement.xPosition = readShort(bs, 0);
        this.currentElement.yPosition = readShort(bs, 2);
        return null;
    }

    /**
     * Size is two ints, width at 0 and height at 4.
     */
    private Object readSize(byte[] bs)
    {
        this.currentElement.width = readInt(bs, 0);
        this.currentElement.height = readInt(bs, 4);
        return null;
    }

    /**
     * A line counts as vertical when it has zero width and non-zero height, or when its x equals
     * its start x while its y differs from its start y. Example: width 0 and height 500 is
     * vertical; width 300 and height 0 is not.
     */
    static final boolean isVerticalLine(Line line)
    {
        return line.width == 0 && line.height != 0 || line.xPosition - line.startX == 0 && line.yPosition - line.startY != 0;
    }

    /**
     * Lines take their style from flag byte 0 when vertical and byte 2 otherwise, with 0 replaced
     * by 1; boxes use byte 2; other elements read four border bytes, left, right, top and bottom.
     * Every element then reads grow, shrink and duplicate flags, border and back color, padding,
     * optional border width and style, and eleven formula references of which three are discarded.
     */
    private Object readBorder(byte[] bs)
    {
        int[] offset = new int[1];
        byte[] flags = (byte[])this.parseNestedTracked(bs, 0, offset);

        if (this.currentElement.type == 37)
        {
            Line line;

            if (isVerticalLine(line = (Line)this.currentElement))
            {
                line.lineStyle = flags[0];
            }
            else
            {
                line.lineStyle = flags[2];
            }

            if (line.lineStyle == 0)
            {
                line.lineStyle = 1;
            }
        }
        else if (this.currentElement.type == 38)
        {
            Box box;
            (box = (Box)this.currentElement).lineStyle = flags[2];
        }
        else
        {
            this.currentElement.borderLeft = flags[0];
            this.currentElement.borderRight = flags[1];
            this.currentElement.borderTop = flags[2];
            this.currentElement.borderBottom = flags[3];
        }

        this.currentElement.canGrow = readShort(flags, 4) != 0;
        this.currentElement.canShrink = readShort(flags, 6) != 0;
        this.currentElement.hideDuplicates = readShort(flags, 8) != 0;
        this.currentElement.borderColor = readInt(flags, 10);
        this.currentElement.setBackColor(readInt(flags, 14));
        this.currentElement.paddingLeft = readShort(flags, 20);

        if (flags.length > 26)
        {
            this.currentElement.borderWidth = readShort(flags, 26);
        }

        if (flags.length > 28)
        {
            this.currentElement.borderStyle = readShort(flags, 28);
        }

        this.currentElement.canGrowFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.canShrinkFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.hideDuplicatesFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.printFormulaBorder = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.spacingFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.readFieldReference(bs, offset);
        this.currentElement.sizeFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.widthFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.currentElement.printFormula = (FormulaField)this.readFieldReference(bs, offset);
        this.readFieldReference(bs, offset);
        this.readFieldReference(bs, offset);
        return null;
    }

    /**
     * Big-endian signed short: the high byte keeps its sign. Example: bytes 255 and 254 give 254 +
     * (-1 << 8) = -2; callers mask with 65535 where an unsigned value is needed.
     */
    private static int readShort(byte[] bs, int index)
    {
        return (bs[index + 1] & 255) + (bs[index] << 8);
    }

    /**
     * Same as readShort at offset[0], then moves the offset forward by 2.
     */
    private static int nextShort(byte[] bs, int[] offset)
    {
        int start = offset[0];
        int value = (bs[start + 1] & 255) + (bs[start] << 8);
        offset[0] += 2;
        return value;
    }

    /**
     * Big-endian signed int; only the first byte carries the sign, so bytes 0, 0, 1, 0 give 256.
     */
    private static int readInt(byte[] bs, int index)
    {
        return (bs[index + 3] & 255) + ((bs[index + 2] & 255) << 8) + ((bs[index + 1] & 255) << 16) + (bs[index] << 24);
    }

    /**
     * Same as readInt at offset[0], then moves the offset forward by 4.
     */
    private static int nextInt(byte[] bs, int[] offset)
    {
        int start = offset[0];
        int value = (bs[start + 3] & 255) + ((bs[start + 2] & 255) << 8) + ((bs[start + 1] & 255) << 16) + (bs[start] << 24);
        offset[0] += 4;
        return value;
    }

    // Reads two bytes, or four bytes when the top bit of the first two is set.
    private static int nextCompactInt(byte[] bs, int[] offset)
    {
        // Example: bytes 128, 1, 0, 16 first read 1 - 32768 = -32767; being negative, its low 15
        // bits (1) become the high half, giving 65536 + 16 = 65552 with four bytes consumed.
        // Values from 0 to 32767 take two bytes.
        int start = offset[0];
        int value = (bs[start + 1] & 255) + (bs[start] << 8);
        offset[0] += 2;

        if (value < 0)
        {
            value = ((value & 32767) << 16) + ((bs[start + 3] & 255) + ((bs[start + 2] & 255) << 8));
            offset[0] += 2;
        }

        return value;
    }

    /**
     * Big-endian 64-bit value; callers turn it into a double with Double.longBitsToDouble.
     */
    private static long readLong(byte[] bs, int[] offset)
    {
        int start = offset[0];
        long value = (bs[start + 7] & 255L) + ((bs[start + 6] & 255L) << 8) + ((bs[start + 5] & 255L) << 16) + ((bs[start + 4] & 255L) << 24)
                + ((bs[start + 3] & 255L) << 32) + ((bs[start + 2] & 255L) << 40) + ((bs[start + 1] & 255L) << 48)
                + ((long)bs[start] << 56);
        offset[0] += 8;
        return value;
    }

    /**
     * A string is an int length followed by that many UTF-8 bytes; a zero length yields null and
     * one trailing zero byte is dropped.
     */
    private String nextString(byte[] bs, int[] offset)
    {
        int length = nextInt(bs, offset);
        String text = decodeUtf8(bs, offset[0], length);
        offset[0] += length;
        return text;
    }

    /**
     * Decodes with the charset of currentElement through TextDecoder, falling back to the platform
     * charset and logging when that throws. Zero length gives null, and one trailing zero byte is
     * dropped first.
     */
    private String decodeText(byte[] bs, int start, int length)
    {
        if (length == 0)
        {
            return null;
        }

        if (bs[start + length - 1] == 0)
        {
            --length;
        }

        String text;

        try
        {
            text = TextDecoder.decode(bs, start, length, this.currentElement.charset);
        }
        catch (Throwable ex)
        {
            text = new String(bs, start, length);
            ReportViewerSupport.logTrace(ex);
        }

        return text;
    }

    /**
     * Example: bytes 'A', 'B', 0 with length 3 give "AB"; failures to decode as UTF-8 fall back to
     * the platform charset.
     */
    private static String decodeUtf8(byte[] bs, int start, int length)
    {
        if (length == 0)
        {
            return null;
        }

        if (bs[start + length - 1] == 0)
        {
            --length;
        }

        String text;

        try
        {
            text = new String(bs, start, length, "UTF8");
        }
        catch (Throwable ex)
        {
            text = new String(bs, start, length);
        }

        return text;
    }

    // Dates are stored as Julian day numbers.
    private Date nextDate(byte[] bs, int[] offset)
    {
        // Subtracting 2440587 and multiplying by the 86400000 milliseconds of a day gives epoch
        // milliseconds read in GMT; a stored 2440588 is one day after the epoch, 2 January 1970.
        // The result is built from the year, month and day fields with the deprecated Date
        // constructor, so it lands at local midnight.
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(new java.util.Date((nextInt(bs, offset) - 2440587L) * 86400000L));
        return new Date(calendar.get(1) - 1900, calendar.get(2), calendar.get(5));
    }

    /**
     * The int counts seconds, read as an epoch offset in GMT so only the time of day matters; 3661
     * gives 01:01:01.
     */
    private Time nextTime(byte[] bs, int[] offset)
    {
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(new java.util.Date(nextInt(bs, offset) * 1000L));
        return new Time(calendar.get(11), calendar.get(12), calendar.get(13));
    }

    /**
     * A timestamp is a date int followed by a time int, eight bytes in all, with zero nanoseconds.
     */
    private Timestamp nextTimestamp(byte[] bs, int[] offset)
    {
        Date date = this.nextDate(bs, offset);
        Time time = this.nextTime(bs, offset);
        return new Timestamp(date.getYear(), date.getMonth(), date.getDate(), time.getHours(), time.getMinutes(), time.getSeconds(), 0);
    }

    /**
     * The payload nests the record that createCrossTab handles, and the object it builds becomes
     * currentCrossTab and currentElement; two flag shorts follow it. Five child records are
     * dispatched, then the rest up to the end marker, and finishLayout runs once all rows, columns
     * and cells are in place.
     */
    private Object readCrossTab(byte[] bs)
    {
        int[] offset = new int[1];
        CrossTab crossTab = this.currentCrossTab = (CrossTab)this.parseNestedTracked(bs, 0, offset);
        this.currentElement = crossTab;
        this.currentCrossTab.setSuppressColumnGrandTotals(readShort(bs, offset[0]) != 0);
        this.currentCrossTab.setSuppressRowGrandTotals(readShort(bs, offset[0] + 2) != 0);
        this.readRecord();
        this.readRecord();
        this.readRecord();
        this.readRecord();
        this.readRecord();
        this.readUntil(14522);
        crossTab.finishLayout();
        return crossTab;
    }

    /**
     * Reads grid, position and flag values at fixed steps, then sizes the column, row and cell
     * arrays that the child readers fill through columnIndex, rowIndex and cellIndex. Total
     * placement flags and row total data are read only when the payload is long enough.
     */
    private Object createCrossTab(byte[] bs)
    {
        CrossTab crossTab;
        this.currentElement = crossTab = new CrossTab(this.report, this.currentSection);
        int[] offset = new int[1];
        this.parseNestedTracked(bs, 0, offset);
        crossTab.setShowGrid(readShort(bs, offset[0]) != 0);
        offset[0] += 16;
        crossTab.xPosition = nextShort(bs, offset);
        crossTab.yPosition = nextShort(bs, offset);
        offset[0] += 4;
        crossTab.setRepeatRowLabels(bs[offset[0]] == 1);
        offset[0] += 2;
        crossTab.setSuppressEmptyColumns(bs[offset[0]] == 1);
        offset[0] += 2;
        crossTab.setSuppressEmptyRows(bs[offset[0]] == 1);
        ++offset[0];
        crossTab.columns = new CrossTabColumn[nextShort(bs, offset)];
        crossTab.rows = new CrossTabRow[nextShort(bs, offset)];
        crossTab.cells = new CrossTabCell[nextShort(bs, offset)];

        if (bs.length >= offset[0] + 4)
        {
            crossTab.setRowTotalOnTop(nextShort(bs, offset) != 0);
            crossTab.setColumnTotalOnLeft(nextShort(bs, offset) != 0);
        }

        if (bs.length >= offset[0] + 5)
        {
            crossTab.hasRowTotal = nextShort(bs, offset) != 0;
            crossTab.rowTotalOffset = nextInt(bs, offset);
        }

        return crossTab;
    }

    /**
     * Fills the next column slot, so createCrossTab must have sized the array first. With the
     * column as currentOwner its group-condition record sets dataField; the fourth record after
     * the nested one is a text header (type 35) or a field header (type 36) followed by a text
     * record. After the end marker, a group name field built for the header replaces the data
     * field when one is returned.
     */
    private Object readCrossTabColumn(byte[] bs)
    {
        CrossTabColumn column;
        (column = new CrossTabColumn(this.report, this.currentSection)).engine = this.report.getEngine();
        this.currentElement = column;
        Object previousOwner = this.currentOwner;
        this.currentOwner = column;
        this.currentCrossTab.columns[this.currentCrossTab.columnIndex++] = column;
        this.parseNested(bs, 0);
        this.readRecord();
        this.readRecord();
        this.readRecord();
        Element element;

        if ((element = (Element)this.readRecord()).type == 35)
        {
            column.headerText = (Text)element;
        }
        else if (element.type == 36)
        {
            column.headerField = (FieldElement)element;

            // The header field shares the column's group, and that group points back to the
            // column's data field.
            if (column.dataField.getGroup() != null)
            {
                element.dataField.setGroup(column.dataField.getGroup());
                element.dataField.getGroup().field = column.dataField;
            }

            column.headerText = (Text)this.readRecord();
        }

        this.readUntil(14543);
        this.currentOwner = previousOwner;
        Field groupNameField = null;

        if (column.dataField != null && column.dataField.getGroup() != null)
        {
            groupNameField = column.dataField.getGroup().createGroupNameField(column.headerField);
        }

        if (groupNameField != null)
        {
            column.dataField = groupNameField;
        }

        return column;
    }

    /**
     * The nested record is decoded for its effects only; nothing is returned.
     */
    private Object readCrossTabPart(byte[] bs)
    {
        this.parseNested(bs, 0);
        return null;
    }

    /**
     * Same steps as readCrossTabColumn, filling the next row slot; rows also start with default
     * format set.
     */
    private Object readCrossTabRow(byte[] bs)
    {
        CrossTabRow row;
        (row = new CrossTabRow(this.report, this.currentSection)).defaultFormat = true;
        row.engine = this.report.getEngine();
        this.currentElement = row;
        this.currentCrossTab.rows[this.currentCrossTab.rowIndex++] = row;
        Object previousOwner = this.currentOwner;
        this.currentOwner = row;
        this.parseNested(bs, 0);
        this.readRecord();
        this.readRecord();
        this.readRecord();
        Element element;

        if ((element = (Element)this.readRecord()).type == 35)
        {
            row.headerText = (Text)element;
        }
        else if (element.type == 36)
        {
            row.headerField = (FieldElement)element;

            if (row.dataField.getGroup() != null)
            {
                element.dataField.setGroup(row.dataField.getGroup());
                element.dataField.getGroup().field = row.dataField;
            }

            row.headerText = (Text)this.readRecord();
        }

        this.readUntil(14547);
        this.currentOwner = previousOwner;
        Field groupNameField = null;

        if (row.dataField != null && row.dataField.getGroup() != null)
        {
            groupNameField = row.dataField.getGroup().createGroupNameField(row.headerField);
        }

        if (groupNameField != null)
        {
            row.dataField = groupNameField;
        }

        return row;
    }

    /**
     * The nested record is decoded for its effects only; nothing is returned.
     */
    private Object readCrossTabSubPart(byte[] bs)
    {
        this.parseNested(bs, 0);
        return null;
    }

    /**
     * The nested record yields the cell built by createCrossTabCell; after one dispatched record,
     * cellFieldCount field elements follow, each owned by the cell. The first field's summary gets
     * the cross-tab as customValue, which makes readReportOptions leave it out of the report's
     * summary list.
     */
    private Object readCrossTabCell(byte[] bs)
    {
        CrossTabCell cell = (CrossTabCell)this.parseNested(bs, 0);
        this.currentElement = cell;
        this.currentCrossTab.cells[this.currentCrossTab.cellIndex++] = cell;
        this.readRecord();
        int count = this.cellFieldCount;

        for (int index = 0; index < count; ++index)
        {
            FieldElement element;
            (element = (FieldElement)this.readRecord()).ownerCell = cell;
            cell.addFieldElement(element);
        }

        ((SummaryField)cell.getFieldElement(0).dataField).customValue = this.currentCrossTab;
        this.readUntil(14552);
        return cell;
    }

    /**
     * Row and column numbers are shorts at 2 and 6, and position and size are shorts at 8, 10, 12
     * and 14.
     */
    private Object createCrossTabCell(byte[] bs)
    {
        CrossTabCell cell;
        this.currentElement = cell = new CrossTabCell(this.report, this.currentSection, this.currentCrossTab);
        cell.rowNumber = readShort(bs, 2);
        cell.columnNumber = readShort(bs, 6);
        this.currentElement.xPosition = readShort(bs, 8);
        this.currentElement.yPosition = readShort(bs, 10);
        this.currentElement.width = readShort(bs, 12);
        this.currentElement.height = readShort(bs, 14);
        return cell;
    }

    /**
     * The count is a short at 8 and applies to every following cell until another such record
     * arrives.
     */
    private Object readCellFieldCount(byte[] bs)
    {
        this.cellFieldCount = readShort(bs, 8);
        return null;
    }

    /**
     * When the nested text record ends its payload it returns without paragraphs, so they are read
     * here from the outer buffer, followed by the wrapper's end marker.
     */
    private Object readTextWrapper(byte[] bs)
    {
        Text text = (Text)this.parseNested(bs, 0);
        this.readParagraphs(text);
        this.readUntil(14504);
        return text;
    }

    /**
     * Returns the element built from the nested record after consuming up to the wrapper end
     * marker.
     */
    private Object readElementWrapper(byte[] bs)
    {
        Element element = (Element)this.parseNested(bs, 0);
        this.readUntil(14498);
        return element;
    }

    /**
     * Sets the back color, then lays out a row or column header from cell bounds relative to the
     * cross-tab's corner. A row (type 51) spans from the cross-tab's x to the cell's x at the
     * cell's y; a column spans from the cross-tab's y to the cell's y at the cell's x. Example:
     * cross-tab x 100 and cell x 400 give a row header 300 wide. The label is read at 27 only from
     * payloads longer than 32 bytes, otherwise it is empty.
     */
    private Object readCrossTabHeaderBounds(byte[] bs)
    {
        this.currentElement.setBackColor(readInt(bs, 0));
        int cellWidth = readShort(bs, 4);
        int cellHeight = readShort(bs, 6);
        int cellX = readShort(bs, 8);
        int cellY = readShort(bs, 10);
        int left = this.currentElement.xPosition;
        int top = this.currentElement.yPosition;

        if (this.currentCrossTab != null)
        {
            left = this.currentCrossTab.xPosition;
            top = this.currentCrossTab.yPosition;
        }

        if (this.currentElement.type == 51)
        {
            this.currentElement.xPosition = left;
            this.currentElement.yPosition = cellY;
            this.currentElement.width = cellX - left;
            this.currentElement.height = cellHeight;
        }
        else
        {
            this.currentElement.xPosition = cellX;
            this.currentElement.yPosition = top;
            this.currentElement.width = cellWidth;
            this.currentElement.height = cellY - top;
        }

        String label = "";

        if (bs.length > 32)
        {
            int[] offset;
            (offset = new int[1])[0] = 27;
            label = this.nextString(bs, offset);
        }

        this.currentElement.labelText = label;
        return null;
    }

    /**
     * Two int-length UTF-8 strings, name and description, are followed by width, height and two
     * gap ints, a direction short and a suppress-blank byte. When both strings are empty or
     * missing the name becomes "User-Defined Label", and a direction short of 0 means labels print
     * down.
     */
    private Object readLabelSettings(byte[] bs)
    {
        int nameLength = readInt(bs, 0);
        this.report.printOptions.labelName = decodeUtf8(bs, 4, nameLength);
        int index = 4 + nameLength;
        int descriptionLength = readInt(bs, index);
        index += 4;
        this.report.printOptions.labelDescription = decodeUtf8(bs, index, descriptionLength);

        if ((this.report.printOptions.labelName == null || this.report.printOptions.labelName.length() == 0) && (this.report.printOptions.labelDescription == null || this.report.printOptions.labelDescription.length() == 0))
        {
            this.report.printOptions.labelName = "User-Defined Label";
        }

        int position = index + descriptionLength;
        this.report.printOptions.labelWidth = readInt(bs, position);
        position += 4;
        this.report.printOptions.labelHeight = readInt(bs, position);
        position += 4;
        this.report.printOptions.labelHorizontalGap = readInt(bs, position);
        position += 4;
        this.report.printOptions.labelVerticalGap = readInt(bs, position);
        position += 4;
        this.report.printOptions.labelsPrintDown = false;

        if (readShort(bs, position) == 0)
        {
            this.report.printOptions.labelsPrintDown = true;
        }

        position += 2;
        this.report.printOptions.labelsSuppressBlank = bs[position] != 0;
        return null;
    }

    /**
     * Dispatches one record and then consumes everything through the block's end marker, keeping
     * nothing.
     */
    private Object skipBlock()
    {
        this.readRecord();
        this.readUntil(14441);
        return null;
    }

    /**
     * Walks strings and fixed gaps only to follow the layout; nothing is stored.
     */
    private Object skipStrings(byte[] bs)
    {
        int[] offset = new int[1];
        this.nextString(bs, offset);
        offset[0] += 4;
        this.nextString(bs, offset);
        this.nextString(bs, offset);
        this.nextString(bs, offset);
        offset[0] += 4;
        this.nextString(bs, offset);
        return null;
    }

    /**
     * Returns the nested record's result; the string after it is read and discarded.
     */
    private Object readNamedValue(byte[] bs)
    {
        int[] offset = new int[1];
        Object value = this.parseNestedTracked(bs, 0, offset);
        this.nextString(bs, offset);
        return value;
    }

    /**
     * Returns whatever the nested record decodes to.
     */
    private Object readFieldWrapper(byte[] bs)
    {
        return this.parseNestedTracked(bs, 0, new int[1]);
    }

    private Object readValueWrapper(byte[] bs)
    {
        return this.parseNestedTracked(bs, 0, new int[1]);
    }

    private Object readCellWrapper(byte[] bs)
    {
        return this.parseNestedTracked(bs, 0, new int[1]);
    }

    private Object readCellWrapperBlock(byte[] bs)
    {
        Object value = this.parseNestedTracked(bs, 0, new int[1]);
        this.readUntil(14549);
        return value;
    }

    /**
     * Walks a string, a byte and a short, then consumes records through the block's end marker
     * without keeping anything.
     */
    private Object skipStringBlock(byte[] bs)
    {
        int[] offset = new int[1];
        this.nextString(bs, offset);
        ++offset[0];
        nextShort(bs, offset);
        this.readUntil(14558);
        return null;
    }

    /**
     * Skips a string, dispatches one record and consumes through the end marker.
     */
    private Object skipStringAndRecord(byte[] bs)
    {
        this.nextString(bs, new int[1]);
        this.readRecord();
        this.readUntil(14562);
        return null;
    }

    /**
     * A count short, then per entry a string followed by one byte that is skipped.
     */
    private Object readStringList(byte[] bs)
    {
        int[] offset = new int[1];
        int count;
        String[] values = new String[count = nextShort(bs, offset)];

        for (int index = 0; index < count; ++index)
        {
            values[index] = this.nextString(bs, offset);
            ++offset[0];
        }

        return values;
    }

    /**
     * Walks two strings with five bytes between them; nothing is stored.
     */
    private Object skipStringPair(byte[] bs)
    {
        int[] offset = new int[1];
        this.nextString(bs, offset);
        offset[0] += 5;
        this.nextString(bs, offset);
        return null;
    }

    /**
     * Reads one short and discards it.
     */
    private Object skipShort(byte[] bs)
    {
        int[] offset;
        (offset = new int[1])[0] = 0;
        nextShort(bs, offset);
        return null;
    }

    /**
     * Width is a short at 2, style a byte and color an int; the style becomes 0 unless the
     * following short equals 1. The format is applied only while a cross-tab is being read.
     */
    private Object readGridLineFormat(byte[] bs)
    {
        CrossTabGridLineFormat format = new CrossTabGridLineFormat();
        int[] offset;
        (offset = new int[1])[0] = 2;
        format.width = nextShort(bs, offset);
        format.style = bs[offset[0]];
        ++offset[0];
        format.color = nextInt(bs, offset);

        if (nextShort(bs, offset) != 1)
        {
            format.style = 0;
        }

        if (this.currentCrossTab != null)
        {
            format.applyTo(this.currentCrossTab);
        }

        return null;
    }

    /**
     * Returns the nested result after walking fixed fields and consuming through the end marker.
     */
    private Object readNestedWithInts(byte[] bs)
    {
        int[] offset = new int[1];
        Object value = this.parseNestedTracked(bs, 0, offset);
        ++offset[0];
        nextInt(bs, offset);
        nextInt(bs, offset);
        offset[0] += 6;
        nextInt(bs, offset);
        this.readUntil(14663);
        return value;
    }

    /**
     * Reuses the specified order already on the current Group, or on the current chart group when
     * the owner is a Chart, else creates one. After the other-type byte, a count of pair records
     * follows in the outer buffer, each a [name, value] array from readStringPair; add failures
     * are logged. The order is then stored back on its owner.
     */
    private Object readSpecifiedOrder(byte[] bs)
    {
        int[] offset = new int[1];
        SpecifiedOrder order = null;

        if (this.currentOwner instanceof Group)
        {
            if (((Group)this.currentOwner).specifiedOrder != null)
            {
                order = ((Group)this.currentOwner).specifiedOrder;
            }
        }
        else if (this.currentOwner instanceof Chart && this.currentChartGroup != null && this.currentChartGroup.specifiedOrder != null)
        {
            order = this.currentChartGroup.specifiedOrder;
        }

        if (order == null)
        {
            order = new SpecifiedOrder();
        }

        order.report = this.report;
        order.setOtherType(bs[offset[0]]);
        ++offset[0];
        int count = nextShort(bs, offset);

        for (int index = 0; index < count; ++index)
        {
            String[] entry = (String[])this.readRecord();

            try
            {
                order.add(entry[0], entry[1]);
            }
            catch (ReportException ex)
            {
                ReportViewerSupport.logException(ex);
            }
        }

        if (this.currentOwner != null)
        {
            if (this.currentOwner instanceof Group)
            {
                ((Group)this.currentOwner).specifiedOrder = order;
            }
            else if (this.currentOwner instanceof Chart && this.currentChartGroup != null)
            {
                this.currentChartGroup.specifiedOrder = order;
            }
        }

        this.readUntil(14568);
        return order;
    }

    /**
     * Two consecutive strings, returned as a two-element array.
     */
    private Object readStringPair(byte[] bs)
    {
        int[] offset = new int[1];
        String[] pair;
        (pair = new String[2])[0] = this.nextString(bs, offset);
        pair[1] = this.nextString(bs, offset);
        return pair;
    }

    // A format equal to the built-in default with no formulas is only applied when nothing else set the format.
    private void readDateTimeFormat(byte[] values, byte[] block, int[] formulaOffset, int[] stringOffset)
    {
        // Compares the values block with DEFAULT_DATE_FORMAT and each eight-byte formula entry
        // after formulaOffset with EMPTY_FORMULA_ENTRY; any difference clears matchesDefault. A
        // block that differs is always applied, while a matching one is applied only when no
        // common-format record came earlier in this block and the element's defaultFormat is
        // false. commonFormatRead is cleared at the end for the next element.
        int matchesDefault = 1;

        for (int index = 0; index < values.length; ++index)
        {
            if (values[index] != DEFAULT_DATE_FORMAT[index])
            {
                matchesDefault = 0;
                break;
            }
        }

        // Example: 40 bytes after formulaOffset make five entries to check; leftover bytes beyond
        // a multiple of 8 are not compared.
        int entryCount = (block.length - formulaOffset[0]) / 8;

        for (int entry = 0; entry < entryCount; ++entry)
        {
            int start = entry * 8 + formulaOffset[0];

            for (int index = 0; index < 8; ++index)
            {
                if (block[index + start] != EMPTY_FORMULA_ENTRY[index])
                {
                    matchesDefault = 0;
                }
            }
        }

        if (matchesDefault == 0 || matchesDefault != 0 && !this.commonFormatRead && !this.currentElement.defaultFormat)
        {
            AbstractValueElement element;
            (element = (AbstractValueElement)this.currentElement).useWindowsDateFormat = values[1] != 0;
            element.dateOrder = values[2];
            element.fourDigitYear = values[4] != 0;
            element.monthLeadingZero = values[6] != 0;
            element.monthType = values[8];
            element.dayType = values[9];
            element.dayOfWeekType = values[10];
            element.dayOfWeekFirst = values[12] != 0;
            element.eraType = values[13];
            stringOffset[0] = 14;
            element.datePrefixSeparator = this.nextString(values, stringOffset);
            element.dateFirstSeparator = this.nextString(values, stringOffset);
            element.dateSecondSeparator = this.nextString(values, stringOffset);
            ++stringOffset[0];

            if (values.length > stringOffset[0])
            {
                element.dateBeforeTime = values[stringOffset[0]] != 0;
            }

            stringOffset[0] += 4;
            element.useCalendarDefault = false;

            if (values.length > stringOffset[0])
            {
                element.useCalendarDefault = values[stringOffset[0]] != 0;
            }

            ++stringOffset[0];
            // The pattern defaults to the literal "<Default Format>" and is read from the values
            // when bytes remain; that literal, whether read or defaulted, ends up as null.
            element.dateTimePattern = "<Default Format>";

            if (stringOffset[0] < values.length)
            {
                element.dateTimePattern = this.nextString(values, stringOffset);
            }

            if (element.dateTimePattern.equals("<Default Format>"))
            {
                element.dateTimePattern = null;
            }

            element.useWindowsDateFormatFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.dateOrderFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.fourDigitYearFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.monthLeadingZeroFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.monthTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.dayTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.dayOfWeekTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.dayOfWeekFirstFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.eraTypeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.datePrefixSeparatorFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.dateFirstSeparatorFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.dateSecondSeparatorFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.dateBeforeTimeFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            element.useCalendarDefaultFormula = null;

            if (block.length > formulaOffset[0])
            {
                element.useCalendarDefaultFormula = (FormulaField)this.readFieldReference(block, formulaOffset);
            }

            // defaultFormat is set again once a date format has been applied.
            element.defaultFormat = true;
        }

        // Cleared in every case so the next value-format block starts without a common-format
        // mark.
        this.commonFormatRead = false;
    }
}
