package com.inet.report;
import org.jfree.data.general.Dataset;
import com.inet.report.list.FieldList;
import com.inet.report.list.HandleList;
import com.inet.report.list.ObjectList;
import java.awt.Font;
import java.awt.Rectangle;

public class Chart extends Element
{
  private boolean enabled2 = true;
  private Font labelFont;
  private Font axisFont;
  private Font fontDataTitle;
  private Font fontLabel;
  private Font fontYAxis;
  private Font fontLegend;
  private int alpha = 255;
  private int lineColor = 16711680;
  private int borderColor = 0;
  private int backgroundColor = 0;
  private int gridColor = 0;
  private int axisColor = 0;
  private int spacing = 0;
  private int pointCount = 0;
  private int dataPointLevel = 7;
  private int baseline = 0;
  private boolean dirty;
  private int chartType;
  private String title = "";
  private String subTitle = "";
  private String footNote = "";
  private String groupAxisTitle = "";
  private String footer = "";
  private String subtitle = "";
  private String footnote = "";
  private String dataAxisTitle = "";
  private String titleFontName = "";
  private String footnoteFontName = "";
  private String fontSerienTitle = "";
  private String fontName = "";
  private String yAxisFontName = "";
  private boolean autoColors = true;
  private boolean dirty2;
  FieldList dataValues;
  private transient ChartDataBuilder dataBuilder;
  SummaryField[] summaryFields;
  ObjectList groups;
  private boolean legendEnabled = true;
  private Rectangle legendBounds = null;
  private boolean sharedColor = true;
  private boolean colorByValue = false;
  private String[] categoryNames2;
  private double[][] dataValues2;
  private int plotLeft;
  private int plotTop;
  private int plotRight;
  private int plotBottom;
  private int categoryCount;
  private double categoryStep;
  private int axisBottomPos;
  private double axisMax;
  private int barStart;
  private int barWidth;
  private boolean defaultScale;
  private boolean hasData;
  private int barGap;
  private int barWidth2;
  private Engine engine;
  transient boolean enabled = true;
  private Canvas2 painter;
  private ObjectList labelList;
  private double totalScale;
  int offsetY2;
  private boolean useAdaptedLine;
  private double adaptedLineValue;

  private void applyStyleLayout()
  {
    boolean percentageStyle = false;
    // Number format 13 is noted before dispatch and set again afterwards, so it stays in effect
    // whatever a layout routine leaves behind.
    if( getNumberFormat() == 13 )
    {
      percentageStyle = true;
    }

    // These flags are cleared on every pass; only some layout routines set hasData again.
    hasData = false;
    defaultScale = false;
    // dispatch to the layout routine of the current chart style
    switch( getStyle() )
    {
      case 0 :
        layoutNormal();
        break;
      case 1 :
        layoutStacked();
        break;
      case 2 :
      case 5 :
        renderChart();
        break;
      case 3 :
        drawColumns();
        break;
      case 4 :
        layoutPercent();
        break;
      case 40 :
      case 799 :
      case 1063 :
      case 1064 :
      case 1065 :
      case 1066 :
        // These pie styles are forced vertical; the ones further down are forced horizontal.
        setHorizontal( false );
        drawPieChart();
        break;
      case 160 :
      case 1330 :
      case 1331 :
      case 1332 :
      case 1333 :
        drawXYZPoints();
        break;
      case 266 :
      case 269 :
        drawLines();
        break;
      case 267 :
      case 270 :
        drawAreas();
        break;
      case 268 :
      case 271 :
        renderStacked();
        break;
      case 532 :
        renderAreaChart();
        break;
      case 533 :
        drawStacked();
        break;
      case 534 :
        renderLineChart();
        break;
      case 535 :
        drawStacked3D();
        break;
      case 798 :
      case 800 :
      case 801 :
        setHorizontal( true );
        drawPieChart();
        break;
      case 1596 :
      case 1597 :
      case 1598 :
        draw3DRows();
        break;
      case 1862 :
        drawShadowChart();
        break;
      case 2128 :
        drawPie();
        break;
      case 2129 :
        drawStackedPie();
        break;
      case 2394 :
        drawXYPoints();
        break;
      case 2660 :
      case 2661 :
        drawBars2();
        break;
      case 5000 :
        drawPlainBars();
        break;
      case 5001 :
        draw3DColumns();
        break;
      case 5002 :
        drawBars();
        break;
      // Unknown styles are laid out like style 0.
      default :
        layoutNormal();
        break;
    }
    if( percentageStyle )
    {
      setNumberFormat( 13 );
    }
  }

  private SummaryField createYSource( Field field, int chartSourceIndex )
  {
    SummaryField source = null;
    // 3458 is the Gantt chart style
    if( getStyle() == 3458 )
    {
      boolean correctSources = true;
      // Gantt charts accept source indexes 0 to 2 only. Indexes 0 and 1 need value type 9, 10 or
      // 15, and index 2 needs value type 6.
      if( chartSourceIndex > 2 )
      {
        ReportLogger.error( "Gantt Chart cannot contain more than three value fields" );
        correctSources = false;
      }
      else
      {
        try
        {
          switch( chartSourceIndex )
          {
            case 0 :
            case 1 :
              // The non-short-circuit & means getValueType is called even when the instanceof test
              // has already failed. A ReportException from that call is caught below.
              correctSources = correctSources & (field instanceof DatabaseField || (field instanceof FormulaField) || (field instanceof SummaryField) );
              correctSources = correctSources & (field.getValueType() == 9 || field.getValueType() == 10 || field.getValueType() == 15);
              break;
            case 2 :
              correctSources = correctSources & (field instanceof DatabaseField || (field instanceof FormulaField) || (field instanceof SummaryField) );
              correctSources = correctSources & field.getValueType() == 6;
              break;
            default :
              break;
          }
        }
        catch( ReportException e )
        {
          ReportLogger.error( "Wrong type of field " + field.getName() );
          correctSources = false;
        }
      }
      if( !correctSources )
      {
        ReportLogger.error( "To create a gantt chart please define one or two \"on change of\" fields. Two value fields of type Date as start and stop date. Optionally you can use a third field with number values in the range from 0 to 1 to show progression." );
      }
      else
      {
        // A SummaryField passed in is reused and changed in place, not wrapped in a new one.
        if( field instanceof SummaryField )
        {
          source = (SummaryField)field;
        }
        else
        {
          source = new SummaryField( report );
          source.setField( field );
        }
        source.typeFlags = 2;
        source.setChartSourceIndex( chartSourceIndex );
        source.setSummaryFieldType( 3 );
      }
    }
    else if( dataValues != null && dataValues.size() > 1 && chartSourceIndex > 0 )
    {
      ReportLogger.error( "Chart cannot show several y axis source by more than one x source" );
    }
    else
    {
      boolean check = true;
      if( field instanceof SummaryField )
      {
        source = (SummaryField)field;
        check = checkSourceField( source );
      }
      else
      {
        source = new SummaryField( report );
        source.setField( field );
      }
      source.typeFlags = 2;
      source.setChartSourceIndex( chartSourceIndex );
      source.setSummaryFieldType( 3 );
      // The source has already been configured before it is dropped here, so a passed-in
      // SummaryField keeps those changes.
      if( !check )
      {
        source = null;
      }
    }
    return source;
  }

  /**
   * For a field whose value type is neither 6 nor 7, only operations 6 and 9 are allowed. Any
   * other operation is replaced by 6 on src itself. The result is false only when there is no
   * primary field; a missing second field is accepted.
   */
  private static boolean checkSourceField( SummaryField src )
  {
    Field field = src.getField();
    if( field == null )
    {
      return false;
    }
    int type = field.valueType;
    if( type != 6 && type != 7 && src.getSummaryOperation() != 6 && src.getSummaryOperation() != 9 )
    {
      ReportLogger.error( "The SummaryField " + src.getName() + " in y source of Chart has wrong SummaryOperation for one's field value type. That's why SummaryOperation changed to count." );
      src.setSummaryOperation( 6 );
    }
    field = src.getField2nd();
    if( field != null )
    {
      type = field.valueType;
      if( type != 6 && type != 7 && src.getSummaryOperation() != 6 && src.getSummaryOperation() != 9 )
      {
        ReportLogger.error( "The SummaryField " + src.getName() + " in y source of Chart has wrong SummaryOperation for one's second field value type. That's why SummaryOperation changed to count." );
        src.setSummaryOperation( 6 );
      }
    }
    return true;
  }

  private void buildChartData( final Dataset dataset ) throws Throwable
  {
    if( chartType == 44 )
    {
      if( getYAxisSourcesCount() == 0 )
      {
        return;
      }
      for( int i = 0; i < summaryFields.length; i++ )
      {
        SummaryField summaryField = getYAxisSource( i );
        int operation = summaryField.getSummaryOperation();
        if( summaryField.getField() != null )
        {
          int fieldtype = summaryField.getField().getType();
          // A source of field type 11 wraps another SummaryField. The inner field takes the outer
          // operation and replaces the outer one in summaryFields, so this change persists on
          // later calls.
          if( fieldtype == 11 )
          {
            SummaryField sourceSummaryField = ((SummaryField)summaryField.getField());
            sourceSummaryField.setSummaryOperation( operation );
            summaryFields[i] = sourceSummaryField;
          }
        }
      }
    }

    // Auto layout is switched off while data is collected and restored when collection ends.
    boolean autoLayout = report.autoLayout;
    report.autoLayout = false;
    int index = 0;
    int groupStart = 0;
    int groupEnd = 0;
    if( enabled )
    {
      // An enabled chart covers every group row. With no groups, groupEnd is -1, and the checks on
      // groupEnd below then skip data collection.
      groupStart = 0;
      groupEnd = report.getGroupCount() - 1;
    }
    else
    {
      final Section section = (Section)getParent();

      final Area area = (Area)section.getParent();
      Group group = area.findGroup();
      // Outside section type 32, the range runs from the current row forward. It stops just before
      // the next row whose group level is nonzero and no deeper than this chart's group. For
      // example, current row 5 with row 8 at such a level gives 5..7. On the last row the loop
      // does not run and the range stays the single current row.
      if( section.type != 32 )
      {
        groupStart = report.getGroupTracker().getCurrentRow();
        groupEnd = groupStart;

        final int maxGroupIndex = ChartDataBuilder.indexOfGroup( group, report.groupsA );
        for( int i = groupStart + 1; i < report.getGroupCount(); i++ )
        {
          if( report.getGroupTracker().getGroupLevel( i ) != 0 && report.getGroupTracker().getGroupLevel( i ) <= maxGroupIndex )
          {
            groupEnd = i - 1;
            break;
          }
          else if( i == report.getGroupCount() - 1 )
          {
            groupEnd = report.getGroupCount() - 1;
          }
        }
      }
      else
      {
        groupStart = report.getGroupTracker().getCurrentRow();
        groupEnd = groupStart;

        final int maxGroupIndex = ChartDataBuilder.indexOfGroup( group, report.groupsA );

        byte val = report.getGroupTracker().getGroupLevel( report.getGroupTracker().getCurrentRow() );
        if( val == 0 || val > maxGroupIndex )
        {
          for( int i = groupEnd - 1; i >= 0; i-- )
          {
            if( report.getGroupTracker().getGroupLevel( i ) != 0 && report.getGroupTracker().getGroupLevel( i ) <= maxGroupIndex )
            {
              groupStart = i;
              break;
            }
            else if( i == 0 )
            {
              groupStart = 0;
            }
          }
        }
      }
    }
    if( chartType == 44 )
    {
      // The cursor is rewound to 0 for summary collection and returned to its saved position after
      // the chart data is built. For chartType 43 the position is saved but not rewound.
      if( engine.dataCursor != null )
      {
        index = engine.dataCursor.getPosition();
        engine.dataCursor.setPosition( 0 );
      }
      if( dataValues != null && hasSecondGroup() )
      {
        setIsDoubleGroup( true );
      }
      dataBuilder = new ChartDataBuilder( this, engine.dataCursor, dataset );
      if( summaryFields != null && summaryFields.length != 0 && groupEnd >= 0 )
      {
        dataBuilder.collectSummaryData( groupStart, groupEnd );
      }
      else
      {
        ReportLogger.error( "Fields for x-axis are nor defined" );
        dataBuilder.valueLists = new HandleList( dataValues.size() );
        // These empty arrays keep the layout routines from meeting null data; they return early on
        // zero-length data instead.
        if( categoryNames2 == null )
        {
          categoryNames2 = new String[0];
        }
        if( dataValues2 == null )
        {
          dataValues2 = new double[0][0];
        }
      }
    }
    else if( chartType == 43 )
    {
      index = engine.dataCursor.getPosition();

      dataBuilder = new ChartDataBuilder( this, engine.dataCursor, dataset );

      if( dataValues == null || dataValues.isEmpty() || groupEnd < 0 )
      {
        ReportLogger.error( "Fields for x-axis are nor defined" );
        dataBuilder.valueLists = new HandleList();
        if( categoryNames2 == null )
        {
          categoryNames2 = new String[0];
        }
        if( dataValues2 == null )
        {
          dataValues2 = new double[0][0];
        }
      }
      else
      {
        dataBuilder.collectGroupData( groupStart, groupEnd );
      }
    }
    else if( chartType != 0 )
    {
      // Only types 44 and 43 build data; type 0 builds nothing, and any other type fails here.
      throw ReportExceptionFactory.createReportException( engine, "UnknownChart", Integer.toString( chartType ) );
    }
    if( engine.dataCursor != null )
    {
      engine.dataCursor.setPosition( index );
    }
    report.autoLayout = autoLayout;
    updateColorKeys();

    if( colorByValue )
    {
      computeColors( getDataValues() );
    }
  }

  private void layoutNormal()
  {
    try
    {
      // The legend is drawn once with true before computeBounds and once with false after the
      // bars. Clearing legendBounds keeps a legend area from an earlier pass out of the bounds
      // when no legend is shown.
      if( getShowLegend() && isNewStyle() && dataValues2 != null )
      {
        if( hasSecondGroup() && (dataValues2.length > 1 || (dataValues2.length == 1 && !sharedColor) ) )
        {
          setIsDoubleGroup( true );
          drawLegend( true );
        }
        else if( dataValues2.length == 1 )
        {
          drawLegend( true );
        }
        else
        {
          drawSummaryLegend( false, true );
        }
      }
      else
      {
        legendBounds = null;
      }

      computeBounds();

      drawBackground();
      // With no series or no values only the background is drawn.
      if( dataValues2 == null )
      {
        return;
      }
      if( dataValues2.length == 0 )
      {
        return;
      }
      if( dataValues2[0].length == 0 )
      {
        return;
      }

      // The category count comes from the names, but the bar loop below runs over the value
      // columns.
      categoryCount = categoryNames2.length;
      if( categoryCount <= 0 )
      {
        return;
      }

      drawCategoryGridlines();

      double scale = 0;
      // An adapted line with a positive value replaces the computed scale with an axis step.
      if( useAdaptedLine && adaptedLineValue > 0 )
      {
        scale = computeAxisStep( 0, dataValues2.length, 1, dataValues2[0].length );
      }
      else
      {
        scale = computeScale( 0, dataValues2.length, 1, dataValues2[0].length );
      }

      computeGridLines();
      drawValueAxisLabels( scale, axisBottomPos, axisMax );

      double setcount = dataValues2.length;
      // Bars take 80% of the category step, and the gaps between and around them are a quarter bar
      // each. With step 100 and 3 series this gives 80 / (3 + 4/4) = 20 pixels. A single series
      // gets the whole 80 instead.
      barWidth = (int)((categoryStep * 0.8) / (setcount + ((setcount + 1.0) / 4.0)));
      if( setcount == 1 )
      {
        barWidth = (int)(categoryStep * 0.8);
      }
      // This centres the bars and their inner gaps in the step. With step 100, 3 series and width
      // 20 the offset is (100 - (3 + 0.5) * 20) / 2 = 15. With one series of width 80 it is (100 -
      // 80) / 2 = 10.
      int offset = (int)((categoryStep - (setcount + ((setcount - 1.0) / 4.0)) * barWidth) / 2.0);
      // The first bar starts at the left or top edge of the plot, or at the right or bottom edge
      // when groups are reversed.
      if( !getHorizontal() )
      {
        if( getGroupInReverseOrder() )
        {
          barStart = plotRight + offset;
        }
        else
        {
          barStart = plotLeft + offset;
        }
      }
      else
      {
        if( getGroupInReverseOrder() )
        {
          barStart = plotBottom + offset;
        }
        else
        {
          barStart = plotTop + offset;
        }
      }

      for( int category = 0; category < dataValues2[0].length; category++ )
      {
        for( int set = 0; set < dataValues2.length; set++ )
        {
          // A single series is coloured per category, except in a double group with unshared
          // colours, where every bar uses colour 0. Reversed order passes category 0 as -1,
          // category 1 as -2, and so on.
          if( dataValues2.length == 1 )
          {
            if( getIsDoubleGroup() && !sharedColor )
            {
              if( getGroupInReverseOrder() )
              {
                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale,
                         -(category + 1), set, 0 );
              }
              else
              {
                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale,
                         category, set, 0 );
              }
            }
            else
            {
              if( getGroupInReverseOrder() )
              {
                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale,
                         -(category + 1), set, category );
              }
              else
              {
                drawBar( dataValues2[set][category], dataValues2[set][category], 0.0D, scale, category, set,
                         category );
              }
            }
          }
          else
          {
            // Several series use the list-taking drawBar with a fresh list for each bar.
            if( getGroupInReverseOrder() )
            {
              drawBar( new ObjectList(), dataValues2[set][category], dataValues2[set][category], scale,
                       -(category + 1), set );
            }
            else
            {
              drawBar( new ObjectList(), dataValues2[set][category], dataValues2[set][category], scale, category, set );
            }
          }
        }
      }

      if( getHorizontal() )
      {
        drawCategoryLabels( categoryCount, categoryStep, plotLeft, plotTop );
      }
      else
      {
        drawGroupLabels( categoryCount, categoryStep, plotLeft, plotBottom );
      }

      if( hasSecondGroup() && dataValues2.length > 1 )
      {
        setIsDoubleGroup( true );
        drawLegend( false );
      }
      else if( dataValues2.length == 1 )
      {
        drawLegend( false );
      }
      else
      {
        drawSummaryLegend( false, false );
      }

      finishChart();
    }
    catch( Throwable e )
    {
      // Errors are logged and not rethrown, so a partly drawn chart can remain.
      ReportLogger.printStackTrace( e );
    }
  }

  private void layoutStacked()
  {
    try
    {
      // A single series has nothing to stack. It is drawn as style 0, and the style is restored
      // afterwards.
      if( dataValues2.length == 1 )
      {
        int oldStyle = getStyle();
        setChartStyle( 0 );
        layoutNormal();
        setChartStyle( oldStyle );
        return;
      }

      if( getShowLegend() && isNewStyle() && dataValues2 != null )
      {
        if( hasSecondGroup() )
        {
          drawLegend( true );
        }
        else
        {
          drawSummaryLegend( false, true );
        }
      }
      else
      {
        legendBounds = null;
      }

      computeBounds();

      drawBackground();
      if( dataValues2 == null )
      {
        return;
      }
      if( dataValues2.length == 0 )
      {
        return;
      }
      if( dataValues2[0].length == 0 )
      {
        return;
      }

      categoryCount = categoryNames2.length;
      if( categoryCount <= 0 )
      {
        return;
      }

      drawCategoryGridlines();

      hasData = true;
      double scale = 0;
      if( useAdaptedLine && adaptedLineValue > 0 )
      {
        scale = computeAxisStep( 0, dataValues2.length, 1, dataValues2[0].length );
      }
      else
      {
        scale = computeScale( 0, dataValues2.length, 1, dataValues2[0].length );
      }

      computeGridLines();
      drawValueAxisLabels( scale, axisBottomPos, axisMax );

      labelList = new ObjectList();

      computeBarWidth();

      double[] val = new double[dataValues2[0].length];

      // draw the full stack height first
      for( int category = 0; category < dataValues2[0].length; category++ )
      {
        val[category] = 0;
        for( int set = 0; set < dataValues2.length; set++ )
        {
          val[category] += dataValues2[set][category];
        }
        if( dataValues2.length == 1 )
        {
          drawBar( val[category], val[category], 0.0D, scale, category, 0, category );
        }
        else
        {
          drawBar( val[category], dataValues2[dataValues2.length - 1][category], 0.0D, scale, category,
                   dataValues2.length - 1, dataValues2.length - 1 );
        }
      }

      // then the lower parts of the stack on top of it
      for( int set = dataValues2.length - 1; set > 0; set-- )
      {
        for( int category = 0; category < dataValues2[0].length; category++ )
        {
          val[category] -= dataValues2[set][category];
          drawBar( val[category], dataValues2[set - 1][category], 0.0D, scale, category, set - 1, set - 1 );
        }
      }

      // the label list holds triples of text, x and y
      for( int i = 0; i < labelList.size(); i += 3 )
      {
        painter.drawString(
            (String)labelList.get( i ),
            ((Number)labelList.get( i + 1 )).intValue(),
            ((Number)labelList.get( i + 2 )).intValue() );
      }

      if( getHorizontal() )
      {
        drawCategoryLabels( categoryCount, categoryStep, plotLeft, plotTop );
      }
      else
      {
        drawGroupLabels( categoryCount, categoryStep, plotLeft, plotBottom );
      }

      if( hasSecondGroup() )
      {
        drawLegend( false );
      }
      else
      {
        drawSummaryLegend( false, false );
      }

      finishChart();
    }
    catch( Throwable e )
    {
      ReportLogger.printStackTrace( e );
    }
  }

  private void layoutPercent()
  {
    try
    {
      if( dataValues2 == null )
      {
        return;
      }
      if( dataValues2.length == 0 )
      {
        return;
      }
      if( dataValues2[0].length == 0 )
      {
        return;
      }

      categoryCount = categoryNames2.length;
      if( categoryCount <= 0 )
      {
        return;
      }

      labelList = new ObjectList();

      // A single series is drawn as columns under style 3, and the old style is restored
      // afterwards.
      if( dataValues2.length == 1 )
      {
        int oldStyle = getStyle();
        setChartStyle( 3 );
        drawColumns();
        setChartStyle( oldStyle );
        return;
      }

      if( getShowLegend() && isNewStyle() && dataValues2 != null )
      {
        if( hasSecondGroup() )
        {
          drawLegend( true );
        }
        else if( dataValues2.length == 1 )
        {
          drawLegend( true );
        }
        else
        {
          drawSummaryLegend( false, true );
        }
      }

      computeBounds();

      // The depth offsets for walls and 3D gridlines are three bar gaps and three bar widths.
      int scaleX = 3 * barWidth2;
      int scaleY = 3 * barGap;
      drawWalls( scaleY, scaleX );

      drawCategoryGridlines3D( scaleY, scaleX );

      hasData = true;
      double scale = 0;
      if( useAdaptedLine && adaptedLineValue > 0 )
      {
        scale = computeAxisStep( 0, dataValues2.length, 1, dataValues2[0].length );
      }
      else
      {
        scale = computeScale( 0, dataValues2.length, 1, dataValues2[0].length );
      }

      drawValueGridlines3D( scaleY, scaleX );
      drawValueAxisLabels( scale, axisBottomPos, axisMax );

      computeBarWidth();

      // Horizontal charts process categories from last to first.
      if( getHorizontal() )
      {
        for( int category = dataValues2[0].length - 1; category >= 0; category-- )
        {
          addSeriesValues( category, scale, scaleY, scaleX );
        }
      }
      else
      {
        for( int category = 0; category < dataValues2[0].length; category++ )
        {
          addSeriesValues( category, scale, scaleY, scaleX );
        }
      }

      // the label list holds triples of text, x and y
      for( int i = 0; i < labelList.size(); i += 3 )
      {
        painter.drawString(
            (String)labelList.get( i ),
            ((Number)labelList.get( i + 1 )).intValue(),
            ((Number)labelList.get( i + 2 )).intValue() );
      }

      if( getHorizontal() )
      {
        drawCategoryLabels( categoryCount, categoryStep, plotLeft, plotTop );
      }
      else
      {
        drawGroupLabels( categoryCount, categoryStep, plotLeft, plotBottom );
      }

      if( hasSecondGroup() )
      {
        drawLegend( false );
      }
      else if( dataValues2.length == 1 )
      {
        drawLegend( false );
      }
      else
      {
        drawSummaryLegend( false, false );
      }

      finishChart();
    }
    catch( Throwable e )
    {
      ReportLogger.printStackTrace( e );
    }
  }

  private void addSeriesValues( int category, double scale, int scaleY, int scaleX )
  {
    int sum = 0;
    for( int set = 0; set < dataValues2.length; set++ )
    {
      sum += dataValues2[set][category];
    }

    if( dataValues2.length == 1 )
    {
      drawBar( sum, sum, 0.0D, scale, category, 0, category );
    }
    else
    {
      drawBar( sum, dataValues2[dataValues2.length - 1][category], 0.0D, scale, category,
               dataValues2.length - 1, dataValues2.length - 1 );
    }

    // With a descending data axis, top faces are drawn for both the first and the last series.
    // Otherwise only the last series gets one.
    if( getDescendingDataAxis() )
    {
      drawBarTop( category, scaleY, scaleX, 0, true );
      drawBarTop( category, scaleY, scaleX, dataValues2.length - 1, false );
    }
    else
    {
      drawBarTop( category, scaleY, scaleX, dataValues2.length - 1, true );
    }

    // This peels the stack from the top down like layoutStacked. After each lower segment is
    // drawn, its top face is drawn so it sits above the segment just painted.
    for( int set = dataValues2.length - 1; set > 0; set-- )
    {
      sum -= dataValues2[set][category];

      drawBar( sum, dataValues2[set - 1][category], 0.0D, scale, category, set - 1, set - 1 );

      drawBarTop( category, scaleY, scaleX, set - 1, false );
    }
  }

}
