package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

public class Chart extends Element implements HyperlinkProperties {

    private boolean        autoLayout2 = true;
    private boolean        autoTitleDirty;

    private int labelPosition = 0;

    private int  bandWidth = 0;
    private int  bandHeight = 0;
    private int  offsetX = 0;
    private int  footerX = 0;

    private String caption = "";

    FieldList              seriesList;
    SummaryField[]         summaryFields;
    private Rectangle      legendBounds = null;

     int rowCount;

     int columnCount;

    private int            labelGap = 60;
    private int            labelWidth;
    private int            labelWidth2;
    private int            barSize;
    private String[]       categories;
    private double[][]     values;
    private int            plotLeft;
    private int            plotTop;
    private int            plotBottom;
    private int            categoryCount;
    private double         categoryWidth;
    private double         scale;
    private int            rangeOffset;
    private int            axisStart;
    private double         axisStep;
    private boolean        percentMode;
    private int            areaWidth;
    private int            leftOffset;
    private int            labelSpacing;
    private Canvas         canvas;
    private int            dataCount;

    private void drawStackedColumns() {
        try {
            if( values == null ) {
                return;
            }
            if( values.length == 0 ) {
                return;
            }
            if( values[0].length == 0 ) {
                return;
            }
            categoryCount = categories.length - 1;
            if( categoryCount <= 0 ) {
                return;
            }
            if( getShowLegend() && isLargeShape() && values != null ) {
                if( hasMultipleGroups() ) {
                    drawLegend( true );
                } else {
                    drawSummaryLegend( false, true );
                }
            } else {
                legendBounds = null;
            }
            computeLayout();
            drawBase();
            drawTickMarks();
            percentMode = true;
            double range = computeAxisStep( 0.0, 100.0 );
            drawValueGridlines();
            drawValueAxisLabels( range, axisStart, axisStep );
            int[] par = new int[values[0].length + 2];
            int[] py = new int[values[0].length + 2];
            double[] sums = new double[values[0].length];
            double[] remaining = new double[values[0].length];
            par[par.length - 1] = plotLeft;
            py[par.length - 2] = plotBottom;
            if( !getHorizontal() ) {
                par[par.length - 2] = plotLeft + (int)( ( values[0].length - 1 ) * categoryWidth );
                py[py.length - 1] = plotBottom;
            } else {
                par[par.length - 2] = plotLeft;
                py[py.length - 1] = plotBottom - (int)( ( values[0].length - 1 ) * categoryWidth );
            }

            ObjectList labels = new ObjectList();
            for( int i = 0; i < values[0].length; i++ ) {
                if( getHorizontal() ) {
                    py[i] = plotTop + (int)( i * categoryWidth );
                } else {
                    par[i] = plotLeft + (int)( i * categoryWidth );
                }
                double sum = 0;
                for( int j = 0; j < values.length; j++ ) {
                    sum += values[j][i];
                }
                sums[i] = sum;
                remaining[i] = sum;
                if( getHorizontal() ) {
                    par[i] = plotLeft + (int)( 5.0 * scale );
                    if( sum == 0 && !getDescendingDataAxis() ) {
                        par[i] = plotLeft;
                    }
                } else {
                    py[i] = plotBottom - (int)( 5.0 * scale );
                    if( sum == 0 ) {
                        if( getDescendingDataAxis() ) {
                            py[i] = plotTop;
                        } else {
                            py[i] = plotBottom;
                        }
                    }
                }
                double percent = 100.0;
                if( isLargeShape() ) {
                    if( isDataPointsStyle( getDataPointsFormat() ) ) {
                        percent = percent * 1;
                    } else {
                        percent = sums[i] * 100;
                    }
                }
                if( sums[i] == 0 ) {
                    sums[i] = 0.0001;
                }
                if( getDataPoints() == 3 ) {
                    percent = values[values.length - 1][i] * 100;
                    if( isDataPointsStyle( getDataPointsFormat() ) ) {
                        percent = values[values.length - 1][i] / sums[i] * 100;
                    }
                }
                if( sum == 0 ) {
                    percent = 0;
                }
                String label = getValueLabel( percent, values.length - 1, values.length - 1 );
                if( label != null ) {
                    int labelSize = (int)( ( Math.abs( values[values.length - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
                    addLabel( labels, label, par[i], py[i], labelSize );
                }
            }

            canvas.setColor( getSeriesColor( values.length - 1 ) );
            canvas.drawPolylinePoints( par, py, py.length );
            canvas.setColor( Color.black );
            canvas.fillPolygonPoints( par, py, py.length );
            for( int i = 0; i < labels.size(); i += 3 ) {
                canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
            }
            labels = new ObjectList();
            for( int j = values.length - 1; j > 0; --j ) {
                for( int i = 0; i < values[0].length; i++ ) {
                    remaining[i] -= values[j][i];
                    double v = remaining[i] / sums[i] * 100.0;
                    if( getHorizontal() ) {
                        par[i] = plotLeft + (int)( ( ( v / range - rangeOffset ) * scale ) );
                    } else {
                        py[i] = plotBottom - (int)( ( ( v / range - rangeOffset ) * scale ) );
                    }
                    double percent = v;
                    if( isLargeShape() ) {
                        if( isDataPointsStyle( getDataPointsFormat() ) ) {
                            percent = percent * 1;
                        } else {
                            percent = remaining[i] * 100;
                        }
                    }
                    if( getDataPoints() == 3 ) {
                        percent = values[j - 1][i] * 100;
                        if( isDataPointsStyle( getDataPointsFormat() ) ) {
                            percent = values[j - 1][i] / sums[i] * 100;
                        }
                    }
                    String label = getValueLabel( percent, j - 1, j - 1 );
                    if( label != null ) {
                        int labelSize = (int)( ( Math.abs( values[j - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
                        addLabel( labels, label, par[i], py[i], labelSize );
                    }
                }
                canvas.setColor( getSeriesColor( j - 1 ) );
                canvas.drawPolylinePoints( par, py, py.length );
                canvas.setColor( Color.black );
                canvas.fillPolygonPoints( par, py, py.length );
            }
            for( int i = 0; i < labels.size(); i += 3 ) {
                canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
            }
            categoryCount++;
            if( getHorizontal() ) {
                drawCategoryLabels( categoryCount, categoryWidth, plotLeft, plotTop );
            } else {
                drawXAxisLabels( categoryCount, categoryWidth, plotLeft, plotBottom );
            }
            if( hasMultipleGroups() ) {
                drawLegend( false );
            } else {
                drawSummaryLegend( false, false );
            }
            drawYAxisTitles();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    private void drawStackedColumnsWithLabels() {
        try {
            if( values == null ) {
                return;
            }
            if( values.length == 0 ) {
                return;
            }
            if( values[0].length == 0 ) {
                return;
            }
            categoryCount = categories.length - 1;
            if( categoryCount <= 0 ) {
                return;
            }
            if( getShowLegend() && isLargeShape() && values != null ) {
                if( hasMultipleGroups() ) {
                    drawLegend( true );
                } else {
                    drawSummaryLegend( false, true );
                }
            } else {
                legendBounds = null;
            }
            computeLayout();
            int wallHeight = getBarWidth() * 3;
            int wallDepth = getPointSize() * 3;
            drawWalls( wallDepth, wallHeight );
            draw3DGridLines( wallDepth, wallHeight );
            percentMode = true;
            double range = computeAxisStep( 0.0, 100.0 );
            drawValueGridlines3D( wallDepth, wallHeight );
            drawValueAxisLabels( range, axisStart, axisStep );
            if( values.length == 0 ) {
                return;
            }
            if( values[0].length == 0 ) {
                return;
            }
            int[] px = new int[values[0].length + 2];
            int[] py = new int[values[0].length + 2];
            double[] sums = new double[values[0].length];
            double[] remaining = new double[values[0].length];
            px[px.length - 1] = plotLeft;
            py[py.length - 2] = plotBottom;
            if( !getHorizontal() ) {
                px[px.length - 2] = plotLeft + (int)( ( values[0].length - 1 ) * categoryWidth );
                py[py.length - 1] = plotBottom;
            } else {
                px[px.length - 2] = plotLeft;
                py[py.length - 1] = plotBottom - (int)( ( values[0].length - 1 ) * categoryWidth );
            }
            ObjectList labels = new ObjectList();
            for( int i = 0; i < values[0].length; i++ ) {
                if( getHorizontal() ) {
                    py[i] = plotTop + (int)( i * categoryWidth );
                } else {
                    px[i] = plotLeft + (int)( i * categoryWidth );
                }
                double sum = 0;
                for( int j = 0; j < values.length; j++ ) {
                    sum += values[j][i];
                }
                sums[i] = sum;
                remaining[i] = sum;
                if( getHorizontal() ) {
                    px[i] = plotLeft + (int)( 5.0 * scale );
                    if( sum == 0 && !getDescendingDataAxis() ) {
                        px[i] = plotLeft;
                    }
                } else {
                    py[i] = plotBottom - (int)( 5.0 * scale );
                    if( sum == 0 && !getDescendingDataAxis() ) {
                        py[i] = plotBottom;
                    }
                }

                if( sums[i] == 0 ) {
                    sums[i] = 0.0001;
                }
                double percent = 100.0;
                if( isLargeShape() ) {
                    if( isDataPointsStyle( getDataPointsFormat() ) ) {
                        percent = percent * 1;
                    } else {
                        percent = sums[i] * 100;
                    }
                }
                if( getDataPoints() == 3 ) {
                    percent = values[values.length - 1][i] * 100;
                    if( isDataPointsStyle( getDataPointsFormat() ) ) {
                        percent = values[values.length - 1][i] / sums[i] * 100;
                    }
                }
                if( sum == 0 ) {
                    percent = 0;
                }
                String label = getValueLabel( percent, values.length - 1, values.length - 1 );
                if( label != null ) {
                    int labelSize = (int)( ( Math.abs( values[values.length - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
                    if( getHorizontal() ) {
                        addLabel( labels, label, px[i], py[i] + barSize / 2 - 15, labelSize );
                    } else {
                        addLabel( labels, label, px[i] - labelWidth2 / 2, py[i], labelSize );
                    }
                }
            }

            canvas.setColor( getSeriesColor( values.length - 1 ) );
            canvas.drawPolylinePoints( px, py, py.length );
            canvas.setColor( Color.black );
            canvas.fillPolygonPoints( px, py, py.length );
            drawStackFace( canvas, px, py, wallDepth, wallHeight );
            for( int i = 0; i < labels.size(); i += 3 ) {
                canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
            }
            labels = new ObjectList();
            for( int j = values.length - 1; j > 0; --j ) {
                for( int i = 0; i < values[0].length; i++ ) {
                    remaining[i] -= values[j][i];
                    double v = remaining[i] / sums[i] * 100.0;
                    if( getHorizontal() ) {
                        px[i] = plotLeft + (int)( ( ( v / range - rangeOffset ) * scale ) );
                    } else {
                        py[i] = plotBottom - (int)( ( ( v / range - rangeOffset ) * scale ) );
                    }
                    double percent = v;
                    if( isLargeShape() ) {
                        if( isDataPointsStyle( getDataPointsFormat() ) ) {
                            percent = percent * 1;
                        } else {
                            percent = remaining[i] * 100;
                        }
                    }
                    if( getDataPoints() == 3 ) {
                        percent = values[j - 1][i] * 100;
                        if( isDataPointsStyle( getDataPointsFormat() ) ) {
                            percent = values[j - 1][i] / sums[i] * 100;
                        }
                    }
                    String label = getValueLabel( percent, j - 1, j - 1 );
                    if( label != null ) {
                        int labelSize = (int)( ( Math.abs( values[j - 1][i] ) / sums[i] * 100 / range - rangeOffset ) * scale );
                        if( getHorizontal() ) {
                            addLabel( labels, label, px[i], py[i] + barSize / 2 - 30, labelSize );
                        } else {
                            addLabel( labels, label, px[i] - labelWidth2 / 2, py[i] - 15, labelSize );
                        }
                    }
                }
                canvas.setColor( getSeriesColor( j - 1 ) );
                canvas.drawPolylinePoints( px, py, py.length );
                canvas.setColor( Color.black );
                canvas.fillPolygonPoints( px, py, py.length );
                drawWallFace( canvas, j, px, py, wallDepth, wallHeight );
            }
            for( int i = 0; i < labels.size(); i += 3 ) {
                canvas.drawText( (String)labels.elementAt( i ), ( (Number)labels.elementAt( i + 1 ) ).intValue(), ( (Number)labels.elementAt( i + 2 ) ).intValue() );
            }
            categoryCount++;
            if( getHorizontal() ) {
                drawCategoryLabels( categoryCount, categoryWidth, plotLeft, plotTop );
            } else {
                drawXAxisLabels( categoryCount, categoryWidth, plotLeft, plotBottom );
            }
            if( hasMultipleGroups() ) {
                drawLegend( false );
            } else {
                drawSummaryLegend( false, false );
            }
            drawYAxisTitles();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Appends the label text and its x and y position as three entries to the list.
     */
    private void addLabel( ObjectList labels, String label, int x, int y, int labelSize ) {
        if( getHorizontal() ) {
            labels.addElement( label );
            int xLabel = x + labelGap;
            if( !getDescendingDataAxis() ) {
                switch( labelPosition ) {
                    case 1:
                        xLabel = x - labelWidth2 - labelGap;
                        break;
                    case 2:
                        xLabel = x - labelSize / 2 - labelWidth2 / 2;
                        break;
                    case 3:
                        xLabel = x - labelSize + labelGap;
                        break;
                    default:
                        break;
                }
            } else {
                xLabel = x - labelWidth2 - labelGap;
                switch( labelPosition ) {
                    case 1:
                        xLabel = x + labelGap;
                        break;
                    case 2:
                        xLabel = x + (labelSize - labelWidth2 ) / 2;
                        break;
                    case 3:
                        xLabel = x + labelSize - labelWidth2 - labelGap;
                        break;
                    default:
                        break;
                }
            }
            labels.addElement( new Integer( xLabel ) );
            labels.addElement( new Integer( y + labelWidth / 2 ) );
        } else {
            labels.addElement( label );
            labels.addElement( new Integer( x - labelWidth / 2 ) );
            int yLabel = y - labelGap;
            if( !getDescendingDataAxis() ) {
                switch( labelPosition ) {
                    case 1:
                        yLabel = y + barSize;
                        break;
                    case 2:
                        yLabel = y + (labelSize + barSize) / 2;
                        break;
                    case 3:
                        yLabel = y + labelSize - labelGap;
                        break;
                    default:
                        break;
                }
            } else {
                yLabel = y + barSize;
                switch( labelPosition ) {
                    case 1:
                        yLabel = y - labelGap;
                        break;
                    case 2:
                        yLabel = y - (labelSize - barSize) / 2 - 30;
                        break;
                    case 3:
                        yLabel = y - labelSize + barSize;
                        break;
                    default:
                        break;
                }
            }
            labels.addElement( new Integer( yLabel ) );
        }
    }

    private void drawLineChart() {
        try {
            Field field = null;
            if( !seriesList.isEmpty() ) {
                field = seriesList.get( 0 );
            }
            computeLayout();
            drawBase();
            int rows = values.length / 2 * 2;
            if( rows == 0 ) {
                return;
            }
            int values2 = values[0].length;
            for( int c = 1; c < rows; c++ ) {
                if( values[c].length < values2 ) {
                    values2 = values[c].length;
                }
            }
            categoryCount = 1;
            boolean autoRange2 = getAutoRange();
            setAutoRange( true );
            setHorizontal( true );
            double range = computeDataRange( 0, rows, 2, values2 );
            int rangeOffset2 = rangeOffset;
            drawValueGridlines();
            drawValueAxisLabels( range, axisStart, axisStep );
            categoryWidth = scale;
            setAutoRange( autoRange2 );
            setHorizontal( false );
            double range2 = computeDataRange( 1, rows, 2, values2 );
            int rangeOffset3 = rangeOffset;
            drawValueGridlines();
            drawValueAxisLabels( range2, axisStart, axisStep );
            for( int c = 0; c < rows; c += 2 ) {
                Color color = getSeriesColor( c / 2 );
                for( int i = 0; i < values2; i++ ) {
                    if( field == null || ( seriesList.size() == 1 && ( (SummaryField)field ).chartFieldSelect == 2 ) ) {
                        color = getSeriesColor( i );
                    }
                    double dx = values[c][i];
                    double dy = values[c + 1][i];
                    String label = "";
                    if( getDataPoints() > 1 ) {
                        label = getPointLabel( dx, dy );
                    }
                    int x = plotLeft + (int)( ( dx / range - rangeOffset2 ) * categoryWidth );
                    int y;
                    if( getAutoRange() ) {
                        y = plotBottom - (int)( ( dy / range2 - rangeOffset3 ) * scale );
                    } else {
                        if( dy < getDataValuesMin() ) {
                            dy = getDataValuesMin();
                        }
                        if( dy > getDataValuesMax() ) {
                            dy = getDataValuesMax();
                        }
                        y = plotBottom - (int)( ( dy - getDataValuesMin() ) * scale / range2 );
                    }
                    drawMarker( canvas, x, y, color );
                    if( getDataPoints() > 1 && label.length() > 0 ) {
                        canvas.setColor( Color.black );
                        canvas.drawText( label, x - labelWidth2 / 2, y - labelGap );
                    }
                }
            }
            if( hasMultipleGroups() ) {
                drawLegend( false );
            } else {
                if( field == null || ( (SummaryField)field ).chartFieldSelect == 2 ) {
                    drawLegend( false );
                } else {
                    drawSummaryLegend( true, false );
                }
            }
            drawYAxisTitles();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    private void drawCombinedChart() {
        try {
            Field field = null;
            if( !seriesList.isEmpty() ) {
                field = seriesList.get( 0 );
            }
            drawLegend( true );
            computeLayout();
            drawBase();
            int rows = values.length / 3 * 3;
            if( rows == 0 ) {
                return;
            }
            int values2 = values[0].length;
            for( int c = 1; c < rows; c++ ) {
                if( values[c].length < values2 ) {
                    values2 = values[c].length;
                }
            }
            categoryCount = 1;
            boolean autoRange2 = getAutoRange();
            setAutoRange( true );
            setHorizontal( true );
            double range = computeDataRange( 0, rows, 3, values2 );
            int rangeOffset1 = rangeOffset;
            drawValueGridlines();
            drawValueAxisLabels( range, axisStart, axisStep );
            categoryWidth = scale;
            setAutoRange( autoRange2 );
            setHorizontal( false );
            double range2 = computeDataRange( 1, rows, 3, values2 );
            int rangeOffset2 = rangeOffset;
            drawValueGridlines();
            drawValueAxisLabels( range2, axisStart, axisStep );
            double maxValue = values[2][0];
            double minValue = values[2][0];
            for( int c = 2; c < rows; c += 3 ) {
                for( int i = 0; i < values2; i++ ) {
                    if( values[c][i] < minValue ) {
                        minValue = values[c][i];
                    }
                    if( values[c][i] > maxValue ) {
                        maxValue = values[c][i];
                    }
                }
            }
            double valueRange = maxValue - minValue;
            if( valueRange == 0 ) {
                valueRange = 1.0;
            }
            double percent = 1.0;
            for( int c = 0; c < rows; c += 3 ) {
                Color color = getSeriesColor( c / 3 );
                for( int i = 0; i < values2; i++ ) {
                    if( field == null || ( seriesList.size() == 1 && ( (SummaryField)field ).chartFieldSelect == 2 ) ) {
                        color = getSeriesColor( i );
                    }
                    double dx = values[c][i];
                    double dy = values[c + 1][i];
                    double dz = values[c + 2][i];
                    int x = plotLeft + (int)( ( dx / range - rangeOffset1 ) * categoryWidth );
                    int y;
                    if( getAutoRange() ) {
                        y = plotBottom - (int)( ( dy / range2 - rangeOffset2 ) * scale );
                    } else {
                        if( dy < getDataValuesMin() ) {
                            dy = getDataValuesMin();
                        }
                        if( dy > getDataValuesMax() ) {
                            dy = getDataValuesMax();
                        }
                        y = plotBottom - (int)( ( dy - getDataValuesMin() ) * scale / range2 );
                    }
                    hoverText = null;
                    if( ( getDataPoints() == 2 ) || ( getDataPoints() == 3 ) ) {
                        hoverText = formatValue( dz, 100.0 );
                    }
                    drawMarkerScaled( canvas, x, y, color, ( ( dz - minValue ) / valueRange + 0.3 ) * 1.5 );
                }
            }

            drawLegend( false );
            drawYAxisTitles();
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    private String hoverText = null;

    private double sin45, cos45;

    private double scaleY;

    /**
     * Projects a position of the 3D grid onto the drawing area.
     */
    private Point getPointLocation( int row, int level, int col ) {
        Point pt = new Point();
        double x0 = leftOffset + cos45 * row + sin45 * col;
        pt.y = (int)Math.round( labelSpacing - level + cos45 * scaleY * col - sin45 * scaleY * row );
        pt.x = (int)Math.round( x0 + ( x0 - areaWidth / 2 ) * level / areaWidth / 2 );
        return pt;
    }
}
