/*
 * Lays out a report engine so that a data view is shown as a crosstab, then executes it and hands
 * back the first page as the render result. The constructor reads the measure, column, row and
 * outer group definitions from JSON renderer properties, and the header options from boolean ones.
 * createEngine2 hides the engine's standard sections and places the crosstab either in the report
 * footer or in the innermost of the added groups. populateCrossTab builds the crosstab and fills
 * the dataFieldAlign and headerAlign fields, which render then passes on through the engine's user
 * properties, so the engine must be created before those properties are assembled.
 */
package com.inet.report.adhoc.server.renderer.crosstab;

import com.inet.error.ErrorCode;
import com.inet.report.Area;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractDataViewRenderer;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.HeaderSizes;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.util.UnitUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Renders {@link DataView DataViews} as crosstabs.
 *
 */
public class CrossTabRenderer extends AbstractDataViewRenderer {

  /**
   * The data fields used as measures for the crosstab with their associated summary operation.
   */
  @Nonnull
  private DataField @Nonnull [] dataFields;

  /**
   * The data fields used for column groups definitions.
   */
  @Nonnull
  private GroupData @Nonnull [] columnGroups;

  /**
   * The data fields used for row groups definitions.
   */
  @Nonnull
  private GroupData @Nonnull [] rowGroups;

  /**
   * The data fields used for data groups definitions.
   */
  @Nonnull
  private GroupData @Nonnull [] groups;

  /**
   * The options for the columns.
   */
  @Nonnull
  private HeaderOptions rowOptions;

  /**
   * The options for the rows.
   */
  @Nonnull
  private HeaderOptions colOptions;

  /**
   * Fallback passed to readJsonProperty when no data fields are configured.
   */
  private static final DataField[] EMPTY_FIELDS = new DataField[0];

  /**
   * Fallback for absent column and row header definitions.
   */
  private static final GroupData[] EMPTY_HEADERS = new GroupData[0];

  /**
   * Fallback for absent outer group definitions; an empty groups array sends the crosstab to the
   * report footer.
   */
  private static final GroupData[] EMPTY_GROUPS = new GroupData[0];

  /**
   * One horizontal alignment per data field, in the same order as dataFields, filled by
   * populateCrossTab and later published as a user property.
   */
  private int @Nonnull [] dataFieldAlign;

  /**
   * Combined alignment of all data fields, 1, 2 or 3, derived in populateCrossTab from
   * dataFieldAlign.
   */
  private int headerAlign;

  /**
   * Taken from the cells horizontal alignment property and passed to the crosstab options as the
   * summary horizontal flag.
   */
  private boolean summaryHorizontal;

  /**
   * Creates a new {@link CrossTabRenderer}.
   *
   * @param properties crosstab properties
   */
  public CrossTabRenderer( @Nonnull Map<RendererPropertyKey<?>, String> properties ) {
    super( properties );

    dataFields = MessageResources.readJsonProperty( properties, CrosstabRendererFactory.CROSSTAB_DATA, DataField[].class, EMPTY_FIELDS );
    columnGroups = MessageResources.readJsonProperty( properties, CrosstabRendererFactory.CROSSTAB_COLUMNS, GroupData[].class, EMPTY_HEADERS );
    rowGroups = MessageResources.readJsonProperty( properties, CrosstabRendererFactory.CROSSTAB_ROWS, GroupData[].class, EMPTY_HEADERS );
    groups = MessageResources.readJsonProperty( properties, CrosstabRendererFactory.CROSSTAB_GROUPS, GroupData[].class, EMPTY_GROUPS );

    rowOptions = new HeaderOptions( Boolean.parseBoolean( properties.get( CrosstabRendererFactory.COLUMNS_SUPPRESS_IF_EMPTY ) ),
                                    Boolean.parseBoolean( properties.get( CrosstabRendererFactory.COLUMNS_SUPPRESS_GRAND_TOTAL ) ),
                                    Boolean.parseBoolean( properties.get( CrosstabRendererFactory.COLUMNS_SHOW_TOTALS_ON_TOP ) ) );
    colOptions = new HeaderOptions( Boolean.parseBoolean( properties.get( CrosstabRendererFactory.ROWS_SUPPRESS_IF_EMPTY ) ),
                                    Boolean.parseBoolean( properties.get( CrosstabRendererFactory.ROWS_SUPPRESS_GRAND_TOTAL ) ),
                                    Boolean.parseBoolean( properties.get( CrosstabRendererFactory.ROWS_SHOW_TOTALS_ON_TOP ) ) );
    // Sized here but filled only when populateCrossTab runs; until then every entry is 0.
    dataFieldAlign = new int[dataFields.length];
    summaryHorizontal = Boolean.parseBoolean( properties.get( CrosstabRendererFactory.CELLS_HORIZONTAL_ALIGNMENT ) );
  }

  @Override
  @Nonnull
  public RenderResult render( @Nonnull DataView dataView,
                              @Nonnull AdHocTheme theme,
                              @Nonnull Consumer<@Nonnull Double> progress )
  {
    try {
      // Building the engine runs populateCrossTab, which sets headerAlign and fills
      // dataFieldAlign; the user properties below read both, so this call has to come first.
      Engine engine = createEngine2( dataView, theme );
      progress.accept( 10. );
      // Forwards the engine's own percentage progress to the caller unchanged, after the initial
      // 10 reported above.
      engine.addFinishListener( new EngineFinishListener() {
        @Override
        public void engineFinish( EngineFinishEvent event ) {
        }

        @Override
        public void updateProgress( int totalPercentageProgress ) {
          progress.accept( (double)totalPercentageProgress );
        }
      } );
      // Uses the largest possible paper width before execution, since only page 1 is read back
      // below.
      engine.getReportProperties().setPaperWidth( Integer.MAX_VALUE );
      // Starts at the renderer index and is shared through the user properties; isReady below
      // reports readiness once its value drops below zero.
      AtomicInteger cellCounter = new AtomicInteger( getRendererIndex() );
      Properties p = new Properties();
      p.put( "rowHeaderCount", rowGroups.length );
      p.put( "colHeaderCount", columnGroups.length );
      p.put( "rowOptions", colOptions );
      p.put( "colOptions", rowOptions );
      // The same array object the crosstab layout filled, not a copy of it.
      p.put( "dataFieldAlign", dataFieldAlign );
      p.put( "headerAlign", headerAlign );
      p.put( "cellCounter", cellCounter );
      engine.setUserProperties( p );
      engine.execute();
      // Only the first page is kept; writeReportTo emits these bytes as they are.
      byte[] pageData = engine.getPageData( 1 );
      return new RenderResult() {

        @Override
        public boolean isReady() {
          // Readiness depends solely on the shared counter, not on whether the engine has
          // finished.
          return cellCounter.get() < 0;
        }

        @Override
        @Nonnull
        public String getExtensionName() {
          return "crosstab";
        }

        @Override
        public boolean isEmpty() {
          // A view with no records counts as empty, and then writeReportTo writes nothing.
          return engine.getRecordCount() == 0;
        }

        @Override
        public void writeTo( @Nonnull OutputStream out ) throws IOException {
          // nothing to write
        }

        @Override
        public void writeReportTo( @Nonnull OutputStream out ) throws IOException {
          if( isEmpty() ) {
            return;
          }
          out.write( pageData );
        }
      };
    } catch( Exception e ) {
      throw ErrorCode.throwAny( e );
    }
  }

  @Override
  @Nonnull
  public Engine createEngine( @Nonnull DataView dataView, @Nonnull AdHocTheme theme ) {
    // Returns the same layout as render, but without the user properties, paper width and progress
    // listener that render adds.
    return createEngine2( dataView, theme );
  }

  @SuppressWarnings("deprecation")
  @Nonnull
  private Engine createEngine2( @Nonnull DataView dataView, @Nonnull AdHocTheme theme ) {
    try {
      // May be null; it is checked before formatting group name elements.
      TemplateDataViewDefaults templateDataViewDefaults = getDataViewDefinition().getTemplateDataViewDefaults();

      Engine engine = dataView.getEngine();

      boolean hideRowSections;
      {
        // Read while the standard sections are still in their original state.
        hideRowSections = MessageResources.shouldHideRowSections( engine );
        // hide any rows
        for( String code : new String[]{"D", "RH", "RF", "PH", "PF"} ) {
          // Areas the engine does not have are skipped.
          Area area = engine.getArea( code );
          if( area != null ) {
            area.getSection( 0 ).setSuppress( true );
          }
        }
      }
      Fields fields = engine.getFields();

      if( groups.length == 0 ) {
        // The report footer was just suppressed in the loop above, so it is turned back on to host
        // the single crosstab.
        Section reportFooterSection = engine.getArea( "RF" ).getSection( 0 );
        reportFooterSection.setSuppress( false );
        populateCrossTab( engine, reportFooterSection, fields, theme );
      } else {

        int bodyFontSize = theme.getIntOrDefault( AdHocTheme.DEFAULT_FONT_SIZE );
        ThemeFont groupsTheme = theme.getGroups();
        HeaderSizes headerSizes = new HeaderSizes( groupsTheme.getFontSize(), bodyFontSize );

        Group g = null;
        // Adds one report group per outer group definition in order, so groups[0] becomes the
        // outermost group.
        for( int i = 0; i < groups.length; i++ ) {
          GroupData groupData = groups[i];
          Field groupField =
                           MessageResources.findField( fields, groupData, CrosstabRendererFactory.CROSSTAB_GROUPS );
          g = MessageResources.addGroup( engine, groupField, groupData, templateDataViewDefaults );
          // Group footers are kept suppressed; only group headers carry the group name and the
          // crosstab.
          g.getFooter().setSuppress( true );

          Section section = g.getHeader().getSection( 0 );
          MessageResources.applySectionStyle( section, theme );
          // Height depends on nesting depth, level i + 1, so the first group gets level 1.
          int height = headerSizes.getHeight( i + 1 );
          section.setHeight( height );
          FieldElement fieldElement =
                                    MessageResources.addGroupNameElement( g, section, groupData, groupsTheme, height );
          if( templateDataViewDefaults != null ) {
            templateDataViewDefaults.applySpecialFormat( fieldElement );
          }

          Section footerSection = g.getFooter().getSection( 0 );
          MessageResources.applySectionStyle( footerSection, theme );
          // When row sections are hidden, a 10 pixel spacer follows each group name.
          if( hideRowSections ) {
            Section spacerSection = g.getHeader().addSection();
            MessageResources.applySectionStyle( spacerSection, theme );
            spacerSection.setHeight( UnitUtils.pixelToTwips( 10 ) );
          }
        }

        // g is the last group added and is never null here because groups is non-empty; the
        // crosstab therefore repeats in each innermost group header.
        Section section = g.getHeader().addSection();
        populateCrossTab( engine, section, fields, theme );
        if( hideRowSections ) {
          Section spacerSection = g.getHeader().addSection();
          MessageResources.applySectionStyle( spacerSection, theme );
          spacerSection.setHeight( UnitUtils.pixelToTwips( 20 ) );

          // suppress the spacer after the last record
          FormulaField scriptField = engine.getFields().addFormulaField( "", "RecordNumber = RecordCount", 3 );
          spacerSection.setSuppressFormula( scriptField );
        }
      }
      return engine;
    } catch( ReportException e ) {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Creates a cross tab object and apply all the settings and styles.
   *
   * @param engine Engine to attach the cross tab
   * @param section Section to attach the cross tab
   * @param fields Fields object
   * @param theme the relevant theme to apply
   * @throws ReportException Error on creation the cross tab
   */
  private void populateCrossTab( Engine engine, @Nonnull Section section,
                                 @Nonnull Fields fields, @Nonnull AdHocTheme theme ) throws ReportException
  {
    // Can be null; it is handed to configureGroup for every column and row group.
    TemplateDataViewDefaults templateDataViewDefaults = getDataViewDefinition().getTemplateDataViewDefaults();
    MessageResources.applySectionStyle( section, theme );
    // Positioned at the top left of the section.
    CrossTab crosstab = section.addCrossTab( 0, 0, null );
    CrossTabHeaderList columns = crosstab.getColumns();
    CrossTabHeaderList rows = crosstab.getRows();
    CrossTabBody body = crosstab.getBody();

    crosstab.getOptions().setSummaryHorizontal( summaryHorizontal );

    boolean showBorder = theme.getBooleanOrDefault( CrosstabRendererFactory.BORDER_SHOW );
    int borderColor = theme.getIntOrDefault( CrosstabRendererFactory.BORDER_COLOR );

    // Builds one new grid line format per existing one, so the count matches what the crosstab
    // already has and every grid line gets the same style.
    CrossTabGridLineFormat[] cellFormats = crosstab.getCrossTabGridLineFormat();
    CrossTabGridLineFormat[] formats = new CrossTabGridLineFormat[cellFormats.length];
    for( int i = 0; i < cellFormats.length; i++ ) {
      CrossTabGridLineFormat format = new CrossTabGridLineFormat();
      // Style 1 draws the border and 0 leaves it off, depending on the theme flag.
      format.style = showBorder ? 1 : 0;
      format.color = borderColor;
      format.width = 20; // 1 point
      formats[i] = format;
    }
    crosstab.setCrossTabGridLineFormat( formats );

    // add data fields
    for( int i = 0; i < dataFields.length; i++ ) {
      DataField dataField = dataFields[i];
      Field field = MessageResources.findField( fields, dataField, CrosstabRendererFactory.CROSSTAB_DATA );
      SummaryOperation summaryOperation = dataField.getSummaryOperation();
      SummaryField summaryField = body.addSummaryField( field, summaryOperation.getSumOp() );
      summaryField.setSummaryNth( summaryOperation.getSumNth() );
      String field2nd = summaryOperation.getField2nd();
      // When a second field is given, field is replaced, and the alignment below follows the
      // second field's value type, not the measured field's.
      if( field2nd != null ) {
        field = MessageResources.findField( fields, field2nd, CrosstabRendererFactory.CROSSTAB_DATA );
        summaryField.setField2nd( field );
      }
      int valueType = field.getValueType();
      // 1 = left, 3 = right
      switch( valueType ) {
        // Value types 6 and 7 are always right aligned, whatever the summary operation.
        case 6:
        case 7:
          dataFieldAlign[i] = 3;
          break;
        default:
          // Otherwise the cell is right aligned only when the operation yields a number for this
          // type; for example, an operation that does not yield a number leaves it left aligned.
          dataFieldAlign[i] = summaryOperation.producesNumericValue( valueType ) ? 3 : 1;
          break;
      }
    }
    // calculate the column and row alignment according to the summary fields.
    boolean allLeft = true;
    boolean allRight = true;
    for( int align : dataFieldAlign ) {
      if( align != 1 ) {
        allLeft = false;
      }
      if( align != 3 ) {
        allRight = false;
      }
    }
    this.headerAlign = allLeft ? 1 : allRight ? 3 : 2;

    // transfer column options
    columns.setSuppressEmptyLines( rowOptions.isSuppressEmptyLines() );
    columns.setTotalOnStart( colOptions.isTotalOnStart() );
    columns.getGrandTotal().setSuppressTotal( colOptions.isSuppressTotal() );

    // transfer row options
    rows.setSuppressEmptyLines( colOptions.isSuppressEmptyLines() );
    rows.setTotalOnStart( rowOptions.isTotalOnStart() );
    rows.getGrandTotal().setSuppressTotal( rowOptions.isSuppressTotal() );

    // add the column groups
    ThemeFont headerTheme = CrosstabRendererFactory.getHeaderFont( theme );
    ThemeFont summaryTheme = theme.getSummary();
    for( int i = 0; i < columnGroups.length; i++ ) {
      GroupData groupData = columnGroups[i];
      Field field = MessageResources.findField( fields, groupData, CrosstabRendererFactory.CROSSTAB_COLUMNS );
      CrossTabHeader headerColumn = columns.add( field );
      MessageResources.configureGroup( engine, headerColumn.getGroup(), groupData, templateDataViewDefaults );
      applyHeaderStyle( headerColumn, headerTheme );
      FieldElement fieldElement = headerColumn.getFieldElement();
      MessageResources.applyFormat( fieldElement, null, groupData );
      // Every column group except the last is centered; the last follows headerAlign, so with
      // three groups and headerAlign 3 the alignments are 2, 2 and 3.
      int alignment = i < columnGroups.length - 1 ? 2
          : headerAlign == 2 ? 2
              : headerAlign == 3 ? 3
                  : 1;
      fieldElement.setHorAlign( alignment );
    }

    // add header for grand total for column header
    CrossTabHeader rowGrandTotal = columns.getGrandTotal();
    // The grand total header gets only the font style, without the element style that the other
    // headers receive.
    applyHeaderStyle( rowGrandTotal, headerTheme, false );

    // add the row groups
    for( GroupData groupData : rowGroups ) {
      Field field = MessageResources.findField( fields, groupData, CrosstabRendererFactory.CROSSTAB_ROWS );
      CrossTabHeader headerRow = rows.add( field );
      MessageResources.configureGroup( engine, headerRow.getGroup(), groupData, templateDataViewDefaults );
      applyHeaderStyle( headerRow, headerTheme );
      FieldElement fieldElement = headerRow.getFieldElement();
      MessageResources.applyFormat( fieldElement, null, groupData );
    }

    // add header for grand total for row header
    CrossTabHeader columnGrandTotal = rows.getGrandTotal();
    // Unlike the column grand total, this header gets the full style including the element style.
    applyHeaderStyle( columnGrandTotal, headerTheme );

    // update summary style for grand totals
    ThemeFont bodyTheme = theme.getBody();
    // The cell count covers every combination of column and row headers, including grand totals;
    // each cell holds one element per summary field.
    int cc = body.getCellCount();
    int sc = body.getSummaryFieldsCount();
    for( int i = 0; i < cc; i++ ) {
      CrossTabBodyCell bodyCell = body.getCell( i );
      // Cells in the grand total column or grand total row use the summary font, all others use
      // the body font.
      ThemeFont theFont = bodyCell.getColumn() == rowGrandTotal || bodyCell.getRow() == columnGrandTotal
          ? summaryTheme : bodyTheme;
      for( int j = 0; j < sc; j++ ) {
        FieldElement fieldElement = bodyCell.getFieldElement( j );
        MessageResources.applyFontStyle( fieldElement, theFont );
        MessageResources.applyElementStyle( (Element)fieldElement, theFont );
        // j indexes both the cell's summary elements and dataFields, matching the order in which
        // summary fields were added above.
        MessageResources.applyFormat( fieldElement, null, dataFields[j] );
        fieldElement.setVerAlign( 2 );
      }
    }
  }

  /**
   * Applies the header style and the scale group mode to the given {@link CrossTabHeader}.
   *
   * @param headerColumn the header
   * @param theme Theme
   */
  private static void applyHeaderStyle( CrossTabHeader headerColumn, @Nonnull ThemeFont theme ) {
    // Applies the full style, element style included.
    applyHeaderStyle( headerColumn, theme, true );
  }

  /**
   * Applies the header style and optionally the scale group mode to the given {@link CrossTabHeader}.
   *
   * @param headerColumn the header
   * @param theme Theme
   * @param scaleGroup the flag to set scale group mode
   */
  private static void applyHeaderStyle( CrossTabHeader headerColumn, @Nonnull ThemeFont theme,
                                        boolean scaleGroup )
  {
    // The header may have no field element, and then only the text part below is styled.
    FieldElement element = headerColumn.getFieldElement();
    if( element != null ) {
      MessageResources.applyFontStyle( element, theme );
      if( scaleGroup ) {
        MessageResources.applyElementStyle( (Element)element, theme );
      }
      element.setCanGrow( true );
      element.setVerAlign( 2 );
    }
    Text text = headerColumn.getText();
    if( text != null ) {
      // Only the first part of the first paragraph gets the font, and it is expected to be a
      // TextPart.
      TextPart part = (TextPart)text.getParagraph( 0 ).getPart( 0 );
      MessageResources.applyFontStyle( part, theme );
      if( scaleGroup ) {
        MessageResources.applyElementStyle( text, theme );
      }
      // Both the element and the text may grow and are vertically centered, matching the body
      // cells.
      text.setCanGrow( true );
      text.setVerAlign( 2 );
    }
  }
}
