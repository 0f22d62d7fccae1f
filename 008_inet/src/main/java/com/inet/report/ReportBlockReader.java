/*
 * Turns a binary report definition into the in-memory report model held by a ReportContext2. The
 * constructor reads the whole buffer as a sequence of self-describing blocks. readBlock decodes
 * each block header and dispatches on its type to a reader method, and those methods read nested
 * blocks or back-references through readBlockRef and readObject. The objects list is the shared
 * registry that makes back-references work: block type names and block results are appended in
 * read order, and a later reference is resolved by index. The fields currentComponent and
 * currentSection carry the element being built into nested format, font and paragraph blocks,
 * which attach their values to it.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.util.AttributeIds;

import java.util.Date;
import java.util.HashMap;

/**
 * Reads from the buffer and position fields inherited from BinaryReader; every reader method
 * advances position past exactly the bytes it consumes, so a wrong skip count shifts all later
 * parsing.
 */
public class ReportBlockReader extends BinaryReader {
    /**
     * Target of the load: receives fields, areas, sections, properties and selection formulas, and
     * supplies the locale used for every exception.
     */
    private ReportContext2 report;
    /**
     * Element that nested format, font, value and link blocks write into; set by the element
     * readers and read later by blocks such as RDFontColour and RDFieldFormat.
     */
    private ReportComponent currentComponent;
    /**
     * Section that newly created elements are placed in; set only by readSection.
     */
    private Section  currentSection;
    /**
     * Registry indexed by back-reference numbers. It holds block type Integers for named type
     * headers and the result object or a null placeholder for each block. Index 0 is seeded with
     * null in the constructor, so a reference of 0 resolves to null.
     */
    private ObjectList objects = new ObjectList();
    /**
     * Type number of the block being read, from blockTypes for a named header or from the registry
     * for a numbered one.
     */
    private Integer blockType;
    /**
     * Name from the most recent named block header; a numbered header leaves it unchanged.
     */
    private String blockName;
    /**
     * Nesting counter, raised on entry to readBlock and lowered on each return path.
     */
    private int depth;
    /**
     * True only while readCrossTab reads the first row or column through readObject;
     * readCrossTabRow and readCrossTabColumn skip one extra object and two bytes when it is false.
     */
    private boolean crossTabHeaderPass;

    /**
     * Maps block type names from the file to the numbers readBlock switches on; a name introduced
     * in a block header is looked up here once and then reached later through its registry index.
     */
    static HashMap blockTypes = new HashMap();
    static {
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
     * The registry slot at index 0 is filled with null before anything else, so every
     * back-reference of 0 yields null. loadingBlocks is set before parsing starts and stays set
     * until finishLoading runs.
     */
    ReportBlockReader(ReportContext2 context, byte[] buffer, int position) throws ReportException {
        objects.addElement(null);
        this.report = context;
        report.properties.loadingBlocks = true;
        this.buffer = buffer;
        this.position = position;

        // Skips a fixed six-byte header before the report title string.
        this.position += 6;

        // Report title
        String reportTitle = readPrefixedString();
        // The title from the header is applied only to nested reports (nestingLevel not 0); for
        // the main report the value is read and dropped.
        if (report.nestingLevel != 0 && reportTitle != null) {
            report.reportInfo.setReportTitle(reportTitle);
        }

        // Skips two bytes between the title and the first block.
        this.position += 2;

        // Start parsing the file...
        while (this.position < buffer.length) {
            // A position where no block starts at top level means the data is malformed, so
            // loading aborts instead of looping forever without advancing.
            if (readBlock() < 0) {
                throw EngineReportExceptionFactory.createReportException(report.getLocale(), "NoBlockCR6");
            }
        }

        // Runs only after every block has been consumed, so all fields and references are
        // registered before unlinked fields are kept and loading is finished.
        ReportBlockReader2.keepUnlinkedFields(report);
        report.finishLoading();
    }

    /**
     * Reads the next block.
     * @return the index of the read block object, or -1 if no block starts at the current position
     */
    private int readBlock() throws ReportException {
        // Counted here and lowered on both return paths; an exception leaves it raised.
        depth++;
        String blockName = null;
        // At the end of the buffer a block was required, so this throws rather than returning -1.
        if (position >= buffer.length) {
            throw EngineReportExceptionFactory.createReportException(report.getLocale(), "NoBlockCR6");
        }
        // A non-negative second byte means the high bit is clear and no block header starts here;
        // the caller then treats the bytes as a back-reference short or as the end of a block
        // list.
        if (buffer[position + 1] >= 0) {
            depth--;
            return -1;
        }
        // A new block type, introduced by its name
        if (buffer[position] == (byte) ((short) 0xFFFF) && buffer[position + 1] == (byte) ((short) 0xFFFF)) {
            // Throws only when both following bytes are non-zero; if either is zero the header is
            // accepted.
            if (buffer[position + 2] != 0 && buffer[position + 3] != 0) {
                throw EngineReportExceptionFactory.createReportException(report.getLocale(), "InvalidBlockCR6");
            }
            position += 4;
            int length = readShort();
            // Uses the String(byte[], int hibyte, int offset, int count) constructor, so each byte
            // becomes one character with a zero high byte.
            blockName = new String(buffer, 0, position, length);
            position += length;
            this.blockName = blockName;
            blockType = (Integer) blockTypes.get(blockName);
            // The type Integer itself takes a registry slot; numbered headers later point at this
            // slot to get their type. An unknown name stores null here.
            objects.addElement(blockType);
        } else {
            // Masking off the top bit leaves the registry index of an earlier type entry; an index
            // past the registry end is rejected below.
            int blockIndex = readShort() & ((short) 0x7FFF);

            // Check valid block number
            if (blockIndex >= objects.size()) {
                throw EngineReportExceptionFactory.createReportException(report.getLocale(), "InvalidBlNumCR6", String.valueOf(blockIndex));
            }

            // Get the block's type
            blockType = (Integer) objects.elementAt(blockIndex);
        }
        // Skips one byte, then takes the next byte as v, which is only used in the unknown-block
        // error message.
        position++;
        byte v = buffer[position++];

        // The index the handler's registry entry will get when the handler adds its entry before
        // reading any nested block; this is what readBlock returns.
        int objectIdx = objects.size();

        // Parse the block
        switch (blockType.intValue()) {
            // RDReportDefinition
            case 1 :
                readReportInfo();
                break;

            // DefaultPrinter
            case 2 :
                readPrinterSettings();
                break;

            // UnPrinter
            case 3 :
                // Adds the placeholder before reading the short, so the block has its registry
                // slot even though it builds no object.
                objects.addElement(null);
                if (readShort() == 0) {
                    applyDefaultPrinter();
                }
                break;

            // SpecificPrinter
            case 4 :
                readSpecificPrinter();
                break;

            // FontManager
            case 5 :
                // skipBytes also adds a null registry entry, so skipped blocks still occupy one
                // slot each and keep later indexes aligned.
                skipBytes(2);
                break;

            // TypeFace
            case 6 :
                // The type face name is read to advance past it and is not kept.
                readPrefixedString();
                skipBytes(12);
                break;

            // LogicalFont
            case 7 :
                skipBytes(12);
                break;

            // RDPaigeManager
            case 8 :
                skipBytes(2);
                break;

            // RDFieldManager
            case 9 :
                readDatabaseFields();
                break;

            // RDSpecialVarFieldDefinition
            case 10 :
                readSpecialField();
                break;

            // RDSummaryFieldDefinition
            case 11 :
                readSummaryField();
                break;

            // RDGroupNameFieldDefinition
            case 12 :
                readGroupField();
                break;

            // RDFormulaFieldDefinition
            case 13 :
                readFormulaField();
                break;

            // RDDatabaseFieldDefinition
            case 14 :
                readDatabaseField();
                break;

            // RDSortField
            case 15 :
                readSortField();
                break;

            // RDPromptingVarFieldDefinition
            case 16 :
                readPromptField();
                break;
                
            // RDVerticalRulerDefinition, RDHorizontalRulerDefinition
            case 18 : 
            // Vertical and horizontal ruler blocks share one layout, so both go to
            // readRulerDefinition.
            case 21 :
                readRulerDefinition();
                break;
            
            // RDHorizontalGuideline
            case 19 :
                readHorizontalGuideline();
                break;

            // RDGuidelineConnection
            case 20 :
                readGuidelineConnection();
                break;
                
            // RDVerticalGuideline
            case 22 :
                readVerticalGuideline();
                break;

            // RDArea
            case 23 :
                readArea();
                break;

            // RDPageAreaPair, RDReportAreaPair, RDGroupAreaPair, RDDetailArea
            case 24 :
            case 27 :
            case 30 :
            case 33 :
                // The block type number itself is passed on, and readGroup switches on it to
                // decide whether it sets page, report or detail areas or reads a full group
                // definition.
                readGroup((byte)blockType.intValue());
                break;

            // RDSectionContainerRef
            case 55 :
                readSectionContainer();
                break;
            // RD*Section
            case 25 :
            case 26 :
            case 28 :
            case 29 :
            case 31 :
            case 32 :
            case 34 :
                // The type number becomes the section type, which distinguishes page, report,
                // group and detail sections.
                readSection((byte)blockType.intValue());
                break;

            // RDTextObject, RDTextObjectInCrossTab
            case 35 :
            // Text objects inside and outside cross-tabs are read the same way.
            case 54 :
                readText();
                break;

            // RDFieldObject, RDFieldObjectInCrossTab
            case 36 :
            // Field objects inside and outside cross-tabs share one reader.
            case 53 :
                readFieldObject();
                break;

            // RDLineObject, RDBoxObject
            case 37 :
            case 38 :
                // readLineOrBox creates a Box for 38 and a Line for 37.
                readLineOrBox((byte)blockType.intValue());
                break;
                
            // RDSubreportObject
            case 39 :                
                readSubreport();
                break;
            
            // RDSubreportPromptingVarLinkObject
            case 40 :
                readSubreportLinks();
                break;
            
            // RDPromptingVarLinkItem
            case 41 :
                readSubreportLink();
                break;

            // RDChartObject
            case 42 :
                readChart();
                break;

            // RDChartDefinition
            case 43 :
                readChartDefinition();
                break;
            // RDDetailChartDefinition
            case 44 :
                readDetailChart();
                break;

            // RDCrossTabChartDefinition
            case 45 :
                readCrossTabChart();
                break;
            // RDOleObject
            case 46 :
                readOleObject();
                break;

            // RDOleItem
            case 47 :
                readOleItem();
                break;

            // RDBlobFieldObject
            case 48 :
                readPicture();
                break;

            // RDCrossTabObject
            case 49 :
                readCrossTab();
                break;

            // RDReportObjectFormat
            case 56 :
                readElementFormat();
                break;
                
            // RDValueRangeList
            case 63 :
                readSpecifiedOrder();
                break;

            // RDValueRange
            case 64 :
                readStringPair();
                break;

            // FLFormulaVariableManager
            case 66 :
                readList();
                break;
            // FLFormulaVariable
            case 67 :
                readStringItem();
                break;

            // RDParagraph
            case 58 :
                readParagraph();
                break;

            // RDTextElement
            case 59 :
                readTextPart();
                break;

            // RDFieldElement
            case 60 :
                readFieldPart();
                break;

            // RDAdornmentType
            case 57 :
                readLineBoxFormat();
                break;

            // RDFontColour
            case 61 :
                readFontElement();
                break;

            // RDFieldFormat
            case 62 :
                readValueElement();
                break;

            // RDReportFormulaInterface
            case 65 :
                // Skips six bytes and adds a null placeholder via skipBytes.
                skipBytes(6);
                break;

            // Unknown blocks and known, but unimplemented blocks //
            default :
                // Types that exist in blockTypes but have no case here (for example cross-tab
                // cells, rows and columns reached as full blocks) also end here.
                throw EngineReportExceptionFactory.createReportException(report.getLocale(), "UnknownBlockCR6", blockName,
                                                         String.valueOf(v));
        }
        depth--;
        return objectIdx;
    }
    
    /**
     * Reads a block or, if no block starts here, a reference to an already read block.
     * @return the index of the block object
     */
    private int readBlockRef() throws ReportException {
        // If a block starts here it is read and its index returned; otherwise the next short is
        // taken as the registry index of an object read earlier. For example, bytes encoding 5
        // with the top bit of the second byte clear yield index 5.
        int idx = readBlock();

        if (idx < 0) {
            idx = readShort();
        }
        return idx;
    }

    /*
     * Read a included block. The next block is expected. @return the read block object.
     */
    private Object readObject() throws ReportException {
        int idx = readBlockRef();
        // Resolves the index from readBlockRef in the registry; an index of 0 gives null, which is
        // how optional formulas and fields come back as absent.
        return objects.elementAt(idx);
    }

    /**
     * Reads consecutive blocks until one position does not start a block; the parsed objects stay
     * only in the registry. The non-block bytes are left unread for the caller to skip.
     */
    private void skipBlocks() throws ReportException {
        while (position < buffer.length) {
            if (readBlock() < 0) {
                return;
            }
        }
    }

    //======================================================================
    // <THEADER>
    //======================================================================
    private void readReportInfo() throws ReportException {
        // Registers the reader itself as this block's object.
        objects.addElement(this);
        // Only the first of the eight skipped bytes is inspected: non-zero means the formula flag
        // is set.
        report.properties.formulaFlag = buffer[position] != 0;
        position += 8;
        // Title and subtitle each carry a one-byte length followed by that many characters.
        int l = buffer[position++];
        report.properties.titleText = readFixedString(l);
        l = buffer[position++];
        report.properties.subtitleText = readFixedString(l);
        // When both labels are empty a fixed title is filled in so the report always has one.
        if (report.properties.titleText.length() == 0 && report.properties.subtitleText.length() == 0) {
            report.properties.titleText = "User-Defined Label";
        }
        report.properties.author = readInt();
        report.properties.comments = readInt();
        report.properties.keywords = readInt();
        report.properties.subject = readInt();
        // A zero short sets saveWithData; a non-zero one leaves the property unchanged.
        if (readShort() == 0) {
            report.properties.saveWithData = true;
        }
        position += 2;

        // Two runs of nested blocks with four unused bytes between them are parsed only to advance
        // position and fill the registry.
        skipBlocks();
        position += 4;
        skipBlocks();

        // Get groups
        int l1 = checkCount(readInt());
        report.groups = new Group[l1];
        for (int i = 0; i < l1; i++) {
            report.groups[i] = (Group) readObject();
        }

        // The next item is either a back-reference short or an inline block followed by two bytes;
        // both branches consume the same layout.
        if (readBlock() < 0) readShort();
        else position += 2;
        
        // Get the group fields
        l1 = readInt();
        for (int i = 0; i < l1; i++) {
            // Group fields are read only to register them; the references are discarded because
            // readDatabaseFields fills report.groupFields.
            readBlockRef();  // GroupField
        }

        position += 4;
        l1 = readInt();  // Summary fields
        for (int i = 0; i < l1; i++) {
            // Summary fields are registered here as well; readSummaryField itself adds each new
            // one to the report.
            readBlockRef();  // SummaryField
        }
        position += 10;

        readBlockRef();
        readBlock();
        position += 14;

        // A short count followed by that many ints, all discarded.
        for (l1 = readShort(); l1 > 0; l1--) {
            readInt();
        }
        
        // Only nameType 1 with formulaType 1, 2 or 3 is understood: then a short follows and, if
        // non-zero, 26 more bytes are skipped. A 0/0 pair has nothing more; any other pair is only
        // logged and nothing extra is skipped.
        int formulaType = readShort();
        int nameType = readShort();
        if ((formulaType == 3 && nameType == 1)
                    || (formulaType == 1 && nameType == 1)
                    || (formulaType == 2 && nameType == 1)) {
            if (readShort() != 0) {
                    position += 26;
            }
        } else if (formulaType != 0 || nameType != 0) {
            BaseUtils.debug((Object) ("readFormulaVarMgr unknown id:" + formulaType + ' ' + nameType));
        }

        // Remaining objects are read to keep the registry and position in step; their values are
        // unused here.
        for (l1 = readInt(); l1 > 0; l1--) {
            readObject();
        }

    }

    /**
     *  load the default printer properties of the report.
     */
    private void applyDefaultPrinter(){
        // Both settings default to "1" when absent; a non-numeric value throws
        // NumberFormatException, which the catch below handles like a ReportException.
        try {
            int size = Integer.parseInt(ReportConfig.settings.get("default_PaperSize", "1"));
            int or = Integer.parseInt(ReportConfig.settings.get("default_Orientation", "1"));
            // setPaperSize takes orientation first and paper size second.
            report.properties.setPaperSize(or, size);

        } catch ( Exception ex ) {
            try {
                // Fallback to orientation 1 and paper size 1; if even that fails, the error is
                // only logged.
                report.properties.setPaperSize(1, 1);
            } catch ( ReportException e1 ) {
                BaseUtils.debug((Object) e1.getMessage());
            }

            BaseUtils.debug((Object) ("printer properties in i-net Crystal-Clear configuration misconfigured:" + ex));
            BaseUtils.printStackTrace(ex);
        }
    }

    private void readPrinterSettings() {
        // Registers a placeholder so the printer block has a registry slot even though no object
        // is built.
        objects.addElement(null);

        int defaultType = readShort();
        // A zero type means no stored printer data follows, so the configured defaults are applied
        // and only the two trailing bytes remain.
        if (defaultType == 0) {
          applyDefaultPrinter();
        } else {
          // we have real printer properties
          int flag1 = readShort();
          int flag2 = readShort();

          // Orientation and paper size stay at 1 unless their flag bit says the value is present.
          // For example flag1 = 0x06 reads the paper size, keeps orientation 1 and skips two bytes
          // for bit 0x04.
          int orientation = 1;
          int paperSize = 1;

          if ((flag1 & 0x01) > 0)
            orientation = readShort();
          if ((flag1 & 0x02) > 0)
            paperSize = readShort();

          try {
            // A rejected combination is logged and loading continues with whatever the properties
            // held before.
            report.properties.setPaperSize(orientation, paperSize);
          } catch ( ReportException ex ) {
            BaseUtils.debug((Object) ex.getMessage());
          }

          // check for other set flag and ignore this values
          if ((flag1 & 0x04) > 0)
            position += 2;
          if ((flag1 & 0x08) > 0)
            position += 2;
          if ((flag1 & 0x10) > 0)
            position += 2;
          if ((flag1 & 0x100) > 0)
            position += 2;
          if ((flag1 & 0x200) > 0)
            position += 2;
          if ((flag1 & 0x400) > 0)
            position += 2;
          if ((flag1 & 0x800) > 0)
            position += 2;
          if ((flag1 & 0x1000) > 0)
            position += 2;
          if ((flag1 & 0x2000) > 0)
            position += 2;
          if ((flag1 & 0x4000) > 0)
            position += 2;
          if ((flag1 & 0x8000) > 0)
            position++;
          if ((flag1 & 0x10000) > 0)
            position++;
          // Bit 0 of the second flag word marks a trailing string, read and dropped.
          if ((flag2 & 0x01) == 1)
            readPrefixedString();
        }

        // Two trailing bytes are skipped on both paths.
        position += 2;
    }

    /**
     *  load a specific printer.
     */
    private void readSpecificPrinter() {
        // A specific printer starts with the same layout as the default printer, including its
        // single registry placeholder.
        readPrinterSettings();

        // Three strings follow the printer settings; they are consumed and not kept.
        readPrefixedString();
        readPrefixedString();
        readPrefixedString();
    }

    private void readDatabaseFields() throws ReportException {
        // The field manager has no object of its own; it fills the report's field collections
        // directly.
        objects.addElement(null);

        position += 4;

        //Read Database Fields
        int dfCount = 0;
        // For a subreport the parent's database fields are counted so the list can hold both sets.
        if (report.getParentFields() != null) {
            dfCount = report.getParentFields().size();
        }
        int l = checkCount(readInt());
        DatabaseFieldList dbFields = new DatabaseFieldList(l+dfCount);
        for (int i = 0; i < l; i++) {
            dbFields.add((DatabaseField)readObject());
        }
        // When parent fields exist they are appended after this report's own fields, and then
        // every field in the combined list, own ones included, is registered with its field.
        if (dfCount > 0){
            dbFields.addAll(report.getParentFields());
            for (int i = 0; i < dbFields.size(); i++) {
                DatabaseField element = dbFields.get(i);
                element.field.registerField( element);
            }
        }
        // Replaces the report's database field list with the combined one.
        report.setDatabaseFields( dbFields );

        // Read Formula Fields
        l = checkCount(readInt());
        // The formula field array is replaced, not merged, with the formulas read here.
        report.formulaFields = new FormulaField[l];
        for (int i = 0; i < l; i++) {
            report.formulaFields[i] = (FormulaField) readObject();
        }

        l = readInt();
        // Colors are initialized for the report locale before the next objects are read; those
        // objects are read only for their registry entries.
        RDC.initColors(report.getLocale());
        for (int i = 0; i < l; i++) {
            readObject();
        }

        // Read Summary fields
        int preExistingSummaryFieldCount = 0;
        if (report.summaryFields != null) {
            preExistingSummaryFieldCount = report.summaryFields.length;
        }

        l = checkCount(readInt());
        SummaryField t[] = new SummaryField[l + preExistingSummaryFieldCount];
        for (int i = 0; i < l; i++) {
            t[i] = (SummaryField) readObject();
        }
        if (preExistingSummaryFieldCount > 0) {
            System.arraycopy(report.summaryFields, 0, t, l, preExistingSummaryFieldCount);
        }
        report.summaryFields = t;

        // Read Group fields
        l = checkCount(readInt());
        // Group fields are replaced by those read here.
        report.groupFields = new GroupField[l];
        for (int i = 0; i < l; i++) {
            report.groupFields[i] = (GroupField) readObject();
        }

        // Read Prompt fields
        l = checkCount(readInt());
        // Prompts present before this block are kept aside so their bindings can be carried over
        // to same-named new prompts.
        PromptField[] oldPrompts = report.getPromptFields();
        report.setPromptFields(new PromptField[l]);
        for (int i = 0; i < l; i++) {
            report.getPromptFields()[i] = (PromptField) readObject();
        }
        
        // For each new prompt with the name of an old one, the old field and prompt setting are
        // copied over. Old prompts with no match are appended one at a time. For example old {A,
        // B} and new {A, C} give {A, C, B}, with A keeping the old binding.
        if (oldPrompts != null) {            
            boolean processed[] = new boolean[oldPrompts.length];
            
            for (int i = 0; i < report.getPromptFields().length; i++) {
                for (int j = 0; j < oldPrompts.length; j++) {
                    if (report.getPromptFields()[i].name.equals(oldPrompts[j].name)) {
                        report.getPromptFields()[i].field = oldPrompts[j].field;
                        report.getPromptFields()[i].promptSetting = oldPrompts[j].promptSetting;
                        processed[j] = true;
                    }
                }
            }
            
            for (int i = 0; i < processed.length; i++) {
                if (!processed[i]) {
                    // The array grows by one per unmatched old prompt, so the order of unmatched
                    // old prompts is kept.
                    PromptField newArray[] = new PromptField[report.getPromptFields().length + 1];
                    System.arraycopy(report.getPromptFields(), 0, newArray, 0, report.getPromptFields().length);
                    report.setPromptFields(newArray);
                    report.getPromptFields()[report.getPromptFields().length - 1] = oldPrompts[i];
                }
            }
        }

        // Nested blocks here are parsed for position and registry only.
        skipBlocks();
        position += 2;

        // Margins
        int marginLeft = readInt();
        int marginRight = readInt();
        int marginTop = readInt();
        int marginBottom = readInt();

        // A negative margin means none is stored: the main report falls back to 360 per side and a
        // subreport inherits the matching margin from its parent.
        if (report.nestingLevel == 0) {  // Main report
            report.properties.setMarginLeft(marginLeft < 0 ? 360 : marginLeft);
            report.properties.setMarginRight(marginRight < 0 ? 360 : marginRight);
            report.properties.setMarginTop(marginTop < 0 ? 360 : marginTop);
            report.properties.setMarginBottom(marginBottom < 0 ? 360 : marginBottom);
        } else {
            ReportProperties parent = report.getParentReport().properties;
            report.properties.setMarginLeft(marginLeft < 0 ? parent.getMarginLeft() : marginLeft);
            report.properties.setMarginRight(marginRight < 0 ? parent.getMarginRight() : marginRight);
            report.properties.setMarginTop(marginTop < 0 ? parent.getMarginTop() : marginTop);
            report.properties.setMarginBottom(marginBottom < 0 ? parent.getMarginBottom() : marginBottom);
        }

        // Read Sort fields
        report.sortFields = new SortField[l = checkCount(readInt())];
        for (int i = 0; i < l; i++) {
            report.sortFields[i] = (SortField) readObject();
        }
        position += 4;
          
        
    }

    private void readSubreportLink() throws ReportException {
        // Requires currentComponent to be the Subreport whose link list is being read;
        // readSubreport sets it before the links block is reached.
        SubreportLink link = new SubreportLink( (Subreport)currentComponent);
        // The link is registered before its main field is read, so it keeps the index readBlock
        // returns.
        objects.addElement(link);
        int l = readShort();
        Field mainField = (Field) readObject();
        // The subreport variable index is always set to null here.
        Integer subreportVarIndex = null;
        try {
            link.setIndex(l);
            link.setMainField(mainField, false);
            link.setSubreportVarIndex( subreportVarIndex );
        } catch ( Exception ex ) {
            // Any failure while configuring the link is logged, and the link stays registered and
            // is still returned to readSubreportLinks.
            BaseUtils.printStackTrace( ex );
        }
    }

    //======================================================================
    // <TFIELDS>
    //======================================================================
    /**
     *  load a special field.
     */
    private void readSpecialField() {
        SpecialField f = new SpecialField(report);
        // The leading byte is skipped, then the stored value type code is converted with
        // AttributeIds.toValueType.
        position++;

        f.valueType = AttributeIds.toValueType(readShort());

        position += 4;

        // The name string is consumed but not stored on the special field.
        readPrefixedString();
        position += 2;

        f.pos = readShort();

        // Registered only after all its bytes are read; it contains no nested blocks, so the index
        // still matches.
        objects.addElement(f);
    }

    /**
     *  load a summary field.
     */
    private void readSummaryField() throws ReportException {
        SummaryField f = new SummaryField(report);
        position++;
        f.valueType = AttributeIds.toValueType(readShort());
        // The summary field is registered before its nested group and field references are read,
        // so it keeps the index readBlock computed. pos is set to 1 here.
        position += 7;
        objects.addElement(f);
        f.pos = 1;
        // The nested group is used only if it has a group value field; otherwise the summary is
        // treated as having no group.
        Group g = (Group)readObject();
        // The second nested object is read to stay aligned and discarded.
        readObject(); 
        if(g != null&& g.groupValueField!=null){
          f.setGroup(g);
        }else{
          f.setGroup( null);
        }
        f.setField((Field)readObject());
        // Each summary field read here is also added to report.summaryFields; the first one
        // creates a one-element array.
        if(report.summaryFields == null){
            report.summaryFields = new SummaryField[1];
            report.summaryFields[0] = f;
        }else{
            Fields.add(report.summaryFields, f);
        }
        
        // The short is stored in the field member after setField, and update runs only after both
        // are set.
        f.field = readShort();
        f.update();  
        position += 2;
    }

    private void readGroupField() {
        GroupField f = new GroupField(report);
        position++;

        f.valueType = AttributeIds.toValueType(readShort());
        // Nine unknown bytes, then a discarded short; the group field is registered only
        // afterwards.
        position += 9;
        readShort();
        objects.addElement(f);
        position++;
    }

    private void readFormulaField() throws ReportException {
        FormulaField ff = new FormulaField(report);
        // The short name doubles as the full name; a second copy of it is read below and dropped.
        ff.shortName = readPrefixedString();
        ff.name = ff.shortName;

        int valueType = AttributeIds.toValueType(readShort());
        position += 4;

        readPrefixedString();  // We already have shortName
        position += 2;
        // Parameter placeholders in the formula text are replaced using the database tables'
        // parameter map before the text is stored.
        ff.setFormula(ReportBlockReader2.substituteParameters(readPrefixedString(), this.report.getDatabaseTables().getParameterMap()));
        // Registered after the formula text is read but before its dependent references, so those
        // references get later registry indexes.
        objects.addElement(ff);

        int i = readShort();
        // Values above 3 are clamped to 3: a stored 5 becomes 3, while 2 stays 2.
        ff.field =  i < 3 ? i : 3;
        position += 12;
        // A count followed by that many block references, read for the registry and discarded.
        for (i = readInt(); i != 0; i--) {
            readBlockRef();
        }

        position += 2;

        // handle Record_Selection
        if ("Record_Selection".equals(ff.name)) {
            String formula = ff.getFormula();
            if (formula != null) {
                formula = formula.trim();
                if (formula.length() == 0) {
                    formula = null;
                }
            }
            ff.setFormula(formula);

            // If a record selection already exists, the two are merged. When the new formula is
            // empty by FormulaField.isEmpty, the old text is used alone or appended after a
            // newline; otherwise the two are joined with AND. If the emptiness check throws, they
            // are joined with AND as well.
            if (report.recordSelection != null) {
                try {
                    if (FormulaField.isEmpty(ff.getFormula(), ff.getSyntax() == 1002, report.getLocale())) {
                        if (ff.getFormula() == null) {
                            ff.setFormula(report.recordSelection.getFormula());
                        } else {
                            ff.setFormula(ff.getFormula() + "\n" + report.recordSelection.getFormula());
                        }
                    } else {
                        ff.setFormula(ff.getFormula() + "\nAND\n" + report.recordSelection.getFormula());
                    }
                } catch ( ReportException ex1 ) {
                    ff.setFormula(ff.getFormula() + "\nAND\n" + report.recordSelection.getFormula());
                }
            }

            // The new formula replaces the report's record selection, now carrying the merged
            // text.
            report.recordSelection = ff;
        }
        // handle Group_Selection
        if ("Group_Selection".equals(ff.name)) {
            String formula = ff.getFormula();
            if (formula != null) {
                formula = formula.trim();
                if (formula.length() == 0) {
                    formula = null;
                }
            }
            ff.setFormula(formula);
            
            report.groupSelection = ff;
        }

        // The value type read at the start is assigned last, after all setFormula calls.
        ff.valueType = valueType;
    }

    private void readDatabaseField() {
        DatabaseField f = new DatabaseField(report);
        f.shortName = readPrefixedString();
        f.valueType = AttributeIds.toValueType(readShort());
        position += 4;

        // A one-byte length prefix tells how many bytes to skip.
        int len = buffer[position++];
        position += len;

        position += 6;  // To start of fieldname
        // The stored length counts one more than the characters read.
        len = readShort() - 1;

        String fieldName = readFixedString(len);

        // A leading control character marks a name that starts at offset 8 and ends at the first
        // NUL or at len. For example len 20 with a NUL at 14 gives the six characters at 8 to 13.
        if (fieldName.charAt(0) < ' ') {
            int i = 8;
            for (; i < len && fieldName.charAt(i) != 0; i++) {
                ;
            }
            fieldName = fieldName.substring(8, i);
        }
        // If the name is rejected by setName it is still stored directly in the name member.
        try {
            f.setName(fieldName);
        } catch ( ReportException ex ) {
            f.name = fieldName;
        }
        // The registry receives whatever resolveDatabaseField returns for this field, and later
        // references resolve to that object.
        objects.addElement(ReportBlockReader2.resolveDatabaseField(report.getDatabaseTables(), f));

        position++;
    }

    private void readSortField() throws ReportException {
        SortField f = new SortField(report);
        // Registered first so the nested field block read next gets a later index.
        objects.addElement(f);
        Field ref = (Field)readObject();
        // The sort field takes its name from the referenced field.
        f.name = ref.getRefName();
        f.setField(ref);
        f.pos = readShort();
    }

    private void readPromptField() throws ReportException {
        PromptField f = new PromptField(report);
        objects.addElement(f);

        f.name = readPrefixedString();
        f.valueType = AttributeIds.toValueType(readShort());
        position += 7;
        int i = readShort();
        // The prompt type short is kept as an Integer.
        f.promptType = new Integer(i);
        f.promptText = readPrefixedString();
        position += 4;

        // Only one default value is read, so the default list always has exactly one entry here,
        // possibly null.
        f.setDefaultPromptValues(new Object[] { readDefaultPromptValue() });
        
        // set the first defaultValue, if we are in subreport or 
        //the promptBehavior setting ist on take_value_from_dafaultValues
        String promptBehavior = ReportConfig.settings.get( "PromptBehavior" );
        // The first default becomes the current value in subreports, or in any report when the
        // PromptBehavior setting equals TAKE_VALUE_FROM_DEFAULT_VALUES ignoring case.
        if ((report.nestingLevel > 0 || (promptBehavior != null && promptBehavior.equalsIgnoreCase( "TAKE_VALUE_FROM_DEFAULT_VALUES" ))) && f.getDefaultValueCount() > 0) {
          f.defaultValue= f.getDefaultValue( 0).getValue();
        }
    }

    //======================================================================
    // <TAREAS>
    //======================================================================
    /**
     *  load an area.
     */
    private void readArea() throws ReportException {
        position += 4;
        int areaKind = readShort();
        int areaType = readShort();
        // The area type is derived from two stored shorts together, not from the block type.
        Area area = new Area(AttributeIds.toAreaType(areaKind,areaType), report);
        // Registered before its properties, whose nested formulas then get later indexes.
        objects.addElement(area);
        position += 2;

        readAreaProperties(area);    
        // One nested reference after the properties is read and discarded.
        readBlockRef();
        
        // Shorts are read until the value 0x0500 appears; each other value is logged as an extra.
        while (readShort() != (short)0x0500) {
           BaseUtils.debug((Object) "~~~~~~~~~~Extra byte in readArea");
        }

            position += 8;

        // Section IDs
        int l1 = checkCount(readInt());
        
        Section sections[] = new Section[l1];
        area.sections = sections;
        for (int i = 0; i < l1; i++) {
            sections[i] = (Section) readObject();
        }
        // An empty section list has two extra bytes before the four trailing ones.
        if (l1 == 0) {
          position += 2;
        }
        position += 4;
    }

    void readAreaProperties(Area area) throws ReportException {
        // The first two shorts are inverted flags (zero means true), and the same pair feeds both
        // the first/last and new-page setters.
        boolean x = readShort() == 0;
        boolean b = readShort() == 0;
        area.setFirstLastFlags(x, b);
        area.setNewPageFlags(x, b);
        area.printOnFirstPage = readShort() != 0;
        area.printOnLastPage = readShort() != 0;
        area.keepTogether = readShort() != 0;
        area.resetPageNumber = readShort() != 0;
        area.newPageAfter = readShort() != 0;
        area.newPageBefore = readShort() != 0;
        area.repeatOnNewPage = readShort() != 0;
        // The background color is stored as an int.
        area.setBackColor(readInt());

        position += 4;
        // A reference of 0 leaves suppressFormula null.
        area.suppressFormula = (FormulaField) readObject();

        // Area defaults are applied after the stored flags and suppress formula but before the
        // remaining formulas are read.
        ReportConfig.applyAreaDefaults(area, report.getLocale());

        position += 2;
        // Eight formula references follow in a fixed order; each may be 0, giving null.
        area.newPageBeforeFormula = (FormulaField) readObject();
        area.newPageAfterFormula = (FormulaField) readObject();
        area.keepTogetherFormula = (FormulaField) readObject();
        area.resetPageNumberFormula = (FormulaField) readObject();
        area.repeatFormula = (FormulaField) readObject();
        area.printOnFirstPageFormula = (FormulaField) readObject();
        area.printOnLastPageFormula = (FormulaField) readObject();
        area.backColorFormula = (FormulaField) readObject();
    }

    /**
     * @param groupType the type of the group.
     */
    private void readGroup( int groupType) throws ReportException {
        Group group = new Group(report.getLocale());
        group.setType( groupType);
        // Registered before header and footer are read, so the group keeps the index readBlock
        // computed.
        objects.addElement(group);
        position += 8;

        int l1 = readBlockRef();  // Header
        // Index 0 is the null slot and a missing block gives a lower index, so only a positive
        // index sets the area.
        if (l1 > 0) {
            group.headerArea = (Area) objects.elementAt(l1);
        }
        l1 = readBlockRef();  // Footer
        if (l1 > 0) {
            group.footerArea = (Area) objects.elementAt(l1);
        }
        position += 2;
        
        switch (groupType) {
        // Type 24 sets page areas, 27 report areas, 33 the detail area from the header only, and
        // 30 reads the full group definition that follows.
        case 24:
            report.pageHeaderArea = group.headerArea;
            report.pageFooterArea = group.footerArea;
            break;
        case 27:
            report.reportHeaderArea = group.headerArea;
            report.reportFooterArea = group.footerArea;
            break;
        case 33:
            report.detailArea = group.headerArea;
            break;
        case 30:            
    
            group.showHeaderOnNewPage = readShort() != 0;
    
            l1 = readShort();
            // Any non-zero value maps to keep-together -1; zero maps to 0.
            group.setKeepTogether(l1 != 0 ? -1 : 0);
    
            
            Field field = null;
            position += 2;
            // The group value field is a plain registry index, not a nested block; out-of-range
            // values leave the field unset.
            l1 = readShort(); // group value field index
            field = null;
            if( 0 <= l1 && l1 < objects.size()) {
              field = (Field)objects.elementAt(l1);              
            }          
            if(field !=null){
              group.groupValueField = field;                            
            }
    
            // order type and direction
            group.setOrderType(readShort());
            group.setOrderDirection(readShort());
            
            position += 4;
            // A non-zero byte here means an inline specified order block; otherwise two bytes take
            // its place.
            if (buffer[position] != 0) {
             group.specifiedOrder = (SpecifiedOrder) readObject();
            } else {
            position += 2;
            }           
            
            
            // The other name is always read but only applied when a specified order exists.
            String otherName = readPrefixedString();
            if(group.specifiedOrder != null){
              group.specifiedOrder.setOtherName( otherName);
            }
    
            position += 4;
            readPrefixedString();
    
            // The group field definition is linked back to both the value field and the group; a
            // missing one is only logged.
            group.groupFieldDef = (GroupField) readObject();
            if(group.groupFieldDef != null){
              group.groupFieldDef.setField( field);
              group.groupFieldDef.setGroup( group);
            }else{
              BaseUtils.debug((Object) ("Invalid group section: "+ group));
            }
    
    
            // A trailing object is read to keep alignment and discarded.
            readObject();
            
            break;
        default:
            // do nothing
        }
    }

    private void readHorizontalGuideline() throws ReportException {
        // Guideline blocks build nothing; they register null and skip nested blocks and fixed byte
        // runs.
        objects.addElement(null);
        skipBlocks();
        position += 10;
        
        // Connections
        skipBlocks();
        position += 10;
    }

    private void readVerticalGuideline() throws ReportException {
        objects.addElement(null);
        skipBlocks();
        position += 2;

        // Connections
        skipBlocks();
        position += 8;
        
        // Ruler
        skipBlocks();
        position += 2;
    }
    
    private void readRulerDefinition() throws ReportException {
        objects.addElement(null);
    // The leading int is read and ignored.
    readInt();
        skipBlocks();
        position += 2;
    } 

    private void readGuidelineConnection() throws ReportException {
        objects.addElement(null);

        // Sixteen bytes in three runs are skipped before the nested blocks.
        position += 4;
        position += 4;
        position += 8;
        skipBlocks();
        position += 2;  // Terminator
    }

    private void readSubreportLinks() throws ReportException {
        // The count is checked against the remaining bytes before allocation.
        SubreportLink[] narr = new SubreportLink[checkCount(readInt())];
        
        // The array is registered before it is filled, so any reference to this index, including
        // readSubreport's readObject, sees the same instance with the links in place.
        objects.addElement(narr);
        for (int i = 0; i < narr.length; i++) {
            narr[i] = (SubreportLink) readObject();
        }
    }


    //======================================================================
    // <TSECTIONS>
    //======================================================================

    private void readSection(int sectionType) throws ReportException {
        Section section = new Section(sectionType, report);
        // Both fields now point at this section, so elements read next are created in it and
        // section-container blocks set coordinates on it until another element replaces
        // currentComponent.
        currentSection = section;
        currentComponent = section;
        objects.addElement(section);
        readBlockRef();
        // 1280 is the same value as the 0x0500 that readArea waits for.
        while (readShort() != 1280) {
            BaseUtils.debug((Object) "~~~~~~~~~~Extra byte in readSection");
        }
        position += 12;
        section.height = readInt();
        // Subreport sections span the full paper width; main report sections get paper width minus
        // left and right margins, using the margins currently held in the properties.
        if (report.nestingLevel != 0) {
            section.width = report.properties.getPaperWidth();
        } else {
            section.width = report.properties.getPaperWidth() - report.properties.getMarginLeft() - report.properties.getMarginRight();
        }
        skipBlocks();
        position += 12;
        // Sections carry the same property layout as areas.
        readAreaProperties(section);
        position += 2;
        // skip up to the section terminator
        while (readBlockRef() != 1280) {
        }
    }

    private void readSectionContainer() throws ReportException {
        objects.addElement(null);
        // The referenced section receives currentComponent, the element whose block contains this
        // container.
        Section section = (Section) readObject();
        currentComponent.x = readInt();
        currentComponent.y = readInt();
        int count = readInt();
        // Each stored entry is a run of blocks followed by two bytes.
        for (int i = 0; i < count; i++) {
            skipBlocks();
            position += 2;
        }
        position += 4;
        currentComponent.width = readInt();
        currentComponent.height = readInt();
        // Adds the element to the section only after its position and size are set.
        section.addElement((Element) currentComponent);
        position += 16;
    }

    private void readText() throws ReportException {
        Text textObject;
        // The text becomes currentComponent so nested format blocks read into it.
        currentComponent = textObject =  new Text(report, currentSection);
        objects.addElement(currentComponent);

        skipBlocks();
        int l1 = checkCount(readInt());
        
        textObject.paragraphs = new Paragraph[l1];
        for (int i = 0; i < l1; i++) {
            // Paragraphs are read inside the text's own block while currentComponent is the text,
            // which readParagraph requires.
            Paragraph para = textObject.paragraphs[i] = (Paragraph) readObject();
            for (int j = 0; j < para.elements.length; j++) {
                // The text is marked when any paragraph contains an element of type 60; the inner
                // loop stops at the first match.
                if(para.elements[j].type== 60){
                    textObject.hasFieldElements = true;
                    break;
                }
            }            
        }
        position += 2;
        // Only the value 1 counts as true for canGrow and canShrink.
        textObject.canGrow    = readShort() == 1;
        textObject.canShrink  = readShort() == 1;
        
        textObject.alignment  = readShort();
        
    }

    private void readParagraph() throws ReportException {
        // The current component is saved because nested element blocks replace it, and restored at
        // the end so the enclosing text stays current.
        ReportComponent oldComponent = currentComponent;
        // Assumes currentComponent is the enclosing Text.
        Paragraph paragraph = new Paragraph((Text)currentComponent);
        paragraph.section = currentSection;
        objects.addElement(paragraph);
        position += 2;
        int l1 = checkCount(readInt());
        paragraph.elements = new AbstractFontElement[l1];
        for (int i = 0; i < l1; i++) {
            paragraph.elements[i] = (AbstractFontElement) readObject();
        }

        // Sixteen bytes before the alignment short are skipped.
        position += 16;
        paragraph.paragraphAlignment = readShort();
        currentComponent = oldComponent; 
    }
    
    
    private void readFieldObject() throws ReportException {
       FieldElement fieldObject; currentComponent = fieldObject = new FieldElement(report, currentSection);
       // Field objects default to showing their value.
       fieldObject.showValue = true;
       objects.addElement(currentComponent);


        // The first three nested references are read for alignment; the fourth index is taken as
        // the data field.
        readBlockRef();
        readBlockRef();
        readBlockRef();
        int l = readBlockRef();

        
        Field f = null;
        // The index is range-checked; an out-of-range value leaves the data field unset and only a
        // debug message is logged.
        if (0 <= l && l < objects.size()) {
          f =(Field) objects.elementAt(l);
        }
        if(f != null && fieldObject != null){
    fieldObject.dataField = f;                        
        }else{
    BaseUtils.debug((Object) ("FieldObject without data field."));
  }
        
        readBlock();
        position += 2;

        readBlock();
        // The value formula is the second of three trailing nested items; the others are read to
        // stay aligned.
        fieldObject.valueFormula = (FormulaField) readObject();
        readBlock();
        position += 2;
    } 

    private void readLineOrBox(int type) throws ReportException {
        AbstractLineElement element = null;
        // Type 38 makes a Box and 37 a Line; the new element becomes currentComponent for nested
        // format blocks.
        if (type == 38) {
            currentComponent = element = new Box(report, currentSection);
        } else if (type == 37) {
            currentComponent = element = new Line(report, currentSection);
        }
        objects.addElement(currentComponent);
        readBlockRef();
        readBlockRef();
        readBlockRef();
        // The line or box may end in a different section than it starts in.
        element.endSection = (Section) readObject();
        element.endX = readInt();
        element.endY = readInt();
        // Only the value 1 extends the element to the bottom.
        element.extendToBottom = readShort() == 1;
        position += 4;
    }

    private void readSubreport() throws ReportException {
        // The subreport becomes currentComponent so the link blocks read below can attach to it.
        currentComponent = new Subreport(report, currentSection, false);
        Subreport subreport = (Subreport) currentComponent;
        objects.addElement(currentComponent);
        skipBlocks();
        subreport.subreportIndex = readInt();
        skipBlocks();
        position += 4;
        // readSubreportLinks registers its array before filling it, so this reference yields the
        // filled link array.
        subreport.links = (SubreportLink[]) readObject();
        position += 2;
    }

    private void readTextPart() throws ReportException {
        // The owning paragraph is read first, before this part takes a registry slot.
        Paragraph paragraph = (Paragraph)readObject();
        ReportComponent oldComponent = currentComponent;
        TextPart part = new TextPart(paragraph, report);
        currentComponent = part;
        objects.addElement(part);
        
        // While the part is current, the nested object read here can fill its font settings;
        // readFontElement sets fontCharset, which the next line depends on.
        readObject();
        position += 6;
        // The text length is derived by AttributeIds.forCharset from the part's character set.
        part.text = readFixedString(AttributeIds.forCharset(part.fontCharset));
        currentComponent = oldComponent;
    }
    
    private void readFieldPart() throws ReportException {
        // The parent must be a Paragraph; it is read before the part is created and registered.
        Element parent = (Element)readObject();
        ReportComponent oldComponent = currentComponent;
        FieldPart part = new FieldPart((Paragraph)parent, report);
        part.showValue = true;
        currentComponent = part;
        objects.addElement(part);

        // Nested items are read in fixed order with two-byte gaps: a discarded object, the value
        // formula, the data field and another discarded object.
        readObject();
        position += 2;
        part.valueFormula = (FormulaField) readObject();
        position += 2;
        part.dataField = (Field) readObject();
        readObject();
        position += 2;
        currentComponent = oldComponent;
    }
    
    /**
     * Reads a date stored as julian day number.
     */
    private Date readDate() {
        // Converts a stored day number to milliseconds since the epoch. For example 2440588 gives
        // (2440588 - 2440587) * 86400000 = 86400000 ms, one day after the epoch.
        return new Date(((long)readInt()-2440587L)*1000*24*3600);
    }
    
    private double readDouble() {
        // Reinterprets the eight bytes read by readLong as an IEEE double.
        return Double.longBitsToDouble(readLong());
    }
    
    private Object readDefaultPromptValue() throws ReportException {
        int type = readShort();
        int length = readShort();        
        // The end offset is fixed before reading, so position is restored to it even when the
        // value is not decoded.
        int end = position + length;
        
        Object value = null;
        
        switch (type) {
            case 6: // double
                // Each type is decoded only when its length matches (8 for double and currency, 2
                // for integer, 4 for date, more than 0 for string); otherwise the value stays null
                // and the bytes are skipped.
                if (length == 8) {
                  value = new Double(readDouble());
                }
            break;
            case 7: // currency
                if (length == 8) {
                  double val = readDouble();
                  
                  // Currency is stored scaled by 100: 1234.0 becomes 12.34.
                  value = new Double( val / 100.0 );
                }
            break;
            case 8: // integer
                if (length == 2) {
                  value = new Integer(readShort());
                }
            break;
            case 9: // date
              if (length == 4) {
                value = readDate();
              }
            break;
            case 11: // string
                if (length > 0) {
                    value = readPrefixedString();
                }
            break;
            default:
                // Unknown type codes abort loading, with the type and length in the message.
                throw EngineReportExceptionFactory.createReportException(report.getLocale(), "UnknownDatatype", String.valueOf(type), String.valueOf(length));
        }

        position = end;
        return value;
    }

    //======================================================================
    // <TCHARTS>
    //======================================================================
    
    private void readChart() throws ReportException {
        // The chart is added to the report and becomes currentComponent, so the nested chart
        // definition blocks can cast it back.
        currentComponent = new Chart( currentSection, report.getLocale());
        report.addChart( ((Chart)currentComponent));
        objects.addElement(currentComponent);

skipBlocks();
position+=28;
skipBlocks();
position+=2;
                
    }
    
    private void readChartDefinition() throws ReportException {
        objects.addElement(null);
        Chart chart = (Chart)currentComponent;
        // Assumes currentComponent is the Chart created by readChart.
        chart.setDataType(43);
position += 8;

// data type flags
chart.setStyle(readShort(), false);
position += 18;

// In this layout the x axis source comes before the titles.
Field xAxisSource = (Field)readObject();

// axis source
chart.addXAxisSource(xAxisSource);
// Eight title strings follow in a fixed order.
chart.setTitle(readPrefixedString());
chart.setSubTitle(readPrefixedString());
chart.setFootnoteTitle(readPrefixedString());
chart.setSeriesTitle(readPrefixedString());

// Group axis title
chart.setGroupTitle(readPrefixedString());
chart.setDataTitle(readPrefixedString());

// Y axis title
chart.setYAxisTitle(readPrefixedString());
chart.setZAxisTitle(readPrefixedString());

position += 6;

    }
    
    private void readDetailChart() throws ReportException {
        objects.addElement(null);
        Chart chart = (Chart)currentComponent;
        // Uses data type 44; unlike readChartDefinition, the titles come first and the axis source
        // after them.
        chart.setDataType(44);
position+=8;

// data type flags
chart.setStyle(readShort(),false);
position+=20;

chart.setTitle(readPrefixedString());
chart.setSubTitle(readPrefixedString());
chart.setFootnoteTitle(readPrefixedString());
chart.setSeriesTitle(readPrefixedString());

// Group axis title
chart.setGroupTitle(readPrefixedString());
chart.setDataTitle(readPrefixedString());

// Y axis title
chart.setYAxisTitle(readPrefixedString());
chart.setZAxisTitle(readPrefixedString());

position+=4;

Field xAxisSource = (Field)readObject();

// axis source
chart.addXAxisSource(xAxisSource);

// value fields
int count = checkCount(readInt());
chart.summaryFields =  new SummaryField[count];
for (int i = 0; i < count; i++) {
  Field objectInDetailArea = (Field)readObject();
  // Fields that are not already summaries are wrapped in a new SummaryField with no report; every
  // entry is then set to summary type 3.
  if(objectInDetailArea.fieldType==11){
    chart.summaryFields[i] = (SummaryField)objectInDetailArea;
  }else{
    chart.summaryFields[i] =new SummaryField(null);
    chart.summaryFields[i].setField(objectInDetailArea);
  }
  chart.summaryFields[i].setSummaryFieldType(3);
          
}
position += 6;
    }
    private void readCrossTabChart() {
        objects.addElement(null);
        Chart chart = (Chart)currentComponent;
        // Uses the same data type and title layout as readDetailChart but stops after the titles.
        chart.setDataType(44);
position+=8;

// data type flags
chart.setStyle(readShort(),false);
position+=20;

chart.setTitle(readPrefixedString());
chart.setSubTitle(readPrefixedString());
chart.setFootnoteTitle(readPrefixedString());
chart.setSeriesTitle(readPrefixedString());

// Group axis title
chart.setGroupTitle(readPrefixedString());
chart.setDataTitle(readPrefixedString());

// Y axis title
chart.setYAxisTitle(readPrefixedString());
chart.setZAxisTitle(readPrefixedString());

position+=6;
    }

    private void readOleObject() throws ReportException {
        // OLE objects become Picture elements; the picture is current so a nested RDOleItem block
        // can set its scaling.
        currentComponent = new Picture(report, currentSection);
    objects.addElement(currentComponent);

    skipBlocks();
    position+=28;
skipBlocks();
position +=2; 

    }
    
    private void readOleItem() {
    objects.addElement(null);
    position +=2;
    ((Picture)currentComponent).scaling = readShort();
    position += 10;
    }
    
    private void readPicture() throws ReportException {
        DatabasePicture picture;
        // The database picture is current while nested format blocks are read.
        currentComponent = picture = new DatabasePicture(report, currentSection);
    objects.addElement(currentComponent);
    
    skipBlocks();
    position += 2;
    position += 16;
    
    position += 8;
    position += 2;
    
    // The data field follows 28 skipped bytes after the nested blocks.
    picture.dataField =(Field) readObject();
    position += 12;

    }
    
    private void readCrossTab() throws ReportException {
        CrossTab crossTab = new CrossTab(report, currentSection);
        // The cross-tab does not become currentComponent.
        objects.addElement(crossTab);

        skipBlocks();
        crossTab.setShowGrid(readShort()==1);
        position+=2;
        position+=4;
        // Bounds are four shorts, each followed by two unused bytes.
        crossTab.x = readShort();
        position += 2;
        crossTab.y = readShort();
        position += 2;
        crossTab.width = readShort();
        position += 2;
        crossTab.height = readShort();
        position += 2;
        
        int l1 = readShort(); 
        position += 2;
        crossTab.cells = new CrossTabCell[l1];
        // Only the first cell is a full block reached through readObject; the rest are read in
        // place by readCrossTabCell, each after a two-byte prefix.
        crossTab.cells[0] = (CrossTabCell) readObject();
        for (int i = 1; i < l1; i++) {
            position += 2;
            crossTab.cells[i] = (CrossTabCell) readCrossTabCell(crossTab);
        }

        // Steps back two bytes so the row count is read as an int starting there.
        position -= 2;
        l1 = readInt();        
        crossTab.rows = new CrossTabRow[checkCount(l1)];
        // The flag is set only around the first row, which is read as a block; later rows are read
        // in place.
        crossTabHeaderPass=true;
        crossTab.rows[0] = (CrossTabRow)readObject();
        crossTabHeaderPass=false;
        for (int i = 1; i < l1; i++) {
           crossTab.rows[i] = (CrossTabRow)readCrossTabRow();
        }
// Steps back four bytes before the column count is read, and again after the columns.
position-=4;
       l1 = readInt();
        crossTab.columns = new CrossTabColumn[checkCount(l1)];
        crossTabHeaderPass=true;
        crossTab.columns[0] = (CrossTabColumn)readObject();
        crossTabHeaderPass=false;
        for (int i = 1; i < l1; i++) {
               crossTab.columns[i] = (CrossTabColumn)readCrossTabColumn();
        }
position-=4;

// Listeners are attached only after cells, rows and columns are all in place.
crossTab.attachListeners();
  }

    private Object readCrossTabCell( CrossTab crossTab) throws ReportException {
        // Cell
        CrossTabCell cell = new CrossTabCell(report, currentSection, crossTab);
        // A registry slot is reserved before any content is read, so nested blocks get later
        // indexes; it is overwritten with each field element as it is read and ends holding the
        // last one.
        int myObjIndex = objects.size();
        objects.addElement( null);
              
        // Margins and bounds are shorts, each followed by padding.
        cell.marginX = readShort();
        position += 2;
        
        cell.marginY = readShort();
        position += 4;
        
        // Cell bounds
        cell.x = readShort();
        position += 2;
        cell.y = readShort();
        position += 2;
        cell.width = readShort();
        position += 2;
        cell.height = readShort();
        
        position += 4;
        
        position += 2;
        position += 2;
        position += 2;
        position += 2;        

        // Contents
        int l = readShort();
        position += 6;
        for (int i = 0; i < l; i++) {
            FieldElement fieldElement = (FieldElement)readObject();
            fieldElement.cell = cell;
            cell.addFieldElement( fieldElement);
            // After this loop the reserved slot holds the last field element read, or stays null
            // if there are none.
            objects.setElementAt(cell.getFieldElement(i), myObjIndex);
            position += 8;
        }
        return cell;
    }
    
    private Object readCrossTabRow() throws ReportException {
        CrossTabRow row = new CrossTabRow(report, currentSection);
        // Reserves a null slot that is never filled for rows.
        objects.addElement( null);
        position += 4;
        int x = readShort();
        position += 2;
        int y = readShort();
        position += 2;
        int w = readShort();
        position += 2;
        int h = readShort();
        position += 2;
        int l = readShort();
        position += 2;
        row.x = x;
        row.y = y;
        row.width = w;
        row.height = h;
        // The array is sized from the stored child count; each child is a nested object.
        row.children = new CrossTabRow[l];        
        for (int i = 0; i < l; i++) {
            row.children[i] = (Element)readObject();
        }
        // Outside the header pass, one more object and two bytes are present.
        if(!crossTabHeaderPass){
          readObject();
          position += 2;        
        }
        
        position += 2;
        position += 2;        
        row.dataField = (Field) readObject();
        position += 2;
        readShort();
        position += 6;
        // The two strings are only logged, not stored.
        BaseUtils.debug((Object)("row1 "+readPrefixedString()));
        position += 4;
        BaseUtils.debug((Object)("row2 "+readPrefixedString()));
        readObject();
        position += 2;
        // This later object replaces the first child read above.
        row.children[0] = (Element) readObject();
        position += 2;
        position += 6; 
        position += 2;        
        return row;
    }

    private Object readCrossTabColumn() throws ReportException {
        CrossTabColumn col = new CrossTabColumn(report, currentSection);
        int l;
        int x;
        int w;
        int h;
        int y;
        int myObjIndex = objects.size();
        // The reserved slot is overwritten with each child as it is read, so it ends holding the
        // last child.
        objects.addElement( null);
        
        position += 4; 
        x = readShort();
        position += 2;
        y = readShort();
        position += 2;
        w = readShort();
        position += 2;
        h = readShort();
        position += 2;
        l = readShort();
        position += 2;
        col.x = x;
        col.y = y;
        col.width = w;
        col.height = h;
        col.children = new CrossTabColumn[l];
        for (int i = 0; i < l; i++) {
            col.children[i] = (Element)readObject();
            objects.setElementAt(col.children[i],myObjIndex);
        }
        // Same layout as readCrossTabRow, including the header-pass difference.
        if(!crossTabHeaderPass){
          readObject();
          position += 2;        
        }
        
position += 2;
position += 2;        
col.dataField = (Field) readObject();
position += 2;
readShort();
position += 6;
        BaseUtils.debug((Object)("col1 "+readPrefixedString()));
position += 4;
        BaseUtils.debug((Object)("col2 "+readPrefixedString()));
        readObject();
position += 2;
// Replaces the first child with this trailing object.
col.children[0] = (Element) readObject();
position += 8; 
        position += 2;        
        return col;
    }

    private void readFontElement() throws ReportException {
        // Format info
        objects.addElement( null);
        position += 2;
        
        AbstractFontElement font = (AbstractFontElement)currentComponent;
        
        font.fontName = readPrefixedString();
        
        //in some cases the character set is in the second word so bot words are binay orred
        font.fontCharset = ((readShort() | readShort()) & 0xff00) >> 8;
        position += 3;
        
        font.fontSize  = readInt();
        position += 4;
        
        font.setFontStyle(readInt());
        // bold is true when the int divided by 700 equals 1, which holds for 700 to 1399: 400
        // gives false, 700 gives true.
        font.bold = readInt()/700 == 1;
        
        font.fontColor = readInt();
    }

    private void readValueElement() throws ReportException {
        objects.addElement( null);
        position += 8;
        // Values are written into currentComponent, which must be a value element.
        AbstractValueElement value = (AbstractValueElement)currentComponent;
        
        value.canGrow = readShort() != 0;
        boolean useSystemDefaultFormat = readShort() == 1;
        // The flag is kept in a local because it also decides whether the date format type is
        // applied further down.
        value.setUseSystemDefaultFormat( useSystemDefaultFormat);
        
        position += 2;
        value.canGrowFormula = (FormulaField)readObject();
        // Several shorts and three strings are read only to advance position.
        position += 14;
        readShort();
        readShort();
        position += 2;
        readShort();
        
        readPrefixedString();
        readPrefixedString();
        readPrefixedString();
        
        position += 34;
        
// A block of number-format settings in fixed order, each a short or a string.
value.suppressIfZero = readShort() != 0;
        position += 2;
value.useThousandSeparators = readShort() != 0;
value.useLeadingZero = readShort() != 0;
value.nDecimalPlaces = readShort();
value.roundingType = readShort();
value.roundingMode = readShort();
value.allowFieldClipping = readShort() != 0;
value.currencySymbolType = readShort();
value.currencySymbol = readPrefixedString();
value.decimalSeparatorSymbol = readPrefixedString();   // decimal separator
value.thousandsSeparatorSymbol = readPrefixedString();   // thousands separator
position += 4;

        // Twelve formula references follow in a fixed order, each possibly null.
        value.suppressIfZeroFormula = (FormulaField)readObject();
        value.negativeTypeFormula = (FormulaField)readObject();
        value.useThousandSeparatorsFormula = (FormulaField)readObject();
        value.useLeadingZeroFormula = (FormulaField)readObject();
        value.nDecimalPlacesFormula = (FormulaField)readObject();
        value.roundingTypeFormula = (FormulaField)readObject();
value.setUseSystemDefaultFormatFormula( (FormulaField)readObject());
        value.allowFieldClippingFormula = (FormulaField)readObject();
        value.currencySymbolTypeFormula = (FormulaField)readObject();
        value.roundingModeFormula = (FormulaField)readObject();
        value.currencySymbolFormula = (FormulaField)readObject();
        value.decimalSeparatorSymbolFormula = (FormulaField)readObject();
position += 16; 

        // Date format
value.dateOrder = readShort();
value.yearType = readShort();
value.monthType = readShort();
value.dayType = readShort();
value.dayOfWeekType = readShort();
        int dateFormatType = readShort();	// Date Format Type
// The date format type is applied only when the system default format flag was set.
if(useSystemDefaultFormat){
  value.setDateFormatType( dateFormatType);        
}
// Prefix and suffix separators are not stored in the data and are reset to empty strings.
value.datePrefixSeparator = "";
value.dateFirstSeparator = readPrefixedString();
value.dateSecondSeparator = readPrefixedString();
value.dateSuffixSeparator = "";
value.dayOfWeekSeparator = readPrefixedString();
        position += 2;

        value.dateOrderFormula = (FormulaField)readObject();
        value.yearTypeFormula = (FormulaField)readObject();
        value.monthTypeFormula = (FormulaField)readObject();
        value.dayTypeFormula = (FormulaField)readObject();
        value.dayOfWeekTypeFormula = (FormulaField)readObject();
value.setDateFormatTypeFormula( (FormulaField)readObject());
value.dateFirstSeparatorFormula = (FormulaField)readObject();
value.dateSecondSeparatorFormula = (FormulaField)readObject();
value.dayOfWeekSeparatorFormula = (FormulaField)readObject();
position += 4; 

// TimeFormat
value.timeBase = readShort();
value.amPmOrder = readShort();
value.hourType = readShort();
value.minuteType = readShort();
value.secondType = readShort();
value.amString = readPrefixedString();
value.pmString = readPrefixedString();
value.hourMinuteSeparator = readPrefixedString();
value.minuteSecondSeparator = readPrefixedString();
position += 2;

value.timeBaseFormula = (FormulaField)readObject();
value.amPmOrderFormula = (FormulaField)readObject();
value.hourTypeFormula = (FormulaField)readObject();
value.minuteTypeFormula = (FormulaField)readObject();
value.secondTypeFormula = (FormulaField)readObject();
value.amStringFormula = (FormulaField)readObject();
value.pmStringFormula = (FormulaField)readObject();
value.hourMinuteSeparatorFormula = (FormulaField)readObject();
value.minuteSecondSeparatorFormula = (FormulaField)readObject();

position += 4; 

// Date-time order and separator are followed by 24 skipped bytes, then the alignment and 10
// closing bytes.
value.dateTimeOrder = readShort();
value.dateTimeSeparator = readPrefixedString();

position += 24;

value.alignment = readShort();
        position += 10;
    }

    private void readElementFormat() throws ReportException {
        objects.addElement(null);
        
        position += 2;
        // Format values go to currentComponent, which must be an Element.
        Element element = (Element)currentComponent;
                
// visible and autoGrow are true when their short is zero; keepTogether and resizeWithContent are
// true when it is non-zero.
element.visible = readShort() == 0;
element.paragraphAlignment = readShort();
position += 2;
element.keepTogether = readShort() != 0;
element.autoGrow = readShort() == 0;
element.resizeWithContent = readShort() != 0;

position += 2;


        element.suppressFormula = (FormulaField)readObject();
        element.resizeFormula = (FormulaField)readObject();
        position += 2;
element.keepTogetherFormula = (FormulaField)readObject();
element.autoGrowFormula = (FormulaField)readObject();
element.canShrinkFormula = (FormulaField)readObject();
    }
            
    private void readList() throws ReportException {
        // The formula variable manager registers the report's shared empty list as its object.
        objects.addElement(report.emptyList);
        int l = readInt();
        while (l > 0) {
            // Variable blocks are read for the registry only.
            readBlockRef();  // FLFormulaVariable
            l--;
        }
    }
    
    private void readStringItem() throws ReportException {
        // The referenced object is read first, so the string's registry slot comes after any block
        // read here.
        readObject();

        String str = readPrefixedString();
        objects.addElement(str);

        readShort();
    }

    private void readLineBoxFormat() throws ReportException {
        Element l = (Element)currentComponent;
                
        // Four shorts are read in this order and reinterpreted by element type below.
        int extaBottomMargin = readShort();
        int extaLeftMargin = readShort();
        int extaRightMargin = readShort();                
        int extaTopMargin = readShort();

        // For a line, a degenerate line takes its style from the first short and other lines from
        // the third; a style of 0 becomes 1.
        if(currentComponent.type == 37){
          Line line = ((Line)currentComponent);
          if(ReportBlockReader2.isDegenerateLine(line) ){
                      line.lineStyle = extaBottomMargin;
          } else {
            line.lineStyle = extaRightMargin;
      }
          if(line.lineStyle==0) line.lineStyle = 1;
        }else if(currentComponent.type == 38){
    ((Box)currentComponent).lineStyle = extaRightMargin;
        } else {
          // Other elements map the four shorts in read order to left, right, top and bottom border
          // styles.
          l.borderLeftStyle = extaBottomMargin;
          l.borderRightStyle = extaLeftMargin;
          l.borderTopStyle = extaRightMargin;
          l.borderBottomStyle = extaTopMargin;                    
        }
        
        // roundedCorners, shadow and transparent are true when their short is non-zero.
        l.roundedCorners = readShort() != 0;
        l.shadow = readShort() != 0;
        l.transparent = readShort()!= 0;
        l.foreColor = readInt();
        l.setBackColor(readInt());
        
        l.gradientColor = readInt();
        position += 8;
    
        // Border, fore, gradient and back color formulas follow in fixed order.
        l.borderLeftFormula = (FormulaField)readObject();
        l.borderRightFormula = (FormulaField)readObject();
        l.borderTopFormula = (FormulaField)readObject();
        l.borderBottomFormula = (FormulaField)readObject();
        l.borderColorFormula = (FormulaField)readObject();
        position += 2;
        l.foreColorFormula = (FormulaField)readObject();
        l.gradientColorFormula = (FormulaField)readObject();
        l.backColorFormula = (FormulaField)readObject();
        position += 6;  
        // The placeholder is added only after the nested formula blocks above have been read.
        objects.addElement( null);
    }
    
    // <TDOCITMS>
    
    private Object readSpecifiedOrder() throws ReportException {
        SpecifiedOrder nso = new SpecifiedOrder();
        nso.setLocale( report.getLocale());
        // Registered before its value pairs are read so those pairs get later indexes.
        objects.addElement(nso);
        // The pair count is a single byte, followed by four bytes of which the other three are
        // unused.
        int l = buffer[position];
        position += 4;
        for (int i = 0; i < l; i++) {
            String[] ss = (String[]) readObject();
            // Each pair is an RDValueRange block, read by readStringPair as a two-string array.
            nso.add(ss[0],ss[1]);
        }
        // The other type comes from a single byte, then the other name string.
        nso.setOtherType(buffer[position]);
        position++; 
        nso.setOtherName( readPrefixedString());
        return nso;
    }

    private Object readStringPair() {
        String ss[] = new String[2];
        ss[0] = readPrefixedString();
        ss[1] = readPrefixedString();
        
        // Registered only after both strings are read; the block has no nested blocks.
        objects.addElement(ss);
        return ss;
    }
    
    //======================================================================

    /**
     * @param n the number of bytes to skip
     */
    private void skipBytes( int n) {
        // Besides advancing position, a null registry entry is added so the skipped block keeps
        // its slot.
        position += n;
        objects.addElement( null);
    }

    /**
     * Checks an element count against the bytes left in the buffer.
     * @param count the count read from the buffer
     * @return the count
     */
    private int checkCount( int count) throws ReportException {
        // A count cannot be negative or larger than the bytes left. With 10 bytes left a count of
        // 11 is rejected before any array is allocated.
        if (count < 0 || count > buffer.length - position) {
            throw EngineReportExceptionFactory.createReportException(report.getLocale(), "InvalidBlockCR6");
        }
        return count;
    }

}
