/*
 * Turns report rendering callbacks into delimited or fixed-width text lines. While the report
 * renders, each non-suppressed field, text or text chunk becomes a TextRecord appended to a singly
 * linked list through its parent pointer. Each record is tagged with its section, element index,
 * section nesting level and data row. When output is generated, the list is filled with empty
 * cells for visible columns that got no value, optionally padded to column widths, merged per
 * level and data row, rebuilt into a tree by nesting level, and walked so each path through the
 * tree becomes one output line. User properties read in initExport set the delimiter, quote
 * character, line separator, encoding and optional fixed column widths, and only the context with
 * id 0 reads them and writes output.
 */
package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.ObjectList;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.LineElementState;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.base.WriterElement;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Export that writes a report as CSV formatted data.
 *
 */
class CsvExport extends ReportContext {

    /**
     * Line Breaks: newlines like: "\r\n"
     */
    private byte[] lineSeparator = "\r\n".getBytes();
    /**
     * User-requested fixed widths from the colswidth property, with -1 for blank or invalid
     * entries. Null means delimited output. When set, writeValue writes no quotes or delimiters,
     * trimTrailingDelimiter leaves lines alone, and generateOutput pads every cell to its column
     * width.
     */
    private int[] columnWidths;
    /**
     * Created in createElementWriter and used by writeField to measure fields whose text
     * interpretation is not 0; being transient, it is not part of serialized state.
     */
    private transient FieldMeasurer elementWriter;

    /**
     * Only assigned by the public constructors, and shared by reference with copies made by
     * copy().
     */
    private ObjectList rows = null;
    /**
     * Nesting level of the section being rendered, set in onSectionBegin. addValueCell stores it
     * as each cell's row index, which the merge and tree-building passes treat as the cell's
     * level.
     */
    private int sectionRow = 0;
    /**
     * Type code of the current section, stored as each cell's start offset so buildCellTree can
     * decide whether a cell starts the tree, becomes a level head or receives the links of
     * finished lines.
     */
    private int sectionType = 0;

    /**
     * Written after every cell in delimited mode; it may be several characters long and is trimmed
     * once from the end of each line.
     */
    private String delimiter = ",";
    /**
     * Cleared when the quotechar property is present but empty, so values are written without
     * surrounding quotes.
     */
    private boolean quoteEnabled = true;
    private char quoteChar = '\"';
    /**
     * Section and element array captured in onSectionBegin; addValueCell checks column indexes
     * against the array length and marks visibility in the section's flags.
     */
    private Section currentSection;
    private Element[] currentElements;

    // region //////////////////////////// Constructors /////////////////////////////////////////////

    /**
     * Creates an export based on the given context.
     */
    private CsvExport( ReportContext context ) {
        // No rows list is created here; copy() assigns the original's list right after.
        super( context );
    }

    /**
     * Creates a CsvExport.
     *
     * @param engine
     *            the engine for the export
     */
    public CsvExport( Engine engine ) {

        initEngine( engine );
        rows = new ObjectList();
    }

    /**
     * Creates a CsvExport.
     *
     * @param engine
     *            The engine for the export.
     * @param delimiter
     *            The delimiter.
     */
    public CsvExport( Engine engine, String delimiter ) {
        this( engine );
        // This delimiter can still be replaced by the delimiter user property when initExport runs
        // for the context with id 0.
        this.delimiter = delimiter;
    }

    @Override
    public ReportContext copy() {
        // The copy is built from the context constructor and shares this export's rows list rather
        // than getting its own.
        CsvExport context = new CsvExport( this );
        context.rows = rows;
        return context;
    }
    // endregion

    private void setUnlimitedPaper() {
        try {
            // Both paper dimensions are set to Integer.MAX_VALUE, the largest page the layout can
            // get; a ReportException is only logged.
            getReportProperties().setPaperWidth( Integer.MAX_VALUE );
            getReportProperties().setPaperHeight( Integer.MAX_VALUE );
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    protected boolean allowsGrouping() {
        return true;
    }

    @Override
    protected void setBreakMode( boolean brk ) {
        // nothing to do
    }

    @Override
    protected boolean usesStateSnapshots() {
        return false;
    }

    @Override
    protected void initExport() throws ReportException {
        // Export mode and a single unlimited page are set for every context; the property,
        // encoding and column setup below runs only for the context whose id is 0.
        setExportMode( true );
        setPageCount( 1 );
        setUnlimitedPaper();
        if( id != 0 ) {
            return;
        }

        try {
            // The whole property block is guarded by a Throwable handler, so on a failure the
            // settings applied before it are kept, the rest keep their defaults, and the error is
            // only logged.
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null ) {
                String edelimiter = userProperties.getProperty( "delimiter" );
                if( edelimiter != null ) {
                    // An empty delimiter property is replaced by a single space rather than
                    // leaving values unseparated.
                    if( edelimiter.length() != 0 ) {
                        setDelimiter( edelimiter );
                    } else {
                        setDelimiter( " " );
                    }
                }
                String equote = userProperties.getProperty( "quotechar" );
                if( equote != null ) {
                    // Only the first character of quotechar is used; an empty value disables
                    // quoting altogether.
                    if( equote.length() != 0 ) {
                        setQuoteChar( equote.charAt( 0 ) );
                    } else {
                        quoteEnabled = false;
                    }
                }
                // Defaults to CRLF when line.separator is not set; the bytes come from the
                // platform default charset, not from the export encoding.
                lineSeparator = getEngine().getUserProperties().getProperty( "line.separator", "\r\n" ).getBytes();

                String swidth = userProperties.getProperty( "colswidth" );
                if( swidth != null ) {
                    // colswidth is a comma-separated list; blank, negative and unparsable entries
                    // all become -1, which applyColumnWidths reads as keep the default width.
                    // Example: "12, ,x,-3,5" gives [12,-1,-1,-1,5].
                    String[] sa = swidth.split( "," );
                    int len = sa.length;
                    columnWidths = new int[len];
                    for( int index = 0; index < len; index++ ) {
                        String val = sa[index].trim();
                        if( val.length() == 0 ) {
                            columnWidths[index] = -1;
                        } else {
                            try {
                                columnWidths[index] = Integer.parseInt( val );
                                if( columnWidths[index] < 0 ) {
                                    if( BaseUtils.isError() ) {
                                        BaseUtils.error( "csv export: fixed column width can not be negative: " + columnWidths[index] );
                                    }
                                    columnWidths[index] = -1;
                                }
                            } catch( NumberFormatException nfe ) {
                                if( BaseUtils.isError() ) {
                                    BaseUtils.error( "csv export: fixed column width can not be determined from " + val + " : " + nfe.getMessage() );
                                }
                                columnWidths[index] = -1;
                            }
                        }
                    }
                }
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "user properties are not set" );
                }
            }
        } catch( Throwable t ) {
            BaseUtils.warning( "csv export properties could not be set:" );
            BaseUtils.printStackTrace( t );
        }
        // This check sits outside the try, so fixed widths totalling more than 32 * 1024 make
        // initExport throw IllegalArgumentException instead of being logged.
        if( columnWidths != null ) {
            checkColumnWidths( columnWidths );
        }
        // The encoder must exist before any value is escaped, and addValueCell later relies on the
        // ColumnInfo2 objects and visibleFlags arrays that computeColumnTypes sets up.
        initEncoding();
        computeColumnTypes();
    }

    @Override
    protected void createElementWriter() throws ReportException {
        elementWriter = FieldMeasurer.create( this );
    }

    @Override
    protected void generateOutput() throws ReportException {
        // Only the context with id 0 produces output.
        if( id != 0 ) {
            return;
        }

        // The passes run in a fixed order: linkCells fills in missing visible columns, padCells
        // sizes every cell, mergeDuplicateCells joins cells into pre-encoded data, and
        // buildCellTree turns the flat list into the tree writeCells walks. Padding must come
        // before merging, because writeCellValue uses merged data instead of the value.
        linkCells();

        if( columnWidths != null ) {
            // collectColumnIndexes numbers the visible columns and returns default widths by value
            // type, and applyColumnWidths overrides those with the user widths.
            padCells( applyColumnWidths( collectColumnIndexes() ) );
        }

        mergeDuplicateCells();

        buildCellTree();

        MemoryStream memoryStream = new MemoryStream();
        writeCells( memoryStream );
        // A report that produced no lines still yields a single line separator.
        if( memoryStream.size() == 0 ) {
            memoryStream.write( lineSeparator );
        }

        flushOutput( memoryStream, 0 );
    }

    @Override
    protected int measureChart( Chart2 chart ) {
        return 0;
    }

    @Override
    protected void onSubreport( ReportContext subreport, Subreport owner, int height, boolean first, byte[] padding ) {
        // not used
    }

    @Override
    protected void writeHeader( MemoryStream os ) {
        // not used
    }

    @Override
    protected void writeFooter( MemoryStream os ) {
        // not used
    }

    @Override
    protected boolean acceptsValue( AbstractValueElement v ) {
        // Every value element is accepted; suppression and display conditions are decided inside
        // writeField.
        return true;
    }

    @Override
    protected int measureWriterElement( WriterElement mabstract, int iWidth ) {
        return 0;
    }

    @Override
    protected void drawLineElement( int currentLeft, int currentTop, int currentWidth, int currentHeight, AbstractLineElement line, boolean layoutSide ) {
        // line elements are not exported
    }

    @Override
    protected void drawLine( int currentLeft, int currentTop, int currentWidth, int currentHeight, Line line, boolean layoutSide ) {
        // lines are not exported
    }

    @Override
    protected void onRowBegin( RenderCell rendercell, int iRow, int nb_ro_draw ) {
        // not used
    }

    @Override
    protected void onRowEnd( RenderCell rendercell, int rowHeight ) {
        // not used
    }

    @Override
    protected void onSectionBegin( RenderCell cell, int nesting_level ) {
        Section section = cell.getSection();
        // After the superclass handling, the context with id 0 records the section, its elements,
        // type and nesting level; every cell added until the next section begins is tagged with
        // them.
        super.onSectionBegin( cell, nesting_level );
        if( id != 0 ) {
            return;
        }

        setSectionRow( section );
        currentSection = section;
        currentElements = section.getElements();
        sectionType = section.type;
    }

    @Override
    protected int getGroupHeight( RenderElement renderelement, int offset ) {
        return 0;
    }

    @Override
    protected int getElementHeight( RenderElement renderelement, int offset ) {
        return 0;
    }

    @Override
    protected int writeField( FieldElement e, int pos_y ) throws ReportException {
        // Fields with a text interpretation go through prepareText and the measurer instead, and
        // no cell is added here for them; writeLayoutElement is where TextChunk layout elements
        // become cells.
        if( e.getTextInterpretation() != 0 ) {
            prepareText( e );

            elementWriter.measure( e, this, true );
            elementWriter.finishMeasure( e );

            return e.y + e.getHeight();
        }

        String text = null;
        Object o = null;

        try {
            Field field = e.getField();
            // Nested fields use the text already set on the element; others read the current row
            // value and apply the manual format formula before formatting.
            if( !e.nested ) {
                o = getRowSource().getFieldValue( false, field );

                o = FormulaEvaluator.applyManualFormat( e.getManualFormatFormula(), o, e.getField() );

                if( o == null ) {
                    text = null;
                } else {
                    // String values are taken as they are; other values are formatted by the
                    // element.
                    if( o instanceof String ) {
                        text = (String)o;
                    } else {
                        /*
                         * manual reformatting only for non-string data
                         */
                        text = e.formatValue( this, o );
                    }
                }
            } else {
                text = e.text;
            }

            // For fields of type 12 the display condition below is evaluated against the formatted
            // text instead of the raw value.
            if( field != null && field.type == 12 ) {
                o = text;
            }
        } catch( Throwable t ) {
            // Any failure while reading or formatting is logged, its message becomes the cell text
            // and is passed to the engine as the error message; a null message becomes the text
            // "null" through String.valueOf.
            BaseUtils.printStackTrace( t );
            String msg = String.valueOf( t.getMessage() );
            text = msg;
            getEngine().setErrorMsg( msg );
        }

        // A display condition that evaluates to 0 drops the element: no cell is added and 0 is
        // returned instead of the element's bottom. The condition context's evaluator is used when
        // there is one, otherwise FormulaCalendarUtil.
        if( RenderingHelper.isConditional( e ) ) {
            if( getConditionContext() != null ) {
                if( 0 == getConditionContext().getEvaluator().checkCondition( e.displayCondition, o ) ) {
                    // suppress the element
                    return 0;
                }
            } else {
                if( 0 == FormulaCalendarUtil.evaluateCondition( e.displayCondition, o ) ) {
                    // suppress the element
                    return 0;
                }
            }
        }

        // A cell is added unless the element is suppressed with no suppress formula; an element
        // with a suppress formula always gets a cell here.
        if( !e.isSuppress() || e.suppressCondition != null ) {
            addValueCell( e, text );
        }

        // Returns the element's bottom edge, its y plus its height.
        return e.y + e.getHeight();
    }

    /**
     * Reused by writeText for every Text element and emptied after each cell is added; when
     * nothing was collected it is already empty and needs no reset.
     */
    private StringBuilder textBuffer = new StringBuilder();

    @Override
    protected int writeText( Text t, int pos_y ) {
        // Joins all parts of all paragraphs into one cell value. Type 59 parts give their literal
        // text, type 60 parts are FieldParts formatted from the current row value, and any other
        // type gives "Error"; a ReportException while reading a field part becomes the text.
        Paragraph[] paragraphs = t.paragraphs;
        boolean first_word = true;
        for( int i = 0; i < paragraphs.length; i++ ) {
            Paragraph p = paragraphs[i];
            AbstractFontElement[] text_elements = p.fontElements;
            boolean first_line = true;

            for( int te = 0; te < text_elements.length; te++ ) {
                /*
                 * Text part
                 */
                Element ao = text_elements[te];
                String text;
                switch( ao.type ) {
                    case 59: {
                        text = ao.text;
                        break;
                    }
                    case 60: {
                        try {
                            FieldPart fp = (FieldPart)ao;
                            Object o = getRowSource().getFieldValue( false, fp.getField() );
                            text = fp.formatText( this, o );
                        } catch( ReportException ex ) {
                            text = ex.getMessage();
                        }
                        break;
                    }
                    default: {
                        text = "Error";
                        break;
                    }
                }
                /*
                 * Write text
                 */

                if( first_line ) { // separate paragraphs by a blank
                    // first_word spans all paragraphs, so a blank goes before the first part of
                    // every paragraph except the first, while parts inside one paragraph are
                    // joined directly. Example: paragraphs ["a","b"] and ["c"] give "ab c".
                    if( !first_word ) {
                        textBuffer.append( ' ' );
                    } else {
                        first_word = false;
                    }

                    first_line = false;
                }

                // Null and whitespace-only parts are skipped, but the paragraph blank above has
                // already been added for them.
                if( text != null && text.trim().length() != 0 ) {
                    textBuffer.append( text );
                }
            }
        }

        // With nothing collected no cell is created and the top y is returned instead of the
        // bottom.
        if( textBuffer.length() == 0 ) {
            return t.y;
        }

        addValueCell( t, textBuffer.toString() );
        textBuffer.setLength( 0 );

        return t.y + t.getHeight();
    }

    /**
     * Remembers the size of outputBuffer so restoreState can cut the buffer back to it.
     */
    static class SavePoint extends LineElementState {

        private int savedSize;
    }

    @Override
    protected LineElementState createSavePoint() {
        return new SavePoint();
    }

    @Override
    protected void saveState( LineElementState s ) {
        SavePoint sp = (SavePoint)s;
        sp.savedSize = outputBuffer.size();
    }

    @Override
    protected void restoreState( LineElementState s ) {
        SavePoint sp = (SavePoint)s;
        // Restoring can only shorten the buffer; if it is already shorter than the saved size, the
        // data written in between is gone and a RuntimeException is thrown.
        if( sp.savedSize > outputBuffer.size() ) {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        outputBuffer.setLength( sp.savedSize );
    }

    private void computeColumnTypes() {
        // Visits group headers from level 0 upward, then footers from the second-to-last level
        // down to 0. Levels 0 and 1 and the last header level are always visited; other levels are
        // skipped when their group has no field or no header or footer.
        int x = 0;
        int aggrIndex = 0;
        for( int i = 0; i < getGroupLevels().length; i++ ) {
            Group gh = getGroupLevels()[i];
            if( i > 1 && i < getGroupLevels().length - 1 ) {
                Field f = gh.getField();
                if( f == null || gh.header == null ) {
                    continue;
                }
            }
            aggrIndex = computeAreaColumnTypes( i, gh.header, x, aggrIndex );
        }

        for( int i = getGroupLevels().length - 2; i >= 0; i-- ) {
            Group gf = getGroupLevels()[i];
            if( i > 1 ) {
                Field f = gf.getField();
                if( f == null || gf.footer == null ) {
                    continue;
                }
            }
            aggrIndex = computeAreaColumnTypes( i, gf.footer, x, aggrIndex );
        }
    }

    private int computeAreaColumnTypes( int i, Area a, int x, int indexName ) {
        // An area is scanned when it is not hidden or has a suppress formula; inside it, sections
        // suppressed without a formula are skipped.
        if( !a.isHidden( this ) || a.getSuppressFormula() != null ) {
            for( int iSection = 0; iSection < a.sections.length; iSection++ ) {
                Section section = a.sections[iSection];
                if( !section.isSuppress() || section.getSuppressFormula() != null ) {
                    indexName += computeSectionColumnTypes( i, section, x, indexName );
                }
            }
        }
        return indexName;
    }

    /**
     * Maps each section to an array from element index to global output column, with -1 for
     * elements without a visible column. It is filled only when fixed widths are requested: arrays
     * are created in computeSectionColumnTypes, numbered in collectSectionIndexes and read by
     * padCells.
     */
    private HashMap<Section, int[]> sectionColumnIndexes = new HashMap<Section, int[]>();

    /**
     * Stores the element index and the value type for each element in the section. Returns section height regardless
     * of element visibility.
     *
     * @param i
     *            group level, currently unused in calculation
     * @param section
     *            the section to compute
     * @param x
     *            currently unused in calculation
     * @param lastIndex
     *            currently unused in calculation
     * @return the section height.
     */
    private int computeSectionColumnTypes( int i, Section section, int x, int lastIndex ) {
        // Elements are sorted before their indexes are taken, so an element's index in the
        // returned array is its place in that sorted order.
        section.sortByPosition( 80 );
        Element[] elements = section.getElements();
        if( elements.length > 0 ) {
            // visibleFlags is replaced, all false, for every section with elements; addValueCell
            // sets an entry once that element produces a value.
            section.visibleFlags = new boolean[elements.length];
            if( columnWidths != null ) {
                int[] indexes = new int[elements.length];
                for( int i2 = 0; i2 < indexes.length; i2++ ) {
                    indexes[i2] = -1;
                }
                sectionColumnIndexes.put( section, indexes );
            }
        }
        for( int iElement = 0; iElement < elements.length; iElement++ ) {
            Element element = elements[iElement];
            // Elements suppressed without a formula get no ColumnInfo2, and addValueCell drops
            // values from elements without one.
            if( element.isSuppress() && element.getSuppressFormula() == null ) {
                /*
                 * Hide element, as it is always suppressed
                 */
                continue;
            }
            // Type 35 elements keep value type 11. Type 36 field elements take their field's value
            // type, and types 6 and 7 are refined by number format: format 6 gives 7, format 2
            // gives 7 only with a currency symbol type other than 0 and otherwise keeps the
            // field's type, any other format gives 6. Other element types continue past the
            // assignment below.
            int valueType = 11;
            switch( element.type ) {
                case 35: {
                    break;
                }
                case 36: {
                    FieldElement fe = (FieldElement)element;
                    Field f = fe.getField();
                    if( f != null ) {
                        valueType = f.getValueType();
                        if( valueType != 6 && valueType != 7 ) {
                            if( valueType == -1 ) {
                                BaseUtils.error( "csv export: can not determine cvalue type: string will be taken" );
                            }
                            break;
                        }
                        int nft = fe.getNumberFormatType();
                        if( nft == 6 ) {
                            valueType = 7;
                        } else if( nft == 2 ) {
                            if( fe.getCurrencySymbolType() != 0 ) {
                                valueType = 7;
                            }
                        } else {
                            valueType = 6;
                        }
                    }
                    break;
                }
                default: {
                    continue;
                }
            }
            element.exportInfo = new ColumnInfo2( iElement, valueType );
        }
        // The height is returned even when no element is visible; callers add it up, but it plays
        // no part in column numbering.
        return section.getHeight();
    }

    private void writeCells( MemoryStream os ) {
        MemoryStream line = new MemoryStream();

        // The tree walk starts at firstCell; when no cell was ever added, firstCell is null and
        // writeCellTree only logs.
        writeCellTree( firstCell, line, os );
    }

    /**
     * Writes all cell values of document. The method scans all document headers and writes the sub headers created in
     * the previous pass. When the current header has no sub headers, it is written with a line break.
     *
     * @param currentCell
     *            the cell to write
     * @param line
     *            the current line
     * @param os
     *            the output stream
     */
    private void writeCellTree( TextRecord currentCell, MemoryStream line, MemoryStream os ) {
        // Each cell's value is appended to the line, then the line goes to every child. All
        // children but the last get a copy of the line so far, so sibling branches share the same
        // prefix; the last child reuses the original, which no later step needs. Example: header H
        // with leaf children A and B gives the lines H,A and H,B.
        if( currentCell == null ) {
            BaseUtils.info( "csv error : current cell null" );
            return;
        }

        writeCellValue( currentCell, line );
        ObjectList childCells = currentCell.getObjects();
        if( childCells != null && childCells.size() > 0 ) {
            for( int i = 0; i < childCells.size(); i++ ) {
                MemoryStream currentLine;
                if( i < childCells.size() - 1 ) {
                    currentLine = new MemoryStream();
                    line.writeTo( currentLine );
                } else {
                    currentLine = line;
                }
                TextRecord e = (TextRecord)childCells.elementAt( i );
                if( e == null ) {
                    BaseUtils.info( "csv error : current cell is null" );
                    continue;
                }
                writeCellTree( e, currentLine, os );
            }
        } else {
            if( childCells != null ) {
                BaseUtils.error( "csv export no elements found" );
            }
            // At a leaf, the parent pointer, which buildCellTree may set to a following cell,
            // continues the same line; only when there is none is the line finished with writeRow.
            TextRecord parentCell = currentCell.getParent();
            if( parentCell != null ) {
                writeCellTree( parentCell, line, os );
            } else {
                writeRow( line, os );
            }
        }
    }

    private void writeRow( MemoryStream line, MemoryStream os ) {
        // Drops one trailing delimiter, then appends the line separator.
        MemoryStream out = trimTrailingDelimiter( line );
        out.writeTo( os );
        os.write( lineSeparator );
    }

    private void writeCellValue( TextRecord e, MemoryStream os ) {
        // Records flagged visible are skipped, and buildCellTree sets that flag on its synthetic
        // root so the root writes nothing. Merged cells already hold their encoded bytes in data,
        // which is copied instead of encoding the value again.
        if( e == null || e.getVisible() ) {
            return;
        }

        if( e.getData() != null ) {
            e.getData().writeTo( os );
        } else {
            writeValue( e, os );
        }
    }

    private void encodeCell( TextRecord cell ) {
        // Encodes the cell's own value into a new data stream on the cell, so mergeDuplicateCells
        // can append further values to it.
        MemoryStream data = new MemoryStream();
        cell.setData( data );
        writeValue( cell, data );
    }

    private void addValueCell( Element e, String value ) {
        // The column index is the element's index in its section, taken from ColumnInfo2; elements
        // without one, or with an index that does not fit the current section, are logged and
        // dropped. Each new cell stores the element index as length, the nesting level as row
        // index, the current data row as col index and the section type as start offset.
        int columnIndex = e.exportInfo != null ? ((ColumnInfo2)e.exportInfo).getColumnIndex() : -1;
        if( columnIndex < 0 || columnIndex >= currentElements.length ) {
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "csv invalid index: " + columnIndex );
            }
            return;
        }
        currentSection.visibleFlags[columnIndex] = true;

        TextRecord e2 = new TextRecord();
        e2.setValue( value );
        e2.setLength( columnIndex );
        e2.setRowIndex( sectionRow );
        e2.setColIndex( getRowSource().getCurrentRow() );
        e2.setSection( currentSection );
        e2.setStartOffset( sectionType );
        // The first cell starts the list; each later cell is linked from the previous last cell.
        if( lastCell == null ) {
            firstCell = e2;
        } else {
            lastCell.setParent( e2 );
        }
        lastCell = e2;
    }

    /**
     * Head and tail of the cell list, linked from each cell to the next through setParent. After
     * buildCellTree, firstCell is where the tree walk starts and parent pointers of leaves lead to
     * the cells that continue their line.
     */
    private TextRecord firstCell, lastCell;
    /**
     * levelHeads holds, per nesting level, the cell most recently made head of that level;
     * levelCount is one less than the number of group levels.
     */
    private int levelCount;
    private TextRecord[] levelHeads;

    private void linkCells() {
        // Inserts empty cells for visible columns that got no value, so each section row has a
        // cell for every visible column. Within one section and data row the gap before each cell
        // is filled; when the section or data row changes, and at the end, the rest of the
        // previous section's visible columns are filled. Example: flags [true,true,true] and a
        // single value at index 1 give cells 0 (empty), 1, 2 (empty).
        TextRecord c = firstCell;
        TextRecord prev = null;
        Section prevS = null;
        int prevCol = -1;
        int prevRow = -1;
        while( c != null ) {
            Section s = c.getSection();
            int col = c.getColIndex();

            if( s != prevS || col != prevCol ) {
                if( prevS != null ) {
                    // prev still links to c, so cells added after prev land before c; prevRow is
                    // reset so the new section's gap starts at index 0.
                    prev = linkSectionCells( prevRow + 1, prevS.visibleFlags.length, prev, prevS, prev.getColIndex(), prev.getRowIndex() );
                    prevRow = -1;
                }
            }
            // The return value is not needed: inserted cells sit between prev and c, and prev
            // becomes c just below.
            linkSectionCells( prevRow + 1, c.getLength(), prev, s, col, c.getRowIndex() );
            prevRow = c.getLength();
            prev = c;
            prevS = s;
            prevCol = col;
            c = c.getParent();
        }

        /*
         * Link extra cells
         */
        if( prevS != null ) {
            linkSectionCells( prevRow + 1, prevS.visibleFlags.length, prev, prevS, prev.getColIndex(), prev.getRowIndex() );
        }
    }

    private TextRecord linkSectionCells( int startIndex, int rowSize, TextRecord prev, Section s, int col, int row ) {
        // Adds a cell after prev for each visible index from startIndex to rowSize - 1, and
        // returns the last cell added, or prev when none is added.
        for( int i = startIndex; i < rowSize; i++ ) {
            if( s.visibleFlags[i] ) {
                prev = addCell( prev, i, s, col, row );
            }
        }

        return prev;
    }

    private TextRecord addCell( TextRecord prev, int i, Section s, int col, int row ) {
        // With no prev the new cell is pushed in front of the list and becomes firstCell;
        // otherwise it is spliced in right after prev. It has no value, so writeValue writes only
        // a delimiter for it and padCells fills it with spaces.
        TextRecord e = new TextRecord();
        if( prev == null ) {
            if( firstCell != null ) {
                e.setParent( firstCell );
            }
            firstCell = e;
        } else {
            e.setParent( prev.getParent() );
            prev.setParent( e );
        }
        initCell( i, s, col, row, e );
        return e;
    }

    private void initCell( int i, Section s, int col, int row, TextRecord e ) {
        e.setLength( i );
        e.setSection( s );
        e.setColIndex( col );
        e.setRowIndex( row );
    }

    /**
     * Merges consecutive cells with the same level and row into one cell.
     */
    private void mergeDuplicateCells() {
        // rowIndex, the nesting level, is read into col and colIndex, the data row, into row.
        // Consecutive cells sharing both collapse into the first: its value is encoded into data
        // once, each later cell's encoded value is appended, and the later cell is unlinked.
        // Example: cells "a", "b", "c" of one detail row become one record whose data holds
        // "a","b","c", with the trailing comma.
        TextRecord c = firstCell;
        TextRecord prev = null;
        int prevCol = -1;
        int prevRow = -1;

        while( c != null ) {
            int col = c.getRowIndex();
            int row = c.getColIndex();
            if( col == prevCol && row == prevRow ) {
                if( prev.getData() == null ) {
                    encodeCell( prev );
                }
                writeCellValue( c, prev.getData() );
                prev.setParent( c.getParent() );
            } else {
                prev = c;
                prevCol = col;
                prevRow = c.getColIndex();
            }
            // After a merge prev links past the removed cell, so the walk continues from prev's
            // next cell rather than from c.
            c = prev.getParent();
        }
    }

    private TextRecord findLevelHead( int level ) {
        // Level 0 returns its own head when one exists; any other level returns the nearest head
        // at a lower level. When no lower head exists, a new empty head with row and col index 0
        // is stored as the level 0 head. Example: heads [H0, null, H2] and level 2 give H0.
        if( level == 0 && levelHeads[level] != null ) {
            return levelHeads[level];
        }

        int i = level - 1;
        while( i >= 0 ) {
            if( levelHeads[i] != null ) {
                return levelHeads[i];
            }
            i--;
        }
        TextRecord h = new TextRecord();
        h.setRowIndex( 0 );
        h.setColIndex( 0 );
        levelHeads[0] = h;
        return h;
    }

    /**
     * Creates a tree from lines of fields
     */
    private void buildCellTree() {
        // Walks the merged list, reading the nesting level into col and the data row into row. A
        // cell from a later data row, or a deeper level in the same or earlier row, becomes a
        // child of the nearest lower-level head and the new head of its level; other cells may
        // become the continuation of finished lines. Levels index arrays of length levelCount, so
        // every cell's level must be below that count.
        int length = getGroupLevels().length;
        levelCount = length - 1;
        levelHeads = new TextRecord[levelCount];

        // cells of each level that are linked to the next footer cell
        ObjectList[] availableCells = new ObjectList[levelCount];
        for( int i = 0; i < levelCount; i++ ) {
            availableCells[i] = new ObjectList();
        }

        TextRecord prev = null;
        int prevCol = -1;
        int prevRow = -1;
        TextRecord c = firstCell;
        while( c != null ) {
            int col = c.getRowIndex();
            int row = c.getColIndex();

            // Cells with the same level and row as the previous one should already be merged; any
            // left are logged and skipped without joining the tree.
            if( col == prevCol && row == prevRow ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "csv export : level and row coincide " + prevCol + " : " + prevRow );
                }
                c = c.getParent();
                continue;
            }
            if( row > prevRow ) {
                if( prev != null ) {
                    // we are switching to a new row
                    prev.setParent( null );
                    // The previous cell's list link was just cut; it is parked in availableCells
                    // for its level until a continuing cell arrives, and its children are cleared
                    // so writeCellTree treats it as a leaf.
                    availableCells[prev.getRowIndex()].addElement( prev );
                    prev.setObjects( null );
                    // c joins the children of the nearest lower-level head and becomes the head of
                    // its own level.
                    TextRecord lhead = findLevelHead( col );
                    if( lhead != null ) {
                        ObjectList lo = lhead.getObjects();
                        if( lo == null ) {
                            lo = new ObjectList();
                            lhead.setObjects( lo );
                        }
                        lo.addElement( c );
                    } else {
                        BaseUtils.info( "csv export : last header null" );
                    }
                    levelHeads[col] = c;
                } else {
                    // For the very first cell the section type decides the start: types 25 and 28
                    // make it the level 0 head, 26 and 29 leave the heads unset, and any other
                    // type gets a new invisible root linking to it. c is switched to that root, so
                    // the loop reaches the original cell again through the root's parent pointer.
                    switch( c.getStartOffset() ) {
                        case 25:
                        case 28:
                            levelHeads[0] = c;
                            break;
                        case 26:
                        case 29:
                            break;
                        default:
                            firstCell = new TextRecord();
                            firstCell.setParent( c );
                            firstCell.setRowIndex( 0 );
                            firstCell.setVisible( true );
                            levelHeads[0] = firstCell;
                            c = firstCell;
                            break;
                    }
                }
            } else if( col > prevCol ) {
                // A deeper level on the same or an earlier data row becomes a child of the nearest
                // lower-level head and the head of its level.
                TextRecord lhead = findLevelHead( col );
                if( lhead != null ) {
                    ObjectList lo = lhead.getObjects();
                    if( lo == null ) {
                        lo = new ObjectList();
                        lhead.setObjects( lo );
                    }
                    lo.addElement( c );
                } else {
                    if( BaseUtils.isWarning() ) {
                        BaseUtils.warning( "csv: last_header==null" );
                    }
                }
                levelHeads[col] = c;
            } else {
                // Otherwise, cells of section types 26, 29 and 32 become the line continuation for
                // the previous cell and for every cell parked at the previous level, and that park
                // list is emptied; other types are only logged.
                switch( c.getStartOffset() ) {
                    case 26:
                    case 29:
                    case 32: {
                        if( prev != null ) {
                            prev.setParent( c );
                        }
                        ObjectList availableElements = availableCells[prevCol];
                        if( availableElements != null ) {
                            for( int i = 0; i < availableElements.size(); i++ ) {
                                TextRecord next = (TextRecord)availableElements.elementAt( i );
                                if( next != null ) {
                                    next.setParent( c );
                                }
                            }
                            availableElements.setSize( 0 );
                        }

                        break;
                    }
                    default: {
                        if( BaseUtils.isInfo() ) {
                            BaseUtils.info( "csv : section type=" + c.getStartOffset() );
                        }
                        break;
                    }
                }
            }
            // prevRow is read from c again instead of reusing row, because c may have been
            // replaced by the synthetic root above.
            prevCol = col;
            prevRow = c.getColIndex();
            prev = c;
            c = c.getParent();
        }
    }

    @Override
    public void writeLayoutElement( LayoutElement element, int top, int currentHeigt, int pageHeight ) {
        // Only type 1 layout elements, which are TextChunks, give a cell; its text is stored under
        // the element currently being rendered, so the column comes from that element's
        // ColumnInfo2.
        if( element.getElementType() == 1 ) {
            TextChunk rtext = (TextChunk)element;
            addValueCell( getCurrentElement(), rtext.getText() );
        }
    }

    private void setSectionRow( Section section ) {
        // The nesting level becomes the row index of every cell of this section.
        this.sectionRow = section.getNestingLevel();
    }

    /**
     * Attached to each exportable element as exportInfo by computeSectionColumnTypes; the column
     * index locates the element's cell and visibility flag, and the value type picks its default
     * fixed width.
     */
    private class ColumnInfo2 {

        /**
         * Index of the element in its section
         */
        private int columnIndex;

        /**
         * Data(column) type definition
         */
        private int valueType;

        private ColumnInfo2( int columnIndex, int valueType ) {
            this.columnIndex = columnIndex;
            this.valueType = valueType;
        }

        private int getColumnIndex() {
            return columnIndex;
        }

        private int getValueType() {
            return valueType;
        }
    }

    private List<Integer> collectColumnIndexes() {
        // Numbers all visible columns across the report from 0: headers of levels 1 and 0, headers
        // from level 2 up, then footers from the second-to-last level down to 0. Levels above 1
        // without a field or area are skipped, except the last header level. Returns each column's
        // default width in the same order and throws if the count disagrees with the last index
        // assigned.
        List<Integer> widths = new ArrayList<Integer>();
        int headerColumnIndex = -1;
        for( int i = 1; i >= 0; i-- ) {
            Group gh = getGroupLevels()[i];
            headerColumnIndex = collectAreaIndexes( i, gh.header, headerColumnIndex, widths );
        }

        for( int i = 2; i < getGroupLevels().length; i++ ) {
            Group gh = getGroupLevels()[i];
            if( i < getGroupLevels().length - 1 ) {
                Field f = gh.getField();
                if( f == null || gh.header == null ) {
                    continue;
                }
            }
            headerColumnIndex = collectAreaIndexes( i, gh.header, headerColumnIndex, widths );
        }

        for( int i = getGroupLevels().length - 2; i >= 0; i-- ) {
            Group gf = getGroupLevels()[i];
            if( i > 1 ) {
                Field f = gf.getField();
                if( f == null || gf.footer == null ) {
                    continue;
                }
            }
            headerColumnIndex = collectAreaIndexes( i, gf.footer, headerColumnIndex, widths );
        }
        if( widths.size() != headerColumnIndex + 1 ) {
            throw new RuntimeException( "invalid number of element found" );
        }

        return widths;
    }

    private int[] applyColumnWidths( List<Integer> widths ) {
        // Starts from the default widths and replaces leading entries with user widths that are
        // not -1; user widths beyond the column count are ignored. Example: defaults [10,8,11]
        // with colswidth "5,,20,7" give [5,8,20].
        int[] allWidths = new int[widths.size()];
        for( int i = 0; i < allWidths.length; i++ ) {
            allWidths[i] = widths.get( i );
        }

        // apply user requested widths
        int len = Math.min( allWidths.length, columnWidths.length );
        for( int i = 0; i < len; i++ ) {
            if( columnWidths[i] != -1 ) {
                allWidths[i] = columnWidths[i];
            }
        }
        return allWidths;
    }

    private int collectAreaIndexes( int currentHeaderLevel, Area a, int headerColumnIndex, List<Integer> widths ) {

        // Areas suppressed without a formula add no columns, and neither do such sections inside
        // an area.
        if( a.isSuppress() && a.getSuppressFormula() == null ) {
            return headerColumnIndex;
        }
        for( int iSection = 0; iSection < a.sections.length; iSection++ ) {
            Section section = a.sections[iSection];
            if( section.isSuppress() && section.getSuppressFormula() == null ) {
                continue;
            }
            headerColumnIndex = collectSectionIndexes( currentHeaderLevel, section, headerColumnIndex, widths );
        }
        return headerColumnIndex;
    }

    private int collectSectionIndexes( int currentHeaderLevel, Section section, int lastIndex, List<Integer> widths ) {
        // Sections with no elements, no visible column or no index array leave the numbering
        // unchanged. Each visible element gets the next global column, stored in the section's
        // index array, and a default width for its value type. Example: lastIndex 2 and flags
        // [true,false,true] store [3,-1,4] and return 4.
        Element[] elements = section.getElements();
        if( elements.length == 0 ) {
            return lastIndex;
        }
        if( section.visibleFlags == null ) {
            BaseUtils.error( "csv export: visible elements not defined" );
        }
        boolean visibleColumns = false;
        for( int i = 0; i < section.visibleFlags.length; i++ ) {
            if( section.visibleFlags[i] ) {
                visibleColumns = true;
                break;
            }
        }

        if( !visibleColumns ) {
            return lastIndex;
        }

        int[] indexes = sectionColumnIndexes.get( section );
        if( indexes == null ) {
            return lastIndex;
        }

        int visibleCount = 0;
        for( int i2 = 0; i2 < section.visibleFlags.length; i2++ ) {
            if( !section.visibleFlags[i2] ) {
                continue;
            }
            visibleCount += 1;
            final int columnIndex = lastIndex + visibleCount;
            indexes[i2] = columnIndex;

            ColumnInfo2 ci = (ColumnInfo2)elements[i2].exportInfo;
            int type = ci.getValueType();
            int columnWidth = columnWidthFor( type );
            widths.add( Integer.valueOf( columnWidth ) );
        }
        lastIndex += visibleCount;
        return lastIndex;
    }

    private void padCells( int[] allWidths ) {
        // Runs before merging, while each cell still holds its own value. A cell's global column
        // is found through its section's index array and element index; a column beyond the width
        // list is logged and gets the type 11 default of 8. Cells without a value become that many
        // spaces, others are resized to the width.
        if( allWidths == null ) {
            return;
        }
        TextRecord c = firstCell;

        Section currentSection = null;
        int[] currentIndexes = null;
        while( c != null ) {
            // The section's index array is looked up again only when the section changes.
            if( c.getSection() != currentSection ) {
                currentSection = c.getSection();
                currentIndexes = sectionColumnIndexes.get( currentSection );
            }
            final int columnIndex = currentIndexes[c.getLength()];
            int width = 0;
            if( columnIndex < allWidths.length ) {
                width = allWidths[columnIndex];
            } else {
                BaseUtils.error( "csv export: invalid index: " + columnIndex + ">=" + allWidths.length );
                width = columnWidthFor( 11 );
            }

            if( c.getValue() == null ) {
                char[] cs = new char[width];
                for( int i = 0; i < cs.length; i++ ) {
                    cs[i] = ' ';
                }
                c.setValue( new String( cs ) );
            } else {
                c.resizeValue( width );
            }
            c = c.getParent();
        }
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }

    // region //////////////////////////// Formatting methods ///////////////////////////////////////

    /**
     * Escapes the input string. Line breaks ('\r\n', '\r' and '\n') are written as a blank and quote characters are
     * doubled.
     *
     * @param os
     *            the output stream.
     * @param input
     *            the input string.
     */
    private void writeEscaped( MemoryStream os, String input ) {
        // A CR is held back until the next character: CRLF becomes one blank, a CR followed by
        // anything else becomes a blank before that character, and a CR at the very end writes
        // nothing. Examples: "a\r\nb" and "a\rb" both give "a b". Characters with code 0 are
        // dropped; all others go through the encoder.
        if( input == null ) {
            return;
        }
        boolean cr = false;
        for( int i = 0; i < input.length(); i++ ) {
            char ch = input.charAt( i );
            switch( ch ) {
                case '\n':
                    if( cr ) {
                        cr = false;
                    }
                    os.write( ' ' );
                    break;
                case '\r':
                    if( !cr ) {
                        cr = true;
                        break;
                    }
                    os.write( ' ' );
                    break;
                // A double quote is doubled even when another quote character is configured; the
                // first copy is written as a raw byte, the second through the encoder.
                case '"':
                    if( cr ) {
                        os.write( ' ' );
                        cr = false;
                    }
                    os.write( '\"' );
                    // falls through, so the quote is written twice
                default:
                    if( cr ) {
                        os.write( ' ' );
                        cr = false;
                    }
                    if( ch > 0 ) {
                        os.write( encoder.get( ch ) );
                    }
                    break;
            }
        }
    }

    private void writeValue( TextRecord e, MemoryStream os ) {
        // Quotes are written only in delimited mode with quoting on; a custom quote character is
        // doubled in the value first. The delimiter follows every cell in delimited mode, even
        // cells without a value, so empty columns keep their place. Example: values a, null, b
        // give "a",,"b", before writeRow trims the last delimiter.
        if( e.getValue() != null ) {
            if( quoteEnabled && columnWidths == null ) {
                os.write( quoteChar );
            }
            String value = e.getValue();
            if( quoteEnabled && columnWidths == null && quoteChar != '\"' ) {
                value = value.replace( String.valueOf( quoteChar ), String.valueOf( quoteChar ) + quoteChar );
            }
            writeEscaped( os, value );
            if( quoteEnabled && columnWidths == null ) {
                os.write( quoteChar );
            }
        }

        if( columnWidths == null && delimiter != null ) {
            os.writeASCII( delimiter );
        }
    }

    private MemoryStream trimTrailingDelimiter( MemoryStream os ) {
        // Compares the last bytes of the line with the delimiter's characters and shortens the
        // line by the delimiter length only when all match. Fixed-width and empty lines are
        // returned unchanged, and a null line becomes an empty stream.
        if( os == null ) {
            return new MemoryStream();
        }
        if( os.size() == 0 ) {
            return os;
        }
        if( columnWidths != null ) {
            // nothing to trim when we are fixed columns
            return os;
        }

        byte[] buffer = os.getBuffer();

        if( delimiter != null ) {
            final int dl = delimiter.length();
            int osLength = os.size() - dl;
            // remove delimiter from the end of the stream
            for( int i = 0; i < dl; i++ ) {
                char ch = delimiter.charAt( i );
                if( buffer[osLength + i] != ch ) {
                    // no delimiter found at the end
                    return os;
                }
            }
            os.setLength( osLength );
        }

        return os;
    }

    private transient CharEncoding encoder;

    private void initEncoding() {
        // Runs once per export object: the encoding user property, defaulting to the file.encoding
        // system property, is tried first, then that system default, then Cp1252; if none works an
        // IllegalArgumentException is thrown.
        if( encoder != null ) {
            return;
        }
        Properties p = getEngine().getUserProperties();
        String defaultEncoding = System.getProperty( "file.encoding" );
        String enc = defaultEncoding;
        if( p != null ) {
            enc = p.getProperty( "encoding", defaultEncoding );
        }
        try {
            encoder = new CharEncoding( enc );
        } catch( UnsupportedEncodingException e ) {
            BaseUtils.error( "csv export: code page is not supported: " + enc );
            try {
                encoder = new CharEncoding( defaultEncoding );
            } catch( UnsupportedEncodingException e2 ) {
                BaseUtils.error( "csv export: code page is not supported: " + defaultEncoding );
                try {
                    encoder = new CharEncoding( "Cp1252" );
                } catch( UnsupportedEncodingException e3 ) {
                    throw new IllegalArgumentException( "default code page Cp1252 id not supported" );
                }
            }
        }
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "csv export: code page = " + enc );
        }
    }

    // endregion

    private void setDelimiter( String value ) {
        delimiter = value;
    }

    private void setQuoteChar( char value ) {
        quoteChar = value;
    }

    static int columnWidthFor( int valueType ) {
        // Default fixed width per value type, used for every column whose colswidth entry is
        // blank, invalid or missing; types not listed here, including 11, get 8.
        int width;
        switch( valueType ) {
            case 6:
                width = 10;
                break;
            case 7:
                width = 11;
                break;
            case 8:
                width = 6;
                break;
            case 9:
                width = 11;
                break;
            case 10:
                width = 9;
                break;
            case 15:
                width = 21;
                break;
            default:
                width = 8;
                break;
        }
        return width;
    }

    /**
     * Checks if total column width is more then 32K and throws exception in case is greater then 32K
     *
     * @param width
     *            the array with column widths
     * @throws IllegalArgumentException
     *             thrown when columns are too wide
     */
    static void checkColumnWidths( int[] width ) throws IllegalArgumentException {
        // Entries of -1 keep their default width and are not counted. Example: "20000,20000" sums
        // to 40000, above 32768, and throws.
        int totalWidth = 0;
        for( int i = 0; i < width.length; i++ ) {
            if( width[i] != -1 ) {
                totalWidth += width[i];
            }
        }
        if( totalWidth > 32 * 1024 ) {
            throw new IllegalArgumentException( "The total width of fixed-width columns is greater then 32K: " + totalWidth + " characters" );
        }
    }

}
