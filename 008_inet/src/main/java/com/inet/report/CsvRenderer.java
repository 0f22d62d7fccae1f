/*
 * Renders a report as delimiter-separated text: each field element appends one quoted, escaped
 * cell to rowBuffer, and each row end moves the finished row, followed by CR LF, into
 * outputBuffer, which finish writes as one piece. configure must run first. It reads the
 * delimiter, quote character and column-name options from the engine's user properties. It then
 * renders group header and footer areas only to collect column names, and writes the optional
 * header text row and the column-name row. hasData tracks whether the current row holds a
 * non-empty cell, so endRow can drop blank rows, while pictures, texts, lines, crosstabs and
 * subreports add no cells.
 */
package com.inet.report;

import com.inet.lib.util.SecurityUtils;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.layout.LayoutElement;
import com.inet.report.util.PdfBuffer;

class CsvRenderer extends ReportContext2 {
    /**
     * Encoding used by writeEscaped; static, so every instance shares it, and initEncoding
     * resolves it on first use.
     */
    private static String charsetName = null;

    /**
     * Set by enableHeader; when true, configure writes the report's header text as a row before
     * the column names.
     */
    private boolean            headerMode         = false;
    /**
     * Defaults are a double quote and a comma; configure may replace either from the user
     * properties before any row is written.
     */
    private char               quoteChar          = '"', delimiter = ',';
    private boolean            useQuotes          = true;
    /**
     * Gathers every finished row; finish writes it as the whole document and then sets it to null.
     */
    private PdfBuffer          outputBuffer       = new PdfBuffer();
    /**
     * Holds the cells of the row being built, each followed by the delimiter, until endRow or
     * endSection moves them to outputBuffer.
     */
    private PdfBuffer          rowBuffer          = new PdfBuffer();
    /**
     * True once the current row received a non-empty cell; endRow and endSection reset it for the
     * next row.
     */
    private boolean            hasData;
    private boolean            columnNamesEnabled = true;
    /**
     * Column names from the last section that returned any while the group areas were rendered;
     * writeRows emits them as one row.
     */
    private String[]           rowValues;

  /**
   * Used by copy() to derive a new context from an existing one.
   */
  private CsvRenderer( ReportContext2 context )
  {
    super( context );
  }

  /**
   * Initialisiert den Konverter.
   * 
   * @param engine Verarbeitungsserver
   */
  public CsvRenderer( Engine engine )
  {
    init( engine );
  }

  @Override
  protected void configure() throws ReportException
  {
    // Settings are read first so that the header and column-name rows written at the end of this
    // method already use the configured delimiter and quotes.
    setUseSubreports( true );
    setRenderMode( 1 );
    setMaxPaperSize();
    try
    {
      if( getEngine().getUserProperties() != null )
      {
        String s = getEngine().getUserProperties().getProperty( "delimiter" );
        if( s != null )
        {
          if( s.length() != 0 )
          {
            setDelimiter( s.charAt( 0 ) );
          }
          else
          {
            // An empty delimiter property gives a space as the delimiter.
            setDelimiter( ' ' );
          }
        }
        s = getEngine().getUserProperties().getProperty( "quotechar" );
        if( s != null )
        {
          if( s.length() != 0 )
          {
            setQuoteChar( s.charAt( 0 ) );
          }
          else
          {
            // An empty quotechar property turns quoting off for every cell.
            useQuotes = false;
          }
        }
        // Only the exact string false disables the column-name row; any other value or a missing
        // property keeps it.
        if( "false".equals( getEngine().getUserProperties().getProperty( "columnnames" ) ) )
        {
          columnNamesEnabled = false;
        }
      }
      else
      {
        BaseUtils.error( "data export: user properties are not set" );
      }
    }
    catch( Throwable t )
    {
      // A failure while reading properties is logged, and whatever was set before it stays in
      // effect.
      BaseUtils.error( "data export properties could not set" );
      BaseUtils.error( t );
    }

    // Only the top-level report collects column names; renderGroupHeaders fills rowValues, which
    // writeRows emits below.
    if( subreportLevel == 0 )
    {
      renderGroupHeaders();
    }

    if( headerMode )
    {
      // This row appears only if enableHeader was called before configure; endRow(true) does not
      // emit it when the header text is empty.
      writeField( rowBuffer, reportInfo.getHeaderText() );
      endRow( true );
    }
    if( columnNamesEnabled )
    {
      writeRows();
    }
  }

  /**
   * Setzt die maximale Papiergr&ouml;&szlig;e
   * 
   * @throws ReportException
   */
  private void setMaxPaperSize() throws ReportException
  {
    LayoutElement.setPaperWidth( Integer.MAX_VALUE );
    LayoutElement.setPaperHeight( Integer.MAX_VALUE );
  }

  @Override
  boolean isBuffered()
  {
    return true;
  }

  @Override
  public boolean isPageBased()
  {
    return false;
  }

  @Override
  boolean isGroupable()
  {
    return false;
  }

  /**
   * Every value element is rendered; this renderer applies no suppression of its own here.
   */
  @Override
  boolean shouldRender( AbstractValueElement element )
  {
    return true;
  }

  @Override
  void writeFooter( PdfBuffer buffer )
  {
  }

  /**
   * Crosstabs produce no cells.
   */
  @Override
  int renderCrossTab( CrossTab crosstab, int yPos )
  {
    return 0;
  }

  /**
   * Renders headers in group order, then footers in reverse order, so renderSection can pick up
   * column names. Groups 0 and 1 are rendered without checks, and so is the last group's header;
   * any other group needs a field and a header or footer. For example, with five groups the
   * headers of 0, 1 and 4 are always rendered and those of 2 and 3 only if set. The footers run 3,
   * 2, 1, 0, so the last group's footer is never rendered.
   */
  private void renderGroupHeaders()
  {
    for( int i = 0; i < groups.length; i++ )
    {
      Group group = groups[i];
      if( (i > 1) && (i < (groups.length - 1)) )
      {
        if( group.field != null && group.header != null )
        {
          renderArea( group.header );
        }
      }
      else
      {
        renderArea( group.header );
      }
    }
    for( int i = groups.length - 2; i >= 0; i-- )
    {
      Group group = groups[i];
      if( (i > 1) )
      {
        if( group.field != null && group.footer != null )
        {
          renderArea( group.footer );
        }
      }
      else
      {
        renderArea( group.footer );
      }
    }
  }

  /**
   * In an area of type 34, the first visible section is asked for column names if they are
   * enabled, while later sections and other area types are passed false. Sections and areas with a
   * suppress formula are visited even when they are currently suppressed.
   */
  private void renderArea( Area area )
  {
    boolean renderHeader = (area.type == 34);

    boolean headerRendered = false;
    boolean suppressFormula = false;
    if( !area.isSuppressed( this ) || area.getSuppressFormula() != null )
    {
      for( int i = 0; i < area.sections.length; i++ )
      {
        Section section = area.sections[i];
        if( !section.isSuppress() || section.getSuppressFormula() != null )
        {
          if( renderHeader && !headerRendered )
          {
            headerRendered = true;
            suppressFormula = true;
          }
          renderSection( section, columnNamesEnabled && suppressFormula );
          suppressFormula = false;
        }
      }
    }
  }

  private void renderSection( Section section, boolean firstSection )
  {
    // A null result keeps the names from an earlier section, so the last section that returned
    // names wins.
    String[] renderedSection = section.getColumnNames( firstSection );
    if( renderedSection != null )
    {
      rowValues = renderedSection;
    }
  }

  /**
   * Dots in names become underscores, so Orders.Amount is written as Orders_Amount. A null name
   * becomes an empty cell, which is only a delimiter, and endRow(true) emits the row only if at
   * least one name was non-null.
   */
  private void writeRows()
  {
    if( rowValues == null )
    {
      return;
    }
    for( int i = 0; i < rowValues.length; i++ )
    {
      if( rowValues[i] == null )
      {
        rowValues[i] = "";
      }
      else
      {
        hasData = true;
      }
      writeField( rowBuffer, rowValues[i].replace( '.', '_' ) );
    }
    endRow( true );
  }

  /**
   * Schreibt die Daten und den Trenner ins Dokument hinein
   * 
   * @param buffer Ausgabepuffer
   * @param s Daten
   */
  private void writeField( PdfBuffer buffer, String s )
  {
    // A null or empty value gets no quotes, only the delimiter, so empty cells stay bare and do
    // not set hasData.
    if( s != null && s.length() != 0 )
    {
      if( useQuotes )
      {
        buffer.write( quoteChar );
      }
      // With a quote character other than the double quote, each occurrence is doubled here; for
      // example, with quote ' the value it's becomes 'it''s'. Double quotes are doubled later by
      // writeEscaped, whatever the quote setting.
      if( useQuotes && quoteChar != '"' )
      {
        s = s.replace( String.valueOf( quoteChar ), String.valueOf( quoteChar ) + quoteChar );
      }
      writeEscaped( buffer, s );
      if( useQuotes )
      {
        buffer.write( quoteChar );
      }
      hasData = true;
    }
    buffer.write( delimiter );
  }

  /**
   * Encodes with charsetName and copies the value byte by byte. CR and LF bytes become spaces so a
   * value cannot split the row, and a double quote byte is written once in its case and again by
   * falling through into default, so a"b becomes a""b. If encoding throws, the value's content is
   * left out while writeField still writes the quotes and delimiter.
   */
  private static void writeEscaped( PdfBuffer buffer, String s )
  {
    if( s == null )
    {
      return;
    }
    byte[] buf = null;
    initEncoding();
    try
    {
      buf = s.getBytes( charsetName );
    }
    catch( Throwable t )
    {
    }
    if( buf == null )
    {
      return;
    }

    // Kopiere Wert aus Quelle nach Ziel, wobei innerhalb der Anf&uuml;hrungszeichen " durch zwei Anf&uuml;hrungszeichen
    // "" ersetzt und ung&uuml;ltige Zeilenumbr&uuml;che durch Leerzeichen ausgetauscht werden.
    int size = buf.length;
    for( int posSrc = 0; posSrc < size; posSrc++ )
    {
      switch( buf[posSrc] )
      {
        case 13:
        case 10:
          buffer.write( ' ' );
          break;
        case 34:
          buffer.write( 34 );
        default:
          // Daten kopieren
          buffer.write( buf[posSrc] );
      }
    }
  }

  /**
   * Ermittelt die Kodierung f&uuml;r die CSV-Ausgabe.
   */
  private static void initEncoding()
  {
    // Resolved once from the file.encoding system property, with Cp1252 if reading it throws. A
    // null result leaves charsetName null, so the lookup repeats on the next call.
    if( charsetName != null )
    {
      return;
    }
    try
    {
      charsetName = SecurityUtils.getSystemProperty( "file.encoding" );
    }
    catch( Throwable t )
    {
      BaseUtils.info( (Object)"File encoding not found: default code page 1252 will be used" );
      charsetName = "Cp1252";
    }
    BaseUtils.info( (Object)("csv export: code page = " + charsetName) );
  }

  /**
   * Cells still in rowBuffer are moved as they are, without removing the trailing delimiter or
   * adding a line break.
   */
  @Override
  void endSection( Section section, int yPos )
  {
    super.endSection( section, yPos );
    if( rowBuffer.size() > 0 )
    {
      // puffer in Body kopieren
      rowBuffer.copyTo( outputBuffer );
      rowBuffer.setSize( 0 ); // Puffer leermachen
    }
    // Hier ist das Ende der Section; die n&auml;chste Section kann neue Daten bringen
    hasData = false;
  }

  @Override
  void renderSectionRow( Section section, int x, int y )
  {
    // A section that suppresses blank sections passes true, so a row without any non-empty cell is
    // not emitted.
    endRow( section.isSuppressBlankSection( this ) );
  }

  @Override
  void renderSectionEnd( Section section, int yPos )
  {
    // Intentionally left blank
  }

  /**
   * With checkData false, the row is emitted even if all its cells are empty. Emitting removes one
   * trailing delimiter and appends CR LF; for example, the cells a and an empty one give "a",,
   * which becomes "a", and still has two columns. hasData is reset whether or not the row was
   * emitted.
   */
  private void endRow( boolean checkData )
  {
    if( rowBuffer != null )
    {
      // Hier ist das Ende der Row
      if( rowBuffer.size() > 0 && (hasData || !checkData) )
      {
        removeTrailingDelimiter( rowBuffer );
        // puffer in Body kopieren
        rowBuffer.copyTo( outputBuffer );
        rowBuffer.setSize( 0 ); // Puffer leermachen
        outputBuffer.write( 13 );
        outputBuffer.write( 10 );
      }
    }
    hasData = false;
  }

  private void removeTrailingDelimiter( PdfBuffer buffer )
  {
    if( buffer == null )
    {
      return;
    }
    if( buffer.size() != 0 )
    {
      byte[] data = buffer.getData();
      int newSize = buffer.size() - 1;
      // The last byte is compared with the delimiter char, so only a delimiter that fits in one
      // byte is recognized here.
      if( data[newSize] == delimiter )
      {
        // Den Trenner am Ende entfernen
        buffer.setSize( newSize );
      }
    }
  }

  @Override
  int renderField( FieldElement fieldElement, int firstY )
  {
    String stringValue = null;
    Object value = null;
    Field f = null;
    try
    {
      f = fieldElement.field;
      // A fixed-text element uses its text directly. Otherwise the field value passes through the
      // manual format formula and is then formatted by the element, unless it is already a String.
      if( !fieldElement.fixedTextMode )
      {

        value = getFieldValue( false, f );
        value = Element.applyManualFormat( this, fieldElement.getManualFormatFormula(), value, fieldElement.field );

        if( value == null )
        {
          stringValue = null;
        }
        else if( value instanceof String )
        {
          stringValue = (String)value;
        }
        else
        {

          stringValue = fieldElement.format( this, value );
        }
      }
      else
      {
        stringValue = fieldElement.fixedText;
      }

      if( f != null )
      {
        // For a field of type 12, the formatted text replaces the raw value, so the duplicate
        // check below compares text.
        if( f.type == 12 )
        {
          value = stringValue;
        }
      }
    }
    catch( Throwable t )
    {
      // An error becomes the cell text and is also reported to the engine as its error message, so
      // the export continues.
      BaseUtils.error( t );
      stringValue = String.valueOf( t.getMessage() );
      getEngine().setErrorMsg( stringValue );
    }
    // The value is compared with the one stored from the previous row, using the value context's
    // comparator when there is one and FormulaFunctions.compareValues otherwise; an equal value
    // leaves the stored values unchanged.
    if( fieldElement.isSuppressIfDuplicated( this ) )
    {
      if( valueContext != null )
      {
        // A value equal to the previous one is written as an empty cell, so later cells in that
        // row keep their columns.
        if( 0 == valueContext.getComparator().compare( fieldElement.currentValue, value ) )
        {
          writeField( rowBuffer, null );
          return 0;
        }
      }
      else
      {
        if( 0 == FormulaFunctions.compareValues( fieldElement.currentValue, value ) )
        {
          writeField( rowBuffer, null );
          return 0;
        }
      }
      // Only a differing value moves currentValue into previousValue and stores the new one.
      fieldElement.previousValue = fieldElement.currentValue;
      fieldElement.currentValue = value;
    }
    writeField( rowBuffer, stringValue );
    // Returns the element's bottom edge, while a suppressed duplicate returns 0.
    return fieldElement.top + fieldElement.height;
  }

  @Override
  public ReportContext2 copy()
  {
    return new CsvRenderer( this );
  }

  @Override
  void renderBody( boolean byGroups ) throws ReportException
  {
    // Only subreport contexts write here, and only an empty buffer at their output position; the
    // top-level report's rows are written in finish.
    if( subreportLevel != 0 )
    {
      writeOutput( new PdfBuffer(), this.outputPosition );
    }
  }

  @Override
  protected void finish() throws ReportException
  {
    if( subreportLevel != 0 )
    {
      return;
    }
    // An export without any row still gets one line break, so the written output is never empty.
    if( outputBuffer.size() == 0 )
    {
      outputBuffer.write( 13 );
      outputBuffer.write( 10 );
    }
    writeOutput( outputBuffer, 0 );
    // After this, outputBuffer is null, so no rendering call may follow finish.
    outputBuffer = null;
  }

  @Override
  void renderSubreport( ReportContext2 context, Subreport subreport, int x, boolean keepTogether, byte[] image )
  {

  }

  /**
   * Pictures, elements, texts, lines, images and generic elements add no cell and return 0.
   */
  @Override
  int renderPicture( DatabasePicture picture )
  {
    return 0;
  }

  @Override
  int renderElement( int firstY, int x, int y, int w, Element command, boolean isRow )
  {
    return 0;
  }

  @Override
  int renderText( Text text, int firstY )
  {
    return 0;
  }

  @Override
  int renderLine( int firstY, int minY, int x2, int y2, Line line, boolean isHorizontal )
  {
    return 0;
  }

  @Override
  int renderImage( Picture picture )
  {
    return 0;
  }

  @Override
  int renderGenericElement( Element command )
  {
    return 0;
  }

  /**
   * Its rowCount holds a byte size of bodyBuffer, taken by saveState, not a count of rows.
   */
  static class RendererDataSavePoint extends RendererSavePoint
  {
    private int rowCount;
  }

  @Override
  RendererSavePoint createSavePoint()
  {
    return new RendererDataSavePoint();
  }

  @Override
  void saveState( RendererSavePoint savePoint )
  {
    RendererDataSavePoint container = (RendererDataSavePoint)savePoint;
    container.rowCount = bodyBuffer.size();
  }

  @Override
  void restoreState( RendererSavePoint savePoint )
  {
    RendererDataSavePoint container = (RendererDataSavePoint)savePoint;
    // Restoring can only truncate, so a save point beyond the current size means data is gone, and
    // this is raised as a RuntimeException.
    if( container.rowCount > bodyBuffer.size() )
    {
      throw new RuntimeException( "restore impossible, data lost" );
    }
    bodyBuffer.setSize( container.rowCount );
  }

  @Override
  boolean canSplitRows()
  {
    return false;
  }

  private void setDelimiter( char delimiter )
  {
    this.delimiter = delimiter;
  }

  private void setQuoteChar( char quotechar )
  {
    this.quoteChar = quotechar;
  }

  @Override
  void enableHeader( PdfBuffer header )
  {
    // The given buffer is ignored; only the flag is set, and configure writes reportInfo's header
    // text instead.
    headerMode = true;
  }

  @Override
  public void applyPaper( LayoutElement layoutElement, int layoutWidth, int layoutHeigth, int pageScale )
  {
    // Papierformat wird nicht benötigt
  }
}
