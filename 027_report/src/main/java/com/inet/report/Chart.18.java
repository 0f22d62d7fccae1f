package com.inet.report;
import com.inet.report.list.FieldList;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.PrintWriter;

/**
 * Chart element. It fills color regions in a rendered chart image, applies stored properties by
 * numeric id and writes its sources and format settings as XML.
 */
public class Chart extends Element
{
    private boolean enabled2 = true;

    private boolean dataAxisRight;

    private boolean autoScale2 = true;

    private int chartType;

    FieldList                                dataValues;

    SummaryField[]                           summaryFields;

    ObjectList                               groups;

    private int[] customColors;

    int        seriesCount2;

    int        chartHeight2;

    int        axisOffsetY;

    private Color backColor2;

    transient boolean        enabled    = true;

    private Graphics         graphics;

    private ImageDrawer      painter;

    private int dataFormatType;

    int        chartMode;

    private double        adaptedLineValue;

    private int        offsetX;

    private int        offsetY;

    /**
     * Fills the regions around the given points with the matching colors. The regions are bounded by black
     * pixels; pixels of the image's background color are replaced by the chart's background color first.
     * The result is drawn at the given position.
     */
    private void fillColorRegions(Image image, int trueXPos, int trueYPos, int absXPos, int absYPos, int width, int height, Point[] points, Color[] colors)
    {
        int size = width * height;
        int[] pixles;

        // The BufferedImage path casts to DataBufferInt, so the image must be backed by int
        // pixels. getData(Rectangle) returns a copy, so edits never touch image; the result is
        // drawn as a new image at the end.
        if (image instanceof BufferedImage)
        {
            BufferedImage buffImage = (BufferedImage) image;
            DataBufferInt db = (DataBufferInt) buffImage.getData(new Rectangle(
                absXPos, absYPos, width, height)).getDataBuffer();
            pixles = db.getData();
        }
        else
        {
            pixles = new int[size];
            PixelGrabber pixelGrabber = new PixelGrabber(image, absXPos, absYPos,
                width, height, pixles, 0, width);

            // Requests default-RGB ints so the grabbed values are in one known format.
            pixelGrabber.setColorModel(ColorModel.getRGBdefault());
            try
            {
                pixelGrabber.grabPixels();
            }
            catch (InterruptedException interruptedexception)
            {
                // An interrupted grab logs and returns without drawing anything.
                ReportLogger.error(interruptedexception);
                return;
            }
        }
        // one pixel per region color, followed by the border color (black) and the background color
        Image image2 = ImageUtil.createBlankImage(colors.length + 2, 1);
        Graphics g2 = image2.getGraphics();
        for (int i = 0; i < colors.length; i++)
        {
            if (colors[i] == null)
                continue;
            g2.setColor(colors[i]);
            g2.drawLine(i, 0, i, 0);
        }
        g2.setColor(Color.black);
        g2.drawLine(colors.length, 0, colors.length, 0);
        if (backColor2 != null)
        {
            g2.setColor(backColor2);
            g2.drawLine(colors.length + 1, 0, colors.length + 1, 0);
        }
        g2 = null;

        /* START getting color values */
        int[] test = null;
        // Reading the palette back gives each color in the palette image's pixel encoding. The
        // comparisons assume it matches the grabbed pixels, so test[k] can be compared with and
        // written into pixles directly. test[k] belongs to colors[k] and points[k].
        if (image instanceof BufferedImage)
        {

            BufferedImage buffImage2 = ((BufferedImage) image2);
            WritableRaster raster = (WritableRaster) buffImage2.getData(new Rectangle(
                0, 0, colors.length + 2, 1));

            DataBufferInt db2 = (DataBufferInt) raster.getDataBuffer();
            test = db2.getData();
        }
        else
        {
            // Use PixelGrabber to grab the pixels

            test = new int[colors.length + 2];

            PixelGrabber pixelGrabber2 = new PixelGrabber(image2, 0, 0, colors.length + 2,
                1, test, 0, colors.length + 2);
            try
            {

                pixelGrabber2.grabPixels();

            }
            catch (InterruptedException interruptedexception)
            {
                ReportLogger.error(interruptedexception);
                return;
            }
            // Use setPixels
            if (System.getProperty("java.version").startsWith("1.1")
                && pixelGrabber2.getColorModel() instanceof DirectColorModel)
            {
                // On Java 1.1 with a direct color model, the region entries of test are
                // overwritten with each color's default-RGB value.
                int[] allColors = new int[colors.length];
                for (int iii = 0; iii < colors.length; iii++)
                {
                    allColors[iii] = colors[iii].getRGB();
                }

                pixelGrabber2.setPixels(0, 0, colors.length, 1,
                    ColorModel.getRGBdefault(), allColors, 0, colors.length);
            }
        }
        // Border pixels are those equal to the black palette entry. If backColor2 is null, the
        // replacement entry keeps the blank image's initial pixel.
        int selection = test[colors.length];
        // The top-left pixel is taken as the image background. Every pixel equal to it becomes the
        // replacement entry before any filling, so it can never act as a border.
        int backColor = pixles[0];
        int replacer = test[colors.length + 1];
        for (int i = 0; i < size; i++)
        {
            if (pixles[i] == backColor)
            {
                pixles[i] = replacer;
            }
        }

        int[][] pixlesDIM = new int[height][width];
        int c = 0;
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < width; j++)
            {
                pixlesDIM[i][j] = pixles[c++];
            }
        }

        /* END getting color values */

        for (int k = 0; k < points.length; k++)
        {
            // An x of -1 marks a point without a region to fill.
            if (points[k].x == -1)
                continue;
            // Points are taken relative to absXPos, shifted by one and clamped to 1..width-1, so
            // column xKoord - 1 is always readable in the rightward pass. Example with absXPos 100
            // and width 120: x 100 gives 1, x 99 gives 1 by the clamp, x 250 gives 151, clamped to
            // 119.
            int xKoord = points[k].x - absXPos + 1;
            int xBig = 1;
            if (xKoord > xBig)
                xBig = xKoord;
            if (xBig >= width)
                xBig = width - 1;
            // Same mapping for rows, clamped to 1..height-1, so the start row always has a row
            // above it.
            int yKoord = points[k].y - absYPos + 1;
            int yBig = 1;
            if (yKoord > yBig)
                yBig = yKoord;
            if (yBig >= height)
                yBig = height - 1;
            // start point
            yKoord = yBig;
            // true: fill the column upwards, false: fill it downwards
            boolean takeRow = true;
            // true: the start row in the current column must be searched first
            boolean searchEdge = true;
            // fill from the start point to the right
            for (xKoord = xBig; xKoord < width; xKoord++)
            {
                // This pass zigzags. One column is filled upward until a border pixel, the next
                // downward from just below that border, and so on. A yKoord of -1 (upward) or
                // height (downward) ends the pass, because the row loops then do nothing for the
                // remaining columns.
                if (takeRow)
                {
                    if (searchEdge)
                    {
                        // Edge search: while the start pixel is border, climb along it. A border
                        // pixel to the left or upper left means the border turns back, so the pass
                        // stops with yKoord = -1. Then move down while the pixel below is not
                        // border, so the upward fill covers the whole open span.
                        while (yKoord >= 0 && pixlesDIM[yKoord][xKoord] == selection)
                        {
                            if (xKoord == 0)
                            {
                                yKoord = -1;
                                break;
                            }
                            if (pixlesDIM[yKoord][xKoord - 1] == selection || (yKoord > 0 &&
                                pixlesDIM[yKoord - 1][xKoord - 1] == selection))
                            {
                                yKoord = -1;
                                break;
                            }
                            yKoord--;
                        }
                        while (yKoord + 1 < height && pixlesDIM[yKoord + 1][xKoord] != selection &&
                            yKoord != -1)
                        {
                            yKoord++;
                        }
                        searchEdge = false;
                    }
                    /* getting the color and ... */
                    for (int row = yKoord; row >= 0; row--)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            // The last column has no next column to switch into, so the pass ends
                            // there.
                            if (xKoord + 1 < width)
                            {
                                yKoord = row + 1;
                                takeRow = false;
                                searchEdge = true;
                            }
                            else
                                // end is reached...
                                yKoord = -1;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
                else
                {
                    if (searchEdge)
                    {
                        // Downward counterpart of the edge search. It descends along the border
                        // and stops the pass with yKoord = height when the border continues to the
                        // left or lower left. Then it climbs while the pixel above is not border.
                        while (pixlesDIM[yKoord][xKoord] == selection && (yKoord + 1) < height)
                        {
                            if (pixlesDIM[yKoord][xKoord - 1] == selection || pixlesDIM[yKoord +
                                1][xKoord - 1] == selection)
                            {
                                yKoord = height;
                                break;
                            }
                            yKoord++;
                        }
                        while (yKoord != height && yKoord - 1 > 0 && pixlesDIM[yKoord -
                            1][xKoord] != selection)
                        {
                            yKoord--;
                        }
                        searchEdge = false;
                    }
                    for (int row = yKoord; row < height; row++)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            if (xKoord + 1 < width)
                            {
                                yKoord = row - 1;
                                takeRow = true;
                                searchEdge = true;
                            }
                            else
                                yKoord = height;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
            }

            // fill from the start point to the left
            yKoord = yBig;
            takeRow = true;
            searchEdge = true;
            for (xKoord = xBig; xKoord >= 0; xKoord--)
            {
                if (takeRow)
                {
                    if (searchEdge)
                    {
                        // The leftward edge search reads column xKoord + 1, so it is skipped while
                        // the start point is in the last column; searchEdge stays set for the next
                        // column. The start column itself is filled by both passes.
                        if (xKoord >= width - 1)
                            continue;
                        while (yKoord >= 0 && pixlesDIM[yKoord][xKoord] == selection)
                        {
                            if (pixlesDIM[yKoord][xKoord + 1] == selection || (yKoord > 0 &&
                                pixlesDIM[yKoord - 1][xKoord + 1] == selection))
                            {
                                yKoord = -1;
                                break;
                            }
                            yKoord--;
                        }
                        while (yKoord != -1 && yKoord + 1 < height && pixlesDIM[yKoord +
                            1][xKoord] != selection)
                        {
                            yKoord++;
                        }
                        searchEdge = false;
                    }
                    /* getting the color and ... */
                    for (int row = yKoord; row >= 0; row--)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            // A border reached near the left edge ends the pass instead of
                            // switching direction.
                            if (xKoord - 1 > 0)
                            {
                                yKoord = row + 1;
                                takeRow = false;
                                searchEdge = true;
                            }
                            else
                                // end is reached...
                                yKoord = -1;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
                else
                {
                    if (searchEdge)
                    {
                        while ((yKoord + 1) < height && pixlesDIM[yKoord][xKoord] == selection)
                        {
                            if (pixlesDIM[yKoord][xKoord + 1] == selection || pixlesDIM[yKoord +
                                1][xKoord + 1] == selection)
                            {
                                yKoord = height;
                                break;
                            }
                            yKoord++;
                        }
                        while (yKoord != height && yKoord - 1 > 0 && pixlesDIM[yKoord -
                            1][xKoord] != selection)
                        {
                            yKoord--;
                        }
                        searchEdge = false;
                    }
                    for (int row = yKoord; row < height; row++)
                    {
                        if (pixlesDIM[row][xKoord] == selection)
                        {
                            if (xKoord >= 1)
                            {
                                yKoord = row - 1;
                                takeRow = true;
                                searchEdge = true;
                            }
                            else
                                yKoord = height;
                            break;
                        }
                        pixlesDIM[row][xKoord] = test[k];
                    }
                }
            }
            // pixlesDIM is kept across points, so each fill sees the earlier ones. Filled pixels
            // do not stop a fill, only border pixels do, so a later point can recolor an earlier
            // region that no border separates. The flat array is refreshed after every point and
            // is what gets drawn.
            c = 0;

            for (int i = 0; i < height; i++)
            {
                for (int j = 0; j < width; j++)
                {
                    pixles[c++] = pixlesDIM[i][j];
                }
            }
        }
        // When dataFormatType is 1 and the style is 1063 or 1064, the result goes to graphics at
        // offsetX and offsetY divided by 15, ignoring trueXPos and trueYPos. Otherwise painter
        // draws it at the true position plus the offsets.
        Image image3;
        // Non-buffered images are rebuilt with the palette image's color model, so the values are
        // read in the encoding they were taken in. The cast requires the blank image to be a
        // BufferedImage.
        if (!(image instanceof BufferedImage))
        {
            image3 = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height,
                ((BufferedImage) image2).getColorModel(), pixles, 0, width, null));
        }
        else
        {
            BufferedImage currentClipImage = (BufferedImage) ImageUtil.createBlankImage(
                width, height);
            DataBufferInt db3 = (DataBufferInt) currentClipImage.getRaster()
                .getDataBuffer();
            int[] bar = db3.getData();
            // Copies bar.length values, so pixles must hold at least width * height entries.
            System.arraycopy(pixles, 0, bar, 0, bar.length);
            image3 = currentClipImage;
        }
        /* getting image back to picture and ready to print it */
        if (dataFormatType == 1 && (getStyle() == 1063 || getStyle() == 1064))
            graphics.drawImage(image3, offsetX / 15, offsetY / 15, ImageUtil.dummyComponent);
        else
            painter.drawImage(image3, trueXPos + offsetX, trueYPos + offsetY, ImageUtil.dummyComponent);
    }



    /**
     * Applies one stored property by id; unknown ids are ignored. A numeric value that does not
     * parse throws NumberFormatException, and Boolean.valueOf yields false for anything but "true"
     * in any case.
     */
    final void applyProperty(int id, String value)
    {
        switch (id)
        {
            case 378 :
                setDataType(Integer.parseInt(value));
                break;
            case 379 :
                setIsDoubleGroup(Boolean.valueOf(value));
                break;
            case 380 :
                setChartStyle(Integer.parseInt(value));
                break;
            case 381 :
                setTitle(value);
                break;
            case 382 :
                setSubTitle(value);
                break;
            case 383 :
                setFootnoteTitle(value);
                break;
            case 384 :
                setSerienTitle(value);
                break;
            case 385 :
                setXAxisTitle(value);
                break;
            case 386 :
                setGroupTitle(value);
                break;
            case 387 :
                setYAxisTitle(value);
                break;
            case 388 :
                setZAxisTitle(value);
                break;
            case 389 :
                setFontTitle2(value);
                break;
            case 390 :
                setFontSubTitle2(value);
                break;
            case 391 :
                setFontFootNote2(value);
                break;
            case 392 :
                setFontSerienTitle(value);
                break;
            case 393 :
                setFontXAxis2(value);
                break;
            case 394 :
                setFontGroupsTitle2(value);
                break;
            case 395 :
                setFontYAxis2(value);
                break;
            case 396 :
                setFontZAxis(value);
                break;
            case 397 :
                setShowLegend(Boolean.valueOf(value));
                break;
            case 398 :
                setLegendPosition(Integer.parseInt(value));
                break;
            case 399 :
                setHorizontal(Boolean.valueOf(value));
                break;
            case 400 :
                setPieSize(Integer.parseInt(value));
                break;
            case 401 :
                setPieDetach(Integer.parseInt(value));
                break;
            case 402 :
                setMarkerSize(Integer.parseInt(value));
                break;
            case 403 :
                setMarkerShapeChecked(false, Integer.parseInt(value));
                break;
            case 405 :
                // Ids 405 to 407 set their fields directly, without a setter.
                seriesCount2 = Integer.parseInt(value);
                break;
            case 406 :
                chartHeight2 = Integer.parseInt(value);
                break;
            case 407 :
                axisOffsetY = Integer.parseInt(value);
                break;
            case 408 :
                setDataMinimum(Double.parseDouble(value));
                break;
            case 409 :
                setDataMaximum(Double.parseDouble(value));
                break;
            case 410 :
                setDataIntervals(false, Integer.parseInt(value));
                break;
            case 411 :
                setAutoRange(Boolean.valueOf(value));
                break;
            case 412 :
                setAutoScaleDataAxis(Boolean.valueOf(value));
                break;
            case 413 :
                setNodManual(Boolean.valueOf(value));
                break;
            case 414 :
                setNumberOfDivisions(Integer.parseInt(value));
                break;
            case 415 :
                setUseBlackWhite(Boolean.valueOf(value));
                break;
            case 416 :
                setMaxPlowDateZAxis(false, Integer.parseInt(value));
                break;
            case 417 :
                setMinPlowDateZAxis(false, Integer.parseInt(value));
                break;
            case 418 :
                setViewingAngle(Integer.parseInt(value));
                break;
            case 419 :
                setMaxPlowDateYAxis(false, Integer.parseInt(value));
                break;
            case 420 :
                setTransparentBackground(Boolean.valueOf(value));
                break;
            case 421 :
                setDataAxisLeft(Boolean.valueOf(value));
                break;
            case 422 :
                setDataAxisRight(Boolean.valueOf(value));
                break;
            case 423 :
                setDescendingDataAxis(Boolean.valueOf(value));
                break;
            case 424 :
                setShowDataGridlines(Boolean.valueOf(value));
                break;
            case 425 :
                setDrawAdaptedLine(Boolean.valueOf(value));
                break;
            case 426 :
                setAdaptedLineAt(Double.parseDouble(value));
                break;
            case 427 :
                setGroupAxisTop(Boolean.valueOf(value));
                break;
            case 428 :
                setGroupAxisBottom(Boolean.valueOf(value));
                break;
            case 429 :
                setGroupInReverseOrder(Boolean.valueOf(value));
                break;
            case 430 :
                setShowGroupGridlines(Boolean.valueOf(value));
                break;
            case 431 :
                setTextRotation(false, Integer.parseInt(value));
                break;
            case 435 :
                setDataTitleAutoText(Boolean.valueOf(value));
                break;
            case 436 :
                setChartTitleAutoText(Boolean.valueOf(value));
                break;
            case 437 :
                setSubTitleAutoText(Boolean.valueOf(value));
                break;
            case 438 :
                setFooterAutoText(Boolean.valueOf(value));
                break;
            case 439 :
                setGroupTitleAutoText(Boolean.valueOf(value));
                break;
            case 440 :
                setFontTitle(Font.decode(value));
                break;
            case 441 :
                setFontSubTitle(Font.decode(value));
                break;
            case 442 :
                setFontFootnoteTitle(Font.decode(value));
                break;
            case 443 :
                setFontGroupsTitle(Font.decode(value));
                break;
            case 444 :
                setFontDataTitle(Font.decode(value));
                break;
            case 445 :
                setFontXAxis(Font.decode(value));
                break;
            case 446 :
                setFontYAxis(Font.decode(value));
                break;
            case 447 :
                setFontLegend(Font.decode(value));
                break;
            case 10440 :
                // Each font color id passes its own id as the first argument.
                setTextFontColor(10440, Integer.parseInt(value));
                break;
            case 10441 :
                setTextFontColor(10441, Integer.parseInt(value));
                break;
            case 10442 :
                setTextFontColor(10442, Integer.parseInt(value));
                break;
            case 10443 :
                setTextFontColor(10443, Integer.parseInt(value));
                break;
            case 10444 :
                setTextFontColor(10444, Integer.parseInt(value));
                break;
            case 10445 :
                setTextFontColor(10445, Integer.parseInt(value));
                break;
            case 10446 :
                setTextFontColor(10446, Integer.parseInt(value));
                break;
            case 10447 :
                setTextFontColor(10447, Integer.parseInt(value));
                break;
            case 100286 :
                setDrawOutOfScale(Boolean.valueOf(value));
                break;
            case 100287 :
                setDrawConnectedLine(Boolean.valueOf(value));
                break;
            case 100288 :
                setPercentOfChartWidthForXLabel(Integer.parseInt(value));
                break;
            case 100289 :
                setUseDataAxisStepWidth(Boolean.valueOf(value));
                break;
            case 100290 :
                // Unlike id 426, this stores the value without going through setAdaptedLineAt.
                adaptedLineValue = Double.parseDouble(value);
                break;
            case 100291 :
                setTextRotationXAxis(Double.parseDouble(value));
                break;
            case 100415 :
                // Custom colors are switched on before the list is parsed, so they stay on if
                // parsing throws. The value is comma-separated integers with optional spaces:
                // "255, 65280,16711680" gives {255, 65280, 16711680}. An empty value, or an empty
                // item as from a trailing comma, throws NumberFormatException.
                setUseCustomizeColors(true);
                IntList ilh = new IntList();
                int i = 0;
                int j;
                while ((j = value.indexOf(',', i)) >= 0)
                {
                    ilh.add(Integer.parseInt(value.substring(i, j).trim()));
                    i = j + 1;
                }
                ilh.add(Integer.parseInt(value.substring(i).trim()));
                customColors = ilh.toArray();
                break;
            case 100416 :
                setUseSameXColors(Boolean.valueOf(value));
                break;
            case 100417 :
                setUseTransparency(Boolean.valueOf(value));
                break;
            case 100420 :
                setUseDoubleGroupMultiColors(Boolean.valueOf(value));
                break;
        }
    }

    /**
     * Format blocks are written only for format code 8. The element pair is written even when the
     * properties are null, and is then left empty.
     */
    private void writeFormatProperties(PrintWriter writer, int level) {
        String prefix = XmlUtil.indent(level);
        if(this.getNumberFormat() == 8) {
            ChartFormatProperties dataAxisFormatProperties = this.getDataAxisFormatProperties();
            writer.println(prefix + '<' + "dataAxisFormatProperties" + '>');
            if(dataAxisFormatProperties != null) {
                dataAxisFormatProperties.writeFormatProperties(writer, level + 1);
            }

            writer.println(prefix + '<' + '/' + "dataAxisFormatProperties" + '>');
        }

        if(this.getDataPointsFormat() == 8) {
            ChartFormatProperties itemLabelFormatProperties = this.getItemLabelFormatProperties();
            writer.println(prefix + '<' + "DataPointItemLabelFormat" + '>');
            if(itemLabelFormatProperties != null) {
                itemLabelFormatProperties.writeFormatProperties(writer, level + 1);
            }

            writer.println(prefix + '<' + '/' + "DataPointItemLabelFormat" + '>');
        }

    }

    /**
     * level++ makes prefix use the caller's level and child elements one level deeper. Summary
     * fields go one level further still, and the increment is undone after them.
     */
    private void writeSourceProperties(PrintWriter writer, int level) throws ReportException {
        String prefix = XmlUtil.indent(level++);
        StringBuffer buffer = new StringBuffer();
        int index;
        if(this.summaryFields != null) {
            writer.println(prefix + '<' + "SourcesFields" + XmlUtil.attributeXml("count", XmlUtil.intToString(this.summaryFields.length)) + XmlUtil.attributeXml("name", "sources") + '>');
            ++level;

            for(index = 0; index < this.summaryFields.length; ++index) {
                this.summaryFields[index].writeXml(writer, level);
            }

            --level;
            writer.println(prefix + '<' + '/' + "SourcesFields" + '>');
            writer.println();
        }

        if(this.dataValues != null) {
            buffer.append(prefix + '<' + "XSourceVFields" + XmlUtil.attributeXml("count", XmlUtil.intToString(this.dataValues.size())) + XmlUtil.attributeXml("name", "xsourcesV") + '>' + '\n');

            for(index = 0; index < this.dataValues.size(); ++index) {
                XmlUtil.writeFieldReference(buffer, level, this.dataValues.get(index), "xsourceV");
            }

            buffer.append(prefix + '<' + '/' + "XSourceVFields" + '>' + '\n');
        }

        // The x-source block is buffered so that it and its trailing blank line appear only when
        // dataValues is non-null.
        if(buffer.length() > 0) {
            writer.print(buffer);
            writer.println();
        }

        // Group properties are written only for chart type 44, one block per data value, each
        // using the group with the same index.
        if(this.chartType == 44 && this.groups != null && this.dataValues.size() > 0) {
            writer.println(prefix + '<' + "ChartGroupProperties" + XmlUtil.attributeXml("count", XmlUtil.intToString(this.dataValues.size())) + XmlUtil.attributeXml("name", "groups") + '>');

            for(index = 0; index < this.dataValues.size(); ++index) {
                StringBuffer groupBuffer = new StringBuffer();
                Group group = this.getGroup(index);
                XmlUtil.appendAttributeElement(groupBuffer, level + 1, "sort_type", XmlUtil.intToString(group.getSort()));
                XmlUtil.appendAttributeElement(groupBuffer, level + 1, "print section", XmlUtil.intToString(group.getSectionWillBePrinted()));
                XmlUtil.appendAttributeElement(groupBuffer, level + 1, "customize group name", XmlUtil.intToString(group.getCustomizeGroupNameField()));
                // The group name formula is written only when a custom group name field is set.
                if(group.getCustomizeGroupNameField() != 0 && group.getGroupNameFormula() != null) {
                    group.getGroupNameFormula().appendXml(groupBuffer, level + 1, "group name formula");
                }

                if(group.getGroupDirectionFormula() != null) {
                    group.getGroupDirectionFormula().appendXml(groupBuffer, level + 1, "SortDirectionFormula");
                }

                // The specified order is written only for sort type 3.
                if(group.getSort() == 3 && group.specifiedOrder != null) {
                    group.specifiedOrder.appendXml(groupBuffer, level + 1);
                }

                // This increment is undone at the end of each group. The decrement after the loop
                // undoes the initial level++, so the closing tag lines up with the opening one.
                ++level;
                String groupPrefix = XmlUtil.indent(level);
                groupBuffer.append(groupPrefix + '<' + "GroupBySummary" + '>' + '\n');
                // GroupBySummary is always written, but it is filled only for sort type 4 with a
                // by-summary order.
                if(group.getSort() == 4 && group.bySummaryOrder != null) {
                    FieldList sortFields = group.bySummaryOrder.sortFields;

                    for(int i = 0; sortFields != null && i < sortFields.size(); ++i) {
                        XmlUtil.appendAttributeElement(groupBuffer, level + 2, "SortGroupIndex", XmlUtil.intToString(((SummaryField)sortFields.get(i)).getChartSourceIndex()));
                    }

                    BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "FirstNElements", XmlUtil.intToString(bySummaryOrder.firstNElements));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "SortDirection", XmlUtil.intToString(bySummaryOrder.getSortDirection()));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "SumSortType", XmlUtil.intToString(bySummaryOrder.getSortType()));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "bysummary others", XmlUtil.intToString(bySummaryOrder.others));
                    XmlUtil.appendAttributeElement(groupBuffer, level + 2, "bysummary others group name", bySummaryOrder.othersGroupName);
                }

                groupBuffer.append(groupPrefix + '<' + '/' + "GroupBySummary" + '>' + '\n');
                writer.print(groupBuffer.toString());
                --level;
                XmlUtil.indent(level);
            }

            --level;
            String closePrefix = XmlUtil.indent(level);
            writer.println(closePrefix + '<' + '/' + "ChartGroupProperties" + '>');
            writer.println();
        }

    }
}
