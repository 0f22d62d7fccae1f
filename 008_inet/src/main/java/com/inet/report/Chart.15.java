package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.list.FieldList;
import com.inet.report.pool.FontMetrics3;
import com.inet.report.pool.FontPool;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

/**
 * Chart report element.
 */

public class Chart extends Element implements HyperlinkProperties {

    private boolean autoLayout = true;

    private boolean layoutChanged;

    private int chartIndex = 0;

    private int chartType;

    private String title = ""; // the title of the chart

    FieldList seriesList;

    private transient ChartDataBuilder chartData;

    SummaryField[] summaryFields;

    private String[] legendValues; // contains the legend text for detail series
    private java.awt.Rectangle legendBounds = null;

    // positions of the legend
    private int legendX, legendY, legendWidth;

    private int chartHeight, legendColumns, legendRows;

    private boolean useDoubleGroupMultiColors = true;

    int layoutSetting;

    int scaleSetting;

    int formatSetting;

    private String[] categories;

    private double[][] values;

    private void drawLegend2( boolean measureOnly ) {
        if( !getShowLegend() ) {
            return;
        }

        try {

            // set this component's font to allow bounds-checking
            String fontName = "SansSerif";

            if( fontForKey( 445 ) != null ) {
                fontName = fontForKey( 445 ).getName();
            } else if( getFontXAxis2().trim().length() != 0 ) {
                fontName = getFontXAxis2().trim();
            }
            // The size is a twentieth-eighth of the area height, clamped to 120..210; e.g. an area
            // height of 4200 gives 150, and 2800 gives 100, raised to 120.
            int fontSize = areaHeight / 28;
            if( fontSize > 210 ) {
                fontSize = 210;
            }
            if( fontSize < 120 ) {
                fontSize = 120;
            }
            Font f = engine.engineState.loadFont( fontName, Font.PLAIN, fontSize );
            canvas.setFont( f );
            FontMetrics fm = canvas.getFontMetrics();
            int textLineHeight = fm.getHeight();

            int textHeight = fm.getAscent();

            // draw the legend
            FontMetrics fm2 = getLegendFontMetrics( fontSize );
            canvas.setColor( Color.black );

            int maxWidth = 0, curWidth;

            int seriesCount = values.length;
            String[] seriesNames = getLegendLabels();

            if( seriesNames == null ) {
                return;
            }

            for( int i = 0; i < seriesNames.length; i++ ) {
                // Each width includes one line height for the symbol, so the column pitch used
                // below only adds the gaps.
                curWidth = fm2.stringWidth( seriesNames[i] ) + textLineHeight;

                if( maxWidth < curWidth ) {
                    maxWidth = curWidth;
                }
            }
            // Legend fields must be laid out before the offset shift below; layoutLegendBox
            // recomputes legendX and legendY on every call, so the shift never accumulates.
            layoutLegendBox( textLineHeight, maxWidth, seriesCount, false, measureOnly );
            if( measureOnly ) {
                return;
            }
            legendX += offsetX;
            legendY += offsetY;
            // Now draw the actual legend elements...
            int k = 0;

            for( int i = 0; i < legendRows; i++ ) {
                for( int j = 0; j < legendColumns; j++ ) {
                    canvas.setColor( getSeriesColor( k ) );

                    if( getUseBlackWhite() && k == 0 && ( getStyle() == 266 || getStyle() == 269 ) ) {
                        canvas.setColor( Color.black );
                    }
                    ChartHelper.drawSymbolAt( canvas, getMarkerShape(), legendX, legendY, textLineHeight, j, 3, i, maxWidth );

                    canvas.setColor( Color.black );
                    // With a line height of 20 and maxWidth of 100, the text of column 1 starts at
                    // legendX + 60 + 1 * (100 + 80) = legendX + 240.
                    canvas.drawText( seriesNames[k], legendX + 3 * textLineHeight + j * ( maxWidth + 4 * textLineHeight ), legendY + i * textLineHeight + textHeight + 15 );
                    // Rows come from layoutLegendBox as count divided by columns, rounded up, so
                    // this break ends the partly filled last row.
                    if( k++ == seriesCount - 1 ) {
                        break;
                    }
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Draws the legend of a chart whose series are summary fields.
     */
    private void drawSummaryLegend( boolean isDualChartAxis, boolean measureOnly ) {
        if( !getShowLegend() ) {
            return;
        }

        // seriesList must be non-null here; only getLegendLabels checks it for null.
        Field firstField = null;

        // get the first field of the series list
        if( !seriesList.isEmpty() ) {
            firstField = seriesList.get( 0 );
        }

        try {
            int fontSize = areaHeight / 28;
            if( fontSize > 210 ) {
                fontSize = 210;
            }
            if( fontSize < 120 ) {
                fontSize = 120;
            }

            FontMetrics fm = getLegendFontMetrics( fontSize );
            int textLineHeight = fm.getHeight();
            int textHeight = fm.getAscent();

            canvas.setColor( Color.black );

            int seriesCount;
            // On a dual axis, values holds two rows per legend entry, or four for style 2661; e.g.
            // six rows give three entries, or one entry with style 2661.
            if( isDualChartAxis ) {
                if( getStyle() == 2661 ) {
                    seriesCount = values.length / 4;
                } else {
                    seriesCount = values.length / 2;
                }
            } else {
                seriesCount = values.length;
            }
            int maxWidth = 0, curWidth;

            // make sure we have summary field names to draw
            if( chartType == 0 ) {
                // Without legend texts, entries are numbered from 1; e.g. three rows give "1",
                // "2", "3". The array is kept in legendValues for later calls.
                if( legendValues == null ) {
                    legendValues = new String[values.length];
                    for( int i = 0; i < legendValues.length; i++ ) {
                        legendValues[i] = String.valueOf( i + 1 );
                    }
                }
            } else {
                // With no summary fields, one is built from the first series entry and stored;
                // with an empty series list no legend is drawn.
                if( summaryFields == null ) {
                    if( firstField == null ) {
                        return;
                    }
                    summaryFields = new SummaryField[1];
                    summaryFields[0] = new SummaryField( engine.engineState );
                    summaryFields[0].setField( firstField );
                    summaryFields[0].setSummaryFieldType( 3 );
                    if( summaryFields[0].getField().shortName == null ) {
                        summaryFields[0].getField().shortName = "null";
                    }
                }
            }

            String[] seriesNames = getLegendTexts( isDualChartAxis );
            for( int i = 0; i < seriesNames.length; i++ ) {
                // Unlike drawLegend2, widths here exclude the symbol, so the pitch at the drawText
                // call adds two line heights.
                curWidth = fm.stringWidth( seriesNames[i] );

                if( maxWidth < curWidth ) {
                    maxWidth = curWidth;
                }
            }

            layoutLegendBox( textLineHeight, maxWidth, seriesCount, true, measureOnly );
            if( measureOnly ) {
                return;
            }

            legendX += offsetX;
            legendY += offsetY;
            // Now draw the actual legend elements...
            int k = 0;
            if( chartType != 0 ) {
                if( !isDualChartAxis && chartType == 43 ) {
                    seriesCount = 2;
                }
            }
            for( int i = 0; i < legendRows; i++ ) {
                for( int j = 0; j < legendColumns; j++ ) {
                    canvas.setColor( getSeriesColor( k ) );
                    ChartHelper.drawSymbolAt( canvas, getMarkerShape(), legendX, legendY, textLineHeight, j, 2, i, maxWidth );

                    canvas.setColor( Color.black );
                    canvas.drawText( seriesNames[k], legendX + 2 * textLineHeight + j * ( maxWidth + 2 * textLineHeight ), legendY + i * textLineHeight + textHeight + 15 );
                    if( k++ == seriesCount - 1 ) {
                        break;
                    }
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    private FontMetrics layoutLegend() {
        // With multiple groups, the first-value-only shortcut for operation 20 in the row totals
        // is not used.
        boolean forceWideBoxs = false;
        if( getShowLegend() && hasMultipleGroups() ) {
            forceWideBoxs = true;
        }
        FontMetrics fm;
        if( getShowLegend() ) {
            // The size is a fortieth of the smaller area side, clamped to 120..210; e.g. 6000 x
            // 4000 gives 100, raised to 120.
            int legendFontSize = Math.min( areaHeight, areaWidth ) / 40;

            // check default size
            if( legendFontSize > 210 ) {
                legendFontSize = 210;
            }
            if( legendFontSize < 120 ) {
                legendFontSize = 120;
            }

            // set font to saved one
            String fontName = "SansSerif";
            if( fontForKey( 445 ) != null ) {
                fontName = fontForKey( 445 ).getName();
            }
            final Font f = engine.engineState.loadFont( fontName, Font.PLAIN, legendFontSize );
            canvas.setFont( f );

            fm = canvas.getFontMetrics();
            // The canvas metrics are kept as a fallback for when the legend metrics report a zero
            // line height.
            FontMetrics legendfm = fm;
            int textLineHeight = fm.getHeight();
            // use a font metrics matched to a legend font if valid
            fm = getLegendFontMetrics( legendFontSize );
            int legendLineHeight = fm.getHeight();
            if( legendLineHeight > 0 ) {
                textLineHeight = legendLineHeight;
            }
            // The width starts at the total text, so that row fits even when every label is
            // shorter.
            int maxWidth = fm.stringWidth( engine.getMsg( "LegendTotalText" ) ), curWidth;
            // Labels are built once and kept in the labels field; later calls reuse them. Building
            // them may also replace categories.
            if( labels == null ) {
                labels = buildLegendTotals();
            }
            for( int i = 0; i < labels.length; i++ ) {
                curWidth = fm.stringWidth( labels[i] );
                if( maxWidth < curWidth ) {
                    maxWidth = curWidth;
                }
            }

            if( getPieLegend() == 1 || getPieLegend() == 2 ) {
                double maxWidthValue = 0;

                for( int j = 0; j < values.length; j++ ) {
                    // The compound assignment casts each partial sum back to int, so fractions are
                    // dropped at every step; e.g. 1.6 + 1.6 gives 2, not 3.
                    int rowTotal = 0;
                    // All rows are taken to be as long as the first.
                    for( int k = 0; k < values[0].length; k++ ) {
                        rowTotal += values[j][k];
                        // summary operation 20: only the first value of a row is counted
                        if( summaryFields != null && !forceWideBoxs && summaryFields[j].getSummaryOperation() == 20 ) {
                            break;
                        }
                    }
                    if( rowTotal > maxWidthValue ) {
                        maxWidthValue = rowTotal;
                    }
                }
                // The long division leaves a whole number, printed as a double; e.g. 1234.567
                // becomes 123457 / 100 = 1234, shown as "1234.0".
                maxWidth += fm.stringWidth( Double.toString( Math.round( maxWidthValue * 100.0 ) / 100L ) ); // rounding
                maxWidth += fm.stringWidth( "1    " );
                if( getPieLegend() == 2 ) {
                    maxWidth += fm.stringWidth( "  " );
                }
            }
            // Modes 0 and 2 reserve room for a percentage of up to "100.0%".
            if( ( getPieLegend() == 0 || getPieLegend() == 2 ) ) {

                maxWidth += fm.stringWidth( "  100.0%" );
            }

            // A single series gives one entry per category, otherwise one per series. Every mode
            // but 3 reserves one extra entry, which the total text width at the start of the
            // method covers.
            if( values.length == 1 ) {
                if( getPieLegend() == 3 ) {
                    layoutLegendBox( textLineHeight, maxWidth, categories.length, false, false );
                } else {
                    layoutLegendBox( textLineHeight, maxWidth, categories.length + 1, false, false );
                }
            } else {
                if( getPieLegend() == 3 ) {
                    layoutLegendBox( textLineHeight, maxWidth, values.length, false, false );
                } else {
                    layoutLegendBox( textLineHeight, maxWidth, values.length + 1, false, false );
                }
            }
            legendBounds = new java.awt.Rectangle( legendX + getPointSize() + offsetX, legendY + getBarWidth() + offsetY, legendWidth, chartHeight + 30 );
            if( legendLineHeight > 0 ) {
                return fm;
            } else {
                // use initial fm
                return legendfm;
            }
        } else {
            return null;
        }
    }

    private String[] collectGroupLabels() {
        String[] labels = null;
        if( hasMultipleGroups() && getStyle() != 1862 && getStyle() != 2394 ) {
            if( !getIsDoubleGroup() && !enabled &&
                    ( getStyle() == 266 || getStyle() == 269 || getStyle() == 267 || getStyle() == 270
                            || getStyle() == 268 || getStyle() == 271 || getStyle() == 532
                            || getStyle() == 533 || getStyle() == 534 || getStyle() == 535
                            || getStyle() == 2128 || getStyle() == 2129 ) ) {
                if( enabled ) {
                    labels = new String[1];
                    labels[0] = seriesList.get( 0 ).getField().name;
                }
            } else {
                Object[] labels2;
                if( chartData.groupValues.size() > 1 ) {
                    labels2 = ( (ObjectList)chartData.groupValues.get( 0 ) ).toArray();
                } else {
                    labels2 = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
                }
                // customIndex is always the negation of standardIndex; chart indexes 0 to 5 count
                // as standard.
                boolean customIndex = chartIndex != 0 && chartIndex != 3 && chartIndex != 1 && chartIndex != 4 && chartIndex != 2 && chartIndex != 5;
                boolean standardIndex = chartIndex == 0 || chartIndex == 3 || chartIndex == 1 || chartIndex == 4 || chartIndex == 2 || chartIndex == 5;
                // The later assignments override this one, so the order of these checks decides
                // which group supplies the labels.
                if( getIsDoubleGroup() && chartData.groupValues.size() > 1 && standardIndex && !useDoubleGroupMultiColors ) {
                    labels2 = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
                }
                if( getIsDoubleGroup() && chartData.groupValues.size() > 1 && ( ( (ObjectList)chartData.groupValues.get( 1 ) ).size() > 1 || customIndex ) ) {
                    labels2 = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
                } else {
                    if( !getIsDoubleGroup() && chartData.groupValues.size() > 1 ) {
                        labels2 = ( (ObjectList)chartData.groupValues.get( 0 ) ).toArray();
                    }
                }
                labels = new String[labels2.length];
                // Copying into a String array needs every group value to be a String, otherwise
                // arraycopy throws ArrayStoreException.
                System.arraycopy( labels2, 0, labels, 0, labels2.length );
            }
        } else {// use the default labels if there is no second group field
            // Returns the categories array itself, so changes to the result also change
            // categories.
            labels = categories;
        }
        return labels;
    }

    private String[] getLegendLabels() {
        String[] seriesNames = null;

        if( chartType == 0 ) {
            // Returns null when legend texts are missing or do not match the row count;
            // drawLegend2 then draws no legend.
            if( ( legendValues != null ) && ( legendValues.length == values.length ) ) {
                seriesNames = legendValues;
            }
        } else {
            if( summaryFields == null ) {
                if( seriesList != null ) {
                    // Summary fields built here are used for this call only and are not stored,
                    // unlike those in drawSummaryLegend.
                    SummaryField[] localFields = new SummaryField[seriesList.size()];
                    for( int i = 0; i < seriesList.size(); i++ ) {
                        localFields[i] = new SummaryField( engine.engineState );
                        localFields[i].setField( seriesList.get( i ) );
                        localFields[i].setSummaryFieldType( 3 );
                    }
                    seriesNames = ChartHelper.describeFields( localFields );
                }
            } else {
                seriesNames = ChartHelper.describeFields( summaryFields );
            }
        }

        return seriesNames;
    }

    private String[] getLegendTexts( boolean isDualChartAxis ) {
        final StringList list = new StringList();

        Field tmpField = null;

        // get the first field of the series list
        if( !seriesList.isEmpty() ) {
            tmpField = seriesList.get( 0 );
        }

        if( chartType == 0 ) {
            if( isDualChartAxis == false ) {
                // Returns legendValues itself, not a copy; drawSummaryLegend fills it for
                // chartType 0 before calling.
                return legendValues;
            }
            list.addElement( ChartHelper.getOperationPrefix( 0 ) + legendValues[0] );
        } else {
            if( isDualChartAxis == false ) {
                if( chartType == 43 ) {
                    // For chartType 43, the first series entry must be a SummaryField, or this
                    // cast throws ClassCastException.
                    list.addElement( ChartHelper.describeField( (SummaryField)tmpField, chartType ) );
                } else {
                    for( int i = 0; i < summaryFields.length; i++ ) {
                        list.addElement( ChartHelper.describeField( summaryFields[i], chartType ) );
                    }
                }
            } else {
                list.addElement( ChartHelper.describeField( summaryFields[0], chartType ) );
            }
        }
        return list.toArray();
    }

    private String[] buildLegendTotals() {
        StringList list = new StringList();
        String[] categories2 = null;
        // With multiple groups, categories is replaced by the group values: group 1 for a double
        // group, otherwise group 0.
        if( hasMultipleGroups() ) {
            Object[] categoriesObjectArray = ( (ObjectList)chartData.groupValues.get( 1 ) ).toArray();
            if( getIsDoubleGroup() == false ) {
                categoriesObjectArray = ( (ObjectList)chartData.groupValues.get( 0 ) ).toArray();
            }
            categories2 = new String[categoriesObjectArray.length];
            System.arraycopy( categoriesObjectArray, 0, categories2, 0, categoriesObjectArray.length );

            categories = categories2;
        }
        if( chartType == 0 ) {
            return legendValues;
        }
        if( values.length == 1 ) {
            return categories;
        }
        if( summaryFields == null || seriesList.size() > 1 ) {
            return categories;
        }
        for( int i = 0; i < summaryFields.length; i++ ) {
            String postfix = "";
            // A label reads as the optional "% of ", then the operation prefix, then the field
            // name; fields of type 13 get an "@" before the name.
            if( summaryFields[i].getShowPercentVal() ) {
                postfix = "% of ";
            }
            postfix += ChartHelper.getOperationPrefix( summaryFields[i].getSummaryOperation() );

            if( summaryFields[i].getField() == null ) {
                list.addElement( postfix + summaryFields[i].shortName );
            } else if( summaryFields[i].getField().type == 13 ) {
                list.addElement( postfix + "@" + summaryFields[i].getField().shortName );
            } else {
                list.addElement( postfix + summaryFields[i].getField().shortName );
            }
        }
        return list.toArray();
    }

    String[] getSummaryLabels()
    {
       String[] slabels;
        if( chartType == 43 )
        {
            SummaryField[] sList = new SummaryField[1];
            sList[0] = (SummaryField)seriesList.get( 0 );
            slabels = ChartHelper.describeFieldList( sList );
        }
        else
        {
            slabels = ChartHelper.describeFieldList( summaryFields );
        }
        return slabels;
    }

    /**
     * Layout and draw the the chart's legend.
     */
    private void layoutLegendBox( int textLineHeight, int maxWidth, int legendElements, boolean rightAlign, boolean measureOnly ) {
        // start with this component's wanted layout
        if( ( getLegendPosition() == 1 || getLegendPosition() == 2 ) && ChartHelper.isDateOnlyCode( getStyle() ) == false ) {
            if( getStyle() == 1862 || getStyle() == 2394 ) {
                // Columns are the area width divided by one column's width; e.g. width 1000,
                // maxWidth 100 and line height 20 give 1000 / 180 = 5 columns, so 12 entries need
                // 3 rows.
                legendColumns = areaWidth / ( maxWidth + 1 * textLineHeight + 75 );
            } else {
                legendColumns = areaWidth / ( maxWidth + 4 * textLineHeight );
            }
            if( legendColumns > legendElements ) {
                legendColumns = legendElements;
            }
            // A legend wider than the area gives zero columns; one column avoids a division by
            // zero in the row count.
            if( legendColumns == 0 ) {
                legendColumns = 1;
            }

            legendRows = legendElements / legendColumns;
            if( ( legendElements % legendColumns ) > 0 ) {
                legendRows += 1;
            }
            if( getStyle() == 1862 || getStyle() == 2394 ) {
                rightAlign = true;
                if( chartType == 0 ) {
                    legendWidth = legendColumns * ( maxWidth + 3 * textLineHeight );
                } else {
                    legendWidth = legendColumns * ( maxWidth + 2 * textLineHeight );
                }
            } else {
                legendWidth = legendColumns * ( maxWidth + 3 * textLineHeight );
            }
            if( rightAlign ) {
                legendWidth = legendColumns * ( maxWidth + 2 * textLineHeight + 1 * textLineHeight );
            }
            // The box height is the row count times the line height, plus a fixed 45.
            chartHeight = legendRows * textLineHeight + 45;
        } else {
            legendColumns = 1;
            legendRows = legendElements;
            legendWidth = maxWidth + 3 * textLineHeight;
            chartHeight = legendElements * textLineHeight + 45;
        }
        // from export mode 8 on a legend at the top right is centered vertically
        if( engine.engineState.exportInfo.getExportMode() >= 8 && getLegendPosition() == 0 ) {
            // The setter stores the new position, so position 0 stays changed for later layouts.
            setLegendPosition( 3 );
        }
        // Position 3 and any unknown value fall through to right center.
        switch( getLegendPosition() ) {
        // TOP RIGHT
        case 0: {
            legendX = areaWidth - legendWidth - getPointSize();
            legendY = 15;

            break;
        }

        // BOTTOM CENTER
        case 1: {
            legendX = ( areaWidth - legendWidth ) / 2;
            legendY = areaHeight - chartHeight - 60;

            break;
        }

        // TOP CENTER
        case 2: {
            legendX = ( areaWidth - legendWidth ) / 2;
            legendY = areaHeight / 10;
            if( title != null ) {
                if( title.length() > 0 ) {
                    legendY += areaHeight / 10;
                }
            }
            // Top center moves the box up by its own height plus 30, above the start computed from
            // the area and title.
            legendY -= ( chartHeight + 30 );

            break;
        }

        // LEFT CENTER
        case 4: {
            legendX = 45;
            legendY = ( areaHeight - chartHeight ) / 2;
            if( legendY < 0 ) {
                legendY = 45;
            }
            break;
        }

        // RIGHT CENTER
        default: {
            legendX = areaWidth - legendWidth - getPointSize() + 45;
            legendY = ( areaHeight - chartHeight ) / 2;
            if( legendY < 0 ) {
                legendY = 45;
            }
        }
        }// switch

        if( getLegendPosition() != 2 ) {
            // Whole rows are dropped until the box fits the area height. The draw loops then end
            // before the last entries, because the row count is smaller.
            while( legendY + chartHeight > areaHeight ) {
                chartHeight -= textLineHeight;
                legendRows--;
            }
            if( ChartHelper.isDateOnlyCode( getStyle() ) == true && getPieLegend() < 3 ) {
                legendRows--;
            }
        }
        // The bounds are set before the measure-only return, so callers that only measure still
        // get them.
        legendBounds = new java.awt.Rectangle( legendX + getPointSize() + offsetX, legendY + getBarWidth() + offsetY, legendWidth, chartHeight + 30 );

        if( measureOnly == true ) {
            return;
        }

        if( isSmallShape() ) {
            canvas.drawRect( legendX + getPointSize() + offsetX, legendY + getBarWidth() + offsetY, legendWidth, chartHeight + 30 );
        }
        canvas.setColor( Color.white );

        canvas.drawRect( legendX + offsetX, legendY + offsetY - 15, legendWidth, chartHeight + 15 );
        canvas.setColor( Color.black );
        canvas.fillOval( legendX + offsetX, legendY + offsetY - 15, legendWidth, chartHeight + 15 );
    }

    // unit prefix of the current scale factor
    private String scalePrefix = "";

    private int plotTop;

    private int plotRight;

    /**
     * Also sets scalePrefix, which is only valid after this call; e.g. an exponent of 7 gives a
     * factor of 1e-6 with "M", and -4 gives 1e3 with "m".
     */
    private double getScaleFactor( double exponent ) {
        double factor;

        if( exponent <= -9 ) {
            factor = 1e9;
            scalePrefix = "n";
        } else if( exponent <= -6 ) {
            factor = 1e6;
            scalePrefix = "\u00b5";
        } else if( exponent <= -3 ) {
            factor = 1e3;
            scalePrefix = "m";
        } else if( exponent >= 9 ) {
            factor = 1e-9;
            scalePrefix = "G";
        } else if( exponent >= 6 ) {
            factor = 1e-6;
            scalePrefix = "M";
        } else if( exponent >= 3 ) {
            factor = 1e-3;
            scalePrefix = "K";
        } else {
            factor = 1;
            scalePrefix = "";
        }
        return factor;
    }

    // allocated area of the graph
    private int areaWidth, areaHeight;

    private Engine engine;

    transient boolean enabled = true;

    private Canvas canvas;


    private void drawXAxisLabels( final int labels, final double pointWidth, final int plotX, final int tickLabelBaseY ) {
        canvas.setColor( Color.black );

        String fontName;
        // Sizes here are 15 times the point size, as the configured size and setFontXAxis show;
        // the clamp 180..300 equals 12 to 20 points.
        int fontSize = areaHeight / 28;

        // check max size
        if( fontSize > 300 ) {
            fontSize = 300;

        }

        // check min size
        if( fontSize < 180 ) {
            fontSize = 180;
        }

        // use the configured font, if it's defined
        int fontStyle = Font.PLAIN;
        fontName = "SansSerif";
        if( fontForKey( 445 ) != null ) {
            fontName = fontForKey( 445 ).getName();
            fontStyle = fontForKey( 445 ).getStyle();
            // A configured font replaces the clamped size; e.g. 12 points becomes 180.
            fontSize = fontForKey( 445 ).getSize() * 15;
        } else if( getFontXAxis2().trim().length() != 0 ) {
            fontName = getFontXAxis2().trim();
        }
        // The starting size is kept so rotated labels can start from it again after the horizontal
        // shrinking.
        int minpointdistance = fontSize;

        // create new font with new fonsize
        Font f0 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
        // The axis font is stored at point size; e.g. an internal size of 180 is saved as 12.
        setFontXAxis( new Font( f0.getName(), f0.getStyle(), f0.getSize() / 15 ) );
        canvas.setFont( f0 );
        FontMetrics xfm = canvas.getFontMetrics();

        int labeltBaseY = tickLabelBaseY + fontSize + getBarWidth();
        int width = 0, maxWidth = 0;
        String longestCategory = ""; // used to check if we have to cut of text
                                     // if category does not fit into bar


        // find the widest label
        for( int i = 0; i < labels; i++ ) {
            // categories must have at least as many entries as labels.
            final String label = categories[i];
            if( i == 0 ) {
                longestCategory = label;
            }
            width = xfm.stringWidth( label );
            if( width > maxWidth ) {
                maxWidth = width;
                longestCategory = label;
            }
        }

        // box too small, decrease the font size
        while( ( (int)pointWidth < maxWidth ) && fontSize > 150 ) {
            fontSize -= 15;
            Font f00 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
            canvas.setFont( f00 );
            xfm = canvas.getFontMetrics();

            // width of the widest label plus a "."
            maxWidth = xfm.stringWidth( longestCategory ) + xfm.stringWidth( "." );
        }

        // don't draw labels if not even one character fits
        if( (int)pointWidth < xfm.stringWidth( "A" ) ) {
            return;
        }

        // check if x axis labels should be 90 degree rotated
        boolean drawHorizont = true;
        // The vertical room below the tick labels, less a 15 margin, is the length a rotated label
        // may take.
        int maxheight = offsetY + areaHeight - tickLabelBaseY - 15;
        boolean useEnginesFont = false;
        // Engine fonts are used unless font mode 3 or higher finds only a subset layout font; then
        // AWT fonts and metrics are used.
        if( canvas instanceof FontContext ) {
            useEnginesFont = true;
            if( ( (FontContext)canvas ).fontMode >= 3 ) {
                FontMetrics3 canvasFm = FontPool.createLayoutFontWithContext( fontName, fontStyle, null, true );
                if( canvasFm != null && canvasFm.isSubset() ) {
                    useEnginesFont = false;
                }
            }
        }

        // Labels are rotated only if they still do not fit their slot, the slot is narrower than
        // the room below, and that room holds at least one line of the font.
        if( ( (int)pointWidth < maxWidth ) && (int)pointWidth < ( offsetY + areaHeight - tickLabelBaseY ) && maxheight >= fontSize ) {
            drawHorizont = false;
            fontSize = minpointdistance;

            if( useEnginesFont ) {
                Font f00 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
                canvas.setFont( f00 );
                xfm = canvas.getFontMetrics();
            } else {
                Font f00 = new Font( fontName, fontStyle, fontSize );
                canvas.setFont( f00 );
                xfm = Toolkit.getDefaultToolkit().getFontMetrics( f00 );
            }

            // max box size
            maxWidth = xfm.stringWidth( longestCategory );
            while( ( maxheight < maxWidth ) && fontSize > 150 ) {
                fontSize -= 15;
                Font f00;
                if( useEnginesFont ) {
                    f00 = engine.engineState.loadFont( fontName, fontStyle, fontSize );
                } else {
                    f00 = new Font( fontName, fontStyle, fontSize );
                }
                canvas.setFont( f00 );
                xfm = canvas.getFontMetrics();
                // max box size
                maxWidth = xfm.stringWidth( longestCategory );
            }
        } else {
            // Horizontal labels are cut to the slot width instead.
            maxheight = (int)pointWidth;
        }

        FontMetrics pfm = xfm;


        for( int i = 0; i < labels; i++ ) {
            // draw text
            final String label = categories[i];
            pfm.stringWidth( label );
            int xOff = 30;
            String actualLabel = TextHelper.truncateToWidth( label, pfm, maxheight );
            int textWidth = xfm.stringWidth( actualLabel );

            // Styles 532 to 535 center labels on slot boundaries, using i * pointWidth - textWidth
            // / 2, instead of inside the slots.
            if( getStyle() != 532 && getStyle() != 533 && getStyle() != 534 && getStyle() != 535 ) {
                if( drawHorizont ) {
                    int centerOffset = (int)( pointWidth - textWidth ) / 2;
                    if( getGroupInReverseOrder() ) {
                        if( getGroupAxisBottom() ) {
                            // In reverse order, slot i ends i slots left of plotRight; e.g. with
                            // plotRight 1000 and slot width 100, slot 0 starts at 900.
                            canvas.drawText( actualLabel, (int)( plotRight - ( i + 1 ) * pointWidth + centerOffset ), labeltBaseY );
                        }
                        if( getGroupAxisTop() ) {
                            int pos = (int)( plotRight - ( i + 1 ) * pointWidth + centerOffset );
                            int posY = plotTop - xfm.getDescent();
                            if( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) {
                                pos += 3 * getPointSize();
                                posY -= 3 * getBarWidth();
                            }
                            canvas.drawText( actualLabel, pos, posY );
                        }
                    } else {
                        if( getGroupAxisBottom() ) {
                            canvas.drawText( actualLabel, (int)( plotX + i * pointWidth + centerOffset ), labeltBaseY );
                        }
                        if( getGroupAxisTop() ) {
                            int pos = (int)( plotX + i * pointWidth + centerOffset );
                            int posY = plotTop - xfm.getDescent();
                            if( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) {
                                pos += 3 * getPointSize();
                                posY -= 3 * getBarWidth();
                            }
                            canvas.drawText( actualLabel, pos, posY );
                        }
                    }
                } else {
                    actualLabel = actualLabel.trim();
                    textWidth = pfm.stringWidth( actualLabel );
                    if( getGroupInReverseOrder() ) {
                    }
                    if( getGroupAxisBottom() ) {
                        canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + (int)pointWidth / 2 + fontSize / 2, tickLabelBaseY + xOff + textWidth );
                    }
                    if( getGroupAxisTop() ) {
                        canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + (int)( ( pointWidth + fontSize ) / 2.0 ), plotTop - 15 );
                    }
                }
            } else if( drawHorizont ) {
                if( getGroupInReverseOrder() ) {
                    if( getGroupAxisBottom() ) {
                        canvas.drawText( actualLabel, (int)( plotRight - ( i + 1 ) * pointWidth - ( textWidth / 2 ) ), labeltBaseY );
                    }
                    if( getGroupAxisTop() ) {
                        int pos = (int)( plotRight - ( i + 1 ) * pointWidth - ( textWidth / 2 ) );
                        int posY = plotTop - xfm.getDescent();
                        if( getStyle() == 534 || getStyle() == 535 ) {
                            pos += 3 * getPointSize();
                            posY -= 3 * getBarWidth();
                        }
                        canvas.drawText( actualLabel, pos, posY );
                    }
                } else {
                    if( getGroupAxisBottom() ) {
                        canvas.drawText( actualLabel, (int)( plotX + i * pointWidth - ( textWidth / 2 ) ), labeltBaseY );
                    }
                    if( getGroupAxisTop() ) {
                        int pos = (int)( plotX + i * pointWidth - ( textWidth / 2 ) );
                        int posY = plotTop - xfm.getDescent();
                        if( getStyle() == 534 || getStyle() == 535 ) {
                            pos += 3 * getPointSize();
                            posY -= 3 * getBarWidth();
                        }
                        canvas.drawText( actualLabel, pos, posY );
                    }
                }
            } else {
                if( getGroupInReverseOrder() ) {
                }
                if( getGroupAxisBottom() ) {
                    canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + fontSize / 2, tickLabelBaseY + xOff + xfm.stringWidth( actualLabel ) );
                }
                if( getGroupAxisTop() ) {
                    canvas.drawAlignedText( 90, actualLabel, (int)( plotX + i * pointWidth ) + fontSize / 2, plotTop - 15 );
                }
            }
        }
    }

    private String[] labels = null;
}
