package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Chart element of a report.
 */
public class Chart extends Element implements HyperlinkProperties
{

    /**
     * Draws the axes and the 3D bars of the pyramid, cylinder and positive/negative value styles.
     */
    private void drawBars2()
    {

        try
        {

            // Draw the axes.
            // Get the total height of the axes.
            double total = drawIsometricAxes();
            // A total of 0 would divide by zero in the height formulas. Returning here leaves the
            // axes drawn but skips the bars, series labels and titles.
            if( total == 0 )
                return;

            // Get the width of the bar.
            int width = (int) ( categoryWidth * 0.8 );
            // The bar fills 80% of its category and is centered in it: categoryWidth 50 gives
            // width 40 and offset 5.
            int offset = (int) ( ( categoryWidth - width ) / 2 );

            // Get the depth of the bar.
            int depth = (int) ( seriesDepth * 0.8 );
            // Depth is centered the same way along z, starting from baseY: seriesDepth 30 gives
            // depth 24 and start baseY + 3.
            int start = (int) ( baseY + ( seriesDepth - depth ) / 2 );

            // This is nonzero only in auto range with rangeOffset below zero in styles 160 or
            // 1330, and then it is negative, so baseY - negative_height is where value zero lies.
            // With rangeOffset -2 and scale 20 it is -40, and the zero line lies at baseY + 40. In
            // every other style it stays 0, which is why the faces of style 1333 can use baseY -
            // negative_height as their base.
            int negative_height = 0;
            if ( getAutoRange() )
            {
                if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) )
                {
                    negative_height = (int) ( rangeOffset * scale );
                }
            }

            // Loop through all the series.
            for( int i = 0; i < seriesCount; i++ )
            {

                // Loop through all the categories.
                for( int j = categoryCount - 1; j >= 0; j-- )
                {

                    // Get the dataPoint.
                    double dataPoint = values[i][j];

                    // The unclamped value is kept for the value label. With a manual range, a
                    // value outside it still shows its own number while the bar is cut at the
                    // limit.
                    double value = dataPoint;
                    int height;

                    // Get the height of the bar.
                    if ( getAutoRange() )
                    {
                        // In auto range the value is divided by total and shifted by rangeOffset
                        // before scaling. Value 50, total 10, rangeOffset 2 and scale 20 give (5 -
                        // 2) * 20 = 60.
                        height = (int) ( ( ( dataPoint / total ) - rangeOffset ) * scale );
                        // A negative value in these styles hangs down from the zero line instead,
                        // and height becomes its magnitude. With value -10, total 10 and scale 20,
                        // height is 20, and yPoint is then put 20 below a zero line at baseY + 40,
                        // at baseY + 20.
                        if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
                        {
                            height = -(int) ( ( dataPoint / total ) * scale );
                        }
                    } else
                    {
                        // With a manual range the value is clamped into min..max, and the height
                        // is its distance from min, with total as the divisor. Min 0, max 100,
                        // value 150, scale 200 and total 100 give a height of 200.
                        if( dataPoint < getDataValuesMin() ) dataPoint = getDataValuesMin();
                        if( dataPoint > getDataValuesMax() ) dataPoint = getDataValuesMax();
                        height = (int) ( (dataPoint - getDataValuesMin()) * scale / total );
                    }

                    // Get the point x, y, z.
                    int xPointFront = (int) ( offset + j * categoryWidth );
                    int yPoint = baseY + height;
                    if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
                    {
                        yPoint = baseY - negative_height - height;
                    }
                    // Each series occupies its own slot of seriesDepth along z.
                    int zPoint = (int) ( start + i * seriesDepth );

                    // Faces are filled one after another, each covering what was drawn before. The
                    // order of the face blocks below and the reverse walk over categories
                    // therefore decide which faces stay visible.
                    Polygon poly = null;
                    Point point;

                    // Draw the rear side faces of the cylinder.
                    if ( getStyle() == 1332 )
                    {
                        // Style 1332 paints its two rear diagonal faces first, so that the faces
                        // drawn later cover them. With a single series the color follows the
                        // category, otherwise the series; the number of darker() calls sets each
                        // face's shade.
                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j).darker());

                        } else
                        {

                            canvas.setColor(getSeriesColor(i).darker());

                        }

                        poly = new Polygon();

                        point = getPointLocation(xPointFront + width / 3, yPoint, zPoint);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront + width / 3, baseY, zPoint);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront, baseY, zPoint + depth / 3);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront, yPoint, zPoint + depth / 3);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);

                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j).darker().darker().darker());

                        } else
                        {

                            canvas.setColor(getSeriesColor(i).darker().darker().darker());

                        }

                        poly = new Polygon();

                        point = getPointLocation(xPointFront + width, yPoint, zPoint + depth * 2 / 3);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront + width, baseY, zPoint + depth * 2 / 3);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront + width * 2 / 3, baseY, zPoint + depth);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint + depth);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);
                    }

                    // Create a ObjectList.
                    ObjectList volumeLabels = new ObjectList();

                    setHorizontal(false);

                    if( getDataPoints() == 1 ) setDataPoints(2);

                    // Styles other than 160, 1330, 1332 and 1333 draw four triangles from the base
                    // corners up to one apex above the middle of the base, in the order rear,
                    // right, front, left.
                    if ( getStyle() != 160 && getStyle() != 1330 && getStyle() != 1332 && getStyle() != 1333 )
                    {
                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j).darker().darker());

                        } else
                        {

                            canvas.setColor(getSeriesColor(i).darker().darker());

                        }

                        poly = new Polygon();

                        point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront + width, baseY, zPoint);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront, baseY, zPoint);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);

                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j).darker().darker());

                        } else
                        {

                            canvas.setColor(getSeriesColor(i).darker().darker());

                        }

                        poly = new Polygon();

                        point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront + width, baseY, zPoint);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront + width, baseY, zPoint + depth);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);

                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j).darker());

                        } else
                        {

                            canvas.setColor(getSeriesColor(i).darker());

                        }

                        // Draw the front face.
                        poly = new Polygon();

                        point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        // The label position is read from the apex now, before point is reused for
                        // the base corners.
                        String valueText2d = getValueLabel2D(value, point.x, point.y);
                        if( valueText2d != null )
                        {

                            // labelGap is a field, so this increase is never undone. Each pyramid
                            // label sits 4 pixels higher than the one before, and the raised gap
                            // carries into later labels and later calls. Starting from 60, the
                            // first three pyramid labels sit 64, 68 and 72 above their apex.
                            labelGap += 4;

                            volumeLabels.addElement(valueText2d);
                            volumeLabels.addElement(new Integer(point.x - labelWidth / 2));
                            volumeLabels.addElement(new Integer(point.y - labelGap));

                        }

                        point = getPointLocation(xPointFront + width, baseY, zPoint + depth);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront, baseY, zPoint + depth);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);

                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j));

                        } else
                        {

                            canvas.setColor(getSeriesColor(i));

                        }

                        poly = new Polygon();

                        point = getPointLocation(xPointFront + width / 2, yPoint, zPoint + depth / 2);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront, baseY, zPoint);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        point = getPointLocation(xPointFront, baseY, zPoint + depth);
                        poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);

                    } else
                    {

                        // Styles 160, 1330, 1332 and 1333 are drawn as prisms: the top face first,
                        // then the left, front and cut faces down to the base.
                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j));

                        } else
                        {

                            canvas.setColor(getSeriesColor(i));

                        }

                        poly = new Polygon();

                        // A negative value in these styles has its top face at the zero line,
                        // since its bar extends downward from there.
                        if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
                        {

                            point = getPointLocation(xPointFront + width, baseY - negative_height, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, baseY - negative_height, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        } else
                        {
                            point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, yPoint, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                        }

                        // The label is placed at the rear right top corner just added. Style 1332
                        // takes its label from the octagon further down instead.
                        if ( getStyle() != 1332 )
                        {

                            String valueText2d = getValueLabel2D(value, point.x, point.y);
                            if( valueText2d != null )
                            {
                                volumeLabels.addElement(valueText2d);
                                volumeLabels.addElement(new Integer(point.x - labelWidth / 2));
                                volumeLabels.addElement(new Integer(point.y - labelGap));
                            }

                        }

                        if ( rangeOffset<0 && ( (getStyle() == 160) || (getStyle() == 1330) ) && dataPoint<0 )
                        {

                            point = getPointLocation(xPointFront, baseY - negative_height, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        } else
                        {
                            point = getPointLocation(xPointFront, yPoint, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                        }

                        if ( getStyle() == 160 || getStyle() == 1330 )
                        {

                            if( dataPoint < 0 )
                            {
                                point = getPointLocation(xPointFront, baseY - negative_height, zPoint + depth);
                                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                            } else
                            {
                                point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                            }

                        }
                        // Style 1333 cuts the front left corner off the top face, from 2/3 of the
                        // depth on the left edge to 1/3 of the width on the front edge, which
                        // makes the top a pentagon.
                        if ( getStyle() == 1333 )
                        {

                            point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        }

                        // For style 1332 the points added above are dropped here, and the top face
                        // is rebuilt as an octagon whose corners sit at thirds of the width and
                        // depth. With width 30 and depth 24 the corners lie at x offsets 0, 10, 20
                        // and 30 and at z offsets 0, 8, 16 and 24.
                        if ( getStyle() == 1332 )
                        {
                            poly = new Polygon();

                            point = getPointLocation(xPointFront + width / 3, yPoint, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, yPoint, zPoint + depth / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, yPoint, zPoint + depth * 2 / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, yPoint, zPoint + depth / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            String valueText2d = getValueLabel2D(value, point.x, point.y);
                            if( valueText2d != null )
                            {
                                volumeLabels.addElement(valueText2d);
                                volumeLabels.addElement(new Integer(point.x - labelWidth / 2));
                                volumeLabels.addElement(new Integer(point.y - labelGap));
                            }

                            point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                        }

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);

                        // For style 1333 the left face stops at 2/3 of the depth, where the cut
                        // face begins.
                        if ( getStyle() == 160 || getStyle() == 1330 || getStyle() == 1333 )
                        {
                            if( seriesCount == 1 )
                            {

                                canvas.setColor(getSeriesColor(j).darker());

                            } else
                            {

                                canvas.setColor(getSeriesColor(i).darker());

                            }

                            poly = new Polygon();

                            point = getPointLocation(xPointFront, yPoint, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, baseY - negative_height, zPoint);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            if ( getStyle() == 160 || getStyle() == 1330 )
                            {
                                point = getPointLocation(xPointFront, baseY - negative_height, zPoint + depth);
                                poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                                point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                            }
                            if ( getStyle() == 1333 )
                            {
                                point = getPointLocation(xPointFront, baseY, zPoint + depth * 2 / 3);
                                poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                                point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
                                poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                            }

                            canvas.fillPolygon(poly);

                            canvas.setColor(Color.black);

                            canvas.drawPolygon(poly);
                        }

                        if( seriesCount == 1 )
                        {

                            canvas.setColor(getSeriesColor(j).darker().darker());

                        } else
                        {

                            canvas.setColor(getSeriesColor(i).darker().darker());

                        }

                        poly = new Polygon();

                        // For styles 1332 and 1333 this is the slanted face over the cut corner.
                        // For 160 and 1330 it is the whole front face, from the top down to the
                        // zero line.
                        if ( getStyle() != 160 && getStyle() != 1330 )
                        {
                            point = getPointLocation(xPointFront, baseY, zPoint + depth * 2 / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width / 3, baseY, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                        } else
                        {
                            point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, baseY - negative_height, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, baseY - negative_height, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);
                        }

                        canvas.fillPolygon(poly);

                        canvas.setColor(Color.black);

                        canvas.drawPolygon(poly);

                        // This is the left face of the octagon, between 1/3 and 2/3 of the depth.
                        if ( getStyle() == 1332 )
                        {
                            if( seriesCount == 1 )
                            {

                                canvas.setColor(getSeriesColor(j).darker().darker());

                            } else
                            {

                                canvas.setColor(getSeriesColor(i).darker().darker());

                            }

                            poly = new Polygon();

                            point = getPointLocation(xPointFront, yPoint, zPoint + depth / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, baseY, zPoint + depth / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, baseY, zPoint + depth * 2 / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront, yPoint, zPoint + depth * 2 / 3);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            canvas.fillPolygon(poly);

                            canvas.setColor(Color.black);

                            canvas.drawPolygon(poly);
                        }
                        // This is the front face of style 1333, from the end of the cut at 1/3 of
                        // the width to the right edge.
                        if ( getStyle() == 1333 )
                        {
                            if( seriesCount == 1 )
                            {

                                canvas.setColor(getSeriesColor(j).darker().darker().darker());

                            } else
                            {

                                canvas.setColor(getSeriesColor(i).darker().darker().darker());

                            }

                            poly = new Polygon();

                            point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width / 3, baseY, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, baseY, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            canvas.fillPolygon(poly);

                            canvas.setColor(Color.black);

                            canvas.drawPolygon(poly);
                        }
                        // This is the front face of style 1332, between 1/3 and 2/3 of the width.
                        if ( getStyle() == 1332 )
                        {
                            if( seriesCount == 1 )
                            {

                                canvas.setColor(getSeriesColor(j).darker().darker().darker());

                            } else
                            {

                                canvas.setColor(getSeriesColor(i).darker().darker().darker());

                            }

                            poly = new Polygon();

                            point = getPointLocation(xPointFront + width / 3, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width / 3, baseY, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width * 2 / 3, baseY, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            point = getPointLocation(xPointFront + width * 2 / 3, yPoint, zPoint + depth);
                            poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                            canvas.fillPolygon(poly);

                            canvas.setColor(Color.black);

                            canvas.drawPolygon(poly);
                        }
                    }

                    // Draw the volume labels.
                    for( int k = 0; k < volumeLabels.size(); k += 3 )
                    {
                        // Label coordinates were stored without the offset, so the same offsetX3
                        // and offsetY3 shift used for the polygons is added here.
                        canvas.drawString(((String) volumeLabels.elementAt(k)), ((Number) volumeLabels.elementAt(k + 1))
                                .intValue() + offsetX3, ((Number) volumeLabels.elementAt(k + 2))
                                                                             .intValue() + offsetY3);
                    }

                }
            }

            // Draw the series labels.
            drawSeriesLabels(start);

            // Draw the rotated titles.
            drawRotatedTitles();

            // Draw the chart title, xAxis title and yAxis title.
            drawTitles();

        }
        catch( Throwable t )
        {
            // Any failure, runtime errors included, is only printed. Whatever was drawn stays on
            // the canvas, and the labels and titles after the failing point are not drawn.
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * Draws the axes and, for each value, a 3D block at the height of the value.
     */
    private void drawBarsSimple()
    {

        try
        {

            // Draw the axes.
            // Get the total height of the axes.
            double total = drawIsometricAxes();

            // A total of 0 would divide by zero in the heights below; the bars, series labels and
            // titles are then skipped.
            if( total == 0 )
                return;

            // Get the width of the bar.
            int width = (int) ( categoryWidth * 0.8 );
            int offset = (int) ( ( categoryWidth - width ) / 2 );

            // Get the depth of the bar.
            int depth = (int) ( seriesDepth * 0.8 );
            int start = (int) ( baseY + ( seriesDepth - depth ) / 2 );

            // Loop through all the series.
            for( int i = 0; i < seriesCount; i++ )
            {

                // Loop through all the categories.
                for( int j = categoryCount - 1; j >= 0; j-- )
                {

                    // Get the dataPoint.
                    double value = values[i][j];

                    int height;

                    // Get the height of the bar.
                    if ( getAutoRange() )
                    {
                        // This uses the same auto range height as the other bar styles, without
                        // the special handling of negative values.
                        height = (int) ( ( ( value / total ) - rangeOffset ) * scale );
                    } else
                    {
                        // The clamped value is used only for the height, since this style draws no
                        // value labels.
                        if( value < getDataValuesMin() ) value = getDataValuesMin();
                        if( value > getDataValuesMax() ) value = getDataValuesMax();
                        height = (int) ( (value - getDataValuesMin()) * scale / total );
                    }

                    // Get the point x, y, z.
                    int xPointFront = (int) ( offset + j * categoryWidth );
                    int yPoint = baseY + height;

                    // The block is one scale step thick below its top and never reaches below
                    // baseY. With yPoint at baseY + 15 and scale 20, yPoint_minus is clamped to
                    // baseY, and the block is 15 tall.
                    int yPoint_minus = yPoint - (int) ( scale );
                    if( yPoint_minus < baseY )
                    {
                        yPoint_minus = baseY;
                    }

                    int zPoint = (int) ( start + i * seriesDepth );

                    // With a single series the color follows the category, otherwise the series.
                    if( seriesCount == 1 )
                    {

                        canvas.setColor(getSeriesColor(j));

                    } else
                    {

                        canvas.setColor(getSeriesColor(i));

                    }

                    // The top face is drawn in the full color, and the side and front faces follow
                    // in darker shades, covering its edges.
                    Polygon poly = new Polygon();
                    Point point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront + width, yPoint, zPoint);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront, yPoint, zPoint);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    canvas.fillPolygon(poly);

                    canvas.setColor(Color.black);

                    canvas.drawPolygon(poly);

                    // Draw the side face.
                    if( seriesCount == 1 )
                    {

                        canvas.setColor(getSeriesColor(j).darker());

                    } else
                    {

                        canvas.setColor(getSeriesColor(i).darker());

                    }

                    poly = new Polygon();
                    point = getPointLocation(xPointFront, yPoint, zPoint);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront, yPoint_minus, zPoint);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront, yPoint_minus, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    canvas.fillPolygon(poly);

                    canvas.setColor(Color.black);

                    canvas.drawPolygon(poly);

                    // Draw the front face.
                    if( seriesCount == 1 )
                    {

                        canvas.setColor(getSeriesColor(j).darker().darker());

                    } else
                    {

                        canvas.setColor(getSeriesColor(i).darker().darker());

                    }

                    poly = new Polygon();
                    point = getPointLocation(xPointFront, yPoint, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront + width, yPoint, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront + width, yPoint_minus, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    point = getPointLocation(xPointFront, yPoint_minus, zPoint + depth);
                    poly.addPoint(point.x + offsetX3, point.y + offsetY3);

                    canvas.fillPolygon(poly);

                    canvas.setColor(Color.black);

                    canvas.drawPolygon(poly);

                }

            }

            // Draw the series labels.
            drawSeriesLabels(start);

            // Draw the rotated titles.
            drawRotatedTitles();

            // Draw the chart title, xAxis title and yAxis title.
            drawTitles();

        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace(t);
        }
    }

    private boolean autoLayout2 = true;

    private int footerY = 0;

    private int divisionCount = 7;

    FieldList seriesList;
    SummaryField[] summaryFields;
    int rowCount;
    int columnCount;

    // Vertical distance of a value label above its point.
    private int labelGap = 60;
    /**
     * Labels are centered on their point by shifting them left by half this width.
     */
    private int labelWidth;

    /**
     * The array is indexed [series][category], so every row must hold at least categoryCount
     * entries.
     */
    private double[][] values;

    private int categoryCount;
    private int seriesCount;

    private double categoryWidth;
    private double scale;
    private double seriesDepth;
    private int baseY;
    /**
     * In auto range this is subtracted from the value/total ratio. When it is negative with styles
     * 160 or 1330, it also moves the zero line.
     */
    private int rangeOffset;

    /**
     * Indicates if visualisation is enabled.
     */
    transient boolean enabled = true;

    private ChartPainter canvas;

    /**
     * These are added to every projected point and label position, shifting the whole 3D drawing;
     * 0 leaves it in place.
     */
    int offsetX3 = 0;
    int offsetY3 = 0;

}
