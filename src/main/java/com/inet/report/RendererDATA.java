package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.csv.DATAExportCustomData;
import com.inet.report.renderer.csv.DataCleaner;
import com.inet.report.renderer.csv.FieldInfo;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A renderer to export a report to a data file
 */
public class RendererDATA extends RendererBase {

  static final long serialVersionUID = 271649612102L;

  private static final String DEFAULT_CODE_PAGE = "Cp1252";//multi byte codes not supported

  private static final char WHITE_SPACE = ' ';

  private static final int VALUE_NOT_DEFINED = -1;

  private static final String COLUMN_NAMES = "columnnames";

  private final static String DEFAULT_LINE_SEPARATOR = "\r\n";

  private byte[] lineSeparator = DEFAULT_LINE_SEPARATOR.getBytes();

  private List<Integer> columnWidths;

  private List<Integer> defaultColumnWidthList;

  private List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();

  private int currentRow;

  /**
   * whether the fields of the current section are rendered
   */
  private boolean isRenderSection;

  /**
   * index of section which was output last
   */
  private int prevSectionId = VALUE_NOT_DEFINED;

  /**
   * separator between columns
   */
  private char delimiter = ',';

  /**
   * bound char
   */
  private char boundChar = '"';

  /**
   * boolean if the quatation char between the field content should be inserted
   */
  private boolean insertBoundChar = true;

  /**
   * collects all records which are written as the single page
   */
  private MemoryStream pageStream = new MemoryStream();

  /**
   * contains strings of all fields of one record before they are written to the page stream
   */
  private MemoryStream sectionStream = new MemoryStream();
  private boolean sectionHasNonEmptyFields;

  /**
   * Decision whether to write the column labels or not.
   */
  private boolean writeColumnLabels = true;
  private boolean writeWaterMark = false;

  private transient CharEncoding encoding;

  private List<Section> sectionList;
  private DataCleaner cleaner;

  /**
   * Due to hidden sections the fields from the previous sections might not have the last values.<br>
   * This index shows the last executed field from the previous section.<br>
   * It is used to avoid rewriting the field values again and again.
   */
  private int indexOfTheLastExecutedFieldInThePreviousSection;
  private Section previousSection;

  private RendererDATA(RendererBase parent) {
    super(parent);
  }

  /**
   * Creates a new renderer with a engine for the final instance which will render the driver data. For a subrenderer
   * the
   * engine is set later with {@link #setEngine}
   * 
   * @param engine the engine
   */
  public RendererDATA(Engine engine) {
    setEngine(engine);
  }

  /**
   * The cleaner builds the field list and the sections that are kept; widths from the colswidth
   * property override the defaults, and -1 entries take the cleaner's value.
   */
  private void prerender() {
    if (columnWidths != null) {
      defaultColumnWidthList = new ArrayList<Integer>();
    }
    cleaner = new DataCleaner(this, fieldInfoList, getAreaPairs(), defaultColumnWidthList);
    cleaner.clean();
    sectionList = cleaner.getSectionList();

    if (columnWidths != null) {
      updateResultingList(columnWidths, defaultColumnWidthList);
    }
  }

  @Override
  protected void writeSectionImpl(SectionState ctx, int subreportBottom) {
    super.writeSectionImpl(ctx, subreportBottom);

    Section section = ctx.getModel();
    int sectionId = getSectionId(section);
    // Sections the cleaner did not keep produce no output, and writeField skips their fields while
    // isRenderSection is false.
    if (sectionId == VALUE_NOT_DEFINED) {
      isRenderSection = false;
      return;
    }

    int rowPosition = getDataProvider().getRowPosition();

    int nextFieldIndex = getNextFieldIndex();

    // A new record starts only when the row position grows; sections rendered for the same row add
    // fields to the current record.
    if (rowPosition > currentRow) {//it's no next row of formular group only
      // Seeing a section whose index is not past the previous one means the earlier record is
      // complete and must be flushed before the next row begins; currentRow 0 means no record has
      // been started yet.
      if (currentRow != 0 && sectionId <= prevSectionId) { //if we have no new sections since the last row (which may occurs when filling recursive group trees)
        makeFullRecord(nextFieldIndex);
      }
      currentRow = rowPosition;
      sectionStream.reset();
    }
    isRenderSection = true;
    prevSectionId = sectionId;
    previousSection = section;

    // Reset so getNextFieldIndex counts from the start of this section unless writeField records a
    // later field.
    indexOfTheLastExecutedFieldInThePreviousSection = 0;
  }

  @Override
  protected void writeSectionHeader(SectionState ctx, int sectionTop, int defaultGroupLevel) {
  }

  @Override
  protected void writeSectionFooter(SectionState ctx, int subreportBottom) {
  }

  private int getSectionId(Section section) {
    return sectionList.indexOf(section);
  }

  @Override
  protected void rendererPreInit() throws ReportException {
    setRenderTotalPage(true);
    setTotalPageCount(1);
    setPageSize();
    // The code page is set only by the renderer with id 0, because subrenderers produce no output.
    if (id == 0) {
      setCodePage(); // only one time initialize the codepage, because there will be no subrenderer output
    }
    try {
      if (getEngine().getUserProperties() != null) {
        String temp = getEngine().getUserProperties().getProperty("delimiter");

        if (temp != null) {
          // An empty delimiter property means a space delimiter, and an empty quotechar turns
          // quoting off.
          if (temp.length() != 0) {
            setDelimiter(temp.charAt(0));
          } else {
            setDelimiter(WHITE_SPACE);
          }
        }

        temp = getEngine().getUserProperties().getProperty("quotechar");//$NON-NLS-1$
        if (temp != null) {
          if (temp.length() != 0) {
            setQuoteChar(temp.charAt(0));
          } else {
            insertBoundChar = false;
          }
        }

        lineSeparator = getEngine().getUserProperties().getProperty("line.separator", DEFAULT_LINE_SEPARATOR).getBytes();
        String tempFieldNames = getEngine().getUserProperties().getProperty(COLUMN_NAMES);
        if ("false".equals(tempFieldNames)) {
          writeColumnLabels = false;
        }

        String colswidthList = getEngine().getUserProperties().getProperty("colswidth");
        if (colswidthList != null) {
          String[] elements = colswidthList.split(",");
          int n = elements.length;
          columnWidths = new ArrayList<Integer>(n);
          for (int i = 0; i < n; i++) {
            String elem = elements[i].trim();
            // Empty or invalid entries are stored as -1 so the column takes the default width from
            // prerender.
            if (elem.length() == 0) {
              columnWidths.add(VALUE_NOT_DEFINED);
            } else {
              try {
                int width = Integer.parseInt(elem);
                if (width < 0) {
                  if (BaseUtils.isError()) {
                    BaseUtils.error("data export: default width can not be negative: " + width);
                  }
                  width = VALUE_NOT_DEFINED;
                }
                columnWidths.add(width);
              } catch (NumberFormatException nex) {
                if (BaseUtils.isError()) {
                  BaseUtils.error("csv export: default width can not be determined: " + nex.getMessage());
                }
                columnWidths.add(VALUE_NOT_DEFINED);
              }
            }
          }
        }
      } else {
        BaseUtils.warning("data export: user properties has not been set");
      }
    } catch (Throwable ex) {
      BaseUtils.warning("data export properties could not set");
      BaseUtils.printStackTrace(ex);
    }

    if (columnWidths != null) {
      int[] widths = new int[columnWidths.size()];
      for (int i = 0; i < columnWidths.size(); i++) {
        widths[i] = columnWidths.get(i);
      }
      RendererCSV.checkMaxSize(widths);
    }

    if (id == 0) {// initialize only by the instance which is rendering data (class RendererDATA is instantiated by the engine and subRenderers for the real renderingE)
      // no output from engine
      prerender();
    }

    if (writeWaterMark) {
      renderField(sectionStream, LicenseKeyChecker.getInstance().getWaterMark(), -1);
      makeRecordFromSectionData();
    }

    if (writeColumnLabels == true) {
      writeFieldNames();
    }
  }

  @Override
  protected void rendererInit() throws ReportException {
  }

  private void setPageSize() throws ReportException {
    getReportProperties().setPaperWidth(Integer.MAX_VALUE);
    getReportProperties().setPaperHeight(Integer.MAX_VALUE);

  }

  @Override
  protected boolean getHasSinglePage() {
    return true;
  }

  @Override
  public boolean hasGroupTree() {
    return false;
  }

  @Override
  protected boolean getAllowFieldClipping(AbstractValueElement elem) {
    return true;
  }

  @Override
  protected void writeWaterMarkAfterPage(MemoryStream out) {

  }

  @Override
  protected int writeCrossTab(CrossTabState crossTabState, int subreportBottom) {
    return 0;
    //Cross Tabs are not supported by DATA because of the missing absolute possition
  }

  private void writeFieldNames() {
    if (writeColumnLabels == false) {
      return;
    }
    for (int nameIndex = 0, size = fieldInfoList.size(); nameIndex < size; nameIndex++) {
      FieldInfo fi = fieldInfoList.get(nameIndex);
      int fixLength = -1;
      if (columnWidths != null) {
        // Field name columns are sized with data type 11 when no width was given, which falls to
        // the default width of 8.
        fixLength = getColumnWidth(nameIndex, 11);
      }
      renderField(fi, true, fixLength);
    }
    makeRecordFromSectionData();
  }

  void renderField(FieldInfo f, boolean isFieldName, int length) {
    String text;
    if (isFieldName) {
      String fn = f.getFieldName();
      if (fn == null) {
        fn = "";//$NON-NLS-1$
      } else {
        sectionHasNonEmptyFields = true;
      }
      text = fn.replace('.', '_');
    } else {
      text = f.getValue();
    }
    renderField(sectionStream, text, length);
  }

  /**
   * With fixed column widths there are no quotes and no delimiters, so each field is padded or cut
   * to its width; otherwise every field ends with the delimiter, which correctStream later removes
   * from the end of the record.
   */
  private void renderField(MemoryStream out, String text, int length) {
    // fit the string to field length, force the string to specific length counting the last trailing spaces
    if (columnWidths != null && length != VALUE_NOT_DEFINED) {
      text = adjustTextLength(text, length);
    }
    if (text != null && text.length() != 0) {
      // write a quotation mark
      if (insertBoundChar && columnWidths == null) {
        out.write(boundChar);
      }
      // write the string
      writeTextBytes(out, text);
      // write a quotation mark
      if (insertBoundChar && columnWidths == null) {
        out.write(boundChar);
      }
      sectionHasNonEmptyFields = true;
    }
    // write delimiter
    if (columnWidths == null) {
      out.write(delimiter);
    }
  }

  private void writeTextBytes(MemoryStream out, String text) {
    if (text == null) {
      return;
    }
    char c;
    for (int i = 0; i < text.length(); i++) {
      switch (c = text.charAt(i)) {
      // In delimited output a double quote and the quote character are written twice; the case
      // falls through to write the character itself.
      case '"':
        if (columnWidths == null) {
          out.write('"'); // fall through
        }
      default:
        // Characters with code zero are dropped.
        if (c > 0) {
          if (c == boundChar && c != '"' && columnWidths == null) {
            out.write(encoding.get(c));
          }
          out.write(encoding.get(c));
        }
        break;

      // Line breaks inside a value become spaces so one record stays on one line.
      case '\n':
      case '\r':
        out.write(' ');
        break;
      }
    }
  }

  /**
   * Tries the encoding user property, then the system file.encoding, then Cp1252; an
   * IllegalArgumentException is thrown only if all three fail.
   */
  private void setCodePage() {
    if (encoding != null) {
      return;
    }
    Properties up = getEngine().getUserProperties();

    String osEncoding = System.getProperty("file.encoding");
    String encodingName = osEncoding;
    if (up != null) {
      encodingName = up.getProperty("encoding", encodingName);
    }
    try {
      encoding = new CharEncoding(encodingName);
    } catch (UnsupportedEncodingException e) {
      BaseUtils.error("csv export: code page is not supported: " + encodingName);
      try {
        encoding = new CharEncoding(osEncoding);
      } catch (UnsupportedEncodingException e1) {
        BaseUtils.error("csv export: code page is not supported: " + osEncoding);
        try {
          encoding = new CharEncoding(DEFAULT_CODE_PAGE);
        } catch (UnsupportedEncodingException e2) {
          throw new IllegalArgumentException("default code page " + DEFAULT_CODE_PAGE + " id not supported");
        }
      }
    }
    if (BaseUtils.isInfo()) {
      BaseUtils.info("csv export: code page = " + encodingName);
    }
  }

  /**
   * Flushes the record of the row in currentRow: fields from nextFieldIndex on are evaluated at
   * that row, then every field is rendered in fieldInfoList order, so each record holds one value
   * per column even when the sections that produced some fields were hidden.
   */
  void makeFullRecord(int nextFieldIndex) {
    sectionStream.reset();

    ReportDataHandler data = getDataProvider();
    if (data.getRowCount() != 0) {
      int pos = data.getRowPosition();
      // The data provider has already moved on to the next row, so it is set back to currentRow
      // while the values are evaluated and restored afterwards.
      data.setRowPosition(currentRow);
      isRenderSection = true;
      for (int i = nextFieldIndex; i < fieldInfoList.size(); i++) {
        execWriteFieldInfo(fieldInfoList.get(i));
      }
      for (int j = 0; j < fieldInfoList.size(); j++) {
        FieldInfo f = fieldInfoList.get(j);
        int length = -1;
        if (columnWidths != null) {
          length = columnWidths.get(j);
        }
        renderField(f, false, length);
      }
      data.setRowPosition(pos);
    }
    // The record is written even when all fields are empty, unlike makeRecordFromSectionData, so
    // every data row yields exactly one line.
    correctStream(sectionStream);
    sectionStream.writeTo(pageStream);
    pageStream.write(lineSeparator);
  }

  /**
   * Only one trailing delimiter byte is removed, and only when the last byte equals the delimiter
   * char.
   */
  private void correctStream(MemoryStream memStream) {
    if (memStream == null) {
      return;
    }

    if (memStream.size() != 0) {
      byte[] b = memStream.getBuffer();
      int index = memStream.size() - 1;
      if (b[index] == delimiter) {
        memStream.setLength(index);
      }
    }
  }

  @Override
  protected int writeField(FieldElement elem, int subreportBottom) {
    // Only the renderer with id 0 collects data; subrenderers write nothing.
    if (id > 0) {
      return 0;
    }
    if (!isRenderSection) { // that's why makeRecord is called before a section is rendered (neither totals nor orphans can be written)
      return 0;
    }
    // field is already computed?
    DATAExportCustomData customData = (DATAExportCustomData) elem.getCustomData();
    if (customData.isSkip()) {
      return 0;
    }
    int index = customData.getIndexInRecord();
    FieldInfo field = fieldInfoList.get(index);

    // The value was already taken for this row by another element or section, so it is not
    // evaluated again.
    if (field.getRow() == currentRow) { // already in something like: +++9.8+9.8++
      return 0;
    }

    execWriteFieldInfo(field);
    indexOfTheLastExecutedFieldInThePreviousSection = index;

    return 0;
  }

  private void execWriteField(FieldElement elem, FieldInfo field) {
    String text;
    Object object;
    try {
      Field f = elem.getField();
      if (!elem.inCrossTable) {

        Object fieldValue = getDataProvider().getFieldValueByField(false, f);
        object = PropertiesUtils.evalObjectPropertyWithNullPossible(
            elem.getManualFormatFormula(),
            fieldValue,
            elem.getField());
        if (object == null) {
          text = null;
        } else {
          if (object instanceof String) {
            text = (String) object;
          } else {
            text = elem.formatElement(this, object);
          }
        }
      } else {
        text = elem.text;
        object = text;
      }
    } catch (Throwable ex) {
      BaseUtils.printStackTrace(ex);
      text = String.valueOf(ex.getMessage());
      object = text;
      getEngine().setErrorMsg(text);
    }
    field.setValue(text, object);
    field.setRow(currentRow);
  }

  @Override
  public RendererBase createSubRenderer() {
    return new RendererDATA(this);
  }

  @Override
  protected void finishPageImpl(boolean force) throws ReportException {
    if (id != 0) {
      addPage(new MemoryStream(), getYOffset());
      return;
    }
  }

  @Override
  protected void rendererFinish() throws ReportException {
    if (id != 0) {
      return;
    }

    makeFullRecord(getNextFieldIndex());
    // A report with no records still yields one line separator.
    if (pageStream.size() == 0) {
      pageStream.write(lineSeparator);
    }
    addPage(pageStream, 0);
    // The buffer belongs to the page now; it is dropped so it is not held in memory.
    pageStream = null;// preserve memory
  }

  @Override
  protected void writeSubReportImpl(RendererBase subRenderer, Subreport subreport, int x, boolean firstReport, byte[] link) {
    // no subreports writing
  }

  @Override
  protected int writeBlob(PictureState subState, int subreportBottom) {
    // no blob writing
    return 0;
  }

  @Override
  protected void writeBox(int x, int y, int length, int width, AbstractLineElement obj, boolean lastSide) {

  }

  @Override
  protected int writeLabel(Text text, int subreportBottom) {
    return 0;
    // absolutely ignore the text elements
  }

  @Override
  protected void writeLine(int x1, int y1, int x2, int y2, Line line, boolean isPixel) {

  }

  @Override
  protected int writePicture(PictureState subState, int subreportBottom) {
    return 0;
    // no picture writing

  }

  @Override
  protected int writeChart(Chart2 chart) {
    return 0;
    // no chart writing
  }

  static class RendererDataSavePoint extends RendererSavePoint {

    static final long serialVersionUID = 271649332102L;

    /**
     * position in output stream
     */
    private int streamPos;
  }

  @Override
  protected RendererSavePoint getSavePointInstance() {
    return new RendererDataSavePoint();
  }

  @Override
  protected void updateSavePointImpl(RendererSavePoint sp1) {
    RendererDataSavePoint timeSavePoint = ((RendererDataSavePoint) sp1);
    // the stream position will be needed only by the restore, to throw exception if some pages has been saved
    timeSavePoint.streamPos = outSec.size();
  }

  @Override
  protected void restoreSavePointImpl(RendererSavePoint sp1) {
    RendererDataSavePoint timeSavePoint = ((RendererDataSavePoint) sp1);
    // A save point beyond the current output means data is already gone, so it cannot be restored.
    if (timeSavePoint.streamPos > outSec.size()) {
      throw new RuntimeException("restore impossible, data lost");
    }
    // remove all generated output data
    outSec.setLength(timeSavePoint.streamPos);
  }

  @Override
  protected boolean restoreSavePointAllowed() {
    return false;
  }

  private void setDelimiter(char del) {
    delimiter = del;
  }

  private void setQuoteChar(char quote) {
    boundChar = quote;
  }

  @Override
  protected void writeWaterMarkBeforePage(MemoryStream out) {
    writeWaterMark = true;
  }

  @Override
  protected boolean isFixedCurrencySupported() {
    return false;
  }

  /**
   * Entries of resultList that are null or -1 get the value from columnList; columnList entries
   * beyond the end of resultList are appended. Example: [4,-1] with [7,8,9] becomes [4,8,9].
   */
  private void updateResultingList(List<Integer> resultList, List<Integer> columnList) {
    int min = Math.min(resultList.size(), columnList.size());
    for (int i = 0; i < min; i++) {
      Integer col = columnList.get(i);
      if (resultList.get(i) == null || resultList.get(i) == -1) {
        resultList.set(i, col);
      }
    }

    for (int i = min; i < columnList.size(); i++) {
      Integer col = columnList.get(i);
      resultList.add(col);
    }
  }

  private int getColumnWidth(int nameIndex, int sqlDataType) {
    int length;
    if (nameIndex < columnWidths.size()) {
      length = columnWidths.get(nameIndex);
      if (length != -1) {
        return length;
      }
    }
    length = getDefaultWidth(sqlDataType);
    return length;
  }

  /**
   * Pads with spaces or truncates to exactly length chars; a null text becomes all spaces.
   * Example: "abc" with length 5 gives "abc  ", with length 2 gives "ab".
   */
  private String adjustTextLength(String text, int length) {
    int textLength = text != null ? text.length() : 0;
    if (length > textLength) {
      StringBuilder buff;
      if (text != null) {
        buff = new StringBuilder(text);
      } else {
        buff = new StringBuilder();
      }
      for (int i = 0; i < length - textLength; i++) {
        buff.append(' ');
      }
      text = buff.toString();
    } else if (length < textLength) {
      text = text.substring(0, length);
    }
    return text;
  }

  /**
   * Write the fields from the sectionStream to pageStream if the section contains non empty fields.
   */
  private void makeRecordFromSectionData() {
    if (sectionStream != null && sectionStream.size() > 0 && sectionHasNonEmptyFields) {
      //remove the trailing delimiter
      correctStream(sectionStream);
      sectionStream.writeTo(pageStream);
      sectionStream.setLength(0);
      pageStream.write(lineSeparator);

    }
    sectionHasNonEmptyFields = false;
  }

  /**
   * Returns the default column width in the case when column widhts are enabled and so no spaces are inserted after
   * the
   * field content to separate this one from the next one, the string information is written as it is.
   * 
   * @param sqlDataType the data type of the column
   * @return the column width
   */
  public static int getDefaultWidth(int sqlDataType) {
    int columnWidth;
    switch (sqlDataType) {
    case 6:
      columnWidth = 10;
      break;
    case 7:
      columnWidth = 11;
      break;
    case 8:
      columnWidth = 6;
      break;
    case 9:
      columnWidth = 11;
      break;
    case 10:
      columnWidth = 9;
      break;
    case 15:
      columnWidth = 21;
      break;
    default:
      columnWidth = 8;
      break;
    }
    return columnWidth;
  }

  /**
   * Each FieldInfo is evaluated at most once per row; a null or empty result is stored as "" so
   * the column is still written.
   */
  private void execWriteFieldInfo(FieldInfo fi) {
    if (fi.getRow() != currentRow) {

      List elementList = fi.getElementList();
      String txt = null;
      if (elementList.size() > 0) {
        execWriteField((FieldElement) elementList.get(0), fi);
        txt = fi.getValue();
      }
      if (txt == null || txt.length() == 0) {
        fi.setRow(currentRow);
        fi.setValue("", txt);
      }

      fi.setRow(currentRow);
    }
  }

  /**
   * Fields before the returned index are taken as already evaluated for this row. Example: if the
   * previous section begins the next section at index 5 and the last executed field was 2,
   * evaluation resumes at 3.
   */
  private int getNextFieldIndex() {
    return Math.min(previousSection != null ? cleaner.getStartIndexInTheNextSection(previousSection) : 0,
        indexOfTheLastExecutedFieldInThePreviousSection + 1);
  }

  @Override
  public void drawChunk(Chunk chunk, int x, int xz, int y) {
  }
}
