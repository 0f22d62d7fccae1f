/*
 * Decodes a binary report definition stream into the report model held by a ReportContext. The
 * constructor steps past a short header and the title, then calls readBlock until the data runs
 * out. Each block opens either with a kind name, looked up in blockTypes, or with the index of a
 * kind seen earlier. readBlock hands the body to a kind-specific reader, which usually registers
 * one entry in the objects table, often a null entry. Later references resolve through
 * readBlockRef and readObject into that table by slot number, so entries must be added in stream
 * order. Readers also share currentSection and currentComponent: element blocks set them, and the
 * format, font, chart and picture blocks that follow write into whatever component is current at
 * that moment.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.ObjectList;

import java.util.Date;
import java.util.HashMap;

/**
 * Reads the blocks of an RPT file.
 */
public final class ReportBlockReader
  extends BinaryReader
{

  /**
   * Hashmap to translate block names into block types
   */
  static HashMap blockTypes = new HashMap();

  /**
   * The IDs of all objects in the block
   */
  private ObjectList objects = new ObjectList();

  /*
   * Globals from the stream
   */

  private String blockName;

  /**
   * Kind code of the block being decoded. Nested reads inside a handler overwrite it, which is why
   * the switch passes blockType.intValue() to readGroup, readSection and readLineOrBox as an
   * argument rather than letting them read the field later.
   */
  private Integer blockType;

  /**
   * Report model that every reader fills. It also supplies the engine for error messages, and its
   * reportIndex separates the main report (0) from subreports, which changes how titles, margins,
   * section widths and prompt initial values are treated.
   */
  private ReportContext report;

  /**
   * Component that format blocks write into: object format, border layout, font, value format,
   * chart definitions and the picture item. Element readers set it; readParagraph, readTextPart
   * and readFieldPart put the previous value back after their nested reads; readSectionContainer
   * places it into a section.
   */
  private ReportComponent currentComponent;

  /**
   * Last section read. Components created afterwards are bound to it, so element blocks must
   * follow the section block that owns them.
   */
  private Section currentSection;

  /**
   * True only while the first row or the first column of a cross-tab is resolved through
   * readObject. readCrossTabRow and readCrossTabColumn read one extra reference and two bytes
   * whenever it is false.
   */
  private boolean inCrossTabHeader;

  private int depth;

  /**
   * Fills the name-to-code table once per class load. Lookups go by name, so the order of
   * insertion has no effect, and codes do not have to be contiguous.
   */
  static
  {
    blockTypes.put("RDReportDefinition", new Integer(1));
    blockTypes.put("DefaultPrinter", new Integer(2));
    blockTypes.put("UnPrinter", new Integer(3));
    blockTypes.put("SpecificPrinter", new Integer(4));
    blockTypes.put("FontManager", new Integer(5));
    blockTypes.put("TypeFace", new Integer(6));
    blockTypes.put("LogicalFont", new Integer(7));
    blockTypes.put("RDPaigeManager", new Integer(8));
    blockTypes.put("RDFieldManager", new Integer(9));
    blockTypes.put("RDSpecialVarFieldDefinition", new Integer(10));
    blockTypes.put("RDSummaryFieldDefinition", new Integer(11));
    blockTypes.put("RDGroupNameFieldDefinition", new Integer(12));
    blockTypes.put("RDFormulaFieldDefinition", new Integer(13));
    blockTypes.put("RDDatabaseFieldDefinition", new Integer(14));
    blockTypes.put("RDSortField", new Integer(15));
    blockTypes.put("RDPromptingVarFieldDefinition", new Integer(16));
    blockTypes.put("RDVerticalRulerDefinition", new Integer(18));
    blockTypes.put("RDHorizontalGuideline", new Integer(19));
    blockTypes.put("RDGuidelineConnection", new Integer(20));
    blockTypes.put("RDHorizontalRulerDefinition", new Integer(21));
    blockTypes.put("RDVerticalGuideline", new Integer(22));
    blockTypes.put("RDPageAreaPair", new Integer(24));
    blockTypes.put("RDArea", new Integer(23));
    blockTypes.put("RDPageHeaderSection", new Integer(25));
    blockTypes.put("RDPageFooterSection", new Integer(26));
    blockTypes.put("RDReportAreaPair", new Integer(27));
    blockTypes.put("RDReportHeaderSection", new Integer(28));
    blockTypes.put("RDReportFooterSection", new Integer(29));
    blockTypes.put("RDGroupAreaPair", new Integer(30));
    blockTypes.put("RDGroupHeaderSection", new Integer(31));
    blockTypes.put("RDGroupFooterSection", new Integer(32));
    blockTypes.put("RDDetailArea", new Integer(33));
    blockTypes.put("RDDetailSection", new Integer(34));
    blockTypes.put("RDTextObject", new Integer(35));
    blockTypes.put("RDFieldObject", new Integer(36));
    blockTypes.put("RDLineObject", new Integer(37));
    blockTypes.put("RDBoxObject", new Integer(38));
    blockTypes.put("RDSubreportObject", new Integer(39));
    blockTypes.put("RDSubreportPromptingVarLinkObject", new Integer(40));
    blockTypes.put("RDPromptingVarLinkItem", new Integer(41));
    blockTypes.put("RDChartObject", new Integer(42));
    blockTypes.put("RDChartDefinition", new Integer(43));
    blockTypes.put("RDDetailChartDefinition", new Integer(44));
    blockTypes.put("RDCrossTabChartDefinition", new Integer(45));
    blockTypes.put("RDOleObject", new Integer(46));
    blockTypes.put("RDOleItem", new Integer(47));
    blockTypes.put("RDBlobFieldObject", new Integer(48));
    blockTypes.put("RDCrossTabObject", new Integer(49));
    blockTypes.put("RDCrossTabCell", new Integer(50));
    blockTypes.put("RDCrossTabRow", new Integer(51));
    blockTypes.put("RDCrossTabColumn", new Integer(52));
    blockTypes.put("RDFieldObjectInCrossTab", new Integer(53));
    blockTypes.put("RDTextObjectInCrossTab", new Integer(54));
    blockTypes.put("RDSectionContainerRef", new Integer(55));
    blockTypes.put("RDReportObjectFormat", new Integer(56));
    blockTypes.put("RDAdornmentType", new Integer(57));
    blockTypes.put("RDParagraph", new Integer(58));
    blockTypes.put("RDTextElement", new Integer(59));
    blockTypes.put("RDFieldElement", new Integer(60));
    blockTypes.put("RDFontColour", new Integer(61));
    blockTypes.put("RDFieldFormat", new Integer(62));
    blockTypes.put("RDReportFormulaInterface", new Integer(65));
    blockTypes.put("FLFormulaVariableManager", new Integer(66));
    blockTypes.put("FLFormulaVariable", new Integer(67));
    blockTypes.put("RDValueRangeList", new Integer(63));
    blockTypes.put("RDValueRange", new Integer(64));
  }

  /**
   * Decodes the whole stream from pos at construction time and fills the report model as a side
   * effect. An end marker at top level, where a real block is required, fails with NoBlockCR6.
   */
  ReportBlockReader(ReportContext report, byte[] data, int pos)
    throws ReportException
  {
    // Because slot 0 holds null, a stored reference of 0 resolves to null in readObject, so
    // formulas and fields that are absent come back as null.
    this.objects.add(null); // ID 0 is undefined
    this.report = report;
    report.pageLayout.fromRptFile = true;
    this.data = data;
    position = pos;

    // skip header
    position += 6;
    // Only subreports (reportIndex other than 0) keep this string as their title; for the main
    // report it is read just to step past it.
    String str = readPascalString(); // read in the report title
    if (report.reportIndex != 0 && str != null)
    {
      report.documentProperties.setReportTitle(str);
    }
    position += 2;
    // Top-level loop: a -1 from readBlock here means an end marker where a block must start, which
    // is treated as a broken stream.
    while (position < this.data.length)
    {
      if (readBlock() < 0)
      {
        throw ReportExceptionFactory.createReportException(report.getEngine(), "NoBlockCR6");
      }
    }
    // Runs once, after every block has been decoded and every database field has been registered.
    ReportDecoder.compactDatabaseFields(report);
  }

  /**
   * Decodes one block at position and returns the objects slot its handler filled, or -1 when the
   * next two bytes are an end marker, in which case nothing is consumed. A block starts either
   * with 0xFF 0xFF, two bytes that must not both be nonzero and a length-prefixed kind name, or
   * with the 16-bit slot index of such a name. One skipped byte and one byte kept for error text
   * follow, and then the kind-specific reader runs.
   */
  private int readBlock()
    throws ReportException
  {
    depth++;
    int id = 0; // Block ID ("Block Number")
    String name = null;

    // A stream that is exhausted while a nested block is still expected is reported as NoBlockCR6,
    // rather than read past the end.
    if (position >= this.data.length)
    {
      throw ReportExceptionFactory.createReportException(report.getEngine(), "NoBlockCR6");
    }
    // Check to see if it's the end block.
    if (data[position + 1] >= 0)
    {
      // A second byte with its top bit clear cannot open a block, so it ends the current run.
      // position stays unchanged, and the caller can then read those two bytes as a reference or
      // skip them.
      depth--;
      return -1;
    }

    // Check for valid block type byte, and get block name/number if present
    if ((data[position] == (byte) 0xFF) && (data[position + 1] == (byte) 0xFF))
    {
      // Only the case where both bytes after 0xFF 0xFF are nonzero is rejected.
      if ((data[position + 2] != 0x00) && (data[position + 3] != 0x00))
      {
        throw ReportExceptionFactory.createReportException(report.getEngine(), "InvalidBlockCR6");
      }
      position += 4;
      int length = readShort();
      // This String constructor builds each char from one byte with a zero high byte, which suits
      // plain ASCII kind names.
      name = new String(this.data, 0, position, length);
      position += length;
      blockName = name;
      blockType = (Integer) blockTypes.get(blockName);
      // The kind itself takes an objects slot, so later blocks of the same kind can name it by
      // that index instead of repeating the name.
      objects.add(blockType);
    }
    else
    {
      // Clearing bit 15 leaves the slot of an earlier kind entry; for example, 0x8005 gives slot
      // 5, which must hold a kind code.
      id = readShort() & 0x7FFF;
      // An index at or beyond the table size cannot name a kind seen so far, so it is rejected
      // with InvalidBlNumCR6 and the offending number.
      if (id < objects.size())
      {
        blockType = (Integer) objects.get(id);
      }
      else
      {
        //Throw an exception if we have invalid object number
        throw ReportExceptionFactory.createReportException(report.getEngine(), "InvalidBlNumCR6", String.valueOf(id));
      }
    }
    // One byte is skipped. The next byte, bt, is kept only so that it can be quoted in the
    // UnknownBlockCR6 message.
    position++;
    byte bt = data[position++];
    // id is the table size before the handler runs, so it names the first entry the handler adds.
    // A handler must therefore add its own entry before any nested inline block is read; otherwise
    // the returned id would name that nested block.
    id = objects.size();

    // Each case consumes the block body. Cases that keep nothing still register a null entry,
    // either through skipBytes or through an explicit add, so that slot numbers stay in step with
    // the stream.
    switch (blockType.intValue())
    {
      case 1: // RDReportDefinition
        readReportDefinition();
        break;

    // Printer Definition Area
      case 3: // UnPrinter
        // UnPrinter: the null entry comes first. A zero short means no printer settings are
        // stored, and the configured default paper size is applied instead.
        objects.add(null);
        int returnValue = readShort();

        if (returnValue == 0x0000) // no default printer
        {
          applyDefaultPaperSize();
        }
        break;
      case 2: // DefaultPrinter
        readPrinter();
        break;
      case 4: // SpecificPrinter
        readSpecificPrinter();
        break;
      case 5: // FontManager
        // FontManager, TypeFace, LogicalFont and RDPaigeManager carry nothing the model keeps.
        // skipBytes advances position and registers the null entry in a single call.
        skipBytes(2);
        break;

      case 6: // TypeFace
        readPascalString();
        skipBytes(12);
        break;

      case 7: // LogicalFont
        objects.add(null);
        position += 12;
        break;

      case 8: // RDPaigeManager
        skipBytes(2);
        break;

    // Database Fields Area

      case 9: // RDFieldManager
        readDatabaseFields();
        break;
      case 10: // RDSpecialVarFieldDefinition
        readSpecialField();
        break;

      case 11: // RDSummaryFieldDefinition
        readSummaryField();
        break;

      case 12: // RDGroupNameFieldDefinition
        readGroupField();
        break;

      case 13: // RDFormulaFieldDefinition
        readFormulaField();
        break;

      case 14: // RDDatabaseFieldDefinition
        readDatabaseField();
        break;
      case 15: // RDSortField
        readSortField();
        break;

      case 16: // RDPromptingVarFieldDefinition
        readPromptField();
        break;

      case 18: // RDVerticalRulerDefinition
      case 21: // RDHorizontalRulerDefinition
        readRulerDefinition();
        break;
      case 19: // RDHorizontalGuideline
        readGuideline();
        break;
      case 22: // RDVerticalGuideline
        readVerticalGuideline();
        break;
      case 20: // RDGuidelineConnection
        readGuidelineConnection();
        break;

    // Summary Data Area
      case 24: // RDPageAreaPair
      case 27: // RDReportAreaPair
      case 30: // RDGroupAreaPair
      case 33: // RDDetailArea
        // Page, report and group area pairs and the detail area all become a Group; readGroup uses
        // the kind to decide where the header and footer areas go.
        readGroup(blockType.intValue());
        break;

      case 55: // RDSectionContainerRef
        readSectionContainer();
        break;

      case 23: // RDArea
        readArea();
        break;

      case 25: // RDPageHeaderSection
      case 26: // RDPageFooterSection
      case 28: // RDReportHeaderSection
      case 29: // RDReportFooterSection
      case 31: // RDGroupHeaderSection
      case 32: // RDGroupFooterSection
      case 34: // RDDetailSection
        // The section kind is handed to the Section constructor, so one reader serves all seven
        // header, footer and detail bands.
        readSection(blockType.intValue());
        break;

      case 35: // RDTextObject
      case 54: // RDTextObjectInCrossTab
        // Text inside a cross-tab is decoded exactly like a free text object.
        readText();
        break;
      case 36: // RDFieldObject
      case 53: // RDFieldObjectInCrossTab
        // Field objects inside a cross-tab share the field element reader.
        readFieldElement();
        break;

      case 37: // RDLineObject
      case 38: // RDBoxObject
        readLineOrBox(blockType.intValue());
        break;

      case 39: // RDSubreportObject
        readSubreport();
        break;

      case 40: // RDSubreportPromptingVarLinkObject
        readSubreportLinks();
        break;

      case 41: // RDPromptingVarLinkItem
        readSubreportLink();
        break;

      case 42: // RDChartObject
        readChart();
        break;

      case 43: // RDChartDefinition
        readChartDefinition();
        break;
      case 44: // RDDetailChartDefinition
        readDetailChartDefinition();
        break;
      case 45: // RDCrossTabChartDefinition
        // The cross-tab chart kind is read by readDetailChartStyle. It sets data type 44 like a
        // detail chart but reads no source or data fields.
        readDetailChartStyle();
        break;

      case 49: // RDCrossTabObject
        readCrossTab();
        break;

      case 46: // RDOleObject
        readPicture();
        break;

      case 47: // RDOleItem
        readPictureOffset();
        break;

      case 48: // RDBlobFieldObject
        readDatabasePicture();
        break;

      case 56: // RDReportObjectFormat
        readElement();
        break;
      case 57: // RDAdornmentType
        readElementLayout();
        break;
      case 58: // RDParagraph
        readParagraph();
        break;
      case 59: // RDTextElement
        readTextPart();
        break;
      case 60: // RDFieldElement
        readFieldPart();
        break;
      case 61: // RDFontColour
        readFontElement();
        break;
      case 62: // RDFieldFormat
        readValueElement();
        break;
      case 63: // RDValueRangeList
        readSpecifiedOrder();
        break;
      case 64: // RDValueRange
        readStringPair();
        break;

      case 65: // RDReportFormulaInterface
        // RDReportFormulaInterface: six bytes are skipped and a null entry is registered.
        skipBytes(6);
        break;
      case 66: // FLFormulaVariableManager
        readFormulaVariableManager();
        break;
      case 67: // FLFormulaVariable
        readFormulaVariable();
        break;
      default:
        // name is null for blocks introduced by an index instead of a name, so in that case the
        // message carries only bt.
        throw ReportExceptionFactory.createReportException(report.getEngine(), "UnknownBlockCR6", name, String.valueOf(bt));
    }
    depth--;
    return id;
  }

  /**
   * Read a block reference, which is an ID or an address. An address is 0,
   * and next int is the block address.
   */
  private int readBlockRef()
  throws ReportException
  {
    // An inline block yields the slot it filled. At an end marker, the two bytes readBlock left in
    // place are read as a plain slot number, so a stored 0 names the null entry in slot 0.
    int ref = readBlock();
    if (ref < 0) // EOL
    {
      ref = readShort();
    }
    return ref;
  }

  private Object readObject()
  throws ReportException
  {
    int blockRef = readBlockRef();
    // Resolves a reference to its decoded entry. The casts at call sites rely on the referenced
    // block being of the kind the caller expects.
    return objects.get(blockRef);
  }

  /**
   * Checks an element count read from the stream against the remaining data.
   */
  private int checkCount(int count)
  throws ReportException
  {
    // Every counted element takes at least one byte, so a count above the bytes left is rejected
    // before an array of that size is allocated, as is a negative count. For example, 500 with 120
    // bytes remaining fails.
    if (count < 0 || count > data.length - position)
    {
      throw ReportExceptionFactory.createReportException(report.getEngine(), "InvalidBlockCR6");
    }
    return count;
  }

  private void skipBlocks()
  throws ReportException
  {
    // Consumes nested blocks until an end marker, which stays unread; callers usually add 2 to
    // position afterwards to step over it.
    while (position < data.length)
    {
      if (readBlock() < 0) return;
    }
  }

  /**
   * Reads the root block: the label page layout, nested blocks, the group table, two reference
   * lists whose targets are decoded but not kept, a formula variable header, and the formula field
   * list.
   */
  private void readReportDefinition() throws ReportException
  {
    // The reader object itself takes this block's slot in objects.
    objects.add(this);
    int i;
    // The enabled flag is read in place; the 8-byte skip that follows starts at that same byte.
    report.pageLayout.enabled = data[position] != 0;
    position += 8;

    // Each label string is prefixed by a single length byte, which is read as a signed Java byte.
    int len = data[position++];
    report.pageLayout.title = readCp1252String(len);
    len = data[position++];
    report.pageLayout.subject = readCp1252String(len);

    // If both the title and the subject are empty, the layout falls back to a fixed title so that
    // it is never shown blank.
    if (report.pageLayout.title.length() == 0 && report.pageLayout.subject.length() == 0)
    {
      report.pageLayout.title = "User-Defined Label";
    }

    report.pageLayout.left = readInt();
    report.pageLayout.top = readInt();
    report.pageLayout.width = readInt();
    report.pageLayout.height = readInt();

    // A zero short here marks the label layout as having no printer.
    if (readShort() == 0x0000)
    {
      report.pageLayout.noPrinter = true;
    }
    position += 2;

    skipBlocks();
    position += 4;
    skipBlocks();

    // The group references follow in order. Each is resolved through readObject, so inline group
    // pair blocks are decoded at this point.
    int num_of_groups = checkCount(readInt());
    report.groups = new Group[num_of_groups];

    for (i = 0; i < num_of_groups; i++)
    {
      report.groups[i] = (Group) readObject();
    }
    // After the groups comes either an inline block followed by two skipped bytes, or an end
    // marker whose two bytes readShort consumes.
    i = readBlock();

    if (i < 0)
    {
      readShort();
    }
    else
    {
      position += 2;
    }

    // Each of the two reference lists starts with an int count. Its blocks are decoded, and so
    // registered in objects, while the returned references are dropped.
    int count = readInt();

    for (i = 0; i < count; i++)
    {
      readBlockRef();
    }
    position += 4;
    count = readInt();
    for (i = 0; i < count; i++)
    {
      readBlockRef();
    }
    position += 10;

    readBlockRef();
    i = readBlock();
    position += 14;
    // A short count of ints follows; each int is read and discarded.
    i = readShort();
    while (i > 0)
    {
      int n = readInt();
      i--;
    }
    // Formula variable header: the pairs (1,1), (2,1) and (3,1) carry a short that, when nonzero,
    // is followed by 26 more bytes. (0,0) carries nothing more, and any other pair is only logged.
    i = readShort();
    int j = readShort();
    if ((i == 3 && j == 1) || (i == 1 && j == 1) || (i == 2 && j == 1))
    {
      int n = readShort();
      if (n != 0)
      {
        position += 26;
      }
    }
    else if (i != 0 || j != 0)
    {
      ReportUtils.log("readFormulaVarMgr unknown id:" + i + ' ' + j);
    }
    // The formula fields are decoded through readObject. readFormulaField sets the record and
    // group selection formulas on the report as a side effect.
    i = readInt();
    while (i > 0)
    {
      readObject(); // Formula Fields
      i--;
    }
    return;
  }


  private void applyDefaultPaperSize()
  {
    try
    {
      // Both properties default to "1" when absent. A value that does not parse throws
      // NumberFormatException and ends up in the catch below.
      int size = Integer.parseInt(ReportUtils.config.getProperty("default_PaperSize", "1"));
      int orientation = Integer.parseInt(ReportUtils.config.getProperty("default_Orientation", "1"));
      report.pageLayout.setPaperSize(orientation, size);
    }
    catch (Exception exc)
    {
      try
      {
        // Falls back to orientation 1 and size 1, the same values used when the properties are
        // missing.
        report.pageLayout.setPaperSize(1, 1);
      }
      catch (ReportException exc2)
      {
        ReportUtils.log(exc2.getMessage());
      }

      ReportUtils.log("printer properties in crystalclear.properties misconfigured:" + exc);
      ReportUtils.printStackTrace(exc);
    }
  }

  private void readPrinter()
  {
    // The null entry goes in first, so the slot returned by readBlock maps to this printer block
    // even though nothing is kept.
    objects.add(null);

    if (readShort() == 0x0000)
    {
      applyDefaultPaperSize();
    }
    else
    {
      // mask1 says which optional fields follow. Bit 0x1 adds an orientation short and bit 0x2 a
      // paper size short; the remaining bits each add a field that is skipped. For example, mask1
      // 0x0003 reads orientation, then size, and skips nothing more.
      int mask1 = readShort();
      int mask2 = readShort();
      int orientation = 1;
      int size = 1;

      if ((mask1 & 0x0001) > 0) orientation = readShort();
      if ((mask1 & 0x0002) > 0) size = readShort();

      // A paper size combination that is rejected is only logged, so the layout keeps the paper
      // size it had before.
      try
      {
        report.pageLayout.setPaperSize(orientation, size);
      }
      catch (ReportException exc)
      {
        ReportUtils.log(exc.getMessage());
      }

      if ((mask1 & 0x0004) > 0) position += 2;
      if ((mask1 & 0x0008) > 0) position += 2;
      if ((mask1 & 0x0010) > 0) position += 2;
      // Bits 0x0020 to 0x0080 advance nothing.
      if ((mask1 & 0x0100) > 0) position += 2;
      if ((mask1 & 0x0200) > 0) position += 2;
      if ((mask1 & 0x0400) > 0) position += 2;
      if ((mask1 & 0x0800) > 0) position += 2;
      if ((mask1 & 0x1000) > 0) position += 2;
      if ((mask1 & 0x2000) > 0) position += 2;
      if ((mask1 & 0x4000) > 0) position += 2;
      if ((mask1 & 0x8000) > 0) position++;
      if ((mask1 & 0x10000) > 0) position++;

      // Bit 0x1 of mask2 adds a trailing length-prefixed string, which is read and discarded.
      if ((mask2 & 0x0001) == 1) readPascalString();
    }
    position += 2; // flag
  }

  private void readSpecificPrinter()
  {
    // The printer fields come first and provide this block's null entry; three strings that are
    // read and dropped follow.
    readPrinter();
    readPascalString();
    readPascalString();
    readPascalString();
  }

  /**
   * Reads the field manager: int-counted lists of database, formula, summary, group and prompt
   * field references, then margins and sort fields. The database, summary and prompt lists are
   * merged with what the report already holds; the formula, group and sort lists replace it.
   */
  private void readDatabaseFields()
  throws ReportException
  {
    objects.add(null);
    position += 4;

    int currentSize = 0;
    if (report.databaseFields != null)
    {
      currentSize = report.databaseFields.size();
    }

    // read db fields
    int size = checkCount(readInt());
    // The new database fields come first and the existing ones are appended after them. Only when
    // existing fields were present is every field, old and new, added to its table again.
    DatabaseFieldList dbf = new DatabaseFieldList(size + currentSize);

    int i, j;
    for (i = 0; i < size; i++)
    {
      dbf.add((DatabaseField) readObject());
    }
    if (currentSize > 0)
    {
      dbf.addAll(report.databaseFields);
      DatabaseField f;
      for (j = 0; j < dbf.size(); j++)
      {
        f = dbf.get(j);
        f.table.addField(f);
      }
    }
    report.databaseFields = dbf;

    // read formula
    size = checkCount(readInt());
    report.formulaFields = new FormulaField[size];
    for (i = 0; i < size; i++)
    {
      report.formulaFields[i] = (FormulaField) readObject();
    }

    // read summary fields
    size = checkCount(readInt());
    // First summary list: the blocks are decoded because readSummaryField registers each summary
    // itself, but the resolved entries are not collected here.
    RDC.prepare(report.getEngine());
    for (i = 0; i < size; i++)
    {
      readObject();
    }
    currentSize = 0;
    if (report.summaryFields != null)
    {
      currentSize = report.summaryFields.length;
    }
    // Second summary list: the new summaries fill the front of the array and the report's existing
    // summaries are copied behind them.
    size = checkCount(readInt());
    SummaryField summ[] = new SummaryField[size + currentSize];
    for (i = 0; i < size; i++)
    {
      summ[i] = (SummaryField) readObject();
    }
    if (currentSize > 0)
    {
      System.arraycopy(report.summaryFields, 0, summ, size, currentSize);
    }
    report.summaryFields = summ;

    // read group fields
    size = checkCount(readInt());
    report.groupFields = new GroupField[size];
    for (i = 0; i < size; i++)
    {
      report.groupFields[i] = (GroupField) readObject();
    }

    // read prompt fields
    size = checkCount(readInt());
    // Prompt values survive a reload. A new prompt whose name matches an old one takes that
    // prompt's current values, and old prompts with no match are appended one at a time. For
    // example, old A,B and new A,C give A with A's old values, then C, then B.
    PromptField[] oldPrompts = report.promptFields;
    report.promptFields = new PromptField[size];
    for (i = 0; i < size; i++)
    {
      report.promptFields[i] = (PromptField) readObject();
    }
    if (oldPrompts != null)
    {
      boolean[] isIncluded = new boolean[oldPrompts.length];
      for (i = 0; i < report.promptFields.length; i++)
      {
        for (j = 0; j < oldPrompts.length; j++)
        {
          if (report.promptFields[i].name.equals(oldPrompts[j].name))
          {
            report.promptFields[i].currentValues = oldPrompts[j].currentValues;
            report.promptFields[i].currentValuesSet = oldPrompts[j].currentValuesSet;
            isIncluded[j] = true;
          }
        }
      }
      for (i = 0; i < isIncluded.length; i++)
      {
        if (!isIncluded[i])
        {
          PromptField[] newlist = new PromptField[report.promptFields.length + 1];
          System.arraycopy(report.promptFields, 0, newlist, 0, report.promptFields.length);
          report.promptFields = newlist;
          report.promptFields[report.promptFields.length - 1] = oldPrompts[i];
        }
      }
    }

    // Nested blocks and two bytes come before the four int margins; a negative margin means it was
    // not set.
    skipBlocks();
    position += 2;
    report.leftMargin = readInt();
    report.rightMargin = readInt();
    report.topMargin = readInt();
    report.bottomMargin = readInt();

    // check default values
    if (report.reportIndex == 0)
    { // defaults
      // Main report: any margin that was not set defaults to 360.
      if (report.topMargin < 0)
      {
        report.topMargin = 360;
      }
      if (report.rightMargin < 0)
      {
        report.rightMargin = 360;
      }
      if (report.leftMargin < 0)
      {
        report.leftMargin = 360;
      }
      if (report.bottomMargin < 0)
      {
        report.bottomMargin = 360;
      }
    }
    else
    { // inherit from main report for subreports
      // Subreport: any margin that was not set is copied from the main report.
      if (report.topMargin < 0)
      {
        report.topMargin = report.getMainReport().topMargin;
      }
      if (report.rightMargin < 0)
      {
        report.rightMargin = report.getMainReport().rightMargin;
      }
      if (report.leftMargin < 0)
      {
        report.leftMargin = report.getMainReport().leftMargin;
      }
      if (report.bottomMargin < 0)
      {
        report.bottomMargin = report.getMainReport().bottomMargin;
      }
    }

    // read sort fields
    size = checkCount(readInt());
    // The sort field list ends with a 4-byte tail.
    report.sortFields = new SortField[size];
    for (i = 0; i < size; i++)
    {
      report.sortFields[i] = (SortField) readObject();
    }
    position += 4;
  }

  /**
   * Builds a link for the subreport read most recently, through currentComponent. The link is
   * registered before its main field reference is read, so the returned slot names the link. If
   * configuring the link fails, the error is printed and the link stays registered.
   */
  private void readSubreportLink()
  throws ReportException
  {
    SubreportLink link = new SubreportLink((Subreport) currentComponent);
    objects.add(link);
    int ii = readShort(); // index

    Field f = (Field) readObject();
    try
    {
      link.setIndex(ii);
      link.setMainField(f, false);
      link.setSubreportFieldIndex((Integer) null);
    }
    catch (Exception exc)
    {
      ReportUtils.printStackTrace(exc);
    }
  }

  /**
   * Only the data type and the special kind are kept; the name string between them is read and
   * dropped.
   */
  private void readSpecialField()
  {
    SpecialField sf = new SpecialField(report);
    position++;
    sf.dataType = ReportUtils.convertDataType(readShort());
    position += 4;
    readPascalString();
    position += 2;
    sf.specialType = readShort();
    objects.add(sf);
  }

  /**
   * The summary is registered before its group, an ignored reference and its field are resolved,
   * so nested inline blocks take later slots. A group without a field is treated as no group. The
   * summary is added to report.summaryFields at once, before its operation short is read and
   * initialize runs.
   */
  private void readSummaryField()
  throws ReportException
  {
    SummaryField sf = new SummaryField(report);
    position++;
    sf.dataType = ReportUtils.convertDataType(readShort());
    position += 7;
    objects.add(sf);
    sf.summaryKind = 1;
    Group grp = (Group) readObject();
    readObject();
    if (grp != null && grp.field != null)
    {
      sf.setGroup(grp);
    }
    else
    {
      sf.setGroup((Group) null);
    }
    sf.setField((Field) readObject());
    if (report.summaryFields == null)
    {
      report.summaryFields = new SummaryField[1];
      report.summaryFields[0] = sf;
    }
    else
    {
      Fields.add(report.summaryFields, sf);
    }
    sf.operation = readShort();
    sf.initialize();
    position += 2;
  }

  /**
   * Only the data type is kept. readGroup later gives this object its field and group through
   * groupNameField.
   */
  private void readGroupField()
  {
    GroupField gf = new GroupField(report);
    position++;
    gf.dataType = ReportUtils.convertDataType(readShort());
    position += 9;
    readShort();
    objects.add(gf);
    position++;
  }

  /**
   * Reads name, data type, formula text and evaluation time. Name placeholders in the formula text
   * are resolved against the data source aliases, and the names Record_Selection and
   * Group_Selection also set the report's selection formulas.
   */
  private void readFormulaField()
  throws ReportException
  {
    FormulaField ff = new FormulaField(report);
    ff.label = readPascalString();
    ff.name = ff.label;
    int datatype = ReportUtils.convertDataType(readShort());
    position += 4;
    String name = readPascalString();
    position += 2;
    String formula = readPascalString();
    formula = ReportDecoder.resolveNamePlaceholders(formula, report.dataSource.aliases);
    ff.setFormula(formula);

    objects.add(ff);
    int i = readShort();
    // Evaluation times above 3 are clamped to 3, so a stored 5 becomes 3, while 0 to 2 pass
    // through unchanged.
    ff.evaluationTime = (i < 3) ? i : 3;
    position += 12;

    // A count of referenced blocks follows; they are decoded and their references discarded.
    i = readInt();
    while (i != 0)
    {
      readBlockRef();
      i--;
    }
    position += 2;
    if ("Record_Selection".equals(ff.name))
    {
      formula = ff.getFormula();
      // A formula that is blank after trimming becomes null, so empty and whitespace-only texts
      // are treated alike.
      if (formula != null && (formula = formula.trim()).length() == 0) formula = null;
      ff.setFormula(formula);
      // A second Record_Selection is merged with the first. If the new one is null it takes the
      // old text; if it is empty but not null, the old text is appended on a new line. Otherwise
      // the two are joined as new, AND, old on separate lines, so {a}>1 and {b}<2 give three
      // lines. If the emptiness check throws, the AND form is used.
      if (report.recordSelectionFormula != null)
      { // already one record selection formula defined
        try
        {
          // combine with the previously read record selection formula
          if (FormulaField.isEmpty(ff.getFormula(), ff.getSyntax() == 1002, report.getEngine()) == true)
          {
            if (ff.getFormula() == null)
            {
              ff.setFormula(report.recordSelectionFormula.getFormula());
            }
            else
            {
              ff.setFormula(ff.getFormula() + "\n" + report.recordSelectionFormula.getFormula());
            }
          }
          else
          {
            ff.setFormula(ff.getFormula() + "\nAND\n" + report.recordSelectionFormula.getFormula());
          }
        }
        catch (ReportException exc)
        {
          ff.setFormula(ff.getFormula() + "\nAND\n" + report.recordSelectionFormula.getFormula());
        }
      }
      report.recordSelectionFormula = ff;
    }
    if ("Group_Selection".equals(ff.name))
    {
      formula = ff.getFormula();
      if (formula != null && (formula = formula.trim()).length() == 0) formula = null;
      ff.setFormula(formula);
      report.groupSelectionFormula = ff;
    }
    // The data type read earlier is assigned only after all formula handling is done.
    ff.dataType = datatype;
  }

  /**
   * Reads the label, the data type and the qualified name, then ReportDecoder.resolveTableField
   * chooses the field object that is actually registered, which can be a different instance from
   * df.
   */
  private void readDatabaseField()
  {
    DatabaseField df = new DatabaseField(report);
    df.label = readPascalString();
    df.dataType = ReportUtils.convertDataType(readShort());
    position += 4;
    int pascalLength = data[position++];
    position += pascalLength;
    position += 6;
    // The name is read with one character fewer than the stored length, and a single byte is
    // skipped after the field is registered.
    int i = readShort() - 1;
    String name = readCp1252String(i);
    // A name that starts with a control character has an 8-character prefix and is cut at the
    // first NUL after it. For example, 20 characters with a NUL at index 15 keep the characters at
    // indices 8 to 14.
    if (name.charAt(0) < ' ')
    { // skip an 8 character prefix and cut at the first NUL
      int semicolon = 8;
      for (; semicolon < i; semicolon++)
      {
        if (name.charAt(semicolon) == '\0') break;
      }
      name = name.substring(8, semicolon);
    }

    // If setName rejects the name, the raw string is assigned directly, so the field is still
    // registered.
    try
    {
      df.setName(name);
    }
    catch (ReportException exc)
    {
      df.name = name;
    }
    df = ReportDecoder.resolveTableField(report.dataSource, df);
    objects.add(df);
    position++;
  }

  /**
   * The sort field is registered before its field is resolved and takes that field's reference
   * name; the direction short comes last.
   */
  private void readSortField() throws ReportException
  {
    SortField sf = new SortField(report);
    objects.add(sf);
    Field f = (Field) readObject();
    sf.name = f.getRefName();
    sf.setField(f);
    sf.sortDirection = readShort();
  }

  /**
   * Reads name, data type, maximum length, prompt text and one typed default value. Subreports,
   * and any report whose PromptBehavior is TAKE_VALUE_FROM_DEFAULT_VALUES in any letter case, also
   * use that default as the initial value, but only when a default exists.
   */
  private void readPromptField()
  throws ReportException
  {
    PromptField pf = new PromptField(report);
    objects.add(pf);
    pf.name = readPascalString();
    pf.dataType = ReportUtils.convertDataType(readShort());
    position += 7;
    int maxlength = readShort();
    pf.maxLength = new Integer(maxlength);
    pf.promptText = readPascalString();
    position += 4;
    pf.setDefaultPromptValues(new Object[]{readPromptValue()});
    String s = ReportUtils.config.getProperty("PromptBehavior");
    // take the first default value as initial value
    if ((report.reportIndex > 0) || (s != null && s.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES")))
    {
      if (pf.getDefaultValueCount() > 0)
      {
        pf.initialValue = pf.getDefaultValue(0).getValue();
      }
    }
  }

  /**
   * Reads an area band: its type from two shorts, its format flags, a skipped reference, and then
   * its count-prefixed section list.
   */
  private void readArea()
  throws ReportException
  {
    position += 4;

    int ar = readShort();
    int st = readShort();
    Area area = new Area(ReportUtils.areaType(ar, st), report);
    objects.add(area);
    position += 2;
    readAreaFormat(area);
    readBlockRef();

    ar = readShort();
    // Shorts before the 0x0500 marker are logged and skipped, so extra data between the reference
    // and the marker is tolerated.
    while (ar != 0x0500)
    {
      ReportUtils.log("~~~~~~~~~~Extra byte in readArea");
      ar = readShort();
    }
    position += 8;

    int n = checkCount(readInt());
    Section[] sectionlist = new Section[n];
    area.sections = sectionlist;
    for (ar = 0; ar < n; ar++)
    {
      sectionlist[ar] = (Section) readObject();
    }
    // An empty section list is followed by two extra bytes.
    if (n == 0)
    {
      position += 2;
    }
    position += 4;
  }

  /**
   * Shared by areas and sections, since readSection passes its Section here. The first two flags
   * are true when their short is 0; the other seven are true for any nonzero short. The eight
   * formula references follow in a fixed order, and each is null when its stored reference is 0.
   */
  private void readAreaFormat(Area area)
  throws ReportException
  {
    boolean olddrillDown = (readShort() == 0);
    boolean oldempty = (readShort() == 0);
    area.initSuppressOnDrillDown(olddrillDown);
    area.setSuppressFlags(olddrillDown, oldempty);

    area.newPageBefore = (readShort() != 0);
    area.newPageAfter = (readShort() != 0);
    area.keepTogether = (readShort() != 0);
    area.resetPageNumber = (readShort() != 0);
    area.printAtBottom = (readShort() != 0);
    area.suppressBlank = (readShort() != 0);
    area.underlay = (readShort() != 0);
    area.setBackColor(readInt());
    position += 4;
    area.suppressFormula = (FormulaField) readObject();
    // The drill-down formula is set up only after suppressFormula has been read.
    ReportUtils.setDrillDownFormula(area, report.getEngine());
    position += 2;

    area.newPageBeforeFormula = (FormulaField) readObject();
    area.newPageAfterFormula = (FormulaField) readObject();
    area.keepTogetherFormula = (FormulaField) readObject();
    area.resetPageNumberFormula = (FormulaField) readObject();
    area.printAtBottomFormula = (FormulaField) readObject();
    area.suppressBlankFormula = (FormulaField) readObject();
    area.underlayFormula = (FormulaField) readObject();
    area.backColorFormula = (FormulaField) readObject();
  }

  /**
   * Builds a Group for every pair kind. Report (27) and page (24) pairs store their header and
   * footer areas in the report and return; the detail area (33) stores only its header area. Only
   * group pairs go on to read repeat header, keep-together, group field, sort order, condition,
   * specified order and the group name field.
   */
  private void readGroup(int blType)
  throws ReportException
  {
    Group group = new Group(report.getEngine());
    group.setAreaType(blType);
    objects.add(group);
    position += 8;
    int id = readBlockRef();

    // A reference of 0, the null slot, leaves the area unset.
    if (id > 0)
    {
      group.headerArea = (Area) objects.get(id);
    }
    id = readBlockRef();

    if (id > 0)
    {
      group.footerArea = (Area) objects.get(id);
    }
    position += 2;

    switch (blType)
    {
      case 27:
        report.reportHeaderArea = group.headerArea;
        report.reportFooterArea = group.footerArea;
        return;
      case 24:
        report.pageHeaderArea = group.headerArea;
        report.pageFooterArea = group.footerArea;
        return;
      case 33:
        report.detailArea = group.headerArea;
        return;
    }

    // below is for group areas
    group.repeatHeader = (readShort() != 0);
    // Keep-together is passed as -1 when set and 0 when not.
    int kt = (readShort() != 0) ? -1 : 0;
    group.setKeepTogether(kt);
    position += 2;
    // The group field is a raw slot number, not a readBlockRef reference, so no inline block is
    // decoded here. A number outside the table leaves the field unset.
    int i = readShort(); // block number of the group field
    Field f = null;
    if (0 <= i && i < objects.size())
    {
      f = (Field) objects.get(i);
    }
    if (f != null)
    {
      group.field = f;
    }
    group.setSortOrder(readShort());
    group.setCondition(readShort());
    position += 4;
    // The next byte is only peeked: when it is nonzero a specified order block or reference
    // follows; otherwise two bytes are skipped.
    i = data[position];
    if (i != 0)
    {
      group.specifiedOrder = (SpecifiedOrder) readObject();
    }
    else
    {
      position += 2;
    }
    // The string after the specified order becomes that order's other name, if an order exists.
    String hierarchicalGroupName = readPascalString();
    if (group.specifiedOrder != null)
    {
      group.specifiedOrder.setOtherName(hierarchicalGroupName);
    }
    position += 4;

    //read group name formula
    readPascalString();
    // The group name field receives the group's field and the group itself; if it is missing, that
    // is only logged.
    group.groupNameField = (GroupField) readObject();
    if (group.groupNameField != null)
    {
      group.groupNameField.setField(f);
      group.groupNameField.setGroup(group);
    }
    else
    {
      ReportUtils.log("Invalid group section: " + group);
    }
    readObject();
  }

  /**
   * Horizontal guidelines keep nothing. They register a null entry and step over two runs of
   * nested blocks, each followed by 10 bytes.
   */
  private void readGuideline()
  throws ReportException
  {
    objects.add(null);
    skipBlocks();
    position += 10;
    skipBlocks();
    position += 10;
  }

  /**
   * Vertical guidelines register a null entry and step over three runs of nested blocks with fixed
   * fields between them.
   */
  private void readVerticalGuideline()
  throws ReportException
  {
    objects.add(null);
    skipBlocks();
    position += 2;
    skipBlocks();
    position += 8;
    skipBlocks();
    position += 2;
  }

  /**
   * Guideline connections register a null entry, skip 16 bytes and one run of nested blocks.
   */
  private void readGuidelineConnection()
  throws ReportException
  {
    objects.add(null);
    position += 16;
    skipBlocks();
    position += 2;
  }

  /**
   * The array is registered before it is filled, so readSubreport gets this same array, with every
   * link in place, through readObject.
   */
  private void readSubreportLinks()
  throws ReportException
  {
    SubreportLink[] links = new SubreportLink[checkCount(readInt())];
    objects.add(links);
    for (int i = 0; i < links.length; i++)
    {
      links[i] = (SubreportLink) readObject();
    }
  }

  /**
   * The text becomes currentComponent before the nested blocks are read, so the format blocks
   * among them style it. The paragraphs follow as a counted list, and canGrow is true only for a
   * short of exactly 1.
   */
  private void readText()
  throws ReportException
  {
    Text text = new Text(report, currentSection);
    currentComponent = text;
    objects.add(currentComponent);
    skipBlocks();
    int is = checkCount(readInt());
    // read paragraphs
    text.paragraphs = new Paragraph[is];
    for (int j = 0; j < is; j++)
    {
      text.paragraphs[j] = (Paragraph) readObject();
    }
    position += 2;
    text.canGrow = (readShort() == 1);
    readShort();
    text.rotation = readShort();
  }

  /**
   * The paragraph belongs to the current Text. Its parts change currentComponent while they are
   * read, so the caller's component is put back at the end.
   */
  private void readParagraph()
  throws ReportException
  {
    ReportComponent parent = currentComponent;
    Paragraph p = new Paragraph((Text) currentComponent);
    p.section = currentSection;
    objects.add(p);
    position += 2;
    int is = checkCount(readInt());
    p.parts = new AbstractFontElement[is];
    for (int j = 0; j < is; j++)
    {
      p.parts[j] = (AbstractFontElement) readObject();
    }
    position += 16;
    p.alignment = readShort();
    currentComponent = parent;
  }

  /**
   * The field element becomes current before three references are read, so the format blocks among
   * them style it. The fourth reference gives the data field; an out-of-range slot or a null entry
   * leaves it unset and is logged. The display formula sits between further blocks.
   */
  private void readFieldElement()
  throws ReportException
  {
    FieldElement fe = new FieldElement(report, currentSection);
    fe.dataBound = true;
    currentComponent = fe;
    objects.add(currentComponent);
    readBlockRef();
    readBlockRef();
    readBlockRef();
    int id = readBlockRef();
    Object o = null;
    if (0 <= id && id < objects.size())
    {
      o = objects.get(id);
    }
    if (o != null)
    {
      fe.field = (Field) o;
    }
    else
    {
      ReportUtils.log("FieldObject without data field.");
    }
    readBlock();
    position += 2;
    readBlock();
    fe.displayFormula = (FormulaField) readObject();
    readBlock();
    position += 2;
  }

  /**
   * Kind 38 creates a Box and kind 37 a Line. The object is registered and made current before the
   * three format references, so those style it. End section, end point and a new-section flag
   * follow.
   */
  private void readLineOrBox(int blockType)
  throws ReportException
  {
    AbstractLineElement le = null;
    if (blockType == 38)
    {
      le = new Box(report, currentSection);
      currentComponent = le;
    }
    else if (blockType == 37)
    {
      le = new Line(report, currentSection);
      currentComponent = le;
    }

    objects.add(currentComponent);
    readBlockRef();
    readBlockRef();
    readBlockRef();

    le.endSection = (Section) readObject();
    le.endX = readInt();
    le.endY = readInt();
    le.newSection = readShort() == 1;
    position += 4;
  }

  /**
   * The subreport is made current so that the link items decoded inside its nested blocks bind to
   * it. Its subreport number sits between the two runs of nested blocks.
   */
  private void readSubreport()
  throws ReportException
  {
    currentComponent = new Subreport(report, currentSection, false);
    Subreport subreport = (Subreport) currentComponent;

    objects.add(currentComponent);
    skipBlocks();
    subreport.subreportNumber = readInt();
    skipBlocks();
    position += 4;
    subreport.links = (SubreportLink[]) readObject();
    position += 2;
  }

  /**
   * Starts a new section, which becomes both currentSection and currentComponent and is appended
   * to report.sectionList in stream order. The section is read like an area, after its height and
   * width.
   */
  private void readSection(int blockType)
  throws ReportException
  {
    Section section = new Section(blockType, report);
    currentSection = section;
    currentComponent = currentSection;
    report.sectionList.add(section);
    objects.add(section);
    readBlockRef();

    // Shorts before the 0x0500 marker are logged and skipped, as in readArea.
    int ss = readShort();
    while (ss != 0x0500)
    {
      ReportUtils.log("~~~~~~~~~~Extra byte in readSection");
      ss = readShort();
    }
    position += 12;
    section.height = readInt();
    // Subreports use the full page width; the main report subtracts both margins, so 12240 with
    // margins of 360 and 360 gives 11520.
    if (report.reportIndex != 0)
    {
      section.width = report.pageWidth;
    }
    else
    {
      section.width = report.pageWidth - report.leftMargin - report.rightMargin;
    }
    skipBlocks();
    position += 12;
    readAreaFormat(section);
    position += 2;
    // The section's contents are then read as references until one of them yields 0x0500.
    ss = readBlockRef();
    while (ss != 0x0500)
    {
      ss = readBlockRef();
    }
  }

  /**
   * Reads a ruler: an int, nested blocks, and the two bytes of their end marker.
   */
  private void readRulerDefinition()
  throws ReportException
  {
    objects.add(null); // No direct methods to modify these objects anyway
    readInt();
    skipBlocks();
    position += 2;
  }

  /**
   * Positions the current component: it gets x, y, width and height and is added to the referenced
   * section. The container therefore has to come after the element block it places.
   */
  private void readSectionContainer()
  throws ReportException
  {
    objects.add(null);
    Section section = (Section) readObject();
    currentComponent.xPosition = readInt();
    currentComponent.yPosition = readInt();
    int length = readInt();

    // Each of the length entries is a run of nested blocks followed by two bytes.
    for (int i = 0; i < length; i++)
    {
      skipBlocks();
      position += 2;
    }
    position += 4;
    currentComponent.width = readInt();
    currentComponent.height = readInt();
    section.addElement((Element) currentComponent);
    position += 16;
  }

  /**
   * Skip the given bytes an add a null object to the cache.
   * 
   * @param count
   */
  private void skipBytes(int count)
  {
    position += count;
    objects.add(null);
  }

  /**
   * The paragraph reference is resolved before the part registers itself. The part is current
   * while the next reference is decoded, so a font block there sets its charset before
   * ReportUtils.textLength uses it to size the text.
   */
  private void readTextPart()
  throws ReportException
  {
    Paragraph paragraph = (Paragraph) readObject();
    ReportComponent parent = currentComponent;
    TextPart part = new TextPart(paragraph, report);
    currentComponent = part;
    objects.add(part);

    readObject();
    position += 6;
    part.text = readCp1252String(ReportUtils.textLength(part.charset));

    currentComponent = parent;
  }

  /**
   * Works like readTextPart: the owning paragraph is resolved first, then the part is current
   * while its font, display formula, field and one more reference are read, and the caller's
   * component is put back afterwards.
   */
  private void readFieldPart()
  throws ReportException
  {
    Element element = (Element) readObject();

    ReportComponent parent = currentComponent;
    FieldPart part = new FieldPart((Paragraph) element, report);
    currentComponent = part;

    part.dataBound = true;
    objects.add(part);
    readObject();
    position += 2;
    part.displayFormula = (FormulaField) readObject();
    position += 2;
    part.field = (Field) readObject();
    readObject();
    position += 2;

    currentComponent = parent;
  }

  /**
   * 2440587 is subtracted before days are turned into milliseconds, so a stored 2440588 gives
   * 86,400,000 ms, one day after the epoch.
   */
  private Date readDate()
  {
    // Julian day number to milliseconds since 1970
    return new Date((readInt() - 2440587L) * 1000L * 24L * 3600L);
  }

  /**
   * The 8 bytes are taken as an IEEE 754 double bit pattern.
   */
  private double readDouble()
  {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Reads a type code and a payload length. A value is built only when the length fits the type,
   * and position is then set to the payload end in every case, so a mismatched length skips the
   * payload and yields null. Type 7 is scaled down, so 12345.0 becomes 123.45; unknown codes throw
   * UnknownDatatype.
   */
  private Object readPromptValue()
  throws ReportException
  {
    int i = readShort();
    int length = readShort();
    int end = position + length; // start of next object
    Object result = null;

    switch (i)
    {
      case 6: // double
        if (length == 8) result = new Double(readDouble());
        break;
      case 7: // hundredth double
        if (length == 8) result = new Double(readDouble() / 100);
        break;
      case 8: // int
        if (length == 2) result = new Integer(readShort());
        break;
      case 9: // date
        if (length == 4) result = readDate();
        break;
      case 11: // string
        if (length > 0) result = readPascalString();
        break;
      default:
        throw ReportExceptionFactory.createReportException(report.getEngine(), "UnknownDatatype", String.valueOf(i), String.valueOf(length));
    }
    // Setting position from the declared length, rather than from what was read, keeps the stream
    // aligned for the next value.
    position = end;
    return result;
  }

  /**
   * The chart is made current so that the chart definition block nested inside sets its style,
   * titles and sources.
   */
  private void readChart()
  throws ReportException
  {
    currentComponent = new Chart(currentSection, report.getEngine());
    objects.add(currentComponent);
    skipBlocks();
    position += 28;
    skipBlocks();
    position += 2;
  }

  /**
   * Group chart (data type 43): the style, then the X axis source field, then eight titles in a
   * fixed order.
   */
  private void readChartDefinition()
  throws ReportException
  {
    objects.add(null);
    Chart chart = (Chart) currentComponent;
    chart.setDataType(43);
    position += 8;
    chart.setStyle(readShort(), false);
    position += 18;
    chart.addXAxisSource((Field) readObject());
    chart.setTitle(readPascalString());
    chart.setSubTitle(readPascalString());
    chart.setFootnoteTitle(readPascalString());
    chart.setSeriesTitle(readPascalString());
    chart.setGroupTitle(readPascalString());
    chart.setXAxisTitle(readPascalString());
    chart.setYAxisTitle(readPascalString());
    chart.setZAxisTitle(readPascalString());
    position += 6;
  }

  /**
   * Detail chart (data type 44): here the titles come before the X axis source, and a counted list
   * of data fields follows.
   */
  private void readDetailChartDefinition()
  throws ReportException
  {
    objects.add(null);
    Chart chart = (Chart) currentComponent;
    chart.setDataType(44);
    position += 8;
    chart.setStyle(readShort(), false);
    position += 20;
    chart.setTitle(readPascalString());
    chart.setSubTitle(readPascalString());
    chart.setFootnoteTitle(readPascalString());
    chart.setSeriesTitle(readPascalString());
    chart.setGroupTitle(readPascalString());
    chart.setXAxisTitle(readPascalString());
    chart.setYAxisTitle(readPascalString());
    chart.setZAxisTitle(readPascalString());
    position += 4;
    chart.addXAxisSource((Field) readObject());
    int size = checkCount(readInt());
    chart.dataFields = new SummaryField[size];
    for (int i = 0; i < size; i++)
    {
      Field field = (Field) readObject();
      // Summary fields (fieldType 11) are used as they are; any other field is wrapped in a new
      // SummaryField. Every entry then gets summary field type 3.
      if (field.fieldType == 11)
      {
        chart.dataFields[i] = (SummaryField) field;
      }
      else
      {
        chart.dataFields[i] = new SummaryField(null);
        chart.dataFields[i].setField(field);
      }
      chart.dataFields[i].setSummaryFieldType(3);
    }
    position += 6;
  }

  /**
   * Same layout as the detail chart up to the titles, without source or data fields; it also sets
   * data type 44.
   */
  private void readDetailChartStyle()
  {
    objects.add(null);
    Chart chart = (Chart) currentComponent;
    chart.setDataType(44);
    position += 8;
    chart.setStyle(readShort(), false);
    position += 20;
    chart.setTitle(readPascalString());
    chart.setSubTitle(readPascalString());
    chart.setFootnoteTitle(readPascalString());
    chart.setSeriesTitle(readPascalString());
    chart.setGroupTitle(readPascalString());
    chart.setXAxisTitle(readPascalString());
    chart.setYAxisTitle(readPascalString());
    chart.setZAxisTitle(readPascalString());
    position += 6;
  }

  /**
   * The picture is made current so that the nested picture item block can set its picture type.
   */
  private void readPicture()
  throws ReportException
  {
    currentComponent = new Picture(report, currentSection);
    objects.add(currentComponent);
    skipBlocks();
    position += 28;
    skipBlocks();
    position += 2;
  }

  /**
   * Relies on currentComponent being the Picture read just before this block.
   */
  private void readPictureOffset()
  {
    objects.add(null);
    position += 2;
    ((Picture) currentComponent).pictureType = readShort();
    position += 10;
  }

  /**
   * The database field reference is the only value kept; the skips around it cover fixed-size
   * fields.
   */
  private void readDatabasePicture()
  throws ReportException
  {
    currentComponent = new DatabasePicture(report, currentSection);
    objects.add(currentComponent);
    skipBlocks();
    position += 2;
    position += 16;
    position += 8;
    position += 2;
    ((DatabasePicture) currentComponent).field = (Field) readObject(); // the database field
    position += 12;
  }

  /**
   * Reads the grid flag, the bounds, then cells, rows and columns, each list count-prefixed. The
   * first entry of each list is a normal block read through readObject; the rest are read by
   * readCrossTabCell, readCrossTabRow and readCrossTabColumn directly. Footer formulas are created
   * once every part is in place.
   */
  private void readCrossTab()
  throws ReportException
  {
    CrossTab crossTab = new CrossTab(report, currentSection);
    objects.add(crossTab);
    skipBlocks();
    crossTab.setShowGrid((readShort() == 1));
    position += 2;
    position += 4;
    // Each 16-bit coordinate is followed by two skipped bytes.
    crossTab.xPosition = readShort();
    position += 2;
    crossTab.yPosition = readShort();
    position += 2;
    crossTab.width = readShort();
    position += 2;
    crossTab.height = readShort();
    position += 2;
    int cellcount = checkCount(readShort());
    position += 2;
    crossTab.cells = new CrossTabCell[cellcount];
    crossTab.cells[0] = (CrossTabCell) readObject();
    for (int i = 1; i < cellcount; i++)
    {
      position += 2;
      crossTab.cells[i] = (CrossTabCell) readCrossTabCell(crossTab);
    }
    // position steps back 2 bytes before the row count and 4 before the column count and the
    // footer step.
    position -= 2;
    int rows = checkCount(readInt());
    crossTab.rows = new CrossTabRow[rows];
    // The flag is true only while the first row is decoded; the rows after it are read with the
    // flag false.
    inCrossTabHeader = true;
    crossTab.rows[0] = (CrossTabRow) readObject();
    inCrossTabHeader = false;
    for (int i = 1; i < rows; i++)
    {
      crossTab.rows[i] = (CrossTabRow) readCrossTabRow();
    }
    position -= 4;
    int cols = checkCount(readInt());
    crossTab.columns = new CrossTabColumn[cols];
    inCrossTabHeader = true;
    crossTab.columns[0] = (CrossTabColumn) readObject();
    inCrossTabHeader = false;
    for (int i = 1; i < cols; i++)
    {
      crossTab.columns[i] = (CrossTabColumn) readCrossTabColumn();
    }
    position -= 4;
    crossTab.createFooterFormulas();
  }

  /**
   * Decodes a cell without a block header. It reserves a null slot, reads row, column and bounds,
   * then its field elements, each tied to the cell and added to it. The cell is returned to the
   * caller instead of being looked up by slot.
   */
  private Object readCrossTabCell(CrossTab ct)
  throws ReportException
  {
    CrossTabCell cell = new CrossTabCell(report, currentSection, ct);
    int id = objects.size();
    objects.add(null);
    cell.row = readShort();
    position += 2;
    cell.column = readShort();
    position += 4;
    cell.xPosition = readShort();
    position += 2;
    cell.yPosition = readShort();
    position += 2;
    cell.width = readShort();
    position += 2;
    cell.height = readShort();
    position += 4;
    position += 2;
    position += 2;
    position += 2;
    position += 2;
    int fields = readShort();
    position += 6;
    for (int i = 0; i < fields; i++)
    {
      FieldElement fe = (FieldElement) readObject();
      fe.crossTabCell = cell;
      cell.addFieldElement(fe);
      objects.set(cell.getFieldElement(i), id);
      position += 8;
    }

    return cell;
  }

  /**
   * Reads a row without a block header: a null slot, bounds, a counted list of elements, then the
   * row field. Two strings are read only to be logged, and a later reference replaces the first
   * element.
   */
  private Object readCrossTabRow()
  throws ReportException
  {
    CrossTabRow row = new CrossTabRow(report, currentSection);
    objects.add(null);
    position += 4;
    row.xPosition = readShort();
    position += 2;
    row.yPosition = readShort();
    position += 2;
    row.width = readShort();
    position += 2;
    row.height = readShort();
    position += 2;
    int colCount = checkCount(readShort());
    position += 2;
    row.elements = new Element[colCount];

    for (int i = 0; i < colCount; i++)
    {
      row.elements[i] = (Element) readObject();
    }
    // Outside the first row, one more reference and two bytes are consumed.
    if (!inCrossTabHeader)
    {
      readObject();
      position += 2;
    }
    position += 2;
    position += 2;
    row.field = (Field) readObject();
    position += 2;
    readShort();
    position += 6;
    ReportUtils.log("row1 " + readPascalString());
    position += 4;
    ReportUtils.log("row2 " + readPascalString());
    readObject();
    position += 2;
    row.elements[0] = (Element) readObject();
    position += 2;
    position += 6;
    position += 2;
    return row;
  }

  /**
   * Reads a column the same way readCrossTabRow reads a row, with a null slot reserved first and
   * each element passed to objects.set with that slot.
   */
  private Object readCrossTabColumn()
  throws ReportException
  {
    CrossTabColumn column = new CrossTabColumn(report, currentSection);
    int id = objects.size();
    objects.add(null);
    position += 4;
    column.xPosition = readShort();
    position += 2;
    column.yPosition = readShort();
    position += 2;
    column.width = readShort();
    position += 2;
    column.height = readShort();
    position += 2;
    int colCount = checkCount(readShort());
    position += 2;
    column.elements = new Element[colCount];

    for (int i = 0; i < colCount; i++)
    {
      column.elements[i] = (Element) readObject();
      objects.set(column.elements[i], id);
    }
    if (!inCrossTabHeader)
    {
      readObject();
      position += 2;
    }
    position += 2;
    position += 2;
    column.field = (Field) readObject();
    position += 2;
    readShort();
    position += 6;
    ReportUtils.log("col1 " + readPascalString());
    position += 4;
    ReportUtils.log("col2 " + readPascalString());
    readObject();
    position += 2;
    column.elements[0] = (Element) readObject();
    position += 8;
    position += 2;
    return column;
  }

  /**
   * Styles currentComponent, which must be a font element.
   */
  private void readFontElement()
  {
    objects.add(null);
    position += 2;
    AbstractFontElement font = (AbstractFontElement) currentComponent;
    font.fontName = readPascalString();
    // Charset is the high byte of two ORed shorts, so 0x0100 and 0x0000 give 1.
    font.charset = ((readShort() | readShort()) & 0xFF00) >> 8;
    position += 3;
    font.fontSize = readInt();
    position += 4;
    font.setFontStyle(readInt());
    // Bold holds when weight/700 equals 1, that is for 700 to 1399; 400 is not bold.
    font.bold = (readInt() / 700 == 1);
    font.fontColor = readInt();
  }

  /**
   * Fills the number, date, time and boolean formats of currentComponent. Each group of values is
   * followed by its formula references in the same order.
   */
  private void readValueElement()
  throws ReportException
  {
    objects.add(null);
    position += 8;
    AbstractValueElement element = (AbstractValueElement) currentComponent;

    element.canGrow = readShort() != 0;
    element.useSystemDefault = readShort() == 1;
    position += 2;
    element.canGrowFormula = (FormulaField) readObject();
    position += 14;
    readShort();
    readShort();
    position += 2;
    readShort();
    readPascalString();
    readPascalString();
    readPascalString();
    position += 34;
    element.suppressIfZero = readShort() != 0;
    position += 2;
    element.useThousandsSeparator = readShort() != 0;
    element.useLeadingZero = readShort() != 0;
    element.decimalPlaces = readShort();
    element.roundingType = readShort();
    element.negativeType = readShort();
    element.reverseSign = readShort() != 0;
    element.currencySymbolType = readShort();
    element.currencySymbol = readPascalString();
    element.thousandsSymbol = readPascalString();
    element.decimalSymbol = readPascalString();
    position += 4;
    element.useSystemDefaultFormula = (FormulaField) readObject();
    element.suppressIfZeroFormula = (FormulaField) readObject();
    element.allowFieldClippingFormula = (FormulaField) readObject();
    element.useThousandsSeparatorFormula = (FormulaField) readObject();
    element.useLeadingZeroFormula = (FormulaField) readObject();
    element.decimalPlacesFormula = (FormulaField) readObject();
    element.roundingTypeFormula = (FormulaField) readObject();
    element.negativeTypeFormula = (FormulaField) readObject();
    element.reverseSignFormula = (FormulaField) readObject();
    element.currencySymbolTypeFormula = (FormulaField) readObject();
    element.currencySymbolFormula = (FormulaField) readObject();
    element.thousandsSymbolFormula = (FormulaField) readObject();
    position += 16;
    element.dateOrder = readShort();
    element.yearType = readShort();
    element.monthType = readShort();
    element.dayType = readShort();
    element.dayOfWeekType = readShort();
    element.windowsDefaultType = readShort();
    // When the system default is not used, the Windows default type is set to 2 whatever was
    // stored.
    if (!element.useSystemDefault) {
      element.windowsDefaultType = 2;
    }
    // The stream stores no prefix or suffix separator, so both are set to empty.
    element.datePrefixSeparator = "";
    element.dateFirstSeparator = readPascalString();
    element.dateSecondSeparator = readPascalString();
    element.dateSuffixSeparator = "";
    element.dayOfWeekSeparator = readPascalString();
    position += 2;
    element.dateOrderFormula = (FormulaField) readObject();
    element.yearTypeFormula = (FormulaField) readObject();
    element.monthTypeFormula = (FormulaField) readObject();
    element.dayTypeFormula = (FormulaField) readObject();
    element.dayOfWeekTypeFormula = (FormulaField) readObject();
    element.windowsDefaultTypeFormula = (FormulaField) readObject();
    element.dateFirstSeparatorFormula = (FormulaField) readObject();
    element.dateSecondSeparatorFormula = (FormulaField) readObject();
    element.dayOfWeekSeparatorFormula = (FormulaField) readObject();
    position += 4;
    element.timeBase = readShort();
    element.amPmType = readShort();
    element.hourType = readShort();
    element.minuteType = readShort();
    element.secondType = readShort();
    element.amString = readPascalString();
    element.pmString = readPascalString();
    element.hourMinuteSeparator = readPascalString();
    element.minuteSecondSeparator = readPascalString();
    position += 2;
    element.timeBaseFormula = (FormulaField) readObject();
    element.amPmTypeFormula = (FormulaField) readObject();
    element.hourTypeFormula = (FormulaField) readObject();
    element.minuteTypeFormula = (FormulaField) readObject();
    element.secondTypeFormula = (FormulaField) readObject();
    element.amStringFormula = (FormulaField) readObject();
    element.pmStringFormula = (FormulaField) readObject();
    element.hourMinuteSeparatorFormula = (FormulaField) readObject();
    element.minuteSecondSeparatorFormula = (FormulaField) readObject();
    position += 4;
    element.booleanOutputType = readShort();
    element.drillDownTabText = readPascalString();
    position += 24;
    element.rotation = readShort();
    position += 10;
  }

  /**
   * Object format of currentComponent: visible and closeBorder are true when their short is 0,
   * keepTogether and lockPosition when it is nonzero. Five formula references follow.
   */
  private void readElement()
  throws ReportException
  {
    objects.add(null);
    position += 2;
    Element element = (Element) currentComponent;
    element.visible = (readShort() == 0);
    element.alignment = readShort();
    position += 2;
    element.keepTogether = (readShort() != 0);
    element.closeBorder = (readShort() == 0);
    element.lockPosition = (readShort() != 0);
    position += 2;
    element.suppressFormula = (FormulaField) readObject();
    element.alignmentFormula = (FormulaField) readObject();
    position += 2;
    element.keepTogetherFormula = (FormulaField) readObject();
    element.closeBorderFormula = (FormulaField) readObject();
    element.lockPositionFormula = (FormulaField) readObject();
  }

  /**
   * The report's formula variable container becomes this block's entry, then its variable
   * references are decoded.
   */
  private void readFormulaVariableManager()
    throws ReportException
  {
    objects.add(report.formulaVariables);
    int size;
    for (size = readInt(); size > 0; size--)
      readBlockRef();
  }

  /**
   * The variable's name string becomes its entry, after one leading reference is decoded.
   */
  private void readFormulaVariable()
    throws ReportException
  {
    readObject();
    String txt = readPascalString();
    objects.add(txt);
    readShort();
  }

  /**
   * Reads four border values in the order top, left, bottom, right, and then shadow, border and
   * back colours with their formula references. The null entry is added last, after the nested
   * references.
   */
  private void readElementLayout()
  throws ReportException
  {
    Element element = (Element) currentComponent;
    int t = readShort(); //top
    int l = readShort(); //left
    int b = readShort(); //bottom
    int r = readShort(); //right
    // A Line (type 37) takes its width from top when vertical and from bottom otherwise, and a
    // width of 0 is raised to 1. A Box (type 38) takes bottom. Any other element stores all four
    // values as line styles.
    if (currentComponent.type == 37)
    {
      Line line = (Line) currentComponent;
      if (ReportDecoder.isVerticalLine(line))
      {
        line.lineWidth = t;
      }
      else
      {
        line.lineWidth = b;
      }
      if (line.lineWidth == 0)
      {
        line.lineWidth = 1; // a line is never zero wide
      }
    }
    else if (currentComponent.type == 38)
    {
      Box box = (Box) currentComponent;
      box.lineWidth = b;
    }
    else
    {
      element.topLineStyle = t;
      element.leftLineStyle = l;
      element.bottomLineStyle = b;
      element.rightLineStyle = r;
    }
    element.tightHorizontal = readShort() != 0;
    element.dropShadow = readShort() != 0;
    element.tightVertical = readShort() != 0;
    element.borderColor = readInt();
    element.setBackColor(readInt());
    element.shadowColor = readInt();
    position += 8;
    element.topLineStyleFormula = (FormulaField) readObject();
    element.leftLineStyleFormula = (FormulaField) readObject();
    element.bottomLineStyleFormula = (FormulaField) readObject();
    element.rightLineStyleFormula = (FormulaField) readObject();
    element.shadowColorFormula = (FormulaField) readObject();
    position += 2;
    element.dropShadowFormula = (FormulaField) readObject();
    element.borderColorFormula = (FormulaField) readObject();
    element.backColorFormula = (FormulaField) readObject();
    position += 6;
    objects.add(null);
  }

  /**
   * The range count is one byte, followed by three skipped bytes. Each range is a String pair from
   * readStringPair and is added to the order; the other-values type and name close the block. The
   * order is registered before its ranges are read.
   */
  private Object readSpecifiedOrder()
  throws ReportException
  {
    SpecifiedOrder order = new SpecifiedOrder();
    order.report = report;
    objects.add(order);

    int size = data[position];
    position += 4;
    // read value ranges
    for (int i = 0; i < size; i++)
    {
      String[] pair = (String[]) readObject();
      order.add(pair[0], pair[1]);
    }
    order.setOtherType(data[position++]);
    order.setOtherName(readPascalString());
    return order;
  }

  /**
   * Two strings form one value range; the array is both registered and returned.
   */
  private Object readStringPair()
  {
    String[] pair = new String[2];
    pair[0] = readPascalString();
    pair[1] = readPascalString();
    objects.add(pair);
    return pair;
  }


};
