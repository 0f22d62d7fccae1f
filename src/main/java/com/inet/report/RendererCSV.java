/*
 * Turns a rendered report into delimited or fixed-width text records. prerender first sorts each
 * section's elements and attaches a column index and value type to each of them. While the report
 * renders, writeField, writeLabel and drawChunk append one CellContent per value to a linked list,
 * tagged with its section, data row and group level. rendererFinish then pads missing columns,
 * applies fixed widths if any, merges cells of the same level and row, and links the list into a
 * header-to-detail tree. A depth-first walk of that tree writes one record per leaf path. Only the
 * renderer with id 0 collects cells and produces output.
 */
package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.ObjectList;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

@SuppressWarnings("jol")
class RendererCSV extends RendererBase {
    
    static final long serialVersionUID = 661112938009L;
    
    /**
     * Last fallback in setCodePage, used when both the configured and the system encoding are
     * rejected.
     */
    private final static String DEFAULT_CODE_PAGE = "Cp1252";

    private static final char WHITE_SPACE = ' ';
    private static final String WHITE_SPACE_STR = " ";

    /**
     * Passed to sortElements_CSV when writeSectionDesign orders each section's elements.
     */
    private final static int ACCURACY_V = 80;
    
    private final static String DEFAULT_LINE_SEPARATOR = "\r\n";
    
    /**
     * Written after every record; rendererPreInit replaces it with the "line.separator" user
     * property. getBytes uses the platform default charset.
     */
    private byte[] lineSeparator = DEFAULT_LINE_SEPARATOR.getBytes();
    
    /**
     * Marks a column with no configured width, and is also compared against a field's value type
     * in writeSectionDesign.
     */
    final static int VALUE_NOT_DEFINED = -1;
    
    /**
     * Name of the user property holding a comma-separated list of fixed column widths; the sum of
     * the defined widths may not exceed MAX_DEFAULT_TOTAL_WIDTH, checked in checkMaxSize.
     */
    final static String COLUMN_WIDTHS = "colswidth";
    final static String COLUMN_WIDTHS_DELIMITER = ",";
    final static int MAX_DEFAULT_TOTAL_WIDTH = 32768;

    /**
     * Null means delimited output. When set, the output switches to fixed-width mode: drawCell
     * writes no quotes and no delimiters, and modifyElementsWidth pads each cell to its width.
     */
    private int[] columnWidths;
    
    private transient CSVLayouter csvLayouter;

    /**
     * Handed unchanged to every sub-renderer, so all of them refer to one list.
     */
    private ObjectList rowObjs = null;

    /**
     * Group level of the section being rendered; setElement stores it in each new cell as its
     * object level.
     */
    private int groupLevel = 0;
    /**
     * Type of the section being rendered; it is copied into each cell, and writeElements branches
     * on it.
     */
    private int section_type = 0;
    /**
     * In delimited mode, drawCell appends this after every cell, and correctStream strips one
     * trailing copy per record.
     */
    private String delimiterStr = COLUMN_WIDTHS_DELIMITER;
    
    private boolean insertBoundChar = true;
    /**
     * Quote character, a double quote by default. insertBoundChar becomes false when the
     * "quotechar" property is empty, and then values are written unquoted.
     */
    private char boundChar = 0x22;

    /**
     * currSection and secElems are set by writeSectionImpl and read by the next setElement calls.
     */
    private Section currSection;
    private Element secElems[];
    /**
     * Head and tail of the cell list. After writeElements, rootCell is the root of the tree that
     * writeCell walks.
     */
    private CellContent rootCell;
    private CellContent lastCell;
    private int maxLevel;
    /**
     * One slot per group level: the cell most recently made the header for that level while
     * writeElements builds the tree.
     */
    private CellContent[] lastHeaderCell;

    /**
     * Reused by writeLabel and reset after each label, so a label's text never carries into the
     * next one.
     */
    private StringBuilder sbuf = new StringBuilder();
    
    private transient CharEncoding encoding;


    /**
     * For each section, maps an element index to its column number in the fixed-width record. It
     * is filled only when columnWidths is set; unassigned entries stay -1.
     */
    private HashMap<Section, int[]> sectionIndexToRecordIndex = new HashMap<Section,int[]>();
    
    /**
     * Used for sub-renderers; the base renderer's state is passed on to the superclass.
     */
    private RendererCSV(RendererBase base) {
        super(base);
    }

    public RendererCSV(Engine engine) {
        setEngine(engine);
        rowObjs = new ObjectList();
    }

    /**
     * The delimiter can later be overridden by the "delimiter" user property in rendererPreInit.
     */
    public RendererCSV(Engine engine, String delStr) {
        this(engine);
                    
        delimiterStr = delStr;
    }

    /**
     * The sub-renderer shares rowObjs with this renderer instead of getting its own list.
     */
    public RendererBase createSubRenderer() {
        RendererCSV ret = new RendererCSV(this);
        ret.rowObjs = rowObjs;
        return ret;
    }

    /**
     * Makes the paper as large as an int allows. Together with getHasSinglePage and a total page
     * count of 1, the report is laid out as a single page. A ReportException here is only printed.
     */
    private void setCSVSize() {
        try {
            getReportProperties().setPaperWidth(Integer.MAX_VALUE);
            getReportProperties().setPaperHeight(Integer.MAX_VALUE);
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        }
    }

    
    protected boolean getHasSinglePage() {
        return true;
    }

    private void setGroupLevel(Section s) {
        groupLevel = s.getGroupLevel();
    }
    
    /**
     * Ensures each row of a section has one cell for every column marked visible. Cells with a
     * null value are inserted into the gaps and after the last cell of each row. Example: visibles
     * [true,true,true] and one row with cells for ids 0 and 2 gives an empty cell for id 1 between
     * them. A row whose only cell has id 0 gets empty cells for ids 1 and 2.
     */
    private void insertEmptyElements() {
        int prevrow = -1;
        int previd = -1;
        CellContent next = rootCell;
        CellContent prev = null;
        Section prevsec = null;

        while (next!=null){
            Section nextsec = next.getSec();
            int nextrow = next.getCurrRow();
            // The section or row has changed, so the previous row is padded up to its section's
            // last column, and column numbering restarts at 0.
            if ((prevsec!=nextsec || prevrow != nextrow) && prevsec!=null) {
                 // pad the rest of the previous row
                 prev = appendPaddingElements( previd+1, prevsec.visibles.length,
                         prev, prevsec, prev.getCurrRow(), prev.getObjLevel());
                 previd = -1;
            }
            // Fills the gap before the current cell. For the very first cell prev is null, so any
            // padding is inserted at the head of the list.
            appendPaddingElements( previd+1, next.getIdInSec(), prev, nextsec, nextrow, next.getObjLevel() );
            previd = next.getIdInSec();
            prev = next;
            prevsec = nextsec;
            prevrow = nextrow;
            next = next.getNext();
        }
        // The last row of the list is padded as well, since the loop only pads a row when the next
        // one begins.
        if (prevsec!=null)
            appendPaddingElements( previd+1, prevsec.visibles.length,
                    prev, prevsec, prev.getCurrRow(), prev.getObjLevel());
            
    }

    /**
     * Returns the last cell inserted, or obj itself when nothing was inserted, so callers can keep
     * chaining insertions after it. Columns not marked visible get no cell.
     */
    private CellContent appendPaddingElements( int start, int fin, CellContent obj, Section sec, int row, int level) {
        for (int i = start; i<fin; i++)           
            if (sec.visibles[i])
                obj = insertNewCellAfter(obj, i, sec, row, level );
        return obj;
    }

    /**
     * With a null obj, the new cell becomes the list head in front of the old rootCell.
     */
    private CellContent insertNewCellAfter( CellContent obj, int i, Section sec, int row, int level ) {
        CellContent ne = new CellContent();
        if (obj==null)
        {
            if (rootCell!=null) ne.setNext(rootCell);
            rootCell = ne;
        } else{
            ne.setNext(obj.getNext());
            obj.setNext(ne);
        }                
        initCellParams( i, sec,row,level,ne);
        return ne;
    }
    
    private void initCellParams(int i, Section sec, int row, int level, CellContent ne) {
        ne.setIdInSec(i);
        ne.setSec(sec);
        ne.setCurrRow(row);
        ne.setObjLevel(level);        
    }
    
    
    
    /**
     * Merges each run of consecutive cells that share level and row into the run's first cell.
     * That cell gets a content stream holding its own rendered text. The rendered text of each
     * later cell (quotes, value and delimiter) is appended, and the later cell is unlinked.
     * Example: three cells at level 1, row 5 become one cell whose stream holds all three quoted
     * values. Afterwards the list has at most one cell per level and row in sequence.
     */
    private void connectElements() {
         int prev_level = -1;
         int prev_row = -1;
         CellContent prev5xf = null;
         CellContent next5xf = rootCell;
         while (next5xf!=null){
             int next_level = next5xf.getObjLevel();
             if (next_level==prev_level && next5xf.getCurrRow()==prev_row)
             {
                 // same level and row: merge the cell text into the previous cell
                 if (prev5xf.getContentStream()==null)
                     initTextStream(prev5xf);
                 drawText (next5xf,prev5xf.getContentStream());
                 prev5xf.setNext(next5xf.getNext());
             }
             else
             {
                 prev5xf = next5xf;
                 prev_level = next_level;
                 prev_row = next5xf.getCurrRow();
             }
             next5xf = next5xf.getNext();
         }
    }

    /**
     * Callers pass a cell level. For level 0 it returns slot 0 if set. Otherwise it returns the
     * nearest filled slot below the given level, without checking the given level's own slot.
     * Example: slots [A, null, null] and level 2 give A. If nothing is found, a new level-0 root
     * is created and stored in slot 0.
     */
    private CellContent getLastHeader(int next_row) {
        if (next_row == 0 && lastHeaderCell[next_row]!=null)
            return lastHeaderCell[next_row];
        else
            for (int i = next_row-1; i>=0; i--)
                if (lastHeaderCell[i]!=null)
                    return lastHeaderCell[i];
        
        CellContent root = new CellContent();
        root.setObjLevel(0);
        root.setCurrRow(0);
        lastHeaderCell[0]=root;
        return root;
    }

    /**
     * Links the merged list into a tree. Each cell that starts a new row, or goes deeper in the
     * same row, is added to the elems list of the nearest lower-level header and becomes the
     * header for its own level. The cell ending a row is cut off and remembered by level in
     * observer. A later cell of section type 26, 29 or 32 in the same row is linked as the next
     * cell of all remembered row ends, so each of those records continues with it.
     */
    private void writeElements() {
        maxLevel = getAreaPairs().length - 1;
        // Arrays have maxLevel + 1 entries, one per area pair, so every cell level up to
        // maxLevel has a slot.
        lastHeaderCell = new CellContent[ maxLevel + 1 ];
        // One list per level, holding row-ending cells until a cell of type 26, 29 or 32
        // reconnects them.
        ObjectList[] observer = new ObjectList[ maxLevel + 1 ];
        for (int i=0; i<=maxLevel; i++)
            observer[i] = new ObjectList();

        int prev_level = -1;
        int prev_row = -1;
        CellContent prev5xf = null;
        CellContent next5xf = rootCell;
        
        while (next5xf!=null){                      
             int next_level = next5xf.getObjLevel();
             int current_row = next5xf.getCurrRow();
             if (next_level == prev_level && current_row == prev_row)
             {
                 if (BaseUtils.isWarning())
                     BaseUtils.warning("csv export : level and row coincide "+prev_level + " : "+prev_row);
                 continue;
             }
             // A higher row number closes the previous record path: its tail is cut, kept in
             // observer and cleared of children, and the new cell hangs under the nearest
             // lower-level header.
             if (current_row>prev_row ) 
             {
                 if ( prev5xf!=null )
                 {
                     prev5xf.setNext(null);
                     observer[ prev5xf.getObjLevel() ].addElement(prev5xf);
                     prev5xf.setElems(null);
                     CellContent last_header = getLastHeader(next_level);
                     if (last_header!=null){
                         if (last_header.getElems()==null)
                             last_header.setElems( new ObjectList() );
                         last_header.getElems().addElement(next5xf);
                                         
                     }else{
                         BaseUtils.info("csv export : last header null");
                     }                    
                     lastHeaderCell[next_level] = next5xf;
                 } else
                 { 
                     if (next5xf.getSectionType()==25 || next5xf.getSectionType() == 28 )               
                         lastHeaderCell[0] = next5xf;
                     else 
                     if (next5xf.getSectionType()!=26 && next5xf.getSectionType() != 29 )               
                     {
                         rootCell = new CellContent();
                         rootCell.setNext(next5xf);
                         rootCell.setObjLevel(0);
                         rootCell.setEmptyRoot(true);
                         lastHeaderCell[0] = rootCell;
                         next5xf = rootCell;
                     }
                 }                
             } else if (next_level>prev_level)
             {                 
                 CellContent last_header = getLastHeader(next_level);
                 if ( last_header ==null )
                 {
                     if (BaseUtils.isWarning()) BaseUtils.warning("csv: last_header==null");
                 } else
                 {
                     if (last_header.getElems()==null)
                         last_header.setElems( new ObjectList() );
                     last_header.getElems().addElement(next5xf);                                         
                 }
                 lastHeaderCell[next_level] = next5xf;
             } else
             {
                 switch ( next5xf.getSectionType() )
                 {
                    // Besides following the previous cell, this cell becomes the next cell of
                    // every row end saved at the previous level. The saved list is then emptied so
                    // those cells are not linked again.
                    case 26:
                    case 29:
                    case 32:
                    {
                        if (prev5xf!=null) prev5xf.setNext(next5xf);
                        ObjectList group_oblist = observer[prev_level];
                        if (group_oblist!=null)
                        {
                            for (int k1 = 0; k1<group_oblist.size(); k1++)
                            {
                                CellContent appendee = ((CellContent)group_oblist.elementAt(k1));
                                if (appendee!=null)
                                    appendee.setNext(next5xf);
                            }
                            group_oblist.setSize(0);
                        }
                    } break;
                    default: if (BaseUtils.isInfo()) BaseUtils.info("csv : section type="+ next5xf.getSectionType());
                 
                 }
                 
             }
             
             prev5xf = next5xf;
             prev_level = next_level;
             prev_row = next5xf.getCurrRow();
             next5xf = next5xf.getNext();
        }
         
    }

    /**
     * Starts the depth-first walk at rootCell with an empty prefix; writeCell appends each
     * finished record to out.
     */
    private void writeCells( MemoryStream out) {
        MemoryStream currStream = new MemoryStream();
        
        writeCell( rootCell, currStream, out );
    }

    /**
     * Appends the cell's text to the record prefix in currStream. Each child except the last gets
     * its own copy of the prefix, so siblings never see one another's text; the last child reuses
     * the stream. A cell without children continues along its next link, and the end of that chain
     * turns the prefix into one record. Example: root H with children D1 and D2 gives the records
     * "H D1" and "H D2".
     */
    private void writeCell( CellContent next5xf, MemoryStream currStream, MemoryStream outstr ) {
        
        if (next5xf==null) 
        {
                BaseUtils.info("csv error : current cell null");
                return;
        }
        drawText(next5xf, currStream);
        ObjectList next_level = next5xf.getElems();
        if (next_level!=null && next_level.size()>0)
            for (int i = 0; i<next_level.size(); i++)
                {
                    MemoryStream curr_str;
                    if (i<next_level.size()-1) 
                    {
                        curr_str = new MemoryStream();
                        currStream.writeTo(curr_str);
                    } else
                        curr_str = currStream;
                    CellContent curr5xf = (CellContent)next_level.elementAt(i);
                    if (curr5xf==null) 
                    {
                        BaseUtils.info("csv error : current cell is null");
                    } else
                        writeCell(curr5xf, curr_str, outstr );
                }
        else 
        {
                // An elems list that exists but is empty is logged and then treated like a cell
                // without children.
                if (next_level!=null) BaseUtils.error("csv export no elements found");
                if (next5xf.getNext()!=null)
                    writeCell(next5xf.getNext(), currStream, outstr);
                else 
                    makeRecord(currStream, outstr);
        }
    }

    /**
     * Strips the record's trailing delimiter, then writes the record and one line separator.
     */
    private void makeRecord(MemoryStream currStream, MemoryStream outstr) {
        currStream = correctStream(currStream);
        currStream.writeTo(outstr);      
        outstr.write(lineSeparator);
    }

    /**
     * Empty roots produce no text. A merged cell writes its cached stream, which already holds the
     * texts of the cells merged into it.
     */
    private void drawText(CellContent cur, MemoryStream outstr) {
        if (cur==null || cur.isEmptyRoot()) return;
        if (cur.getContentStream()!=null)
            cur.getContentStream().writeTo(outstr);
        else drawCell( cur, outstr);                            
    }

    private void initTextStream( CellContent cur ){
        MemoryStream stream = new MemoryStream();
        cur.setContentStream( stream );
        drawCell( cur, stream );
    }
        
    /**
     * The index comes from the CSVCustomData that writeSectionDesign attached; elements without
     * one get index -1 and are dropped with a warning. Marking the column visible makes
     * insertEmptyElements add empty cells for it in rows of this section that have no value there.
     * The row is the data provider's current row position.
     */
    private void setElement(Element element, String str) {
        int index = element.customData!=null ? ((CSVCustomData)element.customData).getIndexInSection() : -1;
        if (index < 0 || index >= secElems.length) {
            if (BaseUtils.isWarning()) BaseUtils.warning("csv invalid index: " + index);
            return;
        } else {
            currSection.visibles[index] = true;  
            CellContent next_cell = new CellContent();
            next_cell.setValue(str) ;
            next_cell.setIdInSec( index );
            next_cell.setObjLevel( groupLevel);
            next_cell.setCurrRow( getDataProvider().getRowPosition() );
            next_cell.setSec( currSection );
            next_cell.setSectionType( section_type );
            if (lastCell==null) rootCell=next_cell; 
            else lastCell.setNext(next_cell);
            lastCell = next_cell;            
            return;
        }
    }
    
    /**
     * In delimited mode, removes one delimiter from the end of the record if the last bytes match
     * it. Example: "a","b", with delimiter "," becomes "a","b". Empty streams and fixed-width
     * records are returned unchanged, and a null stream is replaced by an empty one.
     */
    private MemoryStream correctStream( MemoryStream currStream ) {
        if (currStream==null)
            return new MemoryStream();
        if (currStream.size()==0) return currStream;
        if (columnWidths==null)
        {
            // strip the trailing delimiter of the record
            byte[] buf = currStream.getBuffer();
            if (delimiterStr!=null)
            {
                int i = currStream.size() - delimiterStr.length();
                for (int k = 0; k< delimiterStr.length(); k++)
                    if (buf[i+k]!=delimiterStr.charAt(k)) return currStream;
                currStream.setLength(i);
            }
            return currStream;
        }        
        else
        {
            return currStream;
       }
    }
 
    protected void finishPageImpl(boolean isLastPage) { 

    }

    /**
     * Sets the page settings on every renderer; only id 0 goes on to read user properties. An
     * empty "delimiter" becomes a single space. A non-empty "quotechar" supplies its first
     * character, and an empty one turns quoting off. Any Throwable while reading is logged and
     * ignored. The width check, code page and prerender run after that, and the width check can
     * throw IllegalArgumentException.
     */
    protected void rendererPreInit() throws ReportException{
        setRenderTotalPage(true);
        setTotalPageCount(1);
        setCSVSize();
        if (id!=0) return;
        try {
            final Properties csvProps = getEngine().getUserProperties();
            if (csvProps!=null){
                String tstStr = csvProps.getProperty("delimiter");                
                if (tstStr!=null){
                    if (tstStr.length()!=0)
                        setDelimiterString(tstStr);
                    else
                        setDelimiterString(WHITE_SPACE_STR);
                }
                
                tstStr = csvProps.getProperty("quotechar");
                if (tstStr!=null)
                    if (tstStr.length()!=0)
                        setQuoteChar(tstStr.charAt(0));
                    else
                        insertBoundChar=false;
                                
                lineSeparator = getEngine().getUserProperties().getProperty("line.separator", DEFAULT_LINE_SEPARATOR).getBytes();
                tstStr = csvProps.getProperty(COLUMN_WIDTHS);
                if(tstStr!=null){
                    // Splitting keeps inner empty entries but drops trailing ones. Blank, negative
                    // or unparsable entries become VALUE_NOT_DEFINED, and the last two are logged.
                    // Example: "10,,-3,x,5" gives [10,-1,-1,-1,5].
                    String[] colsProp = tstStr.split( COLUMN_WIDTHS_DELIMITER);
                    int colsProppLng = colsProp.length;
                    columnWidths = new int[ colsProppLng ];
                    for(int i=0;i<colsProppLng;i++)
                    {
                        String colVal = colsProp[i].trim();
                        if (colVal.length()==0) columnWidths[i] = VALUE_NOT_DEFINED;                        
                        else
                            try{
                                columnWidths[i] = Integer.parseInt(colVal);
                                if (columnWidths[i]<0) 
                                {
                                    if ( BaseUtils.isError() )
                                      BaseUtils.error("csv export: fixed column width can not be negative: "+columnWidths[i]);
                                    columnWidths[i] = VALUE_NOT_DEFINED;
                                }
                            } catch(NumberFormatException nfe){
                                if ( BaseUtils.isError() )
                                  BaseUtils.error("csv export: fixed column width can not be determined from "+colVal+" : "+nfe.getMessage());
                                columnWidths[i] = VALUE_NOT_DEFINED;                        
                            }
                      }
                }
            }else 
            {
                if (BaseUtils.isDebug()) BaseUtils.debug("user properties are not set");
            }
            
        }catch(Throwable  nsm){
            BaseUtils.warning("csv export properties could not be set:");
            BaseUtils.printStackTrace(nsm);
        }
        if(columnWidths!=null)
            checkMaxSize(columnWidths);
        setCodePage();
        prerender();
    }
    protected void rendererInit() throws ReportException{
        // writeField uses the layouter for fields that have a text interpretation.
        csvLayouter=CSVLayouter.create(this);
    }
    /**
     * The steps must run in this order. Padding comes first so that every visible column has a
     * cell before widths are indexed. Widths are applied before connectElements, which caches
     * rendered text. writeElements expects the merged list with one cell per level and row. An
     * empty result is still written as one line separator, and the whole text becomes page 0.
     */
    protected void rendererFinish() throws ReportException{
        if (id!=0) return;
        Element secElems[] = null;

        insertEmptyElements();
        if(columnWidths!=null)
            modifyElementsWidth(prepareWidthArray(indexElements()));
        connectElements();
        writeElements();                
        MemoryStream output = new MemoryStream();
            
        writeCells(output);
        if (output.size()==0)
        {
          output.write(lineSeparator);
        }
        
        addPage(output,0 );
    }

    protected void writeSubReportImpl(RendererBase subReportRenderer, Subreport subReport,int y, boolean isFooter,byte[] mark) {

    }

    protected void writeSectionHeader(SectionState s,int yDraw,int yOut) {

    }
    
    protected void writeSectionFooter(SectionState s,int yMin) {

    }

    /**
     * Calls the superclass first. For id 0 it then records the section context that the following
     * setElement calls store in their cells.
     */
    protected void writeSectionImpl(SectionState s,int yMin) {
        Section section = s.getModel();
        super.writeSectionImpl(s,yMin);
        if (id!=0) return;
        setGroupLevel( section );
        currSection = section;
        secElems = section.getElements();
        section_type = section.type;
    }

    protected int writeBlob(PictureState s, int y) {

        return 0;
    }

    protected void writeBox(int x1,int y1,int x2,int y2,AbstractLineElement b,boolean interactiveComponent) {

    }
    
    /**
     * Fields with a text interpretation go through the layouter, which reports their text through
     * drawChunk. Other fields are read from the data provider and passed through the manual format
     * formula; strings are used as they are and other values are formatted. Fields inside a cross
     * table use their text. If anything throws, the exception message becomes the cell text and
     * the engine's error message.
     */
    protected int writeField(FieldElement f,int y) throws ReportException{
        if (f.getTextInterpretation() != 0) {
            setCurrentElement(f);
            csvLayouter.createPlainTextLineForTextElement(f, this, true);
            csvLayouter.writeTextElement(f);
            return f.y + f.getHeight();
        }
        Field field = null;
        String strValue = null;
        Object value = null;

        try {
            field = f.getField();
            if (!f.inCrossTable) {
                value = getDataProvider().getFieldValueByField(false, field);
                value = PropertiesUtils.evalObjectPropertyWithNullPossible(f.getManualFormatFormula(), value, f.getField());

                if (value == null) {
                    strValue = null;
                } else if (value instanceof String) {
                    strValue = (String) value;
                } else {
                    strValue = f.formatElement(this, value);
                }
            } else {
                strValue = f.text;
            }
            // For fields of type 12, the duplicate check below compares the formatted string
            // instead of the raw value.
            if (field != null && field.type == 12) {
                value = strValue;
            }
            
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            strValue = String.valueOf(e.getMessage());
            getEngine().setErrorMsg(strValue);
        }

        int lastValueCompare = 1;
        // When suppress-if-duplicated applies and the value compares equal to lastValue, no cell
        // is added and 0 is returned.
        if (GeneralPropertiesUtils.evalSuppressIfDuplicated(f)) {
            if (getFormula() != null) {
                lastValueCompare = getFormula().getFormulaUtils().compareImpl(f.lastValue, value);
            } else {
                lastValueCompare = FormulaUtils.compareStatic(f.lastValue, value);
            }
            if (0 == lastValueCompare) {
                return 0;
            }
        }

        final boolean isSuppress = f.isSuppress();
        // A suppress formula may evaluate differently per row, so elements that have one still
        // produce a cell.
        if (!isSuppress || f.suppressFormula != null) {
            setElement(f,strValue);
        }
        return f.y+f.getHeight();
    }
    
    /**
     * Joins all parts of the label into one cell. Parts of type 60 are cast to FieldPart and
     * formatted, parts of type 59 contribute their text, and any other part writes "Error". A
     * single space goes before the first part of each paragraph except the first, and
     * whitespace-only values are skipped. Example: paragraphs "Total" and field value 42 give
     * "Total 42". An empty result adds no cell and returns t.y.
     */
    protected int writeLabel(Text t,int y) {

        String strValue = null;

        int i = 0;       
        int textPartsLng = 0;
        boolean firstTextValue =true;
        Paragraph textPart[] = t.elements;
        textPartsLng = textPart.length;
        for (i=0;i<textPartsLng;i++){
            AbstractFontElement textPartsChunk[] = textPart[i].elements;
            int lastInd = textPartsChunk.length;
            boolean paragraphAdded=true;
            for(int k=0;k<lastInd;k++){
               Element el = textPartsChunk[k];
               switch(el.type){
                  case 60:{
                     try{
                        strValue = ((FieldPart)el).formatElement(this, getDataProvider().getFieldValueByField( false,el.getField()));
                     } catch(ReportException re){
                        strValue = re.getMessage();
                     }
                     break;
                  }
                  case 59:{
                     strValue = el.text;
                     break;
                  }
                  default: {
                     strValue = "Error";
                  }
               }
               // paragraphs are separated by a single space
               if(paragraphAdded) {
                   if(firstTextValue){
                       firstTextValue=false;
                   }else{
                       sbuf.append(WHITE_SPACE);
                   }
                   paragraphAdded=false;
               }
               if(strValue!=null && strValue.trim().length()!=0){
                   sbuf.append(strValue);
               }
            }
        }

        if (sbuf.length() == 0) {
                return t.y;
        }

        setElement(t,sbuf.toString());
        sbuf.setLength(0);
        return t.y+t.getHeight();
    }
        
    
    

    protected void writeLine(int x1, int y1, int x2, int y2,Line line,boolean sk) {
    }

    protected int writePicture(PictureState s,int y) {
        return 0;
    }
    
    protected int writeChart(Chart2 ch) {

        return 0;
    }

    /**
     * Writes the text in the target encoding on a single line. CR LF becomes one space, and a lone
     * CR or LF becomes a space. Example: "a\r\nb" and "a\rb" both give "a b". A CR at the very end
     * is dropped. Characters with code 0 are skipped.
     */
    private void writeTextBytes(MemoryStream output, String text) {
        if (text == null) {
            return;
        }        
        int newLine = 0;
        for (int i = 0, strLen = text.length(); i < strLen; i++) {
            char thisChar = text.charAt(i);
            switch (thisChar) {
                case 0x0d:
                    if (newLine==0){
                        newLine=1;
                        continue;
                    }
                    output.write((int)WHITE_SPACE);
                    continue;
                case 0x0a:
                    if (newLine == 1) {                        
                        newLine=0;
                    }
                    output.write((int)WHITE_SPACE);
                    continue;
                case 0x22:
                    // quotes are doubled: written here and again by the default branch
                    if(newLine==1){
                        output.write((int)WHITE_SPACE);
                        newLine=0;
                    }
                    output.write(0x22);
                default:{
                    if(newLine==1){
                        output.write((int)WHITE_SPACE);
                        newLine=0;
                    }
                    if (thisChar > 0) {
                        // a set quote character other than the double quote is doubled too
                        if (thisChar == boundChar && thisChar != 0x22 && columnWidths == null) {
                            // In fixed-width mode the custom quote character is not doubled,
                            // because no quotes surround the value there.
                            output.write( encoding.get(thisChar) );
                        }
                        output.write( encoding.get(thisChar) );
                     }
                }
            }
        }
    }

    /**
     * A null value writes neither quotes nor text, so an empty column in delimited mode is just
     * the delimiter. Example: He said "hi" is written as "He said ""hi""", followed by a comma
     * with the default settings. In fixed-width mode only the value's text is written.
     */
    private void drawCell(CellContent cell, MemoryStream output){
        if (cell.getValue() != null) {
            if(insertBoundChar && columnWidths == null){
                output.write( boundChar);
            }
            
            writeTextBytes(output, cell.getValue());
                        
            if(insertBoundChar && columnWidths == null){
                output.write( boundChar);
            }
        }
        if(columnWidths == null){
            if (delimiterStr != null) {
                output.writeASCII( delimiterStr);
            }
        }

    }
    
    /**
     * Runs once, since an existing encoding is kept. It tries the "encoding" property first, then
     * the system file.encoding, then Cp1252, logging each failure. If all three fail, it throws
     * IllegalArgumentException.
     */
    private void setCodePage() {
        if(encoding != null){
            return;
        }
        final Properties csvProps = getEngine().getUserProperties();
        String systemCodePage = System.getProperty("file.encoding");
        String codePage = systemCodePage;
        if (csvProps != null) {
            codePage = csvProps.getProperty("encoding", systemCodePage);
        }
        try {
            encoding = new CharEncoding(codePage);
        } catch (UnsupportedEncodingException ex) {
            BaseUtils.error("csv export: code page is not supported: "+codePage);
            try
            {
                encoding = new CharEncoding( systemCodePage);
            } catch (UnsupportedEncodingException ex2){
                BaseUtils.error("csv export: code page is not supported: "+systemCodePage); 
                try
                {
                    encoding = new CharEncoding(DEFAULT_CODE_PAGE);
                } catch (UnsupportedEncodingException ex3){
                    throw new IllegalArgumentException("default code page "+DEFAULT_CODE_PAGE+" id not supported");
                }
            }
        }
        if ( BaseUtils.isInfo() )
            BaseUtils.info("csv export: code page = "+codePage);
    }

    static class RendererCSVSavePoint extends RendererSavePoint {
        static final long serialVersionUID = 10000133322L;

        /**
         * Size of outSec when the save point was updated.
         */
        private int streamPos;
    }

    protected RendererSavePoint getSavePointInstance() {
        return new RendererCSVSavePoint();
    }

    protected void updateSavePointImpl(RendererSavePoint s) {
        RendererCSVSavePoint savePoint = (RendererCSVSavePoint) s;
        savePoint.streamPos = outSec.size();
    }

    /**
     * Truncates outSec back to the saved size. A saved size larger than the current one cannot be
     * restored, so it throws.
     */
    protected void restoreSavePointImpl(RendererSavePoint s) {
        RendererCSVSavePoint savePoint = (RendererCSVSavePoint) s;
        if (savePoint.streamPos <= outSec.size()) {
            outSec.setLength(savePoint.streamPos);
        } else {
            throw new RuntimeException("restore impossible, data lost");
        }
    }

    protected boolean restoreSavePointAllowed() {
        return false;
    }

    /**
     * Runs the design pass over every area that can produce cells, before any data is rendered.
     * Headers are visited in order from level 0. They are included for levels 0 and 1, the last
     * pair, and groups that have both a field and a header. Footers are visited from the
     * second-last level down to 0. Sections that no area pass reaches get no visibles array and no
     * custom data.
     */
    private void prerender(){
        int y = 0, yOut = 0;
        for (int i=0; i<getAreaPairs().length; i++) {
            Group group = getAreaPairs()[ i ];
            if (i <= 1 || i >= getAreaPairs().length - 1 || group.getField()!= null && group.headerLink != null) {
                y = writeAreaDesign(i, group.headerLink, yOut, y );
            }
        }

        for (int i=getAreaPairs().length-2; i>=0; i--) {
            Group group = getAreaPairs()[ i ];
            if (i <= 1 || group.getField()!= null && group.footerLink!= null) {
                y = writeAreaDesign(i, group.footerLink, yOut, y );
            }
        }
    }

    /**
     * Suppressed areas and sections are skipped unless they have a suppress formula, because those
     * can still show at run time.
     */
    private int writeAreaDesign(int groupLevel, Area area, int yOut, int y) {
        if (!area.getSuppress(this) || area.getSuppressFormula() != null) {
          for (int i = 0; i < area.sections.length; i++) {
            Section section = area.sections[i];
            if (!section.isSuppress() || section.getSuppressFormula() != null) {
              y += writeSectionDesign(groupLevel, section, yOut, y);
            }
          }
        }
        return y;
    }

    /**
     * Sorts the section's elements, resets its visibles array, and for fixed widths registers an
     * index map filled with -1. Each non-suppressed element of type 35 or 36 gets its position in
     * the sorted array and a value type. Other element types get no custom data, so setElement
     * ignores them. The value type defaults to 11.
     */
    private int writeSectionDesign(int groupLevel, Section section, int yOut, int y) {

        Element[] elements = null;

        
        section.sortElements_CSV(ACCURACY_V);
        elements = section.getElements();

        
        if (elements.length > 0)
        {
            section.visibles = new boolean[ elements.length ];
            if(columnWidths!=null){
                int[] recInxArr = new int[ elements.length ];
                for (int i=0;i<recInxArr.length;i++) recInxArr[i] = -1;
                sectionIndexToRecordIndex.put(section,recInxArr);
            }
            
        }
        for (int i = 0; i < elements.length; i++) {
            Element e = elements[i];
            if (!e.isSuppress() || e.getSuppressFormula() != null) {
                // string value type unless the field tells otherwise
                int type = 11;
                final int elementsType = e.type;
                switch (elementsType) {
                    case 35:{
                        break;
                    }
                    case 36: {
                        FieldElement fe = (FieldElement)e;
                        Field field = fe.getField();
                        if (null != field) {
                            type= field.getValueType();
                            // Numeric value types are narrowed by the number format. Format 6
                            // gives 7. Format 2 gives 7 with a currency symbol and 6 without one.
                            // Any other format gives 6. Example: type 6 with format 2 and a
                            // currency symbol gives 7, whose default width is 11.
                            if (type == 6 || type == 7) {
                                int numberFormatType = fe.getNumberFormatType();
                                if (numberFormatType == 6) {
                                    type = 7;
                                } else if (numberFormatType == 2) {
                                    if (fe.getCurrencySymbolType()!=0) {
                                        type = 7;
                                    } else {
                                        type = 6;
                                    }
                                } else {
                                    type = 6;
                                }
                            } else if (type == VALUE_NOT_DEFINED){
                                BaseUtils.error("csv export: can not determine cvalue type: string will be taken");
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        continue;
                    }
                }
                elements[i].customData = new CSVCustomData(i, type);
            }
        }
        return section.getHeight();        
    }
    
    public boolean hasGroupTree() {
        return false;
    }

    protected boolean getAllowFieldClipping(AbstractValueElement f) {
        return true;
    }

    protected int writeCrossTab(CrossTabState crossTabState, int ypos) {
        return 0;
    }

    protected void writeWaterMarkBeforePage(MemoryStream output) {

    }

    protected void writeWaterMarkAfterPage(MemoryStream output) {

    }

    private void setDelimiterString(String delimiterString) {
        this.delimiterStr = delimiterString;
    }
    
    private void setQuoteChar(char quoteChar) {
        this.boundChar = quoteChar;
    }
    
    /**
     * Only chunks of type 1 are used. Each one becomes a cell of the element set by writeField, so
     * several chunks give several cells with the same index.
     */
    public void drawChunk(Chunk chunk, int x, int y, int width) {
        if(chunk.getChunkType()==1){
            TextChunk textChunk = (TextChunk)chunk;
            setElement(getCurrentElement(),textChunk.getText());
        }
    }
    
    /**
     * Numbers the visible columns of all sections in record order and collects each column's
     * default width. The order is the headers of pairs 1 and 0, then the included headers from
     * pair 2 upward, then the included footers from the second-last pair down. The list length
     * must equal the highest column number plus one, or a RuntimeException is thrown.
     */
    private List<Integer> indexElements() {
        List<Integer> widths = new ArrayList<Integer>();
        int hiIndex = -1;
        for (int i=1; i>=0; i--) {
            hiIndex = indexAreaElements( i, getAreaPairs()[i].headerLink, hiIndex, widths);
        }

        for (int i = 2; i < getAreaPairs().length; i++) {
            Group group = getAreaPairs()[ i ];
            if (i >= getAreaPairs().length - 1 || group.getField()!= null && group.headerLink != null) {
                hiIndex = indexAreaElements( i, group.headerLink, hiIndex, widths);
            }
        }

        for (int i=getAreaPairs().length-2; i>=0; i--) {
            Group group = getAreaPairs()[ i ];
            if (i <= 1 || group.getField()!= null && group.footerLink!= null) {
                hiIndex = indexAreaElements( i, group.footerLink, hiIndex, widths);
            }
        }
        if (widths.size()!=hiIndex+1) throw new RuntimeException("invalid number of element found");
        return widths;
        
    }    
    
    /**
     * Starts from the default widths and overrides each one that has a defined configured width.
     * Extra configured entries are ignored. Example: defaults [8,10,11] and configured [5,-1] give
     * [5,10,11].
     */
    private int[] prepareWidthArray(List<Integer> widths) {
        int[] real_widthes = new int[widths.size()];
        for (int i=0; i<real_widthes.length; i++ )
            real_widthes[i] = widths.get(i);
        int maxLength = Math.min( real_widthes.length, columnWidths.length );
        for (int i=0; i<maxLength; i++ )
            if (columnWidths[i]!=RendererCSV.VALUE_NOT_DEFINED)
                real_widthes[i] = columnWidths[i];
        return real_widthes;
        
    }
    
    private int indexAreaElements(int index, Area area, int hiIndex, List<Integer> widths ) 
    {
        if (!area.isSuppress() || area.getSuppressFormula() != null) {
            for (int i = 0; i < area.sections.length; i++) {
                Section section = area.sections[i];
                if (!section.isSuppress() || section.getSuppressFormula() != null) {
                    hiIndex = indexSectionElements(index,section,hiIndex,widths);
                }
            }
        }
        return hiIndex;                 
    }
    
    /**
     * A section with no visible column adds nothing. Otherwise its visible columns are numbered on
     * from hiIndex. Example: hiIndex 2 and visibles [true,false,true] give the map [3,-1,4] and
     * return 4.
     */
    private int indexSectionElements(int groupLevel, Section section, int hiIndex, List<Integer> widths){
        Element secElems[] = section.getElements();
        if (secElems.length==0) return hiIndex;
        if (section.visibles==null) BaseUtils.error("csv export: visible elements not defined");
        boolean hasVisible = false;
        for (int k = 0; k<section.visibles.length; k++ )
            if (section.visibles[k])
            {
                hasVisible = true;
                break;
            }
        if (!hasVisible) return hiIndex;
        int[] toRealInd = sectionIndexToRecordIndex.get(section);
        if (toRealInd==null) return hiIndex;
        int ind = 0;
        for (int k = 0; k<section.visibles.length; k++ )
            if (section.visibles[k]){
                ind++;
                toRealInd[k] = hiIndex+ind;
                widths.add( getDefaultWidth( ((CSVCustomData)secElems[k].customData).getValueType() ) );
            }
        return hiIndex+ind;

    }
    
    /**
     * Looks up the column map again whenever the section changes along the list. Empty cells
     * become strings of spaces as wide as their column, and other cells are adjusted to the width.
     * A column number past the end is logged and given the string width of 8.
     */
    private void modifyElementsWidth(int[] real_widthes){
        if (real_widthes==null) return;
        CellContent pos = rootCell;
        Section sec = null;
        int[] toRealInd = null;
        while (pos!=null){
            if (pos.getSec()!=sec){
                sec = pos.getSec();
                toRealInd = sectionIndexToRecordIndex.get(sec);
            }
            int ind = toRealInd[pos.getIdInSec()];
            int width;
            if (ind<real_widthes.length) width =  real_widthes[ind]; 
            else {
                BaseUtils.error("csv export: invalid index: " + ind+">="+real_widthes.length);
                width = getDefaultWidth( 11 );
            }
            if (pos.getValue()==null){
                char[] nc = new char[width];
                for (int k = 0; k<nc.length; k++)
                    nc[k] = WHITE_SPACE;
                pos.setValue( new String(nc) );
            } else
            {
                pos.adjustFieldWidth(width);
            }
            pos = pos.getNext();
                
        }
        
    }
    
    private final static int DEFAULT_WIDTH_STRING = 8; 
    private final static int DEFAULT_WITDH_DATE = 11;
    private final static int DEFAULT_WITDH_TIME = 9;
    private final static int DEFAULT_WITDH_DATETIME = 21;
    private final static int DEFAULT_WITDH_NUMBER = 10;
    private final static int DEFAULT_WITDH_NUMBER_CURRENCY = 11;
    private final static int DEFAULT_WITDH_BOOLEAN = 6;
    /**
     * Maps a value type to its default column width. Any type not listed, including 11 and -1,
     * gets the string width of 8.
     */
    static int getDefaultWidth(int type){
        int defWidthColumn;
        switch(type){
            case 9:       defWidthColumn =                 DEFAULT_WITDH_DATE;            break;
            case 10:      defWidthColumn =                 DEFAULT_WITDH_TIME;            break;
            case 15:      defWidthColumn =                 DEFAULT_WITDH_DATETIME;        break;
            case 6:       defWidthColumn =                 DEFAULT_WITDH_NUMBER;          break;
            case 7:       defWidthColumn =                 DEFAULT_WITDH_NUMBER_CURRENCY; break;
            case 8:       defWidthColumn =                 DEFAULT_WITDH_BOOLEAN;         break;
            default:      defWidthColumn =                 DEFAULT_WIDTH_STRING;          break;
        }
        return defWidthColumn;
    }
    
    /**
     * Sums only the defined widths. Example: [20000,-1,15000] gives 35000, which is over 32768 and
     * throws. A sum of exactly 32768 is allowed.
     */
    static void checkMaxSize(int[] ids) throws IllegalArgumentException{
        int sum = 0;
        for(int j=0; j<ids.length; j++){
            if(ids[j] != VALUE_NOT_DEFINED){
                sum += ids[j];
            }
        }
        if(sum > MAX_DEFAULT_TOTAL_WIDTH){
            throw new IllegalArgumentException("The total width of fixed-width columns is greater then 32K: " + sum +" characters");
        }
    }

    
    /**
     * Attached to an element's customData by writeSectionDesign. The index is the element's
     * position in the sorted elements array; it indexes visibles and the column map. The value
     * type selects the default width.
     */
    private class CSVCustomData{
        private int indexInSection;
        private int valueType;
        
        private CSVCustomData(int indexInSection, int valueType){
            this.indexInSection = indexInSection;
            this.valueType=valueType;
        }
        private int getIndexInSection(){
            return indexInSection;
        }
        private int getValueType(){
            return valueType;
        }
    }

    @Override
    protected boolean isFixedCurrencySupported() {
        return false;
    }

}
